/*
 * Asks for a folder and writes each chapter's image bytes there unchanged, in list order, under a
 * name made of the chapter number and title. The extension comes from the image format that
 * ImageIO detects in the bytes. An existing name is swapped for a unique one from FileUtilities,
 * so nothing is overwritten. The first IOException stops the loop and leaves the files already
 * written in place. The folder becomes the recent path only when every image is saved.
 */
package pl.kl.tools.podcast.gui.processor;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.utils.FileUtilities;
import pl.kl.tools.quicktools.utils.RecentFileManager;

/**
 * Saves the images of chapters into a folder the user chooses, one file a chapter, named by its
 * number and title, with the extension of its image format.
 */
public class ImagesSaver {

    private static final Logger LOG = Logger.getLogger(ImagesSaver.class.getName());

    private Component parent;

    public ImagesSaver(Component parent) {
        this.parent = parent;
    }

    public void save(List<Chapter> chapters) {
        JFileChooser fc = GUIUtils.createFileChooser(RecentFileManager.getInstance().getLastFile(), null, false, "");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Save images to folder...");
        if (fc.showDialog(parent, "Save") != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null) {
            return;
        }
        File folder = fc.getSelectedFile();
        // file tracks the file being written, so the error message names the one that failed, or
        // the folder if none was started.
        File file = folder;
        try {
            for (int i = 0; i < chapters.size(); i++) {
                Chapter chapter = chapters.get(i);
                // The bytes are written as they are, with no re-encoding.
                byte[] data = chapter.getImageData().getData();
                // Characters not allowed in Windows file names become "_", so "Q&A: part 1/2"
                // turns into "Q&A_ part 1_2"; a null title counts as empty.
                String title = chapter.getTitle() == null ? "" : chapter.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_").trim();
                // The second chapter titled "Intro" stored as PNG becomes "02 Intro.png". An empty
                // title gives "02 ", which trim cuts to "02" before ".png" is added. From chapter
                // 100 on, the number has three digits.
                file = new File(folder, String.format("%02d %s", i + 1, title).trim() + "." + formatOf(data));
                if (file.exists()) {
                    file = FileUtilities.generateUniqueFileName(file);
                }
                Files.write(file.toPath(), data);
            }
            RecentFileManager.getInstance().setLastFile(folder.getAbsolutePath());
            LOG.info(chapters.size() + " images saved to " + folder.getAbsolutePath());
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Cannot save " + file.getAbsolutePath(), e);
            JOptionPane.showMessageDialog(parent, "Cannot save image " + file.getAbsolutePath(), "Save error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static String formatOf(byte[] data) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            // Bytes no reader recognises raise an IOException that aborts the remaining chapters
            // too.
            if (!readers.hasNext()) {
                throw new IOException("Unknown image format");
            }
            String format = readers.next().getFormatName().toLowerCase();
            // Reader format names are lower-cased, then "jpeg" is shortened to "jpg"; "png" stays
            // as it is.
            return "jpeg".equals(format) ? "jpg" : format;
        }
    }
}
