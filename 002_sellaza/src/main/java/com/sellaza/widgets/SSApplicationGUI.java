/*
 * Lists the menu builders, registration, demo and shutdown operations the application window
 * provides, reached through SSApp.getInstance after setInstance has stored an implementation.
 */
package com.sellaza.widgets;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public interface SSApplicationGUI {

	public JMenuBar makeCommonMenuBar(JFrame frame);

	public JMenu makeFileMenu(JFrame frame);
	
	public JMenu makeFileMenu(JFrame frame, boolean isApplet);
	
	/**
	 * The overloads add applet and Vox-client flags for the File menu.
	 */
	public JMenu makeFileMenu(JFrame frame, boolean isApplet, boolean isVoxClient);
	
	public JMenu makeEditMenu();
	
	public JMenu makeOnlineMenu();
	
	public JMenu makeRadioMenu();
	
	public JMenu makeHelpMenu();
	
	public boolean isDemo();
	
	public int getSharewareCount();
	
	public void fillMapSelector(String defaultName);
	
	public boolean registerCode(String name, String regcode);
	
	public void terminate();
	
	public String shortName();
	
	public String getDefaultJoinName();


}
