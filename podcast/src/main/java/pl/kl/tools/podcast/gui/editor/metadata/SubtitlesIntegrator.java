package pl.kl.tools.podcast.gui.editor.metadata;

import java.util.List;

import javax.swing.Action;

import pl.kl.tools.quicktools.utils.subtitle.SubtitleEntry;

/**
 * A component that follows the selected subtitle and may offer actions for the subtitles window.
 */
public interface SubtitlesIntegrator {

    void subtitleSelected(SubtitleEntry subtitleEntity);

    /**
     * @return actions for the subtitles window, or null.
     */
    List<Action> getActionsToIntegrate();

}
