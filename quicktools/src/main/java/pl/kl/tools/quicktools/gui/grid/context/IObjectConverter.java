/*
 * One-method interface that turns a value into the text shown for it.
 */
package pl.kl.tools.quicktools.gui.grid.context;

public interface IObjectConverter {

	String convertToString(Object value);

}
