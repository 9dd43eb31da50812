package com.sellaza.widgets;

/**
 * A control bound to one preference. SSBindingControlManager saves, loads and resets all of them
 * together.
 */
public interface SSBindingControl {

	/** Writes the shown value to the preference. */
	public void saveAnyChanges();

	/** Shows the default value; the preference is written only when saved. */
	public void restoreDefault();

	/** Shows the stored value of the preference. */
	public void loadValue();
}
