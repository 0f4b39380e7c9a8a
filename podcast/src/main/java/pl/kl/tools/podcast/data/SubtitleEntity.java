/*
 * A mutable subtitle cue with int start and end positions and its text. As a SubtitleEntry it
 * exposes only the start, widened to Long. The content starts as an empty string, so it is not
 * null until setContent stores one.
 */
package pl.kl.tools.podcast.data;

import pl.kl.tools.quicktools.utils.subtitle.SubtitleEntry;

/**
 * One subtitle cue; positions in milliseconds.
 */
public class SubtitleEntity implements SubtitleEntry {

    private int startPosition;
    private int endPosition;
    private String content = "";

    @Override
    public Long getStartTime() {
        return (long) startPosition;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
