/*
 * Writes the parsed chapter data into an MP3 file on a background worker: save disables the frame
 * and starts the worker, write reads the file with mp3agic and may swap in a loudness-normalized
 * copy made by ffmpeg, and fillTag rebuilds the text frames, cover and chapter frames of the ID3v2
 * tag. The tagged result is saved to a temporary file in the same folder and only then moved over
 * the original, so a failed save leaves the original in place. The frame and normalization options
 * are fixed at construction and used by every save.
 */
package pl.kl.tools.podcast.gui.processor;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2ChapterFrameData;
import com.mpatric.mp3agic.ID3v2ChapterTOCFrameData;
import com.mpatric.mp3agic.ID3v2PictureFrameData;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.mpatric.mp3agic.ID3v2UrlFrameData;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.parser.IChapterParseResult;
import pl.kl.tools.podcast.mp3chapters.utils.NormalizationOptions;
import pl.kl.tools.podcast.video.VideoProcessor;
import pl.kl.tools.podcast.video.VideoUtils;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.gui.worker.AbstractWorker;
import pl.kl.tools.quicktools.gui.worker.GuiFrame;
import pl.kl.tools.quicktools.gui.worker.GuiListener;

/**
 * Writes tags, cover and chapters (CHAP frames with an ordered top-level CTOC) into an MP3 file,
 * normalizing its loudness with ffmpeg first when the options ask for it.
 */
public class Mp3Saver {

    private static final Logger LOG = Logger.getLogger(Mp3Saver.class.getName());

    private GuiFrame frame;
    /**
     * Decides in write whether normalize runs, and supplies the loudnorm targets when it does.
     */
    private NormalizationOptions options;

    public Mp3Saver(GuiFrame frame, NormalizationOptions options) {
        this.frame = frame;
        this.options = options;
    }

    /**
     * Disables the frame and saves in the background; the frame is told when the file is saved.
     */
    public void save(IChapterParseResult data, File mp3File) {
        frame.enableGui(false);
        new AbstractWorker<File>(new GuiListener<File>(frame) {
            @Override
            public void done(File file) {
                // The base listener's handling runs before the confirmation message is shown.
                super.done(file);
                frame.showMessage("Save MP3 file", "File saved: " + file.getAbsolutePath(), JOptionPane.INFORMATION_MESSAGE);
            }

            @Override
            public void error(Exception e, String message) {
                // Logged here with its stack trace before the base listener handles the error.
                LOG.log(Level.SEVERE, message, e);
                super.error(e, message);
            }
        }) {
            @Override
            protected File doInBackground() throws Exception {
                // The returned file is the one the listener's done receives.
                write(data, mp3File);
                return mp3File;
            }
        }.execute();
    }

    /**
     * mp3agic cannot save over its source, so the file is saved beside it and then replaces it.
     */
    private void write(IChapterParseResult data, File mp3File) throws IOException, BaseException, InterruptedException {
        // Temporary files go into the MP3's own folder, beside the file they will replace.
        File dir = mp3File.getAbsoluteFile().getParentFile();
        Mp3File source = new Mp3File(mp3File);
        // An existing ID3v2 tag is reused unless mp3agic reports it in the obsolete format, so
        // frames that fillTag does not touch survive from the source; otherwise a fresh ID3v2.4
        // tag is used.
        ID3v2 tag = source.hasId3v2Tag() && !source.getId3v2Tag().getObseleteFormat() ? source.getId3v2Tag() : new ID3v24Tag();
        // Without normalization the source itself is retagged and saved.
        Mp3File target = source;
        File normalized = null;
        // Created before the try block, but the finally block still removes it whether or not the
        // save succeeds.
        File saved = File.createTempFile("save", ".mp3", dir);
        try {
            if (options.isUseNormalization()) {
                normalized = File.createTempFile("normalized", ".mp3", dir);
                // The re-encoded audio replaces the source as the file to save, and its length
                // later sets the last chapter's end.
                normalize(source, mp3File, normalized);
                target = new Mp3File(normalized);
                // The ffmpeg run drops all metadata, so an existing ID3v1 tag is copied over from
                // the source.
                if (source.hasId3v1Tag()) {
                    target.setId3v1Tag(source.getId3v1Tag());
                }
            }
            // The length comes from the file actually saved, so after normalization it is the
            // length of the re-encoded audio.
            fillTag(tag, data, target.getLengthInMilliseconds());
            target.setId3v2Tag(tag);
            target.save(saved.getAbsolutePath());
            Files.move(saved.toPath(), mp3File.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOG.info("MP3 file saved: " + mp3File.getAbsolutePath());
        } finally {
            // Runs on success and on failure; after a successful move the temporary file is
            // already gone and this does nothing.
            Files.deleteIfExists(saved.toPath());
            if (normalized != null) {
                Files.deleteIfExists(normalized.toPath());
            }
        }
    }

    /**
     * ffmpeg's loudnorm to the options' targets, re-encoded with libmp3lame at the source's bitrate
     * and sample rate; tags and the cover stream are left out (they are written afterwards).
     */
    private void normalize(Mp3File source, File mp3File, File output) throws IOException, InterruptedException {
        // Example: a loudness of -16, a true peak of -1.5 and a range of 11 give
        // loudnorm=I=-16:TP=-1.5:LRA=11.
        String filter = String.format("loudnorm=I=%s:TP=%s:LRA=%s", options.getLufs(), options.getTruePeak(), options.getRange());
        // -map 0:a keeps only the audio streams and -map_metadata -1 drops all metadata. A 128
        // kbps source gives -b:a 128k, and every line ffmpeg prints is logged.
        VideoProcessor.execute(Arrays.asList(VideoUtils.checkFFMPEGFile().getAbsolutePath(), "-y", "-hide_banner",
                "-nostats", "-loglevel", "error", "-i", mp3File.getAbsolutePath(), "-map", "0:a", "-map_metadata", "-1",
                "-af", filter, "-ar", String.valueOf(source.getSampleRate()), "-c:a", "libmp3lame",
                "-b:a", source.getBitrate() + "k", output.getAbsolutePath()), null, line -> LOG.info(line));
    }

    private void fillTag(ID3v2 tag, IChapterParseResult data, long length) {
        // Each property feeds one frame; a missing or empty property removes that frame, so an old
        // value is not left in the tag.
        Properties properties = data.getProperties();
        set(tag, "TIT2", properties.getProperty("title"), tag::setTitle);
        set(tag, "TPE1", properties.getProperty("artist"), tag::setArtist);
        set(tag, "TALB", properties.getProperty("album"), tag::setAlbum);
        set(tag, "TYER", properties.getProperty("year"), tag::setYear);
        set(tag, "TDAT", properties.getProperty("date"), tag::setDate);
        set(tag, "TPUB", properties.getProperty("publisher"), tag::setPublisher);
        set(tag, "TCOP", properties.getProperty("copyright"), tag::setCopyright);
        set(tag, "WXXX", properties.getProperty("url"), tag::setUrl);

        // The old cover is always removed, so data without an image leaves the file with no front
        // cover.
        tag.clearAlbumImage();
        ImageData cover = data.getImageData();
        if (cover != null && cover.getData() != null) {
            tag.setAlbumImage(cover.getData(), cover.getMimeType(), AbstractID3v2Tag.PICTURETYPE_FRONTCOVER, null);
        }

        // All existing CHAP and CTOC frames are dropped, so the file's chapters come only from the
        // data.
        tag.clearFrameSet(AbstractID3v2Tag.ID_CHAPTER);
        tag.clearFrameSet(AbstractID3v2Tag.ID_CHAPTER_TOC);
        // Copied before sorting, so the caller's list keeps its order.
        List<Chapter> chapters = new ArrayList<>(data.getChapters());
        // IDs and end times follow start order, not input order: chp0 is always the earliest
        // chapter.
        chapters.sort(Comparator.comparingInt(Chapter::getStartTime));
        ArrayList<ID3v2ChapterFrameData> frames = new ArrayList<>();
        String[] ids = new String[chapters.size()];
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            ids[i] = "chp" + i;
            // Each chapter ends where the next begins, and the last ends at the audio length.
            // Example: starts of 0 and 60000 in a 150000 ms file give chp0 0–60000 and chp1
            // 60000–150000.
            int end = i + 1 < chapters.size() ? chapters.get(i + 1).getStartTime() : (int) length;
            // Byte offsets 0xFFFFFFFF: not used.
            ID3v2ChapterFrameData frame = new ID3v2ChapterFrameData(false, ids[i], chapter.getStartTime(), end, -1, -1);
            if (chapter.getTitle() != null) {
                frame.addSubframe("TIT2", new ID3v2TextFrameData(false, new EncodedText(chapter.getTitle())));
            }
            if (chapter.getUrl() != null && !chapter.getUrl().isEmpty()) {
                // The URL subframe gets an empty description, and the chapter's link goes in its
                // URL field.
                frame.addSubframe("WXXX", new ID3v2UrlFrameData(false, new EncodedText(""), chapter.getUrl()));
            }
            ImageData image = chapter.getImageData();
            if (image != null && image.getData() != null) {
                // The description keeps the image's file name.
                String name = image.getFileName() == null ? "" : new File(image.getFileName()).getName();
                frame.addSubframe("APIC", new ID3v2PictureFrameData(false, image.getMimeType(),
                        AbstractID3v2Tag.PICTURETYPE_OTHER, new EncodedText(name), image.getData()));
            }
            frames.add(frame);
        }
        // With no chapters, neither CHAP nor CTOC frames are written, because both were cleared
        // above.
        if (!frames.isEmpty()) {
            tag.setChapters(frames);
            ArrayList<ID3v2ChapterTOCFrameData> toc = new ArrayList<>();
            // One table of contents with the ID "toc" lists every chapter ID in start order.
            toc.add(new ID3v2ChapterTOCFrameData(false, true, true, "toc", ids));
            tag.setChapterTOC(toc);
        }
    }

    /**
     * An empty value removes the field's frame.
     */
    private static void set(ID3v2 tag, String frameId, String value, Consumer<String> setter) {
        // A null value counts as empty too.
        if (value == null || value.isEmpty()) {
            tag.clearFrameSet(frameId);
        } else {
            setter.accept(value);
        }
    }

}
