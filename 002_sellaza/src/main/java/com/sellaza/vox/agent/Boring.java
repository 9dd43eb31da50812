package com.sellaza.vox.agent;

import com.sellaza.vox.Country;
import com.sellaza.vox.VoxWorld;

/**
 * Placeholder AI: it places nothing and ignores territories and events.
 */
public class Boring implements VoxAgent 
{

/**
 * Not part of the VoxAgent interface. It always returns the same constant.
 */
public int getValue()
{
	return 42;
}
	
/**
 * Receives this agent's player ID and the world it plays in.
 */
@Override
public void setPrefs(int id, VoxWorld world)
{
	// Does nothing.
}

/**
 * Passes the AI the list of all territories to declare its moves on.
 */
@Override
public void declareMoves(Country[] countries)
{
}

/**
 * Return the name of this AI.
 */
@Override
public String name()
{
	return "Boring";
}

/**
 * Return a number representing the thinking-speed of this AI.
 */
@Override
public float version()
{
	return 1.0f;
}
	
/**
 * Return a sentence describing this AI.
 */
@Override
public String description()
{
	return "Boring is an AI that does nothing.";
}

/**
 * Return a short fallback message.
 */
@Override
public String youWon()
{
	return "This should never happen!";
}

@Override
public String message( String message, Object info)
{
	// Replies null to every event, so callers must accept a null reply.
	return null;
}	

}
