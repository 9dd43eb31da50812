/*
 * Sets up and reads the game-setup screen: the constructor creates the support folders, starts log
 * capture and fills the built-in AI tiers. Later calls fill the player-type and map combo boxes
 * and read their selections. buildOptions turns those selections into a LuxOptions for a new game.
 * In headless mode most getters ignore the widgets and read static fields of Lux or stored
 * preferences instead. Shown windows are tracked through the FrameListener callbacks, and the game
 * resets when the last one hides. A counter kept in savedSelection is loaded from a file and from
 * preferences, can be advanced, and is written back by exitGame.
 */
package com.sellaza.lux;

import com.sellaza.lux.gui.GameControllerGUI;
import com.sellaza.lux.gui.JoinGameDialog;
import com.sellaza.lux.gui.LuxMainWindow;
import com.sellaza.lux.gui.UpdateChecker;
import com.sellaza.lux.netboss.Announcer;
import com.sellaza.lux.plugin.PluginManager2;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.CapturingStream;
import com.sellaza.tools.Debug;
import com.sellaza.tools.FileCopier;
import com.sellaza.tools.FileUtils;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Settings;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AddressField;
import com.sellaza.ui.ChatArea;
import com.sellaza.ui.ColorSwatch;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.FrameListener;
import com.sellaza.ui.MarketingSplash;
import com.sellaza.ui.MusicEngine;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.SoundCheckBox;
import com.sellaza.ui.SoundComboBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.prefs.Preferences;

/**
 * Subclasses supply the abstract hooks. finishIfComplete calls launchGame, onHide calls resetGame,
 * and exitGame calls closeWindows, saveState and exit. The widget fields must be built by the
 * subclass before refreshPlayerChoices, handleMessage or any GUI-mode getter runs, since those
 * dereference them directly.
 */
public abstract class LuxSetupBase implements FrameListener {

	/**
	 * Holds the thread that ran the constructor.
	 */
	public Thread mainThread;

	/**
	 * Gates finishIfComplete and the counter saving in exitGame; getTrialMode returns it
	 * unchanged.
	 */
	public boolean started;

	/**
	 * Counter returned by getGamesPlayed. loadSavedSelection raises it to the larger of the file
	 * and preference values, and advanceSelection increments it and stores it.
	 */
	protected int savedSelection;

	/**
	 * True only while refreshPlayerChoices is rebuilding the type boxes.
	 */
	protected boolean refreshing = false;

	/**
	 * Set by exitGame before windows are closed, so that onHide does not reset the game or reopen
	 * dialogs during shutdown.
	 */
	protected boolean exiting = false;

	/**
	 * Windows currently shown, added by onShow without duplicates and removed by onHide; when it
	 * becomes empty the setup screen resets.
	 */
	protected Vector listeners = new Vector();

	/**
	 * Static, so it points at the most recently constructed instance and is null until one exists.
	 */
	protected static LuxMainWindow gui;

	protected Random random;

	/**
	 * Every selectable AI name; starts empty and is rebuilt by refreshPlayerChoices, which
	 * getRandomAI2(0) depends on because Random.nextInt(0) throws.
	 */
	protected Vector allAIs;

	protected Vector easyAIs;

	protected Vector mediumAIs;

	protected Vector hardAIs;

	/**
	 * Names of agent classes found on disk; null until refreshPlayerChoices runs.
	 */
	protected Vector otherAIs;

	/**
	 * Six rows are assumed: the loops in refreshPlayerChoices, buildOptions and getVersion index 0
	 * to 5.
	 */
	protected SoundComboBox[] playerTypeBoxes;

	protected AddressField[] playerNameFields;

	public ColorSwatch[] playerColourButtons;

	/**
	 * Holds board names with rating marks, then two link entries, then an optional generator
	 * header followed by generator choices.
	 */
	protected SoundComboBox mapList;

	protected SoundComboBox scenarioList;

	/**
	 * Its index is translated by isLocalGame, getModeCode and isNetworkGame; index 0 is a local
	 * game.
	 */
	protected SoundComboBox modeList;

	protected SoundCheckBox networkCheckbox;

	protected SoundCheckBox publicCheckbox;

	protected SoundCheckBox optionCheckbox;

	/**
	 * True while handleMessage empties and refills mapList.
	 */
	protected boolean fillingList = false;

	public abstract void launchGame();

	public abstract void resetGame();

	public abstract void saveState();

	public abstract void exit();

	public abstract void closeWindows();

	/**
	 * The star and king marks are appended to board names in handleMessage; stripRatingSuffix
	 * removes them and also the rook, which is never appended here.
	 */
	public static final String HOLLOW_STAR = "\u2606";

	public static final String FILLED_STAR = "\u2605";

	public static final String BLACK_KING = "\u265A";

	public static final String BLACK_ROOK = "\u265C";

	/**
	 * Returns the static set by the constructor, or null before any instance is created.
	 */
	public static LuxMainWindow getGui() {
		return gui;
	}

	public LuxSetupBase() {
		// The cast means only a LuxMainWindow subclass can be constructed; any other subclass
		// fails here with ClassCastException.
		gui = (LuxMainWindow) this;

		//////////////////// setup ///////////////////////////
		UpdateChecker
				.configure("https://updates.example/", 6.643F, gui);

		// Folder names are appended directly to getSupportPath() with no separator added in this
		// code.
		File agents = new File(AppPaths.getSupportPath() + "Agents");
		// One-time cleanup: the flag is stored before the check, so it runs at most once even if
		// deleting fails or the folder is missing.
		if (!Preferences2.getBoolean("removedOldClasses", false)) {
			Preferences2.putBoolean("removedOldClasses", true);
			// folders older than this timestamp still hold classes from the old layout
			if (agents.exists()
					&& agents.lastModified() < 1132638653132L) {
				Debug
						.log("The Agents and MapGenerators folders were created before the switch to the 5.2 packaged versions."
								+ " Delete any existing classes");
				// Removes only loose .class files, from both the Agents and MapGenerators folders.
				FileUtils.deleteFilesEndingWith(agents, ".class");
				FileUtils.deleteFilesEndingWith(new File(AppPaths.getSupportPath() + "MapGenerators"),
						".class");
			}
		}

		// mkdirs also creates missing parents and returns quietly when the folder already exists,
		// so these calls are repeatable on every start.
		new File(AppPaths.getSupportPath() + "Boards").mkdirs();
		new File(AppPaths.getSupportPath() + "Boards" + File.separator + "Generated")
				.mkdirs();
		new File(AppPaths.getSupportPath() + "Boards" + File.separator + "Saved").mkdirs();

		new File(AppPaths.getSupportPath() + "Agents").mkdirs();
		new File(AppPaths.getSupportPath() + "MapGenerators").mkdirs();

		new File(AppPaths.getSupportPath() + "Themes").mkdirs();

		// Started before the diagnostic printlns below so that they are among the output routed to
		// log.txt in the support folder.
		CapturingStream.captureTo(AppPaths.getSupportPath() + "log.txt");
		System.out.println("Lux version 6.643 starting"
				+ " under user " + System.getProperty("user.name"));
		System.out.println("  -> OS: " + System.getProperty("os.name") + " / "
				+ System.getProperty("os.version") + " / "
				+ System.getProperty("os.arch"));
		System.out.println("  -> VM: " + System.getProperty("java.version")
				+ " / " + System.getProperty("java.class.version"));
		// An unset property is concatenated as the text null, so this line prints even when
		// neither rendering flag was given.
		System
				.out
				.println("  -> HWGR: "
						+ System.getProperty("sun.java2d.opengl")
						+ " / "
						+ System
								.getProperty("sun.java2d.d3d"));
		System.out.println("  -> TEMP: " + System.getProperty("java.io.tmpdir"));
		System.out.println("  -> support: " + AppPaths.getSupportPath());
		System.out.println("  -> jar: " + AppPaths.getJarPath());

		/////////// init game //////////////////////

		random = new Random();
		mainThread = Thread.currentThread();

		// allAIs stays empty here; only refreshPlayerChoices fills it.
		allAIs = new Vector();
		easyAIs = new Vector();
		mediumAIs = new Vector();
		hardAIs = new Vector();
		// Three easy, four medium and four hard built-in names; getRandomAI2 draws from these
		// tiers and refreshPlayerChoices lists them in this order.
		easyAIs.add("Angry");
		easyAIs.add("Communist");
		easyAIs.add("Stinky");
		mediumAIs.add("Cluster");
		mediumAIs.add("Pixie");
		mediumAIs.add("Shaft");
		mediumAIs.add("Yakool");
		hardAIs.add("Boscoe");
		hardAIs.add("EvilPixie");
		hardAIs.add("Killbot");
		hardAIs.add("Quo");

		////////////// init gui ///////////////

		if (!Settings.headless) {

			// register to be told when windows are shown or hidden
			PersistentFrame.register(this);

		}

	}

	/**
	 * Prints free, total and maximum heap in millions of bytes once a second, forever; for example
	 * 268435456 bytes prints as 268. Interrupts are swallowed, so the loop never ends.
	 */
	private void startMemoryMonitor() {
		Thread t = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
					System.out
							.println("free mem = " + Runtime.getRuntime().freeMemory() / 1000000 + " / "
									+ Runtime.getRuntime().totalMemory() / 1000000 + ", max = "
									+ Runtime.getRuntime().maxMemory() / 1000000);
				}
			}
		};

		t.start();
	}

	/**
	 * Any failure reading the file is ignored: a missing file, or an empty first line making
	 * parseInt throw, leaves the counter as it was.
	 */
	public void loadSavedSelection() {
		try {
			BufferedReader hideAndSeek = new BufferedReader(
					new FileReader(LuxMainWindow.getHideNSeekPath()));
			String savedSelectionStr = hideAndSeek.readLine();
			hideAndSeek.close();
			savedSelection = Math.max(Integer.parseInt(savedSelectionStr),
					savedSelection);
		} catch (Throwable ex) {
		}

		try {
			// The Preferences lookup only runs when the runtime reports class version 48.0 or
			// higher; failures are printed and skipped.
			if (Float.parseFloat(System.getProperty("java.class.version")) >= 48.0) {
				int newIntPrefs = Preferences2.getInt("savedSelection", 0);
				savedSelection = Math.max(savedSelection, newIntPrefs);
			}
		} catch (Throwable t) {
			System.out.println(t);
		}

		// A negative result becomes 30, which meets the threshold checked in finishIfComplete.
		if (savedSelection < 0) {
			savedSelection = 30;
		}
	}

	/**
	 * Difficulty codes: 0 any AI, 1 easy, 2 easy or medium, 3 medium, 4 medium or hard, 5 hard;
	 * anything else logs and returns null.
	 */
	public String getRandomAI2(int difficulty) {
		switch (difficulty) {
		case 0:
			return (String) allAIs.get(random.nextInt(allAIs.size()));
		case 1:
			return (String) easyAIs.get(random.nextInt(easyAIs.size()));
		case 2: {
			// Mixed tiers draw one index over both lists combined, so each name is equally likely.
			// With 3 easy and 4 medium, nextInt(7) giving 5 maps to mediumAIs index 2, Shaft.
			int index = random.nextInt(easyAIs.size() + mediumAIs.size());
			if (index < easyAIs.size()) {
				return (String) easyAIs.get(index);
			} else {
				return (String) mediumAIs.get(index - easyAIs.size());
			}
		}
		case 3:
			return (String) mediumAIs.get(random.nextInt(mediumAIs.size()));
		case 4: {
			// Same scheme with hard first: with 4 hard and 4 medium, nextInt(8) giving 6 maps to
			// mediumAIs index 2.
			int index = random.nextInt(hardAIs.size() + mediumAIs.size());
			if (index < hardAIs.size()) {
				return (String) hardAIs.get(index);
			} else {
				return (String) mediumAIs.get(index - hardAIs.size());
			}
		}
		case 5:
			return (String) hardAIs.get(random.nextInt(hardAIs.size()));
		default:
			System.out.println("Lux -> ERROR in getRandomAI(). bad diffcode (" + difficulty + ").");
			return null;
		}
	}

	/**
	 * Clears the same 18 tutorial keys that enableTutorial sets; the two lists must stay in step.
	 * It then has GameControllerGUI reload the flags so the change applies without restarting.
	 */
	public void disableTutorial() {
		Preferences2.putBoolean("tutorialStart", false);
		Preferences2.putBoolean("tutorialStart2", false);
		Preferences2.putBoolean("tutorialStart3", false);
		Preferences2.putBoolean("tutorialPlaceInitialArmies", false);
		Preferences2.putBoolean("tutorialAttackDraw", false);
		Preferences2.putBoolean("tutorialTookCountry", false);
		Preferences2.putBoolean("tutorialEliminatedPlayer", false);
		Preferences2.putBoolean("tutorialAttackPhase", false);
		Preferences2.putBoolean("tutorialStartTurn", false);
		Preferences2.putBoolean("tutorialStartTurnWithSet", false);
		Preferences2.putBoolean("tutorialFirstCard", false);
		Preferences2.putBoolean("tutorialFirstFortifyPhase", false);
		Preferences2.putBoolean("tutorialPlaceInitialArmiesAll", false);
		Preferences2.putBoolean("tutorialMoveInArmies", false);
		Preferences2.putBoolean("tutorialShowCards", false);
		Preferences2.putBoolean("tutorialCashCards", false);
		Preferences2.putBoolean("tutorialIncomes", false);
		Preferences2.putBoolean("tutorialDoneMovingIn", false);

		GameControllerGUI.loadTutorialFlags();
	}

	/**
	 * Sets every tutorial key to true and reloads the flags, mirroring disableTutorial.
	 */
	public void enableTutorial() {
		Preferences2.putBoolean("tutorialStart", true);
		Preferences2.putBoolean("tutorialStart2", true);
		Preferences2.putBoolean("tutorialStart3", true);
		Preferences2.putBoolean("tutorialPlaceInitialArmies", true);
		Preferences2.putBoolean("tutorialAttackDraw", true);
		Preferences2.putBoolean("tutorialTookCountry", true);
		Preferences2.putBoolean("tutorialEliminatedPlayer", true);
		Preferences2.putBoolean("tutorialAttackPhase", true);
		Preferences2.putBoolean("tutorialStartTurn", true);
		Preferences2.putBoolean("tutorialStartTurnWithSet", true);
		Preferences2.putBoolean("tutorialFirstCard", true);
		Preferences2.putBoolean("tutorialFirstFortifyPhase", true);
		Preferences2.putBoolean("tutorialPlaceInitialArmiesAll", true);
		Preferences2.putBoolean("tutorialMoveInArmies", true);
		Preferences2.putBoolean("tutorialShowCards", true);
		Preferences2.putBoolean("tutorialCashCards", true);
		Preferences2.putBoolean("tutorialIncomes", true);
		Preferences2.putBoolean("tutorialDoneMovingIn", true);

		GameControllerGUI.loadTutorialFlags();
	}

	/**
	 * Flushes right away so the new count is stored even if the program stops before exitGame.
	 */
	public void advanceSelection() {
		savedSelection++;
		Preferences2.putInt("savedSelection", savedSelection);
		Preferences2.flush();
	}

	public boolean getTrialMode() {
		return started;
	}

	public int getGamesPlayed() {
		return savedSelection;
	}

	/**
	 * Launches only when started is true and the counter has reached 30; it then flushes the debug
	 * log and returns true, otherwise it returns false and does nothing.
	 */
	public boolean finishIfComplete() {
		if (started && savedSelection >= 30) {
			launchGame();
			Debug.flush();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each window is recorded once, and the hook fires on every show, even a repeated one.
	 */
	@Override
	public void onShow(Object window) {
		if (!listeners.contains(window)) {
			listeners.add(window);
		}
		onListChanged();
	}

	/**
	 * During exit it returns before onListChanged, so that hook is not called while shutting down.
	 */
	@Override
	public void onHide(Object window) {
		listeners.remove(window);
		if (exiting) {
			return;
		}

		// When the last window hides: a chat window reopens the join dialog; anything else,
		// including null, resets the game and starts the music sequence.
		if (listeners.size() == 0) {
			if (window != null && window instanceof ChatArea) {
				// the last window was a chat window: reopen the join dialog
				JoinGameDialog.open();
			} else {
				resetGame();
				MusicEngine.startTrackSequence(21);
			}
		}
		onListChanged();
	}

	/**
	 * Empty hook, called after each show and each hide outside of exit.
	 */
	public void onListChanged() {
	}

	/**
	 * Drops the message when Settings.quiet is on; otherwise passes it to Debug.log.
	 */
	static void debugLog(Object msg) {
		if (Settings.quiet) {
			return;
		}

		Debug.log(msg);
	}

	/**
	 * The generator list and the choices list are read as parallel lists, matched by index. The
	 * header text added here must match the one getMapGeneratorStartIndex searches for.
	 */
	private void addMapGeneratorChoices() {
		PluginManager2 manager = PluginManager2.getInstance();
		List generators = manager.getMapGenerators();
		List allChoices = manager.getMapGeneratorChoices();

		if (generators.size() > 0) {
			mapList.addItem(" -- "
					+ Strings.localize("MapGenerators") + " -- ");
		}
		for (int i = 0; i < generators.size(); i++) {
			try {
				List choices = (List) allChoices.get(i);
				String generatorName = ((LuxMapGenerator) generators.get(i)).name();
				for (int j = 0; j < choices.size(); ++j) {
					// A choice whose text is already in mapList, such as a board of the same name,
					// is logged and skipped, so the first entry keeps that name.
					if (mapList.containsItem(choices.get(j))) {
						debugLog("LuxMapGenerator '" + generatorName
								+ "' cannot use the choice '" + choices.get(j)
								+ "' because it is already present.");
					} else {
						mapList.addItem(choices.get(j).toString());
					}
				}
			} catch (Throwable t) {
				debugLog("LuxMapGenerator '" + generators.get(i).toString()
						+ "' threw an exception in getChoices() or name(): " + t);
				// A generator that throws is removed from both lists at the same index, and i is
				// decremented so the entry that moves into slot i is not skipped.
				generators.remove(generators.get(i));
				allChoices.remove(i);
				i--;
			}
		}
	}

	/**
	 * In the GUI, any entry above the generator header counts as a board file, including the
	 * placeholder and link entries.
	 */
	public boolean isBoardFileSelected() {
		if (Settings.headless) {
			Debug.log ("returning Lux.headlessGenerator=" + Lux.headlessGenerator);
			return !Lux.headlessGenerator;
		} else {
			return mapList.getSelectedIndex() < getMapGeneratorStartIndex();
		}
	}

	public String getBoardName() {
		if (Settings.headless) {
			return Lux.headlessBoard;
		} else {
			return getSelectedBoard();
		}
	}

	/**
	 * The index is made relative to the header, so 0 means the header itself is selected, which is
	 * treated as a random generator.
	 */
	public String getSelectedMapGenerator() {
		if (Settings.headless) {
			return Lux.headlessBoard;
		} else {
			int index = mapList.getSelectedIndex();
			int beginning = getMapGeneratorStartIndex();
			index -= beginning;
			if (index == 0) {
				// The random option was selected.
				if (modeList.getSelectedIndex() == 0) {
					// Regular game: pick until the map generator reports a non-zero player count.
					int playerCount = 0;
					// In a local game the draw repeats until LuxMainWindow reports a non-zero
					// player count for the chosen generator.
					while (playerCount == 0) {
						// The draw covers only the entries after the header. With the header at 12
						// and 16 items, nextInt(3)+1 gives 1 to 3, that is items 13 to 15.
						index = random.nextInt(mapList.getItemCount() - (beginning + 1)) + 1;
						String name = mapList.getItemText(index + beginning);
						System.out.println("Random MapGen " + index + " -- "
								+ mapList.getItemText(index + beginning));
						LuxMapGenerator generator = PluginManager2
								.getInstance().getMapGenerator(name);
						playerCount = LuxMainWindow
								.getMapGeneratorPlayerCount(generator, name);
					}
				} else {
					index = random.nextInt(mapList.getItemCount() - (beginning + 1)) + 1;
					System.out.println("Random MapGen " + index + " -- "
							+ mapList.getItemText(index + beginning));
				}
			}
			return mapList.getItemText(index + beginning);
		}
	}

	/**
	 * Returns -1 in this class.
	 */
	public int getForcedSelection() {
		return -1;
	}

	public boolean isLocalGame() {
		if (Settings.headless) {
			return false;
		}

		int selection = modeList.getSelectedIndex();
		if (selection == 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isNetworkAllowed() {
		if (Settings.headless) {
			return Preferences2.getBoolean("allowNetworkPlayers", true);
		} else {
			return networkCheckbox.isSelected();
		}
	}

	public boolean isInternetPublic() {
		if (publicCheckbox == null) {
			return Preferences2.getBoolean("internetPublic", true);
		}

		return publicCheckbox.isSelected();
	}

	/**
	 * Mode indexes 2 and 5 give code 1, 1 and 4 give code 2, and every other index gives 0;
	 * headless mode gives 1 only for quick mode.
	 */
	public int getModeCode() {
		if (Settings.headless) {
			if (Settings.quickMode) {
				return 1;
			} else {
				return 0;
			}
		} else {
			int chosen = modeList.getSelectedIndex();
			if (chosen == 2 || chosen == 5) {
				return 1;
			} else if (chosen == 1 || chosen == 4) {
				return 2;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Only mode indexes 1 to 3 count as network games in the GUI, while headless mode always
	 * reports a network game.
	 */
	public boolean isNetworkGame() {
		if (Settings.headless) {
			return true;
		} else {
			int selection = modeList.getSelectedIndex();
			return (0 < selection && selection < 4);
		}
	}

	//////////////////////// ops ///////////////////////////

	public LuxOptions getLuxOptions() {
		// Builds options for a local request, with network players not allowed.
		return buildOptions(false, false);
	}

	/**
	 * Headless mode builds the arrays from Lux statics and preferences; GUI mode reads the six
	 * player rows. Colours are slash-separated component strings throughout.
	 */
	public LuxOptions buildOptions(boolean isRemoteRequest,
			boolean machineAllowsNetworkPlayers) {
		String theirTypes[];
		String theirNames[];
		String theirColours[]; // in GraphicsUtil format
		boolean humanBits[];
		if (Settings.headless) {
			// With no type parameter, seat 0 is always Communist and seats 1 to 5 come from stored
			// preferences.
			if (Lux.playerTypeParam == null) {
				theirTypes = new String[] { "Communist",
						Preferences2.getString("playerTypes1", "Angry"),
						Preferences2.getString("playerTypes2", "EvilPixie"),
						Preferences2.getString("playerTypes3", "Pixie"),
						Preferences2.getString("playerTypes4", "Killbot"),
						Preferences2.getString("playerTypes5", "Boscoe") };
			} else if ("reapermix".equals(Lux.playerTypeParam)) {
				theirTypes = new String[] { "Communist", "Angry", "EvilPixie",
						"Boscoe", "Killbot", "Reaper" };
			} else if ("reaper2mix".equals(Lux.playerTypeParam)) {
				theirTypes = new String[] { "Communist", "Angry", "EvilPixie",
						"Reaper", "Killbot", "Reaper" };
			} else if ("bodmix".equals(Lux.playerTypeParam)) {
				theirTypes = new String[] { "Communist", "Angry", "EvilPixie",
						"Boscoe", "Killbot", "BotOfDoom" };
			} else if ("bommix".equals(Lux.playerTypeParam)) {
				theirTypes = new String[] { "Communist", "Angry", "EvilPixie",
						"Boscoe", "Killbot", "BotOMatic" };
			} else if ("networkplayeronly".equals(Lux.playerTypeParam)) {
				theirTypes = new String[] { Lux.playerTypeParam, Lux.playerTypeParam, Lux.playerTypeParam,
						Lux.playerTypeParam, Lux.playerTypeParam, Lux.playerTypeParam };
			} else if ("networkonlyreaper".equals(Lux.playerTypeParam)) {
				theirTypes = new String[] { "networkplayeronly",
						"networkplayeronly", "networkplayeronly",
						"networkplayeronly", "networkplayeronly", "Reaper" };
			} else if ("networkonlybod".equals(Lux.playerTypeParam)) {
				theirTypes = new String[] { "networkplayeronly",
						"networkplayeronly", "networkplayeronly",
						"networkplayeronly", "networkplayeronly", "BotOfDoom" };
			} else if ("networkonlybom".equals(Lux.playerTypeParam)) {
				theirTypes = new String[] { "networkplayeronly",
						"networkplayeronly", "networkplayeronly",
						"networkplayeronly", "networkplayeronly", "BotOMatic" };
			} else if ("networkonlybodreaper".equals(Lux.playerTypeParam)) {
				theirTypes = new String[] { "networkplayeronly",
						"networkplayeronly", "networkplayeronly",
						"networkplayeronly", "BotOfDoom", "Reaper" };
			} else {
				// Any other value is used as the type for all six seats; for example Killbot gives
				// six Killbot players.
				theirTypes = new String[] { Lux.playerTypeParam, Lux.playerTypeParam, Lux.playerTypeParam,
						Lux.playerTypeParam, Lux.playerTypeParam, Lux.playerTypeParam };
			}

			theirNames = new String[] { Preferences2.getString("playerNames0", "topknot"),
					Preferences2.getString("playerNames1", "Red"),
					Preferences2.getString("playerNames2", "Zoodiac"),
					Preferences2.getString("playerNames3", "blob"),
					Preferences2.getString("playerNames4", "k-OS"),
					Preferences2.getString("playerNames5", "Lux Luthor") };

			// Saved colours take priority over colorParam, which takes priority over the stored
			// preferences.
			String[] temp = null;
			if (Lux.savedColors != null) {
				Debug.log("Using saved player colors (clans)");
				temp = Lux.savedColors;
				theirColours = temp;
			} else if (Lux.colorParam != null) {
				Debug.log("headless colorParam=" + Lux.colorParam);
				if ("2v2v2".equals(Lux.colorParam)) {
					theirColours = new String[] { "0/0/0", "0/0/0.8", "0/0.6/0",
							"0.5/0.5/0.5", "0.4/0.6/1", "0.6/1/0.6" };
				} else if ("3v3".equals(Lux.colorParam)) {
					theirColours = new String[] { "0/0/0", "0/0/0.8",
							"0.5/0.5/0.5", "0.4/0.6/1", "1/1/1", "0.4/1/1" };
				} else if ("CLANS".equals(Lux.colorParam)) {
					theirColours = new String[] { "0/0/0", "0/0/0.8",
							"0.5/0.5/0.5",
							"0.4/0.6/1",
							"1/1/1", "0.4/1/1" };
				} else if ("classicmix".equals(Lux.colorParam)) {
					theirColours = new String[] { "0.2/0.8/1", "0.6/0.0/0.0",
							"0.0/0.6/0.4", "1.0/0.5/0.0", "0.9/0.866/0.9",
							"0.06/0.0/0.06" };
				} else if ("biodeuxmix".equals(Lux.colorParam)) {
					theirColours = new String[] { "0.15/0.25/0.8",
							"0.6/0.0/0.0", "0.8/0.1/0.8", "1.0/0.5/0.0",
							"0.9/0.866/0.9", "0.06/0.0/0.06" };
				} else if ("biomix".equals(Lux.colorParam)) {
					theirColours = new String[] { "0.15/0.25/0.8",
							"0.6/0.0/0.0", "0.0/0.6/0.4", "1.0/0.5/0.0",
							"0.9/0.866/0.9", "0.06/0.0/0.06" };
				} else if ("mix4".equals(Lux.colorParam)) {
					theirColours = new String[] { "0.15/0.25/0.8",
							"0.6/0.0/0.0", "0.0/0.6/0.4", "1.0/0.5/0.0",
							"0.9/0.866/0.9", "0.06/0.0/0.06" };
				} else {
					// An unrecognised colour value is used for all six seats.
					theirColours = new String[] { Lux.colorParam, Lux.colorParam, Lux.colorParam, Lux.colorParam,
							Lux.colorParam, Lux.colorParam };
				}
			} else {
				theirColours = new String[] { Preferences2.getString("PlayerColours1", "0.15/0.25/0.8"),
						Preferences2.getString("PlayerColours2", "0.6/0.0/0.0"),
						Preferences2.getString("PlayerColours3", "0.0/0.6/0.4"),
						Preferences2.getString("PlayerColours4", "1.0/0.5/0.0"),
						Preferences2.getString("PlayerColours5", "0.9/0.866/0.9"),
						Preferences2.getString("PlayerColours6", "0.06/0.0/0.06") };
			}

			// Headless games never mark a seat as human.
			humanBits = new boolean[] { false, false, false, false, false, false };

			if (Lux.scenarioMode) {
			}

			if (Lux.scenarioMode) {
			}

			// These scenario boards replace types and names with six seats ending in Empty. The
			// colours and humanBits chosen above are kept.
			if (Lux.scenarioMode
					&& ("Vancouver Biathlon".equalsIgnoreCase(Lux.headlessBoard)
					|| "Vancouver Competition Chase"
					.equalsIgnoreCase(Lux.headlessBoard) || "Winter Games - Short Track"
					.equalsIgnoreCase(Lux.headlessBoard))) {
				Debug.log("creating custom ops for Vancouver Biathlon");
				theirTypes = new String[] { "Communist", "Pixie", "Trotsky",
						"Killbot", "Reaper", "Empty" };
				theirNames = new String[] {
						Preferences2.getString("playerNames0", "topknot"),
						Preferences2.getString("playerNames1", "Ruu"),
						Preferences2.getString("playerNames2", "Zoodiac"),
						Preferences2.getString("playerNames3", "blob"), "VANOC",
						"Empty" };
			} else if (Lux.scenarioMode
					&& ("Vancouver Ski Jumping".equalsIgnoreCase(Lux.headlessBoard)
					|| "Winter Games - Curling".equalsIgnoreCase(Lux.headlessBoard) || "Winter Games - Speed Skating"
						.equalsIgnoreCase(Lux.headlessBoard))) {
				// These boards use five seats with their own colour set, so every array is rebuilt
				// at length five.
				Debug.log("creating custom ops for Vancouver Biathlon");
				theirTypes = new String[] { "Communist", "Trotsky", "Killbot",
						"Reaper", "Empty" };
				theirNames = new String[] {
						Preferences2.getString("playerNames0", "topknot"),
						Preferences2.getString("playerNames1", "Zoodiac"),
						Preferences2.getString("playerNames2", "blob"),
						Preferences2.getString("playerNames3", "k-OS"),
						"Empty" };
				// Lighter colours
				theirColours = new String[] { Preferences2.getString("PlayerColours1", "0.2/0.6/1.0"),
						Preferences2.getString("PlayerColours2", "0.6/0.0/0.0"),
						Preferences2.getString("PlayerColours3", "0.0/0.6/0.4"),
						Preferences2.getString("PlayerColours4", "1.0/0.6/0.0"),
						Preferences2.getString("PlayerColours5", "1.0/1.0/0.8") };
				humanBits = new boolean[] { false, false, false, false, false };
			} else if (Lux.scenarioMode && ("Shogun".equalsIgnoreCase(Lux.headlessBoard))) {
				Debug.log("creating custom ops for custom Shogun");
				theirTypes = new String[] { "Communist", "Reaper",
						"Empty" };
				theirNames = new String[] {
						Preferences2.getString("playerNames0", "topknot"),
						Preferences2.getString("playerNames1", "Zoodiac"),
						"Empty" };
				// Lighter colours
				theirColours = new String[] { Preferences2.getString("PlayerColours1", "0.2/0.6/1.0"),
						Preferences2.getString("PlayerColours2", "0.6/0.0/0.0"),
						Preferences2.getString("PlayerColours5", "1.0/1.0/0.8") };
				humanBits = new boolean[] { false, false, false };
			}

			// The board file is loaded at the scenario index. Its empty seat, if any, is
			// overwritten. All arrays are then cut to the scenario's player count by copying the
			// first numPlayers entries.
			if (Lux.scenarioMode) {
				try {
					BoardFile b = new BoardFile(Lux.headlessBoard, true);
					b.biohazard(Lux.scenarioIndex);
					if (b.getScenarioHasEmpty()) {
						int empty = b.getEmptyPlayerID();
						Debug.log("headless scenario empty player = " + empty);
						theirTypes[empty] = "Empty";
						theirNames[empty] = "Empty";
						theirColours[empty] = "0.0/0.0/0.0";
					}

					int numPlayers = b.getTotalScenarioPlayers();
					String tummy[] = new String[numPlayers];
					String kams[] = new String[numPlayers];
					String sums[] = new String[numPlayers];
					boolean humanZoots[] = new boolean[numPlayers];
					for (int i = 0; i < numPlayers; i++) {
						tummy[i] = theirTypes[i];
						kams[i] = theirNames[i];
						sums[i] = theirColours[i];
						humanZoots[i] = humanBits[i];
					}
					theirTypes = tummy;
					theirNames = kams;
					theirColours = sums;
					humanBits = humanZoots;
				} catch (Exception ex) {
					// Any exception while loading or trimming is printed, and the arrays go to
					// LuxOptions as they stood before this block.
					ex.printStackTrace();
				}
			}

			Debug.log("Creating new headless ops");
			// Passes true where the GUI path passes isRemoteRequest. Both paths call ensureSeed
			// before returning.
			LuxOptions ops = new LuxOptions(theirTypes, theirNames, theirColours,
					humanBits, true, machineAllowsNetworkPlayers);
			ops.ensureSeed();
			return ops;
		} else {
			// open up the scenario seeking
			Vector types = new Vector();
			Vector colours = new Vector();
			Vector names = new Vector();
			BoardFile b = null;
			// A scenario board file is read only for a local game with a board, not a generator,
			// selected; if loading fails, b stays null.
			if (isLocalGame() && mapList.getSelectedIndex() < getMapGeneratorStartIndex()) {
				try {
					Debug.log("Checkpoint BoardFile useScenario creation 872634");
					b = new BoardFile(getSelectedBoard(), true);
					b.biohazard(scenarioList.getSelectedIndex());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The seat count is one past the highest enabled type box, but at least 2. For
			// example, with boxes 0 to 3 enabled, cap is 4.
			int cap = 2;
			for (int i = 0; i < 6; ++i) {
				if (playerTypeBoxes[i].isEnabled()) {
					cap = i + 1;
				}
			}

			// A scenario seat locked as empty uses no widget row, so one extra seat is added to
			// make room for it.
			if (b != null && isLocalGame() && b.getScenarioHasEmpty()) {
				cap++;
			}

			// After an empty seat, the widget row trails the seat number by one. With seat 2
			// locked and cap 5, seats 0 and 1 read rows 0 and 1, seat 2 is Empty, and seats 3 and
			// 4 read rows 2 and 3.
			boolean hasBeenEmpty = false;
			Vector humanAdvantage = new Vector();
			for (int i = 0; i < cap; ++i) {
				int poof = i;
				if (hasBeenEmpty) {
					poof = i - 1;
				}

				String type = playerTypeBoxes[poof].getSelectedText();
				String nayme = playerNameFields[poof].getText().trim();
				// Names longer than 200 characters are cut to 199, and the field is updated so the
				// user sees the cut name.
				if (nayme.length() > 200) {
					nayme = nayme.substring(0, 199);
					playerNameFields[poof].setText(nayme);
				}
				// Locked empty seats take the colour of the sixth swatch and are never human.
				if (isLocalGame() && b != null && b.isPlayerEmptyLocked(i)) {
					types.add("Empty");
					colours.add(GraphicsUtil.colorToString(playerColourButtons[5]
							.getColor()));
					names.add("Empty");
					humanAdvantage.add(new Boolean(false));
					hasBeenEmpty = true;
				} else if (type.equals("<" + Strings.localize("random") + ">")) {
					types.add(getRandomAI2(0));
					colours.add(GraphicsUtil.colorToString(playerColourButtons[poof].getColor()));
					names.add(nayme);
					humanAdvantage.add(new Boolean(false));
				} else if (type.equals("-- " + Strings.localize("Easy") + " --")) {
					types.add(getRandomAI2(1));
					colours.add(GraphicsUtil.colorToString(playerColourButtons[poof].getColor()));
					names.add(nayme);
					humanAdvantage.add(new Boolean(false));
				} else if (type.equals("-- " + Strings.localize("Medium") + " --")) {
					types.add(getRandomAI2(3));
					colours.add(GraphicsUtil.colorToString(playerColourButtons[poof].getColor()));
					names.add(nayme);
					humanAdvantage.add(new Boolean(false));
				} else if (type.equals("-- " + Strings.localize("Hard") + " --")) {
					types.add(getRandomAI2(5));
					colours.add(GraphicsUtil.colorToString(playerColourButtons[poof].getColor()));
					names.add(nayme);
					humanAdvantage.add(new Boolean(false));
				} else if (type.equals("-- " + Strings.localize("Other") + " --")) {
					// Other draws from otherAIs, whose header is only listed when that list is
					// non-empty.
					int index = random.nextInt(otherAIs.size());
					types.add(otherAIs.get(index));
					colours.add(GraphicsUtil.colorToString(playerColourButtons[poof].getColor()));
					names.add(nayme);
					humanAdvantage.add(new Boolean(false));
				} else if (type.equals("<" + Strings.localize("networkplayeronly") + ">")) {
					types.add("networkplayeronly");
					colours.add(GraphicsUtil.colorToString(playerColourButtons[poof].getColor()));
					names.add(nayme);
					humanAdvantage.add(new Boolean(false));
				} else if (!type.equals("<" + Strings.localize("noplayer") + ">")) {
					colours.add(GraphicsUtil.colorToString(playerColourButtons[poof].getColor()));
					names.add(nayme);
					if (playerTypeBoxes[poof].getSelectedIndex() == 0) {
						types.add("Human");
						humanAdvantage.add(new Boolean(true));
					} else {
						types.add(type);
						humanAdvantage.add(new Boolean(false));
					}
				}
			}
			String types2[] = new String[types.size()];
			types.copyInto(types2);
			String names2[] = new String[names.size()];
			names.copyInto(names2);
			String colours2[] = new String[colours.size()];
			colours.copyInto(colours2);
			boolean humanAdvantage2[] = new boolean[humanAdvantage.size()];
			for (int i = 0; i < humanAdvantage2.length; ++i) {
				humanAdvantage2[i] = ((Boolean) humanAdvantage.get(i)).booleanValue();
			}

			// check for duplicate names
			for (int i = 0; i < names2.length; ++i) {
				if (names2[i].length() > 64) {
					names2[i] = names2[i].substring(0, 64).trim();
				}
				if (names2[i].trim().equals("")) {
					names2[i] = "noname" + random.nextInt(1000);
				}
				for (int i2 = i + 1; i2 < names2.length; ++i2) {
					if (names2[i].equals(names2[i2])) {
						names2[i2] = names2[i2] + random.nextInt(1000);
					}
				}
			}

			///////////////////////// build ops
			LuxOptions ops = new LuxOptions(types2, names2, colours2,
					humanAdvantage2, isRemoteRequest, machineAllowsNetworkPlayers, b);
			ops.ensureSeed();
			return ops;
		}
	}

	/**
	 * Headless mode returns Lux.hostName. Otherwise it takes the first row set to human: a blank
	 * name falls back to the OS user name, and then to ServerDude plus 0 to 99. With no human row
	 * it uses row 0's name marked as a dedicated host.
	 */
	public String getHostName() {
		if (Settings.headless) {
			return Lux.hostName;
		} else {
			for (int i = 0; i < playerTypeBoxes.length; ++i) {
				if (playerTypeBoxes[i].getSelectedIndex() == 0) {
					if ("".equals(playerNameFields[i].getText().trim())) {
						String name = System.getProperty("user.name", "noUserNameSet");
						if ("".equals(name.trim())) {
							name = "ServerDude" + random.nextInt(100);
						}
						return name;
					} else {
						return playerNameFields[i].getText().trim();
					}
				}
			}
			return playerNameFields[0].getText().trim() + " (dedicated host)";
		}
	}

	/** refills the list of maps and generators and selects the given board */
	public void handleMessage(String mapName) {
		// With no argument, the current selection's text is reused, rating marks included.
		if (mapName == null) {
			mapName = mapList.getSelectedText();
		} else if (mapName.endsWith(".luxb")) {
			// Removes the five-character .luxb extension.
			mapName = mapName.substring(0, mapName.length() - 5);
		}
		// mapName may be null here

		System.out.println("Fill up the list of maps and generators. -> " + mapName);
		fillingList = true;

		mapList.removeAllItems();
		Vector effectiveFiles = PluginManager2.getInstance().listPluginFiles();
		Preferences preferences = Preferences
		.userNodeForPackage(LuxWorld.class).node("RecordBook");
		int mapIndex = 0;
		for (int i = 0; i < effectiveFiles.size(); ++i) {
			String fileName = (String) effectiveFiles.get(i);
			String prettyName = fileName;
			// The RecordBook node stores per board: wm_ a win count, wmd_ a classic win count, and
			// wmds_ a summary read at character 0 for stars and character 2 for kings.
			int wins = preferences.getInt("wm_" + fileName, 0);
			int classicWins = preferences.getInt("wmd_" + fileName, 0);
			String classicSummary = preferences.get("wmds_" + fileName, null);
			int classicStarWins = 0;
			int classicKingWins = 0;
			if (classicSummary != null) {
				try {
					// A summary of 2/1 gives two filled stars and one king; the middle character
					// is never read, and a short or non-numeric summary is printed and counts as
					// zero.
					classicStarWins = Integer.parseInt(classicSummary.substring(
							0, 1));
					classicKingWins = Integer.parseInt(classicSummary.substring(
							2, 3));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (wins > 0 || classicWins > 0) {
				prettyName += " ";
			}
			for (int j = 0; j < classicStarWins; ++j) {
				prettyName += FILLED_STAR;
			}
			for (int j = 0; j < classicKingWins; ++j) {
				prettyName += BLACK_KING;
			}
			// Hollow stars are shown only when there are no classic wins, and at most five. Seven
			// wins and no summary give the name, a space and five hollow stars.
			for (int j = 0; j < wins; ++j) {
				if (classicWins == 0 && j < 5) {
					prettyName += HOLLOW_STAR;
				}
			}
			mapList.addItem(prettyName);
			// Records the list position of the board whose plain file name matches, since the
			// displayed text may carry marks and miss the match by name.
			if (fileName.equals(mapName)) {
				mapIndex = i;
			}
		}
		// An empty board section gets a placeholder, and the two link entries always follow it.
		// cycleToNextMap relies on these two entries sitting directly before the generator
		// section.
		if (mapList.getItemCount() == 0) {
			mapList.addItem("<" + Strings.localize("none") + ">");
		}
		mapList.addItem(" \u221E " + Strings.localize("GotoSavedBoards"));
		mapList.addItem(" \u221E " + Strings.localize("Getmoremaps"));


		// Reloading all of the Map Generator's info:
		PluginManager2.getInstance().loadMapGenerators();
		addMapGeneratorChoices();

		fillingList = false;
		if (mapName != null) {
			mapList.setSelectedItem(mapName);
			// See if it worked. If not, try the basic selection.
			if (!mapList.getSelectedItem().equals(mapName)) {
				if (mapIndex > 0) {
					mapList.setSelectedIndex(mapIndex);
				} else {
					mapList.setSelectedItem(mapName + " - normal");
					if (!mapList.getSelectedItem().equals(mapName + " - normal")) {
						mapList.setSelectedItem(mapName + " - medium");
					}
				}
			}
		}
		// If nothing resolves to a board, the first entry is selected.
		if (getSelectedBoard() == null) {
			// no board selected: fall back to the first entry
			mapList.setSelectedIndex(0);
		}
	}

	/** takes a '.luxb' path and installs it to the default map collection */
	public boolean installBoard4(String boardPath, boolean jumpToIt) {
		debugLog("Lux -> installBoard(" + boardPath + ", " + jumpToIt + ")");
		// Anything without the .luxb extension is refused with false before any file is touched.
		if (!boardPath.endsWith(".luxb")) {
			return false;
		}
		File boardFile = new File(boardPath);
		String boardName = boardFile.getName();
		String moveTo = AppPaths.getSupportPath() + "Boards" + File.separator + "Saved"
				+ File.separator + boardName;
		File canon = new File(moveTo);
		// With jumpToIt, an existing copy in Saved is deleted so the new file replaces it; without
		// it, the existing copy is kept and only selected.
		if (canon.exists() && jumpToIt == true) {
			canon.delete();
		}
		if (!canon.exists()) {
			// The source file is removed only after a successful copy; a failed copy shows an
			// error dialog and returns false.
			if (FileCopier.copy(boardPath, moveTo)) {
				try {
					boardFile.delete();
				} catch (Throwable t) {
					debugLog("Lux -> couldn't delete a custom board file after copying it.");
				}
			} else {
				debugLog("Lux -> error copying a custom board to the proper place");
				Debug.flush();
				Dialogs.showError(
						Strings
								.localize("Therewasanerrortryingtoaddthecustomboard")
								+ " '" + boardName + "'\n\nError code: 44653",
						Strings.localize("Error"));
				return false;
			}
		}
		// Refills the map list and selects the installed board by its name without extension.
		handleMessage(boardName.substring(0, boardName.length() - 5));
		return true;
	}

	/**
	 * Without a generator header this returns the item count, so every entry counts as a board in
	 * the comparisons that use it.
	 */
	protected int getMapGeneratorStartIndex() {
		int start = mapList.indexOf(" -- "
				+ Strings.localize("MapGenerators") + " -- ");
		if (start == -1) {
			return mapList.getItemCount();
		} else {
			return start;
		}
	}

	/** changes to the next saved board */
	public void cycleSavedBoard() {
		Debug.log("cycleSaved");

		// Headless mode advances Lux.headlessBoard to the next name in the Saved folder, wrapping
		// from the last to the first, and stores it. A board not in that list is left unchanged.
		if (Settings.headless) {
			List boards = new Vector();
			PluginManager2.collectPluginNames(
					new File(AppPaths.getSupportPath() + "Boards" + File.separator + "Saved"),
					"", boards);
			for (int i = 0; i < boards.size(); ++i) {
				if (boards.get(i).equals(Lux.headlessBoard)) {
					if ((i + 1) == boards.size()) {
						Lux.headlessBoard = boards.get(0).toString();
					} else {
						Lux.headlessBoard = boards.get(i + 1).toString();
					}
					Preferences2.putString("mapSelector", Lux.headlessBoard);
					break;
				}
			}

			return;
		} else {

			// Does nothing while a generator entry is selected.
			if (mapList.getSelectedIndex() >= getMapGeneratorStartIndex()) {
				return;
			}

			if (!Preferences2.getBoolean("cycleFolder", true)) {
				cycleToNextMap();
				return;
			}

			String folder = getSelectedBoard();
			// A board without a folder prefix steps forward until it reaches another board without
			// a slash.
			if (folder.indexOf("/") == -1) {
				debugLog("no folder for cycling");
				do {
					cycleToNextMap();
					Debug.log("next would be " + getSelectedBoard());
				} while (getSelectedBoard().indexOf("/") != -1);
				return;
			} else {
				// A board inside a folder steps forward until the selected name contains that
				// folder name anywhere.
				folder = folder.substring(0, folder.indexOf("/"));
				debugLog("Cycling inside folder: " + folder);
				do {
					cycleToNextMap();
				} while (getSelectedBoard().indexOf(folder) == -1);
			}
		}
	}

	protected void cycleToNextMap() {
		int newIndex = mapList.getSelectedIndex();
		newIndex++;
		// Reaching the header or either of the two link entries before it wraps to 0. With boards
		// 0 to 9, links 10 and 11 and the header at 12, moving on from 9 gives 0.
		if (newIndex == getMapGeneratorStartIndex()
				|| newIndex == getMapGeneratorStartIndex() - 1
				|| newIndex == getMapGeneratorStartIndex() - 2) {
			debugLog("cycle hit the end of the list");
			newIndex = 0;
		}
		mapList.setSelectedIndex(newIndex);
		debugLog("Cycling to index " + newIndex);
	}

	/**
	 * Every box gets the same order: Human, the easy, medium and hard headers each followed by
	 * their names, Other if any were found, random, then the entries for specific rows, then the
	 * Get more AIs link.
	 */
	public void refreshPlayerChoices() {
		allAIs = new Vector();
		refreshing = true;

		int numChoices = 6;

		// easy
		for (int i = 0; i < numChoices; i++) {
			playerTypeBoxes[i].removeAllItems();
			playerTypeBoxes[i].addItem(getHumanLabel());
			playerTypeBoxes[i].addItem("-- " + Strings.localize("Easy") + " --");
		}
		for (int i = 0; i < easyAIs.size(); i++) {
			allAIs.add(easyAIs.get(i));
			for (int j = 0; j < numChoices; ++j) {
				playerTypeBoxes[j].addItem((String) easyAIs.get(i));
			}
		}

		// medium
		for (int i = 0; i < numChoices; i++)
			playerTypeBoxes[i].addItem("-- "
					+ Strings.localize("Medium") + " --");
		for (int i = 0; i < mediumAIs.size(); i++) {
			allAIs.add(mediumAIs.get(i));
			for (int j = 0; j < numChoices; ++j) {
				playerTypeBoxes[j].addItem((String) mediumAIs.get(i));
			}
		}

		// hard
		for (int i = 0; i < numChoices; i++)
			playerTypeBoxes[i].addItem("-- " + Strings.localize("Hard") + " --");
		for (int i = 0; i < hardAIs.size(); i++) {
			allAIs.add(hardAIs.get(i));
			for (int j = 0; j < numChoices; ++j) {
				playerTypeBoxes[j].addItem((String) hardAIs.get(i));
			}
		}

		// other
		otherAIs = new Vector();
		// Only folders are scanned. Each file ending in .class loses its six-character suffix, so
		// Foo.class becomes Foo, and is added only if LuxClassLoader returns a class for it.
		String[] locations = LuxMainWindow.getAgentPaths();
		boolean errorShown = false;
		for (int j = 0; j < locations.length; ++j) {
			File agentFolder = new File(locations[j]);
			if (agentFolder == null || !agentFolder.isDirectory()) {
				continue;
			}
			String[] names = agentFolder.list();
			for (int i = 0; i < names.length; ++i) {
				try {
					if (names[i].endsWith(".class")) {
						Class rs = LuxClassLoader.loadAgent(names[i].substring(0, names[i].length() - 6));
						if (rs != null) {
							allAIs.add(names[i].substring(0, names[i].length() - 6));
							otherAIs.add(names[i].substring(0, names[i].length() - 6));
						}
					}
				} catch (UnsupportedClassVersionError e) {
					if (errorShown == false) { // only show error once
						Dialogs.showMessage(
								"Java Upgrade Needed",
								"Some of your installed AI plugins "
								+ "require a newer version of Java "
								+ "to work. Please go to www.java.com to update your Java.");
					}
					errorShown = true;
				}
			}
		}
		if (otherAIs.size() > 0) {
			for (int i = 0; i < numChoices; i++)
				playerTypeBoxes[i].addItem("-- "
						+ Strings.localize("Other") + " --");
			for (int i = 0; i < otherAIs.size(); ++i) {
				for (int j = 0; j < numChoices; ++j) {
					playerTypeBoxes[j].addItem((String) otherAIs.get(i));
				}
			}
		}

		// random and networkplayeronly
		for (int i = 0; i < numChoices; i++) {
			playerTypeBoxes[i].addItem("<" + Strings.localize("random") + ">");
		}
		// Rows 2 to 5 can be set to no player, while rows 1 to 5 can be network-only; row 0 gets
		// neither, so it always holds a real player.
		for (int i = 1; i < numChoices; i++) {
			// leave index 0 intact
			if (i > 1) {
				playerTypeBoxes[i].addItem("<"
						+ Strings.localize("noplayer") + ">");
			}
			playerTypeBoxes[i].addItem("<"
					+ Strings.localize("networkplayeronly") + ">");
		}

		for (int i = 0; i < numChoices; i++)
			playerTypeBoxes[i].addItem(" \u221E " + Strings.localize("GetmoreAIs"));

		// Restore the players choice from last game 
		for (int i = 0; i < 6; i++) {
			// A stored type that is no longer listed falls back to Human in row 0 and to the Easy
			// header in other rows.
			playerTypeBoxes[i].setSelectedItem(Preferences2.getValue("playerTypes" + i));
			if (!Preferences2.getString("playerTypes" + i, "").equals(
					playerTypeBoxes[i].getSelectedItem())) {
				debugLog("couldn't find player type: " + Preferences2.getValue("playerTypes" + i));
				if (i == 0) {
					playerTypeBoxes[i].setSelectedIndex(0);
				} else {
					playerTypeBoxes[i].setSelectedIndex(1);
				}
			}
		}

		refreshing = false;
	}

	//////////////////////////////////  exiting lux ///////////////////////////

	public void exitGame() {
		// Set first so that the onHide calls caused by closeWindows skip the reset.
		exiting = true;

		System.out.println("Lux is now exiting. Thanks for playing.");

		/////////////// notify all registered services /////////////////////////
		Announcer.notifyExit();

		closeWindows();

		// Save title selection
		if (started) {
			// When started, the counter is saved in three places: Preferences2, the hide-and-seek
			// file, and the Preferences node of LuxMainWindow.
			Preferences2.putInt("savedSelection", savedSelection);

			// Save the hide n seek
			if (!Debug.devMode) {
				try {
					// Outside dev mode, the file is unhidden before it is rewritten; failures are
					// only printed.
					FileCopier.setHidden(LuxMainWindow.getHideNSeekPath(), false);
				} catch (Exception cat) {
					System.out.println("Unhide n seek failed. No biggie.");
				}
			}
			try {
				PrintWriter hideAndSeek = new PrintWriter(new FileWriter(LuxMainWindow.getHideNSeekPath()));
				hideAndSeek.println(savedSelection);
				hideAndSeek.close();
			} catch (Throwable t) {
				System.out.println("Lux -> error 42ro0ckz0r.");
			}
			try {
				if (Float.parseFloat(System.getProperty("java.class.version")) >= 48.0) {
					Preferences p = Preferences.userNodeForPackage(LuxMainWindow.class);
					p.putInt("savedSelection", savedSelection);
					p.flush();
				}
			} catch (Throwable t) {
				System.out.println("Lux -> error code kawasaki.");
			}

			saveState();

			// show closing splash screen
			if (savedSelection > 2) {
				MarketingSplash ms = new MarketingSplash("Marketing_Closing.jpg",
						"closing");
				ms.show();
				return;
			}
		}
		Preferences2.flush();
		exit();
	}

	/**
	 * In dev mode a pawn symbol is added in front. The label must equal the box entry added in
	 * refreshPlayerChoices for getVersion to match it.
	 */
	public String getHumanLabel() {
		return (Debug.devMode ? "\u265F " : "")
				+ Strings.localize("Human");
	}

	/**
	 * Returns the trimmed name in the first human row, or row 0's name when no row is human.
	 */
	public String getVersion() {
		for (int i = 0; i < 6; ++i) {
			if (getHumanLabel().equals(playerTypeBoxes[i].getSelectedText())) {
				return playerNameFields[i].getText().trim();
			}
		}
		return playerNameFields[0].getText().trim();
	}

	public String getSelectedBoard() {
		return stripRatingSuffix(mapList.getSelectedText());
	}

	/**
	 * Removes trailing spaces and rating marks one character at a time; for example, Castle
	 * followed by a space, a filled star and a king becomes Castle. A board name that itself ends
	 * in a space or one of these symbols loses it too.
	 */
	public String stripRatingSuffix(String name) {
		while (name.endsWith(" ") || name.endsWith(FILLED_STAR)
				|| name.endsWith(HOLLOW_STAR) || name.endsWith(BLACK_ROOK)
				|| name.endsWith(BLACK_KING)) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

}
