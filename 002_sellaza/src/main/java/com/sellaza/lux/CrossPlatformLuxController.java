package com.sellaza.lux;

import com.sellaza.lux.gui.ClosingNagWindow;
import com.sellaza.lux.gui.GameControllerGUI;
import com.sellaza.lux.gui.JoinGame;
import com.sellaza.lux.gui.LuxController;
import com.sellaza.lux.gui.UpdateController;
import com.sellaza.lux.net.LuxTracker;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.DirectoryTool;
import com.sellaza.tools.FileTool;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.LogFile;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSChatArea;
import com.sellaza.widgets.SSCheckBox;
import com.sellaza.widgets.SSColorWell;
import com.sellaza.widgets.SSComboBox;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSFrameWatcher;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSTextField;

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
 * This is a class which has global controlling behavior for any version of Lux.
 *
 */
public abstract class CrossPlatformLuxController implements SSFrameWatcher {

	public Thread mainThread;
	
	public boolean sharewareVersion;
	
	protected int sharewareCount; // The count begins at 0 and it's supposed to quit at 30
	
	protected boolean ignoreAllComputerCheck = false;
	
	protected boolean killed = false;
	
	protected Vector windows = new Vector(); // List of all the Lux open windows.
    
	/** The shared controller is the singleton object for the entire program. Objects needing access to the controller can call LuxController.getInstance() to get the one and only instance. */
	protected static LuxController sharedController;
	public static LuxController getInstance() { return sharedController; }

	/**
	 * Loading from inside a jar is assumed. The URL looks like "jar:file:/x/Lux.jar!/com/...", and
	 * cutting the first 9 characters ("jar:file:") up to the last '!' leaves "/x/Lux.jar".
	 */
	public String jarLocation() {
		String fullClassName = getInstance().getClass().getName();
		String smallName = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
		String classLocation = getInstance().getClass().getResource(smallName + ".class").toString();
		// Run from a classes folder there is no jar (and no '!'): the class's own location is given.
		if (classLocation.lastIndexOf('!') == -1) return classLocation;
		classLocation = classLocation.substring(9, classLocation.lastIndexOf('!'));
		return classLocation;
	}

	protected Random rand;

	protected Vector allAgents, easyAgents, mediumAgents, hardAgents, moreAgents;

	// Comboboxes for selecting agent types.
	protected SSComboBox[] playerTypes;

	// Where the player name are entered.
	protected SSTextField[] playerNames;

	// Colors for each player
	public SSColorWell[] playerColors;

	protected SSComboBox mapSelector;

	protected SSComboBox bioLevel;

	protected SSComboBox mapStartingPosition;

	protected SSCheckBox allowNetworkPlayers;

	protected SSCheckBox internetPublic;

	public abstract void showSharewareOverWindow();
	public abstract void showNewGameWindow();
	public abstract void hideNewGameWindow();
	public abstract void terminate();
	public abstract void saveSelectionsToDefs();
	
	public CrossPlatformLuxController()
	{
		// This must run before any getInstance() call. UpdateController below and jarLocation()
		// further down both rely on it.
		sharedController = (LuxController) this;
		UpdateController.initUpdateController("http://updates.example/", PrefsCache.luxVersion, sharedController );
		
		// Clean up the old class folders if there is anything in them which has pre-5.2 stuff.
		File oldClassFolder = new File(DesktopTool.supportFolderPath() + "Agents");
        // The flag is stored before deleting, so this cleanup runs at most once even if the
        // deletion fails.
        if (!Prefs.getBoolean("removedOldClasses", false)) {
            Prefs.putBoolean("removedOldClasses", true);
            // Only a folder last modified before the fixed cutoff (milliseconds, as returned by
            // lastModified) has its .class files removed.
            if (oldClassFolder.exists() && oldClassFolder.lastModified() < 1132638653132L) {
                SS.debug("The Agents and MapGenerators folders were created before the switch to the 5.2 packaged versions. Delete any existing classes");
                DirectoryTool.deleteFilesWithSuffix(oldClassFolder, ".class");
                DirectoryTool.deleteFilesWithSuffix(new File(DesktopTool.supportFolderPath() + "MapGenerators"), ".class");
            }
        }
		
        // Make sure the support folders exist.
        new File(DesktopTool.supportFolderPath() + "Boards").mkdirs();
        new File(DesktopTool.supportFolderPath() + "Boards" + File.separator + "Generated").mkdirs();
        new File(DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved").mkdirs();
        new File(DesktopTool.supportFolderPath() + "Agents").mkdirs();
        new File(DesktopTool.supportFolderPath() + "MapGenerators").mkdirs();
        new File(DesktopTool.supportFolderPath() + "Themes").mkdirs();
        
        // The log copy is started first so the startup lines below land in log.txt.
        LogFile.copySystemOutputToFile(DesktopTool.supportFolderPath() + "log.txt");
        System.out.println("Lux version 6.11 starting under user " + System.getProperty("user.name"));
        System.out.println("  -> OS: " + System.getProperty("os.name") + " / " + System.getProperty("os.version") + " / " + System.getProperty("os.arch"));
        System.out.println("  -> VM: " + System.getProperty("java.version") + " / " + System.getProperty("java.class.version"));
        System.out.println("  -> support: " + DesktopTool.supportFolderPath());
        System.out.println("  -> jar: " + jarLocation());

		rand = new Random();

		mainThread = Thread.currentThread();

		// Assign the difficulty levels to the agent types.
		allAgents = new Vector();
		easyAgents = new Vector();
		mediumAgents = new Vector();
		hardAgents = new Vector();
		easyAgents.add("Angry");
		easyAgents.add("Communist");
		easyAgents.add("Stinky");
		mediumAgents.add("Cluster");
		mediumAgents.add("Pixie");
		mediumAgents.add("Shaft");
		mediumAgents.add("Yakool");
		hardAgents.add("Boscoe");
		hardAgents.add("EvilPixie");
		hardAgents.add("Killbot");
		hardAgents.add("Quo");
		
		if (!PrefsCache.headless)
		    SSFrame.setFrameWatcher(this);
	}
	
    private void startMemoryReportThread()
    {
        Thread t = new Thread() {
            @Override
            public void run() {
                // Interrupts are swallowed, so interrupting the thread does not stop the loop.
                // Values are in units of 1,000,000 bytes: 52,428,800 free prints 52.
                while (true) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                    }
                    System.out.println("free mem = " + (Runtime.getRuntime().freeMemory())/1000000 +
                            " / " + (Runtime.getRuntime().totalMemory())/1000000 + ", max = " + (Runtime.getRuntime().maxMemory())/1000000);
                }                
            }
        };
        t.start();
    }

	/**
	 * The count only ever rises here: it becomes the largest of the current value, the lock file
	 * and the prefs value. Example: file 5 and prefs 12 give 12. A missing or unparsable file or
	 * pref leaves the count unchanged.
	 */
	public void setInitialSharewareCount() {
		try {
		    // Check for a saved count in the lock file.
		    // If the file is deleted it will just create a new one when it quits.
		    BufferedReader in = new BufferedReader(new FileReader(LuxController.getSharewareFilename()));
		    String input = in.readLine();
		    in.close();
		    sharewareCount = Math.max( Integer.parseInt( input ), sharewareCount );
		} catch( Throwable e ) { }
		
		try {
		    // If we're on 1.4 or later, make sure that the value saved in preferences is as large as what was in the file.
		    // And of course if the preference is missing or corrupted it won't throw off the count if it is not there.
		    if (Float.parseFloat(System.getProperty("java.class.version")) >= 48.0f) {
		        sharewareCount = Math.max( sharewareCount, Prefs.getInt("savedSelection", 0) );
		    }
		} catch( Throwable e ) { System.out.println(e); }
		
		// Treat a negative count as used up.
		if( sharewareCount < 0 )
			sharewareCount = 30;
	}

	/**
	 * The codes run from 0 to 5, and any other code logs and returns null. Mixed codes draw evenly
	 * across both lists. Example: 3 easy and 4 medium agents gives nextInt(7), where 0 to 2 are
	 * easy and 3 to 6 map to medium index pos-3.
	 */
	public String getRandomAI(int diffcode) {
		switch (diffcode) {
			case 0 : // random
				return (String) allAgents.get(rand.nextInt(allAgents.size()));
			case 1 : // easy
				return (String) easyAgents.get(rand.nextInt(easyAgents.size()));
			case 2 : // easy/medium
				int pos = rand.nextInt(easyAgents.size() + mediumAgents.size());
				if (pos < easyAgents.size())
					return (String) easyAgents.get(pos);
				else
					return (String) mediumAgents.get(pos - easyAgents.size());
			case 3 : // medium
				return (String) mediumAgents.get(rand.nextInt(mediumAgents.size()));
			case 4 : // medium/hard
				// For code 4 the hard agents come first in the combined range, and medium agents
				// use pos2 - hardAgents.size().
				int pos2 = rand.nextInt(hardAgents.size() + mediumAgents.size());
				if (pos2 < hardAgents.size())
					return (String) hardAgents.get(pos2);
				else
					return (String) mediumAgents.get(pos2 - hardAgents.size());
			case 5 : // hard
				return (String) hardAgents.get(rand.nextInt(hardAgents.size()));
			default :
				System.out.println("Lux -> ERROR in getRandomAI(). bad diffcode (" + diffcode + ").");
				return null;
		}
	}

	public void stopTutorial() {
	    // This key list must match restartTutorial. Values are written before reloadTutorial reads
	    // them.
	    Prefs.putBoolean("tutorialStart", false);
	    Prefs.putBoolean("tutorialStart2", false);
	    Prefs.putBoolean("tutorialStart3", false);
	    
	    Prefs.putBoolean("tutorialPlaceInitialArmies", false);
	    Prefs.putBoolean("tutorialAttackDraw", false);
	    Prefs.putBoolean("tutorialTookCountry", false);
	    Prefs.putBoolean("tutorialEliminatedPlayer", false);
	    Prefs.putBoolean("tutorialAttackPhase", false);
	    Prefs.putBoolean("tutorialStartTurn", false);
	    Prefs.putBoolean("tutorialStartTurnWithSet", false);
	    Prefs.putBoolean("tutorialFirstCard", false);
	    Prefs.putBoolean("tutorialFirstFortifyPhase", false);
	    
	    Prefs.putBoolean("tutorialPlaceInitialArmiesAll", false);
	    Prefs.putBoolean("tutorialMoveInArmies", false);
	    Prefs.putBoolean("tutorialShowCards", false);
	    Prefs.putBoolean("tutorialCashCards", false);
	    Prefs.putBoolean("tutorialIncomes", false);
	    Prefs.putBoolean("tutorialDoneMovingIn", false);
	    
	    GameControllerGUI.reloadTutorial();
	}
	public void restartTutorial() {
	    Prefs.putBoolean("tutorialStart", true);
	    Prefs.putBoolean("tutorialStart2", true);
	    Prefs.putBoolean("tutorialStart3", true);
	    
	    Prefs.putBoolean("tutorialPlaceInitialArmies", true);
	    Prefs.putBoolean("tutorialAttackDraw", true);
	    Prefs.putBoolean("tutorialTookCountry", true);
	    Prefs.putBoolean("tutorialEliminatedPlayer", true);
	    Prefs.putBoolean("tutorialAttackPhase", true);
	    Prefs.putBoolean("tutorialStartTurn", true);
	    Prefs.putBoolean("tutorialStartTurnWithSet", true);
	    Prefs.putBoolean("tutorialFirstCard", true);
	    Prefs.putBoolean("tutorialFirstFortifyPhase", true);
	    
	    Prefs.putBoolean("tutorialPlaceInitialArmiesAll", true);
	    Prefs.putBoolean("tutorialMoveInArmies", true);
	    Prefs.putBoolean("tutorialShowCards", true);
	    Prefs.putBoolean("tutorialCashCards", true);
	    Prefs.putBoolean("tutorialIncomes", true);
	    Prefs.putBoolean("tutorialDoneMovingIn", true);
	    
	    GameControllerGUI.reloadTutorial();
	}
	
	/**
	 * The count is synced right away so it survives a crash before quit().
	 */
	public void upSharewareCount() { 
        sharewareCount++;		
        Prefs.putInt("savedSelection", sharewareCount);
        Prefs.sync();
	}

	public boolean isDemo() { return sharewareVersion; }

	public int getSharewareCount() { return sharewareCount; }

	/**
	 * This has side effects: when locked it shows the shareware window and beeps. Count 30 and
	 * above locks, and the full version never locks.
	 */
	public boolean isSharewareLocked() {
		if( sharewareVersion && sharewareCount >= 30 )
		{
			showSharewareOverWindow();
			SS.beep();
			return true;
		}
		else
			return false;
	}
	
	
	public void addMe(Object window) {
		// No duplicates are kept, so a single remove in killMe fully drops a window.
		if( !windows.contains( window ) ) {
			windows.add(window);
		}
	}
	
	// Remove a window that is being disposed. Check and see if we should bring
	// up the new game window because this was the last open window.
	public void killMe(Object dead) {
		// The window is removed even during shutdown. Only the early return depends on killed.
		windows.remove(dead);
		if( killed ) {
			// Don't bother doing anything if the game is shutting down.
			return;
		}
		// Closing the last window reopens either the join window (after a chat area) or the new
		// game window.
		if( windows.size() == 0 ) {
			// If there are no windows left open then the game is over
			// and the new game window needs to appear.
			if( dead != null && dead instanceof SSChatArea ) {
				JoinGame.show();
			}
			else
				showNewGameWindow();
		}
	}
	
	/**
	 * For debugging purposes, show the list of active windows
	 * that is being used to track quitting and opening windows.
	 */
	public void printActiveWindowList() {
		System.out.println("Active window list:");
		for (int i = 0; i < windows.size(); i++) {
			System.out.println(" -> " + windows.get(i));
		}
		System.out.println("End of list.");
	}
	
	static void debug( Object foo )
	{
		// Output is suppressed entirely in superfast mode.
		if( PrefsCache.superfast )
			return;
		else
		{
			System.out.println( foo );
			System.out.flush();
		}
	}
	
	/**
	 * Add the choices of each loaded map generator to the mapSelector.
	 */
	private void loadMapGeneratorsIntoSelector() {
		PluginManager pm = PluginManager.getInstance();
		List mapGenerators = pm.getMapGeneratorList();
		List mapGeneratorsChoices = pm.getMapGeneratorChoicesList();
	    for (int i=0; i<mapGenerators.size(); i++) {
	        try {
	        	List genChoices = (List) mapGeneratorsChoices.get(i);
		        String genName = ((LuxMapGenerator) mapGenerators.get(i)).name();
		        for (int c = 0; c<genChoices.size(); c++) {
		        	// A choice already in the selector is skipped, so the first generator to offer
		        	// a name keeps it.
		        	if (mapSelector.hasItem( genChoices.get(c) )) {
		        		debug("LuxMapGenerator '" + genName + "' cannot use the choice '" + genChoices.get(c) + "' because it is already present.");
		        	} else {
		        		mapSelector.addItem(genChoices.get(c).toString());
		        	}
		        }
	        } catch (Throwable e) {
	            // Something went wrong with the map generator. Don't include it.
	            debug("LuxMapGenerator '" + mapGenerators.get(i).toString() + "' threw an exception in getChoices() or name(): " + e);
	            // Removing shifts the later generators down one place, so i-- makes the loop visit
	            // the same index again. Choices added before the exception stay in the selector.
	            mapGenerators.remove(mapGenerators.get(i));
	            mapGeneratorsChoices.remove(i);
	            i--;
	            continue;
	        }
	    }
	}

	/**
	 * Return true if this game should be a custom board, and false if
	 * there should be a generated map.
	 */
	public boolean isCustomBoard() {
	    if (PrefsCache.headless) {
	        SS.debug("returning Lux.headlessGenerator=" + Lux.headlessGenerator);
	        return !Lux.headlessGenerator;
	    }
	        
		int selectionIndex = mapSelector.getSelectedIndex();
		int mapgenIndex = getMapGeneratorStartIndex();
		return (selectionIndex < mapgenIndex);
	}

	public String customBoardName() {
	    if (PrefsCache.headless) {
	        return Lux.mapParam;
	    }
	        
		return mapSelector.getSelectedString();
	}

	public String boardSize() {
	    if (PrefsCache.headless) {
	        return Lux.mapParam;
	    }
	        
		int selectionIndex = mapSelector.getSelectedIndex();
		int mapgenIndex = getMapGeneratorStartIndex();
		int boardSizeCalc = selectionIndex - mapgenIndex;
		
		// An offset of 0 means the generator header itself is selected, which is read as "pick a
		// random generator choice".
		if (boardSizeCalc == 0) {
			// Need to randomly pick a generator type. But does it have a starting scenario?
			// Don't pick one that has no scenario if we are trying for a scenario game.
			if ( mapStartingPosition.getSelectedIndex() == 0 ) {
				int scenarioPlayers = 0;
				// Keeps drawing until the drawn choice reports a non-zero scenario player count.
				while (scenarioPlayers == 0) {
					// The choices after the generator header fill count - (mapgenIndex+1) slots,
					// and nextInt(n)+1 gives an offset from 1 to n. Example: 10 items with the
					// header at 6 gives nextInt(3)+1, so index 7, 8 or 9.
					boardSizeCalc = rand.nextInt(mapSelector.getItemCount() - (mapgenIndex+1)) + 1;
					String choice = mapSelector.getTitleAt(boardSizeCalc + mapgenIndex);
					System.out.println("Random MapGen " + boardSizeCalc + " -- " + mapSelector.getTitleAt(boardSizeCalc + mapgenIndex));
					LuxMapGenerator mapgen = PluginManager.getInstance().getMapGeneratorForChoice(choice);
					scenarioPlayers = LuxController.getScenarioPlayersForMapGenerator(mapgen, choice);
				}
			} else {
				// Not a scenario start, so a blank scenario is workable.
				boardSizeCalc = rand.nextInt(mapSelector.getItemCount() - (mapgenIndex+1)) + 1;
				System.out.println("Random MapGen " + boardSizeCalc + " -- " + mapSelector.getTitleAt(boardSizeCalc + mapgenIndex));
			}
		} 
			
		return mapSelector.getTitleAt(boardSizeCalc + mapgenIndex);
	}

	public int boardNumber() {
		return -1;
	}
	
	public boolean useScenario() {
	    if (PrefsCache.headless) {
	        return false;
	    }
	        
		// Starting-position index 0 means a scenario start.
		return ( mapStartingPosition.getSelectedIndex() == 0 );
	}
	
	public boolean allowNetworkPlayers() {
	    if (PrefsCache.headless) {
	        return Prefs.getBoolean("allowNetworkPlayers", true);
	    }
	        
		return allowNetworkPlayers.isSelected();
	}
	
	public boolean internetPublic() {
	    // The check is on the checkbox being null, not on headless mode, so prefs are used
	    // whenever the checkbox was never built.
	    if (internetPublic == null) {
	        return Prefs.getBoolean("internetPublic", true);
	    } else {
	        return internetPublic.isSelected();
	    }
	}
	
	public int initialArmies() {
	    if (PrefsCache.headless) {
	        if (PrefsCache.forcePlaced)
	            return 1;
	        else
	            return 0;
	    }
	        
		int code = mapStartingPosition.getSelectedIndex();
		// Starting-position codes 2 and 5 give 1, codes 1 and 4 give 2, and all others give 0.
		if( code == 2 || code == 5 )
			return 1;
		else if ( code == 1 || code == 4 )
			return 2;
		else
			return 0;
	}
	
	public boolean initialCountries() {
	    if (PrefsCache.headless) {
	        return true;
	    }
	        
		int code = mapStartingPosition.getSelectedIndex();
		// Only codes 1 to 3 give initial countries.
		return ( 0 < code && code < 4 );
	}

	public LuxOptions currentOptions() 
	{
		return currentOptions(false, false);
	}
	/**
	 * Create a LuxOptions bundle to define the settings that the player has selected.
	 */
	public LuxOptions currentOptions(boolean forceAllowNetworkPlayersOn, boolean forceInternetPublicOn) {
        if (PrefsCache.headless) {
            // In headless mode, build the options from the prefs file.
            
            
            // Use values from Lux.agentParam if present to allow commandline definition
            String typePass[];
            // Each headless array holds six entries in slot order. The scenario cases below
            // replace all four arrays with matching shorter lengths.
            if (Lux.agentParam == null) {
                typePass = new String[] {"Communist", Prefs.get("playerTypes1", "Angry"), Prefs.get("playerTypes2", "EvilPixie"),
                        Prefs.get("playerTypes3", "Quo"), Prefs.get("playerTypes4", "Killbot"), Prefs.get("playerTypes5", "Boscoe")};
            } else if ("networkplayeronly".equals(Lux.agentParam)) {
                typePass = new String[] {Lux.agentParam, Lux.agentParam,
                        Lux.agentParam, Lux.agentParam, Lux.agentParam, "Reaper"};
            } else if ("networkbodreaper".equals(Lux.agentParam)) {
                typePass = new String[] {"networkplayeronly", "networkplayeronly",
                        "networkplayeronly", "networkplayeronly", "BotOfDoom", "Reaper"};
            } else if ("networkplayeronlyfull".equals(Lux.agentParam)) {
                typePass = new String[] {Lux.agentParam, Lux.agentParam,
                        Lux.agentParam, Lux.agentParam, Lux.agentParam, Lux.agentParam};
            } else {
                typePass = new String[] {Lux.agentParam, Lux.agentParam, Lux.agentParam, 
                        Lux.agentParam, Lux.agentParam, Lux.agentParam};
            }
            
            // Use preset names.
            String[] namePass = new String[] {Prefs.get("playerNames0", "topknot"), Prefs.get("playerNames1", "Red"),
                    Prefs.get("playerNames2", "Zoodiac"), Prefs.get("playerNames3", "blob"),
                    Prefs.get("playerNames4", "k-OS"), Prefs.get("playerNames5", "Lux Luthor")};
            String[] colorPass = new String[] {Prefs.get("PlayerColours1", "0.2/0.6/1.0"), Prefs.get("PlayerColours2", "0.6/0.0/0.0"),
                    Prefs.get("PlayerColours3", "0.0/0.6/0.4"), Prefs.get("PlayerColours4", "1.0/0.6/0.0"), Prefs.get("PlayerColours5", "1.0/1.0/0.8"), Prefs.get("PlayerColours6", "0.3/0.0/0.3") };
            if (Lux.memoryColor != null) {
                SS.debug("headless memoryColor=" + Lux.memoryColor);
                // This prints the current stack trace to standard error.
                Thread.dumpStack();
                if ("2v2v2".equals(Lux.memoryColor)) {
                    colorPass = new String[] {"0/0/0", "0/0/0.8", "0/0.6/0", "0.5/0.5/0.5", "0.4/0.6/1", "0.6/1/0.6" };
                } else if ("3v3".equals(Lux.memoryColor)) {
                    colorPass = new String[] {"0/0/0", "0/0/0.8", "0.5/0.5/0.5", "0.4/0.6/1", "1/1/1", "0.4/1/1" };
                } else {
                    colorPass = new String[] {Lux.memoryColor, Lux.memoryColor, Lux.memoryColor, Lux.memoryColor, Lux.memoryColor, Lux.memoryColor };
                }
            }
            
            
            boolean controlPass[] = new boolean[] {false, false, false, false, false, false};
            
            if (Lux.useScenario){
            }
            else {
            }
            
            if (Lux.useScenario) {
                // Boards with their own player profiles can be specialized here.
                if ("Vancouver Biathlon".equalsIgnoreCase(Lux.mapParam) ||
                        "Vancouver Competition Chase".equalsIgnoreCase(Lux.mapParam) ||
                        "Winter Games - Short Track".equalsIgnoreCase(Lux.mapParam))
                {
                    SS.debug("creating custom ops for Vancouver Biathlon");
                    typePass = new String[] {"Communist", "Pixie", "Trotsky", "Killbot", "Reaper", "Empty"};
                    namePass = new String[] {Prefs.get("playerNames0", "topknot"), Prefs.get("playerNames1", "Ruu"),
                            Prefs.get("playerNames2", "Zoodiac"), Prefs.get("playerNames3", "blob"),
                            "VANOC", "Empty" };
                }
                else if ("Vancouver Ski Jumping".equalsIgnoreCase(Lux.mapParam) || 
                        "Winter Games - Curling".equalsIgnoreCase(Lux.mapParam)||
                        "Winter Games - Speed Skating".equalsIgnoreCase(Lux.mapParam)) {
                    SS.debug("creating custom ops for Vancouver Biathlon");
                    typePass = new String[] {"Communist",  "Trotsky", "Killbot", "Reaper", "Empty"};
                    namePass = new String[] {Prefs.get("playerNames0", "topknot"),
                            Prefs.get("playerNames1", "Zoodiac"), Prefs.get("playerNames2", "blob"), Prefs.get("playerNames3", "k-OS"),
                            "Empty" };
                    colorPass = new String[] {Prefs.get("PlayerColours1", "0.2/0.6/1.0"), Prefs.get("PlayerColours2", "0.6/0.0/0.0"),
                            Prefs.get("PlayerColours3", "0.0/0.6/0.4"), Prefs.get("PlayerColours4", "1.0/0.6/0.0"), Prefs.get("PlayerColours5", "1.0/1.0/0.8")};
                    controlPass = new boolean[] {false, false, false, false, false};
                }
                else if ("Shogun".equalsIgnoreCase(Lux.mapParam)) {
                    SS.debug("creating custom ops for custom Shogun");
                    typePass = new String[] {"Communist", "Reaper", "Empty"};
                    namePass = new String[] {Prefs.get("playerNames0", "topknot"),
                            Prefs.get("playerNames1", "Zoodiac"), "Empty" };
                    colorPass = new String[] {Prefs.get("PlayerColours1", "0.2/0.6/1.0"), Prefs.get("PlayerColours2", "0.6/0.0/0.0"),
                            Prefs.get("PlayerColours5", "1.0/1.0/0.8")};
                    controlPass = new boolean[] {false, false, false };
                }
            }
            SS.debug("Creating new headless ops");
            // Headless games always pass true for network players and never pass a BoardFile.
            LuxOptions ops = new LuxOptions(typePass, namePass, colorPass, controlPass, true, forceInternetPublicOn);
            ops.ensureSeed();
            return ops;
        }
	        
		// Create a vector of player types, taking the types from the dropdowns.
		Vector agentTypes = new Vector();
		Vector agentColors = new Vector();
		Vector agentNames = new Vector();
		BoardFile boardFile = null;
		
		// A BoardFile is only built for a scenario on a board above the generator header. If that
		// fails, boardFile stays null and the empty-lock and scenario-empty checks are skipped.
		if( useScenario() && mapSelector.getSelectedIndex() < getMapGeneratorStartIndex()) {
		    try {
                SS.debug("Checkpoint BoardFile useScenario creation 872634");
		        boardFile = new BoardFile(mapSelector.getSelectedString(), true);
		        boardFile.biohazard(bioLevel.getSelectedIndex());
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		
		// Determine how many players need to be counted.
		// Players are indexed from 0, so we set the min to 2 and the highest that is enabled is the number count.
		// It works because player types are always enabled in order. Except if we have a scenario board.
		int totalPlayers = 2;
		// totalPlayers is the highest enabled row index plus one, with a floor of 2. Example: rows
		// 0 to 3 enabled gives 4. A scenario with an empty adds one, giving 5.
		for (int i=0; i<6; i++) {
		    if (playerTypes[i].isEnabled()) {
		        totalPlayers = i+1;
		    }
		}
		if (boardFile != null && useScenario() && boardFile.getScenarioHasEmpty()) {
		    // Add an empty for the player's position in the scenario.
		    totalPlayers++;
		}
		
		boolean addedEmpty = false;
		Vector guiControlled = new Vector();
		
		// Once an empty slot is inserted, the GUI rows lag the loop index by one, so counter = i -
		// 1 for every later slot. Only one lag is tracked. Example: 5 players with slot 2
		// empty-locked gives rows 0, 1, the empty, then rows 2 and 3.
		for (int i=0; i<totalPlayers; i++) {
		    // Once an empty slot has been inserted, the GUI rows lag the loop index by one.
		    int counter = i;
		    if (addedEmpty) {
		        // Adjust for the extra [inserted-empty] player loop index added.
		        counter--;
		    }
			String selectedString = playerTypes[counter].getSelectedString();
			String playerName = playerNames[counter].getText().trim();
			// This keeps 199 characters in the field; the name-clean-up loop below caps it further
			// at 64.
			if (playerName.length() > 200) {
				// Just to be sure.
				playerName = playerName.substring(0, 199);
				playerNames[counter].setText(playerName);
			}
			
			// Scenario boards can lock a player slot as empty.
			if ( useScenario() && boardFile != null && boardFile.isPlayerEmptyLocked(i)) {
			    agentTypes.add("Empty");
				agentColors.add( GraphicsTool.stringFromColor(playerColors[5].getColor()) );
				agentNames.add( "Empty" );
				guiControlled.add(new Boolean(false));
				addedEmpty = true;
			} else if( selectedString.equals("<" + Translator.getString("random") + ">") ) {
				// Find a random AI, then.
				agentTypes.add( getRandomAI(0) );
				agentColors.add( GraphicsTool.stringFromColor(playerColors[counter].getColor()) );
				agentNames.add( playerName );
				guiControlled.add(new Boolean(false));
			} else if( selectedString.equals("-- " + Translator.getString("Easy") + " --") ) {
				// Find a random easy AI, then.
				agentTypes.add( getRandomAI(1) );
				agentColors.add( GraphicsTool.stringFromColor(playerColors[counter].getColor()) );
				agentNames.add( playerName );
				guiControlled.add(new Boolean(false));
			} else if( selectedString.equals("-- " + Translator.getString("Medium") + " --") ) {
				// Find a random medium AI, then.
				agentTypes.add( getRandomAI(3) );
				agentColors.add( GraphicsTool.stringFromColor(playerColors[counter].getColor()) );
				agentNames.add( playerName );
				guiControlled.add(new Boolean(false));
			} else if( selectedString.equals("-- " + Translator.getString("Hard") + " --") ) {
				// Find a random hard AI, then.
				agentTypes.add( getRandomAI(5) );
				agentColors.add( GraphicsTool.stringFromColor(playerColors[counter].getColor()) );
				agentNames.add( playerName );
				guiControlled.add(new Boolean(false));
			} else if( selectedString.equals("-- " + Translator.getString("Other") + " --") ) {
				// Find a random plugin AI, then.
				int ai = rand.nextInt(moreAgents.size());
				agentTypes.add( moreAgents.get(ai) );
				agentColors.add( GraphicsTool.stringFromColor(playerColors[counter].getColor()) );
				agentNames.add( playerName );
				guiControlled.add(new Boolean(false));
			} else if ( selectedString.equals("<" + Translator.getString("networkplayeronly") + ">") ) {
				// This player will be a network player in a live game only.
				agentTypes.add( "networkplayeronly" );
				agentColors.add( GraphicsTool.stringFromColor(playerColors[counter].getColor()) );
				agentNames.add( playerName );
				guiControlled.add(new Boolean(false));
			} else if (selectedString.equals("<" + Translator.getString("noplayer") + ">")) {
				// Skip
			} else {
			    // A human or a specific agent was selected.
				agentColors.add( GraphicsTool.stringFromColor(playerColors[counter].getColor()) );
				agentNames.add( playerName );
				// Index 0 of every type combo is the human entry added first in fillPlayerTypes.
				if( playerTypes[counter].getSelectedIndex() == 0 ) {
					// Add as the human player
					agentTypes.add("Human");
					guiControlled.add(new Boolean(true));
				} else {
					// Add selected class name
					agentTypes.add( selectedString );
					guiControlled.add(new Boolean(false));
				}
			}
		}
		
		// Cast the data from vectors into a string and boolean array.
		String[] typePass = new String[agentTypes.size()];
		agentTypes.copyInto(typePass);
		String[] namePass = new String[agentNames.size()];
		agentNames.copyInto(namePass);
		String[] colorPass = new String[agentColors.size()];
		agentColors.copyInto(colorPass);
		boolean[] controlPass = new boolean[guiControlled.size()];
		for( int i=0; i<controlPass.length; i++ ) {
			controlPass[i] = (Boolean) guiControlled.get(i);
		}
		
		// Make sure that nobody has the same name as somebody else.
		for (int i=0; i<namePass.length; i++) {
			if( namePass[i].length() > 64 )
				namePass[i] = namePass[i].substring(0,64).trim();
			if( namePass[i].trim().equals("") )
				namePass[i] = "noname" + rand.nextInt(1000);
			for (int j=i+1; j<namePass.length; j++) {
				if (namePass[i].equals(namePass[j]))
					namePass[j] += rand.nextInt(1000);
			}
		}
        
		// Generate a LuxOptions bundle.
		LuxOptions ops = new LuxOptions(typePass, namePass, colorPass, controlPass, forceAllowNetworkPlayersOn, forceInternetPublicOn, boardFile);
		ops.ensureSeed();
		return ops;
	}

	public String userName() {
	    // Without a GUI the name comes from the command-line parameter.
	    if (PrefsCache.headless) {
	        return Lux.nameParam;
	    }
	    
		// Find the name of the user.
		// This should be the first human selection.
		// If that gives something blank, then try using
		// the system user name.
		// If that is blank then it returns a meaningless name.
		for (int i = 0; i < playerTypes.length; i++) {
			// The first human row wins. A blank name falls back to the system user name, then to
			// "ServerDude" plus 0 to 99. With no human row, row 0's name is marked as a dedicated
			// host.
			if( playerTypes[i].getSelectedIndex() == 0 ) {
				if( "".equals( playerNames[i].getText().trim() ) ) {
					String sysName = System.getProperty("user.name", "noUserNameSet");
					if( !"".equals( sysName.trim() ) )
						return sysName;
					else
						return "ServerDude" + rand.nextInt(100);
				}
				else
					return playerNames[i].getText().trim();
			}
		}
		return playerNames[0].getText().trim() + " (dedicated host)";
	}

	/**
	 * This is true only while fillMapSelector rebuilds the list and loads generators.
	 */
	protected boolean fillingMapSelector = false;
	
	/**
	 * Refill the mapSelector with the current map list and map generator choices.
	 */
	public void fillMapSelector(String selection) {
		// If the passed in selection is null, then use whatever is currently selected.
		if (selection == null) {
			// The selection is read before removeAllItems clears it.
			selection = mapSelector.getSelectedString();
		}
		debug("Fill up the list of maps and generators. -> " + selection);
		fillingMapSelector = true;
		mapSelector.removeAllItems();
	    
	    Vector mapList = PluginManager.getInstance().getMapList();
        mapSelector.addItemList(mapList);
        if (mapSelector.getItemCount() == 0) 
        {
            mapSelector.addItem("<" + Translator.getString("none") + ">");
        }
        mapSelector.addItem(" \u221e " + Translator.getString("GotoSavedBoards"));
        mapSelector.addItem(" \u221e " + Translator.getString("Getmoremaps") );
	    mapSelector.addItem(" -- " + Translator.getString("MapGenerators") + " -- ");
	    
	    // Load up the proper map generators.
        PluginManager.getInstance().loadMapGenerators();
        loadMapGeneratorsIntoSelector();
        
        fillingMapSelector = false;
        
		if( selection != null ) {
			// ".luxb" is 5 characters, and selector entries carry no suffix.
			if( selection.endsWith(".luxb") )
				selection = selection.substring(0, selection.length() - 5);
			mapSelector.setSelectedItem(selection);
		}
		// If the old selection is gone, the first entry is selected.
		if( mapSelector.getSelectedString() == null )
			mapSelector.setSelectedIndex(0);
		
	}
	
	/**
	 * Add the map input to the local Boards/Saved folder. Then fill the map selector
	 * and select it.
	 */
	public boolean installBoard(String filename, boolean overwrite)
	{
        debug("Lux -> installBoard(" + filename + ", " + overwrite + ")" );
		
		// Make sure it's a board file.
		if( !filename.endsWith(".luxb") )
			return false;
		
		// move the file from filename to the local Boards/Saved file
		File newBoard = new File(filename);
		String name = newBoard.getName();
		String moveTo = DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved" + File.separator + name;
		
		// Remove the old board if we're overwriting.
		File oldBoard = new File(moveTo);
		// Without overwrite, an existing saved board is kept and the source file is left alone,
		// but it is still selected below.
		if (oldBoard.exists() && overwrite) {
			oldBoard.delete();
		}
		
		// Copy the new board into the saved folder if it isn't there already.
		if( !oldBoard.exists() ) {
			if( !FileTool.copyFile(filename, moveTo) ) {
				debug("Lux -> error copying a custom board to the proper place");
				SS.beep();
				SSOptionPane.showMessageWithTitle(Translator.getString("Therewasanerrortryingtoaddthecustomboard") + " '" + name + "'\n\nError code: 44653", Translator.getString("Error"));
				return false;
			}
			else
			{
				// Everything worked, yay! Remove the original file.
				try {
					// A successful copy is followed by deleting the source, so the install acts as
					// a move.
					newBoard.delete();
				} catch( Throwable e ) {
					debug("Lux -> couldn't delete a custom board file after copying it.");
				}
			}
		}
		
		// Refill the mapSelector and select the installed board.
		fillMapSelector( name.substring( 0, name.length() - 5 ));
		
		return true;
	}
	
	/**
	 * Return the index that separates the hard maps from the map generators.
	 * We need to use a lookup because of the constant shifting of items around
	 * when things change.
	 */
	protected int getMapGeneratorStartIndex() {
		// The lookup is by translated text, so it must match the header string built in
		// fillMapSelector exactly.
		return mapSelector.getIndexOfItem(" -- " + Translator.getString("MapGenerators") + " -- " );
	}
	
	/**
	 * Cycle through the local Saved Boards that are in the mapSelector to find one that was in a cycling folder.
	 */
	public void cycleSaved() {
	    SS.debug("cycleSaved");
	    
	    // Headless cycling walks the Saved folder list, wraps from the last board to the first,
	    // and stores the result in prefs.
	    if (PrefsCache.headless) {
	        // Walk down the list of saved boards until we find the current one, then change it to the next one.
	        List mapList = new Vector();
	        
            PluginManager.buildMapListFromFolder(new File( DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved" ), "", mapList);
            
            for (int i=0; i<mapList.size(); i++) {
                
                if (mapList.get(i).equals(Lux.mapParam)) {
                    
                    if (i+1 == mapList.size()) {
                        Lux.mapParam = mapList.get(0).toString();
                    } else {
                        Lux.mapParam = mapList.get(i+1).toString();
                    }
                    Prefs.put("mapSelector", Lux.mapParam);
                    break;
                }
            }
            return;
	    }
	        
		// If the currently selected board is not a saved board at all, then we should not be cycling it.
		if( mapSelector.getSelectedIndex() >= getMapGeneratorStartIndex() )
			return;

		if( !Prefs.getBoolean("cycleFolder", true) )
		{
			incrementSelectedSavedBoard();
			return;
		}
		String name = mapSelector.getSelectedString();
		// Boards in a subfolder have "/" in their names. Top-level boards step only to other
		// top-level boards, and folder boards to entries containing the folder name. The current
		// board itself matches, so each loop stops at the latest on wrapping back to it.
		if( name.indexOf("/") == -1 ) {
			// We're not in a subdir.
			// Jump to the next item that is not in a subdir.
			debug("no folder for cycling");
			do {
				incrementSelectedSavedBoard();
			} while( mapSelector.getSelectedString().indexOf("/") != -1 );
		}
		else {
			// Get just the name of the current folder.
			name = name.substring(0, name.indexOf("/") );
			debug("Cycling inside folder: " + name);
			do {
				incrementSelectedSavedBoard();
			} while( mapSelector.getSelectedString().indexOf(name) == -1 );
		}
	}
	
	protected void incrementSelectedSavedBoard()
	{
		int index = mapSelector.getSelectedIndex();
		index++;
		if( index == getMapGeneratorStartIndex() || index == getMapGeneratorStartIndex() - 1 || index == getMapGeneratorStartIndex() - 2 )
			index = 0;
		mapSelector.setSelectedIndex(index);
		debug("Cycling to index " + index);
	}
	
	/**
	 * Fill up the player type combo boxes with the proper collection of
	 * selectable agent names.
	 */
	public void fillPlayerTypes() {
		// allAgents is rebuilt from the lists below and the plugin folders, which is what
		// getRandomAI(0) draws from.
		allAgents = new Vector();
		// This is set while the combos are refilled and cleared at the end.
		ignoreAllComputerCheck = true;
		
		// Add the human placeholder name for new player slots.
		for (int i = 0; i < 6; i++) {
			playerTypes[i].removeAllItems();
			playerTypes[i].addItem(getHumanName());
			playerTypes[i].addItem("-- " + Translator.getString("Easy") + " --");
		}
		// Add all the easy agent names.
		for (int i = 0; i < easyAgents.size(); i++) {
			allAgents.add( easyAgents.get(i) );
			for (int k = 0; k < 6; k++) {
				playerTypes[k].addItem( (String) easyAgents.get(i) );
			}
		}
		// Add all the medium agent names.
		for (int k = 0; k < 6; k++) {
			playerTypes[k].addItem("-- " + Translator.getString("Medium") + " --");
		}
		for (int i = 0; i < mediumAgents.size(); i++) {
			allAgents.add( mediumAgents.get(i) );
			for (int k = 0; k < 6; k++) {
				playerTypes[k].addItem( (String) mediumAgents.get(i) );
			}

		}
		// Add all the hard agent names.
		for (int k = 0; k < 6; k++) {
			playerTypes[k].addItem("-- " + Translator.getString("Hard") + " --");
		}
		for (int i = 0; i < hardAgents.size(); i++) {
			allAgents.add( hardAgents.get(i) );
			for (int k = 0; k < 6; k++) {
				playerTypes[k].addItem( (String) hardAgents.get(i) );
			}

		}

        
		// Now we're going to find all the extra agent classes in the plugin folder.
		moreAgents = new Vector();
		String[] agentLocations = LuxController.getAgentLocations();
		for (int l=0; l<agentLocations.length; l++) {
			File agentsDir = new File( agentLocations[l] );
			if (agentsDir != null && agentsDir.isDirectory() ) {
				// Get the list of agent classes.
				String[] filenames = agentsDir.list();
				
				// Make sure that they all implement Agent.
				for (int i = 0; i < filenames.length; i++) {
					try {
					    // Only .class files (6-character suffix) that SSClassLoader resolves to an
					    // agent are listed.
					    if( filenames[i].endsWith(".class") && SSClassLoader.getAgentNamed( filenames[i].substring(0, filenames[i].length() - 6) ) != null ) {
							allAgents.add( filenames[i].substring(0, filenames[i].length() - 6) );
							moreAgents.add( filenames[i].substring(0, filenames[i].length() - 6) );
						}
					} catch (UnsupportedClassVersionError versionx) {
						// SSClassLoader.getAgentNamed() throws this for plugins built for a newer Java.
						SSOptionPane.showMessageDialog("Java Upgrade Needed", "The plugin '' requires a newer version of Java to work. Please go to www.java.com to update your Java.");
					}
					
				}
			}
		}
		
		// And now add all the agents that were found.
		if (moreAgents.size() > 0) {
			for (int k = 0; k < 6; k++) {
				playerTypes[k].addItem("-- " + Translator.getString("Other") + " --");
			}
			for (int i = 0; i < moreAgents.size(); i++) {
				for (int k = 0; k < 6; k++) {
					playerTypes[k].addItem( (String) moreAgents.get(i) );
				}
			}
		}
		
		
		// Add the random agent and empty agent names to the end.
		for (int k = 0; k < 6; k++) {
			playerTypes[k].addItem("<" + Translator.getString("random") + ">");
		}
		
		// Slot 0 gets neither noplayer nor network-only, and slot 1 gets no noplayer, so at least
		// two player slots always remain.
		for (int k = 1; k < 6; k++) {
			if (k>1) {
				playerTypes[k].addItem("<" + Translator.getString("noplayer") + ">");
			}
			playerTypes[k].addItem("<" + Translator.getString("networkplayeronly") + ">");
		}
		for (int k = 0; k < 6; k++) {
			playerTypes[k].addItem(" \u221e " + Translator.getString("GetmoreAIs"));
		}

	    // Load these players. 
		for (int k = 0; k < 6; k++) {
			playerTypes[k].setSelectedItem(Prefs.get("playerTypes" + k));
			// If the saved type cannot be selected, slot 0 falls back to the human entry and other
			// slots to index 1, the "-- Easy --" entry.
			if( !Prefs.get("playerTypes" + k, "").equals(playerTypes[k].getSelectedItem()) ) {
				debug("couldn't find player type: " + Prefs.get("playerTypes" + k) );
				// The item could not be selected. Find something else for it.
				if (k==0) {playerTypes[k].setSelectedIndex(0);}
				else {playerTypes[k].setSelectedIndex(1);}
				
			}
		}
		ignoreAllComputerCheck = false;
	}
	
	/**
	 * This shuts down the whole show, so make sure we can handle being killed.
	 */
	public void quit() {
		// killed is set first so windows closed during shutdown do not bring up the new game
		// window through killMe.
		killed = true;
		debug("Lux is now exiting. Thanks for playing.");
		
		// Disconnect networks.
		LuxTracker.stop();
		
		// Save the player formations.
		saveSelectionsToDefs();
		
		// In shareware, keep track of how many times the user quits.
		if( sharewareVersion )
		{
			// Save the count in the defaults.
			Prefs.putInt("savedSelection", sharewareCount);
			
			
			// Unhide the shareware file on Windows so it can be written.
			if( !SS.isMacintosh ) {
				try {
					// The file is unhidden before writing because it may be hidden on Windows.
					FileTool.hideWindowsFile(LuxController.getSharewareFilename(), false);
				} catch( Exception e ) { System.out.println("Unhide n seek failed. No biggie."); }
			}
			
			try {
				PrintWriter file = new PrintWriter( new FileWriter(LuxController.getSharewareFilename()) );
				file.println( "" + sharewareCount );
				file.close();
			} catch ( Throwable e ) {
				System.out.println("Lux -> error 42ro0ckz0r.");
			}
			
			// If we have java 1.4 then store the count in the Preferences node too.
			try {
				if (Float.parseFloat(System.getProperty("java.class.version")) >= 48.0f) {
					Preferences p = Preferences.userNodeForPackage(LuxController.class);
					p.putInt("savedSelection", sharewareCount);
					p.flush();
				}
			} catch (Throwable e) {
				System.out.println("Lux -> error code kawasaki.");
			}
			
			// Close the new game window so that the "free version" warning window may appear.
			hideNewGameWindow();
			
			// Only if more than 2 games have been played should we show the nag window.
			if (sharewareCount > 2 ) {
				ClosingNagWindow.show(sharedController);
				return;
			}
		}
		
		// Save prefs.
		Prefs.sync();
		
		// Kill and exit.
		terminate();
	}
	
	public String getHumanName() {
		// On Macintosh the name gets a chess pawn prefix. This exact string is entry 0 in the type
		// combos and is compared in getDefaultJoinName.
		return (SS.isMacintosh? "\u265f " : "" ) + Translator.getString("Human") ;
	}
	
	/**
	 * Return the name of the first human player, or the first player's name
	 * if no player is human.
	 */
	public String getDefaultJoinName() {
		for (int k = 0; k < 6; k++) {
			// Rows are matched by the displayed text of the human entry.
			if (getHumanName().equals( playerTypes[k].getSelectedString() )) {
				return playerNames[k].getText().trim();
			}
		}
		return playerNames[0].getText().trim();
	}
}
