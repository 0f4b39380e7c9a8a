/*
 * Saves a chapter entity into an MP3 through Mp3Saver and then reads the file back with
 * Mp3ReadWorker and mp3agic, to check that tags, the cover, chapter images, chapter ends and the
 * chapter table of contents all survive. It also checks that a later save removes cleared values.
 * The second test gives the saver a text file named .mp3 and expects an error message with the
 * file left as it was. The save helper turns the saver's showMessage callback into a future
 * holding the message type. Test audio comes from ffmpeg's sine generator, and the images come
 * from small generated PNGs.
 */
package pl.kl.tools.podcast.gui.processor;

import static org.junit.jupiter.api.Assertions.*;
import static javax.swing.JOptionPane.ERROR_MESSAGE;
import static javax.swing.JOptionPane.INFORMATION_MESSAGE;

import com.mpatric.mp3agic.ID3v2ChapterTOCFrameData;
import com.mpatric.mp3agic.Mp3File;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.gui.worker.Mp3ReadWorker;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.utils.NormalizationOptions;
import pl.kl.tools.podcast.video.VideoUtils;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.gui.worker.GuiFrame;

public class Mp3SaverTest {

    @TempDir
    File dir;

    @Test
    void savedTagsCoverAndChaptersAreReadBack() throws Exception {
        // The tone lasts ten seconds, so the file is about 10000 ms long and the starts 0, 2500
        // and 6000 all fall inside it.
        File mp3 = sine("x.mp3");
        ChapterEntity data = new ChapterEntity();
        data.getProperties().setProperty("title", "Episode 1");
        data.getProperties().setProperty("url", "https://example.org");
        data.setCoverImageData(png("cover.png", 0xFF0000));
        ImageData picture = png("pic.png", 0x0000FF);
        // The chapters are given out of order. Index 1 is "Intro" at 0 ms, so its URL and picture
        // belong to chapters.get(0) once the file is read back sorted.
        data.setChapters(new ArrayList<>(List.of(chapter(6000, "Third"), chapter(0, "Intro"), chapter(2500, "Second"))));
        data.getChapters().get(1).setUrl("https://example.org/a");
        data.getChapters().get(1).setImageData(picture);
        // An information-type message is how the saver reports success, and an error-type message
        // is how it reports failure.
        assertEquals(INFORMATION_MESSAGE, save(data, mp3, new NormalizationOptions("", false)));

        // The null listener is accepted because buildEntity is called directly on the test thread
        // rather than through a worker run.
        ChapterEntity read = new Mp3ReadWorker(null, mp3, false).buildEntity();
        long length = new Mp3File(mp3).getLengthInMilliseconds();
        assertEquals("Episode 1", read.getProperties().getProperty("title"));
        assertEquals("https://example.org", read.getProperties().getProperty("url"));
        assertArrayEquals(data.getCoverImageData().getData(), read.getCoverImageData().getData());
        List<Chapter> chapters = read.getChapters();
        assertEquals(List.of("Intro", "Second", "Third"), chapters.stream().map(Chapter::getTitle).toList());
        assertEquals(List.of(0, 2500, 6000), chapters.stream().map(Chapter::getStartTime).toList());
        // Each end is the next chapter's start, and the last chapter ends at the file length in
        // ms, cast to int to match the chapter time type.
        assertEquals(List.of(2500, 6000, (int) length), chapters.stream().map(Chapter::getEndTime).toList());
        assertEquals("https://example.org/a", chapters.get(0).getUrl());
        assertArrayEquals(picture.getData(), chapters.get(0).getImageData().getData());
        assertEquals("pic.png", chapters.get(0).getImageData().getFileName());
        // The frame is read straight from the ID3v2 tag: exactly one root, ordered table of
        // contents whose children are the chapter ids in start order.
        List<ID3v2ChapterTOCFrameData> toc = new Mp3File(mp3).getId3v2Tag().getChapterTOC();
        assertEquals(1, toc.size());
        assertTrue(toc.get(0).isRoot() && toc.get(0).isOrdered());
        assertArrayEquals(new String[] {"chp0", "chp1", "chp2"}, toc.get(0).getChildren());

        // Cleared fields, cover and removed chapters disappear from the file.
        data.getProperties().setProperty("title", "");
        // This second save clears the title to an empty string, drops the cover and replaces the
        // three chapters with one chapter at 1000 ms.
        data.setCoverImageData(null);
        data.setChapters(new ArrayList<>(List.of(chapter(1000, "Only"))));
        save(data, mp3, new NormalizationOptions("", false));
        read = new Mp3ReadWorker(null, mp3, false).buildEntity();
        // A title saved as an empty string reads back as an absent property (null), not as an
        // empty value.
        assertNull(read.getProperties().getProperty("title"));
        assertNull(read.getCoverImageData());
        assertEquals(1, read.getChapters().size());
        // The length was measured before the second save, so the lone chapter must still end at
        // that same length.
        assertEquals((int) length, read.getChapters().get(0).getEndTime());
    }

    @Test
    void unreadableFileIsReportedAndLeftAlone() throws Exception {
        File mp3 = new File(dir, "bad.mp3");
        Files.writeString(mp3.toPath(), "not audio");
        assertEquals(ERROR_MESSAGE, save(new ChapterEntity(), mp3, new NormalizationOptions("", false)));
        assertEquals("not audio", Files.readString(mp3.toPath()));
        // The temp folder holds only bad.mp3, so a failed save leaves no extra or temporary files
        // behind.
        assertEquals(1, dir.list().length);
    }

    private int save(ChapterEntity data, File mp3, NormalizationOptions options) throws Exception {
        CompletableFuture<Integer> type = new CompletableFuture<>();
        // Only showMessage matters here. The first call completes the future, so later messages
        // cannot change the result.
        new Mp3Saver(new GuiFrame() {
            @Override
            public void showMessage(String title, String message, int messageType) {
                type.complete(messageType);
            }

            @Override
            public void enableGui(boolean enable) {
            }
        }, options).save(data, mp3);
        // If no message arrives within two minutes, get throws TimeoutException and the test
        // fails.
        return type.get(2, TimeUnit.MINUTES);
    }

    private File sine(String name) throws Exception {
        File mp3 = new File(dir, name);
        // ffmpeg is taken from PATH and its exit code is not checked.
        new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=10", "-b:a", "64k", mp3.getPath())
                .inheritIO().start().waitFor();
        return mp3;
    }

    /**
     * Runs ffmpeg's ebur128 filter with stderr merged into stdout and returns the last "I: … LUFS"
     * value found, which is the integrated loudness in the final summary. Returns NaN when nothing
     * matches.
     */
    public static double loudness(File mp3) throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-nostats", "-i", mp3.getPath(), "-af", "ebur128", "-f", "null", "-")
                .redirectErrorStream(true).start();
        Matcher matcher = Pattern.compile("I:\\s+(-?[\\d.]+) LUFS").matcher(new String(process.getInputStream().readAllBytes()));
        double value = Double.NaN;
        while (matcher.find()) {
            value = Double.parseDouble(matcher.group(1));
        }
        return value;
    }

    private static ImageData png(String name, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // Only pixel (0,0) is coloured, which is enough to make the red cover and the blue picture
        // encode to different bytes.
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        ImageData data = new ImageData();
        data.setData(bytes.toByteArray());
        data.setMimeType("image/png");
        data.setFileName(name);
        return data;
    }

    /**
     * Only the start and title are set; the end time is left for the saver and the reader to
     * derive.
     */
    private static Chapter chapter(int start, String title) {
        Chapter chapter = new Chapter();
        chapter.setStartTime(start);
        chapter.setTitle(title);
        return chapter;
    }

}
