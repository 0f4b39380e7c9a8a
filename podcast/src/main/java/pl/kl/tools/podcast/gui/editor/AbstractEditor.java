/*
 * Base panel for editors that act as a GuiFrame. Messages appear as a JOptionPane dialog centred
 * on the panel, with the caller's title and message type. Each subclass decides which of its
 * controls enableGui switches on or off.
 */
package pl.kl.tools.podcast.gui.editor;

import java.awt.LayoutManager;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import pl.kl.tools.quicktools.gui.worker.GuiFrame;

public abstract class AbstractEditor extends JPanel implements GuiFrame {

    protected static final Logger LOG = Logger.getLogger(AbstractEditor.class.getName());

    public AbstractEditor(LayoutManager layout) {
        super(layout);
    }

    @Override
    public void showMessage(String title, String message, int type) {
        JOptionPane.showMessageDialog(this, message, title, type);
    }

    @Override
    public abstract void enableGui(boolean enable);
}
