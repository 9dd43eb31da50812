package com.sellaza.lux.util;

import com.sellaza.lux.Country;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * The open list of a cheapest-path search: countries pushed with a cost and the path that led to
 * them. The top is always the entry of lowest cost; among equal costs the one pushed first.
 */
public class CountryPathStack
{
	private static class Entry
	{
		int code;
		int value;
		int[] history;
		long order;
	}

	private PriorityQueue queue;
	private long pushed = 0;

	public CountryPathStack()
	{
		queue = new PriorityQueue(11, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				Entry a = (Entry) o1;
				Entry b = (Entry) o2;
				if (a.value != b.value)
					return a.value < b.value ? -1 : 1;
				return a.order < b.order ? -1 : (a.order == b.order ? 0 : 1);
			}
		});
	}

	public void pushWithValueAndHistory(Country country, int value, int[] history)
	{
		Entry entry = new Entry();
		entry.code = country.getCode();
		entry.value = value;
		entry.history = history;
		entry.order = pushed++;
		queue.add(entry);
	}

	public boolean isEmpty()
	{
		return queue.isEmpty();
	}

	/** The cost of the top entry. */
	public int topValue()
	{
		return ((Entry) queue.peek()).value;
	}

	/** The path of the top entry. */
	public int[] topHistory()
	{
		return ((Entry) queue.peek()).history;
	}

	/** Removes the top entry and returns its country code. */
	public int pop()
	{
		return ((Entry) queue.poll()).code;
	}
}
