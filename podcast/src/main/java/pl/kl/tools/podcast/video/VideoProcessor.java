/*
 * Drives ffmpeg to turn an MP3 and its chapters into a video. process reads the configuration and
 * the MP3 length, then has writeStills render one PNG per distinct image through fit and write the
 * concat list. It then builds the ffmpeg argument list and runs it through execute, passing each
 * output line of ffmpeg to the listeners. The ffmpeg path, output dir, size and config file must
 * be set before process runs. Each helper file is recorded in one list and deleted in a finally
 * block, whether or not the run succeeds.
 */
package pl.kl.tools.podcast.video;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.Mp3File;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.gui.utils.VideoConfig;
import pl.kl.tools.podcast.gui.utils.VideoConfigUtils;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.utils.NormalizationOptions;
import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.gui.panel.ImageData;

/**
 * Makes an H.264/AAC MP4 of an MP3 file with ffmpeg: one still a chapter (its image, else the cover,
 * else black) shown for the chapter's time. The stills and the concat list are written to the output
 * dir, which is also ffmpeg's working dir, and removed afterwards.
 */
public class VideoProcessor {

    private static final Logger LOG = Logger.getLogger(VideoProcessor.class.getName());
    /**
     * The fps filter turns the still sequence into a 10 frames per second stream.
     */
    private static final int FRAME_RATE = 10;
    private static final String LIST_FILE = "stills.txt";
    private static final String SUBTITLES_FILE = "subtitles.srt";

    private final List<VideoProcessorListener> listeners = new ArrayList<>();
    private int videoWidth = 1920;
    private int videoHeight = 1080;
    private File ffmpegFile;
    private File configFile;
    private File outputDir;

    public void addListener(VideoProcessorListener listener) {
        listeners.add(listener);
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setFfmpegFile(File ffmpegFile) {
        this.ffmpegFile = ffmpegFile;
    }

    /**
     * The video configuration whose output options are used; without the file the defaults apply.
     */
    public void setConfigFile(File configFile) {
        this.configFile = configFile;
    }

    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }

    public void process(File mp3, ChapterEntity entity, NormalizationOptions normalization, SubtitleOptions subtitles,
            File output) throws IOException, InterruptedException {
        // Each helper file is added here before it is written, so the finally block removes even a
        // partly written file.
        List<File> created = new ArrayList<>();
        try {
            VideoConfig config = configFile != null && configFile.exists() ? VideoConfigUtils.getVideoConfig(configFile) : new VideoConfig();
            message(String.format("Creating %dx%d stills...", videoWidth, videoHeight));
            writeStills(entity, readLength(mp3), created);

            // The concat list, read relative to the working dir, is input 0 and the MP3 is input
            // 1. The maps take the first video stream of the stills and the first audio stream of
            // the MP3. -safe 0 lets the demuxer accept the listed names, and -nostdin keeps ffmpeg
            // from reading the console.
            List<String> command = new ArrayList<>(Arrays.asList(ffmpegFile.getAbsolutePath(), "-hide_banner", "-nostdin", "-y",
                    "-f", "concat", "-safe", "0", "-i", LIST_FILE, "-i", mp3.getAbsolutePath(), "-map", "0:v:0", "-map", "1:a:0"));
            String videoFilter = "fps=" + FRAME_RATE;
            if (subtitles != null && subtitles.isValid() && subtitles.isAsOverlay()) {
                // A plain name in the working dir needs no filtergraph escaping.
                File copy = new File(outputDir, SUBTITLES_FILE);
                created.add(copy);
                Files.copy(subtitles.getSubtitleFile().toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                videoFilter += ",subtitles=" + SUBTITLES_FILE;
            }
            // yuv420p is the pixel format most H.264 players can decode.
            command.addAll(Arrays.asList("-vf", videoFilter + ",format=yuv420p"));
            if (normalization != null && normalization.isUseNormalization()) {
                // Locale.ROOT keeps a dot as the decimal separator, so the defaults give
                // loudnorm=I=-19.0:TP=-1.5:LRA=11.0 whatever the system locale. The output sample
                // rate is set to 48000 Hz.
                command.addAll(Arrays.asList("-af", String.format(Locale.ROOT, "loudnorm=I=%.1f:TP=%.1f:LRA=%.1f",
                        normalization.getLufs(), normalization.getTruePeak(), normalization.getRange()), "-ar", "48000"));
            }
            command.addAll(config.getOutputOptions());
            // -shortest ends the output with the shorter of the two streams. +faststart places the
            // index at the front of the file, so playback can begin before the file is fully
            // loaded.
            command.addAll(Arrays.asList("-shortest", "-movflags", "+faststart", "-f", "mp4", output.getAbsolutePath()));
            message(String.join(" ", command));
            // Cancellation is checked on each line ffmpeg prints. Throwing from the consumer makes
            // execute kill the process, and the CancellationException passes through without
            // reaching the listeners' error callback.
            execute(command, outputDir, line -> {
                for (VideoProcessorListener listener : listeners) {
                    if (listener.cancelled()) {
                        throw new CancellationException("Video creation cancelled.");
                    }
                }
                message(line);
            });
            message("Video saved to " + output.getAbsolutePath());
        } catch (IOException e) {
            for (VideoProcessorListener listener : listeners) {
                listener.error(e.getMessage(), e);
            }
            throw e;
        } finally {
            for (File file : created) {
                Files.deleteIfExists(file.toPath());
            }
        }
    }

    /**
     * Runs a command without a shell in the given dir (null: the current one) and gives each line of
     * its error output, split on CR and LF, to the consumer. A non-zero exit is an IOException with
     * the last line; an exception from the consumer stops the process.
     */
    public static void execute(List<String> command, File dir, Consumer<String> lines) throws IOException, InterruptedException {
        LOG.info("Running " + command);
        // Standard output is discarded so that it cannot fill its pipe and block the process.
        // ffmpeg writes its log and progress to the error stream.
        Process process = new ProcessBuilder(command).directory(dir).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String last = "";
        boolean read = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
            StringBuilder line = new StringBuilder();
            int c;
            // Reading character by character lets a CR-terminated progress line be reported right
            // away. Empty pieces between CR and LF are skipped, and the end of the stream flushes
            // a last unterminated line.
            do {
                c = reader.read();
                if (c == '\r' || c == '\n' || c == -1) {
                    if (line.length() > 0) {
                        last = line.toString();
                        line.setLength(0);
                        lines.accept(last);
                    }
                } else {
                    line.append((char) c);
                }
            } while (c != -1);
            read = true;
        } finally {
            // Reaching here without read set means the reading failed or the consumer threw, so
            // the process is killed instead of left running.
            if (!read) {
                process.destroyForcibly();
            }
        }
        // waitFor is reached only after the error stream has ended.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException(String.format("%s ended with code %d: %s", new File(command.get(0)).getName(), exitCode, last));
        }
    }

    private long readLength(File mp3) throws IOException {
        try {
            return new Mp3File(mp3).getLengthInMilliseconds();
        } catch (BaseException e) {
            // The mp3agic exception is wrapped so that callers of process see one checked I/O
            // type.
            throw new IOException("Cannot read MP3 file " + mp3 + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes the stills and the concat list: the time before the first chapter shows the cover, each
     * chapter lasts to the next start, the last to the end of the MP3.
     */
    private void writeStills(ChapterEntity entity, long length, List<File> created) throws IOException {
        // The copy is sorted by start, so the entity's own list is left in its order.
        List<Chapter> chapters = new ArrayList<>(entity.getChapters());
        chapters.sort(Comparator.comparingInt(Chapter::getStartTime));
        // Keyed by identity: chapters sharing one ImageData object share one PNG, while equal but
        // separate objects each get their own file.
        Map<ImageData, File> stills = new IdentityHashMap<>();
        StringBuilder list = new StringBuilder();
        ImageData image = entity.getCoverImageData();
        File still = null;
        long start = 0;
        // One pass more than there are chapters closes the last segment at the MP3's end. Take
        // chapters at 0 and 60000 ms in a 180000 ms file: i=0 gives end 0, adds no entry and only
        // switches to chapter one's image. i=1 writes that image for 60.000 s, and i=2 writes
        // chapter two's image for 120.000 s.
        for (int i = 0; i <= chapters.size(); i++) {
            // Starts are clamped to 0..length, so a start past the end gives a zero-length
            // segment.
            long end = i < chapters.size() ? Math.min(Math.max(chapters.get(i).getStartTime(), 0), length) : length;
            // Zero-length segments, from a chapter at 0 or from two chapters sharing a start, add
            // nothing. Of those chapters, the image chosen last is the one shown.
            if (end > start) {
                still = stills.get(image);
                if (still == null) {
                    still = new File(outputDir, String.format("still%03d.png", stills.size()));
                    created.add(still);
                    ImageIO.write(fit(image), "png", still);
                    stills.put(image, still);
                }
                list.append(String.format(Locale.ROOT, "file '%s'\nduration %.3f\n", still.getName(), (end - start) / 1000.0));
                start = end;
            }
            if (i < chapters.size()) {
                ImageData chapterImage = chapters.get(i).getImageData();
                // A chapter without its own image falls back to the cover.
                image = chapterImage != null ? chapterImage : entity.getCoverImageData();
            }
        }
        // still stays null only if no segment had a positive length, which happens when the length
        // is 0 or less.
        if (still == null) {
            throw new IOException("The MP3 file has no length.");
        }
        // The concat demuxer ignores the duration of the last entry, so it is listed once more.
        list.append("file '" + still.getName() + "'\n");
        File listFile = new File(outputDir, LIST_FILE);
        created.add(listFile);
        Files.writeString(listFile.toPath(), list, StandardCharsets.UTF_8);
    }

    /**
     * The image scaled to fit the video size, keeping its aspect, centred on black.
     */
    private BufferedImage fit(ImageData data) {
        // A new TYPE_INT_RGB image starts all black. That black is the background, and it is also
        // the whole result for a missing or unreadable image.
        BufferedImage still = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_INT_RGB);
        BufferedImage image = data != null && data.getData() != null ? GUIUtils.createImageFromBytes(data.getData()) : null;
        if (data != null && image == null) {
            LOG.log(Level.WARNING, "Unreadable image {0}, using black.", data.getFileName());
        }
        if (image != null) {
            // The smaller ratio makes the image fit both ways. A 1000x1000 picture on a 1920x1080
            // frame scales by 1.08 to 1080x1080 and is drawn at x 420, y 0.
            double scale = Math.min((double) videoWidth / image.getWidth(), (double) videoHeight / image.getHeight());
            int width = (int) Math.round(image.getWidth() * scale);
            int height = (int) Math.round(image.getHeight() * scale);
            Graphics2D graphics = still.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.drawImage(image, (videoWidth - width) / 2, (videoHeight - height) / 2, width, height, null);
            graphics.dispose();
        }
        return still;
    }

    private void message(String message) {
        for (VideoProcessorListener listener : listeners) {
            listener.message(message);
        }
    }
}
