/*
 * A checked exception that carries only a message text.
 */
package pl.kl.tools.podcast.mp3chapters.parser;

public class ChapterParseException extends Exception {

    public ChapterParseException(String message) {
        super(message);
    }

}
