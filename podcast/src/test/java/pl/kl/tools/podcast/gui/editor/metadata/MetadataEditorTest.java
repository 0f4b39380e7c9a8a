/*
 * Exercises MetadataEditor on the event thread. It covers adding, removing and Alt+wheel shifting
 * of rows, the chapter text in several output types, and pasting and dropping images. It also
 * saves a chapters file through the file chooser. The find helper here is used by the other GUI
 * tests to locate components.
 */
package pl.kl.tools.podcast.gui.editor.metadata;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.podcast.gui.editor.file.FileEditor;
import pl.kl.tools.podcast.gui.editor.tag.TagEditor;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.utils.FileUtilities;

/** Chapters edited through the editor's actions and the Alt+wheel shift, described in each output type, saved. */
public class MetadataEditorTest {

    /**
     * Depth-first search that returns the first component of the type in child order, or null.
     * Only a JTextArea is filtered by the flag, matching its editability, and every other type
     * ignores it.
     */
    public static <T> T find(Container root, Class<T> type, boolean editable) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (!(c instanceof JTextArea) || ((JTextArea) c).isEditable() == editable)) {
                return type.cast(c);
            }
            // A component is checked before its own children are searched.
            T found = c instanceof Container ? find((Container) c, type, editable) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void editsChaptersAndDescribesThem() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MetadataEditor editor = new MetadataEditor(new BorderLayout());
            editor.setFileEditor(new FileEditor(null));
            editor.setDataBuilder(new TagEditor());
            JTable table = find(editor, JTable.class, false);
            // The three added rows start at 0, 1000 and 2000 ms, as the check on row 2 shows.
            // Column 2 holds the title.
            for (int i = 0; i < 3; i++) {
                editor.getAddRowAction().actionPerformed(null);
                table.setValueAt("Part " + i, i, 2);
            }
            List<Chapter> chapters = editor.getChaptersData();
            assertEquals(2000, chapters.get(2).getStartTime());
            assertEquals(2, table.getSelectedRow());

            // Removing row 1 leaves two chapters and selects row 1, the former row 2.
            table.setRowSelectionInterval(1, 1);
            editor.getRemoveRowAction().actionPerformed(null);
            assertEquals(2, chapters.size());
            assertEquals(1, table.getSelectedRow());

            // Alt + wheel up moves the selected chapter 5 s later, past the next one
            table.setRowSelectionInterval(0, 0);
            // Before the shift, the rows are Part 0 at 0 s and Part 2 at 2 s. Part 0 moves to 5 s,
            // so the order becomes Part 2 then Part 0. The selection follows to row 1, and Part 2
            // now ends at 5 s.
            MouseWheelEvent wheel = new MouseWheelEvent(table, MouseWheelEvent.MOUSE_WHEEL, 0, InputEvent.ALT_DOWN_MASK,
                    1, 1, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1);
            // The listeners are called directly instead of dispatching the event.
            for (MouseWheelListener listener : table.getMouseWheelListeners()) {
                listener.mouseWheelMoved(wheel);
            }
            assertEquals("Part 0", chapters.get(1).getTitle());
            assertEquals(5000, chapters.get(1).getStartTime());
            assertEquals(5000, chapters.get(0).getEndTime());
            assertEquals(1, table.getSelectedRow());

            JTextArea output = find(editor, JTextArea.class, false);
            // The default output type gives one "(mm:ss) title" line per chapter.
            assertEquals("(00:02) Part 2\n(00:05) Part 0\n", output.getText());
            JComboBox<?> types = find(editor, JComboBox.class, false);
            types.setSelectedItem(OutputType.SPOTIFY_HTML);
            assertEquals("<p>(00:02) Part 2</p>\n<p>(00:05) Part 0</p>\n", output.getText());
            types.setSelectedItem(OutputType.JSON);
            // JSON gives startTime in whole seconds, here 5.
            assertTrue(output.getText().matches("(?s)\\{.*\"startTime\": 5,\\s*\"title\": \"Part 0\".*}"), output.getText());

            // A clipboard image that is not a BufferedImage, as some platforms give, is pasted too
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    editor.new TransferableImage(new BaseMultiResolutionImage(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB))), null);
            // The pasted image goes to the selected chapter, row 1, as encoded bytes.
            editor.getPasteImageAction().actionPerformed(null);
            try {
                // A width of 4 shows the bytes decode back to the clipboard image.
                assertEquals(4, ImageIO.read(new ByteArrayInputStream(chapters.get(1).getImageData().getData())).getWidth());
            } catch (IOException e) {
                fail(e);
            }
        });
    }

    @Test
    void savesChaptersFileWithImages(@TempDir File dir) throws Exception {
        MetadataEditor[] editor = new MetadataEditor[1];
        SwingUtilities.invokeAndWait(() -> {
            editor[0] = new MetadataEditor(new BorderLayout());
            editor[0].setFileEditor(new FileEditor(null));
            editor[0].getAddRowAction().actionPerformed(null);
            ImageData image = new ImageData();
            image.setData(new byte[] { 1, 2, 3 });
            // The image goes to the row just added, which is selected.
            editor[0].dropImage(image);
        });
        // invokeLater, because the save opens a modal chooser that blocks the event thread.
        SwingUtilities.invokeLater(() -> editor[0].getSaveMetadataAction().actionPerformed(null));
        JFileChooser chooser = null;
        // Polls up to 100 times at 50 ms until a showing window holds a chooser.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                chooser = window.isShowing() && chooser == null ? find(window, JFileChooser.class, false) : chooser;
            }
        }
        JFileChooser fc = chooser;
        File file = new File(dir, "chapters.xml");
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
        // The empty task waits for event-thread work queued by the approval to finish before the
        // file is read.
        SwingUtilities.invokeAndWait(() -> { });
        List<Chapter> chapters = FileUtilities.readEntityFile(file);
        // The image bytes survive the round trip through the chapters file.
        assertArrayEquals(new byte[] { 1, 2, 3 }, chapters.get(0).getImageData().getData());
    }
}
