package com.sellaza.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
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

	@Test(timeout = 10000)
	public void aPlusInTheWinningTeamsNameReachesTheEndText() throws Exception {
		Vox.headless = true;
		Vox.superfast = true;
		// The shipped Siege map with a plus sign in each team's name.
		File map = new File("Support/Maps/PlusTeams.voxb");
		String siege = new String(Files.readAllBytes(new File("Support/Maps/Siege.voxb").toPath()), "UTF-8");
		Files.write(map.toPath(), siege.replace("<title>Siege</title>", "<title>PlusTeams</title>")
				.replace("\"Crimson\"", "\"Crimson+Gold\"").replace("\"Azure\"", "\"Azure+Sky\"").getBytes("UTF-8"));
		try {
			VoxServer server = new VoxServer("PlusTeams", "-- None --", "Nemo", false, 0, "Host");
			assertTrue(server.loadedProperly);
			while (!server.isGameOver()) Thread.sleep(20);

			// The history as the clients read it from the game-over line.
			Field sent = VoxServer.class.getDeclaredField("statsHistory");
			sent.setAccessible(true);
			String end = new StatsHistory(((StatsHistory) sent.get(server)).toStringXML()).getEndText();
			Team winner = server.gameOverConditions();
			assertTrue(end, end.contains("\n" + winner.getName() + " " + winner.getSymbol() + " "));
		} finally {
			map.delete();
		}
	}
}
