/*
 * Runs a background thread that posts the hosted game's state to a tracker web service, once after
 * a short delay and then every five minutes, or sooner when update interrupts its sleep. Each post
 * builds a form body from the server's options, player lists and counts plus the client identity
 * from cookie. It then reads either an ip and networkKey or an error from the XML reply and
 * reports the result through the server. stop clears the loop flag, asks the tracker to remove the
 * host by port and interrupts the thread, which then drops its references. Static helpers query
 * the tracker for the host list and for name/key checks.
 */
package com.sellaza.vox;

import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;
import com.sellaza.tools.XMLTool;
import com.sellaza.widgets.SSApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Registers a hosted game with the VoxTracker and queries the tracker.
 */

public class VoxTracker implements Runnable {
	static final String trackerAddress = "http://tracker.example/vox/";
	/**
	 * Set by the constructor and again when run starts, and cleared when run ends. update and stop
	 * interrupt it.
	 */
	private volatile Thread regThread;
	/**
	 * Stays true until a pass completes without throwing. It gates the 2 s delay and the messages
	 * printed on the host's console.
	 */
	private volatile boolean initialRun;
	/**
	 * The loop condition, cleared by stop. It is volatile so the running thread sees the change.
	 */
	private volatile boolean registering;
	private volatile VoxServer boss;
	private static Hashtable teamDictionary;

	public VoxTracker(VoxServer boss) {
		this.boss = boss;
		
		initialRun = true;
		registering = true;
		Thread sprint = new Thread(this, "VoxTracker");
		regThread = sprint;
		sprint.start();
	}
	
	/**
	 * Triggers an immediate re-registration; the counts sent are recomputed from the server's
	 * state.
	 */
	public void setNumberOfPlayers(int newNum) {
		update();
	}
	
	public void update() {
		// Interrupting wakes the thread from its five-minute sleep, so the next loop posts fresh
		// state right away.
		if (regThread != null) regThread.interrupt();
	}
	
	public void run() {
		regThread = Thread.currentThread();

		while (registering) {
			try {
				if (initialRun) {
					// Wait a bit before the first registration.
					try {
						Thread.sleep(2000);
					} catch (Exception ex) {
						SS.debug("VoxTracker initial run: " + ex);
					}
					
					boss.printMessage("Registering with the VoxTracker...");
				}

				String requestPage = trackerAddress + "host1.php";
				
				// The body starts with name=, and cookie appends version, userKey and id.
				StringBuffer request = new StringBuffer("name=");
				request.append(URLEncoder.encode(boss.serverName(), "UTF-8"));
				request.append("&");
				request.append(cookie());
				// If anything fails while the optional fields are added, the partial body built so
				// far is still posted.
				try {
					// Catch everything here so a failure still lets us register with what we have.
					request.append("&boardSize=");
					
					// Get the map title, but strip off the directory path.
					String map = boss.ops.mapTitle;
					// lastIndexOf gives -1 when there is no '/', so +1 keeps the whole title;
					// "maps/earth" becomes "earth".
					map = map.substring(map.lastIndexOf('/') + 1);
					request.append(URLEncoder.encode(map, "UTF-8")); // Map
				
					// Now the timer info
					if (boss.ops.useTurnTimer) {
						request.append("&turnTimerLength=");

						// If it's under an hour, format in minutes.
						if (boss.ops.turnTimerLength < 3600) {
							// If it's at least 10 minutes, show the minutes left too.
							if (boss.ops.turnTimerLength >= 600) {
								// For timers of 600 s or more, the minutes remaining come first:
								// 750 s left gives "12 / ". A negative remainder is skipped.
								int secondsLeft = boss.getTurnSecondsLeft();
								int minutesLeft = secondsLeft / 60;
								if (minutesLeft >= 0) {
									request.append(minutesLeft); // "12 / "
									request.append(" / ");
								}
							}
			
							// "##0.#" drops a trailing zero, so 90 s gives "1.5 minutes" and 60 s
							// gives "1", which takes the singular.
							float minutes = boss.ops.turnTimerLength/60.0f;
							DecimalFormat format = new DecimalFormat("##0.#");
							String timeString = format.format(minutes);
							request.append(timeString);
							if ("1".equals(timeString)) {
								request.append(URLEncoder.encode(" minute"));
							} else {
								request.append(URLEncoder.encode(" minutes"));
							}
						} else { 
							// At least one hour, show in hours
							if (!boss.isGameOver()) {
								int secondsLeft = boss.getTurnSecondsLeft();
								// Rounds to the nearest hour, so 5400 s left gives 1.5, which
								// becomes 2. This is only added while the game is not over.
								int hoursLeft = Math.round(secondsLeft / 3600f);
								if (hoursLeft >= 0) {
									request.append(hoursLeft); // "2 / "
									request.append(" / ");
								}
							}

							// For example, 7200 s gives "2 hours".
							float hours = boss.ops.turnTimerLength/3600.0f;
							DecimalFormat format = new DecimalFormat("##0.#");
							String timeString = format.format(hours);
							request.append(timeString);
							if ("1".equals(timeString)) {
								request.append(URLEncoder.encode(" hour"));
							} else {
								request.append(URLEncoder.encode(" hours"));
							}
						} 
					} else {
						request.append("&turnTimerLength=--");
					}
					
					int playersLeft = 0;
					int computerPlayers = 0;
					// The loop starts at index 1, skipping index 0. Each human adds a
					// playerNames[] entry from getBrain, while computers are counted only when
					// stats show more than 14 armies.
					for (int i=1; i<boss.ops.players.size(); i++) { // Don't count the neutral player
						Player p = (Player)boss.ops.players.get(i);
						if (p.isHuman()) {
							request.append("&");
							request.append(URLEncoder.encode("playerNames[]"));
							request.append("=");
							request.append(URLEncoder.encode(p.getBrain(), "UTF-8"));
						}
						else {
							if (boss.stats != null && boss.stats.getArmies(i) > 14) { // Only count robots still in the game
								computerPlayers++;
							}
						}
						if (boss.stats != null) {
							if (boss.stats.getArmies(i) > 14) playersLeft++;
						}
					}
					
					request.append("&waitingFor=");
					request.append(URLEncoder.encode(boss.waitingForList(), "UTF-8"));
					
					request.append("&connectedNames=");
					request.append(URLEncoder.encode(boss.connectedNamesList(), "UTF-8"));

					request.append("&robotCount=");
					request.append(computerPlayers);
					
					request.append("&playersLeft=");
					// Sent as humans alive, a URL-encoded slash, then humans alive plus robots; 2
					// humans and 3 robots give "2%2F5".
					request.append(boss.getNumberOfHumanPlayersAlive());
					request.append(URLEncoder.encode("/"));
					request.append(boss.getNumberOfHumanPlayersAlive() + computerPlayers);
					
					request.append("&gameStarted=");
					request.append(boss.ops.gameStartedTime);
					
					request.append("&gameEnded=");
					// Sends 0 while the game is not over.
					request.append(boss.isGameOver() ? boss.ops.gameEndedTime : 0);
					
					request.append("&round=");
					request.append(boss.round());
					
					request.append("&port=");
					request.append(boss.socketPort);
					
					request.append("&numberOfPlayers=");
					request.append(boss.getNumberOfHumansConnected());
					
					request.append("&humanPlayers=");
					request.append(boss.getNumberOfHumanPlayersAlive());
					
					request.append("&numberOfGuestOnly=");
					request.append(boss.getNumberOfGuestOnly());
					
					List guests = boss.getGuestNameList();
					for (int i=0; i<guests.size(); i++) {
						request.append("&");
						request.append(URLEncoder.encode("guestNames[]"));
						request.append("=");
						request.append(URLEncoder.encode((String)guests.get(i), "UTF-8"));
					}
					
					request.append("&description=");
					request.append(URLEncoder.encode(boss.description == null ? "" : boss.description, "UTF-8"));
					
				} catch (Throwable t) {
					// Send what we have. Better than no connection at all.
					t.printStackTrace();
				}

				String input = null;
				// Checked again because stop may have cleared the flag while the body was being
				// built, in which case nothing is posted.
				if (registering) { // We get interrupted as soon as we're not registering.
					String contents = URLTool.postToURL(requestPage, request.toString(), "UTF-8", 10000);
					
					input = XMLTool.extract("ip", contents);
					if (input != null) {
						if (initialRun) {
							boss.printMessage(Translator.getString("RegisteredsuccessfullywithLuxTrackerfromaddress") + " " + input);
						}
						// Every successful pass, not only the first, hands the reply's networkKey
						// to the server.
						boss.setNetworkKey(XMLTool.extract("networkKey", contents));
					}
					else {
						input = XMLTool.extract("error", contents); // Maybe it's an error?
						if (input == null) input = "Unknown error";
						if (initialRun) {
							boss.printMessage("ERROR connecting to the VoxTracker: " + input);
							SS.beep();
						}
						SS.debug("Vox -> Error connecting to the VoxTracker: " + input);
					}
				}
				// Reached only when the pass did not throw. After a thrown error initialRun stays
				// true, so the next pass waits 2 s again and prints messages again.
				initialRun = false;
			} catch (Throwable e) {
				boss.printMessage("Error connecting to the VoxTracker: Either the host is not connected to the internet or the VoxTracker is currently offline");
				SS.debug("Vox -> Couldn't connect to the VoxTracker: " + e);
				boss.log("Couldn't connect to the VoxTracker: " + e);
			}
			
			try {
				// An interrupt ends this sleep early, and the loop then re-checks registering.
				Thread.sleep(300000); // 5 minutes
			} catch (Throwable ex) {
				// Do nothing... we should either be asking to register again, or stopping.
			}
		}
		
		// Clearing the references when the loop ends releases the server; stop copies them
		// beforehand.
		registering = false;
		regThread = null;
		boss = null;
		
		SS.debug("Vox -> VoxTracker thread ending");
	}
	
	public void stop() {
		// Both are copied first because run nulls them as it ends. A null thread means the loop
		// already finished, so no removal request is sent.
		VoxServer server = boss;
		Thread t = regThread;
		registering = false;
		if (t != null) {
			try {
				SS.debug("Vox -> Stopping the VoxTracker");
				URLTool.getURL(trackerAddress + "host_remove.php?port=" + server.socketPort);
			} catch (Exception e) {
				SS.debug("Vox -> Error stopping the VoxTracker: " + e);
			}
			// The interrupt comes after the removal request, so the loop wakes, sees the cleared
			// flag and exits.
			t.interrupt();
		}
	}
	
	public static String cookie() 	{
		// Zero means unset, so a random id from 1 to 1,000,000 is generated once, saved and reused
		// afterwards.
		int clientID = Prefs.getInt("clientID", 0);
		if (clientID == 0) {
			clientID = new Random().nextInt(1000000) + 1;
			Prefs.putInt("clientID", clientID);
		}
		
		StringBuffer addressBuffer = new StringBuffer("version=");
		addressBuffer.append(SSApp.version());
		addressBuffer.append("&");
		addressBuffer.append("userKey=");
		try {
			// If encoding fails, the exception is ignored and userKey is left empty.
			addressBuffer.append(URLEncoder.encode(Prefs.getUserKey(), "UTF-8"));
		} catch (UnsupportedEncodingException e) { }
		
		addressBuffer.append("&id=");
		addressBuffer.append(clientID);
		
		return addressBuffer.toString();
	}
	
	public static String getHostList() throws MalformedURLException, IOException {
		StringBuffer addressBuffer = new StringBuffer(trackerAddress);
		addressBuffer.append("list1.php?");
		addressBuffer.append(cookie());
		
		return URLTool.getURL(addressBuffer.toString(), "UTF-8");
	}
	
	/**
	 * Check with the tracker to see if the current controller name and key are correct/available.
	 * Any alias found is added to activeAliasReturn, and moderator status is set on n.
	 * @return the tracker's "result" value, or null.
	 */
	public static String isNameKeyValid(VoxNetClient n, Vector activeAliasReturn, String mapTitle, boolean longTimerGame) throws MalformedURLException, IOException {
		// Name, key and map are UTF-8 encoded, and ip is appended only when non-null. The locale
		// and version are added as well.
		final String URL = trackerAddress + "nick_check1.php?name=" + URLEncoder.encode(n.name(), "UTF-8") + "&key=" + URLEncoder.encode(n.key(), "UTF-8") + "&map=" + URLEncoder.encode(mapTitle, "UTF-8") + "&longTimerGame=" + longTimerGame + (n.ip() != null ? "&ip=" + URLEncoder.encode(n.ip()) : "") + "&hl=" + Translator.getLocale() + "&version=" + SSApp.version();
		String nickCheck = URLTool.getURL(URL);
		
		// Return the alias, if any.
		String aliasCheck = XMLTool.extract("alias", nickCheck);
		// An empty alias is ignored, and a null vector is allowed.
		if (activeAliasReturn != null && aliasCheck != null && !"".equals(aliasCheck)) {
			activeAliasReturn.add(aliasCheck);
		}

		// If this player is a moderator, grant that status.
		String modCheck = XMLTool.extract("mod", nickCheck);
		// Only the literal "true" grants moderator status; this method never revokes it.
		if (n != null && modCheck != null &&  "true".equals(modCheck)) {
			n.setModerator(true);
		}
		
		// Return the error/null thing.
		return XMLTool.extract("result", nickCheck);
	}
	
	private static int teamCounter = 0;
	
	/**
	 * Returns "[team] " with a trailing space so it can prefix a name, or "" when there is no
	 * dictionary or no entry.
	 */
	public static String getTeam(String forName) {
		if (teamDictionary == null) return "";
		Object result = teamDictionary.get(forName);
		if (result == null) return "";
		return "[" + result.toString() + "] ";
	}
	
}
