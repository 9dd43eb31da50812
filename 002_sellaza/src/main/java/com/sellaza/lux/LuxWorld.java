/*
 * Runs one game of a turn-based territory conquest board: it holds the countries, the card deck,
 * each seat's hand and agent, and the shared gamePhase, turnPhase and currentPlayer state. On the
 * host, run() goes through the setup phases and then takeTurnsLoop, playing computer agents
 * directly and parking in stasis() while a local or remote human acts. Clicks reach countryClicked
 * and its place, attack and fortify helpers, which move turnPhase on and call resumeWorldThread or
 * gotoNextPlayer. Network messages change the same state through the FromNetwork setters, gated by
 * acceptNetworkCommandFrom. setNumCountries must precede the other setup calls, and finishCreation
 * must precede run().
 */
package com.sellaza.lux;

import com.sellaza.lux.agent.Boring;
import com.sellaza.lux.agent.HumanAgent;
import com.sellaza.lux.agent.LuxAgent;
import com.sellaza.lux.agent.Pixie;
import com.sellaza.lux.gui.GameControllerAbstract;
import com.sellaza.lux.gui.GameControllerGUI;
import com.sellaza.lux.gui.LuxController;
import com.sellaza.lux.gui.LuxView;
import com.sellaza.lux.net.NetBoss;
import com.sellaza.lux.util.BoardHelper;
import com.sellaza.tools.ArrayTool;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;
import com.sellaza.tools.XMLTool;
import com.sellaza.widgets.SoundEffect;

import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * run() is the body of the world thread; on a client it only logs the roster and returns, so
 * client state changes come from GUI and network callers rather than from a loop.
 */
public class LuxWorld implements Runnable
{
	/**
	 * Indexed by seat: the gameRound in which the seat was eliminated or won; sent with
	 * finalPosition to the network rankings when the game ends.
	 */
	private int[] finalRounds;
	/**
	 * Indexed by seat: the finishing place, where the winner gets 1 and an eliminated seat gets
	 * agents.length - playersEliminated at the moment it goes out.
	 */
	public int[] finalPosition;

	
	/**
	 * Number of eliminations so far; it is incremented after the position is assigned, so of five
	 * seats the first one out is placed 5th, the next 4th, and so on.
	 */
	private int playersEliminated = 0;

	/**
	 * Set in run() on the host only; gotoNextPlayer pauses only on this thread and kill() joins
	 * it.
	 */
	private Thread worldThread;
	private boolean killed = false;
	/**
	 * Static, so every world in the process shares it; the constructor, setDelay and clearForReuse
	 * overwrite it and the no-human speed-up shrinks it.
	 */
	private static int delay; // Millisecond delay between fights etc
	
	
	private Board board;
	
	public int currentPlayer;
	public int gamePhase; // 1 = choosing phase, 2 = initial placing, 3 = normal play, 4 = game over
	public int turnPhase; // Subphase of turn 0 = cards, 1 = armies, 2 = attack, 22 = moving in after an attack, 3 = fortify
	public int gameRound;
	
	public Country[] countries;
	
	private LuxAgent[] agents;
	
	/**
	 * One Vector of Card per seat, created in finishCreation; both GUI and agent hands are read
	 * from here.
	 */
	Vector[] agentsCards;
	
	/**
	 * Drawn from index 0 by nextCardFromDeck; cards returned by cardBackInDeck or an eliminated
	 * seat are appended at the end.
	 */
	private Vector cardDeck; // Cards not owned by Users
	/**
	 * Wildcard quota fixed in setNumCountries as ceil(countries / 15); cardBackInDeck puts a
	 * wildcard back only while the deck holds fewer than this many.
	 */
	private int wildsInDeck;
	
	/**
	 * Armies earned by cashCards during the current turn; computer turns add it to
	 * armiesLeftToPlace, while cashUserCards moves it into userArmiesToPlace and resets it.
	 */
	private int armiesFromCards;
	
	/**
	 * Set when an attack captures a country this turn; the card for it is dealt either at the end
	 * of takeCurrentComputerPlayersTurn or in gotoNextPlayer, and the flag is cleared when the
	 * card is given.
	 */
	private boolean tookOverACountry;

	private Random rand;
	
	/**
	 * Armies shown in the GUI flux box: reinforcements while placing, the remainder after a
	 * capture during move-in, or armies picked up during fortify.
	 */
	private int userArmiesToPlace;
	/**
	 * Budget for agent placement and for the current setup chunk; placeArmies and
	 * placeInitialUserArmies subtract from it.
	 */
	private int armiesLeftToPlace;
	
	/**
	 * Target total of armies on the board per seat during setup placement; it is compared against
	 * BoardHelper.getPlayerArmies, so armies already standing on owned countries count towards it.
	 */
	private int eachPlayerGetsArmies;
	
	/**
	 * Country highlighted by the GUI player's last click, or -1 when nothing is selected.
	 */
	public int userSelectedCountry;
	
	/**
	 * Largest chunk handed to a seat per placeInitialArmiesPoll call.
	 */
	private int placeInitialPerCall;
	/**
	 * Shift state of the click that launched the current user attack; userAttack combines it with
	 * the armyAdvancement preference to decide how armies move in after a capture.
	 */
	private boolean userAttackWasShifted;
	/**
	 * Inverts the attack-till-dead or attack-once preference for the current user attack.
	 */
	private boolean userFlipTillDeath;
	/**
	 * Target and source of the last user attack; in turnPhase 22 move-in clicks are accepted only
	 * on these two countries.
	 */
	public int userAttackedTo;
	private int userAttackedFrom;
	
	GameControllerAbstract control;
	
	/**
	 * Current continent bonuses, replaced by the continent sequence on new rounds, takeovers and
	 * saved-game restores.
	 */
	private int[] contBonus;
	/**
	 * Unchanged copy of the starting bonuses, the base that the continent sequence recomputes
	 * from.
	 */
	private int[] contBonusOriginal;

    /**
     * True while the host's world thread waits in stasis(); cleared by resumeWorldThread and kill.
     */
    private boolean stasisMode = false;
	
	/**
	 * Set, when the noHumanSpeedup preference is on, once no other human seat still owns a
	 * country; from then on each change of player shortens the static delay.
	 */
	private boolean noHumanSpeedupActive = false;
	
	private Dice dice = new DiceOdds();
	/**
	 * Activity flags per seat: memory1 covers commands since the seat's last turn ended, memory2
	 * the span before that; commandFromPlayer sets memory1, gotoNextPlayer shifts it into memory2
	 * and clears it, and isPlayerActive accepts either.
	 */
	private boolean[] playerActiveMemory1;
	private boolean[] playerActiveMemory2;
	
	/**
	 * True during the setup phases until each seat has had its first picks; see
	 * runInitialSelectionPhases.
	 */
	public boolean firstSelection = false;
	
	/* --- Methods ---------------------------------------------------------- */
	
	public LuxWorld(GameControllerAbstract controlNew)
	{
		// Up to four armies per call, except when exactly five remain (see
		// placeInitialArmiesPoll).
		placeInitialPerCall = 4;
		
		control = controlNew;
		
		userArmiesToPlace = 0;
		userSelectedCountry = -1;

		// Reads the agent delay preference in milliseconds, 400 if unset; because delay is static
		// this resets it for every world.
		delay = (int) Prefs.getFloat("agentDelay",400);
		board = new Board(this);

		rand = new Random();

		currentPlayer = 0;
		// -1 for both phases marks a world that has not started; setGamePhase and gotoPlayer move
		// them on.
		turnPhase = -1;
		gamePhase = -1;
	}

	/**
	 * Creates unowned countries (owner -1) and one card per country with a random symbol 0 to 2;
	 * wildcards use code -1 and symbol 3. Must run before any method that indexes countries or the
	 * deck.
	 */
	public void setNumCountries(int n) 
	{	
		countries = new Country[n];
		cardDeck = new Vector();
		
		for(int i=0 ; i<n ; i++)
		{
			countries[i] = new Country(i,-1,this);
			cardDeck.add(new Card(i,rand.nextInt(3)));
		}
		
		// Wildcards
		wildsInDeck = (int) Math.ceil((double)n / 15.0);
		// Wildcard count grows with map size: 42 countries give ceil(2.8) = 3 wildcards, 15
		// countries give 1.
		for (int i = 0; i < wildsInDeck; i++) 
		{
			cardDeck.add(new Card(-1,3));
		}
		
		// The shuffled Vector returned by ArrayTool.randomize becomes the deck.
		cardDeck = ArrayTool.randomize(cardDeck);
		
		// Both flags start true, so a seat that never sends a command is first reported inactive
		// when its second turn ends.
		playerActiveMemory1 = new boolean[control.ops.playerNames.length];
		playerActiveMemory2 = new boolean[control.ops.playerNames.length];
		for(int i=0 ; i<control.ops.playerNames.length ; i++) {
			playerActiveMemory1[i] = true;
			playerActiveMemory2[i] = true;
		}
	}
	
	public void addCountryAdjoining(int country , int adjoining) 
	{
		// Adds only the link from country to adjoining; the reverse link needs a call of its own.
		countries[country].addToAdjoiningList(countries[adjoining],this);
	}
	
	/**
	 * Finishes per-country setup (continent, view manager, adjoining list) and, for a scenario on
	 * the host, validates and applies starting owners and armies; throws when a scenario country
	 * lacks an owner in 0 .. playerNames.length-1.
	 */
	public void setInitialValues(int[] countryContinents, int[] countryInitialOwners, int[] countryInitialArmies, 
								 int[] contBonus, String[] contNames) throws Exception
	{
		if(control==null)
		{
			// weird timing can cause control to be null when setInitialValues() is called. Yield the thread and try again.
			try
			{
				Thread.yield();
				Thread.sleep(100);
				Thread.yield();
			} catch(Exception e){}
			if(control==null)
				debug(Thread.currentThread()+" Setting a world's values when control == null !!!!");
		}
		
		
		for(int i=0 ; i<countries.length ; i++)
		{
			countries[i].setContinentCode(countryContinents[i],this);
			
			countries[i].setViewManager(control.viewManager);
			
			countries[i].ensureAdjoiningList(this);
			// Scenario owners are applied only on the host; starting armies below 1 are raised to
			// 1, so a 0 in the scenario becomes 1.
			if(control.ops.useScenario && control.masterControl)
			{
				if(countryInitialOwners[i] < 0 || countryInitialOwners[i] >= control.ops.playerNames.length)
				{
					throw new Exception("This starting scenario in this map is broken. You must give an initial owner to every country.\n\n" + 
									    " Bad (or missing) initialOwner in country with ID: " + i + ". \n" + 
									    "The bad ID was: " + countryInitialOwners[i] + ".");
				}
				
				countries[i].setOwner(countryInitialOwners[i],this);
				countries[i].setArmies(Math.max(1,countryInitialArmies[i]),this);
			}
		}
	
		board.setCountries(countries);
		board.setContinentNames(contNames);
		
		// contBonus keeps a reference to the caller's array, while contBonusOriginal is a separate
		// copy kept for sequence recalculation.
		this.contBonus = contBonus;
		contBonusOriginal = new int[contBonus.length];
		for(int i=0; i<contBonusOriginal.length; i++)
		{
			contBonusOriginal[i] = contBonus[i];
		}
	}
	
	public int getContinentBonus(int cont) 
	{
		return contBonus[cont];
	}
	
	public int getNumberOfContinents() 
	{
		return contBonus.length;
	}
	
	public void setCountryName(int country,String name) 
	{
		
		countries[country].setName(name,this);
	}
	
	/**
	 * Builds one agent per entry of control.ops.playerTypes: "Human" and "BoringAgent" are created
	 * directly, other names are loaded as classes from the Agents folder of the support directory,
	 * and a failure of any kind falls back to Boring. The board then gets the agents, each agent
	 * gets its seat and board through setPrefs, and hands and the starting share are set up.
	 */
	public void finishCreation()
	{
		
		// Woken Agents
		String[] agentTitles = control.ops.playerTypes;
		agents = new LuxAgent[agentTitles.length];
		agentsCards = new Vector[agents.length];
		
		control.setLoadText(Translator.getString("waking")+" AIs");
		// waking up the Agents
		SSClassLoader agentLoader = new SSClassLoader(new String[] { DesktopTool.supportFolderPath() + "Agents" });
		for (int i=0 ; i<agents.length ; i++) 
		{
			if (agentTitles[i].equals("Human"))
			{
				agents[i] = new HumanAgent();
			} 
			else if (agentTitles[i].equals("BoringAgent")) 
			{
				agents[i] = new Boring();
			} 
			else 
			{	
				try 
				{
					Class agentClass = agentLoader.loadClass(agentTitles[i]);
					agents[i] = (LuxAgent) agentClass.newInstance();
					agents[i].name();
					// The seat's type is replaced by the agent's own name(), so later "Human" and
					// "Empty" comparisons see that name.
					control.ops.playerTypes[i] = agents[i].name();
				}
				catch (Throwable e) 
				{
					// Load errors are reported only on the host; clients fall back silently.
					if(control.masterControl)
					{
						debug("Error in LuxWorld.initAgents() -> could not load agent '" + agentTitles[i] + "', using BoringAgent instead. 65445688");
						e.printStackTrace();
					}
					agents[i] = new Boring();
				}
			 
			}
		}
		
				
		board.setAgents(agents);
		board.finished();
		for (int i=0 ; i<agents.length ; i++) 
		{
			// A kill during setup stops here, before the remaining hands and the starting share
			// are set.
			if(killed)
				return;
		
			try 
			{
				// Throwable is caught so one agent's failing setPrefs does not stop the other
				// seats from being prepared.
				agents[i].setPrefs(i,board);
			}
			catch(Throwable e)
			{
				debug("There was an error setting prefs by "+agents[i].name()+":");
				e.printStackTrace();
			}
			
			agentsCards[i] = new Vector();
		}
		
		// For 4 players on a 42-country map this is 30 per seat; unsupported player counts give
		// -1.
		eachPlayerGetsArmies = getStartingArmiesPerPlayer(agents.length);
				System.out.println("Starting armies per player: " + eachPlayerGetsArmies);
		
		finalRounds = new int[agents.length] ;
		finalPosition = new int[agents.length] ;
		playersEliminated = 0;
								
		control.setLoadText(Translator.getString("loadingComplete"));
	}
	 
	/** For world and worldView
	* Finds who the player is.
	*
	* @param player		who the player is.
	*
	* @return			the player's name.
	*/
	public String getPlayerName(int player)
	{
		// Out-of-range seats return a marker string instead of throwing.
		if(player < 0 || player >= control.ops.playerNames.length)
		{	
			return "getPlayerName(bad index)";
		}
		
		return control.ops.playerNames[player];
	}
	
	/** For LuxAgent, also world on start.
	 * Find player ID
	 *	
	 *	@return		The ID of the current player (0=first, 1=second, etc)
	 */
	public int getCurrentPlayer()
	{
		return currentPlayer;
	}
	
	/**
	 * Deals countries round-robin over seats, picking a random free country each time: with 42
	 * countries and 4 seats, seats 0 and 1 get 11 and seats 2 and 3 get 10.
	 */
	public void chooseCountriesRandomly()
	{
		int temp;
		for(int i=0 ; !killed && i<countries.length ; i++)
		{
			do
			{
				temp = rand.nextInt(countries.length);
			}
			while(countries[temp].getOwner()!=-1 && !killed); // If not free, see a new one
			
			countries[temp].setOwner(i%agents.length,this);
			if(!PrefsCache.superfast)
			{
				try
				{
					// Sleeps 5000 / countries ms per pick, about 119 ms on 42 countries, unless
					// superfast.
					Thread.sleep(5000/countries.length); // spread the whole selection over about 5 seconds for the GUI
				}
				catch(Throwable e) { }
			}
		}
	}
	
	/** For start
	* Player chooses a country
	*
	*@see LuxAgent#pickCountry()
	*
	*/
	public void chooseInitialCountry()
	{
		// Handles one selection turn for currentPlayer in one of three ways: a local GUI seat
		// waits in stasis until chooseUserCountry accepts a click, a host-run agent picks through
		// pickCountry, and any other seat waits in stasis until the network moves the game on.
		if(gamePhase != 1)
		{
			debug("gamePhase != chooseCountryPhase in chooseInitialCountry()");
			return;
		}
		
		if(control.ops.guiControl[currentPlayer])
		{
			// Opens a single choice; chooseUserCountry closes it again after one accepted pick.
			canChooseCountry = true;
			control.userChooseCountries();
			
			// Yield down and do something useful while the GUI player thinks of which country to choose.
			stasis();
		} 
		else if(!"Human".equals(control.ops.playerTypes[currentPlayer]) && control.masterControl)
		{
			int choice = -1;
			
			try 
			{
				choice = agents[currentPlayer].pickCountry();
			}
			catch(Throwable e)
			{
				debug("There was an error choosing countries by "+agents[currentPlayer].name()+":");
				if(!PrefsCache.superfast)
					e.printStackTrace();
			}
			
			// An agent answer that is out of range or already owned, or an exception leaving -1,
			// is replaced by a random free country; this relies on the caller asking only while an
			// unowned country remains.
			if (choice<0 || choice >= board.getNumberOfCountries() || countries[choice].getOwner()!=-1) 
			{
				// Random choice if there is no agent or incorrect answer chosen
				do
				{
					choice = rand.nextInt(countries.length);
				}
				while(countries[choice].getOwner()!=-1); // If not free, see a new one
			}
			countries[choice].setOwner(currentPlayer,this);
		} 
		else 
		{
			debug(this+" is going into stasis while a network player chooses a country");
			// Yield down and do something useful while the network player thinks of which country to choose.
			stasis();
			
			debug(this+" is leaving stasis after a network player chooses a country");
		}
	}
	
	private boolean canChooseCountry = false;
	/**
	 * Ignores clicks when no choice is open or the country is owned; an accepted pick closes the
	 * choice and wakes the world thread.
	 */
	public void chooseUserCountry(int c)
	{
		if(canChooseCountry && countries[c].getOwner()==-1)
		{
			countries[c].setOwner(currentPlayer,this);
			canChooseCountry = false;
			resumeWorldThread();
		}
	}
	
	// This formula grants more armies when there are more countries.
	private int getStartingArmiesPerPlayer(int numberOfPlayers)
	{
		// Scales the base table by half the map's deviation from 42 countries: factor = (n/42 -
		// 1)/2 + 1. For 84 countries and 3 players, (2 - 1)/2 + 1 = 1.5 and 35 * 1.5 = 52.5, which
		// rounds to 53 per seat. Player counts outside 2 to 6 return -1.
		float adjustFactor = (float) (countries.length / 42.0);
		adjustFactor -= 1.0;
		adjustFactor /= 2.0;
		adjustFactor += 1.0;
	
		if (numberOfPlayers==2) 
		{
			return Math.round(adjustFactor * 40);
		} 
		else if (numberOfPlayers==3) 
		{
			return Math.round(adjustFactor * 35);
		} 
		else if (numberOfPlayers==4) 
		{
			return Math.round(adjustFactor * 30);
		} 
		else if (numberOfPlayers==5) 
		{
			return Math.round(adjustFactor * 25);
		} 
		else if (numberOfPlayers==6) 
		{
			return Math.round(adjustFactor * 20);
		} 
		else 
		{
			return -1;
		} 
	}

	/** 
	 * Return the number of armies who should start on the board, divided evenly between all the players.
 	 * This is based on the |Number Of Players| and the number of countries.
	 *
	 */
	public int getTotalStartingArmies(int numberOfPlayers)
	{
		// Scales the fixed table in full proportion to map size: 4 players on 63 countries give
		// 120 * 1.5 = 180.
		int oldValue = getTotalStartingArmiesOld(numberOfPlayers);
		float adjustFactor = (float) (countries.length / 42.0);
		SS.debug("totalSTartingArmies = " + oldValue + " * " + adjustFactor + " = " + Math.round(oldValue * adjustFactor));
		return Math.round(oldValue * adjustFactor);	
	}

	public int getTotalStartingArmiesOld(int numberOfPlayers)
	{
		// Totals for 2 to 6 players; other counts return -1.
		if (numberOfPlayers==2) 
		{
			return 80;
		} 
		else if (numberOfPlayers==3) 
		{
			return 105;
		} 
		else if (numberOfPlayers==4) 
		{
			return 120;
		} 
		else if (numberOfPlayers==5) 
		{
			return 125;
		} 
		else if (numberOfPlayers==6) 
		{
			return 120;
		} 
		else 
		{
			return -1;
		} 		
	}
	
	/**
	 * Walks seats in turn and, for a seat still below its share, adds one army to a random country
	 * it owns; ends when initialArmiesGone holds or the world is killed. A seat below its share
	 * must own a country, or the search for one does not end.
	 */
	private void placeInitialArmiesRandomly()
	{
		int code,agent,i=0;
		while(!killed && !initialArmiesGone()) // Place armies in turn until every player has their share
		{
			agent = i%agents.length;
			
			if(!killed && BoardHelper.getPlayerArmies(agent,countries) < eachPlayerGetsArmies) // Only place for players still below their share
			{
				do
				{
					code = rand.nextInt(countries.length);
				}
				while(countries[code].getOwner()!=agent); // Find a country this player owns
				
				countries[code].addArmy(this);
				
				if(!PrefsCache.superfast)
				{
					try { Thread.sleep(20); } catch(Throwable e) { } // short pause for the GUI
				}
			}
			
			// i advances even for seats already at their share, so the rotation simply passes over
			// them.
			i++;
		}
	}
	
	/**
	 * Sweeps countries in index order, adding one army to each country whose owner is still below
	 * the share, and repeats until a whole sweep adds nothing, so low-index countries gain armies
	 * first. After a kill the inner loop runs no iterations, so the next pass adds nothing and the
	 * outer loop ends.
	 */
	private void placeInitialArmiesEvenly()
	{
		boolean placedArmy = true;
		while(placedArmy)
		{
			placedArmy = false;
			
			for(int i=0; !killed && i<countries.length; i++)
			{
				if(BoardHelper.getPlayerArmies(countries[i].getOwner(),countries) < eachPlayerGetsArmies)
				{
					countries[i].addArmy(this);
					placedArmy = true;

					if(!PrefsCache.superfast)
					{
						try { Thread.sleep(20); } catch(Throwable e) { } // short pause for the GUI
					}
				}
			}
		}
	}
	
	/**

	* @return		<code>true</code> if there are no initial armies left to place
	*/
	private boolean initialArmiesGone()
	{
		// Returns false as soon as one seat is below eachPlayerGetsArmies.
		for(int i=0 ; i<agents.length; i++)
		{
			if(BoardHelper.getPlayerArmies(i,countries) < eachPlayerGetsArmies)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Hands one chunk of setup armies to currentPlayer: at most placeInitialPerCall, except that a
	 * remainder of exactly one more is given whole. With 4: 13 left gives 4, 5 left gives 5, 2
	 * left gives 2. A local GUI seat places by clicking while the world thread waits; a host-run
	 * agent places at once and the turn advances; any other seat waits in stasis.
	 */
	public void placeInitialArmiesPoll()
	{
		if(control.ops.guiControl[currentPlayer])
		{
			int leftToPlace = eachPlayerGetsArmies - BoardHelper.getPlayerArmies(currentPlayer,countries);
			debug(this+ " start placing " + leftToPlace +  " armies");
			if (leftToPlace > 0) 
			{
				int toPlace = Math.min(placeInitialPerCall,leftToPlace);
				if (leftToPlace == placeInitialPerCall+1)
				{
					// Avoid leaving a single army for a later call.
					toPlace++;
				}
				
				armiesLeftToPlace = toPlace;
				control.setFluxBox(toPlace);
				
				control.userPlaceInitialArmies();
				
				stasis();
			}
			else
			{
				// A local seat with nothing left is skipped; on a client the move must be
				// broadcast here with a "gt:" message.
				debug("the human doesn't have any armies left to place -- but placeInitialArmiesPoll() was called. currentPlayer:"+currentPlayer);
				if(!initialArmiesGone())
				{
					debug("other people still have armies to place");
					if(control.masterControl)
						gotoNextPlayer();
					else
					{
						// Is a client controlled player:
						gotoNextPlayer();
						// Re-encode the 'gt:' movement message (since gotoNextPlayer didn't send our move for us)
						debug("re-encoding a gotoPlayer when skipping over our placeInitial: "+currentPlayer);
						control.netBoss.sendToAll("gt: "+currentPlayer);
					}
				}
			}
		} 
		else if(!"Human".equals(control.ops.playerTypes[currentPlayer]) && control.masterControl)
		{
			int leftToPlace = eachPlayerGetsArmies - BoardHelper.getPlayerArmies(currentPlayer,countries);
			if(leftToPlace > 0)
			{
				int toPlace = Math.min(placeInitialPerCall,leftToPlace);
				if (leftToPlace == placeInitialPerCall+1)
				{
					// Avoid leaving a single army for a later call.
					toPlace++;
				}
			
				try
				{
					// armiesLeftToPlace is set before the agent runs so placeArmies counts down
					// from it; whatever is left afterwards, even after an exception, is added to
					// the seat's biggest army.
					armiesLeftToPlace = toPlace;
					agents[currentPlayer].placeInitialArmies(toPlace);
					if (armiesLeftToPlace!=0) 
					{
						debug("Agent "+agents[currentPlayer].name()+" didn't place all of his initial armies. We will place them on the biggest army.");
						Country owned = BoardHelper.getPlayersBiggestArmy(currentPlayer,countries);
						owned.setArmies(owned.getArmies() + armiesLeftToPlace, this);
					}
				}
				catch(Throwable e)
				{
					debug("There was an error placing armies by "+agents[currentPlayer].name()+":");
					if(!PrefsCache.superfast)
						e.printStackTrace();
					
					if (armiesLeftToPlace != 0) 
					{
						debug("Agent "+agents[currentPlayer].name()+" didn't place all of his initial armies. We will place them on the biggest army.");
						Country owned = BoardHelper.getPlayersBiggestArmy(currentPlayer,countries);
						owned.setArmies(owned.getArmies() + armiesLeftToPlace, this);
					}
				}
			}

			// The turn advances after an agent's chunk whether or not it had armies left to place.
			gotoNextPlayer();
		} 
		else 
		{
			stasis();
		}
	}

	public void placeInitialUserArmies(int country , boolean shiftPressed , int numberSelected)
	{
		// Clicks arriving after the chunk is used up are dropped.
		if (armiesLeftToPlace<1) 
		{
			SS.debug("blocked placeInitialUserArmies when armiesLeftToPlace="+armiesLeftToPlace);
			return;
		}
	
		if(countries[country].getOwner()==currentPlayer) 
		{
			playArmySound();
			
			// Shift puts the whole remaining chunk on the clicked country; otherwise
			// numberSelected armies are placed and the rest stays in the flux box.
			if (shiftPressed) 
			{
				countries[country].setArmies(countries[country].getArmies() + armiesLeftToPlace,this);
				armiesLeftToPlace=0;
				control.setFluxBox(0);
			} 
			else 
			{
				countries[country].setArmies(countries[country].getArmies() + numberSelected, this);
				armiesLeftToPlace -= numberSelected;
				control.setFluxBox(armiesLeftToPlace);
			}
			if (armiesLeftToPlace==0) 
			{
				// Once the chunk is used up the turn passes with no delay and the waiting world
				// thread is woken.
				gotoNextPlayer(0);
				
				resumeWorldThread();
			} 
		} 
		else 
		{
			// Clicking a country the seat does not own leaves the chunk untouched and shows a
			// hint.
			control.setHelperTextAfterName(Translator.getString("Youmustplaceoncountryyouown"));
		}
	}

	public boolean cardPhase()
	{
		if(turnPhase == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Repeatedly cashes the best set from the given list while it holds three or more cards and
	 * contains a set, moving each set's armies into userArmiesToPlace; returns true if at least
	 * one set was cashed. Seven cards holding two sets give two rounds of the loop.
	 */
	public boolean cashUserCards(Vector cards)
	{		
		boolean cashed = false;
		
		while(cards.size() > 2)
		{
			Card[] arr = new Card[cards.size()];
			cards.copyInto(arr);
			
			if(!Card.containsASet(arr))
			{
				return cashed;
			}
			
			Card[] set = Card.getBestSet(arr,currentPlayer,countries);
			if(cashCards(set[0],set[1],set[2]))
			{
				cashed = true;
				
				userArmiesToPlace += armiesFromCards;
				control.setFluxBox(userArmiesToPlace);
				
				armiesFromCards = 0;
					
				// Remove the cards from the list, after checking.
				for(int i=cards.size()-1; i>-1 ; i--)
				{
					// Removal compares by reference, matching the Card objects returned by
					// getBestSet.
					if( (cards.get(i) == set[0]) || (cards.get(i) == set[1]) || (cards.get(i) == set[2]) )
					{
						cards.removeElementAt(i);
					}
				}
			}
			else
			{
				SS.debug("cashUserCards -> inner cashCards call returned false.");
				return cashed;
			}
		} // While more sets of cards
		
		return cashed;
	}

	public int getNextCardSetValue()
	{
		return control.ops.cardSequence.getNextCardSetValue();
	}	
	/**
	 * Validates and applies one cashed set for currentPlayer, returning false with a log message
	 * when the set is rejected.
	 */
	public boolean cashCards(Card card1,Card card2,Card card3) 
	{
		// Outside the card phase a cash is allowed only when the hand holds five or more cards, as
		// after a card transfer on elimination.
		if (agentsCards[currentPlayer].size()<5 && turnPhase != 0) 
		{
			debug("oops. cashCards() was called outside of the cardsPhase.");
			return false;
		}
		
		if (!Card.isASet(card1,card2,card3)) 
		{
			debug("oops. cashCards() was called with cards that aren't a set.");
			return false;
		}
		
		// contains uses Card.equals, so all three cards must be in the hand.
		if (!agentsCards[currentPlayer].contains(card1) || !agentsCards[currentPlayer].contains(card2) || !agentsCards[currentPlayer].contains(card3)) 
		{
			debug("i don't think so. " + agents[currentPlayer].name() + " called cashCards() with cards that he doesn't have.");
			debug(" - player wants to cash the cards " + card1 + ", " + card2 + ", " + card3);
			StringBuffer hasCards = new StringBuffer(" - player has cards:");
			for (int i=0; i<agentsCards[currentPlayer].size(); i++)
			{
				hasCards.append(agentsCards[currentPlayer].get(i) + ", "); 
			}
			debug(hasCards);
			debug(" - end list of cards");
			
			return false;
		}
		
		// The set's value comes from the card sequence, which then steps forward so the next set
		// is worth the next value; remote worlds are told to step theirs in
		// networkCashCardsFromPlayer.
		armiesFromCards += control.ops.cardSequence.getNextCardSetValue();
		control.ops.cardSequence.incrementCardSetValue();
		networkCashCardsFromPlayer(currentPlayer,card1,card2,card3);
		
		// Each non-wild card whose country currentPlayer owns puts two extra armies straight onto
		// that country.
		if(card1.getCode()!=-1 && countries[card1.getCode()].getOwner()==currentPlayer) 
		{
			countries[card1.getCode()].addArmy(this);
			countries[card1.getCode()].addArmy(this);
		}
		
		if(card2.getCode()!=-1 && countries[card2.getCode()].getOwner()==currentPlayer) 
		{
			countries[card2.getCode()].addArmy(this);
			countries[card2.getCode()].addArmy(this);
		}

		if(card3.getCode()!=-1 && countries[card3.getCode()].getOwner()==currentPlayer) 
		{
			countries[card3.getCode()].addArmy(this);
			countries[card3.getCode()].addArmy(this);
		}

		// Remove the cards from the list.
		for(int i=agentsCards[currentPlayer].size()-1; i>-1 ; i--)
		{
			if( (agentsCards[currentPlayer].get(i) == card1) 
					|| (agentsCards[currentPlayer].get(i) == card2) 
					|| (agentsCards[currentPlayer].get(i) == card3) ) 
			{
				// Cards leave the hand by reference and go back through cardBackInDeck, so
				// wildcards follow its quota; iterating downwards keeps indices valid while
				// removing.
				Card used = (Card) agentsCards[currentPlayer].remove(i);
				cardBackInDeck(used);
			}
		}
		
		control.cardsWereCashed();
		
		return true;
	}
	
	/** Used for card system and The human player
	 * 
	 * add the card in the deck
	 * 
	 * @param used The card to put back in the deck
	 */
	public void cardBackInDeck(Card used)
	{
		// Non-wild cards always go back; a wildcard goes back only while the deck holds fewer than
		// wildsInDeck wildcards, so extra wildcards created when the deck ran dry are dropped
		// here. With a quota of 3 and 3 wildcards already in the deck, the card is discarded.
		if(used.getCode() == -1)
		{
			// Only put a wildcard back if the deck is missing one
			int wildsInDeckCount = 0;
			int c;
			// Counting stops once the quota is reached, since more would not change the outcome.
			for(c=0 ; c<cardDeck.size() && wildsInDeckCount<wildsInDeck ; c++)
				if( ((Card)cardDeck.get(c)).getCode() == -1 )
					wildsInDeckCount++;
			if(wildsInDeckCount<wildsInDeck)
			{
				cardDeck.add(used);
			}
		}
		else
		{
			cardDeck.add(used);
		}
	}

	/**
	 * Tells every remote world which three cards left the seat's hand and that the set value moved
	 * on; errors are logged, not thrown, so a network failure does not abort the cash.
	 */
	private void networkCashCardsFromPlayer(int player, Card card1, Card card2, Card card3)
	{
		try
		{
			NetBoss boss = control.netBoss;
			if(  boss != null )
			{
				boss.sendToAll("cardFromPlayerToDeck: " + player + " " + card1.getCode() + " " + card1.getSymbol());
				boss.sendToAll("cardFromPlayerToDeck: " + player + " " + card2.getCode() + " " + card2.getSymbol());
				boss.sendToAll("cardFromPlayerToDeck: " + player + " " + card3.getCode() + " " + card3.getSymbol());
				
				boss.sendToAll("incrementCardSetValue: ");	
			}
		}
		catch (Throwable t)
		{
			debug("Lux -> in networkCashCards() " + t);
		}
	}
	
	/**
	 * Network counterpart of cashing: a new Card built from the code and symbol is removed by
	 * Card.equals and passed to cardBackInDeck; if the hand lacks it, only a log listing the hand
	 * is written.
	 */
	public void cardFromPlayerToDeck(int player,int countryCode,int symbol)
	{	
		Vector cards = agentsCards[player];
		
		Card usedCard = new Card(countryCode,symbol);
		if( cards.remove(usedCard) )
			cardBackInDeck(usedCard);		
		else
		{
			debug("tried to remove a card from player " + player + ", but they didn't have it: " + usedCard + ". \nThey Have:");
			for(int i=0 ; i<cards.size() ; i++)
				debug(" -> " + cards.get(i));
		}
	}
	
	/**
	 * Updates the local hand before broadcasting, so a network failure still leaves this world's
	 * hand correct.
	 */
	private void givePlayerCardTellEveryone(int player, Card card)
	{
		try
		{
			givePlayerCardLocalWorld(player, card);
		
			NetBoss boss = control.netBoss;
			if( boss != null )
				boss.sendToAll("givePlayerCard: " + player + " " + card.getCode() + " " + card.getSymbol());
		} 
		catch (Throwable t)
		{
			debug("Lux -> in givePlayerCardTellEveryone() " + t);
		}
	}

	/**
	 * Give player a card only for this world, don't tell the netBoss
	 * (useful for pulling cards from network play)
	 * 
	 * @param player
	 * @param card
	 */
	public void givePlayerCardLocalWorld(int player, Card card)
	{
		// A local GUI seat's card button gets the new hand size; the false argument is passed as
		// is.
		agentsCards[player].add(card);
		
		if(control.ops.guiControl[player])
			control.updateCardButton(agentsCards[player].size(),false);
	}

	/**
	 * Returns a fresh array, so callers cannot change the hand through it.
	 */
	public Card[] getCurrentPlayerCards()
	{
		Card[] cards = new Card[agentsCards[currentPlayer].size()];
		agentsCards[currentPlayer].copyInto(cards);
		return cards;
	}
	
	public Card[] getPlayerCards(int player)
	{
		// A negative seat, such as -1 for an unowned country, gets an empty array.
		if(player < 0)
			return new Card[0];
		Card[] cards = new Card[agentsCards[player].size()];
		agentsCards[player].copyInto(cards);
		return cards;
	}
	
	/**
	 * Read by startUserTurn: when true the user's turn starts straight in the attack phase with no
	 * reinforcements.
	 */
	boolean takingOverTurn = false;
	/** 
	 * Called when a player is taken over during their turn,
	 *  so that the turn continues from the attack phase.
	 */
	public void takeOverCurrentPlayer()
	{
		// In normal play this leaves the taken-over turn in the attack phase with an empty flux
		// box; during country selection it opens a choice for the local player.
		if(gamePhase == 3)
		{
			takingOverTurn = true;
			
			takingOverTurn = false;
			control.setFluxBox(0);
			
			turnPhase = 2;
			debug("Starting a turn with takingOverTurn=true, go directly to the attack phase");
		}
		if(gamePhase == 1)
		{
			// When we take over someone during a first-turn selecting phase, let the player choose a country
			canChooseCountry = true;
		}
	}
	
	/**
	 * Hands a seat to a computer agent: marks it as taken over by "bot", passes the turn on if it
	 * is that seat's turn, drops local GUI control, loads the controller's first AI by class name
	 * and falls back to Pixie. Synchronized on this world, like gotoNextPlayer and the network
	 * setters; the change is announced through netBoss.
	 */
	public synchronized void takeOverPlayerWithAI(int playerID)
	{
		debug("takeOverPlayerWithAI(" + playerID + ")");
		control.takenOverPlayerNames[playerID] = "bot";
		if(currentPlayer == playerID)
		{
			debug("Taking over a player whose turn it currently is - with an AI");
			gotoNextPlayer();
		}
		
		control.ops.guiControl[playerID] = false;
		
		try
		{
			String className = LuxController.getInstance().getFirstAI();
			
			SSClassLoader agentLoader = new SSClassLoader(new String[] { "/Library/Application Support/Lux/Agents", DesktopTool.supportFolderPath() + "Agents" });
			Class agentClass = agentLoader.loadClass( className );
			agents[playerID] = (LuxAgent) agentClass.newInstance();
		}
		catch(Exception e)
		{
			agents[playerID] = new Pixie();
		}
		
		// setPrefs gives the new agent its seat and board before it is asked to play.
		agents[playerID].setPrefs(playerID,board);
		control.ops.playerTypes[playerID] = agents[playerID].name();
		
		control.netBoss.println("✱ " + control.ops.playerNames[playerID] + " " + Translator.getString("nowComputerControl") + " " + agents[playerID].name() + " ✱");
		control.netBoss.sendToAll("tra: 3 " + control.ops.playerNames[playerID] + " :nowComputerControl: " + agents[playerID].name());
	}
	
	/**
	 * Reverts a seat to a human agent; the type string goes back to "Human" so turn dispatch
	 * treats the seat as a person again.
	 */
	public void restoreLostPlayer(int playerID)
	{
		agents[playerID] = new HumanAgent();
		agents[playerID].setPrefs(playerID,board);
		control.ops.playerTypes[playerID] = "Human";
	}
	
	/**
	 * On the host, blocks the caller by polling every 500 ms until resumeWorldThread clears
	 * stasisMode, the world is killed or the game is over; on a client it returns at once, since
	 * run() starts no world loop there.
	 */
	private void stasis()
	{
		if(control.masterControl)
		{
			// Wait until resumeWorldThread() is called, the world is killed or the game ends
			stasisMode = true;
			while(stasisMode && !killed && !gameIsOver())
			{
				try
				{
					Thread.sleep(500);
				}
				catch(Throwable e) {}
			}
		}
	}
	
	private boolean restoringSavedGame = false;
	/**
	 * Starts a turn for a local human seat in one of three ways: restoring a saved game's mid-turn
	 * state, resuming a taken-over turn in the attack phase, or a normal start in the card phase
	 * with the income as reinforcements. It then hands the turn to the GUI and, on the host, waits
	 * in stasis until the GUI wakes it.
	 */
	private void startUserTurn()
	{
		// The hint counters for repeated clicks restart every turn.
		lastPlaceTo = -1;
		sameCountryPlaceCount = 1;
		lastAttackTo = -1;
		lastAttackFrom = -1;
		sameCountryAttackCount = 0;
		
		boolean allowFortify = true;
		
		if(restoringSavedGame)
		{
			try
			{
				((GameControllerGUI)control).giveStartingButtons();
				debug("Starting a user's turn while restoring saved game values.");
				restoringSavedGame = false;
				// Saved values come from the board file's XML: flux armies, turnPhase, the
				// selected country and tookOverACountry.
				int fluxArmies = XMLTool.extractInt("fluxArmies",control.ops.boardFile.contents);
				control.setFluxBox(fluxArmies);
				userArmiesToPlace = fluxArmies;
				turnPhase = XMLTool.extractInt("turnPhase",control.ops.boardFile.contents);
				userSelectedCountry = XMLTool.extractInt("userSelectedCountry",control.ops.boardFile.contents);
				control.viewManager.selectCountry(userSelectedCountry);
				tookOverACountry = (new Boolean(XMLTool.extract("tookOverACountry",control.ops.boardFile.contents))).booleanValue();
				
				// Phase 2 restores the attack arrows, phase 22 restores the move-in pair from the
				// saved userAttackedTo, and phase 3 restores the fortify state.
				if(turnPhase==2 && userSelectedCountry!=-1)
					setAttackArrowsOnCountry(userSelectedCountry);
				if(turnPhase==22 && userSelectedCountry!=-1)
				{
					userAttackedFrom = userSelectedCountry;
					userAttackedTo = XMLTool.extractInt("userAttackedTo",control.ops.boardFile.contents);
					control.setArrowOnCountry(userAttackedFrom,userAttackedTo);
				}
				if(turnPhase == 3)
				{
					allowFortify = false;
					// "ma" holds one moveable count per country in index order, comma separated;
					// the selected country's count is then set to the flux armies, matching what
					// userStartFortify had picked up.
					String[] movableArray = StringTool.tokenize(XMLTool.extract("ma",control.ops.boardFile.contents),",");
					for(int i=0 ; i<movableArray.length ; i++)
						countries[i].setMoveableArmies(Integer.parseInt(movableArray[i]),this);
					if(userSelectedCountry != -1)
					{
						countries[userSelectedCountry].setMoveableArmies(fluxArmies,this);
						control.setArrowOnCountry(userSelectedCountry,countries[userSelectedCountry].getFriendlyAdjoiningCodeList());
					}
				}
			}
			catch(Exception e) { e.printStackTrace(); }
		}
		else if(takingOverTurn)
		{
			takingOverTurn = false;
			control.setFluxBox(0);
			
			turnPhase = 2;
			debug("Starting a turn with takingOverTurn=true, go directly to the attack phase");
		}
		else
		{
			userArmiesToPlace = calculateCurrentPlayerIncome();
			// A normal turn expects at least 3 armies of income; a lower value is logged with a
			// stack dump and raised to 3.
			if(userArmiesToPlace < 3)
			{
				debug("Lux -> ERROR userArmiesToPlace should never be less then 3 at the start of a human's turn");
				Thread.dumpStack();
				userArmiesToPlace = 3;
			}
			control.setFluxBox(userArmiesToPlace);
			
			turnPhase=0;
			tookOverACountry = false;
		}
		// Cleared at every start so sets cashed this turn count from zero.
		armiesFromCards = 0;
		
		control.startUserTurn(getCurrentPlayerCards());
		
		if(control.masterControl)
		{
			// Give control back to the listeners
			stasis();
			// If the first wake-up came with armies still unplaced, the thread parks once more.
			if (!killed && userArmiesToPlace!=0) 
			{
				debug("Lux -> checkpoint 76532234");
				
				stasis();
			}
		}
	}
	
	/**
	 * Plays a computer player's turn.
	 */
	public void takeCurrentComputerPlayersTurn()
	{
		// Plays one full computer turn: card phase, placement of income plus card armies, attack
		// phase, a card for a capture, then the fortify phase unless the game ended. Seats typed
		// "Empty" only get turnPhase 3 and do nothing.
		tookOverACountry = false;
		
		if(control.ops.playerTypes[currentPlayer].equals("Empty"))
		{
			turnPhase = 3;
			return;
		}
		
		currentComputerPlayersCardsPhase();
	
		// Income is added after the card phase so armiesFromCards already includes the sets just
		// cashed.
		armiesLeftToPlace =  calculateCurrentPlayerIncome() + armiesFromCards;
		currentComputerPlayersPlacePhase();
		
		// attack() rejects calls outside turnPhase 2, so it is set before attackPhase runs.
		turnPhase=2;
		try
		{
			agents[currentPlayer].attackPhase();
		}
		catch(Throwable e)
		{
			debug("There was an error in "+agents[currentPlayer]+"'s attackPhase():");
			if(!PrefsCache.superfast)
				e.printStackTrace();
		}
						
		if(tookOverACountry)
		{
			if(control.ops.useCards)
			{
				/* Give a card */
				tookOverACountry = false;
				
				givePlayerCardTellEveryone(currentPlayer, nextCardFromDeck());
			}
		}
						
		// A capture that ended the game set gamePhase 4 through gameOver, and fortifying is
		// skipped.
		if(gamePhase != 4) // If not game over
		{
			turnPhase=3;
			// Moveable counts are refreshed before fortifyPhase, since fortifyArmies checks them
			// as well as turnPhase 3.
			setUpMoveableArmies();
			try
			{
				agents[currentPlayer].fortifyPhase();
			}
			catch(Throwable e)
			{
				debug("There was an error in "+agents[currentPlayer]+"'s fortifyPhase():");
				if(!PrefsCache.superfast)
					e.printStackTrace();
			}
		}
	}
	
	/**
	 * @return The next card from the deck, or a new wildcard when the deck is empty
	 */
	private Card nextCardFromDeck()
	{
		// Draws from the front; an empty deck yields a new wildcard instead of failing, which
		// cardBackInDeck may later refuse to keep.
		if(cardDeck.size()>0)
		{
			return (Card) cardDeck.remove(0);
		}
		else
		{
			// Out of cards -> create an extra wildcard
			debug("creating a new wildcard");
			return new Card(-1,3);
		}
	}

	
	/**
	 * Runs the agent's card phase in turnPhase 0 and then, if the agent left more than four cards,
	 * keeps cashing the best set through the board until four or fewer remain.
	 */
	private void currentComputerPlayersCardsPhase()
	{
		turnPhase=0;
		armiesFromCards=0;
		
		// The array is created as Card[], so the cast in the next call succeeds despite the
		// Object[] variable.
		Object[] cards = new Card[agentsCards[currentPlayer].size()];
		agentsCards[currentPlayer].copyInto(cards);
		try
		{
			agents[currentPlayer].cardsPhase((Card[])cards);
		}
		catch (Throwable e)
		{
			debug("There was an error in "+agents[currentPlayer]+"'s cardsPhase():");
			if(!PrefsCache.superfast)
				e.printStackTrace();
		}

		// This should kick in when agents return too early from the card phase
		while (agentsCards[currentPlayer].size()>4)
		{
			// Get some set of cards to cash
			Card[] randomSet = Card.getBestSet(getCurrentPlayerCards(),currentPlayer,countries);
			board.cashCards(randomSet[0],randomSet[1],randomSet[2]);
		}
	}
	
	/**
	 * Lets the agent spend armiesLeftToPlace through placeArmies in turnPhase 1; armies it leaves
	 * unplaced are only logged.
	 */
	private void currentComputerPlayersPlacePhase()
	{
		turnPhase=1;
		try
		{
		
			agents[currentPlayer].placeArmies(armiesLeftToPlace);
		}
		catch(Throwable e)
		{
			debug("There was an error in "+agents[currentPlayer]+"'s placeArmies():");
			if(!PrefsCache.superfast)
				e.printStackTrace();
		}

		// If the AI got lazy and didn't place his armies:
		if(armiesLeftToPlace>0)
				debug("agent "+agents[currentPlayer].name()+" didn't place all of his armies. what a bozo.");
	}

	/**
	 * Incomes come from the shared stats object, which incrementGameRound marks dirty when bonuses
	 * change.
	 */
	private int calculateCurrentPlayerIncome()
	{
		return control.stats.getIncome(currentPlayer);
	}
	
	public int calculatePlayerIncome(int player)
	{		
		return control.stats.getIncome(player);
	}
	
	
	/**
	 * Puts the remaining flux armies onto the selected country, or else onto a random country
	 * currentPlayer owns; endUserTurn uses it when a turn ends with armies unplaced. In the
	 * fortify phase the selected country is the origin, so picked-up armies return there. The
	 * random search needs the seat to own a country.
	 */
	public void forcePlaceFluxArmies()
	{
		int forcePlaceCountry;
		if(userSelectedCountry != -1)
		{
			forcePlaceCountry = userSelectedCountry;
		}
		else
		{
			do 
			{
				forcePlaceCountry = rand.nextInt(countries.length);
			}		
			// until you find one you can place a soldier on
			while (countries[forcePlaceCountry].getOwner()!=currentPlayer);
		}

		debug("Lux -> "+userArmiesToPlace+" armies were placed automatically");
	
		countries[forcePlaceCountry].setArmies(userArmiesToPlace+countries[forcePlaceCountry].getArmies(),this);
		userArmiesToPlace = 0;
		control.setFluxBox(0);
	}

	/**
	 * Places up to the remaining budget on a country currentPlayer owns and returns true: asking
	 * for 10 with 4 left places 4, and asking with 0 left places none but still returns true. A
	 * country owned by someone else gives false.
	 */
	public boolean placeArmies(int numberOfArmies,int countryCode)
	{
		if (countries[countryCode].getOwner()==currentPlayer) // if the agent owns the country trying to place armies on, go ahead
		{ 
			int toPlace = Math.min(numberOfArmies,armiesLeftToPlace);
			armiesLeftToPlace -= toPlace;
			countries[countryCode].setArmies(countries[countryCode].getArmies() + toPlace,this);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Track repeated single-roll attacks along one pair so a hint can suggest attacking till dead.
	 */
	private int lastAttackTo = -1;
	private int lastAttackFrom = -1;
	private int sameCountryAttackCount=0;
	/**
	 * Runs a GUI player's attack and then updates selection, arrows, flux box and turnPhase for
	 * the result. The mode is chosen in order: empty-defenders mode, then attack till dead (the
	 * preference, inverted by flipTillDeath), then attack until a set number of losses, else a
	 * single roll.
	 */
	private void userAttack(int countryCodeAttacker,int countryCodeDefender) //This is like the agent attack version, except for it tells the gui everything it needs to know.
	{
		userAttackedFrom = countryCodeAttacker;
		userAttackedTo = countryCodeDefender;
		int defendingPlayer = countries[countryCodeDefender].getOwner();
	
		int temp=0;
		// 0 = neither side is finished
		// 7 = A Territory was taken over
		// 13 = The attacker has no armies left to attack with
	
		if(emptyDefendersAttackMode)
		{
			// Attack until the defender is down to two armies
			usedZeroAttack = true;
			
			// Throttle view updates when large armies fight in a network game.
			boolean throttleNetworkTraffic = false;
			// In a network game, battles with more than 150 armies in total throttle view updates,
			// e.g. 100 against 60; afterwards each country's count is set to itself so the view
			// resyncs.
			if(control.ops.allowNetworkPlayers && 
			        countries[countryCodeAttacker].getArmies() + countries[countryCodeDefender].getArmies() > 150)
			{
			    throttleNetworkTraffic = true;
			    control.viewManager.setThrottle(true);
			}
			
			// Stops once the defender is at two armies or fewer, or when innerAttack reports a
			// capture or an exhausted attacker.
			while(temp == 0 && countries[countryCodeDefender].getArmies() > 2)
			{
				temp = innerAttack(countryCodeAttacker,countryCodeDefender);
			}
			
			if(throttleNetworkTraffic)
			{
			    control.viewManager.setThrottle(false);
			    			    
			    // Lets the viewmanager resync it's army values
			    countries[countryCodeAttacker].setArmies(countries[countryCodeAttacker].getArmies(), this);
			    countries[countryCodeDefender].setArmies(countries[countryCodeDefender].getArmies(), this);
			}
		}
		else if((PrefsCache.attackTillDead && !userFlipTillDeath) || (PrefsCache.attackOnce && userFlipTillDeath)) 
		{
		    // Throttle view updates when large armies fight in a network game.
		    boolean throttleNetworkTraffic = false;
		    if(control.ops.allowNetworkPlayers && 
		        countries[countryCodeAttacker].getArmies() + countries[countryCodeDefender].getArmies() > 150)
		    {
		        throttleNetworkTraffic = true;
		        control.viewManager.setThrottle(true);
	 	    }
			
		    while(temp==0)
				temp = innerAttack(countryCodeAttacker,countryCodeDefender);

		    if(throttleNetworkTraffic)
		    {
		        control.viewManager.setThrottle(false);
		        
		        // Lets the viewmanager resync it's army values
		        countries[countryCodeAttacker].setArmies(countries[countryCodeAttacker].getArmies(), this);
		        countries[countryCodeDefender].setArmies(countries[countryCodeDefender].getArmies(), this);
		    }
		} 
		else if(!PrefsCache.attackOnce && !PrefsCache.attackTillDead && !userFlipTillDeath)
		{	
			// Losses on both sides count: with a limit of 5, starting at 10 vs 6 and reaching 8 vs
			// 3, deaths = 2 + 3 = 5 and the loop stops though neither side is finished.
			int tillDeaths = PrefsCache.attackTillDeaths;  //number of armies lost on both sides before ending attack
			
			int firstAttackerSize = countries[countryCodeAttacker].getArmies();
			int firstDefenderSize = countries[countryCodeDefender].getArmies();
			
			int deaths = 0;
			
			while (temp==0 && deaths<tillDeaths) 
			{	//stop if a country is won, no attackers are left, or enough armies have been lost
				temp = innerAttack(countryCodeAttacker,countryCodeDefender);
				
				deaths = (firstAttackerSize-countries[countryCodeAttacker].getArmies()) + (firstDefenderSize-countries[countryCodeDefender].getArmies());
			}
		} 
		else 
		{	// single roll
			// The seventh and later consecutive single rolls on the same pair show the
			// attack-till-dead hint; switching pair clears it if it had been shown.
			if (lastAttackTo == countryCodeDefender && lastAttackFrom == countryCodeAttacker) 
			{
				sameCountryAttackCount++;
				if (sameCountryAttackCount > 6) 
				{
					((GameControllerGUI)control).luxView.setHelperText( Translator.getString("Attacktilldeadhint") );
				}
			} 
			else {
				if (sameCountryAttackCount>6) {
					((GameControllerGUI)control).luxView.setHelperText(null);
				}
				// New attack
				lastAttackTo = countryCodeDefender;
				lastAttackFrom = countryCodeAttacker;
				sameCountryAttackCount=1;
			}
			
			temp = innerAttack(countryCodeAttacker,countryCodeDefender);
		}
			
		if (temp==7) 
		{
			tookOverACountry = true;	
			
			// A capture that ends the game records the last elimination and ends the game before
			// any move-in.
			if(gameIsOver())	
			{
				playerWasEliminated(defendingPlayer,countries[countryCodeAttacker].getOwner());
				
				gameOver();
				return;
			}
			
			// This condition and the next are complements: armyAdvancement 1 without shift, or
			// another value with shift, moves all but one army in; the opposite combination moves
			// in up to three and leaves the rest for the player.
			if((Prefs.getInt("armyAdvancement") == 1 && userAttackWasShifted==false) ||
			   (Prefs.getInt("armyAdvancement")!= 1 && userAttackWasShifted==true) )
			{
				// The captured country is set first because its value is read from the attacker's
				// count: 8 armies become 7 moved in and 1 behind. If only 1 moved in, the new
				// country cannot attack, so the selection is cleared.
				countries[countryCodeDefender].setArmies(countries[countryCodeAttacker].getArmies()-1,this);
				countries[countryCodeAttacker].setArmies(1,this);
				if (countries[countryCodeDefender].getArmies() == 1) 
				{
					control.viewManager.selectCountry(-1);
					userSelectedCountry = -1;
					setAttackArrowsOnCountry(-1);
				} 
				else 
				{
					control.viewManager.selectCountry(countryCodeDefender);
					userSelectedCountry = countryCodeDefender;
					setAttackArrowsOnCountry(userSelectedCountry);
				}
			} 
			
			if((Prefs.getInt("armyAdvancement") == 1 && userAttackWasShifted==true) ||
			   (Prefs.getInt("armyAdvancement")!= 1 && userAttackWasShifted==false) )
			{
				// innerAttack leaves the captured country empty for GUI players, so this fills it:
				// with 8 on the attacker, 3 move in, 1 stays and 4 go to the flux box for
				// turnPhase 22, where they can be clicked onto either country.
				int movein = Math.min(3, countries[countryCodeAttacker].getArmies() - 1);//move in up to three armies
				
				userArmiesToPlace = countries[countryCodeAttacker].getArmies() - (movein+1);
				control.setFluxBox(userArmiesToPlace);
				
				countries[countryCodeDefender].setArmies(movein,this); //Armies are moved from Attacker
				countries[countryCodeAttacker].setArmies(1,this);
				
				
				// Nothing is left to place when the attacker had 2 to 4 armies; the attack phase
				// then goes on, with the captured country selected if it can attack.
				if (userArmiesToPlace==0) 
				{
					if (countries[countryCodeDefender].getArmies() > 1) 
					{
						control.viewManager.selectCountry(countryCodeDefender);
						userSelectedCountry = countryCodeDefender;
						setAttackArrowsOnCountry(userSelectedCountry);
					} 
					else 
					{
						control.viewManager.selectCountry(-1);
						userSelectedCountry = -1;
						setAttackArrowsOnCountry(-1);
					}
					turnPhase = 2; 
				} 
				else 
				{
					control.userMoveInArmies();
					control.setArrowOnCountry(countryCodeAttacker,countryCodeDefender);
					turnPhase = 22;
				}
			} 
			
			// Elimination is checked after the move-in; the game-over case already returned above.
			if(0 == control.stats.getOwned(defendingPlayer))
				playerWasEliminated(defendingPlayer,countries[countryCodeAttacker].getOwner());	
		}	
		else if(temp == 13)
		{
			// 13: the attacker is down to one army, so the selection is cleared.
			control.viewManager.selectCountry(-1);
			userSelectedCountry = -1;
			setAttackArrowsOnCountry(-1);
		}
		else // 0 : the attack stopped before either side was finished
		{
			control.userAttackDraw();
		}
	
		// If the defender was a comp, tell him he has been attacked.
		if(!"Human".equals(control.ops.playerTypes[defendingPlayer]))
		{
			try
			{
				List parameters = new Vector();
				parameters.add(new Integer(countryCodeAttacker));
				parameters.add(new Integer(countryCodeDefender));
				agents[defendingPlayer].message("attackNotice",parameters);
			}
			catch(Throwable e)
			{
				debug("There was an error in "+agents[defendingPlayer]+"'s message(\"attackNotice\", x) phase:");
				e.printStackTrace();
			}
				
		}
    }
	
	public boolean tookOverACountry()
	{
		return tookOverACountry;
	}

	/**
	 * This attack checks the parameters of a computer player's attack.
	 * Notice that it contains decent error checking.
	 * Only the InnerAttack is unchecked
	 * 
	 * @param countryCodeAttacker
	 * @param countryCodeDefender
	 * @param attackTillDead
	 * @return the result from the InnerAttack, or a negative error code
	 */
	public int attack(int countryCodeAttacker, int countryCodeDefender, boolean attackTillDead)
	{
		// Validates an agent's attack, returning the code of the first failed check: -6 or -7 bad
		// attacker or defender index, -1 attacker not owned, -2 defender owned, -3 not in
		// turnPhase 2, -4 attacker below 2 armies, -5 not adjacent. Index checks come first so
		// later checks can index countries. Otherwise returns innerAttack's last result: 7
		// captured, 13 attacker exhausted, 0 neither.
		if(countryCodeAttacker < 0 || countryCodeAttacker >= board.getNumberOfCountries())
		{
			debug("oops. "+agents[currentPlayer].name()+" called attack() with a bad attacker parameter.");
			return -6;
		}
		
		if(countryCodeDefender < 0 || countryCodeDefender >= board.getNumberOfCountries())
		{
			debug("oops. "+agents[currentPlayer].name()+" called attack() with a bad defender parameter.");
			return -7;
		}
		
		if(countries[countryCodeAttacker].getOwner()!=currentPlayer) 
		{
			debug("oops. "+agents[currentPlayer].name()+" called attack() with a attacker country that they don't own.");
			if(!PrefsCache.superfast)
				Thread.dumpStack();
			return -1;
		}
		
		if(countries[countryCodeDefender].getOwner()==currentPlayer) 
		{
			debug("oops. "+agents[currentPlayer].name()+" called attack() with a defender country that they own.");
			if(!PrefsCache.superfast)
				Thread.dumpStack();
			return -2;
		}
		
		if(turnPhase!=2)
		{
			debug("oops. "+agents[currentPlayer].name()+" called attack() outside of their attack phase.");
			return -3;
		}
		
		if(countries[countryCodeAttacker].getArmies()<2) 
		{
			debug("oops. "+agents[currentPlayer].name()+" called attack() from a country with only 1 army.");
			if(!PrefsCache.superfast)
				Thread.dumpStack();
			return -4;
		}
		
		if(!countries[countryCodeAttacker].canGoto(countryCodeDefender)) 
		{
			debug("oops. "+agents[currentPlayer].name()+" called attack() with two countries that don't touch.");
			if(!PrefsCache.superfast)
				Thread.dumpStack();
			return -5;
		}
	
		// An empty defender is only logged; the attack still runs.
		if(countries[countryCodeDefender].getArmies()<1)
		{
			debug("Lux ERROR -> it shouldn't be possible to attack a country that has less then one army in it. 3876435231");
		}
		
		
		int defendingPlayer = countries[countryCodeDefender].getOwner();
		
		// Throttle view updates when large armies fight in a network game.
		boolean throttleNetworkTraffic = false;
		if(control.ops.allowNetworkPlayers && attackTillDead && 
		        countries[countryCodeAttacker].getArmies() + countries[countryCodeDefender].getArmies() > 150)
		{
		    throttleNetworkTraffic = true;
		    control.viewManager.setThrottle(true);
	 	}
		
		int temp;
		// One roll, or rolls until a result other than 0 when attackTillDead is set.
		do
		{
			temp = innerAttack(countryCodeAttacker,countryCodeDefender);
		}while(attackTillDead && temp == 0);
		
		if(throttleNetworkTraffic)
		{
		    control.viewManager.setThrottle(false);
		    
		    // Lets the viewmanager resync it's army values
		    countries[countryCodeAttacker].setArmies(countries[countryCodeAttacker].getArmies(), this);
		    countries[countryCodeDefender].setArmies(countries[countryCodeDefender].getArmies(), this);
		}

		if(temp == 7) // 7 = taken over a country
		{
			tookOverACountry = true;	
			
			// An elimination is followed by a game-over check, since the eliminated seat may have
			// been the last rival.
			if(0 == control.stats.getOwned(defendingPlayer))
			{
				playerWasEliminated(defendingPlayer,countries[countryCodeAttacker].getOwner());
				
				if(gameIsOver())
				{
					gameOver();
				}
			}
		}
			
		// The pause between agent attacks is skipped in superfast mode and when ten or fewer
		// seconds of the turn timer remain.
		if(!PrefsCache.superfast && control.getTurnSecondsLeft()>10)
		{
			try
			{
				Thread.sleep(delay);
			}
			catch(Throwable e) { }
		}
		
		if(!"Human".equals(control.ops.playerTypes[defendingPlayer]))
		{
			try
			{
				List parameters = new Vector();
				parameters.add(new Integer(countryCodeAttacker));
				parameters.add(new Integer(countryCodeDefender));
				agents[defendingPlayer].message("attackNotice",parameters);
			}
			catch(Throwable e)
			{
				debug("There was an error in "+agents[defendingPlayer]+"'s message(\"attackNotice\", x) phase:");
				e.printStackTrace();
			}	
		}
	
		return temp;
    }
	
	/**
	 * Records a seat's elimination: plays the sound unless the seat was "Empty", then either
	 * finishes the records when only the winner remains or moves the loser's hand to the conqueror
	 * or the deck and handles forced cashing. It then logs the position, announces it from the
	 * host and sends a computer loser "youLose".
	 */
	private void playerWasEliminated(int eliminatedPlayer, int conqueringPlayer)
	{
		if(PrefsCache.eliminatedPlayerSound && !control.ops.playerTypes[eliminatedPlayer].equals("Empty"))
			playerEliminatedSound.play(true);
			
		if(gameIsOver())
		{
			if(control.masterControl)
			{
			}
			
			// The winner gets place 1 in the final records here; the eliminated seat's own entry
			// follows below.
			int winner = getWinningPlayer();
			addNewRecordBookStats(winner,1);
			finalRounds[winner] = gameRound ;
			finalPosition[winner] = 1 ;
			System.out.println("GameIsOver -> " + control.ops.playerNames[winner] + " (index " + winner + ") is the winner") ;
		}
		else
		{
			if(control.ops.cardTransfer)
			{
				while(agentsCards[eliminatedPlayer].size()>0)
				{
					agentsCards[conqueringPlayer].add(agentsCards[eliminatedPlayer].remove(0));
				}
				
				// Check for in-turn card cashing
				if(currentPlayer == conqueringPlayer && control.ops.guiControl[conqueringPlayer])
				{		
					// A local conqueror's card button is enabled when the hand holds more than
					// four cards or contains a set.
					control.updateCardButton(agentsCards[currentPlayer].size(),
					                         agentsCards[currentPlayer].size() > 4 || Card.containsASet(getCurrentPlayerCards()));
					
					control.userEliminatedPlayer();
				}
				
				// This should only kick in if the cards were transfered due to a players elimination.
				if(control.ops.immediateCardCash && agentsCards[currentPlayer].size() > 4)
				{
					if(control.ops.guiControl[currentPlayer])
					{
						turnPhase = 0;
						control.clickCards();
					}
					else if(!"Human".equals(control.ops.playerTypes[currentPlayer]) && control.masterControl)
					{
						// Computed player must do this phase as part of the current turn			
						int oldTurnPhase = turnPhase;
							currentComputerPlayersCardsPhase();
							// armiesFromCards was reset at the start of the card phase, so only
							// the sets just cashed are added to the budget.
							armiesLeftToPlace += armiesFromCards;
							currentComputerPlayersPlacePhase();
						turnPhase = oldTurnPhase;
					}
				}
			}
			else	
			{
				while(agentsCards[eliminatedPlayer].size()>0)
				{
					cardDeck.add(agentsCards[eliminatedPlayer].remove(0));
				}
			}

			// With the preference on (default true), the speed-up starts once no other human seat
			// still owns a country.
			if(Prefs.getBoolean("noHumanSpeedup",true))
			{
				boolean aliveHuman = false;
				for(int i=0; i<control.ops.playerTypes.length; i++)
				{
					if(i!=eliminatedPlayer && "Human".equals(control.ops.playerTypes[i]))
					{
						if(0 != control.stats.getOwned(i))
							aliveHuman = true;
					}
				}
				if(!aliveHuman)
				{
					noHumanSpeedupActive = true;
				}
			}
		} // end if !gameIsOver()
		
		// Positions count down from agents.length: with five seats the eliminations are placed 5,
		// 4, 3, 2 and the winner 1.
		addNewRecordBookStats(eliminatedPlayer,agents.length - playersEliminated);
		
		finalRounds[eliminatedPlayer] = gameRound ;
		finalPosition[eliminatedPlayer] = agents.length - playersEliminated;
		System.out.println(control.ops.playerNames[eliminatedPlayer] + " was eliminated: position " + (agents.length - playersEliminated));
		
		if(control.masterControl && control.netBoss != null)
		{
			control.netBoss.println("✱ " + control.ops.playerNames[eliminatedPlayer] + " " + Translator.getString("waseliminatedby") + " " + 
									control.ops.playerNames[conqueringPlayer] + " " + Translator.getString("inround") + " " + gameRound + " ✱");
			control.netBoss.sendToAll("tra: 3 " + control.ops.playerNames[eliminatedPlayer] + " :waseliminatedby: " +
										control.ops.playerNames[conqueringPlayer] + " :inround: " + gameRound );
			control.netBoss.log(control.ops.playerNames[eliminatedPlayer] + " was eliminated by " + control.ops.playerNames[conqueringPlayer] + " in round " + gameRound); 	
		
			control.netBoss.updateTracker();
		}
		
		playersEliminated++;
		
		if(control.masterControl && !"Human".equals(control.ops.playerTypes[eliminatedPlayer]))
		{
			try
			{
				// Notify the losing comp, tell him he has been whipped.
				agents[eliminatedPlayer].message("youLose", new Integer(conqueringPlayer));
			}
			catch(Throwable e)
			{
				debug("There was an error in "+agents[eliminatedPlayer]+"'s message(\"youLose\", x) phase:");
				e.printStackTrace();
			}
		}
		
		control.stats.dirtyArmies(eliminatedPlayer);
	}
	
	/**
	 * The record book entry is written on its own thread so the game thread does not wait for it.
	 */
	private void addNewRecordBookStats(int player, int position)
	{
		DelayedRecordBookEntry entry = new DelayedRecordBookEntry(player,position,control.ops.playerNames[player],agents[player].name(),gameRound);
		
		// Throw off a thread so the user won't have to wait.
		new Thread(entry,"DelayRB").start();
	}
	
	/**
	 * Rolls one round of dice without validating the attack.
	 * Returns 7 when the defender was taken over, 13 when the attacker can no longer attack, otherwise 0.
	 */
	private int innerAttack(int countryCodeAttacker , int countryCodeDefender)	
	{	
		// Rolls one round with no check of ownership, phase or adjacency, which callers must have
		// done. A defender with no armies is only logged; an attacker with fewer than two armies
		// returns 13 without rolling.
		if(countries[countryCodeDefender].getArmies()<1)
		{
			debug("Lux -> checkpoint 3876213752318");
			Thread.dumpStack();
		} 
		else if(countries[countryCodeAttacker].getArmies()<2)
		{
			debug("Tried to attack with only "+countries[countryCodeAttacker].getArmies()+" armies");
			Thread.dumpStack();
			return 13;
		}
		
		int attackDice;
		// The attacker rolls up to three dice, one fewer than its armies: 3 armies roll 2, 2 roll
		// 1. The defender rolls 2 unless it has a single army.
		if(countries[countryCodeAttacker].getArmies()>3)
		{
			attackDice = 3;
		}
		else
		{
			attackDice = countries[countryCodeAttacker].getArmies()-1;
		}
		
		int defendDice;
		if(countries[countryCodeDefender].getArmies()==1)
		{
			defendDice = 1;
		}
		else
		{	
			defendDice = 2;
		}
		
		int[] results = new int[2];
		// results receives the attacker's and the defender's losses, in that order; each loss
		// shows one explosion on the map.
		dice.roll(attackDice,defendDice,results);
		int attackerLoses = results[0];
		int defenderLoses = results[1];
		
		for(int i=0 ; i<attackerLoses ; i++)
		    control.viewManager.explode(countryCodeAttacker);
		for(int i=0 ; i<defenderLoses ; i++)
		    control.viewManager.explode(countryCodeDefender);

		
		countries[countryCodeAttacker].setArmies(countries[countryCodeAttacker].getArmies() - attackerLoses,this);
		countries[countryCodeDefender].setArmies(countries[countryCodeDefender].getArmies() - defenderLoses,this);

		if(countries[countryCodeDefender].getArmies()==0)
		{
			countries[countryCodeDefender].setOwner(countries[countryCodeAttacker].getOwner(),this); // Attacker gets the country he was fighting for
			// During normal play, a capture that completes a continent with a non-zero bonus
			// flashes that continent.
			if(PrefsCache.flashContinentTakeover && gamePhase>2)
			{
				if(contBonus[countries[countryCodeDefender].getContinent()] != 0 && 
						BoardHelper.playerOwnsContinent(countries[countryCodeDefender].getOwner(),countries[countryCodeDefender].getContinent(),countries))
				{
					control.flashContinent(countries[countryCodeDefender].getContinent());
				}
			}
			
			// For a GUI current seat the captured country is left at zero armies; userAttack moves
			// armies in afterwards.
			if(control.ops.guiControl[currentPlayer])
			{
				// The human user is asked about moving in from the GUI
				return 7;
			}
			else
			{
				// The agent is found by the attacker's owner. Its answer is clamped to at least
				// the dice used and at most one fewer than the attacker's armies: 4 armies left
				// after 3 dice and an answer of 1 give max(1,3) = 3, then min(3,3) = 3, leaving 1
				// behind.
				int temp = agents[countries[countryCodeAttacker].getOwner()].moveArmiesIn(countryCodeAttacker,countryCodeDefender); // Ask the AI how many armies to move in
				
				temp = Math.max(temp,attackDice); //  ensure that there are at least as many armies moving in as were involved in the attack
				temp = Math.min(temp,countries[countryCodeAttacker].getArmies()-1); // ensure that there are enough armies to move in with
				if(temp == 0 || countries[countryCodeAttacker].getArmies()-temp==0)
				{
					debug("ERROR: post-battle armies should never be 0");
					Thread.dumpStack();
				}
				countries[countryCodeDefender].setArmies(temp,this);
				countries[countryCodeAttacker].setArmies(countries[countryCodeAttacker].getArmies()-temp,this); //take armies from the attacker
			
				return 7;
			}
		}
		else
		{
			if(countries[countryCodeAttacker].getArmies()==1)
				return 13; // there are no more attackers left and the defence is still in place
		}
		
		return 0; // Neither side is finished
	}
	
	/**
	 * Resets the per-turn moveable counts through copyMoveableArmies on every country;
	 * fortifyArmies and userStartFortify read them afterwards.
	 */
	private void setUpMoveableArmies()
	{
		for(int i = 0; i < board.getNumberOfCountries(); i++)
		{
			countries[i].copyMoveableArmies(this);
		}
	}
	
	/**
	 * Validates an agent's fortify move, returning the code of the first failed check: -6 or -8
	 * bad index, -1 fewer than one army, -2 or -3 origin or destination not owned, -4 not
	 * adjacent, -5 no moveable armies, -10 not in turnPhase 3. Returns 0 if nothing can move and 1
	 * after a move.
	 */
	public int fortifyArmies(int numberOfArmies,int countryCodeOrigin,int countryCodeDestination)
	{
		if(0 > countryCodeOrigin || countryCodeOrigin >= board.getNumberOfCountries())
		{
			debug("oops. "+agents[currentPlayer]+" called fortifyArmies() with a bad origin country.");
			return -6;
		}
		
		if(0 > countryCodeDestination || countryCodeDestination >= board.getNumberOfCountries())
		{
			debug("oops. "+agents[currentPlayer]+" called fortifyArmies() with a bad destination country.");
			return -8;
		}
	
		if(numberOfArmies<1) 
		{
			debug("oops. "+agents[currentPlayer]+" called fortifyArmies() with a non-positive number of armies.");
			if(!PrefsCache.superfast)
				Thread.dumpStack();
			return -1;
		}
		
		if(countries[countryCodeOrigin].getOwner()!=currentPlayer) 
		{
			debug("oops. "+agents[currentPlayer]+" called fortifyArmies() with an origin country they don't own.");
			if(!PrefsCache.superfast)
				Thread.dumpStack();
			return -2;
		}
	
		if(countries[countryCodeDestination].getOwner()!=currentPlayer) 
		{
			debug("oops. "+agents[currentPlayer]+" called fortifyArmies() with an destination country they don't own.");
			if(!PrefsCache.superfast)
				Thread.dumpStack();
			return -3;
		}
	
		if(!countries[countryCodeOrigin].canGoto(countryCodeDestination)) 
		{
			debug("oops. "+agents[currentPlayer]+" called fortifyArmies() with a two countries that don't touch.");
			if(!PrefsCache.superfast)
				Thread.dumpStack();
			return -4;
		}
	
		if(countries[countryCodeOrigin].getMoveableArmies()==0) 
		{
			debug("oops. "+agents[currentPlayer]+" called fortifyArmies() with an origin country with 0 movable armies.");
			return -5;
		}
		
		if(turnPhase != 3)
		{
			debug("oops. "+agents[currentPlayer]+" called fortifyArmies() while outside of the fortifyPhase.");
			return -10;
		}
		
		// Moves the smallest of the request, the origin's moveable count and its armies minus one:
		// asking for 5 with 3 moveable and 3 armies moves 2.
		int numberToMove = Math.min(numberOfArmies,countries[countryCodeOrigin].getMoveableArmies());
		numberToMove = Math.min(numberToMove,countries[countryCodeOrigin].getArmies()-1); // Make sure one gets left behind
		
		if(numberToMove == 0)
			return 0;
		
		countries[countryCodeOrigin].setArmies(countries[countryCodeOrigin].getArmies() - numberToMove,this);
		// Only the origin's moveable count drops; arriving armies do not raise the destination's
		// count, so they cannot travel onward this turn.
		countries[countryCodeOrigin].setMoveableArmies(countries[countryCodeOrigin].getMoveableArmies() - numberToMove,this);
		countries[countryCodeDestination].setArmies(countries[countryCodeDestination].getArmies() + numberToMove,this);
		
		return 1;
	}
	
	
	/**
	 * Switches a local seat from attack to fortify and clears the selection; returns false outside
	 * the attack phase or for seats not under local GUI control.
	 */
	public boolean userCanStartFortifyPhase()
	{
		if( control.ops.guiControl[currentPlayer] && turnPhase == 2 )
		{
			// No country selected
			userSelectedCountry = -1;
			control.viewManager.selectCountry(-1);
			setAttackArrowsOnCountry(-1);
			
			turnPhase = 3;
			setUpMoveableArmies();
			
			return true;
		}
		return false;
	}
	
	/**
	 * Picks up a clicked country's moveable armies into the flux box and takes them off the map at
	 * once: 6 armies with 4 moveable leaves 2 on the country and 4 to place. Arrows then point to
	 * the friendly neighbours; a country with no moveable armies is ignored.
	 */
	private void userStartFortify(int c) 
	{
		if (countries[c].getMoveableArmies()>0) 
		{
			playArmySound();
			
			userSelectedCountry = c;
			control.viewManager.selectCountry(c);	

			userArmiesToPlace = Math.min(countries[c].getMoveableArmies(),countries[c].getArmies()-1);
			control.setFluxBox(userArmiesToPlace); // How many armies are to be moved
			
			countries[userSelectedCountry].setArmies(countries[c].getArmies() - userArmiesToPlace , this);
			control.setArrowOnCountry(c,countries[c].getFriendlyAdjoiningCodeList());
		}
	}
	
	/**
	 * Drops flux armies during fortify onto an owned country that neighbours the origin or is the
	 * origin itself and returns 1; -1, -3 and -4 mark a non-positive count, a foreign country and
	 * a non-neighbour.
	 */
	private int userFortifyTo(int c, int numberOfArmies) 
	{
		if (numberOfArmies<1) 
		{
			return -1;
		}
		
		// need to have the same owner
		if (countries[c].getOwner()!=currentPlayer) 
		{
			control.setHelperTextAfterName(Translator.getString("Onlyfortifytoowned"));
			return -3;
		}
		
		// need to be adjoining or centered
		else if (!countries[userSelectedCountry].canGoto(c) && userSelectedCountry!=c) 
		{
			control.setHelperTextAfterName( Translator.getString("Onlyfortifytoadjoining") );
			return -4;
		} 
		else 
		{
			playArmySound();
			
			// Clamped by the origin's moveable count, and dropping back on the origin does not
			// spend it: with 4 moveable, 2 on a neighbour leave 2 moveable and 2 in the flux box,
			// and 2 back on the origin end the move with moveable still 2.
			numberOfArmies = Math.min(numberOfArmies,countries[userSelectedCountry].getMoveableArmies());
			countries[c].setArmies(countries[c].getArmies() + numberOfArmies,this);
			userArmiesToPlace -= numberOfArmies;
			control.setFluxBox(userArmiesToPlace);
			
			if(userSelectedCountry!=c)
			{
				countries[userSelectedCountry].setMoveableArmies(countries[userSelectedCountry].getMoveableArmies()-numberOfArmies,this);
			}
			
			// An empty flux box ends the move so the next click can pick a new origin; a
			// single-army drop with armies left counts towards the big-army hint.
			if (userArmiesToPlace==0) 
			{
				userSelectedCountry = -1;
				control.viewManager.selectCountry(-1);
				control.setArrowOnCountry(-1,-1);
			}
			else
			{
				if(numberOfArmies == 1) 
				{
					incrementBigArmyTipCounter(c);
				}
			}
			
			return 1;
		}
	}
	
	/** for invocation from user
	 * Must be in normal play, or a forced turn end from the host
	 */
	public void endUserTurn()
	{
		// Ensure that this is a valid turn end
		if( (control.ops.guiControl[currentPlayer] && gamePhase>2) || (control.masterControl && control.forceTurnEnd) )
		{
			// Accepted for a local GUI seat in normal play or when the host forces a turn end;
			// otherwise the call only beeps. Unplaced flux armies are put down by
			// forcePlaceFluxArmies before the turn passes with no delay.
			takingOverTurn = false;
			
			if(control.getFluxArmies() > 0)
			{
				forcePlaceFluxArmies();
			}
			
			userSelectedCountry = -1;
			gotoNextPlayer(0);
		}
		else
		{
			SS.beep();
		}
	}

	public void gotoNextPlayer()
	{
		// Uses the shared delay as the pause after the move.
		gotoNextPlayer(delay);
	}
	
	private synchronized void gotoNextPlayer(int turnDelay)
	{
		// The ending seat's flag for this span moves into memory2, and memory1 starts cleared.
		playerActiveMemory2[currentPlayer] = playerActiveMemory1[currentPlayer]; 
		playerActiveMemory1[currentPlayer] = false;
		if( control.masterControl )
		{
			// On the host, a human seat that isPlayerActive rejects after this shift is reported
			// to netBoss as inactive.
			if( !isPlayerActive(control.ops.playerNames[currentPlayer]) && 
			    "Human".equals(control.ops.playerTypes[currentPlayer]) )
			{
				if( control.netBoss != null )
					control.netBoss.playerIsInactive(currentPlayer);		
			}
		}
		
		if(gamePhase < 3) // There are a few rounds of armies before the turns
		{
			// During setup the turn goes to the next index without skipping any seat.
			gotoPlayer((currentPlayer+1) % agents.length );
		}
		else
		{
			if(gamePhase==3) // During normal play
			{
				// Give a card to the player who captured a country for them
				if(control.masterControl && tookOverACountry && control.ops.useCards)
				{
					tookOverACountry = false;
					
					givePlayerCardTellEveryone(currentPlayer, nextCardFromDeck());
				}
			}
		
			// Skips seats owning no countries; wrapping to index 0 in normal play starts a new
			// round even when seat 0 is skipped. With four seats, seat 3 ending and seat 0 out,
			// the round increments and seat 1 plays. At least one seat must own a country or this
			// loop does not end.
			int nextAlivePlayer = currentPlayer;
			do
			{
				nextAlivePlayer++;
				nextAlivePlayer %= agents.length;
				
				if(control.masterControl && nextAlivePlayer == 0 && gamePhase==3) // Is player starting a new round?
				{
					incrementGameRound();
				}
			}
			while(0 == control.stats.getOwned(nextAlivePlayer));

			
			// In the speed-up each change of player shortens the delay to the ceiling of 60%: 400,
			// 240, 144, 87 and so on down to 1.
			if (noHumanSpeedupActive)
				delay = (int)Math.ceil(delay*0.6);
			gotoPlayer(nextAlivePlayer);
		}


		// Only the world thread pauses; GUI and network threads that call this return at once.
		if(Thread.currentThread()==worldThread && !PrefsCache.superfast)
		{	
			// Give ourselves a rest after finishing with the move.
			Thread.yield();
			try
			{
				Thread.sleep(turnDelay);
			}
			catch(Throwable e)
			{
				debug("sleep waken");
			}
		}	
	}
	
	/**
	 * Accepts a remote end of turn only from the current seat's name or from whoever took that
	 * seat over; anything else is logged and ignored.
	 */
	public void validateRemotePlayerTurnEnd(String remotePlayerName)
	{
		if( control.ops.playerNames[currentPlayer].equals( remotePlayerName ) )
		{
			gotoNextPlayer(0);
		}
		else if( control.takenOverPlayerNames != null && remotePlayerName.equals( control.takenOverPlayerNames[currentPlayer] ) )
		{
			gotoNextPlayer(0);
		}
		else
		{	
			debug("BLOCKED validateRemotePlayerTurnEnd(" + remotePlayerName + ")");
		}
	}
	
	public void gotoPlayer(int player)
	{
		// A local seat should not hand over with armies still in the flux box; this is only
		// logged.
		if(currentPlayer != -1 && control.ops.guiControl[currentPlayer] && control.getFluxArmies() > 0)
		{
			debug("should have error corrected the player to not have any flux armies");
			Thread.dumpStack();
		}
		
		// Each new turn starts in turnPhase 0 with no selection.
		turnPhase = 0;
		currentPlayer = player;
		if(!killed)
		{
			userSelectedCountry = -1;
			control.viewManager.selectCountry(-1);

			control.viewManager.gotoPlayer(player);
		}
		// The host's world thread is woken; on a client, a seat controlled here runs its phase
		// handler straight away on the calling thread.
		if(control.masterControl)
		{
			resumeWorldThread();
		}
		else // is a client
		{
			if(control.ops.guiControl[player])
			{
				if(gamePhase == 1)
				{
					// Is choosing his or her initial country.
					debug("choosing a client country");
					chooseInitialCountry();
				}
				else if(gamePhase == 2)
				{
					// Is placing his or her initial armies.
					debug("placing a client's initial armies");
					placeInitialArmiesPoll();
				}
				else if(gamePhase == 3)
				{
					startUserTurn();
				}
				else
				{
					debug("got a takeRemotePlayerAction for a client in no proper phase");
				}
			}
		}
	}

	/**
	 * Advances the round, recomputes continent bonuses from the originals when a sequence is set,
	 * marks incomes dirty so they use the new bonuses, and on the host tells remote worlds with
	 * "nr:".
	 */
	public void incrementGameRound()
	{
		gameRound++;
		if(control.ops.continentSequence != null)
			contBonus = control.ops.continentSequence.increment(contBonusOriginal);
		control.stats.dirtyIncomes();
		
		if( control.masterControl )
		{		
			try
			{
				NetBoss boss = control.netBoss;
				if( boss != null )
					boss.sendToAll("nr: ");
			}
			catch (Throwable t)
			{
				debug("LuxWorld checkpoint 665342211: " + t);
			}
		}
	}

	public Board getBoard()
	{
		return board;
	}
	
	/**
	 * True only when every country is owned and each owner is either the first non-"Empty" owner
	 * or a seat whose agent is named "Empty", so "Empty" seats do not keep the game going. A
	 * killed world reports false.
	 */
	private boolean gameIsOver()
	{
		if(killed)
			return false;
		if(control.masterControl)
		{
		}
	
		
		// does the first country have an owner
		int firstCountryOwner = getFirstNonEmptyPlayer();
		if(firstCountryOwner == -1)
			return false;		
		
		// does any player own a different country
		for (int i=1;i<board.getNumberOfCountries();i++)
		{
			if (countries[i].getOwner()==-1 || ( countries[i].getOwner()!=firstCountryOwner && !"Empty".equals(agents[countries[i].getOwner()].name()) ))
			{
				return false;
			}
		}
		return true;
	}
	
	public int getFirstNonEmptyPlayer()
	{
		// Walks countries from 0 until it meets an unowned country (giving -1) or one whose
		// owner's agent is not named "Empty", and returns that owner.
		int firstCountryOwner = countries[0].getOwner();
		if(firstCountryOwner == -1)
			return firstCountryOwner;	
		int i = 1;
		while(firstCountryOwner != -1 && "Empty".equals(agents[firstCountryOwner].name()))
		{
			firstCountryOwner = countries[i].getOwner();
			i++;
		}
		return firstCountryOwner;
	}
	
	/**
	 * Team variant: robots alone win; humans and robots both alive means not over; otherwise every
	 * remaining owner must share the team of the first non-empty owner, read from netBoss
	 * connections. Any exception gives false.
	 */
	private boolean gameIsOverTEAMS()
	{
		if(killed)
			return false;
		
		boolean robotsAreAlive = false;
		boolean humansAreAlive = false;
		for(int owner=0; owner<control.ops.playerNames.length; owner++)
		{
			if(control.stats.getOwned(owner)>0)
			{
				if("Human".equals(control.ops.playerTypes[owner]))
					humansAreAlive = true;
				else
					robotsAreAlive = true;
			}
		}
		if(robotsAreAlive && !humansAreAlive)
		{
			SS.debug("robots win the team game");
			return true;
		}
		if(robotsAreAlive && humansAreAlive)
			return false;
		
		try
		{
			// does the first country have an owner
			int firstCountryOwner = getFirstNonEmptyPlayer();
			String firstCountryTeam = control.netBoss.connectionFromNameIgnoreCase(control.ops.playerNames[firstCountryOwner]).getTeam();
			
			if(firstCountryOwner == -1)
				return false;		
			
			// does any player on a different team own a country
			for (int i=1 ; i<board.getNumberOfCountries(); i++)
			{
				if (countries[i].getOwner() != firstCountryOwner)
				{
					int owner = countries[i].getOwner();
					String team = control.netBoss.connectionFromNameIgnoreCase(control.ops.playerNames[owner]).getTeam();
					
					if( ! team.equals(firstCountryTeam) )
					{
						return false;
					}
				}
			}
			SS.debug("team game has been won by " + firstCountryTeam);
			return true;
		}
		catch (Exception e)
		{
			SS.debug("gameIsOverTEAMS() threw: " + e);
			return false;
		}
	}
	
	/** Get some information about the click from View and propagate it to the correct subclass method
	* Processes a click during countrySelecting phase
	* Processes a click during placeArmies phase
	* Processes a click during attack phase
	*/
	public void countryClicked(int c, boolean shiftPressed, boolean flipTillDeath, int numberSelected)
	{
		// Handles a map click only for a seat under local GUI control whose type is "Human", and
		// on the host only while the world thread waits in stasis. Dispatches on gamePhase, then
		// on turnPhase during normal play; numberSelected below 1 is treated as 1.
		if(control.ops.guiControl[currentPlayer] && "Human".equals(control.ops.playerTypes[currentPlayer]))
		{
			// Only handle clicks while the world thread is waiting in stasis.
			if(control.masterControl && !stasisMode)
			{
				debug("block a non-stasis click");
				return;
			}
			
			numberSelected = Math.max(numberSelected, 1);
		
			if(gamePhase==1)
			{
				// Choosing the initial territories
				chooseUserCountry(c);
			}
			else if (gamePhase==2)
			{
				// Place your initial armies	
				placeInitialUserArmies(c , shiftPressed , numberSelected);
			}
			else if(gamePhase==3)
			{
				if (turnPhase==0) 
				{
					// A click in the card phase ends it and is handled again as a placing click.
					turnPhase=1;
					countryClicked(c,shiftPressed, flipTillDeath, numberSelected);
				} 
				else if(turnPhase==1) //armies
				{
					// must have the current player owning the country
					if (countries[c].getOwner()==currentPlayer) 
					{
						playArmySound();
						
						if (shiftPressed) 
						{
							countries[c].setArmies(countries[c].getArmies() + userArmiesToPlace,this);
							userArmiesToPlace=0;
						} 
						else 
						{
							countries[c].setArmies(countries[c].getArmies() + numberSelected,this);
							userArmiesToPlace -= numberSelected;
						}
						
						// Placing more than the remaining armies would push the count below zero;
						// this is logged and the count set to 0.
						if(userArmiesToPlace<0)
						{
							debug("Lux -> ERROR userArmiesToPlace should never be negative. Will compensate by setting it to 0. numberSelected=" + numberSelected + ", shiftPressed="+shiftPressed+", flipTillDeath="+flipTillDeath);
							Thread.dumpStack();
							userArmiesToPlace = 0;
						}
						
						control.setFluxBox(userArmiesToPlace);
								
						// Placing the last army selects the clicked country and opens the attack
						// phase from it.
						if (userArmiesToPlace==0) 
						{
							// no more armies to place
							turnPhase=2;
							userSelectedCountry = c;
							control.viewManager.selectCountry(c);
							control.userAttackPhase();
							setAttackArrowsOnCountry(userSelectedCountry);
						} else {
							if (numberSelected==1) {
								incrementBigArmyTipCounter(c);
							}
						}
					} else {
						control.setHelperTextAfterName(Translator.getString("Youmustplaceoncountryyouown"));
					}
				} // turnphase1
				else if(turnPhase==2) //attack
				{	
					// The click attacks from the selected country when it targets a foreign or
					// one-army country or the selection is no longer ours; clicking an owned
					// country with two or more armies makes it the new source instead. An adjacent
					// enemy is attacked, an owned one-army country is ignored.
					if( (userSelectedCountry!=-1 && countries[userSelectedCountry].getOwner()!=currentPlayer) || countries[c].getOwner()!=currentPlayer || countries[c].getArmies()<=1 ) 
					{
						if(userSelectedCountry!=-1)
						{
							userAttackWasShifted = shiftPressed; 
							userFlipTillDeath = flipTillDeath;	
							// Attacks go only along an adjacency; a foreign non-neighbour shows a
							// hint instead.
							if (countries[userSelectedCountry].canGoto(c) && countries[c].getOwner()!=currentPlayer) 
							{
								userAttack(userSelectedCountry,c);
							}
							else if(countries[c].getOwner()!=currentPlayer) 
							{
								control.setHelperTextAfterName(Translator.getString("Onlyattackadjoining"));
							}
						}
					}
					else
					{
						// Select a new country to attack from
						userSelectedCountry = c;
						control.viewManager.selectCountry(c);
						setAttackArrowsOnCountry(userSelectedCountry);
					}
				} //turnPhase2
				else if(turnPhase==22) //attackMoveIn
				{
					// Move-in armies go only to the two countries of the last attack.
					if (c!=userAttackedFrom && c !=userAttackedTo) {
						control.setHelperTextAfterName(Translator.getString("Youmustplaceoncountryyouown"));
						return; 
					}
					
					playArmySound();
					if (shiftPressed) 
					{
						countries[c].setArmies(countries[c].getArmies() + userArmiesToPlace,this);
						userArmiesToPlace=0;
					}
					else
					{
						countries[c].setArmies(countries[c].getArmies() + numberSelected,this);
						userArmiesToPlace -= numberSelected;
					}
					
					control.setFluxBox(userArmiesToPlace);
					
					// Once the move-in armies are placed, the attack phase resumes from the
					// clicked country.
					if(userArmiesToPlace == 0)
					{
						turnPhase = 2;
						userSelectedCountry = c;
						control.viewManager.selectCountry(c);			
							
						control.doneMovingIn();
							
						setAttackArrowsOnCountry ( userSelectedCountry );
					}
					else
					{
						if(numberSelected == 1)
						{
							incrementBigArmyTipCounter(c);
						}
					}
				}

				else if(turnPhase==3) //fortify
				{
					// With no origin chosen, an owned country with more than one army starts a
					// fortify move; with one chosen, clicks drop armies, all of them with shift.
					if (userSelectedCountry==-1 && countries[c].getArmies()>1 && countries[c].getOwner()==currentPlayer) 
					{
						userStartFortify(c);
					} 
					else if (userSelectedCountry!=-1) 
					{
						if (shiftPressed)
						{
							// This fortifies ALL movable armies
							userFortifyTo(c,userArmiesToPlace);
						}
						else
						{
							userFortifyTo(c,numberSelected);
						}
					}
				} //turnPhase3
				else
				{
					debug("OOPS. recieved a country click, but the players turnPhase is out of wack ("+turnPhase+")");
				}
			} // else gamePhase3
		} // if is human, and a gui player
	}

	/**
	 * Ends the game if gameIsOver holds and returns false otherwise. Sets gamePhase 4, shows the
	 * winner's text on the screen that controls the winner or on the host for a computer winner,
	 * sends rankings from the host, clears the selection and writes the end-game record on its own
	 * thread.
	 */
	public boolean gameOver()
	{
		if( ! gameIsOver() )
			return false;
			
		gamePhase = 4;
			
		int winner = getWinningPlayer(); 
				
		if(control.ops.guiControl[winner] || (control.masterControl && !"Human".equals(control.ops.playerTypes[winner])))
		{
			String youWonText = null;
			try
			{
				youWonText = agents[winner].youWon();
			}
			catch(Throwable e)
			{
				debug("Wowser, "+agents[winner].name()+" is stooopid. He threw an exception in youWon().");
			}
			// A null or failed youWon() gets a fixed fallback text.
			if(youWonText==null)
			{
				youWonText="bee!";
			}
			
			StringBuffer winBuffer = new StringBuffer();
			winBuffer.append(control.ops.playerNames[winner]);
			// Winners not under local GUI control are shown with their agent name in brackets.
			if(!control.ops.guiControl[winner])
			{
				winBuffer.append(" (");
				winBuffer.append(agents[winner].name());
				winBuffer.append(")");
			}
			// The case of "wins" follows the case of the name's first letter.
			if(Character.isLowerCase(control.ops.playerNames[winner].charAt(0)))
			{
				winBuffer.append(" wins!\n\n\"");
			}
			else
			{
				winBuffer.append(" Wins!\n\n\"");
			}
			winBuffer.append(youWonText);
			winBuffer.append("\"");
		
			control.viewManager.gameOver(winBuffer.toString());
		}
		
		if(control.masterControl)
		{
			NetBoss boss = control.netBoss;
			if(boss != null)
			{
				System.out.println("Sending ranking data to the server. The results:");
				for(int i=0 ; i<agents.length ; i++)
				{
					System.out.println(" -> " + control.ops.playerNames[i] + " lasted " + finalRounds[i] + " rounds. Placed " + finalPosition[i]);
				}
				boss.addRankings(finalPosition,finalRounds);
			}
			
			Thread.yield();
		} // end if masterControl

		// Do proper end of game things.
		control.viewManager.selectCountry(-1);
		userSelectedCountry = -1;
		setAttackArrowsOnCountry(-1);
		
		control.gameOver();
		
		Thread.yield();
		
		// throw everything into a record book
		DelayedRecordBookEntryEndGame entry = new DelayedRecordBookEntryEndGame(control.ops.playerNames,control.ops.playerTypes,winner);
		new Thread(entry,"DelayRBEG").start();
		
		return true;
	}
	
	public static void setDelay(int foo)
	{
		// Static, so it changes the pause for every world in the process.
		delay = foo;
	}
	
	/**
	 * Do not use name equality, unless all player names need to be compared,
	 * this checks if the player was taken over and returns a comparison with
	 * that player's name too.
	 * 
	 * @param playerID
	 * @param name
	 * @return
	 */
	private boolean playerIsControlledByName(int playerID, String name)
	{
		// Matches a seat by its own name or by the name of whoever took it over.
		return ( control.ops.playerNames[playerID].equals( name ) ||
		           ( control.takenOverPlayerNames != null && 
		             name.equals(control.takenOverPlayerNames[playerID]) ) );
	}
	
	/**
	 * Applies an owner change from a remote world if the indices are in range (owner -1 allowed)
	 * and acceptNetworkCommandFrom allows the sender. Flashes completed continents in normal play,
	 * records the old owner's elimination when it has no countries left, and marks a capture in
	 * normal play so a card is dealt at turn end.
	 */
	public synchronized boolean setCountryOwnerFromNetwork(int countryCode, int ownerCode, String remotePlayerName)
	{
		if(countryCode < 0 || countryCode >= countries.length || ownerCode < -1 || ownerCode >= control.ops.playerNames.length)
		{
			debug("blocked setCountryOwnerFromNetwork(" + countryCode + "," + ownerCode + "," + remotePlayerName + ") with an index out of range");
			return false;
		}
		
		if(acceptNetworkCommandFrom(remotePlayerName))
		{
			int oldOwner = countries[countryCode].getOwner();
			countries[countryCode].setOwner(ownerCode,this);
			
			if(PrefsCache.flashContinentTakeover && gamePhase>2)
			{
				if(contBonus[countries[countryCode].getContinent()] != 0 && 
					BoardHelper.playerOwnsContinent(ownerCode,countries[countryCode].getContinent(),countries))
				{
					control.flashContinent(countries[countryCode].getContinent());
				}
			}
			
			if(oldOwner != -1 && 0 == control.stats.getOwned(oldOwner))
				playerWasEliminated(oldOwner,ownerCode);
				
			if(oldOwner != -1 && gamePhase == 3)
				tookOverACountry = true;
				
			return true;
		}
		else
		{
			debug("blocked setCountryOwnerFromNetwork(" + countryCode + "," + ownerCode + "," + remotePlayerName + ")");
			return false;
		}
	}
	
	/**
	 * Applies a remote army count after the same range and sender checks; the count itself is not
	 * checked.
	 */
	public synchronized boolean setCountryArmiesFromNetwork(int countryCode, int armies, String remotePlayerName)
	{
		if(countryCode < 0 || countryCode >= countries.length)
		{
			debug("blocked setCountryArmiesFromNetwork(" + countryCode + "," + armies + "," + remotePlayerName + ") with an index out of range");
			return false;
		}
		
		if(acceptNetworkCommandFrom(remotePlayerName))
		{
			countries[countryCode].setArmies(armies,this);
			
			return true;
		}
		else
		{
			debug("blocked setCountryArmiesFromNetwork(" + countryCode + "," + armies + "," + remotePlayerName + ")");
			return false;
		}
	}
	
	/**
	 * Clients accept every command. The host accepts commands from the current seat's controller;
	 * with the turn timer on it also accepts the nearest earlier human seat still owning a
	 * country, whose last actions may arrive after the turn moved on. With four seats and seat 2
	 * to play, seat 1 is checked first, then 0, 3 and 2.
	 */
	public boolean acceptNetworkCommandFrom(String remotePlayerName)
	{	
		if(control.masterControl)
		{	
			if(!playerIsControlledByName(currentPlayer,remotePlayerName))
			{
				boolean legalEvent = false;
		
				if(control.ops.useTurnTimer)
				{
					int previousHuman = -1;
					int currentPlayerMemory = currentPlayer; // Since gameplay is occuring in another thread, cache for small time
					for(int i=0 ; (previousHuman == -1) && i<control.ops.playerNames.length ; i++)
					{
						// Adding the seat count keeps the value non-negative before the modulo: (2
						// - 1 + 4) % 4 = 1.
						int playerCheck = (currentPlayerMemory - (i+1) + control.ops.playerNames.length) % control.ops.playerNames.length;
						if( "Human".equals( control.ops.playerTypes[playerCheck] ) )
						{
							if( 0 != control.stats.getOwned(playerCheck) )
								previousHuman = playerCheck;
						}
					}
					if(previousHuman == -1)
					{
						System.out.println("no previous human found");
					}
					else
					{
						if( playerIsControlledByName(previousHuman,remotePlayerName) )
						{
							legalEvent = true;
						}
						else
						{
							System.out.println( control.ops.playerNames[previousHuman] + 
							(control.takenOverPlayerNames!=null ? " (taken over by "+control.takenOverPlayerNames[previousHuman]+")" : "") + 
							" not controlled by " + remotePlayerName );
						}
					}
				} // end if using turn timer
				return legalEvent;
			}
		}
		return true;
	}
	
	/**
	* Calls the chooseCountry, placeInitialArmies loops, then runs the turns.
	*
	*/
	public void run()
	{
		// On the host, runs the setup phases unless a scenario or saved game supplied the board,
		// then normal play. A saved game restores hands, the round and the card and continent
		// sequences before resuming at the saved current player. Exceptions in a killed world come
		// from closed connections and are only logged.
		System.out.println("LuxWorld: run()");
		

		control.viewManager.reset();
		
		if(!PrefsCache.superfast)
		{
			for(int i=0 ; i<agents.length ; i++)
			{
				StringBuffer buf = new StringBuffer(String.valueOf(i));
				
				buf.append(" = ");
				buf.append(control.ops.playerTypes[i]);
				buf.append(" named ");
				buf.append(control.ops.playerNames[i]);
				
				// Pads the line to 30 characters before the player's address so the roster lines
				// up.
				if(control.ops.allowNetworkPlayers && control.masterControl)
				{
					while(buf.length()<30)
						buf.append(" ");
					buf.append(" - IP: "+control.netBoss.IPFromName(control.ops.playerNames[i]));
				}
				
				System.out.println(buf.toString());
			}
		}

		if(!control.masterControl)
		{
			// only a master client needs to run the game thread.
			System.out.println("LuxWorld: Ending the client game thread");
			return;
		}

		try
		{
			worldThread = Thread.currentThread();
			// superfast runs the world thread at top priority, otherwise at the lowest.
			if(PrefsCache.superfast)
				worldThread.setPriority(Thread.MAX_PRIORITY);
			else
				worldThread.setPriority(Thread.MIN_PRIORITY);
		
			if(control.netBoss != null)
				control.alertGameStarted();
			
			if(!control.ops.useScenario && !control.ops.savedGame)
			{
				runInitialSelectionPhases();
			}
			
			if(killed)
				return;
			
			setGamePhase(3);
			
			if(killed)
				return;
		
			if(control.ops.savedGame )
			{
				String temp;
				Card card;
				String cardString;
				// Set up agent cards
				for(int i=0 ; (temp=XMLTool.extract("playerCards", control.ops.boardFile.contents, i)) != null ; i++)
				{
					for(int c=0; (cardString=XMLTool.extract("cardString",temp,c)) != null ; c++)
					{
						card = new Card(cardString);
						cardDeck.remove(card);
						
						givePlayerCardTellEveryone(i, card);
					}
				}
			
				restoringSavedGame = true;
				try
				{
					gameRound = XMLTool.extractInt("gameRound",control.ops.boardFile.contents);
					SS.debug("Restoring a game into round " + gameRound);
					
					control.ops.cardSequence = new CardSequence(XMLTool.extract("CardsObject", control.ops.boardFile.contents));
					
					control.ops.continentSequence = new ContinentSequence(XMLTool.extract("ContinentObject", control.ops.boardFile.contents));
					// Bonuses are recomputed from the originals for the restored sequence.
					contBonus = control.ops.continentSequence.refreshValues(contBonusOriginal);
				}
				catch(Exception e)
				{
					SS.debug("There was an error while loading in some saved game data: " + e);
				}
				
				control.viewManager.reset();
				
				takeTurnsLoop(XMLTool.extractInt("currentPlayer", control.ops.boardFile.contents));
			}
			else
			{
				gameRound=1;
				takeTurnsLoop(0);
			}
		}
		catch(Throwable t)
		{
			if(killed)
			{ 
				// A thread that is blocking on some leftover network connection -- will get an exception when that connection is killed.
				debug("Lux -> an exception was caught in a killed game thread. No need to worry about this.");
			}
			else
			{
				debug("Lux -> an exception was caught in game thread "+this+" when the world has not been killed yet.");
				t.printStackTrace();
			}
		}
		    
		worldThread = null;
	}
	
	/**
	 * Country selection is either a random deal or a picking rotation that ends once no country is
	 * unowned. control.ops.initialArmies then chooses placement: 0 random, 1 polled chunk by chunk
	 * per seat, 2 even sweeps.
	 */
	private void runInitialSelectionPhases()
	{
		// Assigning countries
		setGamePhase(1);
		
		if(killed)
			return;
			
		if(control.ops.initialCountries)
		{
			chooseCountriesRandomly();
		}
		else
		{
			firstSelection = true;
			gotoPlayer(0);
			boolean stillPicking = true;
			for(int i=0 ; !killed && stillPicking ; i++)
			{
				chooseInitialCountry();
				// firstSelection clears once the loop index passes the seat count: with 4 seats,
				// after the sixth pick.
				if(i > control.ops.playerNames.length)
					firstSelection = false;
				
				stillPicking = BoardHelper.playerIsStillInTheGame(-1,countries);
				if(stillPicking)
					gotoNextPlayer();
			}
		}
		if( gamePhase==1 )
			setGamePhase(2);
		else
			debug("gamePhase is " + gamePhase + " when all countries are owned");
		
		if(killed)
			return;
		
		// Initial army placing
		if( control.ops.initialArmies == 0 )
		{
			placeInitialArmiesRandomly();
		}
		else if(control.ops.initialArmies == 1)
		{
			firstSelection = true;
			// After picking, the last picker is current, so the next seat starts the placement
			// rotation; after a random deal it starts at seat 0.
			if( !control.ops.initialCountries )
			{
				debug("Initial countries and armies are both selected");
				gotoNextPlayer();
			}
			else
			{
				debug("Initial countries were random, but armies are selected");
				gotoPlayer(0);
			}
			for(int i=0 ; !killed && !initialArmiesGone() ; i++)
			{
				placeInitialArmiesPoll();
				if(i > control.ops.playerNames.length)
					firstSelection = false;
			}
		}
		else if( control.ops.initialArmies == 2 )
		{
			placeInitialArmiesEvenly();
		}
	}

	/**
	* This method is the control after the initial choosing and placing phases
	*/
	public void takeTurnsLoop(int firstPlayer)
	{
		// Runs turns until killed or the game is over. A networked host with only computer seats
		// aborts when "abortbotgames" is on, putting gamePhase back to -1. Local human turns are
		// passed on by endUserTurn, computer turns here, and remote turns park in stasis until
		// woken.
		if(control.masterControl && control.ops.allowNetworkPlayers)
		{
			boolean allBots = true;
			
			for(int i=0 ; i<control.ops.playerTypes.length ; i++)
			{
				if("Human".equals(control.ops.playerTypes[i]))
					allBots = false;
			}
			
			if( allBots && Prefs.getBoolean("abortbotgames",false) )
			{
				SS.debug("Host server is running a game with only bots. Abort the game (gamePhase=" + gamePhase);
				gamePhase = -1;
				return;
			}
		}
		
		SS.debug("Starting takeTurnsLoop: " + firstPlayer);
		gotoPlayer( firstPlayer );
		
		while( !killed )
		{
			if( gameIsOver() )
				return;
			
			if(control.ops.guiControl[currentPlayer] && "Human".equals(control.ops.playerTypes[currentPlayer]))
			{
				// User's turn
				startUserTurn();
			}
			else if( !"Human".equals(control.ops.playerTypes[currentPlayer]) && control.masterControl )
			{
				// Computed player's turn 
				takeCurrentComputerPlayersTurn();
				
				gotoNextPlayer();
			}
			else
			{	
				// Some network player. Wait for their end of turn message
				int networkPlayer = currentPlayer;
				stasis();
				// If this world gained control of the seat while waiting, it passes the turn
				// itself.
				if(control.ops.guiControl[networkPlayer])
				{
					debug("End turn of a player that was controlled by someone else when this turn started but is now ours.");
					gotoNextPlayer();
				}
			}
			
			// Cleared each round of the loop so a takeover only affects the turn it happened in.
			takingOverTurn = false;
		} // while game is active
	}
	
	/** 
	* Gives up life and silently kills the game thread.
	*/
	public void kill()
	{
		// Releases any stasis wait, gives the world thread up to 3 seconds to finish, then drops
		// the controller and the board.
		killed = true;
		stasisMode = false;
		if(worldThread != null)
		{
			try
			{
				worldThread.join(3000);
			}
			catch(Exception e)
			{
				debug("during world kill: "+e);
			}
		}
		control = null;
	
		board.kill(this);
		board = null;
	}
	
	private void debug(Object text)
	{
		// Silent in superfast mode; output is prefixed with this world's toString.
		if(PrefsCache.superfast)
			return;
		System.out.println(this+": "+text);
		System.out.flush();
	}
	
	public String toString()
	{
		try
		{
			// Lists the seats under local GUI control and the phase state; when control is
			// missing, as after kill, the exception path gives the short form.
			StringBuffer bf = new StringBuffer( "<" + super.toString() + ": mc=" + control.masterControl + ", controls=" );
			for(int i=0 ; i<control.ops.guiControl.length ; i++)
			{
				if(control.ops.guiControl[i])
					bf.append(control.ops.playerNames[i] + ",");
			}
			bf.append( " currentPlayer=" + currentPlayer + ", gamePhase=" + gamePhase + ", turnPhase=" + turnPhase + ">");
			return bf.toString();
		}
		catch(Exception e)
		{
			return "<LuxWorld infant (" + super.toString() + ")>";
		}
	}
	
	public void clearForReuse()
	{
		// Resets owners to -1, armies to 1, hands, the flux count, the speed-up, delay, random
		// source, phases and the card sequence so the same world can host another game.
		debug("clearForReuse");
		for(int i=0 ; i<countries.length ; i++)
		{
			countries[i].setOwner(-1, this);
			countries[i].setArmies(1, this);
		}
		
		for(int i=0 ; i<agents.length ; i++)
			agentsCards[i] = new Vector();
		
		
		userArmiesToPlace = 0;
		userSelectedCountry = -1;

		noHumanSpeedupActive = false;
		delay = (int) Prefs.getFloat("agentDelay",400);
		rand = new Random();

		currentPlayer = 0;
		turnPhase = -1;
		gamePhase = -1;
		
		control.ops.cardSequence.reset();
		debug(control.ops);
	}
	
	
	public void giveUpCurrentPlayer()
	{
		// Empties the flux count only.
		userArmiesToPlace = 0;
	}
	
	private void setGamePhase(int phase)
	{
		// Phases 1 and 2 turn firstSelection on; the host broadcasts the phase and updates the
		// tracker.
		gamePhase = phase;
		
		if(gamePhase == 1 || gamePhase == 2)
			firstSelection = true;
		
		if(control.netBoss != null)
		{
			if(control.masterControl)
			{
				control.netBoss.sendToAll("setGamePhase: " + phase);
				control.netBoss.updateTracker();
			}
			else
				debug("non-mc got a setGamePhase() call");
		}
	}
	
	/**
	 * wake up handler cause it needs to use the new data
	 */
	public void resumeWorldThread()
	{
		// Clearing stasisMode ends the host's polling loop within 500 ms; a client instead sends
		// "wakeMaster:" to the host.
		stasisMode = false;
		if(!control.masterControl)
		{
			debug("Client is going to tell master to wake up");
			control.netBoss.sendToAll("wakeMaster:");
		}
	}
	
	public boolean isKilled()
	{
		return killed;
	}
	
	/**
	 * Sound effects are loaded once per class and shared by all worlds.
	 */
	private static SoundEffect armySound = new SoundEffect("placeArmy.wav");
	private static SoundEffect playerEliminatedSound = new SoundEffect("playerEliminated.wav");
	private void playArmySound()
	{
		if(PrefsCache.armySound)
			armySound.play(true);
	}

	/**
	 * Marks the sender's seat as active, unless ignores are pending for it, in which case one is
	 * used up: after two ignoreNextActiveCommandFrom(2) calls, the next two commands from seat 2
	 * do not count.
	 */
	public void commandFromPlayer(String remotePlayerName)
	{
		for(int i=0; i<control.ops.playerNames.length; i++)
		{
			if( playerIsControlledByName(i, remotePlayerName) )
			{
				if(ignoreNextActiveCommandFromPlayerIndex == i)
				{
					ignoreNextCount--;
					if(ignoreNextCount <= 0)
						ignoreNextActiveCommandFromPlayerIndex = -1;
				}
				else if(playerActiveMemory1 != null)
				{
					playerActiveMemory1[i] = true;					
				}
				break;
			}
		}
	}
	
	/**
	 * False once the game is over; otherwise true when the sender's seat still owns a country.
	 */
	public boolean isPlayerPlaying(String playerName)
	{
		if( gamePhase > 3 )
			return false;
		
		for( int i=0; i<control.ops.playerNames.length; i++ )
			if( playerIsControlledByName( i, playerName ) )
				return control.stats.getOwned( i ) > 0 ;
		
		return false;
	}
	
	
	/** How many seats are held by an active player (see isPlayerActive). */
	public int countActivePlayers()
	{
		int count = 0;
		for(int i=0; i<control.ops.playerNames.length; i++)
			if(isPlayerActive(control.ops.playerNames[i]))
				count++;
		return count;
	}
	
	/**
	 * During setup with a negative turn timer nobody is active. Non-human seats and host-local GUI
	 * seats count as active; other humans must own a country and have one of the two activity
	 * flags set. Unknown names give false.
	 */
	public boolean isPlayerActive(String playerName)
	{
		if( gamePhase < 3 && control.getTurnSecondsLeft()<0 )
			return false;
	
		for(int i=0; i<control.ops.playerNames.length; i++)
		{
			if(  playerIsControlledByName(i,playerName)  )
			{
				// Not human, assume they are active
				if(!"Human".equals(control.ops.playerTypes[i]))
					return true;

				// Players controlled locally by the host are always active
				if(control.masterControl && control.ops.guiControl[i])
					return true;
				
				return   control.stats.getOwned(i)>0 && 
									( playerActiveMemory1[i] || 
									  playerActiveMemory2[i] );
			}
		}
		
		System.out.println("LuxWorld: isPlayerActive(" + playerName + ") didn't find that player.");
		return false;
	}
	
	/**
	 * Seat whose next commands commandFromPlayer skips, -1 for none; ignoreNextCount holds how
	 * many remain.
	 */
	private int ignoreNextActiveCommandFromPlayerIndex = -1;
		private int ignoreNextCount = 0;
	/**
	 * Repeated calls for the same seat add up; a call for another seat replaces the pending one
	 * and restarts the count at 1.
	 */
	public void ignoreNextActiveCommandFrom(int playerIndex)
	{
		if(ignoreNextActiveCommandFromPlayerIndex == playerIndex)
			ignoreNextCount++;
		else
		{
			ignoreNextActiveCommandFromPlayerIndex = playerIndex;
			ignoreNextCount = 1;
		}
	}
	
	/**
	 * Hovering over a country of a locally controlled seat shows arrows to its hostile neighbours;
	 * unowned countries show nothing.
	 */
	public void mouseOverCountry(int countryCode)
	{
		int owner = countries[countryCode].getOwner();
		if(owner == -1)
			return;
		if(control.ops.guiControl[owner])
		{
			control.setArrowOnCountry(countryCode,countries[countryCode].getHostileAdjoiningCodeList());
		}
	}
	
	/**
	 * Empty for countries in zero-bonus continents. For a continent of four countries with bonus 5
	 * the text reads "1/4", the translated "of", the continent name and the bonus; a one-country
	 * continent shows just the bonus.
	 */
	public String getToolTipForCountry(int countryCode)
	{
		if(oftooltip==null)
		{
			oftooltip = Translator.getString("oftooltip");
		}
		// Show what an army is worth in reinforcements - and why
		int bonus = board.getContinentBonus(countries[countryCode].getContinent());
		if(bonus == 0)
			return "";
		if(getSizeOfContinent(countryCode) ==1)
			return "\n"+LuxView.bonusString+": "+ bonus;
		else
			return "\n1/" + getSizeOfContinent(countryCode) + " " + oftooltip + " " + 
			        board.getContinentName(countries[countryCode].getContinent()) + 
			        " "+ LuxView.bonusString+": " + bonus;
	}
	/**
	 * Translation cached on the first tooltip and shared by all worlds.
	 */
	private static String oftooltip; // cached translation
	
	public int getSizeOfContinent(int countryCode)
	{
		return BoardHelper.getContinentSize(countries[countryCode].getContinent(),countries);
	}
	
	/**
	 * -1 hides the arrows; otherwise they point from the country to its hostile neighbours.
	 */
	private void setAttackArrowsOnCountry(int countryCode)
	{
		if(countryCode == -1)
		{
			control.setArrowOnCountry(-1,-1); // Hide the arrows
		}
		else
		{
			control.setArrowOnCountry(countryCode,countries[countryCode].getHostileAdjoiningCodeList(),false);
		}
	}
	
	/**
	 * Recomputes continent bonuses for the current sequence and, if the taken-over seat is
	 * playing, gives this screen the buttons and resumes the turn in the attack phase.
	 */
	public void takeOverPlayer(int playerIndex)
	{
		if(control.ops.continentSequence != null)
			contBonus = control.ops.continentSequence.refreshValues(contBonusOriginal);
		
		if(currentPlayer == playerIndex)
		{
			debug("Taking over a player whose turn it currently is");
			
			control.giveUserButtons();
			
			// Starting a turn that was half played by another player
			takeOverCurrentPlayer();
		}		
	}

	/**
	 * True only if the name belongs to a seat typed "Human".
	 */
	public boolean humanPlayerExists(String userName)
	{
		for(int i=0 ; i<control.ops.playerNames.length ; i++)
			if(control.ops.playerNames[i].equals(userName))
				if("Human".equals(control.ops.playerTypes[i]))
					return true;
		return false;
	}
	
	/**
	 * Matches the agent by reference; null if it holds no seat.
	 */
	public String getPlayerName(LuxAgent sender)
	{
		for(int i=0 ; i<agents.length ; i++)
			if(agents[i] == sender)
				return control.ops.playerNames[i];
		return null;
	}
	
	/**
	 * The incoming text starts with the sender's name and two more characters, as the emote
	 * methods build with ": "; these are cut off before computer seats get "chat" with the sender
	 * and the rest. A 3-character name removes the first 5 characters.
	 */
	public void recieveChat( String text, String from )
	{
		String chatText = text.substring( from.length() + 2 );
		for(int i=0 ; i<agents.length ; i++)
		{
			if(!control.ops.playerTypes[i].equals("Human"))
			{
				List parameters = new Vector();
				parameters.add( from );
				parameters.add( chatText );
				try
				{
					agents[i].message("chat",parameters);
				}
				catch( Throwable e )
				{
					debug("There was an error in "+agents[i]+"'s message(\"chat\", x) phase:");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Each emote variant wraps the text as "from: text", which recieveChat strips back to the
	 * text.
	 */
	public void recieveEmote(String text, String from)
	{
		recieveChat( from + ": " + text, from );
	}
	
	public void recieveZEmote(String text, String from)
	{
		recieveChat( from + ": " + text, from );
	}

	public void recieveHEmote(String text, String from)
	{
		recieveChat( from + ": " + text, from );
	}
	
	public void recieveSEmote(String text, String from)
	{
		recieveChat( from + ": " + text, from );
	}
	
	/**
	 * Last country and run length for single-army clicks; a run starts at 1.
	 */
	private int lastPlaceTo = -1;
	private int sameCountryPlaceCount = 1;

	/**
	 * On the fifth consecutive single-army click on one country, shows the big-army hint;
	 * switching country clears it if it was shown and restarts the run at 1.
	 */
	private void incrementBigArmyTipCounter(int countryCode)
	{
		if(lastPlaceTo == countryCode)
		{
			sameCountryPlaceCount++;
			if(sameCountryPlaceCount > 4)
				((GameControllerGUI)control).luxView.setHelperText(Translator.getString("Bigarmyplacinghint"));
		}
		else
		{
			if(sameCountryPlaceCount > 4)
				((GameControllerGUI)control).luxView.setHelperText(null);
			
			lastPlaceTo = countryCode;
			sameCountryPlaceCount = 1;
		}
	}
	

	public int getNumberOfHumanPlayers()
	{
		int count = 0;
		try
		{
			for(int i=0 ; i<agents.length ; i++)
				if(control.ops.playerTypes[i].equals("Human"))
					count++;
		}
		catch(Exception e) { e.printStackTrace(); }
		return count;
	}
    
    /**
     * Logs only when the value changes.
     */
    public void setEmptyDefenders(boolean value){
        if(emptyDefendersAttackMode != value){
            SS.debug("setEmptyDefenders toogled to: "+value);
        }
        emptyDefendersAttackMode = value;
    }
    
    /**
     * While on, userAttack attacks until the defender has two armies or fewer.
     */
    private boolean emptyDefendersAttackMode = false;
    private boolean usedZeroAttack = false;
    /**
     * Reports whether that mode was used since the last call and clears the flag.
     */
    public boolean usedZeroAttack()
    {
        boolean wasValue = usedZeroAttack;
        usedZeroAttack = false;
        return wasValue;
    }

    /**
     * Meaningful once gameIsOver holds; before that it is just the first non-"Empty" owner
     * scanning from country 0.
     */
    public int getWinningPlayer()
    {
        return getFirstNonEmptyPlayer();
    }
    
    /**
     * Seat with the most armies according to stats; ties go to the lower index because the
     * comparison is strict, and -1 if no seat has any armies.
     */
    public int getHighestArmyPlayer()
    {
    	int highestArmyCount = 0;
    	int highestOwner = -1;
	    for(int owner = 0; owner < control.ops.playerNames.length; owner++)
	    {
	        if(control.stats.getArmies(owner) > highestArmyCount)
	        {
	            highestOwner = owner;
	            highestArmyCount = control.stats.getArmies(owner);
	        }
	    }
    	
    	return highestOwner;
    }
}
