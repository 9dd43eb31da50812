/*
 * Undoable removal of a country shape from the editor's shapes and its continents. Execute saves
 * the shape's adjoining codes, its code and the continent it left before removing it. Undo puts
 * the shape back into that continent and rebuilds its adjoining list.
 */
package com.sellaza.lux.editor;

import java.util.ArrayList;
import java.util.List;

public class RemoveShapeCommand extends EditorCommand {

    private CountryShape country;
    private Continent   removedFrom;
    private List        oldAdjoining;
    private int         oldCode;

    public RemoveShapeCommand(CountryShape c) {
        country = c;
    }

    @Override
    public void execute(MapEditor ed) {
        // A copy, so later changes to the shape's own list do not alter the saved codes.
        oldAdjoining = new ArrayList(country.getAdjoiningList());
        oldCode = country.getCode();
        removedFrom = ed.removeCountryFromAllContinents(country);
        ed.removeCountryFromShapes(country);
        ed.repaint();
    }

    @Override
    public void undo(MapEditor ed) {
        country.removeAdjoining();
        ed.addShapeInContinent(country, removedFrom);
        // The shape that held the top code, now given back to this one, took over the old code.
        for (int i = 0; i < oldAdjoining.size(); i++) {
            int code = ((Integer) oldAdjoining.get(i)).intValue();
            country.addAdjoining(code == country.getCode() ? oldCode : code);
        }
        ed.repaint();
    }
}
