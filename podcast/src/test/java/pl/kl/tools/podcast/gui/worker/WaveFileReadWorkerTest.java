/*
 * Tests WaveFileReadWorker by writing a small RIFF/WAVE file by hand in a temporary folder and
 * reading it directly on the test thread. Cue points become chapters, labels become their titles,
 * and each chapter ends where the next begins.
 */
package pl.kl.tools.podcast.gui.worker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.podcast.mp3chapters.Chapter;

class WaveFileReadWorkerTest {

    @Test
    void cuePointsBecomeChaptersTitledByLabels(@TempDir File dir) throws Exception {
        // 3 s of 8 kHz 16-bit mono; odd-sized chunks are padded to an even length.
        ByteBuffer b = ByteBuffer.allocate(48200).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field is left at 0.
        b.put(ascii("RIFF")).putInt(0).put(ascii("WAVE"));
        // Byte rate 16000 is 8000 samples times 2 bytes, and block align is 2.
        b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        // The sample bytes are skipped rather than written, so they stay zero: 48000 bytes at
        // 16000 bytes per second give 3000 ms.
        b.put(ascii("data")).putInt(48000).position(b.position() + 48000);
        // LIST size 33 is 4 for adtl, plus 8+7+1 for the padded labl, plus 8+5 for the note; the
        // note's pad byte follows outside that size.
        b.put(ascii("LIST")).putInt(33).put(ascii("adtl"));
        b.put(ascii("labl")).putInt(7).putInt(1).put(ascii("Ab\0")).put((byte) 0);
        // A note is not a label, so cue 2 gets a default title.
        b.put(ascii("note")).putInt(5).putInt(2).put(ascii("x")).put((byte) 0);
        b.put(ascii("cue ")).putInt(52).putInt(2);
        // Each cue holds id, position, chunk id, chunk start, block start and sample offset, 24
        // bytes in all; 52 is 4+2*24.
        for (int[] cue : new int[][] {{1, 16000}, {2, 4000}}) {
            b.putInt(cue[0]).putInt(0).put(ascii("data")).putInt(0).putInt(0).putInt(cue[1]);
        }
        File wav = new File(dir, "a.wav");
        Files.write(wav.toPath(), Arrays.copyOf(b.array(), b.position()));

        List<Chapter> chapters = new WaveFileReadWorker(null, wav).doInBackground();
        assertEquals(List.of("Chapter 1", "Ab"), chapters.stream().map(Chapter::getTitle).toList());
        // Sample 4000/8000 gives 500 ms for cue 2 and 16000/8000 gives 2000 ms for cue 1, so the
        // order follows time, not id.
        assertEquals(List.of(500, 2000), chapters.stream().map(Chapter::getStartTime).toList());
        assertEquals(List.of(2000, 3000), chapters.stream().map(Chapter::getEndTime).toList());

        Files.writeString(wav.toPath(), "not a wave file");
        assertThrows(IOException.class, () -> new WaveFileReadWorker(null, wav).doInBackground());
    }

    private static byte[] ascii(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

}
