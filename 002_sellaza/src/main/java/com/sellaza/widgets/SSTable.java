package com.sellaza.widgets;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A JTable with column widths set by index, optional striped rows and a width that fits its
 * contents.
 */
public class SSTable extends JTable {

	/**
	 * The background of the even rows of a striped table (row 0, 2, 4...); odd rows are white.
	 * Cell renderers of their own use it too.
	 */
	public static final Color ROW_COLOR_2 = new Color(237, 243, 254);

	private boolean alternatingRowColors = false;

	public SSTable(TableModel model) {
		super(model);
	}

	/**
	 * From now on unselected rows are striped, ROW_COLOR_2 and white, whatever the cell renderer.
	 */
	public void setAlternatingRowColors() {
		alternatingRowColors = true;
		repaint();
	}

	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component cell = super.prepareRenderer(renderer, row, column);
		if (alternatingRowColors && !isCellSelected(row, column)) {
			cell.setBackground(row % 2 == 0 ? ROW_COLOR_2 : Color.WHITE);
		}
		return cell;
	}

	/**
	 * Sets the preferred width of the column at the given view index.
	 */
	public void setColumnWidth(int column, int width) {
		getColumnModel().getColumn(column).setPreferredWidth(width);
	}

	/**
	 * Selects exactly the given view rows; rows past the end of the table are skipped.
	 */
	public void setRowSelection(int[] viewRows) {
		clearSelection();
		if (viewRows == null)
			return;
		for (int i = 0; i < viewRows.length; i++) {
			if (viewRows[i] >= 0 && viewRows[i] < getRowCount()) {
				addRowSelectionInterval(viewRows[i], viewRows[i]);
			}
		}
	}

	/**
	 * The width that shows every header and cell whole: per column the widest of its header and
	 * its cells plus the intercell spacing, summed over the columns.
	 */
	public int getOptimalWidth() {
		int total = 0;
		for (int col = 0; col < getColumnCount(); col++) {
			TableColumn column = getColumnModel().getColumn(col);
			TableCellRenderer headerRenderer = column.getHeaderRenderer();
			if (headerRenderer == null && getTableHeader() != null)
				headerRenderer = getTableHeader().getDefaultRenderer();
			int width = 0;
			if (headerRenderer != null)
				width = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, col).getPreferredSize().width;
			for (int row = 0; row < getRowCount(); row++) {
				width = Math.max(width, prepareRenderer(getCellRenderer(row, col), row, col).getPreferredSize().width);
			}
			total += width + getIntercellSpacing().width;
		}
		return total;
	}
}
