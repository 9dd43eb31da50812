package com.sellaza.lux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.PrefsCache;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the game, on the shipped map Tiny: North = 0,1,2 (bonus 2), South = 3,4,5
 * (bonus 2), Isle = 6,7 (bonus 1); 0-1, 0-2, 1-2, 1-7, 2-3, 3-4, 3-5, 4-5, 5-6, 6-7 adjoin.
 */
public class LuxRulesTest
{
	private GameControllerHeadless control;
	private LuxWorld world;

	/** A controller that loads the board and the agents but leaves the turns to the test. */
	@Before
	public void setUp() throws Exception
	{
		PrefsCache.superfast = true;
		LuxOptions ops = new LuxOptions();
		ops.takeValues(new String[] { "BoringAgent", "BoringAgent" }, new String[] { "one", "two" },
		               new String[] { "1/0/0", "0/1/0" }, new boolean[] { false, false }, "Tiny");
		control = new GameControllerHeadless(ops, true, null)
		{
			public void startGame()
			{
			}
		};
		control.world = new LuxWorld(control);
		new LoadBoard(control);
		control.world.finishCreation();
		world = control.world;
	}

	/** Gives each country its owner (0 or 1) and army count. */
	private void deal(int[] owners, int[] armies)
	{
		for (int i = 0; i < owners.length; i++)
		{
			world.countries[i].setOwner(owners[i], world);
			world.countries[i].setArmies(armies[i], world);
		}
	}

	@Test
	public void cardSetValuesFollowTheirSequence()
	{
		int[][] expected = {
			{ 5, 5, 5, 5 },
			{ 4, 4, 6, 6, 6, 8, 8, 8, 8, 10 },
			{ 4, 5, 6, 7 },
			{ 4, 6, 8, 10 },
			{ 3, 6, 9, 12 },
			{ 4, 6, 8, 10, 15, 20, 25 },
			{ 5, 10, 15, 20 },
			{ 4, 6, 8, 10, 15, 20, 25, 10, 10 } };
		for (int code = 0; code < expected.length; code++)
		{
			CardSequence sequence = new CardSequence(code);
			for (int n = 0; n < expected[code].length; n++)
			{
				assertEquals("sequence " + CardSequence.sequences[code] + " set " + (n + 1), expected[code][n], sequence.getNextCardSetValue());
				assertEquals(expected[code][n], sequence.getNthCardCashValue(n + 1));
				sequence.incrementCardSetValue();
			}
		}
	}

	@Test
	public void cashedSetsFollowTheProgressionTheBoardReports()
	{
		// The default options report "4, 5, 6...": the first set gives 4, the next is worth 5.
		Card[] set = { new Card(0, 0), new Card(1, 1), new Card(2, 2) };
		world.currentPlayer = 0;
		world.turnPhase = 0;
		world.agentsCards[0].addAll(Arrays.asList(set));
		assertEquals("4, 5, 6...", world.getBoard().getCardProgression());
		assertEquals(4, world.getNextCardSetValue());
		assertTrue(world.cashCards(set[0], set[1], set[2]));
		assertEquals(5, world.getNextCardSetValue());
	}

	@Test
	public void incomeAddsTheBonusOfWholeContinents()
	{
		// One holds North and Delta: 4 countries give 3, plus North's 2.
		// Two holds Marsh, Cape and the Isle: 4 countries give 3, plus the Isle's 1 (South is split).
		deal(new int[] { 0, 0, 0, 0, 1, 1, 1, 1 }, new int[] { 1, 1, 1, 1, 1, 1, 1, 1 });
		assertEquals(5, world.calculatePlayerIncome(0));
		assertEquals(4, world.calculatePlayerIncome(1));
	}

	@Test
	public void takingACountryMovesArmiesIn()
	{
		deal(new int[] { 0, 0, 0, 1, 1, 1, 1, 1 }, new int[] { 1, 1, 30, 1, 1, 1, 1, 1 });
		world.currentPlayer = 0;
		world.turnPhase = 2;

		assertEquals(7, world.attack(2, 3, true));
		assertEquals(0, world.countries[3].getOwner());
		// At least the three dice of the last roll move in, and one army stays behind.
		assertTrue(world.countries[3].getArmies() >= 3);
		assertTrue(world.countries[2].getArmies() >= 1);
		assertTrue(world.countries[2].getArmies() + world.countries[3].getArmies() <= 30);
		assertTrue(world.tookOverACountry());
	}

	@Test
	public void fortifyOnlyAlongOwnedAdjoinings()
	{
		// One owns Fjord, Tundra, Pass and the far-off Marsh.
		deal(new int[] { 0, 0, 0, 1, 0, 1, 1, 1 }, new int[] { 5, 1, 1, 1, 1, 1, 1, 1 });
		world.currentPlayer = 0;
		world.turnPhase = 3;
		for (int i = 0; i < world.countries.length; i++)
			world.countries[i].copyMoveableArmies(world);

		assertEquals(-4, world.fortifyArmies(2, 0, 4)); // owned, but not adjoining
		assertEquals(-3, world.fortifyArmies(2, 2, 3)); // adjoining, but not owned
		assertEquals(5, world.countries[0].getArmies());

		assertEquals(1, world.fortifyArmies(2, 0, 1));
		assertEquals(3, world.countries[0].getArmies());
		assertEquals(3, world.countries[1].getArmies());
		// Tundra's own army may move on, the two that arrived may not.
		assertEquals(1, world.fortifyArmies(5, 1, 2));
		assertEquals(2, world.countries[1].getArmies());
	}

	@Test
	public void aSaveThatCannotBeWrittenReportsIt() throws Exception
	{
		File saved = new File(DesktopTool.savedGameDir() + "LuxRulesTest.luxsave");
		// A folder holding a file stands in the save's place, so the file cannot be written.
		File blocked = new File(DesktopTool.savedGameDir() + "LuxRulesTest blocked.luxsave");
		File inside = new File(blocked, "kept");
		blocked.mkdirs();
		inside.createNewFile();
		try
		{
			assertTrue(control.ops.boardFile.saveGame(control, "LuxRulesTest"));
			assertFalse(control.ops.boardFile.saveGame(control, "LuxRulesTest blocked"));
		}
		finally
		{
			saved.delete();
			inside.delete();
			blocked.delete();
		}
	}
}
