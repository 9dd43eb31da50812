/*
 * Sizes each column of a JTable to fit its header and widest cell within fixed bounds, then
 * spreads spare table width or takes a shortfall from one column. fitTable works in two passes
 * over the column model: the first measures widths into an array, and the second writes them back
 * to the columns. The class can serve as a Swing action, taking the table from the event when
 * built without one. It can also run as a Runnable, using the table and width given to its
 * constructor.
 */
package com.sellaza.ui;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import com.sellaza.tools.Debug;

public class FitTableColumnsAction extends AbstractAction implements Runnable
{
    private JTable table;
    private int width;

    public FitTableColumnsAction()
    {
        super("Fit Table Columns");
    }


    /**
     * A tableWidth of 0 means there is no target width, so fitTable only logs and applies the
     * measured widths.
     */
    public FitTableColumnsAction(JTable table, int tableWidth)
    {
        super("Fit Table Columns");
        this.table = table;
        width = tableWidth;
    }

    public void actionPerformed(ActionEvent ev)
    {
        // With no table given at construction, the event source must be the JTable. In that case
        // the width passed is 0; otherwise the stored width is passed.
        if (table == null)
            fitTable((JTable) ev.getSource(), 0);
        else
            fitTable(table, width);
    }


    /**
     * Uses only the stored table, so it needs the two-argument constructor.
     */
    public void run()
    {
        fitTable(table, width);
    }

    public static void fitTable(JTable table, int width)
    {
        log("FitTable resize action, width=" + width, 0);

        JTableHeader header = table.getTableHeader();

        int rowCount = table.getRowCount();

        // i counts columns in view order and indexes columnWidths, so the fixed position rules
        // below apply to view positions.
        Enumeration columns = table.getColumnModel().getColumns();
        int totalPreferredWidth = 0;
        int i = 0;
        int[] columnWidths = new int[table.getColumnCount()];
        while (columns.hasMoreElements())
        {
            TableColumn column = (TableColumn) columns.nextElement();

            int col = header.getColumnModel().getColumnIndex(column.getIdentifier());

            // The header renderer is asked with row -1, the header row, for the preferred width of
            // the title.
            int colWidth = (int) table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, column.getIdentifier(), false, false, -1, col).getPreferredSize().getWidth();

            // columns whose header is not text stay narrow
            if (!(table.getColumnModel().getColumn(col).getHeaderValue() instanceof String))
                colWidth = Math.min(colWidth, 20);

            for (int row = 0; row < rowCount; row++)
                colWidth = Math.max(colWidth, (int) table.getCellRenderer(row, col).getTableCellRendererComponent(table, table.getValueAt(row, col), false, false, row, col).getPreferredSize().getWidth());

            // Example in the non-vox case: a column at position 3 whose widest cell is 150 pixels
            // is capped at 120, and one whose content is 12 pixels wide is raised to 30.
            if (i > 0)
                colWidth = Math.max(colWidth, 30);

            if (i == 6)
                colWidth = Math.max(colWidth, 40);

            if (i == 5 && AppConfig.isVox)
                colWidth = Math.max(colWidth, 45);

            int maxColWidth;
            if (AppConfig.isVox)
                maxColWidth = 100;
            else
                maxColWidth = 120;

            colWidth = Math.min(colWidth, maxColWidth);

            columnWidths[i] = colWidth;

            totalPreferredWidth += colWidth;
            i++;
        }

        int tableWidth = width;
        if (tableWidth == 0)
            log("FitTable action tableWidth == 0. table.getPreferredWidth=" + table.getPreferredSize().getWidth() + ", table.getWidth=" + table.getWidth() + ", totalPreferredWidth=" + totalPreferredWidth + ", parent.width=" + table.getParent().getPreferredSize().getWidth(), 1);


        // The spare width is split evenly and the remainder is dropped, and slack of 10 pixels or
        // less is not shared at all. Example: a width of 700, a total of 600 and 7 columns add 14
        // to each column, using 98 of the 100 pixels.
        if (tableWidth > totalPreferredWidth + 10)
        {
            int additionalSpace = tableWidth - totalPreferredWidth;
            additionalSpace = additionalSpace / table.getColumnCount();
            for (int c = 0; c < columnWidths.length; c++)
                columnWidths[c] += additionalSpace;
        }

        if (tableWidth > 0 && tableWidth < totalPreferredWidth)
        {
            log("FitTable action NOT ENOUGH SPACE, wants more by " + (totalPreferredWidth - tableWidth), 4);
            // Column 2 alone absorbs the shortfall times 1.3, down to the 30-pixel minimum, so the
            // table needs at least three columns. Example: a shortfall of 20 shrinks column 2 by 26.
            columnWidths[2] = Math.max(30, (int) (columnWidths[2] - (totalPreferredWidth - tableWidth) * 1.3));
        }

        int index = 0;
        columns = table.getColumnModel().getColumns();
        while (columns.hasMoreElements())
        {
            TableColumn column = (TableColumn) columns.nextElement();
            header.setResizingColumn(column);

            column.setWidth(columnWidths[index] + table.getIntercellSpacing().width);
            column.setPreferredWidth(columnWidths[index] + table.getIntercellSpacing().width);

            index++;
        }
    }

    private static void log(String message, int type)
    {
        Debug.log(message, type);
    }
}
