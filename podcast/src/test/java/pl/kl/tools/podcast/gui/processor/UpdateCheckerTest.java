/*
 * Points UpdateChecker at a local HTML page through the update.url key in settings.properties in
 * the working folder. The test checks which download build it reports and how it reports a page
 * that cannot be read. The existing settings file is saved up front and restored in finally. After
 * each rewrite of the file, the RecentFileManager singleton is cleared by reflection so that the
 * next read sees the new URL.
 */
package pl.kl.tools.podcast.gui.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.podcast.gui.utils.BuildInfo;
import pl.kl.tools.quicktools.gui.worker.WorkerListener;
import pl.kl.tools.quicktools.utils.RecentFileManager;

class UpdateCheckerTest {

    /** The settings file RecentFileManager reads in the working folder. */
    private static final Path SETTINGS = Path.of("settings.properties");

    @Test
    void takesHighestDownloadLinkBuildAndReportsUnreadablePage(@TempDir Path dir) throws Exception {
        // Holds null when there was no settings file, so that finally deletes the test's file
        // instead of restoring one.
        byte[] saved = Files.exists(SETTINGS) ? Files.readAllBytes(SETTINGS) : null;
        try {
            Path page = dir.resolve("dl.html");
            // The third paragraph lacks the downloadlink class, so its build 2500 is ignored. The
            // highest of 1700 and 1950 wins.
            Files.write(page, List.of("<p class=\"downloadlink\">ChaptersCreator 4.0, build 1700</p>",
                    "<p class=\"downloadlink\">ChaptersCreator 4.1, build 1950</p>", "<p>Beta 4.2, build 2500</p>"));
            BuildInfo newer = check(page);
            // The current build comes from BuildInfo, and this test pins it at 1891.
            assertEquals(1891, newer.getCurrent());
            assertEquals(1950, newer.getOnline());

            Files.write(page, List.of("<p class=\"downloadlink\">ChaptersCreator 4.0, build 1700</p>"));
            assertEquals(1700, check(page).getOnline());

            // The listener wraps the checker's message in an IOException. ExecutionException's
            // message is that cause's toString, so the missing path must appear in the checker's
            // error text.
            Exception e = assertThrows(ExecutionException.class, () -> check(dir.resolve("missing.html")));
            assertTrue(e.getMessage().contains("missing.html"), e.getMessage());
        } finally {
            if (saved == null) {
                Files.deleteIfExists(SETTINGS);
            } else {
                Files.write(SETTINGS, saved);
            }
            resetSettings();
        }
    }

    private static BuildInfo check(Path page) throws Exception {
        // Uses a file: URI, so the checker reads the page from disk without any network access.
        Files.writeString(SETTINGS, "update.url=" + page.toUri() + "\n");
        resetSettings();
        CompletableFuture<BuildInfo> result = new CompletableFuture<>();
        new UpdateChecker(new WorkerListener<BuildInfo>() {
            public void done(BuildInfo info) { result.complete(info); }
            public void error(Exception e, String message) { result.completeExceptionally(new IOException(message, e)); }
            public void processing(String chunk) { }
            public void message(String message) { }
        }).execute();
        return result.get(10, TimeUnit.SECONDS);
    }

    /** RecentFileManager reads the settings once; a new instance reads the file again. */
    private static void resetSettings() throws ReflectiveOperationException {
        // The private static field must be named "instance"; if it is renamed, this lookup throws
        // NoSuchFieldException.
        Field instance = RecentFileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
