package com.sellaza.vox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The server records one line of totals per round, sends the history as XML at game over, and the
 * client's chart draws what the XML replays: one value per player per round, scaled to highY.
 */
public class StatsHistoryReplayTest
{
	/** Totals for one round: armies, owned and income per player. */
	private static Stats round(final int[] armies, final int[] owned, final int[] income)
	{
		return new Stats(null, armies.length) {
			public synchronized int getArmies(int player) { return armies[player]; }
			public synchronized int getOwned(int player) { return owned[player]; }
			public synchronized int getIncome(int player) { return income[player]; }
		};
	}

	@Test
	public void recordedRoundsReplayFromTheXmlTheClientGets()
	{
		StatsHistory recorded = new StatsHistory();
		recorded.addRound(3, round(new int[] {6, 101, 101}, new int[] {3, 2, 2}, new int[] {0, 4, 4}));
		recorded.addRound(3, round(new int[] {6, 98, 140}, new int[] {2, 2, 3}, new int[] {0, 4, 8}));
		recorded.winningTeamName = "Azure";
		// The server's game-over text: ``` for line breaks, the agent's words URL-encoded.
		recorded.gameOverText = " Nemo```Azure Wins! ``` ```%22Me+good.+You+bad.%22";

		StatsHistory replayed = new StatsHistory(recorded.toStringXML());

		assertEquals(3, replayed.numPlayers);
		assertEquals(2, replayed.values.size());
		assertArrayEquals(new int[] {9, 107, 107}, (int[])replayed.values.get(0));
		assertArrayEquals(new int[] {8, 104, 151}, (int[])replayed.values.get(1));
		// The chart's y axis reaches the highest value seen, never below 100.
		assertEquals(151, replayed.highY);
		assertEquals("Azure", replayed.winningTeamName);
		assertEquals(" Nemo\nAzure Wins! \n \n\"Me good. You bad.\"", replayed.getEndText());
	}

	@Test
	public void aPercentInTheWinnersNameKeepsTheRounds()
	{
		StatsHistory recorded = new StatsHistory();
		recorded.addRound(2, round(new int[] {6, 101}, new int[] {3, 2}, new int[] {0, 4}));
		recorded.winningTeamName = "Crimson";
		// A person named "100%" won.
		recorded.gameOverText = " 100%```Crimson Wins! ``` ```%22Well+played.%22";

		StatsHistory replayed = new StatsHistory(recorded.toStringXML());

		assertEquals(1, replayed.values.size());
		assertArrayEquals(new int[] {9, 107}, (int[])replayed.values.get(0));
	}

}
