package pl.kl.tools.podcast.gui.editor;

import java.util.List;

import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.parser.ChapterParseException;
import pl.kl.tools.podcast.mp3chapters.parser.IChapterParseResult;

/**
 * Joins the chapters with the rest of the episode's data.
 */
public interface DataBuilder {

    IChapterParseResult buildData(List<Chapter> chapters) throws ChapterParseException;

}
