/*
 * Downloads the online plugin catalogue (maps, AI agents, map generators and themes), caches it on
 * disk with Java serialization, and serves it to a Swing table as rows of Object arrays indexed by
 * the column constants. rowsAll holds every known plugin, and rows holds the subset currently
 * shown, rebuilt by changeSet or changeSetToSearch. Long work runs on background threads steered
 * by runMode: getPluginList starts a download (mode 0), installPlugin queues rows into installQ
 * and starts an installer (mode 1), and run sets the mode back to idle (-1) when it is done. Each
 * row's status comes from comparing its online version with local map XML or with the version read
 * from the installed class file. The class also loads map generator classes from the support
 * folder and picks a generator for a given choice string.
 */
package com.sellaza.lux.plugin;

import com.sellaza.lux.Biohazard;
import com.sellaza.lux.BoardCache;
import com.sellaza.lux.LuxMapGenerator;
import com.sellaza.lux.RandomMapGenerator;
import com.sellaza.lux.SSClassLoader;
import com.sellaza.lux.gui.LuxController;
import com.sellaza.lux.gui.LuxView;
import com.sellaza.lux.gui.PluginLocalMemory;
import com.sellaza.lux.gui.PluginWindow;
import com.sellaza.lux.net.LuxTracker;
import com.sellaza.tools.ArrayTool;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.DirectoryTool;
import com.sellaza.tools.FileTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.ProgressListener;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;
import com.sellaza.tools.XMLTool;
import com.sellaza.tools.ZipTool;
import com.sellaza.vox.Visuals;
import com.sellaza.vox.VoxTracker;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSOptionPane;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * A single instance from getInstance does four jobs: it is the table model, the Runnable for its
 * own worker threads, the PluginListener for its own background checks, and the ProgressListener
 * for theme downloads.
 */
public class PluginManager extends AbstractTableModel implements Runnable, PluginListener, ProgressListener {

	/**
	 * These are positions in each row's Object array, in the order parsePluginData builds it. Only
	 * the first seven are shown as table columns, as set by getColumnCount.
	 */
	public static final int NAME_COLUMN = 0;
	public static final int TYPE_COLUMN = 1;
	public static final int AUTHOR_COLUMN = 2;
	public static final int VERSION_COLUMN = 3;
	public static final int STATUS_COLUMN = 4;
	public static final int RATING_COLUMN = 5;
	public static final int DATE_COLUMN = 6;
	public static final int WEBPAGE_COLUMN = 7;
	public static final int DESCRIPTION_COLUMN = 8;
	public static final int FILE_LIST_COLUMN = 9;
	public static final int IMAGE_COLUMN = 10;
	public static final int THEME_COLUMN = 11;
	public static final int INSTALL_LOCATION_COLUMN = 12;
	public static final int ID_COLUMN = 13;
	public static final int CATEGORY_COLUMN = 14;

	/**
	 * rows is what the table shows. After changeSet index 1 it is the very same Vector as rowsAll;
	 * otherwise it is a filtered Vector that shares the row arrays with rowsAll, so a status
	 * written into a row is seen through both.
	 */
	private Vector rows = new Vector();
	private Vector rowsAll = new Vector();
	/**
	 * Entry i is the untranslated header for column constant i. getColumnName translates it and
	 * getColumnIndex searches it.
	 */
	private String[] keys = { "Name", "Type", "Author", "Version", "Status", "Rating", "Date", "Webpage", "Description", "file_list", "Image", "Theme", "install_location", "id" };

	/**
	 * This listener receives informUser and dataReady for the current request. getPluginList sets
	 * it, and run clears it when the worker goes idle.
	 */
	private PluginListener sender = null;

	/**
	 * This prefix goes in front of each relative file path when installing. parsePluginData
	 * replaces it with the base_URL value from the downloaded list.
	 */
	public static String base_URL = "http://lux-plugins.example/"+(SSApp.isVox?"vox/":"")+"plugins/";
	private static String supportFolder = DesktopTool.supportFolderPath();
	/**
	 * Saved and temporary map folders differ between the two app flavours chosen by SSApp.isVox.
	 * All of these paths append folder names directly to supportFolder, with no separator in
	 * between.
	 */
	private static String savedMapLocation = PluginManager.supportFolder + (SSApp.isVox?"Maps":("Boards" + File.separator + "Saved"));
	private static String tempMapLocation = PluginManager.supportFolder + (SSApp.isVox?"Temp":("Boards" + File.separator + "Temp"));
	/**
	 * These two cache files hold the serialized rowsAll Vector and the serialized theme Hashtable.
	 */
	private static String cacheLocation = PluginManager.supportFolder + "Cache" + File.separator + "maps571.dat";
	private static String cacheLocationThemes = PluginManager.supportFolder + "Cache" + File.separator + "themes571.dat";

	/**
	 * Rebuilt on each getMapList call, and set to null when a map is installed.
	 */
	private Vector mapList;
	/**
	 * Maps each local map's title to its version string. It is rebuilt by each downloadPluginList
	 * and read by getStatusOfPlugin for map rows.
	 */
	private Hashtable localMapDatabase;

	private static PluginManager shared;

	/**
	 * Creates the instance on the first call. The static deleteCache reaches the same instance
	 * through shared.
	 */
	public static PluginManager getInstance() {
		if (shared == null) {
			shared = new PluginManager();
		}
		return shared;
	}


	/**
	 * Passing this as the listener means dataReady below counts the new plugins once the download
	 * finishes.
	 */
	public void wakeUp() {
		// Download a list of all available maps from the online database. Do this if the user has it turned on.
		// It is turned on by default.
		if (Prefs.getBoolean("checkforpluginsonline",true)) {
			getPluginList(this);
		}
	}

	/**
	 * Returns NOT_INSTALLED, NEW_VERSION or INSTALLED for one row array. Map rows are looked up by
	 * title in localMapDatabase, so that table must be built first. Other rows check that every
	 * listed file exists under the support folder plus the install location, and only the first
	 * file's version is compared. A version string that fails to parse counts as 1.0; for example,
	 * online "2.1" against a local "abc" gives 2.1 > 1.0, so the result is NEW_VERSION.
	 */
	public String getStatusOfPlugin(Object[] data) {
		boolean debug = true;
		if (debug) System.out.println("getStatusOfPlugin: " + data[0] + " v" + data[3]);
		// AI and "other" plugins can have multiple files. We'll assume the 1st one is the primary and check for that one alone
		if ("Boards/Saved".equals(data[12]) || "Maps".equals(data[12])) {
			String localMapVersion = (String) localMapDatabase.get(data[0]);
			if (localMapVersion == null) {
				if (debug) System.out.println("The map " + data[0] + " was not found locally");
				return PluginWindow.NOT_INSTALLED;
			}
			float onlineVersionFloat = 1.0f;
			float localVersionFloat = 1.0f;
			try {
				onlineVersionFloat = Float.parseFloat(data[3].toString());
			}
			catch (Exception e) {
				System.out.println("PluginManager found a malformed version string in the online "+data[0]);
			}
			try {
				localVersionFloat = Float.parseFloat(localMapVersion);
			}
			catch (Exception e) {
				System.out.println("PluginManager found a malformed version string in local "+data[0]);
			}

			// Versions are compared as floats, so an equal or lower online version falls through
			// to INSTALLED. For example, "1.10" parses to 1.1, which is lower than "1.2".
			if (onlineVersionFloat > localVersionFloat) {
				if (debug) System.out.println("A new version of the "+data[0]+" map was found online.");
				return PluginWindow.NEW_VERSION;
			}
		}
		else {
			// All other plugins:
			Vector files = (Vector) data[9];
			for (int i=0; i < files.size(); i++) {
				// File list entries are relative URLs. The .gz suffix and all directory parts are
				// dropped, so the existence check looks directly inside the install-location
				// folder.
				String filename = StringTool.stripGzip(files.get(i).toString());
				filename = StringTool.getFilenameFromPath(filename);
				String path = supportFolder + data[12] + File.separator + filename;
				if (!new File(path).exists()) {
					if (debug) System.out.println("Non-map plugin " + data[0]+ " is not present locally. Checked path: "+path+"."+"\n"+supportFolder+"\n"+data[12]+"\n"+File.separator+"\n"+filename);
					return PluginWindow.NOT_INSTALLED;
				}
				// Only the primary file is version-checked. ClassTool reads the version from the
				// installed file, and a failed read leaves it at 1.0.
				if (i==0) {
					// Now check if an update of the primary file is available
					float onlineVersionFloat = 1.0f;
					try {
						onlineVersionFloat = Float.parseFloat(data[3].toString());
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					float installedVersion = 1.0f;
					try {
						installedVersion = ClassTool.getVersionOfClass(path);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					if (installedVersion < onlineVersionFloat) {
						if (debug) System.out.println("There is an updated version of "+data[0]+" available. "+installedVersion + " vs "+onlineVersionFloat);
						return PluginWindow.NEW_VERSION;
					}
				}
			}
		}

		return PluginWindow.INSTALLED;
	}


	/**
	 * The table is replaced, not cleared, so maps deleted from disk drop out of the status checks.
	 */
	private void buildLocalMapDatabase() {
		// Based on the resource folder:
		localMapDatabase = new Hashtable();
		buildMapDatabaseFromFolder(new File(savedMapLocation));
	}

	/**
	 * Recurses into subfolders. Each file ending in mapExtension is read whole and its title and
	 * version tags are stored. If two files share a title, the one read later overwrites the
	 * earlier entry. An unreadable folder shows a dialog and skips only that branch.
	 */
	private void buildMapDatabaseFromFolder(File resourcesDir) {
		File[] files = resourcesDir.listFiles();
		if (files == null) {
			SSOptionPane.showMessageDialog("Your support folder (inside where you installed "+SSApp.shortName()+") cannot be read or does not exist! Check the file permissions and try again.");
			return;
		}
		for (int i=0; i < files.length; i++) {
			String filename = files[i].getName();
			if (filename.endsWith(SSApp.mapExtension)) {
				// This is a map so list it:
				String contents = FileTool.fileToString(files[i]);
				String t = XMLTool.extract("title", contents);
				String v = XMLTool.extract("version", contents);
				if (t != null && v != null) {
					localMapDatabase.put(t,v);
				} else {
					System.out.println(filename+" is missing a <title> or <version> tag. It will be ignored by the Plugin Manager.");
				}
			}
			else if (files[i].isDirectory()) {
				buildMapDatabaseFromFolder(files[i]);
			}
		}
	}



	/**
	 * Names are relative to the saved-map folder and have no extension; for example, a map file
	 * inside folder Custom comes back as "Custom/" plus its base name.
	 */
	public Vector getMapList() {
		mapList = new Vector();
		buildMapListFromFolder(new File(savedMapLocation), "", mapList);
		return mapList;
	}

	/**
	 * Each recursion level sorts the list it has built so far. The outermost call sorts last, so
	 * the final list is fully ordered, ignoring case.
	 */
	public static void buildMapListFromFolder(File resourcesDir, String base, List mapList) {
		File[] files = resourcesDir.listFiles();
		if (files == null) {
			SSOptionPane.showMessageDialog("Your support folder cannot be read or does not exist! Check the file permissions and try again.");
			return;
		}
		for (int i=0; i < files.length; i++) {
			String filename = files[i].getName();
			// Five characters are cut from the name to drop the extension, so the listed name
			// relies on mapExtension being five characters long.
			if (filename.endsWith(SSApp.mapExtension)) {
				// This is a map so list it:
				mapList.add(base + filename.substring(0,filename.length()-5));
			}
			else if (files[i].isDirectory()) {
				buildMapListFromFolder(files[i], base + filename+"/", mapList);
			}
		}

		// Only compare is used by the sort. This two-argument equals is an overload and is not
		// Comparator's equals(Object).
		Comparator caseInsensitive = new Comparator() {
			public int compare(Object o1, Object o2) {
				return o1.toString().compareToIgnoreCase(o2.toString());
			}
			public boolean equals(Object o1, Object o2) {
				return o1.toString().equalsIgnoreCase(o2.toString());
			}
		};
		Collections.sort(mapList, caseInsensitive);
	}

	// ---------------------------------------------------------------
	// Theme Installation

	public boolean isThemeInstalled(String themeName) {
		// Reads onlineThemeDatabase, which downloadPluginList fills, so this must run after a
		// download. Each entry in the theme's Vector is a relative URL of one theme file.
		Vector themeVector = (Vector) onlineThemeDatabase.get(themeName);
		if (themeVector == null) {
			// Theme was not found! Maybe just a spelling mistake. Assume it's installed so
			// that we don't try to reinstall it again and again unsuccessfully.
			return true;
		}

		// Check each of these online files against what we have locally.
		String[] themeFiles = new String[themeVector.size()];
		for (int i=0; i < themeFiles.length; i++) {
			String temp = (String) themeVector.get(i);
			// Only the text after the last slash is kept, since theme files sit flat in the theme
			// folder.
			themeFiles[i] = temp.substring(temp.lastIndexOf('/')+1);
		}
		boolean[] filePresent = new boolean[themeFiles.length];
		for (int i=0; i < filePresent.length; i++) {
			filePresent[i] = false;
		}

		// A file counts as present if it appears under any theme location. The files of one theme
		// may therefore be spread across several locations and still count as installed.
		String[] themeLocations = PluginLocalMemory.getThemeLocations();
		for (int l=0; l < themeLocations.length; l++) {
			for (int f=0; f < themeFiles.length; f++) {
				if (new File(themeLocations[l] + File.separator + themeName + File.separator + themeFiles[f]).exists()) {
					filePresent[f] = true;
				}
			}
		}

		// Returns false as soon as any one file was found in none of the locations.
		for (int i=0; i < filePresent.length; i++) {
			if (filePresent[i] == false) {
				return false;
			}
		}

		return true;
	}


	// ---------------------------------------------------------------
	// Table Model Stuff

	public int getColumnCount() {
		return 7;	 // Only show 1st seven columns
	}

	public int getRowCount() {
		return rows.size();
	}

	public Object getValueAt(int row, int col) {
		// Row numbers here index the filtered rows; use getValueAtFullList for positions in
		// rowsAll.
		return ((Object[])rows.get(row))[col];
	}

	public Object getValueAtFullList(int row, int col) {
		return ((Object[])rowsAll.get(row))[col];
	}

	public String getColumnName(int col) {
		// col is an index into keys, so it must be smaller than keys.length.
		return Translator.getString(keys[col]);
	}

	/**
	 * Matches the untranslated key exactly, with case. Returns -1 and logs when no key matches.
	 */
	public int getColumnIndex(String title) {
		for (int i=0; i < keys.length; i++) {
			if (keys[i].equals(title)) {
				return i;
			}
		}
		System.out.println("PluginManager failed for getColumnIndex("+title+")");
		return -1;
	}

	// ---------------------------------------------------------------


	public void getPluginList(PluginListener sender) {
		// The sender is replaced even when the call returns early, so later informUser and
		// dataReady calls go to the most recent caller.
		this.sender = sender;

		// When the list is already loaded, dataReady is called right away on the caller's thread
		// and no download starts.
		if (rows.size() != 0) {
			sender.dataReady();
			return;
		}

		// While a download or an install is running, the request is dropped. Its sender has
		// already been stored above.
		if (runMode != -1) {
			System.out.println("getPluginList() called while something is going on. abort");
			return;
		}

		sender.informUser(Translator.getString("Downloadingdata"));
		// runMode is set before the thread starts, so run takes the download branch.
		runMode = 0;
		(new Thread(this, "Plugin-data-downloader")).start();
	}

	// -1 = idle, 0 = downloading the plugin list, 1 = installing
	private int runMode = -1;

	/**
	 * Worker body for both modes. Mode 1 takes rows from installQ one at a time. A row no longer
	 * present in rows is not installed; if its status is still pending, the status is recomputed
	 * instead. After the loop the progress bar is hidden and rowsAll is saved. The final block
	 * runs under the same lock installPlugin holds while queueing. A row queued after the loop
	 * emptied the queue therefore starts a new installer thread rather than being stranded when
	 * runMode returns to -1.
	 */
	public void run() {
		if (runMode == 0) {
			downloadPluginList();
		}
		else if (runMode == 1) {
			while (installQ.size() > 0) {
				Object[] nextRow = (Object[])installQ.remove(0);
				// Arrays use identity for equals, so a row is found only if that same array object
				// is still in rows.
				int nextRowIndex = rows.indexOf(nextRow);
				if (nextRowIndex == -1) {
					// The row is no longer shown; restore its status
					if (nextRow[STATUS_COLUMN] == "Installing..." || nextRow[STATUS_COLUMN] == "Removing...") {
						nextRow[STATUS_COLUMN] = getStatusOfPlugin(nextRow);
					}
					continue;
				}
				// installPluginAction reads its row index from this field rather than from a
				// parameter.
				installRowIndex = nextRowIndex;
				installPluginAction();
			}
			PluginWindow.getInstance().setProgressBar(false);
			writeRowsToDisk();
		}
		synchronized (this) {
			if (runMode == 1 && installQ.size() > 0) {
				(new Thread(this, "Plugin-installer")).start();
				return;
			}
			runMode = -1;
			sender = null;
		}
	}

	/**
	 * Maps a theme name to a Vector of relative file URLs. It stays null until the first
	 * downloadPluginList.
	 */
	private Hashtable onlineThemeDatabase;

	/**
	 * Asks the server for plugins newer than the stored date, or for the full list when no cache
	 * file exists. It then builds the local map table, loads the cached rows and theme table, and
	 * merges the new entries unless the server reports none. It saves the caches and finally
	 * copies rowsAll into rows before calling dataReady. If the download fails, it returns without
	 * calling dataReady and leaves rows unchanged.
	 */
	private void downloadPluginList() {
		System.out.println("PluginManager: Downloading the plugin list from the plugin server");

		String contents = null, lastCheckDate = "";
		try {
			// This supports "if-modified-since", which means the server will send
			// back a message, rather than a big list of files, if there are no further
			// maps available.
			lastCheckDate = Prefs.get("plugins_mostRecentPluginDate", "2007-11-07 15:01:41");

			if (!new File(cacheLocation).exists()) {
				// There is no cached data, so ask for all of the plugins, not just new ones
				lastCheckDate = "";
			}

      // The query carries the last check date, the platform, a tracker cookie, and optional beta
      // and expansion flags. Only the date is URL-encoded.
      String pluginURL = "http://lux-plugins.example/"+SSApp.shortName().toLowerCase()+"/plugins_gz.php?mostRecentDate="+URLEncoder.encode(lastCheckDate,"UTF-8")+
																			"&platform="+(SS.isMacintosh?"mac":(SS.isWindows?"win":"other"))+ "&"+
			                                (SSApp.shortNameLower().equals("lux")?LuxTracker.cookie():VoxTracker.cookie())+
			                                (Prefs.getBoolean("showBetaMaps")?"&showBetaMaps=true":"") +
			                                (Prefs.get("expansionsInstalled",null)!=null?("&expansionsInstalled="+Prefs.get("expansionsInstalled",null)):"");
			SS.debug("PluginRequest: "+pluginURL);
			contents = URLTool.getURL(pluginURL, "UTF-8");
		}
		catch (Exception e) {
			sender.informUser(Translator.getString("Couldnotdownloaddata"));
			System.out.println("PluginManager: Could not download the plugin list: " + e);
			return;
		}
		sender.informUser(Translator.getString("Buildinglocalplugins"));

		// First look at the maps locally, and read their data.
		buildLocalMapDatabase();


		// Read our cached file:
		if (new File(cacheLocation).exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(cacheLocation);
				ObjectInputStream in = new ObjectInputStream(fin);
				// If reading fails, rowsAll keeps its previous contents, which start as an empty
				// Vector, and parsing below adds to that.
				rowsAll = (Vector) in.readObject();
				in.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// Closing fin here also covers a failed readObject, where in.close was never
				// reached.
				if (fin != null) try { fin.close(); } catch (IOException e) {}
			}
		}
		// Reset before the cache load, so a missing theme cache leaves an empty table rather than
		// null.
		onlineThemeDatabase = new Hashtable();
		if (new File(cacheLocationThemes).exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(cacheLocationThemes);
				ObjectInputStream in = new ObjectInputStream(fin);
				onlineThemeDatabase = (Hashtable) in.readObject();
				in.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (fin != null) try { fin.close(); } catch (IOException e) {}
			}
		}


		// When the server reports nothing new, parsing and saving are skipped and the cached data
		// just loaded stays current.
		if (contents.indexOf("<message>no new plugins</message>") != -1) {
			// There are no new plugins so don't bother parsing, and everything's fine.
		}
		else {
			// There are new plugins so process this list and refresh the cached copy of the data.
			parsePluginData(contents);

			// The stored date is sent as mostRecentDate on the next download, so the server
			// returns only entries newer than it.
			String mostRectDate = XMLTool.extract("most_recent_date", contents);
			Prefs.put("plugins_mostRecentPluginDate", mostRectDate);

			// Save to file
			writeRowsToDisk();

			// Save themes to file too:
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(cacheLocationThemes);
				ObjectOutput out = new ObjectOutputStream(fout);
				out.writeObject(onlineThemeDatabase);
				out.close();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			finally {
				if (fout != null) try { fout.close(); } catch (IOException e) {}
			}

		}

		// Restore (once: a full download is not restored again) if there's only very few maps downloaded from a server. This isn't supported for Vox.
		if (rowsAll.size() < 100 && SSApp.shortName().equals("Lux") && lastCheckDate.length() > 0) {
			// This fires only after an incremental request (non-empty date) that leaves fewer than
			// 100 rows, for example 40. Both caches are deleted and the date is reset, so the
			// recursive call finds no cache file and sends an empty date. That empty date keeps
			// this branch from firing again.
			SS.debug("Firing plugin manager restore");
			Prefs.put("plugins_mostRecentPluginDate", "2007-11-07 15:01:41");
			new File(cacheLocation).delete();
			new File(cacheLocationThemes).delete();
			downloadPluginList();
			return;
		}

		// The clone is shallow, so rows and rowsAll share the row arrays.
		rows = (Vector) rowsAll.clone();
		sender.dataReady();

	}


	/**
	 * Appends each themefile URL to its theme's Vector in onlineThemeDatabase; repeats are allowed
	 * here, and installTheme removes them later. Each map element then becomes a row array. A row
	 * whose id is already in rowsAll replaces the old entry, so an updated plugin moves to the
	 * end. An exception in one map is printed and that map is skipped; an exception outside the
	 * map loop abandons the rest of the parse.
	 */
	private void parsePluginData(String contents) {

		try {

			sender.informUser(Translator.getString("Parsingdata"));

	      // Overwrites the static prefix that installPluginAction and installTheme use to build
	      // download URLs.
	      base_URL = XMLTool.extract("base_URL", contents);

	      String contentsTheme = XMLTool.extract("themelist", contents);
	      String plugin = XMLTool.extract("themefile", contentsTheme);
	      // h advances by one for each themefile read. The loop ends once extract returns null.
	      int h = 1;
	      while (plugin != null) {

       		String theme = XMLTool.extract("theme", plugin);
       		String URL = XMLTool.extract("URL", plugin);

       		Vector aThemeList = (Vector) onlineThemeDatabase.get(theme);
       		if (aThemeList == null) {
       			aThemeList = new Vector();
       			onlineThemeDatabase.put(theme, aThemeList);
       		}
       		aThemeList.add(URL);

       		plugin = XMLTool.extract("themefile", contentsTheme, h);
	        h++;
	      }



				sender.informUser(Translator.getString("Parsingmapdata"));
	      plugin = XMLTool.extract("map", contents);
	      int mapIndex = 1;
	      while (plugin != null) {
	        try {

	          String title = XMLTool.extract("title", plugin);
	          String version = XMLTool.extract("version", plugin);
	          String theme = XMLTool.extract("theme", plugin);

	          String URL = XMLTool.extract("file_list", plugin);
	          Vector URLVector = new Vector();
	          int subStart = 0;
	          // file_list is split on ';'. For example, "a/x.gz;a/y.gz" gives two entries, a list
	          // with no ';' gives one, and a trailing ';' adds an empty last entry.
	          int subEnd = URL.indexOf(';');
	          while (subEnd != -1) {
	            URLVector.add(StringTool.encodeSpaces(URL.substring(subStart, subEnd)));
	            subStart = subEnd+1;
	            subEnd = URL.indexOf(';', subEnd+1);
	          }

	          URLVector.add(StringTool.encodeSpaces(URL.substring(subStart)));

	          // The plugin list data is stored as an array of Objects:
	          String install_location = XMLTool.extract("install_location", plugin);
			      // Element order must match the column constants. The Type column shows a
			      // translated name for the three known install locations and the raw location
			      // otherwise. The status placeholder is filled in right after this.
			      Object[] obs = new Object[] {
			        title,
			        "Boards/Saved".equals(install_location)? Translator.getString("Map") : ("Agents".equals(install_location)? Translator.getString("AI") : (  "MapGenerators".equals(install_location)? Translator.getString("RandomMapGenerator") : install_location )),
			        XMLTool.extract("author", plugin),
			        version,
			        "placeholder",
			        XMLTool.extract("rating", plugin),
			        XMLTool.extract("date", plugin),
			        XMLTool.extract("webpage", plugin),
			        XMLTool.extract("description", plugin),
			        URLVector,
			        XMLTool.extract("image", plugin),
			        theme,
			        install_location,
			        XMLTool.extract("id", plugin),
			        XMLTool.extract("cat", plugin)
			      };

			      // Map statuses depend on localMapDatabase, which downloadPluginList builds
			      // before this parse.
			      obs[STATUS_COLUMN] = getStatusOfPlugin(obs);
						// A map with no id makes rowsAllGetIndexOfID throw; the catch below then
						// skips that map.
						int mapExistsIndex = rowsAllGetIndexOfID(XMLTool.extract("id", plugin));
						if (mapExistsIndex > -1) {
							// The plugin was updated, replace the old entry
							rowsAll.remove(mapExistsIndex);
						}
						rowsAll.add(obs);

	        }
	        catch (Exception f) {
						f.printStackTrace();
	        }
	        plugin = XMLTool.extract("map", contents, mapIndex);
	        mapIndex++;
	      }

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Created on the first installPlugin call as a synchronized list. The UI thread adds to it and
	 * the installer thread removes from it.
	 */
	List installQ;

	/**
	 * Sets the row's status before queueing so that a repeated click returns early. URL rows being
	 * installed keep their status, because nothing is downloaded for them. Adding to the queue and
	 * testing runMode happen under the same lock that run takes before going idle, so only one
	 * installer thread is started at a time.
	 */
	public void installPlugin(int rowIndex, boolean uninstall) {
		if (installQ == null) {
			installQ = Collections.synchronizedList(new ArrayList());
		}

		if (((Object[])rows.get(rowIndex))[STATUS_COLUMN] == "Installing..." || ((Object[])rows.get(rowIndex))[STATUS_COLUMN] == "Removing...") {
			// Already being installed or removed, the tableView MouseListener was called again
			// at a later stage of the mouse click
			return;
		}
		// Set the status to 'Installing...' or 'Removing...' so that a second attempt
		// cannot be queued.
		if (!uninstall && !((Object[])rows.get(rowIndex))[INSTALL_LOCATION_COLUMN].equals("URL")) {
			((Object[])rows.get(rowIndex))[STATUS_COLUMN] = "Installing...";
		}
		else if (uninstall) {
			((Object[])rows.get(rowIndex))[STATUS_COLUMN] = "Removing...";
		}

		synchronized (this) {
			installQ.add(rows.get(rowIndex));
			if (runMode == -1) {
				runMode = 1;
				(new Thread(this, "Plugin-installer")).start();
			}
		}
	}

	private int installRowIndex = -1;

	/**
	 * Handles the row at installRowIndex. A "Removing..." status is sent to uninstallPlugin, and
	 * URL rows only open their first URL in the browser. For other rows, each file is downloaded
	 * to the temp folder, un-gzipped if needed, then placed according to its install location:
	 * maps go through installBoard, after their theme if that is missing; Agents files are moved
	 * under the support folder, possibly into a subfolder; MapGenerators files are moved and .pl
	 * files are made executable. The status is written after every file, so the last file's
	 * outcome decides the final status.
	 */
	private void installPluginAction() {
		int rowIndex = installRowIndex;

		if (getValueAt(rowIndex, STATUS_COLUMN) == "Removing...") {
			uninstallPlugin(rowIndex);
			return;
		}

		String title = (String) getValueAt(rowIndex, NAME_COLUMN);

		Vector URLVector = (Vector) getValueAt(rowIndex, FILE_LIST_COLUMN);
		boolean errors = false;
		if ("URL".equals(getValueAt(rowIndex, INSTALL_LOCATION_COLUMN))) {
			BrowserLauncher.openURL((String) URLVector.get(0));
			PluginWindow.getInstance().informUser(" ");
			return;
		}

		PluginWindow.getInstance().setProgressBar(true);
		PluginWindow.getInstance().informUser(Translator.getString("Installing")+" "+title+"...");
		for (int i=0; i < URLVector.size(); i++) {
			// File list entries are relative, so the current base_URL is put in front of each one.
			String url = base_URL + (String) URLVector.get(i);
			String filename = url.substring(url.lastIndexOf('/')+1);
			filename = StringTool.stripGzip(filename);
			// The decoded name is used only in the log line below. The saved file name comes from
			// downloadURLtoFile.
			filename = URLDecoder.decode(filename);
			try {
				// Download:
				System.out.println("PluginManager: Downloading plugin file "+filename);
				new File(tempMapLocation).mkdirs();	// ensure this dir exists
				String localFile = URLTool.downloadURLtoFile(url, tempMapLocation);

				// Uncompress if it's a .gz
				if (url.endsWith(".gz")) {
					System.out.println("PluginManager: Decompressing "+localFile);
					String unzippedLocalLocation = ZipTool.ungzip(localFile);
					System.out.println("PluginManager: Deleting "+localFile);
					new File(localFile).delete();
					localFile = unzippedLocalLocation;
				}

				// Install:
				String installPath = (String) getValueAt(rowIndex, INSTALL_LOCATION_COLUMN);
				if ("Boards/Saved".equals(installPath) || "Maps".equals(installPath)) {
					System.out.println("PluginManager: Installing map "+localFile);
					// Clearing the cached list makes the next getMapList rescan the folder and
					// include the new map.
					mapList = null;

					String theme = (String) ((Object[])rows.get(rowIndex))[THEME_COLUMN];
					// If the theme fails to install, errors is set but the map itself is still
					// installed.
					if (isThemeInstalled(theme) == false) {
						PluginWindow.getInstance().informUser(Translator.getString("Installingthetheme") + " " + theme + ". This could take a few minutes...");
						if (installTheme(theme) == false) {
							errors = true;
						}
					}
					// Throwing here reuses the catch below, which sets NOT_INSTALLED and flags the
					// error.
					if (!installBoard(localFile, true)) {
						throw new IOException("Could not install the map "+localFile);
					}
				}
				else if ("Agents".equals(installPath)) {
					System.out.println("PluginManager: AI temporarily at "+localFile);
					File tempFile = new File(localFile);

					String finalDestination = supportFolder + installPath + File.separator + tempFile.getName();

					// The subfolder is the part of the relative URL between the first and last
					// slash, used only when the last slash comes after position 8. For example,
					// "agents/Foo/Bar/x.class" has slashes at 6 and 14, so the subfolder is
					// "Foo/Bar".
					int lastSlashLoc = ((String)URLVector.get(i)).lastIndexOf("/");
					if (lastSlashLoc > 8) {
						String subfolder = ((String)URLVector.get(i)).substring(((String)URLVector.get(i)).indexOf("/")+1, lastSlashLoc);
						System.out.println("PluginManager: AI needs subfolder: "+subfolder);
						// The subfolder is rejected when PluginManagerVox.hasParentSegment reports
						// it, and this check runs before any folder is created.
						if (PluginManagerVox.hasParentSegment(subfolder)) {
							throw new IOException("Invalid subfolder "+subfolder);
						}
						new File(supportFolder + installPath + File.separator + subfolder).mkdirs();
						finalDestination = supportFolder + installPath + File.separator + subfolder + File.separator + tempFile.getName();
					}

					System.out.println("PluginManager: AI installing to "+finalDestination);
					File destFile = new File(finalDestination);
					// If the rename fails, the existing destination is deleted and the rename is
					// tried once more. If both attempts fail, the install throws.
					if (!tempFile.renameTo(destFile) && !(destFile.delete() && tempFile.renameTo(destFile))) {
						throw new IOException("Could not move "+localFile+" to "+finalDestination);
					}
					// Refreshes the player type list so the new agent can be chosen.
					LuxController.getInstance().fillPlayerTypes();
				}
				else if ("MapGenerators".equals(installPath)) {
					System.out.println("PluginManager: Installing MapGenerator "+localFile);
					File tempFile = new File(localFile);
					String finalDestination = supportFolder + installPath + File.separator + tempFile.getName();
					System.out.println("PluginManager: Installing MapGenerator to "+finalDestination);
					File destFile = new File(finalDestination);
					if (!tempFile.renameTo(destFile) && !(destFile.delete() && tempFile.renameTo(destFile))) {
						throw new IOException("Could not move "+localFile+" to "+finalDestination);
					}
					if (finalDestination.endsWith(".pl")) {
						System.out.println("PluginManager: Changing permissions for "+finalDestination);
						try {
							FileTool.chmod("755",finalDestination);
						}
						catch (Exception e) {
							System.out.println("PluginManager: While installing the '"+title+"' plugin the command 'chmod 755 " + finalDestination + "' failed. This is expected when running on Windows OS. If you are running Mac OS X or a unix then this is failure will break things and you should correct it (the file must be made executable).");
						}
					}
					// Only after the final file does it switch the map selector to this
					// generator's title.
					if ((i+1) == URLVector.size()) { // Last run through the loop, time to change maps:
						SSApp.getInstance().fillMapSelector(title);
					}
					// The board cache is cleared for every generator file installed, not only the
					// last.
					BoardCache.clearCache();
				}
				else {
					System.out.println("PluginManager: Unknown plugin type. InstallPath = '"+installPath+"'");
				}


				((Object[])rows.get(rowIndex))[STATUS_COLUMN] = PluginWindow.INSTALLED;
			}
			catch (Exception e) {
				errors = true;
				((Object[])rows.get(rowIndex))[STATUS_COLUMN] = PluginWindow.NOT_INSTALLED;
				e.printStackTrace();
			}
		}

		// Called once per plugin handled, after all of its files, whether or not errors occurred.
		PluginWindow.getInstance().doneInstalling();
		if (errors) {
			PluginWindow.getInstance().informUser(Translator.getString("errorsinstalling")+" '"+title+"'.");
		}
		else {
			PluginWindow.getInstance().informUser(title+" "+Translator.getString("installsuccess"));
		}

	}


	/**
	 * Runs installTheme on a thread of its own, outside runMode and installQ, so it does not wait
	 * for a running download or install.
	 */
	public void installThemeInBackground(String themeName) {
		String name = themeName;
		Runnable installTheme = new Runnable() {
			public void run() {
				PluginManager.getInstance().installTheme(name);
			}
		};
		(new Thread(installTheme, "Plugin-background-theme-installer")).start();
	}

	/**
	 * Copies a map file into the saved-map folder and deletes the source. With overwrite false and
	 * a file of that name already present, nothing is copied and the source stays, yet the map
	 * selector is still refreshed and true is returned. A name without mapExtension returns false.
	 */
	public boolean installBoard(String filename, boolean overwrite) {
		SS.debug("PluginManager -> installBoard("+filename+", "+overwrite+")");

		if (!filename.endsWith(SSApp.mapExtension)) {
			// An unsupported map format
			return false;
		}

		File newBoard = new File(filename);
		String name = newBoard.getName();
		String moveTo = savedMapLocation + File.separator + name;
		File oldBoard = new File(moveTo);
		if (oldBoard.exists() && overwrite) {
			oldBoard.delete();
		}

		if (!oldBoard.exists()) {
			// File copy:
			if (FileTool.copyFile(filename, moveTo) == false) {
        // The copy to the saved maps folder did not work, probably a permissions error.
				SS.debug("PluginManager -> error copying a custom board to the proper place");
				SS.beep();
				SSOptionPane.showMessageWithTitle(Translator.getString("Therewasanerrortryingtoaddthecustomboard") + " '" + name + "'\n\nError code: 44653", Translator.getString("Error"));
				return false;
      }

			// Try to delete the original
			try {
				newBoard.delete();
			} catch (Throwable e) {
				SS.debug("PluginManager -> couldn't delete a custom board file after copying it.");
			}
		}
		// Drops a five-character extension to get the map name used by the selector.
		SSApp.getInstance().fillMapSelector(name.substring(0,name.length()-5));
		return true;
	}

	// Progress listener
	String progressString = "";
	/**
	 * Called during theme downloads. It shows the prefix set in installTheme followed by the
	 * counts, such as "<prefix>: 12/40k".
	 */
	public void progress(int intParam, int fileSize, String stringParam) {
		PluginWindow.getInstance().informUser(progressString + ": " + intParam + "/" + fileSize + "k");
	}

	/**
	 * Downloads every file of the theme into Themes/<theme> under the support folder, after
	 * removing duplicate URLs. The theme must be present in onlineThemeDatabase. A failed file
	 * sets the result to false, but the loop goes on with the rest. Afterwards the remembered
	 * theme list is cleared and the theme is reloaded in whichever view the app flavour uses.
	 */
	public boolean installTheme(String theme) {
		System.out.println("PluginManager: Installing theme -> "+theme);
		boolean result = true;

		String themeLocation = supportFolder + "Themes" + File.separator + theme;
		new File(themeLocation).mkdirs();
		Vector themeVector = (Vector) onlineThemeDatabase.get(theme);
		ArrayTool.removeDuplicates(themeVector);
		for (int i=0; i < themeVector.size(); i++) {
			try {
				System.out.println("PluginManager: Downloading theme file "+themeVector.get(i));
				progressString = Translator.getString("Installing") + " " + theme +" "+ StringTool.getFilenameFromPath((String)themeVector.get(i)).toLowerCase();
				URLTool.downloadURLtoFile(base_URL + (String)themeVector.get(i), themeLocation, this);
			}
			catch (Exception e) {
				System.out.println("PluginManager: Error downloading the theme file "+themeVector.get(i));
				e.printStackTrace();
				result = false;
			}
		}

		PluginLocalMemory.clearThemeList();
		if (SSApp.isVox) {
			Visuals.reloadTheme(theme);
		}
		else {
			LuxView.reloadTheme(theme);
		}
		return result;
	}

	/**
	 * Builds the same path installPluginAction used for each file, including the subfolder rule,
	 * and deletes the file. A path with a parent segment, or a failed delete, flags an error. In
	 * that case the status goes back to INSTALLED even if some files were removed. The map
	 * selector is always refreshed, and player types are refreshed when the row installs to
	 * Agents.
	 */
	public void uninstallPlugin(int rowIndex) {
		String title = (String) getValueAt(rowIndex, NAME_COLUMN);

		PluginWindow.getInstance().informUser(Translator.getString("Removing") + " '" + title + "'...");

		boolean errors = false;
		boolean fillPlayerTypes = false;

		Vector URLVector = (Vector) getValueAt(rowIndex, FILE_LIST_COLUMN);
		for (int i=0; i < URLVector.size(); i++) {
			String url = (String) URLVector.get(i);
			String filename = url.substring(url.lastIndexOf('/')+1);
			filename = StringTool.stripGzip(filename);
			filename = URLDecoder.decode(filename);
			String fileLocation = supportFolder + getValueAt(rowIndex, INSTALL_LOCATION_COLUMN) + File.separator + filename;

			int lastSlashLoc = ((String)URLVector.get(i)).lastIndexOf("/");
			if (lastSlashLoc > 8) {
				String subfolder = ((String)URLVector.get(i)).substring(((String)URLVector.get(i)).indexOf("/")+1, lastSlashLoc);
				System.out.println("PluginManager: Deleting inside subfolder "+subfolder);
				fileLocation = supportFolder + getValueAt(rowIndex, INSTALL_LOCATION_COLUMN) + File.separator + subfolder + File.separator + filename;
			}

			System.out.println("PluginManager: Deleting file "+fileLocation);
			// The check runs on the whole relative path. Because of the short-circuit, a path that
			// fails it is never passed to delete.
			if (PluginManagerVox.hasParentSegment(getValueAt(rowIndex, INSTALL_LOCATION_COLUMN) + "/" + url.substring(0, url.lastIndexOf('/') + 1) + filename)
					|| !new File(fileLocation).delete()) {
				errors = true;
			}
			if ("Agents".equals(getValueAt(rowIndex, INSTALL_LOCATION_COLUMN))) {
				fillPlayerTypes = true;
			}
		}

		SSApp.getInstance().fillMapSelector((String)null);
		if (fillPlayerTypes) {
			LuxController.getInstance().fillPlayerTypes();
		}

		PluginWindow.getInstance().doneInstalling();

		if (errors) {
			((Object[])rows.get(rowIndex))[STATUS_COLUMN] = PluginWindow.INSTALLED;
			SS.beep();
			PluginWindow.getInstance().informUser(Translator.getString("errorsuninstalling") + " '" + title + "'.");
		}
		else {
			((Object[])rows.get(rowIndex))[STATUS_COLUMN] = PluginWindow.NOT_INSTALLED;
			PluginWindow.getInstance().informUser(title + " " + Translator.getString("removesuccess"));
		}

	}



	/**
	 * Looks up the rating by the row's id, not by its name.
	 */
	public int getRate(int rowIndex) {
		String title = (String) getValueAt(rowIndex, ID_COLUMN);
		return PluginRater.getRate(title);
	}

	/**
	 * A row index of -1 means no row is selected, so nothing is sent.
	 */
	public void rateChange(int rowIndex, int newRate) {
		if (rowIndex == -1) {
			return;
		}
		String id = (String) getValueAt(rowIndex, ID_COLUMN);
		PluginRater.rateChange(id, newRate);
	}


	// --------------------------------------
	// Plugin Listener interface
	public void informUser(String text) {
		// This is the stuff that goes in the status bar, and we don't use that here.
	}

	/**
	 * Called after this class's own downloads, and called directly by lookForTheme. It compares
	 * the size of rowsAll with the stored seen count; for example, a stored 120 and 125 rows now
	 * gives 5. The user is told about new plugins, and the count is stored, only when no theme
	 * lookup is pending. After that, a pending theme lookup asks the user to install the theme if
	 * the online table has it, and then clears the lookup state.
	 */
	public void dataReady() {
		//  Check if there were any new maps since the last time we checked:
		int newCount = rowsAll.size();
		int oldCount = Prefs.getInt("plugin_seen_count",0);
		int newPluginCount = newCount-oldCount;
		if (newPluginCount > 0) {
			if (checkingForTheme == null) {
				Prefs.putInt("plugin_seen_count", newCount);
				PluginWindow.getInstance();
				PluginWindow.newPluginsAvailable(newPluginCount, boardWindow);
			}
		} else {
			System.out.println("PluginManager: Automatic plugin check found no new maps");
		}

		if (checkingForTheme != null && onlineThemeDatabase != null) {
			Vector themeVector = (Vector) onlineThemeDatabase.get(checkingForTheme);
			if (themeVector != null) {
				System.out.println("PluginManager: Found the theme '"+checkingForTheme+"' in the online database");
				PluginWindow.askUserToInstallTheme(checkingForTheme, boardWindow);
			}
			else {
				System.out.println("PluginManager: Did not find theme '"+checkingForTheme+"' online");
			}
			boardWindow = null;
			checkingForTheme = null;
		}

		fireTableDataChanged();

		// And, while we're at it, let's check if the ratings are stale:
		refreshRatingsCheck();
	}

	/**
	 * Set by lookForTheme and cleared by dataReady once a single check has run against a loaded
	 * theme table.
	 */
	private String checkingForTheme = null;
	private SSFrame boardWindow;

	/**
	 * When the theme table is not loaded yet, this starts a download and then calls dataReady at
	 * once. If the table is still null at that point, the theme check is skipped and
	 * checkingForTheme stays set, so the dataReady that follows the download performs the check.
	 */
	public void lookForTheme(String themeName, SSFrame boardWindow) {
		if (Prefs.getBoolean("lookformissingthemes",true)) {
			System.out.println("PluginManager: Looking for the theme '"+themeName+"' online...");

			if (onlineThemeDatabase == null) {
				getPluginList(this);
			}
			checkingForTheme = themeName;
			this.boardWindow = boardWindow;
			this.dataReady();
		}
		else {
			System.out.println("PluginManager: Found a reference to a theme that we don't have ("+themeName+"). However the user has preferences set to NOT check for updates, so do not go looking for the theme online. =(");
		}

	}


	String lastSearchTermLower;
	/**
	 * The raw index is saved before being remapped. For Vox, 5 becomes 6 and 11 becomes 14. The
	 * sets are: 0 rating of at least 3.9, 1 everything, 2 the last three months, 3 a separator
	 * with no rows, 4 Agents, 13 MapGenerators, and any other index filters by one category flag.
	 */
	public void changeSet(int setIndex) {
		Prefs.putInt("pluginMode", setIndex);
		// Vox lists fewer sets, so shift its index onto the shared numbering.
		if (SSApp.isVox) {
			if (setIndex > 10) {
				setIndex += 3;
			}
			else if (setIndex > 3) {
				setIndex += 1;
			}
		}
		rows = new Vector();
		lastSearchTermLower = null;
		if (setIndex==0) {
			float rating = 0;
			for (int i=0; i < rowsAll.size(); i++) {
				try {
					String ratingString = (String)((Object[])rowsAll.get(i))[RATING_COLUMN];
					// The rating is the number before the first space. A string with no space, or
					// with no number there, counts as 0.
					rating = Float.parseFloat(ratingString.substring(0, ratingString.indexOf(' ')));
				}
				catch (Exception e) {
					rating = 0;
				}
				if (rating >= 3.9) {
					rows.add(rowsAll.get(i));
				}
			}
		}
		else if (setIndex == 1) {
			// rows becomes rowsAll itself. Filtering and searching later assign a new Vector to
			// rows, so rowsAll is not emptied by them.
			rows = rowsAll;
		}
		else if (setIndex == 2) {
			// Maps from the last 3 months:


			DateFormat dateParser = new SimpleDateFormat( "yyyy-MM-dd" );
			Calendar monthsAgo = new GregorianCalendar();
			// The cutoff is three months before now. Dates must parse as yyyy-MM-dd; an
			// unparseable date is printed and its row is left out.
			monthsAgo.add(Calendar.MONTH, -3);
			Date monthsAgoDate = monthsAgo.getTime();

			for (int i=0; i < rowsAll.size(); i++) {
				String dateString = (String)((Object[])rowsAll.get(i))[DATE_COLUMN];
				try {
					Date d = dateParser.parse(dateString);
					if (d.after(monthsAgoDate)) {
						rows.add(rowsAll.get(i));
					}
				}
				catch (Exception e) {
					System.out.println("pm chech 2534342: "+e);
				}
			}
		}
		else if (setIndex == 3) {
			// Nothing for this one, it's the separator.
		}
		else if (setIndex == 4) {
			// AI
			for (int i=0; i < rowsAll.size(); i++) {
				String install_loc = (String)((Object[])rowsAll.get(i))[INSTALL_LOCATION_COLUMN];
				if ("Agents".equals(install_loc)) {
					rows.add(rowsAll.get(i));
				}
			}
		}
		else if (setIndex == 13) {
			// Map Generators
			for (int i=0; i < rowsAll.size(); i++) {
				String install_loc = (String)((Object[])rowsAll.get(i))[INSTALL_LOCATION_COLUMN];
				if ("MapGenerators".equals(install_loc)) {
					rows.add(rowsAll.get(i));
				}
			}
		}
		else {
			// Something by category:
			// this is the index of the category flag in the plugin data's category string.
			int catXMLindex;
			// Maps the set index to a flag position. Indexes 5 to 11 become positions 0 to 6, 12
			// becomes 9, and indexes from 14 up subtract 7, so 14 gives 7 and 15 gives 8.
			if (4 < setIndex && setIndex < 12) {
				catXMLindex = setIndex - 5; // Cater to the "- Separator -" options
			}
			else if (12 == setIndex) {
				catXMLindex = 9;
			}
			else if (10 < setIndex) {
				catXMLindex = setIndex - 7;
			}
			else {
				catXMLindex = 0;
			}

			for (int i=0; i < rowsAll.size(); i++) {
				String category = ((String)((Object[])rowsAll.get(i))[CATEGORY_COLUMN]);
				// The category string holds one '0' or '1' flag per category, and only rows with
				// '1' at the chosen position are shown.
				if (category.charAt(catXMLindex) == '1') {
					rows.add(rowsAll.get(i));
				}
			}
		}
		fireTableDataChanged();
	}

  /**
   * A repeat of the last term is ignored. The special terms "refreshratings", "deletecache" and
   * "recache" trigger their action and are then searched like any other term. A blank term
   * restores the saved set, which defaults to 2 for Vox and 0 otherwise. Matching is a
   * case-insensitive substring test on name, author or description. A row with a null field
   * throws, is printed, and is skipped.
   */
  public void changeSetToSearch(String searchTerm) {
	String lowerTerm = searchTerm.toLowerCase();
	if (lowerTerm.equals(lastSearchTermLower)) {
		return;
	}

	if (lowerTerm.equals("refreshratings")) {
		refreshRatings();
		SS.beep();
	}

	if (lowerTerm.equals("deletecache") || lowerTerm.equals("recache")) {
		SS.beep();
		deleteCache();
	}

	if (searchTerm.trim().equals("")) {
		// Reset to last setting:
		changeSet(Prefs.getInt("pluginMode", SSApp.isVox?2:0));
		return;
	}

	lastSearchTermLower = lowerTerm;

	rows = new Vector();
	for (int i=0; i < rowsAll.size(); i++) {
	try {
		if ((((String)((Object[])rowsAll.get(i))[NAME_COLUMN]).toLowerCase().indexOf(lowerTerm) != -1)  ||
			(((String)((Object[])rowsAll.get(i))[AUTHOR_COLUMN]).toLowerCase().indexOf(lowerTerm) != -1) ||
			(((String)((Object[])rowsAll.get(i))[DESCRIPTION_COLUMN]).toLowerCase().indexOf(lowerTerm) != -1)) {
			rows.add(rowsAll.get(i));
		 }
	 }
	 catch (Exception e) {
		 System.out.println("search error 2873: "+e);
	 }
	}
	fireTableDataChanged();
  }



	public boolean isRowURL(int rowIndex) {
		return "URL".equals(getValueAt(rowIndex,INSTALL_LOCATION_COLUMN));
	}


	/**
	 * Returns " " for a null title or when nothing matches. Otherwise it returns the id of the
	 * first row in rowsAll with exactly that title.
	 */
	public String getIDFromTitle(String title) {
		if (title == null) {
			return " ";
		}
		if (rowsAll.size() == 0) {
		}
		for (int i=0; i < rowsAll.size(); i++) {
			if (title.equals(getValueAtFullList(i,0))) {
				return (String)getValueAtFullList(i,13);
			}
		}
		return " ";
	}


	/**
	 * Parallel lists: entry i of mapGeneratorsChoices is the choice List of generator i in
	 * mapGenerators.
	 */
	protected List mapGenerators;
	protected List mapGeneratorsChoices;


	/**
	 * Tries every .class file in the MapGenerators folder. Any Throwable raised while loading,
	 * casting or instantiating a file is caught, and that file is skipped.
	 */
	public void loadMapGenerators() {
		mapGenerators = new Vector();
		mapGeneratorsChoices = new Vector();

		String[] possibleGenerators = DirectoryTool.listFilesWithSuffix(DesktopTool.supportFolderPath() + "MapGenerators", ".class");
		SSClassLoader loader = new SSClassLoader(DesktopTool.supportFolderPath() + "MapGenerators");
		Class mapClass;

		for (int i=0; i < possibleGenerators.length; i++) {
			try {
				mapClass = loader.loadClass(possibleGenerators[i]);
				LuxMapGenerator gen = (LuxMapGenerator)mapClass.newInstance();
				mapGenerators.add(gen);
				mapGeneratorsChoices.add(gen.getChoices());
			}
			catch (Throwable t) {
				// Probably was in fact just a secondary class of the root MapGenerator class.
				System.out.println("LuxMapGenerator failed to load (may be a secondary class): " + possibleGenerators[i]);
			}
		}
	}

	/**
	 * The first loaded generator whose choices contain the string wins, so loadMapGenerators must
	 * run first. Otherwise a choice containing "- Bio -" after its first character gives
	 * Biohazard, and anything else falls back to RandomMapGenerator.
	 */
	public LuxMapGenerator getMapGeneratorForChoice(String theChoice) {
		// scan through the list to find the right map generator for this choice:
		for (int i=0; i < mapGenerators.size(); i++) {
			List choices = (List)mapGeneratorsChoices.get(i);

			if (choices.contains(theChoice)) {
				// The Choices List is in the correct choices set.
				return (LuxMapGenerator)mapGenerators.get(i);
			}
		}

		// Built-in generators:
		if (theChoice.indexOf("- Bio -") > 0) {
			return new Biohazard();
		}

		// No installed generator offers this choice, fall back to the default one.
		SS.debug("The LuxMapGenerator for choice '"+theChoice+"' could not be found. Using default random generator instead. This may cause an error.");
		return new RandomMapGenerator();
	}


	/** this returns a list of Strings */
	public List getAllMapGeneratorChoices() {
		// Choices are concatenated in generator load order, with duplicates kept.
		List result = new Vector();
		for (int i=0; i < mapGeneratorsChoices.size(); i++) {
			result.addAll((List)mapGeneratorsChoices.get(i));
		}
		return result;
	}

	/**
	 * Returns the live list, so changes made by callers show up here too.
	 */
	public List getMapGeneratorList() {
		return mapGenerators;
	}

	public List getMapGeneratorChoicesList() {
		return mapGeneratorsChoices;
	}




	/**
	 * Linear search that returns the first match, or -1. The id must not be null.
	 */
	public int rowsAllGetIndexOfID(String id) {
	  for (int i=0; i < rowsAll.size(); i++) {
			if (id.equals((String)((Object[])rowsAll.get(i))[ID_COLUMN])) {
				return i;
			}
	  }
	  return -1;
	}


	/**
	 * Starts a low-priority refresh thread when more than 259,200,000 ms (3 days) have passed
	 * since the stored refresh time.
	 */
	public void refreshRatingsCheck() {
		long now = System.currentTimeMillis();
		long lastPluginRatingRefresh = Prefs.getLong("lastPluginRatingRefresh",1194934261566l);

		if (now-lastPluginRatingRefresh > 1000l*60*60*24*3) { // 3 days
			// Start a thread to perform the ratings refresh if we haven't performed one recently.
			new Thread("Refresh-Plugin-Ratings") {
				public void run() {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					refreshRatings();
				}
			}.start();
		}
	}

	/**
	 * Writes each downloaded rating into the rowsAll row with a matching id and ignores unknown
	 * ids. The cache and the refresh time are saved only if the whole download and parse succeed.
	 * Shown rows pick up the ratings through the shared arrays, but no table event is fired here.
	 */
	public void refreshRatings() {
		System.out.println("PluginManager: Starting to refresh rankings");
    String pluginURL = "http://lux-plugins.example/"+SSApp.shortNameLower()+"/plugins_gz_ratings.php?"+
    					(SSApp.shortNameLower().equals("lux")?LuxTracker.cookie():VoxTracker.cookie()) +
			(Prefs.getBoolean("showBetaMaps")?"&showBetaMaps=true":"") +
			(Prefs.get("expansionsInstalled",null)!=null?("&expansionsInstalled="+Prefs.get("expansionsInstalled",null)):"");

      try {
        String contents = URLTool.getURL(pluginURL, "UTF-8");
				String ratingSet = XMLTool.extract("n", contents);
        int i=1;
				while (ratingSet != null) {
					String id = XMLTool.extract("id", ratingSet);
					String rating = XMLTool.extract("r", ratingSet);
					int index = rowsAllGetIndexOfID(id);
					if (index > -1) {
						((Object[])rowsAll.get(index))[RATING_COLUMN] = rating;
					}
					ratingSet = XMLTool.extract("n", contents, i);
					i++;
				}

				writeRowsToDisk();
				Prefs.putLong("lastPluginRatingRefresh",System.currentTimeMillis());
      }
      catch (Exception e) {
				e.printStackTrace();
      }
			System.out.println("PluginManager: Finished updating ratings");

	}

	/**
	 * Writes the whole of rowsAll, not the filtered rows. Errors are printed and otherwise
	 * ignored.
	 */
	private void writeRowsToDisk() {
		// Save rows to disk
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(cacheLocation);
			ObjectOutput out = new ObjectOutputStream(fout);
			out.writeObject(rowsAll);
			out.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (fout != null) try { fout.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Deletes both cache files. If the instance exists, it also empties both row lists and asks
	 * for the plugin list again, which leads to a full download because the cache file is gone,
	 * unless other work is running.
	 */
	public static void deleteCache() {
		new File(cacheLocation).delete();
		new File(cacheLocationThemes).delete();

		if (shared != null) {
			shared.rows = new Vector();
			shared.rowsAll = new Vector();
			shared.getPluginList(shared);
		}


	}



}
