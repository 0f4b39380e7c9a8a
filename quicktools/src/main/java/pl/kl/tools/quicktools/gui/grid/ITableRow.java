package pl.kl.tools.quicktools.gui.grid;

/**
 * One row of a RowTableModel.
 */
public interface ITableRow<T> {

	Object getValueAt(int columnIndex);

	void setValueAt(Object value, int columnIndex);

	boolean isCellEditable(int columnIndex);

}
