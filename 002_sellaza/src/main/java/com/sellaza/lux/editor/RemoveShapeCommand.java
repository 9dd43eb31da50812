package com.sellaza.lux.editor;

import java.util.List;

public class RemoveShapeCommand extends EditorCommand {

    private CountryShape country;
    private Continent   removedFrom;
    private List        oldAdjoining;

    public RemoveShapeCommand(CountryShape c) {
        country = c;
    }

    @Override
    public void execute(MapEditor ed) {
        oldAdjoining = country.getAdjoiningList();
        // The continent returned here is kept so undo can reinsert the shape into it.
        removedFrom = ed.removeCountryFromAllContinents(country);
        ed.removeCountryFromShapes(country);
        ed.repaint();
    }

    @Override
    public void undo(MapEditor ed) {
        country.removeAdjoining();
        ed.addShapeInContinent(country, removedFrom);
        ed.repaint();
    }
}
