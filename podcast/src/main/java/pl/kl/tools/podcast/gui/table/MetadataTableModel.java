package pl.kl.tools.podcast.gui.table;

import java.util.Comparator;
import java.util.List;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.gui.editor.metadata.OutputType;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.utils.JSONConverter;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.gui.table.QuickTableModel;
import pl.kl.tools.quicktools.utils.FileUtilities;

/**
 * Chapters ordered by start time. Each end is kept at the next chapter's start; the last chapter
 * keeps the latest end known, which is the MP3's length once realignTimes has run.
 */
public class MetadataTableModel extends QuickTableModel<Chapter> {

    private static final Comparator<Chapter> BY_START = Comparator.comparingInt(Chapter::getStartTime);

    public MetadataTableModel() {
        super(new String[] { "Start", "End", "Title", "URL", "Image" });
    }

    @Override
    protected Object getValueAt(Chapter chapter, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return FileUtilities.timeFromTag(chapter.getStartTime(), true);
            case 1:
                return FileUtilities.timeFromTag(chapter.getEndTime(), true);
            case 2:
                return chapter.getTitle();
            case 3:
                return chapter.getUrl();
            default:
                return chapter.getImageData();
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex != 1;
    }

    /**
     * A start (text from TimestampEditor) that another chapter already has is refused; an
     * accepted one may move the chapter to another row.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        Chapter chapter = getData().get(rowIndex);
        switch (columnIndex) {
            case 0:
                int start = FileUtilities.decodeTimestamp(((String) value).trim());
                // The same second as shown keeps the milliseconds of a marker set in the player.
                if (start / 1000 == chapter.getStartTime() / 1000 || checkTimestampExists(start)) {
                    return;
                }
                long lastEnd = lastEnd();
                chapter.setStartTime(start);
                getData().sort(BY_START);
                alignEnds(lastEnd);
                fireTableRowsUpdated(0, getRowCount() - 1);
                return;
            case 2:
                chapter.setTitle((String) value);
                break;
            case 3:
                chapter.setUrl((String) value);
                break;
            case 4:
                chapter.setImageData((ImageData) value);
                break;
            default:
                return;
        }
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    /**
     * @return the index the chapter was put at by its start time, or -1 when it was appended last.
     */
    public int addChapter(Chapter chapter) {
        long lastEnd = lastEnd();
        int index = -1;
        for (int i = 0; i < getData().size() && index == -1; i++) {
            if (getData().get(i).getStartTime() > chapter.getStartTime()) {
                index = i;
            }
        }
        addData(chapter, index);
        updateEnds(lastEnd);
        return index;
    }

    /**
     * Adds an empty chapter after the row (after the last one for -1), starting halfway to the next
     * chapter; after the last one halfway to its end, at least a second after its start.
     *
     * @return the new chapter's index.
     */
    public int addRow(int selectedModelRow) {
        long lastEnd = lastEnd();
        int index = selectedModelRow < 0 ? getRowCount() : selectedModelRow + 1;
        Chapter chapter = new Chapter();
        chapter.setTitle("");
        if (index < getRowCount()) {
            Chapter previous = getData().get(index - 1);
            chapter.setStartTime((previous.getStartTime() + getData().get(index).getStartTime()) / 2 / 1000 * 1000);
        } else if (index > 0) {
            int previous = getData().get(index - 1).getStartTime();
            chapter.setStartTime((int) Math.max((previous + lastEnd) / 2 / 1000 * 1000, previous + 1000));
        }
        addData(chapter, index);
        updateEnds(lastEnd);
        return index;
    }

    /**
     * @return the row to select next, -1 when nothing was removed or no row is left.
     */
    public int removeRow(int modelRow) {
        if (modelRow < 0 || modelRow >= getRowCount()) {
            return -1;
        }
        long lastEnd = lastEnd();
        removeData(modelRow);
        updateEnds(lastEnd);
        return Math.min(modelRow, getRowCount() - 1);
    }

    public boolean checkTimestampExists(int timestamp) {
        for (Chapter chapter : getData()) {
            if (chapter.getStartTime() == timestamp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts by start, sets each end to the next start and the last to maxLength (kept when
     * maxLength is no real length).
     *
     * @return true when the order or an end changed.
     */
    public boolean realignTimes(long maxLength) {
        List<Chapter> before = List.copyOf(getData());
        getData().sort(BY_START);
        boolean changed = alignEnds(maxLength < Integer.MAX_VALUE ? maxLength : lastEnd()) || !before.equals(getData());
        if (changed) {
            fireTableDataChanged();
        } else if (getRowCount() > 0) {
            fireTableRowsUpdated(0, getRowCount() - 1);
        }
        return changed;
    }

    public void updateImage(int modelRow, ImageData data) {
        getData().get(modelRow).setImageData(data);
        fireTableRowsUpdated(modelRow, modelRow);
    }

    public void updateRow(Chapter chapter) {
        int index = getData().indexOf(chapter);
        if (index > -1) {
            fireTableRowsUpdated(index, index);
        }
    }

    /**
     * @return one line a chapter: TEXT {@code (mm:ss) Title}, SPOTIFY_HTML {@code <p>(mm:ss) Title</p>}
     *         with the title linked to its URL, or the chapters JSON.
     */
    public String getDataAsString(boolean alwaysHours, OutputType outputType) {
        if (outputType == OutputType.JSON) {
            ChapterEntity entity = new ChapterEntity();
            entity.setChapters(getData());
            return JSONConverter.convertChaptersToJSON(entity);
        }
        StringBuilder sb = new StringBuilder();
        for (Chapter chapter : getData()) {
            String time = "(" + FileUtilities.timeFromTag(chapter.getStartTime(), alwaysHours) + ") ";
            String title = chapter.getTitle() == null ? "" : chapter.getTitle();
            if (outputType == OutputType.TEXT) {
                sb.append(time).append(title);
            } else if (chapter.getUrl() == null || chapter.getUrl().isBlank()) {
                sb.append("<p>").append(time).append(escape(title)).append("</p>");
            } else {
                sb.append("<p>").append(time).append("<a href=\"").append(escape(chapter.getUrl().trim())).append("\">")
                        .append(escape(title)).append("</a></p>");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * @return the latest end or start of all chapters.
     */
    private long lastEnd() {
        long end = 0;
        for (Chapter chapter : getData()) {
            end = Math.max(end, Math.max(chapter.getEndTime(), chapter.getStartTime()));
        }
        return end;
    }

    private void updateEnds(long lastEnd) {
        if (alignEnds(lastEnd)) {
            fireTableRowsUpdated(0, getRowCount() - 1);
        }
    }

    /**
     * @return true when an end changed.
     */
    private boolean alignEnds(long lastEnd) {
        boolean changed = false;
        List<Chapter> data = getData();
        for (int i = 0; i < data.size(); i++) {
            Chapter chapter = data.get(i);
            int end = i + 1 < data.size() ? data.get(i + 1).getStartTime() : (int) Math.max(lastEnd, chapter.getStartTime());
            if (chapter.getEndTime() != end) {
                chapter.setEndTime(end);
                changed = true;
            }
        }
        return changed;
    }
}
