package pl.kl.tools.podcast.mp3chapters.parser;

import java.util.List;
import java.util.Properties;

import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.quicktools.gui.panel.ImageData;

/**
 * Chapters, cover and tag properties of a podcast episode.
 */
public interface IChapterParseResult {

    List<Chapter> getChapters();

    ImageData getImageData();

    Properties getProperties();

}
