/*
 * Runs one hosted game of the turn-based map game: it loads a map into a master World, gives each
 * seat its own World that drives that seat's bot, and accepts human clients over sockets or
 * in-process pipes. The map loader calls back into the setters here before initializeGame builds
 * the worlds, the per-seat money and the ArmyStats in reinforcements. Chat and slash commands from
 * clients, bots and the console all pass through handleChat. Finished moves arrive through
 * receiveHumanMoves and playerFinished, which clear waitingForMoves and, once nobody is owed, set
 * roundOpen to false. A separate end-of-round thread polls roundOpen, merges and broadcasts every
 * seat's commands, and calls resolveRound, which either ends the game or opens the next round; the
 * one-second timer can also close a round, and shutdown ends every loop by setting closed and
 * clearing the shared fields.
 */
package com.sellaza.vox;

import com.sellaza.lux.plugin.PluginManager2;
import com.sellaza.tools.AppInfoLog;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.ConsoleCapture;
import com.sellaza.tools.Debug;
import com.sellaza.tools.Env;
import com.sellaza.tools.FileCopier;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Translator;
import com.sellaza.vox.ai.WinQuotes;
import com.sellaza.command.Command;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;

/**
 * Acts as the Board that every World reports back to, as the listener for connected clients, and
 * as the Runnable whose run method is the socket accept loop started by the constructors for
 * network games.
 */
public class VoxServer implements ClientListener, Board, com.sellaza.lux.gui.ComponentHost, Runnable {
	private List teams;
	/**
	 * Kept sorted so that element i has id i (see sortById); after each resolved round it is
	 * replaced by the master world's list.
	 */
	private List countries;
	private List continents;
	// the names shown on the map
	private List labels;
	/**
	 * Also copied into settings.regions so the options sent to clients carry them.
	 */
	private List regions;

	// The master copy of the world
	private World world;
	// One world per player, used to run the bots
	private World[] playerAgents;

	// players the current round is still waiting for
	private boolean[] waitingForMoves;
	// whether each player sent commands in the previous round
	private boolean[] aliveFlags;
	// see /surrender
	private boolean[] surrendered;
	// team declared the winner after a surrender in a local game
	private Element surrenderedTeam;
	// true while the round accepts moves
	private boolean roundOpen = true;
	// user key -> name of the player a bot took over from them
	private Hashtable replacedNames = new Hashtable();

	public VoxOptions settings;
	public String mapName;
	protected String humanPlayerName;
	/**
	 * Replayed to every joining client; entries with a null sender are system messages, which are
	 * also what sendRankingsOnline uploads. loadMap starts a fresh list.
	 */
	private List chatLog = new ArrayList();
	private List clients = new ArrayList(); // List of VoxNetClients
	/**
	 * Per-seat armies and income, rebuilt after each round; many checks treat a seat with more
	 * than 14 armies as still in play.
	 */
	protected ArmyStats reinforcements;
	private StatsHistory statsHistory;

	private Timer turnTimer;
	/**
	 * Epoch milliseconds when the current round began; setting it to 0 makes every time check see
	 * the round as long expired.
	 */
	private long turnStartTime;
	private boolean gameOver = false;
	private String gameOverText = null;

	private Thread endOfRoundThread;
	/**
	 * Set by restartGame so the old end-of-round thread leaves its loop before a new game is
	 * built.
	 */
	private boolean stopRoundLoop = false;
	protected boolean gameStarted = false;

	protected int port;
	public boolean listening = false;
	public boolean mapLoaded = false;

	private String networkKey;
	/**
	 * Sent to every joining client and by /desc; an admin can replace it with /desc followed by
	 * text.
	 */
	protected String welcomeMessage = (LuxLauncher.description != null) ? LuxLauncher.description : "Welcome to online Lux Alliance server v1.91. Type /play to join the game.";
	protected static final int WELCOME_LINES = 14;
	private VoxTracker pingTracker;
	private boolean loadedFromSave = false;
	private String hostName;
	private boolean settingsChanged = false; // set by /settime, the options are rebuilt on the next restart

	/**
	 * Parallel to fullHouseIds: entry i here is the name and entry i there is the key of the same
	 * waiting full-house player.
	 */
	public ArrayList fullHouseNames = new ArrayList();
	public ArrayList fullHouseIds = new ArrayList();

	ServerSocket serverSocket;
	boolean closed = false;

	/**
	 * Id returned by createSteamSession, passed along with status updates and deleted in shutdown.
	 */
	protected String steamSessionId = null;

	/**
	 * Builds either a new game from options and the default map, or a game from a save file in the
	 * save folder; in both cases the one-second timer starts, and only network games start the
	 * accept thread.
	 */
	protected VoxServer(String map, String humanPlayerName, String difficulty, boolean networkGame, int port, String hostName, String saveName) {
		this.mapName = map;
		this.humanPlayerName = humanPlayerName;
		this.port = port;
		this.hostName = hostName;
		if (saveName == null) {
			loadedFromSave = false;
			settings = new VoxOptions(networkGame, difficulty);
			loadDefaultMap();
		} else {
			Debug.log("New VoxServer from saved game. " + networkGame);
			loadedFromSave = true;
			settings = new VoxOptions(networkGame, "-- saved difficulty --");
			String path = AppPaths.getSaveFolder() + saveName;
			loadMap(path);
			// Get other values the map loader misses
			String saveGame = FileCopier.readFile(path);
			// These three tags are read straight from the save text because the map loader does
			// not store them.
			settings.difficulty = Joiner.getTag("difficulty", saveGame);
			settings.networkGame = networkGame;
			String statsHistoryString = Joiner.getTag("SH", saveGame);
			statsHistory = new StatsHistory(statsHistoryString);
			// If the TT tag is missing or not a number, the parse throws, the turn length built by
			// VoxOptions stays, and turnStartTime is left as it was.
			try {
				settings.turnSeconds = Integer.parseInt(Joiner.getTag("TT", saveGame));
				turnStartTime = new Date().getTime();
			} catch (Exception e) {
				Debug.log("No saved turn timer length");
			}
		}

		// set up a repeating action every second (used for turn timer countdown)
		turnTimer = new Timer();
		// The task receives this server and first runs one second from now, then every second
		// until shutdown cancels the timer.
		turnTimer.schedule(new com.sellaza.lux.gui.TurnTickTask(this), 1000, 1000);

		if (networkGame) {
			// start listening for players
			new Thread(this, "AllianceServer-listenForClients").start();
		}
	}

	// Loads a saved game
	protected VoxServer(String saveName) {
		loadedFromSave = true;
		humanPlayerName = "<saved game player>";
		port = -1;
		hostName = "savedGameServer";
		settings = new VoxOptions(false, "-- saved difficulty --");
		loadMap(saveName); // saveName is the entire pathname
		// Get other values the map loader misses
		String saveGame = FileCopier.readFile(saveName);
		settings.difficulty = Joiner.getTag("difficulty", saveGame);
		// Commands stored in the save are parsed and handed to the world of the first Human seat
		// so they are part of the round when play resumes; with no Human seat they are dropped.
		List commands = Command.parseCommands(saveGame, this);
		int playerNumber = findFirstHumanSeat();
		if (playerNumber > -1) {
			playerAgents[playerNumber].addCommands(commands);
		}
		String statsHistoryString = Joiner.getTag("SH", saveGame);
		statsHistory = new StatsHistory(statsHistoryString);
		turnStartTime = new Date().getTime();
		// Start the turn timer (used for turn timer countdown)
		turnTimer = new Timer();
		turnTimer.schedule(new com.sellaza.lux.gui.TurnTickTask(this), 1000, 1000);
		// Determine if we should be networked
		String netGame = Joiner.getTag("networkedGame", saveGame);
		if ("true".equals(netGame)) {
			// start listening for players
			new Thread(this, "AllianceServer-listenForClients").start();
		}
	}

	@Override
	public void run() {
		// Called when started in its own thread
		listenForClients();
	}

	/**
	 * Order matters: the old master world is marked disposed and the old round loop is stopped and
	 * joined before the flags are reset, so the old thread cannot resolve a round against the new
	 * map.
	 */
	private void restartGame() {
		if (world != null) {
			world.disposed = true;
		}
		if (endOfRoundThread != null) {
			stopRoundLoop = true;
			try {
				endOfRoundThread.join();
			} catch (Exception e) {
				Debug.log("while joining the old game loop thread: " + e);
			}
		}
		sendNotice("Starting a new game");
		// Cleared only after the join, so the loop that the new game starts is not stopped at
		// once.
		stopRoundLoop = false;
		gameOver = false;
		gameOverText = null;
		loadedFromSave = false;
		// A /settime earlier in the game sets settingsChanged; options are rebuilt here from the
		// network flag and difficulty so the new turn time applies to this game.
		if (settingsChanged) {
			settings = new VoxOptions(settings.networkGame, settings.difficulty);
			settingsChanged = false;
		}
		settings.countryBorderWidth = 7; // back to normal country border width
		try {
			// loadMap already catches its own errors, so this catch only sees failures outside it;
			// players are told through a notice instead of the restart thread dying.
			loadDefaultMap();
		} catch (Throwable t) {
			sendNotice("There was an error starting the game: " + t);
		}
	}

	public void loadDefaultMap() {
		// Resolves to the data folder's Maps directory plus mapName and the .voxb extension.
		loadMap(AppPaths.getDataFolder() + "Maps" + File.separator + mapName + ".voxb");
	}

	/**
	 * MapXmlHandler reads the file and calls the setters below on this server; mapLoaded is true
	 * only if the whole load finished, and a failure is logged and, outside headless mode, shown
	 * in a dialog.
	 */
	public void loadMap(String fileName) {
		try {
			mapLoaded = false;
			chatLog = new ArrayList();
			MapXmlHandler.load(fileName, this);
			mapLoaded = true;
		} catch (Throwable t) {
			Debug.log("LoadMap: " + t);
			t.printStackTrace();
			if (!LuxLauncher.headless) {
				com.sellaza.ui.Dialogs.showError("Map Error: " + t.getMessage());
			}
		}
	}

	// ------------------ Methods to be called by the loader -----------------

	public void setDisplayParams(int width, int height, String mapTitle, String windowTheme) {
		settings.width = width;
		settings.height = height;
		settings.mapTitle = mapTitle;
		settings.windowTheme = windowTheme;
		// Saved games reuse the title as mapName so autosave file names and ranking posts match
		// the map that is actually loaded.
		if (loadedFromSave) {
			mapName = mapTitle; // saved games always have to have the same mapName and Title
		}
	}

	/**
	 * Called both by the loader and by resolveRound with the master world's list; the list is
	 * sorted in place and kept by reference.
	 */
	public void setCountries(List newlist) {
		sortById(newlist);
		countries = newlist;
	}

	public void setContinents(List newlist) {
		continents = newlist;
	}

	@Override
	public List getContinents() {
		return continents;
	}

	@Override
	public List getTerritories() {
		return countries;
	}

	/**
	 * Ids are expected to cover 0 to size-1 exactly. Duplicates are rejected first; then each pass
	 * moves any element to the index equal to its id until a pass moves nothing. Example: ids
	 * [2,0,1]: at i=0 id 2 is removed and inserted at 2, giving [0,1,2], and the next pass changes
	 * nothing.
	 */
	public void sortById(List list) {
		// Test for duplicates first
		for (int i = 0; i < list.size(); i++) {
			int id = ((Countable) list.get(i)).count();
			for (int j = 0; j < list.size(); j++) {
				if (id == ((Countable) list.get(j)).count() && i != j) {
					throw new RuntimeException("Duplicate ID found: " + id + ", " + list.get(i) + ", " + list.get(j));
				}
			}
		}
		// Move each element to the position of its ID until nothing moves anymore
		boolean change;
		do {
			change = false;
			for (int i = 0; i < list.size(); i++) {
				int id = ((Countable) list.get(i)).count();
				if (id != i) {
					list.add(id, list.remove(i));
					change = true;
				}
			}
		} while (change);
	}

	/**
	 * Seat 0 is the sea: it always gets the Boring agent and all controller fields are cleared so
	 * no human can take it. Every other seat gets a bot chosen by getDifficultyFor.
	 */
	public void setPlayerList(List playerList) {
		sortById(playerList);
		settings.players = playerList;
		// Sea
		Player player = getPlayer(0);
		player.setAgent("Boring");
		player.controllerName = null; // make sure this never gets human control
		player.controllerKey = null;
		player.formerControllerName = null;
		player.formerControllerKey = null;

		// Everyone else
		for (int i = 1; i < settings.players.size(); i++) {
			player = getPlayer(i);
			player.setAgent(getDifficultyFor(settings.difficulty));
			// For a saved game the controller name and key from the file stay, so the returning
			// player can be matched again by findSeatOf in admitClient.
			if (!player.namedPlayer && !loadedFromSave) {
				// Unnamed players lose any human controller info, unless a saved game is loading
				player.controllerName = null;
				player.controllerKey = null;
			}
		}
	}

	/**
	 * Each non-guest client gets a seat from chooseHumanSeat; the seat is set to Human before the
	 * next client is processed, so branches of chooseHumanSeat that skip human seats do not hand
	 * it out twice. Clients without a seat are told they control -1, meaning spectator.
	 */
	private void addHumanPlayers() {
		Debug.log("server adding in humans", 1);
		for (int i = 0; i < clients.size(); i++) {
			VoxNetClient voxClient = (VoxNetClient) clients.get(i);
			if (!voxClient.isGuest()) { // exclude guests from playing
				int chosenPlayer = chooseHumanSeat();
				if (chosenPlayer > -1) {
					Player player = getPlayer(chosenPlayer);
					player.setAgent("Human");
					player.controllerName = voxClient.getName();
					player.controllerKey = voxClient.getKey();
					voxClient.setControlling(chosenPlayer);
					voxClient.sendCommand("addGameStartedCount: ");
				} else {
					voxClient.setControlling(-1); // tell client they are still spectators only
				}
			} else {
				voxClient.setControlling(-1); // tell client they are still spectators only
			}
		}
	}

	/**
	 * Cases in order: the None label means no seat; the saved-game placeholder takes the first
	 * Human seat and renames humanPlayerName to that player; any other name except Random picks
	 * the non-human seat with that exact name. Both the literal label and its translated form are
	 * accepted so localized menus match.
	 */
	private int chooseHumanSeat() {
		// find the right human player number
		if (humanPlayerName != null) {
			if ("-- None --".equals(humanPlayerName) || ("-- " + Translator.translate("None") + " --").equals(humanPlayerName)) {
				return -1;
			} else if ("<saved game player>".equals(humanPlayerName)) {
				for (int i = 0; i < settings.players.size(); i++) {
					Player player = getPlayer(i);
					if ("Human".equals(player.getAgentType())) {
						Debug.log("Changing humanPlayer from " + humanPlayerName + " to " + player.getName());
						humanPlayerName = player.getName();
						return i;
					}
				}
				return -1;
			} else if (!("-- Random --".equals(humanPlayerName) || ("-- " + Translator.translate("Random") + " --").equals(humanPlayerName))) {
				for (int i = 0; i < settings.players.size(); i++) {
					Player player = getPlayer(i);
					if (!player.isHuman() && player.getName().equals(humanPlayerName)) {
						return i;
					}
				}
			}
		}
		// Reached for Random and for names that matched no bot seat; Random starts a wrapping
		// search from a random seat.
		if ("-- Random --".equals(humanPlayerName) || ("-- " + Translator.translate("Random") + " --").equals(humanPlayerName)) {
			return pickRandomSeat();
		} else {
			// look for a human who is still in the game (not the sea)
			boolean teamEmpty = false;
			Element teamToAvoid = null;
			for (int i = 0; i < settings.players.size(); i++) {
				Player player = getPlayer(i);
				if (player.isHuman() && reinforcements.getArmies(i) > 0 && i != 0) {
					teamEmpty = true;
					teamToAvoid = player.getTeam();
				}
			}
			boolean success = false;
			if (teamEmpty) {
				success = true;
				if (success) {
					// choose a bot on the team of that human
					for (int i = 0; i < settings.players.size(); i++) {
						Player player = getPlayer(i);
						if (!player.isHuman() && reinforcements.getArmies(i) > 0 && i != 0 && player.getTeam().equals(teamToAvoid)) {
							return i;
						}
					}
				}
				// otherwise the bot with the most armies and income
				return pickLargestSeat();
			}
			// No human in the game yet: weighted random choice by armies
			if (!success) {
				return pickWeightedSeat();
			}
		}
		return -1;
	}

	/**
	 * Starts at a random seat and wraps with the modulo. Example: 6 seats and start 4 test seats
	 * 4, 5, 0, 1, 2, 3, where seat 0 is always skipped; returns -1 when no live bot remains.
	 */
	private int pickRandomSeat() {
		int startSearch = Debug.random.nextInt(settings.players.size());
		// start at a random seat and look for a bot, looping around if necessary
		for (int i = 0; i < settings.players.size(); i++) {
			int testI = (startSearch + i) % settings.players.size();
			if (!getPlayer(testI).isHuman() && reinforcements.getArmies(testI) > 0 && testI != 0) {
				return testI;
			}
		}
		return -1;
	}

	/**
	 * The total counts armies of every live non-sea seat, humans included. Each of up to 50 passes
	 * walks the seats and draws a fresh number for each live bot, choosing it when the draw falls
	 * below its armies. Example: total 100 and a bot with 30 armies is taken with chance 30 in 100
	 * on its draw.
	 */
	private int pickWeightedSeat() {
		int totalArmies = 0;
		// Count how many total armies in the game
		for (int i = 0; i < settings.players.size(); i++) {
			getPlayer(i);
			if (reinforcements.getArmies(i) > 0 && i != 0) {
				totalArmies += reinforcements.getArmies(i);
			}
		}
		// Weighted random choice based on army count, tried a limited number of times
		for (int j = 0; j < 50; j++) {
			for (int i = 0; i < settings.players.size(); i++) {
				if (!getPlayer(i).isHuman() && reinforcements.getArmies(i) > 0 && i != 0) {
					int randomArmy = Debug.random.nextInt(totalArmies);
					if (randomArmy < reinforcements.getArmies(i)) {
						return i;
					}
				}
			}
		}
		// Fall back to the bot with the most armies and income
		return pickLargestSeat();
	}

	/**
	 * Ranks live non-sea bots by armies plus income; the comparison is strict, so a tie keeps the
	 * earlier seat. Example: seat 3 with 40+10=50 beats seat 2 with 48+0=48. Returns -1 when no
	 * live bot exists.
	 */
	private int pickLargestSeat() {
		int winnerI = -1;
		int bestArmies = 0;
		for (int i = 0; i < settings.players.size(); i++) {
			if (!getPlayer(i).isHuman() && reinforcements.getArmies(i) > 0 && i != 0) {
				if (reinforcements.getArmies(i) + reinforcements.getIncome(i) > bestArmies) {
					bestArmies = reinforcements.getArmies(i) + reinforcements.getIncome(i);
					winnerI = i;
				}
			}
		}
		return winnerI;
	}

	/**
	 * Case-insensitive name match against bot seats only, used when /play names a seat; the sea
	 * never matches.
	 */
	private int findSeatByName(String playerName) {
		if (playerName != null) {
			for (int i = 0; i < settings.players.size(); i++) {
				Player player = getPlayer(i);
				if (!player.isHuman() && player.getName().equalsIgnoreCase(playerName) && i != 0) { // the sea is never chosen
					return i;
				}
			}
		}
		return -1; // NOT found
	}

	// ************************** Board methods *********************************

	public List getPlayerList() {
		return settings.players;
	}

	@Override
	public boolean isPlayerActive(int num) {
		return (getPlayer(num).isHuman());
	}

	@Override
	public boolean isReady(int num) {
		Element myTeam = getPlayer(num).getTeam();
		// Are any teammates human?
		for (int i = 0; i < settings.players.size(); i++) {
			if (getPlayer(i).isHuman() && getPlayer(i).getTeam().equals(myTeam)) {
				return true;
			}
		}
		return false;
	}

	public int findFirstHumanSeat() {
		for (int i = 0; i < settings.players.size(); i++) {
			if (getPlayer(i).isHuman()) {
				return i;
			}
		}
		return -1;
	}

	public int getPlayerCount() {
		return settings.players.size();
	}

	public void setTeams(List teams) {
		this.teams = teams;
	}

	public void setRegions(List l) {
		this.regions = l;
		settings.regions = l;
	}

	/**
	 * Writes the round counter of the master world, which must exist when this is called.
	 */
	public void setGameRound(int gameRound) {
		world.speedSetting = gameRound;
	}

	public void setPlayerInfoLocation(String text) {
		settings.playerInfoLocation = text;
	}

	public void setCountryBorderWidth(String text) {
		// A non-numeric value throws NumberFormatException out to the loader.
		settings.countryBorderWidth = Integer.parseInt(text);
	}

	public void setLabels(List l) {
		labels = l;
	}

	/**
	 * Builds a fresh game on the loaded map: master and seat worlds, money, human seats, map and
	 * state for clients, and, when the start rules allow, the first round and the end-of-round
	 * thread.
	 */
	public void initializeGame() {
		// Reset the units of every country.
		for (int i = 0; i < countries.size(); i++) {
			Country3 country = (Country3) countries.get(i);
			country.clearUnits();
		}

		settings.refreshMapTimer();

		// The master world is created with -1; each seat world below gets its own seat number.
		world = new World(this, -1);
		world.setPlayers(settings.players);
		world.setCountries(countries);
		world.setCastles(continents);
		world.recalculate();

		playerAgents = new World[settings.players.size()];
		waitingForMoves = new boolean[playerAgents.length];
		aliveFlags = new boolean[playerAgents.length];
		surrendered = new boolean[playerAgents.length];
		replacedNames = new Hashtable();

		surrenderedTeam = null;
		// Every seat world shares the player list and continents but gets its own cloned
		// countries, and setupBot prepares it for the player in that seat.
		for (int i = 0; i < playerAgents.length; i++) {
			playerAgents[i] = new World(this, i);
			playerAgents[i].speedSetting = world.speedSetting;
			playerAgents[i].setPlayers(settings.players);
			playerAgents[i].setCountries(cloneCountries());
			playerAgents[i].setCastles(continents);
			playerAgents[i].setupBot(getPlayer(i));
			aliveFlags[i] = true;
			surrendered[i] = false;
		}

		reinforcements = new ArmyStats(this, getPlayerCount());
		statsHistory = new StatsHistory();
		turnStartTime = new Date().getTime();

		// Starting money is the saved value when the save supplied one, otherwise the seat's first
		// income; a bad saved value leaves 0 and negatives are raised to 0. The same amount is
		// written to the master and every seat world so they start in agreement.
		for (int i = 0; i < settings.players.size(); i++) {
			Player p = getPlayer(i);

			int money = 0;
			if (p.savedMoney == null) {
				money = reinforcements.getIncome(i);
			} else {
				try {
					money = Integer.parseInt(p.savedMoney);
				} catch (Exception e) {
					Debug.log("Error restoring saved money values: " + e);
				}
			}

			money = Math.max(money, 0);

			world.setMoney2(p, money);
			for (int j = 0; j < playerAgents.length; j++) {
				playerAgents[j].setMoney2(p, money);
			}
		}

		// Seats are chosen only now, after reinforcements exists, because the seat choice reads
		// armies and income.
		addHumanPlayers(); // choose human positions

		// send the map to the connected clients
		for (int j = 0; j < clients.size(); j++) {
			VoxNetClient client = (VoxNetClient) clients.get(j);
			client.sendSettings(settings);
			client.sendLabels(labels, settings.height);
			client.sendContinents(continents);
			client.sendCountries(countries);
		}

		for (int i = 0; i < clients.size(); i++) {
			VoxNetClient newbie = (VoxNetClient) clients.get(i);
			newbie.sendRoundTime(getRoundTimeMillis());
			// Send him the player info
			sendStateTo(newbie);
			// set his controlling number
			Player new_player = findPlayerByName(newbie.getName());
			if (new_player != null) {
				newbie.setControlling(new_player.count());
			}
		}

		// The line-up is shown only when at least one client is not a guest.
		if (clients.size() - countGuests() > 0) {
			// Show who is playing
			for (int i = 1; i < playerAgents.length; i++) {
				Player plr = getPlayer(i);
				broadcastLine(plr.getTitle() + " on team " + plr.getTeam() + " : " + plr.getAgentType() + (plr.controllerName != null ? " " + plr.controllerName : ""));
			}
		}

		boolean start = false;
		// Starts at once for a None-player game when the startNoneGames preference allows it, or
		// for a new game with a seated human; a saved game waits until admitClient seats its
		// player, and otherwise the round timer is zeroed and gameStarted stays false.
		if (("-- None --".equals(humanPlayerName) && Prefs.getBoolean("startNoneGames", true)) || (countHumanPlayers() > 0 && !loadedFromSave)) {
			start = true;
		} else {
			Debug.log("Server finished loading map with no clients. don't start the game yet", 1);
			sendNotice("There are no human players, so the game will not start yet");
			turnStartTime = 0;
			gameStarted = false;
		}

		roundOpen = true;

		for (int i = 1; i < playerAgents.length; i++) {
			waitingForMoves[i] = true; // All computers have to be waited for
		}

		// Bots start thinking before the loop thread starts, so the loop waits on roundOpen while
		// they work.
		if (start) {
			doTurnMoves();
			startGameLoop();
		}
		refreshPingTracker();
	}

	public int countHumanPlayers() {
		// returns the number of human players
		int players = 0;
		for (int i = 0; i < settings.players.size(); i++) {
			if (getPlayer(i).isHuman()) {
				players++;
			}
		}
		return players;
	}

	/**
	 * Gives every seat the commands its teammates have entered so far this round, excluding its
	 * own. The table is keyed by player name; clients controlling a player get the list of that
	 * player, and bot seat worlds get theirs through setTeamMoves.
	 */
	public void showTeamMoves2() {
		Hashtable moves = new Hashtable();

		for (int i = 0; i < settings.players.size(); i++) {
			Player p = (Player) settings.players.get(i);
			moves.put(p.getName(), new ArrayList());
		}

		for (int pNum = 0; pNum < settings.players.size(); pNum++) {
			Player p = getPlayer(pNum);
			Element t = p.getTeam();
			// collect the moves of all the other players on this team
			for (int j = 0; j < settings.players.size(); j++) {
				Player ally = getPlayer(j);
				if (pNum != j && ally.getTeam().equals(t)) {
					ArrayList list = (ArrayList) moves.get(p.getName());
					List commands = playerAgents[j].getCommands();
					for (int m = 0; m < commands.size(); m++) {
						list.add(commands.get(m));
					}
				}
			}
		}

		// send the team moves to each client in the game
		for (int j = 0; j < clients.size(); j++) {
			// Each send has its own try so one failing client or world does not stop the rest.
			try {
				VoxNetClient client = (VoxNetClient) clients.get(j);
				Player player = findPlayerByName(client.getName());
				if (player != null) {
					client.sendTeamMoves((ArrayList) moves.get(player.getName()));
				}
			} catch (Exception e) {
				Debug.log("****** Exception in showTeamMoves(), " + e);
			}
		}
		// and to each bot in the game
		for (int j = 0; j < playerAgents.length; j++) {
			try {
				// A seat world's owner index names the player it plays for, which selects the list
				// it receives.
				Player player = playerAgents[j].getPlayerAt(playerAgents[j].getOwnerIndex());
				if (!player.isHuman()) {
					ArrayList list = (ArrayList) moves.get(player.getName());
					playerAgents[j].setTeamMoves(list);
				}
			} catch (Exception e) {
				Debug.log("****** Exception in showTeamMoves(), " + e);
			}
		}
	}

	/**
	 * Steps must run in this order: each seat world finishes its moves, its turn commands are
	 * copied into one list in seat order and its turn is reset, then the merged list goes to all
	 * clients and all seat worlds, and finally the master world is reset and given the list that
	 * resolveRound executes.
	 */
	public void broadcastTurnMoves() {
		for (int i = 0; i < playerAgents.length; i++) {
			playerAgents[i].finishMoves();
		}
		List comList = new ArrayList();
		for (int i = 0; i < playerAgents.length; i++) {
			List commands = playerAgents[i].getTurnCommands();
			for (int j = 0; j < commands.size(); j++) {
				comList.add(commands.get(j));
			}
			playerAgents[i].resetTurn();
		}
		// broadcast the list
		System.out.println("");
		for (int i = 0; i < clients.size(); i++) {
			((VoxNetClient) clients.get(i)).sendRoundMoves(comList);
		}
		// All computers have to execute this list
		for (int i = 0; i < playerAgents.length; i++) {
			playerAgents[i].sendEndRoundMoves(comList);
		}
		world.resetTurn();
		world.addCommands(comList);
	}

	@Override
	public void setOptions(Country3 country, boolean nuke, boolean flag) {
		setOptionsFull(country, nuke, false, flag);
	}

	@Override
	public void setOptionsFull(Country3 country, boolean nuke, boolean cheat, boolean flag) {
		for (int i = 0; i < clients.size(); i++) {
			((VoxNetClient) clients.get(i)).sendCommand("updateCountry2: " + country.count() + " " + nuke + " " + flag + " " + country.getUnits().encode());
		}
		if (cheat) {
			broadcast(country.getUnits().getCommander().getOwner().getName() + " built a HQ in " + country.getName() + "!", true);
		} else if (nuke) {
			broadcast(country.getName() + " conquered by " + country.getOwner().getName() + "!", true);
		}
		if (flag) {
			broadcast(country.getOwner().getName() + " captured the flag!", true);
		}
	}

	/**
	 * Runs on the end-of-round thread after broadcastTurnMoves: marks idle humans, executes the
	 * round on the master world, refreshes the seat worlds and stats, then either ends the game or
	 * opens the next round.
	 */
	public void resolveRound() {
		Debug.log("SERVER endOfRound", 1);

		// A human is flagged when the previous round left aliveFlags false and the master world
		// holds no command for them this round, they have more than 14 armies and have not
		// surrendered. Example: no moves in round 5 and none in round 6 flags them in round 6.
		boolean[] replaceGrabby = new boolean[settings.players.size()];
		// Humans who have not moved for two rounds and still have armies get replaced by a bot
		for (int i = 0; i < settings.players.size(); i++) {
			replaceGrabby[i] = false;
			Player p = getPlayer(i);
			if (p.isHuman() && !aliveFlags[i] && !world.hasCommandFor(p)) {
				if (reinforcements.getArmies(i) > 14 && !surrendered[i]) {
					replaceGrabby[i] = true;
				}
			}
			// Updated before the round runs so the next round compares against this one.
			aliveFlags[i] = world.hasCommandFor(p);
		}

		// After the master world executes, cleans up and recalculates, its countries become the
		// shared list and every seat world gets fresh clones so bots plan on the post-round map.
		world.executeRound();
		world.cleanUp();
		world.recalculate();
		setCountries(world.getCountries());

		for (int i = 0; i < playerAgents.length; i++) {
			playerAgents[i].setCountries(cloneCountries());
		}
		// The stats object used during this round is recorded first; a new ArmyStats is then built
		// for the next round, and the leader check below reads the new one.
		statsHistory.addRound(getPlayerCount(), reinforcements);

		reinforcements = new ArmyStats(this, getPlayerCount());

		turnStartTime = new Date().getTime();

		// Check for the end of the game.
		Element aTeam = findWinningTeam();
		if (aTeam != null) {
			gameOver = true;
			Element winningTeam = aTeam;
			String winnerSong = "All your Vox are Belong to Us!";
			String winnerName;
			// When the seat leading in armies is on the winning team and is a bot, the quote is
			// that seat world's bot name; in every other case a random quote is used.
			if (getPlayer(reinforcements.getLeader()).getTeam().equals(winningTeam)) {
				if (getPlayer(reinforcements.getLeader()).isHuman()) {
					winnerName = WinQuotes.randomQuote();
				} else {
					winnerName = playerAgents[getPlayer(reinforcements.getLeader()).count()].getBotName();
				}
			} else {
				Debug.log("winning case 283745669");
				winnerName = WinQuotes.randomQuote();
			}

			// get a list of all the players on this team
			List formerTeam = new ArrayList();
			for (int i = 0; i < settings.players.size(); i++) {
				Player p = getPlayer(i);
				if (p.getTeam().equals(winningTeam)) {
					formerTeam.add(p);
				}
			}
			// Order this team by armies
			boolean change;
			do {
				change = false;
				for (int i = 0; i < formerTeam.size() - 1; i++) {
					int a = ((Player) formerTeam.get(i)).count();
					int b = ((Player) formerTeam.get(i + 1)).count();
					if (reinforcements.getArmies(a) < reinforcements.getArmies(b)) {
						formerTeam.add(i, formerTeam.remove(i + 1));
						change = true;
					}
				}
			} while (change);

			// Make a list of all the players on the winning team
			String winnerNames = "";
			boolean isFirst = true;
			for (int i = 0; i < formerTeam.size(); i++) {
				Player formerPlayer = (Player) formerTeam.get(i);
				if (!isFirst) {
					winnerNames += " " + Translator.translate("and") + " " + formerPlayer.getDisplayName();
				} else {
					winnerNames += " " + formerPlayer.getDisplayName();
				}
				isFirst = false;
			}

			String winnerNamesAndSong = "\"" + winnerName + "\"";

			// StatsHistory decodes the whole text, so the names are encoded as well as the quote.
			String winText = winnerNames + "```" + winningTeam.getName() + " " + winningTeam.getSymbol() + " " + Translator.translate("Wins") + "! ``` ```";
			// encode any special characters
			try {
				winnerNamesAndSong = URLEncoder.encode(winnerNamesAndSong, "UTF-8");
				winText = URLEncoder.encode(winText, "UTF-8");
			} catch (Exception e) {
				Debug.log("could not encode: " + winnerNamesAndSong);
				e.printStackTrace();
			}

			// use triple grave to mark a real new line
			winnerNamesAndSong = winnerNamesAndSong.replaceAll("\n", "```");

			// Layout is the winner names, then team name, symbol and the translated Wins, then the
			// quote, with ``` between lines, all URL-encoded.
			gameOverText = winText + winnerNamesAndSong + "";
			statsHistory.gameOverText = gameOverText;
			statsHistory.winningTeamName = winningTeam.getName();

			// The end time is stored before the broadcast so the duration text covers the whole
			// game.
			settings.markEndTime();
			broadcast("Game over after round " + world.speedSetting + ", lasted for " + settings.getDurationText() + "!", true);
			announceGameOver(gameOverText);

			// public internet network games send their results to the online rankings
			if (settings.networkGame && settings.internetPublic) {
				sendRankingsOnline();
				if (!isVeryLongTurnTimer()) {
					startAutoplay();
				}
			}

		} else {

			// Increment round numbers and pay players
			world.speedSetting++;
			for (int i = 0; i < playerAgents.length; i++) {
				playerAgents[i].speedSetting++;
			}

			applyIncome();

			world.resetTurn();

			// Send the new round time and state to the clients
			for (int i = 0; i < clients.size() && !closed; i++) {
				VoxNetClient client = (VoxNetClient) clients.get(i);
				client.sendRoundTime(getRoundTimeMillis());
				sendStateTo(client);
			}

			// Headless servers write an autosave every round; local games do not.
			if (LuxLauncher.headless) {
				autosave2();
			}

			// Bots are started for the new round before idle humans are swapped out; each swap
			// runs /setAI with a null client, which counts as admin, and stores the seat's name
			// under the human's key so they can reclaim only that seat.
			doTurnMoves();

			if (settings.networkGame) {
				for (int i = 0; i < replaceGrabby.length; i++) {
					if (replaceGrabby[i]) {
						Player p = getPlayer(i);
						broadcast(p.controllerName + " hasn't moved the last 2 turns, replacing with a bot", true);
						replacedNames.put(p.controllerKey, p.getName());
						handleChat("/setAI " + i + " Grabby", null);
					}
				}
			}

		}
	}

	/**
	 * Posts the finished game to the ranking service as a form body: version, key, map, host,
	 * times, timer, rounds, encoded stats history, the players as vplayer XML and all system chat
	 * lines joined as extraInfo.
	 */
	private void sendRankingsOnline() {
		// no rankings for games with less than two humans
		if ((countHumanPlayers() + replacedNames.size()) < 2) {
			System.out.println("Less then 2 human players, don't send results to the online DB");
			return;
		}

		StringBuffer info = new StringBuffer();
		info.append("version=");
		info.append(1.91F);
		info.append("&networkKey=");
		info.append(networkKey);
		try {
			info.append("&map=");
			info.append(URLEncoder.encode(mapName, "UTF-8"));
			info.append("&hostName=");
			info.append(URLEncoder.encode(getHostName(), "UTF-8"));
			info.append("&startTime=");
			info.append(settings.startTime);
			info.append("&endTime=");
			info.append(settings.endTime);
			info.append("&timer=");
			info.append((settings.useTurnTimer ? settings.turnSeconds : 0));
			info.append("&rounds=");
			info.append(world.speedSetting);
			info.append("&statsHistory=");
			info.append(URLEncoder.encode(statsHistory.encode(), "UTF-8"));
			info.append("&playerList=");
			// The static Player flag is switched on only around this call so the player list is
			// written in its vplayer form.
			Player.vplayerOutput = true;
			info.append(URLEncoder.encode(Joiner.toXml(settings.players, "vplayer"), "UTF-8"));
			Player.vplayerOutput = false;

			info.append("&extraInfo=");
			for (int i = 0; i < chatLog.size(); i++) {
				ChatMessage chat = (ChatMessage) chatLog.get(i);
				if (chat.sender == null) {
					// it's a system message
					info.append(URLEncoder.encode(chat.text, "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			sendNotice("Error: UnsupportedEncodingException.");
		}

		final String url = "https://acmegames.example/vox/addranking1.php";
		final String message = info.toString();

		// Try several times to send the info (could be a momentary Internet problem)
		for (int retry = 0; retry < 5; retry++) {
			try {

				String response = AppInfoLog.post(url, message, "UTF-8");
				response = Joiner.getTag("message", response);
				if (response == null || "".equals(response.trim())) {
					if (retry < 4) {
						// don't say it on the last try
						sendNotice("Error sending rankings (empty response). Vox will try again in 10 seconds.");
						Thread.sleep(10 * 1000);
					}
				} else {
					// Broadcast the response lines
					StringTokenizer tagName = new StringTokenizer(response, "~");
					while (tagName.hasMoreTokens()) {
						String line = tagName.nextToken();
						broadcast(line, true);
						System.out.println(line);
					}
					return;
				}

			} catch (Throwable t) {
				if (retry < 4) {
					// don't say it on the last try
					try {
						sendNotice("Error sending rankings (" + t + "). Vox will try again in 10 seconds.");
						Thread.sleep(10 * 1000);
					} catch (Throwable t2) {
					}
				}
				System.out.println("Vox -> Error adding internet record info: ");
				t.printStackTrace();
			}
		}
		broadcast(Translator.translate("errorSendingRankings"), true);
	}

	/**
	 * Opens a new round: every seat from 1 on is owed moves again and a background thread starts
	 * planning in the world of every seat no human controls. Round 1 creates a notification
	 * session; later rounds mark each seated client ready.
	 */
	private void doTurnMoves() {
		Debug.log("doTurnMoves round " + world.speedSetting);
		roundOpen = true;

		for (int i = 1; i < playerAgents.length; i++) {
			waitingForMoves[i] = true; // All computers have to be waited for again
		}
		// let the bots think in their own thread
		new Thread("BotMoves") {
			@Override
			public void run() {
				// The null check stops the thread if shutdown has cleared the seat worlds while it
				// runs.
				for (int i = 1; playerAgents != null && i < playerAgents.length; i++) {
					if (!isPlayerActive(i)) {
						final World aiWorld = playerAgents[i];
						Debug.log("Player " + i + "-" + getPlayer(i).getName() + " starting to think...");
						aiWorld.getRandom();
					}
				}
			}
		}.start();
		if (world.speedSetting == 1) {
			createSteamSession();
		} else {
			for (int i = 0; i < clients.size(); i++) {
				VoxNetClient client = (VoxNetClient) clients.get(i);
				if (findPlayerByName(client.getName()) != null) {
					updateSteamSession(client.getKey(), "ready");
				}
			}
		}
	}

	/**
	 * The full-house lists are emptied because that gathering belonged to the finished game; each
	 * client gets the zero round time that getRoundTimeMillis returns once gameOver is set, and
	 * the stats history, and seated clients are marked done.
	 */
	private void announceGameOver(String text) {
		fullHouseNames.clear();
		fullHouseIds.clear();
		for (int j = 0; j < clients.size(); j++) {
			VoxNetClient client = (VoxNetClient) clients.get(j);
			client.sendRoundTime(getRoundTimeMillis());
			// send the game score history now
			client.sendStatsHistory(statsHistory);

			if (findPlayerByName(client.getName()) != null) {
				updateSteamSession(client.getKey(), "done");
			}
		}
		refreshPingTracker();
	}

	/**
	 * Counts down 60 one-second sleeps with a notice every 10 seconds (60, 50, ... 10 seconds
	 * left) and skips the wait in test mode; it restarts only if the game is still over, meaning
	 * nobody used /start in the meantime.
	 */
	public void startAutoplay() {
		// start a thread to automatically restart in 60 seconds
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (!Env.testMode) {
					for (int i = 0; i < 60; i++) {
						if (i % 10 == 0) {
							sendNotice("tra: 3 :Autoplaygamewillstart: " + (60 - i) + " :seconds: - " + (clients.size() - countGuests()) + "/" + clients.size() + " :players:");
						}
						try {
							Thread.sleep(1 * 1000);
						} catch (Exception e) {
							Debug.log("autoplay exception 83746");
						}
					}
				}

				if (gameOver) {
					// nobody has restarted it manually
					restartGame();
				}
			}
		};
		new Thread(task, "Headless-Autoplay-runner").start();
	}

	/**
	 * Returns copies made by Country3.clone, one per country in id order, for a seat world to own.
	 */
	public List cloneCountries() {
		List newCountries = new ArrayList();
		for (int i = 0; i < countries.size(); i++) {
			newCountries.add(((Country3) countries.get(i)).clone());
		}
		return newCountries;
	}

	/**
	 * New money is the master world's current amount plus this round's income, written to the
	 * master and every seat world so all agree. Example: 12 held and income 5 gives 17. A negative
	 * result only dumps a stack trace to the log.
	 */
	public void applyIncome() {
		for (int i = 0; i < settings.players.size(); i++) {
			Player p = getPlayer(i);
			int money = world.getMoney(p);
			world.setMoney2(p, money + reinforcements.getIncome(i));
			for (int j = 0; j < playerAgents.length; j++) {
				playerAgents[j].setMoney2(p, money + reinforcements.getIncome(i));
			}
			if (world.getMoney(p) < 0) {
				Thread.dumpStack();
			}
		}
	}

	// ------------------ other methods -----------------

	@Override
	public void notifyChange(Object speaker) {
	}

	@Override
	public Player getPlayer(int num) {
		for (int i = 0; i < settings.players.size(); i++) {
			if (((Player) settings.players.get(i)).count() == num) {
				return (Player) settings.players.get(i);
			}
		}
		return null;
	}

	// Send a command to all network clients
	private void broadcastToClients(String command) {
		for (int i = 0; i < clients.size(); i++) {
			((VoxNetClient) clients.get(i)).sendCommand(command);
		}
	}

	@Override
	public void moveUnit(int fromNum, int toNum) {
		// Clients receive explode with the two country numbers.
		broadcastToClients("explode: " + fromNum + " " + toNum);
	}

	@Override
	public void setUnitState(int fromNum, int toNum, boolean on) {
		Debug.log("control superclass explode nuke");
	}

	@Override
	public void applyOrders(int ___count, Combatant results, List lines) {
		broadcastToClients("battleDisplayD: " + ___count + " " + results.encode());
		broadcastToClients("battleDisplayA: " + ___count + " " + Joiner.toXml(lines, "attackers"));
	}

	@Override
	public void removePlayer(int playerId) {
		broadcastToClients("pulseA: " + playerId);
	}

	@Override
	public void selectPlayer(int playerId) {
		broadcastToClients("pulseD: " + playerId);
	}

	// from headless console
	public void handleConsoleInput(String input) {
		handleChat(input, null);
	}

	// clientObj is null for input from the server itself
	public void handleChat(String message, VoxNetClient clientObj) {

		try {

			if (!message.startsWith("/")) {
				// a regular chat line
				chatLog.add(new ChatMessage(message, (clientObj == null ? null : clientObj.getName())));
				String msg = message;
				if (clientObj != null) {
					msg = clientObj.getName() + ": " + msg;
				}
				sendToClients(msg);
				// hint at the slash for command words
				if ("play".equals(message) || "help".equals(message)) {
					sendMessageTo(clientObj, "Enter a slash before a word for command words like " + message + ". Try: /" + message);
				}
				return;
			}

			// Headless servers echo commands to stdout, except team chat.
			if (LuxLauncher.headless && !message.startsWith("/t ")) {
				System.out.println(clientObj != null ? clientObj.getName() + ": " + message : message);
			}

			if (message.startsWith("/forceend") && isAdmin(clientObj)) {
				// Zeroing the start time makes the expiry logic treat the round as over; it only
				// closes if a timer is on, the game has started, is not over and the round is
				// open.
				turnStartTime = 0;
				onRoundTimeExpired();
			} else if (message.startsWith("/autosave") && isAdmin(clientObj)) {
				autosave2();
			} else if (message.equals("/start")) {
				// Refused for a non-admin in a network game that is still running when seated
				// humans are at least as many as registered clients; the host's own client in a
				// windowed server is exempt. Example: three registered clients and three seated
				// humans in a running game means no restart.
				if (settings.networkGame && !isAdmin(clientObj) && countHumanPlayers() >= countRegisteredUsers() && !gameOver && !(!LuxLauncher.headless && clientObj.getName().equals(getHostName()))) {
					sendMessageTo(clientObj, "Restart is not allowed at this time");
					return;
				}
				if (!fullHouseIds.isEmpty() && !isAdmin(clientObj)) {
					sendMessageTo(clientObj, "You cannot restart a Full House game.");
					return;
				}
				// After a game ends a restart waits one full turn length; the message shows
				// turnSeconds*1000 minus the milliseconds since the end.
				if (gameOver && !settings.isRestartAllowed()) {
					sendMessageTo(clientObj, "Lux Alliance waits 1 turn time before starting a new game, so everyone has a chance to see the game-over graph (" + StringUtil.formatDuration((settings.turnSeconds * 1000) - settings.getMillisSinceEnd()) + " left)");
					return;
				}
				restartGame();
			} else if (message.startsWith("/settime")) {
				// Only allows admin to change the time for the next game
				if (isAdmin(clientObj)) {
					// Reads the number after the first space; values other than 0 are raised to at
					// least 15, so /settime 5 stores 15, while 0 turns the timer off. It is saved
					// to preferences and applied by restartGame through settingsChanged.
					int seconds = Integer.parseInt(message.substring(message.indexOf(" ") + 1));
					if (seconds != 0) { // zero disables the timer
						seconds = Math.max(seconds, 15);
					}
					Prefs.putInt("turnTimerSeconds", seconds);
					Prefs.putBoolean("turnTimer", (seconds != 0));
					LuxLauncher.turnTimeSeconds = seconds;
					settingsChanged = true;
					sendNotice("The turn time for the next game has been set to " + seconds + " seconds");
				}
			} else if (message.startsWith("/map")) {
				// "/map" alone is only four characters; the name starts after "/map " and is
				// compared case-insensitively with the plugin file names, and a match only changes
				// the map of the next game.
				if (message.length() < 5) {
					sendMessageTo(clientObj, "tra: 3 Enter the name of a map to change to. Example: /map Hex Lords");
					return;
				}
				if (isVeryLongTurnTimer() && !isAdmin(clientObj)) {
					sendMessageTo(clientObj, "tra: 3 You cannot change the map in long-timer hosts");
					return;
				}
				String enteredName = message.substring(5).toLowerCase();

				Vector files = PluginManager2.getInstance().listPluginFiles();
				for (int i = 0; i < files.size(); i++) {
					String fileName = (String) files.get(i);
					if (fileName.toLowerCase().equals(enteredName)) {
						sendNotice("tra: 3 The map for the next game has been set to " + fileName);
						mapName = fileName;
						LuxLauncher.selectedMap = fileName;
						Prefs.putString("mapSelector", fileName);
						return;
					}
				}

				sendNotice("tra: 3 :Error:: No map found named '" + message.substring(5) + "'");
				return;
			} else if (message.equals("/u") || message.equals("/users")) {
				printUserList(clientObj);
			} else if (message.equals("/g") || message.equals("/guest")) {
				// A client whose isHuman() is true is kept a guest and told to register; any other
				// client toggles its guest flag, which decides whether it is seated.
				if (clientObj.isHuman()) {
					// this client cannot toggle, it stays a guest
					clientObj.guest = true;
					clientObj.sendMessage("You have guest-only status in this room and cannot play. You need to ``vox/buy/?source=guestin`Register Lux Alliance` to play long-term games online");
				} else {
					// toggle state
					clientObj.guest = !clientObj.isGuest();
					if (clientObj.guest) {
						sendNotice(clientObj.getName() + " has guested out");
					} else {
						sendNotice(clientObj.getName() + " is available to play");
					}
				}
			} else if (message.equals("/go")) {
				// guest out, ignore the command if already there
				if (!clientObj.guest) {
					clientObj.guest = true;
					sendNotice(clientObj.getName() + " has guested out");
				}
			} else if (message.equals("/gi")) {
				// guest in, ignore the command if already there
				if (clientObj.isHuman()) {
					// this client cannot toggle, it stays a guest
					clientObj.guest = true;
					clientObj.sendMessage("You have guest-only status in this room and cannot play. You need to ``vox/buy/?source=guestin`Register Lux Alliance` to play long-term games online");
				} else {
					if (clientObj.guest) {
						clientObj.guest = false;
						sendNotice(clientObj.getName() + " is available to play");
					}
				}
			} else if (message.equals("/quit")) {
				// Only the console or an admin may stop the server; everyone else gets a refusal.
				if (clientObj != null && !isAdmin(clientObj)) {
					clientObj.sendMessage("No Thanks");
					return;
				}
				shutdown();
				return;
			} else if (message.startsWith("/debug")) {
				// Needs a summary after the word; the alert carries the sender, the message, the
				// captured console log and a dump of preferences.
				if ("".equals(message.substring(6).trim())) {
					// Missing description
					sendMessageTo(clientObj, "Please enter a single line summary with your report. i.e: /debug the player info table is broken");
					return;
				}
				String report = "Vox " + clientObj.getName() + " DEBUG: " + message + "\n" + ((ConsoleCapture) System.out).getLog() + "\n\n" + Prefs.dump() + "\n\n";
				com.sellaza.ui.AppConfig.sendAlert(report);
				sendMessageTo(clientObj, "Your debugging info has been sent to Acme Games. Email any extra details to support@acmegames.example");
			} else if (message.startsWith("/report")) {
				if ("".equals(message.substring(7).trim())) {
					// Missing description
					sendMessageTo(clientObj, "Please enter a single line summary with your report. i.e: /report BadApple is being abusive");
					return;
				}
				String report = "Vox " + clientObj.getName() + " report: " + message + "\n";
			} else if (message.trim().equals("/t")) {
				sendMessageTo(clientObj, "You must enter a message for team-chat. i.e.: /t protect my castle!");
			} else if (message.startsWith("/t ")) {
				chatLog.add(new ChatMessage(message, (clientObj == null ? null : clientObj.getName())));
				Element t = (clientObj == null) ? null : getTeamOf(clientObj);
				String msg = message.substring(message.indexOf(" ") + 1);
				if (clientObj != null) {
					msg = clientObj.getName() + ": " + msg;
				}
				for (int i = 0; clients != null && i < clients.size(); i++) {
					VoxNetClient c = (VoxNetClient) clients.get(i);
					Element team = getTeamOf(c);
					if ((t == null && team == null) || (t != null && t.equals(team))) {
						c.sendTeamChat(msg, null);
					}
				}
				for (int i = 1; i < settings.players.size(); i++) {
					// every bot on the same team
					if (getPlayer(i).getTeam().equals(t) && getPlayer(i).controllerName == null) {
						playerAgents[i].sendChat("/t " + msg);
					}
				}
			} else if (message.startsWith("/fhenable") && isAdmin(clientObj)) {
				LuxLauncher.fhEnabled = true;
				sendMessageTo(clientObj, "Full-House mode enabled. Game will wait for all human players to start.");
			} else if (message.startsWith("/fhdisable") && isAdmin(clientObj)) {
				LuxLauncher.fhEnabled = false;
				sendMessageTo(clientObj, "Full-House mode disabled. Game can start with any amount of human players.");
			} else if (message.startsWith("/play")) {
				if (clientObj.isHuman()) {
					clientObj.sendMessage("You have guest-only status in this room and cannot play. You need to ``vox/buy/?source=guestin`Register Lux Alliance` to play long-term games online");
					return;
				}
				// While a full-house game is gathering, bare /play means /play fh and every other
				// form of /play is refused.
				if (LuxLauncher.fhEnabled && clientObj != null && !gameStarted) {
					// In full house mode /play means /play fh
					if (message.trim().equals("/play")) {
						message = "/play fh";
					}
					if (!message.equals("/play fh")) {
						sendMessageTo(clientObj, "In this room you can mark for play with the /play command only. You will be auto-assigned to a position if we have a Full House.");
						return;
					}
				}

				// Refused when humans are already seated, a game is running or the name is already
				// listed. free is seats minus the sea minus the listed players; example: 5 seats
				// and 3 listed gives 1.
				if (message.equals("/play fh")) {

					if (clientObj.isHuman()) {
						clientObj.sendMessage("You have not registered yet and cannot play a full house game. You need to ``vox/buy/?source=guestin`Register Lux Alliance` to play full house games online");
						return;
					}

					if (countHumanPlayers() != 0) {
						sendMessageTo(clientObj, "Someone else already started a non-FH play.");
						return;

					}

					if (gameStarted) {
						sendMessageTo(clientObj, "There is already a game in progress.");
						return;
					}

					for (int i = 0; i < fullHouseNames.size(); i++) {

						if (clientObj.getName().equals((String) fullHouseNames.get(i))) {
							sendMessageTo(clientObj, "You were already registered as full house player.");
							return;
						}
					}

					fullHouseNames.add(clientObj.getName());
					fullHouseIds.add(clientObj.getKey());
					registerSteamUser(clientObj.getKey());

					int free = settings.players.size() - 1 - fullHouseNames.size();
					// When the last seat fills, each listed player in order gets a seat from
					// chooseHumanSeat; the first one seated starts the bots and the round loop.
					if (free == 0) {
						// last player joined, seat everybody

						sendMessageTo(clientObj, "You were the last required player, game starting...");
						for (int j = 0; j < fullHouseNames.size(); j++) {
							int winnerI = chooseHumanSeat();

							for (int i = 0; i < settings.players.size(); i++) {
								Player p = (Player) settings.players.get(i);
								if (p.count() == winnerI) {

									p.setAgent("Human");
									p.setControllerName((String) fullHouseNames.get(j));
									p.setControllerKey((String) fullHouseIds.get(j));

									waitingForMoves[winnerI] = true;
									broadcast((String) fullHouseNames.get(j) + " now controls player " + getPlayer(winnerI).getName() + " on team " + getPlayer(winnerI).getTeam(), true);

									// if it is the first human player, order all the bot moves and start the game loop
									if (countHumanPlayers() == 1 && !gameStarted) {
										turnStartTime = new Date().getTime();
										doTurnMoves();
										startGameLoop();
									}
								}

								// Runs for every player, but the seat check limits the updates to
								// the client whose key matches the listed player who was just
								// seated.
								for (int k = 0; k < clients.size(); k++) {
									VoxNetClient client2 = (VoxNetClient) clients.get(k);
									if (p.count() == winnerI && client2.getKey().equals((String) fullHouseIds.get(j))) {
										client2.setControlling(winnerI);
										client2.sendCommand("setControlling: " + winnerI + " " + (String) fullHouseNames.get(j));
										client2.sendCommand("addGameStartedCount: ");
										// As in admitClient and transferBot, the client gets the
										// current round number minus one.
										client2.setExpectedRound(world.speedSetting - 1);
										client2.sendRoundTime(getRoundTimeMillis());

									}
								}
							}
						}

						fullHouseNames.clear();
						fullHouseIds.clear();
						refreshPingTracker();
					} else {
						sendMessageTo(clientObj, "You have been stored as a full house player. Game will start when all players are human  - " + free + " seats left");
						refreshPingTracker();
						return;
					}
				} else {

					VoxNetClient client1 = clientObj;
					Player existingPlayer = findPlayerByName(client1.getName());
					if (existingPlayer != null) {
						client1.sendMessage("You already control player " + existingPlayer.getTitle());
						return;
					}

					// One seat is always kept for the sea
					if (countHumanPlayers() == settings.players.size() - 1) {
						client1.sendMessage("This game is full of human players. Try another room, hosts listed in green have open player positions");
						return;
					}

					// Anything after "/play " names the seat wanted; without it a seat is chosen
					// automatically.
					String requestedPlayerInfo = (message.length() > 6 ? message.substring(6) : null);

					// A client whose seat was given to a bot can only take back that seat
					Object oldPlayerName = replacedNames.get(client1.getKey());
					if (oldPlayerName != null) {
						if ((requestedPlayerInfo == null) || requestedPlayerInfo.equals(oldPlayerName)) {
							if (!transferBot(client1, oldPlayerName.toString())) {
								client1.sendMessage("Could not transfer player " + requestedPlayerInfo);
							}
							return;
						}
						client1.sendMessage("You used to control " + oldPlayerName + ". You cannot take control of a different player");
						return;
					}

					if (!transferBot(client1, requestedPlayerInfo)) {
						client1.sendMessage("Could not transfer player " + requestedPlayerInfo);
					}

					// Only reached on a fresh seat request, not when an old seat is reclaimed.
					registerSteamUser(client1.getKey());
				}
			} else if (message.equals("/me")) {
				sendMessageTo(clientObj, "Please enter an action. i.e.: /me laughs");
			} else if (message.startsWith("/me ")) {
				// Emotes are logged raw, sent to clients as EMOTE with the sender's name in front,
				// and passed to bots with the /me prefix.
				chatLog.add(new ChatMessage(message, (clientObj == null ? null : clientObj.getName())));
				String msg = message.substring(message.indexOf(" ") + 1);
				if (clientObj != null) {
					msg = clientObj.getName() + " " + msg;
				}
				for (int i = 0; clients != null && i < clients.size(); i++) {
					((VoxNetClient) clients.get(i)).sendCommand("EMOTE: " + msg);
				}
				sendToBots("/me " + msg);

			} else if (message.startsWith("/getMostValuableEnemyBorder")) {
				// AI testing
				int index = Integer.parseInt(message.substring(message.indexOf(" ") + 1));
				Country3 fromCountry = world.getCountriesArray()[index];
				Country3 value = PathFinder.findBestTarget(fromCountry, 2, world);
				sendMessageTo(clientObj, "getMostValuableEnemyBorder(" + fromCountry + ", range 2) = " + value);
			} else if (message.startsWith("/saveGame")) {
				// The requester gets the encoded stats history as a saveGame command.
				clientObj.sendCommand("saveGame: " + statsHistory.encode());

			} else if (message.trim().equals("/desc")) {
				sendMessageTo(clientObj, welcomeMessage + " - ``wiki/?Vox%20Chat%20Commands`" + Translator.translate("chatCommands") + "`");
			} else if (message.trim().startsWith("/fhadd ") && isAdmin(clientObj)) {
				// The key is the text between the first and second space and the name is the rest.
				// Example: "/fhadd k1 Ann Lee" stores key k1 and name Ann Lee.
				int index = message.indexOf(" ") + 1;
				String userKey = message.substring(index, message.indexOf(" ", index + 1));
				String userName = message.substring(message.indexOf(" ", index + 1) + 1);

				fullHouseNames.add(userName);
				fullHouseIds.add(userKey);
				registerSteamUser(userKey);

				int free = settings.players.size() - 1 - fullHouseNames.size();

				sendMessageTo(clientObj, userName + "has been stored as full house player. " + free + " seats left for this game.");
				refreshPingTracker();

			} else if (message.trim().startsWith("/fhdel ") && isAdmin(clientObj)) {
				int index = message.indexOf(" ") + 1;
				String userKey = message.substring(index, message.indexOf(" ", index + 1));
				String userName = message.substring(message.indexOf(" ", index + 1) + 1);

				// Entries are removed by value from each list separately.
				fullHouseNames.remove(userName);
				fullHouseIds.remove(userKey);
				int free = settings.players.size() - 1 - fullHouseNames.size();

				sendMessageTo(clientObj, userName + " has been removed from full house player list. " + free + " seats left for this game.");
				refreshPingTracker();

			} else if (message.trim().equals("/fhleave")) {
				if (!LuxLauncher.fhEnabled) {
					return;
				}
				// Removes the same index from both lists so they stay parallel; an empty list is
				// announced as a return to standard mode.
				for (int i = 0; i < fullHouseNames.size(); i++) {
					if (clientObj.getName().equals((String) fullHouseNames.get(i))) {
						fullHouseNames.remove(i);
						fullHouseIds.remove(i);

						sendMessageTo(clientObj, "You have been removed from the full house list.");
						if (fullHouseNames.size() == 0) {
							broadcast("room settings changed back to standard mode", true);
						}
						refreshPingTracker();
						return;
					}
				}
			} else if (message.trim().equals("/surrender")) {
				handleSurrender(clientObj);
			} else if (message.trim().equalsIgnoreCase("/pingtracker") || message.trim().equalsIgnoreCase("/ping")) {
				refreshPingTracker();

			} else if (message.trim().equalsIgnoreCase("/pingfix")) {
				// A new tracker is only made for public games, which are the only ones that create
				// one in listenForClients.
				if (settings.internetPublic) {
					pingTracker.stop();
					pingTracker = new VoxTracker(this);
				}

			} else if (message.trim().equalsIgnoreCase("/version")) {
				sendMessageTo(clientObj, "Lux Alliance server version 1.91");
			} else if (message.startsWith("/desc ")) {
				// Only allow an admin to change it
				if (isAdmin(clientObj)) {
					welcomeMessage = message.substring(message.indexOf(" ") + 1);
					sendNotice(welcomeMessage);
					refreshPingTracker();
				}
			} else if (message.startsWith("/boot ")) {
				if (isAdmin(clientObj)) {
					// Names match case-insensitively; only an admin, which includes the console,
					// may boot.
					VoxNetClient kict = findClientByName(message.substring(message.indexOf(" ") + 1));
					if (kict == null) {
						sendMessageTo(clientObj, "No client found with that name");
					} else {
						kict.kick();
					}
				} else {
					clientObj.sendMessage("Not allowed to boot");
				}
			} else if (message.startsWith("/setAI")) {

				if (clientObj != null && clientObj.isHuman()) {
					clientObj.sendMessage("You have guest-only status in this room and cannot play. You need to ``vox/buy/?source=guestin`Register Lux Alliance` to play long-term games online");
					return;
				}

				if (settings.internetPublic && !isAdmin(clientObj)) {
					sendMessageTo(clientObj, "AI changes are not allowed in public multi-player games. Type /play in the chat to join the game");
					return;
				}

				// "/setAI 3 Grabby": the seat is the text between the first and second space and
				// the agent is the rest; resolveRound uses this same form with a null client.
				int index = message.indexOf(" ") + 1;
				switchAI(Integer.parseInt(message.substring(index, message.indexOf(" ", index + 1))), message.substring(message.indexOf(" ", index + 1) + 1), clientObj);
			} else if (message.startsWith("/waiting") || message.equals("/w")) {

				String waitingStr = getWaitingFor();
				sendMessageTo(clientObj, "Game is waiting for: " + waitingStr);

			} else {
				// Unknown command
				sendMessageTo(clientObj, "Unknown command: " + message);
			}
		} catch (Throwable t) {
			Debug.log("Exception in dealWithChat(" + message + ", " + clientObj);
			t.printStackTrace();
		}
	}

	/**
	 * A null client means the console, so the text goes to stdout.
	 */
	public void sendMessageTo(VoxNetClient clientObj, String text) {
		if (clientObj == null) {
			System.out.println(text);
		} else {
			clientObj.sendMessage(text);
		}
	}

	public String getClientNames() {
		String names = "";
		for (int i = 0; i < clients.size(); i++) {
			VoxNetClient client = (VoxNetClient) clients.get(i);
			names += client.getName() + ", ";
		}
		// Drops the trailing separator, so two clients give "Ann, Bob".
		if (names.length() > 2) {
			names = names.substring(0, names.length() - 2);
		}
		return names;
	}

	public boolean isShortTurnTimer() {
		// Exactly one hour is neither short nor long; short timers skip all session notifications.
		return (settings.useTurnTimer && settings.turnSeconds < 60 * 60); // less then 1 hour
	}

	boolean isLongTurnTimer() {
		return (settings.useTurnTimer && settings.turnSeconds > 60 * 60); // more then 1 hour
	}

	boolean isVeryLongTurnTimer() {
		return (settings.useTurnTimer && settings.turnSeconds > (60 * 60 * 8)); // more then 8 hours
	}

	/**
	 * Checks in order: a full house still gathering, a finished game (time left before a restart
	 * or someone to restart it), then the display names of seats still owed moves with more than
	 * 14 armies and not surrendered.
	 */
	public String getWaitingFor() {

		if (fullHouseNames.size() != 0 && world.speedSetting == 1 && !gameStarted) {
			return "full House";
		}

		if (gameOver) {
			if ((settings.turnSeconds * 1000) - settings.getMillisSinceEnd() > (0)) {
				return (StringUtil.formatDuration((settings.turnSeconds * 1000) - settings.getMillisSinceEnd()) + " before a restart is allowed");

			} else {
				return "someone to restart it";
			}
		}

		String text = "";
		for (int i = 0; i < waitingForMoves.length; i++) {
			if (waitingForMoves[i] && reinforcements.getArmies(i) > 14 && !surrendered[i]) {
				text += getPlayer(i).getDisplayName() + ", ";
			}
		}

		if (text.equals("") && isGameOver()) {
			if ((settings.turnSeconds * 1000) - settings.getMillisSinceEnd() > (0)) {
				text = (StringUtil.formatDuration((settings.turnSeconds * 1000) - settings.getMillisSinceEnd()) + " before a restart is allowed");

			} else {
				text = "someone to restart it";
			}
		}

		// In a public timed first round with fewer active humans than playable seats, the line
		// ends with a request for more humans; the names keep their trailing separator, e.g. "Ann,
		// more human players".
		if (world.speedSetting == 1 && settings.internetPublic && settings.useTurnTimer && countActiveHumans() < getPlayerCount() - 1) {
			return text + "more human players" + (countActiveHumans() == 0 ? "" : ", or first round timer to run out");
		}

		if (text.length() > 2) {
			text = text.substring(0, text.length() - 2);
		}
		return text;
	}

	// Like "0, 2, 3, "
	public String getActivePlayerIds() {
		String text = "";
		for (int i = 0; i < waitingForMoves.length; i++) {
			if (waitingForMoves[i] && reinforcements.getArmies(i) > 14 && !surrendered[i]) {
				text += i + ", ";
			}
		}
		return text;
	}

	// ********************** private utility methods *************************

	// null means input from the server itself
	private boolean isAdmin(VoxNetClient clientObj) {
		if (clientObj == null) {
			return true;
		}
		if (clientObj.isModerator()) {
			return true;
		}
		if (clientObj.isServerOwner()) {
			return true;
		}

		return false;
	}

	/**
	 * Bot clients carry the key BOTKEY and are matched by a name ending with a player's title;
	 * anyone else by controller or former controller name, and spectators get null.
	 */
	private Element getTeamOf(VoxNetClient client) {
		// Bots are matched by the end of their name
		if ("BOTKEY".equals(client.getKey())) {
			for (int i = 0; i < settings.players.size(); i++) {
				Player putativeMate = getPlayer(i);
				if (client.getName().endsWith(putativeMate.getTitle())) {
					return putativeMate.getTeam();
				}
			}
		}
		return findTeamByName(client.getName());
	}

	private Element findTeamByName(String name) {
		for (int i = 0; i < settings.players.size(); i++) {
			Player p = getPlayer(i);
			// Matching former controllers too lets someone whose seat became a bot keep their team
			// for chat.
			if ((p.controllerName != null && p.controllerName.equalsIgnoreCase(name)) || (p.formerControllerName != null && p.formerControllerName.equalsIgnoreCase(name))) {
				return p.getTeam();
			}
		}
		return null;
	}

	private VoxNetClient findClientByName(String name) {
		for (int i = 0; i < clients.size(); i++) {
			VoxNetClient client = (VoxNetClient) clients.get(i);
			if (client.getName().equalsIgnoreCase(name)) {
				return client;
			}
		}
		return null;
	}

	/**
	 * Matches the controller name without case; the saved-game placeholder name matches the first
	 * human seat instead.
	 */
	private Player findPlayerByName(String name) {
		for (int i = 0; i < settings.players.size(); i++) {
			Player player = getPlayer(i);
			if (player.controllerName != null && player.controllerName.equalsIgnoreCase(name)) {
				return player;
			} else if ("<saved game player>".equals(name) && player.isHuman()) {
				return player;
			}
		}
		return null;
	}

	/**
	 * The console gets every client with its info. A remote client sees the full-house list only
	 * while a gathering is partway: free neither 0 nor every playable seat. Example: 5 seats with
	 * 1 listed gives 3 free seats shown.
	 */
	private void printUserList(VoxNetClient clientObj) {

		if (clientObj == null) {
			System.out.println("  " + Translator.translate("UserList") + " - " + (clients.size() - countGuests()) + "/" + clients.size() + " " + Translator.translate("players") + ":");
			for (int i = 0; i < clients.size(); i++) {
				VoxNetClient client = (VoxNetClient) clients.get(i);
				System.out.println("    " + client.getName() + " " + (client.isGuest() ? "(" + Translator.translate("guestonly") + ")" : "") + " - " + client.getInfo());
			}
			return;
		}

		int free = settings.players.size() - 1 - fullHouseNames.size();
		if (free != 0 && free != settings.players.size() - 1 && clientObj != null) {
			// a full house is being gathered
			boolean yesIMalreadyregistered = false;
			for (int i = 0; i < fullHouseNames.size(); i++) {
				if (clientObj.getKey().equals((String) fullHouseIds.get(i))) {
					yesIMalreadyregistered = true;
				}
			}
			sendMessageTo(clientObj, "  Already registered for a full house game are:");
			for (int i = 0; i < fullHouseNames.size(); i++) {
				sendMessageTo(clientObj, "    " + (String) fullHouseNames.get(i));
			}
			if (yesIMalreadyregistered) {
				sendMessageTo(clientObj, "We have " + free + " free seats left for a full house - remove yourself with /fhleave");
			} else {
				sendMessageTo(clientObj, "We have " + free + " free seats left for a full house - join the game with /play");
			}
		}

		sendMessageTo(clientObj, "  " + Translator.translate("UserList") + " - " + (clients.size() - countGuests()) + "/" + clients.size() + " " + Translator.translate("players") + ":");
		for (int i = 0; i < clients.size(); i++) {
			VoxNetClient client = (VoxNetClient) clients.get(i);
			sendMessageTo(clientObj, "    " + client.getName() + " " + (client.isGuest() ? "(" + Translator.translate("guestonly") + ")" : ""));
		}
	}

	protected void sendNotice(String text) {
		broadcast(text, false);
	}

	/**
	 * Lines are wrapped in star markers; with addLog they also enter the chat log as system
	 * messages, which are replayed to new clients and sent with rankings.
	 */
	protected void broadcast(String message, boolean addLog) {
		sendToClients("\u2731 " + message + " \u2731");
		Debug.log(message, 1);
		if (addLog) {
			addSystemMessage(message);
		}
	}

	private void broadcastLine(String line) {
		sendToClients(line);
	}

	/**
	 * Clients, the headless console and every bot seat all receive the line.
	 */
	private void sendToClients(String line) {
		for (int i = 0; clients != null && i < clients.size(); i++) {
			((VoxNetClient) clients.get(i)).sendChat(line);
		}
		if (LuxLauncher.headless) {
			System.out.println(line);
		}
		sendToBots(line);
	}

	private void sendToBots(String line) {
		// Only seats without a controller have bots listening; seat 0 is skipped.
		for (int i = 1; i < settings.players.size(); i++) { // NOT 0, the sea
			if (getPlayer(i).controllerName == null) {
				try {
					playerAgents[i].sendChat(line);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Chat coming from a player; commands other than team chat are ignored
	@Override
	public void setPlayerName(int i, String inputText) {
		if (inputText.startsWith("/") && !inputText.startsWith("/t ")) {
			return;
		}
		VoxNetClient client = VoxNetClient.forPlayer(getPlayer(i));
		handleChat(inputText, client);
	}

	private VoxNetClient findClientById(String key) {
		for (int i = 0; i < clients.size(); i++) {
			VoxNetClient client = (VoxNetClient) clients.get(i);
			if (client.getName().equals(key)) {
				return client;
			}
		}
		return null;
	}

	// A player has finished their moves for this round
	@Override
	public void playerFinished(int playerId, String key) {
		if (!closed && playerId >= 0) {
			if (!waitingForMoves[playerId]) {
				Debug.log("Player " + playerId + "-" + getPlayer(playerId).getName() + " has ALREADY finished their moves - ignore this");
				return;
			}
			Debug.log("Player " + playerId + "-" + getPlayer(playerId).getName() + " has finished their moves");
			showTeamMoves2();
			waitingForMoves[playerId] = false;
			aliveFlags[playerId] = true;
			refreshPingTracker();
			sendPlayerInfoToBots();
			if (key != null && key.startsWith("steam-")) {
				updateSteamSession(key, "waiting");
			}
			for (int i = 1; i < waitingForMoves.length; i++) {
				if (waitingForMoves[i] && reinforcements.getArmies(i) > 14 && !surrendered[i]) {
					return;
				}
			}
			// A public first round with a timer longer than 600 seconds stays open until the timer
			// runs out or every playable seat is human. Example: 6 seats, 3 active humans and a
			// 900 second timer keep it open.
			if (world.speedSetting == 1 && settings.internetPublic && settings.useTurnTimer && countActiveHumans() < getPlayerCount() - 1 && settings.turnSeconds > 600) {
				sendNotice("Round " + world.speedSetting + " will last until the timer runs out, or every player is human");
				return;
			}
			broadcast("tra: 3 :endRoundText: " + world.speedSetting, true);
			Debug.log(" ", 1);
			Debug.log("---->> All players have finished their moves for round " + world.speedSetting + " -> Resolve the round......", 1);
			// Closing the round is the signal for the end-of-round thread to merge and resolve the
			// moves.
			roundOpen = false;
		}
	}

	public void receiveHumanMoves(List commands, int seatNum) {
		Debug.log("Server got " + commands.size() + " human moves from " + getPlayer(seatNum).controllerName, 1);

		// The owner is set before the commands are added; broadcastTurnMoves later takes them from
		// this seat world.
		playerAgents[seatNum].setOwner(getPlayer(seatNum));
		playerAgents[seatNum].addCommands(commands);

		showTeamMoves2();
	}

	@Override
	public void showMessageAt(String text, Point point, long duration) {
	}

	private void startGameLoop() {
		// Set before the thread starts so a second human joining right away does not start another
		// loop.
		gameStarted = true;
		endOfRoundThread = new Thread("EndOfRound-loop") {
			@Override
			public void run() {
				runEndOfRoundLoop();
			}
		};
		endOfRoundThread.start();
	}

	/**
	 * Each pass waits for roundOpen to drop, merges and broadcasts the moves, optionally pauses
	 * for the turnDelay preference (100 ms by default, skipped in autoStart mode), then resolves.
	 * The closed and stop checks are repeated after the wait and the pause because shutdown or a
	 * restart can happen meanwhile.
	 */
	private void runEndOfRoundLoop() {
		Debug.log("start endOfRoundLoop() in round " + world.speedSetting, 1);
		while (!closed && !gameOver && !stopRoundLoop) {
			// Wait until the round is closed
			while (roundOpen && !closed && !stopRoundLoop) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
			try {
				if (!closed && !stopRoundLoop) {
					broadcastTurnMoves();
					if (!LuxLauncher.autoStart) {
						Thread.sleep(Prefs.getInt("turnDelay", 100));
					}
				}
				if (!closed && !stopRoundLoop) {
					resolveRound();
				}
			} catch (Exception e) {
				// Errors after shutdown are expected because shutdown clears the fields this
				// thread uses, so only errors while open are printed.
				if (!closed) {
					e.printStackTrace();
				}
			}
		}
		Debug.log("finished endOfRoundLoop()", 1);
		Debug.log(" ", 1);
	}

	/**
	 * Money for every seat comes from the master world, followed by the territories.
	 */
	private void sendStateTo(VoxNetClient client) {
		// Send Money
		for (int i = 0; i < settings.players.size(); i++) {
			Player p = getPlayer(i);
			client.sendMoney(i, world.getMoney(p));
		}

		// Send Territories
		client.sendTerritories();
	}

	/**
	 * Admits a new connection: checks the nickname in public games, rejects a seated name with a
	 * different key, sends map data, chat history, time and state, then adds the client and either
	 * restores its seat, lets it watch, seats it or offers a free seat.
	 */
	void admitClient(VoxNetClient clientObj) {

		if (settings.internetPublic) {
			try {
				// nickname check from the tracker
				Vector noteErrors = new Vector();
				boolean longTimerHost = settings.useTurnTimer && isLongTurnTimer();
				String result = VoxTracker.checkNickname(clientObj, noteErrors, settings.mapTitle, longTimerHost);
				// From the tracker, 1 means accepted and 2 means accepted but unverified; any
				// other reply is an error shown to the client before it is kicked, and failing to
				// reach the tracker also kicks.
				if (!"1".equals(result)) {
					if (!"2".equals(result)) {
						// the chosen name is not OK
						clientObj.sendMessage("tra: 3 ERROR: " + result);
						clientObj.kick();
						return;
					} else {
						// just a warning
						clientObj.setVerified(false);
					}
				}
				if (noteErrors.size() > 0) {
					clientObj.sendMessage("tra: 3 WARNING: :Aliascheck1:" + noteErrors.get(0) + "). If you play with this new name, you will reset your other player's RAW");
				}
			} catch (Exception e) {
				e.printStackTrace();
				clientObj.sendMessage("ERROR: The server could not be reached to validate your nickname for Internet Public games. Please try again later");
				clientObj.kick();
				return;
			}
		}

		// In network games a seated name may only log in again with the same key
		int foundIt = findSeatOf(clientObj);
		if (foundIt > -1 && settings.networkGame) {
			Player p = getPlayer(foundIt);
			// The key may match directly or as the text of its hashCode, because autosaves store
			// only that hash for each human seat.
			if (!clientObj.getKey().equals(p.controllerKey) && !p.controllerKey.equals(clientObj.getKey().hashCode() + "")) {
				clientObj.sendMessage("Somebody is already playing here using the name " + clientObj.getName() + ". If that's really you, try re-entering your ``contact/registration.php`registration code`. Otherwise, choose a new name and try again.");
				clientObj.sendCommand("KILL:");
				clientObj.kick();
				return;
			}
		}

		// send map data to the client
		clientObj.sendSettings(settings);
		clientObj.sendLabels(labels, settings.height);
		clientObj.sendContinents(continents);
		clientObj.sendCountries(countries);
		// Send Expected round
		clientObj.setExpectedRound(world.speedSetting - 1);

		// replay the chat history, team chat only to the client's team
		Element myTeam = getTeamOf(clientObj);
		for (int i = 0; i < chatLog.size(); i++) {
			ChatMessage chat = (ChatMessage) chatLog.get(i);
			if (chat.text.startsWith("/t ")) {
				Element team = findTeamByName(chat.sender);
				if ((myTeam == null && team == null) || (myTeam != null && myTeam.equals(team))) {
					clientObj.sendTeamChat((chat.sender == null ? chat.text.substring(3) : chat.sender + ": " + chat.text.substring(3)), null);
				}
			} else if (chat.text.startsWith("/me ")) {
				String msg = chat.text.substring(chat.text.indexOf(" ") + 1);
				if (chat.sender != null) {
					msg = chat.sender + " " + msg;
				}
				clientObj.sendCommand("EMOTE: " + msg);
			} else {
				if (chat.sender == null) {
					clientObj.sendMessage(chat.text);
				} else {
					clientObj.sendChat(chat.sender + ": " + chat.text);
				}
			}
		}

		// Send Expected millis left for this round
		clientObj.sendRoundTime(getRoundTimeMillis());

		// Send the players and their money and territories
		sendStateTo(clientObj);

		// Added only after the history and state are sent, so the join notice and later broadcasts
		// reach it once the join data is complete.
		clients.add(clientObj);
		if (clientObj.isGuest()) {
			sendNotice(clientObj.getName() + " has joined as guest only in round " + world.speedSetting);
		} else {
			sendNotice(clientObj.getName() + " has joined in round " + world.speedSetting);
		}
		printUserList(clientObj);
		clientObj.sendMessage(welcomeMessage + " - ``wiki/?Vox%20Chat%20Commands`" + Translator.translate("chatCommands") + "`");

		foundIt = findSeatOf(clientObj);
		if (foundIt > -1) {
			clientObj.setControlling(foundIt);
			// Give him the commands so far that he may have missed.
			clientObj.sendCommands(playerAgents[foundIt].getCommands());
			showTeamMoves2();

			// A loaded save does not start its loop in initializeGame, so the first returning
			// player starts the bots and the round loop here.
			if (loadedFromSave && !gameStarted) {
				Debug.log("savedGame and not started. doTurnMoves... 2348234");
				doTurnMoves();
				startGameLoop();
			} else if (!waitingForMoves[foundIt]) {
				clientObj.sendCommand("notwaiting: ");
			}
			if (gameOver) {
				clientObj.sendStatsHistory(statsHistory);
				clientObj.sendCommand("doneJoining:");
				return;
			}

			clientObj.sendCommand("doneJoining:");
			return;
		}

		// Else if the game is already over, they can just watch
		if (gameOver) {
			clientObj.sendStatsHistory(statsHistory);
			clientObj.sendCommand("doneJoining:");
			return;
		}

		// A local game seats its only client at once; in a network game the local user is seated
		// first when nobody else is, and other clients are told a seat is free.
		if (!settings.networkGame) {
			transferBot(clientObj, null);
		} else if (countHumanPlayers() == 0 && Prefs.getUserKey().equals(clientObj.getKey())) {
			// the local user joins first
			registerSteamUser(clientObj.getKey());
			transferBot(clientObj, null);
		} else if (countHumanPlayers() < settings.players.size() - 1) {
			// there is still a free position
			clientObj.sendCommand("joinPossible:");
		}

		clientObj.sendCommand("doneJoining:");

		refreshPingTracker();
	}

	/**
	 * Picks a seat with chooseHumanSeat, or by name when one is requested, and returns false when
	 * none fits. The seat becomes Human; a named seat in a save keeps its stored controller; the
	 * first human seated starts the bots and the loop and resends the round and time to all
	 * clients.
	 */
	private boolean transferBot(VoxNetClient client, String requestedPlayerInfo) {
		Debug.log("transferBot: " + client.getName() + " takes: " + requestedPlayerInfo);
		int winnerI = chooseHumanSeat();
		// Override if they provided input
		if (requestedPlayerInfo != null) {
			winnerI = findSeatByName(requestedPlayerInfo);
		}
		if (winnerI == -1) {
			return false;
		}
		if (winnerI > -1) {
			Player p = getPlayer(winnerI);
			p.setAgent("Human");
			if (!loadedFromSave || !p.namedPlayer) {
				p.controllerName = client.getName();
				p.controllerKey = client.getKey();
			}
			client.setControlling(winnerI);
			client.sendCommand("addGameStartedCount: ");
			Debug.log("addGameStartedCount: ");

			waitingForMoves[winnerI] = true;
			// A saved game replays the seat's existing commands to the client; a new game points
			// the seat world at its player.
			if (loadedFromSave) {
				client.sendCommands(playerAgents[winnerI].getCommands());
			} else {
				playerAgents[winnerI].setOwner(getPlayer(winnerI));
			}
			setControlling(winnerI, p.controllerName);
			broadcast(client.getName() + " now controls player " + getPlayer(winnerI).getName() + " on team " + getPlayer(winnerI).getTeam(), true);
			showTeamMoves2();
		}
		// if it is the first human player, order all the bot moves and start the game loop
		if (countHumanPlayers() == 1 && !gameStarted) {
			Debug.log("Added first human player, order bot moves and start the game loop", 1);
			turnStartTime = new Date().getTime();
			doTurnMoves();
			startGameLoop();
			for (int i = 0; i < clients.size(); i++) {
				VoxNetClient c = (VoxNetClient) clients.get(i);
				c.setExpectedRound(world.speedSetting - 1);
				c.sendRoundTime(getRoundTimeMillis());
			}
		}
		return true;
	}

	/**
	 * Every client learns who controls seat i; a missing controller is sent as the text null by
	 * string concatenation.
	 */
	private void setControlling(int i, String s) {
		for (int j = 0; j < clients.size(); j++) {
			((VoxNetClient) clients.get(j)).sendCommand("setControlling: " + i + " " + s);
		}
	}

	private void sendAIChange(int i, String s) {
		for (int j = 0; j < clients.size(); j++) {
			((VoxNetClient) clients.get(j)).sendCommand("setAI: " + i + " " + s);
		}
	}

	/**
	 * Matches the controller name or key without case, or the saved-game placeholder against the
	 * first human seat; seats without a controller never match because equalsIgnoreCase returns
	 * false for null.
	 */
	private int findSeatOf(VoxNetClient client) {
		for (int i = 0; i < settings.players.size(); i++) {
			Player p = getPlayer(i);
			if (client.getName().equalsIgnoreCase(p.controllerName)) {
				return i;
			}
			if (client.getKey().equalsIgnoreCase(p.controllerKey)) {
				return i;
			}
			if ("<saved game player>".equals(client.getName()) && p.isHuman()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The notice is sent only when the client was really in the list; the server shuts down with
	 * no clients left, unless it is a headless network server.
	 */
	void removeClient(VoxNetClient clientObj) {
		if (clients == null) {
			return;
		}

		if (clients.remove(clientObj)) {
			sendNotice(clientObj.getName() + " has exited ");
		}

		if (clients.size() == 0 && (!settings.networkGame || !LuxLauncher.headless)) {
			shutdown();
		} else {
			refreshPingTracker();
		}
	}

	// For talking to clients in the same vm
	protected void startPipeConnection(GameClientFrame pipeListener) {
		try {
			PipedOutputStream serverOut = new PipedOutputStream();
			PipedInputStream clientIn = new PipedInputStream(serverOut);
			PipedOutputStream clientOut = new PipedOutputStream();
			PipedInputStream serverIn = new PipedInputStream(clientOut);
			pipeListener.connectPipes(clientIn, clientOut);
			new VoxNetClient(serverIn, serverOut, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the port, makes the tracker in public games, then accepts connections until closed,
	 * giving each socket keep-alive and a VoxNetClient; local games stop after one client. When
	 * the loop ends the tracker stops, the server shuts down and a headless process exits after
	 * two seconds.
	 */
	public void listenForClients() {
		try {

			serverSocket = new ServerSocket(port);
			LuxLauncher.lastArg = InetAddress.getLocalHost().getHostAddress();
			Debug.log("Starting AllianceServer with local IP " + LuxLauncher.lastArg + " port " + port + " and waiting for players to join...");

			if (settings.internetPublic) {
				pingTracker = new VoxTracker(this);
			} else {
				Debug.log("Non internet public game.");
			}

			listening = true;
			boolean keepTrying = true;

			while ((!closed && keepTrying)) {
				Socket incomingSocket = null;
				try {
					// shutdown closes this socket, which makes accept throw and lets the loop see
					// closed.
					incomingSocket = serverSocket.accept();
				} catch (SocketException e) {
					Debug.log("ServerSocket exception: " + e);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				if (incomingSocket != null) {
					incomingSocket.setKeepAlive(true);
					new VoxNetClient(incomingSocket, this);
					if (!settings.networkGame) {
						keepTrying = false; // local games take only one client
					}
				}
			}

		} catch (BindException b) {
			// Already a server running on this port, try the next one
			Debug.log("AllianceServer -> There's already a server running on port " + port + ", will try on " + (port + 1));
			port++;
			listenForClients();
			return;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (pingTracker != null) {
			pingTracker.stop();
		}
		Debug.log("AllianceServer.listenForClients() thread finished");
		shutdown();
		if (LuxLauncher.headless) {
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
				Debug.log("sleep exception 2873465");
			}
			System.exit(0);
		}
	}

	/**
	 * Reads stdin until end of input; blank lines are skipped and each line has its own try so one
	 * bad command does not stop the reader.
	 */
	public void startStdinReader() {
		new Thread("headless-stdin-reader") {
			@Override
			public void run() {
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = br.readLine()) != null) {
						try {
							if (!"".equals(line.trim())) {
								handleConsoleInput(line);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Debug.log("AllianceServer.listonOnTerminal() thread finished");
			}
		}.start();
	}

	/**
	 * Acts only while a timer is on, the game has started, is not over and the round is open; the
	 * notice lists controller names of seats still owed moves with more than 14 armies and not
	 * surrendered.
	 */
	private void onRoundTimeExpired() {
		if (settings.useTurnTimer && gameStarted && !gameOver && roundOpen) {
			String namesText = "";
			for (int i = 1; i < waitingForMoves.length; i++) {
				if (waitingForMoves[i] && reinforcements.getArmies(i) > 14 && !surrendered[i]) {
					if (!"".equals(namesText)) {
						namesText += ", ";
					}
					namesText += getPlayer(i).controllerName;
				}
			}
			broadcast("Time ran out in round " + world.speedSetting + " (expired: " + namesText + ")", true);
			Debug.log("Time ran out in round " + world.speedSetting + " (expired: " + namesText + ")");
			roundOpen = false;
		}
	}

	@Override
	public void onTimerTick() {
		// Check for a turn timer expiration.
		if (settings.useTurnTimer) {
			long currentTime = (new Date()).getTime();
			double diff = (currentTime - turnStartTime) / 1000.0;
			long secondsLeft = (int) (settings.turnSeconds - diff);
			if (secondsLeft < 1) {
				turnStartTime = 0;
				onRoundTimeExpired();
			}
		}
	}

	public int getClientCount() {
		return clients.size();
	}

	/**
	 * Uses the same 14-army threshold as the waiting checks.
	 */
	public int countActiveHumans() {
		// human players with more than 14 armies
		int numberHumans = 0;
		for (int i = 0; i < settings.players.size(); i++) {
			if (getPlayer(i).isHuman() && reinforcements.getArmies(i) > 14) {
				numberHumans++;
			}
		}
		return numberHumans;
	}

	public int countGuests() {
		int numberGuests = 0;
		for (int i = 0; i < clients.size(); i++) {
			if (((VoxNetClient) clients.get(i)).isGuest()) {
				numberGuests++;
			}
		}
		return numberGuests;
	}

	/**
	 * Counts every seat over 14 armies, the sea included.
	 */
	public int countPlayersWithTroops() {
		int numberPlayersAlive = 0;
		for (int i = 0; i < settings.players.size(); i++) {
			getPlayer(i);
			if (reinforcements.getArmies(i) > 14) {
				numberPlayersAlive++;
			}

		}
		return numberPlayersAlive;
	}

	public int countRegisteredUsers() {
		int numberRegusers = 0;
		for (int i = 0; i < clients.size(); i++) {
			if (!((VoxNetClient) clients.get(i)).isGuest()) {
				numberRegusers++;
			}
		}
		return numberRegusers;
	}

	/**
	 * Clients that control no player, i.e. spectators and guests.
	 */
	List listUnclaimedClientNames() {
		List names = new Vector();
		for (int i = 0; i < clients.size(); i++) {
			VoxNetClient client = (VoxNetClient) clients.get(i);
			Player p = findPlayerByName(client.getName());
			if (p == null) {
				names.add(client.getName());
			}
		}
		return names;
	}

	static void logPlayerList(List playerList) {
		Debug.log("playerlist:");
		for (int i = 0; i < playerList.size(); i++) {
			Player p = (Player) playerList.get(i);
			Debug.log("player " + p.count() + " - " + p.getTitle() + " on " + p.getTeam() + " agent " + p.getAgentType());
		}
	}

	static void logDebugList(List l) {
		Debug.log("debuglist:");
		for (int i = 0; i < l.size(); i++) {
			Debug.log("list item " + i + " = " + l.get(i));
		}
	}

	void logCountryDebug(int worldNum, int countryNum) {
		Debug.log("debugCountry world " + worldNum + ": " + ((Country3) playerAgents[worldNum].getCountries().get(countryNum)).debugString());
	}

	/**
	 * Runs once because closed is set first. Closing the socket ends the accept loop, the timer is
	 * cancelled, clients closed and seat worlds disposed; fields are then cleared, so other
	 * threads check closed before using them, and the notification session is deleted last.
	 */
	private void shutdown() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			// closing the server socket ends the listening thread
			serverSocket.close();
		} catch (Exception e) {
		}
		if (turnTimer != null) {
			turnTimer.cancel();
			turnTimer = null;
		}
		if (clients != null) {
			for (int i = 0; i < clients.size(); i++) {
				((VoxNetClient) clients.get(i)).close();
			}
		}
		for (int i = 0; i < playerAgents.length; i++) {
			playerAgents[i].dispose();
		}

		// Sever all reference to other objects.
		playerAgents = null;
		teams = null;
		regions = null;
		countries = null;
		continents = null;
		world = null;

		waitingForMoves = null;

		settings = null;
		mapName = null;
		humanPlayerName = null;
		chatLog = null;

		clients = null;
		aliveFlags = null;
		surrendered = null;
		surrenderedTeam = null;
		replacedNames = null;
		settings = null;
		mapName = null;
		humanPlayerName = null;
		chatLog = null;
		clients = null;
		reinforcements = null;
		statsHistory = null;

		turnTimer = null;
		gameOverText = null;
		endOfRoundThread = null;
		networkKey = null;
		welcomeMessage = null;
		pingTracker = null;
		hostName = null;

		fullHouseNames = null;
		fullHouseIds = null;

		if (steamSessionId != null) {
			deleteSteamSession(steamSessionId);
			steamSessionId = null;
		}
	}

	@Override
	public ArmyStats getState() {
		return reinforcements;
	}

	@Override
	public VoxOptions getBoardSettings() {
		return settings;
	}

	/**
	 * Easy, Medium, Hard and Random labels match as literal or translated text and pick a random
	 * bot from that list; the network label matches only literally; anything else is returned as
	 * an agent name, such as Grabby.
	 */
	public String getDifficultyFor(String difficulty) {
		if ("-- Easy --".equals(difficulty) || ("-- " + Translator.translate("Easy") + " --").equals(difficulty)) {
			String[] bots = LuxLauncher.easyBots();
			return bots[Debug.random.nextInt(bots.length)];
		} else if ("-- Medium --".equals(difficulty) || ("-- " + Translator.translate("Medium") + " --").equals(difficulty)) {
			String[] bots = LuxLauncher.mediumBots();
			return bots[Debug.random.nextInt(bots.length)];
		} else if ("-- Hard --".equals(difficulty) || ("-- " + Translator.translate("Hard") + " --").equals(difficulty)) {
			String[] bots = LuxLauncher.hardBots();
			return bots[Debug.random.nextInt(bots.length)];
		} else if ("-- Random --".equals(difficulty) || ("-- " + Translator.translate("Random") + " --").equals(difficulty)) {
			Object[] bots = LuxLauncher.allBots();
			return (String) bots[Debug.random.nextInt(bots.length)];
		} else if ("-- NetworkDifficulty --".equals(difficulty)) {
			String[] bots = LuxLauncher.networkBots();
			return bots[Debug.random.nextInt(bots.length)];
		}
		// an agent name
		return difficulty;
	}

	public String getHostName() {
		// A missing host name becomes the text null, which is what sendRankingsOnline posts.
		if (hostName == null) {
			return "null";
		} else {
			return hostName;
		}
	}

	public void setNetworkKey(String newKey) {
		networkKey = newKey;
	}

	public void onSettingsUpdated(String networkKey) {
	}

	/**
	 * Does nothing when there is no tracker, which is the case outside public games.
	 */
	public void refreshPingTracker() {
		if (pingTracker != null) {
			pingTracker.interruptThread();
		}
	}

	/**
	 * Only seats without a controller are told, and a failure for one bot does not stop the rest.
	 */
	public void sendPlayerInfoToBots() {
		// Tell the bots which players are still moving
		for (int i = 1; i < settings.players.size(); i++) {
			if (getPlayer(i).controllerName == null) {
				try {
					playerAgents[i].setStatus(getActivePlayerIds());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isGameOver() {
		return gameOver;
	}

	public boolean isGameStarted() {
		return gameStarted;
	}

	public int getGameRound() {
		return world.speedSetting;
	}

	// Seconds left in this round
	@Override
	public int getCount() {
		if (gameOver) {
			return 0;
		}

		if (!settings.useTurnTimer) {
			// The turn timer is turned off, just tell 1 million...
			return 1000000;
		}

		long currentTime = (new Date()).getTime();
		double diff = (currentTime - turnStartTime) / 1000.0;
		return (int) (settings.turnSeconds - diff);
	}

	/**
	 * Example: a 120 second turn with 30000 ms gone gives 90000; 0 after the game, 1000000 without
	 * a timer.
	 */
	private long getRoundTimeMillis() {
		if (gameOver) {
			return 0;
		}
		if (!settings.useTurnTimer) {
			return 1000000; // The turn timer is turned off, just tell 1 million...
		}
		long currentTime = (new Date()).getTime();
		return settings.turnSeconds * 1000 - (currentTime - turnStartTime);
	}

	/**
	 * Only a seated client can surrender, and only once. In local games the leading team is
	 * declared winner at once through surrenderedTeam; when any winner exists the round closes so
	 * resolveRound ends the game.
	 */
	private void handleSurrender(VoxNetClient clientObj) {
		int num = findSeatOf(clientObj);
		if (num < 0) {
			return;
		}
		if (!surrendered[num]) {
			surrendered[num] = true;

			broadcast(clientObj.getName() + " yields to the pressure, and raises the white flag of surrender", true);
			if (!settings.networkGame) {
				// In local games the leading team wins
				surrenderedTeam = findLeadingTeam();
			}
			if (findWinningTeam() != null) {
				Debug.log("surrender is ending round");
				roundOpen = false;
			}
		}
	}

	/**
	 * Adds up armies per team and keeps the highest strictly, so a tie keeps the team seen first.
	 * Example: seats 1 and 3 with 20 and 15 give 35, beating a team with 30. Returns null if every
	 * total is 0.
	 */
	public Element findLeadingTeam() {
		// Find the team with the most armies
		int bestTotal = 0;
		Element winTeam = null;
		boolean[] tested = new boolean[settings.players.size()];
		for (int i = 0; i < settings.players.size(); i++) {
			tested[i] = false;
		}

		for (int pNum = 0; pNum < settings.players.size(); pNum++) {
			if (!tested[pNum]) {
				Player p = getPlayer(pNum);
				Element aTeam = p.getTeam();
				// Total up the team's armies
				int teamTotal = 0;
				for (int j = 0; j < settings.players.size(); j++) {
					Player ally = getPlayer(j);
					if (!tested[j] && ally.getTeam().equals(p.getTeam())) {
						teamTotal += reinforcements.getArmies(ally.count());
					}
				}
				if (teamTotal > bestTotal) {
					bestTotal = teamTotal;
					winTeam = aTeam;
				}
			}
		}
		return winTeam;
	}

	/**
	 * A team chosen by a local surrender wins outright. Otherwise a team wins when every HQ
	 * outside the sea and outside surrendered players belongs to it; failing that, when every flag
	 * held by a player who has not surrendered belongs to it; otherwise null.
	 */
	protected Element findWinningTeam() {
		if (surrenderedTeam != null) {
			return surrenderedTeam;
		}

		// A team wins when all HQs of players who have not surrendered (except the sea) belong to it
		boolean allSameTeam = true;
		Element token = null;
		for (int i = 0; i < countries.size(); i++) {
			Country3 c = (Country3) countries.get(i);
			if (c.hasHQ() && !surrendered[c.getOwner().count()] && c.getOwner().count() != 0) {
				if (token == null) {
					token = c.getTeam();
				} else {
					if (!token.equals(c.getTeam())) {
						allSameTeam = false;
					}
				}
			}
		}
		if (token == null) {
			Debug.log("GOC case 1231208");
		} else if (allSameTeam) {
			return token;
		}

		// or when all flags belong to it
		allSameTeam = true;
		token = null;
		for (int i = 0; i < countries.size(); i++) {
			Country3 c = (Country3) countries.get(i);
			if (c.hasFlag() && !surrendered[c.getOwner().count()]) {
				if (token == null) {
					token = c.getTeam();
				} else {
					if (!token.equals(c.getTeam())) {
						allSameTeam = false;
					}
				}
			}
		}
		if (token == null) {
			Debug.log("GOC case 238746511");
			allSameTeam = false;
		}
		if (allSameTeam) {
			return token;
		}

		return null;
	}

	@Override
	public World getWorld() {
		return world;
	}

	/**
	 * The client must control a player, whose name is stored under the client's key before the
	 * seat is switched.
	 */
	protected void assignPlayer(int playerNum, String botType, VoxNetClient clientObj) {
		String netKey = clientObj.getKey();
		String name = findPlayerByName(clientObj.getName()).getName();
		replacedNames.put(netKey, name);
		switchAI(playerNum, botType, clientObj);
	}

	/**
	 * Switching to Human first hands any seat this client already controls to a bot named with the
	 * target player's display name, and returns without change if that name equals the client's
	 * name; the target is then given to the client.
	 */
	private void switchAI(int i, String s, VoxNetClient c) {
		Player p = getPlayer(i);
		boolean switchToHuman = false;
		if ("Human".equalsIgnoreCase(s)) {
			switchToHuman = true;

			// First take this client's control from any other seat
			for (int j = 0; j < settings.players.size(); j++) {
				Player p2 = getPlayer(j);
				if (c.getName().equalsIgnoreCase(p2.controllerName)) {
					String newBotName = p.getDisplayName();
					if (newBotName.equalsIgnoreCase(c.getName())) {
						return;
					}
					p2.controllerName = null;
					p2.controllerKey = null;
					p2.setAgent(newBotName);
					playerAgents[j].setupBot(p2);
					broadcast(p2.getTitle() + " is now powered by " + p2.getAgentType() + (p2.controllerName != null ? " " + p2.controllerName : ""), true);
					sendAIChange(j, newBotName);
					setControlling(j, p2.controllerName);
					playerAgents[j].getRandom();
				}
			}
			// Switch to this client
			p.controllerName = c.getName();
			p.controllerKey = c.getKey();
			c.setControlling(i);
		} else {
			// After round 1 the former controller is kept so findTeamByName still places that
			// person on the team for chat.
			if (world.speedSetting > 1) {
				// remember the former human controller
				p.formerControllerName = p.controllerName;
				p.formerControllerKey = p.controllerKey;
			}

			// Switch to an AI
			p.controllerName = null;
			p.controllerKey = null;
			p.claimed = false;
		}

		p.setAgent(s);

		broadcast(p.getTitle() + " is now powered by " + p.getAgentType() + (p.controllerName != null ? " " + p.controllerName : ""), true);
		sendAIChange(i, s);
		setControlling(i, p.controllerName);
		// A human seat is owed moves; a bot seat's world is pointed at its player and starts
		// planning.
		if (switchToHuman) {
			waitingForMoves[i] = true;
			Debug.log("switchAI -> switchToHuman now waiting for");
		} else {
			playerAgents[i].setOwner(p);
			playerAgents[i].getRandom();
		}
	}

	/**
	 * One chat log entry; text keeps any /t or /me prefix so the replay in admitClient can tell
	 * the kinds apart.
	 */
	private class ChatMessage {
		public String text;
		public String sender; // null for a system message

		public ChatMessage(String text, String sender) {
			this.text = text;
			this.sender = sender;
		}
	}

	protected void addSystemMessage(String message) {
		chatLog.add(new ChatMessage(message, null));
	}

	/**
	 * Writes the game as XML: display settings, session id, round, difficulty and border width,
	 * teams with their players, unit definitions, continents with their countries, stats history
	 * and turn length, then keeps only recent autosaves.
	 */
	protected void autosave2() {

		Debug.log("Autosaving...");
		StringBuffer buffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<voxsave>\n");
		buffer.append("<title>" + settings.mapTitle + "</title> \n");
		buffer.append("<width>" + settings.width + "</width> \n");
		buffer.append("<height>" + settings.height + "</height> \n");
		buffer.append("<theme>" + settings.windowTheme + "</theme> \n");
		buffer.append("<playerInfoLocation>" + settings.playerInfoLocation + "</playerInfoLocation> \n\n");
		if (steamSessionId != null) {
			// Steam game
			buffer.append("<steamSessionID>" + steamSessionId + "</steamSessionID> \n\n");
		}

		buffer.append("<gameRound>");
		buffer.append(world.speedSetting);
		buffer.append("</gameRound>\n");
		buffer.append("<difficulty>");
		buffer.append(settings.difficulty);
		buffer.append("</difficulty>\n");
		buffer.append("<countryBorderWidth>");
		buffer.append(settings.countryBorderWidth);
		buffer.append("</countryBorderWidth>\n");

		boolean[] logged = new boolean[settings.players.size()];
		for (int i = 0; i < settings.players.size(); i++) {
			logged[i] = false;
		}

		// Add in the teams and players
		for (int pNum = 0; pNum < settings.players.size(); pNum++) {
			if (!logged[pNum]) {
				Player p = getPlayer(pNum);
				Element aTeam = p.getTeam();
				buffer.append("<team name=\"" + StringUtil.escapeXml(aTeam.getName()) + "\" symbol=\"" + aTeam.getSymbol() + "\"> \n");
				// Add all members of this team
				for (int j = 0; j < settings.players.size(); j++) {
					Player p2 = getPlayer(j);
					if (!logged[j] && p2.getTeam().equals(p.getTeam())) {
						String authKey = "";
						// Only the hashCode of the controller key is written as kh; admitClient
						// accepts a key whose hash text equals the stored controller key.
						if (p2.isHuman() && p2.controllerKey != null) {
							// only a hash of the key is saved
							authKey = "" + p2.controllerKey.hashCode();
						}
						buffer.append("\t<player id=\"" + j + "\" name=\"" + StringUtil.escapeXml(p2.getName()) + "\" agent=\"" + p2.getAgentType() + "\" " + (p2.isHuman() ? "controlledBy=\"" + StringUtil.escapeXml(String.valueOf(p2.controllerName)) + "\" kh=\"" + authKey + "\" " : " "));
						buffer.append("money=\"" + world.getMoneyById(j) + "\" color=\"" + GraphicsUtil.colorToString(p2.getColor()) + "\" /> \n");

						// Keep track of who we've added
						logged[j] = true;
					}
				}
				buffer.append("</team>\n");
			}
		}
		buffer.append("\n\n");

		// Add in the unit definitions
		List units = world.getRecruitOptions(getPlayer(1));
		if (units != null) {
			for (int i = 0; i < units.size(); i++) {
				UnitType unit = (UnitType) units.get(i);
				buffer.append("<unitdef name=\"" + StringUtil.escapeXml(unit.getName()) + "\" cost=\"" + unit.getCost() + "\" attack=\"" + unit.getAttack()
						+ "\" defend=\"" + unit.getDefense() + "\" move=\"" + unit.getMove() + "\" /> \n");
			}
			buffer.append("\n\n");
		}

		// Either save the commands or take them out of the world while saving the map
		boolean quick = false;
		List wc = new ArrayList();
		if (quick) {
			buffer.append(Joiner.toXml(world.getCommands(), "vcommand"));
			buffer.append("\n\n");
		} else {
			// The master world's commands are copied aside and removed while the map is written,
			// then added back after the continents.
			List c = world.getCommands();
			for (int i = 0; i < c.size(); i++) {
				wc.add(c.get(i));
			}
			world.removeAllCommands();
		}

		// Add in the map
		for (int c = 0; c < continents.size(); c++) {
			Continent continent = (Continent) continents.get(c);
			buffer.append("<continent>\n");
			buffer.append("\t<continentname>" + StringUtil.escapeXml(continent.getName()) + "</continentname> \n");
			buffer.append("\t<bonus>" + continent.getBonus() + "</bonus> \n");
			buffer.append("\t<labellocation>" + GraphicsUtil.pointToString(continent.getLabelLocation()) + "</labellocation> \n");
			buffer.append("\t<color>" + GraphicsUtil.colorToString(continent.getColor()) + "</color> \n");
			// Add all the countries of this continent
			for (int j = 0; j < world.countries.size(); j++) {
				Country3 country = (Country3) world.countries.get(j);

				if (country.getContinentId() == continent.getId()) {
					buffer.append("\t<country> \n");
					buffer.append("\t\t<id>" + country.count() + "</id> \n");
					buffer.append("\t\t<name>" + StringUtil.escapeXml(country.getName()) + "</name> \n");
					buffer.append("\t\t<initialOwner>" + country.getOwner().count() + "</initialOwner> \n");
					buffer.append("\t\t<income>" + country.getIncome() + "</income> \n");
					buffer.append(country.getExtraXml());
					buffer.append("\t\t<adjoining>" + country.getAdjoining() + "</adjoining> \n");
					buffer.append("\t\t<armylocation>" + GraphicsUtil.pointToString(country.getArmyLocation()) + "</armylocation> \n");
					buffer.append("\t\t<voxPoints>" + country.getVoxPoints() + "</voxPoints> \n");
					buffer.append("\t\t<polygon>" + GraphicsUtil.polygonToString(country.getPolygon(), settings.height) + "</polygon> \n");
					buffer.append("\t</country> \n");
				}
			}
			buffer.append("</continent> \n\n");
		}

		// Since we removed the commands..
		if (!quick) {
			world.addCommands(wc);
		}

		buffer.append("<SH>" + statsHistory.encode() + "</SH>\n\n");

		// turn timer seconds
		buffer.append("<TT>" + settings.turnSeconds + "</TT>\n\n");

		buffer.append("\n</voxsave>\n");

		// Example: port 12345, map Hex Lords, round 7 gives "autosave_12345_Hex
		// Lords_round_7.vox"; an existing file of that name is replaced.
		String fileName = "autosave_" + port + "_" + settings.mapTitle + "_round_" + world.speedSetting + ".vox";

		new File(AppPaths.getSaveFolder()).mkdirs();
		File file = new File(AppPaths.getSaveFolder() + fileName);
		Debug.log("Auto-saving game to " + AppPaths.getSaveFolder() + fileName);

		if (file.exists()) {
			file.delete();
		}

		try {
			PrintWriter whale = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8")));
			whale.print(buffer);
			whale.close();
		} catch (Throwable t) {
			System.out.println("Vox -> error in autosave().");
			t.printStackTrace();
		}

		try {
			// delete the autosave from 5 rounds ago
			fileName = "autosave_" + port + "_" + settings.mapTitle + "_round_" + (world.speedSetting - 5) + ".vox";
			file = new File(AppPaths.getSaveFolder() + fileName);
			if (file.exists()) {
				file.delete();
			}
		} catch (Throwable t) {
			System.out.println("Vox -> error in autosave().");
			t.printStackTrace();
		}

	}

	@Override
	public void refreshState() {
		showTeamMoves2();
	}

	@Override
	public void onBotSurrender(final int playerId) {
		Debug.log("Server got bot surrender: " + playerId);

		if (!Prefs.getBoolean("allowAIsurrender", false)) {
			Debug.log("No AI surrender allowed");
			return;
		}

		if (playerId < 0) {
			return;
		}

		if (!surrendered[playerId]) {
			surrendered[playerId] = true;
			broadcast(getPlayer(playerId).getName() + " yields to the pressure, and raises the white flag of surrender", true);
			if (!settings.networkGame) {
				// In local games the leading team wins
				surrenderedTeam = findLeadingTeam();
			}
			if (findWinningTeam() != null) {
				Debug.log("surrender is ending round");
				roundOpen = false;
			}
		}
	}

	/**
	 * Only for network games without a short timer and for keys starting with "steam-"; the id is
	 * the key after that six-character prefix and the reply is only logged.
	 */
	private void registerSteamUser(String nameAndKey) {

		if (isShortTurnTimer()) return;

		// only network games have notifications
		if (!settings.networkGame) {
			return;
		}
		if (nameAndKey.startsWith("steam-")) {
			String steamId = nameAndKey.substring(6);
			String response = null;
			Debug.log("STEAM Register user for notifications: " + steamId);
			try {
				response = AppInfoLog.fetch("http://acmegames.example/vox/func_steam_async.php?registerUser=" + URLEncoder.encode(steamId, "UTF-8"));
			} catch (Exception e) {
				Debug.log("steamRegisterNotifications: " + e);
			}
			Debug.log("STEAM Register user result -> " + response);
		}
	}

	private void deleteSteamSession(String sessionId) {
		String response = null;
		Debug.log("STEAM Delete session: " + sessionId);
		try {
			response = AppInfoLog.fetch("http://acmegames.example/vox/func_steam_async.php?deleteSession=" + sessionId);
		} catch (Exception e) {
			Debug.log("steamDeleteSession: " + e);
		}
		Debug.log("STEAM Delete session result -> " + response);
	}

	/**
	 * Sends one users[] parameter for each controlled seat whose key starts with "steam-", and the
	 * reply becomes the new session id; an older id is deleted when the call failed or returned a
	 * different id.
	 */
	private void createSteamSession() {

		if (isShortTurnTimer()) return;

		// only network games have notifications
		if (!settings.networkGame) {
			return;
		}
		String response = null;
		try {

			ArrayList userList = new ArrayList();
			StringBuffer params = new StringBuffer();
			for (int i = 0; i < settings.players.size(); i++) {
				Player player = (Player) settings.players.get(i);
				// only players controlled by a human with a steam key
				if (player.controllerName != null) {
					String playerKey = player.controllerKey;
					if (playerKey.startsWith("steam-")) {
						params.append("&");
						params.append(URLEncoder.encode("users[]"));
						params.append("=");
						String userId = playerKey.substring(6);
						params.append(URLEncoder.encode(userId, "UTF-8"));
					}
				}
			}
			String url = "http://acmegames.example/vox/func_steam_async.php?createSession=true&context=somecon" + params.toString();
			Debug.log("STEAM -> Create session: " + url);
			response = AppInfoLog.fetch(url);
		} catch (Exception e) {
			Debug.log("steamCreateSession: " + e);
		}
		Debug.log("STEAM -> Create session RESULT -> " + response);

		// If there is an old steam session, delete it
		if (steamSessionId != null && (response == null || !steamSessionId.equals(response.trim()))) {
			deleteSteamSession(steamSessionId);
		}
		steamSessionId = response;
	}

	/**
	 * Status is ready, waiting or done, sent with the current session id for keys starting with
	 * "steam-" in network games without a short timer.
	 */
	private void updateSteamSession(String nameAndKey, String status) {

		if (isShortTurnTimer()) return;

		// only network games have notifications
		if (!settings.networkGame) {
			return;
		}

		if (nameAndKey.startsWith("steam-")) {
			String steamId = nameAndKey.substring(6);
			String response = null;
			try {
				String s = "http://acmegames.example/vox/func_steam_async.php?updateUser=" + URLEncoder.encode(steamId, "UTF-8") + "&status=" + status + "&sessionid=" + steamSessionId;
				Debug.log("STEAM -> Update session: " + s);
				response = AppInfoLog.fetch(s);

			} catch (Exception e) {
				Debug.log("steamUpdateSession: " + e);
			}
			Debug.log("STEAM -> Update session RESULT -> " + response);

		}
	}

	public void setSteamSessionId(String session) {
		steamSessionId = session;
	}

}
