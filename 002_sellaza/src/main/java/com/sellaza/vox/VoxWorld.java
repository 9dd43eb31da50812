package com.sellaza.vox;

import com.sellaza.tools.ArrayTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.vox.agent.Boring;
import com.sellaza.vox.agent.VoxAgent;
import com.sellaza.vox.command.BuildCommand;
import com.sellaza.vox.command.Command;
import com.sellaza.vox.command.MoveCommand;
import com.sellaza.vox.unit.UnitCastle;
import com.sellaza.vox.unit.UnitKnight;
import com.sellaza.vox.unit.UnitPawn;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * One player's copy of the game state: countries, money and this round's pending commands. It
 * resolves battles and builds at round end.
 */
public class VoxWorld {

	/**
	 * One Random shared by every world.
	 */
	public final static Random rand = new Random();
	private VoxWorldManager manager;
	
	private List players; // list of Players in the game
	private int[] playerMoney;
	private int[] playerResearch;
	private List[] playerBuyableUnits;
	protected List countries; // list of all Countries in the board (includes oceans)
	protected List continents; // all continents
	List orderedCountries = null;
	private List commandList = new Vector(); // all the "commands" for this combat phase
	int playerID = -1; // who this world is for
	public CountryPathFinder pathFinder = new CountryPathFinder();
	VoxAgent agent; // the AI that controlls this world
	int[] agentsIncomes; // temporary while adding incomes from all countries owned.
	UnitStackGroup[] agentsBoughtUnits;

	Board board;
	int roundCount = 0; // how many rounds have passed

	boolean killed = false; // this player is dead
	boolean allHumansAreDead = false; // all human players are dead!

	protected boolean visualWorld = false; // Is this world a visual world (as opposed to a bot's world)?

	public VoxWorld(VoxWorldManager parent, int playerID) {
		manager = parent;
		this.playerID = playerID;
	}

	void setCountries(List countries) {
		this.countries = countries;
		orderedCountries = null;
	}

	void setContinents(List data) {
		continents = data;
	}

	/**
	 * Money, research and buyable-unit arrays are recreated at the new player count, which
	 * discards earlier values.
	 */
	void setPlayers(List players) {
		this.players = players;
		playerMoney = new int[players.size()];
		playerResearch = new int[players.size()];
		playerBuyableUnits = new List[players.size()];
		allHumansAreDead = false; // reset this each time world is reset for moving to the next board.
	}

	// We know what Player this local copy of the world represents.
	// Now it's time to instantiate his bot.
	protected void setupBot(Player p) {
		// The board is rebuilt from the current countries before the agent is given this world.
		board = new Board(this);
		board.setCountries(countries);
		board.finished();

		if (p.isHuman()) {
			agent = new Boring(); // placeholder bot for human players
		} else {
			String agentString = p.getAgentType();
			if (agentString != null) agent = SSClassLoaderVox.getVoxAgentNamed(agentString);
		}
		if (agent == null) agent = new Boring(); // safety net
		
		agent.setPrefs(playerID, this);
		SS.debug("setupBot: " + p.getAgentType() + " named " + p.getName(), 1);
	}

	public List getCountries() {
		return countries;
	}

	public Country getCountry(int ID) {
		return (Country) countries.get(ID);
	}

	public boolean airAttackInProgress() {
		return airAttackInProgress;
	}

	/**
	 * Any pending air attack move is undone before the state is cleared.
	 */
	public void clearAirAttackInProgress() {
		if (airAttackComand != null) undoCommand(airAttackComand);
		airAttackInProgress = false;
		airAttackFrom = null;
		airAttackTo = null;
		airAttackComand = null;
	}

	public Country getAirAttackTo() {
		return airAttackTo;
	}
	
	private boolean airAttackInProgress = false;
	private Country airAttackFrom = null;
	private Country airAttackTo = null;
	private MoveCommand airAttackComand = null;
	private UnitStackGroup landingPattern = new UnitStackGroup(); // air units waiting to land after a battle

	/**
	 * Returns false for null countries, a count below 1 or an empty stack. Returns true when the
	 * move is refused but the stack is still usable. Otherwise it reports whether units remain in
	 * the stack.
	 */
	public boolean moveUnit(UnitStack ug, Country from, Country to,
			int numberOfUnits) {
		if (from == null || to == null) {
			SS.debug("Cannot moveUnit with a null Country!  " + ug + " from:" + from	+ " to:" + to);
			return false;
		}
		if (numberOfUnits < 1) {
			SS.debug("Cannot moveUnit with a number of " + numberOfUnits + " "
					+ ug + " from:" + from + " to:" + to);
			return false;
		}

		Country fromLocal = from;
		Country toLocal = to;
		// Re-resolved by ID so the command acts on this world's own Country objects, not those
		// passed in.
		from = countryWithID(from.getID());
		to = countryWithID(to.getID());
		
		Unit unit = ug.getUnit();

		// ensure we aren't staying still
		if (from.equals(to)) {
			SS.debug("Cannot moveUnit to the same country it's already on");
			return true;
		}
		
		// make sure units can reach
		if (unitCanReach(ug, from, to) == false) {
			if (visualWorld) VoxClient.invalidSound.play();
			SS.debug("Those units cannot move that far. Tried to move " + ug
					+ " from " + from + " to " + to);
			return true;
		}
		
		// land units may not move into water
		if (unit.isWater() == false && to.isWater()) {
			SS.debug("Land units cannot move into water. You must load them onto a transport.");
			return true;
		}
		
		numberOfUnits = Math.min(numberOfUnits, ug.getCount());

		if (numberOfUnits == 0) return false; // return gracefully without giving warning

		// make sure no special movement rules
		if (unit.isWater() && to.isWater() == false) {
			SS.debug("Water to land not implemented yet.");
			return true; // this person is still usable.
		}

		// If a command just like this one already exists, let's combine them.
		// This makes it easier to move large numbers of units by re-using the same MoveCommand.
		for (int i = 0; i < commandList.size(); i++) {
			if (commandList.get(i) instanceof MoveCommand) {
				MoveCommand command = (MoveCommand) commandList.get(i);
				if (command.fromCountry() == from.getID()
						&& command.toCountry() == to.getID()
						&& command.getUnit().getType() == ug.getUnit().getType()
						&& command.getOwner() == ug.getOwner()

				) {
					// They're the same! Let's just increment the number of units for this MoveCommand.
					if (visualWorld) VoxClient.clickSound.play();
					command.addUnits(this, new UnitStack(ug.getUnit(), numberOfUnits), ug.getCarriedUnits());

					// and return, spawning no new commands.
					return ug.getCount() > 0;
				}
			}
		}

		// Create new move command here
		UnitStack moving = new UnitStack(ug.getUnit(), numberOfUnits, ug.getOriginalCountryID(), ug.getCarriedUnits(), ug.getCarriedUnitsAir(), ug.getCarriedUnitsMissiles());
		moving.setDrawPoint(ug.getDrawPoint());
		Command com1 = new MoveCommand(moving, from, to);
		
		addCommand(com1);

		if (visualWorld) {
			if (moving.getTeam().equals(to.getTeam())) {
		        VoxClient.defendSound.play();
			} else {
		        VoxClient.attackSound.play();
			}
		}

		return ug.getCount() > 0;
	}

	/**
	 * Shift takes all, then alt up to 10, then control or meta up to 5, else 1. For 7 units: alt
	 * gives 7, control gives 5. With no modifier it returns 1 even when totalUnits is 0.
	 */
	public int getNumberOfUnits(int totalUnits, boolean shift, boolean control, boolean alt, boolean meta) {
		int numberOfUnits = 1;
		if (shift) {
			numberOfUnits = totalUnits;
		} else if (alt) {
			numberOfUnits = Math.min(10, totalUnits);
		} else if (control || meta) {
			numberOfUnits = Math.min(5, totalUnits);
		}

		return numberOfUnits;
	}

	public boolean loadTransport(UnitStack ug, UnitStack transport, int from,
			int to, int numberOfUnits) {
		return loadTransport(ug, transport, countryWithID(from),
				countryWithID(to), numberOfUnits);
	}

	public boolean loadTransport(UnitStack ug, UnitStack transport, Country from,
			Country to, int numberOfUnits) {
		if (ug.isWater()) return true;

		numberOfUnits = Math.min(numberOfUnits, ug.getCount());

		// make sure transport can carry any more at all!
		int roomOnTransport = transport.getRemainingCarryCapacity();
		if (ug.expiresAfterAttack()) {
			roomOnTransport = transport.getRemainingCarryCapacityMissiles();
		} else if (ug.isAir()) {
			roomOnTransport = transport.getRemainingCarryCapacityAir();
		}
		// Integer division: 5 room at weight 2 loads 2. Missile capacity is checked before air
		// capacity, so an expiring air unit uses the missile room.
		int maxUnitsCanLoad = roomOnTransport / ug.getUnit().transportWeight();
		numberOfUnits = Math.min(numberOfUnits, maxUnitsCanLoad);

		if (numberOfUnits == 0) {
			SS.debug("You cannot load those units on this transport");
			return true;
		}

		if (from != to) {
			// make sure units can reach the transport
			if (unitCanReach(ug, from, to) == false) {
				SS.debug("Unit cannot reach the transport");
				return true;
			}
		}

		return ug.getCount() > 0;
	}

	protected void clearCommands() {
		commandList = new Vector();
	}

	/**
	 * Walks backwards so removals don't shift entries not yet visited. Returns the union of
	 * removed commands' bounds.
	 */
	protected Rectangle clearCommands(Country target) {
		Rectangle bounds = new Rectangle();
		for (int i = commandList.size() - 1; i > -1; i--) {
			Command c = (Command) commandList.get(i);
			if (c.toCountry() == target.getID()) {
				commandList.remove(c);
				bounds = bounds.union(c.getBounds());
			}
		}

		return bounds;
	}

	public List getCommands() {
		if (commandList == null) return new ArrayList();
		return commandList;
	}

	public boolean hasBuildCommands() {
		if (commandList == null) return false;
		for (int i = 0; i < commandList.size(); i++) {
			if (commandList.get(i) instanceof BuildCommand) return true;
		}

		return false;
	}
	
	/**
	 * A command joins the list only if execute succeeds. A failure is logged and the command is
	 * dropped.
	 */
	private void addCommand(Command com1) {
		try {
			com1.execute(this);
			commandList.add(com1); // successful? Add it.
		}
		catch (Exception e) {
			SS.debug("*****");
			SS.debug("World AddCommand failed (ID " + playerID + " " + manager + "): " + com1);
			SS.debug(" -> " + e.getMessage());
			e.printStackTrace();
			SS.debug("*****");
		}
	}
	
	
	
	public void debugCountryUnits(String identifier) {

		SS.debug("** debugCountryUnits " + identifier + " **");

		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			if (c.getUnitStackGroup().size() > 0) SS.debug(c.toStringWithUnits());
		}

		SS.debug("** end debugCountryUnits " + identifier + " **");

	}	

	/**
	 * Commands already in the list, by equals, are skipped.
	 */
	protected void addCommands(List commands) {
		if (commands == null) return;
		for (int i = 0; i < commands.size(); i++) {
			if (commandList.contains(commands.get(i)) == false) {
				addCommand((Command) commands.get(i));
			}
		}

	}

	// repeated calls to this method removes the most recently created command.
	public Command undoCommand() {
		if (commandList == null || commandList.size() == 0) return null;

		Command lastCommand = (Command) commandList.get(commandList.size() - 1);
		undoCommand(lastCommand);
		return lastCommand;
	}

	public void undoCommand(Command com1) {
		SS.debug("UndoCommand: " + com1, 1);
		com1.undo(this);
		commandList.remove(com1);
		// Undoing a build returns money, so the buy panel is refreshed.
		if (com1 instanceof BuildCommand) manager.refreshBuyPanel(null);
	}

	/**
	 * Stepping i back compensates for undoCommand removing the current entry.
	 */
	protected void undoAllCommands(Player p) {
		for (int i = 0; i < commandList.size(); i++) {
			Command com1 = (Command) commandList.get(i);
			if (com1.getOwner().equals(p)) {
				undoCommand(com1);
				i--;
			}
		}
	}

	protected boolean hasCommandsFrom(Player p) {
		for (int i = 0; i < commandList.size(); i++) {
			Command com1 = (Command) commandList.get(i);
			if (com1.getOwner().equals(p)) return true;
		}

		return false;
	}

	protected void undoAllBuilds(Player p) {
		for (int i = 0; i < commandList.size(); i++) {
			Command com1 = (Command) commandList.get(i);
			if (com1.getOwner().equals(p) && com1 instanceof BuildCommand) {
				undoCommand(com1);
				i--;
			}
		}
	}

	public boolean placeUnits(UnitStack us, Country c) {
		return placeUnits(us, c, us.getCount());
	}

	/**
	 * Checks run in order: the country's build rules, then the per-country cap, then
	 * affordability. With 25 money and a cost of 10, at most 2 units are placed. The return value
	 * follows moveUnit's convention.
	 */
	public boolean placeUnits(UnitStack us, Country c, int numberOfUnits) {
		Player owner = us.getOwner();

		if (numberOfUnits < 1) {
			SS.debug(owner.getName() + "-" + owner.getAgentType() + " is trying to build " + numberOfUnits + " units of " + us.getUnit() + " in " + c + " ???");
			return true;
		}

		SS.debug("placeUnits: " + numberOfUnits + " of " + us + ", on " + c + ", ", 2);
		
		StringBuffer errorMessage = new StringBuffer();
		if (c.canBuildUnits(us, errorMessage) == false) {
			if (visualWorld) VoxClient.invalidSound.play();

			manager.showNotice(errorMessage.toString(), c.getCenter(), 5000L);
			return true;
		}

		// make sure they aren't trying to exceed the number they can build this turn
		int maxBuild = maxBuildable(c, owner);
		numberOfUnits = Math.min(numberOfUnits, maxBuild);

		// make sure they have enough money
		int moneyLeft = getPlayerMoney(owner.getID());
		numberOfUnits = Math.min(numberOfUnits, moneyLeft / us.getUnit().getCost());

		if (numberOfUnits < 1) {
			if (manager.isHuman(owner.getID()) ) {
				manager.showNotice("This castle is already building its \nmaximum capacity for this turn", c.getCenter(), 5000L);
			} else {
				SS.debug(owner.getName() + "-" + owner.getAgentType() + " is trying to build over capacity on castle in " + c);
			}
			return true; // this castle is building already what it can build. -> try next castle.
		}
		
		UnitStack units = new UnitStack(us.getUnit(), numberOfUnits);

		// if a Command just like the one we're about to spawn already exists
		// then we'll simply increase its unit count.
		for (int i = 0; i < commandList.size(); i++) {
			if (commandList.get(i) instanceof BuildCommand) {
				BuildCommand command = (BuildCommand) commandList.get(i);
				if (command.toCountry() == c.getID()
						&& command.getUnit().getType() 
			==  us.getUnit().getType()
						&& command.getOwner() == owner) {

					// Careful, we need to check for forts/castles
					if (us.getUnit().isFort() || us.getUnit().isCastle()) {
						return true; // this guy is still usable for building in another country.
					}

					us.setCount(us.getCount() - numberOfUnits);
					
					command.addUnits(this, units);
					return us.getCount() > 0;
				}
			}
		}

		// safety check for visuals
		int leftForVisuals = Math.max(us.getCount() - numberOfUnits, 0);
		us.setCount(leftForVisuals);

		Command com1 = new BuildCommand(units, c);
		addCommand(com1);

		return us.getCount() > 0;
	}

	/**
	 * A fixed cap this large leaves money as the limit in practice.
	 */
	public int maxBuildable(Country c, Player owner) {
		return 1000000;
	}

	// builds don't happen until end of round, so have to tally up here.
	protected int getNumberOfUnitsBuilding(Country c, Player owner) {
		int building = 0;
		for (int i = 0; i < commandList.size(); i++) {
			if (commandList.get(i) instanceof BuildCommand) {
				BuildCommand command = (BuildCommand) commandList.get(i);
				if (command.toCountry() == c.getID()
						&& command.getOwner().equals(owner)) {
					building += command.getUnitCount();
				}
			}
		}
		return building;
	}

	protected void replacePlayerUnitTypes(Player p, String oldType, String newType) {

		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			c.replacePlayerUnitTypes(p, oldType, newType);
		}
		
		List buyable = getBuyableUnitsForPlayer(p);
		for (int i = 0; i < buyable.size(); i++) {
			Unit u = (Unit) buyable.get(i);
			if (u.getShortString().equalsIgnoreCase(oldType)) {
				buyable.remove(i);
				buyable.add(i, UnitPack.createUnitSafe(newType, p));
			}
		}
	}

	protected void setUnitOriginalCountries() {
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			c.setUnitOriginalCountries();
		}
	}

	protected void resolveNavalBuildBattles() {
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			if (c.isWater()) {
				if (hasBattle(c)) {
					SS.debug("Naval build battle in country " + c);
					resolveBattlesInCountry(c);
				}
			}
		}
	}


	
	
	/**
	 * Computed once on first call and reused. The bubble sort swaps only on a strict greater-than,
	 * so ties keep list order.
	 */
	List getCountriesOrderedGeographically() {
		if (orderedCountries == null) {
			orderedCountries = new ArrayList();
			orderedCountries.addAll(countries);
			// Sort the countries roughly from upper-left to lower-right,
			// so battles are resolved in a consistent order.
			boolean changeMade = true;
			while (changeMade) {
				changeMade = false;
				for (int i = 0; i < orderedCountries.size()-1; i++) {
					Country c = (Country)orderedCountries.get(i);
					Country c2 = (Country)orderedCountries.get(i+1);

					// weight x fully and y by a seventh
					if (c.getBounds().x + c.getBounds().y / 7d > c2.getBounds().x + c2.getBounds().y / 7d ) {
						Country move = c;
						
						orderedCountries.remove(move);
						orderedCountries.add(i+1, move);
						changeMade = true;
					}
				}
			}
		}
		return orderedCountries;
	}


	protected void resolveBattles() {

		List orderedCountries = getCountriesOrderedGeographically();
		
		// Stops early once killed becomes true.
		for (int i = 0; i < orderedCountries.size() && killed == false; i++) {
			Country c = (Country) orderedCountries.get(i);
			resolveBattlesInCountry(c);
		}

		// Once set to true this stays true until setPlayers resets it. It relies on the manager's
		// army statistics.
		if (allHumansAreDead == false) {
			allHumansAreDead = true;
			for (int p = 0; p < players.size(); p++) {
				if (getPlayer(p).isHuman() && getPlayerArmyCount(p) > 0) allHumansAreDead = false;
			}
		}
	}

	/**
	 * Queued air stacks try their landing country first, then the strongest friendly land
	 * neighbour. Over water they try a friendly carrier. Otherwise they are lost.
	 */
	protected void landAirUnits() {
		while (landingPattern.size() > 0) {
			UnitStack us = landingPattern.remove(0);
			Country c = countryWithID( us.getLandingCountryID() );

			SS.debug("Landing units " + us  + " in " + c);
			
			if (c == null) {
				SS.debug("XXXX NO LANDING COUNTRY FOR units " + us + " -> DESTROYED");
				continue;
			}

			// simple case: air units landing in a country
			if (c.isWater() == false) {
				// make sure the landing country is still ours.
				if (c.getTeam().equals( us.getTeam() )) {
					c.addUnitStack(us);
					c.consolidateUnits();
				}
				// the country is no longer friendly, so we can't land there.
				else {
					// find a friendly neighbour to land in, preferring the biggest defense
					Country bestLandingSpot = null;
					// Starts at -1 so an empty friendly neighbour still qualifies. Ties keep the
					// first neighbour found.
					int bestLandingStrength = -1;
					List borders = c.getAdjoiningList();
					for (int i = 0; i < borders.size(); i++) {
						Country test = (Country) borders.get(i);
						if (test.isWater() == false  // we can land on land
								&& test.getTeam().equals( us.getTeam() ) // we can land on friendly land
								&& test.getUnitStackGroup().getTotalUnitCount() > bestLandingStrength) { // the biggest defense
							bestLandingSpot = test;
							bestLandingStrength = test.getUnitStackGroup().getTotalUnitCount();
						}
					}

					// if there's no adjacent friendly country, the units are lost
					if (bestLandingSpot != null) {
						SS.debug(" --> units couldn't land in that spot, but were diverted to " + bestLandingSpot);
						bestLandingSpot.addUnitStack(us);
						bestLandingSpot.consolidateUnits();
					}
					else {
						SS.debug(" --> units couldn't land in that spot, and could not be diverted. They were destroyed");
					}

				}
			}

			// water countries: the units must land on a carrier.
			else {
				UnitStackGroup ugs = c.getUnitStackGroup();
				boolean landedOnCarrier = false;
				// try to land onto a friendly carrier with room.
				for (int u = 0; u < ugs.size() && landedOnCarrier == false; u++) {
					UnitStack carrierTest = ugs.get(u);
					// The whole stack goes to the first friendly carrier whose remaining air
					// capacity is at least one unit's weight.
					if (carrierTest.getTeam().equals(us.getTeam()) && carrierTest.getRemainingCarryCapacityAir() >= us.getUnit().transportWeight()) {
						SS.debug(" -> Landing units " + us + " on a carrier in " + c);
						carrierTest.addCarry(us);
						landedOnCarrier = true;
					}
				}

				// no carrier to land on, the units are lost
				if (landedOnCarrier == false) {
					SS.debug(" -> Landing units has no carrier here to land on -> they have sunk =( in " + c);
				}
			}

		}
	}
	
	private void resolveBattlesInCountry(Country c) {
		boolean hasBattle = hasBattle(c);

		boolean castleConquered = false;
		UnitStackGroup defenders = getDefendersUnitStackGroup(c); // list of 1 or more UnitStacks
		List attackerList = getAttackerUnitStackGroups(c); // list of lists of UnitStacks

		int numberTeamsInvolved = attackerList.size();
		if (defenders.getTotalUnitCount() > 0) numberTeamsInvolved++;

		UnitStackGroup lastTurnDefenders = c.getUnitStackGroup();
		
		if (hasBattle) {
			boolean hasFort = c.hasFort();
			boolean hasCastle = c.hasCastle();

			// Fight rounds until either the defenders or all the attackers are gone.
			boolean firstRound = true;

			// Both sides roll before any losses are applied, so kills in a round are simultaneous.
			while (defenders.getTotalUnitCount() > 0 && attackerList.size() > 0) {
				SS.debug("runBattleInCountry round in " + c + ", \n\tdefenders=" + defenders + ", \n\tattackers=" + attackerList, 3);

				int attackersKilled = 0;
				int[] defendersKilledPerTeam  = new int[attackerList.size()];

				attackersKilled = defenders.calculateDiceRollKills(false);
				// A fort doubles the defenders' kills, so a roll of 3 kills 6 attackers.
				if (hasFort) attackersKilled *= 2;

				for (int a = 0; a < attackerList.size(); a++) {
					defendersKilledPerTeam[a] = ((UnitStackGroup) attackerList.get(a)).calculateDiceRollKills(true);
				}

				SS.debug(" --> All attackers combined kills " + ArrayTool.sum(defendersKilledPerTeam) + " units. Defend kills " + attackersKilled + " units.", 3);
				
				// spread the defenders' kills over the attacking teams, one at a time
				while (attackersKilled > 0 && attackerList.size() > 0) {
					for (int a = 0; a < attackerList.size() && attackersKilled > 0; a++) {
						UnitStackGroup ugl = (UnitStackGroup) attackerList.get(a);
						ugl.killUnits(1);
						manager.orderExplosion(playerID, c.getID());
						attackersKilled--;
				
						// remove units if no more
						if (ugl.getTotalUnitCount() == 0) {
							// Stepping a back keeps the index on the team that slid into this
							// slot.
							attackerList.remove(ugl);
							a--;
						}
					}
				}

				// remove attacking units that expire after an attack
				for (int a = 0; a < attackerList.size(); a++) {
					UnitStackGroup ugl = (UnitStackGroup) attackerList.get(a);
					ugl.removeExpireAfterAttackUnits();

					if (ugl.getTotalUnitCount() < 1) {
						attackerList.remove(ugl);
						a--;
					}
				}
				
				// defenders are still there: apply the attackers' kills
				if (defenders.getTotalUnitCount() > 0) {
					SS.debug(" ----> killing " + ArrayTool.sum(defendersKilledPerTeam) + " units from the defenders", 3);
					defenders.killUnits(ArrayTool.sum(defendersKilledPerTeam));

					manager.orderExplosion(playerID, c.getID());
					manager.orderExplosion(playerID, c.getID());
					manager.orderExplosion(playerID, c.getID());
					
				}
				// the defenders cacked it!
				else {
					SS.debug(" ----> there are no defenders left", 3);

					// deal with multiple attackers
					if (attackerList.size() > 1) {
						SS.debug(" ----> multiple attacker teams must fight", 3);
						resolveMultipleAttackerBattle(c, attackerList);
						
						return;
					}
				}
				
				firstRound = false;
			}

			if (defenders.getTotalUnitCount() > 0) {
				SS.debug("Battle in country " + c + ": Defenders fought them off", 3);
				c.setNewUnits(defenders);
			}
			else if (attackerList.size() > 1) {
				SS.debug(" ----> Multi-attacker fight starting", 3);
				// finalize multi attack battle here
				resolveMultipleAttackerBattle(c, attackerList);
			}
			else if (attackerList.size() == 1) {
				UnitStackGroup usg = (UnitStackGroup) attackerList.get(0);
				
				SS.debug("Battle in country " + c + ": won by attacker " + usg.getDominantOwner(), 3);
				SS.debug("Winning units: " + attackerList.get(0), 3);

				c.setNewUnits( usg );
				
				if (usg.size() > 0) c.setOwner( usg.getDominantOwner() );

			}
			else { // 0 attackers and 0 defenders
				SS.debug("Battle in country " + c + " everyone killed each other off", 3);
				c.setNewUnits(new UnitStackGroup());
			}

			// A castle lost in the fight is put back for whoever owns the country afterwards. It
			// counts as conquered only if some units survived here.
			if (hasCastle && c.hasCastle() == false) {
				if (c.getUnitStackGroup().getTotalUnitCount() > 0) castleConquered = true;

				// the castle was lost in battle, put one back for the country's owner
				c.addUnits( new UnitCastle( c.getOwner() ), 1 );
				c.initialUnitSanityCheck();
			}

			c.flashing = false;
			sleep(battleDelay());
			
		} else {
			c.setNewUnits(defenders);
			
			// With no battle, a country whose unit count changed still gets half the battle pause.
			if (lastTurnDefenders.getTotalUnitCount() != defenders.getTotalUnitCount()) {
				sleep(battleDelay()/2);
			}
			
		}

		// place any units that may have been built
		buildUnitsInCountry(c);
		
		manager.updateCountry(c, castleConquered);
	}

	
	private void buildUnitsInCountry(Country buildSpot) {
		for (int c = 0; c < commandList.size(); c++) {
			if (commandList.get(c) instanceof BuildCommand) {
				BuildCommand command = (BuildCommand) commandList.get(c);
				UnitStackGroup ugs = command.unitsToBuildInCountry(buildSpot);
				
				if (ugs != null) {
					if (buildSpot.getTeam().equals(ugs.getTeam())) {
			        	// we can only build in owned land
						buildSpot.addUnitStack(ugs);
				
						// must have had a castle ordered. Need to update button immediately.
						boolean castleBuilt = false;
						if (ugs.hasCastle()) {
							castleBuilt = true;
							SS.debug(buildSpot + " building a castle: " + ugs);
							manager.updateCountry(buildSpot, castleBuilt, true);
						}
						else {
							manager.updateCountry(buildSpot, castleBuilt);
						}
					}
					else {
						SS.debug(buildSpot + "Castle was taken over while recruiting. Lost units: " + ugs);
					}
				}
			}
		}
	}
	
	
	/**
	 * Skipped entirely in superfast mode and for delays below 1.
	 */
	public void sleep(long delay) {
		if (Vox.superfast) return;
		if (delay < 1) return;
		
		try {
			Thread.sleep(delay);	
		} catch (Exception e) {
			SS.debug("VoxWorld.sleep exception: " + e);
		}
	}

	private boolean listContainsEnemyUnits(List attackerList, Player friend) {
		for (int a = 0; a < attackerList.size(); a++) {
			UnitStackGroup ugl = (UnitStackGroup) attackerList.get(a);
			if (ugl.getTotalUnitCount() > 0 && !ugl.getDominantOwner().getTeam().equals(friend.getTeam())) return true;
		}

		return false;
	}

	private void resolveMultipleAttackerBattle(Country c, List attackerList) {
		SS.debug("resolveMultipleAttackerBattle with " + attackerList, 1);
		
		int[] killsPerTeam = new int[attackerList.size()];
		Player[] owner = new Player[attackerList.size()];
		
		// calc kills for each side
		for (int a = 0; a < attackerList.size(); a++) {
			killsPerTeam[a] = ((UnitStackGroup)attackerList.get(a)).calculateDiceRollKills(true);
			owner[a] = ((UnitStackGroup)attackerList.get(a)).getDominantOwner();
		}

		// kill, starting from a random other team
		for (int a = 0; a < attackerList.size(); a++) {
			SS.debug("resolveMultipleAttackerBattle attacker " + ((UnitStackGroup)attackerList.get(a)).getDominantOwner() + " kills " + killsPerTeam[a] + " units", 1);
			if (killsPerTeam[a] > 0) {

				int killFromID = rand.nextInt( attackerList.size() );

				while (killsPerTeam[a] > 0 && listContainsEnemyUnits(attackerList, owner[a]) == true) {
					if (a != killFromID) {
						UnitStackGroup ugl = (UnitStackGroup) attackerList.get(killFromID);

						if (ugl.getTotalUnitCount() > 0) {
							ugl.killUnits(1);
							killsPerTeam[a]--;
						}
					}
					killFromID++;
					if (killFromID == attackerList.size()) killFromID = 0;
				}
			}
		}

		for (int a = 0; a < attackerList.size(); a++) {
			UnitStackGroup ugl = (UnitStackGroup) attackerList.get(a);

			// remove units if no more
			if (ugl.getTotalUnitCount() == 0) {
				attackerList.remove(ugl);
				a--;
			}
		}
		
		if (attackerList.size() == 0) {
			SS.debug("Multi-attack battle in country " + c + ": Everyone was killed on each side!!!");
			c.setNewUnits(new UnitStackGroup());
		}
		else if (attackerList.size() == 1) {
			SS.debug("Multi-attack battle in country " + c + " won by " + ((UnitStackGroup)attackerList.get(0)).getDominantOwner() );

			// air units that can't stay here have to land elsewhere
			UnitStackGroup airUnits = ((UnitStackGroup)attackerList.get(0)).removeNonLandableAirUnits();
			
			// drop units that expire after attacking
			airUnits.removeExpireAfterAttackUnits();


			if (airUnits.getTotalUnitCount() > 0) {
				SS.debug("AIR UNITS must land elsewhere: " + airUnits);
				landingPattern.add(airUnits);
			}
			
			if (((UnitStackGroup)attackerList.get(0)).getTotalUnitCount() > 0) {
				c.setNewUnits((UnitStackGroup)attackerList.get(0));
				c.setOwner( ((UnitStackGroup)attackerList.get(0)).getDominantOwner() );
			} else {
				c.setNewUnits(new UnitStackGroup());
			}
		}
		else {
			// Still more than one team standing: fight another multi-team round, recursively,
			// until at most one remains.
			resolveMultipleAttackerBattle(c, attackerList);
		}
	}

	public void flashBattles() {
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			if (hasBattle(c)) c.setFlashing(true);
		}
	}

	public int flashingBattlesCount() {
		int count = 0;
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			if (c.flashing) count++;
		}

		return count;
	}

	public void stopFlashing() {
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			c.setFlashing(false);
		}
	}

	/**
	 * On land the country's owning team is always one side, even with no units present. On water
	 * the first stack's team is. A battle needs at least two distinct teams.
	 */
	private boolean hasBattle(Country c) {
		List teamList = new ArrayList();
		if (c.isWater() == false) teamList.add(c.getTeam());
		else if (c.getUnitStackGroup().size() > 0) teamList.add(c.getUnitStackGroup().get(0).getTeam());

		for (int i = 0; i < commandList.size(); i++) {
			Command command = (Command) commandList.get(i);
			
			if (command.battleInCountry(c)) {
				if (teamList.contains(command.getTeam()) == false) {
					teamList.add(command.getTeam());
				}
			}
		}

		return (teamList.size() > 1);
	}

	/**
	 * Defenders are the units already here plus this team's own incoming commands. Carried
	 * aircraft are split out on water.
	 */
	public UnitStackGroup getDefendersUnitStackGroup(Country c) {
		UnitStackGroup result = new UnitStackGroup();
		result.add( c.getUnitStackGroup() );

		for (int i = 0; i < commandList.size(); i++) {
			Command command = (Command) commandList.get(i);
			if (command.battleInCountry(c)) {
				if (command.getTeam().equals( c.getTeam() )) {
					result.add( command.unitsForBattleInCountry(c) );
				}
			}
		}

		// carried air units fight on their own in water countries
		if (c.isWater()) {
			scrambleCarriedAircraft(result, c);
		}

		result.consolidateUnits();
		return result;
	}

	// Take the air units carried by ships out into stacks of their own,
	// remembering this country as the place they will land afterwards.
	private void scrambleCarriedAircraft(UnitStackGroup result, Country c) {
		// result grows as scrambled air stacks are appended, so the loop bound is re-read each
		// pass.
		for (int i = 0; i < result.size(); i++) {
			if (result.get(i).getCarriedUnitCountAir() > 0) {
				result.get(i).getCarriedUnitsAir().setLandingCountry(c); // here are the landers
				result.add( result.get(i).getCarriedUnitsAir() ) ;
				result.get(i).removeCarryAir(); // the ships aren't carrying them any more.
			}
		}
	}

	public UnitStackGroup getAttackerUnitStackGroup(Country c, Player player) {
		List allTeams = getAttackerUnitStackGroups(c);
		for (int i = 0; i < allTeams.size(); i++) {
			UnitStackGroup usg = (UnitStackGroup) allTeams.get(i);
			if (usg.getDominantOwner().equals(player)) return usg;
		}

		return new UnitStackGroup(); // that player isn't attacking!
	}

	public List getAttackerUnitStackGroups(Country c) {
		
		Hashtable teamLists = new Hashtable();
		for (int i = 0; i < commandList.size(); i++) {
			Command command = (Command) commandList.get(i);
			// Only commands from teams other than the country's owner count as attackers. Their
			// move arrows stop drawing once a battle is found here.
			if (command.battleInCountry(c) && command.getTeam().equals( c.getTeam() ) == false) {
				command.setDraw(false); // a battle has begun here, stop drawing the move

				UnitStackGroup ugl = (UnitStackGroup) teamLists.get(command.getTeam());
				if (ugl == null) {
					ugl = new UnitStackGroup();
					ugl.add( command.unitsForBattleInCountry(c) );
					teamLists.put(command.getTeam(), ugl);
				} else {
					ugl.add( command.unitsForBattleInCountry(c) );
				}
			}
		}

		List result = new ArrayList();
		// The result follows Hashtable enumeration order, not command order. That order decides
		// which team absorbs the first defender kill in the round-robin.
		Enumeration e = teamLists.elements();
		while (e.hasMoreElements()) {
			UnitStackGroup ugl = (UnitStackGroup) e.nextElement();
			if (c.isWater()) scrambleCarriedAircraft(ugl, c);
			ugl.consolidateUnits();
			result.add( ugl );
		}

		return result;
	}


	/**
	 * Previous commands are cleared first. Any Throwable from the agent is caught so finishedMoves
	 * is always reported.
	 */
	protected void getBotMoves() {
		clearCommands();
		
		try {
			agent.declareMoves( getCountriesArray() );	
		} catch (Throwable e) {
			SS.debug(agent.name() + " threw an exception, and probably missed some of his turn!!!");
			e.printStackTrace();
		}
		
		manager.finishedMoves(playerID);
	}

	/**
	 * A new array each call. The Country objects themselves are the world's own.
	 */
	public Country[] getCountriesArray() {
		Country[] dupe = new Country[countries.size()];
		for (int i = 0; i < countries.size(); i++) {
			dupe[i] = (Country) countries.get(i);
		}
		return dupe;
	}

	public Team getTeam(int playerID) {
		return getPlayer(playerID).getTeam();
	}

	public Player getPlayer(int playerID) {
		for (int i = 0; i < players.size(); i++) {
			if (((Player)players.get(i)).getID() == playerID) return (Player)players.get(i);
		}
		return null;
	}
	
	public int getNumberOfPlayers() {
		return players.size();
	}

	/**
	 * Owner IDs are used directly as array indexes, so they must lie in 0 to the number of players
	 * minus 1.
	 */
	public void calculateIncomes() {
		agentsIncomes = new int[players.size()];

		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			int ID = c.getOwner().getID();
			if (ID != -1) // -1 means no owning player
				agentsIncomes[ID] += c.getBonus();
		}
	}

	/**
	 * Slot i is credited to the ID of the player at list position i.
	 */
	public void addIncomes() {
		for (int i = 0; i < agentsIncomes.length; i++) {
			Player p = (Player) players.get(i);
			playerMoney[p.getID()] += agentsIncomes[i];
		}
	}

	public int getPlayerMoney(Player player) {
		return playerMoney[player.getID()];
	}

	public int getPlayerMoney(int playerID) {
		return playerMoney[playerID];
	}

	/**
	 * Any water destination is refused before pathfinding.
	 */
	public boolean unitCanReach(UnitStack units, Country from, Country to) {

		if (units == null || from == null || to == null) return false;

		from = countryWithID(from.getID());
		to = countryWithID(to.getID());

		// Special Rule: it's not allowed to move onto water.
		if (to.isWater()) return false;

		return CountryPathFinder.canUnitReachLand(units, from, to);
	}
	
	

	/**
	 * Linear search by ID that returns null when absent. getCountry instead indexes by list
	 * position.
	 */
	public Country countryWithID(int ID) {
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			if (c.getID() == ID)
				return c;
		}
		return null;
	}

	public List getCastleCountriesOwnedBy(int ID) {
		Player p = getPlayer(ID);

		List result = new ArrayList();

		if (p == null) {
			return result;
		}

		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			if (c.getTeam().equals( p.getTeam() ) && c.hasCastle(p)) {
				result.add(c);
			}
		}
		return result;
	}

	/**
	 * Negative amounts are stored as 0.
	 */
	public void setMoney(Player player, int money) {
		if (money < 0) {
			SS.debug("setMoney(" + player + ", " + money + ") adjusting to 0 money");
			money = 0;
		}
		playerMoney[player.getID()] = money;
	}

	public int getMoney(int playerID) {
		return playerMoney[playerID];
	}

	/**
	 * Default units are created lazily per player and then reused, so edits to the returned list
	 * persist.
	 */
	public List getBuyableUnitsForPlayer(Player player) {
		if (playerBuyableUnits[player.getID()] == null) {
			playerBuyableUnits[player.getID()] = getDefaultBuyableUnitsForPlayer(player);
		}
		return playerBuyableUnits[player.getID()];
	}
	
	public List getDefaultBuyableUnitsForPlayer(Player player) {
		List units = new ArrayList();
		units.add(new UnitPawn(player));
		units.add(new UnitKnight(player));
		units.add(new UnitCastle(player));
		return units;
	}

	public int getPlayerID() {
		return playerID;
	}

	public int getContinentSize(int ID) {
		int size = 0;

		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			if (c.getContinentID() == ID) size++;
		}

		return size;
	}

	public Continent getContinent(int ID) {
		for (int i = 0; i < continents.size(); i++) {
			Continent c = (Continent) continents.get(i);
			if (c.getID() == ID)
				return c;
		}

		return null;
	}

	public String youWonText() {
		return agent.youWon();
	}

	public int getPlayerIncome(int playerID) {
		return manager.getStats().getIncome(playerID);
	}

	public int getPlayerLandCount(int playerID) {
		return manager.getStats().getOwned(playerID);
	}

	public int getPlayerArmyCount(int playerID) {
		return manager.getStats().getArmies(playerID);
	}

	
	// total cost of the units this player currently has moving
	public int getArmyCountMoving(int playerID) {
		int result = 0;
		for (int i = 0; i < commandList.size(); i++) {
			if (commandList.get(i) instanceof MoveCommand) {
				MoveCommand command = (MoveCommand)commandList.get(i);
				if (command.getOwner().getID() == playerID) {
					// Cost-weighted: 3 units costing 5 add 15.
					result += command.getUnitCount() * command.getUnit().getCost();
				}
			}
		}

		return result;
	}


	/**
	 * Headless games with a turn timer scale the pause, in milliseconds, by timer length in
	 * seconds. For example, 1800 seconds gives 800. Otherwise the saved preference is used, 757 by
	 * default.
	 */
	public int battleDelay() {
		if (Vox.headless && manager.getOps().useTurnTimer) {
			if (manager.getOps().turnTimerLength >= 60 * 60) return 1000;
			else if (manager.getOps().turnTimerLength >= 30 * 60) return 800;
			else if (manager.getOps().turnTimerLength >= 10 * 60) return 600;
			else if (manager.getOps().turnTimerLength >= 5 * 60) return 500;
			else if (manager.getOps().turnTimerLength > 180) return 400;
			else if (manager.getOps().turnTimerLength > 60) return 350;
			else return 200;
		}

		return Prefs.getInt("battleDelay", 757);
	}

	/**
	 * Agent exceptions are caught so a failing agent cannot break the caller.
	 */
	public void chat(Object data) {
		try {
			agent.message("chat", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendChat(String chat) {
		manager.AIChat(playerID, chat);
	}

	public void showAllCommands(List fullCommandList) {
		// let the agent see all the moves of this round
		try {
			agent.message("endRoundMoves", fullCommandList);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void roundIsEnding() {
		// let the agent know the round is ending
		try {
			agent.message("roundIsEnding", null);	
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
