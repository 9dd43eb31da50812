/*
 * Sizes each column of a JTable to fit its header and cell contents, usable as a Swing action or
 * as a Runnable to run later. Both actionPerformed and run pass a table and a target width to
 * fitTable. fitTable measures each column's header and every cell through their renderers, keeps
 * the largest width, caps it, and spreads any clear surplus of the target width evenly. It then
 * writes the widths back to the columns.
 */
package com.sellaza.widgets;

import com.sellaza.tools.SS;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * This class is a combination AbstractAction and Runnable. When it is performed it uses FitTable
 * to resize the columns on the given table. Run() will do the same.
 */
public class FitTableColumnsAction extends AbstractAction implements Runnable {

	private JTable table;
	private int savedWidth;
	
	/**
	 * Leaves table null, so actionPerformed takes the table from the event source and run has no
	 * table to fit.
	 */
	public FitTableColumnsAction() {
		super("Fit Table Columns");
	}
	
	public FitTableColumnsAction(JTable t, int w) {
		super("Fit Table Columns");
		table = t;
		savedWidth = w;
	}
	
	/**
	 * With no table given, the event source must itself be the JTable, and a width of 0 means no
	 * surplus is spread over the columns; otherwise the saved width is used.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (table == null) {
			fitTable((JTable)ae.getSource(), 0);
		} else {
			fitTable(table, savedWidth);
		}
	}
	
	/**
	 * Needs a table given through the two-argument constructor.
	 */
	public void run() {
		fitTable(table, savedWidth);
	}
	
	public static void fitTable(JTable table, int tableWidth) {
		fitTable(table, tableWidth, 150);
	}
	
	/**
	 * A perColumnLimit of 0 turns the cap off. The two-argument overload passes 150.
	 */
	public static void fitTable(JTable table, int tableWidth, int perColumnLimit) {
		JTableHeader header = table.getTableHeader();
		
		int rowCount = table.getRowCount();
		
		Enumeration columns = table.getColumnModel().getColumns();
		
		// Indexed in enumeration order. The second loop walks the same enumeration, so index i
		// refers to the same column in both loops.
		int[] preferredWidths = new int[table.getColumnCount()];
		int totalPreferredWidth = 0;
		for (int i=0; columns.hasMoreElements(); i++) {
			TableColumn column = (TableColumn)columns.nextElement();
			
			int col = header.getColumnModel().getColumnIndex(column.getIdentifier());
			//Get the width needed for the headerValue
			int width = (int)table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, column.getIdentifier(), false, false,-1,col).getPreferredSize().getWidth();
			SS.debug("FitTable action header["+i+"] "+ table.getColumnModel().getColumn(col).getHeaderValue() +" wanted "+width, 1);
			// Header values that are not Strings, such as icons, are held to at most 20 px here.
			// Wider cell contents can still raise the width.
			if (!(table.getColumnModel().getColumn(col).getHeaderValue() instanceof String)) {
				width = Math.min(width, 20);
			}
			
			for (int row=0; row<rowCount; row++) {
				int prefWidth = (int)table.getCellRenderer(row, col).getTableCellRendererComponent(table, table.getValueAt(row, col), false, false, row, col).getPreferredSize().getWidth();
				width = Math.max(width, prefWidth);
			}
			
			if (perColumnLimit != 0) {
				width = Math.min(width, perColumnLimit);
			}
			SS.debug("FitTable action preferredWidths["+i+"] = "+width, 1);
			preferredWidths[i] = width;
			totalPreferredWidth += width;
		}
		
		
		if (tableWidth == 0) {
			SS.debug("FitTable action tableWidth == 0. table.getPreferredWidth="+table.getPreferredSize().getWidth()+", table.getWidth="+table.getWidth()+", totalPreferredWidth="+totalPreferredWidth+", parent.width="+table.getParent().getPreferredSize().getWidth(), 1);
		}
		
		// The 10 px margin ignores small surpluses. For example, a target of 600 with a total of
		// 450 over 4 columns gives 150 / 4 = 37 extra per column, and integer division drops 2 px.
		// A target of 0 never passes this test.
		if (tableWidth > totalPreferredWidth + 10) {
			int extraSpacePerColumn = (tableWidth - totalPreferredWidth) / table.getColumnCount();
			SS.debug("FitTable action extraSpacePerColumn "+extraSpacePerColumn, 4);
			
			for (int i=0; i<preferredWidths.length; i++) {
				preferredWidths[i] += extraSpacePerColumn;
			}
		}
		
		
		columns = table.getColumnModel().getColumns();
		for (int i=0; columns.hasMoreElements(); i++) {
			TableColumn column = (TableColumn)columns.nextElement();
			
			// Each column in turn is marked as the header's resizing column before its width is
			// set, and the last one stays marked afterwards.
			header.setResizingColumn(column);
			
			// Intercell spacing is added on top of the measured content width.
			column.setWidth(preferredWidths[i] + table.getIntercellSpacing().width);
			column.setPreferredWidth(preferredWidths[i] + table.getIntercellSpacing().width);
		}
	}

}
