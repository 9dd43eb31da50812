package com.sellaza.lux.editor;

/**
 * A command with no effect: execute and undo both change nothing.
 */
public class DrawCommand extends EditorCommand
{

	public DrawCommand()
	{
		super();
	}
	
	public void execute( MapEditor ed )
	{
		// Nothing to do.
	}

	public void undo( MapEditor ed )
	{
		// Nothing to do.
	}

}
