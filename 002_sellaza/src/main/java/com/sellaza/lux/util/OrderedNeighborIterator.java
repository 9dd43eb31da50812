package com.sellaza.lux.util;

import com.sellaza.lux.Country;

/**
 * The neighbours of a country, those with the fewest enemy neighbours of their own first.
 * The order is taken when the iterator is made.
 */
public class OrderedNeighborIterator extends CountryIterator
{
	public OrderedNeighborIterator(Country country)
	{
		super(ordered(country.getAdjoiningList()));
	}

	private static Country[] ordered(Country[] neighbors)
	{
		Country[] list = new Country[neighbors.length];
		int[] enemies = new int[neighbors.length];
		// Insertion sort keeps neighbours with equal counts in their adjoining order
		for (int i = 0; i < neighbors.length; i++)
		{
			int count = neighbors[i].getNumberEnemyNeighbors();
			int j = i;
			while (j > 0 && enemies[j - 1] > count)
			{
				list[j] = list[j - 1];
				enemies[j] = enemies[j - 1];
				j--;
			}
			list[j] = neighbors[i];
			enemies[j] = count;
		}
		return list;
	}

	protected boolean accepts(Country country)
	{
		return true;
	}
}
