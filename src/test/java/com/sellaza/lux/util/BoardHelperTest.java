package com.sellaza.lux.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sellaza.lux.Country;

import org.junit.Before;
import org.junit.Test;

/**
 * BoardHelper on a six-country board:
 * continent 0 = {0, 1} (player 0, 5 and 3 armies), continent 1 = {2, 3, 4} (player 1, 6, 2
 * and 1 armies), continent 2 = {5} (unowned). Links both ways 0-1, 1-2, 1-3, 2-4, 3-4, and
 * one way 5 -> 0.
 */
public class BoardHelperTest
{
	private Object world = new Object();
	private Country[] countries;

	@Before
	public void buildBoard()
	{
		int[] continent = { 0, 0, 1, 1, 1, 2 };
		int[] owner = { 0, 0, 1, 1, 1, -1 };
		int[] armies = { 5, 3, 6, 2, 1, 4 };
		countries = new Country[6];
		for (int i = 0; i < 6; i++)
		{
			countries[i] = new Country(i, continent[i], world);
			countries[i].setOwner(owner[i], world);
			countries[i].setArmies(armies[i], world);
		}
		link(0, 1);
		link(1, 2);
		link(1, 3);
		link(2, 4);
		link(3, 4);
		countries[5].addToAdjoiningList(countries[0], world);
	}

	private void link(int a, int b)
	{
		countries[a].addToAdjoiningList(countries[b], world);
		countries[b].addToAdjoiningList(countries[a], world);
	}

	@Test
	public void continentOwnershipAndArmies()
	{
		assertTrue(BoardHelper.playerOwnsContinent(0, 0, countries));
		assertFalse(BoardHelper.playerOwnsContinent(0, 1, countries));
		// A continent with no countries is owned by nobody
		assertFalse(BoardHelper.playerOwnsContinent(0, 7, countries));
		// The unowned country's -1 is no player
		assertFalse(BoardHelper.anyPlayerOwnsContinent(2, countries));
		assertTrue(BoardHelper.anyPlayerOwnsContinent(1, countries));
		assertTrue(BoardHelper.playerOwnsAnyContinent(1, countries));
		assertTrue(BoardHelper.playerIsStillInTheGame(-1, countries));

		assertEquals(9, BoardHelper.getEnemyArmiesInContinent(0, 1, countries));
		// Only country 1 of player 0 touches continent 1
		assertEquals(3, BoardHelper.getPlayerArmiesAdjoiningContinent(0, 1, countries));
		assertEquals(6, BoardHelper.getPlayersBiggestArmy(1, countries).getArmies());
	}

	@Test
	public void continentBordersCountLinksEitherWay()
	{
		// Country 0 is a border only through the one-way link from 5
		assertArrayEquals(new int[] { 0, 1 }, BoardHelper.getContinentBorders(0, countries));
		assertArrayEquals(new int[] { 2, 3, 5 }, BoardHelper.getContinentBordersBeyond(0, countries));
	}

	@Test
	public void cheapestPathsStartAtTheAttackerAndAvoidItsOwnCountries()
	{
		// Into continent 1 through the 2 armies of country 3 rather than the 6 of country 2
		assertArrayEquals(new int[] { 1, 3 }, BoardHelper.easyCostFromCountryToContinent(1, 1, countries));
		assertArrayEquals(new int[] { 1, 3 }, BoardHelper.cheapestRouteFromOwnerToCont(0, 1, countries));
		assertArrayEquals(new int[] { 1, 3, 4 }, BoardHelper.easyCostCountryWithOwner(4, 0, countries));
		// Country 0 can only get out through its owner's country 1
		assertNull(BoardHelper.easyCostFromCountryToContinent(0, 1, countries));

		assertArrayEquals(new int[] { 0, 1 }, BoardHelper.friendlyPathBetweenCountries(0, 1, countries));
		assertNull(BoardHelper.friendlyPathBetweenCountries(1, 3, countries));
	}
}
