/*
 * Undoable move of a shape's army box. Execute passes from minus to as the offset: from (10,5) to
 * (30,5) gives (-20,0), and undo passes (20,0).
 */
package com.sellaza.lux.editor;

import java.awt.Point;

public class MoveArmyBoxCommand extends EditorCommand {

	CountryShape activeShape;
	Point moveFrom;
	Point moveTo;

	public MoveArmyBoxCommand(CountryShape c, Point f, Point t) {
		activeShape = c;
		moveFrom = f;
		moveTo = t;
	}

	public void execute(MapEditor ed) {
		activeShape.moveArmyBoxLocation( moveFrom.x-moveTo.x, moveFrom.y-moveTo.y );
		ed.repaint();
	}

	public void undo(MapEditor ed) {
		activeShape.moveArmyBoxLocation( moveTo.x-moveFrom.x, moveTo.y-moveFrom.y );
		ed.repaint();
	}
}
