/*
 * Runs the game client: it connects to a server over a local pipe or a TCP socket, does a version
 * handshake, then reads server lines on a background thread and dispatches each by its first
 * space-separated token. Those lines update the shared world (game2), player data, map panel, chat
 * panes and sounds. A countdown derived from roundEndTime drives tick, which plays warning sounds
 * and repaints the timer. Some messages depend on earlier ones: battleDisplayA uses the group
 * stored by the preceding battleDisplayD, and setContinents is kept in a field because the world
 * may not exist yet.
 */
package com.sellaza.vox;

import com.sellaza.command.Command;
import com.sellaza.ui.AquaButton;
import com.sellaza.ui.ChatArea;
import com.sellaza.ui.ClockListener;
import com.sellaza.ui.Sound;
import com.sellaza.lux.gui.ComponentHost;
import com.sellaza.tools.Animatable;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.Log;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;

public class GameClientFrame extends SocketTalker implements ClockListener, ClientListener, Board, ComponentHost, WindowListener, ActionListener, Runnable, WindowStateListener, ComponentListener {

  /**
   * Checked by the read loop in run; once true the loop stops after its current read.
   */
  private boolean closed = false;
  boolean savedGame = false;
  protected World game2;
  /**
   * Non-null selects the local pipe connection instead of a socket, and makes a null read mean
   * "nothing yet" rather than end of stream.
   */
  private VoxServer clientConnection;
  private String host;
  /**
   * Used as the TCP port when connecting by socket.
   */
  private int creatorId;

  // GUI stuff
  protected Visuals mapPanel;
    
  protected JPanel lobbyPanel;
  protected JPanel contentPanel;
  
  protected ChatArea chatPane;
  protected ChatArea roundPane;
  
  protected StrengthBar bottomBar;
  
  private AquaButton finishMovesButton;
  private AquaButton controller;

  protected static Sound countdownSound = new Sound("timerCountdown.wav");

  private static Sound castleConqueredSound = new Sound("castle_conquered.wav");
  private static Sound builtSound = new Sound("castle_built.wav");
  protected static Sound articulatedWhooshSound =	new Sound("articulated_whoosh_01c.wav");

  // Game info from server
  private List continents;
  
  private String creatorKey;
  /**
   * The player id controlled from this window; -1 means none, which hasArmies checks and setAI
   * sets when an AI takes over this player.
   */
  private int currentPlayer; 
  public boolean autoFit;
  public boolean optionEnabled;
  
  public ArmyStats mapInfo;
  
  /**
   * Round end as epoch milliseconds, set from startNewRound; getCount measures the remaining time
   * against it.
   */
  private long roundEndTime;

  /**
   * Defending group from the latest battleDisplayD message, read by the next battleDisplayA.
   */
  private UnitStackGroup battle;
	
  // options from server
  public VoxOptions game;
       
  @Override
  public int getCount() {
  	// Without a turn timer the count stays at 1000, which never matches the values tick reacts to.
  	if (!game.useTurnTimer) {
  		return 1000;
  	}
  
    long now = (new Date()).getTime();
    // Example: 3150 ms left gives (3150 - 100) / 1000.0 = 3.05, cast to 3; the cast truncates
    // toward zero, so the count goes negative only once the end is more than 1.1 s past.
    int seconds = (int)((roundEndTime - now - 100L) / 1000.0);
    
    return seconds;
	}
	
  @Override
  public void tick() {
     int count = getCount();
    
    // Warning sounds play only when the timer is used and shown, and only at 30, 10, 9, 3, 2 and 1
    // seconds left.
    if (game.useTurnTimer && bottomBar != null && bottomBar.showTimer && 
    	   (count == 1 || count == 2 || count == 3 ||
	        count == 9 || count == 10 ||
    	    count == 30))
    	        countdownSound.play();
    
      // draw timer
      if (bottomBar != null)
        bottomBar.repaint(0L,0,0,50, 32);
  
  }
  
  	@Override
  	public List getCastles() { 
  		return game2.castles;
  	}
  	
	public Continent getCountry(int id)			{ 
		return game2.getCastle(id); 
	}
  	
	/**
	 * Linear scan over all countries, counting those whose continent id equals the given
	 * continent's id; 0 if none match.
	 */
	public int countCountries(Continent continent) {
	    int continentID = continent.getId();
		
		int count = 0;
		for (int i=0; i<game2.countries.size(); i++) {
			if (((Country3)game2.countries.get(i)).getContinentID() == continentID) {
				count ++;
			}	
		}
		return count;
	}
	
	/**
	 * Finds the castle whose id equals i and returns its color; black when the castle list is null
	 * or no id matches.
	 */
	public Color getPlayerColor(int i) {
  	  	if (game2.castles == null)
  	  		return Color.BLACK;	

		for (int j=0; j<game2.castles.size(); j++) {
			Continent c = (Continent)game2.castles.get(j);
			if (c.getId() == i) {
				return c.getColor();
			}
		}
		return Color.BLACK;
	}	


  	public int getPlayerCount2() {
  		return game2.castles.size();
  	}

	@Override
	public void refresh() {
		AppPaths.prepare();
		// Sends the current player id and that player's commands joined with the "vcommand"
		// separator; sendHumanMoves sends the identical line.
		sendLine("sendHumanMoves: " + currentPlayer + " " + Joiner.join(game2.getCommandsForPlayer(), "vcommand"));
	}

  public void sendHumanMoves() {
  	  AppPaths.prepare();
  
  	  sendLine("sendHumanMoves: " + currentPlayer + " " + Joiner.join(game2.getCommandsForPlayer(), "vcommand"));
  }

  public Player getCurrentPlayer() {
  	  return getPlayer(mapInfo.getLeader());
  }


  //
  // threads
  //
  
  private void startNetworking() {
    // run executes on this new thread, so handleCommand and everything it calls run off the Swing
    // event thread.
    new Thread(this, "VoxClient-networking").start();
  }

  @Override
  public void run() {
	// Copied to locals because the field is cleared when the loop ends, while the error messages
	// below still print the host.
	String host = this.host;
	int creatorId = this.creatorId;
    
    try {
      // The local server connects through a pipe; any other host is reached by a socket with
      // keep-alive on.
      if (clientConnection != null) {
        showStatus(Strings.get("Connectinglocal") + " on port " + clientConnection.port);
        clientConnection.startPipeConnection(this);
      } else {
        showStatus(Strings.get("Connecting") + " " + host + " " + Strings.get("port") + " " + creatorId + "...");
    
        InetAddress addr=InetAddress.getByName(host);
        Socket socket=new Socket(addr, creatorId);
        socket.setKeepAlive(true);
        attach(socket);
      }
   
      // Handshake: the reply must start with "VOXCONNECT-", and the text from index 11 (just past
      // that prefix) up to the first colon is the server version, e.g. "VOXCONNECT-1.5:x" gives
      // 1.5.
      sendLine("VOXCONNECT-1.4:" + getAddress());
      String temp3 = readLine2();
      if (temp3 == null || !temp3.startsWith("VOXCONNECT-")) {
        Log.log("VoxClient bad negotiation: Aborting connection");
        showStatus("VoxClient bad negotiation: Aborting connection");
        socket.close();
        return;
      }
      // A reply with no colon makes substring throw, which ends the connection through the outer
      // catch.
      String temp2 = temp3.substring(11, temp3.indexOf(":"));
      float newVersion = new Float(temp2).floatValue();
      // True only when the server version is greater than 1.4, so an older server gets no warning.
      if (! (newVersion < 1.4f) && newVersion != 1.4f) {
        Log.log("Lux -> Warning: server is using a different networkVersion. They have " + newVersion + " and we have " + 1.4f);
      }

	  // Header lines follow the handshake: user key, an optional guest-only flag, the remote
	  // version, then an empty line.
	  sendLine("userKey: " + creatorKey);

      if (autoFit) {
      	sendLine("guestOnly: true");
      }  
      
      sendLine("remote-version: 1.91");
      
      sendLine("");
      
      boolean cont = true;
      while (closed == false && cont) {
        String input = null;
 
        input = readLine2();

        // On a socket a null read ends the loop; on the local pipe it waits about 200 ms and reads
        // again, so that loop ends only when closed is set.
        if (input == null) {
        	if (clientConnection == null) {
	 	  cont = false;
 		}
 		else {
	  		Thread.yield();
  	  		Thread.sleep(200);
	  		Thread.yield();
  		}
  	} else {
          // Each command's failure is logged and the loop goes on, so one bad line does not drop
          // the connection.
          try {
            handleCommand(input);
          }
          catch (Throwable e) {
            Log.log("decode failed with input of (" + input + "): " + e);
	    e.printStackTrace();
          }
        }
      }
      
      // Reached after a normal loop exit; onDisconnect is not called when an exception ends run.
      socket = null;
      this.host = null;
      Log.log("VoxClient Thread Finished");
      if (mapPanel != null)
      	mapPanel.onDisconnect();

    } catch (ConnectException connect) {
      // Each failure kind is reported both in the chat pane status and on the map panel.
      showStatus(Strings.get("Connectionrefused") );
      if (mapPanel != null)
        mapPanel.showMessage(Strings.get("Connectionrefused") );
      connect.printStackTrace();
    } catch (UnknownHostException unknown) {
      showStatus(Strings.get("Unknownhost") + ": "  + host);
      if (mapPanel != null)
        mapPanel.showMessage(Strings.get("Unknownhost") + ": "  + host);
      unknown.printStackTrace();
    } catch (Throwable e) {
      showStatus(Strings.get("Error") + ": "  + e);
      if (mapPanel != null)
        mapPanel.showMessage(Strings.get("Error") + ": "  + e);
      e.printStackTrace();
    }
  }
  
  /**
   * Splits on spaces and picks the handler by keyword; the chat keywords return early and the rest
   * share one if-else chain.
   */
  private void handleCommand(String input) {
    String[] bits;    
    bits = StringUtil.split(input, " ");
    if (bits.length == 0)
       	return;
    if (bits[0].equals("CHAT:")) {
		// Index 6 skips "CHAT:" plus one space.
		handleChat(input.substring(6));
    	return;
	}
	if (bits[0].equals("CHATCOLOR:")) {
		// Skips the keyword, one color token and two spaces: "CHATCOLOR: red hi" gives 15 skipped
		// characters, leaving "hi".
		displayChatMessage(input.substring( bits[0].length() + bits[1].length() + 2  ));
    	return;
		}
	if (bits[0].equals("EMOTE:")) {
		showAnnouncement(input.substring( bits[0].length() + 1 ));
    	return;
	}  
    if (bits[0].equals("voxOptions:")) {
      String list = input.substring( bits[0].length() + 1 );
      setGameInfo(new VoxOptions( list));
    } else  if (bits[0].equals("setGameRound:")) {
	    setRound2(Integer.parseInt(bits[1]));
    } else if (bits[0].equals("countries:")) {
      String list = input.substring( bits[0].length() + 1 );
    
      List countries = new ArrayList<>();

      // Items are fetched by index from the list split on the "vcountry" marker until null; first
      // is index 0, so nth starts at 1.
      String str = Joiner.first(   "vcountry",list  );
      
      int count = 1;
      while (str != null) {
        countries.add(new Country3(str, this));

        str = Joiner.nth(   "vcountry",list, count  );
        
        count++;
      }

      initWorld(countries);
    } else if (bits[0].equals("startNewRound:")) {
	  // The round end time is set before the world recomputes its battle stats.
	  long time = Long.parseLong(bits[1]);
	
	  startRound(time);
	
      game2.computeBattleStats();	
	
    } else if ( bits[0].equals("explode:" )) {
        moveUnit(Integer.parseInt(bits[1]), Integer.parseInt(bits[2]));
    } else if ( bits[0].equals("pulseD:" )) {
      selectPlayer(Integer.parseInt(bits[1]));
    } else if ( bits[0].equals("pulseA:" )) {
      removePlayer(Integer.parseInt(bits[1]));
    } else if ( bits[0].equals("battleDisplayD:" )) {
      Log.log(input);
      // Skips the keyword and one numeric token; the rest is the defending group kept for the next
      // battleDisplayA.
      String list = input.substring( bits[0].length() + bits[1].length() + 2 );
      battle = new UnitStackGroup(list, this);
    		
    } else if ( bits[0].equals("battleDisplayA:" )) {
      Log.log(input);
      String list = input.substring( bits[0].length() + bits[1].length() + 2 );

      // split into attacking unit groups
      List str = new ArrayList<>();
      String cmd = Joiner.first(   "attackers", list  );
      
      int count = 1;
      while (cmd != null) {
        str.add(new UnitStackGroup(cmd, this));

        cmd = Joiner.nth(   "attackers", list, count  );
        
        count++;
      }
      
      // Uses whatever battle holds, so a matching battleDisplayD must come first.
      applyOrders( Integer.parseInt(bits[1]),battle, str );
    } else if ( bits[0].equals("updateCountry:" )) {
       // Layout is keyword, country index, an announce flag, then the unit stack text; index must
       // be within the country list.
       int index = Integer.parseInt(bits[1]);
       Country3 c = (Country3) getCountries().get(index);
              
       UnitStackGroup units = new UnitStackGroup(input.substring( bits[0].length() + bits[1].length() + bits[2].length() + 3), this);
       c.setUnits( units );

       // Ownership changes only when units remain and their majority owner is on a different team;
       // an empty stack never conquers.
       boolean conquer  = units.size() > 0 && !units.findMajorityOwner().getTeam().equals(c.getOwnerTeam());       
       if (conquer) {
	       c.setOwner(units.findMajorityOwner());
       }
       
       c.setSelected(false);
       
       // With the flag set, a conquest is announced; without a conquest the leader is announced as
       // having built an HQ.
       if (bits[2].equals("true")) {
       		if (conquer) {
      			showMessage(c.getName() + " conquered by " + c.getOwner().getName() + "!",
       				c.getCenter(), 8000);
       		castleConqueredSound.play();
      		}
      		else {
      			showMessage(units.findLeader().getPlayer().getName() + " built a HQ in " + c.getName() + "!",
       				c.getCenter(), 8000);

      			builtSound.play();
      		}
      
       }
       // Both the country's command bounds and its own bounds are repainted, since either may have
       // changed.
       mapPanel.repaint(game2.collectCommandBounds(c));
       mapPanel.repaint(c.getBounds());
    } else if ( bits[0].equals("updateCountry2:" )) {
       int index = Integer.parseInt(bits[1]);
       Country3 c = (Country3) getCountries().get(index);
              
       // Same as updateCountry with one more token, bits[3], the flag-capture marker, so four
       // spaces are skipped.
       UnitStackGroup units = new UnitStackGroup(input.substring( bits[0].length() + bits[1].length() + bits[2].length() + bits[3].length() + 4), this);
       c.setUnits( units );

       boolean conquer  = units.size() > 0 && !units.findMajorityOwner().getTeam().equals(c.getOwnerTeam());       

       if (conquer) {
	       c.setOwner(units.findMajorityOwner());
       }
       
       c.setSelected(false);
       
       if (bits[2].equals("true")) {
       		if (conquer) {
      			showMessage(c.getName() + " conquered by " + c.getOwner().getName() + "!",
       				c.getCenter(), 8000);
       		castleConqueredSound.play();
       		mapPanel.highlightCountry(c);
   		      		
      		}
      		else {
      			showMessage(units.findLeader().getPlayer().getName() + " built a HQ in " + c.getName() + "!",
       				c.getCenter(), 8000);

      			builtSound.play();
      			mapPanel.highlightCountry(c);
      		}
      
       } else {
        // A quiet conquest removes the highlight and marks the continent when it has an owner
        // among the world's countries.
        if (conquer) {
        	mapPanel.unhighlightCountry(c);
    	    if (getCountry(c.getContinentID()).findOwnerIn(game2.getCountries()) != null) {
        		mapPanel.markContinent(getCountry(c.getContinentID()));
        	}
    	}
     }
      // Checked after any conquest above, so the message names the new owner.
      if (bits[3].equals("true") ) {
      	showMessage("Flag captured by " + c.getOwner().getName() + "!",
       				c.getCenter(), 8000);
      	castleConqueredSound.play();

		mapPanel.showFlagCapture(c);
      } 

      	
      mapPanel.repaint(game2.collectCommandBounds(c));
      mapPanel.repaint(c.getBounds());
    } else if ( bits[0].equals("setExtraLines:" ))   {
      String list = input.substring( bits[0].length() + 1 );
        
      List str = new ArrayList<>();
      // Collects animated extra lines from the list split on "elines" and hands them to the map at
      // once.
      String cmd = Joiner.first(   "elines", list  );
      
      int count = 1;
      while (cmd != null) {
        str.add( new Animatable( cmd ) );

        cmd = Joiner.nth(   "elines",list, count  );
        
        count++;
      }

      mapPanel.setExtraLines( str );
    } else if ( bits[0].equals("setContinents:" ))   {
      String list = input.substring( bits[0].length() + 1 );
        
      List castles = new ArrayList<>();
      String cmd = Joiner.first(   "vcont", list  );
      
      int count = 1;
      while (cmd != null) {
        castles.add( new Continent( cmd ) );

        cmd = Joiner.nth(   "vcont", list, count  );
        
        count++;
      }
        
      // Kept in a field and passed to the world only when it already exists.
      this.continents = castles;
      
      if (game2 != null)
        game2.setCastles(continents);
    } else if ( bits[0].equals("setMoney:" )) {
      addUnits(Integer.parseInt(bits[1]), Integer.parseInt(bits[2]));
    } else if ( bits[0].equals("doneMoneys:" )) {    
      checkRecruit();
    } else if ( bits[0].equals("joinPossible:" )) {    
      // revalidate is needed for the newly added button to be laid out.
      contentPanel.add(controller);
      contentPanel.revalidate();
		
    } else if ( bits[0].equals("doneJoining:" )) {    
	    if (chatPane != null) {
	      // Scrolling is queued on the Swing event thread because this code runs on the networking
	      // thread.
	      SwingUtilities.invokeLater(chatPane.scrollToBottom);
		  SwingUtilities.invokeLater(roundPane.scrollToBottom);
		}
		
    } else if ( bits[0].equals("setPlayerID:" )) {  
      setPlayerId(Integer.parseInt( bits[1] ));                       
    } else if ( bits[0].equals("gameOver:" )) {  
      String list = input.substring( bits[0].length() + 1 );
      onGameOver( new StatsHistory(list));    
    } else if ( bits[0].equals("saveGame:" )) {  
      String list = input.substring( bits[0].length() + 1 );
      promptSaveGame( new StatsHistory(list));    
	} else if ( bits[0].equals("showCommands:" ))   {
      String list = input.substring( bits[0].length() + 1 );
        
      List cmds = new ArrayList<>();
      String cmd = Joiner.first(   "vcommand", list  );
      
      int count = 1;
      while (cmd != null) {
        cmds.add( Command.parseCommand( cmd, this ) );

        cmd = Joiner.nth(   "vcommand",list, count  );
        
        count++;
      }
  
	  setCommands(cmds);
	} else if ( bits[0].equals("showOwnedCommands:" ))   {
      String list = input.substring( bits[0].length() + 1 );
        
      List cmds = new ArrayList<>();
      String cmd = Joiner.first(   "vcommand", list  );
      
      int count = 1;
      while (cmd != null) {
        cmds.add( Command.parseCommand( cmd, this ) );

        cmd = Joiner.nth(   "vcommand",list, count  );
        
        count++;
      }
  
	  updatePlayers(cmds);
	} else if ( bits[0].equals("showTeamCommands:" ))   {
	  String list = input.substring( bits[0].length() + 1 );
  	  List cmds = new ArrayList<>();
      String cmd = Joiner.first( "vcommand", list  );
      
      int count = 1;
      while (cmd != null) {
        cmds.add( Command.parseCommand( cmd, this ) );

        cmd = Joiner.nth(   "vcommand",list, count  );
        
        count++;
      }
  
	  reloadPlayers( cmds );
    } else if ( bits[0].equals("setControlling:" ))   {
      // The word "null" as the third token clears the controlling text; otherwise it is the rest
      // of the line after the player id.
      String list = "null".equals(bits[2]) ? null: input.substring( bits[0].length() + bits[1].length() + 2 );

	  getPlayer(Integer.parseInt(bits[1])).controlling = list;
    } else if ( bits[0].equals("setAI:" )) {  
      // If this window's player is taken over, currentPlayer drops to -1 so later checks treat
      // this client as not playing.
      if (Integer.parseInt(bits[1]) == currentPlayer)
        currentPlayer = -1;
      
      getPlayer(Integer.parseInt(bits[1])).setAgent( bits[2] );
	  mapPanel.playerModel.fireTableDataChanged();
    } else if ( bits[0].equals("notwaiting:" )) {
    	finishMovesButton.setEnabled(false);
	} else if ( bits[0].equals("addGameStartedCount:" )) {
      // Two stored counters each rise by one, starting from 0 if absent.
      LuxLauncher.getStats().putInt("gamesPlayed", LuxLauncher.getStats().getInt("gamesPlayed",0)+1);
      LuxLauncher.getStats().putInt("gamesPlayedModern", LuxLauncher.getStats().getInt("gamesPlayedModern",0)+1);
		 
		} else if ( bits[0].equals("KILL:" )) {
			 Log.log("client recieved a KILL: message", 1);
			 onKill();
		} else {
      Log.log("VoxC -> Unknown network command: " + input);
    }     
  }



  //
  // chat stuff
  //

  
  public void showStatus(String message) {
    // Status lines are set apart from chat with star characters on both sides.
    if (chatPane != null)
      chatPane.append("\u2731 " + message + " \u2731");
  }
  

  public void showMessage2(String message) {
    if (chatPane != null)
      chatPane.append(message);
    

    // Round-end notices are also copied to the round pane when it exists.
    if (message.contains("All players have finished their moves") ||         
    		message.contains(":endRoundText:") ||
    		message.contains(Strings.get("endRoundText")) ||
    		message.contains("Time ran out in round") ) { 
    	
    	if (roundPane != null)
    	  roundPane.append(message);
    };
    
    
  }

  public void showColoredMessage(String message, Color color) {
    if (chatPane != null)
      chatPane.appendColored(message, color);
  }

  public void showStyledMessage(String message, Color color, SimpleAttributeSet style) {
    // The light green style goes only to the round pane; every other style, or a missing round
    // pane, goes to chat.
    if (ChatArea.lightGreenStyle.equals(style) && roundPane != null)
    	roundPane.appendColoredStyled(message, color, style);
    else if (chatPane != null)
      chatPane.appendColoredStyled(message, color, style);
}

  
  //
  //
  
  public boolean hasArmies() {
    // False whenever no player is controlled here (currentPlayer is -1).
    return currentPlayer > -1 && mapInfo.getArmies(currentPlayer) > 0;
  }

  public boolean isCurrentPlayer2(int playerID) {
	  return (currentPlayer==playerID);
  }
  
  /**
   * Compares the given team with the current player's team; false for a null team or when no
   * player is found.
   */
  public boolean isOwnedByCurrentPlayer(Element altTeam) {
    if (altTeam == null) return false;
    Player cur = getPlayer(currentPlayer);
    if (cur == null) return false;
  	
  	return (altTeam.equals(cur.getTeam()));
  }

  @Override
  public void setOptions(Country3 country, boolean clickable, boolean redraw) {
  }
 
@Override
public void setOptionsFull(Country3 country, boolean clickable, boolean redraw, boolean force) {
}

  public boolean isReady() {
    return true;
  }

/**
 * Delegates to resizeMap with the delay and true.
 */
private void pauseSeconds(double delay) {
		resizeMap(delay, true); 
}

}
