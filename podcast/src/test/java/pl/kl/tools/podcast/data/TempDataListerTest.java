/*
 * Writes a small log to a fixed temp path and starts TempDataLister. It then polls the frames for
 * the LogViewer text until the last log line shows up. After that it checks each line's format and
 * that the blank line is kept.
 */
package pl.kl.tools.podcast.data;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import pl.kl.tools.podcast.gui.editor.metadata.MetadataEditorTest;

/** The log viewer replays the log's lines, each with the current time in place of its time stamp. */
class TempDataListerTest {

    @Test
    void replaysTheLogWithCurrentTimes() throws Exception {
        // The log is written at this fixed path for the lister to read, and it is deleted again in
        // the finally block.
        File log = new File("c:\\Users\\appuser\\AppData\\Local\\Temp\\DIMLog.txt");
        Files.write(log.toPath(), List.of("24-05-01 10:00:00  INFO  Recorder started", "", "24-05-01 10:00:09  INFO  Marker set"));
        try {
            TempDataLister.main(new String[0]);
            String text = "";
            // Polls up to 100 times at 100 ms, about 10 s in all, and stops as soon as the final
            // line is visible.
            for (int i = 0; i < 100 && !text.contains("Marker set"); i++) {
                Thread.sleep(100);
                for (Frame frame : Frame.getFrames()) {
                    // Frames other than LogViewer leave the text unchanged. The read-only text
                    // area is the one searched for.
                    JTextArea area = "LogViewer".equals(frame.getTitle()) ? MetadataEditorTest.find(frame, JTextArea.class, true) : null;
                    text = area != null ? area.getText() : text;
                }
            }
            String[] lines = text.split("\n");
            // The log had a two-digit year and two spaces before INFO. The pattern wants a
            // four-digit 20xx year and a single space there.
            assertTrue(lines[0].matches("20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d INFO  Recorder started"), text);
            assertEquals("", lines[1]);
            assertTrue(lines[2].matches("20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d INFO  Marker set"), text);
        } finally {
            log.delete();
            // Every LogViewer frame is disposed even when an assertion fails, so none outlives the
            // test.
            for (Frame frame : Frame.getFrames()) {
                if ("LogViewer".equals(frame.getTitle())) {
                    frame.dispose();
                }
            }
        }
    }
}
