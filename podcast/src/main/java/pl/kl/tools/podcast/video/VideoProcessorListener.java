/*
 * Receives progress messages and errors from video work and answers whether that work should stop.
 */
package pl.kl.tools.podcast.video;

public interface VideoProcessorListener {

    void message(String message);

    void error(String message, Exception e);

    boolean cancelled();

}
