/*
 * Starts the game and handles registration. main sets preferences, the HTTP user agent and
 * logging, and creates the support folders. It then reads the command-line switches into static
 * fields and preferences. Finally it either starts a server that listens on the terminal
 * (headless) or builds the GUI object kept in sharedVox. Registration sends the code to a web
 * service on a background thread; when the check passes, it stores the name and code and clears
 * sharewareVersion. Static helpers list the built-in and user-supplied bots, and open a "Stats"
 * preferences node on first use.
 */
package com.sellaza.vox;

import com.jidesoft.utils.Lm;
import com.sellaza.lux.gui.EnterCodeWindow;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.DirectoryTool;
import com.sellaza.tools.FileTool;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.LogFile;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;
import com.sellaza.tools.XMLTool;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSOptionPane;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Vox {
	public static final String releaseDate = "February 25th, 2011";
	public static final float voxVersion = 1.2f;
	public static final float networkVersion = 0.9f;
	
	public static boolean superfast = false;
	public static boolean headless	= false;
	public static int     timeParam = 0;
	/**
	 * Set only when a -map argument matches a map on disk; otherwise it stays null and null is
	 * passed to the headless server.
	 */
	public static String  mapParam  = null;
	public static String  nameParam = null;
	public static String  descParam = null;

	public static String  localServerAddress = null;
	/**
	 * The default port; headless start-up raises it by one, to 3319, before creating the server.
	 */
	public static int     localServerPort = 3318;
	
	/**
	 * Cleared by a successful registration in registerCodeResult, which isDemo reports.
	 */
	public boolean sharewareVersion;

	protected static Vox sharedVox;

	protected Vector allAgents;
	protected Vector easyAgents;
	protected Vector mediumAgents;
	protected Vector hardAgents;
	protected Vector moreAgents;
	
	/**
	 * Created on first use by getStatsPrefs and reused after that.
	 */
	private static Preferences statsPrefs;


	/**
	 * Standard java entry point for command line apps
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		System.setProperty("apple.awt.showGrowBox", "false");
		Prefs.setPackageClassAndNode(Vox.class, "Preferences");
		URLTool.setUserAgent("Castle Vox v "+voxVersion+" ("+System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch")+")");
		// This first pass only looks for -headless, so the desktop setup below knows about
		// headless mode before it runs; the full argument parse comes later.
		for (int i=0; i < args.length; i++) {
			if ("-headless".equals(args[i])) {
				headless = true;
			}
		}
		DesktopTool.initDesktopTool("Vox", "vox.icns", headless);
		GraphicsTool.initGraphicsTool(DesktopTool.supportFolderPath(), DesktopTool.modernResourcesLocation());
		// Output copying starts here, so the start-up lines printed below also land in log.txt in
		// the support folder.
		LogFile.copySystemOutputToFile(DesktopTool.supportFolderPath()+"log.txt");

		SSApp.setup("Castle Vox", "Vox");
		
		System.out.println("Castle Vox version "+voxVersion+" starting under user "+System.getProperty("user.name"));
		System.out.println("  -> OS: "+System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch"));
		System.out.println("  -> VM: "+System.getProperty("java.version")+" / "+System.getProperty("java.class.version"));
		System.out.println("  -> support: "+DesktopTool.supportFolderPath());
		System.out.println("  -> bundle: "+DesktopTool.bundleResourcesLocation());
		System.out.println("  -> modern: "+DesktopTool.modernResourcesLocation());

		(new File(DesktopTool.supportFolderPath()+"Agents")).mkdirs();
		(new File(DesktopTool.supportFolderPath()+"Maps")).mkdirs();
		(new File(DesktopTool.supportFolderPath()+"Mods")).mkdirs();
		(new File(DesktopTool.supportFolderPath()+"Themes")).mkdirs();

		// The bundle must load before the argument loop, because the headless branch asks
		// Translator for the "Random" label.
		Translator.loadBundle("VoxBundle");

		if (SS.isMacintosh) {
			copyInitialSupportFiles();
		}
		
		// Each argument is handled on its own, so a later one overrides an earlier one. Example:
		// with "-time=5m -time=10", the second wins and the timer ends at 15 seconds.
		for (int i=0; i < args.length; i++) {
			if ("-headless".equals(args[i])) {
				headless = true;
				System.out.println(" ---- HEADLESS MODE: ");
				System.out.println(" ---- Vox is starting up in headless server mode. No GUI elements will appear.");
			}
			else if (args[i].startsWith("-time")) {
				int equalPos = args[i].indexOf('=');
				// indexOf gives -1 when there is no '=', so a bare "-time" is rejected.
				// "-time=..." has its '=' at index 5.
				if (equalPos < 3) {
					System.out.println("Improper time given. Examples: -time=45 -time=5m -time=24h -time=0 (for no limit)");
				} else {
					if (args[i].endsWith("h")) {
						float hours = -1;
						int seconds = -1;
						try {
							// Drops the trailing 'h' before parsing. Example: -time=24h gives 24
							// hours, which is 86400 seconds; -time=0.001h gives 3 seconds, raised
							// to the 15-second floor.
							hours = Float.parseFloat(args[i].substring(equalPos+1, args[i].length()-1));
						} catch (Exception ex) {
							System.out.println("Improper time given. Examples: -time=45 -time=5m -time=24h -time=0 (for no limit)");
							continue;
						}
						// A zero limit turns the timer off and leaves seconds at -1, so -time=0h
						// sets timeParam to -1, whereas -time=0 sets it to 0.
						if (hours == 0) {
							Prefs.putBoolean("turnTimer", false);
						} else {
							seconds = (int)(hours * 3600);
							seconds = Math.max(seconds, 15);
							Prefs.putInt("turnTimerSeconds", seconds);
							Prefs.putBoolean("turnTimer", true);
						}
						timeParam = seconds;
					} else if (args[i].endsWith("m")) {
						float minutes = -1;
						int seconds = -1;
						try {
							// Example: -time=5m parses "5", which gives 300 seconds.
							minutes = Float.parseFloat(args[i].substring(equalPos+1, args[i].length()-1));
						} catch (Exception ex) {
							System.out.println("Improper time given. Examples: -time=45 -time=5m -time=24h -time=0 (for no limit)");
							continue;
						}
						if (minutes == 0) {
							Prefs.putBoolean("turnTimer", false);
						} else {
							seconds = (int)(minutes * 60);
							seconds = Math.max(seconds, 15);
							Prefs.putInt("turnTimerSeconds", seconds);
							Prefs.putBoolean("turnTimer", true);
						}
						timeParam = seconds;
					} else {
						int seconds = -1;
						try {
							// With no suffix the value is whole seconds, and a fraction such as
							// "1.5" fails to parse and is reported.
							seconds = Integer.parseInt(args[i].substring(equalPos+1));
						} catch (Exception ex) {
							System.out.println("Improper time given. Examples: -time=45 -time=5m -time=24h -time=0 (for no limit)");
							continue;
						}
						if (seconds == 0) {
							Prefs.putBoolean("turnTimer", false);
						} else {
							seconds = Math.max(seconds, 15);
							Prefs.putInt("turnTimerSeconds", seconds);
							Prefs.putBoolean("turnTimer", true);
						}
						timeParam = seconds;
					}
				}
			}
			else if (args[i].startsWith("-map=")) {
				int equalPos = args[i].indexOf('=');
				if (equalPos < 2) {
					System.out.println("Improper map given. Examples: -map=Classic -map=AlphaHex");
				} else {
					String desiredMap = args[i].substring(equalPos+1);
					System.out.println("Desired map = "+desiredMap);
					
					List mapList = new ArrayList();
					// Map names are collected from the Maps support folder. A name matches once
					// its spaces are removed, so "Classic Risk" answers to -map=ClassicRisk.
					PluginManager.buildMapListFromFolder(new File(DesktopTool.supportFolderPath()+"Maps"), "", mapList);
					for (int j=0; j < mapList.size() && desiredMap != null; j++) {
						String map = (String)mapList.get(j);
						if (StringTool.stripSpaces(map).equals(desiredMap)) {
							mapParam = map;
							Prefs.put("mapSelector", map);
							System.out.println("Set the map to be "+map);
							// Setting desiredMap to null ends the loop, so the first match wins,
							// and it also suppresses the not-found message.
							desiredMap = null;
						}
					}
					if (desiredMap != null) {
						System.out.println("Map not found. You must strip all spaces from the name. Examples: -map=ClassicRisk -map=ToThePowerOfHex");
					}
				}
			}
			else if (args[i].startsWith("-public")) {
				// Any argument that starts with -public and ends in "true" turns it on; every
				// other form, including a bare -public, turns it off.
				if (args[i].endsWith("true")) {
					Prefs.putBoolean("internetPublic", true);
				} else {
					Prefs.putBoolean("internetPublic", false);
				}
			}
			else if (args[i].startsWith("-name")) {
				int equalPos = args[i].indexOf('=');
				if (equalPos < 2) {
					System.out.println("Improper name given. Examples: -name=alex -name=Alex_Headless_Host");
				} else {
					// Underscores become spaces, so -name=Alex_Host gives "Alex Host". Unlike the
					// description, the name is not saved to preferences.
					String name = StringTool.underscoreToSpace(args[i].substring(equalPos+1));
					nameParam = name;
				}
			}
			else if (args[i].startsWith("-desc")) {
				int equalPos = args[i].indexOf('=');
				if (equalPos < 2) {
					System.out.println("Improper description given. Examples: -desc=Come_play_with_me! -name=Restart_for_humans._Bots_first.");
				} else {
					descParam = StringTool.underscoreToSpace(args[i].substring(equalPos+1));
					Prefs.put("lastDescription", StringTool.underscoreToSpace(args[i].substring(equalPos+1)));
				}
			}
			else {
				System.out.println("Vox unknown argument = "+args[i]);
			}
		}

		if (headless) {
			// The headless server listens on the port after the default, 3319.
			localServerPort++;
			VoxServer server = new VoxServer(mapParam, "", "-- "+Translator.getString("Random")+" --", true, localServerPort, nameParam);
			server.listenOnTerminal();
		} else {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch (Exception e) { e.printStackTrace(); }
			
			SSFrame.setDefaultIcon("logo32.gif");
			// sharedVox is only assigned on this GUI path; in headless mode it stays null.
			sharedVox = new VoxGUI();
			try {
				// Any Throwable here, including a missing class, is only logged, so the GUI built
				// just above keeps running.
				Lm.verifyLicense("Example Studio", "Castle Vox", "YOUR_JIDE_LICENSE_KEY");
			} catch (Throwable t) {
				SS.debug("JIDE Charts failed to load error !");
			}
		}
	}	
	
	private static void copyInitialSupportFiles() {
		// Make sure we copy over the initial boards into the user's support folder
		if (!Prefs.getBoolean("savedBoardCopied1.2", false)) {
			// The flag is set before copying, so a copy that fails is not tried again on the next
			// launch.
			Prefs.putBoolean("savedBoardCopied1.2", true);

			try {
				// Copy over our included board files, overwriting any existing ones.
				String savedBoardDir = DesktopTool.supportFolderPath()+"Maps";
				File bundleBoardDir = new File(DesktopTool.modernResourcesLocation()+"Maps");
				// listFiles returns null when the bundled folder is missing; the resulting
				// exception is caught below and only logged.
				File[] theBoards = bundleBoardDir.listFiles();
				for (int i=0; i < theBoards.length; i++) {
					// A user's map with the same file name is deleted and replaced by the bundled
					// copy.
					if (new File(savedBoardDir+File.separator+theBoards[i].getName()).exists()) {
						(new File(savedBoardDir+File.separator+theBoards[i].getName())).delete();
					}
					FileTool.copyFile(theBoards[i].getPath(), savedBoardDir+File.separator+theBoards[i].getName());
				}
			} catch (Throwable t) {
				SS.debug("Lux -> error copying over initial boards: "+t);
			}

			try {
				// Copy over some initial themes
				FileTool.copyFolder(DesktopTool.modernResourcesLocation()+"Themes", DesktopTool.supportFolderPath()+"Themes");
				FileTool.copyFolder(DesktopTool.modernResourcesLocation()+"Cache"+File.separator+"Images", DesktopTool.supportFolderPath()+"Cache"+File.separator+"Images");
			} catch (Throwable t) {
				SS.debug("Lux -> error copying over initial themes: "+t);
				t.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * Lets anyone know if this is the demo version.
	 * 
	 * @return true if this is the shareware version.
	 */
	public boolean isDemo() { 
		return sharewareVersion;
	}

	/** Returns the number of games played, as kept in the stats prefs. */
	public int getSharewareCount() {
		// Reads from the Stats node, giving 0 when nothing has been recorded.
		return getStatsPrefs().getInt("gamesPlayed", 0);
	}

	/** Put selectedMap into the map selector, selected. Does nothing here. */
	public void fillMapSelector(String selectedMap) { }

	/** Checks this name/code pair online in a background thread and reports the result.
	 * An empty or missing code fails right away.
	 * */
	public void registerCodeOnline(final String name, final String code) {
		// A null or empty code fails at once on the caller's thread, with no network request.
		if (code != null && !code.equals("")) {
			new Thread("Register-code-thread") {
				public void run() {
					try {
						EnterCodeWindow.instance.setSpinner(true);

						String request = "http://vox.example/vox/codeCheck.php?code="+URLEncoder.encode(code, "UTF-8");
						String contents = URLTool.getURL(request);
	
						String result = XMLTool.extract("result", contents);
						// Only a result element equal to "pass" counts as success; a missing
						// element, any other text or an exception during the request counts as
						// failure.
						registerCodeResult("pass".equals(result), name, code);
					} catch (Exception e) {
						e.printStackTrace();
						registerCodeResult(false, name, code);
					}
				}
			}.start();
		} else {
			// Else no code at all, failure.
			registerCodeResult(false, name, code);
		}
	}

	private void registerCodeResult(boolean result, String name, String code) {
		// For online checks this runs on the worker thread; for an empty code it runs on the
		// caller's thread. It reopens the code window first, because the success or error dialog
		// is parented to that window's frame.
		EnterCodeWindow.show(VoxGUI.getInstance());
		EnterCodeWindow.instance.setSpinner(false);

		if (result) {
			// passes
			SSOptionPane.showMessageDialog(EnterCodeWindow.instance.theFrame, Translator.getString("ValidationSuccessMessage"), Translator.getString("ValidationSuccess"), JOptionPane.INFORMATION_MESSAGE);
			EnterCodeWindow.hide();

			sharewareVersion = false;

			// The code and name are synced to preferences before the GUI is told to refresh its
			// registration state.
			Prefs.put("regCode", code);
			Prefs.put("regName", name);
			Prefs.sync();
			VoxGUI.getInstance().setRegistration();
			
			// Clear out any plugin cache.
			try {
				SS.debug("REGISTER: clearing out the plugin cache");
				// Failures while clearing the cache are ignored, so registration still counts as
				// done.
				PluginManager.deleteCache();
			} catch (Exception ex) { } 
			
		} else {
			// fails
			SSOptionPane.showMessageDialog(EnterCodeWindow.instance.theFrame, Translator.getString("ValidationErrorMessage"), Translator.getString("ValidationError"), JOptionPane.ERROR_MESSAGE);
		}
	}

	
	
	/**
	 * Registers a code. The check itself runs online and reports its result later,
	 *  so this always returns true.
	 *
	 * @param name  String the name the user wants to be listed under
	 * @param code  String the code entered by the user
	 * @return boolean success
	 */
	public boolean registerCode(String name, String code) {
		// A blank name, such as "   ", becomes "you". A null name or code throws here, before any
		// check starts.
		if ("".equals(name.trim()))
			name = "you";
		name = name.trim();
		code = code.trim();

		registerCodeOnline(name, code);
		// The real outcome only arrives later through registerCodeResult, so callers cannot rely
		// on this value.
		return true;
	}


	/**
	 * Exits the program.
	 */
	public void terminate() {
		SS.debug("Vox is now exiting. Thanks for playing.");
		// Preferences are flushed before the VM exits, so settings changed during the session are
		// kept.
		Prefs.sync();
		System.exit(0);
	}
	
	
	public static Object[] getBots() {
		// User bots are the .class files in the Agents support folder. They are appended after the
		// built-ins, so 9 built-ins plus 2 files give an array of 11.
		String[] possibleAgents = DirectoryTool.listFilesWithSuffix(DesktopTool.supportFolderPath()+"Agents", ".class");
		if (possibleAgents.length > 0) {
			Object[] builtin = getBuiltinBots();
			Object[] toreturn = new Object[builtin.length + possibleAgents.length];
			System.arraycopy(builtin, 0, toreturn, 0, builtin.length);
			System.arraycopy(possibleAgents, 0, toreturn, builtin.length, possibleAgents.length);
			return toreturn;
		}
		return getBuiltinBots();
	}
	public static String[] getBuiltinBots() {
		// The same nine names as the easy, medium and hard lists together, in that order.
		return new String[] { "Angry", "Bubbles", "Quirky", "Earl", "Grabby", "Holdem", "Hawk", "Kodos", "Polymath" };
	}
	public static String[] getBotsEasy() {
		return new String[] { "Angry", "Bubbles", "Quirky" };
	}
	public static String[] getBotsMedium() {
		return new String[] { "Earl", "Grabby", "Holdem" };
	}
	public static String[] getBotsHard() {
		return new String[] { "Hawk", "Kodos", "Polymath" };
	}

	
	
	public static Preferences getStatsPrefs() {
		if (statsPrefs == null) {
			statsPrefs = Preferences.userNodeForPackage(Vox.class).node("Stats");
		}
		return statsPrefs;
	}

	
}
