/*
 * Runs one game window for the client: it builds a Swing frame with the map in a scroll pane, a
 * strength bar and a button strip beneath it, and, when chat is open, two chat panes in a split
 * pane. Each constructor stores its connection details and then calls initComponents, which builds
 * the window, registers the frame with the main menu and starts networking. After that, setMapInfo
 * sizes the window once the map is known, and updatePlayers, reloadPlayers and beginTurn feed
 * command lists into game2 and redraw the map. Closing goes through windowClosing, which may ask
 * the player first, and then through terminate, which releases everything only once. fullScreen,
 * mapWidth and the sounds are static, so every open frame shares them.
 */
package com.sellaza.vox;

import com.sellaza.lux.gui.ComponentHost;
import com.sellaza.tools.FontFactory;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Translator;
import com.sellaza.ui.AquaButton;
import com.sellaza.ui.ChartObserver;
import com.sellaza.ui.ChatArea;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.MusicEngine;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.Sound;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.List;
import java.util.Timer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;

public class GameClientFrame extends SocketTalker implements ChartObserver, ClientListener, Board, ComponentHost, WindowListener, ActionListener, Runnable, WindowStateListener, ComponentListener {
    private String address;
    private String creatorKey;
    /**
     * Chosen at construction; when true, initComponents builds the two chat panes and the split
     * pane, and setMapInfo also sizes them.
     */
    boolean chatOpen;
    public PersistentFrame frame;
    private AquaButton finishMovesButton;
    private AquaButton controller;
    private AquaButton menuButton;
    private AquaButton bonusesButton;
    private AquaButton recruitButton;
    private AquaButton config;
    private AquaButton bottomOverlay;
    private AquaButton helpButton;

    /**
     * Text colour applied to every button in the bottom strip.
     */
    static Color highlightColor = new Color(255, 181, 52);
    static Color accentColor = new Color(77, 64, 222);
    /**
     * Static, so it is shared by all frames; windowClosing skips its dialogs while it is set, and
     * terminate leaves full screen before anything else.
     */
    protected static boolean fullScreen = false;
    private boolean bonusesVisible;
    protected Visuals mapPanel;
    protected StrengthBar bottomBar;
    protected JPanel lobbyPanel;
    protected JPanel contentPanel;
    protected JScrollPane mapScrollPane;
    protected JSplitPane splitPane;
    protected ChatArea chatPane;
    protected ChatArea roundPane;

    private boolean dirty = false;

    private final int chatWidth = 300;
    /**
     * Smallest chat height setMapInfo uses when the chat sits below the map.
     */
    private final int SIDEBAR_HEIGHT = 166;


    // Sound effects:
    private static Sound chatSound = new Sound("chat.wav");
    /**
     * Sounds are static, so each file is loaded once per class and shared by every frame; stopping
     * one of them in terminate stops it for all frames.
     */
    private static Sound joinNetworkSound = new Sound("joinNetwork.wav");
    private static Sound exitNetworkSound = new Sound("exitNetwork.wav");

    protected static Sound countdownSound = new Sound("timerCountdown.wav");
    private static Sound gameWinSound = new Sound("game_win.wav");
    private static Sound gameLoseSound = new Sound("game_lose.wav");
    private static Sound castleConqueredSound = new Sound("castle_conquered.wav");
    private static Sound builtSound = new Sound("castle_built.wav");
    private static Sound battleBeginSound1 = new Sound("battle_begin_var1.wav");
    private static Sound battleBeginSound4 = new Sound("battle_begin_var4.wav");
    private static Sound battleBeginSound5 = new Sound("battle_begin_var5.wav");
    private static Sound battleBeginModernSound = new Sound("battle_begin_modern.wav");
    private static Sound battleBeginSound7 = new Sound("battle_begin_var7.wav");
    private static Sound battleBeginSound8 = new Sound("battle_begin_var8_marching.wav");
    private static Sound explosionSound = new Sound("explosion_underwater_blast_05.wav");
    private static Sound territoryGainedSound = new Sound("territory_gained.wav");
    private static Sound territoryLostSound = new Sound("territory_lost.wav");
    protected static Sound generalClickSound = new Sound("general_click.wav");
    protected static Sound undoSound = new Sound("undo.wav");
    protected static Sound invalidSound = new Sound("invalid.wav");
    protected static Sound articulatedWhooshSound = new Sound("articulated_whoosh_01c.wav");
    protected static Sound whooshSound01b = new Sound("articulated_whoosh_01b.wav");
    protected static Sound articulatedWhoosh3Sound = new Sound("articulated_whoosh_03d.wav");
    protected static Sound conflictOpenSound = new Sound("conflict_open.wav");
    protected static Sound minMaxSound = new Sound("minmax01_down.wav");





    // misc client-server data...
    public VoxOptions game;
    public String gameName;
    /**
     * Also set by each constructor: true only in the saved-game constructor.
     */
    public boolean savedGame; // set when the game was loaded from a save
    /**
     * Holds the command lists and per-player state that the turn callbacks update; it is null
     * after terminate.
     */
    protected World game2;
    private String host;
    private int creatorId;
    /**
     * Starts at -1 in initComponents; it is used as the player id for money lookups, command
     * cancelling and the bot-takeover message.
     */
    private int currentPlayer;

    private java.util.List continents;
    public ArmyStats mapInfo;
    public boolean autoFit;

    private long roundEndTime;
    private Timer refreshTimer;
    /**
     * Guards terminate so that its cleanup runs at most once; the delayed battle-sound thread also
     * reads it.
     */
    private boolean closed = false;
    /**
     * When set, windowClosing no longer asks before quitting.
     */
    private boolean gameEnded = false;
    private VoxServer server;
    private UnitStackGroup battle;

    /**
     * Static and shared by all frames; setMapInfo overwrites it with the current map's width on
     * every call, whether or not the map was resized.
     */
    public static int mapWidth = 1250;

    /**
     * Set only when the player picks Save in the close dialog of a local game, just before
     * trySaveGame runs, to record that closing was requested.
     */
    private boolean closeAfterSave = false;

    /**
     * Index 0 to 3 of the next battle sound; playBattleSound advances it modulo 4.
     */
    private int battleSoundPhase = 0;

    public static String separator = "§";

    double zoom = 1.0;

    private boolean initialized = false;
    boolean autoStart = false;
    private boolean hostGame = false;

    /**
     * Local-server constructor: host stays null and creatorId stays 0, and only the server
     * reference tells this frame where the game runs.
     */
    protected GameClientFrame(VoxServer server, String address, String creatorKey, boolean chatOpen) {
        this.server = server;
        host = null;
        creatorId = 0;
        this.address = address;
        this.creatorKey = creatorKey;
        this.chatOpen = chatOpen;
        savedGame = false;
        initComponents();
    }

    // For loading a saved game
    protected GameClientFrame(VoxServer server) {
        // Uses fixed address and creator-key strings and keeps the chat closed, so the saved-game
        // frame never builds the chat panes.
        this.server = server;
        host = null;
        creatorId = 0;
        this.address = "<saved game player>";
        creatorKey = "saved game creator key";
        chatOpen = false;
        savedGame = true;
        initComponents();
    }

    // Called to talk to a remote server.
    protected GameClientFrame(String host, int creatorId, String address, String creatorKey, boolean chatOpen, boolean autoFit) {
        // Remote constructor: server stays null and host and creatorId identify the remote game;
        // it is the only constructor that sets autoFit.
        this.host = host;
        this.creatorId = creatorId;
        this.address = address;
        this.creatorKey = creatorKey;
        this.chatOpen = chatOpen;
        this.autoFit = autoFit;
        savedGame = false;
        initComponents();
    }

    /**
     * Sets up the basic GUI.
     */
    private void initComponents() {

        // Reset here because every constructor passes through this method.
        currentPlayer = -1;
        frame = new PersistentFrame("Lux Alliance");

        if (Platform.isMac) {
            frame.setJMenuBar(createMenuBar(frame));
        }

        frame.setPositionKey("voxframe");
        frame.addWindowListener(this);
        // Closing is left to windowClosing, which may ask the player or cancel the close.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // we want a choice...

        lobbyPanel = new JPanel();
        lobbyPanel.setLayout(new BorderLayout());

        mapPanel = new Visuals(this);
        mapPanel.setPreferredSize(new Dimension(600, 150));
        mapScrollPane = new JScrollPane(mapPanel);
        mapScrollPane.setBorder(null);
        mapScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        mapScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        mapScrollPane.setOpaque(true);
        lobbyPanel.add(mapScrollPane, BorderLayout.CENTER);

        contentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // The blank label leaves room for the menu icon images set below.
        menuButton = new AquaButton("   ");
        menuButton.setFocusable(false);
        menuButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showMenu();
            }
        });
        menuButton.setWidthMode(1);
        menuButton.setImages("/menuicon.png", "/menuiconHOT.png");
        contentPanel.add(menuButton);

        helpButton = new AquaButton("? ");
        helpButton.setFocusable(false);
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MainMenu.openInstructions();
            }
        });
        contentPanel.add(helpButton);

        bonusesButton = new AquaButton(Translator.get("Bonuses"));
        bonusesButton.setFocusable(false);
        bonusesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleBonuses();
            }
        });
        contentPanel.add(bonusesButton);

        recruitButton = new AquaButton(Translator.get("Recruit"));
        recruitButton.setFocusable(false);
        recruitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                warnNoCastle();
            }
        });
        // hasArmies is checked once, while the frame is being built, so the Recruit and Finished
        // Moves buttons are added only if the player already has armies at that moment.
        if (hasArmies()) {
            contentPanel.add(recruitButton);
        }

        finishMovesButton = new AquaButton(Translator.get("FinishedMoves"));
        finishMovesButton.setFocusable(false);
        finishMovesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                finishMoves();
            }
        });

        // This button is configured here but not added to contentPanel in this method.
        controller = new AquaButton(Translator.get("JoinGame"));
        controller.setFocusable(false);
        controller.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                resumePlay();
            }
        });
        if (hasArmies()) {
            contentPanel.add(finishMovesButton);
        }

        if (Platform.isMac) {
            // A fully transparent colour, so on macOS the buttons show no background fill.
            Color alpha = new Color(0.0F, 0.0F, 0.0F, 0.0F);
            finishMovesButton.setBackground(alpha);
            controller.setBackground(alpha);
            menuButton.setBackground(alpha);
            helpButton.setBackground(alpha);
            bonusesButton.setBackground(alpha);
            recruitButton.setBackground(alpha);
        }

        // Create the bottom panel that sits under the map...
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.BLACK);

        contentPanel.setBackground(Color.BLACK);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));

        bottomBar = new StrengthBar(270, 40, this);
        panel.add(bottomBar, BorderLayout.WEST);
        panel.add(contentPanel, BorderLayout.CENTER);
        panel.setBackground(Color.BLACK);
        lobbyPanel.add(panel, BorderLayout.SOUTH);



        helpButton.setTextColor(highlightColor);
        menuButton.setTextColor(highlightColor);
        bonusesButton.setTextColor(highlightColor);
        finishMovesButton.setTextColor(highlightColor);
        controller.setTextColor(highlightColor);
        recruitButton.setTextColor(highlightColor);

        helpButton.fitWidthToText();
        menuButton.fitWidthToText();
        bonusesButton.fitWidthToText();
        finishMovesButton.fitWidthToText();
        controller.fitWidthToText();
        recruitButton.fitWidthToText();

        // With chat open, chat-name and teamchat panes share a split pane with the map; otherwise
        // the map panel alone becomes the content pane.
        if (chatOpen) {
            lobbyPanel.setMinimumSize(new Dimension(300, 200));
            chatPane = new ChatArea(this, "chat-name");
            chatPane.setMinimumSize(new Dimension(150, 100));

            roundPane = new ChatArea(this, "teamchat");
            roundPane.setMinimumSize(new Dimension(150, 100));
            roundPane.enableTeamChat();

            // Chat on the right uses a GridLayout(2, 0) that stacks the panes vertically beside
            // the map; otherwise GridLayout(0, 2) puts them side by side below the map.
            if (Preferences2.getBoolean("chatOnRight", false)) {
                JPanel panel1 = new JPanel(new GridLayout(2, 0));
                panel1.add(chatPane);
                panel1.add(roundPane);
                splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lobbyPanel, panel1);
            } else {
                JPanel panel1 = new JPanel(new GridLayout(0, 2));
                panel1.add(chatPane);
                panel1.add(roundPane);
                splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, lobbyPanel, panel1);
            }

            splitPane.setOneTouchExpandable(true);
            splitPane.setContinuousLayout(true);
            splitPane.setBorder(null);
            splitPane.setOpaque(true);

            frame.setContentPane(splitPane);
            roundPane.focusChatField();
        } else {
            frame.setContentPane(lobbyPanel);
        }
        // Packing and showing come before registration and networking, so the window exists before
        // any server callback can reach it.
        frame.pack();
        frame.show();

        MainMenu.getInstance().registerGame(this);

        startNetworking();
    }

    public void showMenu() {
        new GameMenuPanel(frame, this).show();
    }

    /**
     * Listeners are removed for the duration of the resize and added back at the end; the whole
     * resize only runs when fillVertically is true, while mapWidth and the music theme are updated
     * in every case.
     */
    public void setMapInfo(int width, int height, String map, String theme, boolean fillVertically) {
        Platform.log("VoxClient.setMapInfo " + map + ", width=" + width + ", height=" + height + ", " + fillVertically, 1);

        removeListeners();

        if (fillVertically) {
            Dimension newSize = new Dimension(width, height);
            mapPanel.setMinimumSize(newSize);
            mapPanel.setPreferredSize(newSize);

            // When the map plus 40 pixels is taller than the screen, a vertical scroll bar will
            // appear, so its width is added to keep the full map width visible.
            if (height + 40 > FontFactory.getScreenSize().height) {
                newSize = new Dimension(width + FontFactory.scrollBarWidth, height);
            }

            mapScrollPane.setPreferredSize(newSize);
            mapPanel.setTheme(theme);

            mapPanel.setMapSize(width, height);

            int oldVal = -1;
            // Chat on the right: each pane gets half the map height and the divider goes 10 pixels
            // past the map width.
            if (chatOpen && Preferences2.getBoolean("chatOnRight", false)) {
                chatPane.setPreferredSize(new Dimension(300, height / 2));
                roundPane.setPreferredSize(new Dimension(300, height / 2));
                oldVal = width;
                oldVal += 10;
            } else if (chatOpen) {
                // Chat below: for a 1000x600 map with a chat pane not yet sized, chatHeight is
                // max(166, 0) = 166, the split pane becomes 1020x826 (1000+20 by 600+40+166+20),
                // and the divider goes at 640.
                int extraWitdh = 20;
                if (Platform.isMac) {
                    extraWitdh = 0;
                }
                int extraPad = 20;

                int chatHeight = Math.max(SIDEBAR_HEIGHT, chatPane.getSize().height);

                chatPane.setPreferredSize(new Dimension(width / 2, chatHeight));
                roundPane.setPreferredSize(new Dimension(width / 2, chatHeight));
                splitPane.setPreferredSize(new Dimension(width + extraWitdh, height + 40 + chatHeight + extraPad));
                oldVal = height + 40;
            }

            // Clamps the content pane's preferred size to the screen width and to the screen
            // height minus 29 pixels before packing.
            frame.getContentPane().setPreferredSize(new Dimension((int) Math.min(FontFactory.getScreenSize().width, frame.getContentPane().getPreferredSize().getWidth()), (int) Math.min(FontFactory.getScreenSize().height - 29, frame.getContentPane().getPreferredSize().getHeight())));
            Platform.log("VoxCLient.pack() in setMapInfo");
            frame.pack();

            // The divider is placed after pack, because pack re-lays out the split pane; oldVal
            // stays -1 when the chat is closed, because there is then no split pane.
            if (oldVal != -1) {
                Platform.log("setSplitDivider in setMapInfo: " + oldVal, 1);
                splitPane.setDividerLocation(oldVal);
                roundPane.focusChatField();
            }

            frame.setTitle(Platform.isMac ? "Lux Alliance - " + map : map + " - Lux Alliance");

            mapPanel.setMapReady(true);

            frame.show();


            // Maximum window bounds leave out areas such as task bars, so the window is maximized
            // only when the map plus 50 pixels exceeds the usable desktop in both width and
            // height.
            Dimension desktop = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();

            if (width + 50 > desktop.getWidth() && height + 50 > desktop.getHeight()) {
                if (frame.getExtendedState() != Frame.MAXIMIZED_BOTH) {
                    frame.setExtendedState(Frame.MAXIMIZED_BOTH);
                }
                Platform.log("setMapInfo setExtendedState(Frame.MAXIMIZED_BOTH)", 1);
            }
        }

        addListeners();
        mapWidth = width;
        MusicEngine.playTheme(mapSizeClass(map));
    }

    /**
     * Sorts a map title into a music theme class by matching keywords case-insensitively. The
     * first matching group wins, so a title containing both "1812" and "world war" gives 7. Only
     * "england" must match the whole title; all other keywords match anywhere in it. For example,
     * "Roman Empire" becomes "roman empire", matches "roman" and returns 10. A null or blank title
     * gives 6, and a title matching none of the groups gives 12.
     */
    public static int mapSizeClass(String mapTitle) {
        if (mapTitle == null || "".equals(mapTitle.trim())) {
            return 6;
        }

        mapTitle = mapTitle.toLowerCase();
        if (mapTitle.indexOf("revolution") != -1 || mapTitle.indexOf("alamo") != -1 || mapTitle.indexOf("civil war") != -1 || mapTitle.indexOf("alcatraz") != -1 || mapTitle.indexOf("napole") != -1 || mapTitle.indexOf("new orleans") != -1 || mapTitle.indexOf("1812") != -1) {
            return 7;
        }

        if (mapTitle.equals("england") || mapTitle.indexOf("hex") != -1 || mapTitle.indexOf("bushido") != -1 || mapTitle.indexOf("dragon") != -1 || mapTitle.indexOf("germaniae") != -1 || mapTitle.indexOf("rabbit") != -1 || mapTitle.indexOf("robin hood") != -1 || mapTitle.indexOf("tutorial") != -1 || mapTitle.indexOf("crusades") != -1 || mapTitle.indexOf("hundred years") != -1) {
            return 8;
        }

        if (mapTitle.indexOf("world war") != -1 || mapTitle.indexOf("ambush") != -1 || mapTitle.indexOf("cosmic") != -1 || mapTitle.indexOf("big league") != -1 || mapTitle.indexOf("the pole") != -1 || mapTitle.indexOf("vox world") != -1 || mapTitle.indexOf("wwii") != -1 || mapTitle.indexOf("ww2") != -1 || mapTitle.indexOf("iraq") != -1) {
            return 9;
        }

        if (mapTitle.indexOf("roman") != -1 || mapTitle.indexOf("rome") != -1 || mapTitle.indexOf("ancient") != -1 || mapTitle.indexOf("civilization") != -1 || mapTitle.indexOf("alexander") != -1 || mapTitle.indexOf("sparta") != -1) {
            return 10;
        }

        return 12;
    }

    public void refreshMap() {
        mapPanel.refresh();
    }

    @Override
    public void windowOpened(WindowEvent event) {
    }

    @Override
    public void windowClosed(WindowEvent event) {
    }

    /**
     * Decides how closing proceeds: with no game or in full screen the frame closes at once; a
     * network game asks only while the player has armies, the game is still running and the socket
     * exists; a local game asks only when a turn is still in progress.
     */
    @Override
    public void windowClosing(WindowEvent event) {
        if (game != null && !fullScreen) {
            // Network game
            if (game.allowNetworkPlayers) {
                // Option 0 leaves without giving up, 1 asks the server to hand the player to the
                // Grabby bot before leaving, 2 goes to the surrender confirmation, and 3 leaves
                // the window open.
                if (hasArmies() && !gameEnded && socket != null) {
                    Object[] options = {Translator.get("IllBeBack"), Translator.get("BotTakeover"), Translator.get("Surrender"), Translator.get("Cancel")};
                    int defaultOption = 1;

                    int n = Dialogs.showOptionDialog(frame, Translator.get("endGameQuestionMulti") + "     ", Translator.get("endGameTitleMulti"), options, Translator.get("IllBeBack"));

                    if (n == 0) {
                        terminate();
                    } else if (n == 1) {
                        sendLine("exitsetAI: " + currentPlayer + " " + "Grabby");
                        Platform.log("Leaving client " + getAddress() + " says to let a bot takeover his player...");
                        terminate();
                    } else if (n == 2) {
                        confirmSurrender(true);
                    } else if (n == 3) {
                        // you clicked cancel, don't quit...
                    }
                } else {
                    terminate();
                }
            } else {
                // Game against the computer (or a loaded saved game)
                boolean myTurnOrNoTurns = game2 == null || (game2.speedSetting == 1 && game2.getCommandsForPlayer().size() == 0);

                if (!myTurnOrNoTurns && !gameEnded) {
                    Object[] options = {Translator.get("ExitGame"), Translator.get("SaveGame"), Translator.get("Cancel")};
                    int defaultOption = 1;

                    int n = Dialogs.showOptionDialog(frame, Translator.get("endGameQuestion") + "     ", Translator.get("endGameTitle"), options, Translator.get("ExitGame"));
                    if (n == 0) {
                        terminate();
                    } else if (n == 1) {
                        // save game before quitting...
                        closeAfterSave = true;
                        // Saving is started instead of closing here; the window stays open for
                        // now.
                        trySaveGame();
                    } else if (n == 2) {
                        // you clicked cancel, don't quit...
                    }
                } else {
                    terminate();
                }
            }
        } else {
            terminate();
        }
    }

    @Override
    public void windowActivated(WindowEvent event) {
    }

    @Override
    public void windowDeactivated(WindowEvent event) {
    }

    @Override
    public void windowIconified(WindowEvent event) {
    }

    @Override
    public void windowDeiconified(WindowEvent event) {
    }

    @Override
    public void onDisconnect() {
        // The message is drawn only once a map image exists, because before that there is nothing
        // to draw it on.
        if (mapPanel.mapImage != null) {
            mapPanel.showMessage("Error. Game Aborted.");
        }

        Platform.log("VOXCLIENT.KILL");
    }

    /**
     * Full screen is left even on a repeated call, before the closed check. The rest runs once: it
     * closes the connection, stops the timer and the shared marching sound, releases the chat
     * panes and menu bar, disposes the frame, map and game, and unregisters from the main menu.
     * mapPanel, frame and game2 are null afterwards, so methods that use them must not be called
     * after this.
     */
    public void terminate() {
        Platform.log("VOXCLIENT.terminate");

        if (fullScreen) {
            this.toggleFullScreen();
        }
        if (closed) {
            return;
        }

        closed = true;
        // Records whether the game being closed was a network game.
        MainMenu.joinPending = game != null && game.allowNetworkPlayers;
        close();


        host = null;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (battleBeginSound8 != null) {
            battleBeginSound8.stop();
        }

        if (chatPane != null) {
            chatPane.release();
        }
        if (roundPane != null) {
            roundPane.release();
        }

        chatPane = null;
        roundPane = null;

        if (frame != null) {
            FontFactory.releaseMenuBar(frame.getJMenuBar());
            frame.setJMenuBar(null);
            frame.setMenuBar(null);

            // An empty content pane replaces the current one before dispose.
            frame.setContentPane(new JPanel());
            frame.dispose();
            frame = null;
        }

        if (mapPanel != null) {
            mapPanel.cleanup();
        }
        mapPanel = null;

        if (game2 != null) {
            game2.dispose();
        }
        game2 = null;

        MainMenu.getInstance().unregisterGame(this);
    }

    protected void repaintMap() {
        mapPanel.repaint();
    }

    @Override
    public void notifyChange(Object map) {
        mapPanel.updateChart();
    }

    /**
     * After the new commands are added, a player without enough money for the cheapest recruit
     * just gets a map refresh. Otherwise the recruit overlay is shown for no particular country,
     * but only when the showRecruits preference is on; with that preference off, nothing more is
     * redrawn.
     */
    public void updatePlayers(List commands) {
        game2.addCommands(commands);

        updateRecruitButton();
        if (game2.getMoneyOfId(currentPlayer) < RecruitPanel.minCost) {
            refreshMap();
        } else if (Preferences2.getBoolean("showRecruits", false)) {
            mapPanel.showRecruitsFor((Country3) null);
        }
    }

    /**
     * Foreign commands are dropped first so that the incoming list replaces them instead of being
     * added twice.
     */
    public void reloadPlayers(List commands) {
        game2.cancelForeignCommands();

        game2.addCommands(commands);
        mapPanel.repaint();
    }

    /**
     * Starts the resolution phase: interaction, the timer and both action buttons are switched
     * off; a player with armies has their own and foreign commands cleared before the server's
     * list is added and contested countries are marked for the battle sound.
     */
    public void beginTurn(List commands) {
        refreshMap();
        mapPanel.setInteractive(false);
        mapPanel.clearSelection();
        bottomBar.setShowTimer(false);
        recruitButton.setEnabled(false);
        finishMovesButton.setEnabled(false);

        if (hasArmies()) {
            game2.cancelCommandsFor(getPlayer(currentPlayer));
            game2.cancelForeignCommands();

        }

        game2.addCommands(commands);
        game2.markContestedCountries();

        playBattleSound();


    }

    /**
     * Only theme classes 7 and 9 count as compact, so only those maps get the modern battle sound.
     */
    protected boolean isCompactMap() {
        int mapSize = mapSizeClass(game.mapTitle);
        if (mapSize != 7 && mapSize != 9) {
            return false;
        }

        return true;
    }

    // Plays a different battle sound each time.
    private void playBattleSound() {
        // The phases cycle 0, 1, 2, 3, 0, and each call plays one sound and advances the phase:
        // starting at 0 it plays variant 1 and leaves the phase at 1.
        if (battleSoundPhase == 0) {
            battleBeginSound1.play();
        }

        if (battleSoundPhase == 1) {
            battleBeginSound4.play();
        }

        if (battleSoundPhase == 2) {
            if (isCompactMap()) {
                battleBeginModernSound.play();
            } else {
                battleBeginSound5.play();
            }
        }

        if (battleSoundPhase == 3) {
            battleBeginSound7.play();
        }

        battleSoundPhase = (battleSoundPhase + 1) % 4;

        // With the battleDelay preference above 18 (the default is 757), a helper thread follows
        // each battle sound 3 seconds later.
        if (Preferences2.getInt("battleDelay", 757) > 18) {
            // Now start a thread to do delayed phase 2 sounds...

            new Thread("delayed battle sounds") {

                @Override
                public void run() {
                    try {
                        sleep(3000);
                        // More than 5 marked countries plays the next battle sound, which advances
                        // the phase and may start another thread, so sounds repeat every 3 seconds
                        // while that many battles remain. Otherwise, if commands remain and the
                        // frame is open, the marching sound plays once.
                        if (game2.countMarkedCountries() > 5 && !game2.disposed) {
                            playBattleSound();
                        } else {
                            if (game2.getCommands().size() > 0 && !closed) {
                                Platform.log("roundOverFriendlySound.play(). commands=" + game2.getCommands().size() + ", flashingBattles=" + game2.countMarkedCountries());
                                battleBeginSound8.playAsync();
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception here, including one from a game2 that terminate has
                        // already cleared, is logged, and the thread ends.
                        Platform.log("Delayed battle sounds: " + ex);
                    }
                }
            }.start();
        }
    }
}
