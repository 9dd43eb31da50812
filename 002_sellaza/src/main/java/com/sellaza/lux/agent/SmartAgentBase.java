package com.sellaza.lux.agent;

import com.sellaza.lux.Board;
import com.sellaza.lux.Country;
import com.sellaza.lux.util.BoardHelper;
import com.sellaza.lux.util.ClusterBorderIterator;

/**
 * Base of the computer players: keeps the player's ID, its Board and the live countries, and
 * offers the helpers for picking, placing and attacking that the players share.
 */
public abstract class SmartAgentBase implements LuxAgent
{
	protected Board board;
	protected int ID;
	protected Country[] countries;
	protected int numCountries;
	protected int numContinents;

	/** What moveArmiesIn answers for the attack being made; -1 between attacks. */
	protected int moveInMemory = -1;

	/** The player this agent means to kill (-1 for none), and the continents that player owns. */
	protected int mustKillPlayer = -1;
	protected boolean[] mustKillPlayerOwnsCont;

	public void setPrefs(int ID, Board board)
	{
		this.ID = ID;
		this.board = board;
		countries = board.getCountries();
		numCountries = countries.length;
		numContinents = board.getNumberOfContinents();
	}

	/** The initial armies are placed the way a turn's armies are. */
	public void placeInitialArmies(int numberOfArmies)
	{
		placeArmies(numberOfArmies);
	}

	/**
	 * An unowned country of the continent, the one next to most of ours (the first of equals).
	 * If the continent has none left, the unowned country elsewhere next to most of ours.
	 */
	protected int pickCountryInContinent(int cont)
	{
		int code = pickUnownedCountry(cont);
		if (code == -1)
			code = pickUnownedCountry(-1);
		return code;
	}

	// cont -1 takes any continent
	private int pickUnownedCountry(int cont)
	{
		int best = -1;
		int bestFriends = -1;
		for (int i = 0; i < numCountries; i++)
		{
			if (countries[i].getOwner() != -1 || (cont != -1 && countries[i].getContinent() != cont))
				continue;
			int friends = countries[i].getNumberPlayerNeighbors(ID);
			if (friends > bestFriends)
			{
				best = i;
				bestFriends = friends;
			}
		}
		return best;
	}

	/**
	 * Places the armies on the border country of root's cluster that is most outnumbered by an
	 * enemy neighbour, or on root if the cluster has no border.
	 */
	protected void placeArmiesOnClusterBorder(int numberOfArmies, Country root)
	{
		Country target = root;
		int worstShortfall = Integer.MIN_VALUE;
		ClusterBorderIterator borders = new ClusterBorderIterator(root);
		while (borders.hasNext())
		{
			Country border = borders.next();
			int strongestEnemy = 0;
			Country[] neighbors = border.getAdjoiningList();
			for (int i = 0; i < neighbors.length; i++)
			{
				if (neighbors[i].getOwner() != ID && neighbors[i].getArmies() > strongestEnemy)
					strongestEnemy = neighbors[i].getArmies();
			}
			int shortfall = strongestEnemy - border.getArmies();
			if (shortfall > worstShortfall)
			{
				worstShortfall = shortfall;
				target = border;
			}
		}
		board.placeArmies(numberOfArmies, target);
	}

	/**
	 * Breaks into the continent along the cheapest route from the country of ours that has most
	 * armies left over the route's cost (one army stays behind on each step). Nothing is done
	 * when no country has any left over.
	 */
	protected void attackToKillContinent(int cont)
	{
		int[] bestRoute = null;
		int bestSpare = 0;
		for (int i = 0; i < numCountries; i++)
		{
			if (countries[i].getOwner() != ID || countries[i].getArmies() <= 1 || countries[i].getContinent() == cont)
				continue;
			int[] route = BoardHelper.easyCostFromCountryToContinent(i, cont, countries);
			if (route == null)
				continue;
			int spare = countries[i].getArmies() - pathCost(route) - route.length;
			if (spare > bestSpare)
			{
				bestSpare = spare;
				bestRoute = route;
			}
		}
		if (bestRoute != null)
			attackAlongPath(bestRoute);
	}

	/** The armies on the path that are not ours. */
	protected int pathCost(int[] path)
	{
		int cost = 0;
		for (int i = 0; i < path.length; i++)
		{
			if (countries[path[i]].getOwner() != ID)
				cost += countries[path[i]].getArmies();
		}
		return cost;
	}

	/**
	 * Attacks from each country of the path into the next, moving everything in, and stops at
	 * the first step that can't be made or isn't won. True if we own the whole path afterwards.
	 */
	protected boolean attackAlongPath(int[] path)
	{
		for (int i = 1; i < path.length; i++)
		{
			Country from = countries[path[i - 1]];
			Country to = countries[path[i]];
			if (to.getOwner() == ID)
				continue;
			if (from.getOwner() != ID || from.getArmies() <= 1 || !from.canGoto(to))
				break;
			moveInMemory = 1000000;
			board.attack(from, to, true);
			if (to.getOwner() != ID)
				break;
		}
		moveInMemory = -1;

		for (int i = 0; i < path.length; i++)
		{
			if (countries[path[i]].getOwner() != ID)
				return false;
		}
		return true;
	}
}
