package com.sellaza.lux.util;

import com.sellaza.lux.Country;

import java.util.NoSuchElementException;

/**
 * Walks the countries of a list that a subclass accepts. Each country is tested when the walk
 * reaches it, so the live board is read as it stands at that moment.
 */
public abstract class CountryIterator
{
	private Country[] list;
	private int position;

	protected CountryIterator(Country[] list)
	{
		this.list = list;
		position = 0;
	}

	/** True for the countries this iterator hands out. */
	protected abstract boolean accepts(Country country);

	public boolean hasNext()
	{
		while (position < list.length && !accepts(list[position]))
			position++;
		return position < list.length;
	}

	public Country next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		return list[position++];
	}
}
