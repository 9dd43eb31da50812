package com.sellaza.lux;

/**
 * Anything that follows the changes of a game (views, the network, the stats) registers with
 * the ViewManager as a LuxObserver.
 */
public interface LuxObserver
{
	public void setCountryOwner(int countryCode, int ownerCode);

	public void setCountryArmies(int countryCode, int armies);

	/** The whole board should be read again. */
	public void reset();

	/** It is now this player's turn. */
	public void gotoPlayer(int playerID);

	public void gameOver(String endText);

	/** -1 selects no country. */
	public void selectCountry(int countryCode);

	/** An army was lost in this country. */
	public void explode(int countryCode);
}
