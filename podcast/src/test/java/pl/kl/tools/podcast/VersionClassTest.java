/*
 * Checks each argument form of VersionClass.generateOutput. No arguments gives the archive name,
 * "build" and "version" give those numbers, and an unknown word gives nothing. "update" rewrites a
 * download page in place and prints nothing.
 */
package pl.kl.tools.podcast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionClassTest {

    /**
     * Builds one download-link paragraph in the page format that the update step rewrites, with
     * the given version and build.
     */
    private static String link(String version, int build) {
        return "<p class=\"downloadlink\"><a href=\"x.zip\">ChaptersCreator " + version + ", build " + build + "</a></p>";
    }

    @Test
    void printsArchiveBuildVersionAndUpdatesCurrentVersionLinks(@TempDir Path dir) throws Exception {
        assertEquals("ChaptersCreator41.zip", VersionClass.generateOutput(new String[0]));
        assertEquals("1891", VersionClass.generateOutput(new String[] {"build"}));
        assertEquals("4.1", VersionClass.generateOutput(new String[] {"version"}));
        assertEquals("", VersionClass.generateOutput(new String[] {"other"}));

        Path page = dir.resolve("download.html");
        // The first link names the current version 4.1 with an old build. The second names 4.0.
        // Only the first must change, to build 1891, and the heading and the 4.0 link must stay as
        // written.
        Files.write(page, List.of("<h1>Download</h1>", "  <li>" + link("4.1", 1800) + "</li>", link("4.0", 1700)));
        assertEquals("", VersionClass.generateOutput(new String[] {"update", page.toString()}));
        assertEquals(List.of("<h1>Download</h1>", "  <li>" + link("4.1", 1891) + "</li>", link("4.0", 1700)), Files.readAllLines(page));
    }
}
