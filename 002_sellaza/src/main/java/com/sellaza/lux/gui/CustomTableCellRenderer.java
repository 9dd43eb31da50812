package com.sellaza.lux.gui;

import com.sellaza.widgets.SSTable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

//=======================================================================================
  /****************************************************************************************
   * This is the Cell Renderer which does the work of displaying rows and cells in the
   * JTable.  We get some special behaviors so that the table appearance can be customized.
   * Empty cells show the player's color.  In slave mode the other cells are drawn
   * half-transparent.
   */
  class CustomTableCellRenderer extends DefaultTableCellRenderer
    {

      GameControllerGUI control;
      Color	ALT_HALF_TRANSPARENT_WHITE	=	new Color(1.0f, 1.0f, 1.0f, 0.85f);
      Color	ALT_HALF_TRANSPARENT_WHITE2	=	new Color(1.0f, 1.0f, 1.0f, 0.75f);
      private PlayerInfoController parent;

      public CustomTableCellRenderer(PlayerInfoController theParent, GameControllerGUI control)
      {
	  super();
      parent = theParent;
          this.control = control;
      }


//-------------------------------------------------------------------------------
      public Component getTableCellRendererComponent(JTable table, Object value,
						     boolean isSelected, boolean hasFocus,
						     int row, int column)
      {
          // The same component paints every cell, so each branch below sets the background again.
          Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
          // We might re-sort the rows, so this row here needs to match a certain player.
          try
          {
            int	player	=	row;
            // Rows may be re-sorted. playerPositions maps a displayed row to a player, and the row
            // index is used when no mapping covers it.
            if (parent.playerPositions != null && row < parent.playerPositions.length)
                player	=	parent.playerPositions[row];


            if ( value.equals("") )
            {
                cell.setBackground(control.luxView.getColor(player));
            }
            else
            {
                // Stripes follow the displayed row, not the player, so they still alternate after
                // sorting.
                if (row % 2 == 0)
                {
                // Slave mode uses translucent whites in place of the solid row colors.
                if (parent.slaveMode)
                cell.setBackground(ALT_HALF_TRANSPARENT_WHITE2);
                else
                cell.setBackground(SSTable.ROW_COLOR_2);
                }
                else
                {
                if (parent.slaveMode)
                cell.setBackground(ALT_HALF_TRANSPARENT_WHITE);
                else
                cell.setBackground(Color.WHITE);
                }
                // Make dead players names grey.
                if (control.stats.getOwned(player) == 0)
                    cell.setForeground(Color.GRAY);
                else
                    cell.setForeground(Color.BLACK);
            }
          }
          catch(Exception e)
          { // Cell is not initialized yet.  Ignore.
          }
          // Any exception above is swallowed, and the cell is returned with the colors it already
          // had.
          return cell;
      }
}
