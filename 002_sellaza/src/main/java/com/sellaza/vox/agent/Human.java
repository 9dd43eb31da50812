package com.sellaza.vox.agent;

import com.sellaza.vox.Country;
import com.sellaza.vox.VoxWorld;

/**
 * The seat of a person. Its moves come from that person's client, so it declares none itself.
 */
public class Human implements VoxAgent
{
	/**
	 * What the game-over screen says when a person wins, or when no agent speaks for the winners.
	 */
	public static String youWonStatic()
	{
		return "Victory is yours!\nThe realm bows to its new ruler.";
	}

	public void setPrefs(int id, VoxWorld worldObject)
	{
	}

	public void declareMoves(Country[] countries)
	{
	}

	public String name()
	{
		return "Human";
	}

	public float version()
	{
		return 1.0f;
	}

	public String description()
	{
		return "A person playing at the table.";
	}

	public String youWon()
	{
		return youWonStatic();
	}

	public String message(String message, Object data)
	{
		return null;
	}
}
