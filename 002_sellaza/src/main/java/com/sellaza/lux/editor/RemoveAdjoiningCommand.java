/*
 * Undoable removal of the adjoining link between two country shapes in both directions. The
 * constructor keeps the shapes' codes as ints, so later code changes on the shapes are not
 * followed.
 */
package com.sellaza.lux.editor;

public class RemoveAdjoiningCommand extends EditorCommand {

    private int from;
    private int to;

    public RemoveAdjoiningCommand(Object from, Object to) {
        this.from = ((CountryShape)from).getCode();
        this.to = ((CountryShape)to).getCode();
    }

    @Override
    public void execute(MapEditor ed) {
        ed.removeAdjoining( from, to );
        ed.removeAdjoining( to, from );
        ed.repaint();
    }

    @Override
    public void undo(MapEditor ed) {
        ed.addAdjoining( from, to );
        ed.addAdjoining( to, from );
        ed.repaint();
    }
}
