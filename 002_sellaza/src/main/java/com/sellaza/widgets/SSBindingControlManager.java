package com.sellaza.widgets;

import java.util.Vector;

/**
 * Keeps every SSBindingControl made, in the order they were made, so the preference windows can
 * save, reload or reset them all with one call.
 */
public class SSBindingControlManager {

	private static Vector controls = new Vector();

	public static synchronized void register(SSBindingControl control) {
		if (!controls.contains(control)) {
			controls.add(control);
		}
	}

	/** Writes the shown value of every control to its preference. */
	public static synchronized void publishChanges() {
		for (int i = 0; i < controls.size(); i++) {
			((SSBindingControl)controls.get(i)).saveAnyChanges();
		}
	}

	/** Shows the stored preference in every control. */
	public static synchronized void loadValues() {
		for (int i = 0; i < controls.size(); i++) {
			((SSBindingControl)controls.get(i)).loadValue();
		}
	}

	/** Shows the default value in every control, without saving it. */
	public static synchronized void loadDefaults() {
		for (int i = 0; i < controls.size(); i++) {
			((SSBindingControl)controls.get(i)).restoreDefault();
		}
	}
}
