/*
 * An undoable editor command that builds one extra line when it is constructed, adds it to the map
 * editor on execute and removes that same instance on undo.
 */
package com.sellaza.lux.editor;

import com.sellaza.tools.ExtraLine;

import java.awt.Color;
import java.awt.Point;

public class AddLineCommand extends EditorCommand {
	
	private ExtraLine line;
	
	public AddLineCommand( Point from, Point to, int width, Color color, boolean above ) {
		line = new ExtraLine(from, to, width, color, above);
	}
	
	public void execute( MapEditor ed ) {
		ed.addLine(line, false);
		ed.repaint();
	}
	
	public void undo( MapEditor ed ) {		
		ed.removeLine(line);
		ed.repaint();
	}
}
