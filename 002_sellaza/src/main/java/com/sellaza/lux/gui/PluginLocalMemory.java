/*
 * Lists the theme folder names found in the support folder's Themes directory, sorted
 * case-insensitively, and keeps the result in a static cache. Callers can clear the cache or ask
 * for a fresh scan.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.DesktopTool;

import java.io.File;
import java.util.Vector;

public class PluginLocalMemory{

	/**
	 * Cached sorted names. It is null until the first scan and again after clearThemeList().
	 */
	private static String themeList[];

	public static String[] getThemeLocations(){
		return new String[] {	DesktopTool.supportFolderPath() + "Themes"};
	}

	public static void clearThemeList(){
		themeList = null;
	}

	public static String[] getLocalThemeList() {
		return getLocalThemeList(true);
	}

	public static String[] getLocalThemeList(boolean useCache){
		// A rescan runs when nothing is cached yet or when the caller passes false.
		if(themeList == null || useCache == false){
			Vector themeVector = new Vector();
			String themeLocations[] = getThemeLocations();
			for(int l=0;l<themeLocations.length;l++){
				File themesDir = new File( themeLocations[l] );
				if(themesDir!= null && themesDir.isDirectory()){
					File [] theThemes = themesDir.listFiles();
					for (int i=0; i<theThemes.length; i++){
		     		if ( theThemes[i].isDirectory() ){
		        	themeVector.add( theThemes[i].getName() );
		      	}
					}
				}
	    }

			boolean madeChange = true;
			while(madeChange){
				madeChange = false;
				for(int i=0;i<themeVector.size()-1;i++){
					if(((String)themeVector.get(i)).compareToIgnoreCase( (String)themeVector.get(i+1) ) > 0){
						// Swaps the neighbours by taking out i+1 and putting it back at i. For
						// example, ["b","A"] becomes ["A","b"]. The loop repeats until a full pass
						// makes no swap.
						themeVector.add(i,themeVector.remove(i+1));
						madeChange = true;
					}
				}
			}
			themeList = new String[themeVector.size()];
			themeVector.copyInto((Object[])themeList);
		}
		return themeList;
	}
}
