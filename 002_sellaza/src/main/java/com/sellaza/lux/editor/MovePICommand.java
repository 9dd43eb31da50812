/*
 * Undoable move of the editor's PI area by the offset from minus to; undo applies the reverse
 * offset.
 */
package com.sellaza.lux.editor;

import java.awt.Point;

public class MovePICommand extends EditorCommand {


	Point moveFrom;
	Point moveTo;

	public MovePICommand(Point f, Point t) {
		moveFrom = f;
		moveTo = t;
	}

	public void execute(MapEditor ed) {
		ed.movePIArea( moveFrom.x-moveTo.x, moveFrom.y-moveTo.y );
		ed.repaint();
	}

	public void undo(MapEditor ed) {
		ed.movePIArea( moveTo.x-moveFrom.x, moveTo.y-moveFrom.y );
		ed.repaint();
	}
}
