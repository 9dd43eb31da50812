/*
 * Runs a whole three-agent game on the Tiny map with no display, then checks that a single player
 * ends up owning every country. The headless controller plays on its own thread while the test
 * polls the world it creates. Once the game is over, each country's owner and the controller's
 * owned count are compared with the winner. The controller is killed whatever the result.
 */
package com.sellaza.lux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sellaza.tools.PrefsCache;

import org.junit.Test;

/**
 * A whole game between computer agents on the shipped map, run by the headless controller.
 */
public class LuxGameTest
{
	@Test(timeout = 30000)
	public void agentsPlayTinyToOneWinner() throws Exception
	{
		PrefsCache.superfast = true;

		LuxOptions ops = new LuxOptions();
		ops.takeValues(new String[] { "BotOfDoom", "BoringAgent", "Pixie" },
		               new String[] { "doom", "boring", "pixie" },
		               new String[] { "1/0/0", "0/1/0", "0/0/1" },
		               new boolean[] { false, false, false },
		               "Tiny");

		GameControllerHeadless control = new GameControllerHeadless(ops, true, null);
		try
		{
			// world is null until the controller has built it, so that test comes first. The loop
			// ends only when gamePhase reaches 4, and the 30 s timeout stops a game that never
			// gets there.
			while (control.world == null || control.world.gamePhase != 4)
				Thread.sleep(50);

			LuxWorld world = control.world;
			int winner = world.getWinningPlayer();
			assertTrue(winner >= 0);
			for (int i = 0; i < world.countries.length; i++)
				assertEquals(winner, world.countries[i].getOwner());
			// The statistics must agree with the board: the winner's owned count equals the number
			// of countries.
			assertEquals(world.countries.length, control.stats.getOwned(winner));
		}
		finally
		{
			control.kill();
		}
	}
}
