/*
 * Starts the game as a Swing applet. On init it sets the preferences node, the HTTP user agent and
 * the translation bundle, reloads cached preferences, and only then builds the game controller.
 * The other lifecycle callbacks only write a debug message.
 */
package com.sellaza.lux.applet;

import com.sellaza.lux.LuxOptions;
import com.sellaza.lux.gui.GameControllerApplet;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;

import java.awt.Graphics;

import javax.swing.JApplet;

public class LuxApplet extends JApplet
	{
	public LuxApplet()
		{
		}
	
	public void init()
		{
		Prefs.setPackageClassAndNode(getClass(), "AppletPrefs");
		// The user agent adds the JVM's os.name, os.version and os.arch, each taken from system
		// properties.
		URLTool.setUserAgent("Lux v 6.11 (" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + ")" );
		Translator.loadBundle("LuxBundle");
		PrefsCache.reloadStatics();	
		
		new GameControllerApplet(new LuxOptions(), true, null); 
		
		SS.debug("Applet: init");
			
		}
	
	public void start()
		{		
		SS.debug("Applet: start");
		}
	 
	public void stop()
		{
		
		SS.debug("Applet: stop");
		}
	 
	public void destroy()
		{
		SS.debug("Applet: destroy");
		}
	
	/**
	 * Overrides painting so that it only logs; this method draws nothing itself.
	 */
	public void paint(Graphics g)
		{
		SS.debug("Applet: paint");
		}


	
	}
