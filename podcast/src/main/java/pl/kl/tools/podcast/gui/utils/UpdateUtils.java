package pl.kl.tools.podcast.gui.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class UpdateUtils {

    /**
     * Matches a title like "ChaptersCreator 4.1 (build 1891)": group 1 is the name, group 2 the
     * version and group 3 the build number.
     */
    public static final Pattern APP_BUILD = Pattern.compile("(\\S+) (\\S+) \\(build (\\d+)\\)");

    /**
     * Opens the address in the browser: through Desktop where it can browse, else with xdg-open.
     * Any failure, an xdg-open that ends with an error within two seconds included, is an
     * IOException.
     */
    public static void goToUrl(String url) throws IOException {
        try {
            URI uri = new URI(url);
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
                return;
            }
            Process process = new ProcessBuilder("xdg-open", uri.toString()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A browser may keep xdg-open running; only a quick non-zero exit is taken as a failure.
            if (process.waitFor(2, TimeUnit.SECONDS) && process.exitValue() != 0) {
                throw new IOException("xdg-open cannot open " + url + " (exit code " + process.exitValue() + ")");
            }
        } catch (URISyntaxException | RuntimeException e) {
            throw new IOException("Cannot open " + url, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while opening " + url, e);
        }
    }
}
