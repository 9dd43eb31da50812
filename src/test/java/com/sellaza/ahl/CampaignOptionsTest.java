/*
 * Checks the campaign progress counts, title, greeting text and statistics that CampaignOptions
 * builds from keys seeded straight into Prefs. setUp binds Prefs to this test's own node and
 * stores the commander name the texts greet. tearDown removes that node, so flags written by one
 * test are gone before the next one runs. Each test writes only the keys its assertions need, and
 * no other key is set.
 */
package com.sellaza.ahl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellaza.tools.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The campaign's progress, read from the flags and counters the game keeps in Prefs.
 */
public class CampaignOptionsTest
{
	@Before
	public void setUp()
	{
		Prefs.setPackageClassAndNode(CampaignOptionsTest.class, "CampaignOptionsTest");
		// playerNames0 is the key AccountsPanel reads as the active account, which is why the
		// greetings below say "Commander Tester".
		Prefs.put("playerNames0", "Tester");
	}

	@After
	public void tearDown() throws Exception
	{
		// Removing the node deletes every key the test wrote, including the player name.
		Prefs.prefs.removeNode();
		// Clears the static handle so it no longer refers to the removed node.
		Prefs.prefs = null;
	}

	@Test
	public void unlockedLevelsCountAsConqueredEmpires()
	{
		// Levels 0 and 11 of difficulty 2 are unlocked, so the count below is 2 and not the
		// highest level index.
		Prefs.putBoolean("levelUnlockedWithoutCheats_2_0", true);
		Prefs.putBoolean("levelUnlockedWithoutCheats_2_11", true);
		// This value is what the text reports as "3 of the 58 starting positions".
		Prefs.putInt("factionsBeaten_2_0", 3);

		assertEquals(2, CampaignOptions.hasBeatenCount(2));
		// Counts are per difficulty, and difficulty 1 has no keys at all.
		assertEquals(0, CampaignOptions.hasBeatenCount(1));
		// diff2_campaignCompleted is unset, so the difficulty isn't beaten and the title is the
		// not-yet-won one.
		assertFalse(CampaignOptions.hasBeatenDifficulty(2));
		assertEquals("Your empire awaits...", CampaignOptions.getWinningTitleForDifficulty(2));
		String text = CampaignOptions.getWinningTextForDifficulty(2);
		assertTrue(text, text.startsWith("Welcome Commander Tester,\nYou have conquered 2 of the 12 ancient empires."));
		assertTrue(text, text.contains("You have won with 3 of the 58 starting positions."));
	}

	@Test
	public void completedCampaignEarnsHonorsOnlyWithEveryLevelWonWithoutCheats()
	{
		Prefs.putBoolean("diff2_campaignCompleted", true);
		// Only levels 0 to 10 are set, and level 11 stays unset, so the campaign counts as
		// completed but not won without cheats.
		for (int i = 0; i < 11; i++)
			Prefs.putBoolean("levelUnlockedWithoutCheats_2_" + i, true);

		assertEquals("Ancient Lux Champion", CampaignOptions.getWinningTitleForDifficulty(2));
		assertFalse(CampaignOptions.hasBeatenDifficultyWithoutCheatCodes(2));
		assertTrue(CampaignOptions.getWinningTextForDifficulty(2).contains("Too bad you used cheat codes"));

		// With the twelfth level set, all 12 count, and the text switches to the full
		// congratulations.
		Prefs.putBoolean("levelUnlockedWithoutCheats_2_11", true);
		assertTrue(CampaignOptions.hasBeatenDifficultyWithoutCheatCodes(2));
		String text = CampaignOptions.getWinningTextForDifficulty(2);
		assertTrue(text, text.startsWith("Congratulations Commander Tester!\nYou have beaten all of Ancient Empires Lux."));
		assertTrue(text, text.contains("Banner of Luxtopia"));
	}

	@Test
	public void statisticsRoundThePercentAndSplitThePlayTime()
	{
		// Worked numbers: 7 wins of 9 games is 77.8 %, shown as 78. 125 rounds over 7 wins is
		// 17.86, shown as 17, so the average is cut, not rounded.
		Prefs.putInt("diff3_gamesStarted", 9);
		Prefs.putInt("diff3_totalwins", 7);
		Prefs.putInt("diff3_totalrounds", 125);
		// 90061 s = 86400 + 3600 + 60 + 1, so one day, one hour and one minute; the leftover
		// second does not appear.
		Prefs.putLong("secondsPlayed", 90061);

		String stats = CampaignOptions.getStatsForDifficulty(3);
		assertTrue(stats, stats.contains("\nWin Percentage: 78 %"));
		assertTrue(stats, stats.contains("\nAverage Turns Per Win: 17"));
		assertTrue(stats, stats.contains("a grand total of 1 day, 1 hour, 1 minute playing"));
	}
}
