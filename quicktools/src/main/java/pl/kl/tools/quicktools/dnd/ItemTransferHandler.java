package pl.kl.tools.quicktools.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.TransferHandler;

public abstract class ItemTransferHandler<T> extends TransferHandler {
    protected Logger log = Logger.getLogger(ItemTransferHandler.class.getName());
    /**
     * A listener, this gets the data object
     */
    private DropItemListener<T> listener;

    public ItemTransferHandler(DropItemListener<T> dropItemListener) {
        this.listener = dropItemListener;
    }

    /**
     * Base method to check the target component whether it
     * can import the acquired data or not
     * @param support
     * @return true if drop action can occurs
     */
    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        if (!support.isDataFlavorSupported(getSupportedDataFlavor())) {
            return false;
        }

        // Only copy drops are taken; the source has to offer COPY among its actions.
        boolean copySupported = (COPY & support.getSourceDropActions()) == COPY;

        if (!copySupported) {
            return false;
        }
        // Swing calls canImport repeatedly while dragging, so the listener follows the pointer.
        // getDropLocation throws IllegalStateException when the transfer is not a drop, such as a
        // paste.
        listener.coordinates(support.getDropLocation().getDropPoint());

        support.setDropAction(COPY);
        return true;
    }

    protected abstract DataFlavor getSupportedDataFlavor();

    protected abstract Map<String, T> process(Object data);

    /**
     * Base method to process the transfered data
     * @param support
     * @return
     */
    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        // Repeats the drag checks, which also reports the coordinates once more for the final drop
        // point.
        if (!canImport(support)) {
            log.warning("Cannot drop this kind of data: " + support);
            return false;
        }

        Transferable t = support.getTransferable();
        try {
            // process data as Map<String, T>
            Map<String, T> map = process(t.getTransferData(getSupportedDataFlavor()));
            // With the default acceptMap, a drop that mixes two drop types, or matches none, never
            // reaches the listener.
            boolean mapIsAccepted = acceptMap(map);
            log.info(String.format("Drop action performed: %s, map is accepted: %s", map, mapIsAccepted));
            if (mapIsAccepted) {
                listener.drop(map);
            }
        } catch (UnsupportedFlavorException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        // Still returns true when the map was rejected; false is returned only when the check or
        // the data read fails.
        return true;
    }

    /**
     * The map size limits to 1 (you can override this in subclass).
     * @param map
     * @return true if the map contains only one item.
     */
    public boolean acceptMap(Map<String, T> map) {
        // Exactly one key means every accepted item shares a single drop type; an empty map is
        // rejected too.
        return map.size() == 1;
    }
}
