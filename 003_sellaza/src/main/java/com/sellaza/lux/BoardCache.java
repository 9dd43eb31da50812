package com.sellaza.lux;

import com.sellaza.lux.gui.GameControllerGUI;
import com.sellaza.lux.plugin.PluginManager2;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.FileUtils;
import com.sellaza.tools.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Random;

/**
 * BoardCache provides methods to do random board caching.
 */
public class BoardCache
{
    /**
     * Cached boards live in the Generated folder under this directory, and work in progress goes
     * to the Temp folder.
     */
    private static final String boardDirectory = AppPaths.getBaseDirectory() + "Boards" + File.separator;

    
    /**
     * Cached files are named board name + seed + ".luxb". For "Foo" the file "Foo1234.luxb" gives
     * seed 1234, since the last 5 characters are cut off. With no match the seed is random, from 0
     * to 999999. The file is not removed.
     */
    public static int findCachedBoardSeed(String boardName) {
        File path = new File(boardDirectory+"Generated");
        if ( (path != null) && (path.isDirectory()) ) {
            // Find a random board, return it.
            String[] names = path.list();
            Random r = new Random();
            // Quick shuffle
            for (int i=0;i<names.length;i++) {
                // choice falls in [i, length-1], which shuffles the names evenly, so a random
                // cached board is picked instead of the first one listed.
                int choice = i+r.nextInt(names.length-i);
                String temp = names[i];
                names[i] = names[choice];
                names[choice] = temp;
            }
            
            // Look for it.
            for (int i=0;i<names.length;i++) {
                if ( (names[i].endsWith(".luxb") ) && (names[i].startsWith(boardName)) ) {
                    String seedStr = names[i].substring(boardName.length(), names[i].length()-5);
                    try {
                        return Integer.parseInt(seedStr);
                    }
                    catch (NumberFormatException e) {
                        // Belongs to another board whose name begins with this one; keep looking.
                    }
                }
            }
        }
        else {
            System.out.println("Error in CreateBoard() -> couldn't find the resources directory. 9877456");
        }
        
        // nothing cached, just return a random seed
        return (new Random()).nextInt(1000000);        
    }
    
    /**
     * Clear out all the previously cached boards.
     */
    public static void clearGeneratedBoards() {
        File[] tempBoardFiles = (new File(boardDirectory+"Generated")).listFiles();
        // listFiles returns null when the folder is missing. Otherwise every file in Generated is
        // deleted, whatever its type.
        if (tempBoardFiles == null) {
        	return;
        }
        for (int i=0;i<tempBoardFiles.length;i++) {
            tempBoardFiles[i].delete();
        }        
    }

    /**
     * This command will cache all the boards, trying to always have 3 cached for each board type (if not manual).
     * It runs at the lowest thread priority.
     */
    public static void cacheAllBoards() {
        // This lowers the priority of the calling thread, and it stays lowered after the method
        // returns.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);            
        
        int numberThatShouldBeCached = 3;
            
        // See what's cached, cache some more
        List allBoardNames = PluginManager2.getInstance().getAllChoices();
        for (int b=0;b<allBoardNames.size();b++) {
            
            int cacheCount = FileUtils.countFiles(boardDirectory+"Generated", allBoardNames.get(b).toString(), ".luxb");
            while (cacheCount < numberThatShouldBeCached) {
                String boardName = allBoardNames.get(b).toString();
                // A board whose generator cannot cache is ended by setting its count to the
                // target. A failed attempt still counts, so each board gets at most 3 tries.
                if (PluginManager2.getInstance().getMapGenerator(boardName).canCache()) {
                    System.out.println("caching for " + boardName);
                    cacheRandomBoard(boardName);            
                    cacheCount++;
                }
                else {
                    // Don't cache manual boards
                    cacheCount = numberThatShouldBeCached;
                }
            }
        }
    }

    /**
     * Generate a random board and save it in the cache.
     * 
     * @param boardType
     */
    private static void cacheRandomBoard(String boardType)
    {
        boolean usefulFile = false;
        try {
            Random r = new Random();
            int seed = r.nextInt(1000000);
            // Seeds run from 0 to 999999, and the file name matches the pattern
            // findCachedBoardSeed parses. A Throwable leaves usefulFile false.
            usefulFile = generateBoardFile(boardDirectory+"Generated" + File.separator + boardType + seed + ".luxb", boardType, seed, null);
        }
        catch (Throwable t){}

        if (!usefulFile) {
            System.out.println("Lux -> cacheRandom failed for "+ boardType);
        }
    }
     
    /**
     * The board is written into Temp and renamed to filePath only on success, so a half-written
     * file never appears there. Returns false when the writer cannot open, generation fails or
     * throws, or the rename fails. gcGUI is passed on to MapLoader and may be null.
     */
    public static boolean generateBoardFile(String filePath, String boardType, int seed, GameControllerGUI gcGUI) {
        // Generate into the "Temp" directory first, then move the finished file into place.
        String tempPath = AppPaths.getBaseDirectory() + "Boards" + File.separator + "Temp";
        String tempFilePath = tempPath + File.separator + boardType + seed + ".luxb";
        new File(tempPath).mkdirs();
        
        // Open the file writer
        PrintWriter fileWriter = null; 
        try {
            fileWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tempFilePath),"UTF-8") );
        }
        catch (Exception e) {
            Platform.log("Error trying to open " + tempFilePath + " for writing.");
            return false;
        }
        
        // Generate the file
		LuxMapGenerator generator = PluginManager2.getInstance().getMapGenerator(boardType); 
        boolean success = false;
        try {
            success = generator.generate(fileWriter, boardType, seed, new MapLoader(gcGUI));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Closing flushes the writer before the rename or delete.
            fileWriter.close();
        }
        catch (Exception e){/*ignore*/}
        if (success) {
            return (new File(tempFilePath)).renameTo(new File(filePath));
        }
        else {
            (new File(tempFilePath)).delete();
            return false;                
        }
    }

}
