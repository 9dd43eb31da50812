package com.sellaza.lux.agent;

import com.sellaza.lux.Board;
import com.sellaza.lux.Card;
import com.sellaza.lux.Country;

/**
 * The agent that takes over a player who left a network game. It works one continent at a
 * time: the continent where it holds the largest share of countries.
 */
public class Pixie implements LuxAgent
{
	protected Board board;
	protected int ID;

	public void setPrefs(int newID, Board theBoard)
	{
		ID = newID;
		board = theBoard;
	}

	public String name()
	{
		return "Pixie";
	}

	public float version()
	{
		return 1.0f;
	}

	public String description()
	{
		return "Pixie takes one continent at a time.";
	}

	/**
	 * The continent where this player owns the largest share of the countries, leaving out
	 * continents it already holds whole (unless it holds them all).
	 */
	protected int targetContinent()
	{
		Country[] countries = board.getCountries();
		int continents = board.getNumberOfContinents();
		int[] owned = new int[continents];
		int[] size = new int[continents];
		for (int i = 0; i < countries.length; i++)
		{
			size[countries[i].getContinent()]++;
			if (countries[i].getOwner() == ID)
				owned[countries[i].getContinent()]++;
		}
		int best = -1;
		float bestShare = -1;
		for (int c = 0; c < continents; c++)
		{
			if (size[c] == 0 || owned[c] == size[c])
				continue;
			float share = (float) owned[c] / size[c];
			if (share > bestShare)
			{
				bestShare = share;
				best = c;
			}
		}
		return best;
	}

	/**
	 * A free country in the continent where it already owns the most; the first free one otherwise.
	 */
	public int pickCountry()
	{
		Country[] countries = board.getCountries();
		int target = targetContinent();
		int firstFree = -1;
		for (int i = 0; i < countries.length; i++)
		{
			if (countries[i].getOwner() != -1)
				continue;
			if (firstFree == -1)
				firstFree = i;
			if (countries[i].getContinent() == target)
				return i;
		}
		return firstFree;
	}

	public void placeInitialArmies(int numberOfArmies)
	{
		placeArmies(numberOfArmies);
	}

	/**
	 * Cashes every set it holds.
	 */
	public void cardsPhase(Card[] cards)
	{
		Card[] set = Card.getBestSet(cards, ID, board.getCountries());
		while (set != null && board.cashCards(set[0], set[1], set[2]))
		{
			Card[] left = new Card[cards.length - 3];
			int l = 0;
			for (int i = 0; i < cards.length; i++)
				if (cards[i] != set[0] && cards[i] != set[1] && cards[i] != set[2])
					left[l++] = cards[i];
			cards = left;
			set = Card.getBestSet(cards, ID, board.getCountries());
		}
	}

	/**
	 * Everything goes on the owned country that borders the most enemy countries in the target
	 * continent (any border country when there is none).
	 */
	public void placeArmies(int numberOfArmies)
	{
		Country target = launchCountry();
		if (target != null)
			board.placeArmies(numberOfArmies, target);
	}

	private int enemiesInContinent(Country country, int continent)
	{
		int count = 0;
		Country[] neighbors = country.getAdjoiningList();
		for (int n = 0; n < neighbors.length; n++)
			if (neighbors[n].getOwner() != ID && (continent == -1 || neighbors[n].getContinent() == continent))
				count++;
		return count;
	}

	private Country launchCountry()
	{
		Country[] countries = board.getCountries();
		int target = targetContinent();
		Country best = null;
		int bestCount = 0;
		Country anyBorder = null;
		Country anyOwned = null;
		for (int i = 0; i < countries.length; i++)
		{
			if (countries[i].getOwner() != ID)
				continue;
			anyOwned = countries[i];
			if (countries[i].getNumberEnemyNeighbors() > 0 && (anyBorder == null || countries[i].getArmies() > anyBorder.getArmies()))
				anyBorder = countries[i];
			int count = enemiesInContinent(countries[i], target);
			if (count > bestCount)
			{
				bestCount = count;
				best = countries[i];
			}
		}
		if (best != null)
			return best;
		return anyBorder != null ? anyBorder : anyOwned;
	}

	/**
	 * Attacks into the target continent first, then anywhere, as long as the attacker has at
	 * least one army more than the defender.
	 */
	public void attackPhase()
	{
		boolean attacked = true;
		while (attacked && board.getNumberOfPlayersLeft() > 1)
		{
			attacked = attackInto(targetContinent()) || attackInto(-1);
		}
	}

	private boolean attackInto(int continent)
	{
		Country[] countries = board.getCountries();
		for (int i = 0; i < countries.length; i++)
		{
			Country from = countries[i];
			if (from.getOwner() != ID || from.getArmies() < 2)
				continue;
			Country[] neighbors = from.getAdjoiningList();
			for (int n = 0; n < neighbors.length; n++)
			{
				Country to = neighbors[n];
				if (to.getOwner() == ID || (continent != -1 && to.getContinent() != continent))
					continue;
				if (from.getArmies() > to.getArmies() + 1)
				{
					// A refused attack (negative result) changes nothing.
					if (board.attack(from, to, true) >= 0)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Splits the armies by how many enemies each side still faces.
	 */
	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender)
	{
		Country[] countries = board.getCountries();
		int available = countries[countryCodeAttacker].getArmies() - 1;
		int enemiesBehind = countries[countryCodeAttacker].getNumberEnemyNeighbors();
		int enemiesAhead = countries[countryCodeDefender].getNumberEnemyNeighbors();
		if (enemiesAhead + enemiesBehind == 0)
			return available / 2;
		return available * enemiesAhead / (enemiesAhead + enemiesBehind);
	}

	/**
	 * Interior armies step to an owned neighbour that borders enemies, or else towards any
	 * owned neighbour nearer to one.
	 */
	public void fortifyPhase()
	{
		Country[] countries = board.getCountries();
		int[] distance = distancesToEnemy(countries);
		for (int i = 0; i < countries.length; i++)
		{
			Country from = countries[i];
			if (from.getOwner() != ID || from.getArmies() < 2 || from.getMoveableArmies() < 1 || distance[i] == 0)
				continue;
			Country[] neighbors = from.getAdjoiningList();
			for (int n = 0; n < neighbors.length; n++)
			{
				if (neighbors[n].getOwner() == ID && distance[neighbors[n].getCode()] < distance[i])
				{
					board.fortifyArmies(from.getArmies() - 1, from, neighbors[n]);
					break;
				}
			}
		}
	}

	/**
	 * For each owned country, the number of owned steps to a country with enemy neighbours (0
	 * for a border country, Integer.MAX_VALUE when no border can be reached).
	 */
	private int[] distancesToEnemy(Country[] countries)
	{
		int[] distance = new int[countries.length];
		for (int i = 0; i < countries.length; i++)
			distance[i] = (countries[i].getOwner() == ID && countries[i].getNumberEnemyNeighbors() > 0) ? 0 : Integer.MAX_VALUE;
		boolean changed = true;
		while (changed)
		{
			changed = false;
			for (int i = 0; i < countries.length; i++)
			{
				if (countries[i].getOwner() != ID)
					continue;
				Country[] neighbors = countries[i].getAdjoiningList();
				for (int n = 0; n < neighbors.length; n++)
				{
					int d = distance[neighbors[n].getCode()];
					if (neighbors[n].getOwner() == ID && d != Integer.MAX_VALUE && d + 1 < distance[i])
					{
						distance[i] = d + 1;
						changed = true;
					}
				}
			}
		}
		return distance;
	}

	public String youWon()
	{
		return "Pixie dust everywhere.";
	}

	public String message(String message, Object data)
	{
		return null;
	}
}
