package com.sellaza.lux.util;

import com.sellaza.lux.Country;

/**
 * The countries of a country's owned cluster (see CountryCluster) that adjoin a country of
 * another owner.
 */
public class ClusterBorderIterator extends CountryIterator
{
	private int owner;

	public ClusterBorderIterator(Country country)
	{
		this(CountryCluster.getOwnedCluster(country));
	}

	private ClusterBorderIterator(CountryCluster cluster)
	{
		super(cluster.getCountries());
		owner = cluster.getOwner();
	}

	protected boolean accepts(Country country)
	{
		return country.getOwner() == owner && country.getNumberNotPlayerNeighbors(owner) > 0;
	}
}
