/*
 * Callback that RecentFileManager calls with the fresh recent list after a recent update.
 */
package pl.kl.tools.quicktools.utils;

import java.io.File;
import java.util.List;

public interface RecentFileListener {

	void recentChanged(List<File> list);

}
