/*
 * Parses a UTF-8 JSON file with Gson into a VideoConfig. Because VideoConfig has a no-argument
 * constructor, fields absent from the JSON keep its initial values.
 */
package pl.kl.tools.podcast.gui.utils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Reads the video configuration file.
 */
public final class VideoConfigUtils {

    private VideoConfigUtils() {
    }

    public static VideoConfig getVideoConfig(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            VideoConfig config = new Gson().fromJson(reader, VideoConfig.class);
            // An empty file gives no object.
            return config != null ? config : new VideoConfig();
        } catch (JsonParseException e) {
            // Malformed JSON is turned into an IOException, so callers handle a single exception
            // type; read errors pass through unchanged.
            throw new IOException("Invalid video configuration " + file + ": " + e.getMessage(), e);
        }
    }
}
