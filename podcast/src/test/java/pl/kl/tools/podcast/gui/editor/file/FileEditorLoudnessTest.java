/*
 * Runs FileEditor's loudness action on a generated tone and on a file that is not audio. A latch
 * released by the finishing notify is awaited. The info text the editor keeps is then checked for
 * the result or the failure reason.
 */
package pl.kl.tools.podcast.gui.editor.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.gui.table.MetadataTableModel;

/** Check LUFS: FileEditor's action measures with ffmpeg and shows the result through notify. */
class FileEditorLoudnessTest {

    @TempDir
    Path dir;
    /**
     * Kept in a field so the event-thread lambda and the checks after the latch use the same
     * instance.
     */
    FileEditor editor;

    /**
     * The subclass counts down only on the finishing notify. While measuring, the action is
     * disabled and "measuring" follows the original info text.
     */
    String checkLufs(File mp3) throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> {
            editor = new FileEditor(null) {
                @Override
                public void notify(String info, boolean finish) {
                    super.notify(info, finish);
                    if (finish) {
                        finished.countDown();
                    }
                }
            };
            editor.setTable(new JTable(new MetadataTableModel()));
            ChapterEntity entity = new ChapterEntity();
            entity.setSourceMp3File(mp3);
            entity.setMp3Info("MP3 INFO");
            editor.entityToGUI(entity);
            editor.enableGui(true);
            editor.getMeasureLoudnessAction().actionPerformed(null);
            assertFalse(editor.getMeasureLoudnessAction().isEnabled());
            assertTrue(editor.getBackupInfo().matches("(?s)MP3 INFO.*measuring.*"));
        });
        // Allows up to 60 s for ffmpeg to finish.
        assertTrue(finished.await(60, TimeUnit.SECONDS));
        // Re-enabling is read on the event thread, where the editor changes it.
        SwingUtilities.invokeAndWait(() -> assertTrue(editor.getMeasureLoudnessAction().isEnabled()));
        assertFalse(editor.getBackupInfo().contains("measuring"));
        return editor.getBackupInfo();
    }

    @Test
    void measuresLoudness() throws Exception {
        File mp3 = dir.resolve("tone.mp3").toFile();
        // Uses the ffmpeg/ffmpeg path that checkFFMPEGFile gives outside Windows. The tone lasts 5
        // s and is made stereo with -ac 2.
        assertEquals(0, new ProcessBuilder("ffmpeg/ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=5", "-ac", "2",
                mp3.getPath()).start().waitFor());
        // a sine at 1/8 of full scale, stereo: -22.2 LUFS
        String info = checkLufs(mp3);
        // Accepts -22.0 to -22.4 LUFS and expects the three result lines in this order.
        assertTrue(info.matches("(?s)MP3 INFO.*Integrated loudness: -22\\.[0-4] LUFS\nLoudness range: [\\d.]+ LU\nTrue peak: -[\\d.]+ dBTP"), info);
    }

    @Test
    void failureEndsTheCheckAndSaysWhy() throws Exception {
        File text = dir.resolve("text.mp3").toFile();
        Files.writeString(text.toPath(), "not audio");
        String info = checkLufs(text);
        // The failure text carries ffmpeg's exit code 1 and its error, which names the file.
        assertTrue(info.matches("(?s)MP3 INFO.*check failed: ffmpeg ended with code 1: .*text.mp3: .+"), info);
    }
}
