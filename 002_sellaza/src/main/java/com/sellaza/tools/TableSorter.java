package com.sellaza.tools;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Sits between a table model and its JTable and shows the model's rows in sorted order. A click on
 * a column header sorts by that column; a second click on the same column reverses the order.
 * Earlier sort columns stay on as tie breakers.
 *
 * The sort order is kept as a string of "column,direction;" pairs, the first pair sorting first,
 * with direction 1 for ascending and -1 for descending ("6,1;" sorts column 6 ascending). It is
 * stored in the preferences under the key given to the constructor and restored from there.
 *
 * View rows are what the table shows; modelIndex turns one into the row of the wrapped model.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

	public static final int ASCENDING = 1;
	public static final int DESCENDING = -1;

	private final String prefsKey;
	private final TableModel model;
	private JTableHeader tableHeader;

	// Sort columns, most important first, and their directions
	private final List sortColumns = new ArrayList();
	private final List sortDirections = new ArrayList();

	// viewToModel[viewRow] is the model row, or null while it has to be worked out again
	private Integer[] viewToModel;

	private final MouseAdapter headerListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			TableColumnModel columns = tableHeader.getColumnModel();
			int viewColumn = columns.getColumnIndexAtX(e.getX());
			if (viewColumn == -1)
				return;
			int column = columns.getColumn(viewColumn).getModelIndex();
			if (column == -1)
				return;
			toggleSorting(column);
		}
	};

	public TableSorter(String prefsKey, TableModel model) {
		this.prefsKey = prefsKey;
		this.model = model;
		model.addTableModelListener(this);
		readSortingsFromString(Prefs.get(prefsKey, ""));
	}

	public void setTableHeader(JTableHeader header) {
		if (tableHeader != null)
			tableHeader.removeMouseListener(headerListener);
		tableHeader = header;
		if (tableHeader != null)
			tableHeader.addMouseListener(headerListener);
	}

	/**
	 * Replaces the sort order with the one in the string (the form described above) and stores it.
	 * Pairs that do not parse are left out; an empty string leaves the rows unsorted.
	 */
	public void setSortingsFromString(String sortings) {
		readSortingsFromString(sortings);
		sortingChanged();
	}

	public String getSortingsString() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < sortColumns.size(); i++)
			result.append(sortColumns.get(i)).append(",").append(sortDirections.get(i)).append(";");
		return result.toString();
	}

	/** The model row shown at the given view row. */
	public int modelIndex(int viewRow) {
		return getViewToModel()[viewRow].intValue();
	}

	private void readSortingsFromString(String sortings) {
		sortColumns.clear();
		sortDirections.clear();
		if (sortings == null)
			return;
		StringTokenizer pairs = new StringTokenizer(sortings, ";");
		while (pairs.hasMoreTokens()) {
			String pair = pairs.nextToken();
			int comma = pair.indexOf(',');
			if (comma == -1)
				continue;
			try {
				Integer column = Integer.valueOf(pair.substring(0, comma).trim());
				int direction = Integer.parseInt(pair.substring(comma + 1).trim()) < 0 ? DESCENDING : ASCENDING;
				if (!sortColumns.contains(column)) {
					sortColumns.add(column);
					sortDirections.add(Integer.valueOf(direction));
				}
			}
			catch (NumberFormatException e) {
			}
		}
	}

	private void toggleSorting(int column) {
		Integer key = Integer.valueOf(column);
		int at = sortColumns.indexOf(key);
		int direction = ASCENDING;
		if (at == 0)
			direction = -((Integer) sortDirections.get(0)).intValue();
		if (at != -1) {
			sortColumns.remove(at);
			sortDirections.remove(at);
		}
		sortColumns.add(0, key);
		sortDirections.add(0, Integer.valueOf(direction));
		sortingChanged();
	}

	private void sortingChanged() {
		Prefs.put(prefsKey, getSortingsString());
		viewToModel = null;
		fireTableDataChanged();
		if (tableHeader != null)
			tableHeader.repaint();
	}

	private Integer[] getViewToModel() {
		// A model that changed its row count without telling yet is sorted again too.
		if (viewToModel == null || viewToModel.length != model.getRowCount()) {
			int rows = model.getRowCount();
			Integer[] order = new Integer[rows];
			for (int i = 0; i < rows; i++)
				order[i] = Integer.valueOf(i);
			if (sortColumns.size() > 0) {
				Arrays.sort(order, new Comparator() {
					public int compare(Object a, Object b) {
						return compareRows(((Integer) a).intValue(), ((Integer) b).intValue());
					}
				});
			}
			viewToModel = order;
		}
		return viewToModel;
	}

	private int compareRows(int row1, int row2) {
		for (int i = 0; i < sortColumns.size(); i++) {
			int column = ((Integer) sortColumns.get(i)).intValue();
			if (column >= model.getColumnCount())
				continue;
			int result = compareValues(model.getValueAt(row1, column), model.getValueAt(row2, column));
			if (result != 0)
				return result * ((Integer) sortDirections.get(i)).intValue();
		}
		return row1 - row2;
	}

	/**
	 * Nulls sort first. Numbers compare by value, Comparables of one class by compareTo, and
	 * anything else by its text, without regard to case.
	 */
	private static int compareValues(Object a, Object b) {
		if (a == null)
			return b == null ? 0 : -1;
		if (b == null)
			return 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String))
			return ((Comparable) a).compareTo(b);
		return a.toString().compareToIgnoreCase(b.toString());
	}

	// TableModel, passed on to the wrapped model in view order:

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(modelIndex(row), column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(modelIndex(row), column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, modelIndex(row), column);
	}

	/**
	 * Any change of the wrapped model can move rows, so the order is worked out again and the
	 * table told that all its data changed. A change of the columns is passed on as it is.
	 */
	public void tableChanged(TableModelEvent e) {
		viewToModel = null;
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			fireTableChanged(e);
			return;
		}
		fireTableDataChanged();
	}
}
