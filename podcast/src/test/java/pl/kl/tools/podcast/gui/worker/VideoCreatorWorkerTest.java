/*
 * Runs VideoCreatorWorker for each preset in ffmpeg/videoconfig.json on a 6-second stereo tone.
 * Each preset is run twice: once with an empty entity, and once with a green cover, red and blue
 * chapter images, and one chapter that has no image. Every video is checked with ffprobe for the
 * preset's size and a 6 s duration, and frames are sampled for their dominant colour. A run into a
 * missing folder must produce an error message. The create helper turns the worker's callbacks
 * into a future, and progress messages build up in the shared messages list.
 */
package pl.kl.tools.podcast.gui.worker;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.gui.utils.VideoConfigUtils;
import pl.kl.tools.podcast.gui.utils.VideoPreset;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.video.SubtitleOptions;
import pl.kl.tools.podcast.video.VideoParameters;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.gui.worker.GuiListener;

/** Create video: each shipped preset, from an MP3 with chapter images and from one without. */
class VideoCreatorWorkerTest {

    @TempDir
    Path dir;
    /**
     * Shared across every create call; each loop pass removes the ffmpeg progress lines and
     * requires at least one to have arrived.
     */
    List<String> messages = new ArrayList<>();

    /**
     * Merges stderr into the output so that a non-zero exit shows ffmpeg's text in the failure
     * message.
     */
    String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /**
     * A null colour leaves the chapter without an image, and width and height are then ignored.
     */
    Chapter chapter(int start, int width, int height, Color color) throws Exception {
        Chapter chapter = new Chapter();
        chapter.setStartTime(start);
        if (color != null) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, height);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "png", bytes);
            chapter.setImageData(new ImageData());
            chapter.getImageData().setData(bytes.toByteArray());
        }
        return chapter;
    }

    /** The output file, or the error message. */
    Object create(ChapterEntity entity, File output, VideoPreset preset) throws Exception {
        // Only width, height and normalisation come from the preset; every other parameter keeps
        // its default.
        VideoParameters parameters = new VideoParameters();
        parameters.setWidth(preset.getWidth());
        parameters.setHeight(preset.getHeight());
        parameters.setUseNormalization(preset.isUseNormalization());
        CompletableFuture<Object> result = new CompletableFuture<>();
        // An error completes the future with the message string instead of failing it, so callers
        // can check the text.
        new VideoCreatorWorker(new GuiListener<File>(null) {
            public void done(File file) { result.complete(file); }
            public void error(Exception e, String message) { result.complete(message); }
            public void message(String message) { messages.add(message); }
        }, dir.resolve("a.mp3").toFile(), entity, output, parameters, new SubtitleOptions()).execute();
        return result.get(120, TimeUnit.SECONDS);
    }

    /** The strong channel (0 red, 1 green, 2 blue, -1 none) in the middle of the frame. */
    int colour(File video, double seconds) throws Exception {
        // Seeks to the given time and takes one frame, cropped to its central 2×2 pixels and
        // output as rgb24. The first three bytes are then one pixel's red, green and blue.
        byte[] rgb = new ProcessBuilder("ffmpeg/ffmpeg", "-v", "error", "-ss", "" + seconds, "-i", video.getPath(), "-frames:v", "1",
                "-vf", "crop=2:2", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start().getInputStream().readAllBytes();
        for (int i = 0; i < 3; i++) {
            if ((rgb[i] & 0xff) > 128) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void createsVideoOfEachPreset() throws Exception {
        run("ffmpeg/ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=6", "-ac", "2", dir.resolve("a.mp3").toString());
        ChapterEntity images = new ChapterEntity();
        images.setCoverImageData(chapter(0, 500, 500, Color.GREEN).getImageData());
        // The chapters are unsorted and use different aspect ratios; the chapter at 2000 ms has no
        // image.
        images.setChapters(new ArrayList<>(List.of(chapter(4000, 300, 600, Color.BLUE), chapter(0, 400, 300, Color.RED),
                chapter(2000, 0, 0, null))));
        List<VideoPreset> presets = VideoConfigUtils.getVideoConfig(new File("ffmpeg/videoconfig.json")).getPresets();
        for (VideoPreset preset : presets) {
            for (ChapterEntity entity : List.of(new ChapterEntity(), images)) {
                // The file name is the chapter count, so the empty entity writes 0.mp4 and the
                // image entity writes 3.mp4.
                File video = dir.resolve(entity.getChapters().size() + ".mp4").toFile();
                assertEquals(video, create(entity, video, preset));
                assertTrue(messages.removeIf(m -> m.matches("frame=.*speed=.*")));
                String[] probe = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                        "stream=width,height:format=duration", "-of", "csv=p=0", video.getPath()).split("\n");
                assertEquals(preset.getWidth() + "," + preset.getHeight(), probe[0]);
                // The video must match the 6 s audio within 0.1 s.
                assertEquals(6.0, Double.parseDouble(probe[1]), 0.1);
            }
            File video = dir.resolve("3.mp4").toFile();
            // At 1.5 s the red chapter (0–2 s) shows and at 5.5 s the blue one (from 4 s). At 3.5
            // s the imageless chapter shows the green cover. The empty entity's video has no
            // strong channel.
            assertArrayEquals(new int[] {0, 1, 2, -1}, new int[] {colour(video, 1.5), colour(video, 3.5), colour(video, 5.5),
                    colour(dir.resolve("0.mp4").toFile(), 3)});
        }
        // ffmpeg fails (no such folder): an error of the worker.
        assertTrue(create(images, dir.resolve("no/a.mp4").toFile(), presets.get(0)).toString().contains("ended with code"));
    }
}
