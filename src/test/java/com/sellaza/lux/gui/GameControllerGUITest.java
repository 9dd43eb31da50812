package com.sellaza.lux.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sellaza.lux.Lux;
import com.sellaza.lux.LuxWorld;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.WindowListener;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The game on screen: the main window's Play button opens the game window with the map, and a
 * human's click through GameControllerGUI places an army on the board.
 */
public class GameControllerGUITest
{
	@Test(timeout = 30000)
	public void playButtonOpensTheMapAndAHumanClickPlacesAnArmy() throws Exception
	{
		Assume.assumeTrue(!GraphicsEnvironment.isHeadless());
		// Preferences of its own: the launch count and nag slot of earlier runs (one slot asks
		// for the newsletter in a modal dialog) don't carry over.
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("lux-prefs").toString());

		Lux.main(new String[] { "-map=Tiny" });
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				LuxController.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "startGame"));
			}
		});

		GameControllerGUI control = null;
		while (control == null || !control.doneCreation) {
			Thread.sleep(100);
			Frame[] frames = Frame.getFrames();
			for (int i = 0; i < frames.length; i++) {
				WindowListener[] listeners = frames[i].getWindowListeners();
				for (int j = 0; j < listeners.length; j++)
					if (listeners[j] instanceof GameControllerGUI)
						control = (GameControllerGUI) listeners[j];
			}
		}
		try {
			assertTrue(control.boardWindow.isShowing());
			assertEquals("Tiny", control.ops.boardName());
			LuxWorld world = control.world;
			assertTrue(control.luxView.mapWidth > 0 && world.countries.length > 0);

			int human = -1;
			for (int i = 0; i < control.ops.playerTypes.length; i++)
				if ("Human".equals(control.ops.playerTypes[i]) && control.ops.guiControl[i])
					human = i;
			assertTrue("a human seat", human != -1);

			// The world thread deals out the countries
			int country = -1;
			while (country == -1) {
				Thread.sleep(100);
				for (int i = 0; i < world.countries.length && country == -1; i++)
					if (world.countries[i].getOwner() == human)
						country = i;
			}

			// The click counts once the world waits for the human to place initial armies
			int before = world.countries[country].getArmies();
			while (world.countries[country].getArmies() == before) {
				control.countryClicked(country, false, false, 1);
				Thread.sleep(100);
			}
			assertEquals(before + 1, world.countries[country].getArmies());
		} finally {
			control.kill(control);
		}
	}
}
