/*
 * Asks the user for a target file in a save dialog, then writes the given text into it. The dialog
 * starts at the last file remembered by RecentFileManager and filters by the configured extension.
 * A successful write records the file as the new last file. A failed write is logged and reported
 * in an error dialog over the parent, and a cancelled dialog writes nothing.
 */
package pl.kl.tools.podcast.gui.processor;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.utils.FileUtilities;
import pl.kl.tools.quicktools.utils.RecentFileManager;

/**
 * Saves a text into a file the user chooses.
 */
public class TextFileSaver {

    private static final Logger LOG = Logger.getLogger(TextFileSaver.class.getName());

    private Component parent;
    private String description;
    private String extension;

    public TextFileSaver(Component parent) {
        // Defaults to plain .txt files.
        this(parent, "Text files", "txt");
    }

    public TextFileSaver(Component parent, String description, String extension) {
        this.parent = parent;
        this.description = description;
        this.extension = extension;
    }

    public void save(String text) {
        JFileChooser fc = GUIUtils.createFileChooser(RecentFileManager.getInstance().getLastFile(),
                new FileNameExtensionFilter(description, extension), false, "." + extension);
        fc.setDialogTitle("Save to file...");
        if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
            File file = fc.getSelectedFile();
            try {
                FileUtilities.writeTextFile(file, text);
                // The file is remembered only after the write succeeds.
                RecentFileManager.getInstance().setLastFile(file.getAbsolutePath());
                LOG.info("Text saved to " + file.getAbsolutePath());
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Cannot save " + file.getAbsolutePath(), e);
                JOptionPane.showMessageDialog(parent, "Cannot save file " + file.getAbsolutePath(), "Save error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
