/*
 * Walks the RIFF chunks once, collecting the rates from "fmt ", the audio size from "data", cue
 * ids with sample offsets, and labels by cue id. Each cue then becomes a chapter whose start is
 * the offset in milliseconds. The chapters are sorted, untitled ones are numbered in playback
 * order, and each end is chained to the next start. The last chapter ends at the audio length, or
 * at its own start when that length is unknown.
 */
package pl.kl.tools.podcast.gui.worker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.kl.tools.podcast.mp3chapters.Chapter;
import pl.kl.tools.quicktools.gui.worker.AbstractWorker;
import pl.kl.tools.quicktools.gui.worker.WorkerListener;

/**
 * Reads chapters from the cue points of a WAV file ("cue " chunk), titled by the "labl" entries
 * of its "LIST"/"adtl" chunk.
 */
public class WaveFileReadWorker extends AbstractWorker<List<Chapter>> {

	private File wavFile;

	public WaveFileReadWorker(WorkerListener<List<Chapter>> listener, File wavFile) {
		super(listener);
		this.wavFile = wavFile;
	}

	@Override
	protected List<Chapter> doInBackground() throws Exception {
		Map<Integer, Long> cues = new LinkedHashMap<>();
		Map<Integer, String> labels = new HashMap<>();
		long sampleRate = 0;
		long byteRate = 0;
		long dataSize = 0;
		try (RandomAccessFile file = new RandomAccessFile(wavFile, "r")) {
			ByteBuffer header = read(file, 12);
			// Both tags are read little-endian; bytes 4-7, the RIFF size, are not checked.
			if (header.getInt() != 0x46464952 || header.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
				throw new IOException("Not a WAV file: " + wavFile.getName());
			}
			// Each chunk: 4-byte id, 4-byte little-endian size, data padded to an even length.
			while (file.length() - file.getFilePointer() >= 8) {
				ByteBuffer chunkHeader = read(file, 8);
				String id = new String(chunkHeader.array(), 0, 4, StandardCharsets.US_ASCII);
				// Masked so the size is read as unsigned.
				long size = chunkHeader.getInt(4) & 0xFFFFFFFFL;
				// Worked out before the body is read, so seek(next) skips whatever was left unread
				// plus the pad byte; size 13 advances 14 bytes.
				long next = file.getFilePointer() + size + (size & 1);
				if ("fmt ".equals(id)) {
					// The first 12 bytes suffice, since the sample rate is at offset 4 and the
					// byte rate at 8.
					ByteBuffer fmt = read(file, 12);
					sampleRate = fmt.getInt(4) & 0xFFFFFFFFL;
					byteRate = fmt.getInt(8) & 0xFFFFFFFFL;
				} else if ("data".equals(id)) {
					// Samples are not read; only the size is needed, for the last chapter's end.
					dataSize = size;
				} else if ("cue ".equals(id)) {
					// The first int is the count, followed by 24-byte records from offset 4: the
					// id at +0 and the sample offset at +20.
					ByteBuffer cue = read(file, (int) size);
					int count = cue.getInt();
					// A repeated cue id keeps its first place in the LinkedHashMap but the last
					// offset.
					for (int i = 0; i < count; i++) {
						// Cue point: id, position, data chunk id, chunk start, block start, sample offset.
						cues.put(cue.getInt(4 + i * 24), cue.getInt(4 + i * 24 + 20) & 0xFFFFFFFFL);
					}
				} else if ("LIST".equals(id)) {
					// Lists other than "adtl" are dropped by readLabels.
					readLabels(read(file, (int) size), labels);
				}
				file.seek(next);
			}
		}
		// Cue positions are in samples, so without a rate no time can be computed.
		if (sampleRate == 0) {
			throw new IOException("No format chunk in WAV file: " + wavFile.getName());
		}
		List<Chapter> chapters = new ArrayList<>();
		for (Map.Entry<Integer, Long> cue : cues.entrySet()) {
			Chapter chapter = new Chapter();
			// The product is a long; for example offset 441000 at 44100 Hz gives 10000 ms.
			chapter.setStartTime((int) (cue.getValue() * 1000 / sampleRate));
			chapter.setTitle(labels.get(cue.getKey()));
			chapters.add(chapter);
		}
		chapters.sort(Comparator.comparingInt(Chapter::getStartTime));
		for (int i = 0; i < chapters.size(); i++) {
			// Numbering happens after the sort, so "Chapter n" uses the 1-based position in
			// playback order.
			if (chapters.get(i).getTitle() == null) {
				chapters.get(i).setTitle("Chapter " + (i + 1));
			}
			// For example 1764000 data bytes at 176400 bytes per second give 10000 ms; with no
			// byte rate the last chapter ends at its start.
			chapters.get(i).setEndTime(i + 1 < chapters.size() ? chapters.get(i + 1).getStartTime()
					: (int) Math.max(chapters.get(i).getStartTime(), byteRate > 0 ? dataSize * 1000 / byteRate : 0));
		}
		return chapters;
	}

	/**
	 * "labl" subchunks of an "adtl" list: cue point id and a zero-terminated text.
	 */
	private void readLabels(ByteBuffer list, Map<Integer, String> labels) {
		if (list.limit() < 4 || list.getInt(0) != 0x6C746461) { // "adtl"
			return;
		}
		int position = 4;
		while (position + 8 <= list.limit()) {
			String id = new String(list.array(), position, 4, StandardCharsets.US_ASCII);
			int size = list.getInt(position + 4);
			// A negative or overrunning size stops parsing, keeping the labels found so far.
			if (size < 0 || position + 8 + size > list.limit()) {
				break;
			}
			// The first 4 bytes are the cue id, so a shorter subchunk holds no text.
			if ("labl".equals(id) && size > 4) {
				int end = position + 12;
				// The scan stops at a zero byte or at the subchunk's end, so text without a
				// terminator is still read.
				while (end < position + 8 + size && list.get(end) != 0) {
					end++;
				}
				labels.put(list.getInt(position + 8), new String(list.array(), position + 12, end - position - 12, StandardCharsets.UTF_8));
			}
			// Subchunks are padded to an even length, like chunks.
			position += 8 + size + (size & 1);
		}
	}

	private static ByteBuffer read(RandomAccessFile file, int length) throws IOException {
		byte[] bytes = new byte[length];
		// A file shorter than requested throws EOFException.
		file.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

}
