/*
 * Covers the subtitle GUI. SubtitlesDialog runs a whisper executable on an MP3 and passes the
 * resulting .srt file to its callback. When the run fails, the dialog shows an error and becomes
 * closable without calling the callback. A SubtitlesFrame that has integrated a MetadataEditor and
 * a FileEditor opens, edits and saves an .srt file and passes the selected cue to the editors. The
 * speech audio is produced with espeak-ng and ffmpeg. Swing state is read and changed only inside
 * invokeLater or invokeAndWait blocks.
 */
package pl.kl.tools.podcast.gui.subtitles;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.podcast.data.SubtitleEntity;
import pl.kl.tools.podcast.gui.editor.file.FileEditor;
import pl.kl.tools.podcast.gui.editor.metadata.MetadataEditor;
import pl.kl.tools.podcast.video.SubtitlesUtils;

class SubtitlesTest {

    @TempDir
    Path dir;

    @Test
    void whisperStubTranscribesSpeechForTheListener() throws Exception {
        String wav = dir.resolve("talk.wav").toString();
        File mp3 = dir.resolve("talk.mp3").toFile();
        // espeak-ng writes a WAV file and ffmpeg converts it to MP3; both must exit with code 0
        // before the dialog runs.
        assertEquals(0, new ProcessBuilder("espeak-ng", "-w", wav, "Hello and welcome to the podcast. Today we talk about chapters.")
                .inheritIO().start().waitFor());
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", wav, mp3.toString()).inheritIO().start().waitFor());

        CompletableFuture<File> result = new CompletableFuture<>();
        // The executable is a stub under ../stubs relative to the working folder, and
        // result::complete receives the .srt file.
        SubtitlesDialog dialog = new SubtitlesDialog(null, result::complete, new File("../stubs/whisper"), "base", mp3);
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        File srt = result.get(90, TimeUnit.SECONDS);
        SwingUtilities.invokeAndWait(() -> {
            // Once the run has finished, the dialog's close operation has switched to
            // DISPOSE_ON_CLOSE.
            assertEquals(JFrame.DISPOSE_ON_CLOSE, dialog.getDefaultCloseOperation());
            dialog.dispose();
        });
        // The subtitles are written next to the MP3 under the same base name.
        assertEquals(dir.resolve("talk.srt").toFile(), srt.getAbsoluteFile());
        List<SubtitleEntity> cues = SubtitlesUtils.parseFile(Files.readAllLines(srt.toPath()));
        assertFalse(cues.isEmpty());
        for (SubtitleEntity cue : cues) {
            // The spoken text is short, so every cue must start before it ends and end before 6000
            // ms.
            assertTrue(cue.getStartPosition() < cue.getEndPosition() && cue.getEndPosition() < 6000, cue.getContent());
            assertFalse(cue.getContent().isBlank());
        }
    }

    @Test
    void failedRunIsShownAndClosable() throws Exception {
        CompletableFuture<File> result = new CompletableFuture<>();
        SubtitlesDialog dialog = new SubtitlesDialog(null, result::complete, new File("/bin/false"), "base",
                dir.resolve("x.mp3").toFile());
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        String[] label = new String[1];
        // Polls for up to 100 × 100 ms = 10 s until the close operation switches, which marks the
        // end of the run. On timeout the label assertion decides the outcome.
        for (int i = 0; i < 100 && dialog.getDefaultCloseOperation() != JFrame.DISPOSE_ON_CLOSE; i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> {
            label[0] = find(dialog, JLabel.class).getText();
            dialog.dispose();
        });
        // /bin/false exits with code 1, and the callback is never called.
        assertEquals("Error: Whisper ended with exit code 1.", label[0]);
        assertFalse(result.isDone());
    }

    @Test
    void editSaveAndSelectThroughEditors() throws Exception {
        File srt = dir.resolve("a.srt").toFile();
        // The first cue holds two text lines and the second holds one.
        Files.writeString(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,500\nHello\nworld\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n");
        SwingUtilities.invokeAndWait(() -> {
            SubtitlesFrame frame = new SubtitlesFrame(new JFrame());
            MetadataEditor metadataEditor = new MetadataEditor(new BorderLayout());
            FileEditor fileEditor = new FileEditor(new ArrayList<>());
            frame.integrate(metadataEditor);
            frame.integrate(fileEditor);
            frame.openSubtitles(srt, false);
            JTable table = find(frame, JTable.class);
            // Column 2 shows a cue's lines joined by a single space.
            assertEquals("Hello world", table.getValueAt(0, 2));
            // An unchanged cell keeps its lines; a changed one is stored.
            table.setValueAt("Hello world", 0, 2);
            table.setValueAt("Bye now", 1, 2);
            frame.getSaveSubtitlesAction().actionPerformed(null);

            // Selecting row 1 passes that cue to the metadata editor, whose start is 3000 ms.
            table.setRowSelectionInterval(1, 1);
            assertEquals(3000L, metadataEditor.getLastSelectedEntity().getStartTime());
            // After integrate, the file editor's insert-marker action carries the frame under the
            // key "CREATE_CHAPTER".
            assertSame(frame, fileEditor.getInsertMarkerLongAction().getValue("CREATE_CHAPTER"));
            assertEquals(1, table.getComponentPopupMenu().getComponentCount());
            frame.dispose();
        });
        // Cue 1 keeps its two original lines because its text was set to an unchanged value. Every
        // cue ends with a blank line, and platform line separators are normalised before the
        // comparison.
        assertEquals("1\n00:00:01,000 --> 00:00:02,500\nHello\nworld\n\n2\n00:00:03,000 --> 00:00:04,000\nBye now\n\n",
                Files.readString(srt.toPath()).replace(System.lineSeparator(), "\n"));
    }

    private static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            // Checks the component itself first and only then descends into it. The result is the
            // first match in depth-first order, or null.
            T found = type.isInstance(c) ? type.cast(c) : c instanceof Container ? find((Container) c, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
