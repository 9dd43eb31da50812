/*
 * Keeps a catalogue of downloadable plugins (maps, AI agents, map generators and link-only
 * entries) as a Swing table model, and installs or removes them in the application's support
 * folder. getPluginList starts a worker thread in runMode 0. That thread downloads the server's
 * XML list, merges it into rowsAll over a serialized disk cache, copies the result into the
 * visible rows and calls the listener's dataReady. installPlugin queues row arrays and runs the
 * same Runnable in runMode 1, which downloads, ungzips and moves files, or deletes them for rows
 * marked for removal. rows and rowsAll hold the same Object[] arrays, so a status written through
 * a visible row also lands in rowsAll, which is what gets written to disk. changeSet and
 * changeSetToSearch rebuild rows from rowsAll by category, rating, date or text, and a separate
 * set of methods loads map generator classes from disk.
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
import com.sellaza.vox.PluginWindowVox;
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
 * <XPRE>
 * The interaction flow:
 *      * essentially a singleton
 *      * somewhere prods us with informUser
 *      * somewhere prods us with dataReady
 *      * we populate the table's rows
 *      * we prod the jTable, then "fires" to read our data
 *      * 3: somewhere calls, to install plugin with given row
 * </XPRE>
 */
public class PluginManagerVox extends AbstractTableModel implements Runnable, PluginListener, ProgressListener {
    
    // type can be: Map, AI Agent, Random map generator
    public static final int NAME_COLUMN = 0;
    /**
     * Indexes into each row's Object[], in the order parsePluginData builds it. Only indexes 0 to
     * 7 show as table columns, because getColumnCount returns 8; the later slots hold data that
     * installing, status checks and filtering read.
     */
    public static final int TYPE_COLUMN = 1;
    public static final int AUTHOR_COLUMN = 2;
    public static final int VERSION_COLUMN = 3;
    public static final int TEAM_COLUMN = 4;
    public static final int STATUS_COLUMN = 5;
    public static final int RATING_COLUMN = 6;
    public static final int DATE_COLUMN = 7;
    public static final int WEBPAGE_COLUMN = 8;
    public static final int DESCRIPTION_COLUMN = 9;
    public static final int FILE_LIST_COLUMN = 10;
    public static final int IMAGE_COLUMN = 11;
    public static final int THEME_COLUMN = 12;
    /**
     * Names a support-folder subfolder; the code compares it against "Boards/Saved", "Maps",
     * "Agents", "MapGenerators" and "URL", and URL rows are opened in a browser instead of
     * installed.
     */
    public static final int INSTALL_LOCATION_COLUMN = 13; // Boards/Saved, Agents
    public static final int ID_COLUMN = 14;
    /**
     * Holds a string of '0'/'1' flags that changeSet tests one character at a time; keys has no
     * entry for this column, so getColumnIndex cannot find it.
     */
    public static final int CATEGORY_COLUMN = 15;
    
    /**
     * rows is the filtered subset the table shows and rowsAll is the full catalogue. rows usually
     * contains the same arrays, and after changeSet(1) it is the very same Vector, so row indexes
     * given to the table methods refer to rows, not rowsAll.
     */
    private Vector rows = new Vector();    
    private Vector rowsAll = new Vector(); // matrix is [row][col]
    /**
     * Translation keys for the column headers and the lookup names for getColumnIndex; position i
     * in this array matches column constant i.
     */
    private String[] keys = { "Name", "Type", "Author", "Version", "Teams", 
                      "Status", "Rating", "Date", "Webpage", "Description", 
                      "file_list", "Image", "Theme", "install_location",
                      "id" };
    
    /**
     * Receives progress text and the dataReady callback for the download in progress; run clears
     * it when the worker finishes.
     */
    private PluginListener sender = null;

    /**
     * Prefix for the relative file paths in each row's file list; parsePluginData replaces it with
     * the base_URL element of every downloaded list.
     */
    public static String base_URL = "http://games.example/"+ (SSApp.isVox ? "vox/":"") +"plugins/";

    /**
     * Every path below is formed by appending straight onto this support folder path; the isVox
     * flag picks between the two folder layouts.
     */
    private static String supportFolder = DesktopTool.supportFolderPath();
    private static String savedMapLocation = supportFolder + (SSApp.isVox? "Maps" : "Boards"+File.separator+"Saved");
    private static String tempMapLocation = supportFolder + (SSApp.isVox? "Temp" : "Boards"+File.separator+"Temp");
    /**
     * Serialized copies of rowsAll and onlineThemeDatabase. While the rows cache file exists,
     * downloads ask the server only for newer entries.
     */
    private static String cacheLocation = supportFolder + "Cache"+File.separator+"maps074.dat";
    private static String cacheLocationThemes = supportFolder + "Cache"+File.separator+"themes074.dat";
    
    /**
     * Rebuilt on every getMapList call; installPluginAction sets it to null after a map is
     * installed.
     */
    private Vector mapList;
    
    /**
     * Maps a map's title to its version string, read from the local map files; getStatusOfPlugin
     * looks maps up here by title.
     */
    private Hashtable localMapDatabase;
    
    private static PluginManagerVox shared;
    /**
     * Creates the shared instance lazily on the first call; deleteCache reaches the same instance
     * through the static field.
     */
    public static PluginManagerVox getInstance(){
        if (shared == null){
            shared = new PluginManagerVox();
        }
        return shared;
    }
    
    /**
     * Starts the background fetch unless the user turned the preference off (it defaults to on);
     * passing this makes dataReady below run when the data arrives.
     */
    public void wakeUp(){
        if ( Prefs.getBoolean("checkforpluginsonline", true) )
            getPluginList( this );
    }
    
    /**
     * run reads this to choose its job and resets it to -1 when the worker goes idle;
     * getPluginList and installPlugin only start a thread while it is -1.
     */
    private int runMode = -1; // 0 -> downloadPluginList, 1 -> installPlugin
    /**
     * Hands the index of the dequeued row in rows to installPluginAction.
     */
    private int installRowIndex = -1;
    
    /**
     * Tell this PluginManager the status of a plugin.
     * @param data   Online set of objects for the plugin
     */
    public String getStatusOfPlugin(Object[] data){
        // With debug set, every status decision is printed to standard output.
        boolean debug = true; // true -> spew debug to STDOUT
        
        if (debug) System.out.println("getStatusOfPlugin: "+data[0]+" v"+data[3]);
        
        // Map rows are judged by title and version from the local map database; all other plugins
        // are judged by checking their files on disk.
        if (
            "Boards/Saved".equals(data[INSTALL_LOCATION_COLUMN]) ||
            "Maps".equals(data[INSTALL_LOCATION_COLUMN])
        ){                        
            // The lookup uses the title, not the id, so the local copy counts as installed if any
            // local map file carries that title.
            String localMapVersion = (String)localMapDatabase.get(data[NAME_COLUMN]);
            if (localMapVersion == null){
                if (debug) System.out.println("The map "+data[NAME_COLUMN]+" was not found locally");
                return PluginWindowVox.NOT_INSTALLED;
            } else {
                // We know the map exists locally (just this map, not all the maps from that plugin):
                // Now check if the online version's version is greater.
                float onlineVersionFloat = 1.0f;
                // Both versions default to 1.0, so a malformed string on either side compares as
                // 1.0. Because versions compare as floats, an online "1.2" against a local "1.10"
                // (parsed as 1.1) reports NEW_VERSION. If the online version is not greater,
                // control falls through to the final INSTALLED.
                float localVersionFloat = 1.0f;
                try{
                    onlineVersionFloat = Float.parseFloat( data[VERSION_COLUMN].toString() );
                } catch (Exception e){ System.out.println("PluginManager found a malformed version string in the online " + data[NAME_COLUMN]); }
                try{
                    localVersionFloat = Float.parseFloat( localMapVersion );
                } catch (Exception e){ System.out.println("PluginManager found a malformed version string in local " + data[NAME_COLUMN]); }
                if (onlineVersionFloat > localVersionFloat){
                    if (debug) System.out.println("A new version of the "+data[NAME_COLUMN]+" map was found online.");
                    return PluginWindowVox.NEW_VERSION;
                }
            }
        } else { // IS NOT A MAP
            // Each listed file is reduced to its bare name, without the gzip suffix, and looked
            // for directly under supportFolder plus the install location; the first missing file
            // makes the plugin NOT_INSTALLED.
            Vector files = (Vector)data[FILE_LIST_COLUMN];
            for (int i=0; i<files.size(); i++){
                String filename = StringTool.stripGzip( files.get(i).toString() );
                filename = StringTool.getFilenameFromPath(filename);
                String path = supportFolder + data[INSTALL_LOCATION_COLUMN] + File.separator + filename + "";
                if ( !(new File(path).exists()) ){
                    if(debug) System.out.println("Non-map plugin "+data[NAME_COLUMN]+" is not present locally. Checked path: "+path+".\n"+ supportFolder+"\n"+data[INSTALL_LOCATION_COLUMN]+"\n"+File.separator+"\n"+filename+"");
                    return PluginWindowVox.NOT_INSTALLED;
                } else { // One of the plugin's files is there.
                    // Only the first listed file is compared for version, using the version
                    // ClassTool reads from it. A parse or read failure on either side leaves that
                    // side at 1.
                    if (i==0){
                        float onlineVersionFloat = 1;
                        try{
                            onlineVersionFloat = Float.parseFloat( data[VERSION_COLUMN].toString() );
                        } catch(Exception e) {e.printStackTrace();}
                        float installedVersion = 1;
                        try{
                            installedVersion = ClassTool.getVersionOfClass(path);
                        } catch (Exception ex) {ex.printStackTrace();}
                        if (installedVersion < onlineVersionFloat){
                            if(debug) System.out.println("There is an updated version of "+data[NAME_COLUMN]+" available. "+installedVersion+" vs "+onlineVersionFloat);
                            return PluginWindowVox.NEW_VERSION;
                        }
                    }
                }
            }
            // Reached end; must be installed
            return PluginWindowVox.INSTALLED;
        }
        // Reached by map rows found locally whose online version is not greater than the local
        // one.
        return PluginWindowVox.INSTALLED;
    }
    
    private void buildLocalMapDatabase(){
        // Starting with a new table each time means maps deleted since the last build no longer
        // count as installed.
        localMapDatabase = new Hashtable();
        buildMapDatabaseFromFolder( new File(savedMapLocation) );
    }
    
    private void buildMapDatabaseFromFolder(File resourcesDir){
        // listFiles returns null for a folder that is missing or unreadable; because this method
        // recurses, an unreadable subfolder also raises the dialog, and the scan of that branch
        // stops.
        File[] files = resourcesDir.listFiles();
        if (files == null){
            SSOptionPane.showMessageDialog("Your support folder (inside where you installed "+SSApp.shortName()+") cannot be read or does not exist! Check the file permissions and try again.");
            return;
        }
        for (int i = 0; i < files.length; i++) {
            String filename = files[i].getName();
            // Each map file is read whole to pull out its title and version; when two files share
            // a title, the one visited later overwrites the earlier entry.
            if (filename.endsWith(SSApp.mapExtension)) {
                String contents = FileTool.fileToString( files[i] );
                String t = XMLTool.extract("title", contents);
                String v = XMLTool.extract("version", contents);
                if (t == null || v==null){
                    System.out.println(filename+" is missing a <title> or <version> tag. It will be ignored by the Plugin Manager.");
                } else {
                    localMapDatabase.put(t, v);
                }
            } else if (files[i].isDirectory()) {
                buildMapDatabaseFromFolder(files[i]);
            }
        }
    }
    
    public Vector getMapList(){
        // build the list from disk on every call
        mapList = new Vector();
        // Names are collected relative to the saved-maps folder, starting with an empty prefix.
        buildMapListFromFolder(new File(savedMapLocation), "", mapList);
        return mapList;
    }
    
    /**
     * Adds each map file's name to mapList with subfolders joined by '/', for example "Sub/Foo"
     * for the file Foo in folder Sub. The last five characters are dropped, the same trim
     * installBoard uses, so the extension is removed cleanly only when it is five characters long.
     */
    public static void buildMapListFromFolder(File resourcesDir, String base, List mapList){
        File[] files = resourcesDir.listFiles();
        if (files == null){
            SSOptionPane.showMessageDialog("Your support folder cannot be read or does not exist! Check the file permissions and try again.");
            return;
        }
        for (int i = 0; i < files.length; i++) {
            String filename = files[i].getName();
            if (filename.endsWith(SSApp.mapExtension)) {
                mapList.add(base + filename.substring(0, filename.length() - 5));
            } else if (files[i].isDirectory()) {
                // The recursive call carries the growing folder prefix and adds into the same
                // list.
                buildMapListFromFolder(files[i], base + filename +"/", mapList);
            }
        }
        
        // Sorting happens at the end of every recursive call as well; the sort at the top level
        // finally orders the whole list, ignoring case.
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
    
    // For checking which theme a map is using before the user plays the game.
    public boolean isThemeInstalled(String themeName){
        // With no theme data downloaded for the theme, it is reported as installed so no install
        // is offered.
        Vector themeVector = (Vector)onlineThemeDatabase.get(themeName);
        if (themeVector == null){
            // We have no data on the theme, so tell the player that
            // the theme is installed and we dont care.
            return true;
        }
        // The stored entries are URLs; only the part after the last '/' is compared against local
        // file names.
        String[] themeFiles = new String[themeVector.size()];
        for(int i=0; i<themeFiles.length; i++){
            String temp = (String)themeVector.get(i);
            themeFiles[i] = temp.substring( temp.lastIndexOf('/')+1 );
        }
        // We now have the URL's of theme files.
        // Next check if all of them were installed.
        boolean[] filePresent = new boolean[themeFiles.length];
        for(int i=0; i<filePresent.length; i++)
            filePresent[i] = false;
        // Set all elements to false.. so we assume they're not present
        String[] themeLocations = PluginLocalMemory.getThemeLocations();
        for(int l=0; l<themeLocations.length; l++){
            for(int f=0; f<themeFiles.length; f++){
                if ( new File( themeLocations[l] + File.separator + themeName + File.separator + themeFiles[f] ).exists() ){
                    filePresent[f] = true;
                }
            }
        }
        // Loop thru every theme file, in every theme location. 
        // If a theme file is present in at least one location then
        // that file "is present"
        
        for(int i=0; i<filePresent.length; i++)
            if (!filePresent[i]){
                return false;
            }
        return true;
    }
    
    
    /********************************
     ** TABLE MODEL METHOD OVERRIDES
     ********************************/
    
    public int getColumnCount() { return 8; }
    /**
     * Reads from the filtered rows; getValueAtFullList reads the same column from rowsAll.
     */
    public int getRowCount() { return rows.size(); }
    public Object getValueAt(int row, int col) {
        return ((Object[]) rows.get(row))[col];
    }    
    public Object getValueAtFullList(int row, int col) { return ((Object[]) rowsAll.get(row))[col]; }    
    /**
     * Header text is the translation of the key at that column.
     */
    public String getColumnName(int col) { return Translator.getString(keys[col]); }
    
    /**
     * Compares against the untranslated keys and returns -1, with a log line, for a name not in
     * keys.
     */
    public int getColumnIndex(String title) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(title)) return i;
        }
        System.out.println("PluginManager failed for getColumnIndex(" + title + ")");
        return -1;
    }
    
    /********************************
     ** Downloading and parse methods
     ********************************/
    
    public void getPluginList( PluginListener sender ) {
        // The listener is replaced even when the method returns early, so a download already
        // running reports to the newest caller.
        this.sender = sender;
        // With rows already loaded, the listener is answered at once from memory, and no download
        // happens.
        if (rows.size() != 0) {
            sender.dataReady();
            return;
        }
        // A running install or download makes the call return without any callback.
        if (runMode != -1){
            System.out.println("getPluginList() called while something is going on. abort");
            return;
        } else {
            sender.informUser(Translator.getString("Downloadingdata"));
            // runMode is set before the thread starts so run takes the download branch.
            runMode = 0;
            new Thread(this, "Plugin-data-downloader").start();
        }
    }
    
    // Runnable
    public void run() {
        // Mode 0 downloads the catalogue; mode 1 works through the install queue.
        if (runMode == 0){
            downloadPluginList();
        } else if (runMode == 1){
            while ( installQ.size() > 0){
                Object[] nextRow = (Object[])installQ.remove(0);
                // The queue holds row arrays; indexOf finds the array in the current filtered
                // rows, since the filter may have changed after queuing.
                int nextRowIndex = rows.indexOf(nextRow);
                if (nextRowIndex == -1){
                    // The row is no longer shown; restore its status
                    if (nextRow[STATUS_COLUMN] == "Installing..." || nextRow[STATUS_COLUMN] == "Removing...")
                        nextRow[STATUS_COLUMN] = getStatusOfPlugin(nextRow);
                    continue;
                }
                installRowIndex = nextRowIndex;
                installPluginAction();
            }
            
            
            // After the queue drains, the progress bar is hidden and the updated statuses are
            // saved to the rows cache.
            PluginWindowVox.getInstance().setProgressBar(false);
            
            writeRowsToDisk();
        }
        // Done doing whatever we're doing.
        synchronized (this) {
            // installPlugin queues under the same lock and starts a thread only when runMode is
            // -1. A row queued after the loop above ended but while runMode was still 1 would be
            // stranded, so this check starts a new installer thread for it.
            if (runMode == 1 && installQ.size() > 0){
                new Thread(this, "Plugin-installer").start();
                return;
            }
            runMode = -1;
            sender = null;    
        }
    }
    
    private void downloadPluginList(){
        System.out.println("PluginManager: Downloading the plugin list from the server");
        // Recorded before any cache is deleted, for the size check further down.
        boolean hadCache = new File(cacheLocation).exists();
        String contents = null;
        try {
            // The server is asked only for plugins newer than the saved date; without a rows cache
            // the date is emptied so the request covers the full list.
            String lastCheckDate = Prefs.get("plugins_mostRecentPluginDate", "2007-11-07 15:01:41");
            if (!( new File(cacheLocation).exists() ))
                lastCheckDate = "";
            // The query also carries the platform, a tracker cookie, the beta-maps preference and
            // any installed expansions.
            String pluginURL = "http://games.example/"+SSApp.shortName().toLowerCase()+"/plugins_gz.php?mostRecentDate=" + URLEncoder.encode(lastCheckDate, "UTF-8")+"&platform=" + (SS.isMacintosh?"mac":SS.isWindows?"win":"other") + "&"+(SSApp.shortNameLower().equals("lux")?LuxTracker.cookie():VoxTracker.cookie())+(Prefs.getBoolean("showBetaMaps")?"&showBetaMaps=true":"") + ( (Prefs.get("expansionsInstalled", null)!=null) ? "&expansionsInstalled=" + Prefs.get("expansionsInstalled", null) : "" );
            contents = URLTool.getURL(pluginURL, "UTF-8");
        } catch (Exception e) {
            sender.informUser(Translator.getString("Couldnotdownloaddata"));
            System.out.println("PluginManager: Could not download the plugin list: "+e);
            return;
        }
        sender.informUser(Translator.getString("Buildinglocalplugins"));
        // Built before parsing, because getStatusOfPlugin reads it for each map row.
        buildLocalMapDatabase();
        boolean cacheUnreadable = false;
        if( new File(  cacheLocation ).exists() ){
            // Deserialize into rowsAll
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(  cacheLocation );
                ObjectInputStream in = new ObjectInputStream( fin );
                // Cached rows become rowsAll, and parsePluginData then replaces entries by id or
                // appends new ones.
                rowsAll = (Vector)in.readObject();
                in.close();
            } catch (Exception e){e.printStackTrace(); cacheUnreadable = true; }
            finally {
                if (fin != null) try { fin.close(); } catch (IOException e) {}
            }
        }
        // An unreadable cache is deleted and the download restarts; with the file gone, the retry
        // asks for the full list. If deletion fails, the method carries on with rowsAll as it
        // stands.
        if (cacheUnreadable && new File(  cacheLocation  ).delete()){
            // The cache can't be used, so fetch the full list again
            downloadPluginList();
            return;
        }
        // The theme table starts empty and is replaced by the cached one when that file exists.
        onlineThemeDatabase = new Hashtable();
        if( new File(  cacheLocationThemes ).exists() ){
            // Deserialize into onlineThemeDatabase
            FileInputStream fin = null;
            try {
                fin = new FileInputStream( cacheLocationThemes );
                ObjectInputStream in = new ObjectInputStream( fin );
                onlineThemeDatabase = (Hashtable)in.readObject();
                in.close();
            } catch (Exception e){e.printStackTrace(); }
            finally {
                if (fin != null) try { fin.close(); } catch (IOException e) {}
            }
        }
        // The server's "no new plugins" message skips parsing and leaves the saved date and both
        // cache files untouched.
        if ( contents.indexOf("<message>no new plugins</message>") == -1 ){        
            parsePluginData( contents );
            String mostRectDate = XMLTool.extract("most_recent_date", contents);
            // The server's most recent plugin date becomes the starting point of the next
            // incremental request.
            Prefs.put("plugins_mostRecentPluginDate", mostRectDate);
            writeRowsToDisk();
            // Write themes to disk too
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream( cacheLocationThemes );
                ObjectOutput out = new ObjectOutputStream( fout );
                out.writeObject( onlineThemeDatabase );
                out.close();
            } catch (IOException e) { e.printStackTrace(); }
            finally {
                if (fout != null) try { fout.close(); } catch (IOException e) {}
            }
        }
        // A cache that existed but yields fewer than 100 rows, for the short app name checked
        // here, triggers a reset: the saved date goes back to its default, both caches are deleted
        // and a full download runs.
        if (hadCache && rowsAll.size() < 100 && SSApp.shortName().equals("Lux")){
            SS.debug("Firing plugin manager restore");
            Prefs.put("plugins_mostRecentPluginDate", "2007-11-07 15:01:41");
            new File(  cacheLocation  ).delete();
            new File(  cacheLocationThemes  ).delete();
            downloadPluginList();
            return;
        }
        // A shallow clone gives rows its own Vector holding the same row arrays as rowsAll.
        rows = (Vector)rowsAll.clone();
        sender.dataReady();
    }
    
    /**
     * Parse the downloaded plugin XML into the theme database and rowsAll.
     */
    private void parsePluginData(String contents){
        // The outer try ends all parsing on an unexpected error, while the inner try around each
        // map skips only that map.
        try {
            
        sender.informUser(Translator.getString("Parsingdata"));
        
        base_URL = XMLTool.extract("base_URL", contents);
              
        // Theme files come first: the two-argument extract gets the first entry, and the indexed
        // form, with h counting up from 1, gets the next ones until it returns null.
        String contentsTheme = XMLTool.extract("themelist", contents);
        String plugin = XMLTool.extract("themefile", contentsTheme);
        int h = 1;
        while (plugin != null) {
            String theme = XMLTool.extract("theme", plugin);
            String URL = XMLTool.extract("URL", plugin);
            
            // URLs are grouped by theme name and appended to any list loaded from the cache, so a
            // list can hold repeats; installTheme removes duplicates before downloading.
            Vector aThemeList = (Vector)onlineThemeDatabase.get(theme);
            if (aThemeList == null){
                aThemeList = new Vector();
                onlineThemeDatabase.put( theme, aThemeList);
            }
            aThemeList.add(URL);
        
            plugin = XMLTool.extract("themefile", contentsTheme, h);
            h++;
        }
        
        sender.informUser(Translator.getString("Parsingmapdata"));
        // Map entries are walked the same way as the theme entries, with h restarting at 1.
        plugin = XMLTool.extract("map", contents);
        h = 1;
        while (plugin != null) {
            try {
            
            String title = XMLTool.extract("title", plugin);
            
            String version = XMLTool.extract("version", plugin);
            
            String theme = XMLTool.extract("theme", plugin);
            
            // For example, "a.gz;b/c d.gz" becomes two entries, "a.gz" and the encodeSpaces form
            // of "b/c d.gz"; a trailing ';' leaves an empty last entry.
            String URL = XMLTool.extract("file_list", plugin);
            Vector URLVector = new Vector();
            // file_list entries are separated by semicolons
            int subStart = 0;
            int subEnd = URL.indexOf(';');
            while(subEnd != -1){
                URLVector.add( StringTool.encodeSpaces(URL.substring(subStart, subEnd)) );
                subStart = subEnd + 1;
                subEnd = URL.indexOf(';',  subEnd+1);
            }
            URLVector.add( StringTool.encodeSpaces(URL.substring(subStart)) );
            
            String install_location = XMLTool.extract("install_location", plugin);
            
            // The array follows the column constants; the type cell gets a translated label for
            // the three known install locations and the raw location text otherwise, such as
            // "URL".
            Object[] obs = new Object[]{ 
                title, 
                ("Maps".equals(install_location)) ? Translator.getString("Map") 
                    : ("Agents".equals(install_location)) ? Translator.getString("AI") 
                    : ("MapGenerators".equals(install_location)) ? Translator.getString("RandomMapGenerator") : install_location,
                XMLTool.extract("author", plugin),
                
                version,
                XMLTool.extract("teams", plugin),
                
                "placeholder",  // obs[5] placeholder for status
                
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
            // Status is computed only once the array is complete, since it reads the version, file
            // list and install location.
            obs[STATUS_COLUMN] = getStatusOfPlugin(obs);
            // A row with the same id, from the cache or earlier in this list, is removed so the
            // newest data wins, and the new row goes to the end.
            int mapExistsIndex = rowsAllGetIndexOfID( XMLTool.extract("id", plugin) );
            if (mapExistsIndex > -1){
                rowsAll.remove(mapExistsIndex);
            }
            rowsAll.add(obs);
            
            } catch (Exception f){
                f.printStackTrace();
            }
            
            plugin = XMLTool.extract("map", contents, h);
            h++;
        }
            
            
        } catch (Exception e){ e.printStackTrace(); }
    }
    
    /**
     * Refresh the plugin ratings if the last refresh was more than three days ago.
     */
    
    public void refreshRatingsCheck(){
        // 259200000 ms is 3 × 24 × 3600 × 1000, three days; only then is a low-priority background
        // refresh started.
        long now = System.currentTimeMillis();
        long lastPluginRatingRefresh = Prefs.getLong("lastPluginRatingRefresh", 1194934261566l); // beginningOfTime
        if (now - lastPluginRatingRefresh > 259200000 ){
            // leave quietly in the background
            (new Thread("Refresh-Plugin-Ratings"){
                public void run(){
                    // Lowest priority so the refresh yields to the interface and install threads.
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    refreshRatings();
                }
            }).start();
        }
    }
    
    /**
     * Download the new ratings from server and make the changes to our
     * loaded of data.
     */
    public void refreshRatings(){
        System.out.println("PluginManager: Starting to refresh rankings");
        String pluginURL = "http://games.example/"+SSApp.shortNameLower()+"/plugins_gz_ratings.php?"+(SSApp.shortNameLower().equals("lux")?LuxTracker.cookie():VoxTracker.cookie())+(Prefs.getBoolean("showBetaMaps")?"&showBetaMaps=true":"") + ((Prefs.get("expansionsInstalled", null)!=null) ? "&expansionsInstalled=" + Prefs.get("expansionsInstalled", null) : "");
        try {
            String contents = URLTool.getURL(pluginURL, "UTF-8");
            // Each <n> block carries an id and a rating (<r>); ratings are written by id into
            // rowsAll, and ids not in the catalogue are ignored.
            String ratingSet = XMLTool.extract("n", contents);
            int i=1;
            while(ratingSet!=null){
                String id = XMLTool.extract("id", ratingSet);
                String rating = XMLTool.extract("r", ratingSet);
                int index = rowsAllGetIndexOfID(id);
                if (index>-1) {
                    ( (Object[]) rowsAll.get(index) )[RATING_COLUMN] = rating;
                }
                ratingSet = XMLTool.extract("n", contents, i);
                i = i + 1;
            }
            writeRowsToDisk();
            // The refresh time is saved only after the loop and the cache write finish, since an
            // exception jumps past this line.
            Prefs.putLong("lastPluginRatingRefresh", System.currentTimeMillis());
        } catch (Exception e){
            e.printStackTrace();
        }
        System.out.println("PluginManager: Finished updating ratings");
    }
    
    /**
     * Serializes the whole rowsAll Vector; a failure is only printed, leaving the previous file or
     * a partial one.
     */
    private void writeRowsToDisk(){
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream( cacheLocation );
            ObjectOutput out = new ObjectOutputStream( fout );
            out.writeObject( rowsAll );
            out.close();
        } catch (Exception e) { e.printStackTrace(); }        
        finally {
            if (fout != null) try { fout.close(); } catch (IOException e) {}
        }
    }
    
    /**
     * Deletes both caches. With an instance in memory, both lists are emptied so getPluginList
     * cannot answer from memory, and a full download starts with the instance as its own listener.
     */
    public static void deleteCache(){
        new File( cacheLocation ).delete();
        new File( cacheLocationThemes ).delete();
        
        if (shared != null){
            shared.rows = new Vector();
            shared.rowsAll = new Vector();
            shared.getPluginList(shared);
        }
    }

    /**
     * Created on the first installPlugin call as a synchronized list; it holds row arrays, not
     * indexes, so run can find each row again after the filter changes.
     */
    List installQ;

    /**
     * Queue a row for install or uninstall and start the installer thread if it is idle.
     */
    public void installPlugin(int rowIndex, boolean uninstall){
        // Lazy creation here means the queue exists before the first item is added and before any
        // installer thread runs.
        if (installQ == null)
            installQ = Collections.synchronizedList(new ArrayList());
        // A row already marked as installing or removing is ignored, so repeated clicks do not
        // queue it twice.
        if ( ((Object[])rows.get(rowIndex))[STATUS_COLUMN] == "Installing..." || ((Object[])rows.get(rowIndex))[STATUS_COLUMN] == "Removing..." )
            return; // ignore
        // URL rows get no "Installing..." status but are still queued; installPluginAction opens
        // them in a browser.
        if (!uninstall && !((Object[])rows.get(rowIndex))[INSTALL_LOCATION_COLUMN].equals("URL"))
            ((Object[])rows.get(rowIndex))[STATUS_COLUMN] = "Installing...";            // Installing
        else if (uninstall)
            ((Object[])rows.get(rowIndex))[STATUS_COLUMN] = "Removing...";
        // Shares this lock with the end of run, so either the running worker sees the new item or
        // a new thread is started.
        synchronized (this) {
            installQ.add( rows.get(rowIndex) );
            if (runMode == -1){
                runMode = 1;
                new Thread(this, "Plugin-installer").start();
            }
        }
    }
    

    private void installPluginAction() {
        // The index is copied once; it points into rows as found by run just before this call.
        int rowIndex = installRowIndex;
        
        // Rows marked for removal are sent to uninstallPlugin instead.
        if ( getValueAt(rowIndex, STATUS_COLUMN) == "Removing..." ){
            uninstallPlugin(rowIndex);
            return;
        }
        
        String title = (String)getValueAt(rowIndex, NAME_COLUMN);
        Vector URLVector = (Vector)getValueAt(rowIndex, FILE_LIST_COLUMN);
        
        boolean errors = false;             // See if any errors crop up while installing.
        
        // URLVector is the list of URLs the plugin represents
        if ("URL".equals(getValueAt(rowIndex, INSTALL_LOCATION_COLUMN))){
            BrowserLauncher.openURL( (String) URLVector.get(0) );
            PluginWindowVox.getInstance().informUser(" ");
            return;
        }
        
        PluginWindowVox.getInstance().setProgressBar(true);
        PluginWindowVox.getInstance().informUser(Translator.getString("Installing")+" "+ title+"...");
        for (int i=0; i<URLVector.size(); i++){
            // Each entry is made absolute with base_URL; the file name after the last '/' has its
            // gzip suffix removed and is URL-decoded, and is used only in the log line.
            String url = base_URL + (String)URLVector.get(i);
            // url is now a full url of "xxxxxx.jar.gz"
            //            filename is now "xxxxxx.jar"
            String filename = url.substring( url.lastIndexOf('/') + 1 );
            filename = StringTool.stripGzip(filename);
            filename = URLDecoder.decode(filename);
            
            try{
               
                System.out.println("PluginManager: Downloading plugin file "+filename);
                (new File(  tempMapLocation  )).mkdirs();
                // Downloads into the temporary folder, created first if missing, and returns the
                // local path.
                String localFile = URLTool.downloadURLtoFile(url, tempMapLocation);
                // localFile == "Permanence.board.gz"
                
                // Unzip the file if needed
                if (url.endsWith(".gz")){
                    System.out.println("PluginManager: Decompressing "+localFile);
                    String unzippedLocalLocation = ZipTool.ungzip(localFile);
                    System.out.println("PluginManager: Deleting "+localFile);
                    (new File(localFile)).delete();
                    
                    localFile = unzippedLocalLocation;
                }
                
                String installPath = (String)getValueAt(rowIndex, INSTALL_LOCATION_COLUMN);
                // For a map, the theme is installed first if needed; a theme failure only sets
                // errors, while an installBoard failure throws and marks the row NOT_INSTALLED.
                if ("Boards/Saved".equals(installPath) || "Maps".equals(installPath)){ // If it's a map..
                    
                    System.out.println("PluginManager: Installing map "+localFile);
                    mapList = null; // Clear the local map cache
                    // Also check/install the theme
                    String theme = (String)((Object[])rows.get(rowIndex))[THEME_COLUMN];
                    if ( !isThemeInstalled(theme) ){
                        PluginWindowVox.getInstance().informUser(Translator.getString("Installingthetheme")+" "+theme+". This could take a few minutes...");
                        if ( !installTheme(theme) ){
                            errors = true;
                        }
                    }
                    if (!installBoard(localFile, true))
                        throw new IOException("Could not install the map "+localFile);
                    
                } else if ("Agents".equals(installPath)){ // AI agent
                    System.out.println("PluginManager: AI temporarily at "+localFile);
                    File tempFile = new File(localFile);
                    
                    String finalDestination = supportFolder + installPath + File.separator + tempFile.getName();
                    // An entry like "Agents/Foo/Bar.class" has its last '/' at index 10, above 8,
                    // so it goes into subfolder "Foo", the text between the first and last '/';
                    // "Agents/Bar.class" has it at 6 and installs directly.
                    int lastSlashLoc = ((String)URLVector.get(i)).lastIndexOf("/");
                    if (lastSlashLoc > 8){
                        // install into special subfolder
                        String subfolder = ( (String)URLVector.get(i) ).substring( ((String)URLVector.get(i)).indexOf("/")+1, lastSlashLoc);
                        System.out.println("PluginManager: AI needs subfolder: "+subfolder+"");
                        // A ".." segment in the subfolder is rejected so the destination cannot
                        // climb out of the install folder.
                        if (hasParentSegment(subfolder))
                            throw new IOException("Invalid subfolder "+subfolder);
                        (new File(  supportFolder + installPath + File.separator + subfolder  )).mkdirs();
                        finalDestination = supportFolder + installPath + File.separator + subfolder + File.separator + tempFile.getName();
                    }
                    System.out.println("PluginManager: AI installing to "+finalDestination+"");
                    
                    File destFile = new File(finalDestination);
                    // If the rename fails, the existing destination file is deleted and the rename
                    // is tried once more; if that also fails, an error is thrown.
                    if (!tempFile.renameTo( destFile ) && !(destFile.delete() && tempFile.renameTo( destFile )))
                        throw new IOException("Could not move "+localFile+" to "+finalDestination);

                    // The list of player types is refreshed only when a controller instance
                    // exists.
                    if (LuxController.getInstance() != null)
                        LuxController.getInstance().fillPlayerTypes();
                } else if ("MapGenerators".equals(installPath)){ // Map Generators
                    System.out.println("PluginManager: Installing MapGenerator "+localFile);
                    File tempFile = new File(localFile);
                    
                    String finalDestination = supportFolder + installPath + File.separator + tempFile.getName();
                    System.out.println("PluginManager: Installing MapGenerator to "+finalDestination+"");
                    
                    File destFile = new File(finalDestination);
                    if (!tempFile.renameTo( destFile ) && !(destFile.delete() && tempFile.renameTo( destFile )))
                        throw new IOException("Could not move "+localFile+" to "+finalDestination);
                    
                    // ".pl" generators are made executable with mode 755; a failure is only
                    // logged.
                    if( finalDestination.endsWith(".pl") ){
                        System.out.println("PluginManager: Changing permissions for "+finalDestination+"");
                        try {FileTool.chmod("755", finalDestination);}
                        catch(Exception e2)
                        {
                            System.out.println("PluginManager: While installing the '"+title+"' plugin the command 'chmod 755 "+finalDestination+"' failed. This is expected when running on Windows OS. If you are running Mac OS X or a unix then this is failure will break things and you should correct it (the file must be made executable).");
                        }
                    }
                    // The map selector is refreshed with the title only after the last file, while
                    // the board cache is cleared after every generator file.
                    if (i+1 == URLVector.size())
                        SSApp.getInstance().fillMapSelector( title );
                    BoardCache.clearCache();
                } else {
                    System.out.println("PluginManager: Unknown plugin type. InstallPath = '"+installPath+"'");
                }
                ((Object[])rows.get(rowIndex))[STATUS_COLUMN] = PluginWindowVox.INSTALLED;
            } catch (Exception e) {
                // The status cell ends up reflecting the last file processed, while errors
                // remembers any failure for the message below.
                errors = true;
                ((Object[])rows.get(rowIndex))[STATUS_COLUMN] = PluginWindowVox.NOT_INSTALLED;
                e.printStackTrace();
            }

        }
        // The window is told installing is done before the result message is shown.
        PluginWindowVox.getInstance().doneInstalling();
        if (errors) {
            PluginWindowVox.getInstance().informUser(Translator.getString("errorsinstalling")+" '" + title+"'.");
        } else {
            PluginWindowVox.getInstance().informUser(title + " " + Translator.getString("installsuccess") );
        }
    }

    
    // Theme installing..
    public void installThemeInBackground(String themeName){
        // The final copy lets the anonymous Runnable use the name; the install runs on its own
        // thread through PluginManager.getInstance().
        final String name = themeName;
        Runnable installTheme = new Runnable(){
            public void run(){
                PluginManager.getInstance().installTheme( name );
            }
        };
        new Thread(installTheme, "Plugin-background-theme-installer").start();
    }
    

    /**
     * Files without the map extension are refused with false. The board is copied into the
     * saved-maps folder and the downloaded copy deleted; without overwrite, an existing board is
     * kept as is and the method still refreshes the selector and returns true.
     */
    public boolean installBoard(String filename, boolean overwrite){
        SS.debug("PluginManager -> installBoard("+filename+", "+overwrite+")");
        if (!filename.endsWith(SSApp.mapExtension)){
          return false;
        }
        File newBoard = new File(filename);
        String name = newBoard.getName();

        String moveTo = savedMapLocation + File.separator + name;
        File oldBoard = new File(moveTo);
        // With overwrite set, the old board is deleted first so the copy below runs.
        if (oldBoard.exists() && overwrite){
            oldBoard.delete();
        }
        if (!oldBoard.exists()){
            // A failed copy beeps, shows an error dialog and returns false, leaving the source
            // file in place.
            if (!FileTool.copyFile(filename, moveTo)){
                SS.debug("PluginManager -> error copying a custom board to the proper place");
                SS.beep();
                SSOptionPane.showMessageWithTitle(
                    Translator.getString("Therewasanerrortryingtoaddthecustomboard")+" '"+name+"'\n\nError code: 44653", 
                    Translator.getString("Error")
                );
                return false;
            }else {
                try {
                    newBoard.delete();
                }catch (Throwable e) {SS.debug("PluginManager -> couldn't delete a custom board file after copying it.");}
            }
        }
        
        // The map selector is given the board name minus its last five characters.
        SSApp.getInstance().fillMapSelector(name.substring(0, name.length()-5));
        return true;
    }
    
    /**
     * Prefix for progress messages, set by installTheme before each file download that passes this
     * as the ProgressListener.
     */
    String progressString = "";
    public void progress(int intParam, int fileSize, String stringParam){
        // Shows the prefix with the received amount over the total, labelled in k.
        PluginWindowVox.getInstance().informUser(progressString+": "+intParam+"/"+fileSize+"k");
    }
    
    public boolean installTheme(String theme){
        System.out.println("PluginManager: Installing theme -> "+theme);
        
        boolean result = true;
        // Theme files go into a folder named after the theme under Themes, created if missing.
        String themeLocation = supportFolder + "Themes" + File.separator + theme;
        (new File( themeLocation )).mkdirs();
        Vector themeVector = (Vector)onlineThemeDatabase.get(theme);
        // Repeats in the theme's URL list, which parsePluginData can add, are removed before
        // downloading.
        ArrayTool.removeDuplicates(themeVector);
        // A failed file sets result to false but the loop goes on with the remaining files.
        for(int i=0; i<themeVector.size(); i++){
            try{
                System.out.println("PluginManager: Downloading theme file "+themeVector.get(i));
                progressString = Translator.getString("Installing")+" "+ theme + " "+  StringTool.getFilenameFromPath( (String)themeVector.get(i) ).toLowerCase();
                URLTool.downloadURLtoFile( base_URL + (String)themeVector.get(i), themeLocation, this);
            } catch (Exception e) { 
                System.out.println("PluginManager: Error downloading the theme file "+themeVector.get(i));
                e.printStackTrace();
                result = false;
            }
        } 
        // The theme list memory is cleared and the theme reloaded through the view matching the
        // isVox flag, so the new files are picked up.
        PluginLocalMemory.clearThemeList();
        if (SSApp.isVox)
            Visuals.reloadTheme( theme );
        else
            LuxView.reloadTheme( theme );
        return result;
    }
    
    public void uninstallPlugin(int rowIndex){
        String title = (String)getValueAt(rowIndex, NAME_COLUMN);
        PluginWindowVox.getInstance().informUser(Translator.getString("Removing")+" '"+ title +"'...");
        
        boolean errors = false;
        boolean fillPlayerTypes = false;
        
        // File locations are rebuilt the same way as on install: bare decoded name under the
        // install location, plus the subfolder when the entry's last '/' is past index 8.
        Vector URLVector = (Vector)getValueAt(rowIndex, FILE_LIST_COLUMN);
        for (int i=0; i<URLVector.size(); i++){
           String url = (String)URLVector.get(i);
           String filename = url.substring( url.lastIndexOf('/') + 1 );
           filename = StringTool.stripGzip(filename);
           filename = URLDecoder.decode(filename);
           String fileLocation = supportFolder + getValueAt(rowIndex, INSTALL_LOCATION_COLUMN) + File.separator + filename;
           int lastSlashLoc = ((String)URLVector.get(i)).lastIndexOf("/");
           if (lastSlashLoc > 8){
               // delete from correct subfolder
               String subfolder = ( (String)URLVector.get(i) ).substring( ((String)URLVector.get(i)).indexOf("/")+1, lastSlashLoc);
               System.out.println("PluginManager: Deleting inside subfolder "+subfolder+"");
               fileLocation = supportFolder + getValueAt(rowIndex, INSTALL_LOCATION_COLUMN) + File.separator + subfolder + File.separator + filename;
           }
           System.out.println("PluginManager: Deleting file "+fileLocation+"");
           // The check covers the install location, the entry's directory part and the file name
           // together; a ".." segment counts as an error and, because of ||, skips the delete.
           if (hasParentSegment(getValueAt(rowIndex, INSTALL_LOCATION_COLUMN) + "/" + url.substring(0, url.lastIndexOf('/') + 1) + filename)
               || !(new File(  fileLocation  ).delete())) errors = true;

           if ("Agents".equals( getValueAt(rowIndex, INSTALL_LOCATION_COLUMN) ))
               fillPlayerTypes = true;
        }
        // The map selector is refreshed with null after removal.
        SSApp.getInstance().fillMapSelector( null );
        // Vox has no LuxController; its player list reads the Agents folder when built.
        if (fillPlayerTypes && LuxController.getInstance() != null)
            LuxController.getInstance().fillPlayerTypes();
        PluginWindowVox.getInstance().doneInstalling();
        // On any error the row goes back to INSTALLED, since some files may remain.
        if (errors){
            ((Object[])rows.get(rowIndex))[STATUS_COLUMN] = PluginWindowVox.INSTALLED;
            SS.beep();
            PluginWindowVox.getInstance().informUser(Translator.getString("errorsuninstalling")+" '" + title+"'.");
        } else {
            ((Object[])rows.get(rowIndex))[STATUS_COLUMN] = PluginWindowVox.NOT_INSTALLED;
            PluginWindowVox.getInstance().informUser(title + " " + Translator.getString("removesuccess") );
        }
    }

    /**
     * Looks up the rating by the row's id column, through PluginRater.
     */
    public int getRate(int rowIndex){
        String title = (String)getValueAt(rowIndex, ID_COLUMN);
        return PluginRater.getRate(title);
    }
    
    public void rateChange(int rowIndex, int newRate){
        // -1 stands for no selected row and is ignored.
        if (rowIndex == -1) return;
        String id = (String)getValueAt(rowIndex, ID_COLUMN);
        PluginRater.rateChange( id, newRate );
    }
    
    /*
     * THis method exists so we can be a PluginListener.
     * (PluginWindow has its own informUser method.)
     */
     public void informUser( String text ) {
     }
    
    /**
     * Called when this instance is its own listener. For example, 250 rows against a stored seen
     * count of 240 reports 10 new plugins. The seen count is saved only when no theme lookup is
     * pending, so a lookup defers the report.
     */
    public void dataReady() {
        // -> step 1: Check for new plugins and tell user to install if so
        int newCount = rowsAll.size();
        int oldCount = Prefs.getInt("plugin_seen_count", 0);
        int newPluginCount = newCount - oldCount;
        if (newPluginCount > 0) {
            if (checkingForTheme == null ){
                Prefs.putInt("plugin_seen_count", newCount);
                PluginWindowVox.getInstance();
                PluginWindowVox.newPluginsAvailable(newPluginCount, boardWindow);
            }
        } else {
            System.out.println("PluginManager: Automatic plugin check found no new maps");
        }
        
        // -> step 2: Check for known themes missing locally, then ask user to install if we found any.
        if (checkingForTheme != null && onlineThemeDatabase != null) {
            Vector themeVector = (Vector)onlineThemeDatabase.get(checkingForTheme);
            if (themeVector != null) {
                System.out.println("PluginManager: Found the theme '" + checkingForTheme + "' in the online database");
                PluginWindowVox.askUserToInstallTheme(checkingForTheme, boardWindow);
            } else {
                System.out.println("PluginManager: Did not find theme '" + checkingForTheme + "' online");
            }
            boardWindow = null;
            checkingForTheme = null;
        }
        // The table is told the data changed, and ratings are refreshed if three days have passed.
        fireTableDataChanged();
        refreshRatingsCheck();
    }
    /**
     * checkingForTheme and boardWindow hold a pending theme lookup from lookForTheme until
     * dataReady handles it.
     */
    private String checkingForTheme = null;
    private SSFrame boardWindow;
    public void lookForTheme(String themeName, SSFrame boardWindow){
        if ( Prefs.getBoolean("lookformissingthemes", true) ){
            System.out.println("PluginManager: Looking for the theme '"+themeName+"' online...");
            // Without a theme table, a download starts, and its dataReady runs later. The direct
            // dataReady call below then leaves the pending fields set, because the table is still
            // null.
            if (onlineThemeDatabase == null)
                getPluginList(this);
            checkingForTheme = themeName;
            this.boardWindow = boardWindow;
            dataReady();
        } else {
            System.out.println("PluginManager: Found a reference to a theme that we don't have (" + themeName + "). However "+
            "the user has preferences set to NOT check for updates, so do not go looking for the theme online. =(");
        }
    }
    
    /**
     * Filter functionality by category
     */
    public void changeSet(int setIndex){
        // The index is saved as given, before the isVox shift, so changeSetToSearch later restores
        // the same menu choice.
        Prefs.putInt("pluginMode", setIndex);
        
        // Vox has a different list of sets; shift the index
        if (SSApp.isVox){
            // With isVox, 3 stays 3, 4 becomes 5, 10 becomes 11 and 11 becomes 14, so that list
            // never reaches the agents set at 4.
            setIndex = (setIndex>10) ? setIndex+3 : (setIndex>3) ? setIndex+1 : setIndex;
        }
        
        rows = new Vector();
        // Clearing the last search term lets the same search run again after a set change.
        lastSearchTermLower = null;
        // The rating text before the first space is parsed as a number. For example "4.2 x" passes
        // the 3.9 threshold and "3.5 x" does not; text with no space or no number counts as 0.
        if (setIndex == 0){
            // best rated
            float rating = 0.0f;
            for (int i=0; i<rowsAll.size(); i++){
                try { 
                    String ratingString = (String) ( (Object[])rowsAll.get(i) )[6];
                    rating = Float.parseFloat( ratingString.substring(0, ratingString.indexOf(' ')) );
                } catch (Exception e){
                    rating = 0;
                }
                if (rating >= 3.9d)
                    rows.add( rowsAll.get(i) );
            }
        } else if (setIndex == 1){
            // all
            rows = rowsAll;
        } else if (setIndex == 2){
            // Get the maps who were made recently, last three months
            DateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd");
            Calendar monthsAgo = new GregorianCalendar();
            monthsAgo.add(Calendar.MONTH, -3);
            Date monthsAgoDate = monthsAgo.getTime();
            for (int i=0; i<rowsAll.size(); i++){
                String dateString = (String) ( (Object[])rowsAll.get(i) )[7];
                try {
                    Date d = dateParser.parse(dateString);
                    if ( d.after(monthsAgoDate) )
                        rows.add( rowsAll.get(i) );
                } catch (Exception e){
                    System.out.println("pm chech 2534342: "+e);
                }
            }
        } else if (setIndex == 3){
            // nothing, use changeSetToSearch()
        } else if (setIndex == 4){
            // Agents/bots
            String install_loc;
            for (int i=0; i<rowsAll.size(); i++){
                install_loc = (String) ( (Object[])rowsAll.get(i) )[INSTALL_LOCATION_COLUMN];                
                if ( "Agents".equals(install_loc) )
                    rows.add( rowsAll.get(i) );
            }
        } else if (setIndex == 13){
            // Map Generators
            String install_loc;
            for (int i=0; i<rowsAll.size(); i++){
                install_loc = (String) ( (Object[])rowsAll.get(i) )[INSTALL_LOCATION_COLUMN];                
                if ( "MapGenerators".equals(install_loc) )
                    rows.add( rowsAll.get(i) );
            }
        } else {
            // categories depending on what we want to show
            int catXMLindex;
            // Maps the set index to a flag position: 5 gives 0, 11 gives 6, 12 gives 9, 14 gives 7
            // and 15 gives 8; a row shows when its category string has '1' there.
            if (4<setIndex && setIndex<12) catXMLindex = setIndex - 5;
            else if (12 == setIndex) catXMLindex = 9;
            else if (10 < setIndex) catXMLindex = setIndex - 7;
            else catXMLindex = 0;
            String category;
            for (int i=0; i<rowsAll.size(); i++){
                category = (String) ((Object[])rowsAll.get(i) )[CATEGORY_COLUMN];
                if ( category.charAt(catXMLindex) == '1' )
                    rows.add( rowsAll.get(i) );
            }
        }
        fireTableDataChanged();
    }   
    
    
    String lastSearchTermLower;
    public void changeSetToSearch(String searchTerm){
        // Repeating the previous search does no work.
        String lowerTerm = searchTerm.toLowerCase();
        if (lowerTerm.equals(lastSearchTermLower)) return;
        // The special terms "refreshratings", "deletecache" and "recache" run their action on the
        // calling thread, beep, and then continue as an ordinary search.
        if (lowerTerm.equals("refreshratings")) {refreshRatings();SS.beep();}
        if (lowerTerm.equals("deletecache")||lowerTerm.equals("recache")) {SS.beep();PluginManagerVox.deleteCache();}
        // A blank term restores the saved set, which defaults to 2 with isVox and 0 otherwise.
        if (searchTerm.trim().equals("")) {
            changeSet(Prefs.getInt("pluginMode", SSApp.isVox?2:0) );
            return;
        }
        lastSearchTermLower = lowerTerm;
        rows = new Vector();
        for(int i=0; i<rowsAll.size(); i++){
            try {
                // Matches the term case-insensitively in the name, then the author, then the
                // description; a row whose checked field is null throws, is logged and is skipped.
                if ( ((String)( (Object[])rowsAll.get(i) )[0]).toLowerCase().indexOf(lowerTerm) != -1 ){
                    rows.add( rowsAll.get(i) );
                } else if ( ((String)( (Object[])rowsAll.get(i) )[2]).toLowerCase().indexOf(lowerTerm) != -1 ){
                    rows.add( rowsAll.get(i) );
                } else if ( ((String)( (Object[])rowsAll.get(i) )[9]).toLowerCase().indexOf(lowerTerm) != -1 ){
                    rows.add( rowsAll.get(i) );
                }
            } catch (Exception e){
                System.out.println("search error 2873: "+e);
            }
        }
        fireTableDataChanged();
    }
    
    public boolean isRowURL(int rowIndex){
        return "URL".equals(getValueAt(rowIndex, INSTALL_LOCATION_COLUMN)); 
    }
    
    /**
     * Returns the id of the first row in the full list whose title matches exactly, or a single
     * space when the title is null or not found.
     */
    public String getIDFromTitle(String title){
        if (title == null)
            return " ";
        if ( rowsAll.size() == 0 ) {}
        for(int i=0; i<rowsAll.size();i++){
            if (title.equals( getValueAtFullList(i, NAME_COLUMN)) ){
                return (String) getValueAtFullList(i, ID_COLUMN);
            }
        }
        return " ";
    }
    
    ////////////////////////
    /// Map generator code
   
    // pair these up.
    protected List mapGenerators;
    /**
     * Parallel lists: the choice list at index i belongs to the generator at index i.
     */
    protected List mapGeneratorsChoices;
    
    /**
     * Both lists are rebuilt from scratch. Each .class file in the MapGenerators folder is loaded
     * by name, created through its no-argument constructor and cast; any Throwable skips that
     * file.
     */
    public void loadMapGenerators(){
        mapGenerators = new Vector();
        mapGeneratorsChoices = new Vector();
        
        // Look for map generators on the harddisk
        String[] possibleGenerators = DirectoryTool.listFilesWithSuffix(DesktopTool.supportFolderPath() + "MapGenerators", ".class");
        SSClassLoader loader = new SSClassLoader(DesktopTool.supportFolderPath() + "MapGenerators");
        for(int i=0; i<possibleGenerators.length; i++){
            try{
                Class mapClass = loader.loadClass( possibleGenerators[i] );
                LuxMapGenerator gen = (LuxMapGenerator) mapClass.newInstance();
                mapGenerators.add( gen );
                mapGeneratorsChoices.add( gen.getChoices() );
            } catch (Throwable t){
                // fails on secondary classes which can't load(that's okay)
                System.out.println("LuxMapGenerator failed to load (may be a secondary class): "+possibleGenerators[i]);
            }
        }
    }

    /**
     * Returns the first generator whose choices contain the string; otherwise a choice containing
     * "- Bio -" after its first character gets a Biohazard, and anything else a
     * RandomMapGenerator. loadMapGenerators must have run first.
     */
    public LuxMapGenerator getMapGeneratorForChoice(String theChoice){
        for(int i=0; i<mapGenerators.size(); i++){
            List choices = (List) mapGeneratorsChoices.get(i);
            if (choices.contains(theChoice)){
                return (LuxMapGenerator) mapGenerators.get(i);
            }
        }
        // Didn't find one
        if (theChoice.indexOf("- Bio -") > 0){
            return new Biohazard();
        }
        SS.debug("The LuxMapGenerator for choice '"+theChoice+"' could not be found. Using default random generator instead. This may cause an error.");
        return new RandomMapGenerator();
    }
    
    /**
     * Flattens all choice lists in generator order.
     */
    public List getAllMapGeneratorChoices(){
        List result = new Vector();
        for(int i=0; i<mapGeneratorsChoices.size(); i++){
            result.addAll( (List)mapGeneratorsChoices.get(i) );
        }
        return result;
    }
    
    /**
     * Both getters return the live lists rather than copies.
     */
    public List getMapGeneratorList(){ return mapGenerators; }
    public List getMapGeneratorChoicesList(){ return mapGeneratorsChoices; }
    
    ///////////
    /// Helpers
    static boolean hasParentSegment(String path){
        // Backslashes become '/' before splitting, so "Agents\\..\\x" and "Agents/../x" both give
        // true, while "a..b/c" gives false because a segment must be exactly "..".
        String[] parts = path.replace('\\', '/').split("/");
        for (int i=0; i<parts.length; i++)
            if (parts[i].equals("..")) return true;
        return false;
    }

    /**
     * Linear search for the first row with this id; id itself must not be null, since equals is
     * called on it.
     */
    public int rowsAllGetIndexOfID(String id){
        for(int i=0; i<rowsAll.size(); i++){
            if ( id.equals( (String)((Object[])rowsAll.get(i))[ID_COLUMN]) ){
                return i;
            }
        }
        return -1;
    }
    
    
    // Theme name -> list of theme file URLs
    private Hashtable onlineThemeDatabase;
}
