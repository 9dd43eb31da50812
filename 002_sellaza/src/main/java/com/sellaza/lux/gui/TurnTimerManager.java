package com.sellaza.lux.gui;

/**
 * Receives the ticks of the turn timer
 */

public interface TurnTimerManager
{
	/** All you have to do in this is update the GUI, and stop the timer when 0 is reached **/
	public void turnTimerTick();
}
