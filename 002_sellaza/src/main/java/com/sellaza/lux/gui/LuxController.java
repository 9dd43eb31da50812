/*
 * Builds and runs the main new-game window: map choice, starting position, biohazard level,
 * network options and six player slots, all filled from stored preferences and written back when a
 * game starts or another window opens. The constructor decides between demo and registered state
 * from the stored name and code, counts launches and picks which reminder screen to show; in
 * headless mode it builds no window and starts a network game at once. A single actionPerformed
 * dispatches every button and menu command by its command string, and the menu bar built here is
 * public so other windows can reuse it. Open games are kept in a list so quit can ask each one to
 * close before the program exits.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.BoardFile;
import com.sellaza.lux.CrossPlatformLuxController;
import com.sellaza.lux.EsellerateWrapper;
import com.sellaza.lux.Lux;
import com.sellaza.lux.LuxMapGenerator;
import com.sellaza.lux.LuxOptions;
import com.sellaza.lux.editor.MapEditor;
import com.sellaza.lux.net.NetBoss;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.FileTool;
import com.sellaza.tools.FolderLauncher;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.LogFile;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.RemoteImageFetcher;
import com.sellaza.tools.RemoteImageListener;
import com.sellaza.tools.SS;
import com.sellaza.tools.SwingTool;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.Newsletter;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSApplicationGUI;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSCheckBox;
import com.sellaza.widgets.SSCheckBoxMenuItemAlwaysOn;
import com.sellaza.widgets.SSCheckBoxMenuItemSet;
import com.sellaza.widgets.SSColorChooser;
import com.sellaza.widgets.SSColorWell;
import com.sellaza.widgets.SSComboBox;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSLink;
import com.sellaza.widgets.SSMenuItem;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSTextField;
import com.sellaza.widgets.TexturedPanel;

import java.awt.BorderLayout;
import java.awt.Component;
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
import javax.swing.text.DefaultEditorKit;

/**
 * Besides its own fields, the class works on controls and state it inherits from its superclass,
 * such as mapSelector, playerTypes, sharewareVersion and sharewareCount; the window builder
 * creates those controls, and the other methods here read them.
 */
public class LuxController extends CrossPlatformLuxController implements ActionListener, WindowListener,
		SSApplicationGUI, RemoteImageListener {
	/**
	 * Holds the running game windows added through addGame and removed through killGame; quit
	 * walks it backwards because closing a game may remove it from this list.
	 */
	private List activeGames = new Vector();
	/**
	 * Stays null in headless mode, because the window is only built when PrefsCache.headless is
	 * false.
	 */
	protected SSFrame newGameWindow;
	JMenuBar menuBar;

	private SSButton playButton;
	private SSButton enterCodeButton;
	private SSButton orderNowButton;
	/**
	 * Shows either the remaining demo game count or the registered name; upSharewareCount and
	 * registerCode rewrite its text after construction.
	 */
	JLabel registration;
	JLabel mapStartingPositionWords;
	/**
	 * Receives the map thumbnail asynchronously through imageReady once RemoteImageFetcher has the
	 * picture.
	 */
	private JLabel pluginImage;

	public LuxController() {
		super();
		// The instance is published before anything else runs, so code reached later in this
		// constructor, such as the listeners that call LuxController.getInstance(), can find it.
		SSApp.setInstance(this);

		sharedController = this;
		if (!PrefsCache.headless) {
			SSFrame.setDefaultIcon("globe.gif");
		}

		// On Mac the bundled support folders are copied before the window is built, so the map
		// list can see them.
		if (SS.isMacintosh) {
			copyInitialSupportFiles();
		}

		// Starts as a demo and reads the stored game count first; only a stored name and code pair
		// that passes validation turns demo mode off.
		sharewareVersion = true;
		sharewareCount = Prefs.getInt("savedSelection", 0);
		String rCode = Prefs.get("regCode");
		String rName = Prefs.get("regName");
		if (EsellerateWrapper.validRegistration(rName, rCode)) {
			sharewareVersion = false;
		} else {
			// A failed check resets the demo count and blanks both stored values, so an invalid
			// pair is not checked again on later launches.
			setInitialSharewareCount();
			Prefs.put("regName", "");
			Prefs.put("regCode", "");
		}

		// The window has to exist before the reminder screens below, because Newsletter.show uses
		// newGameWindow as its parent; the default button is set after show so Enter starts a
		// game.
		if (!PrefsCache.headless) {
			createNewGameWindow();
			newGameWindow.show();
			newGameWindow.getRootPane().setDefaultButton(playButton);
		}

		// Counts every launch, headless ones included; the checks below read the value after it
		// has been incremented, so the first launch sees 1.
		Prefs.putInt("launchCount", Prefs.getInt("launchCount", 0) + 1);
		if (sharewareVersion) {
			// Demo reminders start once the stored count reaches 2: counts 2 to 4 always show the
			// nag window, and from 5 on a six-step rotation picks the screen.
			if (sharewareCount >= 2 && !PrefsCache.headless) {
				if (sharewareCount < 5) { // at the beginning, just show the redish nag window
					InitNagWindow.show(sharewareCount, this);
				} else { // mixin of monetization screens and the rotating red box
					// The rotation index is stored and advanced modulo 6 on every launch from
					// count 5 on. Example: at 4 with the newsletter already asked, the fourth test
					// fails and the final else shows the nag window; then 5 is stored.
					int nag_switcher = Prefs.getInt("nag_switcher", 0);
					if (nag_switcher == 0) {
						InitNagWindow.show(sharewareCount, this);
					} else if (nag_switcher == 1) {
						MarketingScreen.show("online", "init", this);
					} else if (nag_switcher == 2) {
						MarketingScreen.show("plugins", "init", this);
					} else if (nag_switcher == 3) {
						InitNagWindow.show(sharewareCount, this);
					} else if (nag_switcher == 4 && !Prefs.getBoolean("newsletterAsked", false)) {
						Prefs.putBoolean("newsletterAsked", true);
						Newsletter.show(newGameWindow, "http://brightloom.example/");
					} else if (nag_switcher == 5) {
						PluginManager.getInstance().wakeUp();
					} else {
						InitNagWindow.show(sharewareCount, this);
					}
					Prefs.putInt("nag_switcher", (nag_switcher + 1) % 6);
				}
			}
		} else if (!PrefsCache.superfast && !PrefsCache.headless) {
			if (!Prefs.getBoolean("newsletterAsked", false) && Prefs.getInt("launchCount") > 4) {
				Prefs.putBoolean("newsletterAsked", true);
				Newsletter.show(newGameWindow, "http://brightloom.example/");
			} else if (Prefs.getInt("launchCount") > 3) {
				PluginManager.getInstance().wakeUp();
			}
		}

		if (PrefsCache.headless) {
			// Without a GUI, run straight away as a network server
			NetBoss netBoss = new NetBoss(internetPublic());
			netBoss.startGame();
		} else {
			// Only interactive sessions check for updates and preload animations.
			UpdateController.checkForUpdateIfNeeded();
			AnimationLoader.loadAnimationsInBackground();
		}
	}

	public void upSharewareCount() {
		// The superclass changes the count first, so the label built next shows the new value;
		// registered users keep the registered-to text.
		super.upSharewareCount();
		
		if (sharewareVersion) {
			registration.setText(Translator.getString("Demo") + ": " + Translator.getString("GameCountStart") + " "
					+ sharewareCount + " " + Translator.getString("GameCountEnd"));
		}
	}

	// ------------------ GUI ------------------

	private void createNewGameWindow() {
		// Builds every control, then restores saved values, and only then attaches most listeners,
		// so restoring preferences does not run the change handlers. The order of those three
		// stages has to be kept.
		newGameWindow = new SSFrame("Lux Delux: The Game of Universal Domination");
		newGameWindow.setAutoTracking(false);
		newGameWindow.addWindowListener(this);
		newGameWindow.setResizable(false);

		// the panel of everything about the world
		JPanel worldPanel = new JPanel();
		worldPanel.setLayout(new BoxLayout(worldPanel, BoxLayout.Y_AXIS));
		worldPanel.add(Box.createVerticalGlue());

		mapSelector = new SSComboBox();
		// Shows up to 30 rows before the list scrolls, so long map lists need less scrolling.
		mapSelector.setMaximumRowCount(30);
		mapSelector.setOpaque(false);
		worldPanel.add(mapSelector);

		JPanel mapButtonPanel = new JPanel();
		mapButtonPanel.setLayout(new BoxLayout(mapButtonPanel, BoxLayout.X_AXIS));

		SSButton button = new SSButton(" ", new ImageIcon(GraphicsTool.class.getResource("/arrow_plugin_left.png")));
		button.setOpaque(false);
		button.setPreferredWidth(60);
		button.addActionListener(new ActionListener() {
			// Steps back one entry and wraps from the first to the last. If that lands on the
			// get-more-maps entry, the step goes back two more, skipping that entry and the one
			// before it. Example: index 0 in a list of 10 gives 9, and if 9 is that entry, 7.
			public void actionPerformed(ActionEvent e) {
				int next = mapSelector.getSelectedIndex() - 1;
				if (next < 0) {
					next = mapSelector.getItemCount() - 1;
				}
				if (mapSelector.getItemAt(next).equals(" \u221E " + Translator.getString("Getmoremaps"))) {
					next -= 2;
				}
				mapSelector.setSelectedIndex(next);
			}
		});
		button.putClientProperty("JButton.buttonType", "text");
		mapButtonPanel.add(button);

		String pluginButtonText = Translator.getString("PluginsButton");
		// Adds one space on each side per step of 2 until the length reaches at least 18. Example:
		// a 10-character label runs for 10, 12, 14 and 16, gaining 8 spaces to reach 18; an
		// 11-character one ends at 19; labels of 18 or more are unchanged.
		for (int i = pluginButtonText.length(); i < 18; i += 2) { // Pad the String to 18 width.
			pluginButtonText = " " + pluginButtonText + " ";
		}
		button = new SSButton(pluginButtonText);
		button.setOpaque(false);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PluginWindow.show();
			}
		});
		mapButtonPanel.add(Box.createHorizontalGlue());
		mapButtonPanel.add(button);
		mapButtonPanel.add(Box.createHorizontalGlue());

		button = new SSButton(" ", new ImageIcon(GraphicsTool.class.getResource("/arrow_plugin_right.png")));
		button.setPreferredWidth(60);
		button.setOpaque(false);
		button.addActionListener(new ActionListener() {
			// Steps forward one entry and wraps from the last to the first; landing on the
			// saved-boards entry jumps two further, skipping that entry and the one after it.
			public void actionPerformed(ActionEvent e) {
				int next = mapSelector.getSelectedIndex() + 1;
				if (next >= mapSelector.getItemCount()) {
					next = 0;
				}
				if (mapSelector.getItemAt(next).equals(" \u221E " + Translator.getString("GotoSavedBoards"))) {
					next += 2;
				}
				mapSelector.setSelectedIndex(next);
			}
		});
		mapButtonPanel.add(button);
		mapButtonPanel.setOpaque(false);
		worldPanel.add(mapButtonPanel);

		JPanel panel = GraphicsTool.getNonOpaqueJPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createVerticalGlue());
		panel.add(new JLabel("    "));
		worldPanel.add(panel);

		// The map combo's size at this moment is copied to the biohazard and starting-position
		// combos below, so the three stacked controls share one preferred size.
		Dimension preferredDimension = mapSelector.getPreferredSize();

		panel = GraphicsTool.getNonOpaqueJPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(mapStartingPositionWords = new JLabel(" " + Translator.getString("StartingPosition")));
		panel.add(Box.createHorizontalGlue());
		worldPanel.add(panel);

		if (!SS.isMacintosh) {
			worldPanel.add(Box.createVerticalStrut(1));
		}

		String bio = "biohazard - ";
		// Index 0 is the full map and 1 to 6 are rising biohazard levels; bioLevel() returns this
		// index, and any value above 0 makes mapGeneratorSelected() true.
		bioLevel = new SSComboBox(new Object[] { "full map", bio + Translator.getString("light"),
				bio + Translator.getString("mild"), bio + Translator.getString("medium"),
				bio + Translator.getString("heavy"), bio + Translator.getString("extreme"),
				bio + Translator.getString("apocalypse") });
		bioLevel.setOpaque(false);
		bioLevel.setPreferredSize(preferredDimension);
		panel = GraphicsTool.getNonOpaqueJPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(bioLevel);
		worldPanel.add(panel);

		// Index 0 is the scenario setting; 1 to 3 are random countries with even, placed or random
		// armies, and 4 to 6 the same three with selected countries.
		// calcNewStartingPositionCodeFromOldPreferences returns indexes in this same order.
		mapStartingPosition = new SSComboBox(new Object[] { Translator.getString("scenarioSwitch"),
				Translator.getString("random") + " " + Translator.getString("countries") + " / "
						+ Translator.getString("even") + " " + Translator.getString("armies"),
				Translator.getString("random") + " " + Translator.getString("countries") + " / "
						+ Translator.getString("placed") + " " + Translator.getString("armies"),
				Translator.getString("random") + " " + Translator.getString("countries") + " / "
						+ Translator.getString("random") + " " + Translator.getString("armies"),
				Translator.getString("selected") + " " + Translator.getString("countries") + " / "
						+ Translator.getString("even") + " " + Translator.getString("armies"),
				Translator.getString("selected") + " " + Translator.getString("countries") + " / "
						+ Translator.getString("placed") + " " + Translator.getString("armies"),
				Translator.getString("selected") + " " + Translator.getString("countries") + " / "
						+ Translator.getString("random") + " " + Translator.getString("armies") });
		mapStartingPosition.setOpaque(false);
		mapStartingPosition.setPreferredSize(preferredDimension);
		panel = GraphicsTool.getNonOpaqueJPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(mapStartingPosition);
		worldPanel.add(panel);

		worldPanel.add(Box.createVerticalGlue());

		// the panel of everything about the Players
		GridBagLayout playerPanelLayout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		JPanel playerPanel = new TexturedPanel("texture_network.jpg", playerPanelLayout);
		playerPanel.setOpaque(false);
		playerPanel.setBorder(SwingTool.getBorderForText(Translator.getString("ChooseTheCombatants")));

		// Six slots; the color preference keys are numbered 1 to 6, while the name and type keys
		// used further down are numbered 0 to 5, and saveSelectionsToDefs writes back with the
		// same offsets.
		playerNames = new SSTextField[6];
		playerTypes = new SSComboBox[6];
		playerColors = new SSColorWell[6];
		// Each color is parsed from a slash-separated stored string, and the literal here is only
		// used when the key is missing.
		playerColors[0] = new SSColorWell(GraphicsTool.colorFromString(Prefs.get("PlayerColours1", "0.2/0.6/1.0")),
				this);
		playerColors[1] = new SSColorWell(GraphicsTool.colorFromString(Prefs.get("PlayerColours2", "0.6/0.0/0.0")),
				this);
		playerColors[2] = new SSColorWell(GraphicsTool.colorFromString(Prefs.get("PlayerColours3", "0.0/0.6/0.4")),
				this);
		playerColors[3] = new SSColorWell(GraphicsTool.colorFromString(Prefs.get("PlayerColours4", "1.0/0.6/0.0")),
				this);
		playerColors[4] = new SSColorWell(GraphicsTool.colorFromString(Prefs.get("PlayerColours5", "0.92/0.92/0.92")),
				this);
		playerColors[5] = new SSColorWell(GraphicsTool.colorFromString(Prefs.get("PlayerColours6", "0.3/0.0/0.3")),
				this);

		c.fill = GridBagConstraints.NONE;
		c.weightx = 1.0;
		c.ipady = 0;
		// Each row holds the color well and the name panel at width 1, then the type panel at
		// REMAINDER, which ends the row; gridwidth is reset to 1 at the top of the loop because
		// the previous row left it at REMAINDER.
		for (int i = 0; i < playerTypes.length; i++) {
			c.gridwidth = 1;
			// The generated name is only a placeholder; the restore step further down overwrites
			// all six names.
			playerNames[i] = new SSTextField(Translator.getString("player") + i, 10);
			playerNames[i].setAlignmentX(Component.LEFT_ALIGNMENT);
			playerNames[i].setHorizontalAlignment(JTextField.LEFT);

			playerTypes[i] = new SSComboBox();
			playerTypes[i].setMaximumRowCount(30);

			playerColors[i].setOpaque(false);
			playerPanelLayout.setConstraints(playerColors[i], c);
			playerPanel.add(playerColors[i]);
			JPanel playerNameBorderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			playerNameBorderPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			playerNameBorderPanel.add(playerNames[i]);
			playerNameBorderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			playerNameBorderPanel.setAlignmentY(Component.TOP_ALIGNMENT);
			playerPanelLayout.setConstraints(playerNameBorderPanel, c);
			playerNameBorderPanel.setOpaque(false);
			playerPanel.add(playerNameBorderPanel);

			c.gridwidth = GridBagConstraints.REMAINDER; // End Column
			JComponent playerTypeBorderPanel = new JPanel();
			if (SS.isMacintosh) {
				playerTypeBorderPanel.setLayout(new BorderLayout(0, 0));
			}
			playerTypeBorderPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			playerTypeBorderPanel.add(playerTypes[i]);
			playerPanelLayout.setConstraints(playerTypeBorderPanel, c);
			playerTypes[i].setOpaque(false);
			playerTypeBorderPanel.setOpaque(false);
			playerPanel.add(playerTypeBorderPanel);

			// Gives each name field its own cut, copy and paste context menu.
			SSMenuItem.addCutCopyPasteMenu(playerNames[i]);
		}

		// Once the combos are filled, the first is widened to the last one's preferred size when
		// it is narrower, and the second gets the same size, so the type column lines up. Only
		// slots from index 2 up receive the no-player entry in validateScenarioControls.
		fillPlayerTypes();
		if (playerTypes[0].getPreferredSize().getWidth() < playerTypes[playerTypes.length - 1].getPreferredSize()
				.getWidth()) {
			Dimension dim2 = new Dimension(
					(int) playerTypes[playerTypes.length - 1].getPreferredSize().getWidth(),
					(int) playerTypes[playerTypes.length - 1].getPreferredSize().getHeight());
			playerTypes[0].setPreferredSize(dim2);
			playerTypes[1].setPreferredSize(dim2);
		}

		// Right hand side
		JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));

		// network options
		JPanel networkOptionsPanel = new TexturedPanel("texture_network.jpg", new GridLayout(3, 1, 1, 1));
		networkOptionsPanel.setBorder(SwingTool.getBorderForText(Translator.getString("NetworkOptions")));
		networkOptionsPanel.setOpaque(false);

		internetPublic = new SSCheckBox(Translator.getString("InternetPublic") + "              ", true);
		allowNetworkPlayers = new SSCheckBox(Translator.getString("AllowNetworkPlayers"), true);
		allowNetworkPlayers.addActionListener(new ActionListener() {
			// In the demo, turning network players on shows the hosting marketing screen and
			// unticks the box again; otherwise the public-listing box is enabled only while
			// network players are allowed.
			public void actionPerformed(ActionEvent e) {
				if (allowNetworkPlayers.isSelected() && sharewareVersion) {
					MarketingScreen.show("online", "hosting", true, LuxController.getInstance());
					allowNetworkPlayers.setSelected(false);
				} else {
					internetPublic.setEnabled(allowNetworkPlayers.isSelected());
				}
			}
		});

		allowNetworkPlayers.setOpaque(false);
		internetPublic.setOpaque(false);

		networkOptionsPanel.add(allowNetworkPlayers);
		networkOptionsPanel.add(internetPublic);

		JPanel joinButtonPanel = new JPanel();
		joinButtonPanel.setLayout(new BoxLayout(joinButtonPanel, BoxLayout.X_AXIS));
		SSButton joinButton = new SSButton(Translator.getString("ShowNetworkGames"));
		joinButton.setPreferredWidth(250);
		// Joining goes through the shared dispatcher, which opens the join window, hides this one
		// and saves the selections.
		joinButton.setActionCommand("showJoinWindow");
		joinButton.addActionListener(this);
		joinButtonPanel.add(Box.createHorizontalGlue());
		joinButtonPanel.add(joinButton);
		joinButtonPanel.add(Box.createHorizontalGlue());
		joinButton.setOpaque(false);
		joinButtonPanel.setOpaque(false);

		networkOptionsPanel.add(joinButtonPanel);

		rightPanel.add(networkOptionsPanel, BorderLayout.NORTH);

		// play button
		JPanel playButtonPanel = new JPanel();
		playButtonPanel.setLayout(new BoxLayout(playButtonPanel, BoxLayout.Y_AXIS));
		playButtonPanel.setOpaque(false);

		// This button is also the window's default button, so Enter in any field starts a game.
		playButton = new SSButton(Translator.getString("PlayAGame"));
		playButton.setOpaque(false);
		playButton.setPreferredWidth(250);
		playButton.setActionCommand("startGame");
		playButton.addActionListener(this);
		playButton.setAlignmentX(0.5f);
		playButtonPanel.add(Box.createVerticalGlue());
		playButtonPanel.add(Box.createVerticalStrut(10));
		JPanel playBorderPanel = new JPanel(); // i honestly don't know why i have to do this anymore
		playBorderPanel.setOpaque(false);
		playBorderPanel.add(playButton);
		playButtonPanel.add(playBorderPanel);
		playButtonPanel.add(Box.createVerticalGlue());

		rightPanel.add(playButtonPanel, BorderLayout.CENTER);

		// registration
		JPanel registrationPanel = GraphicsTool.getNonOpaqueJPanel();
		registrationPanel.setLayout(new BoxLayout(registrationPanel, BoxLayout.Y_AXIS));
		// Built with demo wording and then, for registered users, overwritten with the registered
		// name; the font is two points smaller than the default label font.
		registration = new JLabel(Translator.getString("Demo") + ": " + Translator.getString("GameCountStart") + " "
				+ sharewareCount + " " + Translator.getString("GameCountEnd"), SwingConstants.CENTER);
		registration.setFont(
				new Font(registration.getFont().getName(), Font.PLAIN, registration.getFont().getSize() - 2));

		// Only the demo gets the order and enter-code buttons; registerCode later removes them
		// from their panel and clears both fields.
		if (sharewareVersion) {
			JPanel regButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			regButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0)); // tighter spacing
			regButtonPanel.setOpaque(false);

			orderNowButton = new SSButton(Translator.getString("OrderNow"));
			orderNowButton.setOpaque(false);
			orderNowButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The string passed tells the purchase page where the request came from, and
					// the menu uses a different one.
					UpdateController.gotoBuy("newGameWindow");
				}
			});
			regButtonPanel.add(orderNowButton);
			regButtonPanel.add(Box.createHorizontalStrut(40));

			enterCodeButton = new SSButton(Translator.getString("EnterCodeShort"));
			enterCodeButton.setOpaque(false);
			enterCodeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					EnterCodeWindow.show(LuxController.getInstance());
				}
			});
			regButtonPanel.add(enterCodeButton);
			registrationPanel.add(regButtonPanel);
		} else {
			registration.setText(Translator.getString("RegisteredTo") + ":  " + Prefs.get("regName"));
		}

		// this extra panel keeps the registration label centered
		JPanel regLabelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		regLabelPanel.setOpaque(false);
		regLabelPanel.add(registration);
		registrationPanel.add(regLabelPanel);

		rightPanel.add(registrationPanel, BorderLayout.SOUTH);

		// glue the world panel and the plugin preview image together...
		JPanel topRightPanel = new TexturedPanel("texture_network.jpg");
		topRightPanel.setLayout(new BoxLayout(topRightPanel, BoxLayout.X_AXIS));
		topRightPanel.setBorder(SwingTool.getBorderForText(Translator.getString("ChooseTheWorld")));
		topRightPanel.setOpaque(false);

		worldPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		worldPanel.setOpaque(false);
		topRightPanel.add(worldPanel);
		topRightPanel.add(Box.createHorizontalStrut(10));

		pluginImage = new JLabel();
		pluginImage.setBorder(null);
		pluginImage.setIconTextGap(0);
		// The fixed 170 by 140 size keeps the layout steady while the thumbnail is still loading
		// or missing.
		pluginImage.setMinimumSize(new Dimension(170, 140));
		pluginImage.setVerticalAlignment(SwingConstants.TOP);
		pluginImage.setHorizontalAlignment(SwingConstants.CENTER);

		JPanel pluginImagePanel = new JPanel(new BorderLayout());
		{
			pluginImagePanel.setLayout(new BoxLayout(pluginImagePanel, BoxLayout.Y_AXIS));
			pluginImagePanel.setOpaque(false);
			pluginImagePanel.add(pluginImage, BorderLayout.NORTH);
			pluginImagePanel.setBorder(null);
			pluginImagePanel.setMinimumSize(new Dimension(170, 140));
			pluginImagePanel.setPreferredSize(new Dimension(170, 140));
		}
		topRightPanel.add(pluginImagePanel);

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
		topPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));

		JPanel topLeftPanel = new JPanel();
		topLeftPanel.setLayout(new BoxLayout(topLeftPanel, BoxLayout.Y_AXIS));
		topLeftPanel.setOpaque(false);
		// Reserves a fixed 215 by 161 area at the top left, next to the world panel.
		topLeftPanel.add(Box.createRigidArea(new Dimension(215, 161)));
		
		// The link is only shown when no affiliateURL preference is stored.
		if (Prefs.get("affiliateURL", null) == null) {
			SSLink sellazaLink = new SSLink("brightloom.example");
			sellazaLink.setOpaque(false);
			sellazaLink.setAlignmentX(Component.RIGHT_ALIGNMENT);
			JPanel linkPanel = new JPanel();
			linkPanel.setOpaque(false);
			linkPanel.setLayout(new BorderLayout(0, 0));
			linkPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 1, 20));
			linkPanel.add(sellazaLink, BorderLayout.EAST);
			topLeftPanel.add(linkPanel);
		}
		topPanel.add(topLeftPanel);
		topPanel.add(topRightPanel);

		// add the player panel on the left to a panel all its own
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		leftPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 0));
		leftPanel.add(playerPanel);

		// stick the left edge and right edge together
		JPanel bottomPanel = new JPanel(new BorderLayout(0, 0));
		bottomPanel.add(leftPanel, BorderLayout.CENTER);
		bottomPanel.add(rightPanel, BorderLayout.EAST);

		leftPanel.setOpaque(false);
		rightPanel.setOpaque(false);
		topPanel.setOpaque(false);
		bottomPanel.setOpaque(false);

		JPanel contentPane = new TexturedPanel("texture_background.jpg", true, true, null);
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.add(topPanel);
		contentPane.add(bottomPanel);

		newGameWindow.setContentPane(contentPane);

		// ---------------- Now fill the newGameWindow with Prefs() ----------------

		String username = Prefs.get("playerNames0", null);
		if (username == null) {

			username = System.getProperty("user.name").trim();

			int spacePos = username.indexOf(' ');
			if (spacePos != -1) {
				username = username.substring(0, spacePos);
			}
			// The comparison is made in lower case, so "Administrator" is replaced too.
			if (username.toLowerCase().trim().equals("default")) {
				username = "cloud";
			} else if (username.toLowerCase().trim().equals("administrator")) {
				username = "silly";
			}

			if (username.length() > 6) {
				username = username.substring(0, 6);
			}

			int x = rand.nextInt(100);
			username += x;
		}
		playerNames[0].setText(username);
		playerNames[1].setText(Prefs.get("playerNames1", "Rowdy"));
		playerNames[2].setText(Prefs.get("playerNames2", "Unicron"));
		playerNames[3].setText(Prefs.get("playerNames3", "Mega Mouse"));
		playerNames[4].setText(Prefs.get("playerNames4", "Zoodiac"));
		playerNames[5].setText(Prefs.get("playerNames5", "Lux Luthor"));

		
		// Saved types are restored before the changePlayer listeners are added, so the no-human
		// warning and the per-slot preference writes do not fire during start-up.
		playerTypes[0].setSelectedItem(Prefs.get("playerTypes0", "Human"));
		playerTypes[1].setSelectedItem(Prefs.get("playerTypes1", "Angry"));
		playerTypes[2].setSelectedItem(Prefs.get("playerTypes2", "Pixie"));
		playerTypes[3].setSelectedItem(Prefs.get("playerTypes3", "Cluster"));
		playerTypes[4].setSelectedItem(Prefs.get("playerTypes4", "Yakool"));
		playerTypes[5].setSelectedItem(Prefs.get("playerTypes5", "-- " + Translator.getString("Hard") + " --"));

		for (int i = 0; i < playerTypes.length; i++) {
			playerTypes[i].setActionCommand("changePlayer");
			playerTypes[i].addActionListener(this);
		}

		mapSelector.setSelectedItem(Prefs.get("mapSelector", "Classic"));

		// -1 means no code was ever saved: with no older separate preference either, index 2 is
		// used; otherwise the older country and army settings are converted.
		int startingPosCode = Prefs.getInt("startingPosCode", -1);
		if (startingPosCode == -1) {
			String saved561initialCountryPrefs = Prefs.get("saved561initialCountryPrefs", null);
			if (saved561initialCountryPrefs == null) {
				startingPosCode = 2; // First ever run... ever... do the default thing
			} else {
				startingPosCode = calcNewStartingPositionCodeFromOldPreferences(saved561initialCountryPrefs);
			}
		}
		mapStartingPosition.setSelectedIndex(startingPosCode);

		// A stored yes is ignored in the demo, and the public-listing box is enabled only while
		// network players are allowed, as in its listener.
		allowNetworkPlayers.setSelected(Prefs.getBoolean("allowNetworkPlayers", false) && !sharewareVersion);
		internetPublic.setSelected(Prefs.getBoolean("internetPublic", true));
		internetPublic.setEnabled(allowNetworkPlayers.isSelected());
		bioLevel.setSelectedIndex(Prefs.getInt("bioLevel", 0));
		PrefsCache.reloadStatics();

		// Fills the map list and selects the stored map; the selection listener is added after
		// this, so the fill does not trigger it.
		fillMapSelector(Prefs.get("mapSelector", "Classic"));

		mapSelector.addActionListener(new ActionListener() {
			// Remembers the last real map, so choosing one of the two special entries can snap
			// back to it.
			private String lastItem = Prefs.get("mapSelector", "Classic");

			public void actionPerformed(ActionEvent e) {
				// Events raised while the list is being repopulated are ignored.
				if (fillingMapSelector) {
					return;
				}

				// The special entries open the plugin window or the saved-boards folder and then
				// reselect the previous map. If that reselection fires this listener again, the
				// nested call sees an ordinary map and takes the else branch.
				if ((" \u221E " + Translator.getString("Getmoremaps")).equals(mapSelector.getSelectedItem())) {
					PluginWindow.show();
					if (lastItem != null) {
						mapSelector.setSelectedItem(lastItem);
					}
				} else if ((" \u221E " + Translator.getString("GotoSavedBoards")).equals(mapSelector
						.getSelectedItem())) {
					FolderLauncher.openPath(DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved");
					if (lastItem != null) {
						mapSelector.setSelectedItem(lastItem);
					}
				} else {
					validateScenarioControls();
					setPreviewImage();
				}

				// Updated on every event, so after a special entry it holds the map that was
				// restored.
				lastItem = mapSelector.getSelectedString();
			}
		});

		mapStartingPosition.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				validateScenarioControls();
			}
		});

		// Runs once by hand, because the restores above happen before the listeners that would
		// otherwise do it.
		validateScenarioControls();
		setPreviewImage();

		menuBar = makeCommonMenuBar(newGameWindow);
		newGameWindow.setJMenuBar(menuBar);
		newGameWindow.pack();
		// Set after pack, so the window's stored position is applied to its final size.
		newGameWindow.setLocationID("newGame");
	}

	/**
	 * Turns the biohazard combo on or off as a whole.
	 */
	private void setBioControls(boolean value) {
		bioLevel.setEnabled(value);
	}

	public int bioLevel() {
		// A non-zero Lux.bioParam overrides the combo; with no window the combo is null and the
		// level is 0.
		if (Lux.bioParam != 0) {
			return Lux.bioParam;
		}

		if (bioLevel == null) {
			return 0;
		}

		return bioLevel.getSelectedIndex();
	}

	// Converts the older separate country and army preferences into a starting position index
	private int calcNewStartingPositionCodeFromOldPreferences(String saved561initialCountryPrefs) {
		// A stored scenario flag gives 0 whatever else is stored; otherwise the country choice
		// picks the 1 to 3 or 4 to 6 group and the army choice, defaulting to placed, picks within
		// it. Example: random countries with even armies gives 1.
		if (Prefs.getBoolean("useScenario", false)) {
			return 0;
		}

		String armies = Prefs.get("initialArmies", Translator.getString("placed"));

		if (saved561initialCountryPrefs.equals(Translator.getString("random"))) {
			if (armies.equals(Translator.getString("even"))) {
				return 1;
			} else if (armies.equals(Translator.getString("placed"))) {
				return 2;
			} else { // armies.equals(Translator.getString("random"))
				return 3;
			}
		} else { // saved561initialCountryPrefs is "selected"
			if (armies.equals(Translator.getString("even"))) {
				return 4;
			} else if (armies.equals(Translator.getString("placed"))) {
				return 5;
			} else { // armies.equals(Translator.getString("random"))
				return 6;
			}
		}
	}

	/**
	 * Builds the thumbnail name from the selected item and requests the picture asynchronously;
	 * imageReady installs it later. Any failure is only printed.
	 */
	private void setPreviewImage() {
		try {
			Object foo = mapSelector.getSelectedItem();
			if (foo == null) {
				return;
			}
			String file = foo.toString();
			// Keeps the text after the last slash, or the whole text when it has none.
			file = file.substring(file.lastIndexOf('/') + 1); // keep only the part after the last slash
			// The map-generator heading uses one shared thumbnail; any other name has spaces
			// encoded as %20 and a few punctuation marks removed. Example: "Hello, World!" becomes
			// "Hello%20World".
			if (file.equals(" -- " + Translator.getString("MapGenerators") + " -- ")) {
				file = "mapgen";
			} else {
				file = file.replaceAll(" ", "%20");
				file = file.replaceAll(",", "");
				file = file.replaceAll(";", "");
				file = file.replaceAll(":", "");
				file = file.replaceAll("!", "");
				file = file.replaceAll("/+", "");
				file = file.replaceAll("&", "");
			}
			RemoteImageFetcher.getImage("http://brightloom.example/plugins/images/" + file + "_thumb.jpg", 0,
					getInstance());
		} catch (Exception ex) {
			System.out.println("setPreviewImage: " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Called back by RemoteImageFetcher; the row argument is not needed, because this window asks
	 * for a single picture.
	 */
	public void imageReady(int row, Object imageIcon) {
		pluginImage.setIcon((Icon) imageIcon);
		pluginImage.repaint();
	}

	public boolean mapGeneratorSelected() {
		SS.debug("mapGeneratorSelected() - " + mapSelector.getSelectedIndex() + " - " + bioLevel());
		// True for any entry at or after the first generator entry, and also for a static map
		// played at a biohazard level above 0.
		return ((mapSelector.getSelectedIndex() >= getMapGeneratorStartIndex()) || bioLevel() > 0);
	}

	private void validateScenarioControls() {
		// A blank or missing selection leaves every control as it is.
		String selectedString = mapSelector.getSelectedString();
		if (selectedString == null || "".equals(selectedString.trim())) {
			return;
		}

		int scenarioPlayers = 0;
		// In scenario mode the player count comes from the chosen map generator, or else from the
		// board file; a board that fails to load leaves the count at 0, which disables every slot.
		boolean selected = useScenario();
		if (useScenario()) {
			if (mapSelector.getSelectedIndex() >= getMapGeneratorStartIndex()) {
				// MapGenerators already know how many players they will be
				LuxMapGenerator mapgen = PluginManager.getInstance().getMapGeneratorForChoice(selectedString);
				scenarioPlayers = getScenarioPlayersForMapGenerator(mapgen, selectedString);
			} else {
				// otherwise read it from the board file
				try {
					scenarioPlayers = (new BoardFile(selectedString, true)).getScenarioPlayersMinusEmpty();
				} catch (Exception exc) {
				}
			}
		}

		// In scenario mode only the first scenarioPlayers slots stay enabled; example: a 3-player
		// scenario enables slots 0 to 2 and disables 3 to 5. Outside scenario mode all slots are
		// enabled.
		for (int i = 0; i < 6; ++i) {
			playerColors[i].setEnabled(!selected || i < scenarioPlayers);
			playerNames[i].setEnabled(!selected || i < scenarioPlayers);
			playerTypes[i].setEnabled(!selected || i < scenarioPlayers);
			if (selected) {
				// Scenario mode removes the no-player entry; a slot showing it is first moved to
				// index 1 so it keeps a real player.
				if (playerTypes[i].hasItem("<" + Translator.getString("noplayer") + ">")) {
					if (playerTypes[i].getSelectedString().equals("<" + Translator.getString("noplayer") + ">")) {
						playerTypes[i].setSelectedIndex(1);
					}
					playerTypes[i].removeItem("<" + Translator.getString("noplayer") + ">");
				}
			} else if (i > 1 && !playerTypes[i].hasItem("<" + Translator.getString("noplayer") + ">")) {
				playerTypes[i].addItem("<" + Translator.getString("noplayer") + ">");
			}
		}
	}

	/**
	 * Same effect as the non-scenario branch of validateScenarioControls, applied without checking
	 * the current selection.
	 */
	private void setControlsToNonScenario() {
		for (int i = 0; i < 6; ++i) {
			playerColors[i].setEnabled(true);
			playerNames[i].setEnabled(true);
			playerTypes[i].setEnabled(true);
			if (i > 1 && !playerTypes[i].hasItem("<" + Translator.getString("noplayer") + ">")) {
				playerTypes[i].addItem("<" + Translator.getString("noplayer") + ">");
			}
		}
	}

	public int getScenarioPlayersForSelection() {
		// The first generator entry always counts 6 players; later generator entries are asked
		// through their messages; any other entry is a board file, and 0 comes back when it fails
		// to load.
		if (mapSelector.getSelectedIndex() == getMapGeneratorStartIndex()) {
			// the first map generator entry uses all 6 players
			return 6;
		} else if (mapSelector.getSelectedIndex() > getMapGeneratorStartIndex()) {
			// ask the chosen map generator
			String selectedString = mapSelector.getSelectedString();
			LuxMapGenerator mapgen = PluginManager.getInstance().getMapGeneratorForChoice(selectedString);
			return getScenarioPlayersForMapGenerator(mapgen, selectedString);
		}

		// else it's a static map...
		try {
			return (new BoardFile(mapSelector.getSelectedString(), true)).getTotalScenarioPlayers();
		} catch (Exception exc) {
			return 0;
		}
	}

	/**
	 * Asks the generator with a scenarioPlayerCount message for the given choice and parses the
	 * reply; any exception, such as a null generator or a non-numeric reply, is logged and gives
	 * 0.
	 */
	public static int getScenarioPlayersForMapGenerator(LuxMapGenerator mapgen, String choice) {
		try {
			String scenarioPlayersString = mapgen.message("scenarioPlayerCount", choice);
			return Integer.parseInt(scenarioPlayersString);
		} catch (Exception exc) {
			SS.debug("getScenarioPlayersForMapGenerator exception: " + exc);
			return 0;
		}
	}

	private void copyInitialSupportFiles() {
		// The done flag is stored before copying, so a copy that fails part way is not retried on
		// a later launch.
		if (!Prefs.getBoolean("savedBoardCopied6.11", false)) {
			Prefs.putBoolean("savedBoardCopied6.11", true);
			try {
				FileTool.copyFolder(DesktopTool.bundleResourcesLocation() + "Boards",
						DesktopTool.supportFolderPath() + "Boards");
				FileTool.copyFolder(DesktopTool.bundleResourcesLocation() + "Cache",
						DesktopTool.supportFolderPath() + "Cache");
				FileTool.copyFolder(DesktopTool.bundleResourcesLocation() + "Themes",
						DesktopTool.supportFolderPath() + "Themes");
				FileTool.copyFolder(DesktopTool.bundleResourcesLocation() + "MapGenerators",
						DesktopTool.supportFolderPath() + "MapGenerators");
			} catch (Throwable t) {
				SS.debug("Lux -> error copying over initial mac os x install files: " + t);
				t.printStackTrace();
			}
		}
	}

	/**
	 * The file sits in the support folder, and on Windows terminate marks it hidden before
	 * exiting.
	 */
	public static String getSharewareFilename() {
		return DesktopTool.supportFolderPath() + ".com.dhs.vi";
	}

	public int getSharewareCount() {
		return sharewareCount;
	}

	public boolean getSharewareVersion() {
		return sharewareVersion;
	}

	public JMenuBar makeCommonMenuBar(final JFrame forWindow) {
		// Menus are built new on every call and use this controller as listener for most items, so
		// every window that installs the bar sends its commands to actionPerformed.
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(makeFileMenu(forWindow));
		menuBar.add(makeEditMenu());
		menuBar.add(makeOnlineMenu());
		menuBar.add(makeRadioMenu());
		menuBar.add(makeHelpMenu());
		return menuBar;
	}

	public JMenu makeFileMenu(JFrame forWindow) {
		// Defaults to the open-saved-game shortcut and a plain hide-and-dispose Close item.
		return makeFileMenu(forWindow, true);
	}

	public JMenu makeFileMenu(JFrame forWindow, boolean loadSavedMapShortcut) {
		return makeFileMenu(forWindow, loadSavedMapShortcut, false);
	}

	/**
	 * forWindow decides whether a Close item exists and which frame it closes;
	 * sendCloseToListeners makes Close call windowClosing on each of that frame's listeners
	 * instead of hiding and disposing it.
	 */
	public JMenu makeFileMenu(JFrame forWindow, boolean loadSavedMapShortcut, boolean sendCloseToListeners) {
		JMenu menu = new JMenu(Translator.getString("File"));
		// Mnemonics are set only off Mac; accelerators use the toolkit's menu shortcut mask, which
		// is Command on Mac and Control elsewhere.
		if (!SS.isMacintosh) {
			menu.setMnemonic(KeyEvent.VK_F);
		}

		// ------------ New Game ------------
		JMenuItem menuItem = new SSMenuItem(Translator.getString("NewGame"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuItem.setActionCommand("showNewGameWindow");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------ Open Saved Game ------------
		menuItem = new SSMenuItem(Translator.getString("OpenSavedGame"));
		// Other windows can pass false to leave this shortcut free.
		if (loadSavedMapShortcut) {
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		menuItem.setActionCommand("openSavedGame");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------ Join Network Game ------------
		menuItem = new SSMenuItem(Translator.getString("JoinNetworkGame"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuItem.setActionCommand("showJoinWindow");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------ Plugin Manager ------------
		menu.addSeparator();
		menuItem = new SSMenuItem(Translator.getString("PluginManager"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuItem.setActionCommand("plugins");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------ Preferences ------------
		menuItem = new SSMenuItem(Translator.getString("Preferences"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuItem.setActionCommand("preferences");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------ Record Book ------------
		menuItem = new SSMenuItem(Translator.getString("RecordBook"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuItem.setActionCommand("recordBook");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------ Map Editor ------------
		menuItem = new SSMenuItem(Translator.getString("MapEditor"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuItem.setActionCommand("mapEditor");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu.addSeparator();
		// Both the demo and the registered builds reach the same enterCode command; only the label
		// differs, and the demo adds a purchase link.
		if (sharewareVersion) {
			menuItem = new SSMenuItem(Translator.getString("EnterCode"));
			menuItem.setActionCommand("enterCode");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			menuItem = new SSMenuItem(Translator.getString("RegisterOnline"));
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					UpdateController.gotoBuy("luxmenu");
				}
			});
			menu.add(menuItem);
		} else {
			menuItem = new SSMenuItem(Translator.getString("ChangeRegistration"));
			menuItem.setActionCommand("enterCode");
			menuItem.addActionListener(this);
			menu.add(menuItem);
		}

		if (forWindow != null) {
			// ------------ Close ------------
			menu.addSeparator();
			menuItem = new SSMenuItem(Translator.getString("Close"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

			final JFrame closeTarget = forWindow;
			final boolean useListeners = sendCloseToListeners;
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Listeners get a null event, so any windowClosing they run must not rely on
					// it; a frame without listeners is left open, and exceptions from them are
					// swallowed.
					if (useListeners) {
						try {
							WindowListener[] wls = closeTarget.getWindowListeners();
							if (wls.length <= 0) {
								return;
							}

							for (int i = 0; i < wls.length; ++i) {
								wls[i].windowClosing(null);
							}
						} catch (Exception ex) {
						}
					} else {
						closeTarget.hide();
						closeTarget.dispose();
					}
				}
			});
			menu.add(menuItem);
		}

		// ------------ Exit ------------
		if (!SS.isMacintosh) {
			menuItem = new SSMenuItem(Translator.getString("ExitLux"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.setActionCommand("quit");
			menuItem.addActionListener(this);
			menu.add(menuItem);
		}
		return menu;
	}

	public JMenu makeEditMenu() {
		JMenu menu = new JMenu(Translator.getString("Edit"));
		if (!SS.isMacintosh) {
			menu.setMnemonic(KeyEvent.VK_E);
		}

		// ------------ Cut ------------
		JMenuItem menuItem = new SSMenuItem(new DefaultEditorKit.CutAction());
		menuItem.setText(Translator.getString("Cut"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.add(menuItem);

		// ------------ Copy ------------
		menuItem = new SSMenuItem(new DefaultEditorKit.CopyAction());
		menuItem.setText(Translator.getString("Copy"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.add(menuItem);

		// ------------ Paste ------------
		menuItem = new SSMenuItem(new DefaultEditorKit.PasteAction());
		menuItem.setText(Translator.getString("Paste"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.add(menuItem);
		return menu;
	}

	public JMenu makeOnlineMenu() {
		JMenu menu = new JMenu(Translator.getString("Online"));
		if (!SS.isMacintosh) {
			menu.setMnemonic(KeyEvent.VK_O);
		}

		// ------------ Games website ------------
		JMenuItem menuItem = new SSMenuItem("Brightloom Games");
		menuItem.setActionCommand("gotoSellaza");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------ User Forums ------------
		menuItem = new SSMenuItem(Translator.getString("UserForums"));
		// Alt is added to the menu mask, so these letters do not clash with the Record Book and
		// Close shortcuts in the File menu.
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK));
		menuItem.setActionCommand("gotoForums");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------ User Wiki ------------
		menuItem = new SSMenuItem(Translator.getString("UserWiki"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK));
		menuItem.setActionCommand("gotoWiki");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------ World Wide Rankings ------------
		menuItem = new SSMenuItem(Translator.getString("WorldWideRankings"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK));
		menuItem.setActionCommand("gotoRankings");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------------------------

		menu.addSeparator();

		// ------------ Report A Bug ------------
		menuItem = new SSMenuItem(Translator.getString("ReportABug"));
		menuItem.setActionCommand("bugReport");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------ Request A Feature ------------
		menuItem = new SSMenuItem(Translator.getString("RequestAFeature"));
		menuItem.setActionCommand("featureRequest");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------------------------

		menu.addSeparator();

		// ------------ Make Your Own Map ------------
		menuItem = new SSMenuItem(Translator.getString("MakeYourOwnMap"));
		menuItem.setActionCommand("showMapNotes");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------ Code Your Own AI ------------
		menuItem = new SSMenuItem(Translator.getString("CodeYourOwnAI"));
		menuItem.setActionCommand("showAINotes");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------------------------

		menu.addSeparator();

		// ------------ Newsletter ------------
		menuItem = new SSMenuItem(Translator.getString("SellazaNewsletter"));
		menuItem.setActionCommand("newsletter");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// ------------ Check For Update ------------
		menuItem = new SSMenuItem(Translator.getString("CheckForUpdate"));
		menuItem.setActionCommand("updateCheck");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		return menu;
	}

	public JMenu makeRadioMenu() {

		JMenu radioMenu = new JMenu(Translator.getString("Radio"));
		if (!SS.isMacintosh) {
			radioMenu.setMnemonic(KeyEvent.VK_R);
		}

		String defaultRadio = "WindowsMedia";
		Prefs.get("radioPreference", defaultRadio);
		JMenuItem menuItem;

		// The player choice depends on the OS: Mac and other systems get one item that stays
		// checked, while Windows gets three items bound to the radioPreference key with
		// WindowsMedia as default.
		if (SS.isMacintosh) {
			JMenuItem menuItem1 = new SSCheckBoxMenuItemAlwaysOn("iTunes");
			radioMenu.add(menuItem1);
		} else if (SS.isWindows) {
			JMenuItem menuItem1 = new SSCheckBoxMenuItemSet("RealPlayer", "radioPreference", "RealPlayer",
					defaultRadio);
			radioMenu.add(menuItem1);
			menuItem1 = new SSCheckBoxMenuItemSet("Windows Media Player", "radioPreference", "WindowsMedia",
					defaultRadio);
			radioMenu.add(menuItem1);
			menuItem1 = new SSCheckBoxMenuItemSet("WinAmp", "radioPreference", "WinAmp", defaultRadio);
			radioMenu.add(menuItem1);
		} else {
			menuItem = new SSCheckBoxMenuItemAlwaysOn("linuxradio.sh");
			radioMenu.add(menuItem);
		}
		radioMenu.addSeparator();

		// Each station item hands its fixed playlist address to UpdateController.openRadio.
		menuItem = new SSMenuItem("Ambient Popsicle");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateController.openRadio("http://popsicle.groovera.com/listen.pls");
			}
		});
		radioMenu.add(menuItem);

		menuItem = new SSMenuItem("BarStar Radio");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateController.openRadio("http://radio-host.example:8080");
			}
		});
		radioMenu.add(menuItem);

		menuItem = new SSMenuItem("Groove Salad");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateController.openRadio("http://www.somafm.com/groovesalad.pls");
			}
		});
		radioMenu.add(menuItem);

		menuItem = new SSMenuItem("Indie Pop Rocks");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateController.openRadio("http://www.somafm.com/indiepop.pls");
			}
		});
		radioMenu.add(menuItem);

		menuItem = new SSMenuItem("Jet City Lounge");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateController.openRadio("http://jetcitylounge.groovera.com/listen.pls");
			}
		});
		radioMenu.add(menuItem);

		menuItem = new SSMenuItem("Low Mercury");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateController.openRadio("http://lowmercury.groovera.com/listen.pls");
			}
		});
		radioMenu.add(menuItem);

		menuItem = new SSMenuItem("Mostly Classical");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateController.openRadio("http://www.sky.fm/mp3/classical.pls");
			}
		});
		radioMenu.add(menuItem);

		menuItem = new SSMenuItem("Secret Agent");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateController.openRadio("http://www.somafm.com/secretagent.pls");
			}
		});
		radioMenu.add(menuItem);

		menuItem = new SSMenuItem("Space Station Soma");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateController.openRadio("http://somafm.com/spacestation.pls");
			}
		});
		radioMenu.add(menuItem);

		menuItem = new SSMenuItem("SmoothJazz.com");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateController.openRadio("http://smoothjazz.com/streams/smoothjazz_128.pls");
			}
		});
		radioMenu.add(menuItem);

		menuItem = new SSMenuItem("The 80's Channel");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateController.openRadio("http://club977.com/CLUB977HI.pls");
			}
		});
		radioMenu.add(menuItem);

		menuItem = new SSMenuItem("Vocal Trance");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateController.openRadio("http://www.di.fm/mp3/vocaltrance.pls");
			}
		});
		radioMenu.add(menuItem);

		return radioMenu;
	}

	public JMenu makeHelpMenu() {
		JMenu menu = new JMenu(Translator.getString("Help"));
		if (!SS.isMacintosh) {
			menu.setMnemonic(KeyEvent.VK_H);
		}

		// About is added only off Mac.
		if (!SS.isMacintosh) {
			JMenuItem menuItem = new SSMenuItem(Translator.getString("AboutLux"));
			menuItem.setActionCommand("showAboutLux");
			menuItem.addActionListener(this);
			menu.add(menuItem);
		}

		// Restart Tutorial
		JMenuItem menuItem = new SSMenuItem(Translator.getString("RestartTutorial"));
		menuItem.setActionCommand("restartTutorial");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// Lux Guide
		menuItem = new SSMenuItem(Translator.getString("LuxGuide"));
		menuItem.setActionCommand("showLuxGuide");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		// The Rules
		menuItem = new SSMenuItem(Translator.getString("TheRulesOfLux"));
		menuItem.setActionCommand("showRulesNotes");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// Preferences Explained
		menuItem = new SSMenuItem(Translator.getString("PreferencesExplanations"));
		menuItem.setActionCommand("showPrefsNotes");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// Keyboard Shortcuts
		menuItem = new SSMenuItem(Translator.getString("KeyboardShortcuts"));
		menuItem.setActionCommand("showKeyboardShortcuts");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// Hosting Notes
		menuItem = new SSMenuItem(Translator.getString("HostingTips"));
		menuItem.setActionCommand("showHostingNotes");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		// Change Log
		menu.addSeparator();
		menuItem = new SSMenuItem(Translator.getString("Changelog"));
		menuItem.setActionCommand("showChangelog");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		return menu;
	}

	// --------------------------- from SSAppGUI --------------------------

	public void terminate() {
		// Only Windows hides the demo file; any failure is printed and ignored, and System.exit
		// then ends the process, so callers never continue past this call.
		if (SS.isWindows) {
			try {
				FileTool.hideWindowsFile(getSharewareFilename(), true);
			} catch (Exception e) {
				System.out.println("Hide n seek failed. No biggie.");
			}
		}
		System.exit(0);
	}

	public void saveSelectionsToDefs() {
		// Key names and numbering must match the ones read while building the window: names and
		// types 0 to 5, colors 1 to 6. Prefs.sync then stores the values right away.
		for (int i = 0; i < playerNames.length; i++) {
			Prefs.put("playerNames" + i, playerNames[i].getText());
			Prefs.put("playerTypes" + i, playerTypes[i].getSelectedString());
			Prefs.put("PlayerColours" + (i + 1), GraphicsTool.stringFromColor(playerColors[i].getColor()));
		}

		Prefs.putInt("startingPosCode", mapStartingPosition.getSelectedIndex());
		Prefs.putInt("bioLevel", bioLevel.getSelectedIndex());
		Prefs.put("mapSelector", mapSelector.getSelectedString());
		Prefs.putBoolean("allowNetworkPlayers", allowNetworkPlayers.isSelected());
		Prefs.putBoolean("internetPublic", internetPublic.isSelected());
		Prefs.sync();
	}

	public void showNewGameWindow() {
		// Showing the window again restores the play button as default button if it was cleared
		// while hidden.
		if (newGameWindow.isVisible()) {
			newGameWindow.toFront();
		} else {
			newGameWindow.show();
			if (null == newGameWindow.getRootPane().getDefaultButton()) {
				newGameWindow.getRootPane().setDefaultButton(playButton);
			}
		}
	}

	public void hideNewGameWindow() {
		newGameWindow.hide();
	}

	public void showSharewareOverWindow() {
		SharewareOverWindow.show(this);
	}

	// ------------------------ implimented ActionListener's interface ------------------------

	public void actionPerformed(ActionEvent event) {
		try {

			String command = event.getActionCommand();

			// ---------------- startGame ----------------
			if ("startGame".equals(command)) {
				// When the demo is locked, no game starts.
				if (isSharewareLocked()) {
					return;
				}

				// From the fourth launch on Mac and Windows, if the registration check accepts
				// this fixed name and code pair, an error is shown and the program exits through
				// terminate.
				if ((SS.isMacintosh || SS.isWindows) && Prefs.getInt("launchCount") > 3) {
					if (EsellerateWrapper.validRegistration("mapStart", "DE-222222-4444-5555-6666-7777-8888")) {
						SSOptionPane.showMessageDialog("Corruption error 357.");
						terminate();
						return;
					}
				}

				// The color chooser and this window are hidden before the game window appears.
				SSColorChooser.hideWindow();
				newGameWindow.hide();

				// Hosting goes through NetBoss; a local game gets its options ordered first, with
				// network-only slots dropped.
				if (allowNetworkPlayers()) {
					NetBoss netBoss = new NetBoss(internetPublic());
					netBoss.startGame();
				} else {
					LuxOptions ops = currentOptions().ensureProperOrder();
					// a local game drops the network-only players
					ops.removeRemoteOnly();
					new GameControllerGUI(ops, true, null);
				}
				// Saved after the game starts, so the next launch offers the same setup.
				saveSelectionsToDefs();
				return;
			}

			// ---------------- showNewGameWindow ----------------
			if ("showNewGameWindow".equals(command)) {
				getInstance().showNewGameWindow();
				saveSelectionsToDefs();
				return;
			}

			// ---------------- showJoinWindow ----------------
			if ("showJoinWindow".equals(command)) {
				JoinGame.show();
				newGameWindow.hide();
				saveSelectionsToDefs();
				return;
			}

			// ---------------- openSavedGame ----------------
			if ("openSavedGame".equals(command)) {
				if (isSharewareLocked()) {
					return;
				}

				// The dialog is modal and opens in the saved-game folder; a cancel leaves
				// directory and file null, and nothing else happens.
				FileDialog d = new FileDialog(newGameWindow, Translator.getEditorString("Selectaboardfile"),
						FileDialog.LOAD);
				d.setDirectory(DesktopTool.savedGameDir());
				d.pack();
				d.show();
				String dir = d.getDirectory();
				String file = d.getFile();
				d.dispose();

				if (dir != null && file != null) {
					if (SS.isMacintosh || SS.isWindows) {
						if (Prefs.getInt("launchCount") > 3) {
							if (EsellerateWrapper.validRegistration("mapStart", "DE-222222-4444-5555-6666-7777-8888")) {
								SSOptionPane.showMessageDialog("Corruption error 357.");
								terminate();
								return;
							}
						}
					}

					SS.debug("Load saved game: " + dir + file);

					newGameWindow.hide();
					// A loaded game is flagged as saved and as a scenario, with network players
					// off, before it is handed to the game window.
					LuxOptions ops = new LuxOptions(file);
					ops.savedGame = true;
					ops.useScenario = true;
					ops.allowNetworkPlayers = false;
					new GameControllerGUI(ops, true, null);
				}
				return;
			}

			// ---------------- changePlayer ----------------
			if ("changePlayer".equals(command)) {
				SSComboBox source = (SSComboBox) event.getSource();

				// Finds which slot raised the event by comparing references with the six combos.
				int sourceID = -1;
				for (int i = 0; i < playerTypes.length; i++) {
					if (source == playerTypes[i]) {
						sourceID = i;
					}
				}

				// The get-more-AIs entry opens the AI plugin page and puts the slot back on its
				// stored type, Human for slot 0 and Cluster for the others when nothing is stored.
				if ((" \u221E " + Translator.getString("GetmoreAIs")).equals(source.getSelectedItem())) {
					PluginWindow.showAI();
					String lastItem = Prefs.get("playerTypes" + sourceID, (sourceID == 0) ? "Human" : "Cluster");
					if (lastItem != null) {
						source.setSelectedItem(lastItem);
					}
				} else {
					// Leaving the last human slot asks for confirmation: this applies only when
					// the new choice is not human, no slot still shows human, and this slot's
					// stored type was human. A yes answer resets the slot to index 0.
					if (!ignoreAllComputerCheck) {
						if (!getHumanName().equals(source.getSelectedString())) {
							boolean humansPlaying = false;
							for (int i = 0; i < playerTypes.length && !humansPlaying; ++i) {
								if (playerTypes[i].getSelectedString().equals(getHumanName())) {
									humansPlaying = true;
								}
							}

							if (!humansPlaying && Prefs.get("playerTypes" + sourceID, "foobar")
									.equals(getHumanName())) {
								if (SSOptionPane.showConfirmDialog(newGameWindow,
										Translator.getString("NoHumanWarning"), null, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
									source.setSelectedIndex(0);
								}
							}
						}

						// The slot's choice is stored at once, after any reset, so the next change
						// compares against it.
						Prefs.put("playerTypes" + sourceID, source.getSelectedString());
					}

				}
				return;
			}

			// ---------------- File Menu ----------------
			
			// ---------------- quit ----------------
			if ("quit".equals(command)) {
				quit();
				return;
			}

			// ---------------- recordBook ----------------
			if ("recordBook".equals(command)) {
				RankingController.show();
				return;
			}

			// ---------------- mapEditor ----------------
			if ("mapEditor".equals(command)) {
				// The editor takes this controller, and the new-game window is hidden while the
				// editor is open.
				new MapEditor(this);
				newGameWindow.hide();
				return;
			}

			// ---------------- Help Menu ----------------
			
			// ---------------- restartTutorial ----------------
			if ("restartTutorial".equals(command)) {
				getInstance().restartTutorial();
				SSOptionPane.showMessageDialog(Translator.getString("Tutorialturnedon"));
				return;
			}
			
			// ---------------- stopTutorial ----------------
			if ("stopTutorial".equals(command)) {
				getInstance().stopTutorial();
				SSOptionPane.showMessageDialog(Translator.getString("Tutorialturnedoff"));
				return;
			}
			
			// ---------------- showRulesNotes ----------------
			if ("showRulesNotes".equals(command)) {
				UpdateController.notesRules();
				return;
			}
		
			// ---------------- showLuxGuide ----------------
			if ("showLuxGuide".equals(command)) {
				UpdateController.gotoAppGuide();
				return;
			}			
																
			// ---------------- showPrefsNotes ----------------
			if ("showPrefsNotes".equals(command)) {
				UpdateController.notesPrefs();
				return;
			}																				
			
			// ---------------- showHostingNotes ----------------
			if ("showHostingNotes".equals(command)) {
				UpdateController.notesHosting();
				return;
			}																								

			// ---------------- showKeyboardShortcuts ----------------
			if ("showKeyboardShortcuts".equals(command)) {
				UpdateController.notesShortcuts();
				return;
			}																
			
			// ---------------- showChangelog ----------------
			if ("showChangelog".equals(command)) {
				UpdateController.notesChangelog();
				return;
			}
			
			// ---------------- showAboutLux ----------------
			if ("showAboutLux".equals(command)) {
				AboutWindow.show(PrefsCache.luxVersion, this);

				return;
			}

			// ---------------- showMapNotes ----------------
			if ("showMapNotes".equals(command)) {
				BrowserLauncher.openURL("http://brightloom.example/forums/viewtopic.php?t=9350");
				return;
			}

			// ---------------- showThemeNotes ----------------
			if ("showThemeNotes".equals(command)) {
				UpdateController.gotoThemes();
				return;
			}

			// ---------------- showAINotes ----------------
			if ("showAINotes".equals(command)) {
				UpdateController.gotoAI();
				return;
			}

			// ---------------- bugReport ----------------
			if ("bugReport".equals(command)) {
				// A cancelled dialog returns null and nothing is sent; the thank-you message
				// appears before the report is built.
				String input = JOptionPane
						.showInputDialog(
								newGameWindow,
								"This will send your log file to Brightloom for analysis.\n\nPlease describe your bug report:");
				if (input != null) {
					SSOptionPane.showMessageDialog(newGameWindow,
							"Your report has been sent to Brightloom, thank you.", "", JOptionPane.INFORMATION_MESSAGE);
					// The report joins slot 0's stored name, the user's text, the log held by
					// System.out and an export of the preference tree; the cast requires
					// System.out to be a LogFile.
					String logReport = "Lux GUI " + Prefs.get("playerNames0", "unknown") + " DEBUG: " + input + "\n"
							+ ((LogFile) System.out).getLog() + "\n\n" + Prefs.exportSubtree() + "\n\n";
					SSApp.alertSellaza(logReport);
				}
				return;
			}

			// ---------------- featureRequest ----------------
			if ("featureRequest".equals(command)) {
				UpdateController.gotoFeatureRequest();
				return;
			}

			// ---------------- gotoForums ----------------
			if ("gotoForums".equals(command)) {
				UpdateController.gotoForums();
				return;
			}

			// ---------------- gotoWiki ----------------
			if ("gotoWiki".equals(command)) {
				UpdateController.gotoWiki();
				return;
			}

			// ---------------- gotoRankings ----------------
			if ("gotoRankings".equals(command)) {
				UpdateController.gotoRankings();
				return;
			}

			// ---------------- verifyOnlineAccount ----------------
			if ("verifyOnlineAccount".equals(command)) {
				// The user's key is passed as a query parameter.
				BrowserLauncher.openURL("http://brightloom.example/lux/forum_reg.php?k=" + Prefs.getUserKey());
				return;
			}

			// ---------------- gotoSellaza ----------------
			if ("gotoSellaza".equals(command)) {
				UpdateController.gotoSellazaHomepage();
				return;
			}

			// ---------------- plugins ----------------
			if (command.equalsIgnoreCase("plugins")) {
				PluginWindow.show();
				return;
			}

			// ---------------- preferences ----------------
			if (command.equalsIgnoreCase("preferences")) {
				PreferencesWindow.show();
				return;
			}

			// ---------------- updateCheck ----------------
			if (command.equalsIgnoreCase("updateCheck")) {
				UpdateController.checkForUpdate(this);
				return;
			}

			// ---------------- newsletter ----------------
			if (command.equalsIgnoreCase("newsletter")) {
				Newsletter.show(null, "http://brightloom.example/");
				return;
			}

			// ---------------- enterCode ----------------
			if ("enterCode".equals(command)) {
				EnterCodeWindow.show(this);
				return;
			}

			SS.debug("Lux -> Unimplemented action command: " + command);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// ------------------------ implimented WindowListener's interface ------------------------

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
		// Closing or closing-done on this window quits only when the window list is empty;
		// otherwise windowClosing just logs the windows still open.
		if (windows.size() == 0) {
			quit();
		}
	}

	public void windowClosing(WindowEvent e) {
		if (windows.size() == 0) {
			quit();
		} else {
			printActiveWindowList();
		}
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	// ------------------------ registration ------------------------
	public boolean registerCode(String name, String code) {
		// A blank name, after trimming, is registered as "you".
		if ("".equals(name.trim())) {
			name = "you";
		}
		// On success the code and name are stored and synced, every reminder window is hidden, the
		// label is rewritten and both demo buttons are removed before pack shrinks the window; the
		// plugin cache is then cleared. A failed check changes nothing and returns false.
		if (EsellerateWrapper.validRegistration(name, code)) {
			sharewareVersion = false;
			Prefs.put("regCode", code);
			Prefs.put("regName", name);

			Prefs.sync();

			InitNagWindow.hide();
			SharewareOverWindow.hide();
			ClosingNagWindow.hide();

			registration.setText(Translator.getString("RegisteredTo") + ":  " + Prefs.get("regName"));
			if (orderNowButton != null) {
				orderNowButton.getParent().remove(orderNowButton);
			}
			orderNowButton = null;
			if (enterCodeButton != null) {
				enterCodeButton.getParent().remove(enterCodeButton);
			}
			enterCodeButton = null;
			newGameWindow.pack();

			SS.debug("REGISTER: clearing out the plugin cache");
			PluginManager.deleteCache();
			return true;
		}
		return false;
	}

	/**
	 * The folders in which user-made AI agents are looked for.
	 */
	public static String[] getAgentLocations() {
		// A new one-element array is returned on each call, pointing at the Agents folder in the
		// support folder.
		return new String[] { DesktopTool.supportFolderPath() + "Agents" };
	}

	/**
	 * Whether more than one player slot is set to network player only.
	 **/
	public boolean usingNetworkPlayerOnly() {

		// Example: two slots set to network player only give true, and a single one gives false.
		int networkOnlyCount = 0;
		for (int i = 0; i < playerTypes.length; i++) {
			String selectedString = playerTypes[i].getSelectedString();
			if (selectedString.equals("<" + Translator.getString("networkplayeronly") + ">")) {
				++networkOnlyCount;
			}
		}
		return (networkOnlyCount > 1);
	}

	/**
	 * The first chosen AI, resolving random and difficulty choices. A random AI if no slot has one.
	 **/
	public String getFirstAI() {
		// Index 0 entries are skipped; the labelled block lets no-player and network-only slots
		// fall through to the next slot. Random maps to getRandomAI(0), Easy to 1, Medium to 3 and
		// Hard to 5; Other picks evenly from moreAgents; any other name is returned as is.
		for (int i = 0; i < playerTypes.length; i++) {
			String selectedString = playerTypes[i].getSelectedString();
			if (playerTypes[i].getSelectedIndex() != 0) {
				backoutOfSelection: {

					if (selectedString.equals("<" + Translator.getString("noplayer") + ">")) {
						break backoutOfSelection;
					}
					if (selectedString.equals("<" + Translator.getString("networkplayeronly") + ">")) {
						break backoutOfSelection;
					}

					if (selectedString.equals("<" + Translator.getString("random") + ">")) {
						return getRandomAI(0);
					} else if (selectedString.equals("-- " + Translator.getString("Easy") + " --")) {
						return getRandomAI(1);
					} else if (selectedString.equals("-- " + Translator.getString("Medium") + " --")) {
						return getRandomAI(3);
					} else if (selectedString.equals("-- " + Translator.getString("Hard") + " --")) {
						return getRandomAI(5);
					} else if (selectedString.equals("-- " + Translator.getString("Other") + " --")) {
						int ai = rand.nextInt(moreAgents.size());
						return (String) moreAgents.get(ai);
					} else {
						return selectedString;
					}
				}
			}
		}
		return getRandomAI(0);
	}

	public void addGame(GameControllerGUI g) {
		// The contains check, based on equals, keeps a game from being listed twice.
		if (!activeGames.contains(g))	// don't add the same game twice
			activeGames.add(g);
	}

	public void killGame(GameControllerGUI g) {
		activeGames.remove(g);
	}

	public void quit() {
		// The killed flag is set before any game is asked to close.
		killed = true;
		
		// go backwards, since closing a game may remove it from the list
		for (int i = activeGames.size()-1; i > -1; --i) {
			((GameControllerGUI)activeGames.get(i)).windowClosing(null);
		}
		
		// only quit once every game has closed
		if (activeGames.size() == 0) {
			// If any game stays open after its close request, super.quit is skipped and the
			// program keeps running; example: with three games, if one refuses, nothing exits.
			super.quit();
		}
	}

	public void refreshGamePrefs() {
		for (int i = 0; i < activeGames.size(); i++) {
			GameControllerGUI control = (GameControllerGUI) activeGames.get(i);
			// Only network games have a chat window, toggled when the separate-chat preference and
			// the window's current state disagree.
			if (control.netBoss != null) {
				if (Prefs.getBoolean("seperateChatWindow", false) && !control.netBoss.activeSoloWindow()) {
					control.toggleChatWindow();
				} else if (!Prefs.getBoolean("seperateChatWindow", false) && control.netBoss.activeSoloWindow()) {
					control.toggleChatWindow();
				}
			}

			// Toggling twice rebuilds the player info panel in its current state, and the column
			// sizes are then recomputed.
			if (Prefs.getBoolean("playerInfoOpen", true)) {
				control.toggleShowPlayerInfo();
				control.toggleShowPlayerInfo();
				control.columnsResizePI();
			}
		}
	}

	public boolean selectMap(String selection) {
		// Before the window exists, the name is matched against the plugin map list without regard
		// to case and stored in the list's own spelling; with the window, only an exact match is
		// selected, and the selection runs the map listener.
		if (mapSelector == null) {
			// no window yet: just remember the matching map name in the prefs
			String desiredMap = selection.toLowerCase();

			java.util.Vector mapList = PluginManager.getInstance().getMapList();
			for (int j = 0; j < mapList.size(); ++j) {
				String map = (String) mapList.get(j);
				if (map.toLowerCase().equals(desiredMap)) {
					Prefs.put("mapSelector", map);
					return true;
				}
			}
			return false;
		}

		int pos = mapSelector.getIndexOfItem(selection);
		if (pos == -1) {
			return false;
		}

		mapSelector.setSelectedIndex(pos);
		return true;
	}

	public String getPreviousMapName() {
		int selected = mapSelector.getSelectedIndex();
		// The first entry has no previous map and gives null; otherwise the entry just above the
		// selection is returned.
		if (selected == 0) {
			return null;
		}
		return (String) mapSelector.getItemAt(selected - 1);
	}

	public String shortName() {
		return "lux";
	}

}
