/*
 * Holds application-wide static state: the full and short names, whether the app is Vox, the map
 * file extension and the registered GUI instance. setup must run before the name helpers, because
 * shortNameLower calls toLowerCase on the stored short name.
 */
package com.sellaza.widgets;

import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.URLTool;
import com.sellaza.vox.Vox;

public class SSApp {

	
	private static SSApplicationGUI appgui;
	
	private static String shortName;
	
	private static String fullName;
	
	public static boolean isVox = false;
	
	public static String mapExtension;
	
	/**
	 * For example, a short name of "Vox" sets isVox to true and mapExtension to ".voxb".
	 */
	public static void setup(String newFullName, String newShortName) {
		shortName = newShortName;
		fullName = newFullName;

		isVox = shortNameLower().equals("vox");
		mapExtension = "."+shortNameLower()+"b";
	}


	public static SSApplicationGUI getInstance() {
		return appgui;
	}

	public static void setInstance(SSApplicationGUI value) {
		appgui = value;
	}
	
	public static String shortName() {
		return shortName;
	}
	
	public static String fullName() {
		return fullName;
	}

	public static String shortNameLower() {
		return shortName.toLowerCase();
	}

	/**
	 * Vox reports its own version number; all other apps report the one from PrefsCache.
	 */
	public static float version() {
		return isVox? Vox.voxVersion : PrefsCache.luxVersion;
	}

	
	
	/**
	 * Posts the message on a minimum-priority thread so the caller does not wait, and any failure
	 * is only printed.
	 */
	public  static void alertSellaza(final String message) {
		Thread alertThread = new Thread("larp") {
				public void run() {
					setPriority(Thread.MIN_PRIORITY);
					try {
						URLTool.postToURL(sellazaServer+"lux/alert.php", "message="+message, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		alertThread.start();
	}

	
	static final String sellazaServer = "http://games.example/";

	
	
	
	
	
}
