package com.sellaza.lux;

import java.util.Vector;

/**
 * Passes every change of the game on to the registered LuxObservers, in the order they were added.
 */
public class ViewManager implements LuxObserver
{
	private Vector observers = new Vector();

	// While throttled, army counts and explosions are not passed on; the world sets the
	// armies again when the throttle is lifted.
	private boolean throttle = false;

	public synchronized void addObserver(LuxObserver observer)
	{
		if (observer != null && !observers.contains(observer))
			observers.add(observer);
	}

	public synchronized void removeObserver(LuxObserver observer)
	{
		observers.remove(observer);
	}

	private synchronized LuxObserver[] list()
	{
		LuxObserver[] copy = new LuxObserver[observers.size()];
		observers.copyInto(copy);
		return copy;
	}

	public void setThrottle(boolean on)
	{
		throttle = on;
	}

	public void setCountryOwner(int countryCode, int ownerCode)
	{
		LuxObserver[] all = list();
		for (int i = 0; i < all.length; i++)
			all[i].setCountryOwner(countryCode, ownerCode);
	}

	public void setCountryArmies(int countryCode, int armies)
	{
		if (throttle) return;
		LuxObserver[] all = list();
		for (int i = 0; i < all.length; i++)
			all[i].setCountryArmies(countryCode, armies);
	}

	public void reset()
	{
		LuxObserver[] all = list();
		for (int i = 0; i < all.length; i++)
			all[i].reset();
	}

	public void gotoPlayer(int playerID)
	{
		LuxObserver[] all = list();
		for (int i = 0; i < all.length; i++)
			all[i].gotoPlayer(playerID);
	}

	public void gameOver(String endText)
	{
		LuxObserver[] all = list();
		for (int i = 0; i < all.length; i++)
			all[i].gameOver(endText);
	}

	public void selectCountry(int countryCode)
	{
		LuxObserver[] all = list();
		for (int i = 0; i < all.length; i++)
			all[i].selectCountry(countryCode);
	}

	public void explode(int countryCode)
	{
		if (throttle) return;
		LuxObserver[] all = list();
		for (int i = 0; i < all.length; i++)
			all[i].explode(countryCode);
	}

	/** Drops every observer; the game is over with. */
	public synchronized void kill()
	{
		observers.clear();
	}
}
