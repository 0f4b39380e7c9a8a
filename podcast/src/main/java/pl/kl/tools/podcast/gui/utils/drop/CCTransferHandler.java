/*
 * Accepts drags of file lists as a copy, reports the drop point to a DropFileListener each time a
 * drag is checked, and on drop sorts the files by extension into DropType slots before passing the
 * map to that listener. Swing calls canImport while the drag moves, and importData calls it again,
 * so the listener can get coordinates many times per drop.
 */
package pl.kl.tools.podcast.gui.utils.drop;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.TransferHandler;

import pl.kl.tools.quicktools.utils.FileUtilities;

public class CCTransferHandler extends TransferHandler {

	private Logger log = Logger.getLogger(CCTransferHandler.class.getName());
	
	private DropFileListener listener;
	
	public CCTransferHandler(DropFileListener dropFileListener) {
		listener = dropFileListener;
	}

	@Override
	public boolean canImport(TransferSupport support) {
        if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return false;
        }

        // The drop is refused unless the source offers COPY among its actions; the action is then
        // forced to COPY.
        boolean copySupported = (COPY & support.getSourceDropActions()) == COPY;
        if (!copySupported) {
            return false;
        }

        listener.coordinates(support.getDropLocation().getDropPoint());
        support.setDropAction(COPY);
        return true;

	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			log.warning("Cannot drop this kind of data: " + support);
			return false;
		}
		
		Transferable t = support.getTransferable();
		
		try {
			List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);

			// The map holds one file per DropType, so a later file of the same kind replaces an
			// earlier one: dropping a.jpg then b.png keeps only b.png under GRAPHICS, and files
			// with other extensions are ignored.
			Map<DropType, File> map = new HashMap<>();
			List<String> chapterExtensions = Arrays.asList(".txt", ".csv", ".json", ".xml");
			for (File f : files) {
				// The name is lowercased first, so "EPISODE.MP3" still matches ".mp3".
				String ext = FileUtilities.extension(f.getName().toLowerCase(), "none");
				if (".mp3".equals(ext)) {
					map.put(DropType.MP3, f);
				} else if (".jpg".equals(ext)) {
					map.put(DropType.GRAPHICS, f);
				} else if (".png".equals(ext)) {
					map.put(DropType.GRAPHICS, f);
				} else if (".wav".equals(ext)) {
					map.put(DropType.WAV, f);
				} else if (".srt".equals(ext)) {
					map.put(DropType.SUBTITLE, f);
				} else if (chapterExtensions.contains(ext)) {
					map.put(DropType.CHAPTER, f);
				}
			}
			
			log.info(String.format("Drop action performed: %s", map));

			// The listener gets the map only when exactly one kind was found; mp3 plus srt gives
			// two entries and nothing is passed on, though the method still returns true.
			if (map.size() == 1) {
				listener.dropFiles(map);
			}
		} catch (UnsupportedFlavorException e) {
			return false;
		} catch (IOException e) {
			return false;
		}

		return true;
	}

}
