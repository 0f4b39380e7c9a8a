/*
 * Helpers that pick the platform's name for the ffmpeg executable and read an MP3's channel mode
 * with mp3agic.
 */
package pl.kl.tools.podcast.video;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.MpegFrame;

import java.io.File;
import java.io.IOException;

public class VideoUtils {

    /**
     * @return ffmpeg in the ffmpeg folder of the working directory.
     */
    public static File checkFFMPEGFile() {
        // Any os.name that starts with "windows", in any case, selects the .exe name.
        boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
        return new File("ffmpeg", windows ? "ffmpeg.exe" : "ffmpeg");
    }

    public static boolean isStereoFile(File mp3File) throws IOException {
        try {
            // Every mode other than mono counts as stereo, including joint stereo and dual
            // channel.
            return !MpegFrame.CHANNEL_MODE_MONO.equals(new Mp3File(mp3File).getChannelMode());
        } catch (BaseException e) {
            // The checked mp3agic exception is wrapped so callers handle only IOException.
            throw new IOException("Cannot read " + mp3File, e);
        }
    }
}
