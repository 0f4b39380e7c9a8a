/*
 * Static helpers for building Swing pieces: a bundled monospace font, labeled panels, empty
 * borders, a file chooser that confirms overwrites, key bindings and their display text, image
 * downscaling and decoding, color darkening and table column sizing. The methods keep no state
 * beyond two constants and can be called in any order.
 */
package pl.kl.tools.quicktools.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

import pl.kl.tools.quicktools.QuickToolBase;
import pl.kl.tools.quicktools.utils.FileUtilities;

/****************************************************
 * A set of utilities to build stylish GUI elements *
 ****************************************************/
public class GUIUtils {
    public static final int SPACE = 4;
    public static final Color INVALID = new Color(120, 70, 50);

    /**
     * @return The nice font "IOSEVKA"
     */
    public static Font createMonoFont() {
        // The path is resolved relative to the package of QuickToolBase, not of this class.
        InputStream is = QuickToolBase.class.getResourceAsStream("res/iosevka-regular.ttf");
        try {
            return Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(15.0f);
        } catch (FontFormatException | IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only when loading or parsing the bundled file failed; if no font named iosevka
        // is installed, Java substitutes its default font for this name.
        return new Font("iosevka", Font.PLAIN, 15);
    }

    public static JComponent createLabeledComponent(String labelText, JComponent innerComponent, boolean twoLines) {
        // Passing -1 makes the four-argument version use its default label width of 24.
        return createLabeledComponent(labelText, innerComponent, twoLines, -1);
    }

    public static JComponent createLabeledComponent(String labelText, JComponent innerComponent, boolean twoLines, int preferredLabelWidth) {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel label = new JLabel(labelText);
        label.setBorder(BorderFactory.createEmptyBorder(8, 4, 4, 4));
        label.setLabelFor(innerComponent);
        if (twoLines) {
            panel.add(label, BorderLayout.NORTH);
        } else {
            panel.add(label, BorderLayout.WEST);
            // With the label to the left, top alignment keeps it at the top of the row rather than
            // centred beside a tall component.
            label.setVerticalAlignment(SwingConstants.TOP);
        }
        panel.add(innerComponent);
        if (preferredLabelWidth < 1) {
            preferredLabelWidth = 24;
        }
        label.setPreferredSize(new Dimension(preferredLabelWidth, 32));
        return panel;
    }

    public static Border createEmptyBorder() {
        return createEmptyBorder(GUIUtils.SPACE);
    }

    public static Border createEmptyBorder(int width) {
        return BorderFactory.createEmptyBorder(width, width, width, width);
    }

    public static JFileChooser createFileChooser(String root, FileFilter filter, boolean acceptAll, String defaultExtension) {
        JFileChooser fc = new JFileChooser(root) {
            @Override
            public void approveSelection() {
                // The selected file is replaced by what fillExtensionIfMissed returns for
                // defaultExtension before any existence check, so the check below looks at the
                // name that will be returned.
                File f = FileUtilities.fillExtensionIfMissed(getSelectedFile(), defaultExtension);
                setSelectedFile(f);

                // Only save dialogs ask about overwriting; open dialogs approve an existing file
                // at once.
                if (f.exists() && getDialogType() == SAVE_DIALOG) {
                    int result = JOptionPane.showConfirmDialog(this, "The file exists, overwrite?",
                            "Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
                    switch (result) {
                        case JOptionPane.YES_OPTION:
                            super.approveSelection();
                            return;
                        case JOptionPane.CANCEL_OPTION:
                            cancelSelection();
                            return;
                        // Answering No, or closing the confirm dialog, leaves the chooser open so
                        // another name can be picked.
                        default:
                            return;
                    }
                }
                super.approveSelection();
            }
        };
        if (filter != null) {
            fc.setFileFilter(filter);
        }
        fc.setAcceptAllFileFilterUsed(acceptAll);
        return fc;
    }

    public static JMenuItem buildMenu(Action action, KeyStroke accelerator) {
        JMenuItem item = new JMenuItem(action);
        item.setAccelerator(accelerator);
        return item;
    }

    /**
     * Installs action to JComponent to fire on key
     * @param parent
     * @param action
     * @param key
     * @param modifier
     * @param id
     * @return
     */
    public static KeyStroke installAction(
            JComponent parent, Action action,
            int key, int modifier, String id
    ) {
        // WHEN_IN_FOCUSED_WINDOW fires the action whenever the window holding parent has focus,
        // not only when parent itself does.
        return installAction(parent, action, JComponent.WHEN_IN_FOCUSED_WINDOW, key, modifier, id);
    }

    /**
     * Installs action to JComponent to fire on key
     * @param parent
     * @param action
     * @param focusCondition
     * @param key
     * @param modifier
     * @param id
     * @return
     */
    public static KeyStroke installAction(
            JComponent parent, Action action,
            int focusCondition, int key, int modifier, String id
    ) {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(key, modifier);
        // The id links the key binding to the action; installing a second action under the same id
        // replaces the first for every key bound to that id.
        parent.getInputMap(focusCondition).put(keyStroke, id);
        parent.getActionMap().put(id, action);
        return keyStroke;
    }

    public static String getAccelerator(KeyStroke keyStroke) {
        // KeyStroke.toString gives text such as "ctrl pressed S"; removing the event words leaves
        // "ctrl S" for display.
        String accelerator = keyStroke.toString();
        accelerator = accelerator.replaceAll("typed ", "");
        accelerator = accelerator.replaceAll("released ", "");
        accelerator = accelerator.replaceAll("pressed ", "");
        return accelerator;
    }

    public static BufferedImage progressiveScaling(BufferedImage before, Integer longestSideLength) {
        if (before != null) {
            Integer w = before.getWidth();
            Integer h = before.getHeight();

            // The ratio is taken from the longer side so that side ends at longestSideLength; a
            // square uses the width.
            Double ratio = (h > w) ? (longestSideLength / (double) h) : (longestSideLength / (double) w);

            // halve the image step by step until the remaining ratio is at least 0.5
            while (ratio < 0.5) {
                // Example: fitting 4000 by 3000 into 800 gives ratio 0.2; halving gives 2000 by
                // 1500 with ratio 0.4, again gives 1000 by 750 with ratio 0.8, and the final call
                // scales to 800 by 600. Each bilinear pass thus shrinks by at most half.
                before = scale(before, 0.5);
                w = before.getWidth();
                h = before.getHeight();
                ratio = (h > w) ? (longestSideLength / (double) h) : (longestSideLength / (double) w);
            }

            // A ratio above 1 enlarges in this single call, since the loop only runs for ratios
            // below 0.5.
            return scale(before, ratio);
        }
        return null;
    }


    private static BufferedImage scale(BufferedImage imageToScale, Double ratio) {
        // Sizes are truncated toward zero, so a width of 1001 times 0.5 gives 500.
        Integer dWidth = Double.valueOf(imageToScale.getWidth() * ratio).intValue();
        Integer dHeight = Double.valueOf(imageToScale.getHeight() * ratio).intValue();
        // TYPE_INT_RGB has no alpha channel, so transparent areas of the source lose their
        // transparency.
        BufferedImage scaledImage = new BufferedImage(dWidth, dHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics2D = scaledImage.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.drawImage(imageToScale, 0, 0, dWidth, dHeight, null);
        graphics2D.dispose();
        return scaledImage;
    }

    public static BufferedImage createImageFromBytes(byte[] bytes) {
        InputStream inputStream = new ByteArrayInputStream(bytes);
        try {
            // ImageIO.read also returns null when no installed reader recognizes the bytes, so
            // callers get null for both unrecognized and failing input.
            return ImageIO.read(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    public static Font[] listAllFonts(){
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // getAllFonts returns each available font at a size of one point, so callers must derive
        // the size they want.
        return ge.getAllFonts();
    }

    public static Color darker(Color color) {
        // A factor of 0.9 darkens each channel by a tenth, for example red 200 becomes 180, while
        // alpha is kept.
        return darker(color, 0.9);
    }

    public static Color darker(Color color, double factor) {
        return new Color(
                Math.max((int)(color.getRed() * factor), 0),
                Math.max((int)(color.getGreen() * factor), 0),
                Math.max((int)(color.getBlue() * factor), 0),
                color.getAlpha());
    }

    /**
     *
     * @param table
     * @param setMaxSize
     * @param columnWidths - x: column index, y: width
     */
    public static void resizeColumns(JTable table, boolean setMaxSize, Point... columnWidths) {
        for (Point data : columnWidths) {
            // Points whose x is at or past the column count are skipped without error.
            if (data.x < table.getColumnModel().getColumnCount()) {
                table.getColumnModel().getColumn(data.x).setPreferredWidth(data.y);
                if (setMaxSize) {
                    // Capping the maximum at the same width stops the user from widening the
                    // column beyond it.
                    table.getColumnModel().getColumn(data.x).setMaxWidth(data.y);
                }
            }
        }
    }

    /**
     * Wrapper function for resizeColumns() with default setMaxSize = true parameter
     * @param table
     * @param columnWidths
     */
    public static void resizeColumns(JTable table, Point... columnWidths) {
        resizeColumns(table, true, columnWidths);
    }
}
