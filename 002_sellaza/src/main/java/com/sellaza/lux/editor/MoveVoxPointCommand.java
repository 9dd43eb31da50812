/*
 * Undoable move of one vox point, chosen by index, within a country shape. From (4,4) to (1,2),
 * execute passes (3,2) and undo passes (-3,-2).
 */
package com.sellaza.lux.editor;

import java.awt.Point;

public class MoveVoxPointCommand extends EditorCommand {

	CountryShape activeShape;
	int voxPointIndex;
	Point moveFrom;
	Point moveTo;

	public MoveVoxPointCommand(CountryShape cs, int voxPointIndex, Point f, Point t) {
		activeShape = cs;
		this.voxPointIndex = voxPointIndex;
		moveFrom = f;
		moveTo = t;
	}

	public void execute(MapEditor ed) {
		activeShape.moveVoxPoint( voxPointIndex, moveFrom.x-moveTo.x, moveFrom.y-moveTo.y );
		ed.repaint();
	}

	public void undo(MapEditor ed) {
		activeShape.moveVoxPoint( voxPointIndex, moveTo.x-moveFrom.x, moveTo.y-moveFrom.y );
		ed.repaint();
	}
}
