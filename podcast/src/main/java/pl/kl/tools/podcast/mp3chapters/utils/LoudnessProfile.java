/*
 * Three fixed loudness targets, each pairing a display label with its LUFS value. toString returns
 * the label, so the label is what appears wherever a constant is shown as text.
 */
package pl.kl.tools.podcast.mp3chapters.utils;

/**
 * Named loudness targets offered for normalization.
 */
public enum LoudnessProfile {

    STEREO("Stereo podcast (-16 LUFS)", -16.0), MONO("Mono podcast (-19 LUFS)", -19.0), EBU_R128("EBU R128 (-23 LUFS)", -23.0);

    private String label;
    private double lufs;

    private LoudnessProfile(String label, double lufs) {
        this.label = label;
        this.lufs = lufs;
    }

    public double getLufs() {
        return lufs;
    }

    @Override
    public String toString() {
        return label;
    }
}
