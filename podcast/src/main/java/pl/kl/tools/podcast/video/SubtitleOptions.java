/*
 * Holds the settings for adding subtitles to a video: which subtitle file to use and whether to
 * show it as an overlay, with a check that the file exists.
 */
package pl.kl.tools.podcast.video;

import java.io.File;

public class SubtitleOptions {

    private File subtitleFile;
    private boolean asOverlay = false;

    public File getSubtitleFile() {
        return subtitleFile;
    }

    public void setSubtitleFile(File subtitleFile) {
        this.subtitleFile = subtitleFile;
    }

    /**
     * False when no file is set or the file is not on disk, so callers can skip subtitles without
     * a separate null check.
     */
    public boolean isValid() {
        return getSubtitleFile() != null && getSubtitleFile().exists();
    }

    public boolean isAsOverlay() {
        return asOverlay;
    }

    public void setAsOverlay(boolean asOverlay) {
        this.asOverlay = asOverlay;
    }
}
