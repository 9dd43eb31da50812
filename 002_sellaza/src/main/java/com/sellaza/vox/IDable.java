/*
 * Contract for objects that expose an integer identifier.
 */
package com.sellaza.vox;

public interface IDable {
	int getID();
}
