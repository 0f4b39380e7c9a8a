/*
 * Converts SRT subtitle text to and from SubtitleEntity objects, with times held as integer
 * milliseconds. parseFile reads numbered blocks made of a counter line, a "start --> end"
 * timestamp line and text lines, and uses timestampToPosition for both times. subtitlesToLines
 * does the reverse with positionToTimestamp and renumbers entries from 1, so parsing and then
 * writing gives back standard SRT layout. isSrtFile is a cheap check that looks only for a
 * timestamp line.
 */
package pl.kl.tools.podcast.video;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.kl.tools.podcast.data.SubtitleEntity;

public class SubtitlesUtils {

    private static final Pattern TIMESTAMP = Pattern.compile("(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)");
    private static final Pattern NUMBER = Pattern.compile("^\\d+$");
    /**
     * Group 1 is the whole start stamp, groups 2-5 are its parts, group 6 is the arrow and group 7
     * is the whole end stamp, which is why parseFile reads groups 1 and 7.
     */
    public static final Pattern TIMESTAMP_LINE = Pattern.compile("(" + TIMESTAMP.pattern() + ") (\\-\\-\\>) (" + TIMESTAMP.pattern() + ")");

    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    public static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    /**
     * Sums the four captured fields. For example, "01:02:03,004" gives 4 + 3*1000 + 2*60000 +
     * 1*3600000 = 3723004. Returns -1 when no stamp is found, and because find is used, a stamp
     * inside a longer string is also accepted.
     */
    public static int timestampToPosition(String timestamp) {
        Matcher matcher = TIMESTAMP.matcher(timestamp);
        if (matcher.find() && matcher.groupCount() == 4) {
            int position = Integer.parseInt(matcher.group(4));
            position += Integer.parseInt(matcher.group(3)) * MILLIS_PER_SECOND;
            position += Integer.parseInt(matcher.group(2)) * MILLIS_PER_MINUTE;
            position += Integer.parseInt(matcher.group(1)) * MILLIS_PER_HOUR;
            return position;
        }
        return -1;
    }

    /**
     * Inverse of timestampToPosition, peeling off hours, minutes and seconds in turn. For example,
     * 3723004 gives 1 h, a remainder of 123004 gives 2 min, 3004 gives 3 s and 4 ms, formatted as
     * "01:02:03,004".
     */
    public static String positionToTimestamp(int position) {
        int hours = position / MILLIS_PER_HOUR;
        int minutes = (position - (hours * MILLIS_PER_HOUR)) / MILLIS_PER_MINUTE;
        int seconds = (position - (hours * MILLIS_PER_HOUR) - (minutes * MILLIS_PER_MINUTE)) / MILLIS_PER_SECOND;
        int millis = position - (hours * MILLIS_PER_HOUR) - (minutes * MILLIS_PER_MINUTE) - (seconds * MILLIS_PER_SECOND);
        return String.format("%02d:%02d:%02d,%03d", hours, minutes, seconds, millis);
    }

    /**
     * Returns true at the first line whose trimmed text is a full timestamp line. An empty list,
     * or one with no such line, gives false.
     */
    public static boolean isSrtFile(List<String> lines) {
        for (String line : lines) {
            if (TIMESTAMP_LINE.matcher(line.trim()).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each non-blank line is one of three things: a counter that must be exactly one more than the
     * last (starting at 1), a timestamp line that opens a new entity, or text appended to the open
     * entity. A blank line closes the entity. It throws IOException on a counter out of sequence,
     * on a second timestamp line in the same block, or on text before any timestamp.
     */
    public static List<SubtitleEntity> parseFile(List<String> lines) throws IOException {
        List<SubtitleEntity> entries = new ArrayList<>();
        int currentNumber = 0;
        SubtitleEntity entity = null;

        for (String line : lines) {
            String cLine = line.trim();

            if (!"".equals(cLine)) {
                if (NUMBER.matcher(cLine).matches()) {
                    int foundNumber = Integer.parseInt(cLine);
                    if (foundNumber != currentNumber + 1) {
                        throw new IOException(String.format("Wrong subtitle number, should be %d, is %d", currentNumber + 1, foundNumber));
                    }
                    currentNumber = foundNumber;
                } else if (TIMESTAMP_LINE.matcher(cLine).matches()) {
                    if (entity == null) {
                        // The entity is added to the list as soon as its times are read, so later
                        // text lines in the block change the stored object directly.
                        entity = new SubtitleEntity();
                        Matcher matcher = TIMESTAMP_LINE.matcher(cLine);
                        if (matcher.find()) {
                            entity.setStartPosition(timestampToPosition(matcher.group(1)));
                            entity.setEndPosition(timestampToPosition(matcher.group(7)));
                            entries.add(entity);
                        }
                    } else {
                        throw new IOException(String.format("Wrong file format found after %d subtitle", currentNumber));
                    }
                } else if (entity != null) {
                    // Each text line is stored with a trailing newline, so a two-line subtitle
                    // ends up as "a\nb\n" added to whatever content the entity started with.
                    entity.setContent(entity.getContent() + cLine + "\n");
                } else {
                    throw new IOException(String.format("Subtitle expected, no data found after %d subtitle", currentNumber));
                }
            } else {
                entity = null;
            }
        }
        return entries;
    }

    /**
     * Emits the counter line, the timestamp line, the content lines and a blank separator for each
     * entity. String.split drops trailing empty strings, so the final newline that parseFile
     * stores does not produce an extra blank line.
     */
    public static List<String> subtitlesToLines(List<SubtitleEntity> subtitleEntities) {
        List<String> lines = new ArrayList<>();
        int item = 1;

        for (SubtitleEntity entity : subtitleEntities) {
            lines.add(String.format("%d", item));
            lines.add(positionToTimestamp(entity.getStartPosition()) + " --> " + positionToTimestamp(entity.getEndPosition()));

            String[] content = entity.getContent().split("\n");
            for (String subline : content) {
                lines.add(subline);
            }
            lines.add("");
            item++;
        }

        return lines;
    }
}
