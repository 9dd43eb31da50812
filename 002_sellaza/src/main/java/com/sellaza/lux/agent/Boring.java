package com.sellaza.lux.agent;

import com.sellaza.lux.Board;
import com.sellaza.lux.Card;
import com.sellaza.lux.Country;

/**
 * The plain built-in agent, and the one the world falls back to for any agent it cannot load.
 * It keeps one big army on its strongest border country and attacks whenever it outnumbers a
 * neighbour.
 */
public class Boring implements LuxAgent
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
		return "Boring";
	}

	public float version()
	{
		return 1.0f;
	}

	public String description()
	{
		return "Boring stacks its armies on one border and attacks anything weaker.";
	}

	/**
	 * A free country next to one it owns, else the first free country.
	 */
	public int pickCountry()
	{
		Country[] countries = board.getCountries();
		int firstFree = -1;
		for (int i = 0; i < countries.length; i++)
		{
			if (countries[i].getOwner() != -1)
				continue;
			if (firstFree == -1)
				firstFree = i;
			if (countries[i].getNumberPlayerNeighbors(ID) > 0)
				return i;
		}
		return firstFree;
	}

	public void placeInitialArmies(int numberOfArmies)
	{
		placeArmies(numberOfArmies);
	}

	public void cardsPhase(Card[] cards)
	{
		Card[] set = Card.getBestSet(cards, ID, board.getCountries());
		if (set != null)
			board.cashCards(set[0], set[1], set[2]);
	}

	public void placeArmies(int numberOfArmies)
	{
		Country target = strongestBorder();
		if (target != null)
			board.placeArmies(numberOfArmies, target);
	}

	/**
	 * The owned country with enemy neighbours that holds the most armies; null when the player
	 * owns nothing.
	 */
	protected Country strongestBorder()
	{
		Country[] countries = board.getCountries();
		Country best = null;
		Country anyOwned = null;
		for (int i = 0; i < countries.length; i++)
		{
			if (countries[i].getOwner() != ID)
				continue;
			anyOwned = countries[i];
			if (countries[i].getNumberEnemyNeighbors() > 0 && (best == null || countries[i].getArmies() > best.getArmies()))
				best = countries[i];
		}
		return best != null ? best : anyOwned;
	}

	/**
	 * Attacks till dead from any owned country into a neighbour it outnumbers, until no such
	 * attack is left.
	 */
	public void attackPhase()
	{
		boolean attacked = true;
		while (attacked)
		{
			attacked = false;
			Country[] countries = board.getCountries();
			for (int i = 0; i < countries.length; i++)
			{
				Country from = countries[i];
				if (from.getOwner() != ID || from.getArmies() < 2)
					continue;
				Country weakest = from.getWeakestEnemyNeighbor();
				if (weakest != null && from.getArmies() > weakest.getArmies())
				{
					// A refused attack (negative result) changes nothing, so it does not count.
					if (board.attack(from, weakest, true) >= 0)
						attacked = true;
				}
			}
			if (board.getNumberOfPlayersLeft() < 2)
				return;
		}
	}

	/**
	 * Everything moves on into the new country when it faces enemies; otherwise the fewest
	 * allowed.
	 */
	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender)
	{
		Country[] countries = board.getCountries();
		if (countries[countryCodeDefender].getNumberEnemyNeighbors() > 0)
			return countries[countryCodeAttacker].getArmies() - 1;
		return 0;
	}

	/**
	 * Armies in countries without enemy neighbours move to an owned neighbour that has some.
	 */
	public void fortifyPhase()
	{
		Country[] countries = board.getCountries();
		for (int i = 0; i < countries.length; i++)
		{
			Country from = countries[i];
			if (from.getOwner() != ID || from.getArmies() < 2 || from.getMoveableArmies() < 1 || from.getNumberEnemyNeighbors() > 0)
				continue;
			Country[] neighbors = from.getAdjoiningList();
			for (int n = 0; n < neighbors.length; n++)
			{
				if (neighbors[n].getOwner() == ID && neighbors[n].getNumberEnemyNeighbors() > 0)
				{
					board.fortifyArmies(from.getArmies() - 1, from, neighbors[n]);
					break;
				}
			}
		}
	}

	public String youWon()
	{
		return "Boring wins. How boring.";
	}

	public String message(String message, Object data)
	{
		return null;
	}
}
