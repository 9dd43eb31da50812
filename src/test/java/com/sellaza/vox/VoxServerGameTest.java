package com.sellaza.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * A whole game among computer agents on the shipped Siege map, through VoxServer and its worlds.
 */
public class VoxServerGameTest {

	@Test(timeout = 10000)
	public void agentGameEndsWithOneWinningTeam() throws Exception {
		Vox.headless = true;
		Vox.superfast = true;
		// "-- None --" seats no person, so the agents start at once; the difficulty names the agent.
		VoxServer server = new VoxServer("Siege", "-- None --", "Nemo", false, 0, "Host");
		assertTrue(server.loadedProperly);

		while (!server.isGameOver()) Thread.sleep(20);

		Team winner = server.gameOverConditions();
		assertNotNull(winner);
		List countries = server.getCountries();
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			if (c.hasCastle()) assertEquals(winner, c.getTeam());
		}
	}
}
