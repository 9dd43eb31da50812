/*
 * Runs the game's launcher window, where the user picks a map, a player to control, a computer
 * difficulty and a display name. handleMessage fills the map list and adds win markers taken from
 * stats. A listener on the map box then refreshes the player list and requests a preview
 * thumbnail; the populatingMaps flag mutes that listener while the list is refilled. Every button
 * and menu item sends a string command to actionPerformed, which starts or loads a VoxServer game,
 * opens helper windows, and stores choices in Preferences2 through saveSettings. The openWindows
 * and gameWindows lists, fed by onShow/onHide and registerGame, decide whether the menu reappears,
 * the app keeps running in the background, or the process exits.
 */
package com.sellaza.vox;

import com.apple.eawt.Application;
import com.exe4j.Controller;
import com.sellaza.lux.gui.Gui;
import com.sellaza.lux.gui.RecordBook;
import com.sellaza.lux.gui.UpdateChecker;
import com.sellaza.lux.mapeditor.MapEditor;
import com.sellaza.lux.plugin.PluginManager2;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.CapturingStream;
import com.sellaza.tools.FileCopier;
import com.sellaza.tools.FileUtils;
import com.sellaza.tools.FolderOpener;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.ImageListener;
import com.sellaza.tools.ImageLoader;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Settings;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AddressField;
import com.sellaza.ui.AppConfig;
import com.sellaza.ui.AquaButton;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.FrameListener;
import com.sellaza.ui.GameTable;
import com.sellaza.ui.HyperlinkLabel;
import com.sellaza.ui.ImagePanel;
import com.sellaza.ui.MarketingSplash;
import com.sellaza.ui.MenuProvider;
import com.sellaza.ui.MusicEngine;
import com.sellaza.ui.NewsletterSubscriber;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.SoundButton;
import com.sellaza.ui.SoundComboBox;
import com.sellaza.ui.SoundMenuItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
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
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultEditorKit;

/**
 * Launcher window and the shared menu provider; getInstance casts the inherited static instance to
 * this type. The class is the listener for its own buttons, the frame's window events, frame
 * show/hide notices, preview image loads and the launcher's startup notice.
 */
public class MainMenu extends LuxLauncher implements MenuProvider, FrameListener, ActionListener, WindowListener, ImageListener, Controller.StartupListener
{
    /**
     * True only while handleMessage rebuilds mapSelector; the map listener returns at once while
     * it is set, so the action events that removeAllItems/addItem can fire do not save player
     * choices or reload players for half-built lists.
     */
    private boolean populatingMaps = false;
    
    protected PersistentFrame mainFrame;
    protected AddressField playerNameField;
    protected SoundComboBox mapSelector, extraSelector;
    protected SoundComboBox difficultyBox, playerBox;
    private AquaButton startButton, alternateButton, spareButton;
    private JLabel versionLabel, statusLabel;
    private JLabel previewLabel;
    private JPanel registrationPanel;
    private Font versionFont;
    
    /**
     * Static copy of the player name, read from the "playerNames0" preference (or derived) during
     * buildUi and placed in bug reports; saveSettings stores the field's text, not this value.
     */
    public static String playerName2;
    
	/**
	 * Windows reported through onShow and onHide; when it becomes empty (and no quit is running)
	 * the menu or join window comes back, and windowClosing quits only while it is empty.
	 */
	protected Vector openWindows = new Vector();
    /**
     * GameClientFrame instances added by registerGame; quit asks each to close and exits the
     * process only if none remain afterwards.
     */
    protected Vector gameWindows = new Vector();

    public static MainMenu getInstance()
    { return (MainMenu)instance; }
    
    /**
     * Marker characters added after names in the lists: filledStar and hollowStar count map wins,
     * rookMarker counts wins per starting position. Each is a single char, which stripMarkers
     * relies on.
     */
    public static final String hollowStar = "\u2606";
    public static final String filledStar = "\u2605";
    public static final String rookMarker = "\u265C";
    
    /**
     * Shared text colour for the button labels and the titled border.
     */
    public static Color beigeColor = new Color(255,230,198);

    /**
     * Holds the most recent server made by the start or load-game commands.
     */
    VoxServer currentGame;
    
    /**
     * Wires the launcher in a fixed order: registration state first, then the UI, then updates,
     * music and launcher hooks.
     */
    public MainMenu()
    {
        AppConfig.setMenuProvider(this);
        
        // trialMode must be settled before buildUi, because the File menu and refreshVersionLabel
        // read it while being built. Any regCode with non-blank text counts as registered.
        trialMode = true;
        if (!"".equals(Preferences2.getString("regCode","").trim()))
        {
            Platform.log("Direct registration found");
            trialMode = false;
        }
        
		// Load up and show the main GUI.
		buildUi();
        // Must follow buildUi, since showMainWindow uses mainFrame and startButton.
        showMainWindow();
        // Routes frame show/hide notices to onShow/onHide, which keep openWindows current.
        PersistentFrame.setFrameListener(this);

        // Version 1.91 here matches the version shown in the labels.
        UpdateChecker.configure("http://northwind.example/", 1.91F, this);
        UpdateChecker.checkForUpdates(null);
        
        MusicEngine.setTrackNames(new String[] { 
                "CV_Main Theme.ogg",
                "CV_Victory.ogg",
                "CV_Civil War.ogg",
                "CV_Medieval.ogg",
                "CV_Modern Military.ogg",
                "CV_Roman.ogg" });
        MusicEngine.startTrackSequence(6);
        
        // Counts launches; a missing key reads as 0, so the first launch stores 1.
        Preferences2.putInt("launchCount",Preferences2.getInt("launchCount", 0)+1);
        
        if (Platform.isMac && Platform.isMac)
            Application.getApplication();
        
        // Only when started by the exe4j launcher; its notice arrives at startupPerformed, which
        // calls resumeAfterStartup.
        if (Platform.launchedByExe4j)
        {
            // startupPerformed is called once exe4j reports the startup
            Controller.registerStartupListener(this);
        }
    }

    /**
     * Static guard so registerMacListeners reaches Application.getApplication successfully at most
     * once per process.
     */
    private static boolean eawtRegistered = false;
    
    /**
     * Builds the whole frame and its content. The steps near the end run in this order on purpose:
     * Settings.init runs, handleMessage fills and selects the saved map, and only then is the map
     * listener attached, so the first selection fires nothing. populatePlayerList and
     * loadPreviewImage are therefore called once by hand.
     */
    private void buildUi()
	{
        mainFrame = new PersistentFrame("Lux Alliance");
        mainFrame.setNotifyEnabled(false);
		
		mainFrame.addWindowListener(this);
        mainFrame.setResizable(false);
		
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new javax.swing.BoxLayout(mainPanel,javax.swing.BoxLayout.Y_AXIS));
        mainPanel.add(Box.createVerticalGlue());
        
        // Map selector.
        mapSelector = new SoundComboBox();
        // Shows up to 30 maps before the popup scrolls.
        mapSelector.setMaximumRowCount(30);
        mapSelector.setOpaque(false);
        mainPanel.add(mapSelector);
        
            // Row under the map box: a left arrow, the plugin-manager button and a right arrow,
            // none focusable so keyboard focus stays on the form.
            JPanel mapArrows = new JPanel();
            mapArrows.setLayout(new BoxLayout(mapArrows, BoxLayout.X_AXIS));
            SoundButton left = new SoundButton(" ",new ImageIcon(GraphicsUtil.class.getResource("/arrow_plugin_left.png")));
            left.setVerticalAlignment(SwingConstants.TOP);
            left.setOpaque(false);
            left.ensureMinWidth(60);
            left.setFocusable(false);
            // Steps the selection back one entry and wraps to the end. The list ends with the
            // map-editor entry followed by the get-more-maps entry, so landing on the last one
            // jumps back two to the last real map. Example with 5 maps (7 items): from index 0,
            // index becomes -1, wraps to 6 (get-more-maps) and then drops to 4.
            ActionListener leftac = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    int index = mapSelector.getSelectedIndex()-1;
                    if (index < 0)
                        index = mapSelector.getItemCount()-1;
                    
                    if (mapSelector.getItemAt(index).equals(" \u221E "+Strings.get("Getmoremaps")))
                        index -=2;
                    mapSelector.setSelectedIndex(index);
                }
            };
            left.addActionListener(leftac);
            left.putClientProperty("JButton.buttonType","text");
            mapArrows.add(left);
                
                // Centres a short label by adding one space on each side until it reaches at least
                // 18 chars; i rises by 2 to match the two spaces added. Example: a 9-char label is
                // padded five times and ends at 19 chars.
                String plis = Strings.get("PluginsButton");
                for (int i = plis.length(); i < 18; i +=2)
                    plis = " "+plis+" ";
                SoundButton plugins = new SoundButton(plis);
                plugins.setOpaque(false);
                plugins.setFocusable(false);
                plugins.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev) {
                        MapManagerWindow.showWindow();
                    }
                });
                mapArrows.add(Box.createHorizontalGlue());
                mapArrows.add(plugins);
                mapArrows.add(Box.createHorizontalGlue());
                
                
                SoundButton right = new SoundButton(" ",new ImageIcon(GraphicsUtil.class.getResource("/arrow_plugin_right.png")));
                right.ensureMinWidth(60);
                right.setOpaque(false);
                right.setFocusable(false);
                // Steps forward and wraps to index 0 at the end. Reaching the map-editor entry
                // (the first of the two trailing pseudo-entries) also wraps to 0, so this arrow
                // never selects a pseudo-entry. Example with 7 items: from 4, index 5 is the
                // editor entry, so 0 is chosen.
                right.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev) {
                        int index = mapSelector.getSelectedIndex()+1;
                        if (index >= mapSelector.getItemCount())
                            index = 0;
                        if (mapSelector.getItemAt(index).equals(" \u221E "+Strings.get("MapEditor")+"..."))
                            index = 0;
                        mapSelector.setSelectedIndex(index);
                    }
                });
                mapArrows.add(right);
            mapArrows.setOpaque(false);
            mapArrows.setBorder(BorderFactory.createEmptyBorder(2,0,0,0));
        mainPanel.add(mapArrows);
        
        JPanel name = GraphicsUtil.clearPanel();
        name.setLayout(new BoxLayout(name,BoxLayout.X_AXIS));
        name.add(Box.createVerticalGlue());
        name.add(new JLabel("    "));
        
        mainPanel.add(name);
        
        int playerWidth = 200;
        
            // The stored name wins. Otherwise the OS user name is cut at its first space, generic
            // account names get a word plus a random 0–999 number, and anything longer than 6
            // chars is cut to 6 with a 0–99 number added. The result is stored so the next launch
            // reuses it.
            playerName2 = Preferences2.getString("playerNames0",null);
            if (playerName2 == null)
            {
                playerName2 = System.getProperty("user.name").trim();
                int index = playerName2.indexOf(' ');
                if (index != -1)
                    playerName2 = playerName2.substring(0,index);
                if (playerName2.toLowerCase().trim().equals("default"))
                    playerName2 = "general"+Platform.random.nextInt(1000);
                else if (playerName2.toLowerCase().trim().startsWith("admin"))
                    playerName2 = "captain"+Platform.random.nextInt(1000);
                else if (playerName2.toLowerCase().trim().startsWith("ieuser"))
                    playerName2 = "Lord"+Platform.random.nextInt(1000);
                
                // Runs after the replacements, so they are cut too: "captain523" becomes "captai"
                // plus a number from 0 to 99.
                if (playerName2.length() > 6)
                    playerName2 = playerName2.substring(0,6) + Platform.random.nextInt(100);
                Preferences2.putString("playerNames0",playerName2);
            }
            
            playerNameField = new AddressField(playerName2,16);

            JPanel playerNameHolder = new JPanel();
            playerNameHolder.setLayout(new BoxLayout(playerNameHolder,BoxLayout.X_AXIS));
            playerNameHolder.setOpaque(false);
            playerNameHolder.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
            playerNameHolder.add(new JLabel(" "+Strings.get("Name")+": "));
            playerNameHolder.add(Box.createHorizontalGlue());
            JPanel faP = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0));
            faP.setOpaque(false);
            faP.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
            faP.add(playerNameField);
            playerNameHolder.add(faP);
            // Extra right margin only on Mac.
            if (Platform.isMac)
                playerNameHolder.add(Box.createHorizontalStrut(6));
        mainPanel.add(playerNameHolder);
        

        // Player selector.
        playerBox = new SoundComboBox(new Object[]{"need to load players from the selected map"});
        playerBox.setOpaque(false);
        // playerWidth (200) is shared with difficultyBox so both boxes line up.
        playerBox.setFixedWidth(playerWidth);
        

        
        JPanel controlBox2 = GraphicsUtil.clearPanel();
        
        controlBox2.setBorder(BorderFactory.createEmptyBorder(1,0,3,0));
        controlBox2.setLayout(new BoxLayout(controlBox2,BoxLayout.X_AXIS));
        controlBox2.add(new JLabel(" "+Strings.get("playas")+"   "));
            controlBox2.add(Box.createHorizontalGlue());
            controlBox2.add(playerBox);
        mainPanel.add(controlBox2);
        if (!Platform.isMac)
            mainPanel.add(Box.createVerticalStrut(2));
        
        // Agent names in groups, each headed by a "-- name --" entry. The Other group appears only
        // when the user's Agents folder holds at least one .class file. The Random entry comes
        // last and is also the default restored in buildUi.
        difficultyBox = new SoundComboBox();
        difficultyBox.setOpaque(false);
            difficultyBox.addItem("-- "+Strings.get("Easy")+" --");
            difficultyBox.addItems( getEasyAgents() );
            difficultyBox.addItem("-- "+Strings.get("Medium")+" --");
            difficultyBox.addItems( getMediumAgents() );
            difficultyBox.addItem("-- "+Strings.get("Hard")+" --");
            difficultyBox.addItems( getHardAgents() );
            String external[] = FileUtils.listFileNames(AppPaths.getUserFolder()+"Agents",".class");
            if (external.length > 0)
            {
                difficultyBox.addItem("-- "+Strings.get("Other")+" --");
                difficultyBox.addItems(external);
            }
            difficultyBox.addItem("-- "+Strings.get("Random")+" --");
        difficultyBox.setFixedWidth(playerWidth);
        
        
        JPanel controlBox3 = GraphicsUtil.clearPanel();
        
        controlBox3.setLayout(new BoxLayout(controlBox3,BoxLayout.X_AXIS));
        controlBox3.add(new JLabel(" "+Strings.get("difficulty")));
            controlBox3.add(Box.createHorizontalGlue());
            if (!Platform.isMac)
                controlBox3.add(Box.createHorizontalStrut(4));
            controlBox3.add(difficultyBox);
        mainPanel.add(controlBox3);
        
        mainPanel.add(Box.createVerticalGlue());
        

    	// Semi-transparent panel behind the map, name, player and difficulty controls and the
    	// preview.
    	ImagePanel boxPanel = new ImagePanel(new Color(154,155,132,114));
        boxPanel.setLayout(new BoxLayout(boxPanel,BoxLayout.X_AXIS));
        boxPanel.setOpaque(false);
        
        boxPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.BLACK),
                Strings.get("mainGuiTitle"),
                TitledBorder.LEADING,
                TitledBorder.ABOVE_TOP,
                AquaButton.getDisplayFont(24),
                beigeColor),
        BorderFactory.createEmptyBorder(6,5,3,14)
        ));
        

        mainPanel.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));
        mainPanel.setOpaque(false);
        boxPanel.add(mainPanel);
        
        boxPanel.add(Box.createHorizontalStrut(10));
        
        // The preview area keeps at least 170×140 so the layout does not jump while the thumbnail
        // loads.
        int width = 170;
        int height = 140;
        
        previewLabel = new JLabel();
        previewLabel.setBorder(null);
        previewLabel.setIconTextGap(0);
        previewLabel.setMinimumSize(new Dimension(width,height));
        previewLabel.setVerticalAlignment(SwingConstants.TOP);
        previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        JPanel p = new JPanel(new BorderLayout());
        p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.add(previewLabel,BorderLayout.NORTH);
        p.setBorder(null);
        p.setMinimumSize(new Dimension(width,height));
        p.setPreferredSize(new Dimension(width,height));
        boxPanel.add(p);
        
        // width2 sizes the left button column and width3 the right one; padding is the text inset
        // used by every button.
        int width2 = 240;
        int width3 = 260;
        int padding = 8;
        
        JPanel testp2a = GraphicsUtil.clearPanel();
    	testp2a.setLayout(new BoxLayout(testp2a,BoxLayout.Y_AXIS));
    	testp2a.setBorder(BorderFactory.createEmptyBorder(10,13,0,0));
        
        AquaButton instructions = new AquaButton(Strings.get("Instructions"));
        // The labelled block only groups this button's setup; nothing breaks to the label. The
        // same pattern repeats for each button below.
        inn:
        {
            instructions.setOpaque(false);
            instructions.setWidth(width2);
            instructions.ensureMinWidth(width2);
            instructions.setActionCommand("instructions");
            instructions.addActionListener(this);
            instructions.setAlignmentX(0);
            
            instructions.setAlignment(1);
            instructions.setTextOffset(padding);
            instructions.setTextColor(beigeColor);
        }
        JPanel horizontalFlow = GraphicsUtil.clearPanelWithLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        horizontalFlow.add(instructions);
        testp2a.add(horizontalFlow);
        
        AquaButton achievements = new AquaButton(Strings.get("Achievements"));
        inn:
        {
            achievements.setOpaque(false);
            achievements.setWidth(width2);
            achievements.ensureMinWidth(width2);
            achievements.setActionCommand("achievements");
            achievements.addActionListener(this);
            achievements.setAlignmentX(0);
            
            achievements.setAlignment(1);
            achievements.setTextOffset(padding);
            achievements.setTextColor(beigeColor);
        }
        JPanel horizontalFlow1a = GraphicsUtil.clearPanelWithLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        horizontalFlow1a.add(achievements);
        testp2a.add(horizontalFlow1a);
        
        
        AquaButton preferences = new AquaButton(Strings.get("Preferences"));
        inn:
        {
            preferences.setOpaque(false);
            preferences.setWidth(width2);
            preferences.ensureMinWidth(width2);
            preferences.setActionCommand("preferences");
            preferences.addActionListener(this);
            preferences.setAlignmentX(0);
            
            preferences.setAlignment(1);
            preferences.setTextOffset(padding);
            preferences.setTextColor(beigeColor);
        }
        JPanel horizontalFlow1 = GraphicsUtil.clearPanelWithLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        horizontalFlow1.add(preferences);
        testp2a.add(horizontalFlow1);
            
        AquaButton mapMaker = new AquaButton(Strings.get("MapEditor"));
        inn:
        {
            mapMaker.setOpaque(false);
            mapMaker.setWidth(width2);
            mapMaker.ensureMinWidth(width2);
            mapMaker.setActionCommand("mapEditor");
            mapMaker.addActionListener(this);
            mapMaker.setAlignmentX(0);
            
            mapMaker.setAlignment(1);
            mapMaker.setTextOffset(padding);
            mapMaker.setTextColor(beigeColor);
        }
        JPanel horizontalFlow3 = GraphicsUtil.clearPanelWithLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        horizontalFlow3.add(mapMaker);
        testp2a.add(horizontalFlow3);
        
    	JPanel testp2 = GraphicsUtil.clearPanel();
    	testp2.setLayout(new BoxLayout(testp2,BoxLayout.Y_AXIS));
    	testp2.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
        
        
        
        AquaButton openGame = new AquaButton(Strings.get("OpenSavedGame"));
        inn:
        {
            openGame.setOpaque(false);
            openGame.setWidth(width3);
            openGame.ensureMinWidth(width3);
            openGame.setActionCommand("openSavedGame");
            openGame.addActionListener(this);
            openGame.setAlignmentX(0);
            
            openGame.setAlignment(1);
            openGame.setTextOffset(padding);
            openGame.setTextColor(beigeColor);
        }
        JPanel horizontalFlow2 = GraphicsUtil.clearPanelWithLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        horizontalFlow2.add(openGame);
        testp2.add(horizontalFlow2);
        
        
        AquaButton network = new AquaButton(Strings.get("ShowNetworkGames"));
        inn:
        {
            network.setOpaque(false);
            network.setWidth(width3);
            network.ensureMinWidth(width3);
            network.setActionCommand("showJoinWindow");
            network.addActionListener(this);
            network.setAlignmentX(0);
            network.setAlignment(1);
            network.setTextOffset(padding);
            network.setTextColor(beigeColor);
        }
        JPanel horizontalFlow3a = GraphicsUtil.clearPanelWithLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        horizontalFlow3a.add(network);
        testp2.add(horizontalFlow3a);
        
        // The start button gets its own red text. showMainWindow makes it the default button, so
        // Enter starts a game.
        startButton = new AquaButton(Strings.get("StartNewGame"));
        inn:
        {
            startButton.setOpaque(false);
            startButton.setWidth(width3);
            startButton.ensureMinWidth(width3);
            startButton.setActionCommand("startGame");
            startButton.addActionListener(this);
            startButton.setAlignmentX(0);
            startButton.setAlignment(1);
            startButton.setTextOffset(padding);
            startButton.setTextColor(new Color(156,23,23));
        }
        JPanel horizontalFlow4 = GraphicsUtil.clearPanelWithLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        horizontalFlow4.add(startButton);
        testp2.add(horizontalFlow4);
        
        
        testp2.add(Box.createVerticalGlue());
        testp2.add(Box.createVerticalStrut(28));
        
        
        // Left column (help, achievements, preferences, editor) on the west side and the game
        // column (open, network, start) on the east.
        JPanel bottomSection = new JPanel(new BorderLayout());
        bottomSection.setOpaque(false);
        bottomSection.setBorder(BorderFactory.createEmptyBorder(0,6,0,6));
        bottomSection.add(testp2a,BorderLayout.WEST);
        bottomSection.add(testp2,BorderLayout.EAST);
        
    	JPanel standard = GraphicsUtil.clearPanel();
        standard.setLayout(new BoxLayout(standard,BoxLayout.Y_AXIS));
        
        // The text is replaced by refreshVersionLabel. versionFont is a plain copy of the label's
        // default font, reused for the links beside it.
        versionLabel = new JLabel("LUX ALLIANCE VERSION 1.91 - next generation strategy",SwingConstants.CENTER);
        versionFont = new Font(versionLabel.getFont().getName(),Font.PLAIN,versionLabel.getFont().getSize());
        versionLabel.setFont(versionFont);
        if (trialMode)
        {
        }
        // refreshVersionLabel needs versionLabel, versionFont and this panel, so it may only run
        // from here on.
        registrationPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
        registrationPanel.setOpaque(false);
        refreshVersionLabel();
        standard.add(registrationPanel);
        
        
        
        JPanel togetherNow = new JPanel();
        
        togetherNow.setOpaque(false);

        togetherNow.setLayout(new BoxLayout(togetherNow,BoxLayout.Y_AXIS));
        
        togetherNow.add(boxPanel);
        togetherNow.add(bottomSection);
        
        
    	JPanel innieOuterie = new JPanel(new BorderLayout());
        innieOuterie.setOpaque(false);
        innieOuterie.add(new JLabel(new ImageIcon(GraphicsUtil.class.getResource("/Alliance_logo.png"))),BorderLayout.CENTER);
        innieOuterie.add(standard,BorderLayout.SOUTH);
        
        ImagePanel backgroundPanel = new ImagePanel("texture_main.jpg",true,false,new BorderLayout(0,0));
        
        backgroundPanel.setBorder(BorderFactory.createEmptyBorder(28,0,20,12));
        backgroundPanel.add(togetherNow,BorderLayout.CENTER);
        backgroundPanel.add(innieOuterie,BorderLayout.WEST);
        
        mainFrame.setContentPane(backgroundPanel);


        // Settings are initialised before the map list is built and the saved choices are
        // restored.
        Settings.init();

        // Fills the map list and selects the last saved map (or "Tutorial Map"). This happens
        // before the map listener exists.
        handleMessage(Preferences2.getString("mapSelector", "Tutorial Map"));
        // Restores the saved difficulty; the Random header is the default.
        difficultyBox.setSelectedItem(Preferences2.getString("difficulty", "-- "+Strings.get("Random")+" --"));


        // Pressing Enter in the map box starts a game. Inside the KeyAdapter, actionPerformed
        // resolves to MainMenu's, since the adapter has none; the adapter itself is only the event
        // source.
        mapSelector.addKeyListener(new KeyAdapter(){
            @Override
            public void keyReleased(KeyEvent ke) {
                if (ke.getKeyChar() == '\n')
                    actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "startGame"));
                }
            });
        
        // Reacts to a new map selection. previousMap holds the entry chosen before this event and
        // starts as the selection left by handleMessage. The three pseudo-entries do their action
        // and then restore previousMap, so they never stay selected. A real map saves the player
        // chosen for the old map and reloads players and preview.
        mapSelector.addActionListener(new ActionListener() {
                private String previousMap = mapSelector.getSelectedText();;
            @Override
            public void actionPerformed(ActionEvent ev) {
                if (populatingMaps)
                    return;

                Platform.log("Mapselector.addac "+ev);
                Platform.log(ev.getActionCommand());
                if ((" \u221E "+Strings.get("Getmoremaps")).equals(getSelectedMap()))
                {
                    MapManagerWindow.showWindow();
                    if (previousMap != null)
                        mapSelector.setSelectedItem(previousMap);
                }
                else if ((" \u221E "+Strings.get("MapEditor")+"...").equals(getSelectedMap()))
                {
                    new MapEditor(MainMenu.getInstance(), true);
                    mainFrame.hide();
                    if (previousMap != null)
                        mapSelector.setSelectedItem(previousMap);
                    saveSettings();
                }
                else if ((" \u221E "+Strings.get("GotoSavedBoards")).equals(getSelectedMap()))
                {
                    FolderOpener.open(AppPaths.getUserFolder()+"Maps");
                    if (previousMap != null)
                        mapSelector.setSelectedItem(previousMap);
                }
                else
                {
                    // Remember the player chosen for the map that is being left.
                    if ( !"-- Random --".equals(playerBox.getSelectedText()) || !"-- Random --".equals( Preferences2.getString("controlPlayer_"+stripMarkers(previousMap) , "-- Random --") ) )
                        Preferences2.putString("controlPlayer_" + stripMarkers(previousMap), playerBox.getSelectedText() );
                    
                    populatePlayerList();
                    loadPreviewImage();
                }
                
                previousMap = mapSelector.getSelectedText();
            }
            });
        
        // Needed because the listener was attached after the initial selection and did not fire
        // for it.
        populatePlayerList();
        loadPreviewImage();
        
        
        // Create a menu bar
        if (Platform.isMac )
            mainFrame.setJMenuBar( createMenuBar(mainFrame) );
        

        mainFrame.pack();

        mainFrame.setPositionKey("newGame");
        
        // Static row colours, shared by every GameTable drawn afterwards.
        GameTable.lightRowColor = new Color(75,75,75);
        GameTable.darkRowColor = new Color(55,55,55);
        
        PreferencesHolder.init();
    }
    

    @Override
    public JMenuBar createMenuBar(final JFrame frame)
    {
        JMenuBar mb = new JMenuBar();

        mb.add( buildMenu(frame) );
        mb.add( getFileMenu() );
        mb.add( getOptionsMenu() );
        mb.add( getHelpMenu() );

        return mb;
    }    

    /**
     * Returns a ready-made Game menu.
     *
     */
    @Override
    public JMenu buildMenu(final JFrame frame) {
        return buildMenuWithOption(frame, true);
    }
    /**
     * Returns a ready-made Game menu.
     *
     */
    @Override
    public JMenu buildMenuWithOption(final JFrame frame, boolean showAdvanced) {
        // Delegates with Close done by hide plus dispose.
        return buildMenuWithOptions(frame, showAdvanced, false);
    }

    /**
     * Returns a ready-made Game menu.
     *
     */
    @Override
    public JMenu buildMenuWithOptions(final JFrame frame, boolean showAdvanced, final boolean closeViaListeners) {
        JMenu gameMenu = new JMenu(Strings.get("File"));
        if (!Platform.isMac)
            gameMenu.setMnemonic(KeyEvent.VK_F);

        SoundMenuItem item = new SoundMenuItem(Strings.get("NewGame"));
        // getMenuShortcutKeyMask gives Command on Mac and Control elsewhere, so one stroke fits
        // each platform.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.setActionCommand("showNewGameWindow");
        item.addActionListener(this);
        gameMenu.add(item);

        item = new SoundMenuItem(Strings.get("OpenSavedGame"));
        if (showAdvanced)
            item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.setActionCommand("openSavedGame");
        item.addActionListener(this);
        gameMenu.add(item);

        item = new SoundMenuItem(Strings.get("JoinNetworkGame"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.setActionCommand("showJoinWindow");
        item.addActionListener(this);
        gameMenu.add(item);

        
        gameMenu.addSeparator();

        item = new SoundMenuItem(Strings.get("Preferences"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.setActionCommand("preferences");
        item.addActionListener(this);
        gameMenu.add(item);
        
        item = new SoundMenuItem(Strings.get("Achievements"));
        // Alt is added, so the plain shortcut-A stroke is left free.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.ALT_MASK));
        item.setActionCommand("achievements");
        item.addActionListener(this);
        gameMenu.add(item);

        item = new SoundMenuItem(Strings.get("PluginManager"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.setActionCommand("plugins");
        item.addActionListener(this);
        gameMenu.add(item);

        item = new SoundMenuItem(Strings.get("MapEditor"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.setActionCommand("mapEditor");
        item.addActionListener(this);
        gameMenu.add(item);
	            
        gameMenu.addSeparator();

        // In trial mode users get code entry and an online purchase item; once registered, one
        // item reopens code entry under another label.
        if (trialMode)
        {
            item = new SoundMenuItem(Strings.get("EnterCode"));
            item.setActionCommand("enterCode");
            item.addActionListener(this);
            gameMenu.add(item);
            
            item = new SoundMenuItem(Strings.get("RegisterOnline"));
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    UpdateChecker.openBuyPage("luxmenu");
                }
            });
            gameMenu.add(item);
        }
        else
        {
            item = new SoundMenuItem(Strings.get("ChangeRegistration"));
            item.setActionCommand("enterCode");
            item.addActionListener(this);
            gameMenu.add(item);
        }
        
        if (frame != null) {
            gameMenu.addSeparator();

            item = new SoundMenuItem(Strings.get("Close"));
            item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev) {
                        if (closeViaListeners)
                        {
                            try {
                                // Each listener gets a null event, so they must not read it;
                                // MainMenu.windowClosing ignores it. A listener that throws stops
                                // the rest, and the exception is swallowed.
                                WindowListener[] listeners = frame.getWindowListeners();
                                if (listeners.length <= 0)
                                    return;
                                
                                for (int i = 0; i < listeners.length; i++)
                                       listeners[i].windowClosing(null); // simulate window closing event
                                
                            } catch (Exception e) {
                            }
                        }
                        else
                        {
                            frame.hide();
                            frame.dispose();
                        }
                    }
                });
            gameMenu.add(item);
        }
            
        // No Exit item on Mac; elsewhere it sends "quit".
        if (!Platform.isMac) {
            item = new SoundMenuItem(Strings.get("ExitLux"));
            item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            item.setActionCommand("quit");
            item.addActionListener(this);
            gameMenu.add(item);
        }
        return gameMenu;
    }
            
            
    @Override
    public javax.swing.JMenu getFileMenu()
    {
        JMenu fileMenu = new JMenu(Strings.get("Edit"));
        if (!Platform.isMac)
            fileMenu.setMnemonic(KeyEvent.VK_E);
        
        JMenuItem item = new SoundMenuItem(new DefaultEditorKit.CutAction());
        item.setText(Strings.get("Cut"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        fileMenu.add(item);
        
        item = new SoundMenuItem(new DefaultEditorKit.CopyAction());
        item.setText(Strings.get("Copy"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        fileMenu.add(item);
        
        item = new SoundMenuItem(new DefaultEditorKit.PasteAction());
        item.setText(Strings.get("Paste"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        fileMenu.add(item);

        return fileMenu;
    }
    

    @Override
    public javax.swing.JMenu getToolsMenu()
    {
        return null;
    }


    @Override
    public JMenu getOptionsMenu()
    {
        JMenu onlineMenu = new JMenu(Strings.get("Online"));
        if (!Platform.isMac)
            onlineMenu.setMnemonic(KeyEvent.VK_O);

        JMenuItem item = new SoundMenuItem("Northwind Games");
        item.setActionCommand("gotoSellaza");
        item.addActionListener(this);
        onlineMenu.add(item);
        
        item = new SoundMenuItem("Lux Alliance "+Strings.get("Forums"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.ALT_MASK));
        item.setActionCommand("gotoForums");
        item.addActionListener(this);
        onlineMenu.add(item);
        
        onlineMenu.addSeparator();

        item = new SoundMenuItem(Strings.get("MakeYourOwnMap"));
        item.setActionCommand("showMapNotes");
        item.addActionListener(this);
        onlineMenu.add(item);
        
        item = new SoundMenuItem(Strings.get("CodeYourOwnAI"));
        item.setActionCommand("showAINotes");
        item.addActionListener(this);
        onlineMenu.add(item);

        onlineMenu.addSeparator();

        item = new SoundMenuItem(Strings.get("SellazaNewsletter"));
        item.setActionCommand("newsletter");
        item.addActionListener(this);
        onlineMenu.add(item);
        
        item = new SoundMenuItem("Email Feedback");
        item.setActionCommand("featureRequest");
        item.addActionListener(this);
        onlineMenu.add(item);
        
        item = new SoundMenuItem(Strings.get("ReportABug"));
        item.setActionCommand("debug");
        item.addActionListener(this);
        onlineMenu.add(item);
        
        item = new SoundMenuItem(Strings.get("CheckForUpdate"));
        item.setActionCommand("updateCheck");
        item.addActionListener(this);
        onlineMenu.add(item);
        
        return onlineMenu;
    }

  
    
    
    @Override
    public JMenu getHelpMenu()
    {
        JMenu helpMenu = new JMenu(Strings.get("Help"));
        if (!Platform.isMac)
            helpMenu.setMnemonic(KeyEvent.VK_H);

            SoundMenuItem item = new SoundMenuItem("Lux Alliance "+Strings.get("Instructions"));
            item.setActionCommand("instructions");
            item.addActionListener(this);
            helpMenu.add(item);
            
            item = new SoundMenuItem("Lux Alliance "+Strings.get("Shortcuts"));
            item.setActionCommand("showKeyboardShortcuts");
            item.addActionListener(this);
            helpMenu.add(item);
            
            item = new SoundMenuItem(Strings.get("Changelog"));
            item.setActionCommand("showChangelog");
            item.addActionListener(this);
            helpMenu.add(item);
            
        if (!Platform.isMac)
        {
            helpMenu.addSeparator();
            
            item = new SoundMenuItem(Strings.get("About")+" Lux Alliance");
            item.setActionCommand("showAboutWindow");
            item.addActionListener(this);
            helpMenu.add(item);
        }
        
        return helpMenu;
    }
    


    
    @Override
    public void actionPerformed(ActionEvent ev) {
        try
        {
        String actionCommand = ev.getActionCommand();

        if ("startGame".equals(actionCommand))
        {
            // In trial mode, after 30 counted games, a splash is shown instead of a new game.
            if (trialMode && getGamesPlayedModern() >= 30)
                new MarketingSplash("Register9.jpg","SupportTheTroops", true, false);
            else
            {
            try  {
                // The shared networkPort rises on every start attempt, including failed ones.
                LuxLauncher.networkPort++;
                
                boolean hosting = Preferences2.getBoolean("allowNetworkPlayers",false);
                boolean makePublic = hosting && Preferences2.getBoolean("internetPublic",false);
                // Hosting uses port 3319; otherwise a random port from 3400 to 9399 is used.
                int port = hosting ? 3319 : Platform.random.nextInt(6000) + 3400;
                currentGame = new VoxServer(getSelectedMap(), getSelectedPlayer(), difficultyBox.getSelectedText(), hosting, port, playerNameField.getText().trim(),null);
                // If the map failed to load, nothing else happens and the menu stays open.
                if (currentGame.mapLoaded)
                {
                    mainFrame.hide();
                    saveSettings();
                    // The game window gets a snapshot of all preferences and the trimmed name.
                    new GameClientFrame(currentGame, playerNameField.getText().trim(), Preferences2.getAll(), hosting);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Dialogs.showMessage(null, "Error loading '"+getSelectedMap()+"'. \n\n" + e, Strings.get("Error"), JOptionPane.ERROR_MESSAGE);
            }
            }
        }
        else if ("openSavedGame".equals(actionCommand))
        {
            // Opening a file dialog is refused with a beep while a game runs in full screen.
            if (GameClientFrame.fullScreen)
            {
                // no file dialog while a game runs in full screen
                Platform.beep();
            }
            else
            {
            
            if (trialMode && getGamesPlayedModern() >= 30)
                new MarketingSplash("Register9.jpg","SupportTheTroops", true, false);
            else
            {
            
            // FileDialog.show blocks until the user closes it; on cancel, directory or file is
            // null and the method returns before hiding the menu.
            FileDialog dialog = new FileDialog(mainFrame, Strings.getPlain("Selectaboardfile"), FileDialog.LOAD);
            dialog.setDirectory(AppPaths.getSavedGamesFolder());
            dialog.pack();
            dialog.show();
            
            String folder = dialog.getDirectory();
            String filename = dialog.getFile();
            dialog.dispose();
            
            // Did the user not select a file?
            if (folder == null || filename == null)
                return;
            
            Platform.log("Load saved game: " + folder + filename);
            
            mainFrame.hide();
            currentGame = new VoxServer(folder+filename);
            new GameClientFrame(currentGame);
            
            // Roughly one load in three (nextInt(3) == 0) counts toward gamesPlayedModern, the
            // count checked by the trial limit.
            if (Platform.random.nextInt(3) == 0)
            {
                getStats().putInt("gamesPlayedModern", getStats().getInt("gamesPlayedModern",0)+1);
                Platform.log("Modern: SAV "+getStats().getInt("gamesPlayedModern",0));
            }
            }
            }
        }
        else if ("showNewGameWindow".equals(actionCommand))
        {
            // Brings the menu forward and saves the current choices.
            showMainWindow();
            saveSettings();
        }
        else if ("showJoinWindow".equals(actionCommand))
        {
            // The menu is hidden while the join window is open; choices are saved first.
            PreferencesHolder.showJoinWindow();
            mainFrame.hide();
            saveSettings();
        }
        else if ("quit".equals(actionCommand))
        {
            quit();
        }
        else if ("recordBook".equals(actionCommand))
        {
            RecordBook.show();
        }
        else if ("mapEditor".equals(actionCommand))
        {
            // The editor takes over; the menu hides and saves its choices.
            new MapEditor(this, true);
            mainFrame.hide();
            saveSettings();
        }
        else if ("showRulesNotes".equals(actionCommand))
        {
            UpdateChecker.openRulesHelp();
        }
        else if ("showPrefsNotes".equals(actionCommand))
        {
            UpdateChecker.openPreferencesHelp();
        }
        else if ("showHostingNotes".equals(actionCommand))
        {
            UpdateChecker.openHostingHelp();
        }
        else if ("showKeyboardShortcuts".equals(actionCommand))
        {
            // The file name is looked up through Strings, so each language can point to its own
            // page.
            BrowserLauncher.openLocalURL( AppPaths.getHelpFolder()+Strings.get("Lux_Alliance_Shortcuts.html") );
        }
        else if ("showChangelog".equals(actionCommand))
        {
            UpdateChecker.openChangelog();
        }
        else if ("showAboutWindow".equals(actionCommand))
        {
            AboutDialog.buildUi(this);
        }
        else if ("showMapNotes".equals(actionCommand))
        {
            BrowserLauncher.openURL("http://northwind.example/vox/maps/developer.php");
        }
        else if ("showAINotes".equals(actionCommand))
        {
            UpdateChecker.openSdk();
        }
        else if ("bugReport".equals(actionCommand))
        {
            UpdateChecker.openBugReport();
        }
        else if ("debug".equals(actionCommand))
        {
            try
            {
                // Reads the digits after the first underscore of java.version. Example: "1.6.0_20"
                // gives 20, and 20 < 21 shows the warning off Mac. A version such as "17.0.2" has
                // no underscore, so the whole string is parsed, the parse fails and the empty
                // catch skips the warning.
                String version = System.getProperty("java.version");
                int versionNum = Integer.parseInt(version.substring(version.indexOf("_")+1));
                if (!Platform.isMac && versionNum < 21)
                {
                    String warning = "It looks like you have an old version of Java on your computer. Lux Alliance uses Java to run and older versions can cause problems. Please go to www.java.com and update your Java, this might solve your problem.";
                    Dialogs.showMessage(mainFrame,warning,"",JOptionPane.INFORMATION_MESSAGE);
                }
            }
            catch (Exception e)
            {
            }
            // Cancel gives null and nothing is sent; an empty description is still sent. The
            // report adds text from System.out, which must be a CapturingStream, together with a
            // dump of all preferences.
            String reportBug = JOptionPane.showInputDialog(mainFrame,"This will send your log file to Northwind for analysis.\n\nPlease describe your bug report:");
            if (reportBug != null)
            {
                Dialogs.showMessage(mainFrame,"Your report has been sent to Northwind, thank you.","",JOptionPane.INFORMATION_MESSAGE);
                AppConfig.sendAlert("Vox GUI "+playerName2+" DEBUG: "+reportBug+"\n"+((CapturingStream)System.out).getCaptured()+"\n\n"+Preferences2.dump()+"\n\n");
            }
        }
        else if ("featureRequest".equals(actionCommand))
        {
            UpdateChecker.emailSupport();
        }
        else if ("gotoForums".equals(actionCommand))
        {
            UpdateChecker.openForums();
        }
        else if ("gotoWiki".equals(actionCommand))
        {
            UpdateChecker.openWiki();
        }
        else if ("gotoRankings".equals(actionCommand))
        {
            UpdateChecker.openRankings();
        }
        else if ("gotoSellaza".equals(actionCommand))
        {
            UpdateChecker.openSite();
        }
        else if ( actionCommand.equalsIgnoreCase("plugins") )
        {
            MapManagerWindow.showWindow();
        }
        else if ( actionCommand.equalsIgnoreCase("preferences") )
        {
            PreferencesDialog.showPreferences();
        }        
        else if ( actionCommand.equalsIgnoreCase("achievements") )
        {
            // Achievements replace the menu; onHide brings the menu back when the last tracked
            // window hides.
            AchievementsWindow.show();
            mainFrame.hide();
        }
        else if ( actionCommand.equalsIgnoreCase("instructions") )
        {
            openInstructions();
        }
        
        else if ( actionCommand.equalsIgnoreCase("updateCheck") )
        {
            UpdateChecker.checkForUpdates(this);
        }
        else if ( actionCommand.equalsIgnoreCase("newsletter") )
        {
            NewsletterSubscriber.subscribe(null, "https://northwind.example/");
        }
        else if ("enterCode".equals(actionCommand))
        {
            Gui.enterCode(this);
        }
        
        else
        {
            Platform.log("Lux -> Unimplemented action command: "+actionCommand);
        }
        }
        catch (Throwable e) { e.printStackTrace(); }
        
    }
    

    @Override
    public void windowActivated(WindowEvent e) {
    }

    /**
     * Forwards to windowClosing, so disposing the frame also saves and may quit.
     */
    @Override
    public void windowClosed(WindowEvent e)
    {
            windowClosing(e);
    }

    /**
     * Mac only. On failure the flag stays false, so a later call tries again.
     */
    public void registerMacListeners()
    {
            if (Platform.isMac && !eawtRegistered)
            {
                try {
                Application.getApplication();
                eawtRegistered = true;
                } catch (Throwable er) { Platform.log("Couldn't set eawt app listeners"); }
            }
    }

    
    @Override
    public void windowClosing(WindowEvent e)
    {
        Platform.log("VoxGUI: windowClosing");
        saveSettings();
        
        if (openWindows.size() == 0)
            quit();
        else
            printOpenWindows();
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    
    /**
     * Resumes music. If the menu is already visible nothing else happens; otherwise the join
     * window opens when network games are active, else the menu.
     */
    public void resumeAfterStartup()
    {
        MusicEngine.resumeAll();
        
        if (mainFrame.isVisible())
            return;
        
        if (PreferencesHolder.activeGames > 0)
            PreferencesHolder.showJoinWindow();
        else
            showMainWindow();
    }


    
    
    /**
     * A visible menu is only raised. A hidden one is shown with startButton as the root pane
     * default, so Enter starts a game, and focus is asked for both ways.
     */
    public void showMainWindow()
    {
        if (mainFrame.isVisible())
            mainFrame.toFront();
        else
        {
            mainFrame.show();
            Platform.log("set default VoxGUI button");
            mainFrame.getRootPane().setDefaultButton(startButton);
            startButton.requestFocus();
            startButton.requestFocusInWindow();
        }
    }



    /**
     * Removes trailing spaces and marker characters one char at a time until none remain. Example:
     * "Castle" + " " + filledStar + hollowStar returns "Castle". Trailing spaces in a real name go
     * too, and an empty string comes back empty.
     */
    public String stripMarkers(String mapShortName)
    {
        while (mapShortName.endsWith(" ") || mapShortName.endsWith(filledStar) || mapShortName.endsWith(hollowStar) || mapShortName.endsWith(rookMarker))
            mapShortName = mapShortName.substring(0,mapShortName.length()-1);

        return mapShortName;
    }



    /**
     * Map name without win markers, as used for file names and preference keys.
     */
    public String getSelectedMap()
    {
        return stripMarkers( mapSelector.getSelectedText() );
    }



    /**
     * Player name without position markers.
     */
    public String getSelectedPlayer()
    {
        return stripMarkers( playerBox.getSelectedText() );
    }

    
    
    @Override
    public void handleMessage(String message)
    {
        // Don't cause the map selection code to be invoked, it is re-enabled when this
        // function finishes.
        populatingMaps = true;

        // Load up the maps
        mapSelector.removeAllItems();
        
        Vector pmaps = new Vector();
        // Fills pmaps with the map names found under the user's Maps folder; each is read back as
        // a String.
        PluginManager2.collectPlugins(new File(AppPaths.getUserFolder()+"Maps"),"", pmaps);
        Vector maps = pmaps;
        
        for (int i = 0; i < maps.size(); i++)
        {
            String file = (String)maps.get(i);
            String mapItemName = file;
            
            int won = getStats().getInt("wonMap_"+file,0);
            int wonAll = getStats().getInt("wonAll_"+file,0);
            
            if (won > 0|| wonAll > 0)
                mapItemName += " ";
            
            for (int j = 0; j < wonAll; j++)
                mapItemName += filledStar;
            for (int j = 0; j < won - wonAll; j++)
                mapItemName += hollowStar;
            
            mapSelector.addItem( mapItemName );
        }
        
        mapSelector.addItem( " \u221E "+Strings.get("MapEditor")+"..." );
            mapSelector.addItem( " \u221E "+Strings.get("Getmoremaps") );


        // Cleared before the selection below, so once the map listener exists, selecting here does
        // fire it.
        populatingMaps = false;

        if (message != null)
        {
            // A ".voxb" suffix is dropped. An exact match is tried first, then the first item in
            // list order that starts with the name. Example: "Castle.voxb" becomes "Castle", which
            // misses "Castle ★" exactly but matches it by prefix.
            if (message.endsWith(".voxb"))
                message = message.substring(0,message.length()-5);
                // Try to select the requested map.
                mapSelector.setSelectedItem(message);

                // Otherwise select the first item that starts with its name.
                if (!message.equals(mapSelector.getSelectedText())) {
                    for (int i = 0; i < mapSelector.getItemCount(); i++)
                        if (mapSelector.getItemAt(i).toString().startsWith(message)) {
                            mapSelector.setSelectedIndex(i);
                            break;
                        }
                }
        }
    }
    
    
    
    public void populatePlayerList()
    {
        System.out.println("Selected map -> "+getSelectedMap());
        String mapText = FileCopier.readFile(AppPaths.getUserFolder()+"Maps"+File.separator+getSelectedMap()+".voxb");
        
        List names = new ArrayList();
        int i = 1;
        // The first tag is fetched before the loop. i is always the next tag's position, so i-1 is
        // the current tag's position, counting skipped id-0 tags too. The loop ends when a fetch
        // gives null or empty.
        String playerTag = Joiner.getNthTag("player",mapText,0);
        while (playerTag != null)
        {
            if (!"0".equals( Joiner.getTag("id",playerTag) ))
            {
                String n = Joiner.getTag("name",playerTag);
                
                int won = getStats().getInt("wonPos_"+getSelectedMap()+"__"+(i-1),0);
                if (won > 0)
                {
                    String mark = n+" ";
                    // One rookMarker per win from this starting position, after a space.
                    for (int j = 0; j < won; j++)
                        mark += rookMarker;
                    
                    n = mark;
                }
                    
                names.add(n);
            }
            
            playerTag = StringUtil.nullIfEmpty(Joiner.getNthTag("player",mapText,i++));
        }
        
        playerBox.removeAllItems();
        names.add("-- "+Strings.get("None")+" --");
        names.add("-- "+Strings.get("Random")+" --");
        playerBox.addItemList(names);



        // The saved choice for this map defaults to Random; maps whose names start with "Tutorial"
        // default to "Hero".
        String select = Preferences2.getString("controlPlayer_"+getSelectedMap(), "-- "+Strings.get("Random")+" --");
        if (getSelectedMap().startsWith("Tutorial"))
            select = Preferences2.getString("controlPlayer_"+getSelectedMap(), "Hero");
        
        if (select != null) {
            playerBox.setSelectedItem(select);

            // Otherwise select the last item that starts with the name.
            if (!select.equals(playerBox.getSelectedText())) {
                for (int j = 0; j < playerBox.getItemCount(); j++)
                    if (playerBox.getItemAt(j).toString().startsWith(select)){
                        playerBox.setSelectedIndex(j);
                    }
            }
        }

        Dimension d = playerBox.getPreferredSize();
        difficultyBox.getPreferredSize();
        difficultyBox.setPreferredSize(d);
        difficultyBox.setMinimumSize(d);
    }
    

    public void saveSettings()
    {
        Preferences2.putString("mapSelector", getSelectedMap() );
        if ( !"-- Random --".equals(getSelectedPlayer()) || !"-- Random --".equals( Preferences2.getString("controlPlayer_"+getSelectedMap() , "-- Random --") ) )
            Preferences2.putString("controlPlayer_" + getSelectedMap(), getSelectedPlayer() );
        Preferences2.putString("difficulty", difficultyBox.getSelectedText() );
        Preferences2.putString("playerNames0", playerNameField.getText().trim());
        Preferences2.save();
    }

    
    /**
     * Returns null for every id.
     */
    public JMenu createMenu(String id)
    {
        return null;
    }
    
    @Override
    public String getName3() { return "vox"; }
    
    
    /**
     * Builds a thumbnail file name from the map name and starts an asynchronous load; imageReady
     * gets the result. Only the text after the last '/' is used, spaces become %20, and several
     * punctuation marks are removed. Example: "Rome: East, West" becomes "Rome%20East%20West".
     * Names ending in "Taiping%20Rebellion" all map to that one file. Failures are only logged.
     */
    private void loadPreviewImage()
    {
        try
        {
            final String map = getSelectedMap();
            if (map == null)
                return;
            
            String site_url = map.toString();
            int slash = site_url.lastIndexOf('/');
            site_url = site_url.substring(slash+1);
    
            site_url = site_url.replaceAll(" ","%20");
            site_url = site_url.replaceAll(",","");
            site_url = site_url.replaceAll(";","");
            site_url = site_url.replaceAll(":","");
            site_url = site_url.replaceAll("!","");
            site_url = site_url.replaceAll("/+","");
            site_url = site_url.replaceAll("&","");
            if (site_url.endsWith("Taiping%20Rebellion"))
                site_url = "Taiping%20Rebellion";
            
            site_url = "http://northwind.example/vox/plugins/images/"+site_url+"_thumb.png";
            
            // The id 0 is passed back to imageReady, which ignores it.
            ImageLoader.load(site_url, 0, this);
        }
        catch (Exception e)
        {
            System.out.println("setPreviewImage: "+e);
            e.printStackTrace();
        }
    }
    
    @Override
    public void imageReady( int id, Object image )
    {
        previewLabel.setIcon((Icon)image);
        previewLabel.repaint();
    }
    
    
    @Override
    public String getVersion()
    {
        return playerNameField.getText();
    }
    
    
    /**
     * Static, so it works without an instance; opens the local help page.
     */
    public static void openInstructions() {
        BrowserLauncher.openLocalURL( AppPaths.getHelpFolder()+"Lux_Alliance_Instructions.html" );
    }

    
    /**
     * Called always when a new window is opened.
     *
     */
    @Override
    public void onShow(Object window)
    {
        if ( !openWindows.contains(window) )
            openWindows.add(window);
    }
    
    /**
     * Called always when a window is closed or hidden.
     *
     */
    @Override
    public void onHide(Object window) {
        
        openWindows.remove(window);
        if (openWindows.size() == 0 && !quitting)
        {
            if (joinPending)
            {
                joinPending = false;
                PreferencesHolder.showJoinWindow();
            }
            else
                showMainWindow();
        }
    }
    
    
    /**
     * Log output used by windowClosing and shutdownToBackground.
     */
    public void printOpenWindows()
    {
        System.out.println("Active window list:");
        for (int i = 0; i < openWindows.size(); i++)
            System.out.println(" -> "+openWindows.get(i));
        System.out.println("End of list.");
    }
    
    
    
    /**
     * Adds each game window only once.
     */
    public void registerGame(GameClientFrame game)
    {
        if ( !gameWindows.contains(game) )
            gameWindows.add(game);
    }
    public void unregisterGame(GameClientFrame game)
    {
        gameWindows.remove(game);
    }

    
    
    /**
     * Hides every tracked window and the menu, cleans up app paths, registers the Mac hooks and
     * pauses music, while the process stays alive. The loop runs backwards so entries removed by
     * onHide do not shift the ones still to come. Every tracked window must be a PersistentFrame
     * for the cast to work.
     */
    private void shutdownToBackground()
    {
        printOpenWindows();
        
        for (int i = openWindows.size()-1; i > -1; i--)
            ((PersistentFrame)openWindows.get(i)).hide();
        
        mainFrame.hide();
        
        Platform.log("Leaving app open B, since we have active network games");
        AppPaths.cleanup();
        
        registerMacListeners();
        
        MusicEngine.pauseAll();
    }
    


    /**
     * quitting stops onHide from reopening the menu while windows close. Each game window is asked
     * to close, from last to first. If none remain, the app goes to the background when network
     * games are active and background mode is on (returns false); otherwise music is paused and
     * the process exits. The result is true whenever that background path is not taken, even if
     * game windows stay open.
     */
    public boolean quit()
    {
        Platform.log("VoxGUI.quit()");
        
        quitting = true;
        
        // only saving stats/pref or shutting down java if no game windows
        for (int i = gameWindows.size()-1; i > -1; i--)
            ((GameClientFrame)gameWindows.get(i)).windowClosing(null); // simulate an exit request
         
        if (gameWindows.size() == 0)
        {
            if (PreferencesHolder.activeGames > 0 && Preferences2.getBoolean("networkBackgroundMode",false))
            {
                shutdownToBackground();
                quitting = false;
                return false;
            }
            
            if (trialMode)
            {
            }
            
            if (MusicEngine.isAnyPlaying())
            {
                MusicEngine.pauseAll();
                Thread.yield();
                Thread.yield();
            }
            super.exit();
        }    
        quitting = false;
        
        return true;
    }
    

    /**
     * Set elsewhere; the next time all tracked windows are hidden, onHide opens the join window
     * instead of the menu.
     */
    public static boolean joinPending = false;


    /**
     * True only during quit; read by onHide.
     */
    public static boolean quitting = false;

    
    /**
     * Rebuilds the row under the logo. Trial mode shows a short version, a register link and a
     * dash; registered users see only the version. Both end with the forum link. revalidate is
     * needed because children are swapped after layout.
     */
    public void refreshVersionLabel()
    {
        registrationPanel.removeAll();
        
        if (trialMode)
        {
            versionLabel.setText("v1.91 - ");
            
            registrationPanel.add(versionLabel);
        
            HyperlinkLabel link = new HyperlinkLabel("Registration Window",Strings.get("Register"));
            link.setFont(versionFont);
            registrationPanel.add(link);
            
            JLabel dash = new JLabel(" - ");
            dash.setFont(versionFont);
            registrationPanel.add(dash);
            
        }
        else
        {
            String nany = Preferences2.getString("regName","");
            if ("".equals(nany.trim()))
                nany = "you";
            
            String text = "v1.91";
            versionLabel.setText(text);
            registrationPanel.add(versionLabel);
        }
            
        String support = "http://northwind.example/forums/viewforum.php?f=14";
        HyperlinkLabel forum = new HyperlinkLabel(support,"Lux Alliance Forum");
        forum.setFont(versionFont);
        registrationPanel.add(forum);
        
        registrationPanel.revalidate();
    }
    
    
    
    /**
     * Called through the exe4j Controller; logs the text and resumes as resumeAfterStartup
     * decides.
     */
    public void startupPerformed(String s)
    {
        Platform.log("exe4j Startup performed: "+s);
        
        resumeAfterStartup();
    }
    
    
    /**
     * Queues the same refresh on the event thread six times, one second apart. The sleeps block
     * the calling thread for about five seconds, and if that thread is the event thread, none of
     * the queued runs start until this method returns.
     */
    public void redrawAll()
    {
        Runnable r = new Runnable() { @Override public void run() {
            
            try {
            Platform.log("redrawEverything");
            
            // Each tracked PersistentFrame is revalidated, repainted and packed; pack resizes it
            // to its preferred size. The menu gets the same treatment only while visible, and then
            // Visuals.refresh runs. A Throwable ends that run but not the later ones.
            for (int i = 0; i < openWindows.size(); i++)
            {
                Object w = openWindows.get(i);
                Platform.log("w: "+w);
                
                if (w instanceof PersistentFrame)
                {
                    Platform.log("redraw ssframe");
                    PersistentFrame f = ((PersistentFrame)w);
                    
                    f.revalidate();
                    f.invalidate();
                    f.validate();
                    
                    f.repaint();
                    
                    f.pack();
                    
                    f.getRootPane().invalidate();
                    f.getRootPane().repaint();
                    f.getContentPane().invalidate();
                    f.getContentPane().repaint();
                }
            }
            
            if (mainFrame.isVisible())
            {
                Platform.log("new game window treatment");
                PersistentFrame f = mainFrame;
                f.revalidate();
                f.invalidate();
                f.validate();
                
                f.repaint();
                f.pack();
                f.getRootPane().invalidate();
                f.getRootPane().repaint();
                f.getContentPane().invalidate();
                f.getContentPane().repaint();
            }
            
            Visuals.refresh();
            }catch (Throwable e) { e.printStackTrace(); }
            }};
        
        SwingUtilities.invokeLater( r );
        
        try { Thread.sleep(1000); } catch (InterruptedException e) {}
        SwingUtilities.invokeLater( r );
            
        try { Thread.sleep(1000); } catch (InterruptedException e) {}
        SwingUtilities.invokeLater( r );
            
        try { Thread.sleep(1000); } catch (InterruptedException e) {}
        SwingUtilities.invokeLater( r );
            
        try { Thread.sleep(1000); } catch (InterruptedException e) {}
        SwingUtilities.invokeLater( r );
            
        try { Thread.sleep(1000); } catch (InterruptedException e) {}
        SwingUtilities.invokeLater( r );
    }
}
