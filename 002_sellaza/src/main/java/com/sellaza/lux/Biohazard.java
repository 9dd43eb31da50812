package com.sellaza.lux;

import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.FileTool;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.XMLTool;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The biohazard effect: a contaminated board loses some of its borders. Each level cuts more
 * adjoinings (pairs of countries that no longer touch), but never one that would cut a country
 * off from the rest of the board. It is also the generator for the "- Bio -" map choices: the
 * board of the base choice, contaminated.
 */
public class Biohazard implements LuxMapGenerator
{
	public String name()
	{
		return "Biohazard";
	}

	public float version()
	{
		return 1.0f;
	}

	public String description()
	{
		return "Contaminated boards with broken borders.";
	}

	/** Its choices are the other generators' choices with "- Bio -" added, so it lists none itself. */
	public List getChoices()
	{
		return new Vector();
	}

	public boolean canCache()
	{
		return false;
	}

	public String message(String message, Object data)
	{
		if ("scenarioPlayerCount".equals(message))
			return "0";
		return null;
	}

	/**
	 * The choice is "<base choice> - Bio - <level>"; the base board is generated with the same
	 * seed, then contaminated at that level.
	 */
	public boolean generate(PrintWriter out, String choice, int seed, MapLoader loader)
	{
		int bioAt = choice.indexOf("- Bio -");
		String base = choice.substring(0, bioAt).trim();
		int level = Math.max(1, StringTool.captureTrailingNumbers(choice));

		StringWriter baseBoard = new StringWriter();
		PrintWriter baseOut = new PrintWriter(baseBoard);
		if (!PluginManager.getInstance().getMapGeneratorForChoice(base).generate(baseOut, base, seed, loader))
			return false;
		baseOut.flush();
		return generate(out, choice, seed, loader, baseBoard.toString(), level);
	}

	/**
	 * Writes the board held in contents with level * (countries / 10 + 1) adjoinings cut
	 * (fewer when no more can be cut without isolating a country).
	 */
	public boolean generate(PrintWriter out, String choice, int seed, MapLoader loader, String contents, int level)
	{
		if (loader != null)
			loader.setLoadText("contaminating the board");

		// The <country> blocks in the order they appear, with their ids and adjoinings.
		Vector blockStarts = new Vector();
		Vector blockEnds = new Vector();
		for (int at = contents.indexOf("<country>"); at != -1; at = contents.indexOf("<country>", at + 1))
		{
			blockStarts.add(new Integer(at));
			blockEnds.add(new Integer(contents.indexOf("</country>", at)));
		}
		int count = blockStarts.size();
		int[] ids = new int[count];
		boolean[][] adjoins = new boolean[count][count];
		for (int b = 0; b < count; b++)
		{
			String block = contents.substring(((Integer) blockStarts.get(b)).intValue(), ((Integer) blockEnds.get(b)).intValue());
			ids[b] = Integer.parseInt(XMLTool.extract("id", block).trim());
		}
		for (int b = 0; b < count; b++)
		{
			String block = contents.substring(((Integer) blockStarts.get(b)).intValue(), ((Integer) blockEnds.get(b)).intValue());
			StringTokenizer tok = new StringTokenizer(XMLTool.extract("adjoining", block), ",");
			while (tok.hasMoreTokens())
			{
				int other = Integer.parseInt(tok.nextToken().trim());
				if (other >= 0 && other < count)
					adjoins[ids[b]][other] = true;
			}
		}

		Random rand = new Random(seed);
		int toCut = level * (count / 10 + 1);
		for (int tries = 0; toCut > 0 && tries < count * count; tries++)
		{
			int a = rand.nextInt(count), b = rand.nextInt(count);
			if (!adjoins[a][b] || !adjoins[b][a])
				continue;
			adjoins[a][b] = adjoins[b][a] = false;
			if (connected(adjoins))
				toCut--;
			else
				adjoins[a][b] = adjoins[b][a] = true;
		}

		// Copy the board, with each <adjoining> rewritten.
		StringBuffer result = new StringBuffer();
		int copied = 0;
		for (int b = 0; b < count; b++)
		{
			int start = contents.indexOf("<adjoining>", ((Integer) blockStarts.get(b)).intValue()) + "<adjoining>".length();
			int end = contents.indexOf("</adjoining>", start);
			result.append(contents.substring(copied, start));
			StringBuffer list = new StringBuffer();
			for (int other = 0; other < count; other++)
				if (adjoins[ids[b]][other])
				{
					if (list.length() > 0)
						list.append(',');
					list.append(other);
				}
			result.append(list);
			copied = end;
		}
		result.append(contents.substring(copied));
		out.print(result);
		out.flush();
		return true;
	}

	private static boolean connected(boolean[][] adjoins)
	{
		int count = adjoins.length;
		if (count == 0)
			return true;
		boolean[] reached = new boolean[count];
		int[] stack = new int[count];
		int top = 0;
		stack[top++] = 0;
		reached[0] = true;
		int seen = 1;
		while (top > 0)
		{
			int c = stack[--top];
			for (int other = 0; other < count; other++)
				if (adjoins[c][other] && !reached[other])
				{
					reached[other] = true;
					seen++;
					stack[top++] = other;
				}
		}
		return seen == count;
	}

	/**
	 * Makes the theme "Biohazard_<baseTheme><seed>" in the support folder's Themes, from the
	 * base theme's files, for the contaminated board mapName at this level.
	 */
	public static void createTheme(String baseTheme, int seed, int level, String mapName) throws Exception
	{
		String themes = DesktopTool.supportFolderPath() + "Themes" + File.separator;
		File base = new File(themes + baseTheme);
		if (!base.isDirectory())
			throw new Exception("No theme '" + baseTheme + "' to build a biohazard theme of " + mapName + " (level " + level + ") from");
		FileTool.copyFolder(themes + baseTheme, themes + "Biohazard_" + baseTheme + seed);
	}
}
