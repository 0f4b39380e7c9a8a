/*
 * Wraps a file-system root; getDrive gives the root's path string.
 */
package pl.kl.tools.quicktools.utils;

import java.nio.file.Path;

public class DriveInfo {

	private Path root;

	public DriveInfo(Path root) {
		this.root = root;
	}

	public String getDrive() {
		return root.toString();
	}

}
