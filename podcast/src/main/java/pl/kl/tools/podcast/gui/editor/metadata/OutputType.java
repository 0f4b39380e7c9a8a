/*
 * Output formats for chapter data; toString gives the label shown to the user, e.g. "Spotify
 * HTML".
 */
package pl.kl.tools.podcast.gui.editor.metadata;

public enum OutputType {

    TEXT("Text"), SPOTIFY_HTML("Spotify HTML"), JSON("JSON");

    private String label;

    private OutputType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
