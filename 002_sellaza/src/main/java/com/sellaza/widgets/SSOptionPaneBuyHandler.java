package com.sellaza.widgets;

/**
 * Receives the choice of "RegisterOnline" in SSOptionPane.showRegistrationDialog. The handler takes
 * the user to the purchase page; it registers nothing itself.
 */
public interface SSOptionPaneBuyHandler {

	/**
	 * statsKey names the place the dialog was shown from, for the purchase link.
	 */
	public void gotoBuyHandler(String statsKey);
}
