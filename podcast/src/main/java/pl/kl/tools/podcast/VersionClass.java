/*
 * Prints release details taken from ChapterCreator.TITLE and BUILD. With no argument it prints a
 * zip file name, with build or version it prints those values, and with update it rewrites a
 * download page in place. The title is matched against UpdateUtils.APP_BUILD; when it does not
 * match, every mode yields an empty string.
 */
package pl.kl.tools.podcast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.kl.tools.podcast.gui.utils.UpdateUtils;
import pl.kl.tools.quicktools.utils.FileUtilities;

public class VersionClass {

    /**
     * Group 1 runs from the downloadlink paragraph tag to the last space before the version, group
     * 2 is the version and group 3 is the build digits; for a line ending in Get app 4.1, build
     * 1890, group 2 is 4.1 and group 3 is 1890.
     */
    private static final Pattern VERSION_LINE = Pattern.compile("(\\<p class=\"downloadlink\"\\>.+ )(.*), build (\\d+)");

    public static void main(String[] args) throws IOException {
        System.out.println(generateOutput(args));
    }

    public static String generateOutput(String[] args) throws IOException {
        Matcher matcher = UpdateUtils.APP_BUILD.matcher(ChapterCreator.TITLE);
        if (matcher.find()) {
            if (args.length <= 0) {
                // Uses group 2 with its dots removed: if group 1 were App- and group 2 were 4.1,
                // this returns App-41.zip.
                return matcher.group(1) + matcher.group(2).replace(".", "") + ".zip";
            } else {
                if ("build".equals(args[0])) {
                    return ChapterCreator.BUILD;
                } else if ("version".equals(args[0])) {
                    return matcher.group(2);
                } else if("update".equals(args[0])) {
                    // Expects the page path as the second argument; this mode still returns an
                    // empty string after the update.
                    updateDownloadFile(args[1], matcher.group(2), ChapterCreator.BUILD);
                }
            }
        }
        return "";
    }

    private static void updateDownloadFile(String downloadFile, String versionString, String build) throws IOException {
        List<String> endLines = new ArrayList<>();
        List<String> lines = FileUtilities.readTextFile(new File(downloadFile));
        boolean modified = false;
        for (String line : lines) {
            Matcher matcher = VERSION_LINE.matcher(line);
            if (matcher.find()) {
                StringBuffer sb = new StringBuffer();
                // Only lines already carrying the current version are rewritten, so a page listing
                // another version is left unchanged.
                if(matcher.group(2).equals(versionString)){
                    modified = true;
                    // Text before and after the match is kept, through appendReplacement and
                    // appendTail, so only the build number changes.
                    matcher.appendReplacement(sb, "$1" + versionString + ", build " + build);
                    matcher.appendTail(sb);
                    endLines.add(sb.toString());
                } else {
                    endLines.add(line);
                }
            } else {
                endLines.add(line);
            }
        }
        // The file is written only when at least one line matched, so a page with no matching line
        // is not rewritten.
        if(modified){
            FileUtilities.writeTextFile(new File(downloadFile), endLines);
        }

    }
}
