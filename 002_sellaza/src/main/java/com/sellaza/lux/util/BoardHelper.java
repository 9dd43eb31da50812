package com.sellaza.lux.util;

import com.sellaza.lux.Country;

/**
 * Questions about the live board, answered from the country array. Players are given by ID
 * (-1 is the owner of a country nobody has picked yet), continents and countries by code.
 * Paths are arrays of country codes, first step first.
 */
public class BoardHelper
{
	//
	// Players
	//

	/** True while the player owns at least one country. For -1: while a country is unowned. */
	public static boolean playerIsStillInTheGame(int player, Country[] countries)
	{
		for (int i = 0; i < countries.length; i++)
			if (countries[i].getOwner() == player)
				return true;
		return false;
	}

	public static int getPlayerCountries(int player, Country[] countries)
	{
		int count = 0;
		for (int i = 0; i < countries.length; i++)
			if (countries[i].getOwner() == player)
				count++;
		return count;
	}

	public static int getPlayerArmies(int player, Country[] countries)
	{
		int armies = 0;
		for (int i = 0; i < countries.length; i++)
			if (countries[i].getOwner() == player)
				armies += countries[i].getArmies();
		return armies;
	}

	/** The player's country with the most armies (the first of equals), or null if none. */
	public static Country getPlayersBiggestArmy(int player, Country[] countries)
	{
		Country biggest = null;
		for (int i = 0; i < countries.length; i++)
		{
			if (countries[i].getOwner() == player && (biggest == null || countries[i].getArmies() > biggest.getArmies()))
				biggest = countries[i];
		}
		return biggest;
	}

	//
	// Continents
	//

	public static int getContinentSize(int continent, Country[] countries)
	{
		int size = 0;
		for (int i = 0; i < countries.length; i++)
			if (countries[i].getContinent() == continent)
				size++;
		return size;
	}

	/** The code of the first country of the continent, or -1 if it has none. */
	public static int getCountryInContinent(int continent, Country[] countries)
	{
		for (int i = 0; i < countries.length; i++)
			if (countries[i].getContinent() == continent)
				return i;
		return -1;
	}

	/** True if the player owns every country of the continent (and it has any). */
	public static boolean playerOwnsContinent(int player, int continent, Country[] countries)
	{
		boolean any = false;
		for (int i = 0; i < countries.length; i++)
		{
			if (countries[i].getContinent() != continent)
				continue;
			if (countries[i].getOwner() != player)
				return false;
			any = true;
		}
		return any;
	}

	/** True if one player (not -1) owns the whole continent. */
	public static boolean anyPlayerOwnsContinent(int continent, Country[] countries)
	{
		int code = getCountryInContinent(continent, countries);
		if (code == -1 || countries[code].getOwner() == -1)
			return false;
		return playerOwnsContinent(countries[code].getOwner(), continent, countries);
	}

	public static boolean playerOwnsAnyContinent(int player, Country[] countries)
	{
		int continents = 0;
		for (int i = 0; i < countries.length; i++)
			continents = Math.max(continents, countries[i].getContinent() + 1);
		for (int continent = 0; continent < continents; continent++)
			if (playerOwnsContinent(player, continent, countries))
				return true;
		return false;
	}

	/** True if the player owns at least one country of the continent. */
	public static boolean playerOwnsContinentCountry(int player, int continent, Country[] countries)
	{
		for (int i = 0; i < countries.length; i++)
			if (countries[i].getContinent() == continent && countries[i].getOwner() == player)
				return true;
		return false;
	}

	public static int getPlayerArmiesInContinent(int player, int continent, Country[] countries)
	{
		int armies = 0;
		for (int i = 0; i < countries.length; i++)
			if (countries[i].getContinent() == continent && countries[i].getOwner() == player)
				armies += countries[i].getArmies();
		return armies;
	}

	/** The armies in the continent that the player does not own. */
	public static int getEnemyArmiesInContinent(int player, int continent, Country[] countries)
	{
		int armies = 0;
		for (int i = 0; i < countries.length; i++)
			if (countries[i].getContinent() == continent && countries[i].getOwner() != player)
				armies += countries[i].getArmies();
		return armies;
	}

	/** The armies of the player's countries outside the continent that can attack into it. */
	public static int getPlayerArmiesAdjoiningContinent(int player, int continent, Country[] countries)
	{
		int armies = 0;
		for (int i = 0; i < countries.length; i++)
		{
			if (countries[i].getContinent() == continent || countries[i].getOwner() != player)
				continue;
			Country[] neighbors = countries[i].getAdjoiningList();
			for (int j = 0; j < neighbors.length; j++)
			{
				if (neighbors[j].getContinent() == continent)
				{
					armies += countries[i].getArmies();
					break;
				}
			}
		}
		return armies;
	}

	/**
	 * The countries of the continent joined (either way) to a country outside it, in code order.
	 */
	public static int[] getContinentBorders(int continent, Country[] countries)
	{
		return linkedAcross(continent, countries, true);
	}

	/**
	 * The countries outside the continent joined (either way) to a country in it, in code order.
	 */
	public static int[] getContinentBordersBeyond(int continent, Country[] countries)
	{
		return linkedAcross(continent, countries, false);
	}

	private static int[] linkedAcross(int continent, Country[] countries, boolean inside)
	{
		boolean[] marked = new boolean[countries.length];
		int count = 0;
		for (int i = 0; i < countries.length; i++)
		{
			Country[] neighbors = countries[i].getAdjoiningList();
			for (int j = 0; j < neighbors.length; j++)
			{
				boolean fromIn = countries[i].getContinent() == continent;
				boolean toIn = neighbors[j].getContinent() == continent;
				if (fromIn == toIn)
					continue;
				// Of the two ends of a link across the continent's edge, mark the one asked for
				int mark = (fromIn == inside) ? i : neighbors[j].getCode();
				if (!marked[mark])
				{
					marked[mark] = true;
					count++;
				}
			}
		}
		int[] codes = new int[count];
		int index = 0;
		for (int i = 0; i < countries.length; i++)
			if (marked[i])
				codes[index++] = i;
		return codes;
	}

	//
	// Paths
	//

	/**
	 * The shortest path from one country to another that only steps through countries of the
	 * first one's owner, or null if there is none.
	 */
	public static int[] friendlyPathBetweenCountries(int from, int to, Country[] countries)
	{
		int owner = countries[from].getOwner();
		if (countries[to].getOwner() != owner)
			return null;

		int[] previous = new int[countries.length];
		for (int i = 0; i < previous.length; i++)
			previous[i] = -2;
		previous[from] = -1;
		int[] queue = new int[countries.length];
		int head = 0, tail = 0;
		queue[tail++] = from;
		while (head < tail && previous[to] == -2)
		{
			Country[] neighbors = countries[queue[head++]].getAdjoiningList();
			for (int j = 0; j < neighbors.length; j++)
			{
				int code = neighbors[j].getCode();
				if (previous[code] == -2 && neighbors[j].getOwner() == owner)
				{
					previous[code] = queue[head - 1];
					queue[tail++] = code;
				}
			}
		}
		if (previous[to] == -2)
			return null;

		int length = 0;
		for (int code = to; code != -1; code = previous[code])
			length++;
		int[] path = new int[length];
		for (int code = to; code != -1; code = previous[code])
			path[--length] = code;
		return path;
	}

	/**
	 * The cheapest attack path from one country to another: the cost is the sum of the armies of
	 * the countries entered, and the path never enters another country of from's owner.
	 * Starts with from, ends with to; null if to cannot be reached.
	 */
	public static int[] easyCostBetweenCountries(int from, int to, Country[] countries)
	{
		boolean[] start = new boolean[countries.length];
		start[from] = true;
		boolean[] goal = new boolean[countries.length];
		goal[to] = true;
		return cheapestPath(start, countries[from].getOwner(), goal, countries);
	}

	/**
	 * The cheapest attack path (as in easyCostBetweenCountries) from the country to the nearest
	 * country of the continent. Just {from} if it lies in the continent.
	 */
	public static int[] easyCostFromCountryToContinent(int from, int continent, Country[] countries)
	{
		boolean[] start = new boolean[countries.length];
		start[from] = true;
		return cheapestPath(start, countries[from].getOwner(), inContinent(continent, countries), countries);
	}

	/**
	 * The player's cheapest attack path to the country, starting from whichever of the player's
	 * countries makes it cheapest. Just {country} if the player owns it.
	 */
	public static int[] easyCostCountryWithOwner(int country, int player, Country[] countries)
	{
		boolean[] goal = new boolean[countries.length];
		goal[country] = true;
		return cheapestPath(ownedBy(player, countries), player, goal, countries);
	}

	/**
	 * The owner's cheapest attack path into the continent, starting from whichever of the owner's
	 * countries makes it cheapest and ending at the first country reached in the continent.
	 */
	public static int[] cheapestRouteFromOwnerToCont(int owner, int continent, Country[] countries)
	{
		return cheapestPath(ownedBy(owner, countries), owner, inContinent(continent, countries), countries);
	}

	private static boolean[] ownedBy(int player, Country[] countries)
	{
		boolean[] owned = new boolean[countries.length];
		for (int i = 0; i < countries.length; i++)
			owned[i] = countries[i].getOwner() == player;
		return owned;
	}

	private static boolean[] inContinent(int continent, Country[] countries)
	{
		boolean[] in = new boolean[countries.length];
		for (int i = 0; i < countries.length; i++)
			in[i] = countries[i].getContinent() == continent;
		return in;
	}

	/**
	 * Cheapest-first search from the start countries (cost 0) to the first goal country taken
	 * off the stack. Entering a country costs its armies; countries of owner are never entered.
	 */
	private static int[] cheapestPath(boolean[] start, int owner, boolean[] goal, Country[] countries)
	{
		boolean[] done = new boolean[countries.length];
		CountryPathStack stack = new CountryPathStack();
		for (int i = 0; i < countries.length; i++)
			if (start[i])
				stack.pushWithValueAndHistory(countries[i], 0, new int[] { i });

		while (!stack.isEmpty())
		{
			int cost = stack.topValue();
			int[] history = stack.topHistory();
			int code = stack.pop();
			if (done[code])
				continue;
			done[code] = true;
			if (goal[code])
				return history;

			Country[] neighbors = countries[code].getAdjoiningList();
			for (int j = 0; j < neighbors.length; j++)
			{
				if (done[neighbors[j].getCode()] || neighbors[j].getOwner() == owner)
					continue;
				int[] longer = new int[history.length + 1];
				System.arraycopy(history, 0, longer, 0, history.length);
				longer[history.length] = neighbors[j].getCode();
				stack.pushWithValueAndHistory(neighbors[j], cost + neighbors[j].getArmies(), longer);
			}
		}
		return null;
	}
}
