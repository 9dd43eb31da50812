/*
 * Builds and runs the game's start window, where the player picks a map, the side to control, an
 * opponent setting and a name, and also provides the File, Edit, Online and Help menus shared with
 * other windows. Choices flow from the combo boxes into preferences through saveSelections, and
 * into a new VoxServer and VoxClient when a game starts. The map list, its star marks and the
 * player list are rebuilt from the map files and stats preferences by fillMapSelector and
 * loadInfoForSelectedMap. Two vectors track open windows and running games, so that closing the
 * last window either quits or reopens a start window. quit closes every game first and terminates
 * only when none remain.
 */
package com.sellaza.vox;

import com.sellaza.lux.editor.MapEditor;
import com.sellaza.lux.gui.EnterCodeWindow;
import com.sellaza.lux.gui.RankingController;
import com.sellaza.lux.gui.UpdateController;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.DirectoryTool;
import com.sellaza.tools.FileTool;
import com.sellaza.tools.FolderLauncher;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.LogFile;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.RemoteImageFetcher;
import com.sellaza.tools.RemoteImageListener;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;
import com.sellaza.tools.XMLTool;
import com.sellaza.widgets.MusicEngine;
import com.sellaza.widgets.Newsletter;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSApplicationGUI;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSComboBox;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSFrameWatcher;
import com.sellaza.widgets.SSLink;
import com.sellaza.widgets.SSMenuItem;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSTextField;
import com.sellaza.widgets.TexturedPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultEditorKit;

import net.roydesign.mac.MRJAdapter;

/**
	    VoxGUI is the main user interface of Castle Vox: the new game window,
	 	the common menus and the tracking of open windows and games.
 */

public class VoxGUI extends Vox implements SSApplicationGUI, SSFrameWatcher, ActionListener, WindowListener, RemoteImageListener
{
	// Set while the map list is being refilled, so the map selection listener ignores those events.
	private	boolean								fillingMapSelector = false;
		
	/**
	 * The start window; it is hidden rather than disposed while other windows or games are up, and
	 * showNewGameWindow brings it back.
	 */
	protected SSFrame			newGameWindow;
	
	// The menu bar of the new game window
	private	JMenuBar menuBar;

	/**
	 * Name entry, seeded from the playerNames0 preference or derived from the system user name;
	 * saveSelections writes its trimmed text back.
	 */
	protected SSTextField		playerName;
	/**
	 * Holds map entries with optional star marks, followed by two special entries that are always
	 * the last items in the list; getSelectedMapName strips the marks before the name is used.
	 */
	protected SSComboBox		mapSelector;
	protected SSComboBox		mapStartingConditions;
	protected SSComboBox		difficulty;
	/**
	 * Filled by loadInfoForSelectedMap with the selected map's players plus the None and Random
	 * entries; its preferred size also sets the size of the difficulty box.
	 */
	protected SSComboBox		controlPlayer;
	
	/**
	 * Becomes the root pane's default button the first time the window is shown without one, so
	 * Enter starts a game.
	 */
	private	SSButton			playButton;
	private SSButton			enterCodeButton;
	private SSButton			orderNowButton;
	
	/**
	 * Reused by setRegistration, which changes its text and puts it back into regLabelPanel each
	 * time the registration line is rebuilt.
	 */
	private JLabel				registration;
	private JLabel				mapStartingConditionsWords;
	/**
	 * Shows the preview thumbnail; its icon is replaced in imageReady when RemoteImageFetcher
	 * delivers the image.
	 */
	private JLabel				pluginImage;
	
	private JPanel				regLabelPanel;	// We display different texts based on reg status so we need a panel to put them in.
	/**
	 * Two points smaller than the label's default font, and shared by every label and link in the
	 * registration line.
	 */
	private Font				regfont;
	
	/**
	 * Set once while the start window is built and included in debug reports; saveSelections
	 * updates the preference but not this field.
	 */
	public static String username;
	
	
	/**
	 * Windows registered through addMe and removed through killMe; an empty vector means no
	 * tracked window remains, which makes closing the start window quit.
	 */
	protected Vector			windows = new Vector();
	// The running VoxClient games, closed on quit. A game that closes removes itself.
	protected Vector			activeGames = new Vector();
	
	/**
	 * The marks that fillMapSelector and loadInfoForSelectedMap append to entries and that
	 * stripStars removes; those methods write the same characters as literal escapes.
	 */
	public static final String WHITE_STAR = "\u2606";
	public static final String BLACK_STAR = "\u2605";
	public static final String PLAYER_STAR = "\u265c";
	
	/**
	 * The most recently created server, replaced on each new or loaded game.
	 */
	VoxServer 						server;

	/*************
		sharedVox
	*************/
	public static VoxGUI getInstance()
	{
		// Casts the inherited shared instance, so a ClassCastException results if that instance is
		// not a VoxGUI.
		return (VoxGUI)sharedVox;
	}
	
	/*********
		VoxGUI
	*********/
	public VoxGUI()
	{
		// Registered before any window is built, because code run during construction may reach
		// the application through SSApp.getInstance.
		SSApp.setInstance(this);
		// Starts as the free version and switches to the full version when any non-blank regCode
		// preference is stored.
		sharewareVersion = true;
		
		// check if we have a registration code
		if (!"".equals(Prefs.get("regCode", "").trim()))
		{
			sharewareVersion = false;
		}
		
		// The window must exist before it is shown and before the frame watcher is set, and
		// sharewareVersion must already be decided because the menus built inside read it.
		createNewGameWindow();
		showNewGameWindow();
		SSFrame.setFrameWatcher(this);
		
		// Check to see if we have the latest version of the game.
		UpdateController.initUpdateController("http://acme.example/", Vox.voxVersion, this);
		UpdateController.checkForUpdate(null);
		
		// Start the music
		MusicEngine.setTracks(new String[] {"/Music/CV_Main Theme.ogg", "/Music/CV_Victory.ogg", "/Music/CV_Civil War.ogg", "/Music/CV_Medieval.ogg", "/Music/CV_Modern Military.ogg", "/Music/CV_Roman.ogg"});
		// Starts the sequence with the argument 6, matching the six tracks set just before.
		MusicEngine.startTrackSequence(6);

		
		// Counts launches in the preferences; a missing value starts at 0, so the first launch
		// stores 1.
		Prefs.putInt("launchCount", Prefs.getInt("launchCount", 0) + 1);
		
		// On the Mac, hook into the About, Preferences and Quit items of the application menu.
		if (SS.isMacintosh)
		{
			// Catches Throwable, not just Exception, so a missing adapter class on the classpath
			// only prints an error and the rest of the constructor's work is kept.
			try
			{
				MRJAdapter.addAboutListener( new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						AboutWindowVox.show(SSApp.getInstance());
					}
				});
				MRJAdapter.addPreferencesListener( new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						PreferencesWindowVox.show();
					}
				});
				MRJAdapter.addQuitApplicationListener( new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						quit();
					}
				});
			}
			catch (Throwable t)
			{
				System.out.println("ERROR: Vox could not find some parts of itself that it needs to integrate into the MacOS X environment. Perhaps this was caused by running the Linux installer on a Macintosh. This is not currently supported. Please go to http://acme.example/vox/ to get the Macintosh package if you want to run Lux on your Mac. You may be able to get around this error by putting the MRJAdapter.jar jar on the classpath when running Lux.");
				t.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Lays out the settings panel, preview area, button columns and registration line, then fills
	 * the map list, loads the selected map's players, installs the map listener and attaches the
	 * menu bar; the listener is added only after the first fill and load, so that setup does not
	 * trigger it.
	 */
	private void createNewGameWindow()
	{
		// Main window
		newGameWindow = new SSFrame("Castle Vox");
		newGameWindow.setAutoTracking(false);
		newGameWindow.addWindowListener(this);
		newGameWindow.setResizable(false);
		
		JPanel innerSettingsPanel = new JPanel();
		innerSettingsPanel.setLayout(new BoxLayout(innerSettingsPanel, BoxLayout.Y_AXIS));
		innerSettingsPanel.add(Box.createVerticalGlue());

			// Up to 30 rows show before the popup scrolls.
			mapSelector = new SSComboBox();
			mapSelector.setMaximumRowCount(30);
			mapSelector.setOpaque(false);
			if (!SS.isMacintosh)
				mapSelector.setFont(GraphicsTool.getDejaFontSized(12));
			innerSettingsPanel.add(mapSelector);
					
				JPanel mapButtonPanel = new JPanel();
				mapButtonPanel.setLayout(new BoxLayout(mapButtonPanel, BoxLayout.X_AXIS));
					SSButton button = new SSButton(" ", new ImageIcon(GraphicsTool.class.getResource("/arrow_plugin_left.png")));
					button.setVerticalAlignment(SwingConstants.TOP);
					button.setOpaque(false);
					button.setPreferredWidth(60);
					button.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// Step to the previous map, wrapping around and skipping the special entries at the end.
							int next = mapSelector.getSelectedIndex()-1;
							if (next < 0)
								next = mapSelector.getItemCount()-1;
							// Wrapping from the first item lands on the last special entry, so two
							// is subtracted to reach the last real map: with five maps and two
							// special entries, index 0 goes to 6 and then to 4.
							if (mapSelector.getItemAt(next).equals(" \u221E " + Translator.getString("Getmoremaps")))
								next-=2;
							mapSelector.setSelectedIndex(next);
						}
					});
					button.putClientProperty("JButton.buttonType", "text");
					mapButtonPanel.add(button);
					
					String pluginButtonText = Translator.getString("PluginsButton");
					// Adds one space on each side per step while the counter, which moves by the
					// two added characters, stays under 18: a 10-character label grows by 8 spaces
					// to 18, an 11-character one to 19.
					for (int i=pluginButtonText.length(); i<18; i+=2)
					{
						pluginButtonText = " " + pluginButtonText + " ";	// Pad the label with spaces to a minimum width.
					}
					button = new SSButton(pluginButtonText);
					button.setOpaque(false);
					button.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							PluginWindowVox.show();
						}
					});
					mapButtonPanel.add(Box.createHorizontalGlue());
					mapButtonPanel.add(button);
					mapButtonPanel.add(Box.createHorizontalGlue());
					
					button = new SSButton(" ", new ImageIcon(GraphicsTool.class.getResource("/arrow_plugin_right.png")));
					button.setPreferredWidth(60);
					button.setOpaque(false);
					button.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// Step to the next map, wrapping around before the special entries at the end.
							int next = mapSelector.getSelectedIndex()+1;
							if (next >= mapSelector.getItemCount())
								next = 0;
							// Reaching the first special entry wraps to index 0, so the next arrow
							// never selects either special entry.
							if (mapSelector.getItemAt(next).equals(" \u221E " + Translator.getString("MapEditor") + "..."))
								next = 0;
							mapSelector.setSelectedIndex(next);							
						}
					});
					mapButtonPanel.add(button);
				mapButtonPanel.setOpaque(false);		
			innerSettingsPanel.add(mapButtonPanel);
					
			JPanel panel = GraphicsTool.getNonOpaqueJPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			panel.add(Box.createVerticalGlue());
			panel.add(new JLabel("    "));
			innerSettingsPanel.add(panel);
			
			int popupControlWidth = 200;
					
			// Without a stored name, takes the system user name up to its first space, swaps
			// reserved names for a generic word plus a random number, and stores the result so it
			// stays the same on later launches.
			username = Prefs.get("playerNames0", null);
			if (username == null)
			{
				username = System.getProperty("user.name").trim();
				int spacePos = username.indexOf(' ');
				if (spacePos != -1)
				{
					username = username.substring(0,spacePos);
				}
				if (username.toLowerCase().trim().equals("default"))
				{
					username = "general" + SS.rand.nextInt(1000);
				}
				else if (username.toLowerCase().trim().startsWith("admin"))
				{
					username = "voxer" + SS.rand.nextInt(1000);
				}				
				// Long names are cut to six characters plus a random number below 100: a user name
				// such as "Alexandra" becomes "Alexan" followed by one or two digits.
				if (username.length() > 6)
				{
					username = username.substring(0,6) + SS.rand.nextInt(100);
				}
				Prefs.put("playerNames0", username);
			}
			playerName = new SSTextField(username, 16);
			
			JPanel playerNamePanel = new JPanel();
			playerNamePanel.setLayout(new BoxLayout(playerNamePanel, BoxLayout.X_AXIS));
			playerNamePanel.setOpaque(false);
			playerNamePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			playerNamePanel.add(new JLabel(" " + Translator.getString("Name") + ": "));
			playerNamePanel.add(Box.createHorizontalGlue());
			JPanel borderPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			borderPanel.setOpaque(false);
			borderPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			borderPanel.add(playerName);
			playerNamePanel.add(borderPanel);
			if (SS.isMacintosh)	// For some reason the boxes don't line up on OSX
				playerNamePanel.add(Box.createHorizontalStrut(6));
			innerSettingsPanel.add(playerNamePanel);
			
			// A placeholder entry that loadInfoForSelectedMap replaces before the window is shown.
			controlPlayer = new SSComboBox(new Object[] {"need to load players from the selected map"});
			controlPlayer.setOpaque(false);
			controlPlayer.setPreferredWidth(popupControlWidth);
			if (!SS.isMacintosh)
				controlPlayer.setFont(GraphicsTool.getDejaFontSized(12));
				
			JPanel playAsPanel = GraphicsTool.getNonOpaqueJPanel();
			playAsPanel.setLayout(new BoxLayout(playAsPanel, BoxLayout.X_AXIS));
			playAsPanel.add(new JLabel(" " + Translator.getString("playas") + "    "));
			playAsPanel.add(Box.createHorizontalGlue());
			playAsPanel.add(controlPlayer);
			
			innerSettingsPanel.add(playAsPanel);
						
			if (!SS.isMacintosh)
				innerSettingsPanel.add(Box.createVerticalStrut(2));
			
			difficulty = new SSComboBox();
			difficulty.setOpaque(false);
			if (!SS.isMacintosh)
				difficulty.setFont(GraphicsTool.getDejaFontSized(12));
			// Each group of bot names is preceded by a header entry of the form "-- name --", so
			// headers and bots share one list.
			difficulty.addItem("-- "+Translator.getString("Easy")+" --");
			difficulty.addItemList(Vox.getBotsEasy());
			difficulty.addItem("-- "+Translator.getString("Medium")+" --");
			difficulty.addItemList(Vox.getBotsMedium());
			difficulty.addItem("-- "+Translator.getString("Hard")+" --");
			difficulty.addItemList(Vox.getBotsHard());
			
			// Get a list of precompiled players and add them to the list
			String[] possibleAgents = DirectoryTool.listFilesWithSuffix(DesktopTool.supportFolderPath() + "Agents", ".class");
			// The Other header appears only when at least one class file exists in the Agents
			// folder, so an empty folder adds nothing.
			if (possibleAgents.length > 0)
			{
				difficulty.addItem("-- "+ Translator.getString("Other")+" --");
				difficulty.addItemList(possibleAgents);
			}
			
			// The Random entry is always last, and it is the default selection when no difficulty
			// has been saved.
			difficulty.addItem("-- " + Translator.getString("Random") + " --");
			
			difficulty.setPreferredWidth(popupControlWidth);
			
			playAsPanel = GraphicsTool.getNonOpaqueJPanel();
			playAsPanel.setLayout(new BoxLayout(playAsPanel, BoxLayout.X_AXIS));
			playAsPanel.add(new JLabel(" " + Translator.getString("difficulty")));
			playAsPanel.add(Box.createHorizontalGlue());
			if (!SS.isMacintosh)
				playAsPanel.add(Box.createHorizontalStrut(4));
			playAsPanel.add(difficulty);
			innerSettingsPanel.add(playAsPanel);
			
			innerSettingsPanel.add(Box.createVerticalGlue());
		
		// This panel with the border contains the settings panel above on the left, and an image area where we put a preview of the selected plugin.
		JPanel borderedSettingsPanel = new TexturedPanel(new Color(154,155,132,114));
		borderedSettingsPanel.setLayout(new BoxLayout(borderedSettingsPanel, BoxLayout.X_AXIS));
		borderedSettingsPanel.setOpaque(false);
		TitledBorder tBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), Translator.getString("mainGuiTitle"), 4, 1, new Font("Verdana", Font.BOLD, 18), Color.BLACK);
		AbstractBorder compoundBorder = BorderFactory.createCompoundBorder(tBorder, BorderFactory.createEmptyBorder(6, 5, 3, 14));
		borderedSettingsPanel.setBorder(compoundBorder);
		innerSettingsPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		innerSettingsPanel.setOpaque(false);
		borderedSettingsPanel.add(innerSettingsPanel);
		
			borderedSettingsPanel.add(Box.createHorizontalStrut(10));
		
			// The image area is fixed at 170 by 140 so the layout does not change size as previews
			// load.
			pluginImage = new JLabel();
			pluginImage.setBorder(null);
			pluginImage.setIconTextGap(0);
			pluginImage.setMinimumSize(new Dimension(170, 140));
			pluginImage.setVerticalAlignment(SwingConstants.TOP);
			pluginImage.setHorizontalAlignment(SwingConstants.CENTER);
			
			JPanel pluginImagePanel = new JPanel(new BorderLayout());
			pluginImagePanel.setLayout(new BoxLayout(pluginImagePanel, BoxLayout.Y_AXIS));
			pluginImagePanel.setOpaque(false);
			pluginImagePanel.add(pluginImage, BorderLayout.NORTH);
			pluginImagePanel.setBorder(null);
			pluginImagePanel.setMinimumSize(new Dimension(170, 140));
			pluginImagePanel.setPreferredSize(new Dimension(170, 140));
			borderedSettingsPanel.add(pluginImagePanel);
		
	
		// Two columns of buttons at the bottom of the window
		int preferredButtonWidth;
			// All six buttons share this width so the two columns line up.
			preferredButtonWidth = 240;
			
			
			JPanel leftButtonPanel = GraphicsTool.getNonOpaqueJPanel();
			leftButtonPanel.setLayout(new BoxLayout(leftButtonPanel, BoxLayout.Y_AXIS));
			leftButtonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
			
			JPanel rightButtonPanel = GraphicsTool.getNonOpaqueJPanel();
			rightButtonPanel.setLayout(new BoxLayout(rightButtonPanel, BoxLayout.Y_AXIS));
			rightButtonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
			
			button = new SSButton(Translator.getString("Instructions"));
			button.setOpaque(false);
			button.setPreferredWidth(preferredButtonWidth);
			button.setActionCommand("instructions");
			button.addActionListener(this);
			button.setAlignmentX(0.5f);
				borderPanel = GraphicsTool.getNonOpaqueJPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
				borderPanel.add(button);
			leftButtonPanel.add(borderPanel);
			
			button = new SSButton(Translator.getString("MapEditor"));
			button.setOpaque(false);
			button.setPreferredWidth(preferredButtonWidth);
			button.setActionCommand("mapEditor");
			button.addActionListener(this);
			button.setAlignmentX(0.5f);
				borderPanel = GraphicsTool.getNonOpaqueJPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
				borderPanel.add(button);
			leftButtonPanel.add(borderPanel);
			
			button = new SSButton(Translator.getString("Preferences"));
			button.setOpaque(false);
			button.setPreferredWidth(preferredButtonWidth);
			button.setActionCommand("preferences");
			button.addActionListener(this);
			button.setAlignmentX(0.5f);
				borderPanel = GraphicsTool.getNonOpaqueJPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
				borderPanel.add(button);
			leftButtonPanel.add(borderPanel);
			
			button = new SSButton(Translator.getString("Achievements"));
			button.setOpaque(false);
			button.setPreferredWidth(preferredButtonWidth);
			button.setActionCommand("achievements");
			button.addActionListener(this);
			button.setAlignmentX(0.5f);
				borderPanel = GraphicsTool.getNonOpaqueJPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
				borderPanel.add(button);
			rightButtonPanel.add(borderPanel);

			SSButton joinButton = new SSButton(Translator.getString("ShowNetworkGames"));
			joinButton.setOpaque(false);
			joinButton.setPreferredWidth(preferredButtonWidth);
			joinButton.setActionCommand("showJoinWindow");
			joinButton.addActionListener(this);
			joinButton.setAlignmentX(0.5f);
				borderPanel = GraphicsTool.getNonOpaqueJPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
				borderPanel.add(joinButton);
			rightButtonPanel.add(borderPanel);
			
			playButton = new SSButton(Translator.getString("StartNewGame"));
			playButton.setOpaque(false);
			playButton.setPreferredWidth(preferredButtonWidth);
			playButton.setActionCommand("startGame");
			playButton.addActionListener(this);
			playButton.setAlignmentX(0.5f);
				borderPanel = GraphicsTool.getNonOpaqueJPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
				borderPanel.add(playButton);
			rightButtonPanel.add(borderPanel);

		JPanel lowerButtonPanel = new JPanel(new BorderLayout());
		lowerButtonPanel.setOpaque(false);
		lowerButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
			lowerButtonPanel.add(leftButtonPanel, BorderLayout.WEST);
			lowerButtonPanel.add(rightButtonPanel, BorderLayout.EAST);

			JPanel registrationPanel = GraphicsTool.getNonOpaqueJPanel();
			registrationPanel.setLayout(new BoxLayout(registrationPanel, BoxLayout.Y_AXIS));
				registration = new JLabel("CASTLE VOX VERSION 1.2 - next generation strategy", JLabel.CENTER);
				regfont = new Font(registration.getFont().getName(),Font.PLAIN,registration.getFont().getSize()-2);	// For the registration line
				registration.setFont(regfont);
				
				if (sharewareVersion)
				{
				}
				regLabelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
				regLabelPanel.setOpaque(false);
				
				// Must run after registration, regfont and regLabelPanel are all set, because it
				// uses all three.
				setRegistration();
			
				registrationPanel.add(regLabelPanel);
			lowerButtonPanel.add(registrationPanel, BorderLayout.SOUTH);
		
		// And finally put together the picture... Stack the settings panel above the buttons.
		JPanel controlPanel = new JPanel();
		controlPanel.setOpaque(false);
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
		controlPanel.add(borderedSettingsPanel);

		controlPanel.add(lowerButtonPanel);

		JPanel contentPanel = new TexturedPanel("Vox_Interface_background.png", true, false, new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 12));
		contentPanel.add(controlPanel, BorderLayout.CENTER);
		contentPanel.add(new JLabel(new ImageIcon(GraphicsTool.class.getResource("/Vox_Logo_Small_Vertical.png"))), BorderLayout.WEST);
		
		newGameWindow.setContentPane(contentPanel);
		
		// Statics are reloaded before filling, since the map list reads stats preferences; with no
		// saved map the Tutorial Map is chosen.
		PrefsCache.reloadStatics();
		fillMapSelector(Prefs.get("mapSelector", "Tutorial Map"));
		// If the saved text is not an item of the list, the selection is left as it is.
		difficulty.setSelectedItem(Prefs.get("difficulty", "-- " + Translator.getString("Random") + " --"));
		
		// When a new map is selected we add a copy of its players to the controlPlayer popup.
		mapSelector.addActionListener(new ActionListener()
		{
			// Captured after the first fill, so it starts as the map selected from preferences.
			private String lastItem = mapSelector.getSelectedString();
			public void actionPerformed(ActionEvent e)
			{
				// Skip this action if we're in the process of filling the map lists. This prevents this from running while we're still loading.
				if (fillingMapSelector)
					return;
				
				// On selection of some items we have to go do other operations and then reset the list selection to something previous. The items in question have name that start with a special unicode symbol.
				if ((" \u221E " + Translator.getString("Getmoremaps")).equals(getSelectedMapName()))
				{
					// Each special entry does its own task and then the previous real map is
					// selected again, so the list never stays on a special entry.
					PluginWindowVox.show();
					if (lastItem != null)
					{
						mapSelector.setSelectedItem(lastItem);	
					}
				}
				else if ((" \u221E " + Translator.getString("MapEditor") + "...").equals(getSelectedMapName()))
				{
					// Opening the editor hides the start window; the current selections are saved.
					new MapEditor(getInstance(), true);
					newGameWindow.hide();
					if (lastItem != null)
					{
						mapSelector.setSelectedItem(lastItem);
					}						
					saveSelections();
				}
				else if ((" \u221E " + Translator.getString("GotoSavedBoards")).equals(getSelectedMapName()))
				{
					FolderLauncher.openPath(DesktopTool.supportFolderPath() + "Maps");
					if (lastItem != null)
					{
						mapSelector.setSelectedItem(lastItem);
					}	
				}
				else
				{
					// When the player box shows Random and the stored value for the previous map
					// is Random or missing, nothing is written, which keeps untouched maps out of
					// the preferences.
					if ("-- Random --".equals(controlPlayer.getSelectedString()) && "-- Random --".equals(Prefs.get("controlPlayer_"+stripStars(lastItem), "-- Random --")))
					{
						// ignore this one, makes no difference
					}
					else
					{
						// Stored under the previous map's stripped name, because the selection has
						// already moved to the new map.
						Prefs.put("controlPlayer_"+stripStars(lastItem), controlPlayer.getSelectedString());	// save the control for the current lastItem map, unless it's a random thing
					}
					loadInfoForSelectedMap();
					setPreviewImage();
				}
				// Updated after every branch, including the special ones, to whatever is now
				// selected.
				lastItem = mapSelector.getSelectedString();
			}
		});
		// Fills the player box and requests the preview for the map chosen by fillMapSelector.
		loadInfoForSelectedMap();
		setPreviewImage();
		
		// The menu bar is built with the start window as its target, so its Close item closes that
		// window.
		menuBar = makeCommonMenuBar(newGameWindow);
		newGameWindow.setJMenuBar(menuBar);
		
		// Packed last so the size reflects the menu bar and the filled combo boxes.
		newGameWindow.pack();
		newGameWindow.setLocationID("newGame");
	}

	/**
	 * Builds four menus in a fixed order; each call creates new menu objects, so every window gets
	 * its own bar.
	 */
	public JMenuBar makeCommonMenuBar(JFrame forWindow)
	{
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(makeFileMenu(forWindow));
		menuBar.add(makeEditMenu());
		menuBar.add(makeOnlineMenu());
		menuBar.add(makeHelpMenu());
		return menuBar;
	}
	
	/**
	 *   If you supply a frame we will put a close item on the file menu.
	 */
	public JMenu makeFileMenu(JFrame forWindow)
	{
		// Defaults to giving Open Saved Game its shortcut and closing directly instead of through
		// the window's listeners.
		return makeFileMenu(forWindow, true);
	}
	
	/**
	 *   If you supply a frame we will put a close item on the file menu.
	 */	
	public JMenu makeFileMenu(JFrame forWindow, boolean loadSavedMapShortcut)
	{
		// Passes false for sendCloseToListeners, so Close hides and disposes the window directly.
		return makeFileMenu(forWindow, loadSavedMapShortcut, false);
	}
	
	/**
	 *   If you supply a frame we will put a close item on the file menu.
	 */	
	public JMenu makeFileMenu(JFrame forWindow, boolean loadSavedMapShortcut, boolean sendCloseToListeners)
	{
		// Mnemonics are set only off the Mac, and the Mac gets no Exit item because quitting goes
		// through the application menu hook set in the constructor.
		JMenu menu = new JMenu(Translator.getString("File"));
		
		if (!SS.isMacintosh)
		{
			menu.setMnemonic(KeyEvent.VK_F);
		}
		
			JMenuItem menuItem = new SSMenuItem(Translator.getString("NewGame"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.setActionCommand("showNewGameWindow");
			menuItem.addActionListener(this);
			menu.add(menuItem);

			menuItem = new SSMenuItem(Translator.getString("OpenSavedGame"));
			// A caller can pass false to leave the shortcut free for its own use in that window.
			if (loadSavedMapShortcut)
				menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.setActionCommand("openSavedGame");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			menuItem = new SSMenuItem(Translator.getString("JoinNetworkGame"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.setActionCommand("showJoinWindow");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			menu.addSeparator();
			
			menuItem = new SSMenuItem(Translator.getString("Preferences"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.setActionCommand("preferences");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			menuItem = new SSMenuItem(Translator.getString("Achievements"));
			// Alt is added to the menu key, which separates this shortcut from any that use the
			// same letter with the menu key alone.
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK));
			menuItem.setActionCommand("achievements");
			menuItem.addActionListener(this);
			menu.add(menuItem);
	
			menuItem = new SSMenuItem(Translator.getString("PluginManager"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.setActionCommand("plugins");
			menuItem.addActionListener(this);
			menu.add(menuItem);
	
			menuItem = new SSMenuItem(Translator.getString("MapEditor"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.setActionCommand("mapEditor");
			menuItem.addActionListener(this);
			menu.add(menuItem);

			menu.addSeparator();
			
			{
				// The label and the Register Online item depend on sharewareVersion when the menu
				// is built; menus built earlier keep their labels when it changes.
				if (sharewareVersion)
					menuItem = new SSMenuItem(Translator.getString("EnterCode"));
				else
					menuItem = new SSMenuItem(Translator.getString("ChangeRegistration"));
				menuItem.setActionCommand("enterCode");
				menuItem.addActionListener(this);
				menu.add(menuItem);
				if (sharewareVersion)
				{
					menuItem = new SSMenuItem(Translator.getString("RegisterOnline"));
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							UpdateController.gotoBuy("luxmenu");
						}
					});
					menu.add(menuItem);
				}
			}
	
			// Only menus built for a specific window get a Close item, with the standard W
			// shortcut.
			if (forWindow != null)
			{
				menu.addSeparator();
				
				menuItem = new SSMenuItem(Translator.getString("Close"));
				menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
				final JFrame closeTarget = forWindow;
				final boolean useListeners = sendCloseToListeners;
				menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						if (useListeners)
						{
							// In some cases we want to send the close message to all listeners, for instance if there could be some before-close data saving occurring. Such windows should still be set up to close when the windowClosed event reaches them though.
							try
							{
								// Calls windowClosing with a null event on each listener; any
								// exception from a listener ends the loop and is discarded.
								WindowListener[] wls = closeTarget.getWindowListeners();
								if (wls.length > 0)
								{
									for (int i = 0; i < wls.length; i++ )
									{
										wls[i].windowClosing(null);
									}
								}
							}
							catch (Exception ex) {}
						}
						else
						{
							// The direct path hides and disposes the window without calling its
							// closing listeners.
							closeTarget.hide();
							closeTarget.dispose();
						}
					}
				});
				menu.add(menuItem);
			}
			
			// Exit goes through the quit command, which closes running games before terminating.
			if (!SS.isMacintosh)
			{
				menuItem = new SSMenuItem(Translator.getString("ExitLux"));
				menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
				menuItem.setActionCommand("quit");
				menuItem.addActionListener(this);
				menu.add(menuItem);
			}
				
		return menu;
	}

	public JMenu makeEditMenu()
	{
		JMenu menu = new JMenu(Translator.getString("Edit"));
		
		if (!SS.isMacintosh)
		{
			menu.setMnemonic(KeyEvent.VK_E);
		}
		
			// The editor kit actions act on the text component that has focus, so these items work
			// in any window that uses this menu.
			JMenuItem menuItem = new SSMenuItem(new DefaultEditorKit.CutAction());
			menuItem.setText(Translator.getString("Cut"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menu.add(menuItem);
				
			menuItem = new SSMenuItem(new DefaultEditorKit.CopyAction());
			menuItem.setText(Translator.getString("Copy"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menu.add(menuItem);
			
			menuItem = new SSMenuItem(new DefaultEditorKit.PasteAction());
			menuItem.setText(Translator.getString("Paste"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menu.add(menuItem);
		
		return menu;
	}

	public JMenu makeOnlineMenu()
	{
		JMenu menu = new JMenu(Translator.getString("Online"));
	
		if (!SS.isMacintosh)
		{
			menu.setMnemonic(KeyEvent.VK_O);
		}
	
			JMenuItem menuItem = new SSMenuItem("Acme Games");
			menuItem.setActionCommand("gotoSellaza");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			menuItem = new SSMenuItem("Castle Vox "+Translator.getString("Forums"));
			// Uses Alt with the menu key, unlike Close, which uses the menu key alone with the
			// same letter.
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK));
			menuItem.setActionCommand("gotoForums");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			menuItem = new SSMenuItem(Translator.getString("UserWiki"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK));
			menuItem.setActionCommand("gotoWiki");
			menuItem.addActionListener(this);
			menu.add(menuItem);
				
		menu.addSeparator();
			
			menuItem = new SSMenuItem(Translator.getString("MakeYourOwnMap"));
			menuItem.setActionCommand("showMapNotes");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			menuItem = new SSMenuItem(Translator.getString("CodeYourOwnAI"));
			menuItem.setActionCommand("showAINotes");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
		menu.addSeparator();
		
			menuItem = new SSMenuItem(Translator.getString("SellazaNewsletter"));
			menuItem.setActionCommand("newsletter");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			menuItem = new SSMenuItem("Email Feedback");
			menuItem.setActionCommand("featureRequest");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			menuItem = new SSMenuItem("Debug Report");
			menuItem.setActionCommand("debug");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			menuItem = new SSMenuItem(Translator.getString("CheckForUpdate"));
			menuItem.setActionCommand("updateCheck");
			menuItem.addActionListener(this);
			menu.add(menuItem);
							
		return menu;
	}

	public JMenu makeHelpMenu()
	{
		JMenu menu = new JMenu(Translator.getString("Help"));
		
		if (!SS.isMacintosh)
		{
			menu.setMnemonic(KeyEvent.VK_H);
		}

			SSMenuItem menuItem = new SSMenuItem("Castle Vox "+Translator.getString("Instructions"));
			menuItem.setActionCommand("instructions");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			menuItem = new SSMenuItem("Castle Vox "+Translator.getString("Shortcuts"));
			menuItem.setActionCommand("showKeyboardShortcuts");
			menuItem.addActionListener(this);
			menu.add(menuItem);

			// Off the Mac, About lives here; on the Mac the constructor's application menu hook
			// shows the same window.
			if (!SS.isMacintosh)
			{
				menu.addSeparator();

				menuItem = new SSMenuItem(Translator.getString("About")+" Castle Vox");
				menuItem.setActionCommand("showAboutWindow");
				menuItem.addActionListener(this);
				menu.add(menuItem);
			}
			
		return menu;
	}
	
	/**
	 *   When a menu item or button is selected, it comes here.
	 */
	public void actionPerformed( ActionEvent event )
	{
		// Every command runs inside a catch of Throwable, so a failing command prints its trace
		// instead of reaching the event thread.
		try
		{
			String command = event.getActionCommand();
			if ("startGame".equals(command))
			{
				try
				{
					// The inherited counter goes up before every attempt, including attempts whose
					// server fails to load.
					localServerPort++;
					boolean netGame = Prefs.getBoolean("allowNetworkPlayers", false);
					boolean publicGame = netGame && Prefs.getBoolean("internetPublic", false);
					// Network games always use port 3319; local games pick a random port from 3400
					// to 9399.
					int port = netGame ? 3319 : SS.rand.nextInt(6000)+3400;
					server = new VoxServer(	getSelectedMapName(),
												getSelectedPlayerName(),
												difficulty.getSelectedString(),
												netGame,	// if allowing net games, we use the standard port, even for a local connection
												port,
												playerName.getText().trim());
					// The window is hidden and selections saved only when the server loaded, so a
					// bad map leaves the start window open with the error shown through the catch.
					if (server.loadedProperly )
					{
						newGameWindow.hide();
						saveSelections();
						new VoxClient(server, playerName.getText().trim(), Prefs.get("regCode",""),  netGame);
					}
				}
				catch (Exception sx)
				{
					sx.printStackTrace();
					SSOptionPane.showMessageDialog(null, "Error loading '" + getSelectedMapName() + "'. \n\n" + sx, Translator.getString("Error"), SSOptionPane.ERROR_MESSAGE);
				}
			}
			else if ("openSavedGame".equals(command))
			{
				// Loading is refused with a beep while a client is in fullscreen mode.
				if (VoxClient.fullscreen)
				{
					SS.beep();
					return;
				}
				FileDialog d = new FileDialog(newGameWindow, Translator.getEditorString("Selectaboardfile"), FileDialog.LOAD);
				d.setDirectory(DesktopTool.savedGameDir());
				d.pack();
				d.show();
				String dir = d.getDirectory();
				String file = d.getFile();
				d.dispose();
				// Both parts are null when the dialog is cancelled, so nothing is loaded.
				if (dir != null && file != null)
				{
					SS.debug("Load saved game: " + dir + file);
					server = new VoxServer(dir + file);
					// As for a new game: a file that does not load leaves the window open.
					if (server.loadedProperly)
					{
						newGameWindow.hide();
						new VoxClient(server);
					}
				}
			}
			else if ("showNewGameWindow".equals(command))
			{
				showNewGameWindow();
				saveSelections();
			}
			else if ("showJoinWindow".equals(command))
			{
				VJoinGame .show();
				newGameWindow.hide();
				saveSelections();	// we're not using this but saved setting are shared across all windows
			}
			else if ("quit".equals(command))
			{
				quit();
			}
			else if ("recordBook".equals(command))
			{
				RankingController.show();
			}
			else if ("mapEditor".equals(command))
			{
				new MapEditor(this, true);
				newGameWindow.hide();
				saveSelections();
			}
			else if ("showRulesNotes".equals(command))
			{
				UpdateController.notesRules();
			}
			else if ("showPrefsNotes".equals(command))
			{
				UpdateController.notesPrefs();
			}
			else if ("showHostingNotes".equals(command))
			{
				UpdateController.notesHosting();
			}
			else if ("showKeyboardShortcuts".equals(command))
			{
				BrowserLauncher.openURL("file://" + DesktopTool.bundleResourcesLocation() + Translator.getString("Castle_Vox_Shortcuts.html"));
			}
			else if ("showChangelog".equals(command))
			{
				UpdateController.notesChangelog();
			}
			else if ("showAboutWindow".equals(command))
			{
				AboutWindowVox.show(this);
			}
			else if ("showMapNotes".equals(command))
			{
				BrowserLauncher.openURL("http://acme.example/vox/maps/developer.php");
			}
			else if ("showAINotes".equals(command))
			{
				UpdateController.gotoAI();
			}
			else if ("bugReport".equals(command))
			{
				UpdateController.gotoBugReport();
			}
			else if ("debug".equals(command))
			{
				try
				{
					// Warn about old Java update numbers (the part after the underscore in java.version)
					String javaVersion = System.getProperty("java.version");
					// Reads the part after the underscore: "1.6.0_17" gives 17, which is below 21
					// and shows the warning; a version without an underscore fails to parse and
					// the empty catch skips the check.
					String javaVersionMinor = javaVersion.substring(javaVersion.indexOf("_")+1);
					int minorVersion = Integer.parseInt(javaVersionMinor );
					if (!SS.isMacintosh && minorVersion < 21)
					{
						SSOptionPane.showMessageDialog(newGameWindow, "It looks like you have an old version of Java on your computer. Castle Vox uses Java to run and older versions can cause problems. Please go to www.java.com and update your Java, this might solve your problem.", "", SSOptionPane.INFORMATION_MESSAGE);
					}
				}
				catch (Exception e)
				{
				}
				
				// Returns null on Cancel, in which case nothing is sent.
				String input = JOptionPane.showInputDialog(newGameWindow, "This will send your log file to Acme for analysis.\n\nPlease describe your bug report:");
				if (input != null)
				{
					SSOptionPane.showMessageDialog(newGameWindow, "Your report has been sent to Acme, thank you.", "", SSOptionPane.INFORMATION_MESSAGE);
					// The report joins the user name, the description, the log held by System.out
					// and the exported preferences; it needs System.out to be a LogFile, otherwise
					// the cast throws and the outer catch prints the error.
					String logReport = ("Vox GUI " + username + " DEBUG: " + input + "\n" + ((LogFile)System.out).getLog() + "\n\n" + Prefs.exportSubtree() + "\n\n");
					SSApp.alertSellaza(logReport);
				}
			}
			else if ("featureRequest".equals(command))
			{
				UpdateController.sendEmail();
			}
			else if ("gotoForums".equals(command))
			{
				UpdateController.gotoForums();
			}
			else if ("gotoWiki".equals(command))
			{
				UpdateController.gotoWiki();
			}
			else if ("gotoRankings".equals(command))
			{
				UpdateController.gotoRankings();
			}		
			else if ("gotoSellaza".equals(command))
			{
				UpdateController.gotoSellazaHomepage();
			}
			else if (command.equalsIgnoreCase("plugins"))
			{
				PluginWindowVox.show();
			}
			else if (command.equalsIgnoreCase("preferences"))
			{
				PreferencesWindowVox.show();
			}
			else if (command.equalsIgnoreCase("achievements"))
			{
				Achievements.show();
				newGameWindow.hide();
			}
			else if (command.equalsIgnoreCase("instructions"))
			{
				instructions();
			}
			else if (command.equalsIgnoreCase("updateCheck"))
			{
				UpdateController.checkForUpdate(this);
			}
			else if (command.equalsIgnoreCase("newsletter"))
			{
				Newsletter.show(null, "http://acme.example/");
			}
			else if ("enterCode".equals(command))
			{
				EnterCodeWindow.show(this);
			}
			else
			{
				// Unknown commands are only logged, so a button whose command is missing from this
				// chain does nothing visible.
				SS.debug("Lux -> Unimplemented action command: " + command);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/***************
		WindowAdapter
	***************/
	public void windowActivated(WindowEvent e){}
	/**
	 * Both window events go through the same path, so selections are saved and the quit check runs
	 * for either.
	 */
	public void windowClosed(WindowEvent e) 
	{
		windowClosing(e);
	}
	public void windowClosing(WindowEvent e)
	{
		SS.debug("VoxGUI: windowClosing");
		// Selections are saved before any quit, because quit can terminate the program.
		saveSelections();
		// Quits only when no tracked window remains; otherwise the window list is printed and the
		// program keeps running.
		if (windows.size() == 0)
		{
			quit();
		}
		else
		{
			printActiveWindowList();
		}
	}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	
	/**************
		showNewGame!
	**************/
	public void showNewGameWindow()
	{
		// A visible window is only raised, so calling this again never rebuilds or resets the
		// window.
		if (newGameWindow.isVisible())
		{
			newGameWindow.toFront();
		}
		else
		{
			newGameWindow.show();
			// The play button becomes default only when the root pane has none, so a default set
			// elsewhere is kept.
			if (null == newGameWindow.getRootPane().getDefaultButton())
			{
				newGameWindow.getRootPane().setDefaultButton(playButton);
			}
		}
	}
	
	public String stripStars(String input)
	{
		// Removes trailing spaces and marks one character at a time until none remain: "Island
		// BLACK_STAR WHITE_STAR" shortened this way gives "Island"; an empty string comes back
		// empty.
		while ( input.endsWith(" ") ||
				input.endsWith("\u2605") ||
				input.endsWith("\u2606") ||
				input.endsWith("\u265c") )
			input = input.substring(0, input.length() - 1);
		return input;
	}
	
	/**
	 * The returned name is the one used for map files, preference keys and the preview name.
	 */
	public String getSelectedMapName()
	{
		// characters for star and king if you need them: ‘☆’, ‘★’, and ‘♜’
		return stripStars(mapSelector.getSelectedString());

	}
	
	public String getSelectedPlayerName()
	{
		// characters for star and king if you need them: ‘☆’, ‘★’, and ‘♜’
		return stripStars(controlPlayer.getSelectedString());
	}
	
	// Refills the map list, marking won maps with stars, and then selects the given map.
	@Override
	public void fillMapSelector(String selectedMap)
	{
		// Raised while items are removed and added, so the map listener ignores the events that
		// removeAllItems and addItem can fire.
		fillingMapSelector = true;
		mapSelector.removeAllItems();
		
		Vector mapList = new Vector();
		PluginManager.buildMapListFromFolder(new File(DesktopTool.supportFolderPath() + "Maps"), "", mapList);
		for ( int j=0; j<mapList.size(); j++ )
		{
			String map = (String)mapList.get(j);
			String mapEntry = map;
			int won, wonAll;
				won = Vox.getStatsPrefs().getInt("wonMap_" + map, 0);
				wonAll = Vox.getStatsPrefs().getInt("wonAll_" + map, 0);

				// A map won three times, once under the wonAll count, becomes the name, a space,
				// one BLACK_STAR mark and two WHITE_STAR marks; a map with no wins gets no space
				// and no marks.
				if ( won > 0 || wonAll > 0)
				{
					mapEntry = mapEntry + " ";
				}
				for ( int w=0; w<wonAll; w++)
				{
					mapEntry = mapEntry + "\u2605";
				}
				for ( int w=0; w<(won-wonAll); w++)
				{
					mapEntry = mapEntry + "\u2606";
				}
			mapSelector.addItem(mapEntry);
		}
		// The two special entries are added last, which the arrow buttons rely on when they wrap
		// past them.
		mapSelector.addItem(" \u221E " +Translator.getString("MapEditor") + "...");
		mapSelector.addItem(" \u221E " + Translator.getString("Getmoremaps"));
		
		// Cleared before the selection below, so selecting the requested map does reach the map
		// listener.
		fillingMapSelector = false;
		if (selectedMap != null)
		{
			// A name ending in the .voxb extension has it removed first: "Tutorial Map.voxb"
			// becomes "Tutorial Map".
			if (selectedMap.endsWith(".voxb"))
				selectedMap = selectedMap.substring(0, selectedMap.length()-5);
			mapSelector.setSelectedItem(selectedMap);
			// If the exact name isn't in the list, select the first entry that starts with it (entries may carry stars).
			if (!selectedMap.equals(mapSelector.getSelectedString()))
			{
				// Needed when the entry carries star marks, so an exact match fails but the entry
				// starts with the plain name; the first such entry is selected.
				for ( int j=0; j<mapSelector.getItemCount(); j++ )
				{
					if (mapSelector.getItemAt(j).toString().startsWith(selectedMap))
					{
						mapSelector.setSelectedIndex(j);
						break;
					}
				}
			}
		}
	}
	
	public void loadInfoForSelectedMap()
	{
		System.out.println("Selected map -> " + getSelectedMapName());
		// The file is found by the stripped map name in the Maps support folder with the .voxb
		// extension.
		String mapXML = FileTool.fileToString(DesktopTool.supportFolderPath() + "Maps" + File.separator  + getSelectedMapName() + ".voxb");
		List playerList = new ArrayList();
		String playerXML = XMLTool.extractContained("player", mapXML, 0);
		// h counts player elements read so far and is the index passed for the next extraction.
		int h = 1;
		while ( playerXML != null)
		{
			String ID = XMLTool.extractAttribute("id", playerXML);
			// A player with id 0 is left out of the list, but h still advances, so stats keys keep
			// the position of each player element in the file.
			if (! "0".equals(ID))
			{
				String playerName = XMLTool.extractAttribute("name", playerXML);
				// The wonPos stat for this map and player position gives the number of PLAYER_STAR
				// marks to append after a space.
				int playerWonDifficulty = Vox.getStatsPrefs().getInt("wonPos_" + getSelectedMapName() + "__" + (h-1), 0);
				if ( playerWonDifficulty > 0)
				{
					String playerItem = playerName + " ";
					for ( int w=0; w<playerWonDifficulty; w++)
					{
						playerItem = playerItem + "\u265c";
					}
					playerList.add(playerItem);
				}
				else
				{
					playerList.add(playerName);
				}
			}
			playerXML = StringTool.xmlSafeReverse(XMLTool.extractContained("player", mapXML, h));
			h++;
		}
		controlPlayer.removeAllItems();
		// None and Random are always appended after the map's players, so the list holds at least
		// these two entries.
		playerList.add("-- "+ Translator.getString("None") +" --");
		playerList.add("-- "+ Translator.getString("Random") + " --");
		controlPlayer.addItemList(playerList);
		// Defaults to Random; for maps whose name starts with Tutorial the default becomes Hero
		// instead, while a stored value still wins.
		String selectedPlayer = Prefs.get("controlPlayer_"+getSelectedMapName(), "-- " + Translator.getString("Random") + " --");
		if (getSelectedMapName().startsWith("Tutorial"))
			selectedPlayer = Prefs.get("controlPlayer_"+getSelectedMapName(), "Hero");	// default to the hero player if there is one for the tutorial map
		if (selectedPlayer != null)
		{
			controlPlayer.setSelectedItem(selectedPlayer);
			// if we have something that's not in the list we'll do this:
			if (!selectedPlayer.equals(controlPlayer.getSelectedString()))
			{
				// The loop does not stop at a match, so when several entries start with the stored
				// name the last of them is left selected.
				for ( int j=0; j<controlPlayer.getItemCount(); j++ )
				{
					if (controlPlayer.getItemAt(j).toString().startsWith(selectedPlayer))
					{
						controlPlayer.setSelectedIndex(j);
					}
				}
			}
		}
		Dimension dim = controlPlayer.getPreferredSize();
		difficulty.getPreferredSize();
		// The difficulty box takes the player box's preferred size as both its preferred and
		// minimum size, so the two line up.
		difficulty.setPreferredSize(dim);
		difficulty.setMinimumSize(dim);
	}
	
	public void saveSelections()
	{
		Prefs.put("mapSelector", getSelectedMapName());
		// Same rule as in the map listener: a Random selection is not written when the stored
		// value is Random or missing.
		if ("-- Random --".equals(getSelectedPlayerName()) && "-- Random --".equals(Prefs.get("controlPlayer_"+getSelectedMapName(), "-- Random --")))
		{
			// ignore this one, makes no difference
		}
		else
		{
			Prefs.put("controlPlayer_"+getSelectedMapName(), getSelectedPlayerName());	// save the current selected control player for this map
		}
		Prefs.put("difficulty", difficulty.getSelectedString());
		Prefs.put("playerNames0", playerName.getText().trim());
		// Sync is called so the choices are stored before the program quits or another window
		// reads them.
		Prefs.sync();
	}
	
	/**
	    Hook for extending classes. Returns null here.
	 */
	public JMenu makeRadioMenu()
	{
		return null;
	}

	/**
	    Hook for extending classes. Returns null here.
	 */
	public JMenu makeMenu(String id)
	{
		return null;
	}

	public String shortName()
	{
		// Returns the fixed short name "vox".
		return "vox";
	}
	
	private void setPreviewImage()
	{
		try
		{
			// A null map name means nothing is fetched and the current preview stays.
			Object foo = getSelectedMapName();
			if (foo == null)
			{
				return;
			}
			String file = foo.toString();
			// Keeps only the text after the last slash, turns spaces into %20 and drops several
			// punctuation marks: "Maps/Big Island!" becomes "Big%20Island", and "_thumb.png" is
			// then appended.
			file = file.substring(file.lastIndexOf('/')+1);
			file = file.replaceAll(" ","%20");
			file = file.replaceAll(",","");
			file = file.replaceAll(";","");
			file = file.replaceAll(":","");
			file = file.replaceAll("!","");
			file = file.replaceAll("/+","");
			file = file.replaceAll("&","");
			// Passes this object as listener with row 0, so the image comes back through
			// imageReady.
			RemoteImageFetcher.getImage("http://acme.example/vox/plugins/images/"+file+"_thumb.png", 0, this);
		}
		catch (Exception ex)
		{
			System.out.println("setPreviewImage: " + ex);
			ex.printStackTrace();
		}
	}

	public void imageReady (int row, Object imageIcon)
	{
		// The row argument is ignored, since only one preview image is shown.
		pluginImage.setIcon((Icon)imageIcon);
		pluginImage.repaint();
	}
	
	public String getDefaultJoinName()
	{
		// Returns the name box text without trimming, unlike the value that saveSelections stores.
		return playerName.getText();
	}
	
	/**
	 *   Opens the instructions page in the browser.
	 */
	public static void instructions()
	{
		BrowserLauncher.openURL("file://"+DesktopTool.bundleResourcesLocation()+"Castle_Vox_Instructions.html");
	}
	
	/*************************
		Keep track of all windows
	*************************/
	public void addMe( Object window)
	{
		// Adding a window that is already tracked changes nothing, so a window appears in the list
		// at most once.
		if (!windows.contains(window))
		{
			windows.add(window);
		}
	}

	public static boolean networkGameClosing = false;	// use it like a clutch to bring back to the network connect window. :)
	/**
	 * Set only for the duration of quit, so killMe does not reopen a window while games are
	 * closing.
	 */
	public static boolean quitting = false;
	public void killMe( Object dead)
	{
		// When the last tracked window goes and no quit is running, the join window opens if the
		// networkGameClosing flag is set, clearing the flag, and the start window opens otherwise.
		windows.remove(dead);
		if ( windows.size() == 0)
		{
			if ( !quitting )
			{
				if ( networkGameClosing )
				{
					networkGameClosing = false;
					VJoinGame.show();
				}
				else
				{
					showNewGameWindow();
				}
			}
		}
	}

	public void printActiveWindowList()
	{
		System.out.println("Active window list:");
		for (int i = 0; i < windows.size(); i++)
		{
			System.out.println( " -> " + windows.get(i));
		}
		System.out.println("End of list.");
	}
	
	public void addGame(VoxClient g)
	{
		if (! activeGames.contains(g))
		{
			activeGames.add(g);
		}
	}

	public void killGame(VoxClient g)
	{
		activeGames.remove(g);
	}
	
	public void quit()
	{
		quitting = true;
		// Walks from the last game to the first, because each closing game removes itself from
		// activeGames and walking backwards keeps the remaining indices valid.
		for ( int i=activeGames.size()-1; i>-1; i--)
		{
				((VoxClient)activeGames.get(i)).windowClosing(null);
		}
		// Terminates only when every game has gone; if one stays open, quit returns and the
		// program keeps running.
		if ( activeGames.size() == 0)
		{
			if ( sharewareVersion )
			{
			}
			// Pauses playing music and yields twice before termination.
			if (MusicEngine.isMusicPlaying())
			{
				MusicEngine.pause();
				Thread.yield();
				Thread.yield();
			}
			super.terminate();
		}
		// Cleared in both cases, so a quit that did not finish leaves killMe reopening windows as
		// usual.
		quitting = false;
	}
	

	/*************
		Registration
		(a method of its own so the GUI can be updated once the user has registered)
	*************/
	public void setRegistration()
	{
		// Clears the line first so it can be called again after registration without adding
		// duplicate labels and links.
		regLabelPanel.removeAll();
		
		if (sharewareVersion)
		{
			registration.setText("Castle Vox 1.2 "+Translator.getString("freeversion")+" ");
			regLabelPanel.add(registration);
			SSLink link = new SSLink("Registration Window", Translator.getString("register"));
			link.setFont(regfont);
			regLabelPanel.add(link);
			JLabel cby = new JLabel("- created by ");
			cby.setFont(regfont);
			regLabelPanel.add(cby);
		}
		else
		{
			String regName = Prefs.get("regName", "");
			// A blank stored name is shown as "you".
			if ("".equals(regName.trim()))
				regName = "you";
				
			registration.setText("Castle Vox 1.2 - "+Translator.getString("Registeredto")+" "+regName+" - "+Translator.getString("createdby")+" ");
			regLabelPanel.add(registration);
		}

		// This link is added in both versions, after the version-specific text.
		SSLink link = new SSLink("http://acme.example", "Acme Games");
		link.setFont(regfont);
		regLabelPanel.add(link);
		
		// Revalidate makes the layout pick up the replaced children of the panel.
		regLabelPanel.revalidate();
	}
}
