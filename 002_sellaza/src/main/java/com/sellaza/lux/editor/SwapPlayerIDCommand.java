/*
 * Undoable swap of two player IDs; undo calls swapPlayerID again with the arguments reversed.
 * Neither method requests a repaint.
 */
package com.sellaza.lux.editor;

public class SwapPlayerIDCommand extends EditorCommand {

    int ID1;
    int ID2;

    public SwapPlayerIDCommand(int ID1, int ID2) {
        this.ID1 = ID1;
        this.ID2 = ID2;
    }

    @Override
    public void execute(MapEditor ed) {
        ed.swapPlayerID( ID1, ID2 );
    }

    @Override
    public void undo(MapEditor ed) {
        ed.swapPlayerID( ID2, ID1 );
    }
}
