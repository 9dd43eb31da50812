/*
 * Undoable insertion of a point into a country shape at the spot addPointAtClosestSpot chooses;
 * undo removes the point at that same location.
 */
package com.sellaza.lux.editor;

import java.awt.Point;

public class InsertPointCommand extends EditorCommand {

    private CountryShape shape;
    private Point loc;

    public InsertPointCommand(CountryShape shape, Point loc ) {
        this.shape = shape;
        this.loc = loc;
    }

    @Override
    public void execute(MapEditor ed) {
        shape.addPointAtClosestSpot(loc);
        ed.repaint();
    }

    @Override
    public void undo(MapEditor ed) {
        shape.removePoint(loc);
        ed.repaint();
    }
}
