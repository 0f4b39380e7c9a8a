/*
 * Fixes the published chunk type to String, matching WorkerListener's text messages.
 */
package pl.kl.tools.quicktools.gui.worker;

public abstract class AbstractWorker<T> extends AbstractObjectWorker<T, String> {

	public AbstractWorker(WorkerListener<T> listener) {
		super(listener);
	}

}
