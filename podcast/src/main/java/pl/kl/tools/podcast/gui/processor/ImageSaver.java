/*
 * Asks the user for a file, starting from the recently used path and offering PNG and JPEG names,
 * and writes the image there. The format comes only from the chosen name's extension, compared
 * case-insensitively; any other name, including one without an extension, receives PNG data. A
 * successful save becomes the recent file, an IOException is logged and shown as an error dialog,
 * and a cancelled chooser does nothing.
 */
package pl.kl.tools.podcast.gui.processor;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.utils.FileUtilities;
import pl.kl.tools.quicktools.utils.RecentFileManager;

/**
 * Saves an image into a file the user chooses: JPEG for a .jpg or .jpeg name, PNG otherwise.
 */
public class ImageSaver {

    private static final Logger LOG = Logger.getLogger(ImageSaver.class.getName());

    private Component parent;

    public ImageSaver(Component parent) {
        this.parent = parent;
    }

    public void save(BufferedImage image) {
        JFileChooser fc = GUIUtils.createFileChooser(RecentFileManager.getInstance().getLastFile(),
                new FileNameExtensionFilter("Image files", "png", "jpg", "jpeg"), false, ".png");
        fc.setDialogTitle("Save image...");
        if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
            File file = fc.getSelectedFile();
            String extension = FileUtilities.extension(file.getName(), "").toLowerCase();
            // "Cover.JPG" yields ".jpg" and takes the JPEG path, while "cover.webp" gets PNG bytes
            // under that name.
            boolean jpeg = ".jpg".equals(extension) || ".jpeg".equals(extension);
            try {
                if (jpeg) {
                    // The JPEG writer takes neither alpha nor a palette, so the image is drawn onto a plain RGB one.
                    BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                    // The new RGB image starts black, so transparent areas of the source come out
                    // black in the JPEG.
                    rgb.createGraphics().drawImage(image, 0, 0, null);
                    image = rgb;
                }
                // ImageIO.write returns false when no writer handles the format; turning that into
                // an IOException sends it through the same error path.
                if (!ImageIO.write(image, jpeg ? "jpg" : "png", file)) {
                    throw new IOException("No image writer");
                }
                // The path is recorded only after a successful write, so a failed save does not
                // move the chooser's starting point.
                RecentFileManager.getInstance().setLastFile(file.getAbsolutePath());
                LOG.info("Image saved to " + file.getAbsolutePath());
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Cannot save " + file.getAbsolutePath(), e);
                JOptionPane.showMessageDialog(parent, "Cannot save image " + file.getAbsolutePath(), "Save error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
