package com.sellaza.ahl;

import com.sellaza.tools.Prefs;

/**
 * The player account that the campaign texts greet by name.
 */
public class AccountsPanel
	{
	/**
	 * The active account is the name of the first player seat, the human player, as the game's
	 * setup stores it in Prefs under "playerNames0". With no name stored yet it is "".
	 */
	public static String getActiveAccount()
		{
		return Prefs.get("playerNames0", "");
		}
	}
