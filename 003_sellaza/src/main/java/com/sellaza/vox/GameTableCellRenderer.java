/*
 * Colors and styles each cell of a game list from other values in the same model row, not only the
 * cell's own value. The base renderer prepares the component and then a chain of checks overrides
 * its foreground. A later match wins over an earlier one, so the order is: own-user, then
 * affordable, then late (time column only), then the pawn marker. The colors are built once in the
 * constructor and reused for every cell.
 */
package com.sellaza.vox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class GameTableCellRenderer extends DefaultTableCellRenderer 
	{
		/**
		 * Stored by the constructor; no method in this class reads it.
		 */
		private PreferencesHolder game;
		private Color affordableColor;
		private Color warnColor;
		private Color alertColor;
		private Color lateColor;
		private Color pawnColor;
		private Color lastPawnColor;
		private Color ownColor;
		private Color defaultColor;
		public GameTableCellRenderer(PreferencesHolder someGame)
		{
			affordableColor = new Color(20, 205, 10);
			warnColor = new Color(200, 200, 10);
			alertColor = new Color(220, 80, 10);
			lateColor = new Color(205, 20, 10);
			
			pawnColor = new Color(181, 148, 191);
			lastPawnColor = new Color(204, 153, 0);
			ownColor = new Color(205, 40, 20);	
			defaultColor = new Color(226,226,226);	
			
			game = someGame;
		}
		
	    public Component getTableCellRendererComponent
	    	( JTable table
	    	, Object value
	    	, boolean isSelected
	    	, boolean hasFocus
	    	, int row
	    	, int column 
	    	) 
    {
	    	// DefaultTableCellRenderer returns itself here and resets font and colors from the
	    	// table, so the bold-italic font set below does not carry over to the next cell.
	    	Component pen = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	    	
	    	// Needed on every call because the one shared component keeps the color left by the
	    	// previous cell.
	    	pen.setForeground(isSelected ? Color.WHITE : defaultColor);
	    	
	    	// The test is a substring match on column 17's text, so the user "ann" also matches a
	    	// list containing "joanna".
	    	String userList = table.getModel().getValueAt(row, 17).toString();
	    	String userName = com.sellaza.ui.AppConfig.getMenuProvider().getUsername();
	    	if( userList.indexOf(userName) != -1 )
	    	{
	    		pen.setFont( new Font(pen.getFont().getName(), Font.BOLD | Font.ITALIC, pen.getFont().getSize() ));
	    		pen.setForeground(ownColor);
	    	}
	    
	    	String risks = table.getModel().getValueAt(row, 5).toString();
	    	// These parses run before the condition is checked, so a non-numeric column 3 throws
	    	// even for rows that would fail the other tests.
	    	int minGameSize = Integer.parseInt(table.getModel().getValueAt(row, 3).toString());
	    	int risk = com.sellaza.tools.StringUtil.numberBeforeSlash(risks);
	    	int maxSupported = com.sellaza.tools.StringUtil.numberAfterSlash(risks);
	    	// All five must hold: column 11 is 0, column 5 contains a slash, risk is below
	    	// maxSupported, column 0 is exactly a single space, and column 3 is under 4.
	    	if( Long.parseLong(table.getModel().getValueAt(row, 11).toString()) == 0 && risks.indexOf("/") != -1 && risk < maxSupported && " ".equals(table.getModel().getValueAt(row, 0)) && minGameSize < 4)
	    	{
	    		pen.setForeground( affordableColor );
	    	}
	    
	    	
	    	String time = table.getModel().getValueAt(row, 6).toString();
	    	// Only the time cell itself is recolored; other cells in the row keep their color.
	    	if( column == 6 && time.indexOf("minute") != -1 )
	    	{
	    		pen.setForeground(lateColor);
	    	}
	    	
			// Takes priority over every earlier color rule, but only when column 6 lacks " / ".
			if( "♟".equals(table.getModel().getValueAt(row, 0).toString()) && ! table.getModel().getValueAt(row, 6).toString().contains(" / ") )
			{
				// A count of "1" gets its own color.
				if( "1".equals(table.getModel().getValueAt(row, 3).toString()) )
					pen.setForeground(lastPawnColor);
				else
					pen.setForeground(pawnColor);	
			}	    
	    	
	        if (!isSelected) 
	        {
	            if (row % 2 == 0)
	            {
	            } 
	        } 
	    
	    	
	        return pen;
        }
	}
