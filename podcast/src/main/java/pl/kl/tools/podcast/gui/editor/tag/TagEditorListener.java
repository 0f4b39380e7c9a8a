package pl.kl.tools.podcast.gui.editor.tag;

/**
 * Told about every edit made in the tag editor.
 */
public interface TagEditorListener {

    void tagChanged();

}
