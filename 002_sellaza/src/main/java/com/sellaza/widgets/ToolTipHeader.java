package com.sellaza.widgets;

import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * A table header that shows a tool tip of its own for each column. The tips are given by model
 * column index; where none is given the header's own tool tip text is shown.
 */
public class ToolTipHeader extends JTableHeader {

	private String[] toolTips;

	public ToolTipHeader(TableColumnModel model) {
		super(model);
	}

	public void setToolTipStrings(String[] toolTips) {
		this.toolTips = toolTips;
	}

	public String getToolTipText(MouseEvent e) {
		int viewColumn = columnAtPoint(e.getPoint());
		if (viewColumn >= 0 && toolTips != null) {
			int modelColumn = getColumnModel().getColumn(viewColumn).getModelIndex();
			if (modelColumn < toolTips.length && toolTips[modelColumn] != null && toolTips[modelColumn].length() > 0) {
				return toolTips[modelColumn];
			}
		}
		return getToolTipText();
	}
}
