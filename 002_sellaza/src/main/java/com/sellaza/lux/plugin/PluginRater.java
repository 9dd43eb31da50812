/*
 * Keeps a 0–5 rating per plugin in a Java Preferences node, stored under the key "pluginRating_" +
 * id. Ratings given by map title are queued and applied later: a title has no ID yet, so it is
 * resolved when PluginManager calls back dataReady on the shared listener. sendRatings first
 * flushes the node. It then uses a background thread to put every stored rating into one request
 * to the ratings server, and afterwards drops the cached node so the next access opens it again.
 */
package com.sellaza.lux.plugin;

import com.sellaza.lux.LuxWorld;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.URLTool;
import com.sellaza.vox.Vox;
import com.sellaza.widgets.SSApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

public class PluginRater implements PluginListener {

	/**
	 * Cached node. It is null until first use and is set back to null by clearResources.
	 */
	private static Preferences pluginPreferences;
	/**
	 * Queue of two-element lists holding a title and an Integer rating, oldest first. It is
	 * created on the first rateMapTitled call.
	 */
	private static List waitingRatings;
	private static PluginRater singleton;
	
	
	public static Preferences getPluginPreferences() {
		if (pluginPreferences == null) {
			// When the app's short name is "lux", the node comes from the LuxWorld package; any
			// other name uses the Vox package.
			if (SSApp.shortNameLower().equals("lux"))
				pluginPreferences = Preferences.userNodeForPackage(LuxWorld.class).node("PluginRatings");
			else
				pluginPreferences = Preferences.userNodeForPackage(Vox.class).node("PluginRatings");
		}
		return pluginPreferences;
	}

	public static int getRate(String id) {
		System.out.println("getRate() " + id + " is rated " + getPluginPreferences().getInt("pluginRating_" + id, 0));
		return getPluginPreferences().getInt("pluginRating_" + id, 0);
	}

	public static void rateChange(String id, int newRate) {
		// Values outside 0..5 become 0, so 7 or -1 clears the rating.
		if (newRate < 0 || newRate > 5)
			newRate = 0;

		// A 0 is written only to overwrite an existing rating, so plugins that were never rated
		// get no key.
		if (newRate != 0 || getPluginPreferences().getInt("pluginRating_" + id, 0) != 0) {// Don't store empty keys
			System.out.println(id + " is NOW rated " + newRate);
			getPluginPreferences().putInt("pluginRating_" + id, newRate);
		}
	}

	/**
	 * Sends the stored ratings to the server.
	 */

	public static void sendRatings() {

		// First flush the writes
		Prefs.flush(getPluginPreferences());

		// Next do the resending in a new thread
		new Thread("Plugin-send-ratings") {
			public void run() {

				StringBuffer sb = new StringBuffer();

				sb.append("version=" + SSApp.version());
				sb.append("&userKey=" + StringTool.encodeSpaces(Prefs.getUserKey()));

				try {

					String[] keys = getPluginPreferences().keys();
					for (int i = 0; i < keys.length; i++) {
						// substring(13) strips the 13-character "pluginRating_" prefix, so
						// "pluginRating_abc" rated 4 becomes "&abc=4".
						sb.append("&" + StringTool.encodeSpaces(keys[i].substring(13)) + "=" + getPluginPreferences().getInt(keys[i], 0));
					}

					System.out.println("PluginRater: Sending plugin ratings to the server...");

					System.out.println("PluginRater: Recieved "
							+ URLTool.getURL("http://ratings.example/" + SSApp.shortNameLower() + "/add_plugin_ranking.php?" + sb.toString()).trim());
				}
				catch (Exception e) {
					System.out.println("Error sending the plugin rankings: " + e);
				}

				// This runs after both success and failure, so the preferences are always reopened
				// on the next use.
				PluginRater.clearResources();
			}
		}.start();
	}

	static public void clearResources() {
		pluginPreferences = null;
	}

	/**
	 * Queues a rating for a map chosen from the menu; it is applied once the plugin list is ready.
	 */
	public static void rateMapTitled(String title, int rating) {

		if (waitingRatings == null)
			waitingRatings = new Vector();

		List temp = new ArrayList();
		temp.add(title);
		temp.add(new Integer(rating));
		waitingRatings.add(temp);

		// Each queued rating asks for the plugin list once, and each dataReady callback consumes
		// one queued entry.
		PluginManager.getInstance().getPluginList(getPluginRater());
	}

	private static PluginRater getPluginRater() {
		if (singleton == null)
			singleton = new PluginRater();

		return singleton;
	}

	// =*=*=*=*=*=* Plugin Listener *=*=*=*=*=*=*=*=*=*=*=*=*=*

	public void informUser(String text) {/* silent */
	}

	public void dataReady() {

		if (waitingRatings.size() > 0) {
			List temp = (List) waitingRatings.remove(0);
			String title = (String) temp.get(0);
			int rating = (Integer) temp.get(1);

			String ID = PluginManager.getInstance().getIDFromTitle(title);
			SS.debug("Rating map from the menu, ID=" + ID);

			// An unknown title resolves to an empty ID, and that rating is dropped.
			if ("".equals(ID))
				return;

			rateChange(ID, rating);
		}
	}

}
