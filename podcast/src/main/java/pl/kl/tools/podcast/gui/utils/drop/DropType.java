package pl.kl.tools.podcast.gui.utils.drop;

/**
 * Kinds of files dropped on the main window.
 */
public enum DropType {
    MP3, CHAPTER, GRAPHICS, WAV, SUBTITLE
}
