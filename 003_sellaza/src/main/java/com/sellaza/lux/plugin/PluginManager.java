/*
 * Keeps the catalog of downloadable plugins and serves it to a Swing table as rows of Object[]
 * arrays indexed by the column constants. The catalog covers maps, AI agents, map generators,
 * themes and link-only entries. requestPluginList starts this class as a Runnable with taskState
 * 0, which downloads the entries newer than the last stored date, merges them into the serialized
 * cache in allPlugins and themeUrls, and calls the observer's dataReady. installPlugin queues rows
 * and starts the same Runnable with taskState 1 to fetch each file and move it into place.
 * taskState is -1 when idle and keeps a second worker from starting; visibleRows is the view
 * filtered by mode or search over the shared row arrays. The class also loads map generator
 * classes from the support folder and picks one by choice name.
 */
package com.sellaza.lux.plugin;

import com.sellaza.lux.BioMapGenerator;
import com.sellaza.lux.BoardCache;
import com.sellaza.lux.LuxClassLoader;
import com.sellaza.lux.LuxMapGenerator;
import com.sellaza.lux.RandomMapGenerator;
import com.sellaza.lux.gui.LuxMainWindow;
import com.sellaza.lux.gui.MapView;
import com.sellaza.lux.gui.ThemeManager;
import com.sellaza.lux.netboss.Announcer;
import com.sellaza.tools.AppInfoLog;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.Analytics;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.Diagnostics;
import com.sellaza.tools.FileCopier;
import com.sellaza.tools.FileUtils;
import com.sellaza.tools.Gzip;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.ListUtil;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.ProgressListener;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AppConfig;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.vox.MapManagerWindow;
import com.sellaza.vox.VoxTracker;
import com.sellaza.vox.Visuals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class PluginManager extends AbstractTableModel implements Runnable, PluginListener, ProgressListener{
	
	/** @noinspection UnusedDeclaration*/
	public static final int COL_NAME = 0, TYPE = 1, AUTHOR = 2, VERSION = 3, TEAMS = 4, STATUS = 5,
		RATING = 6, DATE = 7, WEBPAGE = 8, DESCRIPTION = 9, FILE_LIST = 10, IMAGE = 11, THEME = 12, INSTALL_LOCATION = 13, ID = 14, COL_CATEGORY=15;
	
	
	
	/**
	 * Rows currently shown; they are the same array objects as in allPlugins, so a status written
	 * here is also what saveCachedPlugins stores.
	 */
	private Vector visibleRows = new Vector();
	/**
	 * The full catalog, first replaced by the deserialized cache and then merged with downloaded
	 * entries by id.
	 */
	private Vector allPlugins = new Vector();

	/**
	 * Header texts, translated in getColumnName; getColumnIndex matches the untranslated text, so
	 * "id" gives 14.
	 */
	private String[] columnNames = {"Name", "Type", "Author", "Version", "Teams", "Status", "Rating", "Date", "Webpage", "Description", "file_list", "Image", "Theme", "install_location", "id" };
		
	private PluginListener observer = null;
	/**
	 * Prefix joined to every relative plugin or theme file path; parsePluginList replaces it with
	 * the list's base_URL tag, and because it is static the new value is seen everywhere.
	 */
	public static String baseUrl = "http://acme.example/"+(AppConfig.isVox? "vox/" : "")+"plugins/";
	private static String supportDir = AppPaths.getBasePath();
	private static String mapsDir = supportDir+(AppConfig.isVox ? "Maps" : "Boards"+File.separator+"Saved");
	private static String tempDir = supportDir+(AppConfig.isVox ? "Temp" : "Boards"+File.separator+"Temp");
	/**
	 * Serialized allPlugins Vector; when it is missing, downloadPluginList asks for the full list
	 * instead of only newer entries.
	 */
	private static String mapCacheFile = supportDir+"Cache"+File.separator+"maps074.dat";
	/**
	 * Serialized themeUrls Hashtable, written after each non-empty download.
	 */
	private static String themeCacheFile = supportDir+"Cache"+File.separator+"themes074.dat";
	private Vector mapNames;
	/**
	 * Map title to version text read from local map files; getPluginStatus needs it for map rows,
	 * so scanLocalMaps must run before any parse.
	 */
	private Hashtable localVersions;
	private static PluginManager instance;
	/**
	 * taskState is -1 idle, 0 downloading the list, 1 installing; pendingIndex is the visibleRows
	 * index that installQueuedPlugin works on.
	 */
	private int taskState = -1, pendingIndex = -1;
	/**
	 * Theme name to a Vector of file paths relative to baseUrl; it stays null until the first
	 * download, which findMissingTheme and dataReady test for.
	 */
	private Hashtable themeUrls;
	/**
	 * Set only during the nested download of the restore path, so that path runs at most once per
	 * call chain.
	 */
	private boolean restoreAttempted = false;
	
	/**
	 * Creates the shared instance on the first call and returns it on every later one.
	 */
	public static PluginManager getInstance(){
		if (instance == null){
			instance = new PluginManager();
		}
		return instance;
	}
	
	/**
	 * Uses the manager itself as listener, so the result lands in dataReady below; the preference
	 * defaults to true.
	 */
	public void checkOnline() {
		if (Preferences2.getBoolean("checkforpluginsonline", true)){
			requestPluginList(this);
		}
	}
	
	/**
	 * Decides Available, New version or Installed for one row. Non-map rows check that every
	 * listed file exists under the support folder; map rows look up the title in localVersions.
	 * Versions compare as floats, so online "1.2" against local "1.1" gives New version.
	 */
	public String getPluginStatus(Object[] plugin){
		boolean diag = false;
		if (diag) System.out.println("getStatusOfPlugin: " + plugin[0] + " v" + plugin[3]);
		// Map rows are recognized by the raw install location in column 13, not by the translated
		// Type column.
		if ( (! "Boards/Saved".equals(plugin[PluginManager.INSTALL_LOCATION])) && (! "Maps".equals(plugin[PluginManager.INSTALL_LOCATION])) ){
				// this is a non-map plugin, so the logic is different
			Vector fileList = (Vector)plugin[PluginManager.FILE_LIST];
			for (int f=0; f<fileList.size(); f++){
				// Only the normalized base name is kept, so "Agents/Sub/X.class" is checked
				// directly under the install location folder.
				String imageFileName = (StringUtil.baseName(StringUtil.normalizeName(fileList.get(f).toString())));
				String filePathWeCareAbout = supportDir+plugin[INSTALL_LOCATION]+File.separator+imageFileName;
				if (new File(filePathWeCareAbout).exists() == false){
					if (diag) System.out.println("Non-map plugin "+plugin[0]+" is not present locally. Checked path: "+filePathWeCareAbout+".\n"+supportDir+"\n"+plugin[INSTALL_LOCATION]+"\n"+File.separator+"\n"+imageFileName);
					return MapManagerWindow.STATUS_AVAILABLE;
					
				} else if (f == 0){
					// Unparsable versions fall back to 1, so two bad strings compare 1 against 1
					// and the row counts as installed.
					float onlineVers = 1f;
					try {
						onlineVers = Float.parseFloat(plugin[VERSION].toString());
					} catch (Exception e4){ e4.printStackTrace(); }
					float localVers = 1f;
					try {
						localVers = VersionReader.readVersion(filePathWeCareAbout);
					} catch (Exception e5){ e5.printStackTrace();}
					// Only the first listed file has its version read; the others are only checked
					// for existence.
					if (localVers < onlineVers){
						if (diag) System.out.println("There is an updated version of "+plugin[0]+" available. "+localVers+" vs "+onlineVers);
						return MapManagerWindow.STATUS_NEW_VERSION;
					}
				}
			}
			
		} else{
			String ver = (String)localVersions.get(plugin[COL_NAME]);
			if (ver == null){
				if (diag) System.out.println("The map "+plugin[COL_NAME]+" was not found locally");
				return MapManagerWindow.STATUS_AVAILABLE;

			} else{
				
				float on = 1;
				float loc = 1;
				try {
					on = Float.parseFloat(plugin[VERSION].toString());
				} catch (Exception e){
					System.out.println("PluginManager found a malformed version string in the online "+plugin[COL_NAME]);
				}
				
				try {
					loc = Float.parseFloat(ver);
				} catch (Exception e){
					System.out.println("PluginManager found a malformed version string in local "+plugin[COL_NAME]);
				}
				
				// Strictly greater: equal versions, or a local copy newer than the online one,
				// count as installed.
				if (on > loc){
					if (diag) System.out.println("A new version of the "+plugin[COL_NAME]+" map was found online.");
					return MapManagerWindow.STATUS_NEW_VERSION;
				}
			}
		}
		
			
		return MapManagerWindow.STATUS_INSTALLED;
	}
	
	/** Populate our hash with all the .lux files in the local dir */
	private void scanLocalMaps(){
		// Built fresh each time, so maps deleted since the last scan no longer count as installed.
		localVersions = new Hashtable();
		scanMapFolder(new File(mapsDir));
	}
	
	/**
	 * Walks subfolders recursively and records title and version of each map file; a later file
	 * with the same title overwrites the earlier version. An unreadable folder shows an error and
	 * keeps what was found so far.
	 */
	private void scanMapFolder(File folder){
		File[] files = folder.listFiles();
		if (files == null){
			Dialogs.showError("Your support folder (inside where you installed "+AppConfig.getVariant()+") cannot be read or does not exist! Check the file permissions and try again.");
			return;
		}
		
		for (int i=0; i<files.length; i++){
			String fname = files[i].getName();
			if (fname.endsWith(AppConfig.fileSuffix)){
				String file = FileCopier.readFile(files[i]);
				String title = Joiner.findTag("title", file);
				String version = Joiner.findTag("version", file);
				if (title == null || version == null) {
					System.out.println(fname + " is missing a <title> or <version> tag. It will be ignored by the Plugin Manager.");
				} else {
					localVersions.put(title, version);
				}
			
			} else if (files[i].isDirectory()){
				scanMapFolder(files[i]);
			}
		}
	}
	
	/**
	 * Returns paths relative to mapsDir, with "/" between folders and the suffix cut off; mapNames
	 * is cleared when a map is installed.
	 */
	public Vector listMapNames(){
		mapNames = new Vector();
		collectMapNames(new File(mapsDir), "", mapNames);
		return mapNames;
	}
	
	public static void collectMapNames(File folder, String relativePath, List destination){
		File[] files = folder.listFiles();
		if (files == null){
			Dialogs.showError("Your support folder cannot be read or does not exist! Check the file permissions and try again.");
			return;
		}
		for (int i=0; i<files.length; i++){
			String fname = files[i].getName();
			if (fname.endsWith(AppConfig.fileSuffix)){
				// Cuts the last five characters as the suffix and prefixes the folder path, so a
				// file in folder "Asia" becomes "Asia/" plus its stem.
				destination.add(relativePath+fname.substring(0,fname.length()-5));
			} else if (files[i].isDirectory()){
				collectMapNames(files[i], relativePath+fname+"/", destination);
			}
		}
		// now sort the list
		Collections.sort(destination, new Comparator(){
				@Override
				public int compare(Object e1, Object e2) {
					return e1.toString().compareToIgnoreCase(e2.toString());
				}

				public boolean equalNames(Object e1, Object e2) {
					return e1.toString().equalsIgnoreCase(e2.toString());
				}
			});
	}
	
	/**
	 * A theme counts as installed when each of its file names is found in some theme directory,
	 * and different files may come from different directories. A theme with no URL list returns
	 * true. themeUrls must already be loaded.
	 */
	public boolean themeInstalled(String theme){
		// we have to compare ALL the files in the theme with ALL the folders in the client
		Vector list = (Vector)themeUrls.get(theme);
		if (list == null){
			return true;
		}
		String[] fileNames = new String[list.size()];
		for (int f=0; f<fileNames.length; f++){
			String url = (String)list.get(f);
			// The file name is the text after the last '/' of the relative URL.
			fileNames[f] = url.substring(url.lastIndexOf('/')+1);
		}
		boolean[] file_installedMask = new boolean[fileNames.length];
		for (int f=0; f<file_installedMask.length; f++){
			file_installedMask[f] = false;
		}
		
		String[] themes = ThemeManager.getThemeDirs();
		for (int t=0; t<themes.length; t++){
			for (int f=0; f<fileNames.length; f++){
				File testFile = new File(themes[t]+File.separator+theme+File.separator+fileNames[f]);
				if (testFile.exists()){
					file_installedMask[f] = true;
				}
			}
		}
		
		for (int f=0; f<file_installedMask.length; f++){
			if (file_installedMask[f] == false){
				// a missing file
				return false;
			}
		}
		
		return true;
	}

	// TableModel methods
	

	@Override
	public int getColumnCount() {
		// Only the first eight columns, Name through Date, are shown; the other columns stay
		// reachable through getValueAt by index.
		return 8;
	}

	@Override
	public int getRowCount() {
		return visibleRows.size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Row numbers refer to the filtered view, not to allPlugins.
		return ((Object[])visibleRows.get(row))[column];
	}
	
	/**
	 * Indexes allPlugins, so it suits loops over the whole catalog such as getIdByName; table row
	 * numbers do not match it once a filter is active.
	 */
	public Object getCachedValueAt(int row, int column) {
		return ((Object[])allPlugins.get(row))[column];
	}
	
	@Override
	public String getColumnName(int column) {
		return Strings.translate(columnNames[column]);
	}
	
	public int getColumnIndex(String columnName){
		for (int c=0; c<columnNames.length; c++){
			if (columnNames[c].equals(columnName)){
				return c;
			}
		}
		// Returns -1 for any name not in columnNames.
		System.out.println("PluginManager failed for getColumnIndex("+columnName+")");
		return -1;
	}
	
	// non table model stuff
	
	public void requestPluginList(PluginListener requester){
		// The observer is replaced on every call, even when the call then returns early because a
		// task is running. When rows already exist, dataReady runs at once on the caller's thread
		// and nothing is downloaded.
		observer = requester;
		if (visibleRows.size() == 0) {
			synchronized (this){
				if (taskState != -1){
					System.out.println("getPluginList() called while something is going on. abort");
					return;
				}
				requester.informUser(Strings.translate("Downloadingdata"));
				// Set inside the lock before the thread starts, so a second caller sees a busy
				// state.
				taskState = 0;
				(new Thread(this, "Plugin-data-downloader")).start();
			}

		} else {
			// if we already have a plugin list, return it immediately
			requester.dataReady();
		}
	}
	

	/**
	 * One Runnable serves both tasks, chosen by taskState. The install loop takes queue heads
	 * under the lock. A row no longer in visibleRows, because search or mode changed the view,
	 * only has its status recomputed and is skipped.
	 */
	@Override
	public void run(){
		if (taskState == 0){
			// grab the file from online
			downloadPluginList();
		} else if (taskState == 1){
			while (true){
				Object[] row;
				synchronized (this){
					if (installQueue.size() == 0) break;
					row = (Object[])installQueue.remove(0);
				}
				// indexOf compares arrays by identity, so it finds the queued row only if the
				// current view still holds that same array.
				pendingIndex = visibleRows.indexOf(row);
				if (pendingIndex == -1){
					row[5] = getPluginStatus(row);
					continue;
				}
				installQueuedPlugin();
			}
			// Reached when the queue is empty; the cache is saved so the new statuses persist.
			MapManagerWindow.getInstance().setProgressVisible(false);
			saveCachedPlugins();
		}
		// The queue is checked under the same lock installPlugin uses. A row added while taskState
		// was still 1 gets no thread of its own, so a new installer is started here.
		synchronized (this){
			taskState = -1;
			observer = null;
			if (installQueue != null && installQueue.size() > 0){
				taskState = 1;
				(new Thread(this, "Plugin-installer")).start();
			}
		}
	}

	/**
	 * Fetches the list since the stored date, rebuilds local versions, loads both caches, merges
	 * new entries and saves them. It then publishes allPlugins to visibleRows and calls dataReady.
	 * A failed fetch informs the observer and returns, leaving the previous rows in place.
	 */
	private void downloadPluginList(){
		System.out.println("PluginManager: Downloading the plugin list from acme");
		String downloaded = null;
		try{
			String downloadedDate = Preferences2.getString("plugins_mostRecentPluginDate", "2017-06-06 15:01:41");
			// Without the cache file an incremental list would lack all older plugins, so an empty
			// date asks for everything.
			if (! new File(mapCacheFile).exists()){
				downloadedDate = "";
			}
			// The query carries the last date, a platform of mac, win or other, the client
			// parameters, and the beta and expansion preferences when set.
			String url = "https://acme.example/"+AppConfig.getVariant().toLowerCase()+"/plugins_gz.php?mostRecentDate="+URLEncoder.encode(downloadedDate, "UTF-8")+"&platform="+(Diagnostics.isMac ? "mac" : (Diagnostics.isWindows ? "win" : "other"))+"&"+(AppConfig.getVariantKey().equals("lux") ? Announcer.clientParams() : VoxTracker.clientParams())+(Preferences2.getBoolean("showBetaMaps", false) ? "&showBetaMaps=true" : "")+(Preferences2.getString("expansionsInstalled", null) != null ? "&expansionsInstalled="+Preferences2.getString("expansionsInstalled", null) : "");
			Diagnostics.log("PluginRequest: " + url, 9);
			downloaded = AppInfoLog.fetchText(url, "UTF-8");
			
		} catch (Exception e){
			observer.informUser(Strings.translate("Couldnotdownloaddata"));
			System.out.println("PluginManager: Could not download the plugin list: "+e);
			return;
		}
		observer.informUser(Strings.translate("Buildinglocalplugins"));
		// Must come before parsePluginList, which computes statuses from localVersions.
		scanLocalMaps();
		if (new File(mapCacheFile).exists()){
			try {
				FileInputStream in = new FileInputStream(mapCacheFile);
				try {
					ObjectInputStream hold = new ObjectInputStream(in);
					// Replaces the in-memory catalog with the cached rows; these keep their stored
					// status, and only rows parsed below get a fresh one.
					allPlugins = (Vector)hold.readObject();
					hold.close();
				} finally {
					in.close();
				}
				Diagnostics.log("loaded cached plugins: "+allPlugins.size());
	       	
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		// Reset first so a failed or missing theme cache leaves an empty table for parsing to
		// fill.
		themeUrls = new Hashtable();
		if (new File(themeCacheFile).exists()){
			try {
				FileInputStream in = new FileInputStream(themeCacheFile);
				try {
					ObjectInputStream hold = new ObjectInputStream(in);
					themeUrls = (Hashtable)hold.readObject();
					hold.close();
				} finally {
					in.close();
				}
	       	
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		// The server's "no new plugins" message skips parsing and saving, leaving the cached data
		// as loaded.
		if (downloaded.indexOf("<message>no new plugins</message>") == -1){
			parsePluginList(downloaded);
			// The next request only asks for entries after this date.
			Preferences2.setString("plugins_mostRecentPluginDate", Joiner.findTag("most_recent_date", downloaded));
			saveCachedPlugins();
			try {
				FileOutputStream fout = new FileOutputStream(themeCacheFile);
				try {
					ObjectOutput out = new ObjectOutputStream(fout);
					out.writeObject(themeUrls);
					out.close();
				} finally {
					fout.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			
			
		}
		// sanity check
		if (allPlugins.size() < 100 && AppConfig.getVariant().equals("Lux") && ! restoreAttempted) {
			Diagnostics.log("Firing plugin manager restore");
			Preferences2.setString("plugins_mostRecentPluginDate", "2017-06-06 15:01:41");
			new File(mapCacheFile).delete();
			new File(themeCacheFile).delete();
			
			restoreAttempted = true;
			downloadPluginList();
			restoreAttempted = false;
			return;
		}
		// A copy of the list, so later filtering builds new Vectors and allPlugins keeps every
		// row.
		visibleRows = (Vector)allPlugins.clone();
		observer.dataReady();
		
		// The server can mark a created map, which is reported as an analytics event.
		String log = Joiner.findTag("MAP_CREATED", downloaded);
		if (log != null && log.equals("true")){
			Analytics.track("MAP_CREATED");
		}
	}
	
	/**
	 * Reads themes and maps by taking the first tag with findTag, then the next ones with
	 * findTagAt and a counter from 1 until null. Each map is parsed in its own try, so one bad
	 * entry is skipped and the rest still load.
	 */
	private void parsePluginList(String pluginList){
		int index;
		try {
			observer.informUser(Strings.translate("Parsingdata"));
			baseUrl = Joiner.findTag("base_URL", pluginList);
			
			String themeList = Joiner.findTag("themelist", pluginList);
			String currentTheme = Joiner.findTag("themefile", themeList);
			index = 1;
			while (currentTheme != null){
				String theme = Joiner.findTag("theme", currentTheme);
				String file = Joiner.findTag("URL", currentTheme);
				
				Vector files = (Vector)themeUrls.get(theme);
				if (files == null){
					files = new Vector();
					themeUrls.put(theme, files);
				}
				// File paths are appended to the theme's existing Vector, which may have come from
				// the cache.
				files.add(file);
				
				currentTheme = Joiner.findTagAt("themefile", themeList, index);
				index ++;
			}
			
			
			observer.informUser(Strings.translate("Parsingmapdata"));
			String currentPlugin = Joiner.findTag("map", pluginList);
			index = 1;
			while (currentPlugin != null){
				try{
					String name = Joiner.findTag("title", currentPlugin);
					String vers = Joiner.findTag("version", currentPlugin);
					String theme = Joiner.findTag("theme", currentPlugin);
					String fileList = Joiner.findTag("file_list", currentPlugin);
					
					Vector files = new Vector();
					int end1, end2;
					end1 = 0;
					// Splits the file list on ';', so "a/b.gz;c.txt" yields "a/b.gz" and "c.txt"
					// after cleanPath.
					end2 = fileList.indexOf(';');
					while (end2 != -1){
						files.add(StringUtil.cleanPath(fileList.substring(end1, end2)));
						end1 = end2+1;
						end2 = fileList.indexOf(';', end1);
					}
					// The text after the last ';' is always added, or the whole string when there
					// is no ';'.
					files.add(StringUtil.cleanPath(fileList.substring(end1)));
					
					String install_location = Joiner.findTag("install_location", currentPlugin);
					// Only the Type column is translated; column 13 keeps the raw location that
					// install, uninstall and status logic compare against.
					if ("Maps".equals(install_location)) install_location = Strings.translate("Map");
					else if ("Agents".equals(install_location)) install_location = Strings.translate("AI");
					else if ("MapGenerators".equals(install_location)) install_location = Strings.translate("RandomMapGenerator");

					Object[] plugin = new Object[]{
						name,
						install_location,
						Joiner.findTag("author", currentPlugin),
						vers,
						Joiner.findTag("teams", currentPlugin),
						"placeholder", // status
						Joiner.findTag("rating", currentPlugin),
						Joiner.findTag("date", currentPlugin),
						Joiner.findTag("webpage", currentPlugin),
						
						Joiner.findTag("description", currentPlugin),
						files,
						Joiner.findTag("image", currentPlugin),
						theme,
						Joiner.findTag("install_location", currentPlugin),
						Joiner.findTag("id", currentPlugin),
						Joiner.findTag("cat", currentPlugin)
					};
					// Replaces the "placeholder" status with one computed from local files.
					plugin[5] = getPluginStatus(plugin);
					
					// see if it's already in there (due to cache) and insert or replace
					int cacheMatch = indexOfId(Joiner.findTag("id", currentPlugin));
					if (cacheMatch > -1){
						allPlugins.remove(cacheMatch);
					}
					allPlugins.add(plugin);
					
				} catch (Exception e101){
					e101.printStackTrace();
				}
				
				currentPlugin = Joiner.findTagAt("map", pluginList, index);
				index ++;
			}
			
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * Rows waiting for the installer thread; created on the first install, and filled and drained
	 * only under the instance lock.
	 */
	List installQueue;

	/**
	 * index is a visibleRows row. Rows already marked "Installing..." or "Removing..." are
	 * ignored, compared by reference to the literals set here. An update is marked "Removing...",
	 * which sends the worker down the uninstall path; a link-only row keeps its status.
	 */
	public void installPlugin(int index, boolean isUpdate){
		if (installQueue == null){
			installQueue = new ArrayList();
		}
		
		if (((Object[])visibleRows.get(index))[5] == "Installing..." || ((Object[])visibleRows.get(index))[5] == "Removing..."){
			return;
		}
		
		// queue the plugin and start the downloader thread. That thread will look for new items until it's done.
		
		if ( (! isUpdate) && ! ((Object[])visibleRows.get(index))[INSTALL_LOCATION].equals("URL")){
			((Object[])visibleRows.get(index))[5] = "Installing...";
		} else if (isUpdate){
			((Object[])visibleRows.get(index))[5] = "Removing...";
		}
		synchronized (this){
			installQueue.add(visibleRows.get(index));
			// taskState is tested under the lock, so at most one installer thread is started and
			// later rows join its queue.
			if (taskState == -1){ // prevent more than one thread from starting
				taskState = 1;
				(new Thread(this, "Plugin-installer")).start();
			}
		}
	}
	
	/**
	 * Works on pendingIndex. For each listed file it downloads to tempDir, unpacks .gz files, and
	 * dispatches on the raw install location: maps, with their theme, agents, or map generators.
	 * Each file's outcome is written to the status column; any exception marks an error and moves
	 * on to the next file.
	 */
	private void installQueuedPlugin(){
		int index = pendingIndex;
		if (getValueAt(index, PluginManager.STATUS) == "Removing..."){
			uninstallPlugin(index);
			return;
		}
		String name = (String)getValueAt(index, 0);
		Vector fileList = (Vector)getValueAt(index, 10);
		boolean error = false;
		// Link-only entries open the first listed address in the browser, and nothing is
		// downloaded.
		if ("URL".equals(getValueAt(index, PluginManager.INSTALL_LOCATION))){
			BrowserLauncher.openURL((String)fileList.get(0));
			MapManagerWindow.getInstance().informUser(" ");
			return;
		}
		MapManagerWindow.getInstance().setProgressVisible(true);
		MapManagerWindow.getInstance().informUser(Strings.translate("Installing")+" "+name+"...");
		for (int f=0; f<fileList.size(); f++){
			String path = baseUrl + (String)fileList.get(f);
			// The decoded, normalized last path segment; it is used only for the log line.
			String fname = URLDecoder.decode(StringUtil.normalizeName(path.substring(path.lastIndexOf('/')+1)));
			try {
				System.out.println ("PluginManager: Downloading plugin file "+fname);
				(new File(tempDir)).mkdirs();
				String localName = AppInfoLog.fetchFile(path, tempDir);
				if (path.endsWith(".gz")){
					System.out.println ("PluginManager: Decompressing "+localName);
					// The compressed temporary file is deleted and the unpacked file takes its
					// place for the install steps.
					String newLocalName = Gzip.decompress(localName);
					System.out.println ("PluginManager: Deleting "+localName);
					(new File(localName)).delete();
					localName = newLocalName;
				}
				String installPath = (String)getValueAt(index, INSTALL_LOCATION);
				
				// install
				if ("Boards/Saved".equals(installPath) || "Maps".equals(installPath)){
					System.out.println ("PluginManager: Installing map "+localName);
					// Clears the cached map name list so the next listMapNames sees the new map.
					mapNames = null;
					String theme = (String)((Object[])visibleRows.get(index))[THEME];
					if (! themeInstalled(theme)){
						MapManagerWindow.getInstance().informUser(Strings.translate("Installingthetheme") +" "+theme+". This could take a few minutes...");
						// A failed theme download marks the install as having errors, but the map
						// file is still installed.
						if (installTheme(theme) == false) error = true;
					}
					installBoard2(localName, true);

				} else if ("Agents".equals(installPath)){
					System.out.println ("PluginManager: AI temporarily at "+localName);
					File src = new File(localName);
					
					String newName = supportDir + installPath + File.separator + src.getName();
					
					// A last '/' beyond index 8 means the file sits in a subfolder:
					// "Agents/Foo/Bar.class" has slashes at 6 and 10, giving subdir "Foo", while
					// "Agents/Bar.class" with its only slash at 6 installs directly.
					int lastslash = ((String) fileList.get(f)).lastIndexOf("/");
					// do we need to use a subfolder?
					if (lastslash > 8){
						String subdir = ((String) fileList.get(f)).substring(((String) fileList.get(f)).indexOf("/")+1, lastslash);
						System.out.println ("PluginManager: AI needs subfolder: "+subdir);
						// A subdir that resolves outside the Agents folder, such as one containing
						// "..", throws, and the catch marks the row Available.
						if (! isInsideFolder(supportDir + installPath, supportDir + installPath + File.separator + subdir)){
							throw new IOException("Plugin subfolder is outside the install folder: "+subdir);
						}
						(new File(supportDir + installPath + File.separator + subdir)).mkdirs();

						newName = supportDir + installPath + File.separator + subdir + File.separator + src.getName();
					}
					System.out.println ("PluginManager: AI installing to "+newName);
					
					File dest = new File(newName);
					// An existing file is removed first so the rename can succeed; if the rename
					// still fails, as across file systems, the file is copied instead.
					dest.delete();
					if (! src.renameTo(dest) && ! FileCopier.copy(localName, newName)){
						throw new IOException("Could not move the AI plugin to "+newName);
					}
					LuxMainWindow.getGui().refreshPlayerChoices();
					
				} else if ("MapGenerators".equals(installPath)){
					System.out.println("PluginManager: Installing MapGenerator "+localName);
					File src = new File(localName);
					
					String newName = supportDir + installPath + File.separator + src.getName();
					
					System.out.println("PluginManager: Installing MapGenerator to "+newName);
					
					// Tries a plain rename, and otherwise deletes the old target and renames once
					// more.
					if (! src.renameTo(new File(newName)) && ! (new File(newName).delete() && src.renameTo(new File(newName)))){
						throw new IOException("Could not move the MapGenerator plugin to "+newName);
					}
					
					// Script generators need execute permission; a failed chmod is only logged,
					// since it is expected on Windows.
					if (newName.endsWith(".pl")) {
						System.out.println("PluginManager: Changing permissions for "+newName);
						try { FileCopier.setPermissions("755", newName);}
						catch (Exception permFail) {
							System.out.println("PluginManager: While installing the '"+name+"' plugin the command 'chmod 755 "+newName+"' failed. This is expected when running on Windows OS. If you are running Mac OS X or a unix then this is failure will break things and you should correct it (the file must be made executable).");
						}
					}
					
					// The menu provider is told once, after the last file of the plugin, and
					// generated boards are dropped from the cache.
					if (f+1 == fileList.size()) AppConfig.getMenuProvider().handleMessage(name);
					BoardCache.clearGeneratedBoards();
					
				}else{
					System.out.println("PluginManager: Unknown plugin type. InstallPath = '"+installPath+"'");
				}
				((Object[])visibleRows.get(index))[5] = MapManagerWindow.STATUS_INSTALLED;
			} catch (Exception e){ 
				error = true;
				((Object[])visibleRows.get(index))[5] = MapManagerWindow.STATUS_AVAILABLE;
				e.printStackTrace();
			}
		}
		
		// Called once after all files, whatever their outcome.
		MapManagerWindow.getInstance().notifyInstallDone();
		
		if (error == false){
			MapManagerWindow.getInstance().informUser(name+" "+ Strings.translate("installsuccess"));
			
		} else {
			MapManagerWindow.getInstance().informUser(Strings.translate("errorsinstalling") +" '"+name+"'.");
		}
	}
	
	/**
	 * Runs the theme install on its own thread through the instance returned by
	 * PluginManager2.getInstance().
	 */
	public void installThemeInBackground(final String theme){
		Runnable background = new Runnable(){
				@Override
				public void run(){
					PluginManager2.getInstance().installTheme(theme);	
				}
			};
		Thread installer = new Thread(background, "Plugin-background-theme-installer");
		installer.start();
	}
	
	/**
	 * Copies a downloaded map file into mapsDir and notifies the menu. Files without the map
	 * suffix return false. With deleteOriginal false an existing map is kept and the temporary
	 * file stays, yet the method still notifies and returns true. A failed copy shows an error
	 * dialog and returns false.
	 */
	public boolean installBoard2(String temporaryLocation, boolean deleteOriginal){
		Diagnostics.log("PluginManager -> installBoard("+temporaryLocation+", "+deleteOriginal+")");
		if (! temporaryLocation.endsWith(AppConfig.fileSuffix)){
			return false;
		}
		// copy it to the maps folder
		File src = new File(temporaryLocation);
		String name = src.getName();
		String fullPath = mapsDir+File.separator+name;
		File dest = new File(fullPath);
		if (dest.exists() && deleteOriginal){
			dest.delete();
		}
		
		if (! dest.exists()){
			if (! FileCopier.copy(temporaryLocation, fullPath)){
				Diagnostics.log("PluginManager -> error copying a custom board to the proper place");
				Diagnostics.dumpStack();
				Dialogs.showError(Strings.translate("Therewasanerrortryingtoaddthecustomboard") +" '"+name+"'\n\nError code: 44653", Strings.translate("Error"));
				return false;
			}
			try {
				// Intentional ignored we make a last ditch effort to delete the source file.
				//noinspection ResultOfMethodCallIgnored
				src.delete();
			} catch(Throwable t) {
				Diagnostics.log("PluginManager -> couldn't delete a custom board file after copying it.");
			}
		}
		// The name without its five-character suffix tells the menu which map was added.
		AppConfig.getMenuProvider().handleMessage(name.substring(0, name.length()-5));
		Analytics.track("DOWNLOAD_MAP");
		return true;
	}
	
	String progressPrefix = "";
	@Override
	public void updateProgress(int current, int max, String msg){
		MapManagerWindow.getInstance().informUser(progressPrefix+": "+current+"/"+max+"k");
	}
	
	/**
	 * Fetches every file of a theme into Themes/<theme>, reloads the themes and applies the new
	 * one. The theme must have an entry in themeUrls. The shared URL Vector is sorted in place. A
	 * failed file is logged and the rest still download; the result is true only when none failed.
	 */
	public boolean installTheme(String theme){
		System.out.println("PluginManager: Installing theme -> "+theme);

		boolean error = false;
		
		String path = supportDir+"Themes"+File.separator+theme;
		// Rejects theme names that resolve outside the Themes folder before any folder is created.
		if (! isInsideFolder(supportDir+"Themes", path)){
			System.out.println("PluginManager: Theme folder is outside the themes folder -> "+theme);
			return false;
		}
		(new File(path)).mkdirs();
		Vector urls = (Vector)themeUrls.get(theme);
		ListUtil.sort(urls);
		for (int u=0; u<urls.size(); u++){
			try {
				System.out.println ("PluginManager: Downloading theme file "+urls.get(u));
				progressPrefix = Strings.translate("Installing")+" "+theme+" "+StringUtil.baseName((String)urls.get(u)).toLowerCase();
				AppInfoLog.fetchFileWithProgress(baseUrl + (String)urls.get(u), path, this);
				
			} catch (Exception e){ 
				System.out.println("PluginManager: Error downloading the theme file "+urls.get(u));
				e.printStackTrace();
				error = true;
			}
		}
		
		ThemeManager.reloadThemes();
		
		if (AppConfig.isVox){
			Visuals.applyTheme(theme);
		}else{
			MapView.reloadTheme2(theme);
		}
		
		return ! error; // it's called error, but we return if it succeeded
	}
	
	/**
	 * Deletes each listed file from the path installQueuedPlugin would have used, including the
	 * same subfolder rule. Paths resolving outside the support folder are skipped and count as
	 * errors. With any error the row stays Installed; otherwise it becomes Available.
	 */
	public void uninstallPlugin(int index){
		String name = (String)getValueAt(index, 0);
		MapManagerWindow.getInstance().informUser(Strings.translate("Removing") +" '"+name+"'...");
		boolean error = false;
		int is_map_installed = 0;
		Vector fileList = (Vector)getValueAt(index, 10);
		for (int f=0; f<fileList.size(); f++){
			String path = (String)fileList.get(f);
			String fname = URLDecoder.decode(StringUtil.normalizeName(path.substring(path.lastIndexOf('/')+1)));
			String localName = supportDir + getValueAt(index, INSTALL_LOCATION)+File.separator + fname;
			
			// see if this plugin belongs in a sub-folder, and handle deleting it from there
			int lastslash = ((String) fileList.get(f)).lastIndexOf("/");
			// do we need to use a subfolder?
			if (lastslash > 8){
				String subdir = ((String) fileList.get(f)).substring(((String) fileList.get(f)).indexOf("/")+1, lastslash);
				System.out.println ("PluginManager: Deleting inside subfolder "+subdir);
				localName = supportDir + getValueAt(index, INSTALL_LOCATION)+File.separator + subdir + File.separator + fname;
			}

			if (! isInsideFolder(supportDir, localName)){
				System.out.println("PluginManager: Not deleting file outside the support folder " +localName);
				error = true;
				continue;
			}
			System.out.println("PluginManager: Deleting file " +localName);
			boolean thisResult = (new File(localName)).delete();
			if (! thisResult) error = true;
			
			if ("Agents".equals(getValueAt(index, INSTALL_LOCATION))){
				is_map_installed = 1;
			}
		}
		// The menu provider gets null, since no single new item is being announced.
		AppConfig.getMenuProvider().handleMessage(null);
		
		MapManagerWindow.getInstance().notifyInstallDone();
		
		if (error){
			((Object[])visibleRows.get(index))[5] = MapManagerWindow.STATUS_INSTALLED;
			Diagnostics.dumpStack();
			MapManagerWindow.getInstance().informUser(Strings.translate("errorsuninstalling") +" '"+name+"'.");			
		} else {
			((Object[])visibleRows.get(index))[5] = MapManagerWindow.STATUS_AVAILABLE;
			MapManagerWindow.getInstance().informUser(name+" "+ Strings.translate("removesuccess"));
		}
		
	}
	
	public int getPluginOption(int row){
		// Options are keyed by the plugin id of the visible row.
		return PluginOptionStore.getOption((String)getValueAt(row, ID));
	}
	
	public void setPluginOption(int row, int b){
		// -1, the value a table gives when nothing is selected, is ignored.
		if (row == -1) {
			return;
		}
		PluginOptionStore.setOption((String)getValueAt(row, ID), b);
	}

	/**
	 * Progress texts for the manager's own background checks are dropped.
	 */
	@Override
	public void informUser(String message) {
	}
	
	/**
	 * Frame handed to the theme prompt or new-plugin notice, and cleared once a pending theme has
	 * been handled.
	 */
	private PersistentFrame pendingCallback;
	/**
	 * Compares the catalog size with the stored seen count. For 520 plugins with 500 seen, the
	 * window is told of 20 new ones and 520 is stored. A pending theme lookup suppresses this
	 * notice, so a later check can still report those plugins. The pending theme is handled only
	 * once themeUrls exists, and it is cleared whether or not it was found.
	 */
	@Override
	public void dataReady() {
		int count = allPlugins.size();
		int newCount = count - Preferences2.getInt("plugin_seen_count", 0);
		if (newCount > 0){
			if (pendingTheme == null) {
				Preferences2.setInt("plugin_seen_count", count);
				MapManagerWindow.getInstance().notifyNewPlugins(newCount, pendingCallback);
			}
		} else {
			System.out.println("PluginManager: Automatic plugin check found no new maps");
		}
		if (pendingTheme != null && themeUrls != null){
			Vector themeList = (Vector)themeUrls.get(pendingTheme);
			if (themeList != null){
				System.out.println("PluginManager: Found the theme '"+pendingTheme+"' in the online database");
				MapManagerWindow.askUserToInstallTheme(pendingTheme, pendingCallback);
			} else {
				System.out.println("PluginManager: Did not find theme '"+pendingTheme+"' online");
			}
			pendingCallback = null;
			pendingTheme = null;
		}
		// Updates the table, then starts a rating refresh when one is due.
		fireTableDataChanged();
		refreshRatingsIfDue();
	}
	
	private String pendingTheme = null;
	/**
	 * Asks the user to install a theme a board refers to. With no theme data yet, a download is
	 * started with the manager as observer. The pending theme is recorded and dataReady is called
	 * at once; if themeUrls is still null then, the pending values stay until the download's own
	 * dataReady handles them.
	 */
	public void findMissingTheme(String theme, PersistentFrame callbackFrame) {
		if (Preferences2.getBoolean("lookformissingthemes", true)){
			System.out.println("PluginManager: Looking for the theme '"+theme+"' online...");
			if (themeUrls == null){
				// data isn't here yet, wait a bit
				requestPluginList(this);
			}
			pendingTheme = theme;
			pendingCallback = callbackFrame;
			dataReady(); // even if data isn't all ready, we can check it now
			
		} else{
			System.out.println("PluginManager: Found a reference to a theme that we don't have ("+theme+"). However the user has preferences set to NOT check for updates, so do not go looking for the theme online. =(");
		}
	}
	
	/**
	 * The preference keeps the raw mode. With AppConfig.isVox set, modes are shifted to the shared
	 * numbering: 4 becomes 5 and 11 becomes 14. Each branch rebuilds visibleRows from allPlugins
	 * and then updates the table.
	 */
	public void setPluginMode(int mode){
		Preferences2.setInt("pluginMode", mode);
		if (AppConfig.isVox){
			if (mode > 10){
				mode += 3;
			} else if (mode > 3){
				mode += 1;
			}
		}
		
		visibleRows = new Vector();
		if (mode == 0){	
			// the best ratings
			float best = 0;
			for (int p=0; p<allPlugins.size(); p++){
				float thisRating;
				try {
					String rating = (String)((Object[])allPlugins.get(p))[RATING];
					// The rating is the number before the first space, so "4.2 17" gives 4.2; text
					// with no space or no number counts as 0 and is left out.
					rating = rating.substring(0, rating.indexOf(' '));
					thisRating = Float.parseFloat(rating);
				} catch (Exception e){
					thisRating = 0;
				}
				// Rows at 3.9 or above are kept.
				if (thisRating >= 3.9) visibleRows.add(allPlugins.get(p));
			}
			
		} else if (mode == 1){
			// everything
			visibleRows = allPlugins; // only "all" can use this fast method because we keep the all_plugins data around
			
		} else if (mode == 2){
			// the best new ones. This is all created in the last 3 months
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			java.util.Calendar threeMonthsAgo = new java.util.GregorianCalendar();
			threeMonthsAgo.add(java.util.Calendar.MONTH, -3);
			Date threeMonthsAgoDate = threeMonthsAgo.getTime();
			for (int p=0; p<allPlugins.size(); p++){
				String date = (String)((Object[])allPlugins.get(p))[DATE];
				try {
					Date createdDate = df.parse(date);
					if (createdDate.after(threeMonthsAgoDate)) visibleRows.add(allPlugins.get(p));
				} catch (Exception e84822){
					System.out.println("pm chech 2534342: " + e84822);
				}
			}
			
		} else if (mode == 3){
			// nothing is listed for this mode

		} else if (mode == 4){
			// just AI
			for (int p=0; p<allPlugins.size(); p++){
				if ("Agents".equals((String)((Object[])allPlugins.get(p))[PluginManager.INSTALL_LOCATION])){
					visibleRows.add(allPlugins.get(p));
				}
			}
			
		} else if (mode == 13){
			// just MapGenerator
			for (int p=0; p<allPlugins.size(); p++){
				if ("MapGenerators".equals((String)((Object[])allPlugins.get(p))[PluginManager.INSTALL_LOCATION])){
					visibleRows.add(allPlugins.get(p));
				}
			}
	
		} else {
			// by flag
			int column;
			// Maps a mode to a position in the category string: modes 5 to 11 give 0 to 6, mode 12
			// gives 9, modes above 13 give mode minus 7 (14 gives 7), and anything else gives 0.
			if (4 < mode && mode < 12){
				column = mode - 5;
			} else if (12 == mode){
				column = 9;
			}else if (10 < mode){
				column = mode - 7;
			}else{
				column = 0;
			}
			for (int p=0; p<allPlugins.size(); p++){
				// A row is listed when the category string has '1' at that position.
				if (((String)((Object[])allPlugins.get(p))[COL_CATEGORY]).charAt(column) == '1'){
					visibleRows.add(allPlugins.get(p));
				}
			}
		}
		fireTableDataChanged();
	}
	
	String lastSearch;
	/**
	 * Case-insensitive substring match on name, author and description; repeating the last term
	 * does nothing. The command words refresh ratings or clear the cache, and are then searched
	 * like any other term. Rows with a null field are skipped by the catch.
	 */
	public void search(String search){
		search = search.toLowerCase();
		if (search.equals(lastSearch)){
			return;
		}
		// allow the user to force-refresh some things
		if (search.equals("refreshratings")){
			refreshRatings();
			Diagnostics.dumpStack();
		}
		if (search.equals("deletecache") || search.equals("recache") || search.equals("refresh") || search.equals("\"recache")){
			Diagnostics.dumpStack();
			clearCache();
		}
		
		if (search.trim().equals("")){
			// it's empty
			lastSearch = null;
			// An empty term clears the search memory and restores the stored mode, 1 when none is
			// stored.
			setPluginMode(Preferences2.getInt("pluginMode", AppConfig.isVox ? 1 : 1));
			return;
		}
		lastSearch = search;
		visibleRows = new Vector();
		for (int i=0; i<allPlugins.size(); i++){
			try{
				if (
					((String)((Object[])allPlugins.get(i))[0]).toLowerCase().indexOf(search) != -1 ||
					((String)((Object[])allPlugins.get(i))[2]).toLowerCase().indexOf(search) != -1 ||
					((String)((Object[])allPlugins.get(i))[9]).toLowerCase().indexOf(search) != -1
				){
					visibleRows.add(allPlugins.get(i));
				}
			} catch (Exception e87){
				System.out.println("search error 2873: "+e87);
			}
		}
		fireTableDataChanged();
	}
	
	/**
	 * Link-only rows have "URL" as raw install location, and installing them opens a browser.
	 */
	public boolean isLinkOnly(int row){
		return "URL".equals(getValueAt(row, PluginManager.INSTALL_LOCATION));
	}
	
	/**
	 * Exact match on name across the whole catalog; a null name or no match gives a single space
	 * rather than null.
	 */
	public String getIdByName(String name){
		if (name == null){
			return " ";
		}
		if (allPlugins.size() == 0){

		}
		
		for (int i=0; i<allPlugins.size(); i++){
			if (name.equals(getCachedValueAt(i, 0))){
				return (String)getCachedValueAt(i, 14);
			}
		}
		return " ";
	}
	
	
	
	
	
	
	/* map generator stuff */
	
	
	protected List mapGenerators;
	protected List mapGeneratorChoices;
	
	/**
	 * Instantiates each .class in the MapGenerators folder through its own class loader with a
	 * no-argument constructor. A class that fails to load, build or cast is logged and skipped.
	 */
	public void loadMapGenerators(){
		mapGenerators = new Vector();
		mapGeneratorChoices = new Vector();
		// load all the map generators in
		String[] files = FileUtils.listNames(AppPaths.getBasePath()+"MapGenerators", ".class");
		LuxClassLoader loader = new LuxClassLoader(AppPaths.getBasePath()+"MapGenerators");
		for (int b=0; b<files.length; b++){
			try{
				LuxMapGenerator gen = (LuxMapGenerator)loader.loadClass(files[b]).newInstance();
				mapGenerators.add(gen);
				mapGeneratorChoices.add(gen.getChoices());
			}catch (Throwable error){
				// it's okay, these guys are sometimes secondary classes that we don't have to load. Still, log it.
				System.out.println("LuxMapGenerator failed to load (may be a secondary class): "+files[b]);
			}
		}
	}

	
	/**
	 * Returns the first loaded generator whose choices contain the type. Otherwise a name
	 * containing "- Bio -" after its first character gets a new bio generator, and anything else a
	 * new random one. loadMapGenerators must run first.
	 */
	public LuxMapGenerator findMapGenerator(String type){
		// cycle through each LuxMapGenerator to see if one handles the chosen type
		for (int g=0; g<mapGenerators.size(); g++){
			if (((List)mapGeneratorChoices.get(g)).contains(type)){
				// found it!
				return (LuxMapGenerator)mapGenerators.get(g);
			}
		}
		// indexOf > 0 means the marker does not match at position 0.
		if (type.indexOf("- Bio -") > 0){
			return new BioMapGenerator();
		}
		
		Diagnostics.log("The LuxMapGenerator for choice '"+type+"' could not be found. Using default random generator instead. This may cause an error.");
		return new RandomMapGenerator();
	}
	
	/**
	 * Concatenates choices in generator order, keeping duplicates.
	 */
	public List getAllMapChoices() {
		List allTitles = new Vector();
		for (int g=0; g<mapGeneratorChoices.size(); g++){
			allTitles.addAll((List)mapGeneratorChoices.get(g));
		}
		return allTitles;
	}
	
	/** @noinspection UnusedDeclaration*/
	public List getMapGenerators(){
		return mapGenerators;
	}
	
	public List getMapGeneratorChoices(){
		return mapGeneratorChoices;
	}

	/**
	 * Linear scan of column 14; the first match wins. id must not be null, since equals is called
	 * on it.
	 */
	public int indexOfId(String id) {
		for (int i = 0; i < allPlugins.size(); i++) {
			if (id.equals((String)((Object[])allPlugins.get(i))[14])){
				return i;
			}
		}
		return -1;
	}

	public void refreshRatingsIfDue() {
		long now = System.currentTimeMillis();
		// 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
		long expire = 3L*24L*60L*60L*1000L; // 3 days
		if (now - Preferences2.getLong("lastPluginRatingRefresh", 1194934261566L) > expire){
			// A low-priority thread, so the rating fetch does not hold up the caller or the UI.
			new Thread("Refresh-Plugin-Ratings"){
				@Override
				public void run(){
					setPriority(Thread.MIN_PRIORITY);
					refreshRatings();	
				}
			}.start();
		}
	}

	/**
	 * Fetches id and rating pairs from <n> entries and writes the rating into matching rows;
	 * unknown ids are ignored. The cache and timestamp are saved only when the whole fetch
	 * succeeds, so a failure is retried at the next due check.
	 */
	public void refreshRatings() {
		System.out.println("PluginManager: Starting to refresh rankings");
		String url = "https://acme.example/"+AppConfig.getVariantKey()+"/plugins_gz_ratings.php?"+(AppConfig.getVariantKey().equals("lux") ? Announcer.clientParams() : VoxTracker.clientParams())+(Preferences2.getBoolean("showBetaMaps", false) ? "&showBetaMaps=true" : "")+(Preferences2.getString("expansionsInstalled", null) != null ? "&expansionsInstalled="+Preferences2.getString("expansionsInstalled", null) : "");
		try {
			String be = AppInfoLog.fetchText(url, "UTF-8");
			String bit = Joiner.findTag("n", be);
			int ind = 1;
			while (bit != null){
				String id = Joiner.findTag("id", bit);
				String rating = Joiner.findTag("r", bit);
				
				int m = indexOfId(id);
				if (m > -1) {
					((Object[])allPlugins.get(m))[RATING] = rating;
				}
				
				bit = Joiner.findTagAt("n", be, ind);
				ind ++;
			}
			
			saveCachedPlugins();
			Preferences2.setLong("lastPluginRatingRefresh", System.currentTimeMillis());
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		

		System.out.println("PluginManager: Finished updating ratings");
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing. Adding the separator keeps a
	 * sibling such as "/x/Themes2" from counting as inside "/x/Themes". An I/O error counts as
	 * outside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return target.equals(basePath) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the full catalog, with current statuses and ratings; errors are only printed.
	 */
	private void saveCachedPlugins() {
		try {
			FileOutputStream fout = new FileOutputStream(mapCacheFile);
			try {
				ObjectOutput out = new ObjectOutputStream(fout);
				out.writeObject(allPlugins);
				out.close();
			} finally {
				fout.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * Deletes both cache files, then empties the instance's lists and requests a new list. With no
	 * cache file that request fetches everything, unless a task is already running.
	 */
	public static void clearCache() {
		// intentional ignore - best effort only
		//noinspection ResultOfMethodCallIgnored
		new File(mapCacheFile).delete();
		//noinspection ResultOfMethodCallIgnored
		new File(themeCacheFile).delete();
		if (instance != null){
			instance.visibleRows = new Vector();
			instance.allPlugins = new Vector();
			instance.requestPluginList(instance);
		}
	}

}
