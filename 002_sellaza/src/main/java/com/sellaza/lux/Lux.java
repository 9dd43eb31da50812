/*
 * Starts the program from the command line. main() first scans the arguments for -headless and
 * sets Mac properties and the look and feel only when not headless. It then checks the Java class
 * version and walks the arguments again, storing settings in Prefs, PrefsCache and the static
 * fields here. After parsing it initializes the desktop and graphics tools and creates the
 * LuxController. Last, it moves entries from an old preferences node into the new Preferences,
 * RecordBook and PluginRatings nodes. The static fields are written by main() and read by other
 * classes, such as autoplay by the headless controller.
 */
package com.sellaza.lux;

import com.sellaza.lux.gui.AboutWindow;
import com.sellaza.lux.gui.LuxController;
import com.sellaza.lux.gui.PreferencesWindow;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSOptionPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ProgressMonitor;
import javax.swing.UIManager;

import net.roydesign.mac.MRJAdapter;

public class Lux
{
	/**
	 * Each of these Param fields takes its value from the matching argument (-name, -map, -agent,
	 * -time, -cards, -conts, -bio) and keeps its Java default when that argument is absent; each
	 * branch in main() decides what an invalid value leaves behind.
	 */
	public static String nameParam;
	public static String mapParam;
	public static String agentParam;
	public static int timeParam;
	public static int cardsParam;
	public static int contsParam;
	public static int bioParam;
	/**
	 * Stays -1 unless a -shuffle argument is given, in which case it holds the digits
	 * StringTool.captureTrailingNumbers takes from that argument.
	 */
	public static int shuffleMode = -1;
	
	public static int gameLimitLength = 0;

	// Set when the -map argument matched one of the map generators.
	public static boolean headlessGenerator = false;
	
	// headless mode autoplay
	public static boolean autoplay = true;
	
	// headless mode used for scenario
	public static boolean useScenario = false;
	
	public static String memoryColor;
	// Next-game settings from the host's /maxplayers, /winnerpicks and clan commands.
	public static int maxPlayers = 6;
	public static boolean winnerPicks = false;
	public static boolean winnerCanPickMap = false;
	public static String[] clanColors;

    
    public static void main(String[] args)
    {
    	// A -headless argument is looked for first, so it affects the Mac properties and the
    	// look-and-feel call.
    	for (int i=0; i<args.length; i++) {
    		if ("-headless".equals(args[i])) {
    			PrefsCache.headless = true;
    		}
    	}
    	if (SS.isMacintosh && !PrefsCache.headless) {
        	setMacintoshProperties();
        }
    	
    	if (!PrefsCache.headless) {
	    	setSystemLookAndFeel();
	    }
    	
    	
    	// Prefs is pointed at the LuxWorld package node named Preferences, the same node
    	// newPrefsNodeExists() probes and the migration fills.
    	Prefs.setPackageClassAndNode(LuxWorld.class, "Preferences");
    	SSApp.setup("Lux Delux", "Lux");
    	
    
	    float javaVersion = 0;
		try {
			// If the property is missing or not a number, javaVersion stays 0, which is below the
			// minimum, so the dialog shows and the program exits.
			javaVersion = Float.parseFloat(System.getProperty("java.class.version"));
		} catch (Exception e) { 
			System.out.println("Error parsing the java version at startup"); 
		}
		
		
		// Class version 48.0 corresponds to java 1.4.
		if (javaVersion < 48.0f) {
			if (SS.isMacintosh) {
				SSOptionPane.showMessageDialog("Lux requires a Java version 1.4 or greater to run. Go to Software Update in your System Preferences to update your versions of Java and Mac OS X.");
			} else {
				SSOptionPane.showMessageDialog("Lux requires a Java version 1.4 or greater to run. Please visit http://www.java.com to install an updated version of Java.");
			}
			System.exit(0);
		}
	    
	    // Load the Translator bundle.
	    Translator.loadBundle("LuxBundle");
	    // This second pass does the real parsing. Each argument is tested against the prefixes in
	    // order and the first match wins, so the startsWith branches also accept longer words; for
	    // example, -names=x is handled as -name with the value x.
	    for (int i=0; i< args.length; i++) {
			// -locale takes the following argument as its value and skips over it; when -locale is
			// the last argument, it falls through to the unknown-argument message.
			if ("-locale".equals(args[i]) && i+1 < args.length) {
				System.out.println("Lux option to set the locale to '" + args[i+1] + "'");
				Translator.setLocale(args[i+1]);
				i++;
			} else if ("-headless".equals(args[i])) {
				PrefsCache.headless = true;
				System.out.println(" ---- HEADLESS MODE: ");
				System.out.println(" ---- Lux is starting up in headless server mode. No GUI elements will appear.");
			} else if (args[i].startsWith("-shuffle")) {
				shuffleMode = StringTool.captureTrailingNumbers(args[i]);
				System.out.println(" Shuffle mode has been set to " + shuffleMode);
			} else if ("-superfast".equals(args[i])) {
				PrefsCache.superfast = true;
				System.out.println(" ---- SUPERFAST MODE: ");
				System.out.println("Lux is starting up in superfast mode. Anything that slows down the");
				System.out.println("running of a game will be left out - including debugging information! ");
				System.out.println("You should test your agent without superfast mode to find its bugs.");				
			} else if (args[i].startsWith("-name") ) {
				int equalPos = args[i].indexOf('=');
				// indexOf gives -1 when there is no '=', so equalPos < 2 rejects that as well as
				// an '=' directly after the dash.
				if (equalPos < 2) {
					System.out.println("Improper name given. Examples: -name=alex -name=Alex_Headless_Host");
				} else {
					String name = StringTool.underscoreToSpace(args[i].substring(equalPos+1));
					nameParam = name;
					Prefs.put("playerNames0", name);
				}				
			} else if (args[i].startsWith("-agent") ) {
				int equalPos = args[i].indexOf('=');
				if (equalPos < 2) {
					System.out.println("Improper agent given. Examples: -agent=Reaper -agent=networkplayeronly");
				} else {
					String name = StringTool.underscoreToSpace(args[i].substring(equalPos+1));
					agentParam = name;
				}				
			} else if (args[i].startsWith("-desc") ) {
				int equalPos = args[i].indexOf('=');
				if (equalPos < 2) {
					System.out.println("Improper description given. Examples: -desc=Come_play_with_me! -name=Restart_for_humans._Bots_first.");
				} else {
					Prefs.put("lastDescription", StringTool.underscoreToSpace(args[i].substring(equalPos+1)));
				}				
			} else if (args[i].startsWith("-map=") ) {
				int equalPos = args[i].indexOf('=');
				if (equalPos < 2) {
					System.out.println("Improper map given. Examples: -map=ClassicRisk -map=ToThePowerOfHex");
				} else {
					 String desiredMap = args[i].substring(equalPos+1);
					 System.out.println("Desired map = " + desiredMap);
					 // Map names are compared with their spaces stripped, so "Classic Risk" is
					 // chosen by -map=ClassicRisk. Setting desiredMap to null both ends the loop
					 // and marks the map as found for the checks below.
					 List mapList = PluginManager.getInstance().getMapList();
					 for (int j=0; j<mapList.size() && desiredMap != null; j++)
					 {
					 	String map = (String) mapList.get(j);
					 	if (StringTool.stripSpaces(map).equals(desiredMap))
					 	{
					 		mapParam = map;
					 		Prefs.put("mapSelector", map);
					 		System.out.println("Set the map to be " + map);
					 		desiredMap = null;
					 	}
					 }
					 
					 if (desiredMap != null)
					 {
					 	// Not found. Look into the map generators list.
					 	PluginManager.getInstance().loadMapGenerators();
					 	mapList = PluginManager.getInstance().getAllMapGeneratorChoices();
					 	for (int j=0; j<mapList.size() && desiredMap != null; j++)
					 	{
					 		String map = (String) mapList.get(j);
					 		SS.debug(map);
					 		if (StringTool.stripSpaces(map).equals(desiredMap))
					 		{
								mapParam = map;
								Prefs.put("mapSelector", map);
								headlessGenerator = true;
								System.out.println("Set the map generator to be " + map);
								desiredMap = null;
							}
					 	}
					 	
					 	if (desiredMap != null)
					 	{
					 		// Even the generated maps couldn't find it.
					 		System.out.println("Map not found. You must strip all spaces from the name. Examples: -map=ClassicRisk -map=ToThePowerOfHex");
					 	}
					}
				}	
			} else if (args[i].equals("-maplock") ) {
				// -maplock must match exactly, and it only ever sets the maplock preference to
				// true.
				Prefs.putBoolean("maplock", true);
			} else if (args[i].startsWith("-autoplay") ) {
				// Any -autoplay form not ending in "false" stores true; for example, -autoplay=no
				// stores true. This writes the autoplay preference, not the static autoplay field.
				if (args[i].endsWith("false") ) {
					Prefs.putBoolean("autoplay", false);
				} else {
					Prefs.putBoolean("autoplay", true);
				}				
			} else if (args[i].startsWith("-time") ) {
				int equalPos = args[i].indexOf('=');
				if (equalPos < 3) {
					System.out.println("Improper time given. Examples: -time=30 -time=60 -time=0 (for no limit)");
				} else {
					// If parsing fails, the timer settings are left as they were. Only an exact 0
					// disables it. Any value below 8 is raised to 8, so -time=5 gives 8.
					int seconds = -1;
					try {
						seconds = Integer.parseInt(args[i].substring(equalPos+1));
					} catch (Exception e) {
						System.out.println("Improper time given. Examples: -time=30 -time=60 -time=0 (for no limit)");
						// continue also skips the timeParam assignment below, so timeParam keeps
						// its earlier value.
						continue;
					}
					if (seconds == 0) {
						Prefs.putBoolean("turnTimer", false);
					} else {
						seconds = Math.max(seconds, 8);
						Prefs.putInt("turnTimerSeconds", seconds);
						Prefs.putBoolean("turnTimer", true);
					}
					timeParam = seconds;
				}
			} else if (args[i].startsWith("-port") ) {
				int equalPos = args[i].indexOf('=');
				if (equalPos < 3) {
					System.out.println("Improper time given. Examples: -port=6620");
				} else {
					// PrefsCache.hostPort changes only when the text after '=' parses as an
					// integer; otherwise the earlier port stays.
					int port = 6619;
					try {
						port = Integer.parseInt(args[i].substring(equalPos+1));
						PrefsCache.hostPort = port;
					} catch (Exception e) {
						System.out.println("Improper port given. Examples: -port=6620");
					}
				}
			} else if (args[i].startsWith("-unranked") ) {
				// -unranked, -placed and -scenario take no value and only switch their flag on.
				PrefsCache.forceUnranked = true;
			} else if (args[i].startsWith("-placed") ) {
				PrefsCache.forcePlaced = true;
			} else if (args[i].startsWith("-scenario") ) {
				useScenario = true;
			} else if (args[i].startsWith("-transfer") ) {
				if (args[i].endsWith("false") ) {
					Prefs.putBoolean("cardTransfer", false);
				} else {
					Prefs.putBoolean("cardTransfer", true);
				}
			} else if (args[i].startsWith("-immediate") ) {
				if (args[i].endsWith("false") ) {
					Prefs.putBoolean("immediateCardCash", false);
				} else {
					Prefs.putBoolean("immediateCardCash", true);
				}
			} else if (args[i].startsWith("-cards") ) {
				int equalPos = args[i].indexOf('=');
				if (equalPos < 3) {
					System.out.println("Improper card sequence given. Examples: -cards=555 -cards=468 -cards=4681015");
				
				} else {
					// getIDFromString returns -1 for a sequence it does not recognize; then
					// cardsParam becomes -1 and no cardSequence preference is written.
					int cardSequenceID = CardSequence.getIDFromString(args[i].substring(equalPos+1));	
					if (cardSequenceID == -1)
					{
						System.out.println("Improper card sequence given. Examples: -cards=555 -cards=468 -cards=4681015"); 
						System.out.println("Cards will be turned off for this host");
						cardsParam = cardSequenceID;
					} else {
						Prefs.putInt("cardSequence", cardSequenceID);
						cardsParam = cardSequenceID;
					}
				}
			} else if (args[i].startsWith("-conts") ) {
				int equalPos = args[i].indexOf('=');
				if (equalPos < 3) {
					System.out.println("Improper continent increase given. Examples: -conts=0 -conts=5 -conts=20");
				
				} else {
					int contSequenceID = ContinentSequence.getIDFromString(args[i].substring(equalPos+1));	
					// Unlike -cards, an unrecognized continent sequence changes neither contsParam
					// nor the preference.
					if (contSequenceID == -1)
					{
						System.out.println("Improper continent increase given. Examples: -conts=0 -conts=5 -conts=20");
					} else {
						Prefs.putInt("continentSequenceCode", contSequenceID);
						contsParam = contSequenceID;
					}
				}
			} else if (args[i].startsWith("-network") ) {
				if (args[i].endsWith("false") ) {
					Prefs.putBoolean("allowNetworkPlayers", false);
				} else {
					Prefs.putBoolean("allowNetworkPlayers", true);
				}
			} else if (args[i].startsWith("-public") ) {
				if (args[i].endsWith("false") ) {
					Prefs.putBoolean("internetPublic", false);
				} else {
					Prefs.putBoolean("internetPublic", true);
				}
			} else if (args[i].startsWith("-bio") ) {
				// The trailing number is clamped to the range 0 to 6; for example, -bio9 gives 6.
				bioParam = StringTool.captureTrailingNumbers(args[i]);
				bioParam = Math.min(bioParam, 6);
				bioParam = Math.max(bioParam, 0);
				System.out.println("Biohazard param set to " + bioParam);
			} else if (args[i].startsWith("-regcode") ) {
				int equalPos = args[i].indexOf('=');
				if (equalPos < 2) {
					System.out.println("ERROR: Improper regcode given.");
				} else {
					String regcode = args[i].substring(equalPos+1);
					System.out.println("Registration code has been set.");
					Prefs.put("regCode", regcode);
					// A code given on the command line always records its registration name as
					// "headless".
					Prefs.put("regName", "headless");
				}				
			} else {
				// Anything unmatched is reported and ignored, so parsing goes on with the next
				// argument.
				System.out.println("Lux unknown argument = " + args[i]);
			}
		}
    	
    	URLTool.setUserAgent("Lux v 6.11 (" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + ")");
    	if (PrefsCache.affiliateURL != null) {
    		Prefs.put("affiliateURL", PrefsCache.affiliateURL);
    	}
    	// Init the general desktop tools, to get the supportFolderPath.
	    DesktopTool.initDesktopTool("Lux", "lux.icns", PrefsCache.headless);
	    
	    // Init the general graphics tools
	    GraphicsTool.initGraphicsTool(DesktopTool.supportFolderPath(), DesktopTool.modernResourcesLocation());
	    
    	// ensureNewPreferenceNode() runs only after the LuxController constructor has returned.
    	new LuxController();
    	ensureNewPreferenceNode();
    }
    
    public static void setSystemLookAndFeel()
    {
        try
        {
            // On failure the stack trace is printed and Swing keeps its default look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }

    private static boolean oldPrefsNodeExists() {
    	
    	// Try to detect the older versions node by probing for an entry in it.
		Preferences oldPrefs = Preferences.userNodeForPackage(Lux.class).node("sellaza");
		// Preferences.node() creates the node if it is absent, so existence is judged by whether
		// the PlayerColours1 key has a value.
		boolean oldPrefsExist = oldPrefs.get("PlayerColours1", null) != null;
		return oldPrefsExist;
	}

    private static boolean newPrefsNodeExists() {
    	
    	// Try to detect the newer versions node by probing for an entry in it.
		Preferences newPrefs = Preferences.userNodeForPackage(LuxWorld.class).node("Preferences");
		// Same probe, on the node that Prefs was set to use in main().
		boolean newPrefsExist = newPrefs.get("PlayerColours1", null) != null;
		return newPrefsExist;
	}


	/**
	 * After a full copy the old node is removed, so later starts find nothing to move. If the new
	 * node already has PlayerColours1, nothing is copied and the old node is left in place.
	 */
	private static void ensureNewPreferenceNode() { 
    	// Move the entries of the old preferences node into the new nodes,
    	// splitting the record book and plugin ratings into their own nodes.
    	
    	// Only transfer when the old node has entries and the new node has none.
    	if (oldPrefsNodeExists() && !newPrefsNodeExists()) { 
			// The old entries are read straight from the old node, so Prefs stays on the new node
			// and the running game's writes land there.
			Preferences oldPrefs = Preferences.userNodeForPackage(Lux.class).node("sellaza");
			SS.debug("Transfering old unamed package prefs into a proper location...");
	
			Preferences mainPrefs = Preferences.userNodeForPackage(LuxWorld.class).node("Preferences");
			Preferences records = Preferences.userNodeForPackage(LuxWorld.class).node("RecordBook");
			Preferences pluginPreferences = Preferences.userNodeForPackage(LuxWorld.class).node("PluginRatings");
	
			String[] keys;
			try {
				// If the old node's keys cannot be read, the method returns before anything is
				// copied or removed.
				keys = oldPrefs.keys();
			} catch (Throwable t) {
				System.out.println("Lux -> record book error: " + t);
				return;
			}
	
			ProgressMonitor progressMonitor = new ProgressMonitor(null,
												  "Lux is re-organizing how it stores your preferences. Go ahead and play while this is happening.\n\nIf you've played Lux for a long time then it might take a little while. It only has to happen once, and Lux will be a little speedier afterwards.",
													  null, 0, keys.length-1);
			// Set the time to 0 so that it doesn't wait before appearing.
			progressMonitor.setMillisToPopup(0);
	
			// Record-book keys are renamed by swapping the long prefix for a short one and keeping
			// the suffix. For example, nameGamesPlayed_X becomes ngp_X, since substring(16) drops
			// the 16-character prefix. Other name and agent keys go to the main node unchanged.
			for (int i=0; i<keys.length; i++) {
				progressMonitor.setProgress(i);
				String key = keys[i];
				if (key.startsWith("name")) {
					if (key.startsWith("nameGamesPlayed_")) {
						records.put("ngp_" + key.substring(16), oldPrefs.get(key, null));
					} else if (key.startsWith("nameGamesWon_")) {
						records.put("ngw_" + key.substring(13), oldPrefs.get(key, null));
					} else if (key.startsWith("nameNewStatsGamesRecorded_")) {
						records.put("nnsgr_" + key.substring(26), oldPrefs.get(key, null));
					} else if (key.startsWith("nameRoundsTotal_")) {
						records.put("nrt_" + key.substring(16), oldPrefs.get(key, null));
					} else if (key.startsWith("namePlacementTotal_")) {
						records.put("npt_" + key.substring(19), oldPrefs.get(key, null));
					} else {
						mainPrefs.put(key, oldPrefs.get(key, null));
					}
				} else if (key.startsWith("agent")) {
					if (key.startsWith("agentGamesPlayed_")) {
						records.put("agp_" + key.substring(17), oldPrefs.get(key, null));
					} else if (key.startsWith("agentGamesWon_")) {
						records.put("agw_" + key.substring(14), oldPrefs.get(key, null));
					} else if (key.startsWith("agentNewStatsGamesRecorded_")) {
						records.put("ansgr_" + key.substring(27), oldPrefs.get(key, null));
					} else if (key.startsWith("agentRoundsTotal_")) {
						records.put("art_" + key.substring(17), oldPrefs.get(key, null));
					} else if (key.startsWith("agentPlacementTotal_")) {
						records.put("apt_" + key.substring(20), oldPrefs.get(key, null));
					} else {
						mainPrefs.put(key, oldPrefs.get(key, null));
					}
				} else if (key.startsWith("pluginRating_")) {
					// A rating of 0, or a value getInt cannot parse as an integer, is not copied.
					if (oldPrefs.getInt(key, 0) != 0) {
						pluginPreferences.put(key, oldPrefs.get(key, null));
					}
				} else {
					// Entries of the "savedBoardCopied4" scheme are not transferred.
					if (!key.startsWith("savedBoardCopied4")) {
						mainPrefs.put(key, oldPrefs.get(key, null));
					}
				}
			}
	
			SS.debug("Finished transferring old preferences entries.");
	
			// flush() the prefs to get them written to disk.
			Prefs.flush(records);
			Prefs.flush(mainPrefs);
			Prefs.flush(pluginPreferences);
	
			try {
				// The old node is removed only after the three new nodes have been passed to
				// Prefs.flush, so the entries are written out before their source is deleted.
				oldPrefs.removeNode();
				SS.debug("Finished removing old prefs node.");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Prefs.sync();
    	}
    }
    	 	
	private static void setMacintoshProperties()
	{
		// These properties are set at the start of main(), before the look and feel is set or any
		// window is created.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("apple.awt.showGrowBox", "false");
		
		// Throwable is caught so that a missing MRJAdapter class, which surfaces as an Error
		// rather than an Exception, is reported instead of stopping startup.
		try
        {
			// The About, Preferences and Quit items of the Mac application menu are routed to
			// AboutWindow, PreferencesWindow and LuxController.quit().
			MRJAdapter.addAboutListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					AboutWindow.show(PrefsCache.luxVersion, LuxController.getInstance());
				}
			});
			
			MRJAdapter.addPreferencesListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					PreferencesWindow.show();
				}
			});
			
			MRJAdapter.addQuitApplicationListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					LuxController.getInstance().quit();
				}
			});
        }
        catch (Throwable t)
        {
        	System.out.println("ERROR: Lux could not find some parts of itself that it needs to " +
        			"integrate into the MacOS X environment. Perhaps this was caused by running " +
        			"the Linux installer on a Macintosh. This is not currently supported. " +
        			"Please go to http://vendor.example/download/ to get the Macintosh package " +
        			"if you want to run Lux on your Mac. You may be able to get around this error " +
        			"by putting the MRJAdapter.jar jar on the classpath when running Lux.");
        	t.printStackTrace();
        }
	}
}
