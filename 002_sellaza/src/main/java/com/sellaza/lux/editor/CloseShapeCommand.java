/*
 * Closes a country shape and clears the editor's active shape; undo reopens the shape and makes it
 * active again.
 */
package com.sellaza.lux.editor;

public class CloseShapeCommand extends EditorCommand {
	
	private CountryShape shape;
	
	public CloseShapeCommand( CountryShape shape ) {
		this.shape = shape;
	}
	
	public void execute( MapEditor ed ) {
		shape.close();
		ed.setActiveShape(null);
		ed.repaint();
	}
	
	public void undo( MapEditor ed ) {		
		shape.undoClose();
		ed.setActiveShape(shape);
		ed.repaint();
	}
}
