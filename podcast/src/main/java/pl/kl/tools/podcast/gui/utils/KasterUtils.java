package pl.kl.tools.podcast.gui.utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.kl.tools.quicktools.utils.FileUtilities;

/**
 * Reads the optional Kaster files of the working folder: {@code kaster/<mp3 base name>.properties}
 * with tag values for one MP3, and {@code kaster/actions.properties} with notepad snippets.
 */
public class KasterUtils {

    private static final Logger LOG = Logger.getLogger(KasterUtils.class.getName());
    private static final File KASTER_DIR = new File("kaster");
    private static KasterUtils instance;

    public static synchronized KasterUtils getInstance() {
        if (instance == null) {
            instance = new KasterUtils();
        }
        return instance;
    }

    /**
     * @return the properties kept for the MP3 file's base name, empty when there are none.
     */
    public Properties readKasterProperties(File mp3File) {
        String name = mp3File.getName();
        String base = name.substring(0, name.length() - FileUtilities.extension(name, "").length());
        return read(new File(KASTER_DIR, base + ".properties"));
    }

    /**
     * @return snippet name to text, sorted by name; empty without the actions file.
     */
    public static Map<String, String> getAdditionalActions() {
        Properties properties = read(new File(KASTER_DIR, "actions.properties"));
        Map<String, String> actions = new TreeMap<>();
        for (String name : properties.stringPropertyNames()) {
            actions.put(name, properties.getProperty(name));
        }
        return actions;
    }

    private static Properties read(File file) {
        if (file.isFile()) {
            try {
                return FileUtilities.readProperties(file);
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Cannot read " + file.getAbsolutePath(), e);
            }
        }
        return new Properties();
    }
}
