package pl.kl.tools.quicktools.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Remembers the last used file and the list of recent files in settings.properties in the working
 * folder. Other keys of that file are settings that a user edits by hand.
 */
public class RecentFileManager {

	private static final Logger LOG = Logger.getLogger(RecentFileManager.class.getName());
	private static final String LAST_FILE = "last.file";
	private static final String RECENT = "recent.";
	private static final int MAX_RECENT = 10;
	private static RecentFileManager instance;

	private File settingsFile = new File("settings.properties");
	private Properties properties = new Properties();
	private List<RecentFileListener> listeners = new ArrayList<>();

	private RecentFileManager() {
		if (settingsFile.exists()) {
			try {
				properties = FileUtilities.readProperties(settingsFile);
			} catch (IOException e) {
				LOG.log(Level.WARNING, "Cannot read " + settingsFile.getAbsolutePath(), e);
			}
		}
	}

	public static synchronized RecentFileManager getInstance() {
		if (instance == null) {
			instance = new RecentFileManager();
		}
		return instance;
	}

	public String getValue(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public String getLastFile() {
		return properties.getProperty(LAST_FILE);
	}

	/**
	 * @return the recent files, newest first.
	 */
	public List<File> getLastFiles() {
		List<File> files = new ArrayList<>();
		for (int i = 0; i < MAX_RECENT; i++) {
			String path = properties.getProperty(RECENT + i);
			if (path != null) {
				files.add(new File(path));
			}
		}
		return files;
	}

	/**
	 * Remembers the file for file choosers only.
	 */
	public void setLastFile(String path) {
		setLastFile(path, false);
	}

	/**
	 * With recent set, the file also goes to the top of the recent list and the listeners are told.
	 */
	public void setLastFile(String path, boolean recent) {
		properties.setProperty(LAST_FILE, path);
		List<File> files = getLastFiles();
		if (recent) {
			File file = new File(path);
			files.remove(file);
			files.add(0, file);
			for (int i = 0; i < MAX_RECENT; i++) {
				properties.remove(RECENT + i);
				if (i < files.size()) {
					properties.setProperty(RECENT + i, files.get(i).getPath());
				}
			}
		}
		store();
		if (recent) {
			for (RecentFileListener listener : listeners) {
				listener.recentChanged(getLastFiles());
			}
		}
	}

	public void addListener(RecentFileListener listener) {
		listeners.add(listener);
	}

	/**
	 * @return true when the settings file can be written.
	 */
	public boolean storeSupported() {
		return settingsFile.exists() ? settingsFile.canWrite() : settingsFile.getAbsoluteFile().getParentFile().canWrite();
	}

	private void store() {
		if (storeSupported()) {
			try {
				FileUtilities.writeProperties(settingsFile.getAbsoluteFile(), properties);
			} catch (IOException e) {
				LOG.log(Level.WARNING, "Cannot write " + settingsFile.getAbsolutePath(), e);
			}
		}
	}

}
