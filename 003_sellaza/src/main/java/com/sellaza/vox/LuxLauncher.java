/*
 * Boots the game and acts as the shared launcher object. main first sets platform properties,
 * preferences, paths, logging, support directories and strings, then reads the command line into
 * static fields and preferences. After that it either starts a VoxServer that reads stdin
 * (headless) or sets the look and feel and opens MainMenu. Preferences2.setup must run before any
 * preference call, and AppPaths.init before anything that asks for a path. Instance methods check
 * registration codes on a worker thread, read play counts from a java.util.prefs "Stats" node and
 * save on exit; static methods supply the agent name lists.
 */
package com.sellaza.vox;

import com.jidesoft.utils.Lm;
import com.jtattoo.plaf.hifi.HiFiLookAndFeel;
import com.sellaza.lux.gui.Gui;
import com.sellaza.lux.plugin.PluginManager2;
import com.sellaza.tools.AppInfoLog;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.CapturingStream;
import com.sellaza.tools.FileCopier;
import com.sellaza.tools.FileUtils;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import com.sellaza.tools.SystemUtil;
import com.sellaza.ui.AppConfig;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.PersistentFrame;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Static fields carry the parsed launch options. Because main assigns a MainMenu to instance,
 * MainMenu is a subclass, and the instance methods here run through it.
 */
public class LuxLauncher
{
	public static final String releaseDate = "January 31st, 2019";

	public static final float version = 1.91f;

	public static boolean autoStart = false;
	public static boolean headless = false;
	/**
	 * Set by -time: 0 for a plain "-time=0", otherwise at least 15 seconds.
	 */
	public static int turnTimeSeconds;
	public static String selectedMap;
	public static String playerName;
	public static String description;
	public static String savedGame;
	public static boolean fhEnabled = false;
	public static String lastArg;
	/**
	 * The default in GUI mode; headless mode adds one before building the server, so the server
	 * gets 3319.
	 */
	public static int networkPort = 3318;

	// Trial version variables
	public boolean trialMode;	// true if has not purchased yet.
	public static final float minVersion = 1.4f;

	/**
	 * Assigned only in the GUI branch of main, so it stays null in headless mode.
	 */
	protected static LuxLauncher instance;


        protected Vector mapList;
        protected Vector themeList;
        protected Vector agentList;
        protected Vector modList;
        protected Vector cacheList;

	public static void main(String[] args)
	{
		// Write to the Mac menu bar
		System.setProperty("apple.awt.showGrowBox", "false");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Lux Alliance");

		// Note who we are for the Preferences2 class.
		Preferences2.setup(LuxLauncher.class, "Preferences");

		AppInfoLog.setVersionInfo( "Lux Alliance v " + version + " (" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + ")" );

		// Checked ahead of the argument loop because AppPaths.init needs the flag before any other
		// option is parsed; the loop sets it again when it reaches the same argument.
		headless = Arrays.asList(args).contains("-headless");
		AppPaths.init("Vox", "vox_alliance.icns", headless);
		GraphicsUtil.init(AppPaths.getSupportPath(), AppPaths.getModernPath());
		CapturingStream.start(AppPaths.getSupportPath() + "log.txt");

		AppConfig.init("Lux Alliance", "Vox");

 		// Alert the user to what user and OS/VM stacks we're booting on.
		System.out.println("Lux Alliance version " + version + " starting under user " + System.getProperty("user.name"));
		System.out.println("  -> OS: " + System.getProperty("os.name") + " / " + System.getProperty("os.version") + " / " + System.getProperty("os.arch"));
		System.out.println("  -> VM: " + System.getProperty("java.version") + " / " + System.getProperty("java.class.version"));
		System.out.println("  -> HWGR: " + System.getProperty("sun.java2d.opengl") + " / " + System.getProperty("sun.java2d.d3d") );
		System.out.println("  -> TEMP: " + System.getProperty("java.io.tmpdir") );
		System.out.println("  -> support: " + AppPaths.getSupportPath());
		System.out.println("  -> bundle: " + AppPaths.getBundlePath());
		System.out.println("  -> modern: " + AppPaths.getModernPath());

		System.out.println("  -> jar: " + AppPaths.getJarPath());

		// Make sure our crucial directories exist
		(new File(AppPaths.getSupportPath() + "Agents")).mkdirs();
		(new File(AppPaths.getSupportPath() + "Maps")).mkdirs();
		(new File(AppPaths.getSupportPath() + "Mods")).mkdirs();
		(new File(AppPaths.getSupportPath() + "Themes")).mkdirs();

		// Loaded before the UI and before any registration dialog, since those read their text
		// through Strings.get.
		Strings.load("VoxBundle");

		// Copy the boards and theme files that come with the installer.
		if (SystemUtil.isMac)
			copyInitialFiles();


		// Look for command line arguments
		for (int i = 0; i < args.length; i++)
		{
			// Options are matched by prefix, first branch wins, in argument order; a later
			// duplicate overwrites an earlier one, and an unmatched argument is printed and
			// ignored.
			if ("-headless".equals(args[i]))
			{
				headless = true;
				System.out.println(" ---- HEADLESS MODE: ");
				System.out.println(" ---- Vox is starting up in headless server mode. No GUI elements will appear.");
			}
			else if (args[i].startsWith("-time"))
			{
				// With the "-time" prefix, '=' can never sit before index 5, so this check only
				// rejects an argument with no '=' at all (indexOf gives -1).
				int equalLocation = args[i].indexOf('=');
				if (equalLocation < 3)
					System.out.println("Improper time given. Examples: -time=45 -time=5m -time=24h -time=0 (for no limit)");
				else
				{
					int time = -1;
					// Hours: "-time=1.5h" parses "1.5" and gives 5400 seconds; "-time=0.001h"
					// gives 3 seconds, which is raised to 15.
					if (args[i].endsWith("h"))
					{
						float timef = -1;
						try{
							timef = Float.parseFloat(args[i].substring(equalLocation+1, args[i].length()-1));
						}
						catch (Exception e){
							System.out.println("Improper time given. Examples: -time=45 -time=5m -time=24h -time=0 (for no limit)");
							// Skips to the next argument, leaving the timer preferences as they
							// were.
							continue;
						}

						if (timef == 0)
							Preferences2.putBoolean("turnTimer", false);
						else
						{
							// Convert to seconds, with a min at 15 seconds.
							time = (int)(timef*3600);
							time = Math.max(time, 15);

							Preferences2.putInt("turnTimerSeconds", time);
							Preferences2.putBoolean("turnTimer", true);
						}
						turnTimeSeconds = time;
					}
					else if (args[i].endsWith("m"))
					{
						float timef = -1;
						try{
							timef = Float.parseFloat(args[i].substring(equalLocation+1, args[i].length()-1));
						}
						catch (Exception e){
							System.out.println("Improper time given. Examples: -time=45 -time=5m -time=24h -time=0 (for no limit)");
							continue;
						}

						if (timef == 0)
							Preferences2.putBoolean("turnTimer", false);
						else
						{
							// Convert to seconds, with a min at 15 seconds.
							time = (int)(timef*60);
							time = Math.max(time, 15);

							Preferences2.putInt("turnTimerSeconds", time);
							Preferences2.putBoolean("turnTimer", true);
						}
						turnTimeSeconds = time;
					}
					else
					{
						// Plain seconds: "-time=45" stays 45, "-time=10" becomes 15, and "-time=0"
						// turns the timer off with 0 seconds. A unit the code does not know, such
						// as "-time=5s", fails to parse and only prints the message.
						int timei = -1;
						try{
							timei = Integer.parseInt(args[i].substring(equalLocation+1));
						}
						catch (Exception e){
							System.out.println("Improper time given. Examples: -time=45 -time=5m -time=24h -time=0 (for no limit)");
							continue;
						}

						if (timei == 0)
						{
							time = 0;
							Preferences2.putBoolean("turnTimer", false);
						}
						else
						{
							// Min time of 15 seconds
							time = Math.max(timei, 15);

							Preferences2.putInt("turnTimerSeconds", time);
							Preferences2.putBoolean("turnTimer", true);
						}
						turnTimeSeconds = time;
					}
				}
			}
			else if (args[i].startsWith("-map="))
			{
				int equalLocation = args[i].indexOf('=');
				if (equalLocation < 2)
					System.out.println("Improper map given. Examples: -map=Classic -map=AlphaHex");
				else
				{
					String map = args[i].substring(equalLocation+1);
					System.out.println("Desired map = " + map);

					List mapList = new ArrayList();
					// Fills mapList with the names of the map plugins under the support Maps
					// directory, and the loop below casts each entry to String.
					PluginManager2.collectPlugins(new File(AppPaths.getSupportPath() + "Maps"),"",mapList);
					// Keep looking for a map until we run out of options
					for (int j = 0; j < mapList.size() && map != null; j++)
					{
						String option = (String)mapList.get(j);
						// Convert the class name to an option name (no spaces)
						String justName = StringUtil.removeSpaces(option);
						// The comparison is made after removing spaces from the option, so
						// "-map=ClassicRisk" selects an option named "Classic Risk".
						if (justName.equals(map))
						{
							selectedMap = option;
							// Save this as the selected map
							Preferences2.putString("mapSelector", option);
							System.out.println("Set the map to be " + option);
							map = null;
						}
					}
					if (map != null)
					{
						System.out.println("Map not found. You must strip all spaces from the name. Examples: -map=ClassicRisk -map=ToThePowerOfHex");
					}
				}
			}
			else if (args[i].startsWith("-public"))
			{
				// "-public=true" turns public listing on; any other form, "-public" on its own
				// included, turns it off.
				if (args[i].endsWith("true"))
					Preferences2.putBoolean("internetPublic", true);
				else
					Preferences2.putBoolean("internetPublic", false);
			}
			else if (args[i].startsWith("-name"))
			{
				int equalLocation = args[i].indexOf('=');
				if (equalLocation < 2)
					System.out.println("Improper name given. Examples: -name=alex -name=Alex_Headless_Host");
				else
				{
					// Cleaned through StringUtil.cleanArgument; in headless mode the value is then
					// passed to VoxServer.
					playerName = StringUtil.cleanArgument(args[i].substring(equalLocation+1));
				}
			}
			else if (args[i].startsWith("-desc"))
			{
				int equalLocation = args[i].indexOf('=');
				if (equalLocation < 2)
					System.out.println("Improper description given. Examples: -desc=Come_play_with_me!");
				else
				{
					description = StringUtil.cleanArgument(args[i].substring(equalLocation+1));
					// Kept in the static field and also stored as the lastDescription preference.
					Preferences2.putString("lastDescription", StringUtil.cleanArgument(args[i].substring(equalLocation+1)));
				}
			}
			else if (args[i].startsWith("-savedgame"))
			{
				int equalLocation = args[i].indexOf('=');
				if (equalLocation < 2)
					System.out.println("Improper Saved game given. Examples: -savedgame='Napoleonic Wars MP round 8'");
				else
				{
					// Unlike the name and description, the saved game name is kept uncleaned and
					// passed to VoxServer as written.
					savedGame = args[i].substring(equalLocation+1);
					SystemUtil.log("savedGameParam="+savedGame);
				}
			}
			else if (args[i].startsWith("-fhenable"))
			{
				LuxLauncher.fhEnabled = true;
				SystemUtil.log("fhenableParam=true");
			}
			else
			{
				System.out.println ("Vox unknown argument = " + args[i]);
			}
		}

		// The headless path builds no Swing components. selectedMap is null when -map was missing
		// or matched nothing.
		if (headless)
		{
			// Bump the port number up.
			networkPort += 1;

			new VoxServer(selectedMap, "", "-- NetworkDifficulty --", true, networkPort, playerName, savedGame).startStdinReader();
		}
		else
		{
			// Set the look and feel of the UI
			try
			{
				// Keep our good menus
				if (SystemUtil.isMac)
				{
					// The system look and feel is loaded here only so that its menu UI delegates
					// can be read, then put back after HiFi is installed, which keeps the native
					// screen menu bar look on the Mac.
					UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName());
					Object MenuBar = UIManager.get("MenuBarUI");
					Object Menu = UIManager.get("MenuUI");
					Object MenuItem = UIManager.get("MenuItemUI");
					Object CheckboxMenuItem = UIManager.get("CheckBoxMenuItemUI");
					Object RadioButtonMenuItem = UIManager.get("RadioButtonMenuItemUI");
					Object MenuPopup = UIManager.get("PopupMenuUI");

					// Try the special Mac os x menu style.
					System.setProperty("apple.laf.useScreenMenuBar", "true");

					// Now use the Java Tattoo default look and fell
					UIManager.setLookAndFeel("com.jtattoo.plaf.hifi.HiFiLookAndFeel");

					System.setProperty("apple.laf.useScreenMenuBar", "true");
					System.setProperty("backgroundPattern", "off");
					System.setProperty("com.backgroundPattern", "off");
					System.setProperty("com.jtattoo.backgroundPattern", "off");
					System.setProperty("com.jtattoo.plaf.backgroundPattern", "off");
					System.setProperty("com.jtattoo.plaf.hifi.backgroundPattern", "off");
					System.setProperty("com.jtattoo.plaf.hifi.HiFiLookAndFeel.backgroundPattern", "off");

					// Restore our OS X menus if we changed them
					UIManager.put("MenuBarUI", MenuBar);
					UIManager.put("MenuUI", Menu);
					UIManager.put("MenuItemUI", MenuItem);
					UIManager.put("CheckBoxMenuItemUI", CheckboxMenuItem);
					UIManager.put("RadioButtonMenuItemUI", RadioButtonMenuItem);
					UIManager.put("PopupMenuUI", MenuPopup);
				}
				else
				{
					// Just use the Java Tattoo default look and fell
					UIManager.setLookAndFeel("com.jtattoo.plaf.hifi.HiFiLookAndFeel");
				}
				// The theme properties are applied on both platforms. Any failure in this block is
				// only printed, so startup goes on with whatever look and feel was last set.
				Properties props = new Properties();
				props.put("backgroundPattern", "off");
				props.put("logoString", " ");
				HiFiLookAndFeel.setCurrentTheme(props);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			PersistentFrame.setDefaultIcon("logo_32.png");
			// Created after the look and feel is set so that its components use it.
			instance = new MainMenu();


			// Activate the JIDE components (charts in this case)
			try
			{
				// Throwable is caught, so a missing or failing charts library is logged and launch
				// still goes on.
				Lm.verifyLicense("Example Studio", "Castle Vox", "YOUR-JIDE-LICENSE-KEY");
			}
			catch (Throwable e)
			{
				SystemUtil.log("JIDE Charts failed to load error: " + e);
			}
		}
	}


	/** Called from main to copy the bundled boards and themes once.
	*/
	private static void copyInitialFiles()
	{
		// Copy over the bundled maps, replacing any with the same name.
		if (!Preferences2.getBoolean("savedBoardCopied1.91", false))
		{
			// The flag is written before anything is copied, so this copy runs once per preference
			// store even when copying fails.
			Preferences2.putBoolean("savedBoardCopied1.91", true);
			try
			{
				String destDir = AppPaths.getSupportPath() + "Maps";
				// We do not need to check for existence because the rest of the main() method created this dir.

				String savedBoardsDir = AppPaths.getModernPath() + "Maps";
				File[] files = (new File(savedBoardsDir)).listFiles();

				for (int i = 0; i < files.length; i++)
				{
					String source = files[i].getPath();
					String sourceName = files[i].getName();
					// We need to check for existence because we will do copyOver.
					String dest = destDir + File.separator + sourceName;
					File destFile = new File(dest);

					// An existing file of the same name is deleted first, so the bundled map
					// replaces the user's copy.
					if (destFile.exists())
						destFile.delete();

					FileCopier.copyFile(source, dest);
				}

			}
			catch (Throwable e)
			{
				SystemUtil.log("Lux -> error copying over initial boards: " + e);
			}

			// And now copy over the themes and the cached images.
			try
			{
			        // This block has its own try, so a failure while copying maps does not stop
			        // themes and cached images from being copied.
			        FileCopier.copyDirectory(AppPaths.getModernPath() + "Themes", AppPaths.getSupportPath() + "Themes");

	        		FileCopier.copyDirectory(AppPaths.getModernPath() + "Cache" + File.separator + "Images", AppPaths.getSupportPath() + "Cache" + File.separator + "Images");
			}
			catch (Throwable e)
			{
				SystemUtil.log("Lux -> error copying over initial themes: " + e);
				e.printStackTrace();
			}
		}

	}


	public boolean getTrialMode()
	{
		return trialMode;
	}

	/**
	 * Reads from the shared stats node; returns 0 until a count has been stored.
	 */
	public int getGamesPlayed()
	{
		Preferences prefs = getStats();
		return prefs.getInt("gamesPlayed", 0);
	}

	public int getGamesPlayedModern()
	{
		Preferences prefs = getStats();
		return prefs.getInt("gamesPlayedModern", 0);
	}

	public void handleMessage(String message)
	{

	}

	public void validateRegistration(final String name, final String code)
	{
		// A null or empty code fails at once on the calling thread, with no network request.
		if (code != null && !code.equals(""))
		{
			Thread verifyThread = new Thread("Register-code-thread")
			{
				public void run()
				{
					try
					{
						// The progress indicator is switched on here on the worker thread and
						// switched off in showValidationResult.
						Gui.Progress.setActive(true);

						String method = "codeCheck.php";
						String urlStr = "http://vendor.example/vox/" + method + "?code=" + URLEncoder.encode(code, "UTF-8");

						String xmlStr = AppInfoLog.fetch(urlStr);
						// Success means only that the result tag is exactly "pass"; a failed fetch
						// or any other exception ends in the failure dialog.
						String result = Joiner.getTagValue("result", xmlStr);

						boolean success = "pass".equals(result);
						showValidationResult(success, name, code);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						showValidationResult(false, name, code);
					}
				}
			};
			verifyThread.start();
		}
		else
			showValidationResult(false, name, code);
	}

	private void showValidationResult(boolean success, String name, String code)
	{
		// Called from the worker thread or, for an empty code, from the caller; the result dialog
		// is shown over the progress dialog.
		Gui.setOwner( MainMenu.getInstance() );

		Gui.Progress.setActive(false);

		if (success)
		{
			// Since we popped up the Progress dialog, pop up this message dialog from the Progress dialog.
			Dialogs.showMessage(Gui.Progress.dialog, Strings.get("ValidationSuccessMessage"), Strings.get("ValidationSuccess"), JOptionPane.INFORMATION_MESSAGE);
			Gui.refresh();

			// Trial mode is cleared and the code and name are saved to disk at once. Errors while
			// clearing the plugin cache are ignored, so the dialog and the saved registration
			// stand either way.
			trialMode = false;
			Preferences2.putString("regCode", code);
			Preferences2.putString("regName", name);
			Preferences2.save();

			MainMenu.getInstance().refreshVersionLabel();

			// Clear out the plugin cache.
			try{
				SystemUtil.log("REGISTER: clearing out the plugin cache");
				PluginManager2.clearCache();
			}
			catch (Exception e){}
		}
		else
		{
			// Since we popped up the Progress dialog, pop up this message dialog from the Progress dialog.
			Dialogs.showMessage(Gui.Progress.dialog, Strings.get("ValidationErrorMessage"), Strings.get("ValidationError"), JOptionPane.ERROR_MESSAGE);
		}
	}

	public boolean submitRegistration(String name, String code)
	{
		// A blank name becomes "you", and name and code are trimmed. The return value is always
		// true, since the real result arrives later through the dialog.
		if ("".equals(name.trim()))
			name = "you";
		validateRegistration(name.trim(), code.trim());
		return true;
	}

	public void exit()
	{
		SystemUtil.log("Vox is now exiting. Thanks for playing.");
		// Preferences are saved before System.exit ends the process.
		Preferences2.save();
		System.exit(0);
	}

	/** Get a list of the agent names.
	*/
	public static Object[] getAgentNames()
	{
		// Found .class paths come after the built-in names; with no agent files, the built-in list
		// alone is returned.
		String[] agentPaths = FileUtils.findFiles(AppPaths.getSupportPath() + "Agents", ".class");
		if (agentPaths.length > 0)
		{
			String[] defaultAgents = getDefaultAgents();
			Object[] agents = new Object[defaultAgents.length + agentPaths.length];
			System.arraycopy(defaultAgents, 0, agents, 0, defaultAgents.length);
			System.arraycopy(agentPaths, 0, agents, defaultAgents.length, agentPaths.length);
			return agents;
		}
		else
			return getDefaultAgents();
	}

	/**
	 * A new array on each call, so callers may change it. The easy, medium and hard lists (4 + 3 +
	 * 3) split these ten names, and the recommended list is all of them except Angry, Bubbles and
	 * Quirky.
	 */
	public static String[] getDefaultAgents()
	{
		return new String[] {"Angry","Agro","Bubbles","Quirky","Earl","Grabby","Holdem","Hawk","Kodos","Polymath"};
	}

	public static String[] getEasyAgents()
	{
		return new String[] {"Angry","Agro","Bubbles","Quirky"};
	}

	public static String[] getMediumAgents()
	{
		return new String[] {"Earl","Grabby","Holdem"};
	}

	public static String[] getHardAgents()
	{
		return new String[] {"Hawk","Kodos","Polymath"};
	}

	public static String[] getRecommendedAgents()
	{
		return new String[] {"Agro","Earl","Grabby","Holdem","Hawk","Kodos","Polymath"};
	}

	private static Preferences stats;

	public static Preferences getStats()
	{
		if (stats == null)
		{
			// Created on first use and cached, so every stats reader shares one "Stats" child node
			// of this package's user preferences.
			stats = java.util.prefs.Preferences.userNodeForPackage(LuxLauncher.class).node("Stats");
		}

		return stats;
	}

}
