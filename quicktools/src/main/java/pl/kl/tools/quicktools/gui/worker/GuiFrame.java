package pl.kl.tools.quicktools.gui.worker;

/**
 * A window or panel that a worker disables while it runs and reports its messages to.
 */
public interface GuiFrame {

	void showMessage(String title, String message, int type);

	void enableGui(boolean enable);

}
