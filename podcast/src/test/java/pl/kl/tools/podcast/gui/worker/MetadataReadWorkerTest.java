/*
 * Calls MetadataReadWorker.doInBackground directly, with a null listener, on files whose format
 * follows the extension: .txt, .csv, .json or .xml. It checks that chapters come back sorted by
 * start with derived ends, that a bad line fails with its line number, and that JSON from
 * JSONConverter and XML from FileUtilities.writeEntityFile round-trip times, URLs, properties and
 * image bytes.
 */
package pl.kl.tools.podcast.gui.worker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.parser.ChapterParseException;
import pl.kl.tools.podcast.mp3chapters.utils.JSONConverter;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.utils.FileUtilities;

class MetadataReadWorkerTest {

    @TempDir
    File dir;

    @Test
    void textAndCsvLinesBecomeSortedChaptersWithEnds() throws Exception {
        // A leading byte-order mark and a blank line are skipped. "01:00:02.500" is 3602500 ms,
        // the two-part "(01:05)" is mm:ss (65000 ms), and "00:00:00" is 0.
        ChapterEntity txt = read("a.txt", "\uFEFF01:00:02.500 Last\n\n(01:05) Second\n00:00:00 Intro");
        assertEquals(List.of("Intro", "Second", "Last"), titles(txt));
        assertEquals(List.of(0, 65000, 3602500), starts(txt));
        // With no audio length, the last chapter ends at its own start.
        assertEquals(List.of(65000, 3602500, 3602500), txt.getChapters().stream().map(Chapter::getEndTime).toList());
        // The chapter text is regenerated as "(mm:ss) Title" lines rather than copied from the
        // input.
        assertTrue(txt.getChapterText().startsWith("(00:00) Intro"));

        // The header row is skipped, the separator here is a semicolon, and a quoted field keeps
        // its semicolon while "" becomes one quote.
        ChapterEntity csv = read("b.csv", "Time;Title\n00:00;\"Intro; \"\"hello\"\"\"\n1:05;Next");
        assertEquals(List.of("Intro; \"hello\"", "Next"), titles(csv));
        assertEquals(List.of(0, 65000), starts(csv));
        // Comma-separated input works without a header, and a quoted field keeps its comma.
        assertEquals(List.of("A, b", "C"), titles(read("c.csv", "0:10,\"A, b\"\n00:00:20,C")));
    }

    @Test
    void unreadableLineIsAnErrorNamingIt() throws Exception {
        ChapterParseException e = assertThrows(ChapterParseException.class, () -> read("a.txt", "00:00 Intro\nIntro two"));
        assertTrue(e.getMessage().contains("line 2"), e.getMessage());
        e = assertThrows(ChapterParseException.class, () -> read("b.csv", "Time,Title\n0:00,A\nx,B"));
        assertTrue(e.getMessage().contains("line 3"), e.getMessage());
    }

    @Test
    void jsonFromConverterAndXmlChapterListAreReadBack() throws Exception {
        ChapterEntity entity = new ChapterEntity();
        entity.getProperties().setProperty("title", "Episode");
        entity.getProperties().setProperty("artist", "Host");
        entity.getProperties().setProperty("album", "Show");
        entity.setChapters(new ArrayList<>(List.of(chapter(0, "Intro"), chapter(61500, "Next"))));
        entity.getChapters().get(1).setUrl("https://example.org");
        String json = JSONConverter.convertChaptersToJSON(entity);
        // JSON times are seconds, so 61500 ms becomes 61.5.
        assertTrue(json.contains("\"startTime\": 61.5"), json);
        ChapterEntity read = read("c.json", json);
        assertEquals(List.of(0, 61500), starts(read));
        assertEquals("https://example.org", read.getChapters().get(1).getUrl());
        assertEquals("Episode", read.getProperties().getProperty("title"));
        assertEquals("Host", read.getProperties().getProperty("artist"));
        assertEquals("Show", read.getProperties().getProperty("album"));

        ImageData image = new ImageData();
        image.setData(new byte[] {1, 2, 3});
        entity.getChapters().get(0).setImageData(image);
        File xml = new File(dir, "d.xml");
        FileUtilities.writeEntityFile(xml, new ArrayList<>(entity.getChapters()));
        read = new MetadataReadWorker(null, xml).doInBackground();
        assertEquals(List.of("Intro", "Next"), titles(read));
        assertArrayEquals(new byte[] {1, 2, 3}, read.getChapters().get(0).getImageData().getData());
        // JSON with only a version and no chapters is rejected.
        assertThrows(ChapterParseException.class, () -> read("e.json", "{\"version\":\"1.2.0\"}"));
    }

    private ChapterEntity read(String name, String content) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), content);
        return new MetadataReadWorker(null, file).doInBackground();
    }

    private static List<String> titles(ChapterEntity entity) {
        return entity.getChapters().stream().map(Chapter::getTitle).toList();
    }

    private static List<Integer> starts(ChapterEntity entity) {
        return entity.getChapters().stream().map(Chapter::getStartTime).toList();
    }

    /**
     * Package-private so that other tests in this package can build chapters the same way.
     */
    static Chapter chapter(int start, String title) {
        Chapter chapter = new Chapter();
        chapter.setStartTime(start);
        chapter.setTitle(title);
        return chapter;
    }

}
