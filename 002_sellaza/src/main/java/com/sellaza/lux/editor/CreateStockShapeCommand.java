/*
 * An undoable editor command that adds a ready-made shape to a continent; undo removes it from
 * every continent and from the shape list, and both steps repaint.
 */
package com.sellaza.lux.editor;

public class CreateStockShapeCommand extends EditorCommand
{
	private CountryShape shape;
	private Continent continent;

	public CreateStockShapeCommand( CountryShape shape, Continent continent )
	{
		super();
		this.shape = shape;
		this.continent = continent;
	}
	
	public void execute( MapEditor ed )
	{
		ed.addShapeInContinent( shape, continent );
		ed.repaint();
	}

	public void undo( MapEditor ed )
	{
		ed.removeCountryFromAllContinents( shape );
		ed.removeCountryFromShapes( shape );
		ed.repaint();
	}

}
