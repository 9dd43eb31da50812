/*
 * Contract for a computer player: setPrefs supplies ID and world, declareMoves plays a turn, and
 * the rest report names and messages.
 */
package com.sellaza.vox.agent;

import com.sellaza.vox.Country;
import com.sellaza.vox.VoxWorld;

public interface VoxAgent
{
	public void setPrefs(int id, VoxWorld worldObject);
	
	public void declareMoves(Country[] countries);
	
	public String name();
	
	public float version();
	
	public String description();
	
	public String youWon();
	
	public String message(String message, Object data);
}
