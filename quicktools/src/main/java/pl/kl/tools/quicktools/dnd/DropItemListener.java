package pl.kl.tools.quicktools.dnd;

import java.awt.Point;
import java.util.Map;

/**
 * Receives dropped data grouped by drop type id, and the pointer position during a drag.
 */
public interface DropItemListener<T> {
    /**
     * Called when a data object is ready
     * @param map the data object
     */
    void drop(Map<String, T> map);

    /**
     * Called when a dropping takes place
     * @param coords the place were the drop action occurs
     */
    void coordinates(Point coords);
}
