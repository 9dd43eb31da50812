package com.sellaza.tools;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the whole numbers of a range from 0 outward, for searches that want the nearest
 * workable offset first: 0, then -down, +up, -2*down, +2*up and so on, leaving out values past
 * the low or high end. When 0 is outside the range the walk starts from the end nearest to it.
 * The values come as Integer objects.
 */
public class RangeIterator implements Iterator {

	private final int low;
	private final int high;
	private final int upStep;
	private final int downStep;
	private final int center;

	private int nextUp;
	private int nextDown;
	private boolean upTurn = true;

	public RangeIterator(int low, int high, int upStep, int downStep) {
		this.low = low;
		this.high = high;
		this.upStep = Math.max(1, upStep);
		this.downStep = Math.max(1, downStep);
		center = Math.max(low, Math.min(high, 0));
		nextUp = center;
		nextDown = center - this.downStep;
	}

	public boolean hasNext() {
		return (low <= high) && (nextUp <= high || nextDown >= low);
	}

	public Object next() {
		if (!hasNext())
			throw new NoSuchElementException();
		int value;
		if ((upTurn && nextUp <= high) || nextDown < low) {
			value = nextUp;
			nextUp += upStep;
		}
		else {
			value = nextDown;
			nextDown -= downStep;
		}
		upTurn = !upTurn;
		return Integer.valueOf(value);
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
