/*
 * Defines the fixed podcast kinds, each with a display label that toString returns, a bracketed
 * suffix and a base name for cover images.
 */
package pl.kl.tools.podcast.logic;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum PodcastType {

	NORMAL("Normal", "[normal]", "gadaniegadesa_normal"), 
	FIELD("Field recording", "[field]", "gadaniegadesa_wterenie"), 
	INTERVIEW("Gadułki", "[gadulki]", "gadaniegadesa_gadulki"), 
	/**
	 * TOOLBOX shares the "[normal]" suffix with NORMAL, so a suffix alone cannot tell the two
	 * apart.
	 */
	TOOLBOX("Narzędziownik", "[normal]", "gadaniegadesa_narzedziownik"), 
	RETRO("Retrospekcja", "[retro]", "gadaniegadesa_retro");

	/**
	 * A HashSet of all constants, so iterating it does not follow declaration order.
	 */
	public static final Set<PodcastType> ALL = new HashSet<>(Arrays.asList(PodcastType.values()));

	private String description;
	private String suffix;
	private String coverName;

	private PodcastType(String description, String suffix, String coverName) {
		this.description = description;
		this.suffix = suffix;
		this.coverName = coverName;
	}
	
	public String getDescription(){
		return description;
	}
	
	public String getSuffix(){
		return suffix;
	}

	/**
	 * FIELD yields "gadaniegadesa_wterenie.png" here and "gadaniegadesa_wterenie_yt.png" from
	 * getCoverNameForYT.
	 */
	public String getCoverName() {
		return coverName + ".png";
	}

	public String getCoverNameForYT() {
		return coverName + "_yt.png";
	}

	@Override
	public String toString() {
		return getDescription();
	}

}
