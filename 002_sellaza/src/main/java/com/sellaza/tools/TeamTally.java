package com.sellaza.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts how often each name was added. Null names are not counted.
 */
public class TeamTally {

	private final Map counts = new HashMap();
	// The names in the order they were first added
	private final List names = new ArrayList();

	public void add(String name) {
		if (name == null)
			return;
		Integer count = (Integer) counts.get(name);
		if (count == null) {
			names.add(name);
			counts.put(name, Integer.valueOf(1));
		}
		else {
			counts.put(name, Integer.valueOf(count.intValue() + 1));
		}
	}

	public int count(String name) {
		Integer count = (Integer) counts.get(name);
		return count == null ? 0 : count.intValue();
	}

	/** Every name added at least once, in the order first added. */
	public List getNames() {
		return new ArrayList(names);
	}
}
