/*
 * Background reader for a chapters file, chosen by extension. JSON goes to readJson, XML to
 * FileUtilities.readEntityFile, and anything else is read line by line, in CSV mode only for
 * ".csv". The chapters are then sorted by start and each end is chained to the next start. The
 * entity gets the chapters and Creator.toText of them before it is returned. A RuntimeException
 * during parsing becomes a ChapterParseException that names the file.
 */
package pl.kl.tools.podcast.gui.worker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.podcast.mp3chapters.Creator;
import pl.kl.tools.podcast.mp3chapters.parser.ChapterParseException;
import pl.kl.tools.quicktools.gui.worker.AbstractWorker;
import pl.kl.tools.quicktools.gui.worker.WorkerListener;
import pl.kl.tools.quicktools.utils.FileUtilities;

/**
 * Reads a chapters file (.txt, .csv, .json or .xml) into a ChapterEntity.
 */
public class MetadataReadWorker extends AbstractWorker<ChapterEntity> {

	/**
	 * Leading digits, then one or two ":" groups of one or two digits, and an optional fraction of
	 * up to three digits. For example "1:02:03.5" or "62:03"; minutes are not capped at 59 here.
	 */
	private static final String TIME = "(\\d+(?::\\d{1,2}){1,2}(?:\\.\\d{1,3})?)";
	/** "hh:mm:ss[.mmm] Title" or "(mm:ss) Title". */
	private static final Pattern TEXT_LINE = Pattern.compile("\\(?" + TIME + "\\)?(?:\\s+(.*))?");
	/**
	 * Used only in CSV mode, to test that a field is a timestamp.
	 */
	private static final Pattern TIMESTAMP = Pattern.compile(TIME);

	private File file;

	public MetadataReadWorker(WorkerListener<ChapterEntity> listener, File file) {
		super(listener);
		this.file = file;
	}

	@Override
	protected ChapterEntity doInBackground() throws Exception {
		ChapterEntity entity = new ChapterEntity();
		entity.setSourceMetadataFile(file);
		// The extension includes its dot, and is lowercased so ".JSON" is handled too.
		String extension = FileUtilities.extension(file.getName(), "").toLowerCase();
		List<Chapter> chapters;
		try {
			if (".json".equals(extension)) {
				chapters = readJson(entity.getProperties());
			} else if (".xml".equals(extension)) {
				// Copied into an ArrayList so the sort below can reorder it.
				chapters = new ArrayList<>(FileUtilities.<List<Chapter>>readEntityFile(file));
			} else {
				chapters = readLines(".csv".equals(extension));
			}
		} catch (RuntimeException e) {
			// Covers, for example, a JSON syntax error, a chapter without startTime, or a number
			// too large for toMillis.
			throw new ChapterParseException(String.format("Cannot read chapters from %s: %s", file.getName(), e));
		}
		// Files may list chapters out of order, and the end chaining below needs ascending starts.
		chapters.sort(Comparator.comparingInt(Chapter::getStartTime));
		for (int i = 0; i < chapters.size(); i++) {
			Chapter chapter = chapters.get(i);
			if (i + 1 < chapters.size()) {
				// Starts 0, 65000 and 130000 give ends 65000 and 130000, and the last chapter
				// keeps at least 130000.
				chapter.setEndTime(chapters.get(i + 1).getStartTime());
			} else {
				// Without the MP3's length the last chapter keeps its own end, at least its start.
				chapter.setEndTime(Math.max(chapter.getEndTime(), chapter.getStartTime()));
			}
		}
		entity.setChapters(chapters);
		entity.setChapterText(Creator.toText(chapters));
		return entity;
	}

	/**
	 * Text lines "hh:mm:ss[.mmm] Title" / "(mm:ss) Title", or CSV lines with a timestamp and a title
	 * field separated by the first of tab, ";" or "," found in the first line; a CSV header is skipped.
	 */
	private List<Chapter> readLines(boolean csv) throws IOException, ChapterParseException {
		List<Chapter> chapters = new ArrayList<>();
		// Stays null until the first non-empty CSV line, which then fixes the separator for the
		// whole file.
		String split = null;
		int number = 0;
		for (String line : readText()) {
			// Counts blank lines too, so error messages give the real line in the file.
			number++;
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			String time = null;
			String title = null;
			if (csv) {
				if (split == null) {
					// Tab wins over ";", and ";" over ","; so "0:00;Intro, part 1" is split on
					// ";".
					String separator = line.contains("\t") ? "\t" : line.contains(";") ? ";" : ",";
					// Separators inside double quotes are not split on.
					split = separator + "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
					// Only this first line may be skipped as a header; a later line without a
					// timestamp throws below.
					if (!TIMESTAMP.matcher(unquote(line.split(split, -1)[0])).matches()) {
						continue;
					}
				}
				String[] fields = line.split(split, -1);
				// Fields after the second are ignored. A single field or a non-timestamp first
				// field leaves time null.
				if (fields.length > 1 && TIMESTAMP.matcher(unquote(fields[0])).matches()) {
					time = unquote(fields[0]);
					title = unquote(fields[1]);
				}
			} else {
				Matcher matcher = TEXT_LINE.matcher(line);
				if (matcher.matches()) {
					time = matcher.group(1);
					// A line holding only a time gets an empty title.
					title = matcher.group(2) == null ? "" : matcher.group(2).trim();
				}
			}
			if (time == null) {
				throw new ChapterParseException(String.format("Cannot read line %d of %s: %s", number, file.getName(), line));
			}
			Chapter chapter = new Chapter();
			chapter.setStartTime(toMillis(time));
			chapter.setTitle(title);
			chapters.add(chapter);
		}
		return chapters;
	}

	/**
	 * A UTF-8 byte order mark is looked for first, as FileUtilities' encoding guess takes it for windows-1250.
	 */
	private List<String> readText() throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		// A BOM-only file gives empty text, hence no lines.
		if (bytes.length > 2 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
			return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8).lines().toList();
		}
		return FileUtilities.readTextFile(file);
	}

	private static String unquote(String field) {
		field = field.trim();
		// A lone quote character is left as it is. Inside quotes, doubled quotes become one: "a
		// ""b""" gives a "b".
		if (field.length() > 1 && field.startsWith("\"") && field.endsWith("\"")) {
			field = field.substring(1, field.length() - 1).replace("\"\"", "\"");
		}
		return field;
	}

	private static int toMillis(String time) {
		// The last part is seconds with an optional fraction; earlier parts are multiplied by 60,
		// then 3600. For example "1:02:03.5" gives 3.5 + 120 + 3600 = 3723.5, which is 3723500 ms.
		String[] parts = time.split(":");
		double seconds = Double.parseDouble(parts[parts.length - 1]);
		for (int i = parts.length - 2, factor = 60; i >= 0; i--, factor *= 60) {
			seconds += Integer.parseInt(parts[i]) * factor;
		}
		return (int) Math.round(seconds * 1000);
	}

	/**
	 * The podcast namespace chapters JSON; its title, author and podcastName become the properties
	 * title, artist and album.
	 */
	private List<Chapter> readJson(Properties properties) throws IOException {
		// A root that is not an object throws IllegalStateException, which doInBackground wraps.
		JsonObject root = JsonParser.parseString(String.join("\n", readText())).getAsJsonObject();
		// Pairs of JSON key and property name.
		String[][] keys = {{"title", "title"}, {"author", "artist"}, {"podcastName", "album"}};
		for (String[] key : keys) {
			if (root.has(key[0])) {
				properties.setProperty(key[1], root.get(key[0]).getAsString());
			}
		}
		List<Chapter> chapters = new ArrayList<>();
		// Without a "chapters" array this loop throws NullPointerException, which is also wrapped.
		for (JsonElement element : root.getAsJsonArray("chapters")) {
			JsonObject item = element.getAsJsonObject();
			Chapter chapter = new Chapter();
			// Seconds in the JSON, so 62.5 becomes 62500 ms.
			chapter.setStartTime((int) Math.round(item.get("startTime").getAsDouble() * 1000));
			if (item.has("endTime")) {
				// Only the last chapter's end survives, because doInBackground overwrites the
				// others.
				chapter.setEndTime((int) Math.round(item.get("endTime").getAsDouble() * 1000));
			}
			chapter.setTitle(item.has("title") ? item.get("title").getAsString() : "");
			if (item.has("url")) {
				chapter.setUrl(item.get("url").getAsString());
			}
			chapters.add(chapter);
		}
		return chapters;
	}

}
