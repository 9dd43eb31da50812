package com.sellaza.lux.editor;

/**
 * An undoable editor action. undo must reverse what execute did on the same editor.
 */
public abstract class EditorCommand
{
	public abstract void execute( MapEditor ed );	// Tell the mapEditor to carry out this command.

	public abstract void undo( MapEditor ed );		// Tell the mapEditor to undo this command.

}
