/*
 * Mutable data for one chapter. The setters store values as given, so callers such as
 * MetadataTableModel keep each end equal to the next start. Only shiftTime clamps a value.
 */
package pl.kl.tools.podcast.mp3chapters;

import pl.kl.tools.quicktools.gui.panel.ImageData;

/**
 * One chapter of an MP3 file; times in milliseconds.
 */
public class Chapter {

    private int startTime;
    private int endTime;
    private String title;
    private String url;
    private ImageData imageData;

    /**
     * Moves the start by deltaMillis, kept within 0..maxLength.
     */
    public void shiftTime(int deltaMillis, long maxLength) {
        // The sum is taken in long so a large delta cannot overflow before clamping. Start 5000
        // with delta -8000 gives 0; delta +10000 with maxLength 12000 gives 12000. The end time is
        // left unchanged.
        startTime = (int) Math.max(0, Math.min(maxLength, (long) startTime + deltaMillis));
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ImageData getImageData() {
        return imageData;
    }

    public void setImageData(ImageData imageData) {
        this.imageData = imageData;
    }
}
