/*
 * Makes two countries adjoin each other by adding the link in both directions; undo removes both
 * links, then repaints.
 */
package com.sellaza.lux.editor;

public class AdjoinBothCommand extends EditorCommand {
	
	private int from;
	private int to;
	
	public AdjoinBothCommand( int from, int to ) {
		this.from = from;
		this.to = to;
	}
	
	public void execute( MapEditor ed ) {
		ed.addAdjoining(from, to);
		ed.addAdjoining(to, from);
		ed.repaint();
	}
	
	public void undo( MapEditor ed ) {		
		ed.removeAdjoining(from, to);
		ed.removeAdjoining(to, from);
		ed.repaint();
	}
}
