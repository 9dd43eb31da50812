package com.sellaza.lux.util;

import com.sellaza.lux.Country;

/**
 * The countries one player owns, in board order.
 */
public class PlayerIterator extends CountryIterator
{
	private int player;

	public PlayerIterator(int player, Country[] countries)
	{
		super(countries);
		this.player = player;
	}

	protected boolean accepts(Country country)
	{
		return country.getOwner() == player;
	}
}
