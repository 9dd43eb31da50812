/*
 * Holds one game's settings (board size, map, difficulty, network flags, turn timer, border width
 * and the player list) together with the game's start and end timestamps. An instance is built
 * either from a network flag and difficulty, with timer settings taken from headless launch
 * parameters or from preferences, or by parsing the XML that toStringXML produces. The timestamps
 * feed the derived values: game length in minutes or as readable text, and how long ago the game
 * ended. Until setEndTime is called, the length methods measure up to the current time.
 */
package com.sellaza.vox;

import com.sellaza.tools.Prefs;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.XMLSerializable;
import com.sellaza.tools.XMLTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VoxOptions implements Serializable, XMLSerializable{
	static final long serialVersionUID = -6252907239237927233L;
	
	/**
	 * Player objects in order. The XML constructor fills this from each vplayer element, while the
	 * flag-based constructor leaves it null.
	 */
	public List players;
	
	public int width;
	public int height;

	public String mapTitle;
	public String mapTheme;
	
	public String playerInfoPointString;
	public String difficulty;
	
	public boolean useScenario;
	
	public boolean allowNetworkPlayers;
	public boolean internetPublic;
	
	public boolean  useTurnTimer;
	public int	 turnTimerLength;

	/**
	 * The XML constructor also caps this at 14.
	 */
	public int borderWidth = 7; // Defaults to 7 when not given.
	
	// What time did the game start
	public long gameStartedTime;
	/**
	 * Zero means the game is still running, so getGameMinutes and gameLengthReadable measure up to
	 * now and gameOverForHowLong returns 0.
	 */
	public long gameEndedTime; // This should be initalized to 0 at the start

	public VoxOptions (boolean allowNetworkPlayers, String difficulty) {
		setStartTime();

		//Check if we're running headless. 
		if (Vox.headless) {
			// When headless, the timer is on only when timeParam is above 7. For example, 5 leaves
			// the timer off but still stores a length of 5.
			useTurnTimer = Vox.timeParam > 7;
			turnTimerLength = Vox.timeParam;
		} else {
			useTurnTimer = Prefs.getBoolean("turnTimer", false);
			// The default is 2 * 60 = 120 seconds.
			turnTimerLength = Prefs.getInt("turnTimerSeconds", 2 * 60);
		}
		
		this.difficulty = difficulty;
		useScenario = true;
		this.allowNetworkPlayers = allowNetworkPlayers;
		// The public-listing preference is read only when network players are allowed; otherwise
		// it is forced off.
		internetPublic = allowNetworkPlayers ? Prefs.getBoolean("internetPublic", false) : false;
	}
	
	// Converts from the XML string from toStringXML().
	public VoxOptions (String XML) {
		// The start time is set to now rather than read back, because toStringXML writes neither
		// timestamp.
		setStartTime();

		// A parse failure stops at the failing attribute and is printed. Later fields keep their
		// defaults, and players stays null if the failure comes before the list is assigned.
		try {
			useTurnTimer = Boolean.parseBoolean(XMLTool.extractAttribute("useTurnTimer", XML));
			turnTimerLength = Integer.parseInt(XMLTool.extractAttribute("turnTimerLength", XML));
			width = Integer.parseInt(XMLTool.extractAttribute("width", XML));
			height = Integer.parseInt(XMLTool.extractAttribute("height", XML));
			String borderWidthString = XMLTool.extractAttribute("borderWidth", XML);
			// A missing attribute gives 7, and the next line caps the value, so "20" becomes 14.
			borderWidth = borderWidthString == null ? 7 : Integer.parseInt(borderWidthString);
			borderWidth = Math.min(borderWidth, 14);
			mapTitle = XMLTool.extractAttribute("mapTitle", XML);
			mapTheme = XMLTool.extractAttribute("mapTheme", XML);
			difficulty = XMLTool.extractAttribute("difficulty", XML);
			allowNetworkPlayers = Boolean.parseBoolean(XMLTool.extractAttribute("allowNetworkPlayers", XML));
			internetPublic = Boolean.parseBoolean(XMLTool.extractAttribute("internetPublic", XML));
			playerInfoPointString = XMLTool.extractAttribute("playerInfoPointString", XML);
			
			// Get all the players.
			List list  = new ArrayList();
			// The first vplayer is read without an index. Then extract is called with indices 1,
			// 2, … until it returns null, and each element is parsed into a Player.
			String item = XMLTool.extract("vplayer", XML);
			int h=1;
			while (item != null) {
				XMLSerializable object = new Player(item);
				list.add(object);
				item = XMLTool.extract("vplayer", XML, h);
				h++;
			}
			
			players = list;

		} catch (Exception e) {
			e.printStackTrace();
		}
				
		// The scenario is always used.
		useScenario = true;
	}
	
	public String toStringXML() {
		// The attribute names match those the XML constructor reads. useScenario is written, but
		// the constructor forces it to true rather than reading it.
		return 		"<VoxOptions " 
			   +	   "width=\"" + width 
			   + "\" height=\"" + height 
			   + "\" allowNetworkPlayers=\"" + allowNetworkPlayers 
			   + "\" internetPublic=\"" + internetPublic 
			   + "\" mapTitle=\"" + mapTitle
			   + "\" mapTheme=\"" + mapTheme
			   + "\" useScenario=\"" + useScenario 
			   + "\" useTurnTimer=\"" + useTurnTimer 
			   + "\" turnTimerLength=\"" + turnTimerLength 
			   + "\" playerInfoPointString=\"" + playerInfoPointString
			   + "\" borderWidth=\"" + borderWidth
			   + "\" difficulty=\"" + difficulty
			   + "\" >"
			   + XMLTool.getListXML(players, "vplayer")
			   + "</VoxOptions>";
	}
	
	public String toString() {
		return super.toString() + ": " + 
					",\n\t width=" + width +
					",\n\t height=" + height + 
					",\n\t allowNetworkPlayers=" + allowNetworkPlayers + 
					",\n\t internetPublic=" + internetPublic + 
					",\n\t mapTitle=" + mapTitle +
					",\n\t useScenario=" + useScenario + 
					",\n\t useTurnTimer=" + useTurnTimer + 
					",\n\t turnTimerLength=" + turnTimerLength;
	}
	
	public void setEndTime() {
		gameEndedTime = System.currentTimeMillis();
	}
	
	public int getGameMinutes() {
		// 	What time is it now?			    What time did the game start?
		long gameTime = (gameEndedTime == 0 ? System.currentTimeMillis() : gameEndedTime) - gameStartedTime;
		// Rounds to the nearest minute, so 90,000 ms gives 1.5, which becomes 2.
		return Math.round(gameTime / 60000f);
	}
	
	public boolean gameOver1Turn() {
		// If no turn timer, then instant game over.
		if (!useTurnTimer) return true;
		
		// True once turnTimerLength seconds have passed since the end time; a 120 s timer needs
		// 120,000 ms.
		return (System.currentTimeMillis() - gameEndedTime) >= (turnTimerLength * 1000);
	}
	
	public long gameOverForHowLong() {
		// Returns 0 while the game has no end time.
		if (gameEndedTime == 0) return 0;
		return System.currentTimeMillis() - gameEndedTime;
	}
	
	public String gameLengthReadable() {
		return StringTool.timeFormat((gameEndedTime == 0 ? System.currentTimeMillis() : gameEndedTime) - gameStartedTime);
	}
	
	protected void setStartTime() {
		gameStartedTime = System.currentTimeMillis();
	}
}
