/*
 * Undoable move of a continent's label. Execute passes from minus to as the offset and undo passes
 * the opposite offset, so the two cancel.
 */
package com.sellaza.lux.editor;

import java.awt.Point;

public class MoveContinentLabelCommand extends EditorCommand {

	Continent cont;
	Point moveFrom;
	Point moveTo;

	public MoveContinentLabelCommand(Continent c, Point f, Point t) {
		cont = c;
		moveFrom = f;
		moveTo = t;
	}

	public void execute(MapEditor ed) {
		cont.moveLabelLocation( moveFrom.x-moveTo.x, moveFrom.y-moveTo.y );
		ed.repaint();
	}

	public void undo(MapEditor ed) {
		cont.moveLabelLocation( moveTo.x-moveFrom.x, moveTo.y-moveFrom.y );
		ed.repaint();
	}
}
