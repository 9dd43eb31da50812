package com.sellaza.lux.gui;

import com.sellaza.lux.BoardFile;
import com.sellaza.lux.Card;
import com.sellaza.lux.LuxOptions;
import com.sellaza.lux.LuxWorld;
import com.sellaza.lux.Stats;
import com.sellaza.lux.ViewManager;
import com.sellaza.lux.net.NetBoss;
import com.sellaza.lux.net.NetConnection;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;

import java.util.Date;
import java.util.Random;
import java.util.Timer;

//This class is a central hub for a Game of lux. It manages the game and the ViewManager(s)

public abstract class GameControllerAbstract implements
		com.sellaza.lux.gui.TurnTimerManager {

	// The viewManager will inform all it's views every time their is a change in
	// the game
	public ViewManager viewManager;
	// A reference to the current options for this game
	public LuxOptions ops;
	// This is the whole World object for the game... important!
	public LuxWorld world;
	// Control for Network Play
	public boolean masterControl;

	public boolean doneCreation; // used when creating the world.

	protected boolean gameIsOver = false;

	// are we showing the next map button?
	protected boolean nextMapButtonVisible = false;
	protected boolean nextMapButtonDefault = true;

	protected int voteCount = 0;
	public NetBoss netBoss;

	public Stats stats;

	protected String lostClientName;

	// This takes care of providing the preliminary setup needed for any games.
	public GameControllerAbstract(LuxOptions ops, boolean masterControl, NetBoss netBoss) {
		// The net boss gets this reference before viewManager and stats exist, so it must not
		// reach either of them from setControl.
		this.ops = ops;
		this.masterControl = masterControl;
		this.netBoss = netBoss;
		if (netBoss != null) {
			netBoss.setControl(this);
		}
		viewManager = new ViewManager();
		stats = new Stats(this);

		// create a timer for turns

		turnTimer = new Timer();
		// The first run is after one second, then one run every second. kill() cancels this timer.
		turnTimer.schedule(new TurnTimerTask(this), 1000, 1000);
	}

	// Main control operations

	public abstract void flashContinent(int cont);

	public abstract void createUserButtons();

	public abstract void giveUserButtons();

	protected abstract void playNextMap();

	public abstract void updateCardButton(int player, boolean visible);

	public abstract boolean cardsMode();

	public abstract void clickCards();

	public abstract void clickEndTurn();

	public abstract void startGame();

	public abstract void giveUpPlayer(int index);

	protected abstract void forceLocalEndTurn();

	protected abstract void ensureCashCardsAvailable();

	public abstract void setFluxBox(int newValue);

	public abstract void startUserTurn(Card[] hand);

	// Input is now needed from the humanPlayer
	// This happens during:

	// One or more armies have been captured by a human player and
	// they need to place new armies.
	public abstract void userMoveInArmies();

	public abstract void doneMovingIn();

	public abstract void cardsWereCashed();

	// One of the first steps of the game, humans
	// can select the next country to place an army on
	public abstract void userChooseCountries();

	public abstract void userPlaceInitialArmies();

	// The user is asked to choose on attack options
	// or decide to end the attack phase.

	public abstract void userAttackDraw();

	public abstract void userAttackPhase();

	public abstract void userEliminatedPlayer();

	public abstract void gameOver();

	public abstract void setHelperTextAfterName(String text);

	public abstract void setArrowOnCountry(int from, int to);

	public abstract void setArrowOnCountry(int from, int[] to);

	public abstract void setArrowOnCountry(int from, int[] to, boolean flag);

	public abstract void setLoadText(String text);

	public abstract int getFluxArmies();

	public boolean forceTurnEnd = false;

	protected PlayerInfoController playerInfo;

	// Action controlled by internal timer. You get X sec to complete your turn.
	public void turnTimerExpired() {

		// Only the master controller enforces the time limit. Other controllers leave this expiry
		// alone.
		if (masterControl) {
			// local, or NetWork

			forceTurnEnd = true;

			if (netBoss != null) {
				// world.currentPlayer indexes the per-player arrays in ops.
				String expiredPlayerName = ops.playerNames[world.currentPlayer];
				netBoss.printToAll("tra: 3 " + expiredPlayerName + " :ranOutOfTurnTime:");
			}

			// There are three cases: a local player, an AI (only logged), and a remote human.
			if (ops.guiControl[world.currentPlayer] == true) {
				// Player under this GUIs control...
				debug("time is up, force end a LOCAL player turn");

				forceLocalEndTurn();
			} else if ("Human".equals(ops.playerTypes[world.currentPlayer]) == false) {
				// AI player....
				debug("A computer player ran out of time");

			} else {

				// Remote human player

				// simulate the signal that the end turn button was pressed
				world.ignoreNextActiveCommandFrom(world.currentPlayer);

				// The next active command from this player is ignored first, so a late end-turn
				// from that player is not applied after the turn has moved on.
				world.gotoNextPlayer();

				// prevent thread starvation...

				Thread.yield();
				try {
					// This sleep holds up the timer thread for a second, which delays the next
					// tick. Interruption is ignored.
					Thread.sleep(1000); // one entire second.
				} catch (Exception e) {
				}
				Thread.yield();

			} // end handling normal game.

			// forceTurnEnd is true only while the expiry is being handled.
			forceTurnEnd = false;
		} // end master control only

	}

	public void turnTimerExpiredInitialPhases() {

		// Unlike turnTimerExpired, this flag is set on every controller, master or not.
		forceTurnEnd = true;
		if (masterControl && netBoss != null) {

			netBoss.printToAll("tra: 3 " + ops.playerNames[world.currentPlayer] + " :ranOutOfTurnTime:");

		}
		if (!"Human".equals(ops.playerTypes[world.currentPlayer])) {

			debug("A computer player ran out of time during initial phases");

		} else if (ops.guiControl[world.currentPlayer]) {

			debug("initial phase turn time limit exceeded, selecting for a local player");

			// select/place a random army depending on the stage we are in
			if (world.gamePhase == 1) {
				// Phase 1 is choosing countries and phase 2 is placing initial armies, as listed
				// in turnTimerTick.
				int countryCode;
				// choose a random country to place US army on
				Random rand = new Random();

				// This needs at least one unowned country, or it keeps looping.
				do {
					countryCode = rand.nextInt(world.countries.length);
				} while (world.countries[countryCode].getOwner() != -1); // keep
																			// looping
																			// until
																			// unowned
																			// country
																			// found

				world.chooseUserCountry(countryCode);
			} else if (world.gamePhase == 2 && getFluxArmies() > 0) {
				// see if the flux box is 0
				int countryCode;
				// choose a random owned country to place US army on
				Random rand = new Random();

				// This needs the current player to own at least one country, or it keeps looping.
				do {
					countryCode = rand.nextInt(world.countries.length);
				} while (world.countries[countryCode].getOwner() != world.currentPlayer); // keep
																							// looping
																							// until
																							// owned
																							// country
																							// found

				world.placeInitialUserArmies(countryCode, true, 1);
			}

		} else if (masterControl) {
			// force an initial phase endTurn for remote player.
			world.ignoreNextActiveCommandFrom(world.currentPlayer);
			world.ignoreNextActiveCommandFrom(world.currentPlayer);
			debug("turn time limit exceeded, forcing an end to the turn of a REMOTE player in initial stages");

			// prevent thread starvation...

			Thread.yield();
			try {
				Thread.sleep(1000); // one entire second.
			} catch (Exception e) {
			}
			Thread.yield();

		}

		forceTurnEnd = false;
	}

	public void clickGameOptions() {
		// Only a local game tears down this controller. The cast requires a GameControllerGUI.
		if (netBoss == null) {
			((GameControllerGUI) this).kill(this);
			LuxController.getInstance().showNewGameWindow();
		} else {
			LuxController.getInstance().showNewGameWindow();
		}
	}

	public void clickNextMap() {
		SS.debug("clickNextMap()");

		// Makes the next-map button the default choice again.
		Prefs.putBoolean("nextMapButtonDefault", true);

		// The saved map is not cycled only when network players are allowed and the map lock is
		// set.
		if (!(ops.allowNetworkPlayers && NetBoss.maplock)) {
			LuxController.getInstance().cycleSaved();
		}

		if (netBoss != null) {
			netBoss.startGame();
		} else {
			// get options from Controller
			this.ops = LuxController.getInstance().currentOptions().ensureProperOrder();
			this.ops.removeRemoteOnly();
			playNextMap();
		}
	}

	public void recieveVote(boolean iWantToVote) {
		if (iWantToVote) {
			voteCount++;
			// count number of players
			int count = 0;
			// The quorum counts only "Human" slots, including eliminated ones.
			for (int i = 0; i < ops.playerTypes.length; i++) {
				if ("Human".equals(ops.playerTypes[i])) {
					count++;
				}
			}
			// see if at least half have voted
			if (voteCount * 2 >= count) {
				netBoss.println("✱ " + Translator.getString("playersVoted") + " ✱");
				netBoss.sendToAll("tra: 2 playersVoted");
				if (!NetBoss.maplock) {
					LuxController.getInstance().cycleSaved();
				}
				netBoss.startGame();
			}
		} else {
			// A vote can be withdrawn.
			voteCount--;
		}
	}

	public void takeNewOps(LuxOptions newOps) {
		this.ops = newOps;

		// tell user
		netBoss.println("✱ " + Translator.getString("loadingNext") + " ✱");

		// reset the taken over player names for the next game
		takenOverPlayerNames = new String[6];

		// This is cleared before playNextMap so the world is built again.
		doneCreation = false;
		playNextMap();
	}

	public void setDelay(int newDelay) {
		// The delay is static on LuxWorld but is only set while a world exists.
		if (world != null) {
			LuxWorld.setDelay(newDelay);
		}
	}

	public int getNextCardSetValue() {
		return world.getNextCardSetValue();
	}

	protected void debug(Object x) {
		// Superfast mode skips all debug output.
		if (PrefsCache.superfast) {
			return;
		}
		System.out.println("GC of " + world + " says: " + x);
		System.out.flush();
	}

	// This shows different info depending on the situation
	public void showPlayerInfo(boolean silent, boolean forSlaveMode) {
		if (world == null) {
			debug("playerInfo.show() called with world == null");
			return;
		}

		// The panel is built on first use. The cast requires a GameControllerGUI.
		if (playerInfo == null) {
			try {
				this.playerInfo = new PlayerInfoController((GameControllerGUI) this);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		this.playerInfo.show((GameControllerGUI) this, silent, forSlaveMode);
	}

	public void playerRejoined(NetConnection theConnection) {
		String name = theConnection.name();
		int code = playerCode(name);

		// Control is restored only if the rejoined name still owns countries in some slot.
		if (checkLostPlayerIsEliminated(name) == false) {

			debug("restoring control to rejoined player " + name);
			netBoss.log("restoring control to rejoined player " + name);

			// The slot is taken from the local GUI before the world and net boss hand it back.
			giveUpPlayer(code);
			world.restoreLostPlayer(code);
			netBoss.restoreLostPlayer(theConnection, code);
		}

		// This clears the lost-client marker if it was this client.
		if (name.equals(lostClientName))
			lostClientName = null;
	}

	protected int playerCode(String ofWhat) {
		// A slot matches either its own name or the name of whoever took it over.
		// takenOverPlayerNames holds six entries, so this assumes at most six slots.
		for (int i = 0; i < ops.playerNames.length; i++)
			if (ops.playerNames[i].equals(ofWhat) || ofWhat.equals(takenOverPlayerNames[i]))
				return i;
		debug("playerCode(" + ofWhat + ") failed");
		// Returns -1 when no slot matches.
		return -1;
	}

	protected boolean checkLostPlayerIsEliminated(String whatever) {
		if (gameIsOver) {
			return true;
		}

		boolean controlsSomebody = false;
		for (int i = 0; i < ops.playerNames.length; i++) {
			if (ops.playerNames[i].equals(whatever) || whatever.equals(takenOverPlayerNames[i])) {
				// As a side effect, matching slots with no countries are put under local GUI
				// control.
				if (stats.getOwned(i) == 0) {
					ops.guiControl[i] = true;
				} else {
					controlsSomebody = true;
				}
			}
		}
		// This is true when no matching slot owns countries, including when no slot matches at
		// all.
		return !controlsSomebody;
	}

	public String[] takenOverPlayerNames = new String[6];
	protected int turnSecondsLeft;

	public void giveGuestPlayer(String name) {
		debug("giveGuestPlayer: " + name);
		// give player code name to person
		for (int i = 0; i < ops.playerNames.length; i++) {
			// Only the first matching slot is handed to a guest.
			if (ops.playerNames[i].equals(name) || name.equals(takenOverPlayerNames[i])) {
				// player code belongs to this person
				giveUpPlayer(i);
				ops.playerTypes[i] = "Human";
				takenOverPlayerNames[i] = netBoss.giveGuestPlayer(i);
				debug("player " + ops.playerNames[i] + " is now controlled by " + takenOverPlayerNames[i]);
				netBoss.log("player " + ops.playerNames[i] + " is now controlled by " + takenOverPlayerNames[i]);
				// done
				break;
			}
		}
	}

	public int getPlayerIndexForControllingName(String controllingName) {
		// is it a human player?
		for (int i = 0; i < ops.playerNames.length; i++) {
			// Only slots that still own countries count.
			if (ops.playerTypes[i].equals("Human") && stats.getOwned(i) > 0
					&& (ops.playerNames[i].equals(controllingName) || controllingName.equals(takenOverPlayerNames[i]))) {
				return i;
			}
		}
		// " (AI)" is 5 characters, so "Bob (AI)" gives "Bob".
		if (controllingName.endsWith(" (AI)")) {
			String shortName = controllingName.substring(0, controllingName.length() - 5);
			for (int i = 0; i < ops.playerNames.length; i++) {
				if (ops.playerTypes[i].equals("Human") == false && stats.getOwned(i) > 0
						&& (ops.playerNames[i].equals(shortName) || shortName.equals(takenOverPlayerNames[i]))) {
					return i;
				}
			}
		}
		return -1;
	}

	public void takeOverPlayer(String name) {
		debug("taking control of name " + name);
		netBoss.log("mc=" + masterControl + " is taking control of name " + name);

		// If no live player matches, the index is -1.
		int index = getPlayerIndexForControllingName(name);
		if (index < 0) {
			return;
		}
		takeOverPlayer(index);
	}

	public void takeOverPlayer(int playerIndex) {
		debug("taking control of player # " + playerIndex);

		// The slot becomes a local human slot that is credited to this client's name.
		ops.guiControl[playerIndex] = true;
		ops.playerTypes[playerIndex] = "Human";
		takenOverPlayerNames[playerIndex] = netBoss.name();

		netBoss.println("✱ " + netBoss.name() + " " + Translator.getString("nowControlling") + " "
				+ ops.playerNames[playerIndex] + " ✱");
		netBoss.sendToAll("tra: 3 " + netBoss.name() + " :nowControlling: " + ops.playerNames[playerIndex]);

		// Buttons are created before the world is told about the takeover.
		createUserButtons();
		world.takeOverPlayer(playerIndex);
	}

	public void clickReplayMap() {
		if (netBoss == null) {

			Prefs.putBoolean("nextMapButtonDefault", false);

			// The board is saved before ops is replaced, so it can be put back afterwards.
			BoardFile savedBF = ops.boardFile;
			int savedBN = ops.boardNumber;

			if (ops.savedGame) {
				// For a saved game, the map selector is pointed at its board before the options
				// are read.
				LuxController.getInstance().fillMapSelector(ops.boardName());
				this.ops = LuxController.getInstance().currentOptions().ensureProperOrder();
			} else {
				this.ops = LuxController.getInstance().currentOptions().ensureProperOrder();
				this.ops.removeRemoteOnly();
				// keep the same board
				if (LuxController.getInstance().bioLevel() == 0) {
					ops.boardFile = savedBF;
					ops.boardNumber = savedBN;
				}
			}
			playNextMap();
		} else if (masterControl) {
			// masterControl only
			netBoss.startGameWithSameBoard(this.ops);

		}

	}

	// The timer that drives turnTimerTick()
	private Timer turnTimer;

	public void kill() {
		if (turnTimer != null) {
			// The timer is cancelled first so no tick runs against the fields cleared below. world
			// must be set when this is called.
			turnTimer.cancel();
			turnTimer = null;
		}
		world.kill();
		world = null;

		viewManager.kill();
		viewManager = null;
		ops = null;
		if (netBoss != null) {
			netBoss.kill();
			netBoss = null;
		}

		if (stats != null) {
			stats.kill();
			stats = null;
		}

	}

	protected int whoseCardsToShow() {
		int checkPlayer = world.currentPlayer; // start with the current player
		// This walks every slot once, starting at the current player and wrapping. With 4 slots
		// and current 2, it checks 2, 3, 0, 1.
		for (int i = 0; i < ops.playerNames.length; i++) {
			if (ops.guiControl[checkPlayer] && stats.getOwned(checkPlayer) > 0) {
				return checkPlayer;
			}
			// otherwise, loop to find a possible controlled player
			checkPlayer = (checkPlayer + 1) % ops.playerNames.length;
		}
		// Returns -1 when no locally controlled slot owns countries.
		return -1; // no players
	}

	public void lostClient(String name, boolean freeGuests) {
		// ignore possibilities, already handled...
		if (checkLostPlayerIsEliminated(name)) {
			return;
		}

		if (PrefsCache.headless == false && PrefsCache.useSound == true) {
			SS.beep();
		}

		if (freeGuests) {
			// give players to guests
			giveGuestPlayer(name);
		} else {
			// give as AI players.

			world.takeOverPlayerWithAI(getPlayerIndexForControllingName(name));

		}
	}

	public void setWinningImage(String url) {
		netBoss.sendToAll("swi: " + url);

	}

	public int getTurnSecondsLeft() {
		if (ops.useTurnTimer == false) {
			// A fixed value above the warning range is returned when the timer is off.
			return 100;
		}
		return turnSecondsLeft;
	}

	// Called every second to update how many seconds are left in the turn.
	public void turnTimerTick() {

		if (world != null) {

			// here are modes to consider
			// 1 - Initial Countries
			// 2 - Initial Armies Adding
			// 3 - normal play

			if (ops.useTurnTimer && (world.gamePhase == 1 && ops.initialCountries == false
					|| world.gamePhase == 2 && ops.initialArmies == 1)) {

				long newTime = new Date().getTime();

				// 30 seconds for the first selection, 10 seconds for all other grabs

				int rightLength = 10;
				if (world.firstSelection) {
					rightLength = 30;
				}

				// Started 12.5 s ago with a 30 s limit, this gives 17.5, which truncates to 17.
				turnSecondsLeft = (int) (rightLength - ((double) (newTime - stats.getTurnTimerStart())) / 1000.0);

				// Truncation toward zero turns anything between -1 and 1 second into 0, so expiry
				// fires only inside that window. Once the count is negative, nothing fires.
				if (turnSecondsLeft == 0) {
					turnTimerExpiredInitialPhases();
				} else if (turnSecondsLeft < 4 && PrefsCache.timerSound && turnSecondsLeft > 0) {
					lowTimerWarning();
				}

			}

			// normal play
			if (world != null && ops.useTurnTimer && 3 == world.gamePhase) {

				long newTime = new Date().getTime();

				turnSecondsLeft = (int) (ops.turnTimerLength - ((double) (newTime - stats.getTurnTimerStart())) / 1000.0);

				if (turnSecondsLeft == 0) {
					turnTimerExpired();
				} else if (turnSecondsLeft < 4 && PrefsCache.timerSound && turnSecondsLeft > 0) {
					lowTimerWarning();
				}

			}

		}
	}

	protected void lowTimerWarning() {
		// override as needed
	}

	public void escapeKey() {
		// override as needed
	}

	public void alertGameStarted() {
		// override as needed
	}

	public void setBoardName(String name) {
		if (name==null ){
			return;
		}
		// The title is taken only in headless mode. null names are ignored.
		if (PrefsCache.headless) {
			ops.setBoardTitle(name);
		}
	}
}
