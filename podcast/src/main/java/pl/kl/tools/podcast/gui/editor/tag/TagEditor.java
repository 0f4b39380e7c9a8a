/*
 * Panel that edits eight tag fields, shows a cover, and turns both plus a chapter list into a
 * ChapterEntity through buildData. Presets load in the background through TagPresetsWorker and are
 * appended after the combo's blank first item, so combo index i maps to presets.get(i - 1). Every
 * text change in any field notifies the TagEditorListener, if one is set. fillTagEditor and
 * updateCover load a session into the panel, and buildData reads it back, trimming values and
 * dropping blank ones.
 */
package pl.kl.tools.podcast.gui.editor.tag;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.gui.editor.DataBuilder;
import pl.kl.tools.podcast.gui.worker.TagPresetsWorker;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.parser.ChapterParseException;
import pl.kl.tools.podcast.mp3chapters.parser.IChapterParseResult;
import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.gui.panel.ImagePanel;
import pl.kl.tools.quicktools.gui.worker.WorkerListener;
import pl.kl.tools.quicktools.utils.FileUtilities;

/**
 * Edits the MP3's tags and shows its cover. Presets from the {@code tagpresets} folder fill the
 * fields they name.
 */
public class TagEditor extends JPanel implements DataBuilder {

    private static final Logger LOG = Logger.getLogger(TagEditor.class.getName());
    /**
     * KEYS and LABELS are parallel: index i gives both the property key and the label of one
     * field, so both arrays must keep the same length and order.
     */
    private static final String[] KEYS = { "title", "artist", "album", "year", "date", "publisher", "copyright", "url" };
    private static final String[] LABELS = { "Title", "Artist", "Album", "Year", "Date", "Publisher", "Copyright", "URL" };

    /**
     * Holds one field per entry of KEYS, which lets applyPreset, fillTagEditor and buildData call
     * fields.get(key) without a null check.
     */
    private Map<String, JTextField> fields = new LinkedHashMap<>();
    /**
     * The blank first item means "no preset". It is also the item fillTagEditor selects again.
     */
    private JComboBox<String> presetsCombo = new JComboBox<>(new String[] { "" });
    /**
     * Empty until the worker reports back, so the combo stays disabled and index arithmetic is
     * never reached before then.
     */
    private List<Properties> presets = new ArrayList<>();
    private ImagePanel coverPanel = new ImagePanel("No cover");
    private ImageData cover;
    private TagEditorListener tagEditorListener;

    public TagEditor() {
        super(new BorderLayout(20, 20));
        setBorder(GUIUtils.createEmptyBorder(20));
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.Y_AXIS));
        fieldsPanel.add(GUIUtils.createLabeledComponent("Preset", presetsCombo, false, 90));
        DocumentListener documentListener = createDocumentListener();
        for (int i = 0; i < KEYS.length; i++) {
            JTextField field = new JTextField();
            field.getDocument().addDocumentListener(documentListener);
            fields.put(KEYS[i], field);
            fieldsPanel.add(GUIUtils.createLabeledComponent(LABELS[i], field, false, 90));
        }
        JPanel north = new JPanel(new BorderLayout());
        north.add(fieldsPanel, BorderLayout.NORTH);
        add(north);
        coverPanel.setPreferredSize(new Dimension(320, 320));
        coverPanel.setBorder(BorderFactory.createTitledBorder("Cover"));
        add(coverPanel, BorderLayout.EAST);
        // Only the blank item exists at this point, so there is nothing to pick yet.
        presetsCombo.setEnabled(false);
        presetsCombo.addActionListener(e -> {
            int index = presetsCombo.getSelectedIndex();
            // Index 0 is the blank item and does nothing; index 2, for example, applies
            // presets.get(1).
            if (index > 0) {
                applyPreset(presets.get(index - 1));
            }
        });
        // Loading runs in the background; the editor works without presets until
        // createPresetsListener's done receives them.
        new TagPresetsWorker(createPresetsListener(), null).execute();
    }

    private WorkerListener<List<Properties>> createPresetsListener() {
        return new WorkerListener<List<Properties>>() {

            @Override
            public void done(List<Properties> result) {
                // The list is replaced before any item is added, so a selection made as soon as an
                // item appears already finds its preset.
                presets = result;
                for (Properties preset : result) {
                    presetsCombo.addItem(preset.getProperty("preset"));
                }
                // The title field's state stands for all fields, because enableGui switches them
                // together. Presets that arrive while the GUI is disabled therefore leave the
                // combo disabled.
                presetsCombo.setEnabled(fields.get("title").isEnabled() && !presets.isEmpty());
                LOG.info(result.size() + " tag presets loaded.");
            }

            @Override
            public void error(Exception e, String message) {
                // On failure the list stays as it was, empty on first load, so the combo remains
                // disabled.
                LOG.log(Level.WARNING, "Cannot load tag presets: " + message, e);
            }

            @Override
            public void processing(String chunk) {
                message(chunk);
            }

            @Override
            public void message(String message) {
                LOG.info(message);
            }
        };
    }

    private DocumentListener createDocumentListener() {
        return new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        };
    }

    /**
     * With no listener set, edits are simply not reported. Programmatic setText also lands here,
     * typically as a remove and then an insert, so one fillTagEditor can notify many times.
     */
    private void changed() {
        if (tagEditorListener != null) {
            tagEditorListener.tagChanged();
        }
    }

    /**
     * Only the fields the preset has a value for are changed.
     */
    private void applyPreset(Properties preset) {
        // Keys the preset lacks leave their fields as they are. A key present with an empty value
        // blanks its field. The "preset" name key is not in KEYS and is never written into a
        // field.
        for (String key : KEYS) {
            if (preset.containsKey(key)) {
                fields.get(key).setText(preset.getProperty(key));
            }
        }
    }

    public void setTagEditorListener(TagEditorListener tagEditorListener) {
        this.tagEditorListener = tagEditorListener;
    }

    /**
     * Null clears all fields.
     */
    public void fillTagEditor(Properties properties) {
        for (String key : KEYS) {
            // A key missing from the properties yields "", so text from the previous session does
            // not linger.
            fields.get(key).setText(properties == null ? "" : properties.getProperty(key, ""));
        }
        // Index 0 is ignored by the combo's listener, so resetting the selection here changes no
        // field.
        presetsCombo.setSelectedIndex(0);
    }

    /**
     * Null removes the cover.
     */
    public void updateCover(ImageData data) {
        // Stored so buildData can pass the same cover on; loadImage receives null too when the
        // cover is removed.
        cover = data;
        coverPanel.loadImage(data);
    }

    public void enableGui(boolean enable) {
        for (JTextField field : fields.values()) {
            field.setEnabled(enable);
        }
        // The combo comes on only when the fields do and at least one preset has loaded.
        presetsCombo.setEnabled(enable && !presets.isEmpty());
    }

    /**
     * @return the non-empty fields as properties, the cover and the chapters.
     * @throws ChapterParseException when two chapters start at the same time.
     */
    @Override
    public IChapterParseResult buildData(List<Chapter> chapters) throws ChapterParseException {
        // Each start time may occur once; if two chapters start at 90000, the second add returns
        // false and the exception names that time as formatted by timeFromTag.
        Set<Integer> starts = new HashSet<>();
        for (Chapter chapter : chapters) {
            if (!starts.add(chapter.getStartTime())) {
                throw new ChapterParseException(String.format("Two chapters start at %s.",
                        FileUtilities.timeFromTag(chapter.getStartTime(), true)));
            }
        }
        ChapterEntity entity = new ChapterEntity();
        for (String key : KEYS) {
            // Values are trimmed and blank ones are skipped, so " Episode 5 " is stored as
            // "Episode 5" and an empty field adds no key at all.
            String value = fields.get(key).getText().trim();
            if (!value.isEmpty()) {
                entity.getProperties().setProperty(key, value);
            }
        }
        entity.setCoverImageData(cover);
        // The list is copied, so later edits to the caller's list do not change the entity; the
        // Chapter objects themselves are shared.
        entity.setChapters(new ArrayList<>(chapters));
        return entity;
    }
}
