/*
 * Records one finished game's outcome when run, typically on its own thread. The constructor
 * snapshots players, winner, map and turn count. run then updates per-name and per-type game
 * counters in the RecordBook preferences node. If a human won, run also updates fastest and
 * slowest win records and per-map win and difficulty scores, and sends events and stats through
 * Analytics. It then refreshes the main window's stats, asks a server about online achievements
 * for online games, and flushes the preferences.
 */
package com.sellaza.lux;

import com.sellaza.lux.gui.LuxMainWindow;
import com.sellaza.tools.Analytics;
import com.sellaza.tools.AppInfoLog;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.StatusLog;

import java.net.URLEncoder;
import java.util.prefs.Preferences;

public class GameResultRecorder implements Runnable {
	private String[]	playerNames;
	private String[]	playerTypes;
	private String		mapName;
	private int		winnerIndex;
	private int		turnCount;
	private boolean	humanWon;
	private boolean online;

	/**
	 * Copies both arrays over types.length entries, so names must be at least that long. Later
	 * changes to the caller's arrays do not reach this object.
	 */
	public GameResultRecorder(String[] names, String[] types, int winneri, boolean humanWon, boolean onlineGame, String mapName, int turns)
	{
		this.winnerIndex = winneri;
		this.turnCount = turns;
		this.playerNames = new String[names.length];
		this.playerTypes = new String[types.length];
		this.mapName = mapName;
		this.humanWon = humanWon;
		this.online = onlineGame;
		for (int i=0; i < types.length; i++) {
			playerNames[i] = names[i];
			playerTypes[i] = types[i];
		}
	}

	@Override
	public void run() {
		// Runs at minimum priority after a 50 ms pause; an interrupt during the pause is printed
		// and recording continues.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		try { Thread.sleep(50); } catch (InterruptedException ex) { ex.printStackTrace(); }

		int reapers=0, bods=0, humans=0, bots=0, artBots=0;

		Preferences prefs = Preferences.userNodeForPackage(LuxWorld.class).node("RecordBook");

		// prefs
		// 'ngp_' = number of games played:  player name: count
		// 'ngw_' = number of games won:  player name: count
		// 'agp_' = games played:  AI name: count
		// 'agw_' = games won:  AI name: count
		// 'nfw_' = the fastest game a player has won
		// 'nfwmap_' = map of the fastest game of the player
		// 'nsw_' = the slowest game a player has won
		// 'nswmap_' = map of the slowest game of the player

		String winner=null;
		// Every player's name and type get a played count. Only the entry at winnerIndex also gets
		// won counts and sets winner. The type tallies below count exact string matches only.
		for (int i=0; i<playerTypes.length; i++) {
			int temp = prefs.getInt("ngp_" + playerNames[i], 0);
			prefs.putInt("ngp_" + playerNames[i], temp + 1);
			temp = prefs.getInt("agp_" + playerTypes[i], 0);
			prefs.putInt("agp_" + playerTypes[i], temp + 1);
			if (i == winnerIndex) {
				temp = prefs.getInt("agw_" + playerTypes[i], 0);
				prefs.putInt("agw_" + playerTypes[i], temp + 1);
				temp = prefs.getInt("ngw_" + playerNames[i], 0);
				prefs.putInt("ngw_" + playerNames[i], temp + 1);
				winner = playerNames[i];
			}
            if (playerTypes[i].equals("Reaper")) reapers++;
            if (playerTypes[i].equals("BotOfDoom")) bods++;
            if (playerTypes[i].equals("Human")) humans++;
            if (playerTypes[i].equals("Boscoe")) bots++;
            if (playerTypes[i].equals("EvilPixie")) bots++;
            if (playerTypes[i].equals("Killbot")) bots++;
            if (playerTypes[i].equals("Quo")) bots++;
            if (playerTypes[i].equals("Bort")) bots++;
            if (playerTypes[i].equals("Oponn")) bots++;
            if (playerTypes[i].equals("Chimera")) bots++;
            if (playerTypes[i].equals("Tactobot")) bots++;
            if (playerTypes[i].equals("Nefarious")) bots++;
            // These two types count toward their own tallies and artBots, but never toward bots.
            if (playerTypes[i].equals("Reaper") || playerTypes[i].equals("BotOfDoom")) artBots++;
		}
		
		// Runs after this game's counters are written and before any of them is read back below.
		Preferences2.upgrade(prefs);
		
		
		if (humanWon) {
			StatusLog.log("This human won. Check achievements...");
			if (bods==5) Analytics.recordEvent("BOD_5");
			if (reapers==5) Analytics.recordEvent("REAPER_5");
			if (reapers==4) Analytics.recordEvent("REAPER_4");

			
			// ====   GENERAL ACHIEVEMENTS	
			Analytics.recordEvent("WONGAMES_1");
			// The loop has already added this win to agw_Human, so the 100-win event fires on the
			// 100th human win and every later one.
			if (prefs.getInt("agw_Human", 0) > 99) Analytics.recordEvent("WONGAMES_100");
			Analytics.recordStat("stat_gameswon", prefs.getInt("agw_Human", 0));
				
			// ====  GAME TURNS / LENGTH  
			// Check Fastest game
			int tempFast = prefs.getInt("nfw_" + winner, 0);
			// A stored 0 means no record yet, so the first win always sets the fastest record. For
			// the slowest record, any positive turn count beats the default 0.
			if (turnCount < tempFast || tempFast == 0) {
				prefs.putInt("nfw_" + winner, turnCount);
				prefs.put("nfwmap_" + winner, mapName);
			}
			// Check Slowest game
			int tempSlow = prefs.getInt("nsw_" + winner, 0);
			if (turnCount > tempSlow) {
				prefs.putInt("nsw_" + winner, turnCount);
				prefs.put("nswmap_" + winner, mapName);
			}
			if (turnCount < 6)
				Analytics.recordEvent("WONGAMEFAST");

			
			// === MAP ACHIEVEMENTS  
			// Check number of times won on this map
			int winsonmap = prefs.getInt("wm_" + mapName, 0);
			int defenderscore = prefs.getInt("wmd_" + mapName, 0);
			int wongames = prefs.getInt("wm-total", 0);
			int hardgames = prefs.getInt("wmh-total", 0);

			StatusLog.log("Wins on map '"+mapName+"'="+winsonmap);
			// wm-total counts distinct maps won and grows only on the first win on a map.
			// Milestones fire only at exactly 10, 100 or 500; the 11th new map records no event.
			if (winsonmap==0) {
				prefs.putInt("wm-total", wongames+1);
				wongames++;
				if (wongames==10) Analytics.recordEvent("WONMAPS_10");
				else if (wongames==100) Analytics.recordEvent("WONMAPS_100");
				else if (wongames==500) Analytics.recordEvent("WONMAPS_500");
			
				Analytics.recordStat("stat_mapswon", wongames);
			}


			// The difficulty score is bots + 2 × artBots: 3 regular bots plus 1 doubled type score
			// 5. wmh-total grows only while this map's stored score is still 0.
			if (defenderscore == 0 && (bots + artBots*2) > 4) {
				prefs.putInt("wmh-total", hardgames+1);
			}
			
			prefs.putInt("wm_" + mapName, winsonmap + 1);
			// Keeps the highest difficulty score won on this map. wmds_ records its parts as
			// "bots:artBots", e.g. "3:1".
			if (bots + artBots*2 > defenderscore) {
				prefs.putInt("wmd_" + mapName, bots + artBots*2); // let artBots count as 2 regular AI
				prefs.put("wmds_" + mapName, bots + ":" + artBots);
			}

			LuxMainWindow.getInstance().refreshStats(null);
			
			
			// === Online Achievements
			if (online) {                               
				Analytics.recordEvent("ONLINE_WON_1");
				if (humans==6)
					Analytics.recordEvent("ONLINE_FH_1");
								
				// Now check server website for the hard achievements
				try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
				try {
					// After a 2-second pause, the URL-encoded user key is posted. Each flag in the
					// reply is looked up with Joiner.findValue and becomes an event only when its
					// value is exactly "true".
					String postdata = "k="+URLEncoder.encode( Preferences2.getUserKey(), "UTF-8");
					String rc = AppInfoLog.post("https://vendor.example/lux/check_achievements.php", postdata);
					
					
					String str = Joiner.findValue("ONLINE_WON_100", rc);
					if (str!=null && str.equals("true"))
						Analytics.recordEvent("ONLINE_WON_100");
					
					str = Joiner.findValue("ONLINE_FH_100", rc);
					if (str!=null && str.equals("true"))
						Analytics.recordEvent("ONLINE_FH_100");
					
					str = Joiner.findValue("TOURNEY_CHAMP", rc);
					if (str!=null && str.equals("true"))
						Analytics.recordEvent("TOURNEY_CHAMP");
					
					str = Joiner.findValue("FH_CLASSIC", rc);
					if (str!=null && str.equals("true"))
						Analytics.recordEvent("FH_CLASSIC");
					
					str = Joiner.findValue("FH_EXPLETUS", rc);
					if (str!=null && str.equals("true"))
						Analytics.recordEvent("FH_EXPLETUS");
					
					str = Joiner.findValue("FH_BIO", rc);
					if (str!=null && str.equals("true"))
						Analytics.recordEvent("FH_BIO");
					
					str = Joiner.findValue("FH_MOTM", rc);
					if (str!=null && str.equals("true"))
						Analytics.recordEvent("FH_MOTM");
					
				} catch (Exception e) { 
					// Any failure in the query is printed and swallowed, so the flush below still
					// runs.
					e.printStackTrace(); 
				}
			}
				
				
			try {
				// Writes this path's puts to the backing store; a flush failure is ignored.
				prefs.flush();
			} catch (Exception e) {}
		}
	}
}
