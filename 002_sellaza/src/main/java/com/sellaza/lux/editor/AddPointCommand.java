/*
 * An undoable command that adds a point to a country shape; undo removes that same point, and both
 * steps repaint the editor.
 */
package com.sellaza.lux.editor;

import java.awt.Point;

public class AddPointCommand extends EditorCommand {
	
	private CountryShape shape;
	private Point loc;
	
	public AddPointCommand( CountryShape shape, Point loc ) {
		this.shape = shape;
		this.loc = loc;
	}
	
	public void execute( MapEditor ed ) {
		shape.addPoint( loc );
		ed.repaint();
	}
	
	public void undo( MapEditor ed ) {		
		shape.removePoint( loc );
		ed.repaint();
	}
}
