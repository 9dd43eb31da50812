/*
 * Undoable move of one point of a country shape, chosen by pointID. Both positions are absolute,
 * so the caller must pass the point's position from before the drag as locOriginal.
 */
package com.sellaza.lux.editor;

import java.awt.Point;

public class MovePointCommand extends EditorCommand {

    private CountryShape shape;
    private Point loc;
    private Point locOriginal;
    private int	pointID;


    public MovePointCommand(CountryShape shape, int pointID, Point loc, Point locOriginal ) {
    	this.locOriginal = locOriginal;
    	this.pointID = pointID;
    	this.shape = shape;
        this.loc = loc;
    }

    @Override
    public void execute(MapEditor ed) {
        shape.movePointTo( pointID, loc );
        ed.repaint();
    }

    @Override
    public void undo(MapEditor ed) {
        shape.movePointTo( pointID, locOriginal );
        ed.repaint();
    }
}
