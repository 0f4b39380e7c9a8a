/*
 * Callback that receives the file a finished transcription produced.
 */
package pl.kl.tools.podcast.gui.subtitles;

import java.io.File;

public interface TranscriptionListener {

    void transcriptionCompleted(File transcriptionFile);

}
