/*
 * Builds a 2-second mono MP3 whose title tag is set and creates a kaster folder in the working
 * directory for the test's lifetime. It checks that Mp3ReadWorker takes the file's kaster
 * properties only when its flag is true, that the MP3 info lists length, sample rate, channels,
 * tag and chapter count, and that actions.properties is returned as a map sorted by key. The
 * folder is deleted in finally.
 */
package pl.kl.tools.podcast.gui.utils;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.gui.worker.Mp3ReadWorker;
import pl.kl.tools.quicktools.utils.FileUtilities;

/** Opening an MP3 without artist/album tags takes the tags from kaster/; the info lists the file's properties. */
class KasterUtilsTest {

    @TempDir
    File dir;

    @Test
    void mp3TakesKasterTagsAndNotepadActions() throws Exception {
        File mp3 = new File(dir, "Episode 7.mp3");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=2", "-ac", "1",
                "-metadata", "title=Tag title", mp3.getPath()).start().waitFor());
        File kaster = new File("kaster");
        // The test is skipped rather than failed when kaster/ already exists, so that finally
        // never deletes a folder it did not create.
        assumeTrue(kaster.mkdir(), "kaster/ is there already");
        try {
            // Before actions.properties exists, the returned actions are empty.
            assertTrue(KasterUtils.getAdditionalActions().isEmpty());
            // The properties file is matched to the MP3 by base name, "Episode 7".
            Files.writeString(new File(kaster, "Episode 7.properties").toPath(), "album=The show\ntitle=Kaster title\n");
            Files.writeString(new File(kaster, "actions.properties").toPath(), "zed=Last\nabout=First line\n");

            // With true, the kaster title replaces the tag's title; with false, the tag's own
            // title is kept.
            ChapterEntity entity = new Mp3ReadWorker(null, mp3, true).buildEntity();
            assertEquals("The show", entity.getProperties().getProperty("album"));
            assertEquals("Kaster title", entity.getProperties().getProperty("title"));
            assertEquals("Tag title", new Mp3ReadWorker(null, mp3, false).buildEntity().getProperties().getProperty("title"));
            // (?s) lets .* span lines between the checked entries.
            assertTrue(entity.getMp3Info().matches("(?s)Length: +00:00:02\n.*Sample rate: +44100 Hz\nChannel mode: +Mono\n"
                    + ".*ID3v2 tag: +yes\nChapters: +0\n"), entity.getMp3Info());

            // The file lists zed before about, so the printed order shows the map is sorted by
            // key.
            assertEquals("{about=First line, zed=Last}", KasterUtils.getAdditionalActions().toString());
        } finally {
            FileUtilities.removeDir(kaster);
        }
    }
}
