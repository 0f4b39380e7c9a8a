/*
 * Mutable holder for a video's width, height and a normalization flag. toString renders only the
 * size, so a width of 1280 and a height of 720 print as 1280x720.
 */
package pl.kl.tools.podcast.video;

public class VideoParameters {

    private int width;
    private int height;
    private boolean useNormalization;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isUseNormalization() {
        return useNormalization;
    }

    public void setUseNormalization(boolean useNormalization) {
        this.useNormalization = useNormalization;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
