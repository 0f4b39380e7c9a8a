/*
 * Builds a chapters JSON document from a parse result, printed by Gson. Tag properties become
 * top-level fields, and each chapter becomes an entry with its start in seconds, its title and an
 * optional URL.
 */
package pl.kl.tools.podcast.mp3chapters.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Properties;

import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.parser.IChapterParseResult;

/**
 * Podcast namespace chapters JSON (version 1.2.0).
 */
public class JSONConverter {

    public static final String VERSION = "1.2.0";

    public static String convertChaptersToJSON(IChapterParseResult data) {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        Properties properties = data.getProperties();
        addIfPresent(root, "title", properties.getProperty("title"));
        // The tag's artist and album properties map to the author and podcastName fields.
        addIfPresent(root, "author", properties.getProperty("artist"));
        addIfPresent(root, "podcastName", properties.getProperty("album"));
        JsonArray chapters = new JsonArray();
        for (Chapter chapter : data.getChapters()) {
            JsonObject item = new JsonObject();
            int start = chapter.getStartTime();
            // Whole seconds are written without a fraction.
            item.addProperty("startTime", start % 1000 == 0 ? (Number) (start / 1000) : (Number) (start / 1000.0));
            item.addProperty("title", chapter.getTitle() == null ? "" : chapter.getTitle());
            addIfPresent(item, "url", chapter.getUrl());
            chapters.add(item);
        }
        root.add("chapters", chapters);
        // HTML escaping is off, so characters such as < and & are written as they are.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root);
    }

    private static void addIfPresent(JsonObject object, String key, String value) {
        // Null or blank values leave the key out instead of writing an empty string.
        if (value != null && !value.isBlank()) {
            object.addProperty(key, value);
        }
    }

}
