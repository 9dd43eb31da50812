/*
 * Holds the whole state of one match and drives it: countries, agents, card hands and deck, the
 * current player, and two phase counters (gamePhase for setup, play and end, and turnPhase for the
 * steps inside a turn). Setup must go in order: setupCountries, then connectCountries and
 * loadWorld, then initAgents, and only then run, because each step reads arrays the one before it
 * builds. On the host, run() plays setup and then loops in takeTurns. Computer seats play inside
 * playAiTurn. For human or remote seats, the game thread parks in waitForTurnReady until clicks or
 * network messages finish the turn and clear awaitingReady through wakeMaster or advanceTurn.
 */
package com.sellaza.lux;

import com.sellaza.lux.agent.Boring;
import com.sellaza.lux.agent.HumanAgent;
import com.sellaza.lux.agent.LuxAgent;
import com.sellaza.lux.agent.Pixie;
import com.sellaza.lux.gui.GameController;
import com.sellaza.lux.gui.GameControllerGUI;
import com.sellaza.lux.gui.LuxMainWindow;
import com.sellaza.lux.gui.MapView;
import com.sellaza.lux.netboss.NetBoss;
import com.sellaza.lux.util.BoardHelper;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.ListUtil;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Settings;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import com.sellaza.ui.Sound;

import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * run() is the host's game loop. On a client it only prints the roster and returns, and the game
 * then moves only through startTurnFor, clickCountry and the remote setters.
 */
public class LuxWorld  implements Runnable {

	// track when players are eliminated so the match can end.
	private int eliminatedCount = 0;
	
	/**
	 * Set to 0 in startTurnFor and raised by eliminatePlayer. When a GUI-controlled player reaches
	 * 2 or 5 eliminations in one turn, an analytics event is recorded.
	 */
	private int killsThisTurn = 0;
	
	// game record:
	private int[] roundsSurvived; // [playerId] = round
	public int[] placements; // [playerId] = order of elimination, winner=1.

    /**
     * Set by run() to the thread that plays the game. advanceTurn sleeps only when called on this
     * thread, and kill() waits up to three seconds for it to finish.
     */
    private Thread gameThread;
	/**
	 * Once set by kill() it is never cleared. Loops in setup, placement and takeTurns check it so
	 * they stop early, and isGameOver reports false for a killed world.
	 */
	private boolean killed = false;
	/**
	 * Static, so every world shares one value. advanceTurn cuts it after skipHumanWaits is set,
	 * and clearForReuse reloads it from preferences.
	 */
	private static int agentDelay;
	
    private Board board;

    // to help track whose turn it is and what phase we are all in:
	public int currentPlayer;	
	/**
	 * Values used here: -1 not started, 1 choosing countries, 2 placing initial armies, 3 normal
	 * play, 4 game over (set by endGame).
	 */
	public int gamePhase;
	/**
	 * Values used here: 0 cards, 1 placing, 2 attacking, 22 distributing armies after a conquest,
	 * 3 fortifying, and -1 before the first turn.
	 */
	public int turnPhase;
	/**
	 * Set to 1 for a new game or read from a saved game. incrementRound raises it on the host each
	 * time turn order wraps back to player 0 during normal play.
	 */
	public int round;
	
	// countries[] map codes into Country objects.
    public Country[] countries;
    
    // the agents playing, indexed by player number.
    private LuxAgent[] agents;

    // card management:
    Vector[] playerCards;
    /**
     * Raw Vector of Card objects. New cards are drawn from index 0, and returned cards are
     * appended at the end.
     */
    private Vector deck;
    /**
     * The number of wildcards created at setup. It also caps how many wildcards returnCardToDeck
     * lets back into the deck.
     */
    private int wildcardCount;
    /**
     * Armies earned by cashing sets this turn. cashUserCards moves them into armiesToPlace for
     * humans, and playAiTurn and eliminatePlayer add them to armiesLeftToPlace for computer
     * players.
     */
    private int pendingCardBonus;
    private boolean[] cardEarned; // true for any player who has taken a country this turn
    private boolean[] cardPlayedThisTurn;  // true for players already given a card this turn.     
    
    // misc
    private Random random;
    
    // to help us track the phases of placing armies at the start of a turn
    private int armiesToPlace;
    /**
     * armiesToPlace is the count of loose armies a GUI player still has to drop during placing,
     * moving in after a conquest, or fortifying. armiesLeftToPlace is the budget for initial
     * placement steps and computer placement, and placeArmies2 draws it down.
     */
    private int armiesLeftToPlace;
    
    /**
     * Target army total for each player during initial placement, filled by initAgents. Placement
     * counts as done for a player once the armies on their countries reach it.
     */
    private int[] startingArmies;    
    /**
     * -1 means no selection. In the attack phase it is the attacking country, and in the fortify
     * phase it is the source of the loose armies.
     */
    public int selectedCountry;
	/**
	 * Largest batch of initial armies a player places in one step before the turn moves on.
	 */
	private int initialArmiesStep=4;
	private boolean shiftHeld;
	/**
	 * shiftHeld and flipTillDeath are copied from the last attack click so clickAttack can choose
	 * its attack mode and how armies advance.
	 */
	private boolean flipTillDeath;
	public int defenderCountry;
	/**
	 * Set by clickAttack to the attacking country and its target (the defender field). In turn
	 * phase 22, clicks are accepted only on these two countries.
	 */
	private int attackerCountry;

    // UI controller - for animation and interaction
    GameController controller;
	
	// the current continent bonus values, and the original values they are computed from.
	private int[] continentBonuses;
	/**
	 * The base bonuses, copied once in loadWorld. Each refresh or increment of the continent
	 * sequence rebuilds continentBonuses from these values, so the bases never change.
	 */
	private int[] continentValues;
	
	// true while the game thread waits for a turn to be finished.
	private boolean awaitingReady = false;
	/**
	 * Set once no human remains in the game (when the noHumanSpeedup preference is on). From then
	 * on, each regular turn change multiplies agentDelay by 0.6.
	 */
	private boolean skipHumanWaits=false;
	
	/**
	 * Fills a two-element loss array for each roll: attacker losses first, defender losses second.
	 */
	private DiceBattleSimulator battleRoller = new BattleOutcomeRoller();
	
	// We don't show green numbers every turn, only the "active" players
	private boolean[] activeLastTurn;
	/**
	 * advanceTurn copies activeLastTurn into this array before clearing it, so a player counts as
	 * active if they acted in either of their last two turns.
	 */
	private boolean[] activeBeforeTurn;

	// Do the players place their armies at the start of the game
	public boolean placingArmies=false;
	
	// Support phased countryChoices
	private boolean canChooseCountry=false;
	
	/**
	 * When set, startUserTurn skips placement and starts the player directly in the attack phase
	 * with no armies to place. takeTurns clears it after every turn.
	 */
	boolean takingOverTurn = false;
	
	// Support saved games
	private boolean restoringSavedGame = false;
	
	// track repeated single attacks on the same target, to show a hint about repeat attack mode.
	private int lastDefender = -1;
	private int lastAttacker = -1;
	/**
	 * Counts consecutive single attacks from the same attacker on the same defender. The twelfth
	 * shows a hint bubble about the repeat-attack modes.
	 */
	private int repeatedAttacks = 0;

	// four instances of the place sound so you can place really fast without clipping.
	private static Sound placeSoundA = new Sound("placeArmy.wav");
	private static Sound placeSoundB = new Sound("placeArmy.wav");
	private static Sound placeSoundC = new Sound("placeArmy.wav");
	private static Sound placeSoundD = new Sound("placeArmy.wav");
	/**
	 * Rotates through the four place sounds by soundIndex % 4, so rapid clicks start a fresh clip
	 * instead of restarting one that is still playing.
	 */
	private static int soundIndex = 0;
	private static Sound eliminatedSound = new Sound("playerEliminated.wav");
	
	
		/**
		 * Set by trackRepeatedAttack: the last targeted area and how many times in a row it was
		 * chosen. markPlayerActive uses the streak up before it marks that player active again.
		 */
		private int lastHostileTarget = -1;
		private int hostileStreak = 0;
		/**
		 * Localized "of" word, fetched on first use in getContinentBonusTooltip and then cached
		 * for all worlds.
		 */
		private static String ofText;
		/**
		 * Used by trackRepeatedPlacement: the last country that got a single-army click and how
		 * many such clicks came in a row.
		 */
		private int lastPlacedCountry = -1;
		private int placeStreak = 1;
		/**
		 * When set, clickAttack keeps attacking until the defender is down to 2 armies, and it
		 * flags the attack for consumeTakeoverFlag.
		 */
		private boolean emptyDefenders = false;
		/**
		 * Set by the emptyDefenders attack mode and read-and-cleared by consumeTakeoverFlag.
		 */
		private boolean pendingTakeoverFlag = false;
		
	/**
	 * 	Creates a new world for the game to be played in.
	 *
	 * @param control the UI controller.
	 */
    public LuxWorld(GameController control) {
    	// Only stores values. Countries, agents and cards are built later by setupCountries and
    	// initAgents.
    	controller = control;
    	armiesToPlace = 0;
        selectedCountry = -1;
        // Loaded from preferences with a default of 400. Because the field is static, this resets
        // the delay for every world.
        agentDelay = (int) Preferences2.getFloat("agentDelay", 400f);
		 board = new Board(this);
        random = new Random();
        currentPlayer = 0;
        // -1 for both phases means no game is under way yet.
        turnPhase = -1;
        gamePhase = -1;
    }
    
    /**
	 * 	Configures the world for the right number of countries.
     *
     * @param countries the number of countries in the world
	 */
	public void setupCountries(int countries) {
		// Country i gets id i and owner -1 (unowned). The deck gets exactly one country card per
		// country.
		this.countries = new Country[countries];
		deck = new Vector();
		for(int i = 0; i < countries; i++) {
			this.countries[i] = new Country(i, -1, this);
			// Each country card gets a random symbol from 0 to 2. Symbol 3 is used only for
			// wildcards, whose code is -1.
			deck.add( new Card(i, random.nextInt(3)) );
		}
		// One wildcard per 15 countries, rounded up. For example, 42 countries gives ceil(2.8) = 3
		// wildcards, and 30 countries gives exactly 2.
		wildcardCount = (int) Math.ceil(countries / 15.0);
		for(int i = 0; i < wildcardCount; i++) {
			deck.add( new Card(-1, 3) );
		}
		deck = ListUtil.shuffle(deck);
		// The player flag arrays are sized from the player name list, so this world needs a
		// controller with options already set.
		setupPlayerFlags();
	}

    /**
     * Starts every player as active in both of the last two turns, so isPlayerActive2 does not
     * report anyone as idle before they have had a turn.
     */
    public void setupPlayerFlags()  {
        log(" setNumCountries and setup playerActiveMemories ");    
        activeLastTurn = new boolean[controller.options.playerNames.length];
        activeBeforeTurn = new boolean[controller.options.playerNames.length];
        for(int i=0; i < controller.options.playerNames.length; i++){
            activeLastTurn[i]=true;
            activeBeforeTurn[i]=true;
        }
    }
        
	/**
	 * Build the Country[] object with links to eachother.
	 * Connections are all one-way.
	 * 
	 * @param from map code
	 * @param toward map code
	 */
	public void connectCountries(int from, int toward) {			
		 // Links run one way only, so a two-way border needs two calls, one for each direction.
		 countries[from].addToAdjoiningList( countries[toward], this );
	}

	/**
	 * Will perform all map setup using the values in the world file.
	 * Sets continents, names and owners.
	 * Also sets the continent values and names on the board.
	 * 
	 * @param codes int[country code] = continent code
	 * @param owners int[country code] = player number
	 * @param armies
	 * @param continentValues
	 * @param continentNames String[continent code] = name
	 */
	public void loadWorld(int[] codes, int[] owners, int[] armies, int[] continentValues, String[] continentNames) throws Exception {
		// If the controller is not set yet, waits about 100 ms once and logs if it is still
		// missing. The loop below dereferences the controller anyway.
		if (controller == null) {
			try {
				Thread.yield();
				Thread.sleep(100l);
				Thread.yield();
			} catch (Exception e) {}
			if (controller == null)
				log(Thread.currentThread() + " Setting a world's values when control == null !!!!");
		}
		for(int i = 0; i < countries.length; i++) {						
			countries[i].setContinentCode( codes[i], this );
			// Each country gets the controller's game state as its view manager, and its adjoining
			// list is finalized before the board takes the countries.
			countries[i].setViewManager( controller.gameState );
			countries[i].ensureAdjoiningList(this);
			// set the owner and army count if it is a scenario from a file 
			if ( controller.options.useScenario && controller.hosting) {
				// Every scenario country must name a valid player index. A single bad entry aborts
				// the whole load with an exception that includes the country id.
				if (owners[i]<0 || owners[i]>=controller.options.playerNames.length){
					throw new Exception("This starting scenario in this map is broken. You must give an initial owner to every country.\n\n "+
					"Bad (or missing) initialOwner in country with ID: "+i+". \nThe bad ID was: "+owners[i]+".");
				}
				countries[i].setOwner( owners[i], this  );
				// The army count is raised to at least 1, so a scenario entry of 0 or a negative
				// number still leaves the country holding one army.
				countries[i].setArmies( Math.max(1, armies[i]), this  );            	            	
			}	
		}
		board.setCountries(countries);
		board.setContinentNames(continentNames);
		// continentBonuses starts as the caller's array itself, while continentValues is a
		// separate copy. Later sequence updates replace continentBonuses but always start from
		// this untouched copy.
		continentBonuses = continentValues;
		this.continentValues = new int[continentValues.length];
        for (int i = 0; i < this.continentValues.length; i++){
            this.continentValues[i] = continentValues[i];
        }
	}
	
	/**
	 * Returns 0 before loadWorld has set the bonuses, so callers can ask about a continent early
	 * without failing.
	 */
	public int getContinentBonusAt(int c) {
	    if (continentBonuses == null) return 0;
		return continentBonuses[c];
	}	

	/**
	 * @return the number of continents in the world
	 */
	public int getContinentCount() {
		return continentBonuses.length;
	}

	/**
	 * Assigns the name
	 * @param code
	 * @param name
	 */
	public void setCountryName(int code, String name) {
		countries[code].setName(name, this);
	}	

	/**
	 * Instantiate the agents. 
	 * They analyze the board.
	 */
	public void initAgents() {
		// One agent slot per configured player type. The card flags and hand array are sized to
		// match.
		String[] playerTypes = controller.options.playerTypes;
		agents = new LuxAgent[playerTypes.length];
		cardPlayedThisTurn = new boolean[playerTypes.length];
		cardEarned = new boolean[playerTypes.length];
				
		playerCards = new Vector[agents.length];

        controller.onChat(Strings.get("waking") + " AIs");

        // Computer agents other than the two built-in ones are loaded by class name from the
        // Agents folder under the application base path.
        String[] ag = new String[]
			{ AppPaths.getBasePath() + "Agents" };
		LuxClassLoader myComputerAgentClassLoader = new LuxClassLoader(ag);
		for(int i = 0; i < agents.length; i++) {
			cardPlayedThisTurn[i] = false;
			cardEarned[i] = false;
			// "Human" and "BoringAgent" are built here. Any other type is loaded by name, and any
			// failure, even an Error, falls back to a Pixie agent.
			if (playerTypes[i].equals("Human")) {
				agents[i] = new HumanAgent();
			} else if (playerTypes[i].equals("BoringAgent")) {
				agents[i] = new Boring();
			} else {
				try {
					
					Class ourLoadedClass = myComputerAgentClassLoader.loadClass(playerTypes[i]);
					agents[i] = (LuxAgent) ourLoadedClass.newInstance();
					// name() is called inside the try block, so an agent whose name() throws is
					// also replaced by Pixie. The returned name then overwrites the player type
					// shown in options.
					agents[i].name();
					controller.options.playerTypes[i] = agents[i].name();
				} catch (Throwable e) {
					if (controller.hosting) {
						log("Error in LuxWorld.initAgents() -> could not load agent '" + playerTypes[i] + "', using Pixie instead. 65445688");
						e.printStackTrace();
					}
					agents[i] = new Pixie();
				}
			}
		}
	
		// The board needs the agents before setPrefs, because each agent receives the board in
		// setPrefs.
		board.setAgents( agents );
		board.finished();

		// Stops waking agents if the world is killed partway through. A failing setPrefs is logged
		// and does not stop the other players from being set up.
		for(int all = 0; all < agents.length; all++) {
			if (killed) {
				return;
			}
			try {
				controller.onChat(Strings.get("waking") + " " + playerTypes[all] + " " + Strings.get("AI"));
				agents[all].setPrefs(all, board);
			} catch (Throwable e) {
				log("There was an error setting prefs by " + agents[all].name() + ":");
				e.printStackTrace();
			}
			playerCards[all] = new Vector();
		}

		// computeStartingArmies scales the base count by map size. The branch below then either
		// gives everyone the same count or gives later seats extra armies.
		int armiesPerPlayer = computeStartingArmies( agents.length );
		startingArmies = new int[agents.length];
		if (Preferences2.getBoolean("variableStartingArmies", true) && Lux.variableStart) {
			// Create the differentiated armies and print them on the console
			System.out.println("VARIABLE Starting armies per player: "+ armiesPerPlayer );
			System.out.println("Countries: "+ countries.length );
			// Extra armies come in steps of countries / 30, using integer division. On an
			// 84-country map intPart is 2, so three players get base, base + 6 and base + 12.
			int intPart = countries.length / 30;
			
			// The bonus grows with seat order to offset moving later. Two players: the second seat
			// gets 8 steps more. Six players: the first two seats both get the base.
			if (agents.length==2)
				{ startingArmies[0] = armiesPerPlayer ;	
				startingArmies[1] = armiesPerPlayer + (8*intPart);
				}	
			
			else if (agents.length==3)
				{ startingArmies[0] = armiesPerPlayer ;	
				startingArmies[1] = armiesPerPlayer + (3*intPart);
				startingArmies[2] = armiesPerPlayer + (6*intPart);
				}
				
			else if (agents.length==4)
				{ startingArmies[0] = armiesPerPlayer ;	
				startingArmies[1] = armiesPerPlayer + (1*intPart);
				startingArmies[2] = armiesPerPlayer + (3*intPart);
				startingArmies[3] = armiesPerPlayer + (5*intPart);
				}
				
			else  if (agents.length==5)
				{ startingArmies[0] = armiesPerPlayer ;	
				startingArmies[1] = armiesPerPlayer + (1*intPart);
				startingArmies[2] = armiesPerPlayer + (2*intPart);
				startingArmies[3] = armiesPerPlayer + (3*intPart);
				startingArmies[4] = armiesPerPlayer + (4*intPart);
				}
				
			else  if (agents.length==6)
				{ startingArmies[0] = armiesPerPlayer ;	
				startingArmies[1] = armiesPerPlayer ;	
				startingArmies[2] = armiesPerPlayer + (1*intPart);
				startingArmies[3] = armiesPerPlayer + (2*intPart);
				startingArmies[4] = armiesPerPlayer + (3*intPart);
				startingArmies[5] = armiesPerPlayer + (4*intPart);
				}
				
		} else {

			// Create the evenly distributed armies and print them on the console
			System.out.println("Starting armies per player: "+ armiesPerPlayer );

			// Evenly distributed mode: every seat gets the same number of starting armies.
			for(int i = 0; i < agents.length; i++) {
				startingArmies[i] = armiesPerPlayer;
			}
		}
					
		// Fresh game records. eliminatePlayer and endGame fill these, using eliminatedCount to
		// work out each player's place.
		roundsSurvived = new int[agents.length];
		placements = new int[agents.length];
		eliminatedCount = 0;

        controller.onChat(Strings.get("loadingComplete"));
	}
	
	/**
	 * Out-of-range indexes return a fixed marker string instead of throwing.
	 */
	public String getPlayerName2(int pl) {
		if (pl < 0  ||  pl >= controller.options.playerNames.length)
			return "getPlayerName(bad index)";
		return controller.options.playerNames[pl];
	}

	public int getCurrentPlayer() {
		return currentPlayer;
	}

	// ============================================================================
	// Initialization and start of game functions below.
	// ============================================================================

	public void assignCountriesRandomly() {
        // assign players randomly to all the countries
        int p = agents.length-1;
        // Deals countries one at a time, starting with the last seat and counting down before
        // wrapping. With 3 players the owners go 2, 1, 0, 2, 1, 0 and so on. Each pick retries
        // random indexes until it finds an unowned country.
        for(int i = 0; !killed && i < countries.length; i++) {
            int randomCon;
            do {
                randomCon = random.nextInt(countries.length);
            } while (countries[randomCon].getOwner() != -1 && !killed);
            countries[randomCon].setOwner(p, this);
            if (--p < 0) {
            	p = agents.length-1;
            }
        	if (!Settings.fastMode) {
    			// Spreads the whole deal over about five seconds. For example, 42 countries means
    			// a 119 ms pause after each one; fast mode skips the pause.
    			try {Thread.sleep( 5000/countries.length );} catch (Throwable e) {}
        	}
        }
	}

	// Lets the current player choose an initial country.
	public void chooseInitialCountry2() {
		// Only valid in the country-choosing phase (gamePhase 1). Otherwise the call is only
		// logged.
		if (gamePhase != 1) {
			log("gamePhase != chooseCountryPhase in chooseInitialCountry()");
		} else if (controller.options.guiControl[currentPlayer]) {
			log(this + " is going to choose country");
			canChooseCountry = true;
			controller.showTurnInfo();
			// this puts the turns thread to sleep -- we will wake when the game master starts our next turn.
			waitForTurnReady();
			log(this + " is done choose country");
		} else if (!"Human".equals(controller.options.playerTypes[currentPlayer]) && controller.hosting) {
			// This method will get run in the master controller instance for any computer controlled player.
			int countryChoice = -1;
			try {
				countryChoice = agents[currentPlayer].pickCountry();
			} catch (Throwable t) {
				log("There was an error choosing countries by " + agents[currentPlayer].name() + ":");
				if (!Settings.fastMode)
					t.printStackTrace();
			}
			// An out-of-range or already owned choice is replaced by a random unowned country,
			// found by retrying random indexes.
			if (countryChoice < 0 || countryChoice >= board.getNumberOfCountries() || countries[countryChoice].getOwner() != -1) {
				do {
					countryChoice =  (int) random.nextInt(countries.length);
				} while (countries[countryChoice].getOwner() != -1);
			}
			countries[countryChoice].setOwner(currentPlayer, this);
		} else {
			// we are a network player on a remote client. put this thread to sleep, assuming the server will wake it.
			log(this + " is going into stasis while a network player chooses a country");
			waitForTurnReady();
			log(this + " is leaving stasis after a network player chooses a country");
		}
	}	

	/**
	 * Applies only once per permission: canChooseCountry is cleared after the first successful
	 * claim, and clicks on owned countries are ignored.
	 */
	public void chooseUserCountry2(int choice) {
		log(this+" chooseUserCountry("+choice+") canChooseCountry="+canChooseCountry+", countries[c].getOwner()="+countries[choice].getOwner());
		if (canChooseCountry && countries[choice].getOwner()==-1) {
            countries[choice].setOwner(currentPlayer, this);
			canChooseCountry = false;
			log(this+" chooseUserCountry("+choice+") working. now setting canChooseCountry=false");
			wakeMaster();
		}
	}
	
    /**
     * The base count is scaled by 1 + (countries/42 - 1)/2. For 42 countries the factor is 1.0, so
     * 4 players get 30. For 84 countries it is 1.5, so 4 players get 45. Player counts outside 2
     * to 6 return -1.
     */
    private int computeStartingArmies(int numberOfPlayers) {
    	float multiplyer = (float) (countries.length / 42.0) - 1;
    	multiplyer = 1 + multiplyer / 2;
       if (numberOfPlayers == 2)
            return Math.round(40 * multiplyer);
        else if (numberOfPlayers == 3)
            return Math.round(35 * multiplyer);
        else if (numberOfPlayers == 4)
            return Math.round(30 * multiplyer);
        else if (numberOfPlayers == 5)
            return Math.round(25 * multiplyer);
        else if (numberOfPlayers == 6)
            return Math.round(20 * multiplyer);
        else
            return -1;
    }

	/**
	 * Gives each player in turn one army on a random owned country while they are below their
	 * target. Players already at their target are skipped until every player is done.
	 */
	private void placeArmiesRandomly() {
		int p = 0;
        while (!killed  &&  !allArmiesPlaced()) {
           	p = p % agents.length;
           	if (!killed) {
                // Random indexes are retried until one belongs to player p, so each army lands on
                // a country that player already owns.
                if ( BoardHelper.getPlayerArmies(p, countries) < startingArmies[p] ) {
                    int randomCon;
                    do {
                        randomCon = (int) random.nextInt(countries.length);
                    } while (countries[randomCon].getOwner() != p && !killed);
                    countries[randomCon].addArmy( this );
        			if (!Settings.fastMode) {
            			try {Thread.sleep( 20 );} catch (Throwable e) {}
        			}
                }
           	}
            p++;
        }
	}

	/**
	 * Sweeps the countries in index order and adds one army to each country whose owner is still
	 * short, repeating the sweep until every player reaches their target.
	 */
	private void placeArmiesInOrder() {
		while (!killed  &&  !allArmiesPlaced()) {
			for(int i = 0; !killed && i < countries.length; i++)
				if ( BoardHelper.getPlayerArmies(countries[i].getOwner(), countries) < startingArmies[countries[i].getOwner()] ) {
					countries[i].addArmy( this );
		        	if (!Settings.fastMode) {
		    			try {Thread.sleep( 20 );} catch (Throwable e) {}
		        	}
				}
		}
	}

	/**
	 * True only when every player's army total on the board has reached their startingArmies
	 * entry.
	 */
	private boolean allArmiesPlaced() {
		for(int all = 0; all < agents.length; all++) {
			if ( BoardHelper.getPlayerArmies(all, countries) < startingArmies[all] ) {
				return false;
			}
		}
		return true;
	}	
 	
 	/**
 	 * Handles one placement step for the current player: up to initialArmiesStep armies. A local
 	 * GUI player places them by clicking, the host places them for computer players, and any other
 	 * seat is waited out.
 	 */
 	public void placeInitialArmies2() {
        if (controller.options.guiControl[currentPlayer]) {
        	// the human has the mouse and the flux to place
   			int max = startingArmies[currentPlayer] - BoardHelper.getPlayerArmies(currentPlayer,countries);
			System.out.println(this+" start placing "+max+" armies");
			if (max > 0) {
				// Caps the step at initialArmiesStep (4). If exactly 5 remain, the step is raised
				// to 5 so a lone army is not left for one more round.
				max = Math.min(initialArmiesStep, max);
				if (startingArmies[currentPlayer] - BoardHelper.getPlayerArmies(currentPlayer,countries) == initialArmiesStep + 1)
					max++;  // prevent leaving just 1 left for another step.
				armiesLeftToPlace = max;
				controller.setStatus(max);
				controller.refreshMap();
				// Parks the host until placeInitialUserArmies spends the step and wakes it.
				waitForTurnReady();
			} else {
				// A player who has already placed everything skips their turn. The turn only moves
				// on if some other player still owes armies.
				log("the human doesn't have any armies left to place -- but placeInitialArmiesPoll() was called. currentPlayer:" + currentPlayer);
				if (!allArmiesPlaced()) {
					log("other people still have armies to place");
					if (controller.hosting) {
						endTurn();
					} else {
						// a client skipping its turn tells everyone which player is next.
						endTurn();
						log("re-encoding a gotoPlayer when skipping over our placeInitial: " + currentPlayer);
						// The client ends its own turn locally and tells everyone which player is
						// next, using the "gt:" message.
						controller.view.broadcastToAll("gt: "+currentPlayer);
					}
				}
			}
        } else if (!"Human".equals(controller.options.playerTypes[currentPlayer]) && controller.hosting) {
			// the hosts computer placing initial armies only
   			int max = startingArmies[currentPlayer] - BoardHelper.getPlayerArmies(currentPlayer,countries);
			if (max > 0) {
				max = Math.min(initialArmiesStep, max);
				if (startingArmies[currentPlayer] - BoardHelper.getPlayerArmies(currentPlayer,countries) == initialArmiesStep + 1)
					max++;
				try {
					// Set before calling the agent so that placements made through placeArmies2
					// draw it down. Whatever is left afterwards shows what the agent did not
					// place.
					armiesLeftToPlace = max;
					agents[currentPlayer].placeInitialArmies( max );
					// Unplaced armies, whether left over or left by an exception, are added to the
					// player's largest army, so the player's total still reaches the step amount.
					if (armiesLeftToPlace != 0) {
        				log("Agent " + agents[currentPlayer].name()+ " didn't place all of his initial armies. We will place them on the biggest army.");
        				Country biggest = BoardHelper.getPlayersBiggestArmy(currentPlayer, countries);
        				biggest.setArmies(biggest.getArmies() + armiesLeftToPlace, this);
        			}
				} catch (Throwable t) {
        			log("There was an error placing armies by " + agents[currentPlayer].name() + ":");
        			if (!Settings.fastMode)
        				t.printStackTrace();
        			// in this catch we can force the agent to place their army.
        			if (armiesLeftToPlace != 0) {
        				log("Agent " + agents[currentPlayer].name()+ " didn't place all of his initial armies. We will place them on the biggest army.");
        				Country biggest = BoardHelper.getPlayersBiggestArmy(currentPlayer, countries);
        				biggest.setArmies(biggest.getArmies() + armiesLeftToPlace, this);
        			}
				}
			}
			// The host ends a computer player's step right away; the catch above means even a
			// failing agent's step is finished.
			endTurn();
        } else {
			// someone else is placing their initial armies.
			waitForTurnReady();
        }
	}
	
	/**
	Called when the user clicks to place their own initial armies.
	Their turn ends automatically once all armies of this step are placed.
	*/
	public void placeInitialUserArmies(int country, boolean shift, int numberSelected) {
		// Ignores clicks once the current step has been spent, such as stray clicks after the last
		// army.
		if (armiesLeftToPlace < 1   ) {
			com.sellaza.tools.Log.write("blocked placeInitialUserArmies when armiesLeftToPlace="+ armiesLeftToPlace);
			return;
		}
		// they click, they get
		if (countries[country].getOwner() == currentPlayer) {
			playPlaceSound();
			// A shift-click drops the whole remaining step on one country; a plain click places
			// the selected number.
			if (shift  ) {
				// they come, they go
				countries[country].setArmies( countries[country].getArmies() + armiesLeftToPlace, this );
				armiesLeftToPlace = 0;
                controller.setStatus(0);
			} else {			
			// split it up
				countries[country].setArmies( countries[country].getArmies() + numberSelected, this );
				armiesLeftToPlace -= numberSelected;        
                controller.setStatus(armiesLeftToPlace);
			}
			if ( armiesLeftToPlace == 0 ) {
				// Ending the step moves the turn on before the cursor resets and the waiting host
				// is woken.
				advanceTurn(0);
        		if (controller instanceof GameControllerGUI){
        			((GameControllerGUI)controller).mapView.resetCursor();
        		}		
				wakeMaster();
			}
		} else if (LuxMainWindow.getInstance().getGamesPlayed()<10)  {
			controller.onMessage(Strings.get("Youmustplaceoncountryyouown"),country);
		}
	}
	
	// ============================================================================
	// Cards and card phase, card calculations.
	// ============================================================================
	
	public boolean isCardsPhase() {
		// turnPhase 0 is the cards phase, the state at the start of every turn.
		if (turnPhase == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Cashes the best available set again and again while the vector holds at least 3 cards. It
	 * stops as soon as no set remains or a cash is refused, and returns whether at least one set
	 * was cashed.
	 */
	public boolean cashUserCards(Vector cards) {
		boolean somethingCashed = false;
		// cash as many as possible
		while (cards.size() > 2) {
			Card[] temp = new Card[cards.size()];
			cards.copyInto(temp);
			if (!Card.containsASet(temp)) {
				return somethingCashed;
			} else {
				// getBestSet chooses which three cards to use, based on the current player and the
				// board.
				Card[] set = Card.getBestSet(temp, currentPlayer, countries);
				if (cashCards2(set[0], set[1], set[2])) {
					somethingCashed = true;
				} else {
					com.sellaza.tools.Log.write("cashUserCards -> inner cashCards call returned false.");
					return somethingCashed;
				}
				// track the armies that are now available... 
                armiesToPlace += pendingCardBonus;
				controller.setStatus(armiesToPlace);                
                pendingCardBonus = 0;
				// Removes the cashed cards from the caller's vector by identity, so the loop's
				// size check and set search see what remains.
				for (int i = cards.size()-1; i > -1; i--) {
					if (cards.get(i) == set[0] || cards.get(i) == set[1] || cards.get(i) == set[2]) {
						cards.removeElementAt(i);
					}
				}
			}
		}
		return somethingCashed;
	}
	
	public int getNextCardSetValue() {
		return controller.options.cardSequence.getNextCardSetValue();
	}
	
	public int getCardCashesPerformed() {
		return controller.options.cardSequence.getCardCashesPerformed();
	}
	
	public int getNthCardCashValue(int num) {
		return controller.options.cardSequence.getNthCardCashValue(num);
	}
	
	public boolean cashCards2(Card card1, Card card2, Card card3) {
		// The UI lets you call this method at more times then we want.
		if (playerCards[currentPlayer].size() < 5  &&  turnPhase != 0) {
			log("oops. cashCards() was called outside of the cardsPhase.");
			return false;
		} else if ( !Card.isASet(card1, card2, card3) ) {
			log("oops. cashCards() was called with cards that aren't a set.");
			return false;
		} else if (!playerCards[currentPlayer].contains(card1)  ||  !playerCards[currentPlayer].contains(card2)  ||  !playerCards[currentPlayer].contains(card3) ) {
			log("i don't think so. " + agents[currentPlayer].name() + " called cashCards() with cards that he doesn't have.");
			log(" - player wants to cash the cards " + card1 + ", " + card2 + ", " + card3);
			StringBuffer stupidPlayer = new StringBuffer(" - player has cards:");
			for (int i=0; i < playerCards[currentPlayer].size(); i++) {
				stupidPlayer.append(playerCards[currentPlayer].get(i) + ", ");
			}
			log(stupidPlayer);
			log(" - end list of cards");
			return false;
		} else {
			// good player! you have the cards!
			pendingCardBonus += controller.options.cardSequence.getNextCardSetValue();
			controller.options.cardSequence.incrementCardSetValue();
            notifyCardCash(currentPlayer,card1,card2,card3);
		    // Each cashed card naming a country the player owns puts 2 extra armies on that
		    // country. Wildcards (code -1) give no such bonus.
		    if (card1.getCode() != -1  &&  countries[card1.getCode()].getOwner() == currentPlayer) {
		        // apply the card bonus
		        countries[card1.getCode()].addArmy( this );
		        countries[card1.getCode()].addArmy( this );
		    }
		    if (card2.getCode() != -1  &&  countries[card2.getCode()].getOwner() == currentPlayer) {
		        // apply the card bonus
		        countries[card2.getCode()].addArmy( this );
		        countries[card2.getCode()].addArmy( this );
		    }
		    if (card3.getCode() != -1  &&  countries[card3.getCode()].getOwner() == currentPlayer) {
		        // apply the card bonus
		        countries[card3.getCode()].addArmy( this );
		        countries[card3.getCode()].addArmy( this );
		    }

		    // Scans from the end so removing an entry does not shift cards that have not been
		    // checked. Cards are matched by identity and go back to the deck.
		    for(int i = playerCards[currentPlayer].size()-1; i > -1; i--) {
				if (playerCards[currentPlayer].get(i) == card1 || playerCards[currentPlayer].get(i) == card2 || playerCards[currentPlayer].get(i) == card3) {
					returnCardToDeck( (Card) playerCards[currentPlayer].remove(i) );
				}
		    }
		    controller.updateMoves();            
			return true;
		}
	}
	
	public void returnCardToDeck(Card card) {
		// Wildcards return only while the deck holds fewer than wildcardCount of them. With a cap
		// of 3 and 3 wildcards already in the deck, the card is dropped. The count stops early
		// once it reaches the cap.
		if (card.getCode() == -1) {
			int wilds = 0;
			for (int i=0; i < deck.size() && wilds < wildcardCount; i++) {
				if ( ((Card)deck.get(i)).getCode() == -1) {
					wilds++;
				}
			}
			if (wilds < wildcardCount)
				deck.add( card );
		} else {
			deck.add( card );
		}
	}
	
	/**
	Tells the network clients that a set of cards was cashed.
	*/
	private void notifyCardCash(int player, Card card1, Card card2, Card card3) {
		// Sends one message per cashed card, then one telling clients to advance the set value, so
		// every client's card sequence stays in step with the host. Network errors are logged and
		// do not undo the cash.
		try {
			NetBoss hostPlayerBoss = controller.view;
			if (hostPlayerBoss != null) {
				hostPlayerBoss.broadcastToAll("cardFromPlayerToDeck: " + player + " " + card1.getCode() + " " + card1.getSymbol());
				hostPlayerBoss.broadcastToAll("cardFromPlayerToDeck: " + player + " " + card2.getCode() + " " + card2.getSymbol());
				hostPlayerBoss.broadcastToAll("cardFromPlayerToDeck: " + player + " " + card3.getCode() + " " + card3.getSymbol());
				hostPlayerBoss.broadcastToAll("incrementCardSetValue: ");
			}
		} catch (Throwable e) {
			log("Lux -> in networkCashCards() " + e);
		}
	}
	
	public void removeCardFromPlayer(int player, int val, int sym) {
		Vector playersCards = playerCards[player];
		// The card is rebuilt from its code and symbol, so Vector.remove has to match it through
		// Card's equals. Only on a match does a card go back to the deck.
		Card censored = new Card(val, sym);
		if (playersCards.remove( censored )) {
			returnCardToDeck(censored);
		} else {
			log("tried to remove a card from player " + player + ", but they didn't have it: " + censored + ". \nThey Have:");
			for (int i=0; i < playersCards.size(); i++) {
				log(" -> " + playersCards.get(i));
			}
		}
	}
	/**
	 * Adds the card to the local hand first, then tells all clients about it. Failures are logged
	 * and not passed on.
	 */
	private void giveCardToPlayer(int player, Card card) {
		// this player gets a card - tell all players
		try {
			addCardToPlayer(player, card);
			NetBoss hostPlayerBoss = controller.view;
			if (hostPlayerBoss != null) {
				hostPlayerBoss.broadcastToAll("givePlayerCard: " + player + " " + card.getCode() + " " + card.getSymbol());
			}
		} catch (Throwable e) {
			log("Lux -> in givePlayerCardTellEveryone() " + e);
		}
	}
	
	/**
	 * Only a locally controlled player's card display is refreshed, showing the hand size and
	 * whether it holds a set.
	 */
	public void addCardToPlayer(int pc, Card cd) {
		playerCards[pc].add(cd);
		if (controller.options.guiControl[pc]) {
			controller.updatePlayerState(playerCards[pc].size(), Card.containsASet( getPlayerCards(pc) ) );
		}
	}
	
	/**
	 * Returns a new array, so callers can keep it while the hand changes.
	 */
	public Card[] getCurrentPlayerCards() {
		Card[] temp = new Card[playerCards[currentPlayer].size()];
		playerCards[currentPlayer].copyInto(temp);
		return temp;
	}
	
	public Card[] getPlayerCards(int player) {
        // A negative player index, such as an unowned slot, gets an empty array instead of an
        // error.
        if (player<0){
          	return new Card[0];
        }
		Card[] temp = new Card[playerCards[player].size()];
		playerCards[player].copyInto(temp);
		return temp;
	}
	
	public void onTakeoverTurn(){
	    // When a seat is taken over during normal play, the new controller starts in the attack
	    // phase with no armies to place. During country choosing, they are simply allowed to pick.
	    if (gamePhase==3) {
			takingOverTurn = true;
			takingOverTurn = false;
			controller.setStatus(0);
	        turnPhase = 2;
			log("Starting a turn with takingOverTurn=true, go directly to the attack phase");
	    } 
	    if  (gamePhase==1){
	    	canChooseCountry=true;
	    }
	}
	// ============================================================================
	// Controller interface and turn taking functions to:
	// Support: AI takeovers, network game interaction, human players.
	// ============================================================================
	
	public synchronized void takeOverWithAI(int pl) {
		log("takeOverPlayerWithAI(" + pl + ")");
		if (pl < 0){
			return;
		}
		controller.controllerNames[pl] = "bot";
		// If it is that player's turn, the turn is ended before the new agent exists, so the AI
		// starts on the player's next turn.
		if (currentPlayer == pl){
			log("Taking over a player whose turn it currently is - with an AI");
			endTurn();
		}
		controller.options.guiControl[pl] = false;
		try {
			String type = LuxMainWindow.getInstance().getFirstPlayerType();
			// Loads the first configured computer type from these folders. Any Exception falls
			// back to a Pixie agent.
			String[] ag = new String[]
					{ "/Library/Application Support/Lux/Agents", AppPaths.getBasePath() + "Agents" };
				LuxClassLoader myComputerAgentClassLoader = new LuxClassLoader(ag);

			Class c = myComputerAgentClassLoader.loadClass(type);
			agents[pl] = (LuxAgent) c.newInstance();
		} catch (Exception e) {
			agents[pl] = new Pixie();
		}
		agents[pl].setPrefs(pl, board);
		controller.options.playerTypes[pl] = agents[pl].name();        
		// The takeover is shown locally as a system message and broadcast with a key
		// ("nowComputerControl") that clients translate.
		controller.view.showSystemMessage( "\u2731 "+ controller.options.playerNames[pl] + " " + Strings.get("nowComputerControl")+ " " + agents[pl].name() + " \u2731");
		controller.view.broadcastToAll("tra: 3 " + controller.options.playerNames[pl]+ " :nowComputerControl: " + agents[pl].name());
	}
	
	/**
	 * Gives the seat a human agent again. It does not change guiControl or controllerNames.
	 */
	public void returnToHuman(int pl) {
		agents[pl] = new HumanAgent();
		agents[pl].setPrefs(pl, board);
		controller.options.playerTypes[pl] = "Human";
	}
	
	/**
	 * On the host, polls every 500 ms until awaitingReady is cleared (by wakeMaster or kill), the
	 * world is killed, or the game ends. On a client it returns at once.
	 */
	private void waitForTurnReady() {
		// only the host sleeps, until it is woken or the game ends.
		if (controller.hosting) {
			awaitingReady = true;
			while (awaitingReady && !killed && !isGameOver()) {
				try {
					Thread.sleep(500l);
				} catch (Throwable t) {}
			}
		}
	}
	private void startUserTurn() {
		// Resets the repeated-placement and repeated-attack hint trackers so streaks do not carry
		// over from an earlier turn.
		lastPlacedCountry = -1;        
        placeStreak = 1;
		lastDefender = -1;
		lastAttacker = -1;
		repeatedAttacks = 0;
		// The first turn after loading a save restores the loose armies, turn phase, selection and
		// card flag from the board file instead of starting a fresh turn. The flag is cleared so
		// this runs only once.
		if (restoringSavedGame) {
            int roundToBe = 1;
			try {  
				((GameControllerGUI) controller).recordGameStart();
				log("Starting a user's turn while restoring saved game values.");
				restoringSavedGame = false;
				int setArmies = Joiner.readInt("fluxArmies", controller.options.boardFile.contents);
				controller.setStatus(setArmies);
				armiesToPlace = setArmies;
				turnPhase = Joiner.readInt("turnPhase", controller.options.boardFile.contents);
				selectedCountry = Joiner.readInt("userSelectedCountry", controller.options.boardFile.contents);
				controller.gameState.selectCountry(selectedCountry);
				// Parses the saved text as a Boolean, so anything other than "true" (ignoring
				// case) means no card was earned.
				cardEarned[currentPlayer] = new Boolean( Joiner.readString("tookOverACountry", controller.options.boardFile.contents)).booleanValue();
				cardPlayedThisTurn[currentPlayer] = false;
				if ( turnPhase == 2 && selectedCountry!=-1) {                
                    updateAttackFocus(selectedCountry);
                }
				// A save taken while armies were being moved in after a conquest reopens that move
				// between the saved attacker and the country it took.
				if (turnPhase == 22 && selectedCountry!=-1){
                    attackerCountry=  selectedCountry;
                    defenderCountry = Joiner.readInt("userAttackedTo", controller.options.boardFile.contents);
				    controller.moveArmies( attackerCountry , defenderCountry);
				}
				if ( turnPhase == 3 ) {
					// The saved list holds one movable-army count per country, in country index
					// order.
					String[] ma = StringUtil.split(Joiner.readString("ma", controller.options.boardFile.contents), ",");
					for(int i= 0; i < ma.length; i++) {
						int npc = Integer.parseInt(ma[i]);
                        countries[i].setMoveableArmies(npc, this);
					}
					if (selectedCountry != -1) {
						// The selected fortify source gets the loose armies back as movable
						// armies, and its friendly neighbours are shown as targets.
						countries[selectedCountry].setMoveableArmies(armiesToPlace, this);                    
						controller.showReinforcements(selectedCountry, countries[selectedCountry].getFriendlyAdjoiningCodeList());
					}
				}
			} 
			catch(Exception e) {
				e.printStackTrace();					
			}                                
		} 
		else if (takingOverTurn){
		  takingOverTurn = false;
          controller.setStatus(0);
          turnPhase = 2;
          log("Starting a turn with takingOverTurn=true, go directly to the attack phase");
		}
		else {
			armiesToPlace = getArmiesForTurn();
			// A normal turn never starts with fewer than 3 armies; a lower computed value is
			// logged and raised to 3.
			if (armiesToPlace < 3) {
				log("Lux -> ERROR userArmiesToPlace should never be less then 3 at the start of a human's turn");
				Thread.dumpStack();
				armiesToPlace = 3;
			}
			controller.setStatus(armiesToPlace);                
			turnPhase = 0;
			cardEarned[currentPlayer] = false;
			cardPlayedThisTurn[currentPlayer] = false;
		}
        // clear the card cash value for this user.
        pendingCardBonus = 0;
		controller.showCards( getCurrentPlayerCards());  
        
        if (controller.hosting) { 
        	// The host waits for the turn to finish. If the user still holds loose armies after
        	// the first wake-up, it waits once more.
        	waitForTurnReady();
        	if (!killed  &&  armiesToPlace != 0) {
    	    	log( "Lux -> checkpoint 76532234" );
    			waitForTurnReady();
        	}
        }
	}
	
	public void playAiTurn() {
		// Both card flags are cleared at the start, so a card is awarded only if this turn's
		// attacks take a country.
		cardEarned[currentPlayer] = false;  // they will set it on the end of the attack if they take 1 area.
		cardPlayedThisTurn[currentPlayer] = false;

		// An "Empty" seat does nothing and goes straight to the fortify phase.
		if(controller.options.playerTypes[currentPlayer].equals("Empty")) {
			turnPhase = 3;
			return;
		}
		runCardsPhase();
        // Armies are figured after the cards phase, so they include any bonus from sets cashed
        // there.
        armiesLeftToPlace = getArmiesForTurn() + pendingCardBonus;
		runPlacePhase();
		turnPhase = 2;
		try {
			agents[currentPlayer].attackPhase();
		} catch (Throwable t) {
			log("There was an error in " + agents[currentPlayer] + "'s attackPhase():");
			if (!Settings.fastMode)
				t.printStackTrace();
		}
		// If the attack phase ended the game (endGame sets phase 4), fortify is skipped.
		if (gamePhase == 4){
			// the game ended during the attack phase.
			return;
		}
		turnPhase = 3;
		// Movable armies are reset before fortify, so every country starts the phase with its full
		// allowance.
		resetMoveableArmies();
		try {
			agents[currentPlayer].fortifyPhase();
		} catch (Throwable t) {
			log("There was an error in " + agents[currentPlayer] + "'s fortifyPhase():");
			if (!Settings.fastMode)
				t.printStackTrace();
		}
	}

    /**
     * 	Draws the top card of the deck, or a new wildcard if the deck is empty.
     */
	private Card drawCard() {
		// Takes the top card. If the deck is empty, a new wildcard is made, so a draw never fails.
		if (deck.size() > 0) {
			return (Card) deck.remove(0);
		}
		log("creating a new wildcard");
		return new Card(-1, 3);
	}
	
	/**
	 * The agent gets a copy of its hand and can cash any sets it wants through the board. Errors
	 * are caught, so a failing agent still gets the forced cashing below.
	 */
	private void runCardsPhase() {
		turnPhase = 0;
        pendingCardBonus = 0;
        // first let the agent cash in cards (any way he likes)
		Card[] cards = new Card[playerCards[currentPlayer].size()];
		playerCards[currentPlayer].copyInto(cards);
		try {
			agents[currentPlayer].cardsPhase((Card[]) cards);
		} catch (Throwable t) {
			log("There was an error in " + agents[currentPlayer] + "'s cardsPhase():");
			if (!Settings.fastMode)
				t.printStackTrace();
		}									
        // cash sets until at most 4 cards remain
        while (playerCards[currentPlayer].size() > 4) {
            Card[] ca = Card.getBestSet( getCurrentPlayerCards(), currentPlayer, countries );
            board.cashCards(ca[0], ca[1], ca[2]);
        }
    }

	/**
	 * The agent places using armiesLeftToPlace, which placeArmies2 reduces. Leftovers are only
	 * logged and are not placed for the agent.
	 */
	private void runPlacePhase() {
		turnPhase = 1;
		try {
			agents[currentPlayer].placeArmies( armiesLeftToPlace );			
		} catch (Throwable t) {
			log("There was an error in " + agents[currentPlayer] + "'s placeArmies():");
			if (!Settings.fastMode)
				t.printStackTrace();
		}
		if (armiesLeftToPlace > 0) {
			log("agent " + agents[currentPlayer].name() + " didn't place all of his armies. what a bozo.");
		}
	}
	
	private int getArmiesForTurn() {
		return calculateArmies(currentPlayer);
	}
	
    /**
     * The armies a player gets for a turn come entirely from the game controller's
     * getContinentBonus for that player.
     */
    public int calculateArmies(int player) {
		int armies = controller.game.getContinentBonus(player);
		return armies;
    }
	
	// this happens when they press "End Turn" immediately with armies left.
	public void autoPlaceArmies() {
		// Puts all of the user's loose armies on one country: the selected country if there is
		// one, or else a random owned country found by retrying random indexes.
		int cc;  // country code
		if (selectedCountry != -1)
			cc = selectedCountry;
		else {			
		   do {
	            cc = (int) random.nextInt(countries.length);
		   } while (countries[cc].getOwner() != currentPlayer);
		}
		log("Lux -> " + armiesToPlace + " armies were placed automatically");
		countries[cc].setArmies( (armiesToPlace + countries[cc].getArmies()), this );
		armiesToPlace = 0;
        controller.setStatus(0);
	}

	/**
	 * Places up to n armies, capped by armiesLeftToPlace. Asking for 5 with 3 left places 3 and
	 * leaves 0. It returns true for any positive n on an owned country, even if nothing was left
	 * to place.
	 */
	public boolean placeArmies2(int n, int cc) {
		if (n <= 0) {
			log("Lux -> can only place positive numbers of armies (rejected: " + n + ")");
			return false;
		} else if (countries[cc].getOwner() == currentPlayer) {
			n = Math.min(n, armiesLeftToPlace);
            armiesLeftToPlace -= n;                
            countries[cc].setArmies( countries[cc].getArmies() +  n, this );

			return true;
		} else {
		    return false;
		}
	}
	
	/**
	 * Runs a human attack from gotoCode (the attacker) on comeFromCode (the defender). The mode is
	 * chosen by settings and flags: attack until the defender has 2 armies, repeat until resolved,
	 * attack in loss batches, or roll once.
	 */
	private void clickAttack(int gotoCode, int comeFromCode) {
		
		attackerCountry = gotoCode;
		defenderCountry = comeFromCode;
		int oldOwner = countries[comeFromCode].getOwner();
		int battleResult = 0;
		// In this mode the attack keeps going only while the defender has more than 2 armies, and
		// pendingTakeoverFlag records that such an attack happened.
		if (emptyDefenders) {
			// attack until the defender is down to 2 armies
    		if (countries[comeFromCode].getArmies() > 99)
    			com.sellaza.tools.Analytics.track("ZCLICK"); 
			pendingTakeoverFlag = true;
			boolean busyChanged = false;
			// In network games, battles with more than 150 armies in total run with the game state
			// marked busy. Afterwards both counts are set again to their current values so they
			// are refreshed once busy is cleared.
			if (controller.options.allowNetworkPlayers  &&  countries[gotoCode].getArmies() + countries[comeFromCode].getArmies() > 150) {
				busyChanged = true;
				controller.gameState.setBusy(true);
			}
			while (battleResult == 0  &&  countries[comeFromCode].getArmies() > 2) {
	            battleResult = resolveBattle(gotoCode, comeFromCode);
	        }
	        if (busyChanged) {
	        	controller.gameState.setBusy(false);
	        	countries[gotoCode].setArmies(countries[gotoCode].getArmies(), this);
	        	countries[comeFromCode].setArmies(countries[comeFromCode].getArmies(), this);
	        }
	    } else if ((Settings.repeatAttackNormal  &&  ! flipTillDeath)
	    		   || (Settings.repeatAttackFlipped  &&  flipTillDeath) ) {
	    	// repeat the attack until it is resolved.
			boolean busyChanged = false;
			if (controller.options.allowNetworkPlayers  &&  countries[gotoCode].getArmies() + countries[comeFromCode].getArmies() > 150) {
				busyChanged = true;
				controller.gameState.setBusy(true);
			}
	        // Repeats rolls until resolveBattle reports a conquest (7) or that the attacker is
	        // down to 1 army (13).
	        while (battleResult == 0) {
	            battleResult = resolveBattle(gotoCode, comeFromCode);
	        }
	        if (busyChanged) {
	        	controller.gameState.setBusy(false);
	        	countries[gotoCode].setArmies(countries[gotoCode].getArmies(), this);
	        	countries[comeFromCode].setArmies(countries[comeFromCode].getArmies(), this);
	        }
		} else if (!Settings.repeatAttackFlipped  
				&& !Settings.repeatAttackNormal 
				&& !flipTillDeath 
				) { 
			// repeat the attack until the batch size of armies has been lost in total.
			int batchSize = Settings.attackBatchSize;
			int attackStartSize = countries[gotoCode].getArmies();
			int defendStartSize = countries[comeFromCode].getArmies();
			int lossesSoFar = 0;
			// Rolls until the combined losses of both sides reach the batch size. For example,
			// with a batch of 10, attacker 20 and defender 15, it stops once the two have lost 10
			// armies between them, or earlier if the battle ends.
			while (battleResult == 0  &&  lossesSoFar < batchSize) {
	            battleResult = resolveBattle(gotoCode, comeFromCode);
				lossesSoFar = (attackStartSize - countries[gotoCode].getArmies()) + (defendStartSize - countries[comeFromCode].getArmies());
	        }
	    } else {
	        // Default - single attack.
			if ( lastDefender == comeFromCode  &&  lastAttacker == gotoCode ) {
				// many single attacks on the same target: show a hint about repeated attacks
				repeatedAttacks++;
				// The hint appears exactly once per streak, on the twelfth single attack in a row
				// on the same pair.
				if (repeatedAttacks == 12) {
			    		((GameControllerGUI)controller).mapView.addCountryBubble(Strings.get("Attacktilldeadhint"), comeFromCode);
			    }
			} else {
				lastDefender = comeFromCode;
				lastAttacker = gotoCode;  
				repeatedAttacks = 1;
			}
			battleResult = resolveBattle(gotoCode, comeFromCode);
        }
        // Result 7 means the defender's country was taken, which earns a card this turn.
        if (battleResult == 7) {
            cardEarned[currentPlayer] = true;
            // If this conquest ended the game, the defender is eliminated and the game is closed
            // here, skipping army advancement.
            if ( isGameOver() ) {
				eliminatePlayer(oldOwner, countries[gotoCode].getOwner());
				endGame();
				// the game is over, so...
				return;					
            }
            // The two advancement branches are opposite choices: shift picks whichever one the
            // armyAdvancement preference does not make the default. This branch moves all but one
            // army into the conquered country.
            if (com.sellaza.tools.Preferences2.getInt("armyAdvancement") == 1 && !shiftHeld 
            	|| com.sellaza.tools.Preferences2.getInt("armyAdvancement") != 1 && shiftHeld) {
                // move all but one army in
                countries[comeFromCode].setArmies( countries[gotoCode].getArmies() -1, this );
                countries[gotoCode].setArmies( 1, this );
                // If the conquered country got only one army, nothing can attack from it, so the
                // selection is cleared; otherwise it becomes the new attacker.
                if ( countries[comeFromCode].getArmies() == 1 ) {
                    // nothing left to attack with, so de-select the country
                    controller.gameState.selectCountry(-1);
                    selectedCountry = -1;
                    updateAttackFocus(-1);
                } else {
                    // select the conquered country for convenience
                    controller.gameState.selectCountry(comeFromCode);
                    selectedCountry = comeFromCode;
                    updateAttackFocus(selectedCountry);
                }
            }
            // Moves in at most 3 armies and leaves the rest loose for the user to share out. With
            // 10 armies after the win: 3 move in, 1 stays behind, and 6 become armiesToPlace.
            if (com.sellaza.tools.Preferences2.getInt("armyAdvancement") == 1 && shiftHeld 
            	|| com.sellaza.tools.Preferences2.getInt("armyAdvancement") != 1 && !shiftHeld) {
                // move up to 3 armies in and let the user distribute the rest
                int moveArmies = Math.min(3, countries[gotoCode].getArmies() -1);
                armiesToPlace =  (countries[gotoCode].getArmies() - (moveArmies +1));
                controller.setStatus(armiesToPlace);                
                countries[comeFromCode].setArmies( moveArmies, this );
                countries[gotoCode].setArmies( 1, this );
        		// With nothing loose, the attack phase goes on at once. Otherwise turn phase 22
        		// makes the user share the rest between the two countries.
        		if ( armiesToPlace == 0 ) {
                    if ( countries[comeFromCode].getArmies() > 1 ) {
                        controller.gameState.selectCountry(comeFromCode);
                        selectedCountry = comeFromCode;
                        updateAttackFocus(selectedCountry);
                    } else {
                        controller.gameState.selectCountry(-1);
                        selectedCountry = -1;
                        updateAttackFocus(-1);
                    }

                    turnPhase = 2;
                } else {
        			controller.setArmyLabelPositionHint( comeFromCode );
		            controller.moveArmies( gotoCode, comeFromCode );
	                turnPhase = 22;			                
		        }
            }
            // The former owner is eliminated when they own no countries after this conquest.
            int left = controller.game.getOwnedCount(oldOwner);
            if (0 == left) {
                eliminatePlayer(oldOwner, countries[gotoCode].getOwner());
            }
            controller.updatePlayer(comeFromCode);
        } else if (battleResult == 13) {
            // the attacker can't attack any more, so de-select the country
            controller.gameState.selectCountry(-1);
            selectedCountry = -1;
            updateAttackFocus(-1);
            controller.setMode(comeFromCode);
        } else {
            controller.updateCountry( comeFromCode );
        }
        
		// Computer defenders are told of every attack on them, whatever the result, as a list of
		// attacker code and defender code.
		if ( !"Human".equals( controller.options.playerTypes[oldOwner]  )    ) {
            try {
				List list = new Vector();
			    list.add( new Integer(gotoCode) );
				list.add( new Integer(comeFromCode) );
				agents[oldOwner].message("attackNotice", list);
			} catch (Throwable t) {
				log("There was an error in " + agents[oldOwner] + "'s message(\"attackNotice\", x) phase:");
				t.printStackTrace();
			}
		}
	}
	
	public boolean hasEarnedCard() {
	    return cardEarned[currentPlayer];
	}
	/**
	 * @param gotoCode
	 * @param comesFromCode
	 * @param flipTillDeath
	 * @return 
	 */
	public int attackCountry(int gotoCode, int comesFromCode, boolean flipTillDeath) {		
		// first, check to see if this call is bad....
		if (gotoCode < 0  ||  gotoCode >= board.getNumberOfCountries()) {
			log("oops. " + agents[currentPlayer].name() + " called attack() with a bad attacker parameter.");
			return -6;
		} else if (comesFromCode < 0  ||  comesFromCode >= board.getNumberOfCountries()) {
			log("oops. " + agents[currentPlayer].name() + " called attack() with a bad defender parameter.");
			return -7;
		} else if (countries[gotoCode].getOwner() != currentPlayer) {
			log("oops. " + agents[currentPlayer].name() + " called attack() with a attacker country that they don't own.");
			if (!Settings.fastMode)
				Thread.dumpStack();
			return -1;
		} else if (countries[comesFromCode].getOwner() == currentPlayer) {
			log("oops. " + agents[currentPlayer].name() + " called attack() with a defender country that they own.");
			if (!Settings.fastMode)
				Thread.dumpStack();
			return -2;
		} else if (turnPhase != 2) {
			log("oops. " + agents[currentPlayer].name() + " called attack() outside of their attack phase.");
			return -3;								
		} else if (countries[gotoCode].getArmies() < 2) {			
			log("oops. " + agents[currentPlayer].name() + " called attack() from a country with only 1 army.");
			if (!Settings.fastMode)
				Thread.dumpStack();
			return -4;
		} else if (!countries[gotoCode].canGoto(comesFromCode)) {
			log("oops. " + agents[currentPlayer].name() + " called attack() with two countries that don't touch.");
			if (!Settings.fastMode)
				Thread.dumpStack();
			return -5;
		} else if (countries[comesFromCode].getArmies() < 1) {
			// this should never happen
			log("Lux ERROR -> it shouldn't be possible to attack a country that has less then one army in it. 3876435231");
		}

		// run the battle
		int oldOwner = countries[comesFromCode].getOwner();

		int result = 0;
		boolean noNetworkBattleLock = true;
		// The busy flag is set only for attacks that roll until resolved, in network games, with
		// more than 150 armies in total.
		if (controller.options.allowNetworkPlayers  &&  flipTillDeath  &&  countries[gotoCode].getArmies() + countries[comesFromCode].getArmies() > 150) {
			noNetworkBattleLock = false;
			controller.gameState.setBusy(true);
		}
		// Always rolls at least once. When flipTillDeath is set, it keeps rolling while the result
		// is 0.
		do {
			result = resolveBattle(gotoCode, comesFromCode);
		} while (flipTillDeath && result == 0);
		if (!noNetworkBattleLock) {
			controller.gameState.setBusy(false);
			countries[gotoCode].setArmies(countries[gotoCode].getArmies(), this);
			countries[comesFromCode].setArmies(countries[comesFromCode].getArmies(), this);
		}
		// On a conquest the attacker earns a card, and a defender left with no countries is
		// eliminated, which may end the game.
		if (result == 7) {
			cardEarned[currentPlayer] = true;
			int left = controller.game.getOwnedCount(oldOwner);
			if (0 == left) {
				eliminatePlayer(oldOwner, countries[gotoCode].getOwner());
				if ( isGameOver() ) {
					endGame();
				}
			}
		}
		// give people time to see what the agent is doing
		if (!Settings.fastMode && controller.getTurnTimeRemaining() > 10) {
		   try {              
           		Thread.sleep(agentDelay);
			} catch (Throwable t) {}
		}
		if ( !"Human".equals( controller.options.playerTypes[oldOwner]  )    ) {
            try {
				List list = new Vector();
			    list.add( new Integer(gotoCode) );
				list.add( new Integer(comesFromCode) );
				agents[oldOwner].message("attackNotice", list);
			} catch (Throwable t) {
				log("There was an error in " + agents[oldOwner] + "'s message(\"attackNotice\", x) phase:");
				t.printStackTrace();
			}
		}

        return result;
    }

	/**
	 * 	Tells everyone a player has been eliminated
	 *
	 * @param who
	 * @param killer
	 */
	private void eliminatePlayer (int who, int killer) {
		// The kill sound is not played when the eliminated seat is "Empty".
		if ( Settings.playSoundOnKill  &&  !controller.options.playerTypes[who].equals("Empty")) {
			eliminatedSound.play(true);
		}
		killsThisTurn++;
		if (controller.options.guiControl[currentPlayer]) {
			if (killsThisTurn == 2)
				com.sellaza.tools.Analytics.track("2KILLTURN");
			if (killsThisTurn == 5)
				com.sellaza.tools.Analytics.track("5KILLTURN");
		}
        log("got player " + who + " was eliminated");
        // If this elimination leaves one winner, the winner is recorded as place 1 with the
        // current round, and the card and speed-up handling below is skipped.
        if ( isGameOver() ) {
        	// last man standing, win conditions
        	int winner = getWinner();
        	showRoundBox( winner, 1);
    		roundsSurvived[winner] = round;
    		placements[winner] = 1;
    		System.out.println("GameIsOver -> " + controller.options.playerNames[winner] + " (index " + winner + ") is the winner");
		} else {
			// With card transfer on, the killer takes the whole hand of the eliminated player.
			// Otherwise those cards go back to the deck unchecked, so the wildcard cap does not
			// apply here.
			if (controller.options.cardTransfer) {
				// this user gets this loser's cards
				while(playerCards[who].size() > 0) {
					playerCards[killer].add( playerCards[who].remove(0) );
				}
				if (currentPlayer == killer  &&  controller.options.guiControl[killer]) {
                    controller.updatePlayerState(playerCards[currentPlayer].size(), playerCards[currentPlayer].size() > 4  ||  Card.containsASet( getCurrentPlayerCards() ) );                                                    
					controller.clearSelection();
				}
				// A current player who now holds more than 4 cards must cash at once. A GUI player
				// is put back into the cards phase; a host-run agent cashes, places the bonus, and
				// then returns to the phase it was in.
				if (controller.options.immediateCardCash  &&  playerCards[currentPlayer].size() > 4) {
					// too many cards: they must be cashed right away.
					if (controller.options.guiControl[currentPlayer]) {
						turnPhase = 0;
						controller.redraw();
					} else if (!"Human".equals( controller.options.playerTypes[currentPlayer]  )  &&  controller.hosting) {
	                    int saved = turnPhase;
						runCardsPhase();
						// Only the new card bonus is added to the agent's remaining placement
						// budget before it places again.
						armiesLeftToPlace += pendingCardBonus;
						runPlacePhase();
						turnPhase = saved;
					}
				}            
               	
			} else {              
				// the dead player's cards go back to the deck.
				while(playerCards[who].size() > 0) {
					deck.add( playerCards[who].remove(0) );
				}				                
			}
			if (Preferences2.getBoolean("noHumanSpeedup", true)) {
				// if no human players are left, speed up the game.
				boolean humanLeft = false;
				// Looks for a human, other than the one just eliminated, who still owns a country.
				// If there is none, the game switches to the faster agent delay.
				for(int h = 0; h < controller.options.playerTypes.length; h++) {
					if (h != who && "Human".equals( controller.options.playerTypes[h] )  &&  0 != controller.game.getOwnedCount(h)) {
						humanLeft = true;
					}
                }
                if (!humanLeft) {
					// the agent delay is cut to 60% in advanceTurn from now on
					skipHumanWaits = true;  
                }
			}
		}
		// The place is worked out before eliminatedCount goes up. In a 5-player game the first
		// player out gets place 5, the second gets place 4, and so on.
		showRoundBox(who, agents.length - eliminatedCount);
		roundsSurvived[who] = round;
		placements[who] = agents.length - eliminatedCount;
		System.out.println(controller.options.playerNames[who] + " was eliminated: position " + (agents.length - eliminatedCount));
		if (controller.hosting && controller.view != null) {
			controller.view.showSystemMessage("\u2731 " + controller.options.playerNames[who] + " " + Strings.get("waseliminatedby") + " " +  controller.options.playerNames[killer] + " " + Strings.get("inround") + " " + round + " \u2731");
			controller.view.broadcastToAll("tra: 3 " + controller.options.playerNames[who] + " :waseliminatedby: " + controller.options.playerNames[killer] + " :inround: " + round);
			controller.view.logEvent(controller.options.playerNames[who] + " was eliminated by " + controller.options.playerNames[killer] + " in round " + round);
			controller.view.refreshRegistration();
		}
		
		eliminatedCount++;
		// Only the host tells a computer player it lost, passing the killer's index.
		if (controller.hosting && !"Human".equals( controller.options.playerTypes[who]  )   ) {
			try {
				agents[who].message("youLose", new Integer(killer));
			} catch (Throwable t) {
				log("There was an error in " + agents[who] + "'s message(\"youLose\", x) phase:");
				t.printStackTrace();
			}
		}
		controller.game.invalidateArmies(who);
	}
	
private void showRoundBox(int who, int place){
	// The record-book update runs on its own thread so the game thread is not held up.
	RecordBookUpdater delayedRB = new RecordBookUpdater( who, place, controller.options.playerNames[who], agents[who].name(), round  );
	Thread tDelay = new Thread(delayedRB, "DelayRB");
   	tDelay.start();
}

	private int resolveBattle(int attackCode, int defendCode) {
        // A defender with no armies is only logged. An attacker with fewer than 2 armies returns
        // 13 without rolling.
        if (countries[defendCode].getArmies() < 1) {
        	log( "Lux -> checkpoint 3876213752318" );
    		Thread.dumpStack();
        } else if (countries[attackCode].getArmies() < 2) {
        log("Tried to attack with only " + countries[attackCode].getArmies() + " armies");
        	Thread.dumpStack();
        	return 13;
        }
		// The attacker rolls with up to 3 armies and always keeps one back: 5 armies rolls 3 dice,
		// 3 armies rolls 2. The defender rolls 2 unless it has only 1 army.
		int attackTemp = 0;
		if (countries[attackCode].getArmies() > 3)
			attackTemp = 3;
		else attackTemp = countries[attackCode].getArmies()-1;
		int defendTemp = 2;
		if (countries[defendCode].getArmies() == 1)
			defendTemp = 1;
		int[] losses = new int[2];
		battleRoller.simulateBattle(attackTemp,defendTemp,losses);
		int attackLosses = losses[0];
		int defendLosses = losses[1]; 
		// One explosion effect is played for each army lost on each side, before the counts are
		// updated.
		for(int i = 0; i < attackLosses; i++) {
			controller.gameState.explodeCountry(attackCode);
		}
		for(int j = 0; j < defendLosses; j++) {
			controller.gameState.explodeCountry(defendCode);
		}
		countries[attackCode].setArmies(countries[attackCode].getArmies()-attackLosses, this);
		countries[defendCode].setArmies(countries[defendCode].getArmies()-defendLosses, this);
		// check for a win
        int attackerStatus;
		// The defender's last army is gone, so the attacker takes the country; a continent bonus
		// notice is shown if this completes a continent with a nonzero bonus.
		if (countries[defendCode].getArmies() == 0) {
	
			countries[defendCode].setOwner( countries[attackCode].getOwner(), this );
			if (com.sellaza.tools.Settings.continentBonusOn &&  gamePhase > 2  && continentBonuses[countries[defendCode].getContinent()] !=0  && 
																BoardHelper.playerOwnsContinent( countries[defendCode].getOwner(), countries[defendCode].getContinent(), countries )) {
                controller.onContinentConquered( countries[defendCode].getContinent() );					
			}
			// For a local GUI player the armies stay in the attacking country; clickAttack then
			// moves them in.
			if (controller.options.guiControl[currentPlayer]) {
			    // the user moves the armies in through the UI.
			    attackerStatus = 7;
			} else {
			    // Otherwise, we should immediately let the agent moveArmiesIn.			    
			    int place = agents[countries[attackCode].getOwner()].moveArmiesIn(attackCode, defendCode);
			    place = Math.max(place, attackTemp); // move in at least as many armies as attacked with.
			    place = Math.min(place, countries[attackCode].getArmies()-1); // leave 1 to keep area.
			    if (place == 0 || countries[attackCode].getArmies() - place == 0) {
                    log("ERROR: post-battle armies should never be 0");
        	    	Thread.dumpStack();
			    }
			    countries[defendCode].setArmies(place, this);
			    countries[attackCode].setArmies(countries[attackCode].getArmies()-place, this);
                attackerStatus = 7;
			}
		} else {
		    // Result 0 means the battle can go on; 13 means the attacker is down to a single army.
		    if (countries[attackCode].getArmies() == 1) {
			    attackerStatus = 13;
			} else {
			    attackerStatus = 0;			
			}
		}
		return attackerStatus;		
	}

    /**
     * Copies each country's movable armies from its current army count (through
     * copyMoveableArmies), so every country starts the fortify phase with a fresh allowance.
     */
    private void resetMoveableArmies() {
        for (int i=0; i<board.getNumberOfCountries(); i++) {
            countries[i].copyMoveableArmies( this );
        }
    }
    
	/**
	 * The entry point for computer fortify moves. It returns -6 or -8 for bad codes, -1 for n
	 * below 1, -2 or -3 for countries not owned, -4 if not adjacent, -5 if no armies can move, -10
	 * outside the fortify phase, 0 if nothing can move, and 1 on success.
	 */
	public int fortifyArmies2(int n, int fromCode, int toCode) {			
		if (0 > fromCode  ||  fromCode >= board.getNumberOfCountries()) {
			log("oops. " + agents[currentPlayer] + " called fortifyArmies() with a bad origin country.");
			return -6;
		} else if (0 > toCode  ||  toCode >= board.getNumberOfCountries()) {
			log("oops. " + agents[currentPlayer] + " called fortifyArmies() with a bad destination country.");
			return -8;					
		} else if (n < 1) {
			log("oops. " + agents[currentPlayer] + " called fortifyArmies() with a non-positive number of armies.");
			if (!Settings.fastMode)
				Thread.dumpStack();
			return -1;					
		} else if (countries[fromCode].getOwner() != currentPlayer) {
			log("oops. " + agents[currentPlayer] + " called fortifyArmies() with an origin country they don't own.");
			if (!Settings.fastMode)
				Thread.dumpStack();
			return -2;
		} else if (countries[toCode].getOwner() != currentPlayer) {
			log("oops. " + agents[currentPlayer] + " called fortifyArmies() with an destination country they don't own.");
			if (!Settings.fastMode)
				Thread.dumpStack();
			return -3;
		} else if (!countries[fromCode].canGoto(toCode)) {
			log("oops. " + agents[currentPlayer] + " called fortifyArmies() with a two countries that don't touch.");
			if (!Settings.fastMode)
				Thread.dumpStack();
			return -4;
		} else if (countries[fromCode].getMoveableArmies() == 0) {
			log("oops. " + agents[currentPlayer] + " called fortifyArmies() with an origin country with 0 movable armies.");
			return -5;
		} else if (turnPhase != 3) {
			log("oops. " + agents[currentPlayer] + " called fortifyArmies() while outside of the fortifyPhase.");
			return -10;
		} else {
		    // At this point we know that the move is legal.
		    // update the armies
            int limit = countries[fromCode].getMoveableArmies();
		    n = Math.min(n,limit);
            limit = countries[fromCode].getArmies();
            n = Math.min(n, limit-1); // always leave 1 army behind
			// A source down to one army moves nothing and returns 0 instead of an error.
			if (n == 0)
				return 0;
		    countries[fromCode].setArmies(  countries[fromCode].getArmies()-n, this );
            countries[fromCode].setMoveableArmies(   countries[fromCode].getMoveableArmies()-n, this );
            countries[toCode].setArmies(  countries[toCode].getArmies()+n, this );
		    return 1;
		}
	}

    public boolean endAttackPhase() {
		// Only a local GUI player in the attack phase can end it. Their selection is cleared and
		// movable armies are reset before fortifying starts.
		if ( controller.options.guiControl[currentPlayer]  &&  turnPhase == 2 ) {
		    selectedCountry = -1;
		    controller.gameState.selectCountry(-1);
			updateAttackFocus (-1);
			turnPhase = 3;
			resetMoveableArmies();			
			return true;
		}
		return false;
	}
	
	/**
	 * Lifts the country's movable armies, minus the one that must stay, into loose armies for
	 * fortifyTo to drop. With 6 armies and 10 movable, 5 are lifted and 1 stays.
	 */
	private void beginFortify(int cc) {
	    if (countries[cc].getMoveableArmies() > 0) {
	    	playPlaceSound();
            selectedCountry = cc;
            controller.gameState.selectCountry(cc);
            armiesToPlace = Math.min(countries[cc].getMoveableArmies(), countries[cc].getArmies()-1);
            controller.setStatus(armiesToPlace);                
            countries[selectedCountry].setArmies( countries[cc].getArmies() - armiesToPlace, this );
            controller.showReinforcements(cc, countries[cc].getFriendlyAdjoiningCodeList());
        }
	}
	
    /**
     * Drops up to numberSelected loose armies on an owned country that touches the selected
     * source, or back on the source itself. Returns -1 for a nonpositive count, -3 if the country
     * is not owned, -4 if it does not touch the source, and 1 when armies are placed.
     */
    private int fortifyTo(int cc, int numberSelected) {
        if (numberSelected < 1) {
            return -1;                
        }
        
        if (countries[cc].getOwner() != currentPlayer) {
		    controller.onMessage( Strings.get("Onlyfortifytoowned"), cc);						        	// only move to area we own
			return -3;
        } else if (!countries[selectedCountry].canGoto(cc)  &&  selectedCountry != cc) {
			controller.onMessage( Strings.get("Onlyfortifytoadjoining"), cc);   
			return -4;
        } else {
        	playPlaceSound();
            // A drop is capped by the source's movable allowance. Putting armies back on the
            // source does not use up that allowance.
            int actual = Math.min(numberSelected, countries[selectedCountry].getMoveableArmies());
            countries[cc].setArmies( countries[cc].getArmies() + actual, this );
            armiesToPlace -= actual;
            controller.setStatus(armiesToPlace);                
            if (selectedCountry != cc) {
	            countries[selectedCountry].setMoveableArmies( countries[selectedCountry].getMoveableArmies() - actual, this );
            }
            // Once every loose army is placed, the selection is cleared and the move display is
            // closed.
            if (armiesToPlace == 0) {
                selectedCountry = -1;
                controller.gameState.selectCountry(-1);
                controller.moveArmies(-1, -1);
			} else if (actual == 1) {
				trackRepeatedPlacement(cc);
			}
            return 1;                
        }

    }
	
	
	// called when the user ends their turn.
    public void endTurnAction() {
    	// Acts only for a local GUI player in normal play, or on the host when the controller's
    	// skipHumanWaits is set; other calls are traced and ignored.
    	if (controller.options.guiControl[currentPlayer]  &&  gamePhase > 2  
    			 || controller.hosting  &&  controller.skipHumanWaits  ) {
        	takingOverTurn = false;
    		// Loose armies are placed automatically, so ending the turn never leaves armies
    		// unplaced.
    		if (controller.getArmiesToPlace() > 0) {
    			autoPlaceArmies();
    		}
            selectedCountry = -1;    		
    		advanceTurn(0);
    	} else {
    		com.sellaza.tools.Log.trace();
    	}
    }
    
    public void endTurn(){
    	advanceTurn(agentDelay);
    }
    
    /**
     * Synchronized so that ending a turn and starting the next happen as one step, without mixing
     * with remote setters or AI takeovers.
     */
    private synchronized void advanceTurn( int sleepTime ) {    	

    	// call this when the current player is done with his or her turn.
		activeBeforeTurn[currentPlayer] = activeLastTurn[currentPlayer];
    	activeLastTurn[currentPlayer] = false;
    	// The host tells the view when a human seat that is not shown as active ends a turn.
    	if (controller.hosting && !isPlayerActive2(controller.options.playerNames[currentPlayer]) && "Human".equals( controller.options.playerTypes[currentPlayer] )
    	  && controller.view != null) {
    		controller.view.onPlayerInactive(currentPlayer);
    	}
    	// Setup phases simply pass the turn to the next seat, including seats that own no
    	// countries.
    	if (gamePhase < 3) {
    		// setup phases: simply go to the next player.
    		startTurnFor( (currentPlayer+1) % agents.length );
    	} else { // just your regular turns, 
    		// The host gives the player one card when they took a country this turn and cards are
    		// in use.
    		if (gamePhase == 3 && controller.hosting) {
	            if (cardEarned[currentPlayer] && controller.options.useCards) {
	            	cardPlayedThisTurn[currentPlayer] = true;
	            	giveCardToPlayer(currentPlayer,drawCard());
	            }			
    		}
    		// skip over players who have been eliminated
    		int next = currentPlayer;
    		// Skips seats that own no countries. Passing seat 0 during normal play on the host
    		// starts a new round; with seats 0 and 1 eliminated, player 3 passes to player 2 and
    		// the round goes up once.
    		do {
    			next = (next+1) % agents.length;
    			if ( controller.hosting && next==0 && gamePhase==3 ) {
    				incrementRound();
    			}
    		} while (0 == controller.game.getOwnedCount(next));
    		// speed up the game when no humans are left
    		if (skipHumanWaits){
    			// Each turn change cuts the delay to 60%, rounded up: 400, 240, 144, and so on,
    			// down to a floor of 1 for any positive delay.
    			agentDelay = (int) Math.ceil(agentDelay*0.6);
    		}
    		// advance the turn.
    		startTurnFor(next);   		
    	}
    	// Only the game thread sleeps, so UI and network threads ending a turn return at once.
    	if (Thread.currentThread() == gameThread  &&  !Settings.fastMode) {
    		Thread.yield();
    		try {Thread.sleep( sleepTime );} 
    		catch (Throwable e) {log("sleep waken");}      		
    	}   	
    }
    /**
     * A remote end-turn is accepted from the current player's own name or from whoever controls
     * that seat; anything else is logged and ignored.
     */
    public void validateRemoteTurnEnd(String remotePlayerName) {
    	if (controller.options.playerNames[currentPlayer].equals(remotePlayerName)) {
    		advanceTurn(0);
    	} 
    	else if (controller.controllerNames != null  &&
    		remotePlayerName.equals( controller.controllerNames[currentPlayer] )) {
    		advanceTurn(0);
    	} else {
    		log("BLOCKED validateRemotePlayerTurnEnd("+remotePlayerName+")");
    	}
    }

    /**
     * Starts player p's turn. If the player leaving is local and still holds loose armies, this is
     * only logged.
     */
    public void startTurnFor(int p) {    	
		if (currentPlayer != -1  &&  controller.options.guiControl[currentPlayer]  &&  controller.getArmiesToPlace() > 0) {
			log("should have error corrected the player to not have any flux armies");
			Thread.dumpStack();
		}    	
        // Clears the turn state for the new player before anything wakes up to act on it.
        turnPhase = 0;
        killsThisTurn = 0;
        currentPlayer = p;
        cardPlayedThisTurn[currentPlayer] = false; 
        cardEarned[currentPlayer] = false;
        if (!killed) {
        	selectedCountry = -1;
	        controller.gameState.selectCountry(-1);
	        controller.gameState.setCurrentPlayer(p);
        }
        // Here we choose between the different types of turn events based on what phase we are in
        // and what type of player we are leaving control to. 
        if (controller.hosting) { 
	    	wakeMaster();
	    } else if (controller.options.guiControl[p]) {	    				
	        // we are a network client here.
            if (gamePhase == 1) {
            	log("choosing a client country");
            	chooseInitialCountry2();
            } else if (gamePhase == 2) {
            	log("placing a client's initial armies");
            	placeInitialArmies2();
            } else if (gamePhase == 3) {
            	startUserTurn();
            } else {
            	log("got a takeRemotePlayerAction for a client in no proper phase");
            }
        }
    }

    public void incrementRound() {
    	// When a continent sequence is set, every bonus is rebuilt from the base values for the
    	// new round, and clients get an "nr:" message to do the same.
    	round++;
    	if (controller.options.continentSequence != null) {
    		continentBonuses = controller.options.continentSequence.increment(continentValues);
    	}
    	controller.game.invalidateBonuses();
    	if (controller.hosting) {
			try {
				NetBoss hostPlayerBoss = controller.view;
				if (hostPlayerBoss != null) {
					hostPlayerBoss.broadcastToAll("nr: ");
				}
			} catch (Throwable e) {
				log("LuxWorld checkpoint 665342211: " + e);
			}
    	}
    }

    public Board getBoard() {
		return board;
    }
	
	/**
	 * Finds a candidate winner and returns true only when every other country belongs to that
	 * player or to an "Empty" seat. Unowned countries mean the game is not over.
	 */
	private boolean isGameOver() {
		if (killed) {
			return false;
		}

		// One-player-wins is the default if no other cases are hit.
		int winningPlayer = getWinnerIndex();
		if (winningPlayer == -1)
			return false;  // it's very early on in the game.
		// Country 0 is skipped because getWinnerIndex starts from it, so its owner is either the
		// winner or an "Empty" seat.
		for(int c = 1; c < board.getNumberOfCountries(); c++)   {
			if (    countries[c].getOwner() == -1  ||  (    countries[c].getOwner() != winningPlayer &&  !"Empty".equals( agents[ countries[c].getOwner() ].name() )    )    )   {
				return false;
			} 
		}
		return true;
	}
	   
	/**
	 * Starts with the owner of country 0 and, while that owner's agent is named "Empty", moves on
	 * to the owners of countries 1, 2 and so on. If country 0 belongs to an Empty seat and country
	 * 1 to player 2, the result is 2. -1 means country 0 is unowned.
	 */
	public int getWinnerIndex() {
		int winningPlayer = countries[0].getOwner();
		if (winningPlayer == -1)
			return winningPlayer;  // it's very early on in the game.
		int c = 1;
		while (    winningPlayer != -1  &&  "Empty".equals( agents[winningPlayer].name() )    ) {
			winningPlayer = countries[c].getOwner();
			c++;
		}
		return winningPlayer;
	}
	

	
	// true if the first player owns no countries or all of them.
	private boolean isFirstPlayerAlone() {
		if ( controller.game.getOwnedCount(0) == 0  ||  controller.game.getOwnedCount(0) == board.getNumberOfCountries() ) 
			return true;
		return false;
	}
	
	// checks whether a team game has been won.
	private boolean isTeamGameWon()  {
			if (killed) {
				com.sellaza.tools.Log.write("gameIsOverTEAMS killed, returning false !!!!");
				return false;
			}
	
			boolean humanFound = false, botFound = false;
			for (int i=0; i<controller.options.playerNames.length; i++) {
				if (controller.game.getOwnedCount(i) > 0) {
					if ("Human".equals( controller.options.playerTypes[i] )   ) {
						humanFound = true;
					} else {
						botFound = true;
					}
				}
			}
			if (botFound  &&  !humanFound) {
				com.sellaza.tools.Log.write("robots win the team game");
				return true; // robots win the team game
			} else if (botFound  &&  humanFound) {
				return false; // game in progress
			}
			
			// every remaining country must belong to the winner's team
			try {		
				int winningPlayer = getWinnerIndex();
				String team = controller.view.findConnectionByName(controller.options.playerNames[winningPlayer]).getTeam();
				if (winningPlayer == -1) {
					return false;
				} else {
					// Every country not owned by the leader must belong to a player whose
					// connection reports the same team. Any lookup failure is caught and treated
					// as the game not being over.
					for(int i = 1; i < board.getNumberOfCountries(); i++) {
						if (countries[i].getOwner() != winningPlayer) {
							int opponent = countries[i].getOwner();
							if ( !controller.view.findConnectionByName(controller.options.playerNames[opponent]).getTeam().equals(team) ) {
								return false;
							}
						}
					}
				}
				com.sellaza.tools.Log.write("gameIsOverTEAMS TRUE - team game has been won by " + team  );
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				com.sellaza.tools.Log.write("gameIsOverTEAMS() threw: " + e);
				return false;
			}
	}
		
    /**
     * The single entry point for map clicks by a local human on their own turn. What happens
     * depends on gamePhase and then turnPhase.
     */
    public void clickCountry(int countryCode, boolean shiftPressed, boolean flipTillDeath, int numberSelected) {
    	if (controller.options.guiControl[currentPlayer]  &&  "Human".equals( controller.options.playerTypes[currentPlayer] ) ) {            
            // on the host, only accept clicks while waiting for the user
            if (controller.hosting  &&  !awaitingReady) {
            	log("block a non-stasis click");
            } else {
            	// Nonpositive counts become 1, so every accepted click places at least one army.
            	numberSelected = Math.max(numberSelected, 1);
            	// human initial country choices
	            if ( gamePhase == 1 ) {
	            	chooseUserCountry2(countryCode);
	            } else if ( gamePhase == 2 ) { 
					placeInitialUserArmies(countryCode, shiftPressed, numberSelected);
				} else if ( gamePhase == 3 ) {                  
					// The first click of a turn leaves the cards phase for placing and then
					// handles the same click again as a placement.
					if (turnPhase == 0 ) {
						turnPhase = 1; // so now they are placing
						clickCountry(countryCode, shiftPressed, flipTillDeath, numberSelected);								
					} else if ( turnPhase == 1 ) {
						if (countries[countryCode].getOwner() == currentPlayer) {
							playPlaceSound();
							if (shiftPressed) {
								countries[countryCode].setArmies( countries[countryCode].getArmies() + armiesToPlace, this );
								armiesToPlace = 0;
							} else {
								countries[countryCode].setArmies( countries[countryCode].getArmies() + numberSelected, this );
								armiesToPlace -= numberSelected;			
        					}
        					// Over-placing, such as a count larger than the armies remaining, is
        					// logged and clamped to 0.
        					if (armiesToPlace < 0) {
        						log("Lux -> ERROR userArmiesToPlace should never be negative (" + armiesToPlace + "). Will compensate by setting it to 0. numberSelected=" 
        							+ numberSelected + ", shiftPressed=" + shiftPressed + ", flipTillDeath=" + flipTillDeath);
        						Thread.dumpStack();
        						armiesToPlace = 0;
	        				}
							controller.setStatus(armiesToPlace);
		        			// Placing the last army starts the attack phase with this country
		        			// selected as the attacker.
		        			if (armiesToPlace == 0) {
								turnPhase = 2;
		                        selectedCountry = countryCode;
				                controller.gameState.selectCountry(countryCode);
								controller.showBonus(countryCode);
				       			updateAttackFocus(selectedCountry);
							} else if (numberSelected == 1) {
								trackRepeatedPlacement(countryCode);
							}
						} else if (LuxMainWindow.getInstance().getGamesPlayed()<10)  {
							controller.onMessage(Strings.get("Youmustplaceoncountryyouown"), countryCode);
						}
					} else if ( turnPhase == 2 ) {
						// A click on an owned country with more than one army makes it the
						// attacker. Any other click, while an attacker is selected, is treated as
						// an attack target.
						if ( (selectedCountry == -1  ||  countries[selectedCountry].getOwner() == currentPlayer)  &&  countries[countryCode].getOwner() == currentPlayer  &&  countries[countryCode].getArmies() > 1 ) {
			                selectedCountry = countryCode;
				            controller.gameState.selectCountry(countryCode);
			                updateAttackFocus(selectedCountry);
						} else if (selectedCountry != -1) {
							shiftHeld=shiftPressed;
							this.flipTillDeath=flipTillDeath;
							// Attacks only when the target touches the attacker and belongs to
							// someone else; a non-adjoining enemy click only shows a hint to users
							// with fewer than 10 games.
							if ( countries[selectedCountry].canGoto(countryCode)  &&  countries[countryCode].getOwner() != currentPlayer ) {
					            clickAttack(selectedCountry, countryCode);
							} else if (countries[countryCode].getOwner() != currentPlayer  &&  LuxMainWindow.getInstance().getGamesPlayed()<10)  {
								controller.onMessage(Strings.get("Onlyattackadjoining"), countryCode);
							}
						}
					} else if ( turnPhase == 22 ) {
						// While sharing out armies after a conquest, only the attacking country
						// and the conquered country accept armies.
						if ( countryCode == attackerCountry  ||  countryCode == defenderCountry) {
							playPlaceSound();
							if (shiftPressed) { 
								countries[countryCode].setArmies( countries[countryCode].getArmies()+armiesToPlace, this );
								armiesToPlace = 0;
            				} else {
								countries[countryCode].setArmies( countries[countryCode].getArmies()+numberSelected, this );                                                            			
								armiesToPlace -= numberSelected;
							}
							controller.setStatus(armiesToPlace);                            
							// When the loose armies run out, the attack phase resumes with the
							// clicked country selected.
							if (armiesToPlace == 0) {
                                turnPhase = 2;
                                selectedCountry = countryCode;
                                controller.gameState.selectCountry(countryCode);
                                controller.highlightCountry( selectedCountry );
                                updateAttackFocus(selectedCountry);
							} else if (numberSelected == 1) {
								trackRepeatedPlacement(countryCode);
							}
						}  else if (LuxMainWindow.getInstance().getGamesPlayed()<10)  {
							controller.onMessage(Strings.get("Youmustplaceoncountryyouown"), countryCode);							
						}
					} else if ( turnPhase == 3 ) {
                        // The first click on an owned country with more than one army picks it as
                        // the fortify source. Later clicks drop armies on a target, and shift
                        // drops all of them.
                        if (selectedCountry == -1  &&  countries[countryCode].getArmies() > 1  &&  countries[countryCode].getOwner() == currentPlayer) {   
                        	beginFortify(countryCode);
                        // otherwise, we are moving armies from the selected country
                        } else if (selectedCountry != -1) {
                            if (shiftPressed) {
                                fortifyTo(countryCode, armiesToPlace);                                        
                            } else {
                                fortifyTo(countryCode, numberSelected);        
			                }
						}

					} else {
						log("OOPS. recieved a country click, but the players turnPhase is out of wack (" + turnPhase + ")");
					} // turn phase
				} // play phase
			}
		}
    }

	
		/**
		 * Refuses to end the game unless isGameOver agrees. On success it sets phase 4, shows the
		 * win, reports results and hands off the record keeping.
		 */
		public boolean endGame() {
			if (!isGameOver()) {
				com.sellaza.tools.Log.write("gameOver doesn't match gameIsOver!!"); 
				Thread.dumpStack();
				return false; // should not get here!
			}
			gamePhase = 4; 
			com.sellaza.tools.Log.write("gameOver() gamePhase 4");
			int winningPlayerId = getWinner();
			// The win message is shown when the winner is local, or when this is the host and the
			// winner is a computer player.
			if (controller.options.guiControl[winningPlayerId] || controller.hosting && !"Human".equals( controller.options.playerTypes[winningPlayerId] )   ) {
				String what = null;
				try {
					what = agents[winningPlayerId].youWon();
				} catch (Throwable t) {
					log("Wowser, " + agents[winningPlayerId].name() + " is stooopid. He threw an exception in youWon().");
				}
				// A winner whose youWon() throws or returns null gets a fixed quote instead.
				if (what == null)
					what = "bee!";
				StringBuffer winnerName = new StringBuffer();
				winnerName.append(controller.options.playerNames[winningPlayerId]);
				if (!controller.options.guiControl[winningPlayerId]) {
					winnerName.append(" (");
					winnerName.append(agents[winningPlayerId].name());
					winnerName.append(")");
				}
				// "wins" is capitalized to match a name that begins with a capital letter.
				if (Character.isLowerCase(controller.options.playerNames[winningPlayerId].charAt(0))) {
					winnerName.append(" wins!\n\n\"");
				} else {
					winnerName.append(" Wins!\n\n\"");
				}
				
				winnerName.append(what);
				winnerName.append("\"");

				controller.gameState.onGameOver(winnerName.toString());
			}
			// Only the host sends placements and rounds survived to its view.
			if (controller.hosting && controller.view != null) {
				System.out.println("Sending ranking data to the server. The results:");
				for (int i=0; i<agents.length; i++) {
					System.out.println(" -> " + controller.options.playerNames[i] + " lasted " + roundsSurvived[i]  + " rounds. Placed " + placements[i]);
				}
				controller.view.onRoundResults(placements, roundsSurvived);
				Thread.yield();
			}
			controller.gameState.selectCountry(-1);
			selectedCountry = -1;
        	updateAttackFocus (-1);
			controller.endAttack();
			Thread.yield();
			// Game results are recorded on a separate thread after the UI is reset.
			GameResult delayedEOG = new GameResult( controller.options.playerNames, controller.options.playerTypes, winningPlayerId, controller.options.guiControl[winningPlayerId], controller.view != null, controller.options.boardNameStatic(), round  );
			Thread t = new Thread(delayedEOG, "DelayRBEG");
			t.start();
			return true;
		}

	   
	   
	/**
	 * Changes the delay for every world, since the field is static.
	 */
	public static  void setAgentDelay(int val) {
		LuxWorld.agentDelay = val;
	}
	
	/**
	 * A remote name matches a seat if it is the player's own name or, when set, the name of
	 * whoever controls that seat.
	 */
	private boolean isOwnedByPlayer(int playerIndex, String remoteName) {
		if ( controller.options.playerNames[playerIndex].equals( remoteName )) {
			return true; 
		}
		if (controller.controllerNames != null && remoteName.equals(controller.controllerNames[playerIndex])) {
			return true;
		}
		return false;
	}

	/**
	 * Synchronized with advanceTurn. It rejects bad indexes, then checks that the sender may act,
	 * sets the owner, and handles continent notices, elimination and card credit.
	 */
	public synchronized boolean setOwnerRemote(int countryCode, int playerId, String remoteName) {
		if (!isCountryIndex(countryCode)  ||  playerId < 0  ||  playerId >= controller.options.playerNames.length) {
			log("rejected setOwnerRemote(" + countryCode + ", " + playerId + ") from " + remoteName);
			return false;
		}
		if ( isRemoteActionAllowed(remoteName )) {
			int formerOwner = countries[countryCode].getOwner();
			countries[countryCode].setOwner( playerId, this );
    		if (com.sellaza.tools.Settings.continentBonusOn  &&  gamePhase > 2  &&  continentBonuses[countries[countryCode].getContinent()] !=0 
    																&&  BoardHelper.playerOwnsContinent(playerId, countries[countryCode].getContinent(), countries)  ) {
                controller.onContinentConquered( countries[countryCode].getContinent() );					
    		}
			// Elimination is checked only when the country had an owner, so choosing starting
			// countries never eliminates anyone.
			if (formerOwner != -1) {
				int stillHasThisMany = controller.game.getOwnedCount(formerOwner); 
				if (0 == stillHasThisMany) {
					eliminatePlayer(formerOwner,playerId);
				}
			}
			// the player taking the country has earned a card this turn
			if (formerOwner != -1  &&  gamePhase == 3) {
				// When the sender is not the current player but took a country during play, the
				// card goes straight to the sender. It is given at most once per turn, because
				// cardPlayedThisTurn is set.
				if (controller.hosting && !remoteName.equals(controller.options.playerNames[currentPlayer])) {
		 			log("CARD GLITCH suspect path... mc=" + controller.hosting + ", remotePlayerName=" + remoteName  + ", currentPlayer=" + controller.options.playerNames[currentPlayer]); 
		 			int i = -1;
		 			for(int p = 0; p < controller.options.playerNames.length; p++) {
		 				if (remoteName.equals(controller.options.playerNames[p]  )  ) {
		 					i = p;
		 				}
		 			}
		 			if (i != -1) {
		 				cardEarned[i] = true;
		 		 		if (!cardPlayedThisTurn[i]) {
							cardPlayedThisTurn[i] = true;
				        	giveCardToPlayer(i,drawCard());
		 					log("CARD GLITCH fix, givePlayerCardTellEveryone( " + i + " : " + controller.options.playerNames[i]);
		 				}
		 			}
				} else {
					cardEarned[currentPlayer] = true;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only range checks and the sender check guard this: any non-negative count replaces the
	 * country's armies.
	 */
	public synchronized boolean setArmiesRemote(int countryCode, int num, String remoteName) {
		if (!isCountryIndex(countryCode)  ||  num < 0) {
			log("rejected setArmiesRemote(" + countryCode + ", " + num + ") from " + remoteName);
			return false;
		}
		if ( isRemoteActionAllowed(remoteName) ) {
			countries[countryCode].setArmies( num, this );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * False when countries has not been built yet, so remote messages that arrive before setup are
	 * rejected.
	 */
	private boolean isCountryIndex(int countryCode) {
		return countries != null  &&  countryCode >= 0  &&  countryCode < countries.length;
	}

	/**
	 * Clients accept every change. The host accepts the current seat's controller and, when a turn
	 * timer is in use, the nearest earlier human who still owns countries, whose late moves may
	 * still be arriving.
	 */
	public boolean isRemoteActionAllowed(String remoteName) {
		if (!controller.hosting || isOwnedByPlayer(currentPlayer, remoteName) ) {
    		return true;
		}
		if ( !controller.options.useTurnTimer) {
			return false;
		}
		
		// find the previous human player still in the game; its moves may still arrive late.
		int previousPlayer = currentPlayer; 
		int prevPlayer = -1;
		for(int i = 0; prevPlayer == -1  &&  i < controller.options.playerNames.length; i++) {
			// Walks backward from the current seat and wraps around: with 4 seats and current seat
			// 0, it checks 3, then 2, then 1.
			int prevIndex = (previousPlayer - (i+1) + controller.options.playerNames.length) % controller.options.playerNames.length;
			if ("Human".equals( controller.options.playerTypes[prevIndex] )  &&  0 != controller.game.getOwnedCount(prevIndex)   ) {
				prevPlayer = prevIndex;		
			}
		}

		if (prevPlayer == -1) {
			System.out.println("no previous human found");
			return false;
		}
		if( isOwnedByPlayer(prevPlayer, remoteName)) {
			return true;
		} else {
			System.out.println(controller.options.playerNames[prevPlayer] + (controller.controllerNames != null ? " (taken over by "+ controller.controllerNames[prevPlayer] + ")" : "") + " not controlled by " + remoteName);
			return false;
		}		
	}

	@Override
	public void run() {
		System.out.println("LuxWorld: run()");
		// Prints the roster and, on a networked host, pads each line to 30 characters before the
		// player's IP address.
		controller.gameState.onIdle();
		
        if (!Settings.fastMode) {
		    for(int i = 0; i < agents.length; i++) {
		        StringBuffer msg = new StringBuffer( String.valueOf(i) );
		        msg.append( " = " );
		        msg.append( controller.options.playerTypes[i] );
		        msg.append( " named " );
		        msg.append( controller.options.playerNames[i] );			    
			    if (controller.options.allowNetworkPlayers && controller.hosting) {
			    	while (msg.length() < 30) {
			    		msg.append( " " );
			    	}
			    	msg.append( " - IP: " + controller.view.getIpOf(controller.options.playerNames[i])  );
			    }
		        System.out.println( msg.toString() );
		    }
    	}    	
		if (!controller.hosting) {
			// this instance is a client, it just accepts commands.
			System.out.println("LuxWorld: Ending the client game thread");
			return;
		}
		
        try {
            // Records the game thread so advanceTurn and kill can tell it apart. It runs at
            // maximum priority in fast mode and minimum otherwise.
            gameThread = Thread.currentThread();
            if (Settings.fastMode) {
            	gameThread.setPriority(Thread.MAX_PRIORITY);
            } else {
				gameThread.setPriority(Thread.MIN_PRIORITY);
            }
			if (controller.view != null) {
				controller.onTurnBegin();
			}
		
		// phase 1 -> countries are choosen
		// phase 2 -> initial armies are placed
		// phase 3 -> normal play
		int i;
		// Only new games go through country and army setup. Scenarios and saved games already have
		// owners and armies.
		if (!controller.options.useScenario && !controller.options.savedGame) {
			setupInitialGame();
	}            
        if (killed) return;
		
		setGamePhase2(3);	 
            if (killed) return;
			// Each saved hand is rebuilt card by card: the card is taken out of the deck so it
			// cannot be drawn twice, then given to its player and announced.
			if ( controller.options.savedGame ) {
				String gcds; //gcds = game card data
					for(i = 0; (gcds = Joiner.readIndexed("playerCards", controller.options.boardFile.contents, i)) != null; i++) {
						String cardStr;
						for(int g = 0; (cardStr = Joiner.readIndexed("cardString", gcds, g)) != null; g++) {
							Card fromCardString = new Card(cardStr);
							deck.remove(fromCardString); // remove the card from the deck (so it can't be drawn again)
							giveCardToPlayer(i,fromCardString);
						}
					}
				// Tells the first startUserTurn to restore the saved turn state. The card and
				// continent sequences are rebuilt from the save, and continent bonuses are
				// refreshed from the base values.
				restoringSavedGame = true;
				try {
					round = Joiner.readInt("gameRound", controller.options.boardFile.contents);
					com.sellaza.tools.Log.write("Restoring a game into round " + round);
					controller.options.cardSequence = new CardSequence( Joiner.readString("CardsObject", controller.options.boardFile.contents) );
                    controller.options.continentSequence = new ContinentSequence( Joiner.readString("ContinentObject", controller.options.boardFile.contents) );
					continentBonuses = controller.options.continentSequence.refreshValues(continentValues);
					com.sellaza.tools.Log.write("Try to reset PI here:");
					controller.game.invalidateBonuses();
					controller.gameState.onIdle();
					((GameControllerGUI)controller).refreshChatWindow(); 
				} catch (Exception e) {
					com.sellaza.tools.Log.write("There was an error while loading in some saved game data: " + e);
				}
				controller.gameState.onIdle();
				// Saved games go on with the saved current player; new games start with seat 0 in
				// round 1.
				takeTurns(Joiner.readInt("currentPlayer", controller.options.boardFile.contents));												
			} else {
			    round = 1;
			    
				takeTurns(0);												
			}
        } catch (Throwable t) {
	        // Exceptions after kill are expected, because kill() sets the controller and board to
	        // null while this thread may still be running.
	        if (killed) {
		        log("Lux -> an exception was caught in a killed game thread. No need to worry about this.");
	        } else {
		        log("Lux -> an exception was caught in game thread "  + this + " when the world has not been killed yet.");
		        t.printStackTrace();
		    }
        }
        gameThread = null;
    }


	private void setupInitialGame(){
			setGamePhase2(1);

			// the countries are either assigned randomly or chosen by the players

			if (killed) return;
			// Countries are either dealt at random or chosen in turn, looping until
			// BoardHelper.playerIsStillInTheGame no longer finds owner -1.
			if ( controller.options.initialCountries ) {
				assignCountriesRandomly();
			} else {
				placingArmies = true;
				startTurnFor(0);
				boolean notFiniahed = true;
				int tooMuch = 0;
				while (!killed && notFiniahed) {
					chooseInitialCountry2();
					// Once more turns have passed than there are players, placingArmies is
					// cleared.
					if (tooMuch > controller.options.playerNames.length) {
						placingArmies = false;
					}
					notFiniahed = BoardHelper.playerIsStillInTheGame(-1, countries);
					if ( notFiniahed ) {
						endTurn();
					}
					tooMuch++;
				}                        
			}
			// Phase 2 starts only if nothing else changed the phase during choosing.
			if (gamePhase == 1) {
			  setGamePhase2(2);
			} else {
				log("gamePhase is " + gamePhase + " when all countries are owned");
			}

			if (killed) return;
			// initialArmies 0 places at random, 1 lets players place in steps, and 2 fills
			// countries in index order.
			if (controller.options.initialArmies == 0 ) {
				placeArmiesRandomly();
			} else if ( controller.options.initialArmies == 1 ) {
				placingArmies = true;
				if (!controller.options.initialCountries) {
					log("Initial countries and armies are both selected");
					// When players also chose countries, endTurn passes the turn on from the last
					// chooser; after a random deal, placement starts at seat 0.
					endTurn();
				} else {
					System.out.println("Initial countries were random, but armies are selected");
					startTurnFor(0);
				}
				int i = 0;
				while (!killed  &&  !allArmiesPlaced()) {				                           	
					placeInitialArmies2();
					if (i > controller.options.playerNames.length) {
						placingArmies = false;
					}				                           	
					i++;				                        	
				}
			} else if ( controller.options.initialArmies == 2 ) {
				placeArmiesInOrder();
			}
	}

    /**
     * 	Plays turns until the game is over or the world is killed.
     * 	@param whoseTurn the player who starts
	 */
    public void takeTurns(int whoseTurn) {
    	com.sellaza.tools.Log.write("takeTurns. boardNameStatic()=" + controller.options.boardNameStatic());

    	// abort network games that have only bots in them
    	if (controller.hosting  &&  controller.options.allowNetworkPlayers) {
			boolean nobodyIn = true;
			for(int i = 0; i < controller.options.playerTypes.length; i++) {
				if ("Human".equals( controller.options.playerTypes[i]  )    ) {
					nobodyIn = false;
				}
			}
			if (nobodyIn  &&  Preferences2.getBoolean("abortbotgames", Settings.abortBotGamesDefault)) {
				com.sellaza.tools.Log.write("Host server is running a game with only bots. Abort the game. gamePhase=" + gamePhase);
				gamePhase = -1; // well, we're not playing
				if (controller.gameLimitTimer != null)	{
					controller.gameLimitTimer.abort();
				}
				return;
			}
    	}
    	
       	startTurnFor(whoseTurn);
       	int loops = 0;
        while (!killed) {
			if (isGameOver()) {
				return;
			}
			// A local human plays through startUserTurn; the host plays computer turns and ends
			// them. Any other seat is waited out until a remote end-turn wakes the thread.
			if (controller.options.guiControl[currentPlayer]  &&  "Human".equals( controller.options.playerTypes[currentPlayer] ) ) {
				startUserTurn();
			} else if ( !"Human".equals( controller.options.playerTypes[currentPlayer]  )  && controller.hosting) {
				playAiTurn();
				endTurn();
			} else { // someone else is taking this turn
				int oldCurrentPlayer = currentPlayer;
				waitForTurnReady();
				// A seat that came under local control during the wait (for example after a
				// takeover) has its turn ended here, since nobody else will end it.
				if (controller.options.guiControl[oldCurrentPlayer]) { 
					log("End turn of a player that was controlled by someone else when this turn started but is now ours.");
					endTurn();
				}
			}
        	takingOverTurn = false;
        	loops++;
        	// Logs a progress line every 10000 passes.
        	if (loops % 10000 == 0) {
    			com.sellaza.tools.Log.write("LuxWorld takeTurnsLoop at " + loops + ", " + this);
        	}
        }
    }
			

	public void kill() {
		// The order matters: the flag and the cleared wait release the game thread, which gets up
		// to three seconds to stop before the controller and board are set to null.
		killed = true;
		awaitingReady = false; // abort game sleep
		if (gameThread != null) {
			try {
				gameThread.join(3000);
			} catch (Exception e) {
				log("during world kill: " + e);
			}
		}
		controller = null;
		board.kill(this);
		board = null;
	}

	private void log(Object obj) {
		// Silent in fast mode. Each line is prefixed to show whether it came from the host and who
		// the current player is.
		if (Settings.fastMode)
			return;
		System.out.println( "LW: " + (controller.hosting ? "MC:" : "") + " currentPl=" + currentPlayer + ", " + obj );
		System.out.flush();
	}
	
	@Override
	public String toString() {
		// Any failure, such as a null controller after kill, yields the fallback string instead of
		// an exception.
		try {
			StringBuffer out = new StringBuffer("<" + super.toString() + ": mc=" + controller.hosting + ", controls=");
			for(int g = 0; g < controller.options.guiControl.length; g++) {
				if (controller.options.guiControl[g]) {
					out.append(controller.options.playerNames[g] + ",");
				}
			}
			out.append(" currentPlayer=" + currentPlayer + ", gamePhase=" + gamePhase + ", turnPhase=" + turnPhase + ">");
			return out.toString();
		} catch (Exception e) {
			return "<LuxWorld infant (" + super.toString() + ")>";
		}
	}
	
	/**
	 * Resets the board to unowned countries with 1 army each and clears every hand, while keeping
	 * the adjacency lists and agents. The deck and wildcard count are not rebuilt.
	 */
	public void clearForReuse() {
		log("clearForReuse");
		// reset all country values, the adjoining lists are kept
		for(int c = 0; c < countries.length; c++) {
			countries[c].setOwner(-1, this);
			countries[c].setArmies(1, this);
		}	
		for(int d = 0; d < agents.length; d++) {
			playerCards[d] = new Vector();
		}
		

		// reset the vars needed to play again with same players
		armiesToPlace = 0;
        selectedCountry = -1;
        skipHumanWaits = false;
        // The speed-up and agent delay are reset, because both may have been cut by the speed-up
        // during the last game.
        agentDelay = (int) Preferences2.getFloat("agentDelay", 400f);
        
        random = new Random();
        // vars that track whose turn it is and what phase we are in.
        currentPlayer = 0;
        turnPhase = -1;
        gamePhase = -1;
        
		controller.options.cardSequence.reset();
		
		log( controller.options );
	}
	
    public void clearArmiesToPlace() {
    	armiesToPlace = 0;
    }
	
	private void setGamePhase2(int phase){
		// Phases 1 and 2 always set placingArmies. The host broadcasts every phase change and
		// refreshes its registration.
		gamePhase = phase;
		if (gamePhase == 1  ||  gamePhase == 2) placingArmies=true;
		if (controller.view != null) {
			if (controller.hosting) {
				controller.view.broadcastToAll("setGamePhase: " + phase);
				controller.view.refreshRegistration();
			} else {
				log("non-mc got a setGamePhase() call");
			}
		}
	}

/**
Stops the game thread from waiting. A client asks the host to do so.
*/
  public void wakeMaster(){
		// Clearing the flag ends the host's waitForTurnReady loop. A client cannot reach the
		// host's flag directly, so it broadcasts a wake message instead.
		awaitingReady = false;
		if (!controller.hosting){
		log("Client is going to tell master to wake up");
		controller.view.broadcastToAll("wakeMaster:");
		}
  }
  
	public boolean isKilled() {
		return killed;
	}
    
	/**
	 * Plays nothing when sounds are disabled, and soundIndex only advances when a sound plays.
	 */
	private void playPlaceSound() {
		if (Settings.soundsEnabled) {
			if (soundIndex % 4 == 0) {
				placeSoundA.play(true);
			} else if (soundIndex % 4 == 1) {
				placeSoundB.play(true);
			} else if (soundIndex % 4 == 2) {
				placeSoundC.play(true);
			} else {
				placeSoundD.play(true);
			}
			soundIndex++;		
		}
	}
/**
 * Finds the first seat the name controls. If that seat is the current repeat-attack target, one
 * step of the streak is used up and the seat is not marked active.
 */
public void markPlayerActive(String name){
   for(int i = 0; i < controller.options.playerNames.length; i++) {
        if (isOwnedByPlayer(i,name)) {
			if (lastHostileTarget == i) {
	    		hostileStreak--;
	    		if (hostileStreak <= 0) {
	    			lastHostileTarget = -1;
	    		}
	    		return;
	    	}
	    	if (activeLastTurn != null)
           		activeLastTurn[i] = true;
            return;
        }
    }
}

public boolean playerHasCountries(String name) {
	// Once the game is over, every player counts as having no countries.
	if (gamePhase > 3) {
		return false;  // the player will be shown as dead at the end of the game.
	}
    for(int i = 0; i < controller.options.playerNames.length; i++) {
        if (isOwnedByPlayer(i, name)) {
			return controller.game.getOwnedCount(i) > 0;
        }
    }
    return false;
}


    public boolean isPlayerActive2(String name){
        // During setup with the turn timer run out, nobody counts as active. Computer seats, and
        // seats this host controls, always count as active.
        if (gamePhase < 3  &&  controller.getTurnTimeRemaining() < 0) {
            return false;
        }
        for(int i = 0; i < controller.options.playerNames.length; i++) {
            if (isOwnedByPlayer(i,name)) { 
            	if ( !"Human".equals( controller.options.playerTypes[i]  )   ) { 
            		return true;
            	}
            	if (controller.hosting && controller.options.guiControl[i]) {
            		return true;
            	}
            	// Other humans count as active if they still own countries and acted in either of
            	// their last two turns.
            	return controller.game.getOwnedCount(i) > 0  &&  (activeLastTurn[i]  ||  activeBeforeTurn[i]);
            }
        }
        System.out.println("LuxWorld: isPlayerActive("+name+") didn't find that player.");
        return false;
    }
	
	/**
	 * A repeated target adds to the streak; a new target restarts it at 1.
	 */
	public void trackRepeatedAttack(int targetArea) {
		if (this.lastHostileTarget == targetArea) {  
			hostileStreak++;
		} else {
			lastHostileTarget = targetArea;
			hostileStreak = 1;
		}
	}

	public void showHostileAdjoining(int joinTarget) {
		int owner = countries[joinTarget].getOwner();
		if (owner == -1)
			return;
		// Hostile neighbours are shown only when the country's owner is controlled locally;
		// unowned countries are skipped.
		if (controller.options.guiControl[owner])  {
			controller.showReinforcements(joinTarget, countries[joinTarget].getHostileAdjoiningCodeList());
		}
	}	
	
	
		// tooltip text describing the continent bonus of a country
		public String getContinentBonusTooltip(int countryId) {
			// Returns an empty string for a continent with no bonus. A one-country continent shows
			// only the bonus; a larger one prefixes "1/N of" and the continent name, such as "1/4
			// of" for a 4-country continent.
			if (ofText == null)
				ofText = Strings.get("oftooltip");
			int s = board.getContinentBonus( countries[countryId].getContinent() );
			if (s == 0) {
				return "";
			} else if ( getContinentSize(countryId) == 1) {
				return "\n<br />" + MapView.bonusText + ": " + s;
			} else {
				return  "\n<br />1/" + getContinentSize(countryId) + " " + ofText + " " + board.getContinentName( countries[countryId].getContinent() ) + " " + MapView.bonusText + ": " + s;
			}
		}
		/**
		 * Counts how many countries share this country's continent.
		 */
		public int getContinentSize(int countryID) {
		    return BoardHelper.getContinentSize( countries[countryID].getContinent(), countries);
		}
	    private void updateAttackFocus(int countryID) {
			// -1 closes the attack display; a country code shows its hostile neighbours as
			// targets.
			if (countryID == -1) {
				controller.moveArmies(-1, -1);
			}
			else {
				controller.setArmies(countryID, countries[countryID].getHostileAdjoiningCodeList(), false);
			}
		}

    public void onPlayerTakeover(int player){
    	// Refreshes the continent bonuses before the turn is handed over. If the taken-over seat
    	// is on turn, the display is refreshed and the turn is restarted through onTakeoverTurn.
    	if (controller.options.continentSequence != null) {
    		continentBonuses = controller.options.continentSequence.refreshValues(continentValues); 
    	}
    	if(currentPlayer==player){
				log("Taking over a player whose turn it currently is");
				controller.refreshDisplay();
				onTakeoverTurn();
			}
    }

	public boolean isHumanPlayer(String name) {
		for(int i = 0; i < controller.options.playerNames.length; i++) {
			// True only when a seat has exactly this name and its type is "Human"; controller
			// names are not checked.
			if ( controller.options.playerNames[i].equals( name )  &&  "Human".equals( controller.options.playerTypes[i] )	) { 
				return true; 
			}
		}
		return false;
	}

	/**
	Looks up the player name of an agent, or null if the agent isn't playing.
	*/
	public String getPlayerNameForAgent(LuxAgent ag) {
		// Agents are matched by identity, so only the exact agent object given counts.
		for (int i=0; i<agents.length; i++)
			if (agents[i] == ag)
				return controller.options.playerNames[i];
		return null;
	}
	
	/**
	 * Removes the leading sender name and its two-character separator. With sender "Ann", the
	 * message "Ann: hi" becomes "hi". Every computer seat gets the sender and text; one agent's
	 * failure does not stop the others.
	 */
	public void sendChat(String chatMessage, String myName) {
        // strip the sender name and separator from the message
        String stripped = chatMessage.substring(myName.length()+2);
		for (int i=0; i<agents.length; i++)
			if ( !controller.options.playerTypes[i].equals("Human")   ) {
				// message the AI in case it wants to talk
				List notice = new Vector();
				notice.add(myName);
				notice.add(stripped);
				try {
					agents[i].message("chat", notice);
				} catch (Throwable t) {
					log("There was an error in " + agents[i] + "'s message(\"chat\", x) phase:");
					t.printStackTrace();
				}
			}
	}

	public void sendChatCopy(String message, String myName) {
		// The copy, notice, announcement and broadcast wrappers all build "name: text" so that
		// sendChat can strip it again.
		sendChat(myName +": "+ message, myName);     
	}

	public void sendNotice(String message, String myName) {
		sendChat(myName +": "+ message, myName);                   
	}

	public void sendAnnouncement(String stripped, String constructedMessage) {
		sendChat(constructedMessage+": "+stripped, constructedMessage);
	}

	public void sendBroadcast(String stripped, String constructedMessage) {
		sendChat(constructedMessage+": "+stripped, constructedMessage);
	}
	
	/**
	 * The twelfth single-army click in a row on the same country shows a hint about placing large
	 * numbers of armies at once.
	 */
	private void trackRepeatedPlacement(int countryID) {
		if (lastPlacedCountry == countryID) {  
			placeStreak++;
			if (placeStreak == 12) {
	    		((GameControllerGUI)controller).mapView.addCountryBubble(   Strings.get( com.sellaza.tools.Log.isMac ? "BigarmyplacinghintMac" : "Bigarmyplacinghint"   ), countryID);
			}
		} else {
			lastPlacedCountry = countryID;
			placeStreak = 1;
		}
	}

/**
 * Counts seats whose type is "Human"; an exception, such as agents not yet built, is printed and
 * the count so far is returned.
 */
public int countHumanPlayers(){
	int humans = 0;
	try {
		for(int i = 0; i < agents.length; i++) {
			if (controller.options.playerTypes[i].equals("Human")) {
				humans++; 
			}
		}
	} catch (Exception e) {e.printStackTrace();}
	return humans;
}
	
	public void setEmptyDefenders(boolean val) {
		if (emptyDefenders != val) {
			com.sellaza.tools.Log.write("setEmptyDefenders toogled to: " + val);
		}
		emptyDefenders = val;
		
	}

	/**
	 * Returns the flag and clears it in one call, so each attack in the empty-defenders mode is
	 * reported once.
	 */
	public boolean consumeTakeoverFlag() {
		boolean hadTakeOvers = pendingTakeoverFlag;
		pendingTakeoverFlag = false;
		return hadTakeOvers;
	}
	public int getWinner(){
		return getWinnerIndex();
	}
	
	/**
	 * Returns the seat with the strictly largest army total as reported by the controller's
	 * getArmies2. Ties go to the lower index, and -1 is returned when nobody has more than 0.
	 */
	public int getPlayerWithMostArmies() {
		int occupationThreshhold = 0;
	 	int theLongestHand = -1;
	    for(int i = 0; i < controller.options.playerNames.length; i++) {
	        if ( controller.game.getArmies2(i) > occupationThreshhold ) {
	            theLongestHand = i;
	            occupationThreshhold = controller.game.getArmies2(i);
	        }
	    }
	    return theLongestHand;
	}

	public void refreshContinentValues() {
        // Rebuilds the bonuses from the base values through the continent sequence; it needs a
        // sequence to be set.
        continentBonuses = controller.options.continentSequence.refreshValues(continentValues);
    }	
}
