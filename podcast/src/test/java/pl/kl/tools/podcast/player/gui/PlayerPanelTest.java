/*
 * Drives PlayerPanel against a real 10-second MP3 made by ffmpeg, so ffmpeg must be on the path.
 * Each test gets a fresh panel loaded on the event thread and stopped afterwards. Actions are
 * pressed through invokeAndWait, and timing checks allow a 400 ms margin. The tests cover play and
 * pause, skipping, chapter jumps, seeking, ending playback and inserting a chapter marker from a
 * FileEditor.
 */
package pl.kl.tools.podcast.player.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.podcast.gui.editor.file.FileEditor;
import pl.kl.tools.podcast.gui.table.MetadataTableModel;
import pl.kl.tools.podcast.mp3chapters.Chapter;

class PlayerPanelTest {

    @TempDir
    static Path dir;
    static File mp3;
    PlayerPanel player;

    @BeforeAll
    static void makeMp3() throws Exception {
        mp3 = dir.resolve("x.mp3").toFile();
        // The lavfi sine source with d=10 writes a 10-second tone; a nonzero exit code fails the
        // setup.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=10", mp3.getPath()).inheritIO().start().waitFor());
    }

    @BeforeEach
    void load() throws Exception {
        // Swing components are built and changed only on the event thread, and invokeAndWait
        // blocks until the change is done.
        on(() -> {
            player = new PlayerPanel();
            player.updateFile(mp3);
        });
    }

    @AfterEach
    void unload() throws Exception {
        // Stops playback so that no player thread carries over into the next test.
        on(() -> player.stop());
    }

    static void on(Runnable job) throws Exception {
        SwingUtilities.invokeAndWait(job);
    }

    void press(Action action) throws Exception {
        // The actions are called with a null event.
        on(() -> action.actionPerformed(null));
    }

    /**
     * The difference must be under 400 ms in either direction, which absorbs scheduling delays
     * from sleep and startup.
     */
    void assertAround(int expected, int actual) {
        assertTrue(Math.abs(expected - actual) < 400, "expected about " + expected + ", was " + actual);
    }

    @Test
    void playAdvancesInRealTimeAndPauseHolds() throws Exception {
        press(player.getPlayPauseAction());
        Thread.sleep(1000);
        assertAround(1000, player.getCurrentPosition());
        press(player.getPlayPauseAction());
        assertFalse(player.isPlaying());
        int paused = player.getCurrentPosition();
        Thread.sleep(300);
        assertEquals(paused, player.getCurrentPosition());
        press(player.getPlayPauseAction());
        Thread.sleep(500);
        assertAround(paused + 500, player.getCurrentPosition());
    }

    @Test
    void skipMovesByStepWithinFile() throws Exception {
        press(player.getSkipForwardAction());
        // One forward skip from 0 lands on 5000; two backward skips from there reach 0 and stay
        // there rather than going below it.
        assertEquals(5000, player.getCurrentPosition());
        press(player.getSkipBackwardAction());
        press(player.getSkipBackwardAction());
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    void previousAndNextJumpToChapterStarts() throws Exception {
        Chapter first = new Chapter();
        first.setStartTime(2000);
        Chapter second = new Chapter();
        second.setStartTime(6000);
        on(() -> {
            // The chapters are passed out of order, so previous and next must work on start times
            // and not on list order.
            player.updateChapters(List.of(second, first));
            player.setCurrentPosition(4000);
        });
        // Starting at 4000: previous goes to 2000, then to 0 with no earlier chapter, next goes to
        // 2000, then 6000, and then holds at 6000 with no later chapter.
        int[] expected = {2000, 0, 2000, 6000, 6000};
        Action[] keys = {player.getPreviousAction(), player.getPreviousAction(), player.getNextAction(), player.getNextAction(), player.getNextAction()};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(expected[i], player.getCurrentPosition());
        }
    }

    @Test
    void seekWhilePlayingGoesOnFromThere() throws Exception {
        press(player.getPlayPauseAction());
        Thread.sleep(200);
        on(() -> player.setCurrentPosition(7000));
        Thread.sleep(500);
        assertTrue(player.isPlaying());
        // After the seek, playback goes on from 7000, so 500 ms later the position is about 7500.
        assertAround(7500, player.getCurrentPosition());
    }

    @Test
    void stopUnloadAndNewFileEndTheSound() throws Exception {
        // Stopping, reloading the same file and unloading with null must each end playback and
        // leave no thread named Player.
        for (Runnable end : new Runnable[] {() -> player.stop(), () -> player.updateFile(mp3), () -> player.updateFile(null)}) {
            press(player.getPlayPauseAction());
            Thread.sleep(300);
            on(end);
            assertFalse(player.isPlaying());
            assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Player")));
        }
        assertEquals(0, player.getCurrentPosition());
        // After the null file the panel reports position 0 and length -1.
        assertEquals(-1, player.getMp3LengthInMillis());
    }

    @Test
    void insertChapterWhilePlaying() throws Exception {
        MetadataTableModel model = new MetadataTableModel();
        FileEditor[] editor = new FileEditor[1];
        on(() -> {
            // The editor owns its own PlayerPanel, so the test's panel is stopped and replaced by
            // the editor's one.
            editor[0] = new FileEditor(null);
            editor[0].setTable(new JTable(model));
            // Clears the first check box found in the editor before playback starts.
            findCheckBox(editor[0]).setSelected(false);
            player.stop();
            player = editor[0].getPlayerPanel();
            player.updateFile(mp3);
        });
        press(player.getPlayPauseAction());
        Thread.sleep(1000);
        press(editor[0].getInsertMarkerAction());
        assertEquals(1, model.getData().size());
        // The inserted marker starts near the playback position reached after one second.
        assertAround(1000, model.getData().get(0).getStartTime());
    }

    /**
     * Searches depth first and returns the first JCheckBox found, or null if there is none.
     */
    static JCheckBox findCheckBox(Container container) {
        for (Component component : container.getComponents()) {
            JCheckBox box = component instanceof JCheckBox ? (JCheckBox) component
                    : component instanceof Container ? findCheckBox((Container) component) : null;
            if (box != null) {
                return box;
            }
        }
        return null;
    }
}
