package com.sellaza.tools;

import java.util.Vector;

/**
 * Helpers for plain arrays and Vectors.
 */
public class ArrayTool {

	public static boolean arrayContains(int[] array, int value) {
		for (int i = 0; i < array.length; i++)
			if (array[i] == value)
				return true;
		return false;
	}

	/** The index of the first element equal to value, or -1. */
	public static int arrayIndex(Object[] array, Object value) {
		for (int i = 0; i < array.length; i++)
			if (array[i] == null ? value == null : array[i].equals(value))
				return i;
		return -1;
	}

	/**
	 * A new Vector holding the same elements in a random order. The given Vector is left as it is.
	 */
	public static Vector randomize(Vector items) {
		Vector source = new Vector(items);
		Vector result = new Vector(items.size());
		while (source.size() > 0)
			result.add(source.remove(SS.rand.nextInt(source.size())));
		return result;
	}

	/** Removes, in place, every element equal to one before it. The first of each stays. */
	public static void removeDuplicates(Vector items) {
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			for (int j = items.size() - 1; j > i; j--) {
				Object other = items.get(j);
				if (item == null ? other == null : item.equals(other))
					items.remove(j);
			}
		}
	}

	public static int sum(int[] values) {
		int result = 0;
		for (int i = 0; i < values.length; i++)
			result += values[i];
		return result;
	}
}
