package com.sellaza.lux;

import com.sellaza.lux.gui.GameControllerGUI;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.DirectoryTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Random;

 /**
  * 
  * BoardCache keeps generated maps on disk so that when a user requests a new game,
  * a cached map can be pulled up immediately instead of being generated first.
  */
public class BoardCache
{
    /**
     * Base folder for boards. It already ends with a separator, so subfolder names are appended
     * directly.
     */
    private static final String boardLocation = DesktopTool.supportFolderPath() + "Boards" + File.separator;
    /**
     * Returns the seed of a random cached board whose file name is boardSize + seed + ".luxb". If
     * none matches, returns a fresh seed. The cached file is left in place.
     */
    public static int pickCachedSeed(String boardSize)
    {
        File resourcesDir = new File(boardLocation + "Generated");
        if (resourcesDir != null && resourcesDir.isDirectory())
        {
            String[] filenames = resourcesDir.list();
            
            // randomize it
            Random r = new Random();
            // Fisher-Yates shuffle: slot i swaps with a random slot in [i, length), so the first
            // match below is a random pick among the cached boards.
            for (int i = 0; i < filenames.length; i++)
            {
                int pos = i + r.nextInt(filenames.length - i);
                String temp = filenames[i];
                filenames[i] = filenames[pos];
                filenames[pos] = temp;
            }
            
            for (int i = 0;  i < filenames.length; i++)
            {
                if (filenames[i].endsWith(".luxb") && filenames[i].startsWith(boardSize))
                {
                    // Strips the prefix and the 5 characters of ".luxb". For example, "Small" with
                    // "Small12345.luxb" gives 12345.
                    try
                    {
                        return Integer.parseInt( filenames[i].substring(boardSize.length(), filenames[i].length() - 5) );
                    } catch (NumberFormatException e)
                    {
                        // Belongs to another choice whose name begins with this one; keep looking.
                    }
                }
            }
        } else
        {
            // Shouldn't ever happen.
            System.out.println("Error in CreateBoard() -> couldn't find the resources directory. 9877456");
        }
        // No cached board found, so fall back to a fresh random seed.
        return new Random().nextInt(1000000);
    }
    
    /**
     * Deletes every file in the Generated folder, not only .luxb files. listFiles() gives null
     * when the folder is missing.
     */
    public static void clearCache()
    {
        File randomDir = new File(boardLocation + "Generated");
        File[] files = randomDir.listFiles();
        if (files == null)
        {
            return; // No clearing needed
        }
        for (int i = 0; i < files.length; i++)
        {
            files[i].delete();
        }
    }
    
    /**
     *    fillUpCache() makes sure that at least 3 maps are cached for every map generator choice that can be cached.  
     *    These maps are used to pull up new boards quickly for the user, because they are already created.
     */
    public static void fillUpCache()
    {
        // Lowers the calling thread's priority and does not restore it.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        int fillLevel = 3;
        
        List choices = PluginManager.getInstance().getAllMapGeneratorChoices();
        for (int c = 0; c < choices.size(); c++)
        {
            int count = DirectoryTool.countFilesWithPrefixAndSuffix(boardLocation + "Generated", choices.get(c).toString(), ".luxb");
            String choice = choices.get(c).toString();
            while (count < fillLevel)
            {
                // Choices whose generator can't cache force count to fillLevel, which ends the
                // loop.
                if (PluginManager.getInstance().getMapGeneratorForChoice(choice).canCache())
                {
                    System.out.println("caching for "+choice);
                    cacheRandomForChoice(choice);
                    // Counted even when caching failed, so a failing generator gets at most
                    // fillLevel attempts per call.
                    count++;
                } else
                {
                    // Not cacheable, so skip this choice
                    count = fillLevel;
                }
            }
        }
    }
    
    private static void cacheRandomForChoice(String createSize)
    {
        boolean success = false;
        try{
            int seed = new Random().nextInt(1000000);
            // The name must match the prefix + seed + ".luxb" format that pickCachedSeed parses
            // and fillUpCache counts.
            success = saveRandomBoardAtLocation(boardLocation + "Generated" + File.separator + createSize + seed + ".luxb", createSize, seed, null);
        }catch (Throwable t)
        {
            success = false;
        }
        if (!success)
        {
            System.out.println("Lux -> cacheRandom failed for "+createSize);
        }
    }
    
    /**
     * Save a random board to the given location.
     * 
     * The board is first written to a temporary file and only moved to the final path
     * once generation succeeded, so a failed generation doesn't leave a broken map behind.
     */
    public static boolean saveRandomBoardAtLocation(String finalPath, String boardSize, int boardNumber, GameControllerGUI control)
    {
        // Writing outside the Generated folder keeps unfinished files from being counted or picked
        // from the cache.
        String tempFolder   = DesktopTool.supportFolderPath() + "Boards" + File.separator + "Temp";
        String tempLocation = tempFolder + File.separator + boardSize + boardNumber + ".luxb";
        new File(tempFolder).mkdirs();
        PrintWriter out;
        try{
            out = new PrintWriter(new OutputStreamWriter( new FileOutputStream( tempLocation ), "UTF-8" ) );
        } catch (Exception e)
        {
            debug("Error trying to open "+tempLocation+" for writing.");
            return false;
        }
        
        LuxMapGenerator mapgen = PluginManager.getInstance().getMapGeneratorForChoice(boardSize);
        boolean mapSuccess = false;
        try{
            mapSuccess = mapgen.generate(out, boardSize, boardNumber, new MapLoader(control));
        } catch ( Exception e  ) { e.printStackTrace(); }
        // Closing before the rename flushes the PrintWriter, so the moved file is complete.
        try{ out.close(); } catch (Exception e) { }
        {
        if (mapSuccess)
            {
                // If the move fails, false is returned and the temp file stays.
                boolean moveSuccess = new File(tempLocation).renameTo( new File(finalPath) );
                return moveSuccess;
            } else
            {
                // Delete the half baked map file so that it doesn't foul up the cache
                new File( tempLocation ).delete();
                return false;
            }
        }
    }
    private static void debug(Object text)
    {
        System.out.println(text);
        System.out.flush();
    }
}
