package pl.kl.tools.podcast.gui.utils;

/**
 * One entry of the video configuration: a menu label and the video parameters it stands for.
 */
public class VideoPreset {

    private String label;
    private int width;
    private int height;
    private boolean useNormalization;

    public String getLabel() {
        return label;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isUseNormalization() {
        return useNormalization;
    }
}
