/*
 * Asks for a file, starting from the recently used path, with a text filter and an added XML
 * filter, and writes the table's chapters there. The output type depends only on the chosen name:
 * an .xml extension in any case writes the whole row list through writeEntityFile, and anything
 * else writes the model's TEXT output. A successful save becomes the recent file and is logged. An
 * IOException is logged and shown as an error dialog, and a cancelled chooser writes nothing.
 */
package pl.kl.tools.podcast.gui.processor;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import pl.kl.tools.podcast.gui.editor.metadata.OutputType;
import pl.kl.tools.podcast.gui.table.MetadataTableModel;
import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.utils.FileUtilities;
import pl.kl.tools.quicktools.utils.RecentFileManager;

/**
 * Saves the chapters into a file the user chooses: a name ending with .xml keeps the whole chapter
 * list with images, any other name gets the text lines {@code (hh:mm:ss) Title}.
 */
public class MetadataSaver {

    private static final Logger LOG = Logger.getLogger(MetadataSaver.class.getName());

    private Component parent;

    public MetadataSaver(Component parent) {
        this.parent = parent;
    }

    public void save(MetadataTableModel model) {
        JFileChooser fc = GUIUtils.createFileChooser(RecentFileManager.getInstance().getLastFile(),
                new FileNameExtensionFilter("Text chapters files", "txt"), false, ".txt");
        fc.addChoosableFileFilter(new FileNameExtensionFilter("XML chapters files, with images (name.xml)", "xml"));
        fc.setDialogTitle("Save chapters file...");
        if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
            File file = fc.getSelectedFile();
            try {
                // The selected filter plays no part: "Show.XML" takes this branch, and a plain
                // "show" gets text even with the XML filter chosen.
                if (".xml".equalsIgnoreCase(FileUtilities.extension(file.getName(), ""))) {
                    // The model's rows are copied into a new list, which writeEntityFile then
                    // writes to the file.
                    FileUtilities.writeEntityFile(file, new ArrayList<>(model.getData()));
                } else {
                    // The true argument is passed through to getDataAsString together with the
                    // TEXT output type.
                    FileUtilities.writeTextFile(file, model.getDataAsString(true, OutputType.TEXT));
                }
                // Recorded only after the write succeeds, so a failed save does not change the
                // chooser's starting point.
                RecentFileManager.getInstance().setLastFile(file.getAbsolutePath());
                LOG.info("Chapters saved to " + file.getAbsolutePath());
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Cannot save " + file.getAbsolutePath(), e);
                JOptionPane.showMessageDialog(parent, "Cannot save file " + file.getAbsolutePath(), "Save error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
