package com.sellaza.lux.util;

import com.sellaza.lux.Country;

/**
 * The countries one player owns that hold at least a given number of armies, in board order.
 * A minimum of 1 gives every country of the player.
 */
public class ArmiesIterator extends CountryIterator
{
	private int player;
	private int minimumArmies;

	public ArmiesIterator(int player, int minimumArmies, Country[] countries)
	{
		super(countries);
		this.player = player;
		this.minimumArmies = minimumArmies;
	}

	protected boolean accepts(Country country)
	{
		return country.getOwner() == player && country.getArmies() >= minimumArmies;
	}
}
