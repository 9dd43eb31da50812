/*
 * Contract for supplying a game's countries, continents, players by ID and world.
 */
package com.sellaza.vox;

import java.util.List;

public interface CountriesManager {
	List getCountries();
	List getContinents();
	Player getPlayer(int ID);
	VoxWorld getWorld();
}
