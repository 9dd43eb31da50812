package com.sellaza.lux.util;

import com.sellaza.lux.Country;

/**
 * A sequence of countries, first to last, such as a path to attack along.
 */
public class CountryRoute
{
	private Country[] route;

	/**
	 * The route through the given country codes, read from countries.
	 */
	public CountryRoute(int[] codes, Country[] countries)
	{
		route = new Country[codes.length];
		for (int i = 0; i < codes.length; i++)
			route[i] = countries[codes[i]];
	}

	CountryRoute(Country[] route)
	{
		this.route = route;
	}

	public int size()
	{
		return route.length;
	}

	public Country get(int index)
	{
		return route[index];
	}

	public String toString()
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < route.length; i++)
		{
			if (i > 0)
				text.append(" -> ");
			text.append(route[i]);
		}
		return text.toString();
	}
}
