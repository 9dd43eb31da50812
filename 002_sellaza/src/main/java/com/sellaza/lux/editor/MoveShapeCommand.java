/*
 * Undoable move of one country shape or a list of them by the offset from minus to; undo applies
 * the reverse offset. The constructor used decides the mode: one leaves the list null, the other
 * leaves the shape null.
 */
package com.sellaza.lux.editor;

import java.awt.Point;
import java.util.List;

public class MoveShapeCommand extends EditorCommand {

	CountryShape activeShape;
	Point moveFrom;
	Point moveTo;
	List activeShapeList;

	public MoveShapeCommand(CountryShape c, Point f, Point t) {
		activeShape = c;
		moveFrom = f;
		moveTo = t;
	}

	public MoveShapeCommand(List list, Point f, Point t) {
		activeShapeList = list;
		moveFrom = f;
		moveTo = t;
	}


	public void execute(MapEditor ed) {
		// A non-null single shape takes priority. Otherwise the list is used, and every element
		// must be a CountryShape for the cast to succeed.
		if (null != activeShape) {
			activeShape.moveShape( moveFrom.x-moveTo.x, moveFrom.y-moveTo.y );
		} else {
			for (int i = 0; i < activeShapeList.size(); i++) {
				((CountryShape)activeShapeList.get(i)).moveShape( moveFrom.x-moveTo.x, moveFrom.y-moveTo.y );
			}
		}
		ed.repaint();
	}

	public void undo(MapEditor ed) {
		if (null != activeShape) {
			activeShape.moveShape( moveTo.x-moveFrom.x, moveTo.y-moveFrom.y );
		} else {
			for (int i = 0; i < activeShapeList.size(); i++) {
				((CountryShape)activeShapeList.get(i)).moveShape( moveTo.x-moveFrom.x, moveTo.y-moveFrom.y );
			}
		}
		ed.repaint();
	}
}
