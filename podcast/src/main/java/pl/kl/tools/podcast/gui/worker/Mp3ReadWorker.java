/*
 * Reads an MP3 into a ChapterEntity on a background worker. Creator supplies the chapter text and
 * list, and mp3agic gives the length and the info items. Selected ID3v2 text fields go into the
 * entity's properties and the album image becomes the cover. When enabled, properties from
 * KasterUtils are merged in only if the tags gave neither album nor artist. An
 * InvalidDataException is rethrown with a fixed message.
 */
package pl.kl.tools.podcast.gui.worker;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.gui.info.InfoItemUtils;
import pl.kl.tools.podcast.gui.utils.KasterUtils;
import pl.kl.tools.podcast.mp3chapters.Creator;
import pl.kl.tools.quicktools.gui.panel.ImageData;
import pl.kl.tools.quicktools.gui.worker.AbstractWorker;
import pl.kl.tools.quicktools.gui.worker.WorkerListener;
import pl.kl.tools.quicktools.utils.FileUtilities;

public class Mp3ReadWorker extends AbstractWorker<ChapterEntity> {
	
	private static final Logger LOGGER = Logger.getLogger(Mp3ReadWorker.class.getName());
	
	private File mp3File;
	
	private boolean importKasterData = false;
		
	public Mp3ReadWorker(WorkerListener<ChapterEntity> listener, File mp3File, boolean importKasterData) {
		super(listener);
		this.mp3File = mp3File;
		this.importKasterData = importKasterData;
	}
	
	@Override
	protected ChapterEntity doInBackground() throws Exception {
		return buildEntity();
	}
	
	/**
	 * Null values are skipped because Properties, a Hashtable, throws on a null value, so an
	 * absent tag field leaves no key at all.
	 */
	private void put(Properties p, String key, String value) {
		if (value != null) {
			p.setProperty(key, value);
		}
	}
	
	public ChapterEntity buildEntity() throws BaseException,
			IOException {
		
		try {
			Creator creator = new Creator();
			
			Mp3File mp3 = new Mp3File(mp3File);
			
			ChapterEntity entity = new ChapterEntity();
			entity.setSourceMp3File(mp3File);
			entity.setChapterText(creator.listChapters(mp3File));
			entity.setLength(mp3.getLength());
			entity.setMp3Info(InfoItemUtils.buildInfo(mp3, null));
			
			// Clearing first means the only keys are the ones added below, which makes the
			// album/artist test further down reflect the tags alone.
			entity.getProperties().clear();
			entity.setChapters(creator.getAllChapters(mp3File));
			
			if (mp3.hasId3v2Tag()) {
				LOGGER.info(String.format("File %s contains MP3 Tags, reading...", mp3File.getAbsolutePath()));
				ID3v2 id3v2Data = mp3.getId3v2Tag();
				put(entity.getProperties(), "artist", id3v2Data.getArtist());
				put(entity.getProperties(), "album", id3v2Data.getAlbum());
				put(entity.getProperties(), "copyright", id3v2Data.getCopyright());
				put(entity.getProperties(), "date", id3v2Data.getDate());
				put(entity.getProperties(), "year", id3v2Data.getYear());
				put(entity.getProperties(), "title", id3v2Data.getTitle());
				put(entity.getProperties(), "publisher", id3v2Data.getPublisher());
				put(entity.getProperties(), "url", id3v2Data.getUrl());
				
				if (id3v2Data.getAlbumImage() != null) {
					ImageData blob = new ImageData();
					blob.setMimeType(id3v2Data.getAlbumImageMimeType());
					// The file extension for the cover is derived from the tag's MIME type, not
					// from any file name.
					blob.setExtension(FileUtilities.getExtensionForMime(blob.getMimeType()));
					blob.setData(id3v2Data.getAlbumImage());
					entity.setCoverImageData(blob);
				}
			}
			
			if (importKasterData) {
				Properties kasterProperties = KasterUtils.getInstance().readKasterProperties(mp3File);
				if (kasterProperties.size() > 0) {
					// Kaster data is all or nothing: any album or artist tag blocks all of it.
					// Otherwise putAll overwrites equal keys, so a tag title with no album or
					// artist is replaced by a Kaster title if one exists.
					if (entity.getProperties().containsKey("album") || entity.getProperties().containsKey("artist")) {
						LOGGER.info(String.format("Kaster's properties available for file %s but ignored because of mp3 tags: %s", 
								mp3File.getAbsolutePath(), entity.getProperties().toString()));
					} else {
						LOGGER.info(String.format("There are %d Kaster's properties for file %s, applying... %s", 
								kasterProperties.size(), mp3File.getAbsolutePath(), kasterProperties.toString()));
						entity.getProperties().putAll(kasterProperties);
					}
				} else {
					LOGGER.info(String.format("Kaster's properties for file %s checking is enabled, but nothing is found.", 
							mp3File.getAbsolutePath()));
				}
			} else {
				LOGGER.info(String.format("Kaster's properties for file %s checking is disabled.", 
						mp3File.getAbsolutePath()));
			}
			return entity;
		} catch (InvalidDataException e) {
			throw new InvalidDataException("Unsupported MP3 Tags in file!", e);
		}
	}
	
}
