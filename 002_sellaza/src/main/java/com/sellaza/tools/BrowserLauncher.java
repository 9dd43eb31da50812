package com.sellaza.tools;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens web pages and local html files in the user's browser.
 */
public class BrowserLauncher {

	/**
	 * Hands the address to the desktop's browser when the platform offers one. Off Windows and Mac,
	 * when Java can't browse or that fails, the desktop's opener xdg-open takes it, as
	 * Support/linuxradio.sh does for the radio. When that can't start either, the address is
	 * printed so the user can open it by hand. Never throws.
	 */
	public static void openURL(String url) {
		// Spaces are the only characters local file paths commonly hold that a URI refuses.
		String address = url.replaceAll(" ", "%20");
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(address));
				return;
			}
		}
		catch (Throwable e) {
			System.out.println("BrowserLauncher: could not browse to " + url + " (" + e + ").");
		}
		try {
			if (!SS.isWindows && !SS.isMacintosh) {
				new ProcessBuilder("xdg-open", address).inheritIO().start();
				return;
			}
		}
		catch (Throwable e) {
			System.out.println("BrowserLauncher: could not start xdg-open (" + e + ").");
		}
		System.out.println("BrowserLauncher: no browser is available. Please open this address yourself: " + url);
	}
}
