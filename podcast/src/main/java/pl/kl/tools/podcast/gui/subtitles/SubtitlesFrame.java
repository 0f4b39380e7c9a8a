/*
 * Holds one subtitles file at a time. openSubtitles parses the file, and updateSubtitles loads the
 * cues into the table model, then sets the title and enables or disables the reload and save
 * actions. The model gets its own list, but the cue objects are shared, so text edits change them
 * in place, and saving writes the model's cues back out as srt lines. Integrators registered
 * through integrate are called on every settled selection change, and their actions fill the popup
 * menu. Closing only hides the window, so its state remains for the next time it is shown.
 */
package pl.kl.tools.podcast.gui.subtitles;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;

import pl.kl.tools.podcast.data.SubtitleEntity;
import pl.kl.tools.podcast.gui.editor.metadata.SubtitlesIntegrator;
import pl.kl.tools.podcast.video.SubtitlesUtils;
import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.gui.table.QuickTableModel;
import pl.kl.tools.quicktools.utils.FileUtilities;
import pl.kl.tools.quicktools.utils.RecentFileManager;

/**
 * Window with the subtitles of a .srt file: start, end and the editable text of each cue.
 * Selecting a cue tells every integrator; the integrators' actions make the popup menu.
 */
public class SubtitlesFrame extends JFrame {

    private static final Logger LOG = Logger.getLogger(SubtitlesFrame.class.getName());
    private static final String TITLE = "Subtitles";
    /** An integrated action with this value gets the frame put under the key the value names. */
    public static final String SUBTITLE_KEY = "SUBTITLE_KEY";

    /**
     * Kept in registration order; selection changes reach the integrators in that order.
     */
    private final List<SubtitlesIntegrator> integrators = new ArrayList<>();
    private final JPopupMenu popupMenu = new JPopupMenu();
    private final SubtitlesTableModel tableModel = new SubtitlesTableModel();
    private final JTable table;
    private final Frame parent;
    /**
     * The file that reload and save act on; it is null when nothing is loaded, and the actions are
     * then disabled.
     */
    private File subtitlesFile;
    private Action reloadSubtitlesAction, saveSubtitlesAction, saveSubtitlesToFileAction;

    public SubtitlesFrame(Frame parent) {
        super(TITLE);
        this.parent = parent;
        setIconImages(parent.getIconImages());
        setBounds(0, 0, 700, 500);
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        table = new JTable(tableModel) {
            @Override
            public Point getPopupLocation(MouseEvent event) {
                // Asked with the click that opens the popup: its row is selected first, so the
                // popup's actions work on that cue.
                int row = event == null ? -1 : rowAtPoint(event.getPoint());
                if (row >= 0) {
                    setRowSelectionInterval(row, row);
                }
                return super.getPopupLocation(event);
            }
        };
        // Single selection means getSelectedSubtitle always names at most one cue.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Commits a running edit when the table loses focus, for example when a button is clicked.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        GUIUtils.resizeColumns(table, new Point(0, 120), new Point(1, 120));
        table.getSelectionModel().addListSelectionListener(e -> {
            // Only the final event of a selection change is forwarded; a cleared selection passes
            // null to every integrator.
            if (!e.getValueIsAdjusting()) {
                SubtitleEntity selected = getSelectedSubtitle();
                for (SubtitlesIntegrator integrator : integrators) {
                    integrator.subtitleSelected(selected);
                }
            }
        });
        table.setComponentPopupMenu(popupMenu);

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(new JButton(getReloadSubtitlesAction()));
        buttonsPanel.add(new JButton(getSaveSubtitlesAction()));
        buttonsPanel.add(new JButton(getSaveSubtitlesToFileAction()));
        add(new JScrollPane(table));
        add(buttonsPanel, BorderLayout.SOUTH);
        // Starts empty, with all three file actions disabled.
        updateSubtitles(null, null);
    }

    /**
     * Reads and shows the file; a file that cannot be read is reported and leaves the window empty.
     *
     * @param show also brings the window up
     */
    public void openSubtitles(File file, boolean show) {
        try {
            // Reload comes through here with the current file. If the read fails, the window is
            // emptied instead of showing stale cues.
            updateSubtitles(file, SubtitlesUtils.parseFile(FileUtilities.readTextFile(file)));
            LOG.info("Subtitles file " + file.getAbsolutePath() + " opened.");
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Cannot read subtitles file " + file, e);
            updateSubtitles(null, null);
            // The error dialog belongs to this window while it is shown; otherwise it belongs to
            // the parent frame.
            JOptionPane.showMessageDialog(isVisible() ? this : parent,
                    String.format("Cannot read subtitles file %s: %s", file, e.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (show) {
            setVisible(true);
            toFront();
        }
    }

    /**
     * Shows the subtitles of the file; nulls clear the window.
     */
    public void updateSubtitles(File file, List<SubtitleEntity> subtitles) {
        subtitlesFile = file;
        // The model always gets a new list, so later changes to the caller's list do not reach the
        // table.
        tableModel.setData(subtitles == null ? new ArrayList<>() : new ArrayList<>(subtitles));
        setTitle(file == null ? TITLE : TITLE + " - " + file.getName());
        // All three actions need a loaded file. Save to file is disabled too, even though it asks
        // for its own target.
        getReloadSubtitlesAction().setEnabled(file != null);
        getSaveSubtitlesAction().setEnabled(file != null);
        getSaveSubtitlesToFileAction().setEnabled(file != null);
    }

    /**
     * Selecting a cue calls the integrator; its actions join the popup menu.
     */
    public void integrate(SubtitlesIntegrator integrator) {
        integrators.add(integrator);
        List<Action> actions = integrator.getActionsToIntegrate();
        if (actions != null) {
            for (Action action : actions) {
                // Example: an action whose SUBTITLE_KEY value is "frame" gets this window stored
                // under "frame", so it can reach the window when it runs.
                Object key = action.getValue(SUBTITLE_KEY);
                if (key != null) {
                    action.putValue(key.toString(), this);
                }
                // Actions are appended to the popup in the order integrate is called.
                popupMenu.add(action);
            }
        }
    }

    public Action getReloadSubtitlesAction() {
        if (reloadSubtitlesAction == null) {
            reloadSubtitlesAction = new AbstractAction("Reload subtitles") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Reads the file from disk again, so unsaved edits in the table are discarded.
                    openSubtitles(subtitlesFile, false);
                }
            };
        }
        return reloadSubtitlesAction;
    }

    public Action getSaveSubtitlesAction() {
        if (saveSubtitlesAction == null) {
            saveSubtitlesAction = new AbstractAction("Save subtitles") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    saveSubtitles(subtitlesFile);
                }
            };
        }
        return saveSubtitlesAction;
    }

    public Action getSaveSubtitlesToFileAction() {
        if (saveSubtitlesToFileAction == null) {
            saveSubtitlesToFileAction = new AbstractAction("Save subtitles to file...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JFileChooser fc = GUIUtils.createFileChooser(RecentFileManager.getInstance().getLastFile(),
                            new FileNameExtensionFilter("Subtitles files", "srt"), false, ".srt");
                    fc.setDialogTitle("Save subtitles to file...");
                    if (fc.showSaveDialog(SubtitlesFrame.this) == JFileChooser.APPROVE_OPTION) {
                        // Remembered as the last file before the save runs, even if the save then
                        // fails.
                        RecentFileManager.getInstance().setLastFile(fc.getSelectedFile().getAbsolutePath());
                        saveSubtitles(fc.getSelectedFile());
                    }
                }
            };
        }
        return saveSubtitlesToFileAction;
    }

    /**
     * Writes the cues, with a cell still being edited, into the file, which becomes the window's file.
     */
    private void saveSubtitles(File file) {
        if (table.isEditing()) {
            // Stopping the editor commits its value through setValueAt, so the text being typed is
            // saved as well.
            table.getCellEditor().stopCellEditing();
        }
        try {
            FileUtilities.writeTextFile(file, SubtitlesUtils.subtitlesToLines(tableModel.getData()));
            // On failure the window keeps its previous file and title.
            subtitlesFile = file;
            setTitle(TITLE + " - " + file.getName());
            LOG.info("Subtitles saved to " + file.getAbsolutePath());
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Cannot save subtitles file " + file, e);
            JOptionPane.showMessageDialog(this, "Cannot save subtitles file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private SubtitleEntity getSelectedSubtitle() {
        int row = table.getSelectedRow();
        // No row sorter is set, so a view row is the same index in the model's list.
        return row < 0 ? null : tableModel.getData().get(row);
    }

    /**
     * Start and end as srt timestamps, and the text with its lines joined by spaces. Only an edit
     * that changes the text is stored, as one line.
     */
    private static class SubtitlesTableModel extends QuickTableModel<SubtitleEntity> {

        SubtitlesTableModel() {
            super(new String[] { "Start", "End", "Text" });
        }

        @Override
        protected Object getValueAt(SubtitleEntity subtitle, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return SubtitlesUtils.positionToTimestamp(subtitle.getStartPosition());
                case 1:
                    return SubtitlesUtils.positionToTimestamp(subtitle.getEndPosition());
                default:
                    // Example: the content "Hello\nworld\n" is shown as "Hello world".
                    return subtitle.getContent().strip().replace('\n', ' ');
            }
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            SubtitleEntity subtitle = getData().get(rowIndex);
            // The value is compared with the displayed form, so committing an unchanged cell keeps
            // the stored line breaks. Example: editing it to " Hi there " stores "Hi there\n".
            if (columnIndex == 2 && !getValueAt(subtitle, columnIndex).equals(value)) {
                subtitle.setContent(value.toString().strip() + "\n");
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the text column can be edited; the timestamps are read-only.
            return columnIndex == 2;
        }
    }
}
