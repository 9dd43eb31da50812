package com.sellaza.lux;

import com.sellaza.lux.gui.GameControllerAbstract;
import com.sellaza.tools.DesktopTool;
import com.sellaza.widgets.SSApp;

import java.io.File;

/**
 * LoadBoard handles loading the board that the GameController gives it information about.
 * It will not return until the board has been loaded into the controller.
 *
 */
public class LoadBoard
{
	private static final String boardLocation = DesktopTool.supportFolderPath() + "Boards" + File.separator;
	private String shortname;
	private String boardSize;
	private int boardNumber;
	
	/**
	 * All the work happens in this constructor. It returns only after the board is loaded into the
	 * controller, and it throws if a custom board file cannot be found.
	 */
	public LoadBoard(GameControllerAbstract control) throws Exception
	{
	    boardSize = control.ops.boardSize;
	    
	    // A boardNumber of -1 means none was chosen. The seed must be picked before it is copied
	    // into boardNumber below, because the generated file name depends on it.
	    if (control.ops.customBoard == false && control.ops.boardNumber == -1)
	    {
	    	// No boardNumber was given, and it's not a custom board.
	    	// Pick a board number - it is the seed that is used for that board.
	    	control.ops.boardNumber = BoardCache.pickCachedSeed(boardSize);
	    }
	    
	    boardNumber = control.ops.boardNumber;
	    
	    
	    String boardDir;
	    if (control.ops.savedGame == true)
	    {
	    	// Load a saved game?
	    	boardDir = DesktopTool.savedGameDir();
	    	shortname = control.ops.boardName();
	    }
	    else if (control.ops.customBoard == true)
	    {
	    	// Load a custom board?
	    	boardDir = boardLocation + "Saved" + File.separator;
	    	shortname = control.ops.boardName() + ".luxb";
	    }
	    else
	    {
	    	// All other boards are generated boards.
	    	debug("LoadBoard(control) hit with a generated board");
	    	boardDir = boardLocation + "Generated" + File.separator;
	    	// A generated board's file name is the size followed by the seed. For example, size
	    	// "Small" with seed 7 gives "Small7.luxb".
	    	shortname = boardSize + boardNumber + ".luxb";
	    }
	    
	    // A BoardFile already held in ops takes priority. In that case the directory and file name
	    // worked out above are not used.
	    if (control.ops.boardFile != null)
	    {
	    	// If there is already a boardFile then load that instead.
	    	
	     	control.ops.boardFile.load(control);
			
			// Of course, if it is a Custom board then we don't delete the boardFile.
			if (control.ops.customBoard == false)
			{
				control.ops.deleteRandomBoardFile();
			}
	    }
	    else
	    {
	    	// No boardFile given, so look up the board file on disk.
	    	
	    	File boardFile = new File(boardDir + shortname);
	    	if (boardFile.exists())
	    	{
	    		// The file was found. Create a BoardFile out of it, and give that to the gameController.
	    		control.ops.boardFile = new BoardFile(boardDir + shortname);
	    		// Biohazard is applied only to new boards. A saved game loads exactly as it was
	    		// stored.
	    		if (control.ops.savedGame == false)
	    		{
	    			// If false then it was a new board, so biohazard.
		    		control.ops.boardFile.biohazard(control.ops.biohazardLevel);
	    		}
	    		
	    		control.ops.boardFile.load(control);
			
				// Custom boards and saved games keep their file on disk.
				control.ops.deleteRandomBoardFile();
				// The file on disk is deleted after loading only for generated boards. A later
				// load with the same name then falls through to generating the board again.
				if (control.ops.customBoard == false && control.ops.savedGame == false)
				{
					try 
					{
						new File(boardDir + shortname).delete();
					} 
					catch (Throwable t) 
					{
							System.out.println("Error deleting the boardFile: " + t);
					}				}
	    	}
	    	else
	    	{
	    		// For a custom board, the exception goes to the caller.
	    		// GameControllerHeadless.run() catches it and kills the controller.
	    		if (control.ops.customBoard)
	    		{
	    			// Couldn't find the specified file. So don't just make something random in its place. Error out.
	    			debug("Lux -> LoadBoard failed to find the desired custom board");
	    			SSApp.getInstance().fillMapSelector(null);
	    			throw new Exception("Could not find the specified board file.");
	    		}
	    		// All other boards are generated boards. Generate a new random board.
		    	control.ops.boardFile = new BoardFile(boardSize, boardNumber, control);
	    		control.ops.boardFile.biohazard(control.ops.biohazardLevel);
		    	control.ops.boardFile.load(control);
	    	}
    	}
	}
	
	/**
	 * Flushing makes each line appear at once, even when output is piped.
	 */
	private static void debug(Object text)
	{
		System.out.println(text);
		System.out.flush();
	}
}
