/*
 * Defines what the application needs from the object AppConfig keeps: it builds a frame's menu bar
 * and menus and returns the file, options, tools and help menus. It also reports trial state,
 * games played, name and version, and handles messages, registration and exit.
 */
package com.sellaza.ui;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public interface MenuProvider
{
    public JMenuBar createMenuBar(JFrame frame);

    public JMenu buildMenu(final JFrame frame);

    public JMenu buildMenuWithOption(final JFrame theFrame, boolean withIncreaseSize);

    public JMenu buildMenuWithOptions(final JFrame theFrame, boolean withIncreaseSize, boolean withSaveScreenshot);

    public JMenu getFileMenu();

    public JMenu getOptionsMenu();

    public JMenu getToolsMenu();

    public JMenu getHelpMenu();

    public boolean getTrialMode();

    public int getGamesPlayed();

    public void handleMessage(String message);

    public boolean submitRegistration(String username, String licenseString);

    public void exit();

    public String getName();

    public String getVersion();
}
