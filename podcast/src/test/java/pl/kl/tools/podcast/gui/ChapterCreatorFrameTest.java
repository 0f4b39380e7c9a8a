/*
 * Drives ChapterCreatorFrame end to end against MP3 files that ffmpeg generates once and Mp3Saver
 * fills with chapters. Each test opens a frame on the event thread. It then fires an action with
 * invokeLater, so a modal dialog can block the event thread without blocking the test. answer
 * replies to those dialogs from a pool thread and hands back the last dialog message. waitFor
 * polls the state the frame changes afterwards and fails after about 15 s.
 */
package pl.kl.tools.podcast.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.mpatric.mp3agic.Mp3File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.gui.editor.metadata.MetadataEditorTest;
import pl.kl.tools.podcast.gui.processor.Mp3Saver;
import pl.kl.tools.podcast.gui.processor.Mp3SaverTest;
import pl.kl.tools.podcast.gui.subtitles.SubtitlesFrame;
import pl.kl.tools.podcast.gui.utils.drop.DropFileListener;
import pl.kl.tools.podcast.gui.utils.drop.DropType;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.Creator;
import pl.kl.tools.podcast.mp3chapters.utils.NormalizationOptions;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.gui.worker.GuiFrame;
import pl.kl.tools.quicktools.utils.FileUtilities;

/** The main window's jobs run as a user runs them, dialogs answered from another thread. */
class ChapterCreatorFrameTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void makeFiles() throws Exception {
        // "plain" is 20 s with no chapters, "long" is 30 s with three chapters that carry images,
        // and "short" is 10 s with two chapters.
        mp3("plain", 20, new int[0], false);
        mp3("long", 30, new int[] {0, 10000, 25000}, true);
        mp3("short", 10, new int[] {0, 5000}, false);
        // A subtitle file with one cue beside long.mp3, shown as one row when long is opened.
        FileUtilities.writeTextFile(new File(dir, "long.srt"), List.of("1", "00:00:01,000 --> 00:00:02,500", "Hello", ""));
        // Starts 0, 10 and 25 s match long's chapters. Loading the file therefore renames them and
        // can keep their images.
        FileUtilities.writeTextFile(new File(dir, "titles.txt"), List.of("00:00:00 Intro", "00:00:10 News", "00:00:25 End"));
        // Two chapters with the same start, used to make saving refuse the metadata.
        FileUtilities.writeTextFile(new File(dir, "twins.txt"), List.of("00:00:05 One", "00:00:05 Two"));
    }

    @Test
    void opensMp3WithChaptersCoverAndSubtitles() throws Exception {
        ChapterCreatorFrame frame = open("long");
        ChapterEntity entity = frame.getEntity();
        assertEquals(List.of("Chapter 0", "Chapter 1", "Chapter 2"), titles(entity.getChapters()));
        // Chapter 1 has an image because makeFiles built "long" with images.
        assertNotNull(entity.getChapters().get(1).getImageData());
        assertEquals("cover", entity.getProperties().getProperty("title"));
        assertTrue(entity.getMp3Info().contains("Chapters:"));
        assertEquals("File", menu(frame, 0).getText());
        // The subtitle window is a private field, so it is reached by reflection.
        Field field = ChapterCreatorFrame.class.getDeclaredField("subtitlesFrame");
        field.setAccessible(true);
        JTable subtitles = MetadataEditorTest.find(((SubtitlesFrame) field.get(frame)).getContentPane(), JTable.class, false);
        // Polled, because the subtitle table may fill after the frame opens.
        waitFor(() -> subtitles.getRowCount() == 1);
    }

    @Test
    void importCutsOrStretchesTheLastChapter() throws Exception {
        ChapterCreatorFrame frame = open("plain");
        // The chooser takes long.mp3, then yes answers the question about its chapters running
        // past plain's 20 s.
        CompletableFuture<String> question = answer(new File(dir, "long.mp3"), JOptionPane.YES_OPTION);
        SwingUtilities.invokeLater(() -> frame.getImportChaptersFromMp3Action().actionPerformed(null));
        assertTrue(question.get().contains("longer than current file"));
        // After yes, the entity holds one chapter and its source is still plain.mp3, so importing
        // brings in chapters but not the file.
        waitFor(() -> frame.getEntity().getChapters().size() == 1);
        assertEquals(new File(dir, "plain.mp3"), frame.getEntity().getSourceMp3File());

        // short.mp3 is 10 s, with starts at 0 and 5 s, inside plain's 20 s. No question is asked,
        // so only the file is chosen.
        answer(new File(dir, "short.mp3"));
        SwingUtilities.invokeLater(() -> frame.getImportChaptersFromMp3Action().actionPerformed(null));
        waitFor(() -> frame.getEntity().getChapters().size() == 2);
        // The last imported chapter is stretched to end at plain.mp3's full length, not at short's
        // 10 s.
        assertEquals(new com.mpatric.mp3agic.Mp3File(new File(dir, "plain.mp3")).getLengthInMilliseconds(), frame.getEntity().getChapters().get(1).getEndTime());
    }

    @Test
    void chaptersFileKeepsImagesAndIsSavedIntoTheMp3() throws Exception {
        ChapterCreatorFrame frame = open("long");
        // The chooser takes titles.txt, then yes keeps the images already on the chapters.
        CompletableFuture<String> question = answer(new File(dir, "titles.txt"), JOptionPane.YES_OPTION);
        SwingUtilities.invokeLater(() -> frame.getOpenMetadataAction().actionPerformed(null));
        assertEquals("Leave images embedded in chapters?", question.get());
        waitFor(() -> frame.getEntity().getChapters().get(0).getTitle().equals("Intro"));
        assertNotNull(frame.getEntity().getChapters().get(1).getImageData());

        // OK closes the message that reports the save.
        CompletableFuture<String> saved = answer(JOptionPane.OK_OPTION);
        SwingUtilities.invokeLater(() -> frame.getSaveMp3Action().actionPerformed(null));
        assertTrue(saved.get().startsWith("File saved"));
        // The chapters are read back from disk, which proves the new titles and the image were
        // written into the MP3.
        List<Chapter> chapters = new Creator().getAllChapters(new File(dir, "long.mp3"));
        assertEquals(List.of("Intro", "News", "End"), titles(chapters));
        assertNotNull(chapters.get(2).getImageData());
    }

    @Test
    void sameStartsAreRefusedAndClearAllEmptiesTheSession() throws Exception {
        ChapterCreatorFrame frame = open("plain");
        answer(new File(dir, "twins.txt"));
        SwingUtilities.invokeLater(() -> frame.getOpenMetadataAction().actionPerformed(null));
        waitFor(() -> frame.getEntity().getChapters().size() == 2);
        // Two chapters starting at 5 s make the save show an error message instead of writing.
        CompletableFuture<String> error = answer(JOptionPane.OK_OPTION);
        SwingUtilities.invokeLater(() -> frame.getSaveMp3Action().actionPerformed(null));
        assertEquals("Metadata contains some errors.", error.get());

        JMenu help = menu(frame, 1);
        // Item 3 of the second menu toggles always-on-top. Its check mark must follow the frame's
        // state.
        JMenuItem onTop = help.getItem(3);
        boolean before = frame.isAlwaysOnTop();
        SwingUtilities.invokeAndWait(onTop::doClick);
        assertEquals(!before, frame.isAlwaysOnTop());
        assertEquals(frame.isAlwaysOnTop(), onTop.isSelected());

        CompletableFuture<String> sure = answer(JOptionPane.YES_OPTION);
        // The first File item clears the session after a confirmation, which is answered yes here.
        SwingUtilities.invokeLater(() -> menu(frame, 0).getItem(0).doClick());
        assertTrue(sure.get().startsWith("Are you sure"));
        waitFor(() -> frame.getEntity().getSourceMp3File() == null && frame.getEntity().getChapters().isEmpty());
        assertTrue(frame.getEntity().getProperties().isEmpty());
        // With no file loaded, saving is disabled.
        waitFor(() -> !frame.getSaveMp3Action().isEnabled());
    }

    @Test
    void saveAndNormalizeAsksForTheProfileAndCancelSavesNothing() throws Exception {
        // A fresh file, so saves made by other tests do not affect the byte snapshot taken next.
        mp3("loud", 10, new int[] {0, 4000}, false);
        File file = new File(dir, "loud.mp3");
        byte[] before = Files.readAllBytes(file.toPath());
        int bitrate = new Mp3File(file).getBitrate();
        ChapterCreatorFrame frame = open("loud");
        // A String answer clicks the button with that label, here the profile dialog's Cancel.
        CompletableFuture<String> cancel = answer("Cancel");
        SwingUtilities.invokeLater(() -> frame.getSaveAndNormalizeMp3Action().actionPerformed(null));
        cancel.get();
        // Cancelling must leave the file byte for byte as it was.
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));

        // OK accepts the profile, then OK_OPTION closes the message reporting the save.
        CompletableFuture<String> saved = answer("OK", JOptionPane.OK_OPTION);
        SwingUtilities.invokeLater(() -> frame.getSaveAndNormalizeMp3Action().actionPerformed(null));
        assertTrue(saved.get().startsWith("File saved"));
        // Integrated loudness must land within 1 LU of -19, with the bitrate and both chapters
        // kept.
        assertEquals(-19.0, Mp3SaverTest.loudness(file), 1.0);
        assertEquals(bitrate, new Mp3File(file).getBitrate());
        assertEquals(2, new Creator().getAllChapters(file).size());
    }

    @Test
    void imageDroppedOnARowGoesToThatRow() throws Exception {
        ChapterCreatorFrame frame = open("long");
        // The drop listener is made by a private factory, so it is reached by reflection.
        Method create = ChapterCreatorFrame.class.getDeclaredMethod("createDropFileListener");
        create.setAccessible(true);
        DropFileListener drop = (DropFileListener) create.invoke(frame);
        File png = new File(dir, "drop.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "png", png);
        SwingUtilities.invokeAndWait(() -> {
            frame.setVisible(true);
            JTable table = MetadataEditorTest.find(frame.getContentPane(), JTable.class, false);
            // A point 5 px inside the cell at row 2, column 1 is converted to frame coordinates.
            // The listener is given this position before the drop.
            Rectangle row = table.getCellRect(2, 1, true);
            drop.coordinates(SwingUtilities.convertPoint(table, row.x + 5, row.y + 5, frame));
            drop.dropFiles(Map.of(DropType.GRAPHICS, png));
            // Disposed on the event thread, right after the drop has been handled there.
            frame.dispose();
        });
        List<Chapter> chapters = frame.getEntity().getChapters();
        assertEquals(png.getAbsolutePath(), chapters.get(2).getImageData().getFileName());
        // Chapter 1 keeps its own image, so the drop reached only the row under the point.
        assertNotEquals(png.getAbsolutePath(), chapters.get(1).getImageData().getFileName());
    }

    /**
     * Takes the first JMenuBar found in the content pane. Index 0 is File and index 1 is the menu
     * with the always-on-top item.
     */
    private static JMenu menu(ChapterCreatorFrame frame, int index) {
        return MetadataEditorTest.find(frame.getContentPane(), javax.swing.JMenuBar.class, false).getMenu(index);
    }

    /**
     * A one-element array carries the frame out of the lambda. Loading counts as done once a
     * source file is set and the open action is enabled again.
     */
    private static ChapterCreatorFrame open(String name) throws Exception {
        ChapterCreatorFrame[] frame = new ChapterCreatorFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new ChapterCreatorFrame(new File(dir, name + ".mp3")));
        waitFor(() -> frame[0].getEntity().getSourceMp3File() != null && frame[0].getOpenMp3Action().isEnabled());
        return frame[0];
    }

    /** Answers the next dialog: a file chooser takes the file, a message pane the options in turn; gives the message. */
    private static CompletableFuture<String> answer(Object... answers) {
        // Runs on a pool thread, so its waits block neither the caller nor the event thread, which
        // the dialog holds.
        return CompletableFuture.supplyAsync(() -> {
            String message = null;
            for (Object answer : answers) {
                JDialog[] shown = new JDialog[1];
                // Takes the last showing JDialog in Window.getWindows order.
                waitFor(() -> {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing()) {
                            shown[0] = (JDialog) window;
                        }
                    }
                    return shown[0] != null;
                });
                JDialog dialog = shown[0];
                JFileChooser chooser = MetadataEditorTest.find(dialog.getContentPane(), JFileChooser.class, false);
                JOptionPane pane = MetadataEditorTest.find(dialog.getContentPane(), JOptionPane.class, false);
                if (pane != null) {
                    // Each message pane overwrites the message, so the value returned comes from
                    // the last pane answered.
                    message = String.valueOf(pane.getMessage());
                }
                // A String clicks that button, a chooser takes the File, and a message pane is
                // otherwise given the option value. All of this happens on the event thread.
                SwingUtilities.invokeLater(() -> {
                    if (answer instanceof String) {
                        button(dialog, (String) answer).doClick();
                    } else if (chooser != null) {
                        chooser.setSelectedFile((File) answer);
                        chooser.approveSelection();
                    } else {
                        pane.setValue(answer);
                    }
                });
                // Waiting for the dialog to close keeps the next answer from being given to the
                // same dialog again.
                waitFor(() -> !dialog.isShowing());
            }
            return message;
        });
    }

    /**
     * Depth-first search that returns the first button whose text equals the label exactly, or
     * null when there is none.
     */
    private static JButton button(Container root, String text) {
        for (Component component : root.getComponents()) {
            JButton found = component instanceof JButton && text.equals(((JButton) component).getText()) ? (JButton) component
                    : component instanceof Container ? button((Container) component, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * At most 300 polls of 50 ms, about 15 s. The final assert checks once more, so a timeout
     * fails the test.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            pause(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The interrupt is rethrown unchecked because the BooleanSupplier lambdas that call this
     * cannot throw checked exceptions.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> titles(List<Chapter> chapters) {
        List<String> titles = new ArrayList<>();
        chapters.forEach(c -> titles.add(c.getTitle()));
        return titles;
    }

    private static void mp3(String name, int seconds, int[] starts, boolean images) throws Exception {
        File file = new File(dir, name + ".mp3");
        // Uses ffmpeg from the PATH. The lavfi sine source makes a tone lasting the given seconds.
        new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "sine=d=" + seconds, file.getPath()).inheritIO().start().waitFor();
        ChapterEntity entity = new ChapterEntity();
        entity.getProperties().setProperty("title", "cover");
        for (int i = 0; i < starts.length; i++) {
            Chapter chapter = new Chapter();
            chapter.setStartTime(starts[i]);
            chapter.setTitle("Chapter " + i);
            if (images) {
                // Every chapter gets the same 8x8 image, which png rewrites on each call.
                chapter.setImageData(FileUtilities.readImage(png().getAbsolutePath()));
            }
            entity.getChapters().add(chapter);
        }
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        new Mp3Saver(new GuiFrame() {
            public void showMessage(String title, String message, int type) {
            }

            // enableGui(true) marks the end of the save, so done completes there and get blocks
            // until the file is written.
            public void enableGui(boolean enable) {
                if (enable) {
                    done.complete(true);
                }
            }
        }, new NormalizationOptions("", false)).save(entity, file);
        done.get();
    }

    /**
     * An 8x8 TYPE_INT_RGB image written to the same file each time it is called.
     */
    private static File png() throws Exception {
        File png = new File(dir, "image.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, 1), "png", png);
        return png;
    }
}
