package com.sellaza.lux;

import java.io.PrintWriter;
import java.util.List;

/**
 * Writes new boards, in the board file format that BoardFile reads, for the map choices it
 * offers. Plug-in generators are loaded from the support folder's MapGenerators folder.
 */
public interface LuxMapGenerator
{
	public String name();

	public float version();

	public String description();

	/** The map choices (Strings) this generator makes, as shown in the map selector. */
	public List getChoices();

	/**
	 * Writes the board for this choice; the same choice and seed always give the same board.
	 * Returns false when no board was made.
	 */
	public boolean generate(PrintWriter out, String choice, int seed, MapLoader loader);

	/** Whether boards of this generator may be made ahead of time and kept in the board cache. */
	public boolean canCache();

	/** Questions from the program, such as "scenarioPlayerCount" for a choice. */
	public String message(String message, Object data);
}
