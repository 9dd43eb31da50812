/*
 * Routes game-client events from the ClientListener and Board interfaces to the map panel, and
 * handles the frame-level parts of the client window. It chooses how messages are shown based on
 * the static fullScreen flag. It gates castle placement on the current player's money. It sizes
 * the bottom bar from the content width. It registers itself as a window-state and component
 * listener on the frame, and only once. The World held in game2 supplies the rules and money
 * lookups, while GameView supplies the layout width and height.
 */
package com.sellaza.vox;

import com.sellaza.lux.gui.ComponentHost;
import com.sellaza.tools.Debug;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AquaButton;
import com.sellaza.ui.ChartObserver;
import com.sellaza.ui.ChatArea;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.Sound;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.List;
import java.util.Timer;
import javax.swing.JPanel;

public class GameClientFrame extends SocketTalker 
	implements ChartObserver, ClientListener, Board, ComponentHost, WindowListener, ActionListener, Runnable, WindowStateListener, ComponentListener 
{
	public PersistentFrame frame;
	private ChatArea chatArea;
	protected static boolean fullScreen = false;
	protected MapPanel mapPanel;
	protected BottomBar bottomBar;
	protected JPanel contentPanel;
	protected AquaButton aquaButton;
	private static Sound battleBeginSound = new Sound("battle_begin_var8_marching.wav");
	public GameView game;
	boolean pending = false;
	
	protected World game2;
	private int currentPlayer;	// the playerId!
	private Timer refreshTimer;
	
	protected static Sound invalidSound = new Sound("invalid.wav");
	protected static Sound conflictOpenSound = new Sound("conflict_open.wav");
	protected static Sound minMaxSound = new Sound("minmax01_down.wav");

	
	@Override
	public World getRules()
	{
		return game2;
	}    
	
	/**
	 * Checks the English and localized "-- Easy/Medium/Hard --" labels first, then the launcher's
	 * easy, medium and hard name lists in that order. The first match wins, so a name present in
	 * two lists gets the lower score. Anything unmatched is logged and scored 1. difficulty must
	 * be non-null, since equals is called on it.
	 */
	private int difficultyToScore(String difficulty)
    {
    	if ( difficulty.equals("-- Easy --") || difficulty.equals("-- "+Strings.localize("Easy")+" --") )
    		return 1;
    	if ( difficulty.equals("-- Medium --") || difficulty.equals("-- "+Strings.localize("Medium")+" --") )
    		return 2;
    	if ( difficulty.equals("-- Hard --") || difficulty.equals("-- "+Strings.localize("Hard")+" --") )
    		return 3;
    	
    	String[] names;
    	names = LuxLauncher.getEasyNames();
    	for (int i=0; i< names.length; i++) {
    		if ( names[i].equals(difficulty) ) {
    			return 1;
    		}
    	}
    	names = LuxLauncher.getMediumNames();
    	for (int i=0; i< names.length; i++) {
    		if ( names[i].equals(difficulty) ) {
    			return 2;
    		}
    	}
    	names = LuxLauncher.getHardNames();
    	for (int i=0; i< names.length; i++) {
    		if ( names[i].equals(difficulty) ) {
    			return 3;
    		}
    	}
    	Debug.log("Couldn't match difficulty to ID: " + difficulty);
    	return 1;
    } 	
	
	/**
	 * Does nothing without armies. With no placement in progress and money below 80 (e.g. 79), it
	 * plays the invalid sound and shows a 5000 ms message at 70% of the game width, 40 px below
	 * its height. Otherwise, for example at 80 or with placement already active, it toggles
	 * placement, so placement can always be switched off.
	 */
	public void warnNoCastle()
	{
		if (hasArmies())
		{
			if (mapPanel.getCastlePlacement() == null && game2.getMoneyById(currentPlayer) < 80)
			{
				invalidSound.play();
				showMessage(Strings.localize("nocastle"), new Point((int) (game.width * 0.7), game.height+40), 5000L);
			}
			else
				mapPanel.toggleCastlePlacement();
		}		
	
	}	
	
	// Implements ClientListener
	@Override
	public void setLabel(int id, String newName) 
	{
	}
	
	public void notifyUser(String message)
	{
		// In full screen, messages are drawn as an overlay centred horizontally at y 100 rather
		// than as a dialog over the frame.
		if (! fullScreen)
			Dialogs.showMessageDialog(frame, message, null, 1);
		else		
			showMessage(message, new Point(mapPanel.viewWidth / 2, 100), 5000L);
	}
	
	public boolean isMapFullWidth()
	{
		// True only when the map view spans exactly the whole game width.
		return game.width == mapPanel.viewWidth;
	}
	
	@Override
	public void windowStateChanged(WindowEvent event)
	{
	}
	
	@Override
	public void componentHidden(ComponentEvent event) 
	{
		Debug.log("componentHiden");
	}
	
	@Override
	public void componentMoved(ComponentEvent event) 
	{
		Debug.log("componentMoved");
	}
	
	@Override
	public void componentShown(ComponentEvent event) 
	{
		Debug.log("componentShown");	
	}
	
	@Override
	public void componentResized(ComponentEvent event) 
	{ 
	}	
	
	private void addListeners()
	{
		// Check if we already added the listener
		WindowStateListener[] listeners = frame.getWindowStateListeners();
		for (int i=0; i<listeners.length; i++)
			if (listeners[i] == this)
				return;

		frame.getRootPane().addComponentListener(this);
		frame.addWindowStateListener(this);
	}
	
	private void removeListeners()
	{
		// The null checks allow this to run before the frame or its root pane exists.
		if (frame != null && frame.getRootPane() != null)
			frame.getRootPane().removeComponentListener(this);
		if (frame != null)
			frame.removeWindowStateListener(this);
	}
	
	@Override
	public void applyOrders(int playerLoc, UnitStackGroup origs, List failures) 
	{	  	
		mapPanel.applyOrders(playerLoc, origs, failures);
	}
	
	@Override
	public void removePlayer(int playerLoc)
	{
		mapPanel.removePlayer(playerLoc);
	}
	   
	@Override
	public void selectPlayer(int playerLoc)
	{
		mapPanel.selectPlayer(playerLoc);
	}	    
	
	public void resizeTopBar(int newContentWidth)
	{
		// Width is content minus 540, capped at 70% of the screen, with a floor of 200. For
		// example, content 1200 on a 1000 px screen gives min(660, 700) = 660, while content 600
		// gives 60, which is raised to 200.
		int preferredWidth = Math.min(newContentWidth - 540, (int) (getScreenWidth() * 0.7));
		
		int w = Math.max(preferredWidth, 200);
		
		bottomBar.setSize(w, 40);
		
		// Lays out the children for the new width before repainting, so the repaint draws them in
		// their new positions.
		bottomBar.relayout();
		
		bottomBar.repaint();
	}

	@Override
	public void setRound (int round)
	{
		Debug.log("Client got bot surrender: " + round);
	}

	public void repaintAll()
	{
		contentPanel.repaint();
		
		bottomBar.repaint();
	}
}
