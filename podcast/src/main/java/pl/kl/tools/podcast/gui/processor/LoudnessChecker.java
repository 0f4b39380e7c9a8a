package pl.kl.tools.podcast.gui.processor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

import pl.kl.tools.podcast.gui.info.MeasureListener;
import pl.kl.tools.podcast.video.VideoProcessor;
import pl.kl.tools.podcast.video.VideoUtils;

/**
 * Measures the loudness of a file with ffmpeg's ebur128 filter in the background and appends the
 * result to the listener's info.
 */
public class LoudnessChecker {

    private static final Logger LOG = Logger.getLogger(LoudnessChecker.class.getName());
    private static final String HEADER = "Loudness (EBU R128):";
    /** The value lines of ebur128's summary, e.g. "    I:         -19.0 LUFS". */
    private static final Pattern SUMMARY_VALUE = Pattern.compile("\\s*(I|LRA|Peak):\\s+(\\S+) (\\S+)");

    /**
     * Call on the event dispatch thread; the listener is notified there, the last time with finish true,
     * unless another MP3 was opened meanwhile.
     */
    public void checkLoudness(File file, MeasureListener listener) {
        String info = listener.getBackupInfo() == null ? "" : listener.getBackupInfo();
        // The result of an earlier check is replaced.
        int old = info.indexOf(HEADER);
        info = (old < 0 ? info : info.substring(0, old)).strip();
        String prefix = (info.isEmpty() ? "" : info + "\n\n") + HEADER + "\n";
        listener.notify(prefix + "measuring " + file.getName() + "...", false);
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                return measure(file);
            }

            @Override
            protected void done() {
                if (!file.equals(listener.getSourceMp3File())) {
                    // Another MP3 was opened meanwhile: its info is not this file's.
                    return;
                }
                String result;
                try {
                    result = get();
                } catch (InterruptedException | ExecutionException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    LOG.log(Level.WARNING, "Loudness check of " + file + " failed", cause);
                    result = "check failed: " + cause.getMessage();
                }
                listener.notify(prefix + result, true);
            }
        }.execute();
    }

    private String measure(File file) throws IOException, InterruptedException {
        Map<String, String> values = new HashMap<>();
        boolean[] summary = {false};
        VideoProcessor.execute(Arrays.asList(VideoUtils.checkFFMPEGFile().getAbsolutePath(), "-hide_banner", "-nostdin", "-nostats",
                "-i", file.getAbsolutePath(), "-vn", "-sn", "-af", "ebur128=peak=true:framelog=verbose", "-f", "null", "-"), null, line -> {
                    summary[0] |= line.endsWith("Summary:");
                    Matcher m = SUMMARY_VALUE.matcher(line);
                    if (summary[0] && m.matches()) {
                        values.put(m.group(1), m.group(2));
                    }
                });
        if (values.size() < 3) {
            throw new IOException("ffmpeg gave no loudness summary.");
        }
        return String.format("Integrated loudness: %s LUFS\nLoudness range: %s LU\nTrue peak: %s dBTP",
                values.get("I"), values.get("LRA"), values.get("Peak"));
    }
}
