/*
 * Turns a dropped list of files into a map from drop-type id to the files of that type, using the
 * whitelist returned by getDropTypes. Files that no type accepts are left out, so an empty
 * whitelist gives an empty map. Since ItemTransferHandler.acceptMap by default wants exactly one
 * key, only drops whose kept files all share one type reach the listener.
 */
package pl.kl.tools.quicktools.dnd;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileTransferHandler extends ItemTransferHandler<List<File>> {
    /**
     * List of potentially accepted data types (whitelist)
     */
    private List<DropType> dropTypes;

    public FileTransferHandler(DropItemListener<List<File>> dropItemListener) {
        super(dropItemListener);
    }

    @Override
    protected DataFlavor getSupportedDataFlavor() {
        return DataFlavor.javaFileListFlavor;
    }

    @Override
    protected Map<String, List<File>> process(Object data) {
        List<File> list = (List) data;
        Map<String, List<File>> map = new HashMap<>();
        for (File file : list) {
            // The first matching type in list order wins, so a broad type such as ANY_FILE placed
            // first hides narrower types behind it.
            DropType dt = getDropTypeForFile(file);
            if (dt != null) {
                List<File> currentFiles = map.get(dt.getId());
                if (currentFiles == null) {
                    currentFiles = new ArrayList<>();
                    map.put(dt.getId(), currentFiles);
                }
                currentFiles.add(file);
            }
        }
        return map;
    }

    public List<DropType> getDropTypes() {
        if (dropTypes == null) {
            dropTypes = new ArrayList<>();
        }
        return dropTypes;
    }

    public DropType getDropTypeForFile(File file) {
        for (DropType dropType : getDropTypes()) {
            if (dropType.accept(file)) {
                return dropType;
            }
        }
        return null;
    }
}
