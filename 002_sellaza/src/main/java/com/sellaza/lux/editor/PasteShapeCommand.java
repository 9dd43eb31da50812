package com.sellaza.lux.editor;

import java.util.ArrayList;
import java.util.List;

public class PasteShapeCommand extends EditorCommand {

	List activeShapeList;
	List addedShapes;

	// A static increasing offset for the shapes being pasted, so that subsequent pastes are visually distinguishable
	static int translateX = 20;
	static int translateY = 0;

	public PasteShapeCommand(List list) {
		activeShapeList = list;
	}

	/**
	 * Replaces the editor's selection with the new copies. The list given to the constructor is
	 * left untouched.
	 */
	public void execute(MapEditor ed) {

		// deselect all currently selected shapes
		ed.activeShapeList = new ArrayList();

		addedShapes = new ArrayList();
		for (int i = 0; i < activeShapeList.size(); i++) {

			// for each selected shape, create a copy
			CountryShape cs = (CountryShape)activeShapeList.get(i);
			CountryShape copy = new CountryShape(cs);

			// move the copy a tiny bit
			copy.moveShape(translateX,translateY);

			// add the shape as the last of all shapes and to the continent of the original
			addedShapes.add(copy);
			// Each copy gets a fresh country code. Running execute again makes new copies with new
			// codes.
			copy.setCode(ed.getNextCountryCode());
			ed.getContinent(cs).addCountryShape(copy);
			ed.shapes.add(copy);

			// and finally add the shape to the list of selected ones
			ed.activeShapeList.add(copy);
		}
		ed.repaint();
		// The offset is static and shared by all pastes, and undo never rolls it back. X runs 20,
		// 40 … 140; then it resets to 0 and Y grows by 20.
		translateX += 20;
		if (translateX > 150) {
			translateX = 0;
			translateY += 20;
		}
	}


	public void undo(MapEditor ed) {
		for (int i = 0; i < addedShapes.size(); i++) {
			CountryShape shape = (CountryShape)addedShapes.get(i);
			// Undo removes the copies but does not restore the previous selection.
			ed.removeCountryFromAllContinents(shape);
			ed.removeCountryFromShapes(shape);
		}
		ed.repaint();
	}
}
