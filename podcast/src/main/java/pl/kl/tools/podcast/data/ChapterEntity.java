/*
 * Holds the state of one editing session: the source MP3 and chapters file, the chapter text, the
 * MP3 info text, a length, the cover, the chapter list and the tag properties, and serves them as
 * an IChapterParseResult. The chapter list and the properties are created empty on first read, so
 * their getters never return null. A setter may still store null, and the next getter call then
 * replaces it with a new empty instance. getImageData and getCoverImageData read the same field.
 * The subtitles file is derived from the MP3 path each time it is asked for.
 */
package pl.kl.tools.podcast.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.parser.IChapterParseResult;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.utils.FileUtilities;

/**
 * The data of one session: the MP3, the chapters file, chapters, tags and cover.
 */
public class ChapterEntity implements IChapterParseResult {

    private File sourceMp3File;
    private File sourceMetadataFile;
    private String chapterText;
    private String mp3Info;
    private long length;
    private ImageData coverImageData;
    private List<Chapter> chapters;
    private Properties properties;

    /**
     * @return the .srt file beside the MP3 with its base name, or null without an MP3.
     */
    public File getSubtitlesFile() {
        if (sourceMp3File == null) {
            return null;
        }
        String name = sourceMp3File.getName();
        // Cuts off the extension that FileUtilities.extension reports, dot included, so "ep12.mp3"
        // becomes "ep12" and the result is "ep12.srt".
        name = name.substring(0, name.length() - FileUtilities.extension(name, "").length());
        // getAbsoluteFile makes getParentFile non-null even for a bare relative name such as
        // "ep12.mp3", so the .srt lands in the MP3's folder.
        return new File(sourceMp3File.getAbsoluteFile().getParentFile(), name + ".srt");
    }

    @Override
    public List<Chapter> getChapters() {
        // Created on demand, so callers can add to the list without checking for null first.
        if (chapters == null) {
            chapters = new ArrayList<>();
        }
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    @Override
    public ImageData getImageData() {
        return coverImageData;
    }

    @Override
    public Properties getProperties() {
        // Lazily created like the chapter list, so tag keys can be set straight on the returned
        // object.
        if (properties == null) {
            properties = new Properties();
        }
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public File getSourceMp3File() {
        return sourceMp3File;
    }

    public void setSourceMp3File(File sourceMp3File) {
        this.sourceMp3File = sourceMp3File;
    }

    public File getSourceMetadataFile() {
        return sourceMetadataFile;
    }

    public void setSourceMetadataFile(File sourceMetadataFile) {
        this.sourceMetadataFile = sourceMetadataFile;
    }

    public String getChapterText() {
        return chapterText;
    }

    public void setChapterText(String chapterText) {
        this.chapterText = chapterText;
    }

    public String getMp3Info() {
        return mp3Info;
    }

    public void setMp3Info(String mp3Info) {
        this.mp3Info = mp3Info;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public ImageData getCoverImageData() {
        return coverImageData;
    }

    public void setCoverImageData(ImageData coverImageData) {
        this.coverImageData = coverImageData;
    }
}
