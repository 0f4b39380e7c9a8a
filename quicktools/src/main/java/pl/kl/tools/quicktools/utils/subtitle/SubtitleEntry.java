package pl.kl.tools.quicktools.utils.subtitle;

public interface SubtitleEntry {

	/**
	 * @return start of the subtitle in milliseconds.
	 */
	Long getStartTime();

}
