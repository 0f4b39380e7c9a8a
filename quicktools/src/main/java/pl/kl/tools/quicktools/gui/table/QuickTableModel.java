/*
 * Table model over a list of plain row objects, with column names and classes given at
 * construction and cell values mapped by subclass methods. The list is created lazily, and adding
 * or removing a row fires an insert or delete event for that index. Without names the model has
 * one unnamed column, and without classes every column reports String.
 */
package pl.kl.tools.quicktools.gui.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public abstract class QuickTableModel<T> extends AbstractTableModel {

	private List<T> data;
	private String[] columnNames;
	private Class<?>[] columnClasses;

	public QuickTableModel() {
		this(null, null);
	}

	public QuickTableModel(String columnNames[]) {
		this(columnNames, null);
	}

	public QuickTableModel(String columnNames[], Class<?> columnClasses[]) {
		this.columnNames = columnNames;
		this.columnClasses = columnClasses;
	}

	public List<T> getData() {
		if (data == null) {
			data = new ArrayList<T>();
		}
		return data;
	}

	/**
	 * The old list is emptied first, unless it is the given list. A non-null list then becomes the
	 * backing list itself, not a copy, so later changes through the model show up in the caller's list.
	 */
	public void setData(List<T> data) {
		if (data != getData()) {
			getData().clear();
		}

		if (data != null) {
			this.data = data;
		}

		fireTableDataChanged();
	}

	public void addData(T row) {
		addData(row, -1);
	}

	public void addData(T row, int index) {
		// -1 means append; index is then set to the new last position, so the insert event names
		// the row that was added.
		if (index == -1) {
			getData().add(row);
			index = getData().size() - 1;
		} else {
			getData().add(index, row);
		}

		fireTableRowsInserted(index, index);
	}

	public void removeData(T row) {
		int index = getData().indexOf(row);
		// A row that is not in the list is ignored; equals decides the match, and only the first
		// match is removed.
		if (index > -1) {
			removeData(index);
		}
	}

	public void removeData(int index) {
		getData().remove(index);
		fireTableRowsDeleted(index, index);
	}
	
	public void clear() {
		// Passing null empties the current list but keeps it as the backing list.
		setData(null);
	}
	
	public int getRowCount() {
		return getData().size();
	}

	public int getColumnCount() {
		return getColumnNames().length;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		T data = getData().get(rowIndex);
		return getValueAt(data, columnIndex);
	}

	protected abstract Object getValueAt(T data, int columnIndex);

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		T data = getData().get(rowIndex);
		setValueAt(data, aValue, columnIndex);
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	/**
	 * The default does nothing, so writes have no effect unless a subclass overrides this, yet the
	 * cell-updated event still fires.
	 */
	protected void setValueAt(T data, Object aValue, int columnIndex) {

	}

	public String[] getColumnNames() {
		if (columnNames == null) {
			columnNames = new String[] { "" };
		}
		return columnNames;
	}

	public Class<?>[] getColumnClasses() {
		return columnClasses;
	}

	public Class<?> getColumnClass(int columnIndex) {
		if (getColumnClasses() == null) {
			return String.class;
		} else {
			return getColumnClasses()[columnIndex];
		}
	}

	public String getColumnName(int column) {
		return getColumnNames()[column];
	}

}
