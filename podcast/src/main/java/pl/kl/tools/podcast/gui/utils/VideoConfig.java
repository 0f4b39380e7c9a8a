package pl.kl.tools.podcast.gui.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contents of ffmpeg/videoconfig.json: the video presets and the ffmpeg encoding options of the
 * created videos (used when the file does not set them).
 */
public class VideoConfig {

    private List<VideoPreset> presets = new ArrayList<>();
    private List<String> outputOptions = Arrays.asList("-c:v", "libx264", "-preset", "veryfast", "-tune", "stillimage",
            "-crf", "23", "-c:a", "aac", "-b:a", "192k");

    public List<VideoPreset> getPresets() {
        return presets;
    }

    public List<String> getOutputOptions() {
        return outputOptions;
    }
}
