package com.sellaza.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sellaza.tools.Prefs;
import com.sellaza.tools.Translator;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The start, the way a player runs it: Vox opens its window, Start New Game plays a local game on
 * the shipped map against agents, and a recruit made in the game window reaches the server.
 */
public class VoxStartTest
{
	@Test
	public void aMistypedTurnTimeLeavesTheTimerOff() throws Exception
	{
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());

		Prefs.setPackageClassAndNode(Vox.class, "Preferences");
		Prefs.putBoolean("turnTimer", false);
		try
		{
			Vox.main(new String[] {"-time=5x"});
			// The next game's options, as Start New Game makes them.
			assertFalse(new VoxOptions(false, "Easy").useTurnTimer);
		}
		finally
		{
			Prefs.putBoolean("turnTimer", false);
		}
	}

	@Test
	public void localGameShowsTheMapAndARecruitReachesTheServer() throws Exception
	{
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());

		Prefs.setPackageClassAndNode(Vox.class, "Preferences");
		Prefs.putBoolean("allowNetworkPlayers", false);
		Prefs.putBoolean("showRecruits", false);
		// The shipped map, chosen the way the command line chooses one.
		String map = new File("Support/Maps").list(new FilenameFilter() {
			public boolean accept(File dir, String name) { return name.endsWith(".voxb"); }
		})[0].replace(".voxb", "");
		Vox.main(new String[] {"-map=" + map.replace(" ", "")});
		assertEquals(map, Prefs.get("mapSelector", null));
		final VoxGUI gui = VoxGUI.getInstance();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				gui.actionPerformed(new ActionEvent(gui, ActionEvent.ACTION_PERFORMED, "startGame"));
			}
		});
		VoxServer server = gui.server;
		assertNotNull(server);

		// The client joins over its socket, takes a seat and is handed the map.
		long deadline = System.currentTimeMillis() + 8000;
		while ((gui.activeGames.isEmpty() || !((VoxClient)gui.activeGames.get(0)).controlsAnyone()
				|| ((VoxClient)gui.activeGames.get(0)).visuals.getCastleCountry() == null)
				&& System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		final VoxClient client = (VoxClient)gui.activeGames.get(0);
		try
		{
			assertTrue(client.window.isShowing());
			assertEquals(server.getCountries().size(), client.getGuiWorld().getCountries().size());
			final int me = client.getGuiOwner();
			final int gold = client.getGuiWorld().getPlayerMoney(me);

			// Recruit the first unit on the castle, as the recruit panel and a click on the map do.
			final Country castle = client.visuals.getCastleCountry();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					client.visuals.buyingRound(castle);
					JComponent pawn = client.visuals.buyPanel.unitPanels[0];
					pawn.dispatchEvent(new MouseEvent(pawn, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
					Point p = castle.getCenter();
					client.visuals.dispatchEvent(new MouseEvent(client.visuals, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
				}
			});
			int cost = ((Unit)client.getGuiWorld().getBuyableUnitsForPlayer(client.getPlayer(me)).get(0)).getCost();
			assertEquals(gold - cost, client.getGuiWorld().getPlayerMoney(me));

			// The server charges the recruit when the round's moves are revealed. It pays the
			// round's income after resolving the battles, unless the round ended the game.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					client.finishedMoves();
				}
			});
			deadline = System.currentTimeMillis() + 8000;
			while (server.round() < 2 && !server.isGameOver() && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			int expected = gold - cost + (server.isGameOver() ? 0 : server.getStats().getIncome(me));
			deadline = System.currentTimeMillis() + 2000;
			while (server.getWorld().getPlayerMoney(me) != expected && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			assertEquals(expected, server.getWorld().getPlayerMoney(me));
		}
		finally
		{
			client.terminate();
		}
	}

	@Test
	public void anExplosionCanBeOrderedOnACountry() throws Exception
	{
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());

		Visuals visuals = new Visuals(null);
		visuals.setEngine(new VoxServer("Siege", "", "Nemo", false, 0, "Host").getWorld());
		visuals.orderExplosion(2, true);
	}

	@Test
	public void choosingTheMapEditorEntryKeepsARealMapSaved() throws Exception
	{
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());

		Prefs.setPackageClassAndNode(Vox.class, "Preferences");
		// A first start: the saved map is the default one, which is not in the list.
		Prefs.remove("mapSelector");
		Vox.main(new String[0]);
		final VoxGUI gui = VoxGUI.getInstance();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				gui.mapSelector.setSelectedItem(" \u221E " + Translator.getString("MapEditor") + "...");
			}
		});
		assertTrue(new File("Support/Maps/" + Prefs.get("mapSelector", null) + ".voxb").exists());
	}
}
