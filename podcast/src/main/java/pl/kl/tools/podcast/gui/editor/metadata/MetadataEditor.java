/*
 * A Swing panel for editing a podcast's chapter list, with three tabs: a chapter table, a
 * read-only podcast description rendered from the chapters, and a free-form notepad. Edits to the
 * table model reach the model listener, which re-renders the description, pushes the chapter list
 * to the file editor's player and refreshes image previews. Selection changes go through the
 * selection listener, which re-enables actions and seeks the player to the chosen chapter. Each
 * action is built lazily by its getter, and the one instance is shared by buttons, popup menus and
 * key bindings. The listeners and the empty-table painting use fileEditor without a null check, so
 * setFileEditor must be called before they run; JSON output also needs setDataBuilder.
 */
package pl.kl.tools.podcast.gui.editor.metadata;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

import pl.kl.tools.podcast.gui.editor.AbstractEditor;
import pl.kl.tools.podcast.gui.editor.DataBuilder;
import pl.kl.tools.podcast.gui.editor.file.FileEditor;
import pl.kl.tools.podcast.gui.processor.ImageSaver;
import pl.kl.tools.podcast.gui.processor.ImagesSaver;
import pl.kl.tools.podcast.gui.processor.MetadataSaver;
import pl.kl.tools.podcast.gui.processor.TextFileSaver;
import pl.kl.tools.podcast.gui.table.FileBrowserEditor;
import pl.kl.tools.podcast.gui.table.FileBrowserRenderer;
import pl.kl.tools.podcast.gui.table.MetadataTableModel;
import pl.kl.tools.podcast.gui.table.TimestampEditor;
import pl.kl.tools.podcast.gui.utils.KasterUtils;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.parser.ChapterParseException;
import pl.kl.tools.podcast.mp3chapters.utils.JSONConverter;
import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.utils.FileUtilities;
import pl.kl.tools.quicktools.utils.TextComponentUndoUtils;
import pl.kl.tools.quicktools.utils.subtitle.SubtitleEntry;

/**
 * Its SubtitlesIntegrator side only remembers the last entry passed to subtitleSelected and
 * contributes no actions.
 */
public class MetadataEditor extends AbstractEditor implements SubtitlesIntegrator{
	
	/**
	 * Gives access to the player panel, the image preview, the MP3 length and the podcast
	 * properties; it is set through setFileEditor.
	 */
	private FileEditor fileEditor;
	
	/**
	 * Used only by buildJSON to turn the chapter list into the data that is converted to JSON.
	 */
	private DataBuilder dataBuilder;
	
	private JTable metadataTable;
	
	private MetadataTableModel metadataTableModel;
	
	private JTabbedPane metadataTabs;
	
	/**
	 * outputData shows the rendered description and is not editable; notepad is user text with
	 * undo support and its own popup menu.
	 */
	private JTextArea outputData, notepad;
	
	/**
	 * Holds every OutputType; changing the selection re-renders outputData.
	 */
	private JComboBox<OutputType> outputTypeCombo = new JComboBox<>(OutputType.values());
	
	private JScrollPane tableScrollPane;
	
	/**
	 * Each action is null until its getter first runs. Enabling or disabling it then affects every
	 * button, menu item and key binding that uses it.
	 */
	private Action addRowAction, removeRowAction, copyDescriptionAction, saveMetadataAction,
					saveOutputAction, shiftTimesAction, saveImagesAction, copyImageFromAboveAction,
					pasteImageAction, copyImageAction, pasteTitleAction, pasteDescriptionAction,
					clearNotepadAction;
	
	/**
	 * Only stored and returned here.
	 */
	private SubtitleEntry lastSelectedEntity;

	public MetadataEditor(LayoutManager layout) {
		super(layout);
		
		metadataTableModel = new MetadataTableModel();
		// The paint override draws a drop hint instead of the grid while the table has no rows.
		// The metadataTable field is already assigned by the time paint runs.
		metadataTable = new JTable(metadataTableModel) {
			
			@Override
			public void paint(Graphics g) {
				if (metadataTable.getRowCount() == 0) {
					paintIfEmpty(g);
				}else{
					super.paint(g);
				}
			}
			
		};
		
		// Binds the keyboard shortcuts, which also creates the add and remove actions before the
		// buttons below ask for them.
		decorateTable(metadataTable);
		
        DefaultTableCellRenderer timeRenderer = new DefaultTableCellRenderer();
        timeRenderer.setHorizontalAlignment( SwingConstants.CENTER );
        // Column 0 holds the chapter timestamp: it is centred and edited with TimestampEditor.
        // Column 4 gets the file browser editor and renderer further down.
        metadataTable.getColumnModel().getColumn(0).setCellRenderer(timeRenderer);
        metadataTable.getColumnModel().getColumn(0).setCellEditor(new TimestampEditor());
        
        tableScrollPane = new JScrollPane(metadataTable);

        outputData = new JTextArea();
        outputData.setFont(GUIUtils.createMonoFont());
        outputData.setEditable(false);
        
        notepad = TextComponentUndoUtils.createJTextAreaWithUndo();
        notepad.setFont(GUIUtils.createMonoFont());
        notepad.setWrapStyleWord(true);
        notepad.setLineWrap(true);
        notepad.setComponentPopupMenu(createNotepadPopup());
        
        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.add(tableScrollPane);
        
        JPanel commandPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        commandPanel.add(new JButton(getAddRowAction()));
        commandPanel.add(new JButton(getRemoveRowAction()));
        commandPanel.add(new JButton(getShiftTimesAction()));
        
        tablePanel.add(commandPanel, BorderLayout.SOUTH);
        
        JPanel outputPanel = new JPanel(new BorderLayout());
        outputPanel.add(new JScrollPane(outputData));
        
        JPanel outputCommandPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        outputCommandPanel.add(new JButton(getCopyDescriptionAction()));
        outputCommandPanel.add(new JButton(getSaveOutputAction()));
        
        JPanel outputTypePanel = new JPanel(new BorderLayout());
        
        JComponent typePanel = GUIUtils.createLabeledComponent("Output type", outputTypeCombo, false, 90);
        typePanel.setBorder(GUIUtils.createEmptyBorder(2));
        
        outputTypePanel.add(typePanel, BorderLayout.WEST);
		outputTypePanel.add(outputCommandPanel);
        
        outputPanel.add(outputTypePanel, BorderLayout.SOUTH);
        
        metadataTabs = new JTabbedPane(JTabbedPane.BOTTOM);
        metadataTabs.addTab("Data", tablePanel);
        metadataTabs.addTab("Podcast description", outputPanel);
        metadataTabs.addTab("Notepad", new JScrollPane(notepad));
        
        // Both listeners call into fileEditor, so rows must not change and no selection may be
        // made before setFileEditor.
        metadataTableModel.addTableModelListener(createTableModelListener());
        metadataTable.getSelectionModel().addListSelectionListener(createSelectionListener());
        
        // Multiple selection lets shifting times, saving images and pasting an image apply to
        // several chapters at once.
        metadataTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        metadataTable.getColumnModel().getColumn(4).setCellEditor(new FileBrowserEditor());
        metadataTable.getColumnModel().getColumn(4).setCellRenderer(new FileBrowserRenderer());
        
        metadataTable.addMouseWheelListener(createWheelListener());
        
        this.add(metadataTabs);
        
        outputTypeCombo.addActionListener(e -> updateTextPreviews());
        
        JPopupMenu tableMenu = new JPopupMenu();

        tableMenu.add(new JMenuItem(getAddRowAction()));
        tableMenu.add(new JMenuItem(getRemoveRowAction()));
        tableMenu.addSeparator();
        tableMenu.add(new JMenuItem(getShiftTimesAction()));
        tableMenu.addSeparator();

        tableMenu.add(new JMenuItem(getCopyImageAction()));
        tableMenu.add(new JMenuItem(getPasteImageAction()));
        tableMenu.addSeparator();
        
        tableMenu.add(new JMenuItem(getCopyImageFromAboveAction()));
        tableMenu.add(new JMenuItem(getSaveImagesAction()));
        
        metadataTable.setComponentPopupMenu(tableMenu);
        
        // Registered last, after the paste-image action it refreshes can be created on demand.
        installClipboardListener();

	}
	
	/**
	 * Listens on the system clipboard, so the Paste image action follows whether the clipboard
	 * currently holds an image, even when it is changed from another application.
	 */
	private void installClipboardListener() {

		Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(new FlavorListener() {
			
			@Override
			public void flavorsChanged(FlavorEvent e) {
				updateTableActions();
			}
			
		});		
		
	}
	
	/**
	 * Menu order is: insert title, then a submenu holding "Current" (the combo's output type)
	 * followed by one item per OutputType, then the configured extra actions, then Clear notepad.
	 * The extra actions and their separator appear only when KasterUtils returns a non-empty map,
	 * in the map's key iteration order.
	 */
	private JPopupMenu createNotepadPopup() {
		JPopupMenu menu = new JPopupMenu();
		menu.add(new JMenuItem(getPasteTitleAction()));
		JMenu submenu = new JMenu("Insert podcast description");
		submenu.add(new JMenuItem(getPasteDescriptionAction()));
		submenu.addSeparator();
		for(OutputType ot:OutputType.values()) {
			JMenuItem subItem = new JMenuItem(createActionForOutputType(ot));
			submenu.add(subItem);
		}
		menu.add(submenu);
		Map<String, String> actions = KasterUtils.getAdditionalActions();
		if(!actions.isEmpty()) {
			menu.addSeparator();
			for(String actionName:actions.keySet()) {
				String content = actions.get(actionName);
				menu.add(new JMenuItem(createContentAction(actionName, content)));
			}
		}
		menu.addSeparator();
		menu.add(getClearNotepadAction());
		return menu;
	}
	
	/**
	 * Appends the fixed content and a newline at the end of the notepad, whatever the caret
	 * position, then returns focus to it.
	 */
	private Action createContentAction(String name, String content) {
		
		return new AbstractAction(name) {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				MetadataEditor.this.notepad.append(content);
				MetadataEditor.this.notepad.append("\n");
				MetadataEditor.this.notepad.requestFocusInWindow();
			}
			
		};
		
	}
	
	/**
	 * JSON is built through buildJSON; every other type is rendered by the table model. In append
	 * mode the content goes to the end and the caret moves content.length() past its old spot:
	 * with the caret at 3 in a 10-character text and 5 characters added, the text grows to 15 and
	 * the caret lands at 8. In replace mode the caret is clamped to the new length, so caret 120
	 * over an 80-character result becomes 80 instead of throwing.
	 */
	private void insertDescription(JTextArea area, boolean append, OutputType outputType) {
		int caret = area.getCaretPosition();
		String content = "";
		if(OutputType.JSON == outputType) {
			content = buildJSON();
		}else {
			content = metadataTableModel.getDataAsString(false, outputType);
		}
		if(append) {
			area.append(content);
			area.setCaretPosition(caret+content.length());
		}else {
			area.setText(content);
			area.setCaretPosition(Math.min(caret, area.getText().length()));
		}
		area.requestFocusInWindow();
	}
	
	/**
	 * Builds one notepad menu item per output type. Each item appends that type's rendering and
	 * ignores the combo's selection.
	 */
	private Action createActionForOutputType(OutputType outputType) {
		return new AbstractAction(outputType.toString()) {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				insertDescription(MetadataEditor.this.notepad, true, outputType);
			}
		};
	}
	
	/**
	 * Shifts the selected chapters only while Alt is held. The sign of the scroll is inverted, so
	 * wheel up gives +1 and wheel down gives -1. Without Shift this is multiplied by 5: Alt+wheel
	 * down shifts by -5 seconds and Alt+Shift+wheel down by -1. With nothing selected, shiftTimes
	 * does nothing.
	 */
	private MouseWheelListener createWheelListener() {
		return new MouseAdapter(){

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				
				if(e.isAltDown()) {
					int[] rows = metadataTable.getSelectedRows();
					int interval = (int)-Math.signum(e.getUnitsToScroll());
					if(!e.isShiftDown()){
						interval = interval * 5;
					}
					shiftTimes(rows, interval);
				}
				
			}
			
		};
	}
	
	/**
	 * Tab and Enter are bound in the ancestor map, so they apply while a cell editor inside the
	 * table has focus. Shift+Insert and Shift+Delete run the add and remove actions.
	 */
	private void decorateTable(JTable metadataTable) {
        metadataTable.setFillsViewportHeight(true);
        metadataTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "NEXT_EDITABLE_CELL_ENTER_TAB");
        metadataTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "NEXT_EDITABLE_CELL_ENTER_TAB");
        metadataTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK), "CREATE_NEW_ROW");
        metadataTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK), "DELETE_SELECTED_ROW");
        metadataTable.getActionMap().put("CREATE_NEW_ROW", getAddRowAction());
        metadataTable.getActionMap().put("DELETE_SELECTED_ROW", getRemoveRowAction());
        // F8 is the window's Skip forward, not the table's "focusHeader".
        metadataTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "none");
        
        // The table's own focused map is consulted before the ancestor map. With the table itself
        // focused, Enter therefore moves to the next cell in the row and Shift+Enter moves back.
        metadataTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectNextColumnCell");
        metadataTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK), "selectPreviousColumnCell");		
	}
	
	/**
	 * Adds a row at the model index of the current selection. The model returns the new row's
	 * model index, which is converted back to a view index, selected and shown in the preview.
	 */
	public Action getAddRowAction() {
		
		if(addRowAction == null) {
			addRowAction = new AbstractAction("Add chapter") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					int newIndex = metadataTableModel.addRow(metadataTable.convertRowIndexToModel(getSelectedRow()));
					int tableIndex = metadataTable.convertRowIndexToView(newIndex);					
					metadataTable.setRowSelectionInterval(tableIndex, tableIndex);
					metadataTable.requestFocusInWindow();
					fileEditor.reloadPreview(newIndex);
					LOG.info("New row added.");
				}
			};
		}
		
		// The tooltip is set on every call, not only when the action is first created.
		addRowAction.putValue(Action.SHORT_DESCRIPTION, "Shift+Insert to add new row");
		
		return addRowAction;
	}
	
	/**
	 * Starts disabled; updateTableActions enables it once a row is selected.
	 */
	public Action getRemoveRowAction() {
		
		if(removeRowAction == null) {
			removeRowAction = new AbstractAction("Remove chapter") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// The model returns the model index to select next, or -1 when nothing was
					// removed. In that case selection and focus are left as they are.
					int removedIndex = metadataTableModel.removeRow(metadataTable.convertRowIndexToModel(getSelectedRow()));
					if(removedIndex > -1) {
						int tableIndex = metadataTable.convertRowIndexToView(removedIndex);
						metadataTable.getSelectionModel().setSelectionInterval(tableIndex, tableIndex);
						metadataTable.requestFocusInWindow();
						LOG.info("Row "+removedIndex+" removed...");
					}
				}
			};
			removeRowAction.setEnabled(false);
		}
		
		removeRowAction.putValue(Action.SHORT_DESCRIPTION, "Shift+Delete to remove selected row");
		
		return removeRowAction;
	}
	
	/**
	 * Copies the whole displayed description as plain text. The clipboard owner is null, so
	 * nothing is notified when the content is replaced.
	 */
	public Action getCopyDescriptionAction() {
		
		if(copyDescriptionAction == null) {
			copyDescriptionAction = new AbstractAction("Copy to clipboard") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
			        Toolkit toolkit = Toolkit.getDefaultToolkit();
			        Clipboard clipboard = toolkit.getSystemClipboard();
			        StringSelection strSel = new StringSelection(outputData.getText());
			        clipboard.setContents(strSel, null);
				}
			};
		}
		
		return copyDescriptionAction;
	}

	/**
	 * The first selected view row, or -1 when none is selected.
	 */
	private int getSelectedRow() {
		return metadataTable.getSelectedRow();
	}

	/**
	 * Each action is enabled only when enable is true and the current selection and clipboard
	 * state allow it. Copy image needs exactly one selected chapter that has image data.
	 */
	@Override
	public void enableGui(boolean enable) {
		List<Chapter> selected = getSelectedChapters();
		getCopyDescriptionAction().setEnabled(enable);
		getSaveMetadataAction().setEnabled(enable);
		getSaveOutputAction().setEnabled(enable);
		getShiftTimesAction().setEnabled(enable && selected.size() > 0);
		getCopyImageFromAboveAction().setEnabled(enable && !getChaptersForCopyImages().isEmpty());
		getSaveImagesAction().setEnabled(enable && getSelectedChaptersWithImages().size() > 0);
		getPasteImageAction().setEnabled(enable && getImageFromClipboard() != null);
		getCopyImageAction().setEnabled(enable && selected.size() == 1 &&
				selected.get(0).getImageData() != null);
	}
	
	/**
	 * Returns null when the clipboard has no image, or when reading it fails with an unsupported
	 * flavor or an I/O error. A non-buffered Image is drawn into a new ARGB image whose size comes
	 * from an ImageIcon.
	 */
	private BufferedImage getImageFromClipboard() {
		
		Transferable content = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		if(content != null) {
			if(content.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				try {
					Image image = (Image)content.getTransferData(DataFlavor.imageFlavor);
					if(image instanceof BufferedImage) {
						return (BufferedImage)image;
					}
					ImageIcon icon = new ImageIcon(image);
					BufferedImage buffered = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
					buffered.createGraphics().drawImage(image, 0, 0, null);
					return buffered;
				} catch (UnsupportedFlavorException e) {
				} catch (IOException e) {
				}
			}
		}
		
		return null;
		
	}
	
	/**
	 * Null unless exactly one row is selected.
	 */
	private Chapter getSelectedChapter() {
		List<Chapter> selected = getSelectedChapters();
		if(selected.size() == 1) {
			return selected.get(0);
		}
		return null;
	}

	/**
	 * Converts each selected view row to its model index, so the result follows view order even
	 * when the table is sorted.
	 */
	private List<Chapter> getSelectedChapters(){
		
		int[] rows = metadataTable.getSelectedRows();
		List<Chapter> list = new ArrayList<Chapter>();
		for(int i=0;i<rows.length;i++) {
			int index = metadataTable.convertRowIndexToModel(rows[i]);
			list.add(metadataTableModel.getData().get(index));
		}
		
		return list;
		
	}

	/**
	 * Keeps only selected chapters that have image data, skipping any model index beyond the
	 * current row count.
	 */
	private List<Chapter> getSelectedChaptersWithImages(){
		
		int[] rows = metadataTable.getSelectedRows();
		List<Chapter> chapters = new ArrayList<Chapter>();
		for(int i=0;i<rows.length;i++) {
			int index = metadataTable.convertRowIndexToModel(rows[i]);
			if(index < metadataTableModel.getRowCount()) {
				Chapter chapter = metadataTableModel.getData().get(metadataTable.convertRowIndexToModel(rows[i]));
				if(chapter.getImageData() != null) {
					chapters.add(chapter);
				}
			}
		}
		
		return chapters;
		
	}
	
	/**
	 * Holds at most one entry: the first selected chapter mapped to the chapter just before it in
	 * model order, and only when that chapter has image data. An empty map means copying is not
	 * possible, which both the enable checks and the action rely on.
	 */
	private Map<Chapter, Chapter> getChaptersForCopyImages() {
		Map<Chapter, Chapter> result = new HashMap<>();
		int selected = metadataTable.getSelectedRow();
		if(selected > 0) {
			int modelIndex = metadataTable.convertRowIndexToModel(selected);
			if(modelIndex > 0) {
				Chapter aboveChapter = metadataTableModel.getData().get(modelIndex-1);
				if(aboveChapter.getImageData() != null) {
					result.put(metadataTableModel.getData().get(modelIndex), aboveChapter);
				}
			}
		}
		return result;
	}
	
	/**
	 * The model's list itself, as returned by getData.
	 */
	public List<Chapter> getChaptersData(){
		return metadataTableModel.getData();
	}
	
	/**
	 * Replaces the description text using the type selected in the combo.
	 */
	public void updateTextPreviews() {
		insertDescription(outputData, false, (OutputType)outputTypeCombo.getSelectedItem());
	}

	/**
	 * Also hands the table to the file editor, so it can work with the current selection.
	 */
	public void setFileEditor(FileEditor editor) {
		this.fileEditor = editor;
		this.fileEditor.setTable(metadataTable);
	}

	public void setDataBuilder(DataBuilder dataBuilder) {
		this.dataBuilder = dataBuilder;
	}
	
	/**
	 * On ChapterParseException the warning is logged and a placeholder text is returned, so the
	 * description tab shows an error instead of the exception escaping into a listener.
	 */
	private String buildJSON() {
		
		try {
			return JSONConverter.convertChaptersToJSON(dataBuilder.buildData(getChaptersData())).trim();
		} catch (ChapterParseException e) {
			LOG.log(Level.WARNING, "JSON parsing exception", e);
			return "{parsing error}";
		}
		
	}
	
	public Action getSaveMetadataAction() {
		if(saveMetadataAction == null) {
			saveMetadataAction = new AbstractAction("Save chapters file...") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					MetadataSaver saver = new MetadataSaver(MetadataEditor.this);
					saver.save(metadataTableModel);
				}
			};
		}
		return saveMetadataAction;
	}
	
	/**
	 * The file filter follows the combo: JSON and SPOTIFY_HTML get their own extension, and every
	 * other type uses the default saver. The text saved is what the tab shows now; it is not
	 * rendered again.
	 */
	public Action getSaveOutputAction() {
		
		if(saveOutputAction == null) {
			saveOutputAction = new AbstractAction("Save to file...") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					
					TextFileSaver saver;
					
					if(OutputType.JSON == outputTypeCombo.getSelectedItem()) {
						saver = new TextFileSaver(MetadataEditor.this, "JSON files", "json");
					}else if(OutputType.SPOTIFY_HTML == outputTypeCombo.getSelectedItem()) {
						saver = new TextFileSaver(MetadataEditor.this, "HTML files", "html");
					}else {
						saver = new TextFileSaver(MetadataEditor.this);
					}
					
					saver.save(outputData.getText());
				}
			};
		}
		
		return saveOutputAction;
	}
	
	/**
	 * Events still adjusting are skipped, so a drag-selection is handled once. When exactly one
	 * chapter is selected and the player is idle, playback moves to 500 ms after the chapter
	 * start, since times here are in milliseconds (shifts multiply seconds by 1000).
	 */
	private ListSelectionListener createSelectionListener() {
		return e -> {
			if(!e.getValueIsAdjusting()) {
				updateTableActions();
				Chapter chapter = getSelectedChapter();
				if(chapter != null) {
					if(!fileEditor.getPlayerPanel().isPlaying()) {
						fileEditor.getPlayerPanel().setCurrentPosition(getSelectedChapter().getStartTime()+500);
					}
				}
			}
		};
	}

	/**
	 * Runs on selection changes and clipboard changes. It recomputes every selection-dependent
	 * action and shows the first selected row's preview, or passes -1 when nothing is selected.
	 * The preview is reloaded before the file editor's image actions check hasImage.
	 */
	private void updateTableActions() {
		
		List<Chapter> selected = getSelectedChapters();
		getRemoveRowAction().setEnabled(selected.size()>0);
		getShiftTimesAction().setEnabled(selected.size()>0);
		getSaveImagesAction().setEnabled(getSelectedChaptersWithImages().size()>0);
		getCopyImageFromAboveAction().setEnabled(!getChaptersForCopyImages().isEmpty());

		int i = metadataTable.getSelectedRow();
		if(i>-1) {
			fileEditor.reloadPreview(metadataTable.convertRowIndexToModel(i));
		}else {
			fileEditor.reloadPreview(-1);
		}
		fileEditor.getSaveImageAction().setEnabled(fileEditor.hasImage());
		fileEditor.getShowImageAction().setEnabled(fileEditor.hasImage());
		getCopyImageAction().setEnabled(selected.size() == 1 && 
				selected.get(0).getImageData() != null);
		
		getPasteImageAction().setEnabled(getImageFromClipboard() != null);
		
	}

	/**
	 * Runs on every model change. Only events covering a single row reload the preview, using that
	 * model row directly. A full data change (rows 0 to Integer.MAX_VALUE) is skipped. A structure
	 * change, which reports -1 for both rows, reloads preview -1.
	 */
	private TableModelListener createTableModelListener() {
		return e -> {
			updateTextPreviews();
			fileEditor.getPlayerPanel().updateChapters(getChaptersData());
			if(e.getFirstRow() == e.getLastRow()) {
				fileEditor.reloadPreview(e.getFirstRow());
			}
			fileEditor.getSaveImageAction().setEnabled(fileEditor.hasImage());
			fileEditor.getShowImageAction().setEnabled(fileEditor.hasImage());
			getSaveImagesAction().setEnabled(getSelectedChaptersWithImages().size()>0);
		};
	}

	public void dropCoordinates(Point point) {
		// The point is taken relative to this editor and converted to the table's coordinates.
		// Points outside any row give -1 and leave the selection unchanged.
		Point tablePoint = SwingUtilities.convertPoint(this, point, metadataTable);
		int row = metadataTable.rowAtPoint(tablePoint);
		if(row > -1) {
			metadataTable.setRowSelectionInterval(row, row);
		}
	}

	/**
	 * Applies the image to the first selected row only, and does nothing when no row is selected.
	 * dropCoordinates can select the row under the drop point first.
	 */
	public void dropImage(ImageData data) {
		int index = metadataTable.getSelectedRow();
		if(index > -1) {
			metadataTableModel.updateImage(metadataTable.convertRowIndexToModel(index), data);
		}
	}
	
	/**
	 * The dialog proposes 5 seconds. Cancel returns null and changes nothing. Negative values move
	 * chapters earlier, and text that is not an integer is logged and ignored.
	 */
	public Action getShiftTimesAction() {
		
		if(shiftTimesAction == null) {
			
			shiftTimesAction = new AbstractAction("Shift chapters time...") {
				
				@Override
				public void actionPerformed(ActionEvent e) {

					int[] rows = metadataTable.getSelectedRows();
					if(rows.length > 0) {
						String value = (String)JOptionPane.showInputDialog(MetadataEditor.this, "Enter shift interval in seconds:",
								"Shift chapters time", JOptionPane.QUESTION_MESSAGE, null, null, "5");
						if(value != null) {
							try{
								shiftTimes(rows, Integer.parseInt(value));
							}catch(NumberFormatException ex) {
								LOG.warning("Invalid shift time value: "+value);
							}
						}
					}
					
				}
			};
			
		}
		
		return shiftTimesAction;
	}
	
	/**
	 * Each selected chapter is shifted by interval seconds, converted to milliseconds (-5 becomes
	 * -5000), with the MP3 length passed as the upper limit. When realignTimes reports a change,
	 * the rows may have moved, so the shifted chapters are found again by indexOf and reselected.
	 */
	private void shiftTimes(int[] rows, int interval) {
		if(rows.length > 0) {
			long maxLen = fileEditor.getMp3Length();
			List<Chapter> selected = new ArrayList<Chapter>();
			for(int i=0;i<rows.length;i++) {
				int modelIndex = metadataTable.convertRowIndexToModel(rows[i]);
				Chapter chapter = metadataTableModel.getData().get(modelIndex);
				chapter.shiftTime(interval * 1000, maxLen);
				selected.add(chapter);
			}
			if(metadataTableModel.realignTimes(maxLen)) {
				metadataTable.clearSelection();
				for(Chapter chapter:selected) {
					int modelIndex = metadataTableModel.getData().indexOf(chapter);
					int tableIndex = metadataTable.convertRowIndexToView(modelIndex);
					metadataTable.getSelectionModel().addSelectionInterval(tableIndex, tableIndex);
				}
			}
		}
	}
	
	/**
	 * A single chapter's bytes are decoded and saved as one image, with a warning if decoding
	 * yields null. Two or more chapters are handed to ImagesSaver as a list.
	 */
	public Action getSaveImagesAction() {
		
		if(saveImagesAction == null) {
			
			saveImagesAction = new AbstractAction("Save images from chapters") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					List<Chapter> chapters = getSelectedChaptersWithImages();
					if(!chapters.isEmpty()) {
						if(chapters.size() == 1) {
							ImageSaver saver = new ImageSaver(MetadataEditor.this);
							Chapter chapter = chapters.get(0);
							BufferedImage image = GUIUtils.createImageFromBytes(chapter.getImageData().getData());
							if(image != null) {
								saver.save(image);
							}else {
								showMessage("Image save error", String.format("Cannot save image file from chapter %s", chapter.getTitle()), 
										JOptionPane.WARNING_MESSAGE);
							}
						}else {
							ImagesSaver saver = new ImagesSaver(MetadataEditor.this);
							saver.save(chapters);
						}
					}
				}
			};
			
		}
		
		return saveImagesAction;
	}
	
    /**
     * The hint depends on whether an MP3 is loaded, so fileEditor must be set before the first
     * empty paint. The y value is the text baseline, centred on one line height and raised half a
     * line more when there are two lines. For a height of 400 and a line height of 30, one line
     * sits at 185; two lines sit at 170 and 200. Each line is centred horizontally: 300 px of text
     * in a 600 px table starts at 150.
     */
    private void paintIfEmpty(Graphics g) {
    	
        g.setColor(metadataTable.getBackground());
        g.fillRect(0, 0, metadataTable.getWidth(), metadataTable.getHeight());
        
        String line1 = "Drop the MP3 file here!";
        String line2 = "";
        
        if(fileEditor.hasMp3File()) {
        	line1 = "Drop the chapters file here";
        	line2 = "or enter chapters manually";
        }
        
        g.setFont(metadataTable.getFont().deriveFont(Font.BOLD, 24));
        g.setColor(UIManager.getColor("TableHeader.bottomSeparatorColor"));
        
        Rectangle2D bounds1 = g.getFontMetrics().getStringBounds(line1, g);
        Rectangle2D bounds2 = g.getFontMetrics().getStringBounds(line2, g);
        
        int lineHeight = (int)bounds1.getHeight();
        
        int y = metadataTable.getHeight() / 2 - lineHeight / 2;

        if(!"".equals(line2)) {
        	y -= lineHeight / 2;
        }
        
        int x = metadataTable.getWidth() / 2 - (int)bounds1.getWidth() / 2;
        
        g.drawString(line1, x, y);
        
        if(!"".equals(line2)) {
            y += lineHeight;
            x = metadataTable.getWidth() / 2 - (int)bounds2.getWidth() / 2;        	
            g.drawString(line2, x, y);
        }
        
    }

	@Override
	public void subtitleSelected(SubtitleEntry subtitleEntity) {
		setLastSelectedEntity(subtitleEntity);
	}

	/**
	 * Returns null rather than an empty list, so callers must handle null.
	 */
	@Override
	public List<Action> getActionsToIntegrate() {
		return null;
	}

	public SubtitleEntry getLastSelectedEntity() {
		return lastSelectedEntity;
	}

	public void setLastSelectedEntity(SubtitleEntry lastSelectedEntity) {
		this.lastSelectedEntity = lastSelectedEntity;
	}

	/**
	 * Uses the single entry from getChaptersForCopyImages. The target gets the above chapter's
	 * ImageData object, and updateRow fires the model change that refreshes the previews.
	 */
	public Action getCopyImageFromAboveAction() {
		if(copyImageFromAboveAction == null) {
			copyImageFromAboveAction = new AbstractAction("Copy image from above") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					Map<Chapter, Chapter> chapters = getChaptersForCopyImages();
					if(!chapters.isEmpty()) {
						Chapter target = chapters.keySet().iterator().next();
						Chapter source = chapters.values().iterator().next();
						target.setImageData(source.getImageData());
						metadataTableModel.updateRow(target);
					}
				}
			};
		}
		return copyImageFromAboveAction;
	}

	/**
	 * Appends the podcast's "title" property, or an empty line when it is missing, at the end of
	 * the notepad.
	 */
	public Action getPasteTitleAction() {
		if(pasteTitleAction == null) {
			pasteTitleAction = new AbstractAction("Insert podcast title") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					String title = fileEditor.getPodcastProperties().getProperty("title", "")+"\n";
					notepad.append(title);
					notepad.requestFocusInWindow();
				}
			
			};
		}
		return pasteTitleAction;
	}

	/**
	 * Labelled "Current" because it renders the type selected in the combo, not a fixed one.
	 */
	public Action getPasteDescriptionAction() {
		if(pasteDescriptionAction == null) {
			pasteDescriptionAction = new AbstractAction("Current") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					insertDescription(notepad, true, (OutputType)outputTypeCombo.getSelectedItem());
				}
			};
		}
		return pasteDescriptionAction;
	}

	/**
	 * Empties the notepad in one step.
	 */
	public Action getClearNotepadAction() {
		
		if(clearNotepadAction == null) {
			
			clearNotepadAction = new AbstractAction("Clear notepad") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					notepad.setText("");					
				}
				
			};
			
		}
		
		return clearNotepadAction;
		
	}

	/**
	 * Does nothing when the clipboard holds no image or no row is selected. Every pasted image is
	 * stored as JPEG under the fixed name clipboard.jpg.
	 */
	public Action getPasteImageAction() {
		
		if(pasteImageAction == null) {
			
			pasteImageAction = new AbstractAction("Paste image") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					
					BufferedImage image = getImageFromClipboard();
					String fileName = "clipboard.jpg";
					
					if(image != null) {
						
						// JPEG keeps no alpha, so the image is drawn onto white first.
						BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
						rgb.createGraphics().drawImage(image, 0, 0, Color.WHITE, null);
						int[] rows = metadataTable.getSelectedRows();

						// The clipboard image is encoded again for each selected row, giving each
						// row its own ImageData. A row whose encoding throws IOException is left
						// unchanged with a warning, and the remaining rows still get the image.
						for(int i=0;i<rows.length;i++) {
							
					        ImageData data = new ImageData();
					        
							try {
								data.setData(FileUtilities.readImageData(rgb, fileName));
						        data.setMimeType("image/jpeg");
						        data.setFileName(fileName);
						        data.setExtension("jpg");
						        int rowIndex = metadataTable.convertRowIndexToModel(rows[i]);
								metadataTableModel.updateImage(rowIndex, data);
							} catch (IOException e1) {
								showMessage("Image paste error", "Cannot paste image: " + e1.getMessage(), JOptionPane.WARNING_MESSAGE);
							}

						}						
						
					}
					
				}
				
			};
			
		}
		
		return pasteImageAction;
		
	}

	/**
	 * Works only with exactly one selected chapter whose image bytes are present. The bytes are
	 * decoded with ImageIO and placed on the system clipboard as an image; if reading throws
	 * IOException, a warning names the chapter.
	 */
	public Action getCopyImageAction() {
		
		if(copyImageAction == null) {
			
			copyImageAction = new AbstractAction("Copy image") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					
					Chapter chapter = getSelectedChapter();
					
					if(chapter != null) {
						if(chapter.getImageData() != null &&
								chapter.getImageData().getData() != null) {
							ImageData data = chapter.getImageData();
							ByteArrayInputStream bais = new ByteArrayInputStream(data.getData());
							try {
								BufferedImage buf = ImageIO.read(bais);
								TransferableImage trans = new TransferableImage(buf);
								Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
								c.setContents(trans, null);								
							} catch (IOException e1) {
								showMessage("Image copy error", String.format("Cannot copy image from chapter %s", chapter.getTitle()),
										JOptionPane.WARNING_MESSAGE);
							}

						}
					}
				}
				
			};
			
		}
		
		return copyImageAction;
	}
	
	/**
	 * Wraps one Image for the clipboard and offers it only as DataFlavor.imageFlavor.
	 */
	class TransferableImage implements Transferable {

	    Image image;

	    public TransferableImage(Image image) {
	        this.image = image;
	    }

	    public Object getTransferData(DataFlavor flavor)
	        throws UnsupportedFlavorException, IOException {
	        // With a null image the request fails with UnsupportedFlavorException even for the
	        // image flavor.
	        if (flavor.equals(DataFlavor.imageFlavor) && image != null) {
	            return image;
	        }
	        else {
	            throw new UnsupportedFlavorException(flavor);
	        }
	    }

	    /**
	     * A new array holding only the image flavor is built on each call.
	     */
	    public DataFlavor[] getTransferDataFlavors() {
	        DataFlavor[] flavors = new DataFlavor[1];
	        flavors[0] = DataFlavor.imageFlavor;
	        return flavors;
	    }

	    /**
	     * Scans the advertised flavors, so only imageFlavor returns true.
	     */
	    public boolean isDataFlavorSupported(DataFlavor flavor) {
	        DataFlavor[] flavors = getTransferDataFlavors();
	        for (int i = 0; i < flavors.length; i++) {
	            if (flavor.equals(flavors[i])) {
	                return true;
	            }
	        }

	        return false;
	    }
	}	

}
