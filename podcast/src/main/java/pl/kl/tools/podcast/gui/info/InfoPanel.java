/*
 * Read-only monospaced text area in a scroll pane, sized for 10 rows by 34 columns, that shows the
 * MP3 info. updateInfo replaces the whole text each time.
 */
package pl.kl.tools.podcast.gui.info;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import pl.kl.tools.quicktools.gui.GUIUtils;

/**
 * Read-only monospaced text with the MP3 info.
 */
public class InfoPanel extends JPanel {

    private JTextArea infoArea;

    public InfoPanel() {
        super(new BorderLayout());
        infoArea = new JTextArea(10, 34);
        infoArea.setFont(GUIUtils.createMonoFont());
        infoArea.setEditable(false);
        add(new JScrollPane(infoArea));
    }

    /**
     * Null shows nothing.
     */
    public void updateInfo(String info) {
        infoArea.setText(info == null ? "" : info);
        // Moves the caret back to the start so the view shows the first line, not wherever setText
        // left the caret.
        infoArea.setCaretPosition(0);
    }
}
