/*
 * Runs as a worker: doInBackground downloads the page named by the update.url setting, or by the
 * built-in default address. It scans each line for a download link that carries a build number,
 * then returns the running build from ChapterCreator.BUILD together with the highest build found.
 * A read failure and a page with no build number both end in an IOException.
 */
package pl.kl.tools.podcast.gui.processor;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.kl.tools.podcast.ChapterCreator;
import pl.kl.tools.podcast.gui.utils.BuildInfo;
import pl.kl.tools.quicktools.gui.worker.AbstractWorker;
import pl.kl.tools.quicktools.gui.worker.WorkerListener;
import pl.kl.tools.quicktools.utils.FileUtilities;
import pl.kl.tools.quicktools.utils.RecentFileManager;

/**
 * Reads the download page at the {@code update.url} setting and compares the highest build of its
 * download links with the running one.
 */
public class UpdateChecker extends AbstractWorker<BuildInfo> {

    private static final Logger LOG = Logger.getLogger(UpdateChecker.class.getName());
    private static final String DEFAULT_URL = "https://podcast-tools.example/chapters/pl/index.php?p=dl";
    /** A download link line as VersionClass maintains it, e.g. {@code <p class="downloadlink">... 4.1, build 1891</p>}. */
    private static final Pattern BUILD_LINE = Pattern.compile("<p class=\"downloadlink\">.*, build (\\d+)");
    /**
     * The limit, 15000 ms, applies separately to connecting and to reading, so a silent server
     * cannot hold the worker forever.
     */
    private static final int TIMEOUT = 15000;

    public UpdateChecker(WorkerListener<BuildInfo> listener) {
        super(listener);
    }

    @Override
    protected BuildInfo doInBackground() throws Exception {
        // Trimmed so that stray whitespace in the stored setting does not break the URL.
        String url = RecentFileManager.getInstance().getValue("update.url", DEFAULT_URL).trim();
        LOG.info("Checking for an update at " + url);
        List<String> lines;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            lines = FileUtilities.readTextFile(connection.getInputStream(), FileUtilities.UTF8);
        } catch (IOException e) {
            // Rewrapped so that the message names the page; the original exception stays as the
            // cause.
            throw new IOException("Cannot read the download page " + url + ": " + e, e);
        }
        // -1 marks that no build has been found yet. Example: lines with builds 1880 and 1891
        // leave 1891.
        int online = -1;
        for (String line : lines) {
            Matcher matcher = BUILD_LINE.matcher(line);
            if (matcher.find()) {
                online = Math.max(online, Integer.parseInt(matcher.group(1)));
            }
        }
        if (online < 0) {
            throw new IOException("No build number found on the download page " + url);
        }
        // ChapterCreator.BUILD must parse as an integer; otherwise Integer.parseInt throws
        // NumberFormatException.
        return new BuildInfo(Integer.parseInt(ChapterCreator.BUILD), online);
    }
}
