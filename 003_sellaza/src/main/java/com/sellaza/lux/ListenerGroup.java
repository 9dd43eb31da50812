/*
 * Acts as one GameListener that forwards each game event to every registered listener in the order
 * they were added. A suppression flag, set by setSuppressed, drops battle events and caps
 * army-added events while it is on; the other events always pass through.
 */
package com.sellaza.lux;

import java.util.Vector;

/**
 * Manages a list of listeners and fires them in order.
 */
public class ListenerGroup implements GameListener
{
	private Vector	listeners;
	private boolean suppressed = false;
	private int suppressedCount = 0;
	
	public ListenerGroup()
	{
		listeners = new Vector();
	}
	
	public void addListener(GameListener tempListener)
	{
		// Duplicates, as judged by equals, are ignored, so each listener gets each event once.
		if (!listeners.contains(tempListener))
			listeners.add(tempListener);
	}
	
	public boolean removeListener(GameListener tempListener)
	{
		return listeners.remove(tempListener);
	}
	
	@Override
	public void onArmiesMoved(int from, int target)
	{
		for (int i=0; i<listeners.size(); i++)
			((GameListener)listeners.get(i)).onArmiesMoved(from, target);
	}
	
	@Override
	public void onBattleFought(int from, int target)
	{
		// While suppressed, battle events reach no listener at all.
		if (suppressed) return;
		for (int i=0; i<listeners.size(); i++)
			((GameListener)listeners.get(i)).onBattleFought(from, target);
	}
	
	@Override
	public void onTurnEnded(int player)
	{
		for (int i=0; i<listeners.size(); i++)
			((GameListener)listeners.get(i)).onTurnEnded(player);
	}
	
	@Override
	public void onMessage(String message)
	{
		for (int i=0; i<listeners.size(); i++)
			((GameListener)listeners.get(i)).onMessage(message);
	}
	
	@Override
	public void onPlayerChanged(int player)
	{
		for (int i=0; i<listeners.size(); i++)
			((GameListener)listeners.get(i)).onPlayerChanged(player);
	}
	
	@Override
	public void onArmiesAdded(int player)
	{
		if (suppressed) {
			// While suppressed, only the first 20 army-added events since the last setSuppressed
			// call get through; later ones are dropped.
			if (suppressedCount < 20) {
				suppressedCount++;
				for (int i=0; i<listeners.size(); i++)
					((GameListener)listeners.get(i)).onArmiesAdded(player);
			}
		} else
			for (int i=0; i<listeners.size(); i++)
				((GameListener)listeners.get(i)).onArmiesAdded(player);
	}
	
	@Override
	public void onRefresh()
	{
		for (int i=0; i<listeners.size(); i++)
			((GameListener)listeners.get(i)).onRefresh();
	}
	
	public void clearListeners()
	{
		while (listeners.size()>0)
			listeners.remove(0);
	}

	
	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
		// The cap restarts on every call, whether suppression is being turned on or off.
		this.suppressedCount = 0;
	}
}
