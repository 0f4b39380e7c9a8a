/*
 * Table cell editor for ImageData cells. It shows the current image's name in a label while a file
 * chooser, opened on a later turn of the event thread, picks a new image. A readable chosen image
 * becomes the editor's value and stops the edit. A cancelled dialog, a read error or a read that
 * returns null cancels the edit, so the table keeps its old value. The label text comes from
 * FileBrowserRenderer.nameOf, so the editor and the renderer show names the same way.
 */
package pl.kl.tools.podcast.gui.table;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.EventObject;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellEditor;

import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.utils.FileUtilities;
import pl.kl.tools.quicktools.utils.RecentFileManager;

/**
 * Picks a chapter's image file. Editing starts on a double click or F2 and opens a file chooser at
 * once; cancelling it keeps the old image.
 */
public class FileBrowserEditor extends AbstractCellEditor implements TableCellEditor {

    private static final Logger LOG = Logger.getLogger(FileBrowserEditor.class.getName());

    private JLabel label = new JLabel();
    /**
     * The cell's value while editing; it is replaced only by an image that was read successfully.
     */
    private ImageData value;

    @Override
    public boolean isCellEditable(EventObject e) {
        // A single click is refused, as is any KeyEvent, such as typing into the cell. A double
        // click and events of other kinds are accepted.
        return e instanceof MouseEvent ? ((MouseEvent) e).getClickCount() >= 2 : !(e instanceof KeyEvent);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = (ImageData) value;
        label.setText(FileBrowserRenderer.nameOf(this.value));
        // Deferred until after this method returns, so the table can install the label before the
        // modal chooser blocks.
        SwingUtilities.invokeLater(() -> browse(table));
        return label;
    }

    private void browse(JTable table) {
        JFileChooser fc = GUIUtils.createFileChooser(RecentFileManager.getInstance().getLastFile(),
                new FileNameExtensionFilter("Image files", "jpg", "jpeg", "png"), false, ".jpg");
        fc.setDialogTitle("Choose chapter's image...");
        // Cancelling the dialog, or a dialog with no selected file, falls through to
        // cancelCellEditing.
        if (fc.showOpenDialog(table) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
            String path = fc.getSelectedFile().getAbsolutePath();
            try {
                ImageData data = FileUtilities.readImage(path);
                // A null result shows no message; it simply falls through to cancelling the edit.
                if (data != null) {
                    RecentFileManager.getInstance().setLastFile(path);
                    value = data;
                    // The table then reads the new image through getCellEditorValue. The return
                    // skips the cancel below.
                    stopCellEditing();
                    return;
                }
            } catch (IOException | IllegalArgumentException e) {
                LOG.log(Level.WARNING, "Cannot read image " + path, e);
                JOptionPane.showMessageDialog(table, "Cannot read image " + path, "Image error", JOptionPane.ERROR_MESSAGE);
            }
        }
        // Reached after a cancelled dialog, a read error or a null image, so the table keeps the
        // old value.
        cancelCellEditing();
    }

    @Override
    public Object getCellEditorValue() {
        return value;
    }
}
