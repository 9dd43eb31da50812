/*
 * Plays a local Ring game against Nemo until round 2, saves it through the client, stops that
 * client and opens the file with a new server and client. It then checks the seat, the
 * controller's name, the agent type and the round read back, and waits for round 3 to show that
 * play goes on.
 */
package com.sellaza.vox;

import static org.junit.Assert.assertEquals;

import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.Prefs;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * A local game on Ring against Nemo, saved in round 2 and opened again: the person is back on
 * their seat, the agent on its own, and round 3 plays.
 */
public class VoxSavedGameTest
{
	@Test(timeout = 10000)
	public void savedGameOpensWithThePersonSeatedAndPlaysOn() throws Exception
	{
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		Prefs.setPackageClassAndNode(Vox.class, "Preferences");
		if (VoxGUI.getInstance() == null) Vox.main(new String[0]);
		Vox.superfast = true;
		final VoxClient ann = new VoxClient(new VoxServer("Ring", "-- Random --", "Nemo", false, 3417, "Host"), "Ann", "annkey", false);
		// The path saveGame is expected to write to for the name given below.
		final File file = new File(DesktopTool.savedGameDir() + "VoxSavedGameTest.vox");
		VoxClient opened = null;
		try
		{
			while (!ann.controlsAnyone()) Thread.sleep(50);
			final int seat = ann.getGuiOwner();
			ann.finishedMoves(seat);
			while (ann.getGuiWorld().roundCount < 2) Thread.sleep(50);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					ann.saveGame(new StatsHistory(), "VoxSavedGameTest");
				}
			});
			ann.terminate();

			// File > Open Saved Game.
			VoxServer server = new VoxServer(file.getPath());
			opened = new VoxClient(server);
			while (!opened.controlsAnyone()) Thread.sleep(50);
			assertEquals(seat, opened.getGuiOwner());
			assertEquals("Ann", server.getPlayer(seat).controlledBy);
			// 3 - seat gives the other of seats 1 and 2, so seat 1 gives 2.
			assertEquals("Nemo", server.getPlayer(3 - seat).getAgentType());
			assertEquals(2, server.round());
			opened.finishedMoves(seat);
			while (server.round() < 3) Thread.sleep(50);
		}
		finally
		{
			// Called again here so that a failure before the save still stops the first game.
			ann.terminate();
			if (opened != null) opened.terminate();
			file.delete();
		}
	}
}
