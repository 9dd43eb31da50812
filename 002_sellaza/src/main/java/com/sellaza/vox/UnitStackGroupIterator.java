package com.sellaza.vox;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the unit stacks of a group, or of a country, as they were when the iterator was made.
 * Stacks may be moved out of the country while iterating without upsetting the walk.
 */
public class UnitStackGroupIterator {
	private List stacks = new ArrayList();
	private int next = 0;

	public UnitStackGroupIterator(UnitStackGroup group) {
		for (int i = 0; i < group.size(); i++) {
			stacks.add(group.get(i));
		}
	}

	public UnitStackGroupIterator(Country country) {
		this(country.getUnitStackGroup());
	}

	public boolean hasNext() {
		return next < stacks.size();
	}

	public UnitStack next() {
		return (UnitStack) stacks.get(next++);
	}
}
