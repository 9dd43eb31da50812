/*
 * Undoable removal of an extra line. Undo adds the same ExtraLine object back, passing false as
 * addLine's second argument.
 */
package com.sellaza.lux.editor;

import com.sellaza.tools.ExtraLine;

public class RemoveLineCommand extends EditorCommand {

    private ExtraLine line;

    public RemoveLineCommand(ExtraLine line) {
        this.line = line;
    }

    @Override
    public void execute(MapEditor ed) {
        ed.removeLine( line );
        ed.repaint();
    }

    @Override
    public void undo(MapEditor ed) {
        ed.addLine( line, false );
        ed.repaint();
    }
}
