/*
 * Renders rows of the join-game table: the cell starts from the default look, a row whose column
 * 17 text contains the default join name is drawn in bold, rows meeting the ratio test below turn
 * green, the column 6 cell turns red when its text mentions minutes, and unselected rows get
 * alternating backgrounds.
 */
package com.sellaza.vox;

import com.sellaza.tools.StringTool;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class JoinTableCellRenderer extends DefaultTableCellRenderer {
    private VJoinGame parent;
    public JoinTableCellRenderer(VJoinGame theParent) {
        parent = theParent;
    }
    
    private Color greenHost = new Color(20,205,10);
    private Color yellowHost = new Color(200,200,10);
    private Color orangeHost = new Color(220,80,10);
    private Color redHost = new Color(205, 20, 10);

    
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        Component cell = super.getTableCellRendererComponent(table, value ,isSelected, hasFocus, row, column);
        cell.setForeground(isSelected ? Color.WHITE : Color.BLACK);
        // Make our player's name bold, if it is present.
        if ( table.getModel().getValueAt(row,17).toString().indexOf(SSApp.getInstance().getDefaultJoinName()) != -1) {
            cell.setFont(new Font(cell.getFont().getName(), Font.BOLD, cell.getFont().getSize()));
        }
        
        String ratio = table.getModel().getValueAt(row,5).toString();
        int top = StringTool.getNumerator(ratio);
        int bot = StringTool.getDenominator(ratio);
        // Green applies to every cell of the row when column 11 parses to zero, the ratio has a
        // slash, its numerator is below its denominator (for example "3/4", 3 < 4) and column 0
        // equals a single space; column 11 must hold integer text or parseLong throws.
        if (Long.parseLong(table.getModel().getValueAt(row,11).toString()) == 0 && 
        	ratio.indexOf("/")!= -1 && top < bot && 
        	(" ").equals(table.getModel().getValueAt(row,0)))
        {
        	cell.setForeground(greenHost);
        }
        
        String timer = table.getModel().getValueAt(row,6).toString(); 
        if (column == 6 && timer.indexOf("minute") != -1)
        {
        	cell.setForeground(redHost);
        }
        
        // Selected rows keep the selection background from the superclass; even rows use
        // SSTable.ROW_COLOR_2 and odd rows use white.
        if ( !isSelected ) {
            if ( row % 2 == 0 ) {
                cell.setBackground(SSTable.ROW_COLOR_2);
            } else {
                cell.setBackground(Color.WHITE);
            }
        }
        return cell;
    }
}
