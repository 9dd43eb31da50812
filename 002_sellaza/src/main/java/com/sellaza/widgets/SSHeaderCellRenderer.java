package com.sellaza.widgets;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A column header renderer that shows a Component header value (such as a HeaderPanel) as it is.
 * Any other value is drawn by the table header's own renderer.
 */
public class SSHeaderCellRenderer implements TableCellRenderer {

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value instanceof Component) {
			return (Component)value;
		}
		if (table != null && table.getTableHeader() != null) {
			TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
			// Column headers that use this renderer must not be asked to draw themselves again.
			if (renderer != null && renderer != this) {
				return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		}
		DefaultTableCellRenderer label = new DefaultTableCellRenderer();
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setText(value == null ? "" : value.toString());
		return label;
	}
}
