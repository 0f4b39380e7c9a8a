package pl.kl.tools.podcast.gui.info;

import java.io.File;

/**
 * Receives the MP3 info while a measurement runs.
 */
public interface MeasureListener {

    void notify(String mp3Info, boolean finish);

    String getBackupInfo();

    File getSourceMp3File();

}
