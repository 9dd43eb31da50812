package com.sellaza.game.ai;

import com.sellaza.vox.Country3;
import com.sellaza.vox.World;

/**
 * Placeholder AI: it places nothing and ignores territories and events.
 */
public class BoringAI implements AI 
{

/**
 * Not part of the AI interface. It always returns the same constant.
 */
public int getValue()
{
	return 42;
}
	
/**
 * Asks the AI to place a unit in the given world.
 */
@Override
public void placeUnit(int units, World world)
{
	// Does nothing.
}

/**
 * Passes the AI the list of all territories.
 */
@Override
public void setTerritories(Country3[] countries)
{
}

/**
 * Return the name of this AI.
 */
@Override
public String getName()
{
	return "Boring";
}

/**
 * Return a number representing the thinking-speed of this AI.
 */
@Override
public float getSpeed()
{
	return 1.0f;
}
	
/**
 * Return a sentence describing this AI.
 */
@Override
public String getDescription()
{
	return "Boring is an AI that does nothing.";
}

/**
 * Return a short fallback message.
 */
@Override
public String getFallbackMessage()
{
	return "This should never happen!";
}

@Override
public String handleEvent( String message, Object info)
{
	// Replies null to every event, so callers must accept a null reply.
	return null;
}	

}
