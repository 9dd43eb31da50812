/*
 * A command whose execute and undo both do nothing and leave the editor untouched.
 */
package com.sellaza.lux.editor;

public class BlankCommand extends EditorCommand {
	
	public BlankCommand() {
	}
	
	public void execute( MapEditor ed ) {
	}
	
	public void undo( MapEditor ed ) {		
	}
}
