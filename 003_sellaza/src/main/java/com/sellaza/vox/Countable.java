package com.sellaza.vox;

/**
 * An interface to represent things that have a counting aspect.
 * 
 */
public interface Countable {
	
	/**
	 * Returns how many of this thing there are.
	 */
	public int getQuantity();
	
}
