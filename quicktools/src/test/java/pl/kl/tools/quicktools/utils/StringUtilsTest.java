/*
 * Checks StringUtils joining, emptiness and date parsing, then RecentFileManager's recent list.
 * The manager writes settings.properties in the working folder, so the file is deleted after all
 * tests.
 */
package pl.kl.tools.quicktools.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class StringUtilsTest {

	@Test
	void concatAndEmptiness() {
		assertEquals("a,b", StringUtils.concat(new String[] { "a", "b" }));
		// The prefix and suffix wrap each item and the separator goes between items.
		assertEquals("'a'; 'b'", StringUtils.concat("'", "'", "; ", new String[] { "a", "b" }));
		assertTrue(StringUtils.isEmpty("  "));
		assertEquals("", StringUtils.notNullTrim(null));
		assertEquals(1681569175000L, StringUtils.parseDate("Sat, 15 Apr 2023 14:32:55 GMT").getTime());
		// A date with no time is read as the start of that day in the default time zone.
		assertEquals(Date.from(LocalDate.of(2023, 4, 15).atStartOfDay(ZoneId.systemDefault()).toInstant()),
				StringUtils.parseDate("Sat, 15 April 2023"));
		// Text that cannot be parsed gives null.
		assertNull(StringUtils.parseDate("yesterday"));
	}

	@Test
	void recentFilesNewestFirstWithoutDuplicates() {
		RecentFileManager manager = RecentFileManager.getInstance();
		// Twelve files overflow the ten slots, leaving f11 down to f2, newest first.
		for (int i = 0; i < 12; i++) {
			manager.setLastFile("f" + i + ".mp3", true);
		}
		// f5 is already in the list, so it moves to the top instead of being added twice, and f11
		// becomes second.
		manager.setLastFile("f5.mp3", true);
		// Without the recent flag, only the last file changes and the recent list stays as it was.
		manager.setLastFile("chooser.mp3");
		List<File> files = manager.getLastFiles();
		assertEquals(10, files.size());
		assertEquals("f5.mp3", files.get(0).getName());
		assertEquals("f11.mp3", files.get(1).getName());
		assertEquals(1, files.stream().filter(f -> f.getName().equals("f5.mp3")).count());
		assertEquals("chooser.mp3", manager.getLastFile());
	}

	@AfterAll
	static void removeSettings() {
		new File("settings.properties").delete();
	}
}
