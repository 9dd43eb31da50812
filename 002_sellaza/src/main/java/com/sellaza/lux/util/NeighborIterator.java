package com.sellaza.lux.util;

import com.sellaza.lux.Country;

/**
 * The countries a country can attack or fortify into (its adjoining list).
 */
public class NeighborIterator extends CountryIterator
{
	public NeighborIterator(Country country)
	{
		super(country.getAdjoiningList());
	}

	/**
	 * The same neighbours, taken from the given country array by their codes.
	 */
	public NeighborIterator(Country country, Country[] countries)
	{
		super(lookUp(country.getAdjoiningList(), countries));
	}

	private static Country[] lookUp(Country[] neighbors, Country[] countries)
	{
		Country[] found = new Country[neighbors.length];
		for (int i = 0; i < neighbors.length; i++)
			found[i] = countries[neighbors[i].getCode()];
		return found;
	}

	protected boolean accepts(Country country)
	{
		return true;
	}
}
