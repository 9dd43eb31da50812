/*
 * Checks a web server for a newer version of the app on a background thread, and builds the web
 * and local help addresses that it hands to BrowserLauncher. initUpdateController must be called
 * first, because every URL and the version query read the static server, short name, version and
 * GUI that it stores. checkForUpdateIfNeeded runs an automatic check only when the updateCheck
 * preference allows it and more than a day has passed since updateCheckLastDate. run writes that
 * date after each successful check. checkForUpdate starts a thread that executes run, which
 * fetches the version XML, compares version numbers, and then opens UpdateAvailableWindow or
 * reports that there is no update. openRadio and execCommand launch external programs and read
 * their output until it ends.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;
import com.sellaza.tools.XMLTool;
import com.sellaza.widgets.SSApplicationGUI;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSOptionPaneBuyHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Class which connects to an update server to see if a update exists.
 * Also contains a collection methods for 
 * opening webpages and dispatching files.
 *
 */
 
public class UpdateController implements Runnable, SSOptionPaneBuyHandler
{
	/**
	 * URL paths are appended to this value with no separator added, so it must end with a slash
	 * for addresses such as appServer + "forums/" to come out right.
	 */
	private static String appServer;
	private static String appNameShort;
	/**
	 * Compared as a float against the server's "number" value, so 5.2 counts as newer than 5.1.
	 */
	private static float appVersion;
	private static SSApplicationGUI appGUI;
	
	/**
	 * True only when the check came from a caller with a non-null sender; it skips the startup
	 * delay and turns on the result dialogs.
	 */
	private boolean userRequest;
	
	/**
	 * appGUI_set must not be null, since its shortName() is read right away; every other static
	 * method depends on the values set here.
	 */
	public static void initUpdateController(String appServer_set, float appVersion_set, SSApplicationGUI appGUI_set)
	{
		appServer = appServer_set;
		appVersion = appVersion_set;
		appGUI = appGUI_set;
		appNameShort = appGUI.shortName();
	}
	
	public static void checkForUpdateIfNeeded()
	{
		// Check for updates, if more than a day has passed since the last check
		boolean checkUpdate = Prefs.getBoolean("updateCheck",true);
		if (checkUpdate)
		{
			long lastDate = Prefs.getLong("updateCheckLastDate");
			long nowDate = new Date().getTime();
			// One day is 86,400,000 ms; a last check at 9:00 yesterday allows a new check only
			// after 9:00 today.
			long oneDay = 24*60*60*1000;
			if ((nowDate - lastDate) > oneDay)
			{
				checkForUpdate(null);
			}
		}
	}
	
	public static void checkForUpdate(Object sender)
	{
		boolean userRequest = false;
		// Any non-null sender marks the check as user-initiated; checkForUpdateIfNeeded passes
		// null to get the quiet automatic path.
		if (sender != null)
		{
			userRequest = true;
		}
		
		// Start a new thread for the update downloading
		UpdateController controller = new UpdateController(userRequest);
		// The network call runs on this thread, so the caller returns at once without waiting for
		// the server.
		Thread thread = new Thread(controller, "UpdateController");
		thread.start();
	}
	
	public UpdateController(boolean userRequest)
	{
		this.userRequest = userRequest;
	}
	
	/**
	 * Adds a language hint for locales that are not English; a German locale gives "&hl=de", and a
	 * null locale gives an empty string.
	 */
	private String localeParam()
	{
		if (Translator.getLocale() != null && Translator.getLocale().getLanguage() != "en")
		{
			return "&hl=" + Translator.getLocale().getLanguage();
		}
		else
		{
			return "";
		}	
	}
	
	public void run()
	{	
		try
		{
			// Decrease priority of this thread so it is less intrusive
			Thread.currentThread().setPriority(Thread.currentThread().getPriority() - 1);

			// Wait a bit so the initial animation can happen
			if (!userRequest)
			{
				// Only automatic checks wait; a user-requested check starts at once.
				Thread.sleep(2000);
			}
			
			// Contact the server, getting the new version number and any descriptions of changes.
			String contents = URLTool.getURL(appServer + appNameShort + "/version/" + "?version=" + appVersion + "&user=" + userRequest + "&demo=" + appGUI.isDemo() + localeParam());
			// If the extracted text is not a valid float, parseFloat throws and control goes to
			// the catch block.
			float currentVersion = Float.parseFloat(XMLTool.extract("number", contents));
			if (currentVersion > appVersion)
			{
				// The server's change list uses '~' as a line separator, which becomes a real
				// newline for display.
				String changes = XMLTool.extract("changes", contents).replace('~','\n');
				updateExists(currentVersion, changes);
			}
			else
			{
				if (userRequest)
				{
					SSOptionPane.showMessageDialog(null, Translator.getString("NoUpdatesWords"), Translator.getString("NoUpdates"), 1);
				}
				else
				{
					System.out.println("UpdateController -> automatic update check found no updates available");
				}
			}
			
			// Reached only when nothing above threw, so a failed check leaves the old date and the
			// next automatic check tries again.
			Prefs.putLong("updateCheckLastDate", new Date().getTime());
		}
		catch (Exception e)
		{
			if (userRequest)
			{
				// Failures produce a dialog only for user requests; automatic checks just log
				// them.
				SSOptionPane.showMessageDialog(null, Translator.getString("ErrorUpdating"), Translator.getString("Error"), 0);	
			}
			System.out.println("UpdateController -> error checking for updates:");
			e.printStackTrace();
		}
	}					
	
	public void updateExists(float currentVersion, String changes)
	{
		// Runs on the update thread, not on the Swing event thread.
		UpdateAvailableWindow.show(this, currentVersion, changes);
	}
	
	public static void gotoAppDownload()
	{
		// Closes the update window before opening the download page.
		UpdateAvailableWindow.hide();
		BrowserLauncher.openURL( appServer + appNameShort + "/update/");
	}
	
	/**
	 * Callback for SSOptionPaneBuyHandler that forwards to the static gotoBuy.
	 */
	public void gotoBuyHandler(String statsKey)
	{
		gotoBuy(statsKey);
	}
	
	public static void gotoBuy(String statsKey)
	{
		// A stored affiliateURL replaces the built buy address entirely, so none of the query
		// values below are sent.
		String affURL = Prefs.get("affiliateURL", null);
		if (affURL == null)
		{
			// The query carries the stats key, the OS as mac, win or other, the launch count, the
			// shareware count and the version, for example
			// "buy/?source=menu&os=win&lc=3&g=…&version=5.2".
			BrowserLauncher.openURL( appServer + appNameShort + "/buy/?source=" + statsKey + "&os=" + 
																		(SS.isMacintosh ? "mac" : (SS.isWindows ? "win" : "other")) 
																		+ "&lc=" + Prefs.getInt("launchCount", 0)
																		+ "&g=" + appGUI.getSharewareCount()
																		+ "&version=" + appVersion);
		}
		else
		{
			BrowserLauncher.openURL(affURL);
		}
	}
	
	public static void gotoForums()
	{
		// Forums, wiki, sdk, themes and the server home sit at the server root; the other pages
		// sit under the app's short name.
		BrowserLauncher.openURL( appServer + "forums/");
	}
	
	public static void gotoWiki()
	{
		BrowserLauncher.openURL( appServer + "wiki/");
	}
	
	public static void gotoRankings()
	{
		BrowserLauncher.openURL( appServer + appNameShort + "/rankings/");
	}
	
	public static void gotoBugReport()
	{
		BrowserLauncher.openURL( appServer + appNameShort + "/bugreport/");
	}
	
	public static void gotoFeatureRequest()
	{
		BrowserLauncher.openURL( appServer + appNameShort + "/featurerequest/");
	}
	
	public static void gotoAppHomepage()
	{
		BrowserLauncher.openURL( appServer + appNameShort + "/");
	}
	
	public static void gotoSellazaHomepage()
	{
		BrowserLauncher.openURL( appServer);
	}
	
	public static void gotoAI()
	{
		BrowserLauncher.openURL(appServer + "sdk/");
	}
	
	public static void gotoAppGuide()
	{
		BrowserLauncher.openURL(appServer + appNameShort + "/guide/");
	}
	
	public static void gotoThemes()
	{
		BrowserLauncher.openURL(appServer + "themes/");
	}
	
	
	/**
	* Opens up shortcut notes.
	*/
	public static void notesShortcuts()
	{
		// The file name comes from Translator, so each locale can point to its own page;
		// changelog.html below is not translated.
		BrowserLauncher.openURL("file://" + DesktopTool.bundleResourcesLocation() + Translator.getString("shortcuts.html"));
	}
	/**
	* Opens up changelog notes.
	*/
	public static void notesChangelog()
	{
		BrowserLauncher.openURL("file://" + DesktopTool.bundleResourcesLocation() + "changelog.html");
	}
	/**
	* Opens up preference notes.
	*/
	public static void notesPrefs()
	{
		BrowserLauncher.openURL("file://" + DesktopTool.bundleResourcesLocation() + Translator.getString("preferences.html"));
	}
	/**
	* Opens up rules notes.
	*/
	public static void notesRules()
	{
		BrowserLauncher.openURL("file://" + DesktopTool.bundleResourcesLocation() + Translator.getString("rules.html"));
	}
	/**
	* Opens up hosting notes.
	*/
	public static void notesHosting()
	{
		BrowserLauncher.openURL("file://" + DesktopTool.bundleResourcesLocation() + Translator.getString("hosting.html"));
	}
	
	/**
	* Opens an email window for the user to send an email to the app devs.
	*/
	public static void sendEmail()
	{
		// The mail address is built from the app's short name.
		BrowserLauncher.openURL("mailto:" + appNameShort + "@appmaker.example");
	}
	
	/**
	* Opens up an internet radio stream in the user's media player.
	*
	* @param address The stream address to open.
	*/
	public static void openRadio(final String address)
	{
		// The launch runs on its own thread because execCommand blocks until the program closes
		// its output.
		Runnable radioRunnable = new Runnable()
		{
			public void run()
			{
				if (SS.isMacintosh)
				{
					// Tell iTunes to play it; quotes and backslashes are escaped for the AppleScript string
					String scriptAddress = address == null ? null : address.replace("\\", "\\\\").replace("\"", "\\\"");
					// osascript -e runs the one-line script given as the next argument.
					String[] command = {"/usr/bin/osascript",
										"-e", "tell application \"iTunes\" to open location \"" + scriptAddress + "\""};
					execCommand(command);
				}
				else if (SS.isWindows)
				{
					// Open the appropriate player:
					String application = null;
					// Defaults to WindowsMedia; any value that matches no branch falls through to
					// the last player path.
					String radioPref = Prefs.get("radioPreference", "WindowsMedia");
					if (radioPref.equals("iTunes"))
					{
						application = "iTunes" + File.separator + "iTunes.exe";
					}
					else if (radioPref.equals("WinAmp"))
					{
						application = "Winamp" + File.separator + "winamp.exe";
					}
					else if (radioPref.equals("WindowsMedia"))
					{
						application = "Windows Media Player" + File.separator + "wmplayer.exe";
					}
					else
					{
						application = "Real" + File.separator + "RealPlayer" + File.separator + "realplay.exe";
					}
					
					// Drives C through H are tried in order, and the first one that holds the
					// player's executable is used.
					String programFiles = ":\\Program Files\\";
					String drive = "C";
					if (new File(drive+programFiles+application).exists())
					{
						drive = "C";
					}
					else if (new File("D"+programFiles+application).exists())
					{
						drive = "D";
					}
					else if (new File("E"+programFiles+application).exists())
					{
						drive = "E";
					}
					else if (new File("F"+programFiles+application).exists())
					{
						drive = "F";
					}
					else if (new File("G"+programFiles+application).exists())
					{
						drive = "G";
					}
					else if (new File("H"+programFiles+application).exists())
					{
						drive = "H";
					}
					else
					{
						// Shows the path without a drive letter, then returns so that no command
						// runs.
						SSOptionPane.showMessageDialog("Could not launch a radio application. Please select another player in the menu and try again." + "\n\nNot found:\n" + programFiles+application, Translator.getString("Error"));
						return;
					}
					
					// Send it to the player with execCommand.
					String[] command = {drive+programFiles+application, address};
					execCommand(command);
				}
				else
				{
					// Send the address to a radio script, which opens up the appropriate media player in linux.
					String[] command = {DesktopTool.supportFolderPath() + "linuxradio.sh", address};
					execCommand(command);
				}
			}
		};
		
		Thread radioThread = new Thread(radioRunnable, "RadioLauncher");
		radioThread.start();
	}

	/**
	 * Runtime.exec(String) splits this string on whitespace, so arguments that contain spaces need
	 * the array overload below.
	 */
	public static void execCommand(String command)
	{
		try
		{ 
			Process pr = Runtime.getRuntime().exec(command);
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
				// Reading standard output to the end blocks until the process closes it, which
				// keeps the child from stalling on a full pipe.
				while (in.readLine() != null)
				{
					// drain the process output
				}
			}
			finally
			{
				// All three process streams are closed so their handles are released even if
				// reading failed.
				pr.getInputStream().close();
				pr.getErrorStream().close();
				pr.getOutputStream().close();
			}
		}
		catch (Exception e)
		{
			// Failures are only printed; the caller gets no signal.
			e.printStackTrace();
		}
	}
	
	public static void execCommand(String[] command)
	{
		try
		{ 
			Process pr = Runtime.getRuntime().exec(command);
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
				while (in.readLine() != null)
				{
					// drain the process output
				}
			}
			finally
			{
				pr.getInputStream().close();
				pr.getErrorStream().close();
				pr.getOutputStream().close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs "java -version" and sends each line it writes to stderr to SS.debug.
	 */
	public static void getdown()
	{
		try
		{ 
			String commands[] = {"java", "-version"};
			
			Process pr = Runtime.getRuntime().exec(commands);
			// java -version writes its version text to standard error, which is why the error
			// stream is read here.
			BufferedReader in = new BufferedReader(new InputStreamReader(pr.getErrorStream()));
			String result;
			while ((result = in.readLine()) != null)
			{
				SS.debug(result);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}// End of UpdateController
