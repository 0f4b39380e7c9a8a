package pl.kl.tools.podcast.mp3chapters.utils;

/**
 * Loudness targets for ffmpeg's loudnorm filter.
 */
public class NormalizationOptions {

    private boolean useNormalization;
    private double lufs = -19.0;
    private double truePeak = -1.5;
    private double range = 11.0;

    /**
     * @param profileName the name of the chosen profile; only the targets reach ffmpeg
     */
    public NormalizationOptions(String profileName, boolean useNormalization) {
        this.useNormalization = useNormalization;
    }

    public boolean isUseNormalization() {
        return useNormalization;
    }

    public double getLufs() {
        return lufs;
    }

    public void setLufs(double lufs) {
        this.lufs = lufs;
    }

    public double getTruePeak() {
        return truePeak;
    }

    public double getRange() {
        return range;
    }
}
