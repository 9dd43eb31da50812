package com.sellaza.lux.util;

import com.sellaza.lux.Country;

import java.util.Vector;

/**
 * A group of countries with one owner, each reachable from the others by stepping through
 * that owner's countries.
 */
public class CountryCluster
{
	private int owner;
	private Vector members;

	private CountryCluster(int owner)
	{
		this.owner = owner;
		members = new Vector();
	}

	/**
	 * The cluster of the country's owner that holds the country, gathered outward from it along
	 * the adjoining lists.
	 */
	public static CountryCluster getOwnedCluster(Country country)
	{
		CountryCluster cluster = new CountryCluster(country.getOwner());
		cluster.members.add(country);
		for (int i = 0; i < cluster.members.size(); i++)
		{
			Country[] neighbors = ((Country) cluster.members.get(i)).getAdjoiningList();
			for (int j = 0; j < neighbors.length; j++)
			{
				if (neighbors[j].getOwner() == cluster.owner && !cluster.members.contains(neighbors[j]))
					cluster.members.add(neighbors[j]);
			}
		}
		return cluster;
	}

	/** The countries of the cluster, the one it was gathered from first. */
	Country[] getCountries()
	{
		Country[] list = new Country[members.size()];
		members.copyInto(list);
		return list;
	}

	int getOwner()
	{
		return owner;
	}

	/**
	 * A route through the cluster that starts at start and never visits a country twice. Each
	 * step goes to the unvisited cluster neighbour with the fewest unvisited cluster neighbours of
	 * its own, so dead ends are taken before the way on is used up. The route ends where no
	 * unvisited cluster neighbour is left.
	 */
	public CountryRoute getSimpleRouteStartingAt(Country start)
	{
		Vector route = new Vector();
		Country current = start;
		while (current != null)
		{
			route.add(current);
			Country nextStep = null;
			int fewest = Integer.MAX_VALUE;
			Country[] neighbors = current.getAdjoiningList();
			for (int i = 0; i < neighbors.length; i++)
			{
				if (!members.contains(neighbors[i]) || route.contains(neighbors[i]))
					continue;
				int onward = 0;
				Country[] further = neighbors[i].getAdjoiningList();
				for (int j = 0; j < further.length; j++)
				{
					if (members.contains(further[j]) && !route.contains(further[j]))
						onward++;
				}
				if (onward < fewest)
				{
					fewest = onward;
					nextStep = neighbors[i];
				}
			}
			current = nextStep;
		}

		Country[] countries = new Country[route.size()];
		route.copyInto(countries);
		return new CountryRoute(countries);
	}
}
