/*
 * Callbacks through which a worker reports chunks, its result or a failure.
 */
package pl.kl.tools.quicktools.gui.worker;

public interface WorkerObjectListener<T, E> {

	void error(Exception e, String message);

	void done(T object);

	void processing(E chunk);

}
