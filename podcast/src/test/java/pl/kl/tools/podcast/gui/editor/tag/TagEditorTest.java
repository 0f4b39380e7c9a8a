/*
 * Tests TagEditor's tag fields and buildData. It covers filling tags from Properties, passing the
 * cover and chapters into the parse result, and rejecting repeated start times. It also covers a
 * preset file in the tagpresets folder that overrides only the tags it names.
 */
package pl.kl.tools.podcast.gui.editor.tag;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import pl.kl.tools.podcast.gui.editor.metadata.MetadataEditorTest;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.parser.ChapterParseException;
import pl.kl.tools.podcast.mp3chapters.parser.IChapterParseResult;
import pl.kl.tools.quicktools.gui.panel.ImageData;

class TagEditorTest {

    /**
     * A chapter with only its start time set.
     */
    static Chapter chapter(int start) {
        Chapter chapter = new Chapter();
        chapter.setStartTime(start);
        return chapter;
    }

    @Test
    void buildsTagsCoverAndChapters() throws Exception {
        TagEditor editor = new TagEditor();
        int[] edits = { 0 };
        // The listener counts change notices. Filling the fields must cause at least one.
        editor.setTagEditorListener(() -> edits[0]++);
        Properties tags = new Properties();
        tags.setProperty("title", "Episode 1");
        tags.setProperty("artist", " Host ");
        editor.fillTagEditor(tags);
        assertTrue(edits[0] > 0);
        ImageData cover = new ImageData();
        editor.updateCover(cover);

        IChapterParseResult data = editor.buildData(List.of(chapter(0), chapter(5000)));
        // " Host " comes back trimmed. A TreeMap sorts the keys so the string is stable.
        assertEquals("{artist=Host, title=Episode 1}", new TreeMap<>(data.getProperties()).toString());
        assertEquals(2, data.getChapters().size());
        // The cover given to updateCover is returned as the very same object.
        assertSame(cover, data.getImageData());

        // Two chapters starting at 5000 ms make buildData throw.
        assertThrows(ChapterParseException.class, () -> editor.buildData(List.of(chapter(0), chapter(5000), chapter(5000))));
    }

    @Test
    void presetFillsTheFieldsItNames() throws Exception {
        // Relative to the working directory. It is created only if absent and deleted only if
        // created here.
        File dir = new File("tagpresets");
        boolean created = dir.mkdir();
        File preset = new File(dir, "test-preset-7f3.properties");
        // The "preset" key names the entry in the combo box, and the other keys are tag values.
        Files.writeString(preset.toPath(), "preset=Test show\nalbum=The show\nartist=Host\n");
        try {
            TagEditor[] editor = new TagEditor[1];
            SwingUtilities.invokeAndWait(() -> editor[0] = new TagEditor());
            JComboBox<?> presets = MetadataEditorTest.find(editor[0], JComboBox.class, false);
            // Presets load after construction, so this polls up to 100 times at 50 ms for a second
            // entry.
            for (int i = 0; i < 100 && presets.getItemCount() < 2; i++) {
                Thread.sleep(50);
            }
            SwingUtilities.invokeAndWait(() -> {
                Properties tags = new Properties();
                tags.setProperty("title", "Episode 2");
                tags.setProperty("artist", "Guest");
                editor[0].fillTagEditor(tags);
                // Selecting the preset replaces the artist "Guest" with Host and adds the album,
                // and the title it does not name stays.
                presets.setSelectedItem("Test show");
            });
            Properties result = editor[0].buildData(List.of()).getProperties();
            assertEquals("{album=The show, artist=Host, title=Episode 2}", new TreeMap<>(result).toString());
        } finally {
            // The preset file is always removed, and the folder only if this test made it.
            Files.delete(preset.toPath());
            if (created) {
                Files.delete(dir.toPath());
            }
        }
    }
}
