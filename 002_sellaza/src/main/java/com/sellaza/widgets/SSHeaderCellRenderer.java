/*
 * Paints table header cells black. The cell value itself is cast to a Component, painted black and
 * returned. This renderer is also set up by the superclass and painted black, but it is not the
 * component returned.
 */
package com.sellaza.widgets;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import com.sellaza.tools.SS;

public class SSHeaderCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer
{
    
    public Component getTableCellRendererComponent
        (JTable table, Object value, boolean isSelected,
         boolean hasFocus, int row, int col) {

        if (value instanceof String) {
           SS.debug(value + " about to fail");
        }
        // Every header value must therefore be a Component.
        Component comp = (Component) value;
        comp.setBackground(Color.BLACK);

        setBackground(Color.BLACK);

        super.getTableCellRendererComponent(table, value, isSelected,
                         hasFocus, row, col).setBackground(Color.BLACK);

        return comp;
    }
    
}
