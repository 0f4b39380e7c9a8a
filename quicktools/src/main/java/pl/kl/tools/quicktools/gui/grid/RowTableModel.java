/*
 * Table model that keeps its rows as ITableRow objects and passes cell reads, writes and
 * editability to the row at that index. The list is created lazily and kept for the model's
 * lifetime; setData copies the given rows into it rather than adopting the collection. Each
 * mutator fires the matching table event so attached views redraw.
 */
package pl.kl.tools.quicktools.gui.grid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public abstract class RowTableModel<T> extends AbstractTableModel {

	private List<ITableRow<T>> data;

	public int getRowCount() {
		return getData().size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		ITableRow<T> row = getData().get(rowIndex);
		return row.getValueAt(columnIndex);
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		ITableRow<T> row = getData().get(rowIndex);
		row.setValueAt(value, columnIndex);
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	public List<ITableRow<T>> getData() {
		if (data == null) {
			data = new ArrayList<ITableRow<T>>();
		}
		return data;
	}

	public void setData(Collection<ITableRow<T>> data) {
		getData().clear();

		if (data != null) {
			getData().addAll(data);
		}

		fireTableDataChanged();
	}

	public void add(ITableRow<T> row) {
		getData().add(row);
		fireTableRowsInserted(getData().size() - 1, getData().size() - 1);
	}

	public void add(Collection<ITableRow<T>> rows) {
		getData().addAll(rows);
		// The new rows sit at the end: adding 3 rows to a list of 5 gives size 8, so rows 5 to 7
		// are reported as inserted.
		fireTableRowsInserted(getData().size() - rows.size(),
				getData().size() - 1);
	}

	public void remove(int rowIndex) {
		if (rowIndex > -1) {
			getData().remove(rowIndex);
			fireTableRowsDeleted(rowIndex, rowIndex);
		}
	}

	public void remove(ITableRow<T> row) {
		// indexOf uses equals and gives -1 for a row that is not in the list, which the index
		// overload ignores.
		remove(getData().indexOf(row));
	}

	public void update(int rowIndex) {
		if (rowIndex > -1) {
			fireTableRowsUpdated(rowIndex, rowIndex);
		}
	}

	public void update(ITableRow<T> row) {
		update(getData().indexOf(row));
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		ITableRow<T> row = getData().get(rowIndex);
		return row.isCellEditable(columnIndex);
	}
	
}
