/*
 * Moves a country shape into a continent, remembering which continent it was taken from; undo
 * takes the shape back out and returns it to that old continent, if there was one.
 */
package com.sellaza.lux.editor;

public class ContinentAssignCommand extends EditorCommand {
	
	private Continent assign;
	private Continent oldContinent;
	private CountryShape country;
	
	public ContinentAssignCommand( Continent assign, CountryShape c ) {
		this.assign = assign;
		this.country = c;
	}
	
	public void execute( MapEditor ed ) {
		// The old continent is recorded only here, so undo depends on execute having run first.
		oldContinent = ed.removeCountryFromAllContinents( country );
		assign.addCountryShape( country );
		ed.repaint();
	}
	
	public void undo( MapEditor ed ) {
		assign.removeCountryShape( country );
		if( null != oldContinent )
			oldContinent.addCountryShape( country );
		ed.repaint();
	}
}
