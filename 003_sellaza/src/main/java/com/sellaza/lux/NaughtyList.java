/*
 * Holds a fixed list of user names and registration keys, filled once when the class loads, and
 * answers whether a given name or key is on it. Entries must be stored in lower case, because
 * contains lowers only its two arguments before looking them up.
 */
package com.sellaza.lux;

import java.util.List;
import java.util.Vector;

/** Listed user names and registration keys, compared in lower case. */
public class NaughtyList {
	/**
	 * Static and shared by all callers. Lookups compare whole strings with equals, one entry after
	 * another, so only an exact match counts and part of a name never does.
	 */
	private static List keys = new Vector();
	
	static {
		keys.add("oscar/kit");
		keys.add("kim alder");
		keys.add("sammy da seagull");
		keys.add("dana moss");
		keys.add("ravi holt");
		keys.add("percy da periwinkle");
		keys.add("the quiet hour");
		keys.add("tqh-group");
		keys.add("cracked");	
		keys.add("g0d");
		keys.add("lee marsh");
		keys.add("lux");
		keys.add("noel fairbank-orrin");
		keys.add("evaluation");
		keys.add("toby wren");
		keys.add("the hawk");
		keys.add("hawk, the");
		keys.add("thehawk@mail.example");
		keys.add("key-placeholder-00");
		// Entries written in capitals are lowered here, so they can equal lowered input.
		keys.add("KEY-PLACEHOLDER-01".toLowerCase());
		keys.add("KEY-PLACEHOLDER-02".toLowerCase());
		keys.add("KEY-PLACEHOLDER-03".toLowerCase());
		keys.add("KEY-PLACEHOLDER-04".toLowerCase());
		keys.add("KEY-PLACEHOLDER-05".toLowerCase());
		keys.add("KEY-PLACEHOLDER-06".toLowerCase());
		keys.add("KEY-PLACEHOLDER-07".toLowerCase());
		keys.add("KEY-PLACEHOLDER-08".toLowerCase());
		keys.add("KEY-PLACEHOLDER-09".toLowerCase());
		keys.add("KEY-PLACEHOLDER-10".toLowerCase());
		keys.add("KEY-PLACEHOLDER-11".toLowerCase());
		keys.add("KEY-PLACEHOLDER-12".toLowerCase());
		keys.add("KEY-PLACEHOLDER-13".toLowerCase());
		keys.add("KEY-PLACEHOLDER-14".toLowerCase());
		keys.add("KEY-PLACEHOLDER-15".toLowerCase());
		keys.add("KEY-PLACEHOLDER-16".toLowerCase());
		keys.add("KEY-PLACEHOLDER-17".toLowerCase());
		keys.add("KEY-PLACEHOLDER-18".toLowerCase());
		keys.add("KEY-PLACEHOLDER-19".toLowerCase());
		keys.add("KEY-PLACEHOLDER-20".toLowerCase());
		keys.add("KEY-PLACEHOLDER-21".toLowerCase());
		keys.add("KEY-PLACEHOLDER-22".toLowerCase());
		keys.add("KEY-PLACEHOLDER-23".toLowerCase());
		keys.add("KEY-PLACEHOLDER-24".toLowerCase());
		keys.add("KEY-PLACEHOLDER-25".toLowerCase());
		keys.add("KEY-PLACEHOLDER-26".toLowerCase());
		keys.add("KEY-PLACEHOLDER-27".toLowerCase());
		keys.add("KEY-PLACEHOLDER-25".toLowerCase());
		keys.add("KEY-PLACEHOLDER-28".toLowerCase());
		keys.add("KEY-PLACEHOLDER-29".toLowerCase());
		keys.add("KEY-PLACEHOLDER-30".toLowerCase());
		keys.add("KEY-PLACEHOLDER-31".toLowerCase());
		keys.add("KEY-PLACEHOLDER-32".toLowerCase());
		
	}

	/**
	 * Both arguments must be non-null, since toLowerCase is called on each. For example, the name
	 * "Cracked" with any key returns true, because "cracked" is listed.
	 */
	public static boolean contains(String username, String theKey) {
		// If the name matches, the key is not looked up.
		return keys.contains(username.toLowerCase()) || keys.contains(theKey.toLowerCase());
	}
}
