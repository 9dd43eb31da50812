/*
 * Picks and loads the board for a new or saved game into the GameControl's options. The folder and
 * file name depend on whether the game is saved, custom or generated. A board file already on the
 * options is loaded first; otherwise one is read from disk, or generated from size and seed.
 * Generated files are deleted after loading, and a missing custom board throws.
 */
package com.sellaza.lux;

import com.sellaza.lux.gui.GameControl;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.Debug;
import com.sellaza.ui.AppConfig;

import java.io.File;

public class BoardLoader
{
	final private static String boardsDirectory = AppPaths.getDataFolder() + "Boards" + File.separator;
	private int boardNumber;
	private String fileName;
	private String boardSize;

	public BoardLoader(GameControl g) throws Exception
	{
		boardSize = g.options.boardSize;

		if ((!g.options.customBoard) && (g.options.boardNumber == -1))
		{
			// A generated board with no chosen seed (-1) takes its seed from BoardCache for this
			// size.
			g.options.boardNumber = BoardCache.findCachedBoardSeed(boardSize);
		}

		boardNumber = g.options.boardNumber;
		String dirName = null;

		if (g.options.savedGame)
		{
			dirName = AppPaths.getSavedGamesFolder();
			fileName = g.options.boardName();
		} else if (g.options.customBoard)
		{
			dirName = boardsDirectory + "Saved" + File.separator;
			fileName = g.options.boardName() + ".luxb";
		} else
		{
			Debug.log("LoadBoard(control) hit with a generated board");
			dirName = boardsDirectory + "Generated" + File.separator;
			// A generated board's file is named from size and seed: size "Medium" with seed 42
			// gives "Medium42.luxb".
			fileName = boardSize + boardNumber + ".luxb";
		}

		if (g.options.boardFile != null)
		{
			g.options.boardFile.load(g);
			if (!g.options.customBoard)
				g.options.deleteRandomBoardFile();
		} else if (new File(dirName + fileName).exists())
		{
			// Try to load it
			g.options.boardFile = new BoardFile(dirName + fileName);
			// Biohazard is applied to new boards only; saved games load as stored.
			if (!g.options.savedGame)
				g.options.boardFile.biohazard(g.options.biohazardLevel);
			g.options.boardFile.load(g);

			g.options.deleteRandomBoardFile();

			// If this isn't a custom board, or saved game, delete it
			if (!(g.options.customBoard || g.options.savedGame))
			{
				try
				{
					new File(dirName + fileName).delete();
				} catch (Throwable t)
				{
					System.out.println("Error deleting the boardFile: " + t);
				}
			}
		} else
		{
			// We failed to find the needed resource

			// For a Custom board, just fail.
			if (g.options.customBoard)
			{
				Debug.log("Lux -> LoadBoard failed to find the desired custom board");
				// Clears the loading component before throwing, so the menu is not left waiting.
				AppConfig.getMenuProvider().setLoadingComponent(null);
				throw new Exception("Could not find the specified board file.");
			}
			else
			{
				// Generate the requested board, and send you on your way.
				g.options.boardFile = new BoardFile(boardSize, boardNumber, g);

				g.options.boardFile.biohazard(g.options.biohazardLevel);
				g.options.boardFile.load(g);
			}
		}
	}
}
