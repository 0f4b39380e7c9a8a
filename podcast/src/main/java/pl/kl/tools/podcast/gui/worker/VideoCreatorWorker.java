/*
 * Renders a video from an MP3 and its ChapterEntity in the background. A VideoProcessor is set up
 * with the ffmpeg binary, a JSON config, the size from VideoParameters and a temporary output
 * directory. Processor messages are forwarded to the worker listener, and a reported error is
 * stored and thrown after processing, so the worker fails even if process returns normally.
 */
package pl.kl.tools.podcast.gui.worker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import pl.kl.tools.podcast.data.ChapterEntity;
import pl.kl.tools.podcast.mp3chapters.utils.NormalizationOptions;
import pl.kl.tools.podcast.video.SubtitleOptions;
import pl.kl.tools.podcast.video.VideoParameters;
import pl.kl.tools.podcast.video.VideoProcessor;
import pl.kl.tools.podcast.video.VideoProcessorListener;
import pl.kl.tools.podcast.video.VideoUtils;
import pl.kl.tools.quicktools.gui.worker.AbstractWorker;
import pl.kl.tools.quicktools.gui.worker.WorkerListener;
import pl.kl.tools.quicktools.utils.FileUtilities;

public class VideoCreatorWorker extends AbstractWorker<File> {
	
	private File mp3File;
	private ChapterEntity entity;
	private File outputFile;
	private SubtitleOptions subtitleOptions;
	private VideoProcessorListener videoListener;
	private VideoParameters videoParameters;
	/**
	 * Set by the processor listener, each report replaces the previous one, so only the last error
	 * is thrown.
	 */
	private Exception error;
	
	public VideoCreatorWorker(WorkerListener<File> listener, File mp3File, ChapterEntity entity, File outputFile, 
			VideoParameters videoParameters, SubtitleOptions subtitleOptions) {
		super(listener);
		this.subtitleOptions = subtitleOptions;
		this.videoParameters = videoParameters;
		this.mp3File = mp3File;
		this.entity = entity;
		this.outputFile = outputFile;
		
		// Messages reach the worker listener. An error report is kept and thrown once the
		// processor returns, and cancelled() always returns false.
		videoListener = new VideoProcessorListener() {
			
			@Override
			public void message(String message) {
				listener.message(message);
			}
			
			@Override
			public void error(String message, Exception e) {
				error = new IOException(message, e);
			}
			
			@Override
			public boolean cancelled() {
				return false;
			}
		};
	}
	
	@Override
	protected File doInBackground() throws Exception {
		VideoProcessor vp = new VideoProcessor();
		// This path is resolved against the working directory.
		File videoConfig = new File("./ffmpeg/videoconfig.json");
		File ffmpegFile = VideoUtils.checkFFMPEGFile();
		// Each run gets a new temporary working directory, removed afterwards. The finished video
		// is written to outputFile, which is what the worker returns.
		File tempDir = Files.createTempDirectory("ccvideo").toFile();
		
		vp.addListener(videoListener);
		vp.setVideoHeight(videoParameters.getHeight());
		vp.setVideoWidth(videoParameters.getWidth());
		vp.setFfmpegFile(ffmpegFile);
		vp.setConfigFile(videoConfig);
		vp.setOutputDir(tempDir);
		
		try {
			// The temporary directory is removed even when process throws; such an exception
			// propagates and the stored error is not checked.
			vp.process(mp3File, entity, createNormalizationFromMp3(), subtitleOptions, outputFile);
		} finally {
			FileUtilities.removeDir(tempDir);
		}
		if (error != null) {
			throw error;
		}
		
        return outputFile;
	}
	
	/**
	 * Normalization follows the user's choice in VideoParameters with an empty first argument;
	 * only stereo files get a -16.0 LUFS target, and mono keeps whatever NormalizationOptions sets
	 * by default.
	 */
	private NormalizationOptions createNormalizationFromMp3() throws IOException {
        NormalizationOptions normalizationOptions = new NormalizationOptions("", videoParameters.isUseNormalization());
        if (VideoUtils.isStereoFile(mp3File)) {
            // Dla stereo ustawiamy jak chcemy...
            normalizationOptions.setLufs(-16.0);
        }

        return normalizationOptions;
	}
	
}
