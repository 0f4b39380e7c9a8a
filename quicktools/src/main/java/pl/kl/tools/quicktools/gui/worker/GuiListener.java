package pl.kl.tools.quicktools.gui.worker;

import javax.swing.JOptionPane;

/**
 * Enables the frame's GUI when the worker ends; an error is shown on the frame first.
 */
public class GuiListener<T> implements WorkerListener<T> {

	private GuiFrame frame;

	public GuiListener(GuiFrame frame) {
		this.frame = frame;
	}

	@Override
	public void done(T object) {
		frame.enableGui(true);
	}

	@Override
	public void error(Exception e, String message) {
		frame.showMessage("Error", message, JOptionPane.ERROR_MESSAGE);
		frame.enableGui(true);
	}

	@Override
	public void processing(String chunk) {
		message(chunk);
	}

	@Override
	public void message(String message) {
	}

}
