/*
 * Editor panel for one podcast file: it shows the MP3 and chapters source paths, a player whose
 * controls insert chapters at the current position, and tabs for MP3 information and the selected
 * chapter's image. It works on a chapter table that must be attached through setTable before
 * entityToGUI, reloadPreview or inserting a chapter, since those use the table and its
 * MetadataTableModel. entityToGUI fills every view from a ChapterEntity, while loudness checks run
 * through LoudnessChecker and report back via notify. Actions are made lazily and cached, so
 * buttons, menus and integrating components share one instance and its enabled state.
 */
package pl.kl.tools.podcast.gui.editor.file;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.gui.editor.AbstractEditor;
import pl.kl.tools.podcast.gui.editor.metadata.SubtitlesIntegrator;
import pl.kl.tools.podcast.gui.image.ImageDialog;
import pl.kl.tools.podcast.gui.info.InfoPanel;
import pl.kl.tools.podcast.gui.info.MeasureListener;
import pl.kl.tools.podcast.gui.processor.ImageSaver;
import pl.kl.tools.podcast.gui.processor.LoudnessChecker;
import pl.kl.tools.podcast.gui.table.MetadataTableModel;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.utils.LoudnessProfile;
import pl.kl.tools.podcast.player.gui.PlayerPanel;
import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.gui.panel.ImagePanel;
import pl.kl.tools.quicktools.utils.subtitle.SubtitleEntry;

public class FileEditor extends AbstractEditor implements MeasureListener, SubtitlesIntegrator {

    /**
     * When selected, a dialog asks for each new chapter's title; otherwise the chapter gets an
     * empty title.
     */
    private JCheckBox askForTitle;
    private JComboBox<LoudnessProfile> loudnessProfilesComboBox;
    private ImagePanel previewImage;
    /**
     * Tab 0 holds infoPanel and tab 1 holds previewImage; reloadPreview selects the image tab by
     * that index.
     */
    private JTabbedPane mp3Info;
    /**
     * Both source fields hold an absolute path or an empty string, and empty means no file, as
     * hasMp3File and hasChaptersFile test.
     */
    private JTextField mp3Source;
    private JTextField metadataSource;
    private PlayerPanel playerPanel;
    private InfoPanel infoPanel;
    private Action showImageAction;
    private Action saveImageAction;
    private Action insertMarkerAction;
    private Action insertMarkerLongAction;
    private Action measureLoudnessAction;
    private MetadataTableModel metadataTableModel;
    private JTable metadataTable;
    /**
     * Latest MP3 info text, coming from the loaded entity or from a loudness measurement;
     * getBackupInfo returns it.
     */
    private String backupInfo;
    /**
     * Taken from the loaded entity and may be null until getPodcastProperties creates an empty
     * set.
     */
    private Properties podcastProperties;

    public FileEditor(Collection<Action> actions) {
        super(new BorderLayout(20, 20));
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));


        // One row with two equal columns: the MP3 source on the left and the chapters source on
        // the right.
        JPanel sourceFieldPanel = new JPanel(new GridLayout(1, 2, 8, 0));
        mp3Source = new JTextField();
        // The field is display only and is filled by entityToGUI.
        mp3Source.setEnabled(false);
        JComponent mp3Panel = GUIUtils.createLabeledComponent("MP3 source file", mp3Source, true);
        // A maximum height of 48 stops the vertical BoxLayout from stretching the field rows.
        mp3Panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        // Added at BorderLayout.EAST, which places the loudness button to the right of the MP3
        // field.
        mp3Panel.add(new JButton(getMeasureLoudnessAction()), BorderLayout.EAST);
        sourceFieldPanel.add(mp3Panel);
        metadataSource = new JTextField();
        metadataSource.setEnabled(false);
        JComponent metadataPanel = GUIUtils.createLabeledComponent("Chapters source file", metadataSource, true);
        metadataPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        sourceFieldPanel.add(metadataPanel);


        panel.add(sourceFieldPanel);


        askForTitle = new JCheckBox(" Ask for the title", true);
        playerPanel = new PlayerPanel();
        playerPanel.setBorder(BorderFactory.createEmptyBorder(24, 4, 0, 0));
        playerPanel.addControl(playerPanel.createButton(getInsertMarkerAction()));
        playerPanel.addControl(askForTitle);
        // Each extra action becomes a player button after the marker button and checkbox, in
        // collection order; null adds none.
        if (actions != null) {
            for (Action action : actions) {
                playerPanel.addControl(playerPanel.createButton(action));
            }
        }
        panel.add(playerPanel);

        // The glue takes the spare height, which keeps the fields and the player at the top.
        panel.add(Box.createVerticalGlue());
        mp3Info = new JTabbedPane();
        add(panel);
        infoPanel = new InfoPanel();
        mp3Info.addTab("Mp3 Info", infoPanel);
        previewImage = new ImagePanel("No chapter selected");
        mp3Info.addTab("Image viewer", previewImage);

        add(mp3Info, BorderLayout.EAST);

        JPopupMenu imageMenu = new JPopupMenu();
        imageMenu.add(new JMenuItem(getSaveImageAction()));
        imageMenu.add(new JMenuItem(getShowImageAction()));
        previewImage.setComponentPopupMenu(imageMenu);
        // A double click opens the preview window, but only when an image is loaded.
        previewImage.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                if (previewImage.getImage() != null && e.getClickCount() == 2) {
                    showImage();
                }
            }
        });

        // A click on the editor's own area moves keyboard focus to the editor.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                FileEditor.this.requestFocus();
            }
        });

    }

    public void setTable(JTable table) {
        this.metadataTable = table;
        // The cast requires the table's model to be a MetadataTableModel; any other model fails
        // here with a ClassCastException.
        this.metadataTableModel = (MetadataTableModel) table.getModel();
    }

    private void showImage() {
        if (previewImage.getImage() != null) {
            // The window that contains the editor becomes the owner of the dialog.
            ImageDialog dialog = new ImageDialog((Frame) SwingUtilities.getWindowAncestor(FileEditor.this), "Preview window", previewImage.getImage());
            dialog.setVisible(true);
        }
    }

    /**
     * modelRow is a model index, not a view index.
     */
    public void reloadPreview(int modelRow) {
        // An index outside 0 to rowCount-1, such as -1 for no selection, or a chapter without
        // image data falls through to clear the preview; with 3 rows, modelRow 3 clears it.
        if (modelRow > -1 && modelRow < metadataTableModel.getRowCount()) {
            Chapter chapter = metadataTableModel.getData().get(modelRow);
            if (chapter.getImageData() != null) {
                // Switches to the Image viewer tab so the loaded image is visible.
                mp3Info.setSelectedIndex(1);
                previewImage.loadImage(chapter.getImageData());
                // enableGui(true) also refreshes Check LUFS from whether the MP3 file exists.
                enableGui(true);
                return;
            }
        }
        previewImage.clear();

    }

    public boolean hasImage() {
        return previewImage.getImage() != null;
    }

    public boolean hasMp3File() {
        // Tests only that a path is shown, not that the file exists; getSourceMp3File checks
        // existence.
        return !"".equals(mp3Source.getText());
    }

    public boolean hasChaptersFile() {
        return !"".equals(metadataSource.getText());
    }

    public void entityToGUI(ChapterEntity entity) {
        if (entity.getSourceMp3File() != null) {
            mp3Source.setText(entity.getSourceMp3File().getAbsolutePath());
        } else {
            mp3Source.setText("");
        }
        mp3Source.setToolTipText(mp3Source.getText());
        if (entity.getSourceMetadataFile() != null) {
            metadataSource.setText(entity.getSourceMetadataFile().getAbsolutePath());
        } else {
            metadataSource.setText("");
        }
        metadataSource.setToolTipText(metadataSource.getText());
        // Cancelling the edit rather than stopping it drops any value being typed instead of
        // writing it into the data that is about to be replaced.
        if (metadataTable.isEditing()) {
            metadataTable.getCellEditor().cancelCellEditing();
        }
        metadataTableModel.setData(entity.getChapters());
        // Stored as well as displayed, so getBackupInfo returns the same text.
        backupInfo = entity.getMp3Info();
        infoPanel.updateInfo(entity.getMp3Info());
        // The player gets the same chapter list as the table model.
        playerPanel.updateChapters(entity.getChapters());

        this.podcastProperties = entity.getProperties();


    }

    public PlayerPanel getPlayerPanel() {
        return playerPanel;
    }

    public Properties getPodcastProperties() {
        // Created on first use so callers get a non-null Properties; the next entityToGUI replaces
        // it, possibly with null again.
        if (podcastProperties == null) {
            podcastProperties = new Properties();
        }
        return podcastProperties;
    }

    @Override
    public void enableGui(boolean enable) {
        getInsertMarkerAction().setEnabled(enable);
        // Check LUFS stays off unless the MP3 path names an existing file, even when enabling.
        getMeasureLoudnessAction().setEnabled(enable && getSourceMp3File() != null);
        askForTitle.setEnabled(enable);
    }

    public Action getSaveImageAction() {
        if (saveImageAction == null) {
            saveImageAction = new AbstractAction("Save image to file...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (previewImage.getImage() != null) {
                        ImageSaver saver = new ImageSaver(FileEditor.this);
                        saver.save(previewImage.getImage());
                    }
                }
            };

        }
        return saveImageAction;
    }

    public Action getShowImageAction() {
        if (showImageAction == null) {
            showImageAction = new AbstractAction("Show preview window") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FileEditor.this.showImage();
                }
            };

        }
        return showImageAction;
    }

    private void insertMarker(Component parent) {
        // Without a parent component, the dialogs are shown relative to this editor.
        if (parent == null) {
            parent = FileEditor.this;
        }
        int timestamp = playerPanel.getCurrentPosition();
        // Only one chapter per timestamp is allowed: a position already in use shows a message and
        // adds nothing.
        if (!metadataTableModel.checkTimestampExists(timestamp)) {
            Chapter chapter = new Chapter();
            chapter.setStartTime(playerPanel.getCurrentPosition());
            String title = "";
            if (askForTitle.isSelected()) {
                title = JOptionPane.showInputDialog(parent, "Enter the chapter's title: ");
                // Cancelling the title dialog returns null and aborts the insert; an empty title
                // that is entered still adds a chapter.
                if (title == null) {
                    return;
                }
            }
            LOG.info("New chapter " + title + " added.");
            chapter.setTitle(title);
            // Row count before adding, which is the index an appended chapter takes.
            int oldLast = metadataTableModel.getData().size();
            int lastIndex = metadataTableModel.addChapter(chapter);
            // When addChapter reports -1, the new chapter is taken to be at the old end; with 3
            // chapters, lastIndex becomes 3.
            if (lastIndex == -1) {
                lastIndex = oldLast;
            }
            // The model index is converted to a view index so the right row is selected when the
            // table is sorted or filtered.
            int tableIndex = metadataTable.convertRowIndexToView(lastIndex);
            metadataTable.setRowSelectionInterval(tableIndex, tableIndex);
        } else {
            JOptionPane.showMessageDialog(parent, "Chapter at this point already exists!");
        }
    }

    public Action getInsertMarkerLongAction() {
        if (insertMarkerLongAction == null) {
            insertMarkerLongAction = new AbstractAction("Insert chapter at this point...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The parent for dialogs is read from this action's own CREATE_CHAPTER value,
                    // which integrating code may set; when it is absent the value is null and the
                    // editor is used.
                    Component parent = (Component) insertMarkerLongAction.getValue("CREATE_CHAPTER");
                    insertMarker(parent);
                }
            };
            // SUBTITLE_KEY tags the action with CREATE_CHAPTER, and getActionsToIntegrate hands
            // this action to other components.
            insertMarkerLongAction.putValue("SUBTITLE_KEY", "CREATE_CHAPTER");
        }
        return insertMarkerLongAction;
    }

    public Action getInsertMarkerAction() {
        if (insertMarkerAction == null) {
            // Icon-only button; its text shows as a tooltip through SHORT_DESCRIPTION.
            insertMarkerAction = new AbstractAction("", PlayerPanel.MARKER_ICON) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    insertMarker(null);
                }
            };
            insertMarkerAction.putValue(AbstractAction.SHORT_DESCRIPTION, "Insert chapter");
        }
        return insertMarkerAction;
    }

    public long getMp3Length() {
        long value = playerPanel.getMp3LengthInMillis();
        // A negative length is reported as Long.MAX_VALUE, so a check like time <= getMp3Length()
        // lets any time through.
        if (value < 0) {
            value = Long.MAX_VALUE;
        }
        return value;
    }

    /**
     * Receives progress text from LoudnessChecker; finish=true turns Check LUFS back on, which the
     * action switched off when it started.
     */
    @Override
    public void notify(String mp3Info, boolean finish) {
        backupInfo = mp3Info;
        infoPanel.updateInfo(mp3Info);
        if (finish) {
            getMeasureLoudnessAction().setEnabled(true);
        }
    }

    @Override
    public String getBackupInfo() {
        return backupInfo;
    }

    public File getSourceMp3File() {
        File file = null;
        // Returns null when no path is shown or when the file does not exist on disk.
        if (!"".equals(mp3Source.getText())) {
            file = new File(mp3Source.getText());
            if (!file.exists()) {
                file = null;
            }
        }
        return file;
    }

    public Action getMeasureLoudnessAction() {
        if (measureLoudnessAction == null) {
            measureLoudnessAction = new AbstractAction("Check LUFS") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (getSourceMp3File() != null) {
                        // Disabled while measuring so a second check cannot start; notify with
                        // finish=true turns it back on.
                        measureLoudnessAction.setEnabled(false);
                        LoudnessChecker checker = new LoudnessChecker();
                        // Results arrive through notify, because this editor is passed as the
                        // listener.
                        checker.checkLoudness(getSourceMp3File(), FileEditor.this);

                    }
                }
            };

        }
        return measureLoudnessAction;
    }

    @Override
    public void subtitleSelected(SubtitleEntry subtitleEntity) {
        if (subtitleEntity != null) {
            Long position = subtitleEntity.getStartTime();
            // Seeks only if the subtitle starts within the MP3: with a 60000 ms length, a start at
            // 75000 is ignored, and a negative length ignores any start that is not negative.
            if (getPlayerPanel().getMp3LengthInMillis() >= position) {
                getPlayerPanel().setCurrentPosition(position.intValue());
            }
        }
    }

    /**
     * Returns list of actions that can be integrated with other components.
     *
     * @return Actions for integrating.
     */
    @Override
    public List<Action> getActionsToIntegrate() {
        // Each call returns a one-element list that holds the same cached action.
        return Collections.singletonList(getInsertMarkerLongAction());
    }
}
