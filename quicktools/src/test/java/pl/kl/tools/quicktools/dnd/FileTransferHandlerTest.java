/*
 * Checks that FileTransferHandler files each dropped item under the id of the first DropType that
 * accepts it, and checks the built-in any-file and directory types.
 */
package pl.kl.tools.quicktools.dnd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class FileTransferHandlerTest {

	@Test
	void filesGoToTheFirstTypeThatAcceptsThem() {
		FileTransferHandler handler = new FileTransferHandler(null);
		// The extension " .MP3 " is trimmed and lower-cased to ".mp3", so "ep1.Mp3" is taken here
		// before the regex type is asked.
		handler.getDropTypes().add(new DropType("AUDIO", " .MP3 "));
		handler.getDropTypes().add(DropType.createRegexType(Pattern.compile("ep\\d+\\..*")));
		Map<String, List<File>> map = handler.process(List.of(new File("a.mp3"), new File("ep1.Mp3"), new File("ep2.txt"), new File("x.doc")));
		assertEquals(List.of(new File("a.mp3"), new File("ep1.Mp3")), map.get("AUDIO"));
		assertEquals(List.of(new File("ep2.txt")), map.get("REGEX"));
		// acceptMap turns down the map while it holds REGEX files and accepts it once that key is
		// removed.
		assertFalse(handler.acceptMap(map));
		map.remove("REGEX");
		assertTrue(handler.acceptMap(map));
		assertNull(handler.getDropTypeForFile(new File("x.doc")));
		// The file does not exist, so the any-file type rejects it.
		assertFalse(DropType.createAnyFileType().accept(new File("missing.file")));
		// "." is the working directory, which exists.
		assertTrue(DropType.createAnyDirectoryType().accept(new File(".")));
	}
}
