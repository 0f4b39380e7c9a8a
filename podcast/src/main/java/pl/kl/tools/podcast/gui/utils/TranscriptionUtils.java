package pl.kl.tools.podcast.gui.utils;

import java.util.logging.Logger;

import pl.kl.tools.quicktools.utils.RecentFileManager;

/**
 * Where the Whisper program is and which model it uses, from the settings {@code whisper.path} and
 * {@code whisper.model}. Transcription is offered only when a path is set.
 */
public class TranscriptionUtils {

    private static final Logger LOG = Logger.getLogger(TranscriptionUtils.class.getName());
    public static final String DEFAULT_MODEL = "base";

    private static String whisperPath = "";
    private static String whisperModel = DEFAULT_MODEL;

    /**
     * Reads both settings again; an unset model is the default one.
     */
    public static void checkWhisper() {
        RecentFileManager settings = RecentFileManager.getInstance();
        whisperPath = settings.getValue("whisper.path", "").trim();
        whisperModel = settings.getValue("whisper.model", DEFAULT_MODEL).trim();
        LOG.info(isWhisperAvailable() ? "Whisper: " + whisperPath + ", model " + whisperModel : "Whisper location not set.");
    }

    public static boolean isWhisperAvailable() {
        return !whisperPath.isEmpty();
    }

    public static String getWhisperPath() {
        return whisperPath;
    }

    public static String getWhisperModel() {
        return whisperModel;
    }
}
