package com.sellaza.lux.util;

import com.sellaza.lux.Country;

/**
 * The countries of one continent, in board order.
 */
public class ContinentIterator extends CountryIterator
{
	private int continent;

	public ContinentIterator(int continent, Country[] countries)
	{
		super(countries);
		this.continent = continent;
	}

	protected boolean accepts(Country country)
	{
		return country.getContinent() == continent;
	}
}
