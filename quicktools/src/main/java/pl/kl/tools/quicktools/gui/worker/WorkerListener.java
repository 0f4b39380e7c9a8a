package pl.kl.tools.quicktools.gui.worker;

/**
 * Listener of a worker that publishes text messages.
 */
public interface WorkerListener<T> extends WorkerObjectListener<T, String> {

	void message(String message);

}
