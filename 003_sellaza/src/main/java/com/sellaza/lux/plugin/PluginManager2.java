/*
 * Keeps the catalogue of downloadable plugins as Object[] rows, serves them to a Swing table, and
 * downloads, installs and removes their files. fetchPluginList starts a thread whose run calls
 * downloadPluginList. That method merges a server XML listing into rows restored from serialized
 * cache files, sets each row's status from local files, and calls the listener's dataReady.
 * queueInstall puts visibleRows indexes on installQueue and starts a worker that installs or
 * removes them in order; taskState, checked under the object's lock, selects the job. allPlugins
 * holds every row, and visibleRows holds the subset chosen by setPluginMode or filterPlugins.
 */
package com.sellaza.lux.plugin;

import com.sellaza.lux.BioMapGenerator;
import com.sellaza.lux.BoardCache;
import com.sellaza.lux.LuxClassLoader;
import com.sellaza.lux.LuxMapGenerator;
import com.sellaza.lux.RandomMapGenerator;
import com.sellaza.lux.gui.LuxMainWindow;
import com.sellaza.lux.gui.MapView;
import com.sellaza.lux.gui.PluginWindow;
import com.sellaza.lux.gui.ThemeLoader;
import com.sellaza.lux.netboss.Announcer;
import com.sellaza.tools.AppInfoLog;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.Analytics;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.Diagnostics;
import com.sellaza.tools.FileCopier;
import com.sellaza.tools.FileUtils;
import com.sellaza.tools.GzipUtil;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.ListUtil;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.ProgressListener;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AppConfig;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.PersistentFrame;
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

// Table model of the online plugins; also downloads, installs and removes them.
public class PluginManager2 extends AbstractTableModel implements Runnable, PluginListener, ProgressListener {

    /**
     * Slot indexes into every plugin row array. They match the order of the 15-element array built
     * in parsePluginData, where COL_CATEGORY is the last slot. Code that builds or reads rows must
     * keep this numbering.
     */
    public static final int COL_NAME = 0,
            COL_TYPE = 1,
            COL_AUTHOR = 2,
            COL_VERSION = 3,
            COL_STATUS = 4,
            COL_RATING = 5,
            COL_DATE = 6,
            COL_WEBPAGE = 7,
            COL_DESCRIPTION = 8,
            COL_FILE_LIST = 9,
            COL_IMAGE = 10,
            COL_THEME = 11,
            COL_INSTALL_LOCATION = 12,
            COL_ID = 13,
            COL_CATEGORY = 14; //column indices in PluginManager

    /**
     * Shared manager, created lazily by getInstance. clearCache also reaches it directly to reset
     * its lists.
     */
    private static PluginManager2 instance;
    /**
     * Rows the table currently shows. In mode 1 this is the allPlugins Vector itself; otherwise it
     * is a new Vector holding the same row arrays. Installs, removals and ratings take their row
     * index in this list, not in allPlugins.
     */
    private Vector visibleRows = new Vector();
    /**
     * Every known plugin row. It is restored from the map cache file, extended or replaced by
     * parsePluginData, updated by refreshRatings, and written back by saveAllPlugins.
     */
    private Vector allPlugins = new Vector();
    /**
     * Header keys that are passed through Strings.localize for display. getColumnIndex2 looks up
     * slots by these exact keys.
     */
    private String[] columnNames =
            //  0       1        2         3          4        5         6        7         8      9        10       11         12                    13
            {"Name", "Type", "Author", "Version", "Status", "Rating", "Date", "Webpage", "Description", "file_list", "Image", "Theme", "install_location", "id"};
    /**
     * Receives informUser and dataReady while a list download runs. run sets it back to null when
     * a task ends.
     */
    private PluginListener listener = null;
    /**
     * The paths below are built by plain string concatenation onto this prefix, with no separator
     * added after it.
     */
    private static String supportDir = AppPaths.getSupportDirectory();
    /**
     * The Vox variant keeps maps in Maps; the other variant uses Boards/Saved. These are the two
     * install-location values that getPluginStatus and installNextPlugin treat as maps.
     */
    private static String mapsDir = supportDir + (AppConfig.isVox ? "Maps" : "Boards" + File.separator + "Saved");
    private static String tempDir = supportDir + (AppConfig.isVox ? "Temp" : "Boards" + File.separator + "Temp");
    /**
     * These two files hold the Java-serialized allPlugins Vector and themeFiles Hashtable. When
     * the map cache file is missing, downloadPluginList asks the server for the whole list instead
     * of only newer entries.
     */
    private static String mapCacheFile = supportDir + "Cache" + File.separator + "maps571.dat";
    private static String themeCacheFile = supportDir + "Cache" + File.separator + "themes571.dat";
    /**
     * This is replaced by the base_URL tag of each parsed listing. It is prefixed to every
     * relative file entry when plugin and theme files are downloaded.
     */
    public static String baseUrl = "https://gamevendor.example/" + (AppConfig.isVox ? "vox/" : "") + "plugins/";
    /**
     * listPluginFiles fills this; it is set to null after a map is installed.
     */
    private Vector pluginFiles;
    /**
     * Maps a map title to its local version string. It is rebuilt by loadLocalVersions and read by
     * getPluginStatus.
     */
    private Hashtable localVersions;
    /**
     * Maps a theme name to a Vector of relative file URLs. It stays null until the first list
     * download, which lookupThemeOnline checks.
     */
    private Hashtable themeFiles;
    /**
     * A theme name waiting to be looked up; dataReady resolves it and then clears it together with
     * pendingListener.
     */
    private String pendingTheme = null;
    private PersistentFrame pendingListener;
    /**
     * taskState is -1 when idle, 0 while the list downloads, and 1 while the install queue drains.
     * pendingIndex is the visibleRows index handed to installNextPlugin.
     */
    private int taskState = -1,
            pendingIndex = -1;
    /**
     * A synchronized list of Integer visibleRows indexes. queueInstall creates it on first use and
     * run drains it.
     */
    List installQueue;
    /**
     * Prefix that updateProgress shows during theme file downloads; installTheme sets it per file.
     */
    String progressLabel = "";
    /**
     * The last lowercased search text, so a repeated identical search is ignored; an empty search
     * resets it to null.
     */
    String lastSearch;


    /**
     * Creates the shared instance on the first call and returns the same object afterwards.
     */
    public static PluginManager2 getInstance() {
        if (instance == null)
            instance = new PluginManager2();
        return instance;
    }

    /**
     * Passes the manager itself as listener, so its own dataReady decides whether new plugins are
     * announced.
     */
    public void checkForPluginsOnline() {
        if (Preferences2.getBoolean("checkforpluginsonline", true)) // enabled by default.
            fetchPluginList(this);
    }

    // returns the status of a plugin (it's already installed, or not, etc) [involved check]
    public String getPluginStatus(Object[] row) {
        // Set this to nonzero to print a trace line for every check below.
        int DEBUG = 0;
        if (DEBUG != 0)
            System.out.println("getStatusOfPlugin: " + row[0] + " v" + row[3]);

        String fullPath;
        // Maps are matched by title, not by file. localVersions must already be loaded, so this
        // runs after loadLocalVersions. mapName actually holds the local version string stored
        // under that title.
        if ("Boards/Saved".equals(row[COL_INSTALL_LOCATION]) || "Maps".equals(row[COL_INSTALL_LOCATION])) { // map
            String mapName = (String) localVersions.get(row[COL_NAME]);
            if (mapName == null) {
                if (DEBUG != 0)
                    System.out.println("The map " + row[COL_NAME] + " was not found locally");
                return PluginWindow.NOT_INSTALLED;
            } else {
                // If either version fails to parse, it keeps the default 1. Example: online "2.0"
                // and local "1.5" give 2.0 > 1.5, so the result is NEW_VERSION. A local version
                // equal to or above the online one falls through to INSTALLED.
                float versionOnline = 1f, versionLocal = 1f; //by default assume they're the same version
                try {
                    versionOnline = Float.parseFloat(row[COL_VERSION].toString());
                } catch (Exception e12) {
                    System.out.println("PluginManager found a malformed version string in the online " + row[COL_NAME]);
                }
                try {
                    versionLocal = Float.parseFloat(mapName);
                } catch (Exception e2) {
                    System.out.println("PluginManager found a malformed version string in local " + row[COL_NAME]);
                }
                if (versionOnline > versionLocal) {
                    if (DEBUG != 0)
                        System.out.println("A new version (" + versionLocal + ") of the " + row[COL_NAME] + " map was found online (" + versionOnline + ").");
                    return PluginWindow.NEW_VERSION;
                }
            }
        } else { // non-map
            // Every file in the row's list must exist under supportDir plus the install location;
            // the first missing one returns NOT_INSTALLED. Only the first file's version is
            // compared. An empty file list skips the loop and reports INSTALLED.
            for (int i = 0; i < ((Vector) row[COL_FILE_LIST]).size(); i++) {
                if (DEBUG != 0)
                    System.out.println("Checking Non-map plugin raw filename= " + ((Vector)row[COL_FILE_LIST]).get(i).toString());
                String filename = ((Vector)row[COL_FILE_LIST]).get(i).toString();

                // strip parameters.
                filename = StringUtil.stripParameters(filename);

                // Simple Decode
                filename = StringUtil.decodeName(filename);

                // Example: install location "Agents" and entry name "Bot.class" give supportDir +
                // "Agents" + separator + "Bot.class".
                fullPath = supportDir + row[COL_INSTALL_LOCATION] + File.separator + filename;
                if (DEBUG != 0)
                    System.out.println("Checking Non-map plugin " + row[COL_NAME] + " path: " + fullPath + ".");
                if (!(new File(fullPath)).exists()) {
                    if (DEBUG != 0)
                        System.out.println("Non-map plugin " + row[COL_NAME] + " is not present locally. Checked path: " + fullPath + ".");
                    return PluginWindow.NOT_INSTALLED;
                } else if ((i == 0)) {
                    // compare the version of the first file
                    float versionOnline = 1f, versionLocal = 1f;
                    // Parse failures only print a stack trace and keep 1 on that side. A local
                    // file whose version cannot be read therefore counts as version 1.
                    try {
                        versionOnline = Float.parseFloat(row[COL_VERSION].toString());
                    } catch (Exception e12) {
                        e12.printStackTrace();
                    }
                    try {
                        // The version is read from the installed file itself, not from the map
                        // title table.
                        versionLocal = PluginVersionReader.readVersion(fullPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only a strictly lower local version counts as outdated; equal versions stay
                    // INSTALLED.
                    if (versionLocal < versionOnline) {
                        if (DEBUG != 0)
                            System.out.println("There is an updated version of " + row[COL_NAME] + " available. " + versionLocal + " vs " + versionOnline);
                        return PluginWindow.NEW_VERSION;
                    }
                }
            }
        }
        // Present locally and not outdated
        return PluginWindow.INSTALLED;
    }

    //makes a hashtable (localVersions) of the titles & versions of maps in the maps directory
    private void loadLocalVersions() {
        // A new table is built on every call, so titles of deleted maps do not linger.
        localVersions = new Hashtable();  //tranlates between plugin title and version number
        File maps = new File(mapsDir);
        readLocalVersions(maps);
    }

    /**
     * Walks the folder tree. Each file ending in the board suffix is read as text, and its title
     * and version tags are stored. If a later file has the same title, it overwrites the earlier
     * entry. An unreadable folder shows an alert and skips only that folder.
     */
    private void readLocalVersions(File maps) {
        File[] fileList = maps.listFiles();
        if (fileList == null) {
            Dialogs.showAlert("Your support folder (inside where you installed " + AppConfig.getVariant() + ") cannot be read or does not exist! Check the file permissions and try again.");
            return;
        }
        for(File checkFile: fileList) {
            String filename = checkFile.getName();
            if (filename.endsWith(AppConfig.fileSuffix)) {
                String contents = FileCopier.readText(checkFile);
                String title = Joiner.extractTag("title", contents);
                String version = Joiner.extractTag("version", contents);
                // Files without both tags are left out, so their plugins look not installed to
                // getPluginStatus.
                if (title == null || version == null) {
                    System.out.println(filename + " is missing a <title> or <version> tag. It will be ignored by the Plugin Manager.");
                } else {
                    localVersions.put(title, version);
                }
            } else if (checkFile.isDirectory()) {
                // Recursive step to deal with subdirectories.
                readLocalVersions(checkFile);
            }
        }
    }


    // gets the list of maps in the maps directory
    public Vector listPluginFiles() {
        // Rebuilds the list on every call, recursing through the maps folder.
        pluginFiles = new Vector();
        // Now collect all of the plugin names from all the directories
        collectPluginNames(new File(mapsDir), "", pluginFiles);
        // return the results.
        return pluginFiles;
    }

    /**
     * Collects suffixed file names under folder into listToFill, prefixed with their subfolder
     * path joined by "/". The last five characters of each name are removed as the suffix.
     * Example: a file named Alps plus the suffix inside subfolder Fan gives "Fan/Alps".
     */
    public static void collectPluginNames(File folder, String rootDir, List listToFill) {
        File[] fileList = folder.listFiles();
        if (fileList == null) {
            Dialogs.showAlert("Your support folder cannot be read or does not exist! Check the file permissions and try again.");
            return;
        }
        // Check each entry in the directory.
        // If it ends with the board suffix then add to list.
        // If it's a directory then scan it recursively.
        for(File mapFile: fileList) {
            String filename = mapFile.getName();
            if (filename.endsWith(AppConfig.fileSuffix)) {
                listToFill.add(rootDir + filename.substring(0,filename.length()-5));
            } else if (mapFile.isDirectory()) {
                collectPluginNames(mapFile, rootDir + filename + "/", listToFill);
            }
        }
        // Sort just the list that was passed in.
        Collections.sort(listToFill, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return o1.toString().compareToIgnoreCase(o2.toString());
            }
            public boolean sameIgnoreCase(Object a, Object b) {
                return a.toString().equalsIgnoreCase(b.toString());
            }
        });
    }

    /**
     * Returns true when every file of the theme exists in some theme directory, inside a subfolder
     * named after the theme. Different files may be found in different directories. themeFiles
     * must already be loaded, and a theme with an empty file list counts as installed.
     */
    public boolean isThemeInstalled(String themeName) {
        // cons up list of theme files that this theme requires;
        Vector themesToDownload = (Vector) themeFiles.get(themeName);
        if (themesToDownload == null) return true;  // unknown theme just return true because can't download.

        String[] filenames = new String[themesToDownload.size()]; //actual file names like "board.png"
        for (int j = 0; j < filenames.length; j++) {
            String urlName = (String) (themesToDownload.get(j));
            // Only the part after the last "/" is kept. Example: "themes/Sea/board.png" becomes
            // "board.png".
            filenames[j] = urlName.substring(urlName.lastIndexOf('/') + 1);
        }

        // Check if they're installed in any of the theme locations.
        boolean[] foundThisTheme = new boolean[filenames.length];

        for (int i = 0; i < foundThisTheme.length; i++)
            foundThisTheme[i] = false;

        // Each directory is checked for every file, so a file found in any one of them is marked
        // present.
        String[] dirs = ThemeLoader.getThemeDirectories();
        for (int currentDir = 0; currentDir < dirs.length; currentDir++) {
            for (int i = 0; i < filenames.length; i++) {
                String theme = dirs[currentDir] + File.separator + themeName + File.separator + filenames[i];
                if ((new File(theme)).exists()) {
                    foundThisTheme[i] = true;  //file found
                }
            }
        }
        // Check to see fi all of the files were found in any of hte locations. return true if they were.
        for (int i = 0; i < foundThisTheme.length; i++) {
            if (!foundThisTheme[i])
                return false;
        }
        return true;
    }

    
    /******************************************/
    /*         TABLE MODEL METHODS            */
    /******************************************/

    @Override
    public int getColumnCount() {
        // Only the first seven slots, name through date, are table columns; the other slots are
        // reachable through getValueAt.
        return 7;
    }

    @Override
    public int getRowCount() {
        return visibleRows.size();
    }

    @Override
    public Object getValueAt(int i, int j) {
        // i indexes visibleRows, so the same number can name a different plugin after the filter
        // changes. j may be any row slot, not just a visible column.
        return ((Object[]) visibleRows.get(i))[j];
    }

    public Object getAllValueAt(int i, int j) {
        // Uses allPlugins indexes, unlike getValueAt, for lookups that ignore the current filter.
        return ((Object[]) allPlugins.get(i))[j];
    }

    @Override
    public String getColumnName(int columnIndex) {
        return Strings.localize(columnNames[columnIndex]);
    }

    /**
     * Exact, case-sensitive match on the unlocalized key; an unknown name logs a message and
     * returns -1.
     */
    public int getColumnIndex2(String name) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equals(name))
                return i;
        }
        System.out.println("PluginManager failed for getColumnIndex(" + name + ")");
        return -1;
    }


    /***************************************************************/
    /*                     DOWNLOADING                             */
    /***************************************************************/

    //downloads & parses a list of plugins in a separate thread
    public void fetchPluginList(PluginListener newListener) {
        // The listener is replaced before either check. Once visibleRows has rows, the caller gets
        // dataReady at once without network access; clearCache empties visibleRows to force a new
        // download.
        listener = newListener;
        if (visibleRows.size() != 0) {
            listener.dataReady();
            return;
        } //load the cached list only 1st time
        // Any running task, whether a download or an install, makes this call return without
        // starting a thread or notifying the listener.
        if (taskState != -1) {
            System.out.println("getPluginList() called while something is going on. abort");
            return;
        }
        listener.informUser(Strings.localize("Downloadingdata"));
        // taskState must be set before the thread starts, because run picks its branch from it.
        taskState = 0;
        Thread downloadThread = new Thread(this, "Plugin-data-downloader");
        downloadThread.start();          //starts downloadPluginList() then dataReady()
    }

    // Background work: either download the plugin list or install the queued plugins, so the gui doesn't freeze.
    @Override
    public void run() {
        // State 0 downloads the list; state 1 drains the install queue.
        if (taskState == 0) {
            downloadPluginList();
        } else if (taskState == 1) {
            while (installQueue.size() > 0) {
                // pendingIndex is set before each call because installNextPlugin takes its row
                // from it. Queued removals go through the same path.
                pendingIndex = (Integer) installQueue.remove(0);
                installNextPlugin();
            }
            // Rows in visibleRows are the same arrays held by allPlugins. Saving allPlugins
            // therefore stores the statuses the installs just wrote.
            PluginWindow.getInstance().setProgressBar(false);
            saveAllPlugins();
        }
        // queueInstall adds indexes under the same lock and starts a thread only when taskState is
        // -1. An index added after the while loop ended would otherwise sit with no worker, so a
        // new installer thread takes it instead of going idle.
        synchronized (this) {
            if (taskState == 1 && installQueue.size() > 0) {
                new Thread(this, "Plugin-installer").start();
                return;
            }
            // Returning to -1 lets the next fetchPluginList or queueInstall start a task.
            taskState = -1;
            listener = null;
        }
    }


    /****************  URL DOWNLOADER  ****************
    Downloads an XML file describing the plugins.
    The cached plugins are loaded from the supportdir/Cache/... files.
    The file returned may have no new plugins.
    If there are new plugins then parse the file and add them to the table.
    ************************************************/

    private void downloadPluginList() {
        System.out.println("PluginManager: Downloading the plugin list from gamevendor");
        String pluginData = null;
        // This is recorded before the cache is touched, so the sanity check below knows whether
        // this was already a full download.
        boolean fullDownload = !(new File(mapCacheFile).exists());
        try {
            // The stored most-recent date asks the server only for newer plugins. With no map
            // cache, the filter is empty and the whole database is requested.
            String filter = Preferences2.getString("plugins_mostRecentPluginDate", "2015-05-01 00:00:00");
            if (!(new File(mapCacheFile).exists()))
                filter = ""; //if cache is cleared, ask for the entire DB
            // The query sends the variant, the encoded date filter, a platform word,
            // variant-specific client parameters, the beta flag when enabled, and a fixed
            // expansions list.
            String urlPluginsString = "https://gamevendor.example/" + AppConfig.getVariant().toLowerCase() + "/plugins_gz.php?mostRecentDate=" +
                    URLEncoder.encode(filter, "UTF-8") + "&platform=" + (Diagnostics.isMac ? "mac" : (Diagnostics.isWindows ? "win" : "other")) + "&" +
                    (AppConfig.getVariantKey().equals("lux") ? Announcer.getParams() : com.sellaza.vox.VoxTracker.clientParams()) +
                    (Preferences2.isEnabled("showBetaMaps") ? "&showBetaMaps=true" : "") +
                    "&expansionsInstalled=AEL;AHL;RBL";
            pluginData = AppInfoLog.downloadString(urlPluginsString, "UTF-8");
        } catch (Exception e) {
            // On network failure the listener only hears a message; dataReady is not called, and
            // run still resets taskState.
            listener.informUser(Strings.localize("Couldnotdownloaddata"));
            System.out.println("PluginManager: Could not download the plugin list: " + e);
            return;
        }
        listener.informUser(Strings.localize("Buildinglocalplugins"));
        // Local versions must be loaded before parsing, because parsePluginData calls
        // getPluginStatus for each row.
        loadLocalVersions();
        if (new File(mapCacheFile).exists()) {
            // A cache that fails to deserialize prints a trace and leaves allPlugins as it was.
            try (FileInputStream fin = new FileInputStream(mapCacheFile); ObjectInputStream in = new ObjectInputStream(fin)) {
                allPlugins = (Vector) in.readObject();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        // A fresh table is used when there is no theme cache, so parsePluginData always has a
        // table to add to.
        themeFiles = new Hashtable();
        if (new File(themeCacheFile).exists()) {
            try (FileInputStream fin = new FileInputStream(themeCacheFile); ObjectInputStream in = new ObjectInputStream(fin)) {
                themeFiles = (Hashtable) in.readObject();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        //there are new plugins to use we don't have cached
        if (pluginData.indexOf("<message>no new plugins</message>") == -1) {
            parsePluginData(pluginData);
            Preferences2.setString("plugins_mostRecentPluginDate", Joiner.extractTag("most_recent_date", pluginData));
            saveAllPlugins();
            try (FileOutputStream fout = new FileOutputStream(themeCacheFile); ObjectOutput out = new ObjectOutputStream(fout)) {
                out.writeObject(themeFiles);
            } catch (IOException exp2) {
                exp2.printStackTrace();
            }
        }

        // If less than 100 plugins found locally after an incremental download and we're currently playing lux, assume something is wrong.
        if (allPlugins.size() < 100 && (AppConfig.getVariant().equals("Lux")) && !fullDownload) {
            Diagnostics.log("Firing plugin manager restore");
            String filterDbg = Preferences2.getString("plugins_mostRecentPluginDate", "2015-05-01 00:00:00");
            // Delete the local version database of plugins to see if that fixed the problem.
            new File(mapCacheFile).delete();
            new File(themeCacheFile).delete();
            // Redownload new from scratch
            downloadPluginList();
            return;
        }

        // Vector.clone copies only the references, so visible rows and allPlugins share the same
        // row arrays.
        visibleRows = (Vector) allPlugins.clone();
        listener.dataReady();

        // The server can flag MAP_CREATED in the listing, which is passed on to Analytics.
        String result = Joiner.extractTag("MAP_CREATED", pluginData);
        if (result != null && result.equals("true")) {
            Analytics.track("MAP_CREATED");
        }
    }

    // Turn all the xml into Java objects.
    private void parsePluginData(String pluginData) {
        // extractTag returns the first element, then findTagAt is called with j = 1, 2, and so on
        // until it returns null, which ends each loop.
        int j;  //index of the next tag occurrence

        try {
            listener.informUser(Strings.localize("Parsingdata"));
            // This replaces the download prefix for every later file and theme download.
            baseUrl = Joiner.extractTag("base_URL", pluginData);
            String themesData = Joiner.extractTag("themelist", pluginData);
            String oneThemeData = Joiner.extractTag("themefile", themesData);
            j = 1;
            // Each themefile element adds one URL under its theme name; new themes get a new
            // Vector.
            while (oneThemeData != null) {
                String theme = Joiner.extractTag("theme", oneThemeData);
                String fileUrl = Joiner.extractTag("URL", oneThemeData);
                Vector fileUrls = (Vector) themeFiles.get(theme);
                if (fileUrls == null) {
                    fileUrls = new Vector();
                    themeFiles.put(theme, fileUrls);
                }
                fileUrls.add(fileUrl);
                oneThemeData = Joiner.findTagAt("themefile", themesData, j);
                j++;
            }

            listener.informUser(Strings.localize("Parsingmapdata"));
            String oneMapData = Joiner.extractTag("map", pluginData);
            j = 1;
            // Each map entry has its own try, so one malformed entry is skipped and parsing goes
            // on.
            while (oneMapData != null) {
                try {
                    String name = Joiner.extractTag("title", oneMapData);
                    String version = Joiner.extractTag("version", oneMapData);
                    String theme = Joiner.extractTag("theme", oneMapData);
                    // file_list can have several items (such as binary + config file)
                    String file_list = Joiner.extractTag("file_list", oneMapData);

                    // List of these files
                    Vector fileVec = new Vector();

                    // Entries are separated by semicolons.
                    int i = 0;
                    // The file list is split on semicolons and each piece is passed through
                    // trimEntry. Example: "x;y;z" gives x, y and z; a list with no semicolon gives
                    // one entry. A missing file_list tag throws here, which skips that map.
                    int j_inner = file_list.indexOf(';');
                    while (j_inner != -1) {
                        fileVec.add(StringUtil.trimEntry(file_list.substring(i, j_inner)));
                        i = j_inner + 1;
                        j_inner = file_list.indexOf(';', j_inner + 1);
                    }
                    // Add the last entry.
                    fileVec.add(StringUtil.trimEntry(file_list.substring(i)));

                    // We now have a Vector of the filenames to download, used for non-map plugins too.
                    String pluginType = Joiner.extractTag("install_location", oneMapData);
                    // The type column shows a localized word for the three known install locations
                    // and the raw value for anything else, such as URL.
                    Object[] row = new Object[]{
                            /*  0:COL_NAME          */ name,
                            /*  1:COL_TYPE          */ "Boards/Saved".equals(pluginType) ? Strings.localize("Map") : "Agents".equals(pluginType) ? Strings.localize("AI") : "MapGenerators".equals(pluginType) ? Strings.localize("RandomMapGenerator") : pluginType,
                            /*  2:COL_AUTHOR        */ Joiner.extractTag("author", oneMapData),
                            /*  3:COL_VERSION       */ version,
                            /*  4:COL_STATUS        */ "placeholder",
                            /*  5:COL_RATING        */ Joiner.extractTag("rating", oneMapData),
                            /*  6:COL_DATE          */ Joiner.extractTag("date", oneMapData),
                            /*  7:COL_WEBPAGE       */ Joiner.extractTag("webpage", oneMapData),
                            /*  8:COL_DESCRIPTION   */ Joiner.extractTag("description", oneMapData),
                            /*  9:COL_FILE_LIST     */ fileVec,
                            /* 10:COL_IMAGE         */ Joiner.extractTag("image", oneMapData),
                            /* 11:COL_THEME         */ theme,
                            /* 12:install_location  */ pluginType,
                            /* 13:COL_ID            */ Joiner.extractTag("id", oneMapData),
                            /* 14:COL_CATEGORY      */ Joiner.extractTag("cat", oneMapData)
                    };
                    // Status is worked out once, at parse time. Rows that come only from the cache
                    // keep the status they were saved with.
                    row[COL_STATUS] = getPluginStatus(row);
                    // An id already present has its old row removed and the new row appended, so
                    // updated plugins move to the end. A null id throws inside indexOfPluginId and
                    // the map is skipped.
                    int existingIndex = indexOfPluginId(Joiner.extractTag("id", oneMapData));
                    if (existingIndex > -1) {
                        allPlugins.remove(existingIndex);
                    }
                    allPlugins.add(row);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                oneMapData = Joiner.findTagAt("map", pluginData, j);
                j++;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }


    // Puts a plugin into the install queue
    // Leave status as is if install-location equals URL
    public void queueInstall(int index, boolean disableStartNext) {
        // disableStartNext true queues a removal; false queues an install. Rows already marked
        // Installing... or Removing... are not queued again. Installing a URL row leaves its
        // status alone. The Removing... mark is what installNextPlugin later reads to choose
        // uninstallPlugin.
        if (installQueue == null)
            installQueue = Collections.synchronizedList(new ArrayList());

        // if already installing or removing then do nothing
        if (((Object[]) visibleRows.get(index))[4] == "Installing..." || ((Object[]) visibleRows.get(index))[4] == "Removing...")
            return;
            // Exception for URL plugins; don't change the status.
        else if (disableStartNext == false && !((Object[]) visibleRows.get(index))[12].equals("URL"))
            ((Object[]) visibleRows.get(index))[4] = "Installing...";
        else if (disableStartNext)
            ((Object[]) visibleRows.get(index))[4] = "Removing...";

        // Adding to the queue and checking taskState happen under the lock that run's final block
        // also takes. This way a worker is either still running or is started here.
        synchronized (this) {
            installQueue.add(new Integer(index));

            if (taskState == -1) {
                taskState = 1;
                new Thread(this, "Plugin-installer").start();
            }
        }
    }

    private void installNextPlugin() {
        // what row are we installing?
        int i = pendingIndex;

        // just uninstall its files if it was queued for removal
        if (getValueAt(i, COL_STATUS) == "Removing...") {
            uninstallPlugin(i);
            return;
        }

        String name = (String) getValueAt(i, COL_NAME);
        Vector filesToDownload = (Vector) getValueAt(i, COL_FILE_LIST);

        boolean errors = false;

        // URL plugins: just launch the URL and don't do any file downlaods or installations.
        if ("URL".equals(getValueAt(i, COL_INSTALL_LOCATION))) {
            BrowserLauncher.openURL((String) filesToDownload.get(0)); // launch URL
            PluginWindow.getInstance().informUser(" ");
            return;
        }

        // cleanup and set basic status.
        PluginWindow.getInstance().setProgressBar(true); //make the installing progress bar appear
        PluginWindow.getInstance().informUser(Strings.localize("Installing") + " " + name + "...");

        // Each listed file is downloaded to tempDir, gunzipped if it ends in .gz, and then handled
        // by install location. A failure marks the row NOT_INSTALLED and sets errors, but the loop
        // continues, so a later successful file sets the status back to INSTALLED.
        for(int j = 0; j < filesToDownload.size(); j++) {
            String downloadFrom = baseUrl + (String)filesToDownload.get(j); //URL where file is loaction
            String filename = downloadFrom.substring(downloadFrom.lastIndexOf('/') + 1);
            filename = StringUtil.stripParameters(filename);
            filename = URLDecoder.decode(filename); //decodes escapes like %20 into spaces

            try {
                System.out.println("PluginManager: Downloading plugin file " + filename);
                (new File(tempDir)).mkdirs();

                // downloadFile returns the path of the saved file, and the rest of the step works
                // on that path.
                String tempFile = AppInfoLog.downloadFile(downloadFrom, tempDir);

                // if file is gzipped then gunzip it.
                if (downloadFrom.endsWith(".gz")) {
                    System.out.println("PluginManager: Decompressing " + tempFile);
                    String unzippedFile = GzipUtil.decompress(tempFile);
                    // Delete the original .gz file and continue with the decompressed one.
                    System.out.println("PluginManager: Deleting " + tempFile);
                    (new File(tempFile)).delete();
                    tempFile = unzippedFile;
                }

                String installLocation = (String) getValueAt(i, COL_INSTALL_LOCATION);

                // For maps, a missing theme is installed first, then installBoard3 replaces any
                // existing copy. A theme failure sets errors but does not stop the board copy.
                if ("Boards/Saved".equals(installLocation) || "Maps".equals(installLocation)) { 
                    // ==== Map Install locations =====
                    System.out.println("PluginManager: Installing map " + tempFile);
                    // Since we just installed something, this will force a redo of listPluginFiles().
                    pluginFiles = null;
                    // Download the theme if some of its files are missing.
                    String theme = ((String) ((Object[]) visibleRows.get(i))[COL_THEME]);
                    if (!isThemeInstalled(theme)) {
                        PluginWindow.getInstance().informUser(Strings.localize("Installingthetheme") + " " + theme + ". This could take a few minutes...");
                        if (installTheme(theme) == false)
                            errors = true;
                    }
                    // replace any existing copy of the board
                    installBoard3(tempFile, true);
                } else if ("Agents".equals(installLocation)) {
                    // ==== Agents Install locations =====
                    System.out.println("PluginManager: AI temporarily at " + tempFile);
                    File aiFile = new File(tempFile);
                    String destPath = supportDir + installLocation + File.separator + aiFile.getName();
                    int folderSlashIndex = ((String) filesToDownload.get(j)).lastIndexOf("/");
                    // A subfolder is used when the entry's last "/" is past index 8. Example:
                    // "Agents/Foo/Bot.class" has its first slash at 6 and its last at 10, so the
                    // path is "Foo". "Agents/Bot.class" has its last slash at 6, so the file goes
                    // straight into the install location.
                    if (folderSlashIndex > 8) {
                        String path = ((String) filesToDownload.get(j)).substring(((String) filesToDownload.get(j)).indexOf("/") + 1, folderSlashIndex);
                        System.out.println("PluginManager: AI needs subfolder: " + path);
                        destPath = supportDir + installLocation + File.separator + path + File.separator + aiFile.getName();
                        // The subfolder is checked with isWithin before any folder is created. A
                        // path that resolves outside the install location throws, and the catch
                        // below records it.
                        if (!isWithin(supportDir + installLocation, destPath)) {
                            throw new IOException("Plugin subfolder is outside of " + installLocation + ": " + path);
                        }
                        (new File(supportDir + installLocation + File.separator + path)).mkdirs();
                    }
                    System.out.println("PluginManager: AI installing to " + destPath);
                    // The first rename can fail when the destination already exists. In that case
                    // the destination is deleted and the rename is tried again; if both fail, the
                    // throw is caught below.
                    if (!aiFile.renameTo(new File(destPath)) && !(new File(destPath).delete() && aiFile.renameTo(new File(destPath))))
                        throw new IOException("Could not move the AI file to " + destPath);
                    // The set of available agents has changed.
                    LuxMainWindow.getGui().refreshPlayerChoices();
                } else if ("MapGenerators".equals(installLocation)) {
                    // ==== MapGenerators Plugins ====
                    System.out.println("PluginManager: Installing MapGenerator " + tempFile);
                    File mapGenFile = new File(tempFile);
                    String destPath = supportDir + installLocation + File.separator + mapGenFile.getName();

                    System.out.println("PluginManager: Installing MapGenerator to " + destPath);

                    // Now actually install and name it.
                    if (!mapGenFile.renameTo(new File(destPath)) && !(new File(destPath).delete() && mapGenFile.renameTo(new File(destPath))))
                        throw new IOException("Could not move the MapGenerator file to " + destPath);

                    // Now set permissions so Perl plugins will work.
                    if (destPath.endsWith(".pl")) {
                        System.out.println("PluginManager: Changing permissions for " + destPath);
                        try {
                            // A chmod failure is logged and ignored, because the file is already
                            // in place.
                            FileCopier.chmod("755", destPath);
                        } catch (Exception e) {
                            System.out.println("PluginManager: While installing the '" + name + "' plugin the command 'chmod 755 " + destPath + "' failed. This is expected when running on Windows OS. If you are running Mac OS X or a unix then this is failure will break things and you should correct it (the file must be made executable).");
                        }
                    }

                    // Tell the menu provider that the list of available map Generators has changed.
                    // Only once, after the last file of this plugin.
                    if (j + 1 == filesToDownload.size()) {
                        AppConfig.getMenuProvider().handleMessage(name);
                    }

                    // Wipe anything stored in the board cache.
                    BoardCache.clearGeneratedBoards();

                } else { // something else
                    System.out.println("PluginManager: Unknown plugin type. InstallPath = '" + installLocation + "'");
                }

                // if we get to this point then the download of this file was sucessfull (no errors)
                ((Object[]) visibleRows.get(i))[COL_STATUS] = PluginWindow.INSTALLED;
            } catch (Exception e) {
                errors = true;
                ((Object[]) visibleRows.get(i))[COL_STATUS] = PluginWindow.NOT_INSTALLED;
                e.printStackTrace();
            }
        }

        // We're done
        PluginWindow.getInstance().doneInstalling();
        // errors stays true once any file failed, even if later files succeeded.
        if (errors == true) {
            PluginWindow.getInstance().informUser(Strings.localize("errorsinstalling") + " '" + name + "'.");
        } else {
            PluginWindow.getInstance().informUser(name + " " + Strings.localize("installsuccess"));
        }
    }

    //like installTheme() but runs in background
    public void installThemeInBackground(final String theme) {
        // Each call starts its own thread outside installQueue and taskState, so it can run
        // alongside a queued install.
        Runnable runMe = new Runnable() {
            @Override
            public void run() {
                PluginManager2.getInstance().installTheme(theme);
            }
        };
        new Thread(runMe, "Plugin-background-theme-installer").start();
    }

    // Copies a downloaded board file into the maps folder.
    public boolean installBoard3(String tempPath, boolean yes) {
        // Only files ending in the board suffix are copied; other files return false untouched.
        // yes true deletes an existing copy first. If the copy fails, an error dialog appears and
        // the method returns false. If the destination already exists and yes is false, nothing is
        // copied, but the menu is still notified and true is returned.
        Diagnostics.log("PluginManager -> installBoard(" + tempPath + ", " + yes + ")");
        if (!tempPath.endsWith(AppConfig.fileSuffix)) {
            return false; //discard
        }
        File tempFile = new File(tempPath);
        String fileName = tempFile.getName();
        String destPath = mapsDir + File.separator + fileName;

        File destFile = new File(destPath);
        if (destFile.exists() && yes == true)
            destFile.delete();

        if (!destFile.exists()) {
            if (!FileCopier.copy(tempPath, destPath)) {
                Diagnostics.log("PluginManager -> error copying a custom board to the proper place");
                Diagnostics.dumpTrace();
                Dialogs.showErrorDialog(
                        Strings.localize("Therewasanerrortryingtoaddthecustomboard") + " '" + fileName + "'\n\nError code: 44653",
                        Strings.localize("Error"));
                return false;
            } else { //success
                try {
                    // The temporary file is removed only after a successful copy.
                    tempFile.delete();
                } catch (Throwable exp) {
                    Diagnostics.log("PluginManager -> couldn't delete a custom board file after copying it.");
                }
            }
        }
        // Trigger a change to the menu (this is so that the visible list of maps can be updated)
        AppConfig.getMenuProvider().handleMessage(fileName.substring(0, fileName.length() - 5));

        // Record that a new map was downloaded.
        Analytics.track("DOWNLOAD_MAP");

        return true;
    }


    /***************************************************************/
    /*             PROGRESS LISTENER METHODS                       */
    /***************************************************************/

    @Override
    public void updateProgress(int current, int max, String filename) {
        // Shows progress as current/max followed by k, prefixed by progressLabel; the filename
        // argument is not shown.
        PluginWindow.getInstance().informUser(progressLabel + ": " + current + "/" + max + "k");
    }

    /**
     * Downloads the files needed for an addon theme.
     */
    public boolean installTheme(String name) {
        // name must be a key of themeFiles, or files.size() throws. Files go under Themes/name
        // after an isWithin check on the name. Failed files set the result to false, but the other
        // files still download. The themes are then reloaded and the named theme is applied for
        // the current variant.
        System.out.println("PluginManager: Installing theme -> " + name);
        boolean installedAllSuccessfully = true;
        String destDir = supportDir + "Themes" + File.separator + name; //save all files here
        if (!isWithin(supportDir + "Themes", destDir)) {
            System.out.println("PluginManager: Theme name is outside of the Themes folder: " + name);
            return false;
        }
        (new File(destDir)).mkdirs();

        Vector files = (Vector) themeFiles.get(name);
        // This sorts the Vector stored in themeFiles in place, so later calls see the same order.
        ListUtil.sortAlphabetically(files); //alphabetical orderso we see the same order each time
        
        for(int j = 0; j < files.size(); j++) {
            try {
                System.out.println("PluginManager: Downloading theme file " + files.get(j));
                // The label is built from the decoded, lowercased entry with %40 shown as @.
                progressLabel = Strings.localize("Installing") + " " + name + " " + StringUtil.decodeName((String) files.get(j)).toLowerCase().replaceAll("%40","@");
                String file = AppInfoLog.downloadFileWithProgress(baseUrl + (String) files.get(j), destDir, this);

                // If we had a %40 in the filename then we want to actually rename the file to have an @
                if (file.contains("%40")) {
                    File currFile = new File(file);
                    String newName = ((String) files.get(j)).replaceAll("%40","@");
                    String newNameFull = destDir + File.separator + StringUtil.decodeName(newName);
                    if (!isWithin(destDir, newNameFull)) {
                        throw new IOException("Theme file name is outside of the theme folder: " + newName);
                    }
                    System.out.println("PluginManager: Renaming @2x image to " + newNameFull);
                    File newFile = new File(newNameFull);
                    currFile.renameTo(newFile);
                }
            } catch (Exception e) {
                System.out.println("PluginManager: Error downloading the theme file " + files.get(j));
                e.printStackTrace();
                installedAllSuccessfully = false;
            }
        }

        // Themes are reloaded and applied even when some files failed.
        ThemeLoader.reloadThemes();

        if (AppConfig.isVox) {
            Visuals.applyTheme(name);
        } else {
            MapView.reloadTheme2(name);
        }

        return installedAllSuccessfully;
    }

    // Deletes a plugin. This will try to find and delete all of the files in the plugin.
    public void uninstallPlugin(int index) {
        // Rebuilds each file's path the same way installNextPlugin does. A file is deleted only if
        // the install location lies inside supportDir and the file lies inside that location. Any
        // refused or failed deletion sets errors, and then the row stays marked INSTALLED.
        String pluginName = (String) getValueAt(index, COL_NAME);
        PluginWindow.getInstance().informUser(Strings.localize("Removing") + " '" + pluginName + "'...");
        boolean errors = false, agents = false;
        Vector filesToDelete = (Vector) getValueAt(index, COL_FILE_LIST);
        for(int j = 0; j < filesToDelete.size(); j++) {
            String downloadFrom = (String) filesToDelete.get(j);
            String filename = downloadFrom.substring(downloadFrom.lastIndexOf('/') + 1);
            // stripParameters runs before URL decoding, so the name matches the one used when the
            // file was installed.
            filename = URLDecoder.decode(StringUtil.stripParameters(filename)); // decodes escapes like %20 into spaces

            // Allow subfolders for MapGenerators and AIs. It won't delete empty folders.
            String destDir = supportDir + getValueAt(index, COL_INSTALL_LOCATION) + File.separator + filename;
            int folderSlashIndex = ((String) filesToDelete.get(j)).lastIndexOf("/");
            // The same rule as for installs: a last slash past index 8 means the entry has a
            // subfolder between its first and last slash.
            if (folderSlashIndex > 8) {
                String path = ((String) filesToDelete.get(j)).substring(((String) filesToDelete.get(j)).indexOf("/") + 1, folderSlashIndex);
                System.out.println("PluginManager: Deleting inside subfolder " + path);
                destDir = supportDir + getValueAt(index, COL_INSTALL_LOCATION) + File.separator + path + File.separator + filename;
            }
            System.out.println("PluginManager: Deleting file " + destDir);

            String locationDir = supportDir + getValueAt(index, COL_INSTALL_LOCATION);
            // The checks short-circuit, so delete runs only after both containment checks pass.
            if (!isWithin(supportDir, locationDir) || !isWithin(locationDir, destDir) || !(new File(destDir)).delete())
                errors = true;
            if ("Agents".equals(getValueAt(index, COL_INSTALL_LOCATION))) {
                agents = true;
            }
        }

        // Trigger a change to the menu (this is so that the visible list of maps, generators etc can be updated)
        AppConfig.getMenuProvider().handleMessage(null);
        // The player choices are refreshed once, after all deletions, if any file belonged to an
        // agent.
        if (agents) LuxMainWindow.getGui().refreshPlayerChoices();

        PluginWindow.getInstance().doneInstalling();
        if (errors)  {
            ((Object[]) visibleRows.get(index))[COL_STATUS] = PluginWindow.INSTALLED;
            Diagnostics.dumpTrace();
            PluginWindow.getInstance().informUser(Strings.localize("errorsuninstalling") + " '" + pluginName + "'.");
        } else {
            ((Object[]) visibleRows.get(index))[COL_STATUS] = PluginWindow.NOT_INSTALLED;
            PluginWindow.getInstance().informUser(pluginName + " " + Strings.localize("removesuccess"));
        }

    }

    /**
     * Ratings are stored by plugin id through RatingStore, so they follow the plugin rather than
     * its row position.
     */
    public int getSavedRating(int index) {
        return RatingStore.getRating((String) getValueAt(index, COL_ID));
    }

    public void setSavedRating(int row, int value) {
        if (row == -1) {
            return; //no row selected
        }
        RatingStore.setRating((String) getValueAt(row, COL_ID), value);
    }

    /**
     * When the manager is its own listener, progress text is ignored.
     */
    @Override
    public void informUser(String s) {
    }

    /**
     * The new-plugin count is the row total minus the stored seen count. Example: 520 rows with
     * 500 seen announces 20 and stores 520. The count is not updated while a theme lookup is
     * pending, so the lookup does not use up the announcement.
     */
    @Override
    public void dataReady() {
        int newPlugins = allPlugins.size() - Preferences2.getInt("plugin_seen_count", 0);
        if (newPlugins > 0) {
            if (pendingTheme == null) {
                Preferences2.setInt("plugin_seen_count", allPlugins.size());
                PluginWindow.getInstance().newPluginsAvailable(newPlugins, pendingListener);
            }
        } else {
            System.out.println("PluginManager: Automatic plugin check found no new maps");
        }

        // A pending lookup is resolved only once themeFiles exists. The user is asked only if the
        // theme is listed online; either way the pending fields are cleared.
        if (pendingTheme != null && themeFiles != null) {
            if ((Vector) themeFiles.get(pendingTheme) != null) {
                System.out.println("PluginManager: Found the theme '" + pendingTheme + "' in the online database");
                PluginWindow.askUserToInstallTheme(pendingTheme, pendingListener);
            } else {
                System.out.println("PluginManager: Did not find theme '" + pendingTheme + "' online");
            }
            pendingListener = null;
            pendingTheme = null;
        }
        fireTableDataChanged();

        // refresh ratings every 3 days.
        refreshRatingsIfStale();
    }

    /**
     * If no list has been loaded, this starts a download with the manager as listener. It then
     * records the request and calls dataReady at once. With themeFiles still null, that call
     * leaves the request pending until the download's own dataReady resolves it.
     */
    public void lookupThemeOnline(String themeName, PersistentFrame listener) {
        System.out.println("PluginManager: Looking for the theme '" + themeName + "' online...");
        if (themeFiles == null)               //download theme file list if needed
            fetchPluginList(this);
        pendingTheme = themeName;             //but always lookup the requested theme
        pendingListener = listener;
        dataReady();
    }

    /**
     * The preference stores the mode as given. For Vox, modes above 10 gain 3 and modes 4 to 10
     * gain 1. Example: Vox mode 4 becomes 5, the first category, and Vox mode 11 becomes 14.
     */
    public void setPluginMode(int mode) {
        Preferences2.setInt("pluginMode", mode);

        if (AppConfig.isVox) {
            if (mode > 10) {
                mode = mode + 3;
            } else if (mode > 3) {
                mode = mode + 1;
            }
        }

        visibleRows = new Vector();

        // The rating text before the first space is parsed as a number; text that does not parse
        // counts as 0. Only rows of 3.9 or higher are shown.
        if (mode == 0) { // popular
            float rating = 0;
            for (int i = 0; i < allPlugins.size(); i++) {
                try {
                    rating = Float.parseFloat(((String) ((Object[]) allPlugins.get(i))[5]).substring(0, ((String) ((Object[]) allPlugins.get(i))[5]).indexOf(' ')));
                } catch (Exception e33) {
                    rating = 0;
                }
                if (rating >= 3.9) // only show highly rated maps
                    visibleRows.add(allPlugins.get(i));
            }
        } else if (mode == 1) { // all maps
            //all maps even if they're not installed or have a filecount of 0
            visibleRows = allPlugins;
        } else if (mode == 2) { // new maps
            //maps dated within the last 12 months
            DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal_10 = new GregorianCalendar();
            cal_10.add(Calendar.MONTH, -12);
            Date LastYear = cal_10.getTime();

            for (int i = 0; i < allPlugins.size(); i++) {
                String MapDateString = (String) ((Object[]) allPlugins.get(i))[6];
                try {
                    java.util.Date MapDateParsed = df1.parse(MapDateString);
                    if (MapDateParsed.after(LastYear))
                        visibleRows.add(allPlugins.get(i));
                } catch (Exception e2) {
                    System.out.println("pm chech 2534342: " + e2);
                }
            }
        } else if (mode == 3) {
            // show nothing
        } else if (mode == 4) { // Show AI
            for (int i = 0; i < allPlugins.size(); i++) {
                if ("Agents".equals((String) ((Object[]) allPlugins.get(i))[COL_INSTALL_LOCATION]))
                    visibleRows.add(allPlugins.get(i));
            }
        } else if (mode == 13) { // Map Generators
            for (int i = 0; i < allPlugins.size(); i++) {
                if ("MapGenerators".equals((String) ((Object[]) allPlugins.get(i))[COL_INSTALL_LOCATION]))
                    visibleRows.add(allPlugins.get(i));
            }
        } else { // Filter map list based on the category flags.
            // The category string holds one flag character per category. Modes 5 to 11 use flag
            // mode minus 5, mode 12 uses flag 9, and modes above 13 use mode minus 7. Example:
            // mode 14 reads flag 7.
            int cat = 0;
            if (4 < mode && mode < 12) {
                // Category modes start at 5; category flags are 0-based.
                cat = mode - 5;
            } else if (12 == mode)
                cat = 9;
            else if (10 < mode)
                cat = mode - 7;

            for (int i = 0; i < allPlugins.size(); i++) {
                if (((String) ((Object[]) allPlugins.get(i))[COL_CATEGORY]).charAt(cat) == '1')
                    visibleRows.add(allPlugins.get(i));
            }
        }
        fireTableDataChanged();
    }

    /**
     * The text is lowercased before the repeat check, so a search differing only in case is
     * ignored. The keywords refreshratings and the cache-clearing words run their action and are
     * then still used as ordinary search text.
     */
    public void filterPlugins(String text) {
        text = text.toLowerCase();
        if (text.equals(lastSearch))        //avoid double toolbar calls
            return;

        if (text.equals("refreshratings")) {
            refreshRatings();
            Diagnostics.dumpTrace();
        }

        if (text.equals("deletecache") || text.equals("recache") || text.equals("refresh") || text.equals("\"recache")) {
            Diagnostics.dumpTrace();
            clearCache();
        }


        // Blank text clears lastSearch and restores the saved mode instead of filtering.
        if (text.trim().equals("")) {
            lastSearch = null;
            setPluginMode(Preferences2.getInt("pluginMode", (AppConfig.isVox ? 1 : 1))); //empty search shows the saved mode
            return;
        } else {
            lastSearch = text;
            visibleRows = new Vector();
            for (int i = 0; i < allPlugins.size(); i++) {
                try {
                    // A case-insensitive substring match on name, author or description selects a
                    // row. A null field that is reached is logged, and that row is skipped.
                    if (((String) ((Object[]) allPlugins.get(i))[COL_NAME]).toLowerCase().indexOf(text) != -1 ||
                            ((String) ((Object[]) allPlugins.get(i))[COL_AUTHOR]).toLowerCase().indexOf(text) != -1 ||
                            ((String) ((Object[]) allPlugins.get(i))[COL_DESCRIPTION]).toLowerCase().indexOf(text) != -1)
                        visibleRows.add(allPlugins.get(i));
                } catch (Exception e26) {
                    System.out.println("search error 2873: " + e26);
                }
            }
        }
        fireTableDataChanged();
    }

    public boolean isUrlPlugin(int index) {
        return "URL".equals(getValueAt(index, COL_INSTALL_LOCATION));
    }


    // Give a title, find out what ID the plugin system thinks that is.
    public String getIdByTitle(String name) {
        // Searches allPlugins for the first exact title match. A null title or no match returns a
        // single space.
        if (name == null) return " ";
        if (allPlugins.size() == 0)
            ;
        for(int i = 0; i < allPlugins.size(); i++) {
            if (name.equals((String) getAllValueAt(i, COL_NAME)))
                return (String) getAllValueAt(i, COL_ID);
        }
        return " ";
    }

    /**
     * These are parallel lists: choice list i belongs to generator i. They stay null until
     * loadMapGenerators runs.
     */
    protected List mapGenerators;
    protected List mapGeneratorChoices;

    public void loadMapGenerators() {
        mapGenerators = new Vector();
        mapGeneratorChoices = new Vector();
        // Every .class file in MapGenerators is tried. Any that fails to load, construct or cast
        // to LuxMapGenerator is logged and skipped.
        String[] classFileNames = FileUtils.listFilesWithSuffix(AppPaths.getSupportDirectory() + "MapGenerators", ".class");
        LuxClassLoader loader = new LuxClassLoader(AppPaths.getSupportDirectory() + "MapGenerators");
        for (int i = 0; i < classFileNames.length; i++) {
            try {
                Class c = loader.loadClass(classFileNames[i]);
                // newInstance needs an accessible no-argument constructor.
                LuxMapGenerator gen = (LuxMapGenerator) c.newInstance();
                mapGenerators.add(gen);
                mapGeneratorChoices.add(gen.getChoices());
            } catch (java.lang.Throwable e) {
                System.out.println("LuxMapGenerator failed to load (may be a secondary class): " + classFileNames[i]);
            }
        }
    }

    // used to route a specific choice to the appropriate generator.
    public LuxMapGenerator getMapGenerator(String choice) {
        // The first loaded generator that offers the choice wins, so loadMapGenerators must have
        // run. Otherwise a choice containing "- Bio -" after its first character gets a Bio
        // generator, and anything else gets a random one.
        for (int i = 0; i < mapGenerators.size(); i++) {
            if (((List) mapGeneratorChoices.get(i)).contains(choice)) {
                return (LuxMapGenerator) mapGenerators.get(i);
            }
        }
        // no loaded generator offers this choice: fall back to Bio or Random
        if (choice.indexOf("- Bio -") > 0) {
            return new BioMapGenerator();
        }
        Diagnostics.log("The LuxMapGenerator for choice '" + choice + "' could not be found. Using default random generator instead. This may cause an error.");
        return new RandomMapGenerator();
    }


    // Used to build the menu list.
    public List getAllChoices() {
        // Choices are joined in generator order, and duplicates are kept.
        List choices = new Vector();
        for (int i = 0; i < mapGeneratorChoices.size(); i++) {
            choices.addAll((List) mapGeneratorChoices.get(i));
        }
        return choices;
    }

    /**
     * These return the live lists, not copies.
     */
    public List getMapGenerators() {
        return mapGenerators;
    }

    public List getMapGeneratorChoices() {
        return mapGeneratorChoices;
    }

    // Find out what positio nin the allPlugins list has plginID with the id passed in. Returns numeric position from allPlugins table. -1 on failure.
    public int indexOfPluginId(String pluginId) {
        // A linear scan of allPlugins. pluginId must not be null, because equals is called on it.
        for (int i = 0; i < allPlugins.size(); i++) {
            if (pluginId.equals((String) ((Object[]) allPlugins.get(i))[COL_ID])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The period in milliseconds is 259,200,000, which fits in an int. The refresh runs on a
     * minimum-priority thread, so callers such as dataReady are not delayed.
     */
    public void refreshRatingsIfStale() {
        // Refresh no more frequently than once every 3 days.
        int ONE_DAY = 24 * 60 * 60 * 1000, REFRESHPERIOD = 3 * ONE_DAY;
        if (System.currentTimeMillis() - Preferences2.getLong("lastPluginRatingRefresh", 1194934261566L) > REFRESHPERIOD) {
            // Old enough to have to refresh. Create background thread  take care of it so that do not delay.
            Thread t = new Thread("Refresh-Plugin-Ratings") {
                @Override
                public void run() {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    refreshRatings();
                }
            };
            t.start();
        }
    }


    // Downloads the current ratings from the server and updates counts based on that. Pure side-effect function.
    public void refreshRatings() {

        System.out.println("PluginManager: Starting to refresh rankings");
        // The query sends the variant key and its client parameters, the beta flag when enabled,
        // and the expansions preference only when it is set. The session id comes last.
        String urlPluginsString =
                "https://gamevendor.example/" + AppConfig.getVariantKey() + "/plugins_gz_ratings.php?" +
                        (AppConfig.getVariantKey().equals("lux") ? Announcer.getParams() : com.sellaza.vox.VoxTracker.clientParams()) +
                        (Preferences2.isEnabled("showBetaMaps") ? "&showBetaMaps=true" : "") +
                        (Preferences2.getString("expansionsInstalled", null) != null ? "&expansionsInstalled=" + Preferences2.getString("expansionsInstalled", null) : "") +
                        "&sid=" + Analytics.getSessionId();

        try {
            String pluginRatingData = AppInfoLog.downloadString(urlPluginsString, "UTF-8");
            int j;  // to iterate over the XML
            // Each n element carries an id and a rating. Ids with no matching row are ignored.
            // Writing into allPlugins rows also changes the shared visible rows.
            String allRankingsData = Joiner.extractTag("n", pluginRatingData);
            j = 1;
            while (allRankingsData != null) {
                String pluginId = Joiner.extractTag("id", allRankingsData);
                String pluginRestingRatingString = Joiner.extractTag("r", allRankingsData);

                // Find and update the corresponding plugin.
                int rowIndex = indexOfPluginId(pluginId);
                if (rowIndex > -1) {
                    ((Object[]) allPlugins.get(rowIndex))[COL_RATING] = pluginRestingRatingString;
                }
                allRankingsData = Joiner.findTagAt("n", pluginRatingData, j);
                j++;
            }
            // The timestamp is stored only after a successful pass, so a failed refresh is tried
            // again on the next stale check.
            saveAllPlugins();
            Preferences2.setLong("lastPluginRatingRefresh", System.currentTimeMillis());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        System.out.println("PluginManager: Finished updating ratings");
    }

    /********************************************/
    /*        MISC CACHING FILE STUFF           */
    /********************************************/

    // Save the current allPlugins vector to the disk.
    private void saveAllPlugins() {
        // This overwrites the cache file in full. It is called from the download, installer and
        // rating threads.
        try (FileOutputStream fout = new FileOutputStream(mapCacheFile); ObjectOutput out = new ObjectOutputStream(fout)) {
            out.writeObject(allPlugins);
        } catch (Exception exp2) {
            exp2.printStackTrace();
        }
    }

    // Whether path resolves to a location strictly inside baseDir.
    private static boolean isWithin(String baseDir, String path) {
        // Canonical paths resolve ".." and links before the prefix test. Requiring the base plus a
        // separator means the base itself and siblings such as ThemesX do not count. Example:
        // Themes/../Maps resolves outside Themes and returns false. A resolution error also
        // returns false.
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deleting both files makes the next request a full download. The instance's lists are emptied
     * so fetchPluginList cannot answer from memory; it then starts a download unless another task
     * is already running.
     */
    public static void clearCache() {
        (new File(mapCacheFile)).delete();
        (new File(themeCacheFile)).delete();
        if (instance != null) {
            instance.visibleRows = new Vector();
            instance.allPlugins = new Vector();
            instance.fetchPluginList(instance);
        }
    }

}
