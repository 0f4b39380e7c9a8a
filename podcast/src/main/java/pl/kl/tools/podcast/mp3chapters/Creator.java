/*
 * Reads the ID3v2 chapter frames of an MP3 file through mp3agic and turns each into a Chapter with
 * its start, end, title, URL and picture. getAllChapters does the reading and sorting, and
 * listChapters passes its result to toText, which renders one line per chapter. toImageData
 * converts a chapter's picture subframe. Nothing is kept between calls, so each call opens the
 * file again.
 */
package pl.kl.tools.podcast.mp3chapters;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v2ChapterFrameData;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2PictureFrameData;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.mpatric.mp3agic.ID3v2UrlFrameData;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.utils.FileUtilities;

/**
 * Reads the chapters (ID3v2 CHAP frames) of an MP3 file.
 */
public class Creator {

    /**
     * Chapters sorted by start time; title from TIT2, URL from WXXX and image from APIC subframes.
     */
    public List<Chapter> getAllChapters(File mp3File) throws IOException, BaseException {
        List<Chapter> chapters = new ArrayList<>();
        Mp3File mp3 = new Mp3File(mp3File);
        // A file without an ID3v2 tag, or a tag without chapters, gives an empty list rather than
        // an error.
        if (mp3.hasId3v2Tag() && mp3.getId3v2Tag().getChapters() != null) {
            for (ID3v2ChapterFrameData frame : mp3.getId3v2Tag().getChapters()) {
                Chapter chapter = new Chapter();
                chapter.setStartTime(frame.getStartTime());
                chapter.setEndTime(frame.getEndTime());
                // Subframes with other IDs are ignored. When an ID repeats, each later subframe
                // overwrites the value set by the earlier one, so the last one wins.
                for (ID3v2Frame subframe : frame.getSubframes()) {
                    if ("TIT2".equals(subframe.getId())) {
                        EncodedText text = new ID3v2TextFrameData(false, subframe.getData()).getText();
                        chapter.setTitle(text == null ? null : text.toString());
                    } else if ("WXXX".equals(subframe.getId())) {
                        chapter.setUrl(new ID3v2UrlFrameData(false, subframe.getData()).getUrl());
                    } else if ("APIC".equals(subframe.getId())) {
                        chapter.setImageData(toImageData(new ID3v2PictureFrameData(false, subframe.getData())));
                    }
                }
                chapters.add(chapter);
            }
        }
        // Sorting makes the result independent of the order the frames have in the tag.
        chapters.sort(Comparator.comparingInt(Chapter::getStartTime));
        return chapters;
    }

    public String listChapters(File mp3File) throws IOException, BaseException {
        return toText(getAllChapters(mp3File));
    }

    /**
     * One "(mm:ss) Title" line a chapter.
     */
    public static String toText(List<Chapter> chapters) {
        List<String> lines = new ArrayList<>();
        for (Chapter chapter : chapters) {
            // A chapter without a title still gets a line, holding only its bracketed time.
            lines.add(FileUtilities.timeFromTagInBrackets(chapter.getStartTime())
                    + (chapter.getTitle() == null ? "" : chapter.getTitle()));
        }
        return FileUtilities.joinLines(lines);
    }

    /**
     * The picture's description holds the image's file name (see Mp3Saver).
     */
    private ImageData toImageData(ID3v2PictureFrameData picture) {
        ImageData image = new ImageData();
        image.setData(picture.getImageData());
        image.setMimeType(picture.getMimeType());
        // The extension is looked up only for a known MIME type; otherwise it stays unset.
        if (picture.getMimeType() != null) {
            image.setExtension(FileUtilities.getExtensionForMime(picture.getMimeType()));
        }
        // An empty description leaves the file name unset, the same as a missing one.
        if (picture.getDescription() != null && !picture.getDescription().toString().isEmpty()) {
            image.setFileName(picture.getDescription().toString());
        }
        return image;
    }

}
