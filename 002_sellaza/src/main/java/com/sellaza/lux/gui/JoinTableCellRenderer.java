/*
 * Draws every cell of the join table: black text, or white when selected, and alternating
 * backgrounds on unselected rows. Map cells that contain the weekly map are shown in bold.
 * Host-name cells are coloured by the rating stored at index 18 of the row, which is found through
 * JoinGame.getTranslatedRow.
 */
package com.sellaza.lux.gui;

import com.sellaza.widgets.SSTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class JoinTableCellRenderer extends DefaultTableCellRenderer {
	/**
	 * Supplies weeklyMap and the rows vector, both read directly from the JoinGame.
	 */
	private JoinGame parent;

	public JoinTableCellRenderer(JoinGame theParent) {
		parent = theParent;
	}

	private Color greenHost = new Color(20, 255, 10);
	private Color yellowHost = new Color(200, 200, 10);
	private Color orangeHost = new Color(220, 80, 10);
	private Color redHost = new Color(205, 20, 10);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The superclass returns this same renderer for every cell and resets its font, so the
		// bold set for one cell does not carry over to the next.
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		cell.setForeground(isSelected ? java.awt.Color.WHITE : java.awt.Color.BLACK);

		if (column == 2 && parent.weeklyMap != null && value.toString().indexOf(parent.weeklyMap) != -1) // bold text for weekly map
			cell.setFont(new Font(cell.getFont().getName(), Font.BOLD, cell.getFont().getSize()));
		else if (column == 0) { // host name column
			//Color the fonts of hosts based on their reliability/rating
			try {
				// row is a view index and must be mapped through the sorter before it can index
				// rows; a null rating leaves the plain colour.
				Object ratingString = ((Object[]) parent.rows.get(parent.getTranslatedRow(row)))[18];
				if (ratingString != null) {
					float rating = Float.parseFloat((String) ratingString);
					// A higher rating is redder. For example, 2.3 gives orange and 1.8 gives
					// yellow; 1.5 gives bright bold green when selected and darker green
					// otherwise.
					if (rating >= 2.5)
						cell.setForeground(redHost);
					else if (rating >= 2.2)
						cell.setForeground(orangeHost);
					else if (rating >= 1.7)
						cell.setForeground(yellowHost);
					else if (isSelected) { // green only when selected
						cell.setForeground(greenHost);
						cell.setFont(new Font(cell.getFont().getName(), Font.BOLD, cell.getFont().getSize()));
					} else
						cell.setForeground(new Color(0, 200, 0)); // darker green when not selected
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (!isSelected) {
			// Alternate the row colors so they're easy to read.
			if (row % 2 == 0)
				cell.setBackground(SSTable.ROW_COLOR_2);
			else
				cell.setBackground(java.awt.Color.WHITE);
		}

		return cell;
	}
}
