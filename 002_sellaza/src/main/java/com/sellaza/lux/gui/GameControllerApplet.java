/*
 * Subclass of GameControllerGUI that passes its arguments and a true flag to the GUI constructor,
 * then immediately calls startGame() once construction finishes.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.LuxOptions;
import com.sellaza.lux.net.NetBoss;

import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;

public class GameControllerApplet extends GameControllerGUI 
						 implements Runnable, WindowListener, ActionListener, ComponentListener {
	


	public GameControllerApplet(LuxOptions ops, boolean masterControl, NetBoss netBoss) {

		super(ops, masterControl, netBoss, true);
		startGame();
		
	}

}
