package com.sellaza.game.ai;

import com.sellaza.vox.Country3;
import com.sellaza.vox.World;

/**
 * Contract for computer players. The game passes the territories and then asks them to place
 * units.
 */
public interface AI 
{

/**
 * Asks the AI to place a unit in the given world.
 */
public void placeUnit(int units, World world);

/**
 * Passes the AI the list of all territories.
 */
public void setTerritories(Country3[] countries);

/**
 * Return the name of this AI.
 */
public String getName();

/**
 * Return a number representing the thinking-speed of this AI.
 */
public float getSpeed();
	
/**
 * Return a sentence describing this AI.
 */
public String getDescription();	

/**
 * Return a short fallback message.
 */
public String getFallbackMessage();
 
/**
 * Generic hook for a named event with an arbitrary payload. A null reply is possible.
 */
public String handleEvent( String name, Object message);	
}
