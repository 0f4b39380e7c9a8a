/*
 * Builds the application's main window: a tabbed frame with the file and player panel plus chapter
 * table on its first tab, the tag editor on its second, and a menu bar whose actions open, import,
 * save, normalize, transcribe and render MP3 files. One lazily created ChapterEntity holds the
 * session state. Background workers for MP3, chapter-file and WAV input write their results into
 * it and then push it to the editors through entityToGUI. The actions are built lazily by their
 * getters and cached, and enableGui switches them on or off depending on whether an MP3 source is
 * loaded. Files reach the same open methods through file choosers, the recent-files menu, drag and
 * drop and the constructor argument.
 */
package pl.kl.tools.podcast.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.gui.about.AboutDialog;
import pl.kl.tools.podcast.gui.editor.file.FileEditor;
import pl.kl.tools.podcast.gui.editor.metadata.MetadataEditor;
import pl.kl.tools.podcast.gui.editor.metadata.SubtitlesIntegrator;
import pl.kl.tools.podcast.gui.editor.tag.TagEditor;
import pl.kl.tools.podcast.gui.lufs.LoudnessDialog;
import pl.kl.tools.podcast.gui.processor.Mp3Saver;
import pl.kl.tools.podcast.gui.processor.UpdateChecker;
import pl.kl.tools.podcast.gui.subtitles.SubtitlesDialog;
import pl.kl.tools.podcast.gui.subtitles.SubtitlesFrame;
import pl.kl.tools.podcast.gui.subtitles.TranscriptionListener;
import pl.kl.tools.podcast.gui.utils.BuildInfo;
import pl.kl.tools.podcast.gui.utils.TranscriptionUtils;
import pl.kl.tools.podcast.gui.utils.UpdateUtils;
import pl.kl.tools.podcast.gui.utils.VideoConfig;
import pl.kl.tools.podcast.gui.utils.VideoConfigUtils;
import pl.kl.tools.podcast.gui.utils.VideoPreset;
import pl.kl.tools.podcast.gui.utils.drop.CCTransferHandler;
import pl.kl.tools.podcast.gui.utils.drop.DropFileListener;
import pl.kl.tools.podcast.gui.utils.drop.DropType;
import pl.kl.tools.podcast.gui.worker.MetadataReadWorker;
import pl.kl.tools.podcast.gui.worker.Mp3ReadWorker;
import pl.kl.tools.podcast.gui.worker.WaveFileReadWorker;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.parser.ChapterParseException;
import pl.kl.tools.podcast.mp3chapters.parser.IChapterParseResult;
import pl.kl.tools.podcast.mp3chapters.utils.NormalizationOptions;
import pl.kl.tools.podcast.video.VideoDialog;
import pl.kl.tools.podcast.video.VideoParameters;
import pl.kl.tools.podcast.video.VideoUtils;
import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.gui.worker.AbstractGuiFrame;
import pl.kl.tools.quicktools.gui.worker.GuiListener;
import pl.kl.tools.quicktools.utils.FileUtilities;
import pl.kl.tools.quicktools.utils.RecentFileListener;
import pl.kl.tools.quicktools.utils.RecentFileManager;
import pl.kl.tools.quicktools.utils.subtitle.SubtitleEntry;

/**
 * Main frame.
 *
 */
public class ChapterCreatorFrame extends AbstractGuiFrame {

    private static final Logger LOG = Logger.getLogger(ChapterCreatorFrame.class.getName());
    /**
     * Loaded once from a classpath resource beside this class; it is the only visual of the
     * show-subtitles action, which sits in the file panel rather than in the menu.
     */
    public static final ImageIcon SUBTITLES_ICON = new ImageIcon(ChapterCreatorFrame.class.getResource("res/sub.png"));
    
    /**
     * Each of these stays null until its getter first builds it; the getter then caches the
     * instance, so menu items, key bindings and enableGui all share one Action and its enabled
     * state.
     */
    private Action newSessionAction, openMp3Action, openMetadataAction, openSubtitlesAction, saveMp3Action, saveAndNormalizeMp3Action,
            exitAction, aboutAction, homepageAction, checkUpdateAction, showSubtitlesFrameAction, transcriptionAction, importChaptersFromMp3Action, alwaysOnTopAction;
    /**
     * Session state shared by the open, import, clear and save paths; always read through
     * getEntity so it exists before the first file is loaded.
     */
    private ChapterEntity entity;
    private JTabbedPane tabs;
    private MetadataEditor metadataEditor;
    private TagEditor tagEditor;
    private FileEditor fileEditor;
    private JMenu recentFileMenu;
    private JMenuBar menuBar;
    private boolean showNormalization = false;
    private SubtitlesFrame subtitlesFrame;
    /**
     * Filled on the first getPresetActions call from the video configuration file; it stays an
     * empty list, not null, when that file can't be read.
     */
    private List<Action> presetActions;
    /**
     * Zero marks "not yet computed"; see getTopValue.
     */
    private int topValue;
    /**
     * Kept so the always-on-top action can set the check mark again after toggling the window.
     */
    private JMenuItem alwaysOnTopItem;

    /**
     * The build order matters: the files panel must exist before the metadata editor, which
     * receives it, and both must exist before createMenu, which reads their actions and builds the
     * subtitles frame that integrates them. A null, missing or non-.mp3 fileToOpen leaves the
     * frame empty.
     */
    public ChapterCreatorFrame(File fileToOpen) {
        super("ChaptersCreator 4.1 (build 1891)");
        // Runs before the menu is built; createMenu and enableGui later ask isWhisperAvailable
        // whether to offer and enable transcription.
        TranscriptionUtils.checkWhisper();
        RecentFileManager instance = RecentFileManager.getInstance();
        // The setting is stored as text with "false" as default; Boolean.valueOf yields true only
        // for "true", ignoring case, so any other stored value leaves the window normal.
        setAlwaysOnTop(Boolean.valueOf(instance.getValue("always.on.top", "false")));
        ImageIcon icon = new ImageIcon(ChapterCreatorFrame.class.getResource("res/toc.png"));
        setIconImage(icon.getImage());
        // The 1024x768 bounds are set first so that setLocationRelativeTo(null) centres a window
        // of that size on the screen.
        setBounds(0, 0, 1024, 768);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        tabs = new JTabbedPane();
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(GUIUtils.createEmptyBorder());
        mainPanel.add(createFilesPanel(), BorderLayout.NORTH);
        mainPanel.add(createMetadataEditor());
        tabs.addTab("Common", mainPanel);
        tabs.addTab("Tag editor", createTagEditor());
        add(tabs);
        menuBar = createMenu();
        // The menu bar is added as a NORTH component rather than through setJMenuBar; getTopValue
        // adds its height to the frame insets for that reason.
        add(menuBar, BorderLayout.NORTH);
        // Links the tag editor as the metadata editor's data builder; both fields are assigned
        // only by the calls above, so this must come after them.
        metadataEditor.setDataBuilder(tagEditor);
        // Drops anywhere on the frame are routed to the listener from createDropFileListener.
        setTransferHandler(new CCTransferHandler(createDropFileListener()));
        // No MP3 is loaded yet, so only the open, exit and metadata controls end up enabled.
        enableGui(true);
        LOG.info("Main window successfully created...");
        // recentFileMenu is created inside createMenu, so this must follow it; the listener then
        // rebuilds the menu on each later change of the list.
        rebuildRecentMenu(instance.getLastFiles());
        instance.addListener(createRecentListener());
        // Only names ending in .mp3, compared in lower case, are opened at start-up; other files
        // passed in are ignored.
        if (fileToOpen != null && fileToOpen.exists() && fileToOpen.getName().toLowerCase().endsWith(".mp3")) {
            openMp3File(fileToOpen, false);
        }
    }

    /**
     * Bridges the recent-file store to the menu: every list change triggers a full rebuild.
     */
    private RecentFileListener createRecentListener() {
        return new RecentFileListener() {
            @Override
            public void recentChanged(List<File> list) {
                rebuildRecentMenu(list);
            }
        };
    }

    /**
     * Rebuilds the menu from scratch each time. Each item picks a reader by the lowercased
     * extension when clicked: .mp3 opens as a new session, .wav reads chapters through the WAV
     * worker, and any other name goes to the chapter-file reader.
     */
    private void rebuildRecentMenu(List<File> list) {
        recentFileMenu.removeAll();
        for (File file : list) {
            AbstractAction action = new AbstractAction(file.getName()) {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // Checked at click time, not when the menu is built, because the file may have
                    // been moved or deleted in between.
                    if (file.exists() && file.isFile()) {
                        if (file.getName().toLowerCase().endsWith(".mp3")) {
                            openMp3File(file, false);
                        } else if (file.getName().toLowerCase().endsWith(".wav")) {
                            openWavFile(file);
                        } else {
                            openChapterFile(file);
                        }
                    } else {
                        JOptionPane.showMessageDialog(ChapterCreatorFrame.this, String.format("File %s does not exists!", file.getAbsolutePath()), "Open error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };
            // The tooltip shows the full path since the label is only the file name, which can
            // repeat across folders.
            action.putValue(Action.SHORT_DESCRIPTION, file.getAbsolutePath());
            JMenuItem menuItem = new JMenuItem(action);
            recentFileMenu.add(menuItem);
        }
        // An empty list leaves the menu disabled, matching its initial state from createMenu.
        recentFileMenu.setEnabled(list.size() > 0);
    }

    /**
     * The returned listener maps the drop point into the metadata editor's coordinates and sends
     * each dropped file type to its matching open or update method.
     */
    private DropFileListener createDropFileListener() {
        return new DropFileListener() {
            @Override
            public void coordinates(Point location) {
                // Converts the drop point from the frame's coordinates to the metadata editor's.
                Point tablePoint = SwingUtilities.convertPoint(ChapterCreatorFrame.this, location, metadataEditor);
                metadataEditor.dropCoordinates(tablePoint);
            }

            @Override
            public void dropFiles(Map<DropType, File> filesMap) {
                // Only single-file drops are handled; a map with zero or several entries is
                // ignored without any message.
                if (filesMap.size() == 1) {
                    try {
                        DropType type = filesMap.keySet().iterator().next();
                        File file = filesMap.get(type);
                        switch (type) {
                            case MP3:
                                if (file.exists()) {
                                    boolean openAsNew = true;
                                    // The import question appears only when an MP3 is already
                                    // loaded and the "dnd.import.enable" setting reads "true"; in
                                    // every other case the drop opens the file as a new session.
                                    if (getEntity().getSourceMp3File() != null && Boolean.valueOf(RecentFileManager.getInstance().getValue("dnd.import.enable", "false"))) {
                                        int answer = JOptionPane.showConfirmDialog(ChapterCreatorFrame.this, String.format("Mp3 file is already opened. Do you want to import data from:\n%s", file.getAbsolutePath()), "Import data from mp3 file", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                        // Only an explicit No opens as new; Yes and closing the
                                        // dialog (CLOSED_OPTION) both import chapters and metadata
                                        // into the current session.
                                        openAsNew = answer == JOptionPane.NO_OPTION;
                                    }
                                    LOG.info(String.format("Dropped audio file for %s: %s", openAsNew ? "open" : "import", file.getAbsolutePath()));
                                    // The second argument is the negation, so true here means
                                    // import only.
                                    openMp3File(file, !openAsNew);
                                }
                                break;
                            case CHAPTER:
                                if (file.exists()) {
                                    LOG.info("Dropped chapters file: " + file.getAbsolutePath());
                                    openChapterFile(file);
                                }
                                break;
                            case GRAPHICS:
                                // The image is read before the target is chosen; an IOException
                                // from this read lands in the catch below and is only logged.
                                ImageData imageBlob = FileUtilities.readImage(file.getAbsolutePath());
                                // On the Common tab with at least one chapter, the image goes to
                                // the chapter table; on the Tag editor tab or with an empty table
                                // it becomes the cover instead.
                                if (tabs.getSelectedIndex() == 0 && !metadataEditor.getChaptersData().isEmpty()) {
                                    LOG.info("Dropped graphics file on chapters' table: " + file.getAbsolutePath());
                                    metadataEditor.dropImage(imageBlob);
                                } else {
                                    // The cover is updated only when the source MP3 exists on
                                    // disk. Example: dropping a picture on the Common tab with an
                                    // empty chapter table and a loaded MP3 sets the cover and
                                    // switches to tab 1, so the user sees the result.
                                    if (getEntity().getSourceMp3File() != null && getEntity().getSourceMp3File().exists()) {
                                        LOG.info("Dropped graphics file on tag's editor: " + file.getAbsolutePath());
                                        tagEditor.updateCover(imageBlob);
                                        if (tabs.getSelectedIndex() == 0) {
                                            tabs.setSelectedIndex(1);
                                        }
                                    } else {
                                        LOG.info("Dropping on tag's editor cancelled, editor is disabled.");
                                    }
                                }
                                break;
                            // WAV and subtitle drops skip the existence check made for MP3 and
                            // chapter files.
                            case WAV:
                                openWavFile(file);
                                break;
                            case SUBTITLE:
                                openSubtitlesFile(file);
                                break;
                        }
                    } catch (IOException ex) {
                        LOG.log(Level.SEVERE, "Drag'n'drop problem", ex);
                    }
                }
            }

        };
    }

    /**
     * Creates the tag editor and stores it in its field before returning it to the tab pane.
     */
    private Component createTagEditor() {
        tagEditor = new TagEditor();
        // Edits in the tag editor refresh the metadata editor's text previews; the lambda reads
        // metadataEditor only when called, so it can be registered before that editor is created.
        tagEditor.setTagEditorListener(() -> metadataEditor.updateTextPreviews());
        return tagEditor;
    }

    private JComponent createFilesPanel() {
        // The file panel receives the show-subtitles action as its one extra action, which is why
        // that action is created this early.
        fileEditor = new FileEditor(Collections.singletonList(getShowSubtitlesFrameAction()));
        return fileEditor;
    }

    private JComponent createMetadataEditor() {
        metadataEditor = new MetadataEditor(new BorderLayout());
        // The metadata editor keeps a reference to the file panel, so createFilesPanel must run
        // first.
        metadataEditor.setFileEditor(fileEditor);
        return metadataEditor;
    }

    private JMenuBar createMenu() {
        JMenuBar bar = new JMenuBar();
        KeyStroke saveMetadataKeyStroke = GUIUtils.installAction(bar, metadataEditor.getSaveMetadataAction(), KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK, "SAVE_METADATA_FILE");
        KeyStroke openMetadataKeyStroke = GUIUtils.installAction(bar, getOpenMetadataAction(), KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK, "OPEN_METADATA_FILE");
        // Adding two distinct mask bits equals OR-ing them, giving Ctrl+Shift+S.
        KeyStroke saveMp3KeyStroke = GUIUtils.installAction(bar, getSaveMp3Action(), KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK, "SAVE_MP3_FILE");
        KeyStroke openMp3KeyStroke = GUIUtils.installAction(bar, getOpenMp3Action(), KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK, "OPEN_MP3_FILE");
        KeyStroke importChaptersKeyStroke = GUIUtils.installAction(bar, getImportChaptersFromMp3Action(), KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK, "IMPORT_CHAPTERS_FROM_MP3");
        KeyStroke prevChapter = GUIUtils.installAction(bar, fileEditor.getPlayerPanel().getPreviousAction(), KeyEvent.VK_F5, 0, "PLAY_PREV");
        KeyStroke skipBackward = GUIUtils.installAction(bar, fileEditor.getPlayerPanel().getSkipBackwardAction(), KeyEvent.VK_F6, 0, "SKIP_BACKWARD");
        KeyStroke playPause = GUIUtils.installAction(bar, fileEditor.getPlayerPanel().getPlayPauseAction(), KeyEvent.VK_F7, 0, "PLAY_PAUSE");
        KeyStroke skipForward = GUIUtils.installAction(bar, fileEditor.getPlayerPanel().getSkipForwardAction(), KeyEvent.VK_F8, 0, "SKIP_FORWARD");
        KeyStroke nextChapter = GUIUtils.installAction(bar, fileEditor.getPlayerPanel().getNextAction(), KeyEvent.VK_F9, 0, "PLAY_NEXT");
        KeyStroke insertChapter = GUIUtils.installAction(bar, fileEditor.getInsertMarkerAction(), KeyEvent.VK_F10, 0, "INSERT_CHAPTER");
        KeyStroke helpKeyStroke = GUIUtils.installAction(bar, getAboutAction(), KeyEvent.VK_F1, 0, "ABOUT_DIALOG");
        // Each player and marker tooltip gets its key appended, since these actions appear only as
        // buttons.
        updateShortDescription(fileEditor.getPlayerPanel().getPreviousAction(), prevChapter);
        updateShortDescription(fileEditor.getPlayerPanel().getSkipBackwardAction(), skipBackward);
        updateShortDescription(fileEditor.getPlayerPanel().getPlayPauseAction(), playPause);
        updateShortDescription(fileEditor.getPlayerPanel().getSkipForwardAction(), skipForward);
        updateShortDescription(fileEditor.getPlayerPanel().getNextAction(), nextChapter);
        updateShortDescription(fileEditor.getInsertMarkerAction(), insertChapter);
        recentFileMenu = new JMenu("Recent files");
        recentFileMenu.setEnabled(false);
        JMenu fileMenu = new JMenu("File");
        bar.add(fileMenu);
        fileMenu.add(new JMenuItem(getNewSessionAction()));
        fileMenu.addSeparator();
        fileMenu.add(GUIUtils.buildMenu(getOpenMp3Action(), openMp3KeyStroke));
        fileMenu.add(GUIUtils.buildMenu(getSaveMp3Action(), saveMp3KeyStroke));
        // The normalize item is shown only if the ffmpeg file resolved by VideoUtils exists; the
        // action itself is still created and toggled by enableGui either way.
        if (VideoUtils.checkFFMPEGFile().exists()) {
            fileMenu.add(new JMenuItem(getSaveAndNormalizeMp3Action()));
        }
        fileMenu.addSeparator();
        fileMenu.add(GUIUtils.buildMenu(getOpenMetadataAction(), openMetadataKeyStroke));
        fileMenu.add(GUIUtils.buildMenu(metadataEditor.getSaveMetadataAction(), saveMetadataKeyStroke));
        fileMenu.add(GUIUtils.buildMenu(getImportChaptersFromMp3Action(), importChaptersKeyStroke));
        fileMenu.addSeparator();
        if (TranscriptionUtils.isWhisperAvailable()) {
            fileMenu.add(new JMenuItem(getTranscriptionAction()));
            fileMenu.addSeparator();
        }
        // The reload and save subtitle actions come from the subtitles frame, so this is where
        // getSubtitlesFrame first builds and wires it.
        fileMenu.add(new JMenuItem(getOpenSubtitlesAction()));
        fileMenu.add(new JMenuItem(getSubtitlesFrame().getReloadSubtitlesAction()));
        fileMenu.add(new JMenuItem(getSubtitlesFrame().getSaveSubtitlesAction()));
        fileMenu.add(new JMenuItem(getSubtitlesFrame().getSaveSubtitlesToFileAction()));
        fileMenu.addSeparator();
        // When storing is not supported, the recent menu is still built and rebuilt but never
        // placed in the File menu.
        if (RecentFileManager.getInstance().storeSupported()) {
            fileMenu.add(recentFileMenu);
            fileMenu.addSeparator();
        }
        // Video presets need ffmpeg too; each configured preset becomes one item of the submenu.
        if (VideoUtils.checkFFMPEGFile().exists()) {
            JMenu videoMenu = new JMenu("Create video from MP3 file");
            for (Action action : getPresetActions()) {
                videoMenu.add(new JMenuItem(action));
            }
            fileMenu.add(videoMenu);
            fileMenu.addSeparator();
        }
        fileMenu.add(new JMenuItem(getExitAction()));
        JMenu helpMenu = new JMenu("Help");
        alwaysOnTopItem = new JCheckBoxMenuItem(getAlwaysOnTopAction());
        // Starts from the window state already set from the stored setting in the constructor.
        alwaysOnTopItem.setSelected(isAlwaysOnTop());
        helpMenu.add(new JMenuItem(getHomepageAction()));
        helpMenu.add(new JMenuItem(getCheckUpdateAction()));
        helpMenu.addSeparator();
        helpMenu.add(alwaysOnTopItem);
        helpMenu.addSeparator();
        helpMenu.add(GUIUtils.buildMenu(getAboutAction(), helpKeyStroke));
        bar.add(helpMenu);
        return bar;
    }

    /**
     * Appends the accelerator text in parentheses to the existing tooltip. Actions without a
     * tooltip are left unchanged, and each call appends again, so one call per action keeps the
     * text right.
     */
    private void updateShortDescription(Action action, KeyStroke keyStroke) {
        String shortDescription = (String) action.getValue(Action.SHORT_DESCRIPTION);
        if (shortDescription != null) {
            shortDescription += (" (" + GUIUtils.getAccelerator(keyStroke) + ")");
            action.putValue(Action.SHORT_DESCRIPTION, shortDescription);
        }
    }

    public Action getOpenMp3Action() {
        if (openMp3Action == null) {
            openMp3Action = new AbstractAction("Open MP3 file...") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // The chooser starts at the last file recorded by RecentFileManager.
                    JFileChooser fc = new JFileChooser(RecentFileManager.getInstance().getLastFile());
                    fc.setDialogTitle("Open mp3 file...");
                    fc.setFileFilter(new FileNameExtensionFilter("Mp3 files", "mp3"));
                    // Only the MP3 filter is offered; the All Files choice is removed.
                    fc.setAcceptAllFileFilterUsed(false);
                    int result = fc.showOpenDialog(ChapterCreatorFrame.this);
                    if (result == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
                        File mp3File = fc.getSelectedFile();
                        openMp3File(mp3File, false);
                    }
                }
            };
        }
        return openMp3Action;
    }

    public Action getOpenSubtitlesAction() {
        if (openSubtitlesAction == null) {
            openSubtitlesAction = new AbstractAction("Open subtitles file...") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    JFileChooser fc = new JFileChooser(RecentFileManager.getInstance().getLastFile());
                    fc.setDialogTitle("Open subtitles file...");
                    // Unlike the MP3 chooser, the All Files choice stays available here.
                    fc.setFileFilter(new FileNameExtensionFilter("Subtitles files", "srt"));
                    int result = fc.showOpenDialog(ChapterCreatorFrame.this);
                    if (result == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
                        openSubtitlesFile(fc.getSelectedFile());
                    }
                }
            };
        }
        return openSubtitlesAction;
    }

    public Action getOpenMetadataAction() {
        if (openMetadataAction == null) {
            openMetadataAction = new AbstractAction("Open chapters file...") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    JFileChooser fc = new JFileChooser(RecentFileManager.getInstance().getLastFile());
                    fc.setDialogTitle("Open chapters file...");
                    // WAV is listed among the chapter formats; the branch below routes such files
                    // to the WAV worker.
                    fc.setFileFilter(new FileNameExtensionFilter("Chapters files", "txt", "csv", "json", "xml", "wav"));
                    int result = fc.showOpenDialog(ChapterCreatorFrame.this);
                    if (result == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
                        File metadataFile = fc.getSelectedFile();
                        if (".wav".equals(FileUtilities.extension(metadataFile.getName().toLowerCase(), ""))) {
                            openWavFile(metadataFile);
                        } else {
                            openChapterFile(metadataFile);
                        }
                    }
                }
            };
        }
        return openMetadataAction;
    }

    /**
     * Does nothing when no source MP3 is set or it no longer exists. Options default to an empty
     * profile without normalization; the loudness dialog appears only when asked for and ffmpeg
     * exists. The chapter table is combined with the tag data by tagEditor.buildData, and Mp3Saver
     * writes the result using the source file.
     */
    private void saveAction(boolean askForNormalization) {
        File sourceMp3File = getEntity().getSourceMp3File();
        if (sourceMp3File != null && sourceMp3File.exists()) {
            try {
                NormalizationOptions options = new NormalizationOptions("", false);
                if (VideoUtils.checkFFMPEGFile().exists() && askForNormalization) {
                    LoudnessDialog dialog = new LoudnessDialog(tabs, sourceMp3File);
                    dialog.setVisible(true);
                    // A result of 1 is the only value that continues; any other result returns
                    // before anything is parsed or saved.
                    if (dialog.getResult() != 1) {
                        return;
                    }
                    options = dialog.getLoudnessProfile();
                }
                // Parsing happens after the dialog, so a cancelled dialog never parses; a parse
                // error shows a generic message and nothing is saved.
                IChapterParseResult data = tagEditor.buildData(metadataEditor.getChaptersData());
                Mp3Saver saver = new Mp3Saver(this, options);
                saver.save(data, sourceMp3File);
            } catch (ChapterParseException ex) {
                LOG.log(Level.WARNING, "Parsing exception", ex);
                JOptionPane.showMessageDialog(this, "Metadata contains some errors.");
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Loudness dialog exception", ex);
                JOptionPane.showMessageDialog(this, "Cannot create loudness control dialog!");
            }
        }
    }

    public Action getSaveMp3Action() {
        if (saveMp3Action == null) {
            saveMp3Action = new AbstractAction("Save MP3 file...") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    saveAction(false);
                }
            };
        }
        return saveMp3Action;
    }

    public Action getSaveAndNormalizeMp3Action() {
        if (saveAndNormalizeMp3Action == null) {
            saveAndNormalizeMp3Action = new AbstractAction("Save and normalize MP3 file...") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    saveAction(true);
                }
            };
        }
        return saveAndNormalizeMp3Action;
    }

    public Action getExitAction() {
        if (exitAction == null) {
            exitAction = new AbstractAction("Exit") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    LOG.info("Stopping Chapters Creator...");
                    // Playback is stopped and the window hidden before System.exit ends the
                    // process.
                    fileEditor.getPlayerPanel().stop();
                    setVisible(false);
                    System.exit(0);
                }
            };
        }
        return exitAction;
    }

    private Action getNewSessionAction() {
        if (newSessionAction == null) {
            newSessionAction = new AbstractAction("Clear all") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Data is cleared only on an explicit Yes; No or closing the dialog keeps the
                    // session.
                    int answer = JOptionPane.showConfirmDialog(ChapterCreatorFrame.this, "Are you sure to clear all data in this session?", "Clear all", JOptionPane.YES_NO_OPTION);
                    if (answer == JOptionPane.YES_OPTION) {
                        clearAllData();
                    }
                }
            };
        }
        return newSessionAction;
    }

    /**
     * Builds a separate ChapterEntity from the current editor contents plus the session's source
     * file and hands that to the video dialog, leaving the session entity unchanged. Parse errors
     * abort before the file chooser opens. The GUI is disabled while the dialog is shown and
     * enabled again once setVisible returns.
     */
    private void createVideo(VideoParameters parameters) {
        ChapterEntity entity = new ChapterEntity();
        try {
            IChapterParseResult result = tagEditor.buildData(metadataEditor.getChaptersData());
            entity.setChapters(result.getChapters());
            entity.setCoverImageData(result.getImageData());
            entity.setProperties(result.getProperties());
            entity.setSourceMp3File(getEntity().getSourceMp3File());
        } catch (ChapterParseException ex) {
            LOG.log(Level.WARNING, "Parsing error", ex);
            JOptionPane.showMessageDialog(this, "Cannot build from current data!", "Create video", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JFileChooser fc = GUIUtils.createFileChooser(RecentFileManager.getInstance().getLastFile(), new FileNameExtensionFilter("Video files", "mp4"), false, ".mp4");
        // The preset parameters' toString text names the kind of video in the chooser title.
        fc.setDialogTitle(String.format("Create %s video file...", parameters.toString()));
        int result = fc.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
            enableGui(false);
            LOG.info("Starting video dialog for file " + entity.getSourceMp3File().getAbsolutePath());
            VideoDialog dialog = new VideoDialog(this, entity, fc.getSelectedFile(), parameters);
            dialog.setVisible(true);
            enableGui(true);
        }
    }

    /**
     * Queued on the event dispatch thread. It resets every entity field, and the player, to an
     * empty session, then refreshes the tag editor and the controls too.
     */
    private void clearAllData() {
        // Posted with invokeLater, so the clearing runs after the confirm dialog's event has
        // finished.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                LOG.info("Clearing all controls...");
                fileEditor.getPlayerPanel().updateFile(null);
                getEntity().setCoverImageData(null);
                getEntity().setChapters(null);
                getEntity().setSourceMp3File(null);
                getEntity().setSourceMetadataFile(null);
                getEntity().setChapterText("");
                getEntity().setMp3Info("");
                getEntity().getProperties().clear();
                // entityToGUI(true) also refills the tag editor from the now empty properties and
                // null cover; enableGui then turns off the MP3-dependent actions because the
                // source is null.
                entityToGUI(true);
                enableGui(true);
            }
        });
    }

    /**
     * Creates the entity on first use so callers never get null; this is the only assignment of
     * the field, so later code changes its fields rather than replacing it.
     */
    public ChapterEntity getEntity() {
        if (entity == null) {
            entity = new ChapterEntity();
        }
        return entity;
    }

    /**
     * Works on two levels: false disables everything, as done while workers and dialogs run; true
     * always enables open, exit and metadata editing but enables MP3-dependent controls only when
     * a source file is set. Example: true with no MP3 leaves Open MP3 on and Save MP3 off.
     */
    @Override
    public void enableGui(boolean enable) {
        boolean mp3FileLoaded = enable && getEntity().getSourceMp3File() != null;
        getExitAction().setEnabled(enable);
        getOpenMp3Action().setEnabled(enable);
        getOpenMetadataAction().setEnabled(enable);
        getSaveMp3Action().setEnabled(mp3FileLoaded);
        getImportChaptersFromMp3Action().setEnabled(mp3FileLoaded);
        // Transcription also needs Whisper to be available, on top of a loaded MP3.
        getTranscriptionAction().setEnabled(mp3FileLoaded && TranscriptionUtils.isWhisperAvailable());
        getSaveAndNormalizeMp3Action().setEnabled(mp3FileLoaded);
        getOpenSubtitlesAction().setEnabled(mp3FileLoaded);
        getShowSubtitlesFrameAction().setEnabled(mp3FileLoaded);
        for (Action action : getPresetActions()) {
            action.setEnabled(mp3FileLoaded);
        }
        // Saving and showing the image depend on the file panel holding an image, not on an MP3
        // being loaded.
        fileEditor.getSaveImageAction().setEnabled(enable && fileEditor.hasImage());
        fileEditor.getShowImageAction().setEnabled(enable && fileEditor.hasImage());
        fileEditor.enableGui(mp3FileLoaded);
        metadataEditor.enableGui(enable);
        tagEditor.enableGui(mp3FileLoaded);
        // While disabled, the window's close button does nothing and Exit is off too, so the frame
        // can't be closed in the middle of an operation.
        if (enable) {
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } else {
            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        }

    }

    /**
     * The file panel is always refreshed from the entity; the tag editor's cover and fields only
     * when asked. WAV and chapter-file loads pass false, leaving the tag editor as it is.
     */
    private void entityToGUI(boolean updateTagEditor) {
        fileEditor.entityToGUI(getEntity());
        if (updateTagEditor) {
            tagEditor.updateCover(getEntity().getCoverImageData());
            tagEditor.fillTagEditor(getEntity().getProperties());
        }
    }

    /**
     * Check if new data will be cut.
     *
     * @param length length of current mp3 file in miliseconds.
     * @param chapters list of chapters from imported file.
     *
     * @return index of first problematic chapter or -1 if everything os fine.
     */
    private int getLastChapterForImport(long length, List<Chapter> chapters) {
        // Example: length 60000 with chapters ending at 20000, 50000, 70000 and 90000 returns 2,
        // the first chapter ending past the length; an empty list or one that fits returns -1.
        int result = -1;
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).getEndTime() > length) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Disables the GUI and reads the file on an Mp3ReadWorker. With onlyChaptersAndMetadata false
     * it opens a new session; with true it keeps the current audio and takes only chapters, tags,
     * cover and chapter text from the other file, fitting the chapters to the current length
     * first.
     */
    private void openMp3File(File mp3File, boolean onlyChaptersAndMetadata) {
        enableGui(false);
        Mp3ReadWorker worker = new Mp3ReadWorker(new GuiListener<ChapterEntity>(this) {
            @Override
            public void done(ChapterEntity result) {
                if (onlyChaptersAndMetadata) {
                    LOG.info("Mp3 file loaded for import chapters data: " + mp3File);
                    // Length of the MP3 already loaded; the imported chapters are fitted against
                    // it.
                    long currentLength = fileEditor.getMp3Length();
                    int lastChapter = getLastChapterForImport(currentLength, result.getChapters());
                    if (lastChapter > -1) {
                        int answer = JOptionPane.showConfirmDialog(ChapterCreatorFrame.this, String.format("File %s is longer than current file.\nDo you want to cut chapters to current length?", mp3File.getName()), "Imported file is too long!", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (answer == JOptionPane.YES_OPTION) {
                            // Removes from the end until the size equals lastChapter, dropping the
                            // first overlong chapter and all later ones. Example: four chapters
                            // with lastChapter 2 lose two and keep indexes 0 and 1. Answering No
                            // keeps every chapter as read.
                            while (result.getChapters().size() > lastChapter) {
                                result.getChapters().remove(result.getChapters().size() - 1);
                            }
                        }
                    } else { //adjust last chapter if import file is shorter than current mp3
                        if (!result.getChapters().isEmpty()) {
                            Chapter chapter = result.getChapters().get(result.getChapters().size() - 1);
                            // Example: current length 60000 and an imported last chapter ending at
                            // 55000 is stretched to 60000; the cast narrows the long length to
                            // int.
                            if (chapter.getEndTime() < currentLength) {
                                chapter.setEndTime((int) currentLength);
                            }
                        }
                    }
                } else {
                    LOG.info("Mp3 file loaded: " + mp3File);
                    // Only a full open switches the player and takes source file, length and MP3
                    // info from the result; an import leaves them as they were.
                    fileEditor.getPlayerPanel().updateFile(mp3File);
                    getEntity().setSourceMp3File(result.getSourceMp3File());
                    getEntity().setLength(result.getLength());
                    getEntity().setMp3Info(result.getMp3Info());
                }
                // Both modes replace properties, chapter text, chapters and cover with the values
                // read from the file.
                getEntity().setProperties(result.getProperties());
                getEntity().setChapterText(result.getChapterText());
                getEntity().setChapters(result.getChapters());
                getEntity().setCoverImageData(result.getCoverImageData());
                // The tag editor is refreshed too, and super.done runs only after the entity and
                // editors hold the new data.
                entityToGUI(true);
                super.done(result);
                if (!onlyChaptersAndMetadata) {
                    // Only a full open is recorded as a recent file and reloads subtitles; an
                    // import leaves the subtitles frame untouched.
                    RecentFileManager.getInstance().setLastFile(mp3File.getAbsolutePath(), true);
                    File subtitlesFile = result.getSubtitlesFile();
                    if (subtitlesFile != null && subtitlesFile.exists()) {
                        // A subtitles file reported by the worker is opened; otherwise the frame
                        // is cleared with nulls so subtitles of the previous MP3 don't remain.
                        getSubtitlesFrame().openSubtitles(subtitlesFile, false);
                    } else {
                        getSubtitlesFrame().updateSubtitles(null, null);
                    }
                }
            }

            @Override
            public void error(Exception exception, String msg) {
                LOG.log(Level.SEVERE, msg, exception);
                super.error(exception, msg);
            }
        }, mp3File, !onlyChaptersAndMetadata);
        worker.execute();
    }

    /**
     * Only the chapters are replaced by those read from the WAV file; source MP3, properties and
     * cover stay, and the tag editor is not refreshed.
     */
    private void openWavFile(File wavFile) {
        enableGui(false);
        WaveFileReadWorker worker = new WaveFileReadWorker(new GuiListener<List<Chapter>>(this) {
            @Override
            public void done(List<Chapter> result) {
                LOG.info(String.format("%d chapters from WAV file loaded.", result.size()));
                getEntity().setChapters(result);
                entityToGUI(false);
                super.done(result);
                RecentFileManager.getInstance().setLastFile(wavFile.getAbsolutePath(), true);
            }
        }, wavFile);
        worker.execute();
    }

    /**
     * Delegates to the subtitles frame with true as second argument, whereas the MP3 open path
     * passes false.
     */
    private void openSubtitlesFile(File subtitleFile) {
        getSubtitlesFrame().openSubtitles(subtitleFile, true);
    }

    /**
     * Replaces the source metadata file, properties and chapter text, then merges the chapters;
     * the source MP3 and cover stay as they were.
     */
    private void openChapterFile(File metadataFile) {
        enableGui(false);
        MetadataReadWorker worker = new MetadataReadWorker(new GuiListener<ChapterEntity>(this) {
            @Override
            public void done(ChapterEntity result) {
                LOG.info("Chapters file loaded: " + metadataFile.getAbsolutePath());
                getEntity().setSourceMetadataFile(result.getSourceMetadataFile());
                getEntity().setProperties(result.getProperties());
                getEntity().setChapterText(result.getChapterText());
                mergeChapters(result.getChapters());
                entityToGUI(false);
                super.done(result);
                RecentFileManager.getInstance().setLastFile(metadataFile.getAbsolutePath(), true);
            }

            // Offers to keep chapter images only when the old and new lists have the same nonzero
            // length and at least one old chapter has an image. Example: five old chapters, one
            // with an image, and a file with five chapters ask the question; a file with four
            // doesn't, and its chapters are used as read.
            private void mergeChapters(List<Chapter> chapters) {
                boolean merge = getEntity().getChapters().size() == chapters.size() && !chapters.isEmpty();
                if (merge) {
                    merge = false;
                    for (Chapter chapter : getEntity().getChapters()) {
                        if (chapter.getImageData() != null) {
                            merge = true;
                            break;
                        }
                    }
                    if (merge) {
                        int answer = JOptionPane.showConfirmDialog(ChapterCreatorFrame.this, "Leave images embedded in chapters?", "Open chapters", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (answer == JOptionPane.YES_OPTION) {
                            for (int i = 0; i < chapters.size(); i++) {
                                // Copies by index, so an old chapter without an image also sets
                                // null on the matching new chapter.
                                chapters.get(i).setImageData(getEntity().getChapters().get(i).getImageData());
                            }
                        }
                    }
                }
                getEntity().setChapters(chapters);
            }

            @Override
            public void error(Exception exception, String msg) {
                LOG.log(Level.SEVERE, msg, exception);
                super.error(exception, msg);
            }
        }, metadataFile);
        worker.execute();
    }

    public Action getAboutAction() {
        if (aboutAction == null) {
            aboutAction = new AbstractAction("About ChaptersCreator...") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getTitle()).append("\n\n");
                    sb.append("by Example Author, 2022").append("\n\n");
                    sb.append("If you have some ideas or found a bug, write to author:").append("\n");
                    sb.append("author@mail.example");
                    // The About dialog is created with this frame as owner and shown.
                    AboutDialog about = new AboutDialog(ChapterCreatorFrame.this);
                    about.setVisible(true);
                }
            };
        }
        return aboutAction;
    }

    public Action getHomepageAction() {
        if (homepageAction == null) {
            homepageAction = new AbstractAction("Visit the home page") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    try {
                        // A failure to open the page is reported in a dialog and not logged.
                        UpdateUtils.goToUrl("https://podcast-tools.example/chapters/");
                    } catch (IOException ex) {
                        JOptionPane.showMessageDialog(ChapterCreatorFrame.this, "Cannot open home page!", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };
        }
        return homepageAction;
    }

    public Action getCheckUpdateAction() {
        if (checkUpdateAction == null) {
            checkUpdateAction = new AbstractAction("Check for an update...") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // The check runs in the background. When the current value is at least the
                    // online one, equal values included, no update is reported; otherwise the
                    // download page opens. Example: current 10, online 12 opens the page.
                    UpdateChecker checker = new UpdateChecker(new GuiListener<BuildInfo>(ChapterCreatorFrame.this) {
                        @Override
                        public void done(BuildInfo result) {
                            super.done(result);
                            if (result.getCurrent() >= result.getOnline()) {
                                JOptionPane.showMessageDialog(ChapterCreatorFrame.this, "There is no new update to download!", "Update", JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                try {
                                    UpdateUtils.goToUrl("https://podcast-tools.example/chapters/pl/index.php?p=dl");
                                } catch (IOException ex) {
                                    JOptionPane.showMessageDialog(ChapterCreatorFrame.this, "Cannot open download page!", "Error", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }
                    });
                    checker.execute();
                }
            };
        }
        return checkUpdateAction;
    }

    public boolean isShowNormalization() {
        return showNormalization;
    }

    public void setShowNormalization(boolean showNormalization) {
        this.showNormalization = showNormalization;
    }

    /**
     * The list is created before the configuration is read, so a read failure leaves an empty list
     * cached and the file is not read again on later calls. Each preset becomes an action labelled
     * from the preset that captures its own width, height and normalization flag.
     */
    public List<Action> getPresetActions() {
        if (presetActions == null) {
            try {
                presetActions = new ArrayList<>();
                // The path is relative to the working directory, not to this class or its
                // resources.
                VideoConfig videoConfig = VideoConfigUtils.getVideoConfig(new File("./ffmpeg/videoconfig.json"));
                for (VideoPreset preset : videoConfig.getPresets()) {
                    VideoParameters parameters = new VideoParameters();
                    parameters.setWidth(preset.getWidth());
                    parameters.setHeight(preset.getHeight());
                    parameters.setUseNormalization(preset.isUseNormalization());
                    AbstractAction action = new AbstractAction(preset.getLabel()) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            createVideo(parameters);
                        }
                    };
                    presetActions.add(action);
                }
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Cannot read video configuration file.", ex);
            }
        }
        return presetActions;
    }

    /**
     * The first call builds and wires the frame: an inline integrator enables the GUI again
     * whenever a subtitle is selected and contributes no actions, and the metadata and file
     * editors are integrated after it.
     */
    private SubtitlesFrame getSubtitlesFrame() {
        if (subtitlesFrame == null) {
            subtitlesFrame = new SubtitlesFrame(this);
            subtitlesFrame.integrate(new SubtitlesIntegrator() {
                @Override
                public void subtitleSelected(SubtitleEntry subtitleEntity) {
                    enableGui(true);
                }

                @Override
                public List<Action> getActionsToIntegrate() {
                    return new ArrayList<>();
                }
            });
            subtitlesFrame.integrate(metadataEditor);
            subtitlesFrame.integrate(fileEditor);
        }
        return subtitlesFrame;
    }

    /**
     * The action shows only an icon, so the tooltip carries its text; toFront raises the frame
     * when it was already visible behind others.
     */
    private Action getShowSubtitlesFrameAction() {
        if (showSubtitlesFrameAction == null) {
            showSubtitlesFrameAction = new AbstractAction("", SUBTITLES_ICON) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getSubtitlesFrame().setVisible(true);
                    getSubtitlesFrame().toFront();
                }
            };
            showSubtitlesFrameAction.putValue(Action.SHORT_DESCRIPTION, "Show subtitles");
        }
        return showSubtitlesFrameAction;
    }

    /**
     * Reads the entity's source file when clicked, so it always works on the MP3 loaded at that
     * moment.
     */
    public Action getTranscriptionAction() {
        if (transcriptionAction == null) {
            transcriptionAction = new AbstractAction("Create subtitles file...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    createTranscription(getEntity().getSourceMp3File());
                }
            };
        }
        return transcriptionAction;
    }

    /**
     * A missing source file shows a message; when Whisper is unavailable nothing happens; a
     * missing Whisper path shows its own message. Otherwise the dialog runs with the GUI disabled,
     * any finished transcription file is opened in the subtitles frame, and the GUI is enabled
     * again once setVisible returns.
     */
    private void createTranscription(File sourceMp3File) {
        if (sourceMp3File != null && sourceMp3File.exists()) {
            if (TranscriptionUtils.isWhisperAvailable()) {
                File whisper = new File(TranscriptionUtils.getWhisperPath());
                if (whisper.exists()) {
                    enableGui(false);
                    LOG.info("Starting video dialog for file " + entity.getSourceMp3File().getAbsolutePath());
                    SubtitlesDialog dialog = new SubtitlesDialog(this, new TranscriptionListener() {
                        @Override
                        public void transcriptionCompleted(File transcriptionFile) {
                            openSubtitlesFile(transcriptionFile);
                        }
                    }, whisper, TranscriptionUtils.getWhisperModel(), sourceMp3File);
                    dialog.setVisible(true);
                    enableGui(true);
                } else {
                    JOptionPane.showMessageDialog(this, String.format("Cannot found defined Whisper location: %s", TranscriptionUtils.getWhisperPath()));
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, String.format("Cannot found media file location: %s", sourceMp3File));
        }
    }

    /**
     * Same chooser as Open MP3, but passes true to openMp3File so only chapters and metadata are
     * taken; enableGui keeps it off until an MP3 is loaded.
     */
    public Action getImportChaptersFromMp3Action() {
        if (importChaptersFromMp3Action == null) {
            importChaptersFromMp3Action = new AbstractAction("Import chapters from other MP3...") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    JFileChooser fc = new JFileChooser(RecentFileManager.getInstance().getLastFile());
                    fc.setDialogTitle("Open other mp3 file...");
                    fc.setFileFilter(new FileNameExtensionFilter("Mp3 files", "mp3"));
                    fc.setAcceptAllFileFilterUsed(false);
                    int result = fc.showOpenDialog(ChapterCreatorFrame.this);
                    if (result == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
                        File mp3File = fc.getSelectedFile();
                        openMp3File(mp3File, true);
                    }
                }
            };
        }
        return importChaptersFromMp3Action;
    }

    /**
     * Computed lazily from the frame's top inset plus the menu bar height. Since 0 also marks "not
     * computed", a result of 0, as before layout, is worked out again on the next call;
     * setTopValue overrides the value, and setting 0 brings the computation back.
     */
    public int getTopValue() {
        if (topValue == 0) {
            topValue = getInsets().top + menuBar.getHeight();
        }
        return topValue;
    }

    public void setTopValue(int topValue) {
        this.topValue = topValue;
    }

    private Action getAlwaysOnTopAction() {
        if (alwaysOnTopAction == null) {
            alwaysOnTopAction = new AbstractAction("Always on top") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Flips the window state; the check mark is then set from the window's
                    // resulting state.
                    setAlwaysOnTop(!isAlwaysOnTop());
                    if (alwaysOnTopItem != null) {
                        alwaysOnTopItem.setSelected(isAlwaysOnTop());
                    }
                }
            };
        }
        return alwaysOnTopAction;
    }
}
