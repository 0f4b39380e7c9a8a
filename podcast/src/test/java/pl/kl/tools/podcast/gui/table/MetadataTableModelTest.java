/*
 * Exercises MetadataTableModel, which keeps chapters sorted by start time and derives each end
 * from the next start or from a known length. The tests cover row insertion and removal with the
 * indexes returned, start-cell edits limited to free times, realignment after a shift, and text
 * and HTML output. The starts helper renders each chapter as "start-end" in whole seconds.
 */
package pl.kl.tools.podcast.gui.table;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.kl.tools.podcast.gui.editor.metadata.OutputType;
import pl.kl.tools.podcast.mp3chapters.Chapter;

class MetadataTableModelTest {

    static Chapter chapter(int start, String title, String url) {
        Chapter chapter = new Chapter();
        chapter.setStartTime(start);
        chapter.setTitle(title);
        chapter.setUrl(url);
        return chapter;
    }

    static String starts(MetadataTableModel model) {
        StringBuilder sb = new StringBuilder();
        // Integer division truncates, so for example 30999 ms prints as 30.
        model.getData().forEach(c -> sb.append(c.getStartTime() / 1000).append('-').append(c.getEndTime() / 1000).append(' '));
        return sb.toString().trim();
    }

    @Test
    void addsAndRemovesRowsInStartOrder() {
        MetadataTableModel model = new MetadataTableModel();
        // In these calls, appending after every existing row returns -1 and inserting before the
        // first row returns 0.
        assertEquals(-1, model.addChapter(chapter(10000, "B", null)));
        assertEquals(-1, model.addChapter(chapter(30000, "D", null)));
        assertEquals(0, model.addChapter(chapter(0, "A", null)));
        // With no length known, the last chapter ends at its own start (30-30).
        assertEquals("0-10 10-30 30-30", starts(model));
        // A row added after row 1 goes midway between 10 s and 20 s and 30 s, landing at 20 s as
        // index 2. A row added with -1 is appended 1 s after the last start, at 31 s, as index 4.
        assertEquals(2, model.addRow(1));
        assertEquals(4, model.addRow(-1));
        assertEquals("0-10 10-20 20-30 30-31 31-31", starts(model));
        // The check needs an exact millisecond match: 20000 exists and 20001 does not.
        assertTrue(model.checkTimestampExists(20000));
        assertFalse(model.checkTimestampExists(20001));

        // Index 5 is out of range and returns -1. Removing the last row returns 3, the row before
        // it. Removing row 1 (10 s) returns 1 and stretches row 0 to 20 s.
        assertEquals(-1, model.removeRow(5));
        assertEquals(3, model.removeRow(4));
        assertEquals(1, model.removeRow(1));
        assertEquals("0-20 20-30 30-31", starts(model));
        model.removeRow(0);
        model.removeRow(0);
        // Removing the only remaining row returns -1.
        assertEquals(-1, model.removeRow(0));
    }

    @Test
    void editsStartOnlyToAFreeTime() {
        MetadataTableModel model = new MetadataTableModel();
        model.setData(new ArrayList<>(List.of(chapter(0, "A", null), chapter(20000, "B", null))));
        // With a length of 60000, the last chapter ends at 60 s.
        model.realignTimes(60000);
        // 20 s already belongs to B, so the edit is refused and nothing changes.
        model.setValueAt("00:00:20", 0, 0);
        assertEquals("0-20 20-60", starts(model));
        // "01:00" is read as mm:ss, which is 60 s. That time is free, so A moves there and B
        // becomes the first row after re-sorting.
        model.setValueAt("01:00", 0, 0);
        assertEquals("B", model.getData().get(0).getTitle());
        assertEquals("20-60 60-60", starts(model));
    }

    @Test
    void realignsAfterShift() {
        MetadataTableModel model = new MetadataTableModel();
        model.setData(new ArrayList<>(List.of(chapter(0, "A", null), chapter(10000, "B", null), chapter(20000, "C", null))));
        // Returns true only when some end time changed, which is why the second identical call
        // returns false.
        assertTrue(model.realignTimes(60000));
        assertFalse(model.realignTimes(60000));
        // B moves by 15 s from 10 s to 25 s, past C. Realigning re-sorts the rows to A 0, C 20, B
        // 25.
        model.getData().get(1).shiftTime(15000, 60000);
        assertTrue(model.realignTimes(60000));
        assertEquals("0-20 20-25 25-60", starts(model));
        assertEquals("B", model.getData().get(2).getTitle());
        // no real length: the last end stays
        assertFalse(model.realignTimes(Long.MAX_VALUE));
        assertEquals("0-20 20-25 25-60", starts(model));
    }

    @Test
    void describesChapters() {
        MetadataTableModel model = new MetadataTableModel();
        // 3725000 ms is 1 h 2 min 5 s. The URL carries surrounding spaces and ampersands.
        model.setData(new ArrayList<>(List.of(chapter(0, "Intro", null), chapter(3725000, "Q & A", " https://x.example/?a=1&b=2 "))));
        // With false, starts under an hour use mm:ss and longer ones hh:mm:ss; with true, every
        // start uses hh:mm:ss.
        assertEquals("(00:00) Intro\n(01:02:05) Q & A\n", model.getDataAsString(false, OutputType.TEXT));
        assertEquals("(00:00:00) Intro\n(01:02:05) Q & A\n", model.getDataAsString(true, OutputType.TEXT));
        // The HTML output trims the URL, escapes & in both the href and the title, and wraps the
        // title in a link only when a URL is present.
        assertEquals("<p>(00:00) Intro</p>\n<p>(01:02:05) <a href=\"https://x.example/?a=1&amp;b=2\">Q &amp; A</a></p>\n",
                model.getDataAsString(false, OutputType.SPOTIFY_HTML));
    }
}
