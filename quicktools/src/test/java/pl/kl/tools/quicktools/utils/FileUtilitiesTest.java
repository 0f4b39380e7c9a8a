/*
 * Checks FileUtilities time formatting and parsing, extension helpers, text files written and read
 * in UTF-8 and windows-1250, image reading with scaling, entity files written and read back, and
 * unique file names, all inside a temporary folder.
 */
package pl.kl.tools.quicktools.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.quicktools.gui.panel.ImageData;

class FileUtilitiesTest {

	@TempDir
	File dir;

	@Test
	void timesAndExtensions() {
		// 3665000 ms is 1 h, 1 min and 5 s.
		assertEquals("01:01:05", FileUtilities.timeFromTag(3665000));
		// The flag keeps the hours field even when it is zero.
		assertEquals("00:05:00", FileUtilities.timeFromTag(300000, true));
		// 300999 ms drops the zero hours and truncates the 999 ms.
		assertEquals("05:00", FileUtilities.timeFromTag(300999));
		assertEquals(3665000, FileUtilities.decodeTimestamp("01:01:05"));
		// The fraction .7 is dropped, giving 65 s; a lone "15" decodes to 0.
		assertEquals(65000, FileUtilities.decodeTimestamp("01:05.7"));
		assertEquals(0, FileUtilities.decodeTimestamp("15"));
		// The extension starts at the last dot and keeps the dot; with no dot the given default,
		// here null, is returned.
		assertEquals(".mp3", FileUtilities.extension("a.b.mp3", null));
		assertNull(FileUtilities.extension("noext", null));
		assertEquals("x.mp4", FileUtilities.fillExtensionIfMissed(new File("x"), ".mp4").getName());
		assertEquals("x.avi", FileUtilities.fillExtensionIfMissed(new File("x.avi"), ".mp4").getName());
		// The dot in the parent folder's name does not count as an extension.
		assertEquals("episode.txt", FileUtilities.fillExtensionIfMissed(new File("season.2", "episode"), ".txt").getName());
		// The mime lookup ignores case.
		assertEquals("jpg", FileUtilities.getExtensionForMime("IMAGE/JPEG"));
	}

	@Test
	void textFilesKeepTheirEncoding() throws Exception {
		// The sub folder does not exist yet; writeTextFile must create it.
		File utf8 = new File(dir, "sub/utf8.txt");
		FileUtilities.writeTextFile(utf8, Arrays.asList("Zażółć", "gęślą"));
		assertEquals(Arrays.asList("Zażółć", "gęślą"), FileUtilities.readTextFile(utf8));
		FileUtilities.writeTextFile(utf8, Arrays.asList("00:00:00 Intro", "00:05:00 Góry"));
		assertEquals("00:05:00 Góry", FileUtilities.readTextFile(utf8).get(1));
		File ansi = new File(dir, "ansi.txt");
		// The bytes are encoded in windows-1250, which detectEncoding must recognise so that
		// readTextFile decodes the Polish letters.
		Files.write(ansi.toPath(), "Zażółć gęślą jaźń\nŚląsk\n".getBytes(Charset.forName(FileUtilities.WINDOWS_1250)));
		assertEquals(FileUtilities.WINDOWS_1250, FileUtilities.detectEncoding(ansi));
		assertEquals("Śląsk", FileUtilities.readTextFile(ansi).get(1));
	}

	@Test
	void imagesAndEntities() throws Exception {
		File png = new File(dir, "cover.png");
		ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "png", png);
		// An 800x400 PNG read with limit 200 comes back 200 wide and keeps its png mime type.
		ImageData data = FileUtilities.readImage(png.getAbsolutePath(), 200);
		assertEquals("image/png", data.getMimeType());
		assertEquals(200, ImageIO.read(new java.io.ByteArrayInputStream(data.getData())).getWidth());
		// A missing image gives null rather than an exception.
		assertNull(FileUtilities.readImage(new File(dir, "none.png").getAbsolutePath()));

		File xml = new File(dir, "list.xml");
		List<ImageData> list = new ArrayList<>(List.of(data));
		FileUtilities.writeEntityFile(xml, list);
		List<ImageData> back = FileUtilities.readEntityFile(xml);
		// The entity file round trip keeps the image bytes unchanged.
		assertArrayEquals(data.getData(), back.get(0).getData());

		File first = FileUtilities.generateUniqueFileName(png);
		// The counter goes before the extension, starting at _0001.
		assertEquals("cover_0001.png", first.getName());
		File episode = new File(new File(dir, "season.2"), "episode");
		// A name with no extension gets just the suffix, and the dot in "season.2" is ignored.
		assertEquals(new File(episode.getParentFile(), "episode_0001"), FileUtilities.generateUniqueFileName(episode));
	}
}
