/*
 * Builds and runs the desktop setup window for the game. The constructor checks the stored
 * license, shows newsletter, plugin or marketing prompts depending on demo state and launch count,
 * builds the new-game frame, and then either starts a headless network host or runs the update and
 * startup checks. The frame's controls are the map list, the starting-position and scenario lists,
 * six player rows and the network checkboxes; savePreferences writes them back, and the setup
 * logic inherited from LuxSetupBase reads them. The create*Menu methods build the menu bar for any
 * frame, and most menu items and buttons route through one actionPerformed dispatcher keyed on
 * action command strings. The inherited started flag means demo mode throughout, and the class
 * tracks open game windows so that quit can close them before shutting down.
 */
package com.sellaza.lux.gui;

import com.sellaza.ui.AddressField;
import com.sellaza.ui.AppConfig;
import com.sellaza.ui.ColorSwatch;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.ImagePanel;
import com.sellaza.ui.LaunchItem;
import com.sellaza.ui.LinkLabel;
import com.sellaza.ui.MarketingSplash;
import com.sellaza.ui.MenuProvider;
import com.sellaza.ui.MusicPlayer;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.PreferenceRadioItem;
import com.sellaza.ui.SoundButton;
import com.sellaza.ui.SoundCheckBox;
import com.sellaza.ui.NewsletterSubscriber;
import com.sellaza.ui.SoundComboBox;
import com.sellaza.ui.SoundEffects;
import com.sellaza.ui.SoundMenuItem;
import com.sellaza.lux.BoardFile;
import com.sellaza.lux.LicenseValidator;
import com.sellaza.lux.Lux;
import com.sellaza.lux.LuxMapGenerator;
import com.sellaza.lux.LuxOptions;
import com.sellaza.lux.LuxSetupBase;
import com.sellaza.lux.mapeditor.MapEditor;
import com.sellaza.lux.netboss.NetBoss;
import com.sellaza.lux.plugin.PluginManager2;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.ApplicationHost;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.FileBrowser;
import com.sellaza.tools.FileUtil;
import com.sellaza.tools.FontFactory;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.HttpUtil;
import com.sellaza.tools.ImageLoader;
import com.sellaza.tools.LogStream;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Settings;
import com.sellaza.tools.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;

/**
 * This class is variant of LuxSetupBase with a gui interface.  It accepts
 * input from the user, calculates the settings then starts the game.
 */
public class LuxMainWindow extends LuxSetupBase implements ActionListener, WindowListener, MenuProvider, ApplicationHost
{
	/**
	 * Game windows registered through addGameWindow and dropped by removeGameWindow. quit closes
	 * each one before the application may exit, and applyChatAndInfoPreferences pushes preference
	 * changes into every entry.
	 */
	private List gameWindows = new java.util.Vector();
	/**
	 * The setup frame, created once by buildNewGameWindow. It stays null in headless mode, so
	 * methods that use it assume a GUI run.
	 */
	protected PersistentFrame newGameFrame;
	/**
	 * Menu bar installed on the setup frame; createMenuBar builds a fresh bar for each frame that
	 * asks for one.
	 */
	JMenuBar menuBar;

	/**
	 * Set as the frame's default button so Enter starts a game; showNewGameWindow reinstalls it if
	 * the root pane no longer has a default button.
	 */
	private SoundButton playGameButton;
	/**
	 * These two buttons exist only in demo mode. register removes them from their parent and nulls
	 * the fields, so any code touching them must check for null first.
	 */
	private SoundButton enterCodeButton;
	private SoundButton orderNowButton;

	/**
	 * Shows the demo game count while in demo mode; register rewrites it with the registered name.
	 */
	JLabel demoLabel;
	JLabel startingPositionLabel;
	/**
	 * Thumbnail of the selected map; setPreviewImage requests the image and imageReady installs it
	 * here.
	 */
	private JLabel previewLabel;


	/**
	 * Startup runs in a fixed order: the menu provider and icon are set, the Mac files are copied,
	 * demo state is decided from the stored license, and the window is built. After that come the
	 * launch counter, the prompts chosen by demo state, and finally headless hosting or the GUI
	 * startup checks. The prompts need the finished frame as their parent, so they come after the
	 * window is built.
	 */
	public LuxMainWindow()
	{
		// Registered before any window is built, so that code asking AppConfig for a menu provider
		// during startup gets this instance.
		AppConfig.setMenuProvider(this);
		// The inherited gui reference points here before anything below might read it.
		gui = this;

		if (!Settings.isHeadless)
			PersistentFrame.setIconPath("globe.gif");

		// On the Mac, bundled boards, cache and themes are copied into the user directory before
		// the map list is filled from it.
		if (Platform.isMac)
			copyInitialMacFiles();

		// started means demo mode. It begins true and is cleared only when the stored name and
		// code pass LicenseValidator, either here or later in register.
		started = true;

		// savedSelection is the number shown as the demo game count; in demo mode a value of 2 or
		// more turns on the rotating marketing prompt further down.
		savedSelection = Preferences2.getInt("savedSelection", 0);

		// Check the license, otherwise show the splash
		String code = Preferences2.getString("regName");
		String codeNum = Preferences2.getString("regCode");
		// A registered copy skips the splash; an invalid or absent stored pair keeps demo mode and
		// shows the splash before the setup frame appears.
		if (LicenseValidator.isValidCode(code, codeNum))
		{
			started = false;
		}
		else
		{
			showSplashScreen();
		}

		// Create a game frame if not headless
		if (!Settings.isHeadless)
		{
			// The window is built after demo state is known, because the layout adds the order and
			// enter-code buttons only in demo mode.
			buildNewGameWindow();
			newGameFrame.show();
			newGameFrame.getRootPane().setDefaultButton(playGameButton);
		}

		// The counter is increased on every launch, headless ones included, so the first launch
		// stores 1.
		int launchCount = Preferences2.getInt("launchCount", 0) + 1;
		Preferences2.setInt("launchCount", launchCount);

		// Registered users may get the newsletter prompt, demo users get marketing
		if (!started)
		{
			if (!(Settings.isTrialBuild) && !Settings.isHeadless)
			{
				// Ask to join the newsletter.  Once only, and not immediately 
				boolean newsletterAsked = Preferences2.getBoolean("newsletterAsked", false);
				// The newsletter prompt appears once, on the first launch whose count exceeds 8,
				// normally the ninth, and the flag is saved first so it never repeats. On launches
				// 4 to 8, and on every later launch after the prompt has been shown, the else
				// branch checks for plugins online instead.
				if (!newsletterAsked && Preferences2.getInt("launchCount") > 8)
				{
					Preferences2.setBoolean("newsletterAsked", true);
					NewsletterSubscriber.subscribe(newGameFrame, "https://studio.example/");
				}
				else
				{
					if (Preferences2.getInt("launchCount") > 3)
					{
						PluginManager2.getInstance().checkForPluginsOnline();
					}
				}
			}
		}
		else
		{
			// Demo prompts rotate through four steps: picks 0 to 2 show a marketing splash and
			// pick 3 runs the online plugin check. The stored value becomes (pick + 1) % 4, so 3
			// goes back to 0. An out-of-range stored value such as 5 shows nothing and stores 2.
			if (savedSelection >= 2 && !Settings.isHeadless)
			{
				int pick = Preferences2.getInt("nag_switcher", 0);
				if (pick == 0)
				{
					new MarketingSplash("Marketing_Plugins.jpg", "init");
				}
				else if (pick == 1)
				{
					new MarketingSplash("Marketing_Online.jpg", "init");
				}
				else if (pick == 2)
				{
					new MarketingSplash("Marketing_Closing.jpg", "init");
				}
				else if (pick == 3)
				{
					PluginManager2.getInstance().checkForPluginsOnline();
				}

				Preferences2.setInt("nag_switcher", (pick + 1) % 4);
			}
		}

		// Start the game, or run the startup checks

		if (Settings.isHeadless)
		{
			// Headless runs have no setup frame, so a NetBoss host starts immediately, using the
			// inherited internet-public setting.
			boolean internetAllowed = isInternetPublic();
			NetBoss boss = new NetBoss(internetAllowed);
			boss.startGame();
		}
		else
		{
			// The GUI path runs the due update check and then the startup helper, both after the
			// setup frame is already visible.
			UpdateChecker.autoCheckIfDue();
			StartupHelper.run();
		}

	}

	// Keeps the demo game count label current
	@Override
	public void advanceSelection()
	{
		// The base class moves savedSelection on; in demo mode the label is rebuilt with the same
		// wording used when the window was first built, so the count it shows stays current.
		super.advanceSelection();

		if (started)
			demoLabel.setText(Strings.get("Demo") + ": " + Strings.get("GameCountStart") + " " + savedSelection + " " + Strings.get("GameCountEnd"));
	}

	// ----------- gui stuff 

	private void buildNewGameWindow()
	{
		// Create the window

		newGameFrame = new PersistentFrame("Lux Delux: The Game of Universal Domination");

		// Turns off the frame's notify setting as soon as it is created, before any listener or
		// content is added.
		newGameFrame.setNotifyEnabled(false);

		// Closing the setup frame goes through windowClosing, which quits when no other windows
		// are open and otherwise only closes the setup window.
		newGameFrame.addWindowListener(this);
		// The frame is sized once by pack, so the fixed preferred sizes set below decide its final
		// size.
		newGameFrame.setResizable(false);

		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

		//  MAP PANEL

		leftPanel.add(Box.createVerticalGlue());

		// Up to 30 rows show before the list scrolls; the entries are filled later by
		// refreshMapList.
		mapList = new SoundComboBox();
		mapList.setMaximumRowCount(30);
		mapList.setOpaque(false);
		leftPanel.add(mapList);

		JPanel arrowPanel = new JPanel();
		arrowPanel.setLayout(new BoxLayout(arrowPanel, BoxLayout.X_AXIS));

		// Left and right buttons scroll through the maps.
		SoundButton backArrow = new SoundButton(" ", new ImageIcon(GraphicsUtil.class.getResource("/arrow_plugin_left.png")));
		backArrow.setOpaque(false);
		int minArrowWidth = 60;
		backArrow.ensureMinWidth(minArrowWidth);
		// Steps back one entry and wraps from index 0 to the last entry. For example, with 20
		// entries at index 0 it moves to 19; if entry 19 is the more-maps link text, the selection
		// moves back two more to 17, so the arrows never land on that link.
		backArrow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				int newSelection = mapList.getSelectedIndex() - 1;
				if (newSelection < 0)
					newSelection = mapList.getItemCount() - 1;

				// Skip over the non-map entries
				if (mapList.getItemAt(newSelection).equals(" \u221e " + Strings.get("Getmoremaps")))
					newSelection -= 2;

				mapList.setSelectedIndex(newSelection);
			}
		});

		// Sets the client property some look-and-feels read to draw the arrow as a plain
		// text-style button.
		backArrow.putClientProperty("JButton.buttonType", "text");
		arrowPanel.add(backArrow);

		// Pad the label to a minimum width
		String pluginsLabel = Strings.get("PluginsButton");
		// Pads both sides one space at a time until the label reaches 18 characters. A 7-character
		// label grows 7, 9, 11, 13, 15, 17, 19 and stops at 19 after six passes, keeping the
		// plugins button at least that wide.
		int minPluginsWidth = 18;
		for (int length = pluginsLabel.length(); length < minPluginsWidth; length += 2)
			pluginsLabel = " " + pluginsLabel + " ";
		SoundButton pluginsButton = new SoundButton(pluginsLabel);
		pluginsButton.setOpaque(false);
		// The plugins button opens the same plugin window as the more-maps list entry.
		pluginsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				PluginWindow.show();
			}
		});
		arrowPanel.add(Box.createHorizontalGlue());
		arrowPanel.add(pluginsButton);
		arrowPanel.add(Box.createHorizontalGlue());

		SoundButton forwardArrow = new SoundButton(" ", new ImageIcon(GraphicsUtil.class.getResource("/arrow_plugin_right.png")));
		forwardArrow.ensureMinWidth(minArrowWidth);
		forwardArrow.setOpaque(false);
		// Steps forward one entry. When that entry is the saved-boards link, it jumps two places.
		// Past the end it wraps to 0. With 20 entries, at index 17 with the link at 18, it moves
		// to 20 and then wraps to 0.
		forwardArrow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// getItemAt returns null for an index past the end of the list, so the literal
				// goes on the left of equals, which keeps the comparison free of a null receiver.
				int newSelection = mapList.getSelectedIndex() + 1;

				// Skip over the non-map entries
				if ((" \u221e " + Strings.get("GotoSavedBoards")).equals(mapList.getItemAt(newSelection)))
					newSelection += 2;

				if (newSelection >= mapList.getItemCount())
					newSelection = 0;

				mapList.setSelectedIndex(newSelection);
			}
		});


		arrowPanel.add(forwardArrow);
		arrowPanel.setOpaque(false);
		leftPanel.add(arrowPanel);

		// A blank label row adds vertical space between the arrow row and the starting-position
		// label.
		JPanel ghastPanel = GraphicsUtil.createPanel();
		ghastPanel.setLayout(new BoxLayout(ghastPanel, BoxLayout.X_AXIS));
		ghastPanel.add(Box.createVerticalGlue());
		ghastPanel.add(new JLabel("    "));
		leftPanel.add(ghastPanel);

		// Size the option lists like the map list
		Dimension mapSize = mapList.getPreferredSize();

		JPanel slp = GraphicsUtil.createPanel();
		slp.setLayout(new BoxLayout(slp, BoxLayout.X_AXIS));
		startingPositionLabel = new JLabel(" " + Strings.get("StartingPosition"));
		slp.add(startingPositionLabel);
		slp.add(Box.createHorizontalGlue());


		leftPanel.add(slp);

		// A one-pixel strut is added on every platform except the Mac, for extra spacing there.
		if (!Platform.isMac)
			leftPanel.add(Box.createVerticalStrut(1));

		// The order of the entries is a contract: the selected index is saved as startingPosCode
		// and is also what startingPositionCode returns. Index 0 is the scenario option, 1 to 3
		// are random countries with even, placed or random armies, and 4 to 6 are selected
		// countries with the same three army modes.
		modeList = new SoundComboBox(new Object[] {
				Strings.get("scenarioSwitch"),
				Strings.get("random") + " " + Strings.get("countries") + " / " + Strings.get("even") + " " + Strings.get("armies"),
				Strings.get("random") + " " + Strings.get("countries") + " / " + Strings.get("placed") + " " + Strings.get("armies"),
				Strings.get("random") + " " + Strings.get("countries") + " / " + Strings.get("random") + " " + Strings.get("armies"),
				Strings.get("selected") + " " + Strings.get("countries") + " / " + Strings.get("even") + " " + Strings.get("armies"),
				Strings.get("selected") + " " + Strings.get("countries") + " / " + Strings.get("placed") + " " + Strings.get("armies"),
				Strings.get("selected") + " " + Strings.get("countries") + " / " + Strings.get("random") + " " + Strings.get("armies")
		});
		modeList.setOpaque(false);
		// Giving the option lists the map list's preferred size makes the three stacked lists the
		// same width.
		modeList.setPreferredSize(mapSize);

		JPanel mlp = GraphicsUtil.createPanel();
		mlp.setLayout(new BoxLayout(mlp, BoxLayout.X_AXIS));
		mlp.add(modeList);
		leftPanel.add(mlp);

		String indicator = "biohazard - ";
		// The selected index is the bio level: getBioLevel returns it and savePreferences stores
		// it as bioLevel, so index 0 means off and index 6 is the last level.
		scenarioList = new SoundComboBox(new Object[] {
				indicator + Strings.get("off"),
				indicator + Strings.get("light"),
				indicator + Strings.get("mild"),
				indicator + Strings.get("medium"),
				indicator + Strings.get("heavy"),
				indicator + Strings.get("extreme"),
				indicator + Strings.get("apocalypse")
		});
		scenarioList.setOpaque(false);
		scenarioList.setPreferredSize(mapSize);

		JPanel slp1 = GraphicsUtil.createPanel();
		slp1.setLayout(new BoxLayout(slp1, BoxLayout.X_AXIS));
		slp1.add(scenarioList);
		leftPanel.add(slp1);


		leftPanel.add(Box.createVerticalGlue());

		// Set up to place the player panels

		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		// The combatants panel uses GridBagLayout so that each player becomes one row of colour
		// swatch, name field and type list.
		JPanel p = new ImagePanel("texture_network.jpg", gb);
		p.setOpaque(false);
		p.setBorder(FontFactory.titledBorder(Strings.get("ChooseTheCombatants")));

		// Add the player control panels

		playerNameFields = new AddressField[6];
		playerTypeBoxes = new SoundComboBox[6];
		playerColourButtons = new ColorSwatch[6];

		// Colour keys are numbered 1 to 6, while name and type keys are numbered 0 to 5.
		// savePreferences writes the same scheme, so changing one side means changing both.
		playerColourButtons[0] = new ColorSwatch(GraphicsUtil.decodeColor(Preferences2.getString("PlayerColours1", "0.15/0.25/0.8")), this);
		playerColourButtons[1] = new ColorSwatch(GraphicsUtil.decodeColor(Preferences2.getString("PlayerColours2", "0.6/0.0/0.0")), this);
		playerColourButtons[2] = new ColorSwatch(GraphicsUtil.decodeColor(Preferences2.getString("PlayerColours3", "0.0/0.6/0.4")), this);
		playerColourButtons[3] = new ColorSwatch(GraphicsUtil.decodeColor(Preferences2.getString("PlayerColours4", "1.0/0.5/0.0")), this);
		playerColourButtons[4] = new ColorSwatch(GraphicsUtil.decodeColor(Preferences2.getString("PlayerColours5", "0.9/0.866/0.9")), this);
		playerColourButtons[5] = new ColorSwatch(GraphicsUtil.decodeColor(Preferences2.getString("PlayerColours6", "0.06/0.0/0.06")), this);

		// NONE keeps the controls at their preferred size, weightx spreads the spare width across
		// the columns, and on the Mac each cell is padded 5 pixels taller.
		c.fill = GridBagConstraints.NONE;
		c.weightx = 1;
		c.ipady = Platform.isMac ? 5 : 0;
		for (int i = 0; i < playerTypeBoxes.length; i++)
		{
			// Reset on each pass because the type cell below sets REMAINDER, which ends the row;
			// without the reset every later cell would start a new row.
			c.gridwidth = 1;

			// The placeholder text is replaced after the loop by names read from preferences.
			playerNameFields[i] = new AddressField(Strings.get("player") + i, 10);
			playerNameFields[i].setAlignmentX(0f);
			playerNameFields[i].setHorizontalAlignment(JTextField.LEFT);
			playerTypeBoxes[i] = new SoundComboBox();
			playerTypeBoxes[i].setMaximumRowCount(35);
			playerColourButtons[i].setOpaque(false);
			gb.setConstraints(playerColourButtons[i], c);
			p.add(playerColourButtons[i]);

			JPanel hp = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			hp.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
			hp.add(playerNameFields[i]);
			hp.setAlignmentX(0f);
			hp.setAlignmentY(0f);
			gb.setConstraints(hp, c);
			hp.setOpaque(false);
			p.add(hp);

			c.gridwidth = GridBagConstraints.REMAINDER;
			JComponent hb = new JPanel();
			if (Platform.isMac)
				hb.setLayout(new BorderLayout(0, 0));
			hb.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
			hb.setAlignmentY(0f);
			hb.add(playerTypeBoxes[i]);
			gb.setConstraints(hb, c);
			playerTypeBoxes[i].setOpaque(false);
			hb.setOpaque(false);
			p.add(hb);
			// Adds the edit popup to each name field, giving it the same editing actions as the
			// Edit menu.
			SoundMenuItem.installEditPopup(playerNameFields[i]);
		}

		// Must run after all six type lists exist and before their preferred widths are compared
		// below, because the widths depend on the entries it adds.
		fillChoiceLists();

		// Give the first two type lists the width of the last one
		if (playerTypeBoxes[0].getPreferredSize().getWidth() < playerTypeBoxes[playerTypeBoxes.length - 1].getPreferredSize().getWidth())
		{
			// When the first list is narrower than the last, the first two lists take the last
			// list's preferred size so that the type column lines up.
			Dimension typeSize = new Dimension((int) playerTypeBoxes[playerTypeBoxes.length - 1].getPreferredSize().getWidth(),
					(int) playerTypeBoxes[playerTypeBoxes.length - 1].getPreferredSize().getHeight());
			playerTypeBoxes[0].setPreferredSize(typeSize);
			playerTypeBoxes[1].setPreferredSize(typeSize);
		}

		JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));

		// Five grid rows in this order: show games, allow network, internet public, fullscreen and
		// more options.
		JPanel networkPanel = new ImagePanel("texture_network.jpg", new GridLayout(5, 1, 1, 0));
		networkPanel.setBorder(FontFactory.titledBorder(Strings.get("NetworkOptions")));
		networkPanel.setOpaque(false);

		JPanel joinPanel = new JPanel();
		joinPanel.setLayout(new BoxLayout(joinPanel, BoxLayout.X_AXIS));
		SoundButton showGamesButton = new SoundButton(Strings.get("ShowNetworkGames"));
		showGamesButton.ensureMinWidth(250);
		// The Show Network Games button and the File menu's join item share this command, so both
		// open the join window and hide this frame.
		showGamesButton.setActionCommand("showJoinWindow");
		showGamesButton.addActionListener(this);
		joinPanel.add(Box.createHorizontalGlue());
		joinPanel.add(showGamesButton);
		joinPanel.add(Box.createHorizontalGlue());
		showGamesButton.setOpaque(false);
		joinPanel.setOpaque(false);
		networkPanel.add(joinPanel);

		// The trailing spaces widen the checkbox so the network panel keeps its width.
		internetPublicCheckBox = new SoundCheckBox(Strings.get("InternetPublic") + "              ", true);
		allowNetworkCheckBox = new SoundCheckBox(Strings.get("AllowNetworkPlayers"), true);
		// In demo mode, ticking the box shows the online marketing splash and unticks it again, so
		// hosting stays off. Otherwise the internet-public box is enabled only while network
		// players are allowed.
		allowNetworkCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Hosting is not available in the demo
				if (allowNetworkCheckBox.isSelected() && started)
				{
					new MarketingSplash("Marketing_Online.jpg", "hosting");
					allowNetworkCheckBox.setSelected(false);
					return;
				}
				internetPublicCheckBox.setEnabled(allowNetworkCheckBox.isSelected());
			}
		});
		allowNetworkCheckBox.setOpaque(false);
		internetPublicCheckBox.setOpaque(false);
		networkPanel.add(allowNetworkCheckBox);
		networkPanel.add(internetPublicCheckBox);

		fullscreenCheckBox = new SoundCheckBox(Strings.get("Fullscreen") + "              ", false);
		fullscreenCheckBox.setOpaque(false);
		networkPanel.add(fullscreenCheckBox);

		JPanel moreOptionsPanel = new JPanel();
		moreOptionsPanel.setLayout(new BoxLayout(moreOptionsPanel, BoxLayout.X_AXIS));
		SoundButton moreOptionsButton = new SoundButton(Strings.get("MoreOptions"));
		moreOptionsButton.ensureMinWidth(250);
		// The More Options button shares the preferences command with the File menu item.
		moreOptionsButton.setActionCommand("preferences");
		moreOptionsButton.addActionListener(this);
		moreOptionsPanel.add(Box.createHorizontalGlue());
		moreOptionsPanel.add(moreOptionsButton);
		moreOptionsPanel.add(Box.createHorizontalGlue());
		moreOptionsButton.setOpaque(false);
		moreOptionsPanel.setOpaque(false);
		networkPanel.add(moreOptionsPanel);
		rightPanel.add(networkPanel, BorderLayout.NORTH);

		JPanel playPanel = new JPanel();
		playPanel.setLayout(new BoxLayout(playPanel, BoxLayout.Y_AXIS));
		playPanel.setOpaque(false);

		SoundButton expansionButton = new SoundButton(Strings.get("ExpansionGames"));
		expansionButton.setOpaque(false);
		expansionButton.ensureMinWidth(250);
		// These buttons reach actionPerformed through their action commands, like the menu items.
		expansionButton.setActionCommand("expansionGames");
		expansionButton.addActionListener(this);
		expansionButton.setAlignmentX(0.5f);

		playGameButton = new SoundButton(Strings.get("PlayAGame"));
		playGameButton.setOpaque(false);
		playGameButton.ensureMinWidth(250);
		playGameButton.setActionCommand("startGame");
		playGameButton.addActionListener(this);
		playGameButton.setAlignmentX(0.5f);

		playPanel.add(Box.createVerticalGlue());
		playPanel.add(expansionButton);
		JPanel expansionPanel = new JPanel();
		expansionPanel.setOpaque(false);
		expansionPanel.add(expansionButton);
		playPanel.add(expansionPanel);
		JPanel playButtonPanel = new JPanel();
		playButtonPanel.setOpaque(false);
		playButtonPanel.add(playGameButton);
		playPanel.add(playButtonPanel);
		playPanel.add(Box.createVerticalGlue());
		rightPanel.add(playPanel, BorderLayout.CENTER);

		JPanel demoPanel = GraphicsUtil.createPanel();
		demoPanel.setLayout(new BoxLayout(demoPanel, BoxLayout.Y_AXIS));
		// The demo label is two points smaller than the default label font.
		demoLabel = new JLabel(Strings.get("Demo") + ": " + Strings.get("GameCountStart") + " " + savedSelection + " " + Strings.get("GameCountEnd"), SwingConstants.CENTER);
		demoLabel.setFont(new Font(demoLabel.getFont().getName(), Font.PLAIN, demoLabel.getFont().getSize() - 2));
		// The order and enter-code buttons exist only in demo mode; register removes them again
		// once a valid code is entered.
		if (started)
		{
			JPanel orderPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			orderPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
			orderPanel.setOpaque(false);
			orderNowButton = new SoundButton(Strings.get("OrderNow"));
			orderNowButton.setOpaque(false);
			orderNowButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					UpdateChecker.openOrderPage("newGameWindow");
				}
			});
			orderPanel.add(orderNowButton);
			orderPanel.add(Box.createHorizontalStrut(40));
			enterCodeButton = new SoundButton(Strings.get("EnterCodeShort"));
			enterCodeButton.setOpaque(false);
			enterCodeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					RegistrationDialog.show(LuxMainWindow.getInstance());
				}
			});
			orderPanel.add(enterCodeButton);
			demoPanel.add(orderPanel);
		}
		else
		{
			// The demo panel, and with it this label, is added to the window only in demo mode, so
			// a registered launch sets the text without showing it.
			demoLabel.setText(Strings.get("RegisteredTo") + ":  " + Preferences2.getString("regName"));
		}

		if (started)
		{
			JPanel demoLabelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			demoLabelPanel.setOpaque(false);
			demoLabelPanel.add(demoLabel);
			demoPanel.add(demoLabelPanel);
			rightPanel.add(demoPanel, BorderLayout.SOUTH);
		}

		JPanel worldPanel = new ImagePanel("texture_network.jpg");
		worldPanel.setLayout(new BoxLayout(worldPanel, BoxLayout.X_AXIS));
		worldPanel.setBorder(FontFactory.titledBorder(Strings.get("ChooseTheWorld")));
		worldPanel.setOpaque(false);
		leftPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		leftPanel.setOpaque(false);
		worldPanel.add(leftPanel);
		worldPanel.add(Box.createHorizontalStrut(10));

		// The preview holds at least 170 by 140 pixels so that the layout does not jump while
		// thumbnails load.
		previewLabel = new JLabel();
		previewLabel.setBorder(null);
		previewLabel.setIconTextGap(0);
		previewLabel.setMinimumSize(new Dimension(170, 140));
		previewLabel.setVerticalAlignment(SwingConstants.TOP);
		previewLabel.setHorizontalAlignment(SwingConstants.CENTER);

		JPanel previewPanel = new JPanel(new BorderLayout());
		previewPanel.setLayout(new BoxLayout(previewPanel, BoxLayout.Y_AXIS));
		previewPanel.setOpaque(false);
		previewPanel.add(previewLabel, BorderLayout.NORTH);
		previewPanel.setBorder(null);
		previewPanel.setMinimumSize(new Dimension(170, 140));
		previewPanel.setPreferredSize(new Dimension(170, 140));
		worldPanel.add(previewPanel);

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
		topPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));

		JPanel logoPanel = new JPanel();
		logoPanel.setLayout(new BoxLayout(logoPanel, BoxLayout.Y_AXIS));
		logoPanel.setOpaque(false);
		// Reserves a fixed 215 by 161 pixel area at the top left, above the optional site link.
		logoPanel.add(Box.createRigidArea(new Dimension(215, 161)));
		// The site link is added only when no affiliateURL preference is stored.
		if (Preferences2.getString("affiliateURL", null) == null)
		{
			LinkLabel siteLink = new LinkLabel("studio.example");
			siteLink.setOpaque(false);
			siteLink.setAlignmentX(1.0f);
			JPanel linkPanel = new JPanel();
			linkPanel.setOpaque(false);
			linkPanel.setLayout(new BorderLayout(0, 0));
			linkPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 1, 20));
			linkPanel.add(siteLink, BorderLayout.EAST);
			logoPanel.add(linkPanel);
		}
		topPanel.add(logoPanel);
		topPanel.add(worldPanel);

		JPanel combatantsPanel = new JPanel();
		combatantsPanel.setLayout(new BoxLayout(combatantsPanel, BoxLayout.Y_AXIS));
		combatantsPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 0));
		combatantsPanel.add(p);

		JPanel bottomPanel = new JPanel(new BorderLayout(0, 0));
		bottomPanel.add(combatantsPanel, BorderLayout.CENTER);
		bottomPanel.add(rightPanel, BorderLayout.EAST);
		combatantsPanel.setOpaque(false);
		rightPanel.setOpaque(false);
		topPanel.setOpaque(false);
		bottomPanel.setOpaque(false);

		// The background panel holds the top row (logo space and world chooser) above the bottom
		// row (combatants and network/play column).
		JPanel contentPanel = new ImagePanel("texture_background.jpg", true, true, null);
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		contentPanel.add(topPanel);
		contentPanel.add(bottomPanel);
		newGameFrame.setContentPane(contentPanel);

		// Default the first player's name to the system user name
		String firstPlayerName = Preferences2.getString("playerNames0", null);
		if (firstPlayerName == null)
		{
			// The first word of the user name is kept, two account names are replaced, and the
			// result is cut to six characters with a random suffix from 0 to 99 added. For
			// example, "mapmaker one" becomes "mapmaker", then "mapmak", then something like
			// "mapmak7".
			String userName = System.getProperty("user.name").trim();
			int spaceIndex = userName.indexOf(' ');
			if (spaceIndex != -1)
				userName = userName.substring(0, spaceIndex);

			// The names are compared in lower case, so "Administrator" and "ADMINISTRATOR" are
			// both replaced.
			if (userName.toLowerCase().trim().equals("default"))
				userName = "luxer";
			else if (userName.toLowerCase().trim().equals("administrator"))
				userName = "silly";

			if (userName.length() > 6)
				userName = userName.substring(0, 6);

			firstPlayerName = userName + random.nextInt(100);
		}
		playerNameFields[0].setText(firstPlayerName);
		// Slots 1 to 5 fall back to fixed default names when nothing is saved.
		playerNameFields[1].setText(Preferences2.getString("playerNames1", "Marx"));
		playerNameFields[2].setText(Preferences2.getString("playerNames2", "Gaben"));
		playerNameFields[3].setText(Preferences2.getString("playerNames3", "YumCake"));
		playerNameFields[4].setText(Preferences2.getString("playerNames4", "Zoodiac"));
		playerNameFields[5].setText(Preferences2.getString("playerNames5", "Lux Luthor"));

		// Types are restored before the action listeners are attached, so restoring them does not
		// run the changePlayer handler, which would rewrite preferences and could show the
		// no-human warning.
		playerTypeBoxes[0].setSelectedItem(Preferences2.getString("playerTypes0", "Human"));
		playerTypeBoxes[1].setSelectedItem(Preferences2.getString("playerTypes1", "Communist"));
		playerTypeBoxes[2].setSelectedItem(Preferences2.getString("playerTypes2", "Pixie"));
		playerTypeBoxes[3].setSelectedItem(Preferences2.getString("playerTypes3", "Cluster"));
		playerTypeBoxes[4].setSelectedItem(Preferences2.getString("playerTypes4", "Yakool"));
		playerTypeBoxes[5].setSelectedItem(Preferences2.getString("playerTypes5", "-- " + Strings.get("Hard") + " --"));
		// Every type list shares the changePlayer command; actionPerformed finds the slot by
		// comparing the event source with each list.
		for (int i = 0; i < playerTypeBoxes.length; i++)
		{
			playerTypeBoxes[i].setActionCommand("changePlayer");
			playerTypeBoxes[i].addActionListener(this);
		}

		// Selects the saved map name, or the fallback name when none is saved.
		mapList.setSelectedItem(Preferences2.getString("mapSelector", "Classic Widescreen"));

		// -1 means no startingPosCode is saved yet, so the value is taken from the legacy country
		// preference. When that is also missing it defaults to 2, random countries with placed
		// armies.
		int startingPosition = Preferences2.getInt("startingPosCode", -1);
		if (startingPosition == -1)
		{
			String countryPrefs = Preferences2.getString("saved561initialCountryPrefs", null);
			if (countryPrefs == null)
				startingPosition = 2;
			else
				startingPosition = startingPositionCode(countryPrefs);
		}
		modeList.setSelectedIndex(startingPosition);

		// Network play starts ticked only when it was saved that way and the copy is registered,
		// so a demo never opens with hosting on.
		allowNetworkCheckBox.setSelected(Preferences2.getBoolean("allowNetworkPlayers", false) && !started);
		internetPublicCheckBox.setSelected(Preferences2.getBoolean("internetPublic", true));
		// Keeps the internet-public box enabled only while network players are allowed, the same
		// rule the allow-network listener applies.
		internetPublicCheckBox.setEnabled(allowNetworkCheckBox.isSelected());
		fullscreenCheckBox.setSelected(Preferences2.getBoolean("fullscreen", false));
		scenarioList.setSelectedIndex(Preferences2.getInt("bioLevel", 0));

		Settings.apply();
		// The map list is filled only now, after Settings.apply, with the saved map name passed
		// in.
		refreshMapList(Preferences2.getString("mapSelector", "Classic Widescreen"));

		// Attached after the list is filled and selected, so building the list does not open
		// windows or trigger extra preview loads.
		mapList.addActionListener(new ActionListener() {
			// Starts as the saved map name so that a link entry chosen first can still be undone.
			private String lastSelection = Preferences2.getString("mapSelector", "Classic Widescreen");

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// While mapListUpdating is set, selection changes come from rebuilding the list
				// and are ignored.
				if (mapListUpdating)
					return;

				// The link entries open a window and restore the previous map
				if ((" \u221e " + Strings.get("Getmoremaps")).equals(mapList.getSelectedItem()))
				{
					// Both link entries open something and then put back the previous map. That
					// setSelectedItem call runs this listener again with the real map, which takes
					// the else branch and refreshes players and preview.
					PluginWindow.show();
					if (lastSelection != null)
						mapList.setSelectedItem(lastSelection);
				}
				else if ((" \u221e " + Strings.get("GotoSavedBoards")).equals(mapList.getSelectedItem()))
				{
					FileBrowser.open(AppPaths.getUserDir() + "Boards" + File.separator + "Saved");
					if (lastSelection != null)
						mapList.setSelectedItem(lastSelection);
				}
				else
				{
					updatePlayerAvailability();
					setPreviewImage();
				}
				// Recorded after every event, so after a link entry it holds the restored map
				// rather than the link.
				lastSelection = getSelectedMapName();
			}
		});
		// The starting-position choice decides whether scenario rules apply, so a change there can
		// enable or disable player slots.
		modeList.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updatePlayerAvailability();
			}
		});

		// Brings the slots and preview in line with the restored selections, because the listeners
		// above were not attached while those were set.
		updatePlayerAvailability();
		setPreviewImage();

		// The menu bar is added before pack so its height counts in the frame size; the saved
		// location is applied after pack.
		menuBar = createMenuBar(newGameFrame);
		newGameFrame.setJMenuBar(menuBar);
		newGameFrame.pack();
		newGameFrame.restoreLocation("newGame");

		// Track names are registered before playback starts.
		MusicPlayer.setTracks(new String[] { "LD_MainTheme.ogg", "LD_Scenario1.ogg", "LD_Scenario2.ogg", "LD_Medieval.ogg",
				"LD_GameOver.ogg", "AHL_themeMusic.ogg", "AHL_gameMusic.ogg", "AEL_themeMusic.ogg",
				"AEL_gameMusic1.ogg", "AEL_gameMusic2.ogg", "AEL_gameMusic3.ogg", "AEL_gameMusic4.ogg" });
		MusicPlayer.start(21);
	}

	private void setBioLevelEnabled(boolean enabled)
	{
		scenarioList.setEnabled(enabled);
	}

	/**
	 * A global override of anything other than -1 wins. A missing scenario list, as in a headless
	 * run, gives 0. Otherwise the selected index is the level.
	 */
	public int getBioLevel()
	{
		if (Lux.bioLevelOverride != -1)
			return Lux.bioLevelOverride;

		if (scenarioList == null)
			return 0;

		return scenarioList.getSelectedIndex();
	}

	// Converts the old country/army preferences into a starting position index
	private int startingPositionCode(String countryPrefs)
	{
		if (Preferences2.getBoolean("useScenario", false))
			return 0;

		// With no saved army preference, the placed setting is assumed, so random countries alone
		// gives 2.
		String armyPrefs = Preferences2.getString("initialArmies", Strings.get("placed"));
		if (countryPrefs.equals(Strings.get("random")))
		{
			if (armyPrefs.equals(Strings.get("even")))
				return 1;
			if (armyPrefs.equals(Strings.get("placed")))
				return 2;
			return 3;
		}

		if (armyPrefs.equals(Strings.get("even")))
			return 4;
		if (armyPrefs.equals(Strings.get("placed")))
			return 5;
		return 6;
	}

	private void setPreviewImage()
	{
		try
		{
			// An empty list has no selected item, and then nothing is loaded.
			Object selectedItem = mapList.getSelectedItem();
			if (selectedItem == null)
				return;

			String selected = selectedItem.toString();
			// Only the text after the last slash is used as the map name; with no slash,
			// lastIndexOf gives -1 and the whole string is kept.
			String mapName = selected.substring(selected.lastIndexOf('/') + 1);
			String imageName;
			// The map-generator header entry uses one shared thumbnail name.
			if (mapName.equals(" -- " + Strings.get("MapGenerators") + " -- "))
			{
				imageName = "mapgen";
			}
			else
			{
				// The map's file name is made into a thumbnail name: spaces become %20, and
				// commas, semicolons, colons, exclamation marks, slashes and ampersands are
				// removed. For example, "Old World: Part 2!" becomes "Old%20World%20Part%202".
				imageName = getMapFileName(mapName).replaceAll(" ", "%20").replaceAll(",", "").replaceAll(";", "").replaceAll(":", "")
						.replaceAll("!", "").replaceAll("/+", "").replaceAll("&", "");
			}
			// The request is made with id 0, and imageReady below installs the loaded icon.
			ImageLoader.load("https://studio.example/plugins/images/" + imageName + "_thumb.jpg", 0, getInstance());
		}
		catch (Exception e)
		{
			System.out.println("setPreviewImage: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * The id is ignored because only the preview uses this callback here. The image must be an
	 * Icon, or the cast throws.
	 */
	@Override
	public void imageReady(int id, Object image)
	{
		previewLabel.setIcon((Icon) image);
		previewLabel.repaint();
	}

	/**
	 * True when the selected entry is at or after the first generator index, or when any bio level
	 * is set. For example, bio level 2 on an ordinary map still counts as a generator game.
	 */
	public boolean mapGeneratorSelected()
	{
		Platform.log("mapGeneratorSelected() - " + mapList.getSelectedIndex() + " - " + getBioLevel());
		return mapList.getSelectedIndex() >= firstGeneratorIndex() || getBioLevel() > 0;
	}

	// Disables the player slots that the selected scenario does not use
	private void updatePlayerAvailability()
	{
		String mapName = getSelectedMapName();
		// A null or blank map name leaves every slot as it is.
		if (mapName != null && !"".equals(mapName.trim()))
		{
			int scenarioPlayers = 0;
			boolean scenario = useScenario();
			if (useScenario())
			{
				// For generator entries the player count comes from the generator; otherwise the
				// board file is opened. If reading the board fails, the count stays 0.
				if (mapList.getSelectedIndex() >= firstGeneratorIndex())
				{
					scenarioPlayers = getScenarioPlayersForMapGenerator(PluginManager2.getInstance().getMapGenerator(mapName), mapName);
				}
				else
				{
					try
					{
						scenarioPlayers = new BoardFile(mapName, true).getScenarioPlayersMinusEmpty();
					}
					catch (Exception e)
					{
					}
				}
			}

			String noPlayer = "<" + Strings.get("noplayer") + ">";
			for (int i = 0; i < 6; i++)
			{
				// In scenario mode only the first scenarioPlayers slots stay enabled. For example,
				// a four-player scenario enables slots 0 to 3 and disables 4 and 5; outside
				// scenario mode every slot is enabled.
				playerColourButtons[i].setEnabled(!scenario || i < scenarioPlayers);
				playerNameFields[i].setEnabled(!scenario || i < scenarioPlayers);
				playerTypeBoxes[i].setEnabled(!scenario || i < scenarioPlayers);
				if (scenario)
				{
					// Scenario slots may not be empty, so the no-player entry is removed. A slot
					// that had it selected first moves to index 1.
					if (playerTypeBoxes[i].containsItem((Object) noPlayer))
					{
						if (playerTypeBoxes[i].getSelectedText().equals(noPlayer))
							playerTypeBoxes[i].setSelectedIndex(1);
						playerTypeBoxes[i].removeItem(noPlayer);
					}
				}
				else if (i > 1 && !playerTypeBoxes[i].containsItem((Object) noPlayer))
				{
					// Outside scenario mode, slots 2 to 5 get the no-player entry back. Slots 0
					// and 1 never get it, so a game always has at least two players.
					playerTypeBoxes[i].addItem(noPlayer);
				}
			}
		}
	}

	/**
	 * Enables every slot and restores the no-player entry on slots 2 to 5, the same result as the
	 * non-scenario path of updatePlayerAvailability.
	 */
	private void enableAllPlayers()
	{
		for (int i = 0; i < 6; i++)
		{
			playerColourButtons[i].setEnabled(true);
			playerNameFields[i].setEnabled(true);
			playerTypeBoxes[i].setEnabled(true);
			if (i > 1 && !playerTypeBoxes[i].containsItem((Object) ("<" + Strings.get("noplayer") + ">")))
				playerTypeBoxes[i].addItem("<" + Strings.get("noplayer") + ">");
		}
	}

	/**
	 * The first generator index itself gives 6. Later generator entries ask their generator. Other
	 * maps read the board's total scenario players, and a board that fails to load gives 0.
	 */
	public int getScenarioPlayerCount()
	{
		if (mapList.getSelectedIndex() == firstGeneratorIndex())
			return 6;

		if (mapList.getSelectedIndex() > firstGeneratorIndex())
		{
			String mapName = getSelectedMapName();
			return getScenarioPlayersForMapGenerator(PluginManager2.getInstance().getMapGenerator(mapName), mapName);
		}

		try
		{
			return new BoardFile(getSelectedMapName(), true).getTotalScenarioPlayers();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Asks the generator for its scenario player count as text and parses it. A null generator, a
	 * failed call or text that is not a number all give 0 after logging.
	 */
	public static int getScenarioPlayersForMapGenerator(LuxMapGenerator generator, String mapName)
	{
		try
		{
			return Integer.parseInt(generator.message("scenarioPlayerCount", mapName));
		}
		catch (Exception e)
		{
			Platform.log("getScenarioPlayersForMapGenerator exception: " + e);
			return 0;
		}
	}

	/**
	 * Copies the bundled Boards, Cache and Themes folders into the user directory on the Mac.
	 */
	private void copyInitialMacFiles()
	{
		Platform.log("Lux -> check copying over initial mac os x install files ");
		boolean themesMissing = false;
		File themes = new File(AppPaths.getUserDir() + "Themes");
		// && binds tighter than ||, so this reads: the Themes entry is missing, or it is an empty
		// directory.
		if (!themes.exists() || themes.isDirectory() && themes.list().length == 0)
			themesMissing = true;

		// The copy runs when the copy flag is not yet set, or when the themes are missing even
		// though it is set.
		if (!Preferences2.getBoolean("initialResCopy6.643", false) || themesMissing)
		{
			// The flag is set before copying, so a failed copy is not retried on later launches
			// unless the themes check fails again.
			Preferences2.setBoolean("initialResCopy6.643", true);
			try
			{
				FileUtil.copyDirectory(AppPaths.getInstallDir() + "Boards", AppPaths.getUserDir() + "Boards");
				FileUtil.copyDirectory(AppPaths.getInstallDir() + "Cache", AppPaths.getUserDir() + "Cache");
				FileUtil.copyDirectory(AppPaths.getInstallDir() + "Themes", AppPaths.getUserDir() + "Themes");
			}
			catch (Throwable e)
			{
				Platform.log("Lux -> error copying over initial mac os x install files: " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fixed path in the user directory that exitApplication marks hidden on Windows.
	 */
	public static String getHiddenMarkerPath()
	{
		return AppPaths.getUserDir() + ".net.vul.62";
	}

	@Override
	public int getSavedSelection()
	{
		return savedSelection;
	}

	/**
	 * Demo mode is the started flag; it stays true until a valid license is found or registered.
	 */
	public boolean isDemo()
	{
		return started;
	}

	/**
	 * The Radio menu is added only when the radioMenu preference is true; the other four menus are
	 * always present.
	 */
	@Override
	public JMenuBar createMenuBar(JFrame frame)
	{
		JMenuBar bar = new JMenuBar();
		bar.add(createFileMenu(frame));
		bar.add(createEditMenu());
		bar.add(createOnlineMenu());
		if (Preferences2.getBoolean("radioMenu", false))
			bar.add(createRadioMenu());
		bar.add(createHelpMenu());
		return bar;
	}

	/**
	 * The short overloads default to an Open shortcut and no listener notification.
	 */
	@Override
	public JMenu createFileMenu(JFrame frame)
	{
		return createFileMenu(frame, true);
	}

	@Override
	public JMenu createFileMenu(JFrame frame, boolean openShortcut)
	{
		return createFileMenu(frame, openShortcut, false);
	}

	/**
	 * frame may be null. In that case the menu has no Close item, and the close handler captures
	 * frame and notifyListeners for later use.
	 */
	@Override
	public JMenu createFileMenu(final JFrame frame, boolean openShortcut, final boolean notifyListeners)
	{
		int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

		JMenu menu = new JMenu(Strings.get("File"));
		// Mnemonics are set everywhere except the Mac; the accelerators use the platform's menu
		// shortcut key.
		if (!Platform.isMac)
			menu.setMnemonic(KeyEvent.VK_F);

		JMenuItem newGameItem = new SoundMenuItem(Strings.get("NewGame"));
		newGameItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		newGameItem.setActionCommand("showNewGameWindow");
		newGameItem.addActionListener(this);
		menu.add(newGameItem);

		JMenuItem openItem = new SoundMenuItem(Strings.get("OpenSavedGame"));
		if (openShortcut)
			openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		openItem.setActionCommand("openSavedGame");
		openItem.addActionListener(this);
		menu.add(openItem);

		JMenuItem joinItem = new SoundMenuItem(Strings.get("JoinNetworkGame"));
		joinItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		joinItem.setActionCommand("showJoinWindow");
		joinItem.addActionListener(this);
		menu.add(joinItem);

		menu.addSeparator();

		JMenuItem pluginItem = new SoundMenuItem(Strings.get("PluginManager"));
		pluginItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		pluginItem.setActionCommand("plugins");
		pluginItem.addActionListener(this);
		menu.add(pluginItem);

		JMenuItem prefsItem = new SoundMenuItem(Strings.get("Preferences"));
		prefsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		prefsItem.setActionCommand("preferences");
		prefsItem.addActionListener(this);
		menu.add(prefsItem);

		JMenuItem recordItem = new SoundMenuItem(Strings.get("RecordBook"));
		recordItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		recordItem.setActionCommand("recordBook");
		recordItem.addActionListener(this);
		menu.add(recordItem);

		JMenuItem editorItem = new SoundMenuItem(Strings.get("MapEditor"));
		editorItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		editorItem.setActionCommand("mapEditor");
		editorItem.addActionListener(this);
		menu.add(editorItem);

		menu.addSeparator();

		// Demo copies offer code entry and online registration; registered copies offer a
		// registration change and a key request page.
		if (started)
		{
			JMenuItem codeItem = new SoundMenuItem(Strings.get("EnterCode"));
			codeItem.setActionCommand("enterCode");
			codeItem.addActionListener(this);
			menu.add(codeItem);

			JMenuItem registerItem = new SoundMenuItem(Strings.get("RegisterOnline"));
			registerItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					UpdateChecker.openOrderPage("luxmenu");
				}
			});
			menu.add(registerItem);
		}
		else
		{
			JMenuItem codeItem = new SoundMenuItem(Strings.get("ChangeRegistration"));
			codeItem.setActionCommand("enterCode");
			codeItem.addActionListener(this);
			menu.add(codeItem);

			JMenuItem steamItem = new SoundMenuItem(Strings.get("GetSteamKey"));
			steamItem.setActionCommand("getSteamKey");
			steamItem.addActionListener(this);
			menu.add(steamItem);
		}

		if (frame != null)
		{
			menu.addSeparator();
			JMenuItem closeItem = new SoundMenuItem(Strings.get("Close"));
			closeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			closeItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// In notify mode the frame is not disposed. Each of its window listeners gets
					// windowClosing with a null event, so those listeners must accept null. A
					// frame with no listeners is left open.
					if (notifyListeners)
					{
						// Let the frame's listeners handle the close
						try
						{
							WindowListener[] listeners = frame.getWindowListeners();
							if (listeners.length <= 0)
								return;
							for (int i = 0; i < listeners.length; i++)
								listeners[i].windowClosing(null);
						}
						catch (Exception ex)
						{
						}
						return;
					}
					// In the default mode the frame is hidden and disposed directly, and no window
					// listener sees a windowClosing event.
					frame.hide();
					frame.dispose();
				}
			});
			menu.add(closeItem);
		}

		// The Exit item is added only off the Mac.
		if (!Platform.isMac)
		{
			JMenuItem exitItem = new SoundMenuItem(Strings.get("ExitLux"));
			exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			exitItem.setActionCommand("quit");
			exitItem.addActionListener(this);
			menu.add(exitItem);
		}
		return menu;
	}

	@Override
	public JMenu createEditMenu()
	{
		JMenu menu = new JMenu(Strings.get("Edit"));
		if (!Platform.isMac)
			menu.setMnemonic(KeyEvent.VK_E);

		// The editor-kit actions work on whichever text component has focus, so these items act on
		// the player name fields and other text fields without any wiring of their own.
		JMenuItem cutItem = new SoundMenuItem(new DefaultEditorKit.CutAction());
		cutItem.setText(Strings.get("Cut"));
		cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.add(cutItem);

		JMenuItem copyItem = new SoundMenuItem(new DefaultEditorKit.CopyAction());
		copyItem.setText(Strings.get("Copy"));
		copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.add(copyItem);

		JMenuItem pasteItem = new SoundMenuItem(new DefaultEditorKit.PasteAction());
		pasteItem.setText(Strings.get("Paste"));
		pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.add(pasteItem);
		return menu;
	}

	@Override
	public JMenu createOnlineMenu()
	{
		JMenu menu = new JMenu(Strings.get("Online"));
		if (!Platform.isMac)
			menu.setMnemonic(KeyEvent.VK_O);

		JMenuItem homeItem = new SoundMenuItem("Example Studio");
		homeItem.setActionCommand("gotoSellaza");
		homeItem.addActionListener(this);
		menu.add(homeItem);

		JMenuItem forumsItem = new SoundMenuItem(Strings.get("UserForums"));
		// Alt is added to these shortcuts to keep them apart from the File menu's plain
		// shortcut-key shortcuts on W and R.
		forumsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK));
		forumsItem.setActionCommand("gotoForums");
		forumsItem.addActionListener(this);
		menu.add(forumsItem);

		JMenuItem wikiItem = new SoundMenuItem("Lux " + Strings.get("Documentation"));
		wikiItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK));
		wikiItem.setActionCommand("gotoWiki");
		wikiItem.addActionListener(this);
		menu.add(wikiItem);

		JMenuItem rankingsItem = new SoundMenuItem(Strings.get("WorldWideRankings"));
		rankingsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK));
		rankingsItem.setActionCommand("gotoRankings");
		rankingsItem.addActionListener(this);
		menu.add(rankingsItem);

		menu.addSeparator();

		JMenuItem bugItem = new SoundMenuItem(Strings.get("ReportABug"));
		bugItem.setActionCommand("bugReport");
		bugItem.addActionListener(this);
		menu.add(bugItem);

		JMenuItem featureItem = new SoundMenuItem(Strings.get("RequestAFeature"));
		featureItem.setActionCommand("featureRequest");
		featureItem.addActionListener(this);
		menu.add(featureItem);

		menu.addSeparator();

		JMenuItem mapNotesItem = new SoundMenuItem(Strings.get("MakeYourOwnMap"));
		mapNotesItem.setActionCommand("showMapNotes");
		mapNotesItem.addActionListener(this);
		menu.add(mapNotesItem);

		JMenuItem aiNotesItem = new SoundMenuItem(Strings.get("CodeYourOwnAI"));
		aiNotesItem.setActionCommand("showAINotes");
		aiNotesItem.addActionListener(this);
		menu.add(aiNotesItem);

		menu.addSeparator();

		JMenuItem iosItem = new SoundMenuItem("Lux DLX for iOS");
		iosItem.setActionCommand("gotoIOS");
		iosItem.addActionListener(this);
		menu.add(iosItem);

		JMenuItem androidItem = new SoundMenuItem("Lux DLX for Android");
		androidItem.setActionCommand("gotoAndroid");
		androidItem.addActionListener(this);
		menu.add(androidItem);

		menu.addSeparator();

		JMenuItem facebookItem = new SoundMenuItem("Facebook");
		facebookItem.setActionCommand("gotoFacebook");
		facebookItem.addActionListener(this);
		menu.add(facebookItem);

		JMenuItem twitterItem = new SoundMenuItem("Twitter");
		twitterItem.setActionCommand("gotoTwitter");
		twitterItem.addActionListener(this);
		menu.add(twitterItem);

		menu.addSeparator();

		JMenuItem newsletterItem = new SoundMenuItem(Strings.get("SellazaNewsletter"));
		newsletterItem.setActionCommand("newsletter");
		newsletterItem.addActionListener(this);
		menu.add(newsletterItem);

		JMenuItem updateItem = new SoundMenuItem(Strings.get("CheckForUpdate"));
		updateItem.setActionCommand("updateCheck");
		updateItem.addActionListener(this);
		menu.add(updateItem);
		return menu;
	}

	@Override
	public JMenu createRadioMenu()
	{
		JMenu menu = new JMenu(Strings.get("Radio"));
		if (!Platform.isMac)
			menu.setMnemonic(KeyEvent.VK_R);

		Preferences2.getString("radioPreference", "WindowsMedia");
		// The platform decides the player entries: one launcher on the Mac, three preference
		// choices on Windows, and a launcher script elsewhere.
		if (Platform.isMac)
		{
			menu.add(new LaunchItem("iTunes"));
		}
		else if (Platform.isWindows)
		{
			menu.add(new PreferenceRadioItem("RealPlayer", "radioPreference", "RealPlayer", "WindowsMedia"));
			menu.add(new PreferenceRadioItem("Windows Media Player", "radioPreference", "WindowsMedia", "WindowsMedia"));
			menu.add(new PreferenceRadioItem("WinAmp", "radioPreference", "WinAmp", "WindowsMedia"));
		}
		else
		{
			menu.add(new LaunchItem("linuxradio.sh"));
		}

		menu.addSeparator();

		// Each station item hands one fixed stream address to UpdateChecker.openRadioStream.
		JMenuItem popsicleItem = new SoundMenuItem("Ambient Popsicle");
		popsicleItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				UpdateChecker.openRadioStream("http://popsicle.groovera.com/listen.pls");
			}
		});
		menu.add(popsicleItem);

		JMenuItem barStarItem = new SoundMenuItem("BarStar Radio");
		barStarItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				UpdateChecker.openRadioStream("http://stream-host.example:8080");
			}
		});
		menu.add(barStarItem);

		JMenuItem grooveSaladItem = new SoundMenuItem("Groove Salad");
		grooveSaladItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				UpdateChecker.openRadioStream("http://www.somafm.com/groovesalad.pls");
			}
		});
		menu.add(grooveSaladItem);

		JMenuItem indiePopItem = new SoundMenuItem("Indie Pop Rocks");
		indiePopItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				UpdateChecker.openRadioStream("http://www.somafm.com/indiepop.pls");
			}
		});
		menu.add(indiePopItem);

		JMenuItem jetCityItem = new SoundMenuItem("Jet City Lounge");
		jetCityItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				UpdateChecker.openRadioStream("http://jetcitylounge.groovera.com/listen.pls");
			}
		});
		menu.add(jetCityItem);

		JMenuItem lowMercuryItem = new SoundMenuItem("Low Mercury");
		lowMercuryItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				UpdateChecker.openRadioStream("http://lowmercury.groovera.com/listen.pls");
			}
		});
		menu.add(lowMercuryItem);

		JMenuItem classicalItem = new SoundMenuItem("Mostly Classical");
		classicalItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				UpdateChecker.openRadioStream("http://www.sky.fm/mp3/classical.pls");
			}
		});
		menu.add(classicalItem);

		JMenuItem secretAgentItem = new SoundMenuItem("Secret Agent");
		secretAgentItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				UpdateChecker.openRadioStream("http://www.somafm.com/secretagent.pls");
			}
		});
		menu.add(secretAgentItem);

		JMenuItem spaceStationItem = new SoundMenuItem("Space Station Soma");
		spaceStationItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				UpdateChecker.openRadioStream("http://somafm.com/spacestation.pls");
			}
		});
		menu.add(spaceStationItem);

		JMenuItem smoothJazzItem = new SoundMenuItem("SmoothJazz.com");
		smoothJazzItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				UpdateChecker.openRadioStream("http://smoothjazz.com/streams/smoothjazz_128.pls");
			}
		});
		menu.add(smoothJazzItem);

		JMenuItem eightiesItem = new SoundMenuItem("The 80's Channel");
		eightiesItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				UpdateChecker.openRadioStream("http://club977.com/CLUB977HI.pls");
			}
		});
		menu.add(eightiesItem);

		JMenuItem tranceItem = new SoundMenuItem("Vocal Trance");
		tranceItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				UpdateChecker.openRadioStream("http://www.di.fm/mp3/vocaltrance.pls");
			}
		});
		menu.add(tranceItem);
		return menu;
	}

	@Override
	public JMenu createHelpMenu()
	{
		JMenu menu = new JMenu(Strings.get("Help"));
		if (!Platform.isMac)
			menu.setMnemonic(KeyEvent.VK_H);

		// Help items send their action commands to actionPerformed, which opens the matching notes
		// or window.
		JMenuItem aboutItem = new SoundMenuItem(Strings.get("AboutLux"));
		aboutItem.setActionCommand("showAboutLux");
		aboutItem.addActionListener(this);
		menu.add(aboutItem);

		JMenuItem rulesItem = new SoundMenuItem(Strings.get("TheRulesOfLux"));
		rulesItem.setActionCommand("showRulesNotes");
		rulesItem.addActionListener(this);
		menu.add(rulesItem);

		JMenuItem guideItem = new SoundMenuItem(Strings.get("LuxGuide"));
		guideItem.setActionCommand("showLuxGuide");
		guideItem.addActionListener(this);
		menu.add(guideItem);

		menu.addSeparator();

		JMenuItem shortcutsItem = new SoundMenuItem(Strings.get("KeyboardShortcuts"));
		shortcutsItem.setActionCommand("showKeyboardShortcuts");
		shortcutsItem.addActionListener(this);
		menu.add(shortcutsItem);

		JMenuItem prefsNotesItem = new SoundMenuItem(Strings.get("PreferencesExplanations"));
		prefsNotesItem.setActionCommand("showPrefsNotes");
		prefsNotesItem.addActionListener(this);
		menu.add(prefsNotesItem);

		JMenuItem hostingItem = new SoundMenuItem(Strings.get("HostingTips"));
		hostingItem.setActionCommand("showHostingNotes");
		hostingItem.addActionListener(this);
		menu.add(hostingItem);

		JMenuItem tutorialItem = new SoundMenuItem(Strings.get("RestartTutorial"));
		tutorialItem.setActionCommand("restartTutorial");
		tutorialItem.addActionListener(this);
		menu.add(tutorialItem);

		menu.addSeparator();

		JMenuItem changelogItem = new SoundMenuItem(Strings.get("Changelog"));
		changelogItem.setActionCommand("showChangelog");
		changelogItem.addActionListener(this);
		menu.add(changelogItem);
		return menu;
	}

	/**
	 * Stops the music, marks the marker file hidden on Windows, and ends the JVM, without saving
	 * preferences.
	 */
	@Override
	public void exitApplication()
	{
		MusicPlayer.shutdown();
		if (Platform.isWindows)
		{
			try
			{
				// A failure to hide the file is printed and ignored, so exit always continues.
				FileUtil.setHidden(getHiddenMarkerPath(), true);
			}
			catch (Exception e)
			{
				System.out.println("Hide n seek failed. No biggie.");
			}
		}
		System.exit(0);
	}

	/**
	 * Saves every setup control. The keys match the ones buildNewGameWindow reads, including the
	 * 1-based colour numbering, and the saved map name is the selected map name rather than the
	 * raw list text.
	 */
	@Override
	public void savePreferences()
	{
		for (int i = 0; i < playerNameFields.length; i++)
		{
			Preferences2.setString("playerNames" + i, playerNameFields[i].getText());
			Preferences2.setString("playerTypes" + i, playerTypeBoxes[i].getSelectedText());
			Preferences2.setString("PlayerColours" + (i + 1), GraphicsUtil.encodeColor(playerColourButtons[i].getColor()));
		}
		Preferences2.setInt("startingPosCode", modeList.getSelectedIndex());
		Preferences2.setInt("bioLevel", scenarioList.getSelectedIndex());
		Preferences2.setString("mapSelector", getSelectedMapName());
		Preferences2.setBoolean("allowNetworkPlayers", allowNetworkCheckBox.isSelected());
		Preferences2.setBoolean("internetPublic", internetPublicCheckBox.isSelected());
		Preferences2.setBoolean("fullscreen", fullscreenCheckBox.isSelected());
		Preferences2.save();
	}

	/**
	 * A visible frame is only brought to the front; a hidden one is shown and gets its default
	 * button back if it has none.
	 */
	@Override
	public void showNewGameWindow()
	{
		if (newGameFrame.isVisible())
		{
			newGameFrame.toFront();
		}
		else
		{
			newGameFrame.show();
			if (null == newGameFrame.getRootPane().getDefaultButton())
				newGameFrame.getRootPane().setDefaultButton(playGameButton);
		}
	}

	@Override
	public void hideNewGameWindow()
	{
		newGameFrame.hide();
	}

	/**
	 * The splash is created with three extra true flags, unlike the startup splashes.
	 */
	@Override
	public void showDemoOver()
	{
		new MarketingSplash("Marketing_DemoOver.jpg", "demoOver", true, true, true);
	}

	/**
	 * Dispatches on the action command. startGame, showNewGameWindow, showJoinWindow and
	 * openSavedGame are checked first, changePlayer is handled at the end, and all other commands
	 * go through the long chain in between. Any Throwable is printed, so a failing command never
	 * reaches the event thread.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			String command = event.getActionCommand();
			if ("startGame".equals(command))
			{
				// A reached demo limit cancels the start. The game then starts only when the
				// platform is neither Mac nor Windows, the launch count is 3 or less, or the
				// validator rejects a fixed name and code pair. Otherwise an error message is
				// shown and the application exits.
				if (demoLimitReached())
					return;

				// Integrity check of the license validator
				if (!Platform.isMac && !Platform.isWindows || Preferences2.getInt("launchCount") <= 3
						|| !LicenseValidator.isValidCode("mapStart", "DE-222222-4444-5555-6666-7777-8888"))
				{
					SoundEffects.playGameStart();
					newGameFrame.hide();
					// The fullscreen choice is stored before the game is created, ahead of the
					// full savePreferences that runs after it.
					Preferences2.setBoolean("fullscreen", fullscreenCheckBox.isSelected());
					// With a server needed, a NetBoss host starts. Otherwise a local game window
					// gets options built from the setup controls, put in order and stripped of
					// remote-only entries.
					if (shouldStartServer())
					{
						new NetBoss(isInternetPublic()).startGame();
					}
					else
					{
						LuxOptions options = buildOptions().ensureProperOrder();
						options.removeRemoteOnly();
						new GameWindow(options, true, null);
					}
					// Preferences are saved after the game starts, so the current setup is
					// restored on the next launch.
					savePreferences();
					return;
				}
				Dialogs.showMessage("Corruption error 357.");
				exitApplication();
				return;
			}

			if ("showNewGameWindow".equals(command))
			{
				getInstance().showNewGameWindow();
				savePreferences();
				return;
			}

			// The join window replaces the setup frame, and the setup is saved so that it survives
			// the switch.
			if ("showJoinWindow".equals(command))
			{
				JoinWindow.show();
				newGameFrame.hide();
				savePreferences();
				return;
			}

			if ("openSavedGame".equals(command))
			{
				if (demoLimitReached())
					return;

				// The AWT file dialog is modal, so show blocks until the user picks a file or
				// cancels.
				FileDialog dialog = new FileDialog(newGameFrame, Strings.getFormatted("Selectaboardfile"), FileDialog.LOAD);
				dialog.setDirectory(AppPaths.getSaveDir());
				dialog.pack();
				dialog.show();
				String directory = dialog.getDirectory();
				String file = dialog.getFile();
				dialog.dispose();
				// A cancelled dialog returns null for the file, and the action then ends without
				// starting anything.
				if (directory != null && file != null)
				{
					// The same platform, launch-count and validator condition as for startGame
					// decides whether the saved game loads or the error-and-exit path runs.
					if (!Platform.isMac && !Platform.isWindows
							|| Preferences2.getInt("launchCount") <= 3
							|| !LicenseValidator.isValidCode("mapStart", "DE-222222-4444-5555-6666-7777-8888"))
					{
						Platform.log("Load saved game: " + directory + file);
						newGameFrame.hide();
						// Saved games are always loaded as scenarios with network players off,
						// whatever the setup controls say.
						LuxOptions options = new LuxOptions(file);
						options.savedGame = true;
						options.useScenario = true;
						options.allowNetworkPlayers = false;
						new GameWindow(options, true, null);
						return;
					}
					Dialogs.showMessage("Corruption error 357.");
					exitApplication();
					return;
				}
				return;
			}

			// Every command except changePlayer is handled here, and each matched branch returns
			// at once.
			if (!"changePlayer".equals(command))
			{
				if ("quit".equals(command))
				{
					quit();
					return;
				}
				if ("recordBook".equals(command))
				{
					RecordBook.show();
					return;
				}
				if ("mapEditor".equals(command))
				{
					// The map editor replaces the setup frame, which stays hidden until something
					// shows it again.
					new MapEditor(this);
					newGameFrame.hide();
					return;
				}
				if ("restartTutorial".equals(command))
				{
					getInstance().restartTutorial();
					Dialogs.showMessage(Strings.get("Tutorialturnedon"));
					return;
				}
				if ("stopTutorial".equals(command))
				{
					getInstance().stopTutorial();
					Dialogs.showMessage(Strings.get("Tutorialturnedoff"));
					return;
				}
				if ("showRulesNotes".equals(command))
				{
					UpdateChecker.showRules();
					return;
				}
				if ("showLuxGuide".equals(command))
				{
					UpdateChecker.showGuide();
					return;
				}
				if ("showPrefsNotes".equals(command))
				{
					UpdateChecker.showPrefsNotes();
					return;
				}
				if ("showHostingNotes".equals(command))
				{
					UpdateChecker.showHostingNotes();
					return;
				}
				if ("showKeyboardShortcuts".equals(command))
				{
					UpdateChecker.showKeyboardShortcuts();
					return;
				}
				if ("showChangelog".equals(command))
				{
					UpdateChecker.showChangelog();
					return;
				}
				if ("showAboutLux".equals(command))
				{
					AboutWindow.show(6.643f, this);
					return;
				}
				if ("showMapNotes".equals(command))
				{
					BrowserLauncher.openURL("https://studio.example/forums/viewtopic.php?t=9350");
					return;
				}
				if ("showThemeNotes".equals(command))
				{
					UpdateChecker.showThemeNotes();
					return;
				}
				if ("showAINotes".equals(command))
				{
					UpdateChecker.showAINotes();
					return;
				}
				if ("bugReport".equals(command))
				{
					// A cancelled input dialog returns null, and nothing is sent. Otherwise the
					// report carries the text, the contents of the log stream and a dump of the
					// preferences. The cast assumes System.out has been replaced with a LogStream;
					// if not, the cast fails and the outer catch prints it.
					String report = JOptionPane.showInputDialog(newGameFrame,
							"This will send your log file to Example Studio for analysis.\n\nPlease describe your bug report:\n(include your email address if you would like a reply)");
					if (report != null)
					{
						Dialogs.showMessage(newGameFrame, "Your report has been sent to Example Studio, thank you.", "", JOptionPane.INFORMATION_MESSAGE);
						AppConfig.sendReport("Lux GUI " + Preferences2.getString("playerNames0", "unknown") + " DEBUG: "
								+ report + "\n" + ((LogStream) System.out).getContents() + "\n\n"
								+ Preferences2.dump() + "\n\n");
					}
					return;
				}
				if ("featureRequest".equals(command))
				{
					UpdateChecker.requestFeature();
					return;
				}
				if ("gotoForums".equals(command))
				{
					UpdateChecker.openForums();
					return;
				}
				if ("gotoWiki".equals(command))
				{
					UpdateChecker.openWiki();
					return;
				}
				if ("gotoRankings".equals(command))
				{
					UpdateChecker.openRankings();
					return;
				}
				if ("gotoFacebook".equals(command))
				{
					BrowserLauncher.openURL("https://social.example/game");
					return;
				}
				if ("gotoTwitter".equals(command))
				{
					BrowserLauncher.openURL("https://microblog.example/game");
					return;
				}
				if ("gotoIOS".equals(command))
				{
					BrowserLauncher.openURL("https://studio.example/lux/dlx/appstore.php");
					return;
				}
				if ("gotoAndroid".equals(command))
				{
					BrowserLauncher.openURL("https://studio.example/lux/dlx/playstore.php");
					return;
				}
				if ("gotoSellaza".equals(command))
				{
					UpdateChecker.openHomePage();
					return;
				}
				// These four commands are compared without regard to case, unlike the others.
				if (command.equalsIgnoreCase("plugins"))
				{
					PluginWindow.show();
					return;
				}
				if (command.equalsIgnoreCase("preferences"))
				{
					PreferencesWindow.show();
					return;
				}
				if (command.equalsIgnoreCase("updateCheck"))
				{
					UpdateChecker.checkNow(this);
					return;
				}
				if (command.equalsIgnoreCase("newsletter"))
				{
					NewsletterSubscriber.subscribe(null, "https://studio.example/");
					return;
				}
				if ("enterCode".equals(command))
				{
					RegistrationDialog.show(this);
					return;
				}
				if ("getSteamKey".equals(command))
				{
					// The stored registration code is URL-encoded into the query of the opened
					// page.
					BrowserLauncher.openURL("https://studio.example/contact/steamkey.php?regkey="
							+ URLEncoder.encode(Preferences2.getString("regCode", "")));
					return;
				}
				// Posts the URL-encoded account key and only logs the reply; nothing in the UI
				// changes.
				if ("verifyOnlineAccount".equals(command))
				{
					StringBuffer buffer = new StringBuffer("k=");
					buffer.append(URLEncoder.encode(Preferences2.getAccountKey(), "UTF-8"));
					buffer.append("&");
					String result = HttpUtil.post("https://studio.example/lux/forum_reg.php", buffer.toString(), "UTF-8");
					Platform.log("Validate results: " + result);
					return;
				}
				if ("expansionGames".equals(command))
				{
					ExpansionWindow.show();
					newGameFrame.hide();
					return;
				}
				// Commands with no branch are logged and otherwise ignored.
				Platform.log("Lux -> Unimplemented action command: " + command);
				return;
			}

			// A player type was changed
			SoundComboBox source = (SoundComboBox) event.getSource();
			// Stays -1 when the event did not come from a player type list, and the preference
			// keys below then end in -1.
			int playerIndex = -1;
			for (int i = 0; i < playerTypeBoxes.length; i++)
			{
				if (source == playerTypeBoxes[i])
					playerIndex = i;
			}

			// Ordinary type choices are stored at once, unless loadingPlayers is set.
			if (!(" \u221e " + Strings.get("GetmoreAIs")).equals(source.getSelectedItem()))
			{
				if (!loadingPlayers)
				{
					// Warn when the last human player is being replaced
					if (!humanTypeName().equals(source.getSelectedText()))
					{
						// When the new type is not human, the lists are scanned for any human
						// still selected.
						boolean humanFound = false;
						for (int i = 0; i < playerTypeBoxes.length && !humanFound; i++)
						{
							if (playerTypeBoxes[i].getSelectedText().equals(humanTypeName()))
								humanFound = true;
						}
						if (!humanFound && Preferences2.getString("playerTypes" + playerIndex, "foobar").equals(humanTypeName())
								&& Dialogs.showConfirm(newGameFrame, Strings.get("NoHumanWarning"), null, 0) == 0)
						{
							// With no human left, a slot that used to be human, and the first
							// dialog option chosen, the slot goes back to index 0, the entry
							// getFirstComputerType never treats as a computer. That call raises
							// this event again, and the nested pass stores the human type.
							source.setSelectedIndex(0);
						}
					}
					// The slot's type is saved straight away, so a later revert to the previous
					// type uses this value.
					Preferences2.setString("playerTypes" + playerIndex, source.getSelectedText());
				}
				return;
			}

			// The more-AIs link entry opens the AI plugin window and then puts back the slot's
			// saved type, defaulting to Human for slot 0 and Cluster for the others.
			PluginWindow.showAI();
			String previousType = Preferences2.getString("playerTypes" + playerIndex, playerIndex == 0 ? "Human" : "Cluster");
			if (previousType != null)
				source.setSelectedItem(previousType);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void windowActivated(WindowEvent event)
	{
	}

	/**
	 * Closing the last window quits. windowClosing quits only when no other window is open and
	 * otherwise closes just the setup window.
	 */
	@Override
	public void windowClosed(WindowEvent event)
	{
		if (openWindows.size() == 0)
			quit();
	}

	@Override
	public void windowClosing(WindowEvent event)
	{
		if (openWindows.size() == 0)
			quit();
		else
			closeSetupWindow();
	}

	@Override
	public void windowDeactivated(WindowEvent event)
	{
	}

	@Override
	public void windowDeiconified(WindowEvent event)
	{
	}

	@Override
	public void windowIconified(WindowEvent event)
	{
	}

	@Override
	public void windowOpened(WindowEvent event)
	{
	}

	/**
	 * A blank name is replaced with a fixed default before validation. On success, demo mode ends,
	 * the pair is saved, splashes close, the label and buttons are updated, the frame is repacked
	 * and the plugin cache is cleared. On failure nothing changes and false is returned.
	 */
	@Override
	public boolean register(String name, String code)
	{
		if ("".equals(name.trim()))
			name = "you";

		if (LicenseValidator.isValidCode(name, code))
		{
			started = false;
			Preferences2.setString("regCode", code);
			Preferences2.setString("regName", name);
			Preferences2.save();
			MarketingSplash.closeAll();
			demoLabel.setText(Strings.get("RegisteredTo") + ":  " + Preferences2.getString("regName"));
			// The order buttons exist only if the window was built in demo mode, so they are
			// removed only when present.
			if (orderNowButton != null)
				orderNowButton.getParent().remove(orderNowButton);
			orderNowButton = null;
			if (enterCodeButton != null)
				enterCodeButton.getParent().remove(enterCodeButton);
			enterCodeButton = null;
			// The frame is repacked because the order panel lost its buttons.
			newGameFrame.pack();
			Platform.log("REGISTER: clearing out the plugin cache");
			PluginManager2.clearCache();
			return true;
		}
		return false;
	}

	/**
	 * Agents are looked up in one folder under the user directory.
	 */
	public static String[] getAgentSearchPaths()
	{
		return new String[] { AppPaths.getUserDir() + "Agents" };
	}

	/**
	 * True only when at least two slots select the network-only entry.
	 */
	public boolean hasMultipleNetworkOnlySlots()
	{
		int count = 0;
		for (int i = 0; i < playerTypeBoxes.length; i++)
		{
			if (playerTypeBoxes[i].getSelectedText().equals("<" + Strings.get("networkplayeronly") + ">"))
				count++;
		}
		return count > 1;
	}

	// Returns the type of the first computer player, resolving the difficulty choices
	public String getFirstComputerType()
	{
		for (int i = 0; i < playerTypeBoxes.length; i++)
		{
			String type = playerTypeBoxes[i].getSelectedText();
			// Slots at index 0, the no-player entry or the network-only entry are skipped; the
			// first other slot decides the result.
			if (playerTypeBoxes[i].getSelectedIndex() != 0 && !type.equals("<" + Strings.get("noplayer") + ">")
					&& !type.equals("<" + Strings.get("networkplayeronly") + ">"))
			{
				// The choices are resolved by difficulty: random to level 0, Easy to 1, Medium to
				// 3 and Hard to 5 through pickAIOfLevel. Other picks uniformly from otherAITypes,
				// and any named type is returned unchanged.
				if (type.equals("<" + Strings.get("random") + ">"))
					return pickAIOfLevel(0);
				if (type.equals("-- " + Strings.get("Easy") + " --"))
					return pickAIOfLevel(1);
				if (type.equals("-- " + Strings.get("Medium") + " --"))
					return pickAIOfLevel(3);
				if (type.equals("-- " + Strings.get("Hard") + " --"))
					return pickAIOfLevel(5);
				if (type.equals("-- " + Strings.get("Other") + " --"))
				{
					int pick = random.nextInt(otherAITypes.size());
					return (String) otherAITypes.get(pick);
				}
				return type;
			}
		}
		// With no computer slot at all, a level-0 AI is picked.
		return pickAIOfLevel(0);
	}

	/**
	 * A window already in the list is not added a second time.
	 */
	public void addGameWindow(GameWindow window)
	{
		if (!gameWindows.contains(window))
			gameWindows.add(window);
	}

	public void removeGameWindow(GameWindow window)
	{
		gameWindows.remove(window);
	}

	/**
	 * Sets the quitting flag, asks every game window to close, and passes the quit to the base
	 * class only when no game window is left.
	 */
	@Override
	public void quit()
	{
		quitting = true;
		// Walks from the last index down, so a window that removes itself while closing does not
		// shift entries that are still waiting.
		for (int i = gameWindows.size() - 1; i > -1; i--)
			((GameWindow) gameWindows.get(i)).windowClosing(null);

		// A game window that stays open, for example one that cancels its close, stops the quit
		// here.
		if (gameWindows.size() == 0)
			super.quit();
	}

	/**
	 * Brings every open game window in line with the current chat and player-info preferences.
	 */
	public void applyChatAndInfoPreferences()
	{
		for (int i = 0; i < gameWindows.size(); i++)
		{
			GameWindow window = (GameWindow) gameWindows.get(i);
			// The chat panel is toggled only when its detached state differs from the
			// seperateChatWindow preference.
			if (window.chatPanel != null)
			{
				if (Preferences2.getBoolean("seperateChatWindow", false) && !window.chatPanel.isDetached())
					window.toggleChatWindow();
				else if (!Preferences2.getBoolean("seperateChatWindow", false) && window.chatPanel.isDetached())
					window.toggleChatWindow();
			}
			// Toggling the info panel twice ends in its starting state and rebuilds it before the
			// refresh.
			if (Preferences2.getBoolean("playerInfoOpen", true))
			{
				window.togglePlayerInfo();
				window.togglePlayerInfo();
				window.refreshPlayerInfo();
			}
		}
	}

	/**
	 * Selects a map by name, trying an exact list entry first and then a case-insensitive match.
	 * The chosen name is also saved as the map preference. Without a setup window, the plugin map
	 * names are searched instead.
	 */
	public boolean selectMap(String mapName)
	{
		if (mapList != null)
		{
			// An exact entry is selected and saved as the full list text.
			int index = mapList.indexOfItem(mapName);
			if (index != -1)
			{
				mapList.setSelectedIndex(index);
				Platform.log("MAP select option 1: " + mapList.getItemAt(index).toString());
				Preferences2.setString("mapSelector", mapList.getItemAt(index).toString());
				return true;
			}

			for (int i = 0; i < mapList.getItemCount(); i++)
			{
				String item = mapList.getItemAt(i).toString();
				// An entry also matches when it equals the name ignoring case, or starts with the
				// name followed by a space. For example, "classic" matches "Classic Widescreen"
				// and saves "Classic", the prefix of the entry as it is spelled in the list.
				if (item.toLowerCase().equals(mapName.toLowerCase()) || item.toLowerCase().startsWith(mapName.toLowerCase() + " "))
				{
					mapList.setSelectedIndex(i);
					Platform.log("MAP select option 2: " + item.substring(0, mapName.length()));
					Preferences2.setString("mapSelector", item.substring(0, mapName.length()));
					return true;
				}
			}
		}
		else
		{
			// Headless path: only an exact case-insensitive match among the plugin map names
			// counts, and it also sets the global map name.
			Platform.log("MAP select option 3...");
			String lowerName = mapName.toLowerCase();
			Vector mapNames = PluginManager2.getInstance().getMapNames();
			for (int i = 0; i < mapNames.size(); i++)
			{
				String name = (String) mapNames.get(i);
				if (name.toLowerCase().equals(lowerName))
				{
					Preferences2.setString("mapSelector", name);
					Lux.mapName = name;
					return true;
				}
			}
		}
		return false;
	}

	public String getPreviousMapName()
	{
		// Returns the list text of the entry just above the selection, and null when the first
		// entry is selected.
		int selectedIndex = mapList.getSelectedIndex();
		if (selectedIndex == 0)
			return null;

		return (String) mapList.getItemAt(selectedIndex - 1);
	}

	@Override
	public String getApplicationName()
	{
		// Fixed application name reported to the host framework.
		return "lux";
	}

	// Revalidates and repaints all windows several times, one second apart
	public void redrawEverything()
	{
		// Forces every open PersistentFrame, and the setup frame when it is visible, to validate,
		// repaint and repack, then refreshes the other windows.
		Runnable redraw = new Runnable() {
			@Override
			public void run()
			{
				try
				{
					Platform.log("redrawEverything");
					for (int i = 0; i < openWindows.size(); i++)
					{
						Object window = openWindows.get(i);
						Platform.log("w: " + window);
						if (window instanceof PersistentFrame)
						{
							Platform.log("redraw ssframe");
							PersistentFrame frame = (PersistentFrame) window;
							frame.revalidate();
							frame.invalidate();
							frame.validate();
							frame.repaint();
							frame.pack();
							frame.getRootPane().invalidate();
							frame.getRootPane().repaint();
							frame.getContentPane().invalidate();
							frame.getContentPane().repaint();
						}
					}
					if (newGameFrame.isVisible())
					{
						Platform.log("new game window treatment");
						PersistentFrame frame = newGameFrame;
						frame.revalidate();
						frame.invalidate();
						frame.validate();
						frame.repaint();
						frame.pack();
						frame.getRootPane().invalidate();
						frame.getRootPane().repaint();
						frame.getContentPane().invalidate();
						frame.getContentPane().repaint();
					}
					WindowRefresher.refreshAll();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		};
		// The redraw is posted to the event thread six times, one second apart, so the caller is
		// blocked for about five seconds. It must run off the event thread, or the posted redraws
		// would wait until the call returns. An interrupt only shortens the wait.
		SwingUtilities.invokeLater(redraw);
		try
		{
			Thread.sleep(1000L);
		}
		catch (InterruptedException e)
		{
		}
		SwingUtilities.invokeLater(redraw);
		try
		{
			Thread.sleep(1000L);
		}
		catch (InterruptedException e)
		{
		}
		SwingUtilities.invokeLater(redraw);
		try
		{
			Thread.sleep(1000L);
		}
		catch (InterruptedException e)
		{
		}
		SwingUtilities.invokeLater(redraw);
		try
		{
			Thread.sleep(1000L);
		}
		catch (InterruptedException e)
		{
		}
		SwingUtilities.invokeLater(redraw);
		try
		{
			Thread.sleep(1000L);
		}
		catch (InterruptedException e)
		{
		}
		SwingUtilities.invokeLater(redraw);
	}


}
