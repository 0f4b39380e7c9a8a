/*
 * Loads tag presets in the background by reading every entry of a directory as Properties, keeping
 * only those with a "preset" key, and sorting them by that name with the default locale Collator.
 */
package pl.kl.tools.podcast.gui.worker;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import pl.kl.tools.quicktools.gui.worker.AbstractWorker;
import pl.kl.tools.quicktools.gui.worker.WorkerListener;
import pl.kl.tools.quicktools.utils.FileUtilities;

public class TagPresetsWorker extends AbstractWorker<List<Properties>> {

	private File root;
	private static Collator collator = Collator.getInstance();
	
	public TagPresetsWorker(WorkerListener<List<Properties>> listener, File root) {
		super(listener);
		this.root = root;
	}

	public static List<Properties> loadTagPresets(File root) throws Exception {
		List<Properties> ret = new ArrayList<>();
		
		if (root == null) {
			// A null root falls back to a relative "tagpresets" directory, resolved against the
			// working directory.
			root = new File("tagpresets");
		}
		
		File[] files = root.listFiles();
		// listFiles returns null when the path is not a readable directory, and that gives an
		// empty list.
		if (files != null) {
			for (File f : files) {
				Properties item = FileUtilities.readProperties(f);
				String presetName = item.getProperty("preset");
				
				if (presetName != null) {
					ret.add(item);
				}
			}
		}

		Collections.sort(ret, (o1, o2) -> {
			// The "N1"/"N2" defaults never apply, because every kept item has a "preset" value.
			String s1 = o1.getProperty("preset", "N1");
			String s2 = o2.getProperty("preset", "N2");
			return collator.compare(s1, s2);
		});

		return ret;
	}
	
	@Override
	protected List<Properties> doInBackground() throws Exception {
		return loadTagPresets(root);
	}

}
