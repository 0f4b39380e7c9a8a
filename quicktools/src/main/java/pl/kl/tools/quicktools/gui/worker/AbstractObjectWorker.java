/*
 * Runs a background task and forwards its outcome to a listener: published chunks go to
 * processing, the result to done, and failures to error. SwingWorker calls process and done on the
 * event dispatch thread, so the listener runs there.
 */
package pl.kl.tools.quicktools.gui.worker;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public abstract class AbstractObjectWorker<T, E> extends SwingWorker<T, E> {

	private WorkerObjectListener<T, E> listener;

	public AbstractObjectWorker(WorkerObjectListener<T, E> listener) {
		this.listener = listener;
	}

	public WorkerObjectListener<T, E> getListener() {
		return listener;
	}

	@Override
	protected abstract T doInBackground() throws Exception;

	@Override
	protected void done() {
		super.done();
		try {
			// get does not block here because done runs only after the task has finished; it
			// throws if the task failed, was cancelled or the thread was interrupted.
			T result = get();
			getListener().done(result);
		} catch (InterruptedException e) {
			reportError(e);
		} catch (ExecutionException e) {
			reportError(e);
		} catch (CancellationException e) {
			reportError(e);
		}
	}

	/**
	 * The cause holds what doInBackground threw. "Cannot process." is used only when there is no
	 * cause or it has no message.
	 */
	private void reportError(Exception e) {
		String message = "Cannot process.";

		if (e.getCause() != null && e.getCause().getMessage() != null) {
			message = e.getCause().getMessage();
		}
		getListener().error(e, message);
	}

	@Override
	protected void process(List<E> chunks) {
		super.process(chunks);

		if (chunks == null || chunks.isEmpty()) {
			return;
		}

		for (E chunk : chunks) {
			getListener().processing(chunk);
		}
	}

}
