/*
 * JFrame base that gives GuiFrame its showMessage as a modal JOptionPane dialog over the frame;
 * subclasses still supply enableGui.
 */
package pl.kl.tools.quicktools.gui.worker;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public abstract class AbstractGuiFrame extends JFrame implements GuiFrame {

	public AbstractGuiFrame(String title) {
		super(title);
	}

	@Override
	public void showMessage(String title, String message, int type) {
		JOptionPane.showMessageDialog(this, message, title, type);
	}

}
