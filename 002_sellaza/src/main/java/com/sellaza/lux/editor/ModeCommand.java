/*
 * Undoable switch of the editor's mode. Execute saves the current mode first, so undo can restore
 * it.
 */
package com.sellaza.lux.editor;

public class ModeCommand extends EditorCommand {

    private int mode;
    private int oldMode;

    public ModeCommand(int mode) {
        this.mode = mode;
    }

    @Override
    public void execute(MapEditor ed) {
        oldMode = ed.getMode();
        ed.setMode( mode );
    }

    @Override
    public void undo(MapEditor ed) {
        ed.setMode( oldMode );
    }
}
