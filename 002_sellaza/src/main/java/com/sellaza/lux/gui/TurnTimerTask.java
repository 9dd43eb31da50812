package com.sellaza.lux.gui;

import java.util.TimerTask;

/**
 * We have to use tasks for the Timer class, and they need to talk to a bridge
 */

public class TurnTimerTask extends TimerTask
{
	private TurnTimerManager control;

	public TurnTimerTask(TurnTimerManager c)
	{
		control = c;
	}
	
	public void run()
	{
		// An exception escaping a java.util.Timer task ends the timer's thread and every later
		// tick, so it is caught here.
		try
		{
			control.turnTimerTick();
		}
		catch (Exception e)	{e.printStackTrace();}	
	}
}
