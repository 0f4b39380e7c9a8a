/*
 * Formats the properties of an mp3agic Mp3File as aligned "Label: value" lines, each ending in a
 * newline, and then appends extra unchanged. The chapter count falls back to 0 when the file has
 * no ID3v2 tag or the tag has no chapter list.
 */
package pl.kl.tools.podcast.gui.info;

import com.mpatric.mp3agic.Mp3File;

import pl.kl.tools.quicktools.utils.FileUtilities;

/**
 * Builds the text of the MP3 info tab.
 */
public class InfoItemUtils {

    /**
     * @return one line for each property of the file, then extra when it is not null.
     */
    public static String buildInfo(Mp3File mp3File, String extra) {
        int chapters = 0;
        // Both checks are needed: a file without an ID3v2 tag, or a tag with no chapter list,
        // reports 0 chapters.
        if (mp3File.hasId3v2Tag() && mp3File.getId3v2Tag().getChapters() != null) {
            chapters = mp3File.getId3v2Tag().getChapters().size();
        }
        StringBuilder sb = new StringBuilder();
        // The length is cast to int milliseconds because that is the unit timeFromTag takes here.
        line(sb, "Length", FileUtilities.timeFromTag((int) mp3File.getLengthInMilliseconds(), true));
        line(sb, "Bitrate", mp3File.getBitrate() + " kbps " + (mp3File.isVbr() ? "(VBR)" : "(CBR)"));
        line(sb, "Sample rate", mp3File.getSampleRate() + " Hz");
        line(sb, "Channel mode", mp3File.getChannelMode());
        line(sb, "Format", "MPEG " + mp3File.getVersion() + ", layer " + mp3File.getLayer());
        line(sb, "ID3v1 tag", mp3File.hasId3v1Tag() ? "yes" : "no");
        line(sb, "ID3v2 tag", mp3File.hasId3v2Tag() ? "yes" : "no");
        line(sb, "Chapters", String.valueOf(chapters));
        if (extra != null) {
            sb.append(extra);
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, String label, String value) {
        // "%-14s" pads the label and colon to 14 characters, so "Length:" is followed by seven
        // spaces and every value starts in the same column of the monospaced area.
        sb.append(String.format("%-14s%s\n", label + ":", value));
    }
}
