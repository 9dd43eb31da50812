package com.sellaza.lux;

import java.util.Vector;

/**
 * One country of the board. Agents and views may read everything; only the LuxWorld that
 * created the country may change it (every setter takes that world as its key).
 */
public class Country
{
	private int code;
	private int continent;
	private int owner;
	private int armies;
	private int moveableArmies;
	private String name;

	private Country[] adjoiningList;
	private Vector adjoiningVector;

	private Object world;
	private ViewManager viewManager;

	/**
	 * A new country has no owner, one army and no neighbours yet.
	 */
	public Country(int newCode, int newContinent, Object newWorld)
	{
		code = newCode;
		continent = newContinent;
		world = newWorld;
		owner = -1;
		armies = 1;
		moveableArmies = 0;
		adjoiningVector = new Vector();
		adjoiningList = new Country[0];
	}

	private boolean allowed(Object key)
	{
		if (key != world)
		{
			System.out.println("Someone not allowed tried to change country " + code);
			return false;
		}
		return true;
	}

	public int getCode()
	{
		return code;
	}

	public int getOwner()
	{
		return owner;
	}

	public int getContinent()
	{
		return continent;
	}

	public int getArmies()
	{
		return armies;
	}

	/**
	 * The armies that may still leave this country in the current fortify phase.
	 */
	public int getMoveableArmies()
	{
		return moveableArmies;
	}

	public String getName()
	{
		return name;
	}

	public void setOwner(int newOwner, Object key)
	{
		if (!allowed(key)) return;
		owner = newOwner;
		if (viewManager != null) viewManager.setCountryOwner(code, owner);
	}

	public void setArmies(int newArmies, Object key)
	{
		if (!allowed(key)) return;
		armies = newArmies;
		if (viewManager != null) viewManager.setCountryArmies(code, armies);
	}

	public void addArmy(Object key)
	{
		setArmies(armies + 1, key);
	}

	public void setMoveableArmies(int newMoveable, Object key)
	{
		if (!allowed(key)) return;
		moveableArmies = newMoveable;
	}

	/**
	 * At the start of a fortify phase every army in the country may move once.
	 */
	public void copyMoveableArmies(Object key)
	{
		if (!allowed(key)) return;
		moveableArmies = armies;
	}

	public void setContinentCode(int newContinent, Object key)
	{
		if (!allowed(key)) return;
		continent = newContinent;
	}

	public void setName(String newName, Object key)
	{
		if (!allowed(key)) return;
		name = newName;
	}

	public void setViewManager(ViewManager newViewManager)
	{
		viewManager = newViewManager;
	}

	public void addToAdjoiningList(Country neighbor, Object key)
	{
		if (!allowed(key)) return;
		if (neighbor != null && neighbor != this && !adjoiningVector.contains(neighbor))
			adjoiningVector.add(neighbor);
		adjoiningList = new Country[adjoiningVector.size()];
		adjoiningVector.copyInto(adjoiningList);
	}

	/**
	 * Builds the array of neighbours from the adjoinings added so far.
	 */
	public void ensureAdjoiningList(Object key)
	{
		if (!allowed(key)) return;
		adjoiningList = new Country[adjoiningVector.size()];
		adjoiningVector.copyInto(adjoiningList);
	}

	/**
	 * The countries this one can attack or fortify into (one-way adjoinings count only from
	 * the country that holds them).
	 */
	public Country[] getAdjoiningList()
	{
		return adjoiningList;
	}

	public int[] getAdjoiningCodeList()
	{
		int[] codes = new int[adjoiningList.length];
		for (int i = 0; i < adjoiningList.length; i++)
			codes[i] = adjoiningList[i].getCode();
		return codes;
	}

	/**
	 * The codes of the neighbours held by this country's owner.
	 */
	public int[] getFriendlyAdjoiningCodeList()
	{
		Vector friendly = new Vector();
		for (int i = 0; i < adjoiningList.length; i++)
			if (adjoiningList[i].getOwner() == owner)
				friendly.add(new Integer(adjoiningList[i].getCode()));
		return toCodes(friendly);
	}

	/**
	 * The codes of the neighbours held by anyone but this country's owner.
	 */
	public int[] getHostileAdjoiningCodeList()
	{
		Vector hostile = new Vector();
		for (int i = 0; i < adjoiningList.length; i++)
			if (adjoiningList[i].getOwner() != owner)
				hostile.add(new Integer(adjoiningList[i].getCode()));
		return toCodes(hostile);
	}

	private static int[] toCodes(Vector list)
	{
		int[] codes = new int[list.size()];
		for (int i = 0; i < codes.length; i++)
			codes[i] = ((Integer) list.get(i)).intValue();
		return codes;
	}

	public boolean canGoto(int otherCode)
	{
		for (int i = 0; i < adjoiningList.length; i++)
			if (adjoiningList[i].getCode() == otherCode)
				return true;
		return false;
	}

	public boolean canGoto(Country other)
	{
		if (other == null) return false;
		return canGoto(other.getCode());
	}

	/**
	 * Neighbours owned by another player than this country's owner.
	 */
	public int getNumberEnemyNeighbors()
	{
		return getNumberNotPlayerNeighbors(owner);
	}

	public int getNumberPlayerNeighbors(int player)
	{
		int count = 0;
		for (int i = 0; i < adjoiningList.length; i++)
			if (adjoiningList[i].getOwner() == player)
				count++;
		return count;
	}

	public int getNumberNotPlayerNeighbors(int player)
	{
		return adjoiningList.length - getNumberPlayerNeighbors(player);
	}

	/**
	 * The enemy neighbour with the fewest armies, or null when every neighbour is friendly.
	 */
	public Country getWeakestEnemyNeighbor()
	{
		Country weakest = null;
		for (int i = 0; i < adjoiningList.length; i++)
		{
			if (adjoiningList[i].getOwner() != owner && (weakest == null || adjoiningList[i].getArmies() < weakest.getArmies()))
				weakest = adjoiningList[i];
		}
		return weakest;
	}

	public String toString()
	{
		return (name == null ? "country " + code : name) + " (" + code + ")";
	}
}
