/*
 * Gives access to a board's territories, continents, players by index, rules and options.
 */
package com.sellaza.vox;

import java.util.List;

public interface Board 
{

	public List getTerritories();
	public List getContinents();

	public Player getPlayer(int idx);
	public World getRules();
	public VoxOptions getBoard();

}
