/*
 * Builds a grid board from a choice and a seed: the choice sets the grid size, and one Random
 * seeded once draws first the continent widths, then the corner crossings, so the same choice and
 * seed repeat the same board. Country ids run row by row (r * columns + c), while the XML is
 * written continent by continent, so countries appear grouped by continent rather than in id
 * order.
 */
package com.sellaza.lux;

import java.io.PrintWriter;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * The built-in generator, and the one used for any choice no installed generator offers. It lays
 * the countries out as square cells of a grid: cells touching side by side adjoin, the seed adds
 * some corner crossings, and the grid is cut into continents of neighbouring columns.
 */
public class RandomMapGenerator implements LuxMapGenerator
{
	private static final int CELL = 100;

	public String name()
	{
		return "RandomMapGenerator";
	}

	public float version()
	{
		return 1.0f;
	}

	public String description()
	{
		return "Grid boards of square countries.";
	}

	public List getChoices()
	{
		List choices = new Vector();
		choices.add("Small");
		choices.add("Medium");
		choices.add("Large");
		return choices;
	}

	public boolean canCache()
	{
		return true;
	}

	public String message(String message, Object data)
	{
		// These boards have no starting scenario.
		if ("scenarioPlayerCount".equals(message))
			return "0";
		return null;
	}

	public boolean generate(PrintWriter out, String choice, int seed, MapLoader loader)
	{
		// Any choice that is null or starts with neither "Medium" nor "Large" gets the 4 by 3
		// grid.
		int columns = 4, rows = 3;
		if (choice != null && choice.startsWith("Medium"))
		{
			columns = 6;
			rows = 4;
		}
		else if (choice != null && choice.startsWith("Large"))
		{
			columns = 7;
			rows = 6;
		}
		if (loader != null)
			loader.setLoadText("generating a " + columns * rows + " country board");

		// Reordering or adding any draw from rand changes every board made from an existing seed.
		Random rand = new Random(seed);

		// Continents are runs of two or three columns.
		int[] continentOfColumn = new int[columns];
		int continents = 0;
		for (int c = 0; c < columns; )
		{
			int width = Math.min(columns - c, 2 + rand.nextInt(2));
			// For example, with 4 columns a first draw of 3 would leave 1 column, so the width
			// becomes 2 and the rest forms a second 2-column continent; switching to 3 always
			// fits, since 1 left after 2 means 3 remained.
			if (columns - c - width == 1)
				width = (width == 3) ? 2 : 3; // no one-column continent at the end
			for (int w = 0; w < width; w++)
				continentOfColumn[c + w] = continents;
			c += width;
			continents++;
		}

		// Adjoinings: side neighbours, plus some corner crossings picked by the seed.
		int count = columns * rows;
		boolean[][] adjoins = new boolean[count][count];
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++)
			{
				int id = r * columns + c;
				if (c + 1 < columns)
					link(adjoins, id, id + 1);
				if (r + 1 < rows)
					link(adjoins, id, id + columns);
				// The random check runs only for cells with a neighbour to the right and below, so
				// edge cells take no draw from rand.
				if (c + 1 < columns && r + 1 < rows && rand.nextInt(4) == 0)
					link(adjoins, id, id + columns + 1);
			}

		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<luxboard>");
		out.println("<version>1.0</version>");
		out.println("<title>" + choice + " " + seed + "</title>");
		out.println("<width>" + columns * CELL + "</width>");
		out.println("<height>" + rows * CELL + "</height>");
		for (int cont = 0; cont < continents; cont++)
		{
			int size = 0;
			int firstColumn = -1;
			for (int c = 0; c < columns; c++)
				if (continentOfColumn[c] == cont)
				{
					// Each column of the continent adds a whole column of rows countries.
					size += rows;
					if (firstColumn == -1)
						firstColumn = c;
				}
			out.println("<continent>");
			out.println("<continentname>Region " + (cont + 1) + "</continentname>");
			// For example, 2 columns of 3 rows make 6 countries, giving a bonus of 2.
			out.println("<bonus>" + Math.max(1, size / 3) + "</bonus>");
			out.println("<labellocation>" + (firstColumn * CELL + 10) + "," + (rows * CELL - 10) + "</labellocation>");
			for (int r = 0; r < rows; r++)
				for (int c = 0; c < columns; c++)
				{
					if (continentOfColumn[c] != cont)
						continue;
					int id = r * columns + c;
					StringBuffer adjoining = new StringBuffer();
					for (int other = 0; other < count; other++)
						if (adjoins[id][other])
						{
							if (adjoining.length() > 0)
								adjoining.append(',');
							adjoining.append(other);
						}
					// Row 0 is drawn at the bottom: with 3 rows, r = 0 gives y = 200.
					int x = c * CELL, y = (rows - 1 - r) * CELL;
					out.println("<country>");
					out.println("<id>" + id + "</id>");
					// Column letter then row number, such as B1 for c = 1, r = 0.
					out.println("<name>" + (char) ('A' + c) + (r + 1) + "</name>");
					out.println("<adjoining>" + adjoining + "</adjoining>");
					out.println("<armylocation>" + (x + CELL / 2) + "," + (y + CELL / 2) + "</armylocation>");
					out.println("<polygon>" + x + "," + y + " " + (x + CELL) + "," + y + " " + (x + CELL) + "," + (y + CELL) + " " + x + "," + (y + CELL) + "</polygon>");
					out.println("</country>");
				}
			out.println("</continent>");
		}
		out.println("</luxboard>");
		out.flush();
		return true;
	}

	/**
	 * Setting both directions keeps every adjoining two-way.
	 */
	private static void link(boolean[][] adjoins, int a, int b)
	{
		adjoins[a][b] = true;
		adjoins[b][a] = true;
	}
}
