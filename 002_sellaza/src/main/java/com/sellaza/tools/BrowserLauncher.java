package com.sellaza.tools;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens web pages and local html files in the user's browser.
 */
public class BrowserLauncher {

	/**
	 * Hands the address to the desktop's browser when the platform offers one. Otherwise, or when
	 * that fails, the address is printed so the user can open it by hand. Never throws.
	 */
	public static void openURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				// Spaces are the only characters local file paths commonly hold that a URI refuses.
				Desktop.getDesktop().browse(new URI(url.replaceAll(" ", "%20")));
				return;
			}
			System.out.println("BrowserLauncher: no browser is available. Please open this address yourself: " + url);
		}
		catch (Throwable e) {
			System.out.println("BrowserLauncher: could not open " + url + " (" + e + "). Please open this address yourself.");
		}
	}
}
