/*
 * Runs one hosted game: it keeps the real board in a master world and gives each player a private
 * world built from cloned countries, so that a player's planned commands stay hidden until the
 * round ends. loadMap hands the server to MapLoader, and the setters and finishedLoading take the
 * map's data, build the worlds and seat humans. In each round, doTurnMoves starts the bots
 * thinking and humans send their moves. finishedMoves, the turn timer or a surrender clears
 * waitingForAnyone, and the end-of-round loop thread then calls revealAllMoves and endOfRound.
 * Client, bot and terminal chat all pass through dealWithChat, which parses slash commands; the
 * listener, timer, bot and loop threads share the connections, flags and per-player arrays.
 */
package com.sellaza.vox;

import com.sellaza.lux.gui.TurnTimerManager;
import com.sellaza.lux.gui.TurnTimerTask;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.FileTool;
import com.sellaza.tools.LogFile;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;
import com.sellaza.tools.XMLTool;
import com.sellaza.vox.agent.Human;
import com.sellaza.vox.command.Command;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSOptionPane;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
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
 * run only calls listenForClients, so the thread started with this object as its Runnable is the
 * socket-accept loop.
 */
public class VoxServer implements VoxWorldManager, CountriesManager, TurnTimerManager, Runnable {
	private List       teams;
	private List       countries;
	private List       continents;
	private List       lines;
	private VoxWorld   masterWorld;			                  // Master keeps real counrty/unit info
	/**
	 * Indexed by player ID. Each entry holds its own clones of the countries, so commands added to
	 * one player's world do not touch the master or the other players until revealAllMoves gathers
	 * them.
	 */
	private VoxWorld[] worlds;					              // All other worlds have Countries that get confused
	/**
	 * Set true for every player by doTurnMoves and by seating a human, and cleared by
	 * finishedMoves; a second finish report for the same round is ignored while it is false.
	 */
	private boolean[]  waitingForPlayer;
	/**
	 * Compared in endOfRound with the current round to spot a human who has missed two rounds in a
	 * row; finishedLoading starts it true so nobody is flagged in the first round.
	 */
	private boolean[]  tookLastTurn;
	/**
	 * A surrendered player is not waited for, is left out of waitingForList, and their castles do
	 * not count in gameOverConditions.
	 */
	private boolean[]  givenUp;
	private Team       soloGameSurrenderWinner;               // set when a single human player surrenders
	/**
	 * The end-of-round loop polls this every 100 ms and resolves the round once it is false;
	 * doTurnMoves sets it back to true for the next round.
	 */
	private boolean    waitingForAnyone    = true;
   	/**
   	 * The values are the names of the players those keys controlled; /play reads this map to force
   	 * the same player, and its size adds to the human count that sendGameRecord requires.
   	 */
   	private Hashtable  botTakeoverMemory   = new Hashtable(); // keys are true keys of players who used to be controlled.

	public  VoxOptions ops;
	public  String     map;
	protected String     humanPlayer;
   	/**
   	 * Holds ChatEntry objects; entries with a null sender are server messages. addClient replays
   	 * the list to each joiner, and sendGameRecord posts the server messages. loadMap replaces the
   	 * list for every map load.
   	 */
   	private List       chatlog             = new ArrayList();
   	/**
   	 * VoxNetClient objects for every live connection, guests included; kill sets this to null,
   	 * which several loops check for.
   	 */
   	private List       connections         = new ArrayList();
   	protected Stats      stats;
   	private StatsHistory statsHistory;
   	private Timer        turnTimer;
	/**
	 * Milliseconds since the epoch. Setting it to 0 makes the elapsed time huge, so the next timer
	 * check counts the turn as expired.
	 */
	private long         currentTurnStartedAtTime;
	private boolean      gameOver            = false;
	private String       gameOverText        = null;
	private Thread       gameLoopThread;
	/**
	 * Set by startNewGame so that the running end-of-round loop leaves its loops before the map is
	 * reloaded.
	 */
	private boolean      endGameLoop         = false;
	/**
	 * Becomes true only in startGameLoopThread; turnTimerExpired does nothing before then, and
	 * transferBot uses it to start the game when the first human joins.
	 */
	protected boolean      gameStarted         = false;
	protected int          socketPort;
	                   /**
	                    * Becomes true once listenForClients has bound a port, after any moves to
	                    * the next port following a bind failure.
	                    */
	                   public boolean portFinalized = false;
	public  boolean    loadedProperly = false;
	private String     networkKey;
   
	/**
	 * Sent to each joining client and shown by /desc; a full-powers /desc with text replaces it
	 * for the running server.
	 */
	protected String   description = (Vox.descParam != null) ? Vox.descParam : "Welcome to online Castle Vox server v1.2. Type /play to join the game.";
	
	/**
	 * Players with this many armies or fewer are not waited for, are not counted as alive, and are
	 * not replaced by bots for missing turns.
	 */
	protected static final int lameDuckCount = 14; // must have more than 14 armies to be able to plan moves
	
	private VoxTracker voxTracker;

	private boolean savedGame = false;
  private String serverName;
  private boolean createNewOps = false;
   
   	/**
   	 * Loads the named map at once, then starts a timer that hands the server to a TurnTimerTask
   	 * every 1000 ms after a 1000 ms delay. A socket listener thread starts only when network
   	 * players are allowed; otherwise clients come in through acceptLocalClient.
   	 */
   	protected VoxServer (String map, String humanPlayer, String difficulty, boolean allowNetworkPlayers, int port, String serverName) {
	    savedGame = false;
	    	
   		this.map         = map;
     	this.humanPlayer = humanPlayer;
	 	socketPort       = port;
   		this.serverName = serverName;
   	
   		ops              = new VoxOptions(allowNetworkPlayers, difficulty);

   		loadMap();
		
		turnTimer = new Timer();
		turnTimer.schedule(new TurnTimerTask(this), 1000l, 1000l);   
	   	
	   	if (allowNetworkPlayers) new Thread(this, "VoxServer-listenForClients").start();
   	}
	
	/**
	 * Rebuilds a game from a saved-game file. The humanPlayer sentinel "<saved game player>" is
	 * matched later by getAItoReplace and playerIDcontrolledBy, and socket port -1 means no
	 * listener is started here. If the map fails to load, the constructor returns before the timer
	 * and stats history are created.
	 */
	protected VoxServer( String savedGameLocation ) {
    savedGame      = true;
    
    humanPlayer = "<saved game player>";
    socketPort  = -1;
    serverName = "savedGameServer";
    ops              = new VoxOptions(false, "-- saved difficulty --");
    
    loadMap(savedGameLocation);
    if (!loadedProperly) return;

    String savedGameXML = FileTool.fileToString(savedGameLocation);
    
		// Replaces the placeholder difficulty that the options were built with by the value stored
		// in the saved XML.
		ops.difficulty = XMLTool.extract("difficulty", savedGameXML);

		// The saved commands go into the first human's private world; addClient later shows them
		// to that player with showOwnedCommands.
		List savedCommands = Command.getCommandListFromXML(savedGameXML, this);					
		int humanID = getFirstHumanID();
		if (humanID > -1) {
			worlds[humanID].addCommands(savedCommands);
		}

		turnTimer = new Timer();
		turnTimer.schedule(new TurnTimerTask(this), 1000l, 1000l);   

		// The round-by-round history is rebuilt from the SH element of the saved XML, so the
		// game-over graph covers the earlier rounds as well.
		String statsXML = XMLTool.extract("SH", savedGameXML);
		statsHistory = new StatsHistory(statsXML);		
	}

   	public void run() {
		listenForClients();
	}

   	
   	/**
   	 * Marks the old master world as killed, then sets endGameLoop and joins the old loop thread
   	 * before resetting the flags. If endGameLoop were cleared before the join, the old loop could
   	 * carry on into the new game.
   	 */
   	private void startNewGame() {
		if (masterWorld != null) masterWorld.killed = true;
		
		if (gameLoopThread != null) {
			endGameLoop = true;
			try {
				gameLoopThread.join();
			} catch (Exception e) {
				SS.debug("while joining the old game loop thread: "+e);
			}
		}
		
   		printMessage("Starting a new game");
	 	endGameLoop    = false;
		gameOver       = false;
		gameOverText   = null;
   		savedGame      = false;
   		
   		// A /settime command sets createNewOps, so the options are rebuilt here from the same
   		// network flag and difficulty and take the new timer into account.
   		if (createNewOps) {
   			ops = new VoxOptions(ops.allowNetworkPlayers, ops.difficulty);
   			createNewOps = false;
   		}
   		
   		// Resets the border width to 7 before loading; a map can still set its own through
   		// setCountryBorderWidth.
   		ops.borderWidth = 7;
   		// Errors go to chat rather than up the stack, because this runs from chat commands and the
   		// autoplay thread.
   		try {
   			loadMap();
   		} catch (Throwable t) {
   			printMessage("There was an error starting the game: "+t);
   		}
   	}
   
    public void loadMap() {
    	// The path is the support folder, then Maps, then the map name with the .voxb extension.
    	loadMap(DesktopTool.supportFolderPath()+"Maps"+File.separator+map+".voxb");
    }

    /**
     * loadedProperly is cleared first and set only if MapLoader returns normally, so a failed load
     * leaves it false; the saved-game constructor relies on that. Any Throwable is logged, and a
     * dialog is shown only when not headless.
     */
    public void loadMap(String fileLocation) {
    	try {
    		loadedProperly = false;
    		chatlog = new ArrayList();
	    	MapLoader.loadMap(fileLocation, this);
	    	loadedProperly = true;
    	} catch (Throwable e) {
    		SS.debug(e);
    		e.printStackTrace();
    		if (!Vox.headless) SSOptionPane.showMessageDialog("Map Error: "+e.getMessage());
    	}
    }

	public void setMapInfo(int width, int height, String title, String theme){
		ops.width  = width;
		ops.height = height;
		ops.mapTitle = title;
  	    ops.mapTheme = theme;
  	    
  	    // In a saved game the map name is taken from the stored title instead of from the
  	    // constructor argument.
  	    if (savedGame) map = title;
	}
   
	/**
	 * Sorting first makes each country's list index equal its ID, which cloneCountries keeps for
	 * every private world.
	 */
	public  void setCountries(List countries)   {orderByID(countries); this.countries=countries;}   	
	public  void setContinents(List conts)      {continents = conts;}
	public  List getContinents()                {return continents;}
	public  List getCountries()                 {return countries;}
	
	/**
	 * First checks every pair for a repeated ID and throws on one. It then moves each element to
	 * the index equal to its ID, repeating until a pass makes no move. IDs must run exactly from 0
	 * to size-1; an ID at or beyond the size makes list.add throw. Example: IDs [2,0,1]; at i=0
	 * the ID-2 item is removed and put back at index 2, giving [0,1,2], and the next pass changes
	 * nothing.
	 */
	public void orderByID(List list) {
		for (int i=0; i<list.size(); i++) {
			int ID = ((IDable)list.get(i)).getID();
			for (int j=0; j<list.size(); j++) {
				int jID = ((IDable)list.get(j)).getID();
				if (ID==jID && i!=j) throw new RuntimeException("Duplicate ID found: "+ID+", "+list.get(i)+", "+list.get(j));
			}
		}
		
		boolean changeMade = false;
		do {
			changeMade = false;
			for (int i=0; i<list.size(); i++) {
				int pID = ((IDable)list.get(i)).getID();
				if (pID!=i) {
					list.add(pID, list.remove(i));
					changeMade = true;
				}
			} 
		} while (changeMade);
	}
   
	/**
	 * Player 0 is the neutral player: it always gets the Boring agent and loses every controller
	 * field. Every other player gets a random bot for the difficulty. Its controller is cleared
	 * unless it was saved as controlled or this is a saved game.
	 */
	public  void setPlayers(List players)       {
		orderByID(players);
		ops.players = players; 
  	
		Player p = getPlayer(0);
		p.setAgentType("Boring");
		p.controlledBy = null;
		p.controlledByKey = null;
		p.controlledByPrevious = null;
		p.controlledByKeyPrevious = null;

		for (int i=1; i<ops.players.size(); i++) {
			p = getPlayer(i);
			p.setAgentType(getAgentTypeForDifficulty(ops.difficulty));
			if (!p.controlledBySaved && !savedGame) {
			  p.controlledBy = null;
			  p.controlledByKey = null;
			}
		}
	}
	
	/**
	 * Seats each non-guest connection in the player slot chosen by getAItoReplace. Connections
	 * with no free slot, and guests, get player ID -1.
	 */
	private void setHumanPlayers () {
		SS.debug("server adding in humans", 1);
		int playerID;
		for (int c=0; c<connections.size(); c++) {
			VoxNetClient vc = (VoxNetClient)connections.get(c);
			if (!vc.guestOnly()) {
				playerID = getAItoReplace(); 
				if (playerID>-1) {
					Player p = getPlayer(playerID);
					p.setAgentType("Human");
					p.controlledBy    = vc.name();
					p.controlledByKey = vc.key();
					vc.setPlayerID(playerID);
					vc.encodeln("addGameStartedCount: ");
				} else vc.setPlayerID(-1);
			} else vc.setPlayerID(-1);
		}
	}
	/**
	 * Chooses the player slot for a new human. "-- None --" (English or translated) means no slot.
	 * The saved-game sentinel picks the first Human player and renames humanPlayer to that
	 * player's name, so later calls match by name. A named request is matched against non-human
	 * players. Otherwise the search falls back to a random scan.
	 */
	private int getAItoReplace () {
		if (humanPlayer != null) {
			if ("-- None --".equals(humanPlayer) || ("-- "+Translator.getString("None")+" --").equals(humanPlayer)) return -1;
			if ("<saved game player>".equals(humanPlayer)) {
				for (int i=0; i<ops.players.size(); i++) {
					Player p = getPlayer(i);
					if ("Human".equals(p.getAgentType())) {
					  SS.debug("Changing humanPlayer from "+humanPlayer+" to "+p.getName());
					  this.humanPlayer = p.getName();
						return i;
					}
				}
				return -1;
			}
			if (!"-- Random --".equals(humanPlayer) || ("-- "+Translator.getString("Random")+" --").equals(humanPlayer)) {
				// look for the player that was requested when starting Vox 
				for (int i=0; i<ops.players.size(); i++) {
					Player p = getPlayer(i);
					if (!p.isHuman() && p.getName().equals(humanPlayer)) { 
						return i;
					}
				}
			}
		}
		// Humans keep getting added in random order
		int randStart = SS.rand.nextInt(ops.players.size()); // inclusive
		for (int i=0; i<ops.players.size(); i++) {
			int checkPlayer = (randStart+i)%ops.players.size();
			Player p = getPlayer(checkPlayer);
			if (!p.isHuman() && stats.getArmies(checkPlayer)>0 && checkPlayer != 0) { // 0 is neutral
				return checkPlayer;
			}
		}
		return -1;
	}

	/**
	 * Matches the name without regard to case and never returns the neutral player 0; returns -1
	 * for a null name or no match.
	 */
	private int getAItoReplace (String desiredPlayer) {
		if (desiredPlayer != null) {
			// look for the player that was requested, skipping player 0 (Neutral)
			for (int i=0; i<ops.players.size(); i++) {
				Player p = getPlayer(i);
				if (!p.isHuman() && p.getName().equalsIgnoreCase(desiredPlayer) && i != 0) { 
					return i;
				}
			}
		}
		return -1;
	}
	
	public List getPlayers()                    {return ops.players;}
	
	/**
	 * getPlayer returns null for an unknown ID, so the ID must belong to a loaded player.
	 */
	public boolean isHuman(int ID)              {
		Player p = getPlayer(ID);
		return p.isHuman();
	}

	/**
	 * Returns the player ID of a human player, or -1 if there are no humans.
	 */
	public int getFirstHumanID() {
		for (int i=0; i<ops.players.size(); i++) {
			Player p = getPlayer(i);
			if (p.isHuman()) return i;
		}
		return -1;
	}

	/** 
	 * This is the TOTAL number of players, even the zero-player.
	 */
	public int getNumberOfPlayers()             {return ops.players.size();}
   	
   	public void setTeams(List teams)            {this.teams = teams;}
   	public void setGameRound(int gameRound)    {masterWorld.roundCount = gameRound;}
   	
   	public void setPlayerInfoLocation(String pointString)   {ops.playerInfoPointString = pointString;}
   	/**
   	 * The value comes from the map text; a non-numeric value makes Integer.parseInt throw
   	 * NumberFormatException.
   	 */
   	public void setCountryBorderWidth(String pointString)   {ops.borderWidth = Integer.parseInt(pointString);}
   	public void setLines(List lines)            {this.lines = lines;}
   		
	/**
	 * Builds the game once a map's data has arrived. The master world gets the real countries;
	 * each player's world gets its own clones and a bot set up for that player. Money is seeded,
	 * humans are seated, and every client gets the map, the round and the money. The game starts
	 * only when the start rule below allows it.
	 */
	public void finishedLoading () {
		// Each country checks its initial units before any world is built from the countries.
		for (int i=0; i<countries.size(); i++) ((Country)countries.get(i)).initialUnitSanityCheck();
		
		ops.setStartTime();
   		masterWorld = new VoxWorld(this, -1);
   		masterWorld.setPlayers(ops.players);
   		masterWorld.setCountries(countries);
   		masterWorld.setContinents(continents);
		masterWorld.setUnitOriginalCountries();

   		// All four per-player arrays share the player count, so any player ID indexes all of them.
   		worlds = new VoxWorld[ops.players.size()];
   		waitingForPlayer = new boolean[worlds.length];
   		tookLastTurn = new boolean[worlds.length];
   		givenUp = new boolean[worlds.length];
   		botTakeoverMemory = new Hashtable();
   		soloGameSurrenderWinner = null;
   		
   		for (int i=0; i<worlds.length; i++) {
   			worlds[i] = new VoxWorld(this, i);
   			// Each private world starts on the master's round number, which a saved game may
   			// already have set through setGameRound.
   			worlds[i].roundCount = masterWorld.roundCount;
   			worlds[i].setPlayers(ops.players);
   			worlds[i].setCountries(cloneCountries());
   			worlds[i].setContinents(continents);
   			worlds[i].setupBot(getPlayer(i));
  		
	   		tookLastTurn[i] = true; // they'll get the turn when first offered
	   		givenUp[i] = false;
   		}
   		
   		stats = new Stats(this, getNumberOfPlayers());
   		statsHistory = new StatsHistory();
   		currentTurnStartedAtTime = new Date().getTime();
   		
   		// A player without saved money starts with their income from the new Stats. A saved value
   		// that fails to parse leaves 0, and a negative value is raised to 0. The same amount goes
   		// into the master and every private world so all views agree.
   		for (int i=0; i<ops.players.size(); i++) {
   			Player p = getPlayer(i);
   			int startingMoney = 0;
   			if (p.startingMoney == null) {
   				startingMoney = stats.getIncome(i);
   			} else {
   				try {
   					startingMoney = Integer.parseInt(p.startingMoney);
   				} catch (Exception t) {
   					SS.debug("Error restoring saved money values: "+t);
   				}
   			}
   			
   			startingMoney = Math.max(startingMoney, 0);
   			
   			masterWorld.setMoney(p, startingMoney);
   			for (int w=0; w<worlds.length; w++) {
   				worlds[w].setMoney(p, startingMoney);
   			}
   		}		
   		
   		// Humans must be added AFTER all other initialization is complete
   		setHumanPlayers();
   		
   		// Sends the options, extra lines, continents and countries to every client before the
   		// round starts, because startNewRound and the money info refer to them.
   		for (int i=0; i<connections.size(); i++) {
   			VoxNetClient vc = (VoxNetClient)connections.get(i);
   			vc.setVoxOptions(ops);
   			vc.setExtraLines(lines, ops.height);
   			vc.setContinents(continents);
			vc.setWorldData(countries); 
   		}

		for (int i=0; i<connections.size(); i++) {
			VoxNetClient vc = (VoxNetClient)connections.get(i);
			vc.startNewRound(turnTimeLeft());
			sendMoneyInfo(vc);
			// Clients already named as a player's controller get that player's ID again.
			Player p = getPlayerFor(vc.name());
			if (p!=null) vc.setPlayerID(p.getID());
		}
		
		// The team listing is sent only when at least one non-guest connection exists.
		if ((connections.size()-getNumberOfGuestOnly()) > 0 ) {
			for (int w=1; w<worlds.length; w++) {
				Player p = getPlayer(w);
				println(p.name() + " on team " + p.getTeam() + " : " + p.getAgentType() + (p.controlledBy!=null ? " "+p.controlledBy : ""));
			}
		}

		
   		boolean startingGame = false;
   		// && binds tighter than ||. The game starts at once for a bots-only game ("-- None --"),
   		// or when a human is seated and this is not a saved game. A saved game waits until the
   		// saved player joins through addClient.
   		if ("-- None --".equals(humanPlayer) || numberHumanPlayers() > 0 && !savedGame) startingGame = true;
   		else {
   			SS.debug("Server finished loading map with no clients. don't start the game yet", 1);
   			printMessage("There are no human players, so the game will not start yet");
   			// With the start time at 0 the timer reads as expired, but turnTimerExpired does
   			// nothing while gameStarted is false, so the round just waits.
   			currentTurnStartedAtTime = 0;
			gameStarted = false;
   		}
   		
   		if (startingGame) {
   			doTurnMoves();
			startGameLoopThread();
		}
		
  		updateTracker(); // first ping, lame duck not calculated yet
  	}
	
	public int numberHumanPlayers() {
		int count = 0;
		for (int i=0; i<ops.players.size(); i++) {
			Player p = getPlayer(i);
			if (p.isHuman()) ++count;
		}
		return count;
	}

	/**
	 * First tells every private world that the round is ending. It then gathers each world's
	 * commands in player-ID order into one list and clears them. The full list goes to every
	 * client and world, and it replaces the master's commands so endOfRound resolves the battles
	 * from it.
	 */
	public void revealAllMoves() {
		for (int i=0; i<worlds.length; i++) {
			worlds[i].roundIsEnding();
		}
		SS.debug("Server CommandList.round-"+masterWorld.roundCount+":", 3);
		List fullCommandList = new ArrayList();
		for (int i=0; i<worlds.length; i++) {
			List commands = worlds[i].getCommands();
			for (int c=0; c<commands.size(); c++) {
				SS.debug("Server fullCommandList.round-"+masterWorld.roundCount+"-"+commands.get(c), 3);
				fullCommandList.add(commands.get(c));
			}
			worlds[i].clearCommands();
		}
		System.out.println(""); // ensure only one newline
		for (int i=0; i< connections.size(); i++) ((VoxNetClient)connections.get(i)).showAllCommands(fullCommandList);
		for (int i=0; i<worlds.length; i++) worlds[i].showAllCommands(fullCommandList);
		masterWorld.clearCommands();
		masterWorld.addCommands(fullCommandList);
	}
	   	
	public void updateCountry(Country c, boolean castleConquered) { 
		updateCountry(c, castleConquered, false);
	}
	
	/**
	 * Every client gets the country's ID, the conquest flag and its unit XML. The chat notice
	 * shows a castle build ahead of a conquest, and neither notice is sent when both flags are
	 * false.
	 */
	public void updateCountry(Country c, boolean castleConquered, boolean castleBuilt) { 
		for (int i=0; i<connections.size(); i++) {
			((VoxNetClient)connections.get(i)).encodeln("updateCountry: "+c.getID()+" "+castleConquered+" "+c.getUnitStackGroup().toStringXML());
		}
		if (castleBuilt) {
       	 printMessage(c.getUnitStackGroup().getCastle().getOwner().getName()+" built a Castle in "+c.getName()+"!", true);
		} else if (castleConquered) {
        	 printMessage(c.getName()+" conquered by "+c.getOwner().getName()+"!", true);
		}
	}
	
	/**
	 * Resolves a round on the master world, hands the result back to every private world, and
	 * records stats. It then either declares a winner or starts the next round. Runs on the
	 * end-of-round loop thread.
	 */
	public void endOfRound() {
		SS.debug("SERVER endOfRound", 1);
		
		boolean[] replaceWithBots = new boolean[ops.players.size()];
		for (int i=0; i<ops.players.size(); i++) {
			replaceWithBots[i] = false;
			Player p = getPlayer(i);
			// A human is marked for bot takeover when they had no commands last round and none
			// this round, hold more than 14 armies and have not surrendered. Example: a player
			// sends nothing in round 3, so tookLastTurn becomes false; if they send nothing in
			// round 4 too, they are flagged.
			if (p.isHuman() && !tookLastTurn[i] && !masterWorld.hasCommandsFrom(p) && stats.getArmies(i) > lameDuckCount && !givenUp[i]) {
				replaceWithBots[i] = true;
			}
			tookLastTurn[i] = masterWorld.hasCommandsFrom(p);
		}
		
	   	// Battles are resolved on the master first; the private worlds then get fresh clones of
	   	// the resolved countries, so every player starts the new round from the same real board.
	   	masterWorld.resolveBattles();
   		masterWorld.calculateIncomes();
   		masterWorld.setUnitOriginalCountries(); 
	   	setCountries( masterWorld.getCountries() );  // pick up any captured countries
		for (int i=0; i < worlds.length; i++) {
			worlds[i].setCountries( cloneCountries() );
		}

		// The finished round's stats are added to the history before Stats is rebuilt from the new
		// board; incomes below come from the rebuilt Stats.
		statsHistory.addRound(getNumberOfPlayers(), stats);
		stats = new Stats(this, getNumberOfPlayers());
		currentTurnStartedAtTime = new Date().getTime();
		
		Team possibleWinner = gameOverConditions();
		if (possibleWinner != null) {
			gameOver = true;
			Team winnerTeam = possibleWinner;
			// When the largest player is on the winning team, its own win text is used: the
			// generic human text for a human, or its world's bot text. Otherwise the generic human
			// text is used.
			Player winner = getPlayer( stats.getLargestPlayer() );
			String agentWinText = "All your Vox are Belong to Us!";
			if (winner.getTeam().equals(winnerTeam)) {
				if (winner.isHuman()) {
					agentWinText = Human.youWonStatic();
				} else {
					agentWinText = worlds[winner.getID()].youWonText();
				}
			} else {
				SS.debug("winning case 283745669");
				agentWinText = Human.youWonStatic();
			}

			// bubble sort to get the people who had the most armies for the winning team
			List winningPlayers = new ArrayList();
			for (int i=0; i<ops.players.size(); i++) {
				Player p = getPlayer(i);
				if ( p.getTeam().equals(winnerTeam) ) {
					winningPlayers.add( p );
				}
			}
			boolean changeMade = false;
			do {
				changeMade = false;
				// Each pass moves a player ahead of its neighbour when the neighbour has more
				// armies, until a pass makes no move. Example: armies [3, 9] become [9, 3].
				for (int i=0; i<winningPlayers.size()-1; i++) {
					int pID = ((Player)winningPlayers.get(i)).getID();
					int pID2 = ((Player)winningPlayers.get(i+1)).getID();
					if (stats.getArmies(pID) < stats.getArmies(pID2)) {
						winningPlayers.add(i, winningPlayers.remove(i+1));
						changeMade = true;
					}
				}
			} while (changeMade);

			// list players on the winning team, biggest first
			String playerlist = "";
			// Builds a list of brains with a leading space, joined by the translated "and", for
			// example " A and B".
			boolean needSeperator = false;
			for (int i=0; i<winningPlayers.size(); i++) {
				Player p = (Player)winningPlayers.get(i);
				if (needSeperator) {
					playerlist += " "+ Translator.getString("and") +" "+p.getBrain();
				} else {
					playerlist += " "+p.getBrain();
				}
				needSeperator = true;
			}
			agentWinText = "\""+agentWinText+"\"";
			// StatsHistory decodes the whole text, so the names are encoded as well as the words.
			String winText = playerlist+"```"+winnerTeam.getName()+" "+winnerTeam.getSymbol()+" "+Translator.getString("Wins")+"! ``` ```";
			try {
				// Both texts are URL-encoded as UTF-8; if the encoding fails, the raw text is kept
				// and the trace logged.
				agentWinText = URLEncoder.encode(agentWinText, "UTF-8");
				winText = URLEncoder.encode(winText, "UTF-8");
			} catch (Exception eex) {
				SS.debug("could not encode: "+agentWinText);
				eex.printStackTrace();
			}
			agentWinText = agentWinText.replaceAll("\n", "```");
			
			gameOverText = winText+agentWinText+""; 
			statsHistory.gameOverText = gameOverText;
			statsHistory.winningTeamName = winnerTeam.getName();
			ops.setEndTime();
			printMessage("Game over after round "+masterWorld.roundCount+", lasted for "+ops.gameLengthReadable()+"!", true);
			gameOver(gameOverText);
			
			// Only network games marked internet-public post a game record.
			if (ops.allowNetworkPlayers && ops.internetPublic) {
				sendGameRecord(); // to the network database
			}
			
			// Returning here skips the round increment and income; the loop then stops because
			// gameOver is now true.
			return;
		}
		
		masterWorld.roundCount++;
  		for (int i=0; i<worlds.length; i++) worlds[i].roundCount++;

		giveOutIncomes();
		masterWorld.clearCommands();
		
		// The loop stops sending as soon as the server is killed.
		for (int i=0; i < connections.size() && !killed; i++) {
			VoxNetClient vc = (VoxNetClient)connections.get(i);
			vc.startNewRound(turnTimeLeft());
			sendMoneyInfo(vc);
		}
		
	 	doTurnMoves();

	 	// send any finished-takeovers for any players who missed their last 2 turns
	 	if ( ops.allowNetworkPlayers ) {
	 		for (int i=0; i<replaceWithBots.length; i++) {
	 			if (replaceWithBots[i]) {
	 				Player p = getPlayer(i);
	 				printMessage(p.controlledBy+" hasn't moved the last 2 turns, replacing with a bot", true);
					this.botTakeoverMemory.put(p.controlledByKey, p.getName());
	 				dealWithChat("/setAI "+i+" Holdem");
	 			}
	 		}
	 	}
	}
	
	/**
	 * Posts the finished game to the rankings service when at least two humans took part, counting
	 * players replaced by bots. The body is form-encoded name=value pairs; the player list is
	 * exported with keys, and only server-sent chat lines go into extraInfo. Runs on the
	 * end-of-round loop thread, so the retries below keep that thread waiting.
	 */
	private void sendGameRecord() {
		if (this.numberHumanPlayers()+this.botTakeoverMemory.size() < 2) {
			System.out.println("Less then 2 human players, don't send results to the online DB");
			return;
		}

		StringBuffer varlist = new StringBuffer("version=");
			varlist.append(1.2F);
			varlist.append("&networkKey=");
			varlist.append(networkKey);
		try {
			varlist.append("&map=");
			varlist.append(URLEncoder.encode(map, "UTF-8"));
			
			varlist.append("&hostName=");
			varlist.append(URLEncoder.encode(serverName(), "UTF-8"));
						
			varlist.append("&startTime=");
			varlist.append(ops.gameStartedTime);
			
			varlist.append("&endTime=");
			varlist.append(ops.gameEndedTime);
			
			varlist.append("&timer=");
			varlist.append(ops.useTurnTimer ? ops.turnTimerLength : 0);
			
			varlist.append("&rounds=");
			varlist.append(masterWorld.roundCount);
	
			varlist.append("&statsHistory=");
			varlist.append(URLEncoder.encode(statsHistory.toStringXML(), "UTF-8"));
			
			varlist.append("&playerList=");
			// The flag is raised only around this single export and lowered right after it.
			Player.exportingWithKeys = true;
			varlist.append(URLEncoder.encode(XMLTool.getListXML(ops.players, "vplayer"), "UTF-8"));
			Player.exportingWithKeys = false;
			
			varlist.append("&extraInfo=");
   			for (int m=0; m<chatlog.size(); m++) {
   				ChatEntry chat = (ChatEntry)chatlog.get(m);
   				if (chat.from == null) {
   					varlist.append(URLEncoder.encode(chat.text, "UTF-8"));
   				}
   			}
		} catch (UnsupportedEncodingException unex) {
			unex.printStackTrace();
			printMessage("Error: UnsupportedEncodingException.");
		}

		String urlstring = "http://rankings.example/vox/addranking1.php"; 
		String postData  = varlist.toString();

		// tries runs from 0 to 4, giving five attempts with a 10-second pause between them and
		// none after the last. A non-empty message element counts as success: it is split on "~",
		// and each line is broadcast, stored in the chat log and printed.
		final int tryCount = 4;
		for (int tries=0; tries<=tryCount; tries++) {
			try {
				String inputFull = URLTool.postToURL( urlstring, postData, "UTF-8" );
				String input     = XMLTool.extract("message", inputFull);

				if (input != null && !"".equals(input.trim())) {
					// output will be in a human-readable structure that can be turned into a list
	    	    	StringTokenizer tok = new StringTokenizer(input, "~");
	    	    	while (tok.hasMoreTokens()) {
	    	    		String line = tok.nextToken();
	    	    		printMessage(line, true);
	    	    		System.out.println(line);
	    	    	}
					return;
				}

				// something wrong, retries
				if (tries < tryCount) {
					printMessage("Error sending rankings (empty response). Vox will try again in 10 seconds.");
					Thread.sleep(10000);
				}
			} catch (Throwable t) {
				if (tries < tryCount) {
					try {
						printMessage("Error sending rankings ("+t+"). Vox will try again in 10 seconds.");
						Thread.sleep(10000);
					} catch (Throwable y) {
						// can't do much about that
					}
				}
		
				System.out.println("Vox -> Error adding internet record info: ");
				t.printStackTrace();
			}
		}

		// if we got here, something failed a few times in a row
		printMessage(Translator.getString("errorSendingRankings"), true);
	}
	
	/**
	 * Marks every player as awaited, then a new thread asks each non-human world in turn for its
	 * bot moves; humans send their own moves. The worlds != null check stops the loop if kill
	 * clears the worlds while bots are thinking.
	 */
	private void doTurnMoves() {
		SS.debug("doTurnMoves round "+masterWorld.roundCount, 1);
	   	waitingForAnyone = true;
	   	for (int i=0; i<worlds.length; i++) waitingForPlayer[i] = true;
		new Thread("BotMoves") {
			public void run() {
		   		for (int i=0; worlds != null && i<worlds.length; i++) {
		   			if (isHuman(i)) {
		   				// humans send their own moves
		   			} else {
		   			   	VoxWorld localWorld = worlds[i];
						SS.debug("Player "+i+"-"+getPlayer(i).getName()+" starting to think...", 1);
		   			   	localWorld.getBotMoves();
		   			}
		   		}
			}
	   	}.start();
	}

	/**
	 * Sends every client the final timer state and the stats history for the game-over graph, then
	 * updates the tracker.
	 */
	private void gameOver(String gameOverText) {
		for (int i=0; i<connections.size(); i++) {
			VoxNetClient vc = (VoxNetClient)connections.get(i);
			vc.startNewRound(turnTimeLeft());
			vc.gameOver(statsHistory);
		}
		updateTracker();	
	   	
    	// headless autoplay mode to do remote client tests
	   	if (false) {
	   		autoplayHandler();
	   	}
	}

	/**
	 * Restarts a finished game on its own thread. Unless superfast is on, it first counts down 60
	 * seconds and announces the time left and the player count at 60, 50, 40, 30, 20 and 10
	 * seconds.
	 */
	public void autoplayHandler() {
		Runnable autoplayRunnable = new Runnable() {
			public void run() {
				if (!PrefsCache.superfast) {
					for (int i=0; i<60; i++) {
						if (i%10==0) {
							printMessage("tra: 3 :Autoplaygamewillstart: "+(60-i)
							   +" :seconds: - "+(connections.size()-getNumberOfGuestOnly())+"/"+(connections.size())+" :players:");
						}
						
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							SS.debug("autoplay exception 83746");
						}
					}
				}
				if (gameOver) {
		   		    startNewGame();
				}
			}
		};
		
		new Thread(autoplayRunnable, "Headless-Autoplay-runner").start();
	}
   	
   	/**
   	 * Clones each country in list order, so each clone's index still equals its ID.
   	 */
   	public List cloneCountries() {
   		List result = new ArrayList();
   		for (int i=0; i<countries.size(); i++) {
   			Country c = (Country)countries.get(i);
   			result.add(c.clone());
   		}
   		return result;
   	}

	/**
	 * Adds each player's income from the current Stats to their master-world money and writes the
	 * same total into every private world. Example: 20 money plus 7 income gives 27 in every view.
	 * A negative result dumps the current stack to the log.
	 */
	public void giveOutIncomes () {
		for (int i=0; i<ops.players.size(); i++) {
			Player p = getPlayer(i);
			int oldMoney = masterWorld.getPlayerMoney(p); 
			masterWorld.setMoney(p, oldMoney + stats.getIncome(i) );// in case they were using income
			for (int w=0; w<worlds.length; w++) {
				worlds[w].setMoney(p, oldMoney + stats.getIncome(i) );// in case they were using income
			}
			if (masterWorld.getPlayerMoney(p) < 0) {
				Thread.dumpStack();
			}
		}
	}

	// ********************************************************************
   	// VoxWorldManager impl
   	// ********************************************************************

	public void refreshBuyPanel(Object foo) {}

	/**
	 * Searches by the player's ID, not by list position, and returns null for an unknown ID.
	 */
	public Player getPlayer(int playerID) {
		for (int i=0; i<ops.players.size(); i++) {
			if (((Player)ops.players.get(i)).getID() == playerID) return (Player)ops.players.get(i);
		}
		return null;
	}

	public void orderExplosion(int playerID, int country)           {}
		
	public void orderExplosion(int playerID, int country, boolean nuke) {
		SS.debug("control superclass explode nuke");
	}
		
// ********************************************************************
	
	public void dealWithChat (String chat) {
		dealWithChat(chat, null);
	}
	
	/**
	 * Plain text is logged and broadcast. Slash commands are matched in this order, and the first
	 * match runs and returns. Exact forms such as "/t", "/me" and "/desc" are checked before the
	 * forms with text after them. Any exception, for example from a bad number, is caught and
	 * logged at the end.
	 */
	public void dealWithChat (String chat, VoxNetClient from) {
		try {
			if (!chat.startsWith("/")) {
				chatlog.add(new ChatEntry(chat, (from==null) ? null : from.name()));
				
				String output = chat;
				if (from!= null) output = from.name()+": "+output;				 
				sendToAllClients(output);
				// A bare "play" or "help" also gets a hint to add the slash.
				if ("play".equals(chat) || "help".equals(chat)) printToFrom(from, "Enter a slash before a word for command words like " + chat + ". Try: /" +chat);
				return;
			}
			
			if (Vox.headless) System.out.println((from!=null ? from.name()+": "+chat : chat));
			
			// Zeroing the start time makes the turn read as expired, and turnTimerExpired then
			// releases the round if one is being waited for.
			if (chat.startsWith("/forceend")) {
				if (fullPowers(from)) {
					currentTurnStartedAtTime = 0;
					turnTimerExpired();
				}
				return;
			}

			if (chat.equals("/start")) {
				// A restart is refused in a network game when the requester lacks full powers,
				// every available connection is already seated and the game is not over, unless
				// the server is not headless and the requester has the server's name.
				if (ops.allowNetworkPlayers && !fullPowers(from) && numberHumanPlayers()>=numberAvailablePlayers() 
						&& !gameOver 
						&& (Vox.headless || !from.name().equals(serverName())) ) {           
					printToFrom(from, "Restart is not allowed at this time");
					return;
				} else if (gameOver && !ops.gameOver1Turn()) {
					printToFrom(from, "Castle Vox waits 1 turn time before starting a new game, so everyone has a chance to see the game-over graph ("
						+ StringTool.timeFormat((ops.turnTimerLength*1000) - ops.gameOverForHowLong()) + " left)");
					return;
				} else {
					startNewGame();
					return;
				}
			}
			if (chat.startsWith("/settime")) {
				if (fullPowers(from)) {
					// The number is read after the first space. Any non-zero value is raised to at
					// least 15 seconds, so "/settime 5" gives 15, and 0 turns the timer off. The
					// value is stored in prefs and takes effect when startNewGame rebuilds the
					// options.
					String time = chat.substring(chat.indexOf(" ")+1);
					
					int seconds = Integer.parseInt(time);
					
					if (seconds != 0) seconds = Math.max(seconds, 15);
					Prefs.putInt("turnTimerSeconds", seconds);
    				Prefs.putBoolean("turnTimer", seconds!=0);
    				
    				Vox.timeParam = seconds; // set it to take effect next game

					createNewOps = true;
					printMessage("The turn time for the next game has been set to " + seconds + " seconds");
				}
				return;
			}
			if (chat.startsWith("/map")) {
				// "/map" alone has length 4 and gets the help text; substring(5) skips "/map " to
				// get the name.
				if (chat.length() < 5) {
					printToFrom(from, "tra: 3 Enter the name of a map to change to. Example: /map Hex Lords");
					return;
				}
				
				if (longTimer()) {
					printToFrom(from, "tra: 3 You cannot change the map in long-timer hosts");
					return;
				}
				
				// The name is compared without regard to case against the plugin map list. A match
				// sets the map and the pref for the next game; the running game is not reloaded.
				String desiredMap = chat.substring(5).toLowerCase();
				Vector mapList = PluginManager.getInstance().getMapList();
		
				for (int j=0; j<mapList.size(); j++) {
					String mapCheck = (String)mapList.get(j);
					if (mapCheck.toLowerCase().equals(desiredMap)) {
						printMessage("tra: 3 The map for the next game has been set to " + mapCheck);
						map = mapCheck;
						Vox.mapParam = mapCheck; // set it to take effect
    					Prefs.put("mapSelector", mapCheck);
						 
						return;
					}
				}
	    		 
				printMessage("tra: 3 :Error:: No map found named '" + chat.substring(5) + "'");
				return;
			}
			
			if (chat.equals("/u") || chat.equals("/users")) {
				sendUserlist(from);
				return;
			}
	
			// A watch-only client is forced to guest status. Otherwise /g toggles guest status,
			// /go only turns it on, and /gi only turns it off.
			if (chat.equals("/g") || chat.equals("/guest")) {
				 if (from.watchOnly()) {
					  from.guestOnly = true;
					  from.printMessage("You have guest-only status in this room and cannot play. You need to ``vox/buy/?source=guestin`Register Castle Vox` to play long-term games online");
					  return;
				 }
				 from.guestOnly = !from.guestOnly();
				 if (from.guestOnly) printMessage(from.name() + " has guested out");
				 else printMessage(from.name() + " is available to play");
				 return;
			}
			 
			if (chat.equals("/go")) {
				 if (!from.guestOnly) {
					  from.guestOnly = true;
					  printMessage(from.name() + " has guested out");
				 }
				 return;
			}
	
			if (chat.equals("/gi")) {
				if (from.watchOnly()) {
					  from.guestOnly = true;
					  from.printMessage("You have guest-only status in this room and cannot play. You need to ``vox/buy/?source=guestin`Register Castle Vox` to play long-term games online");
					  return;
				}
				if (from.guestOnly) {
					from.guestOnly = false;
					printMessage(from.name() + " is available to play");
				}
				return;
			}
	
			// Clients without full powers are refused; the console or a full-powers client shuts
			// the whole server down.
			if (chat.equals("/quit")) {
				if (from != null && !fullPowers(from)) {
					from.printMessage("No Thanks");
				} else {
					kill();
				}
				return;
			}
			
			// Requires a summary after the word. The report bundles the logged output, which
			// assumes System.out is a LogFile, together with the exported prefs before it is sent.
			if (chat.startsWith("/debug")) {
				String extraText = chat.substring(6);
				
				if ("".equals(extraText.trim())) {
					printToFrom(from, "Please enter a single line summary with your report. i.e: /debug the player info table is broken");
					return;
				}

				String logReport = "Vox "+from.name()+" DEBUG: "+chat+"\n"+((LogFile)System.out).getLog()+"\n\n"+Prefs.exportSubtree()+"\n\n";
				SSApp.alertSellaza(logReport);
				printToFrom(from, "Your debugging info has been sent to Larkfield Software. Email any extra details to feedback@mail.example");
				return;
			}
			
			if (chat.startsWith("/report")) {
				String extraText = chat.substring(7);
				
				if ("".equals(extraText.trim())) {
					printToFrom(from, "Please enter a single line summary with your report. i.e: /report BadApple is being abusive");
					return;
				}

				String logReport = "Vox "+from.name()+" report: "+chat+"\n";
				return;
			}
			
			if (chat.trim().equals("/t")) {
				printToFrom(from, "You must enter a message for team-chat. i.e.: /t protect my castle!");
				return;
			}
			
			// Team chat is logged with its "/t " prefix so addClient can replay it only to the
			// same team. Clients get it when their team equals the sender's, and clients with no
			// team share it with a sender who has none. Bot-run players on the team, never player
			// 0, get it through their worlds.
			if (chat.startsWith("/t ")) {
				chatlog.add(new ChatEntry(chat, (from==null) ? null : from.name()));
				
				Team t = (from==null) ? null : getTeamFor(from);
				String output = chat.substring(chat.indexOf(" ")+1);
				if (from!= null) output = from.name()+": "+output;				 
				for (int i=0; connections!=null && i < connections.size(); i++) {
					VoxNetClient vc = (VoxNetClient)connections.get(i);
					Team t2 = getTeamFor(vc);
					if (t==null && t2==null || (t!=null && t.equals(t2)) ) {
						vc.takeChatColored(output, null);
					}
				}
				for (int j = 1; j < ops.players.size(); j++) {
				   if (getPlayer(j).getTeam().equals(t) && (getPlayer(j).controlledBy == null)) {
				      worlds[j].chat("/t "+output);
				   }
				}
				return;
			}
			
			// Watch-only clients, clients already seated and full games (every player but neutral
			// is human) are refused. The text after "/play " names the wanted player. A client
			// that was replaced by a bot may only reclaim the same player. Example: a client that
			// used to control Red is refused "/play Blue", while "/play" or "/play Red" returns
			// them to Red.
			if (chat.startsWith("/play")) {
				if (from.watchOnly()) {
					from.printMessage("You have guest-only status in this room and cannot play. You need to ``vox/buy/?source=guestin`Register Castle Vox` to play long-term games online");
					return;
				}
			
				Player alreadyControlling = getPlayerFor(from.name());
				if (alreadyControlling != null) {
					from.printMessage("You already control player "+alreadyControlling.name());
					return;
				}
			
				if (numberHumanPlayers() == ops.players.size()-1) {
					from.printMessage("This game is full of human players. Try another room, hosts listed in green have open player positions");
					return;
				}

				// desiredPlayer is possibly <null>
				String desiredPlayer = (chat.length() > "/play ".length()) ? chat.substring("/play ".length()) : null;
				
				// a player who was replaced by a bot must take back the same player
				Object previousPlayer = botTakeoverMemory.get(from.key()); // does not need to be a many-to-many map, this is 1-1

				if (previousPlayer != null) {
					if (desiredPlayer != null && !desiredPlayer.equals(previousPlayer)) {
						from.printMessage("You used to control "+previousPlayer+". You cannot take control of a different player");
						return;
					} else {
						// ok to play as this bot
						if ( !transferBot(from, previousPlayer.toString()) ) {
							from.printMessage("Could not transfer player "+desiredPlayer);
						}
						return;
					}
				} // else player has no memory
				
				if ( !transferBot(from, desiredPlayer) ) {
					from.printMessage("Could not transfer player "+desiredPlayer);
				}
				
				return;
			}
			
			if (chat.equals("/me")) {
				printToFrom(from, "Please enter an action. i.e.: /me laughs");
				return;
			}
	
			// Emotes go to clients as EMOTE lines with the sender's name in front, are logged for
			// replay, and reach bots as "/me" chat.
			if (chat.startsWith("/me ")) {
				chatlog.add(new ChatEntry(chat, (from==null) ? null : from.name()));
				
				String output = chat.substring(chat.indexOf(" ")+1);
				if (from!= null) output = from.name()+" "+output;				 
				for (int i=0; connections!=null && i < connections.size(); i++) {
					VoxNetClient vc = (VoxNetClient)connections.get(i);
					vc.encodeln("EMOTE: "+output);
				}
				sendMessageToBots("/me "+output);
				return;
			}
				
			// Looks up the country with that ID on the master world and reports the most valuable
			// enemy border within range 2.
			if (chat.startsWith("/getMostValuableEnemyBorder")) {
				int ID = Integer.parseInt(chat.substring(chat.indexOf(" ")+1));
				Country fromCountry = masterWorld.getCountriesArray()[ID];
				Country dest = CountryPathFinder.getMostValuableEnemyBorder(fromCountry, 2, masterWorld);
				printToFrom(from, "getMostValuableEnemyBorder("+fromCountry+", range 2) = "+dest);
				return;
			}
			
			// Sends the requester the stats history XML; the client handles the saving.
			if (chat.startsWith("/saveGame")) {
				from.encodeln("saveGame: "+statsHistory.toStringXML());
				return;
			}
			 	 
			if (chat.trim().equals("/desc")) {
				printToFrom(from, description);
				return;
			}
			
			if (chat.trim().equals("/surrender")) {
				surrender(from);
				return;
			}
			
			if (chat.trim().equalsIgnoreCase("/pingtracker") || chat.trim().equalsIgnoreCase("/ping") ) {
				updateTracker();
				return;
			}
	
			// In public games it replaces the tracker with a new one after stopping the old one.
			if (chat.trim().equalsIgnoreCase("/pingfix") ) {
				if (ops.internetPublic) {
					voxTracker.stop();
					voxTracker = new VoxTracker(this);
				}
				return;
			}
			
			if (chat.trim().equalsIgnoreCase("/version") ) {
				printToFrom(from, "Castle Vox server version 1.2");
				return;
			}
	
			// Only a full-powers sender can change the description; it is broadcast and the
			// tracker is updated.
			if (chat.startsWith("/desc ")) {
				if (fullPowers(from)) {
					description = chat.substring(chat.indexOf(" ")+1);
					printMessage(description);
					updateTracker();
				}
				
				return;
			}
		
			if (chat.startsWith("/boot ")) {
				if (fullPowers(from)) {
					String name = chat.substring(chat.indexOf(" ")+1);
					VoxNetClient vc = getConnectionNamed(name);
					if (vc==null) {
						printToFrom(from, "No client found with that name");
					} else {
						vc.kill();
					}
				} else {
					from.printMessage("Not allowed to boot");
				}
				return;
			}
			 	 
			// The format is "/setAI <id> <ai>". Example: "/setAI 3 Holdem" has its first space at
			// 6, so IDpos is 7; the next space is at 8, giving ID "3" and AI "Holdem". In public
			// games only full-powers senders may use it.
			if (chat.startsWith("/setAI")) {
				if (from != null && from.watchOnly()) {
					from.printMessage("You have guest-only status in this room and cannot play. You need to ``vox/buy/?source=guestin`Register Castle Vox` to play long-term games online");
					return;
				}
				if (ops.internetPublic && !fullPowers(from)) {
					printToFrom(from, "AI changes are not allowed in public multi-player games. Type /play in the chat to join the game");
					return;
				}
				int IDpos = chat.indexOf(" ")+1;
				int ID = Integer.parseInt(chat.substring(IDpos, chat.indexOf(" ", IDpos+1)));
				String newAI = chat.substring(chat.indexOf(" ", IDpos+1)+1);
				switchAI(ID, newAI, from);
				return;
			}
	
			if (chat.startsWith("/waiting") || chat.equals("/w")) {
				String result = waitingForList();
				printToFrom(from, "Game is waiting for: "+result);
				return;
			}
	
			printToFrom(from, "Unknown command: "+chat);
		} catch (Throwable t) {
			SS.debug("Exception in dealWithChat(" +chat+", "+from);
			t.printStackTrace();
		}
	}


	/**
	 * With no client the text goes to standard output, which is where console commands get their
	 * replies.
	 */
	public void printToFrom(VoxNetClient from, String text) {
		if (from == null) System.out.println(text);
		else from.printMessage(text);
	}

	public String connectedNamesList() {
		String result = "";
		for (int i=0; i<connections.size(); i++) {
			VoxNetClient n = (VoxNetClient)connections.get(i);
			result += n.name() + ", ";				
		}
		// Drops the trailing ", " when at least one name was added; with no connections the result
		// is empty.
		if (result.length()>2) result = result.substring(0, result.length()-2);
		return result;
	}
		
	
	/**
	 * If the timer is more than 8 hours.
	 */
	boolean longTimer() {
		// turnTimerLength is in seconds here: 60*60*8 is 28800, so a timer longer than 28800
		// seconds counts as long.
		return ops.useTurnTimer && ops.turnTimerLength > 60*60*8;
	}
	
	/**
	 * In the first round of a public timed game with fewer living humans than non-neutral slots,
	 * it reports that the game is waiting for humans or the timer. After game over it reports the
	 * restart wait. Otherwise it lists the brains of awaited players with more than 14 armies who
	 * have not surrendered.
	 */
	public String waitingForList() {
		if (masterWorld.roundCount==1 && ops.internetPublic && ops.useTurnTimer && getNumberOfHumanPlayersAlive() < getNumberOfPlayers()-1) {
			return "more human players" + (getNumberOfHumanPlayersAlive()==0 ? "" : ", or first round timer to run out");
		}
		
		if (gameOver) {
			if ((ops.turnTimerLength*1000) - ops.gameOverForHowLong() > 0) {
				return StringTool.timeFormat((ops.turnTimerLength*1000) - ops.gameOverForHowLong()) + " before a restart is allowed";
			} 
			
			return "someone to restart it";
		}
		
		String result = "";
		for (int j=0; j<waitingForPlayer.length; j++) {
			if (waitingForPlayer[j] && stats.getArmies(j)>lameDuckCount && !givenUp[j]) result += getPlayer(j).getBrain() + ", ";				
		}
		if (result.length()>2) result = result.substring(0, result.length()-2);
		if (result.equals("") && isGameOver()) {
			if ((ops.turnTimerLength*1000) - ops.gameOverForHowLong() > 0) {
				result = StringTool.timeFormat((ops.turnTimerLength*1000) - ops.gameOverForHowLong()) + " before a restart is allowed";
			} else {
 				result = "someone to restart it";
			}
		}
		return result;
	}

	/**
	 * Full powers go to the console (null), to "hostadmin" in public games, to moderators and to
	 * the local client.
	 */
	private boolean fullPowers(VoxNetClient from) {
		if (from==null) return true;
		if (ops.internetPublic && from.name().equals("hostadmin")) return true;
	 	if (from.isModerator()) return true;
		if (from.isLocalclient()) return true;
		return false;
	}
	
	/**
	 * Bot clients, recognised by the key "BOTKEY", are matched by whether their name ends with a
	 * player's name. Other clients are matched by controller name.
	 */
	private Team getTeamFor(VoxNetClient vc) {
   		if ("BOTKEY".equals(vc.key())) {
       		// search in the players to find the VC's team
       		for (int m=0; m<ops.players.size(); m++) {
       			Player p = getPlayer(m);
       			if (vc.name().endsWith(p.name())) {
       				return p.getTeam();
       			}
       		}
   		}
   		return getTeamFor(vc.name());		
	}
	
	/**
	 * Returns null when no player is controlled under that name, and also for a null name, since
	 * equalsIgnoreCase(null) is false; server chat entries therefore have no team.
	 */
	private Team getTeamFor(String vcName) {
		for (int m=0; m<ops.players.size(); m++) {
			Player p = getPlayer(m);
			if (p.controlledBy!=null && p.controlledBy.equalsIgnoreCase(vcName)) {
				return p.getTeam();
			}
		}
		return null;
	}
	
	private VoxNetClient getConnectionNamed(String name) {
		for (int i=0; i<connections.size(); i++) {
			VoxNetClient n = (VoxNetClient)connections.get(i);
			if (n.name().equalsIgnoreCase(name)) return n;			
		}
		return null;
	}
	
	
	private Player getPlayerFor(String vcName) {
		for (int m=0; m<ops.players.size(); m++) {
			Player p = getPlayer(m);
			if (p.controlledBy!=null && p.controlledBy.equalsIgnoreCase(vcName)) {
				return p;
			}
		}
		return null;
	}
	

	
	/**
	 * The console listing includes each client's IP address; the listing sent to a client leaves
	 * it out.
	 */
	private void sendUserlist(VoxNetClient from) {
		if (from==null) {
			System.out.println("  "+Translator.getString("UserList")+" - "+(connections.size()-getNumberOfGuestOnly())+"/"+(connections.size())+" "+Translator.getString("players")+":");
			for (int i=0; i<connections.size(); i++) {
				VoxNetClient n = (VoxNetClient)connections.get(i);
				System.out.println("    "+ n.name() + " "+ (n.guestOnly() ? "("+Translator.getString("guestonly")+")" : "") + " - " + n.ip());				
			}
		} else {
			from.takeChat("  "+Translator.getString("UserList")+" - "+(connections.size()-getNumberOfGuestOnly())+"/"+(connections.size())+" "+Translator.getString("players")+":");
			for (int i=0; i<connections.size(); i++) {
				VoxNetClient n = (VoxNetClient)connections.get(i);
				from.takeChat("    "+ n.name() + " "+ (n.guestOnly() ? "("+Translator.getString("guestonly")+")" : "")
					);				
			}			
		}
	}
	
	protected void printMessage(String output) {
		printMessage(output, false);
	}
    /**
     * Adds a ✱ marker on both sides and broadcasts the text. With persist set, the undecorated
     * text also goes into the chat log, so later joiners and the game record see it.
     */
    protected void printMessage(String output, boolean persist) {
		sendToAllClients("✱ "+output+" ✱");
        SS.debug(output, 1);
        
        if (persist) persistMessage(output);
	}

    
    //used for high priority text. Only valid convenience fuction for the above method
    private void println(String output) {
		sendToAllClients(output);
	}
	
	/**
	 * Reaches every client, standard output when headless, and every bot-run player.
	 */
	private void sendToAllClients(String output) {
		for (int i=0; connections!=null && i < connections.size(); i++) {
			((VoxNetClient)connections.get(i)).takeChat(output);
		}
		if (Vox.headless) System.out.println(output);
		sendMessageToBots(output);
	}
	/**
	 * Bot-run players are those from 1 upward with no controller. An exception from one bot is
	 * logged so the others still get the text.
	 */
	private void sendMessageToBots(String output) {
		// send text to every bot-controlled player
 		for (int j=1; j<ops.players.size(); j++) {
			if (getPlayer(j).controlledBy==null) {
			  try {
				  worlds[j].chat(output);
			  } catch (Exception e) {
				  e.printStackTrace(); // catch, but notify
			  }
			}
		}		
	}
	
	/**
	 * Bots may only send plain chat or team chat; any other slash command from a bot is dropped
	 * before it reaches dealWithChat.
	 */
	public void AIChat (int playerID, String chat) {
		if (chat.startsWith("/") && !chat.startsWith("/t ")) {
			return;
		}
		dealWithChat(chat, VoxNetClient.botClient(getPlayer(playerID)));
	}

	/**
	 * Unlike getConnectionNamed, the name must match exactly, including case.
	 */
	private VoxNetClient clientWithName(String name) {
		for (int i=0; i<connections.size(); i++) {
			VoxNetClient vc = (VoxNetClient)connections.get(i);
			if ((vc.name()).equals(name)) return vc;
		}
		return null;
	}

	
	/**
	 * A null from marks a server message, which addClient replays with printMessage and
	 * sendGameRecord posts.
	 */
	private class ChatEntry {
		public String text;
		public String from;
		
		public ChatEntry(String text, String from) {
			this.text = text;
			this.from = from;
		}
	}

	/**
	 * Ignores reports after kill, negative IDs and repeated reports for the same round. The round
	 * is released only when no player from 1 upward is still awaited with more than 14 armies and
	 * no surrender. Example: a player with 10 armies who is still thinking does not hold the round
	 * back.
	 */
	public void finishedMoves(int playerID) {
		if (killed || playerID < 0) return; // game was killed while the bot was thinking
		
	   	if (!waitingForPlayer[playerID]) {
	   		SS.debug("Player "+playerID+"-"+getPlayer(playerID).getName()+" has ALREADY finished their moves - ignore this");
	   		return;
	   	}

   		SS.debug("Player "+playerID+"-"+getPlayer(playerID).getName()+" has finished their moves", 1);
    	waitingForPlayer[playerID] = false;
    	updateTracker();
    	tookLastTurn[playerID] = true;
	   	
	   	for (int i=1; i<waitingForPlayer.length; i++) {
	   		if (waitingForPlayer[i] && stats.getArmies(i)>lameDuckCount && !givenUp[i]) return;
	   	}
	   	
	   	// The first round of a public timed game stays open until the timer runs out or every
	   	// non-neutral player is a living human.
	   	if (masterWorld.roundCount==1 && ops.internetPublic && ops.useTurnTimer && getNumberOfHumanPlayersAlive() < getNumberOfPlayers()-1) {
	   		printMessage("Round "+masterWorld.roundCount+" will last until the timer runs out, or every player is human");
	   		return;
	   	}
	
	   	printMessage("All players have finished their moves for round "+masterWorld.roundCount, true);
		 
	   	SS.debug(" ", 1);
	   	SS.debug("** All players have finished their moves for round "+masterWorld.roundCount+" -> Resolve the round.... **", 1);
	   	waitingForAnyone = false;	
	}
	
	/**
	 * gameStarted is set before the thread starts, so a second human joining does not start a
	 * second loop through transferBot.
	 */
	private void startGameLoopThread() {
		gameStarted = true;
		gameLoopThread = new Thread("EndOfRound-loop") {
		  public void run() {
			  endOfRoundLoop();
		  }
		};
		gameLoopThread.start();		
	}
	
	/**
	 * Waits by polling waitingForAnyone every 100 ms, then reveals the moves, pauses for the
	 * turnDelay pref (100 ms by default, skipped when superfast) and ends the round. killed and
	 * endGameLoop are checked again between steps so that kill or startNewGame can stop the loop
	 * partway.
	 */
	private void endOfRoundLoop() {
		SS.debug("start endOfRoundLoop() in round "+masterWorld.roundCount, 1);
		while (!killed && !gameOver && !endGameLoop) {
  			while (waitingForAnyone && !killed && !endGameLoop) {
  				try {Thread.sleep(100);}catch(Exception timex){}
  			}
  			
  			try {
  				if (!killed && !endGameLoop) {
  					revealAllMoves();
  					if (!Vox.superfast) Thread.sleep( Prefs.getInt("turnDelay", 100) );
  				}
  			
  				if (!killed && !endGameLoop) {
  					endOfRound();
  				}
  			} catch (Exception e) { 
  				if (!killed) e.printStackTrace(); 
  			}
		}
		SS.debug("finished endOfRoundLoop()", 1);
		SS.debug(" ", 1);
	}
	
	/**
	 * The player's previous commands are undone before the new list is added, so each send
	 * replaces the whole plan rather than adding to it.
	 */
	public void sendHumanMoves (List humanMoves, int playerID) {
		SS.debug("Server got "+humanMoves.size()+" human moves from "+getPlayer(playerID).controlledBy, 1);
		worlds[playerID].undoAllCommands(getPlayer(playerID));
		worlds[playerID].addCommands(humanMoves);
	}

	public void showNotice (String text, Point p, long length) {/* not needed by the Server, all clients will handle this*/}
	
	/**
	 * Sends the master-world money for each player by index, then doneMoneys marks the end of the
	 * list.
	 */
	private void sendMoneyInfo (VoxNetClient vc) {
		for (int m=0; m<ops.players.size(); m++) {
			Player p = getPlayer(m);
			int money = masterWorld.getPlayerMoney(p);
			vc.setMoney(m, money);
		}
		vc.doneMoneys();
	}
	

	/**
	 * Public games first check the name and key: "1" accepts, "2" lets the client watch but not
	 * play, and any other reply is shown as an error and the client is dropped; a network failure
	 * also drops it. A name already controlling a player must come with that player's key. The
	 * joiner then gets the map, the round, filtered chat history, the timer and money. Only after
	 * that is it added to connections, so it also sees its own join message.
	 */
	void addClient(VoxNetClient vc) {
		if (ops.internetPublic) {
			try {
				Vector activeAlias = new Vector();					
				String keyCheck = VoxTracker.isNameKeyValid(vc, activeAlias, ops.mapTitle, ops.useTurnTimer && ops.turnTimerLength > 3600);
				
				if ("1".equals(keyCheck)) {
					//OK
				} else if ("2".equals(keyCheck)) {
					vc.setPlayable(false);
				} else {
					vc.printMessage("tra: 3 ERROR: "+keyCheck);
					vc.kill();
					return;
				}
				
				if (activeAlias.size() > 0) {
					vc.printMessage("tra: 3 WARNING: :Aliascheck1:"
							+activeAlias.get(0)+"). If you play with this new name, you will reset your other player's RAW");
				}
			} catch (Exception e) {
				e.printStackTrace();
				vc.printMessage("ERROR: The server could not be reached to validate your nickname for Internet Public games. Please try again later");
				vc.kill();
				return;
			}
		}
		
		int controlID = playerIDcontrolledBy(vc);
		if (controlID>-1 && ops.allowNetworkPlayers) {
			Player p = getPlayer(controlID);
			if (!vc.key().equals(p.controlledByKey) ) {
				vc.printMessage("Somebody is already playing here using the name "+vc.name()
					+". If that's really you, try re-entering your ``contact/registration.php`registration code`. Otherwise, choose a new name and try again.");
				vc.encodeln("KILL:");
				vc.kill();
				return;
			}
		}
		vc.setVoxOptions(ops);
		vc.setExtraLines(lines, ops.height);
		vc.setContinents(continents);
		vc.setWorldData(countries);
		vc.setGameRound(masterWorld.roundCount-1); // round numbers displayed from 1
		
		Team joinerTeam = getTeamFor(vc);
		for (int m=0; m<chatlog.size(); m++) {
			ChatEntry chat = (ChatEntry)chatlog.get(m);
			if (chat.text.startsWith("/t ")) {
				Team fromTeam = getTeamFor(chat.from);
   		 		// Team chat is replayed with the same team rule as live team chat, using the team
   		 		// each logged sender has now.
   		 		if (joinerTeam==null && fromTeam==null || (joinerTeam!=null && joinerTeam.equals(fromTeam)) ) {
					String output = (chat.from==null) ? chat.text.substring(3) : chat.from+": "+chat.text.substring(3);
					vc.takeChatColored(output, null);
   		 		}
			} else if (chat.text.startsWith("/me ")) {
				String output = chat.text.substring(chat.text.indexOf(" ")+1);
				if (chat.from!= null) output = chat.from+" "+output;
				vc.encodeln("EMOTE: "+output);
			} else if (chat.from==null) {
					String output = chat.text;
					vc.printMessage(output);
			} else {
				String output = chat.from+": "+chat.text;
				vc.takeChat(output);
			}
		}

		vc.startNewRound(turnTimeLeft());
		sendMoneyInfo(vc);
		
		connections.add(vc);
		
		if (vc.guestOnly()) {
			printMessage(vc.name()+" has joined as guest only in round "+masterWorld.roundCount);
		} else { 
			printMessage(vc.name()+" has joined in round "+masterWorld.roundCount);
		}
		
		sendUserlist(vc); // should be below the message about who joined that game
		
		vc.printMessage(description);

		int ID = playerIDcontrolledBy(vc);
		if (ID>-1) {
			vc.setPlayerID(ID);
			vc.showOwnedCommands(worlds[ID].getCommands());
			// For a saved game, the saved player's arrival is what starts the bots and the
			// end-of-round loop.
			if (savedGame) {
				doTurnMoves();
				startGameLoopThread();
			} else {
			  // Tells the client that the server is no longer waiting for its moves this round.
			  if (!waitingForPlayer[ID]) vc.encodeln("notwaiting: ");
			}
			
			if (gameOver) {
				vc.gameOver(statsHistory);
				vc.encodeln("doneJoining:");
				return;
			}

			vc.encodeln("doneJoining:");
		} else {
			if (gameOver) {
				vc.gameOver(statsHistory);
				vc.encodeln("doneJoining:");
				return;
			}

			// In a game without network players, an unseated client is seated at once.
			if (!ops.allowNetworkPlayers) transferBot(vc, null);
			
			vc.encodeln("doneJoining:");
			
			updateTracker();
		}
	}

	/**
	 * Seats the client in the named player slot, or in the slot getAItoReplace picks when no name
	 * is given. A name that matches no free non-neutral player returns false even if other slots
	 * are open. The first human to join a game that has not started resets the turn clock, starts
	 * the bots and the loop, and resyncs every client's round and timer.
	 */
	private boolean transferBot(VoxNetClient vc, String desiredBot) {
		SS.debug("transferBot("+vc.name()+", "+desiredBot);
		int ID = getAItoReplace();
		if (desiredBot != null) ID = getAItoReplace(desiredBot);
		
		if (ID == -1) return false;
		
		if (ID>-1) {
			Player p = getPlayer(ID);
			p.setAgentType("Human");
			
			// In a saved game, a player saved with a controller keeps that controller's name and
			// key.
			if (!savedGame || !p.controlledBySaved) {
			  p.controlledBy    = vc.name();
			  p.controlledByKey = vc.key();
			}

			vc.setPlayerID(ID);
			vc.encodeln("addGameStartedCount: ");
			
			waitingForPlayer[ID] = true;
			if(savedGame){
				vc.showOwnedCommands(worlds[ID].getCommands());
			}
			
			setControlling(ID, p.controlledBy);

			printMessage(vc.name() + " now controls player " + getPlayer(ID).getName() + " on team " + getPlayer(ID).getTeam(), true);
		}

		if (numberHumanPlayers() == 1 && !gameStarted) {
			SS.debug("Added first human player, order bot moves and start the game loop", 1);
			currentTurnStartedAtTime = new Date().getTime();
			doTurnMoves();
			startGameLoopThread();

			for (int i=0; i < connections.size(); i++) {
				VoxNetClient vci = (VoxNetClient)connections.get(i);
				vci.setGameRound(masterWorld.roundCount-1); // round numbers displayed from 1
				vci.startNewRound(turnTimeLeft());
			}
		} 

		return true;
	}
	
	private void setControlling(int ID, String name) {
		for (int c=0; c<connections.size(); c++) {
			VoxNetClient vc = (VoxNetClient)connections.get(c);
			vc.encodeln("setControlling: "+ID+" "+name);
		}		
	}

	private void setAI(int ID, String name) {
		for (int c=0; c<connections.size(); c++) {
			VoxNetClient vc = (VoxNetClient)connections.get(c);
			vc.encodeln("setAI: "+ID+" "+name);
		}		
	}

	/**
	 * Matches the controller name without regard to case. A client named with the saved-game
	 * sentinel matches the first human. The loop index is returned as the ID, which holds because
	 * orderByID makes index equal ID.
	 */
	private int playerIDcontrolledBy(VoxNetClient vc) {
		for (int m=0; m<ops.players.size(); m++) {
			Player p = getPlayer(m);
			if (vc.name().equalsIgnoreCase(p.controlledBy)) return m;
			if ( "<saved game player>".equals(vc.name()) && p.isHuman() ) return m;
       	}
		return -1;
	}
	
	/**
	 * When the last client leaves, the server shuts down unless it is a headless network host;
	 * otherwise the tracker is updated.
	 */
	void removeClient(VoxNetClient vc) {
		if (connections == null) return;

		if (connections.remove(vc)) {
			printMessage(vc.name()+" has exited ");
		}
		
		if (connections.size() == 0 && (!ops.allowNetworkPlayers || !Vox.headless)) {
			kill();
		} else {
			updateTracker();
		}
	}
	
	/**
	 * Links a client in the same process through two pipe pairs. Whatever the server writes to
	 * serverOut arrives at clientIn, and whatever the client writes to clientOut arrives at
	 * serverIn. The server-side ends and the server go to a new VoxNetClient.
	 */
	protected void acceptLocalClient(VoxClient localClient) {
		try {
    		PipedOutputStream serverOut = new PipedOutputStream();
    		PipedInputStream clientIn   = new PipedInputStream(serverOut);
    		PipedOutputStream clientOut = new PipedOutputStream();
    		PipedInputStream serverIn   = new PipedInputStream(clientOut);
    	
    		localClient.setInputOutput(clientIn, clientOut);
    	
    		new VoxNetClient(serverIn, serverOut, this);
    	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Read by the listener, bot, timer and loop threads to stop their work once kill has run.
	 */
	boolean killed = false;
	ServerSocket sock;
   	/**
   	 * Binds the port, records the local address, starts the tracker in public games and then
   	 * accepts clients until killed. A non-network game accepts only one. kill closes the socket,
   	 * which makes accept throw SocketException and ends the loop.
   	 */
   	public void listenForClients() {
   		try {
			sock = new ServerSocket( socketPort );
			Vox.localServerAddress = InetAddress.getLocalHost().getHostAddress();

			SS.debug("Starting VoxServer with local IP "+Vox.localServerAddress+" port "+socketPort+" and waiting for players to join...");
			
			if (ops.internetPublic) {
				voxTracker = new VoxTracker(this);
			}
			portFinalized = true;

			boolean desireMoreClients = true;
			while(!killed && desireMoreClients) {
				// Listen and block till there is a client!
				Socket incoming = null;
				
				try {
					incoming = sock.accept();
				} catch (SocketException e) {
					SS.debug("ServerSocket exception: "+e); // we killed this socket
				} catch (Throwable t) {
					t.printStackTrace();
				}
	    	
				if (incoming != null) {
       				incoming.setKeepAlive(true); // detects connections that go down entirely
					new VoxNetClient(incoming, this);
    	    
					if (!ops.allowNetworkPlayers) desireMoreClients = false;
				}
			}
    	    
		} catch (BindException e) {
			SS.debug("VoxServer -> There's already a server running on port "+socketPort+", will try on "+(socketPort+1));
				socketPort++;
				listenForClients();
				return;
		} catch (Throwable e) {
				e.printStackTrace();
		}
    
		if (voxTracker != null) voxTracker.stop();
    	
    	SS.debug("VoxServer.listenForClients() thread finished");
		
    	// A headless server exits the process two seconds after the listener stops.
    	if (Vox.headless) {
    		try {
    			Thread.sleep(2000);
    		} catch (Exception e) {
    			SS.debug("sleep exception 2873465");
    		}
    		System.exit(0);
    	}
   	}
   
   	/**
   	 * Each non-blank line from standard input runs as console chat with full powers; an exception
   	 * on one line is logged and reading goes on.
   	 */
   	public void listenOnTerminal() {
	    new Thread("headless-stdin-reader") {
	    	public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
          			String temp;
          			while ((temp = in.readLine()) != null) {
          				try {
              				if (!"".equals(temp.trim())) dealWithChat(temp);
          				} catch (Exception e) {
          					e.printStackTrace(); // stay strong and keep listening!
          				}
          			}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		        
	        	SS.debug("VoxServer.listonOnTerminal() thread finished");
			}
        }.start(); 
   	}
   	
   	/**
   	 * Releases the round only for a started, unfinished timed game that is still waiting, and
   	 * announces the timeout in the persisted chat.
   	 */
   	private void turnTimerExpired() {
		if (ops.useTurnTimer && gameStarted && !gameOver && waitingForAnyone) {
			printMessage("Time ran out in round "+masterWorld.roundCount, true);
			waitingForAnyone = false;
		}
   	}

	/**
	 * Seconds left are the turn length minus elapsed ms / 1000, truncated. Example: a 60 s turn
	 * with 59,500 ms elapsed gives (int)0.5 = 0, which is below 1, so the turn expires. The start
	 * time is then zeroed, and later ticks keep reading as expired until a new round sets it
	 * again.
	 */
	public void turnTimerTick() {
		if (ops.useTurnTimer) {
			long currentTime = new Date().getTime();
			int turnSecondsLeft = (int)(ops.turnTimerLength - (currentTime - currentTurnStartedAtTime)/1000.0);
			
			if (turnSecondsLeft < 1) {
				// timer has expired!
				currentTurnStartedAtTime = 0;
				turnTimerExpired();
			}
		}
	}

	public int getNumberOfHumansConnected() {
		return connections.size();
	}
	
	/**
	 * Counts human players holding more than 14 armies.
	 */
	public int getNumberOfHumanPlayersAlive() {
		int count = 0;
		for (int i=0; i<ops.players.size(); i++) {
			Player p = getPlayer(i);
			if (p.isHuman() && stats.getArmies(i) > lameDuckCount) ++count;
		}
		return count;
	}

	public int getNumberOfGuestOnly() {
		int count = 0;
		for (int i=0; i<connections.size(); i++) {
			VoxNetClient net = (VoxNetClient)connections.get(i);
			if (net.guestOnly()) count++;
		}
		return count;
	}
	
	/**
	 * Counts every player with more than 14 armies, the neutral player 0 included.
	 */
	public int getNumberOfTotalPlayersAlive() {
		int count = 0;
		for (int i=0; i<ops.players.size(); i++) {
			Player p = getPlayer(i);
			if (stats.getArmies(i) > lameDuckCount) ++count;
		}
		return count;
	}
	
	public int numberAvailablePlayers() {
		int count = 0;
		for (int i=0; i<connections.size(); i++) {
			VoxNetClient net = (VoxNetClient)connections.get(i);
			if (!net.guestOnly()) count++;
		}
		return count;
	}

	/**
	 * Lists connections whose names control no player, guests and watchers alike.
	 */
	List getGuestNameList() {
		List result = new Vector();

		for (int i=0; i<connections.size(); i++) {
			VoxNetClient net = (VoxNetClient)connections.get(i);
			if ( getPlayerFor(net.name()) == null ) result.add(net.name());
		}
		
		return result;
	}
	
  	static void debugPlayerList (List players) {
		SS.debug("playerlist:");
		for (int i=0; i<players.size(); i++) {
			Player p  = (Player)players.get(i);
			SS.debug("player "+p.getID()+" - "+p.name()+" on "+p.getTeam()+" agent "+p.getAgentType());
		}
	} 
	static void debugList (List l) {
		SS.debug("debuglist:");
		for (int i=0; i<l.size(); i++) SS.debug("list item "+i+" = "+l.get(i));
	}
  	
  	void debugCountry(int worldID, int countryID) {
  		SS.debug("debugCountry world "+worldID+": "+((Country)worlds[worldID].getCountries().get(countryID)).toStringWithUnits());
  	}
	   	
	/**
	 * Sets killed first so the other threads stop, then closes the listening socket, the timer and
	 * every client socket, and clears the shared state. Later calls that check for null
	 * connections or for killed return early.
	 */
	private void kill() {
		killed = true;
		try{ sock.close(); } catch (Exception e) { /*don't care*/ }
		if (turnTimer != null) {
			turnTimer.cancel();
			turnTimer = null;
		}
	
		for (int i=0; i < connections.size(); i++) {
			VoxNetClient net = (VoxNetClient)connections.get(i);
			net.closeSocket();
		}
			
		teams        = null;
		countries    = null;
		continents   = null;
		masterWorld  = null;
		worlds       = null;
	  	waitingForPlayer = null;
		ops          = null;
		map          = null;
		humanPlayer  = null;
		chatlog      = null;
		connections  = null;
   }
	
	public Stats getStats()      {return stats;}
	public VoxOptions getOps()   {return ops;}

	/**
	 * English and translated difficulty labels both pick a random bot from the matching list;
	 * "Random" draws from all bots. Any other string is returned unchanged and used as the agent
	 * type.
	 */
	public String getAgentTypeForDifficulty(String difficulty) {
		if ("-- Easy --"  .equals(difficulty) || ("-- "+Translator.getString("Easy")  +" --").equals(difficulty)) {
			String[] bots = Vox.getBotsEasy();
			return bots[SS.rand.nextInt((bots.length))];

		} else if ("-- Medium --".equals(difficulty) || ("-- "+Translator.getString("Medium")+" --").equals(difficulty)) {
			String[] bots = Vox.getBotsMedium();
			return bots[SS.rand.nextInt((bots.length))];

		} else if ("-- Hard --"  .equals(difficulty) || ("-- "+Translator.getString("Hard")  +" --").equals(difficulty)) {
			String[] bots = Vox.getBotsHard();
			return bots[SS.rand.nextInt((bots.length))];
			
		} else if ("-- Random --".equals(difficulty) || ("-- "+Translator.getString("Random")+" --").equals(difficulty)) {
			Object[] bots = Vox.getBots();
			return (String)bots[SS.rand.nextInt(bots.length)];
		}
		return difficulty;
	}
	
	public String serverName() {
		// Returns the text "null" when no name is set, so callers always get a non-null string.
		if (serverName == null) return "null"; //for debugging, but might want to be safer in the future
		return serverName;
	}

	public void setNetworkKey(String networkKey) {
		this.networkKey = networkKey;
	}

	public void log(String info) { /**unneeded method to implement here */}

	public void updateTracker () {
		if (voxTracker != null) voxTracker.update();
	}
	public boolean isGameOver () { return gameOver; }
	public int round() {
		return masterWorld.roundCount;
	}
	
	/**
	 * Returns 0 after game over and 1,000,000 when the timer is off; otherwise the value may be
	 * negative once the turn has run out.
	 */
	public int getTurnSecondsLeft() {
		if (gameOver) return 0;
		if (!ops.useTurnTimer) return 1000000;

		long currentTime = new Date().getTime();
		int turnSecondsLeft = (int)(ops.turnTimerLength - (currentTime - currentTurnStartedAtTime)/1000.0);
		return turnSecondsLeft;
	}
	
	/**
	 * The same rule in milliseconds. Example: a 90 s turn with 30,000 ms elapsed leaves 60,000 ms.
	 */
	private long turnTimeLeft() {
		if (gameOver) return 0;
		if (!ops.useTurnTimer) return 1000000;

		long currentTime = new Date().getTime();
		long turnTimeLeft = ((ops.turnTimerLength*1000) - (currentTime - currentTurnStartedAtTime));
		return turnTimeLeft;
	}


	/**
	 * Only a client that controls a player can surrender, and only once. In a game without network
	 * players, the team with the most armies wins at once. If the game-over conditions now hold,
	 * the round is released so endOfRound declares the winner.
	 */
	private void surrender(VoxNetClient vc) {
		int ID = playerIDcontrolledBy(vc);
		if (ID < 0) return;
		
		if (!givenUp[ID]) {
			givenUp[ID] = true;
			printMessage(vc.name()+" yields to the pressure, and raises the white flag of surrender", true);
			if (!ops.allowNetworkPlayers)	soloGameSurrenderWinner = getLargestTeam();
			if ( gameOverConditions()!=null ) waitingForAnyone = false;
		}
	}
	
    /**
     * Sums armies over each team's members and keeps the team with a strictly larger total. A tie
     * keeps the team met first in player order, and null is returned when every total is 0.
     */
    public Team getLargestTeam () {
    	int largestCount = 0;
    	Team largestTeam = null;
    	boolean[] outputPlayer = new boolean[ops.players.size()];
    	for (int i=0; i<ops.players.size(); i++) outputPlayer[i] = false;
    	
    	for (int i=0; i<ops.players.size(); i++) {
    		if (!outputPlayer[i]) {
    			Player p = getPlayer(i);
    			Team t = p.getTeam();
    			int count = 0;
    			for (int j=0; j<ops.players.size(); j++) {
    				Player jp = getPlayer(j);
    				if (!outputPlayer[j] && jp.getTeam().equals(p.getTeam()) ) {
    					count += stats.getArmies(jp.getID());
    				}
    			}
    			if (count > largestCount) {
    				largestCount = count;
    				largestTeam = t;
    			}
    		}
    	}
    	return largestTeam;
    }
   
    /**
     * A winner from a solo surrender comes first. Otherwise, every castle owned by a player who
     * has not surrendered must belong to one team. Example: castles of teams A and A give A; A and
     * B give null; no counted castle at all gives null.
     */
    protected Team gameOverConditions() {
    	if (soloGameSurrenderWinner != null) return soloGameSurrenderWinner;
    	
    	boolean testingGameOver = true;
    	Team possibleWinner = null;
    	for (int i=0; i < countries.size(); i++) {
    		Country c = (Country)countries.get(i);
    		if (c.hasCastle() && !givenUp[c.getOwner().getID()]) {
    			if (possibleWinner==null) possibleWinner = c.getTeam();
    			else if (!possibleWinner.equals(c.getTeam())) testingGameOver = false;
    		}
    	}

    	if (possibleWinner==null) {
			SS.debug("case 238746511");
    		testingGameOver = false;
		}
    	
    	if (testingGameOver) return possibleWinner;
    	else                 return null;
    }

	public VoxWorld getWorld() {
		return masterWorld;
	}

	/**
	 * Remembers which player this client controlled, keyed by its key, so that it can later
	 * reclaim only that player, and then switches the AI.
	 */
	protected void exitBotTakeover(int ID, String newAI, VoxNetClient from) {
		String key = from.key();
		String value = getPlayerFor(from.name()).getName();
		botTakeoverMemory.put(key, value);
		switchAI(ID, newAI, from);
	}
	
	/**
	 * Switching to Human hands the requester's current player, if any, to the target's bot brain,
	 * swapping the two seats. A target brain equal to the requester's name stops the switch.
	 * Switching to a bot keeps the old controller as previous after round 1 and clears control.
	 * Clients are told of the change in either case. A bot then drops its commands and plans new
	 * ones, while a human is waited for.
	 */
	private void switchAI(int ID, String newAI, VoxNetClient from) {
		Player p = getPlayer(ID);
		
		boolean switchToHuman = false;
		if ("Human".equalsIgnoreCase(newAI)) {
			switchToHuman = true;
			for (int m=0; m < ops.players.size(); m++) {
				Player match = getPlayer(m);
				if (from.name().equalsIgnoreCase(match.controlledBy)) {
					
					String swapAI = p.getBrain();
					if (swapAI.equalsIgnoreCase(from.name())) {
						// trying to swap with itself via in-game chat
						return;
					}
					
					match.controlledBy    = null;
					match.controlledByKey = null;
					match.setAgentType(swapAI);
					worlds[m].setupBot(match);

					printMessage(match.name()+" is now powered by "+match.getAgentType()+(match.controlledBy!=null ? " "+match.controlledBy : ""), true);
					setAI(m, swapAI);
					setControlling(m, match.controlledBy); // sets to null!
					worlds[m].getBotMoves();
				}
			}
			p.controlledBy    = from.name();
			p.controlledByKey = from.key();
			from.setPlayerID(ID);
		} else {
			if (masterWorld.roundCount > 1) {
				p.controlledByPrevious    = p.controlledBy;
				p.controlledByKeyPrevious = p.controlledByKey;
			}
			p.controlledBy    = null;
			p.controlledByKey = null;
			p.agentOverride   = false;
		}
		p.setAgentType(newAI);
		printMessage(p.name()+" is now powered by "+p.getAgentType()+((p.controlledBy!=null ? " "+p.controlledBy : "")), true);
		setAI(ID, newAI);
		setControlling(ID, p.controlledBy);
		if (switchToHuman) {
			waitingForPlayer[ID] = true; // don't automatically generate more moves
		} else {
			worlds[ID].undoAllCommands(p);
			worlds[ID].setupBot(p);
			worlds[ID].getBotMoves();
		}
	}
	
	/**
	 * Stores the message as a server entry (null sender), which addClient replays and
	 * sendGameRecord posts.
	 */
	protected void persistMessage(String message) {
		chatlog.add(new ChatEntry(message, null));		
	}
  
}
