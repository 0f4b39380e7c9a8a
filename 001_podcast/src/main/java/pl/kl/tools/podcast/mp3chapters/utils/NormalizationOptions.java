package pl.kl.tools.podcast.mp3chapters.utils;

/**
 * Loudness targets for ffmpeg's loudnorm filter.
 */
public class NormalizationOptions {

    private String profileName;
    private boolean useNormalization;
    private double lufs = -19.0;
    private double truePeak = -1.5;
    private double range = 11.0;

    public NormalizationOptions(String profileName, boolean useNormalization) {
        this.profileName = profileName;
        this.useNormalization = useNormalization;
    }

    public String getProfileName() {
        return profileName;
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
