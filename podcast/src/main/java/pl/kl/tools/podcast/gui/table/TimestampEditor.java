/*
 * Start-time cell editor: a centred text field that stops editing only when its trimmed text
 * matches the timestamp pattern. On a mismatch the field is coloured as invalid and stays open.
 * Each new edit restores the original background. The accepted text is what
 * MetadataTableModel.setValueAt decodes.
 */
package pl.kl.tools.podcast.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import pl.kl.tools.quicktools.gui.GUIUtils;

/**
 * Edits a start time as {@code hh:mm:ss} or {@code mm:ss}; other text is marked and not accepted.
 */
public class TimestampEditor extends DefaultCellEditor {

    /**
     * Optional hours of one to three digits, then minutes and seconds of one or two digits with
     * tens 0-5. For example "1:05:09" and "5:9" match, while "1:60" and any fraction of a second
     * do not.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("(\\d{1,3}:)?[0-5]?\\d:[0-5]?\\d");

    private JTextField field;
    private Color background;

    public TimestampEditor() {
        super(new JTextField());
        field = (JTextField) getComponent();
        field.setHorizontalAlignment(SwingConstants.CENTER);
        // Kept so a later edit can undo the invalid colour.
        background = field.getBackground();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Needed because a refused edit leaves the field marked.
        field.setBackground(background);
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    @Override
    public boolean stopCellEditing() {
        if (!TIMESTAMP.matcher(field.getText().trim()).matches()) {
            field.setBackground(GUIUtils.INVALID);
            return false;
        }
        return super.stopCellEditing();
    }
}
