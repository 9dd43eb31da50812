/*
 * Part of the game client window class: it rescales the map and the window around it to a zoom
 * factor, derives that factor from the screen's usable area, and saves the running game as an XML
 * ".vox" file. resizeMap pushes the zoom into every country, continent and command and into the
 * map panel, then sizes the window from the game's native width and height plus margins and chat
 * space. fitMapToWindow computes the zoom and hands it to resizeMap before moving the window.
 * promptSaveGame asks for a name and calls writeSaveGame, which builds the whole document in
 * memory and writes it through a temporary file, reporting failure back through lastSaveFailed.
 */
package com.sellaza.vox;

import com.sellaza.lux.gui.ComponentHost;
import com.sellaza.tools.Animation;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.FontFactory;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.Log;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AquaButton;
import com.sellaza.ui.ChartObserver;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.command.Command;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class GameClientFrame extends SocketTalker implements ChartObserver, ClientListener, Board, ComponentHost, WindowListener, ActionListener, Runnable, WindowStateListener, ComponentListener {
	
	private String creatorKey;
	boolean chatOpen;
	
	public PersistentFrame frame;
	
	private AquaButton config;
	
	/**
	 * Static, so shared by every instance; when true, promptSaveGame skips the name dialog and
	 * saves under the default name.
	 */
	protected static boolean fullScreen = false;
	
	protected Visuals mapPanel;
	protected JScrollPane mapScrollPane;
	protected JSplitPane splitPane;
	
	public VoxOptions game;
	
	/**
	 * Holds the formatted player-info point; resizeMap rescales it, and writeSaveGame writes it as
	 * playerInfoLocation.
	 */
	public String gameName;
    protected World game2;
    private int currentPlayer;

    	private List continents;
	public ArmyStats mapInfo;
	
	public boolean autoFit;
		
	private VoxServer clientConnection;
 
 	/**
 	 * Static; resizeMap overwrites it with the last scaled map width.
 	 */
 	public static int mapWidth = 1250;
	
	/**
	 * When true, promptSaveGame terminates the client after a save that did not fail.
	 */
	private boolean closeAfterSave = false;

	/**
	 * Set by writeSaveGame on every call; promptSaveGame reads it right afterwards to decide
	 * whether to report success.
	 */
	private boolean lastSaveFailed = false;
	
	/**
	 * Current scale factor; 1.0 draws the map at the game's native width and height.
	 */
	double zoom = 1.0;
	
	/**
	 * Set true while resizeMap or fitMapToWindow runs and set back to false when resizeMap
	 * finishes.
	 */
	private boolean initialized = false;
	
	boolean autoStart = false;
	
	private void resizeMap(double percentOfNormal, boolean animated) {
		initialized = true;
		autoStart = true;
		try {
			zoom = percentOfNormal;
						
			mapPanel.setStatusText("resizing map");
			
			// Resize all the countries:
			List countries = game2.getCountries();
			java.util.Iterator it = countries.iterator();
			while (it.hasNext()) {
					Country3 country = (Country3)it.next();
					country.setScale(zoom);
			}
			
			// Continents live in game2.castles and are scaled like the countries.
			for (int i=0; i < game2.castles.size(); i++) {
				Continent c = (Continent)game2.castles.get(i);
				c.setScale(zoom);
			}
			
			// Invalidate all commands against the world:
			List commands = game2.getCommands();
			// The commands are invalidated only after every country and continent has its new
			// scale, so this loop must stay after the scaling loops.
			for (int i=0; i < commands.size(); i++) {
				Command c = (Command)commands.get(i);
				c.invalidate(game2);
			}
			
			// Have the backdrop paint to it's new scale:
			mapPanel.setScale(zoom);
			
			// Get our new size!
			int mapW = (int)Math.floor(game.width * zoom);
			int mapH = (int)Math.floor(game.height * zoom);

			mapScrollPane.setPreferredSize(new Dimension(mapW, mapH));

			mapPanel.setMinimumSize(new Dimension(mapW, mapH));
			mapPanel.setPreferredSize(new Dimension(mapW, mapH));
			mapPanel.setMapSize(mapW, mapH);
			Log.log("visuals.setMapSize("+mapW+", "+mapH+");", 1);
			
			// Scales the player-info point by the zoom; "100,200" at zoom 0.5 becomes (50,100). If
			// parsing gives null, gameName keeps its previous value.
			Point pf = GraphicsUtil.parsePoint(game.playerInfoPointString);
			if (pf != null) {
				pf.setLocation(pf.x * zoom, pf.y * zoom);
				gameName = GraphicsUtil.formatPoint(pf);
			}
	
			// Now redraw
			mapPanel.setRepaint(true);
			mapPanel.setTheme(game.mapTheme);
			mapPanel.setStatusText(null);
			
			// Resize the window!
			int w = (int)Math.ceil(game.width * zoom);
			int h = (int)Math.ceil(game.height * zoom);
			w += FontFactory.frameMargin;
			h += 40;
			if (chatOpen && Preferences2.getBoolean("chatOnRight", false))  {
				w += 300;
			} else if (chatOpen)  {
				h += 21+24;
			}			
			Dimension screenSize = FontFactory.getScreenSize();
			// A window taller than the screen needs a vertical scroll bar, so its width is widened
			// by that bar.
			boolean vscroll = h > screenSize.getHeight();
			if (vscroll) {
				w += FontFactory.scrollbarWidth;
				Log.log("boosting width to compensate for vertical scroller: ", 1);
			}
			Log.log("resize map final dimensions: (" + mapW + "," + mapH + ")", 1);
			w += Log.macStyle ? 10 : -5;
			h += Log.macStyle ? 26 : 27;
			// The size is clamped to the screen here; the chat allowance below is added after this
			// clamp, so the final size can exceed the screen by 300 or 166 pixels.
			w = (int)Math.min(screenSize.getWidth(),w); //Make sure our restored size is on our screen!
			h = (int)Math.min(screenSize.getHeight(),h); //Make sure our restored size is on our screen!
			if (chatOpen && Preferences2.getBoolean("chatOnRight", false))  {
				w += 300;
				
			} else if (chatOpen)  {
				h += 166;
			}
			// Caps the content pane's preferred size at the screen width and at the screen height
			// minus 29.
			frame.getContentPane().setPreferredSize( new Dimension((int)Math.min(FontFactory.getScreenSize().width,frame.getContentPane().getPreferredSize().getWidth()),(int)Math.min(FontFactory.getScreenSize().height-29,frame.getContentPane().getPreferredSize().getHeight())) );
			Log.log("resize map final window size: (" + w + "," + h + ")", 1);
			Log.log("screenSize = (" + screenSize.getWidth() + "," + screenSize.getHeight() + ")", 1);
			
			frame.setSize(w,h);
		
			// Maximize when the window does not fit on the screen
			if ( (h+20 > screenSize.getHeight()) || (w+140 > screenSize.getWidth()) ) {
				if (frame.getExtendedState() != Frame.MAXIMIZED_BOTH)
				frame.setExtendedState(Frame.MAXIMIZED_BOTH);
				Log.log("resize setExtendedState(Frame.MAXIMIZED_BOTH)", 1);
			}
			// The divider sits at the map's edge but stays at least 100 pixels from the screen
			// edge; with chat below, mapH 700 on a 900-high screen gives min(750, 800) = 750.
			if (chatOpen && Preferences2.getBoolean("chatOnRight", false))  {
				int locW = Math.min(mapW,(int)screenSize.getWidth()-100);
				Log.log("setSplitDivider: " + locW, 1);
				splitPane.setDividerLocation(locW);
			} else if (chatOpen)  {
				int locH = Math.min(mapH+40+10,(int)screenSize.getHeight()-100);
				Log.log("setSplitDivider: " + locH, 1);
				splitPane.setDividerLocation(locH);
			}
			
			mapWidth = mapW;
			resizeTopBar( mapW );
			
		}
		catch (Exception e) { showMessage(Strings.lookup("Error") + ": " + e); e.printStackTrace(); }
	initialized = false;
	}

	public void fitMapToScreen() {
		// fitMapNow and fitMapToWindow only pass the call on; all three end in resizeMap with the
		// fitted zoom.
		fitMapNow(true);
	}
	
	public void fitMapNow(boolean animated) {
		fitMapToWindow(animated);
	}
	
	public void fitMapToWindow(boolean animated) {
		double percentOfNormal;
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// getMaximumWindowBounds is the desktop area left after taskbars or menu bars, so the fit
		// respects them.
		Rectangle gsb = env.getMaximumWindowBounds();
		// get the os "usable window size":
		Dimension size = gsb.getSize();
		Log.log("fitIntoHeight = "+size.getHeight() + " - " + FontFactory.titleBarHeight + " - " + 40 + " - " + (chatOpen && !Preferences2.getBoolean("chatOnRight", false) ? 166 : 0), 0);
		// now that we have how big the window can be, change the "percentOfNormal" to what it needs to be:
		percentOfNormal = GraphicsUtil.fitZoom(game.width, game.height,
												size.getWidth() - FontFactory.frameMargin - FontFactory.frameMargin - (Log.macStyle ? 10 : -30) - (chatOpen && Preferences2.getBoolean("chatOnRight", false) ? 300 : 0),
												size.getHeight() - FontFactory.titleBarHeight  - (Log.macStyle ? 4 : -42) - 40 - (chatOpen && !Preferences2.getBoolean("chatOnRight", false) ? 166 : 0));
		// The available width subtracts both frame margins, a platform amount (10 on Mac style,
		// otherwise -30, which adds 30) and 300 for right-hand chat; the height subtracts the
		// title bar, 4 or -42, 40, and 166 for chat below. GraphicsUtil.fitZoom turns those bounds
		// and the native size into the zoom.
		Log.log("fitIntoPercent = "+percentOfNormal, 0);
		// and resize the map accordingly!
		initialized = true;
		resizeMap(percentOfNormal, animated);
		// After resizing, the window is moved to the top-left corner of the usable area.
		frame.setLocation(gsb.getLocation());
	initialized = false;
	}
			
	/***********************************************\
	- Save Stuff
	\***********************************************/

	public boolean trySaveGame() {
		// Saving is refused before round 1 and outside the planning phase, with a message and
		// false; true only means the "/saveGame" chat command was issued, not that a file was
		// written.
		if (game2.round < 1) {
			showMessage("You cannot save a game before round 1.");
			return false;
		} else if (!mapPanel.planningPhase) {
			showMessage("You can only save a game during the planning phase.");
			return false;
		} else {
			processChatInput("/saveGame");
			return true;
		}
	}

	
 	public void promptSaveGame(StatsHistory sh) {
    		// The default name is the map title and round, such as "Alps round 3"; a null from the
    		// dialog means the user cancelled, and nothing is saved.
    		String name = game.mapTitle + " round " + game2.round;
    		if (!fullScreen) name = Dialogs.showInputDialog(frame, Strings.lookup("SaveBoardAs") + ":", name);
    		Log.log("SaveGame: " + name, 1);
    		if (name == null) {
    				return;
    		}
    		writeSaveGame(sh, name);
    		if (lastSaveFailed) {
    				return;
    		}
   		showMessage(Strings.lookup("SavedGameFinished"));
   		if (closeAfterSave) {
   				terminate();
   		}
    }
    
    public void writeSaveGame(StatsHistory sh, String name) {

       	// The XML is assembled in a StringBuffer; text values go through escapeXml while numbers
       	// and enums are appended as they are.
       	StringBuffer buffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<voxsave>\n");
       	buffer.append("<title>"+StringUtil.escapeXml(game.mapTitle)+"</title> \n");
       	buffer.append("<width>"+mapPanel.boardWidth+"</width> \n");
       	buffer.append("<height>"+mapPanel.boardHeight+"</height> \n");
       	buffer.append("<theme>"+game.mapTheme+"</theme> \n");
       	buffer.append("<playerInfoLocation>"+gameName+"</playerInfoLocation> \n\n");
       	// The Steam session element is written only when the connection has a session id.
       	if (clientConnection.steamSessionId != null) {
       		buffer.append("<steamSessionID>"+clientConnection.steamSessionId+"</steamSessionID> \n\n");
       	}
       	buffer.append("<gameRound>");
       	buffer.append( game2.round );
       	buffer.append("</gameRound>\n");      
       	//save the difficulty of the game!
       	buffer.append("<difficulty>");
       	buffer.append(game.difficulty);
       	buffer.append("</difficulty>\n");
		//save the border width of the game!
       	buffer.append("<countryBorderWidth>");
       	buffer.append(game.borderWidth);
       	buffer.append("</countryBorderWidth>\n");

		// -- players! --
        
        // players are written grouped by team
        boolean[] doneList = new boolean[game.vplayers.size()];
        for (int i=0; i<game.vplayers.size(); i++) doneList[i] = false;
      	for (int i=0; i<game.vplayers.size(); i++) {
      		if (doneList[i]) continue;
      		Player lead = getPlayer(i);
      		Element t = lead.getTeam();
      		buffer.append("<team name=\""+StringUtil.escapeXml(t.getName())+"\" symbol=\""+t.getSymbol()+"\"> \n");
      		for (int j=0; j<game.vplayers.size(); j++) {
         	 	Player p = getPlayer(j);
      			if (!doneList[j] && p.getTeam().equals(lead.getTeam())) {
					// controlledBy is written only for controlled players.
					buffer.append("\t<player id=\""+ j +"\" name=\""+StringUtil.escapeXml(p.getDisplayName())+"\" agent=\""+p.getAgent()+"\" "+ (p.isControlled() ? "controlledBy=\""+StringUtil.escapeXml(String.valueOf(p.controllerId))+"\" " : " "));
					buffer.append("money=\""+ game2.getMoneyById(j) +"\" color=\""+GraphicsUtil.colorToString(p.getColor())+"\" /> \n");
					doneList[j] = true;
				}
      		}
      		buffer.append("</team>\n");
      	}
       
       // -- unit definitions --
       
       buffer.append("\n\n");
       // Unit definitions come from the current player's recruit options; when that list is null,
       // the whole section is skipped.
       List uds = game2.getRecruitOptions( getPlayer(currentPlayer));
       if (uds != null) {
      	 for (int i=0; i<uds.size(); i++) {
           UnitType c = (UnitType)uds.get(i);
             buffer.append("<unitdef name=\""+StringUtil.escapeXml(c.getLabel())+"\" cost=\""+c.getArmyCount()+"\" attack=\""+c.getX()+"\" defend=\""+c.getY()+"\" move=\""+c.getMoveRange()+"\" /> \n");
       		}
        buffer.append("\n\n");
      }
        
        // -- commands --
        buffer.append( Joiner.join(game2.getCommands(), "vcommand") );
       
        buffer.append("\n\n");
        
		// -- continents --
      List commandsList = game2.getCommands();
      // The commands are copied and removed from the world, so the country XML is produced with no
      // commands applied; the copy is added back in its original order once all continents are
      // written.
      List copy = new ArrayList();
      for (int i=0; i < commandsList.size(); i++) {
      	copy.add( commandsList.get(i) );
      }
      game2.removeAllCommands();
      for (int i=0; i< game2.castles.size(); i++) {
        Continent c = (Continent)game2.castles.get(i);
        buffer.append("<continent>\n");
        buffer.append("\t<continentname>"+StringUtil.escapeXml(c.getName())+"</continentname> \n");
        buffer.append("\t<bonus>"+c.getBonus()+"</bonus> \n");
        buffer.append("\t<labellocation>"+GraphicsUtil.formatPoint(c.getLabelLocation())+"</labellocation> \n");
        buffer.append("\t<color>"+GraphicsUtil.colorToString(c.getColor())+"</color> \n");
        
        // -- countries for the current continent --
        for (int j=0; j< game2.countries.size(); j++) {
	      		Country3 cur = (Country3)game2.countries.get(j);
      			if (cur.getContinentID() == c.getContinentId()) {
					buffer.append("\t<country> \n");
					buffer.append("\t\t<id>" + cur.count() + "</id> \n");
					buffer.append("\t\t<name>" + StringUtil.escapeXml(cur.getName()) + "</name> \n");
					buffer.append("\t\t<initialOwner>" + cur.getOwner().getId() + "</initialOwner> \n");
					buffer.append("\t\t<income>" + cur.getBonus() + "</income> \n");
					buffer.append(cur.getUnitsXml());
					buffer.append("\t\t<adjoining>" + cur.getAdjoiningIds() + "</adjoining> \n");
					buffer.append("\t\t<armylocation>" + GraphicsUtil.formatPoint(cur.getLabelLocation()) + "</armylocation> \n");
					buffer.append("\t\t<voxPoints>" + cur.getVoxPointsText() + "</voxPoints> \n");
					// The polygon is converted using boardHeight, as are the shapes below.
					buffer.append("\t\t<polygon>" + GraphicsUtil.polygonToString(cur.getShape(), mapPanel.boardHeight) + "</polygon> \n");
					buffer.append("\t</country> \n");
      			}
      		}
      buffer.append("</continent> \n\n");
      }
      game2.addCommands(copy); //see above. put these back into the game!
      // Refreshes the recruit button once the commands are back in the world.
      updateRecruitButton();
      
      buffer.append("<SH>"+sh.toXml()+"</SH>\n\n"); // -- chart --
      buffer.append("<TT>"+game.turnTimerLength+"</TT>\n\n"); // -- turn timer --
      
	  // Line shapes and extra shapes are appended after the chart and timer; each list is skipped
	  // when null.
	  List shapes = mapPanel.lineShapes;
	  if (shapes != null)
		  for (int i = 0; i < shapes.size(); i++) {
			Animation sp = (Animation)shapes.get(i);
			buffer.append(sp.toXml(mapPanel.boardHeight));
			buffer.append("\n");
		  }
	  if (mapPanel.extraShapes != null) {
		  shapes = mapPanel.extraShapes;
		  for (int i = 0; i < shapes.size(); i++) {
			Animation sp = (Animation)shapes.get(i);
			buffer.append(sp.toXml(mapPanel.boardHeight));
			buffer.append("\n");
		  }
	  }

      buffer.append("\n</voxsave>\n");
    
      // -- outputing --
      if (!name.endsWith(".vox")) name += ".vox";
      
      // 1st make sure we have a saves directory:
      File dir = new File(AppPaths.getSaveDirectory());
      // mkdirs also succeeds quietly when the directory already exists; a real failure surfaces
      // when the file is written.
      dir.mkdirs();
      
      // now write to teh file:
      File saveFile = new File(AppPaths.getSaveDirectory() + name);
      Log.log("Saving game to " + AppPaths.getSaveDirectory() + name);
      // The save is written to a temporary file first; any existing save with the same name is
      // deleted only once that write succeeded, so the new save replaces it.
      File tmpFile = new File(saveFile.getPath() + ".tmp");
      lastSaveFailed = false;
      try {
        PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8")));
        writer.print(buffer);
        writer.close();
        // PrintWriter does not throw on write errors, so checkError is the only way this write can
        // fail.
        if (writer.checkError()) throw new java.io.IOException("could not write " + tmpFile);
        if (saveFile.exists())
            saveFile.delete();
        // A failed rename is treated as a failed save.
        if (!tmpFile.renameTo(saveFile)) throw new java.io.IOException("could not write " + saveFile);
      } catch (Throwable e) {
          System.out.println("Vox -> error in saveGame().");
          e.printStackTrace();
          lastSaveFailed = true;
          tmpFile.delete();
          showMessage(Strings.lookup("Error") + ": " + e);
      }

    } //end save game

	@Override
	public ArmyStats getState() {
		// Returns the ArmyStats held in mapInfo, the state that ChartObserver callers read.
		return mapInfo;
	}
	@Override
	public VoxOptions getBoard() {
		return game;
	}

}
