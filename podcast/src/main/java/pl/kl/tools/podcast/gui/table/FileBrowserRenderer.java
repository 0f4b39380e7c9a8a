package pl.kl.tools.podcast.gui.table;

import java.io.File;

import javax.swing.table.DefaultTableCellRenderer;

import pl.kl.tools.quicktools.gui.panel.ImageData;

/**
 * Shows the file name of a chapter's image.
 */
public class FileBrowserRenderer extends DefaultTableCellRenderer {

    @Override
    protected void setValue(Object value) {
        setText(nameOf((ImageData) value));
    }

    /**
     * @return the image's file name without folders, "image" for one without a name, "" for none.
     */
    static String nameOf(ImageData data) {
        if (data == null) {
            return "";
        }
        return data.getFileName() != null ? new File(data.getFileName()).getName() : "image";
    }
}
