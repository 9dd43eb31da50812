/*
 * Runs one player's window onto a networked territory game. It builds a Swing frame with the map
 * view, a bottom bar of buttons and an optional chat pane, then starts a background thread that
 * connects to a server in the same process or over TCP. After a line-based handshake, decode takes
 * each line the server sends and dispatches on its first word to methods that rebuild or update
 * the VoxWorld, the Visuals view, the chat and the sounds. Menu items, buttons and typed commands
 * send lines the other way, such as "finishedMoves:", "sendHumanMoves:" and "CHAT:", through
 * encodeln. The methods share ops, world, stats and playerID, and rely on the server sending
 * options before countries and building a world before per-round updates arrive; closing,
 * fullscreen, zoom and saved-game files are handled here too.
 */
package com.sellaza.vox;

import com.sellaza.lux.gui.TurnTimerManager;
import com.sellaza.lux.gui.TurnTimerTask;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.ExtraLine;
import com.sellaza.tools.FileTool;
import com.sellaza.tools.FolderLauncher;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.SwingTool;
import com.sellaza.tools.Translator;
import com.sellaza.tools.XMLSerializable;
import com.sellaza.tools.XMLTool;
import com.sellaza.vox.command.BuildCommand;
import com.sellaza.vox.command.Command;
import com.sellaza.widgets.MusicEngine;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSChatArea;
import com.sellaza.widgets.SSChatAreaParent;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSMenuItem;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SoundEffect;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;

/** A graphical client for a game of Castle Vox. It sets up the GUI on top of a VoxWorld, sends the player's commands to the server and draws what the server sends back.
 *
 */
public class VoxClient extends VoxNetTalker implements SSChatAreaParent, VoxWorldManager, CountriesManager, TurnTimerManager, WindowListener, ActionListener, Runnable {
    /**
     * The player name sent to the server in the opening "VOXCONNECT-0.9:" line of the handshake in
     * run, and returned by name().
     */
    private String name;
    /**
     * Sent once after the version exchange as "userKey: <key>"; the saved-game constructor sets a
     * fixed placeholder instead of a user value.
     */
    private String key;
    /**
     * Fixed at construction. When false no chat area or split pane is built, chatArea stays null,
     * every print method silently drops its text, and takeChat returns at once.
     */
    boolean showChat;
    public SSFrame window;
    private SSButton finishedButton;
    private SSButton infoButton;
    private SSButton bonusButton;
    private SSButton recruitButton;
    private SSButton gameOptionsButton;
    private SSButton restartButton;
    /**
     * Static, so one fullscreen flag is shared by every client in the process; goFullscreen flips
     * it, and windowClosing, terminate, finishedMoves, saveGame and showMessage behave differently
     * while it is set.
     */
    protected static boolean fullscreen = false;
    private boolean bonusMode;
    protected Visuals visuals;
    protected WidthBar widthBar;
    protected JPanel contentPanel;
    protected JPanel buttonPanel;
    protected JScrollPane scroller;
    protected JSplitPane splitPane;
    protected SSChatArea chatArea;
    /**
     * Stays false until the first startNewRound, so ordinary chat lines that arrive before then
     * play no chat sound; join and exit sounds still play.
     */
    private boolean chatlogLoaded = false;

    /**
     * The sound effects are static, so they are created once for the class and shared by all
     * client instances.
     */
    private static SoundEffect chatSound = new SoundEffect("chat.wav");
    private static SoundEffect joinSound = new SoundEffect("joinNetwork.wav");
    private static SoundEffect exitSound = new SoundEffect("exitNetwork.wav");
    protected static SoundEffect timerSound          = new SoundEffect("timerCountdown.wav");
    private static SoundEffect gameWinSound          = new SoundEffect("game_win.wav");
    private static SoundEffect gameLoseSound         = new SoundEffect("game_lose.wav");
    private static SoundEffect castleConqueredSound  = new SoundEffect("castle_conquered.wav");
    private static SoundEffect castleBuiltSound      = new SoundEffect("castle_built.wav");

    /**
     * The four round-over slots that playBattleSounds plays in turn; the third slot has a separate
     * variant for maps that modernMap accepts.
     */
    private static SoundEffect roundOverSound1       = new SoundEffect("battle_begin_var1.wav");
    private static SoundEffect roundOverSound2       = new SoundEffect("battle_begin_var4.wav");
    private static SoundEffect roundOverSound3       = new SoundEffect("battle_begin_var5.wav");
    private static SoundEffect roundOverSound3modern = new SoundEffect("battle_begin_modern.wav");
    private static SoundEffect roundOverSound4       = new SoundEffect("battle_begin_var7.wav");

    /**
     * Looped rather than played once; startNewRound and terminate call stopLooping so it does not
     * carry on into the next planning phase or after the window closes.
     */
    private static SoundEffect roundOverFriendlySound = new SoundEffect("battle_begin_var8_marching.wav");
    private static SoundEffect battleOverSound       = new SoundEffect("battle_over.wav");
    private static SoundEffect battleWonSound        = new SoundEffect("territory_gained.wav");
    private static SoundEffect battleLostSound       = new SoundEffect("territory_lost.wav");
    protected static SoundEffect clickSound          = new SoundEffect("general_click.wav");
    protected static SoundEffect undoSound           = new SoundEffect("undo.wav");
    protected static SoundEffect invalidSound        = new SoundEffect("invalid.wav");
    protected static SoundEffect attackSound         = new SoundEffect("order_attack.wav");
    protected static SoundEffect defendSound         = new SoundEffect("order_defend.wav");

		/**
		 * Null until the first "voxOptions:" line is decoded; windowClosing treats null as "no
		 * game yet" and simply terminates, while most other methods assume it is set.
		 */
		public VoxOptions ops;
        public String playerInfoPointString;
        public boolean savedGame; // the game was created from a saved game
        private VoxWorld world;
        private String serverAddress;
        private int serverPort;
		private int playerID;
        /**
         * Held here because "setContinents:" may be decoded before "countries:" has created a
         * world; setWorldData hands this list to each new VoxWorld, and saveGame walks it when
         * writing continents.
         */
        private List continents;
        /**
         * Rebuilt in setWorldData and again at each startNewRound; it is null before the first
         * "countries:" line, which is why controlsAnyone tests playerID before reading it.
         */
        public Stats stats;
		/**
		 * When true the handshake adds a "guestOnly: true" line after the user key.
		 */
		public boolean guestOnly;

		/**
		 * Absolute wall-clock time in milliseconds at which the current turn ends, set by
		 * startNewRound and read by getTurnSecondsLeft.
		 */
		private long turnEndsAt;
		/**
		 * Created at most once per client, in setVoxOptions when the options enable the turn
		 * timer, and cancelled in terminate.
		 */
		private Timer turnTimer;

        /**
         * Set once by terminate. It lets terminate run its body only once, ends the read loop in
         * run, and keeps the delayed battle-sound thread from starting the march loop.
         */
        private boolean killed;
        /**
         * Set by gameOver and cleared by setVoxOptions when new options arrive; while set,
         * finishedMoves sends nothing and windowClosing exits without asking.
         */
        private boolean gameOver = false;

        /**
         * Non-null only for the two local-server constructors; run then calls acceptLocalClient
         * instead of opening a TCP socket, and treats a null read as a pause instead of a
         * disconnect.
         */
        private VoxServer localServer;

        /**
         * Client attached to a server in the same process. serverAddress and serverPort stay empty
         * because run takes the localServer path; initClient opens the window and starts the
         * network thread, so the client is live once the constructor returns.
         */
        protected VoxClient(VoxServer server, String name, String key, boolean showChat) {
            localServer = server;
            serverAddress = null;
			serverPort = 0;
            this.name = name;
			this.key = key;
            this.showChat = showChat;

            savedGame = false;

            System.out.println("VoxClient -> connecting to local server "+server+", "+name+", "+showChat);

            initClient();
        }

        /**
         * Local client for a game created from a saved file: fixed placeholder name and key, no
         * chat, and savedGame set to true.
         */
        protected VoxClient(VoxServer server) {
            localServer = server;
            serverAddress = null;
            serverPort = 0;
            this.name = "<saved game player>";
            this.key = "saved game creator key";
            this.showChat = false;

            savedGame = true;

            System.out.println("VoxClient -> connecting to local server "+server+", "+name+", "+key+", "+showChat);

            initClient();
        }

        /**
         * Client for a remote server reached over TCP at serverAddress:serverPort; guestOnly is
         * passed on during the handshake.
         */
        protected VoxClient(String serverAddress, int serverPort, String name, String key, boolean showChat, boolean guestOnly) {
            this.serverAddress = serverAddress;
			this.serverPort = serverPort;
            this.name = name;
			this.key = key;
            this.showChat = showChat;
			this.guestOnly = guestOnly;

            savedGame = false;

            System.out.println("VoxClient -> connecting to "+serverAddress+", "+serverPort+", "+name+", "+showChat);

            initClient();
        }

		/**
		 * Builds the whole window before connecting: the map view in a scroll pane, a bottom row
		 * with the width bar and buttons, and, if chat is shown, a vertical split with the chat
		 * area below. connectToServer is the last step, so every component exists before the
		 * network thread decodes its first line.
		 */
		private void initClient() {
			// Must come before the button code below. controlsAnyone checks playerID > -1 first,
			// so with -1 it returns false without reading stats, which is still null; the recruit
			// and finished buttons are therefore created but not added, and setPlayerID adds them
			// later.
			playerID = -1;

            window = new SSFrame("Castle Vox");
            window.setJMenuBar(makeJMenuBar(window));
            window.setLocationID("voxframe");
            window.addWindowListener(this);
            // Closing does nothing by default, so every close request goes through windowClosing,
            // which may ask to save, hand the player to a bot, or cancel.
            window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

			contentPanel = new JPanel();
			contentPanel.setLayout(new BorderLayout());

			// create all the main components

			visuals = new Visuals(this);
            // A small placeholder size; setMapInfo replaces it with the real map dimensions once
            // options arrive.
            visuals.setPreferredSize(new Dimension(600, 150));
				scroller = new JScrollPane(visuals);
				scroller.setBorder(null);
				// Scrolls 16 pixels per wheel notch or arrow step in both directions instead of
				// the default single pixel.
				scroller.getVerticalScrollBar().setUnitIncrement(16);
				scroller.getHorizontalScrollBar().setUnitIncrement(16);

				scroller.setOpaque(true);
		contentPanel.add(scroller, BorderLayout.CENTER);

                    buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    	                    bonusButton = new SSButton(Translator.getString("Bonuses"));
                            bonusButton.setFocusable(false);
	                        bonusButton.addActionListener(new ActionListener() {
	                            public void actionPerformed(ActionEvent e) {
	                                toggleBonusView();
	                            }
	                        });
                        buttonPanel.add(bonusButton);

                        recruitButton = new SSButton(Translator.getString("Recruit"));
                        recruitButton.setFocusable(false);
	                        recruitButton.addActionListener(new ActionListener() {
	                            public void actionPerformed(ActionEvent e) {
	                                recruitButtonAction();
	                            }
	                        });
	                // Like the finished button below, the button is created either way so the
	                // field is never null, but it is shown only when this client controls a
	                // player.
	                if (controlsAnyone()) {
                        buttonPanel.add(recruitButton);
                    }

                    finishedButton = new SSButton(Translator.getString("FinishedMoves"));
                        finishedButton.setFocusable(false);
	                        finishedButton.addActionListener(new ActionListener() {
	                            public void actionPerformed(ActionEvent e) {
	                                finishedMoves();
	                            }
	                        });
					if (controlsAnyone()) {
                        buttonPanel.add(finishedButton);
                    }

              // On macOS the three buttons get a fully transparent background.
              if (SS.isMacintosh) {
                Color trans = new Color(0f, 0f, 0f, 0f);
                finishedButton.setBackground(trans);
                bonusButton.setBackground(trans);
                recruitButton.setBackground(trans);
            }

				JPanel bottomRow = new JPanel(new BorderLayout());
				bottomRow.setBackground(Color.BLACK);
                    buttonPanel.setBackground(Color.BLACK);

                // The bar is 34 pixels high; setMapInfo, setWorldData, resizeTo and
                // resizeToFitInner allow the same 34 pixels for the bottom row when they compute
                // window and divider heights.
                widthBar = new WidthBar(420, 34, this);
				bottomRow.add(widthBar, BorderLayout.WEST);
				bottomRow.add(buttonPanel, BorderLayout.CENTER);
				bottomRow.setBackground(Color.BLACK);
            contentPanel.add(bottomRow, BorderLayout.SOUTH);


            if (showChat) {
                // Use a JSplitPane so we can move the divider between the two.
                contentPanel.setMinimumSize(new Dimension(300, 200));

                chatArea = new SSChatArea(this, "chat-name");
                chatArea.setMinimumSize(new Dimension(300, 100));
                // Map and bottom row on top, chat below; the divider can be dragged by the user,
                // and setMapInfo and resizeTo move it.
                splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, contentPanel, chatArea);

                splitPane.setOneTouchExpandable(true);

                splitPane.setContinuousLayout(true);
                splitPane.setBorder(null);
                splitPane.setOpaque(true);
                window.setContentPane(splitPane);

                chatArea.focusChatField();
            } else {
                window.setContentPane(contentPanel);
            }

            // The window is packed and shown, then registered with VoxGUI, and only then is the
            // network thread started.
            window.pack();
            window.show();
			VoxGUI.getInstance().addGame(this);
            connectToServer();
		}

		/**
		 * Applies new map dimensions, theme and title to the layout, but only when opsChanged; the
		 * music sequence restarts on every call. With chat the divider goes under the bottom row:
		 * an 800x600 map puts it at 600+34+5 = 639, and a map under 730 pixels wide, where the
		 * buttons take a second row, at 600+34+34+5 = 673.
		 */
		public void setMapInfo(int width, int height, String title, String theme, boolean opsChanged) {
			SS.debug("VoxClient.setMapInfo "+title+", width="+width+", height="+height+", "+opsChanged , 1);

			if (opsChanged) {
				Dimension dim = new Dimension(width, height);
				visuals.setMinimumSize(dim);
				visuals.setPreferredSize(dim);

				// If the map plus the bottom row is taller than the usable screen, a vertical
				// scrollbar will appear, so the scroll pane asks for extra width to hold it.
				if (height+34 > SwingTool.getUsableDimension().height) {
					dim = new Dimension(width+SwingTool.SCROLLBAR_SIZE, height);
				}
				scroller.setPreferredSize(dim);
				visuals.setTheme(theme);
				visuals.setMapSize(width, height);

				int dividerLocation = -1;
				if (showChat) {
					int width_offset = 20;
					if (SS.isMacintosh) width_offset = 0;

					int height_offset = 20;

					// Example: a chat area that is already 200 pixels tall keeps 200, since
					// max(166, 200) = 200; a new or shorter one gets 166. The split pane for an
					// 800x600 map then asks for a height of 600+34+200+20.
					int oldHeight = chatArea.getSize().height;
					int CHATPANEL_HEIGHT = 166;
					// keep the chat at least as tall as it already is
					CHATPANEL_HEIGHT = Math.max(CHATPANEL_HEIGHT, oldHeight);
					chatArea.setPreferredSize(new Dimension(width, CHATPANEL_HEIGHT));
					splitPane.setPreferredSize(new Dimension(width + width_offset, height+34+CHATPANEL_HEIGHT+height_offset));

					dividerLocation = height+34;  // next to the finished button
					// 730 is the width below which the code allows a second 34-pixel button row;
					// resizeTo and resizeToFitInner apply the same test.
					if (width < 730) {
						dividerLocation += 34; // or, if two button rows, put it below that
					}
					dividerLocation+=5; // plus divider
				}
				window.pack();

				if (dividerLocation!=-1) {
					splitPane.setDividerLocation(dividerLocation);
					chatArea.focusChatField();
				}

				// On macOS the fixed program name comes first in the title; elsewhere the map
				// title comes first.
				window.setTitle((SS.isMacintosh?"Castle Vox - ":"")+title+(SS.isMacintosh?"":" - Castle Vox"));
				visuals.setContainsPlayerInfo(true);
	            window.show();

				Rectangle screenRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				Dimension screenDimension = screenRect.getSize();
				// Maximizes only when the map exceeds the screen bounds, less 20 pixels, in both
				// width and height; a map too large in one direction only stays unmaximized and
				// scrolls.
				if (width+20 > screenDimension.getWidth() && height+20 > screenDimension.getHeight()) {
					window.setExtendedState(Frame.MAXIMIZED_BOTH);
					SS.debug("setMapInfo setExtendedState(Frame.MAXIMIZED_BOTH)", 1);
				}
	        }
				// The sequence number comes from the map title through musicSequenceForMap.
				MusicEngine.startTrackSequence(musicSequenceForMap(title));
		}

	    /**
	     * Maps a title to a music sequence number by lower-cased substring tests in a fixed order,
	     * so the first group that matches wins. Null or blank gives 6 and no match gives 12.
	     * Example: "Napoleonic Hex" becomes "napoleonic hex", which contains "napole" and returns
	     * 7 before the "hex" test for 8 is reached. "england" must equal the whole title; every
	     * other key may appear anywhere. modernMap treats 7 and 9 as modern.
	     */
	    public static int musicSequenceForMap(String map) {
		    if (map==null || "".equals(map.trim())) return 6;

		          map = map.toLowerCase();

				if (map.indexOf("revolution") != -1 || map.indexOf("alamo") != -1 ||
						map.indexOf("civil war") != -1 || map.indexOf("alcatraz") != -1 ||
						map.indexOf("napole") != -1 || map.indexOf("new orleans") != -1 ||
				        map.indexOf("1812") != -1) { return 7; }

			if (map.equals("england") ||
				map.indexOf("hex") != -1 ||
				map.indexOf("bushido") != -1 || map.indexOf("dragon") != -1 ||
				map.indexOf("germaniae") != -1 || map.indexOf("rabbit") != -1 ||
				map.indexOf("robin hood") != -1 || map.indexOf("tutorial") != -1 ||
				map.indexOf("crusades") != -1 || map.indexOf("hundred years") != -1) { return 8; }

			if (map.indexOf("world war") != -1 || map.indexOf("ambush") != -1 ||
				map.indexOf("cosmic") != -1 || map.indexOf("big league") != -1 ||
				map.indexOf("the pole") != -1 || map.indexOf("vox world") != -1 ||
				map.indexOf("wwii") != -1 || map.indexOf("ww2") != -1 ||
				map.indexOf("iraq") != -1) { return 9; }

			if (map.indexOf("roman") != -1 || map.indexOf("rome") != -1 || map.indexOf("ancient") != -1 ||
			    map.indexOf("civilization")!= -1|| map.indexOf("alexander")!= -1 || map.indexOf("sparta") != -1) { return 10; }

            return 12;
		}

    public void doneBuying() {
        visuals.doneBuying();
    }

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
     */
    public void windowOpened(WindowEvent e) {}

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
     */
    public void windowClosed(WindowEvent e) {}

    /**
     * Saving is a round trip: saveGame() only sends the request, and the file is written when the
     * server's "saveGame:" line is decoded. This flag tells that later step to terminate once the
     * file is written, so a save chosen from the close dialog still closes the window.
     */
    private boolean endGameAfterSave = false;
    private boolean saveFailed = false;

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
     */
    public void windowClosing(WindowEvent e) {
        // With no options yet, or in fullscreen, the window closes with no questions.
        if (ops==null || fullscreen) {
            terminate();
            return;
        }

        if (ops.allowNetworkPlayers) {
            // sock is the connection held by VoxNetTalker; with no connection there is no server
            // to hand the player to.
            if (!controlsAnyone() || gameOver || sock==null) {
                // not playing, or observing, or game over, then just exit.
                terminate();
                return;
            }

            // ask if they <I'll be back> or if they want to let a bot takeover for them.
            int answer = 1;

            // The answer index follows this array: 0 leaves the player as it is, 1 hands it to a
            // bot, 2 cancels; any other return value also ends up in the cancel branch.
            Object[] options = {Translator.getString("IllBeBack"), Translator.getString("BotTakeover"), Translator.getString("Cancel")};
            answer = SSOptionPane.showOptionDialog(window,
                                                  Translator.getString("endGameQuestionMulti")+"     ",
                                                  Translator.getString("endGameTitleMulti"),
                                                  options, Translator.getString("IllBeBack"));

            if (answer==0) {
                // "I'll be back" was chosen, just exit
                terminate();
                return;
            }
            else if (answer==1) {
                // "Bot takeover" was chosen, send the message to the server then exit
                String takeoverBot = "Holdem";

                // Message format "exitsetAI: <playerID> <bot type>", sent before terminate closes
                // the socket so the request goes out first.
                String command = "exitsetAI: "+playerID+" "+takeoverBot;
                encodeln(command);

                SS.debug("Leaving client "+name()+" says to let a bot takeover his player...");

                terminate();
            }
            else {
                // cancel was chosen, no action
                return;
            }
            return;
        }

        // not networked game

        boolean gameJustStarting = (world==null || (world.roundCount == 1 && world.getCommands().size() == 0));

        // A game counts as just starting when no world exists yet, or it is round 1 and no
        // commands have been given; nothing would be lost, so no dialog is shown.
        if (gameJustStarting || gameOver) {
            terminate();
            return;
        }

        // ask if they want to save or exit

        int answer = 1;

        Object[] options = {Translator.getString("ExitGame"), Translator.getString("SaveGame"), Translator.getString("Cancel")};
        answer = SSOptionPane.showOptionDialog(window,
                                              Translator.getString("endGameQuestion")+"     ",
                                              Translator.getString("endGameTitle"),
                                              options, Translator.getString("ExitGame"));

        if (answer==0) {
            terminate();
            return;
        }
        else if (answer==1) {
            // Cleared at once if saveGame() refuses, as it does before round 1 or outside the
            // planning phase, so a later save does not close the window by surprise.
            endGameAfterSave = true;
            if (!saveGame()) endGameAfterSave = false;
            return;
        }
        else if (answer==2) {
            // cancel was chosen, no action
            return;
        }

    }

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
     */
    public void windowActivated(WindowEvent e) {}

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
     */
    public void windowDeactivated(WindowEvent e) {}

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
     */
    public void windowIconified(WindowEvent e) {}

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
     */
    public void windowDeiconified(WindowEvent e) {}

    /**
     * Does not close anything: it only replaces the loading text with an abort message, and only
     * while a loading text is shown.
     */
    @Override
    public void kill() {
		if (visuals.loadText != null) visuals.setLoadText("Error. Game Aborted.");
    }

    /** Shut down this client: close the connection, the window and the visuals. */
    public void terminate() {
        // Leaving fullscreen comes before the killed guard; goFullscreen releases the screen
        // device and clears the static flag shared by all clients.
        if (fullscreen) goFullscreen();
        // Makes terminate idempotent: a second call returns here, so the socket, timer and window
        // are released only once.
        if (killed) return;
        killed = true;

        // Tells VoxGUI whether the game being closed allowed network players.
        VoxGUI.networkGameClosing = (ops!=null && ops.allowNetworkPlayers);

        closeSocket();
        serverAddress = null;
        // Without this the timer thread would keep firing ticks against a closed window.
        if (turnTimer != null)  {
            turnTimer.cancel();
            turnTimer = null;
        }
        if (roundOverFriendlySound!=null) roundOverFriendlySound.stopLooping();

        if (chatArea != null) chatArea.kill();
        chatArea = null;
        if (window != null) {
            // The menus are destroyed and the content pane replaced by an empty panel before
            // dispose, so the frame no longer holds the menus, the map view or the chat.
            SwingTool.destroyMenu(window.getJMenuBar());
            window.setJMenuBar(null);
            window.setMenuBar(null);
            window.setContentPane(new JPanel());
            window.dispose();
            window = null;
            }
        if (visuals != null) visuals.kill();
        visuals = null;

        // world.killed is checked by the delayed battle-sound thread, which may still be sleeping
        // when terminate runs.
        if (world != null) world.killed = true;
        world = null;

		VoxGUI.getInstance().killGame(this);

    }

    protected void repaint() {
        visuals.repaint();
    }

	/**
	 * The argument is ignored; only the money display is refreshed.
	 */
	public void refreshBuyPanel(Object foo) {
		visuals.updateMoney();
	}

     /**
      * Handles the server's "showOwnedCommands:" list: the commands are added to the world and the
      * recruit label refreshed. With gold below LEAST_COST the recruit panel is closed; otherwise
      * it opens by itself only when the "showRecruits" preference is on, which defaults to off.
      */
     public void showOwnedCommands(List fullCommandList) {
        world.addCommands(fullCommandList);
        updateRecruitButton();
	   if (world.getMoney(playerID) < RecruitPanel.LEAST_COST) {
            doneBuying();
		} else if ( Prefs.getBoolean("showRecruits", false) ) {
            visuals.buyingRound(null);
        }
     }

    /**
     * Runs when the server sends every player's orders at the end of planning: buying closes, the
     * map stops taking input, the timer is hidden, both action buttons are disabled, the server's
     * list is added and the battles flash with a sound.
     */
    public void showAllCommands(List fullCommandList) {

        doneBuying();
        visuals.setActive(false);
        visuals.endOfRound();

        widthBar.showTimer(false);
        recruitButton.setEnabled(false);
        finishedButton.setEnabled(false);

        // Undo any of our local commands
        if (controlsAnyone()) world.undoAllCommands(getPlayer(playerID));
                // A controlling client's own local orders were undone on the line above, so only
                // the server's full list is added here.
                world.addCommands(fullCommandList);


        // Flash all combat arrows:
        world.flashBattles();

        playBattleSounds();
    }


      /**
       * True when the title falls in music sequence 7 or 9, the groups musicSequenceForMap gives
       * to titles containing words such as "civil war" or "world war".
       */
      protected boolean modernMap() {
	      int musicID = VoxClient.musicSequenceForMap(ops.mapTitle);
	      if (musicID != 7 && musicID != 9)
		      return false;
	      else
		      return true;
      }
	   /**
	    * Position in the four-step rotation of round-over sounds; it carries over from round to
	    * round.
	    */
	   private int battleSoundIndexCount = 0;
	   /**
	    * Plays one round-over sound chosen by the rotation, then advances it modulo 4: calls 1 to
	    * 4 play slots 0 to 3 and the fifth call plays slot 0 again. If the "battleDelay"
	    * preference (default 757) is above 18, a thread waits 3 seconds, then plays the next slot
	    * when more than 5 battles are still flashing, which can repeat, or starts the looping
	    * march sound if commands remain and the client is alive.
	    */
	   private void playBattleSounds() {
		    if (battleSoundIndexCount == 0) roundOverSound1.play();
		    if (battleSoundIndexCount == 1) roundOverSound2.play();
		    if (battleSoundIndexCount == 2) {
			    if (modernMap())
				    roundOverSound3modern.play();
				else
					roundOverSound3.play();
			}
		    if (battleSoundIndexCount == 3) roundOverSound4.play();

		    battleSoundIndexCount = (battleSoundIndexCount+1)%4;

				if (Prefs.getInt("battleDelay", 757) > 18) {
					new Thread("delayed battle sounds") {
					    @Override
					    public void run() {
						    try {
							    Thread.sleep(3000);
			                    if (world.flashingBattlesCount() > 5 && !world.killed) {
			                        // many battles still flashing, play another battle sound
			                        playBattleSounds();
			                    } else if (world.getCommands().size() > 0 && !killed) {
                                    SS.debug("roundOverFriendlySound.play(). commands="+world.getCommands().size()+", flashingBattles="+world.flashingBattlesCount());
                                    roundOverFriendlySound.startLooping();
			                    }
						    } catch (Exception e) {
		                        SS.debug("Delayed battle sounds: "+e);
						    }
						}
					}.start();
				}
	   }


	/**
	 * Builds the menu bar for a frame: File, Edit, Online and Help come from VoxGUI, while Game
	 * and Board are built here. Most items set an action command handled by actionPerformed on
	 * this client; the saved-boards item opens the Maps folder itself and the map-notes item goes
	 * to VoxGUI. Shortcuts use the platform's menu key, Command on macOS and Control elsewhere.
	 */
	public JMenuBar makeJMenuBar(JFrame forWindow) {
		JMenuBar menuBar = new JMenuBar();

		menuBar.add( VoxGUI.getInstance().makeFileMenu(forWindow, true, true) );

        JMenuItem menuItem;

        menuBar.add(VoxGUI.getInstance().makeEditMenu());

		// Make a menu and add it to the bar
        JMenu menu;

		menu = new JMenu(Translator.getString("Game"));
		// Keyboard mnemonics are set only off macOS.
		if (!SS.isMacintosh) { menu.setMnemonic(KeyEvent.VK_G); }

			menuItem = new JMenuItem(Translator.getString("Undo"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.setActionCommand("undoMenu");
			menuItem.addActionListener(this);
			menu.add(menuItem);

			menuItem = new JMenuItem(Translator.getString("UndoAll"));
			menuItem.setActionCommand("undoAllMenu");
			menuItem.addActionListener(this);
			menu.add(menuItem);

                menu.addSeparator();

				menuItem = new JMenuItem(Translator.getString("ShowBonuses"));
                menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
				menuItem.setActionCommand("showBonuses");
				menuItem.addActionListener(this);
				menu.add(menuItem);

			menuItem = new JMenuItem(Translator.getString("RecruitUnits"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.setActionCommand("recruit");
			menuItem.addActionListener(this);
			menu.add(menuItem);

			menuItem = new JMenuItem(Translator.getString("FinishedMoves"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.setActionCommand("finishedMoves");
			menuItem.addActionListener(this);
			menu.add(menuItem);

		menu.addSeparator();

			menuItem = new SSMenuItem(Translator.getString("SaveGame"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.setActionCommand("saveGame");
			menuItem.addActionListener(this);
			menu.add(menuItem);

			menuItem = new SSMenuItem(Translator.getString("Screenshot"));
            // Same S key as Save Game, told apart by the added Alt modifier.
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.ALT_MASK));
			menuItem.setActionCommand("screenshot");
			menuItem.addActionListener(this);
			menu.add(menuItem);

		menu.addSeparator();

			menuItem = new JMenuItem(Translator.getString("Surrender"));
			menuItem.setActionCommand("surrender");
			menuItem.addActionListener(this);
			menu.add(menuItem);

			menuItem = new JMenuItem(Translator.getString("RestartGame"));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.ALT_MASK));
			menuItem.setActionCommand("replay");
			menuItem.addActionListener(this);
			menu.add(menuItem);

            // A trailing separator is added only when no window is given.
            if (forWindow==null) menu.addSeparator();

        menuBar.add(menu);


		// Make a menu and add it to the bar
		menu = new JMenu(Translator.getString("Board"));
		if (!SS.isMacintosh) { menu.setMnemonic(KeyEvent.VK_M); }


            menuItem = new SSMenuItem(Translator.getString("ResizeMapLarger"));
			menuItem.setActionCommand("resizeBigger");
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.addActionListener(this);
			menu.add(menuItem);

            menuItem = new SSMenuItem(Translator.getString("ResizeMapSmaller"));
			menuItem.setActionCommand("resizeSmaller");
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.addActionListener(this);
			menu.add(menuItem);

            menuItem = new SSMenuItem(Translator.getString("Tooriginalsize"));
			menuItem.setActionCommand("resizeMapToOriginal");
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.addActionListener(this);
			menu.add(menuItem);

            menuItem = new SSMenuItem(Translator.getString("Tofitscreen"));
			menuItem.setActionCommand("resizeMapToFit");
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.addActionListener(this);
			menu.add(menuItem);

            menuItem = new SSMenuItem(Translator.getString("Fullscreen"));
			menuItem.setActionCommand("resizeFullscreen");
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItem.addActionListener(this);
			menu.add(menuItem);

					menu.addSeparator();

					menuItem = new SSMenuItem(Translator.getString("GotoSavedBoards"));
            menuItem.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    FolderLauncher.openPath(DesktopTool.supportFolderPath()+"Maps");
                }
            });
            menu.add(menuItem);

			menuItem = new SSMenuItem(Translator.getString("MakeYourOwnMap"));
				menuItem.setActionCommand("showMapNotes");
				menuItem.addActionListener(VoxGUI.getInstance());
            menu.add(menuItem);

        menuBar.add(menu);

        menuBar.add( VoxGUI.getInstance().makeOnlineMenu() );

        menuBar.add( VoxGUI.getInstance().makeHelpMenu() );

        return menuBar;
	}


	/**
	 * Dispatches menu action commands by string compare; the strings must match those set in
	 * makeJMenuBar. Unknown commands are ignored, and any exception is printed instead of reaching
	 * the caller.
	 */
	public void actionPerformed(ActionEvent event) {
        try {
            String command = event.getActionCommand();

            if ("playerInfoToggle".equals(command)) {
                visuals.toggleContainsPlayerInfo();
                return;
            }
            else if ("showBonuses".equals(command)) {
                toggleBonusView();
                return;
            }
            else if ("finishedMoves".equals(command)) {
                finishedMoves();
            }
            else if ("recruit".equals(command)) {
                recruitButtonAction();
            }
            else if ("replay".equals(command)) {
                // Clears the local view and asks the server to restart by sending "/start" as a
                // chat line.
                visuals.restart();
                encodeln("CHAT: /start");
            }
            else if ("surrender".equals(command)) {
                int answer = 1;

                Object options[] = {Translator.getString("Surrender"), Translator.getString("FightOn")};
                // Answer 0 is Surrender; "Fight On" or closing the dialog sends nothing.
                answer = SSOptionPane.showOptionDialog(window,
                    Translator.getString("surrenderquestion"),
                    "",
                    options, "");

                if (answer == 0) {
                    encodeln("CHAT: /surrender");
                }
            }
            else if ("screenshot".equals(command)) {
                String dir = DesktopTool.supportFolderPath()+"Screenshots"+File.separator;
                File dirFile = new File(dir);
                dirFile.mkdirs();

                // Picks the first free name: if "<map>.png" exists it tries "<map>.1.png",
                // "<map>.2.png" and so on. Example: with "Europe.png" and "Europe.1.png" present,
                // i stops at 2 and the base name becomes "Europe.2". Only the .png name is
                // checked, and the JPEG uses the same base.
                String filename = dir+fileNameFor(ops.mapTitle);
                if (new File(filename+".png").exists()) {
                    int i=1;
                    while (new File(filename+"."+i+".png").exists()) {
                        i++;
                    }
                    filename += "."+i;
                }

                // With bonus labels hidden only a small PNG with a "_nolab" suffix is written;
                // otherwise both a JPEG and a PNG, each with a thumbnail when the
                // "makeScreenshotThumbnail" preference is on.
                if (visuals.hideBonusLabels) {
                    GraphicsTool.saveComponentAsMiniPNG(visuals, filename+"_nolab", visuals.displayWidth, visuals.displayHeight);
                }
                else {
                    GraphicsTool.saveComponentAsJPEG(visuals, filename, Prefs.getBoolean("makeScreenshotThumbnail", false), visuals.displayWidth, visuals.displayHeight, SSApp.isVox);
                    GraphicsTool.saveComponentAsPNG(visuals, filename, Prefs.getBoolean("makeScreenshotThumbnail", false), visuals.displayWidth, visuals.displayHeight);
                }

                showMessage("A screenshot has been saved in: \n"+dir);
            }
            else if ("saveGame".equals(command)) {
                saveGame();
            } else if ("undoMenu".equals(command)) {
                Command com1 = world.undoCommand();

                // undoCommand returns null when there is nothing to undo; that beeps and stops
                // here.
                if (com1 == null) { SS.beep(); return; }

                undoSound.play();

                // Undoing a build command changes the player's gold, so the money display is
                // refreshed.
                if (com1 instanceof BuildCommand) {
                    visuals.updateMoney();
                }

                visuals.repaint();
                // Sends the shortened order list to the server.
                commandUndone();
            } else if ("redoMenu".equals(command)) {
                // redo is not supported
            }
            else if ("undoAllMenu".equals(command)) {
                if (world.getCommands().size()==0) {
                    SS.beep();
                }
                else {
                    undoSound.play();

                    world.undoAllCommands(getPlayer(playerID));

                    visuals.updateMoney();
                    visuals.repaint();
                    commandUndone();
                }
            }

            else if ("resizeBigger".equals(command)) {
                // Each step multiplies the current zoom, so steps compound: 1.0, 1.05, 1.1025
                // going up and 1.0, 0.95, 0.9025 going down. One step up after one step down gives
                // 0.9975, not 1.0.
                resizeTo(currentZoom*1.05);
            }
            else if ("resizeSmaller".equals(command)) {
                resizeTo(currentZoom*.95);
            }
            else if ("resizeMapToOriginal".equals(command)) {
                resizeTo(1.0);
            }
            else if ("resizeMapToFit".equals(command)) {
                resizeToFit();
            }
            else if ("resizeFullscreen".equals(command)) {
                goFullscreen();
            }

        } catch (Exception e) {
			e.printStackTrace();
		}
    }

    public void toggleBonusView() {
        bonusMode = !bonusMode;
        visuals.toggleBonusView();
    }

    /**
     * Switches between the normal frame and exclusive fullscreen on the first screen device. A
     * frame's decoration cannot change once it is displayable, so each direction builds a new
     * frame, moves the content pane across, disposes the old frame and reattaches this client as
     * window listener. Entering fits the map to the screen; leaving builds a fresh menu bar and
     * restores zoom 1.0.
     */
    protected void goFullscreen() {

        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];

        if (!fullscreen) {
       		// The listener is detached from the frame about to be disposed and attached only to
       		// its replacement.
       		window.removeWindowListener(this);

            SSFrame newWindow = new SSFrame(window.getTitle());
            newWindow.setResizable(false);
			newWindow.setUndecorated(true);

			// The content pane and menu bar move to an undecorated, fixed-size frame; the old
			// frame is disposed.
			newWindow.setContentPane(window.getContentPane());
			newWindow.setJMenuBar(window.getJMenuBar());

            window.dispose();
            newWindow.addWindowListener(this);
            window = newWindow;

			device.setFullScreenWindow(window);
            resizeToFit();
        } else {
    		window.removeWindowListener(this);

            device.setFullScreenWindow(null);

            window.dispose();
            SSFrame newWindow = new SSFrame(window.getTitle());
            newWindow.setContentPane(window.getContentPane());
            newWindow.setJMenuBar( makeJMenuBar(newWindow) );
            newWindow.setLocationID("voxframe");
            newWindow.addWindowListener(this);
            window = newWindow;
            window.show();
            resizeTo(1.0);
        }

        // Flipped last, after the window swap, so resizeToFit and resizeTo above still ran under
        // the previous value.
        fullscreen = !fullscreen;
    }

	/**
	 * The color array is indexed by player ID, filled from ops.players in order, for the width
	 * bar.
	 */
	protected void setupPlayers() {
		Color colors[] = new Color[getNumberOfPlayers()];
		for (int i=0; i<colors.length; i++) {
			colors[i] = getPlayer(i).getColor();
		}
		widthBar.setColors(colors);
	}


	public void orderExplosion(int playerID, int country) {
		orderExplosion(playerID, country, false);
	}
	public void orderExplosion(int playerID, int country, boolean nuke) {
        visuals.orderExplosion(country, nuke);

    }


/**
 * Handles a line typed in chat. A few commands are answered locally; anything else not starting
 * with "/set " goes to the server as "CHAT: <text>", which covers plain chat and commands such as
 * /start, /surrender and /saveGame. "/end" and "/help" ignore case; "/i" must match exactly.
 */
public void dealWithCommand(String command) {
	try {
		if (!command.startsWith("/set ")) {
            if (command.equalsIgnoreCase("/end")) {
                finishedMoves();
                return;
            }

            if (command.equalsIgnoreCase("/help")) {
                VoxGUI.instructions();
                return;
            }

            if (command.equals("/i")) {
                printMessage("Enter a player name to lookup online. /i bluefox");
                return;
            }

            // A lone "/" prints the possible command completions and plays the chat sound; the
            // returned text is not used.
            if (command.trim().equals("/")) {
                getCompletionFor(command);
                chatSound.play();
                return;
            }

            // "/i <name>" opens the rankings page in a browser with the rest of the line
            // URL-encoded as UTF-8.
            if (command.startsWith("/i ")) {
                String input = command.substring(command.indexOf(" ")+1);
                BrowserLauncher.openURL("http://rankings.example/vox/rankings/user/"+URLEncoder.encode(input, "UTF-8"));
                return;
            }

			if (command.equalsIgnoreCase("/printunicode")) {
				println("Unicode test:");
				printUnicodeTest();
				return;
			}

            encodeln("CHAT: "+command);
            return;
		}

		// "/set <name> [value]" stores a local preference
		String params[] = StringTool.tokenize(command, " ");
		// The line is split on spaces; "/set" with no name is refused with a usage message.
		if (params == null || params.length < 2) {
			printMessage("Improper usage. Example: /set makeScreenshotThumbnail true");
			return;
		}

		// A whole number is stored as an int; anything else as a boolean, where a missing value
		// means true and Boolean.valueOf gives true only for "true" in any case. Examples: "/set
		// battleDelay 300" stores int 300; "/set showRecruits yes" stores false; "/set autoGrow"
		// fails on the missing third token and stores true.
		boolean newState = params.length < 3 ? true : Boolean.valueOf(params[2]).booleanValue();
		try {
			int intValue = Integer.parseInt(params[2]);
			printMessage("Setting local switch: "+params[1]+" to "+intValue);
			SS.debug("Setting switch: "+params[1]+" to "+intValue);
			Prefs.putInt(params[1], intValue);
			return;
		}
		catch (Exception e) {
			printMessage("Setting local switch: "+params[1]+" to "+newState);
			SS.debug("Setting switch: "+params[1]+" to "+newState);
			Prefs.putBoolean(params[1], newState);
			return;
		}
	}
	catch(Exception e) {
		e.printStackTrace();
	}
}

public JButton getDefaultButton() {
	return window.getRootPane().getDefaultButton();
}

/**
 * The chat area gets no menu bar, and its close event is ignored.
 */
public JMenuBar getJMenuBarForChatArea(JFrame window) { return null; }
public void chatAreaWindowClosing(WindowEvent e) {}


/**
 * Completes the chat field's text and returns the new text, printing candidates when there are
 * several. The part after the first space is matched, ignoring case, against map names for "/map
 * ", player names for "/play ", and command names for any other slash command; player names and
 * controlling users are then checked for every input. Example: "/sur" has no space, so the whole
 * text is matched and only "/surrender" fits unless a player name also starts with it.
 */
public String getCompletionFor(String commandStart) {
    if ("".equals(commandStart)) { return ""; }
    // A leading backquote is kept and the rest completed on its own.
    if (commandStart.startsWith("`")) { return "`"+getCompletionFor(commandStart.substring(1)); }

	// With no space, spacePosition is -1, so nameSegment is the whole input and the prefix kept in
	// the results below is empty.
	int spacePosition = commandStart.indexOf(" ");

    String nameSegment = commandStart.substring(spacePosition+1);
    String nameSegmentLower = nameSegment.toLowerCase();

	List possibleNameCompletions = new ArrayList();

	if(commandStart.startsWith("/map ")) {
        Vector mapList = PluginManager.getInstance().getMapList();

        for (int j=0; j<mapList.size(); j++) {
            String map = (String)mapList.get(j);
            if (map.toLowerCase().startsWith(nameSegmentLower)) {
                possibleNameCompletions.add(map);
            }
        }
	}
	else if (commandStart.startsWith("/play ")) {
		for (int j = 0; j < ops.players.size(); j++) {
			Player p = (Player)ops.players.get(j);
            if (p.getName().toLowerCase().startsWith(nameSegmentLower)) {
                possibleNameCompletions.add(p.getName());
            }
		}
	}
	else if (commandStart.startsWith("/")) {
        if ("/debug".startsWith(commandStart)) possibleNameCompletions.add("/debug");
        if ("/desc".startsWith(commandStart)) possibleNameCompletions.add("/desc");
        if ("/end".startsWith(commandStart)) possibleNameCompletions.add("/end");
        if ("/guest".startsWith(commandStart)) possibleNameCompletions.add("/guest");
        if ("/help".startsWith(commandStart)) possibleNameCompletions.add("/help");
        if ("/i".startsWith(commandStart)) possibleNameCompletions.add("/i");
        if ("/play".startsWith(commandStart)) possibleNameCompletions.add("/play");
        // "/map " is offered with its trailing space so the next completion goes to the map-name
        // branch.
        if ("/map ".startsWith(commandStart)) possibleNameCompletions.add("/map ");
        if ("/me".startsWith(commandStart)) possibleNameCompletions.add("/me");
        if ("/start".startsWith(commandStart)) possibleNameCompletions.add("/start");
        if ("/surrender".startsWith(commandStart)) possibleNameCompletions.add("/surrender");
        if ("/t".startsWith(commandStart)) possibleNameCompletions.add("/t");
        if ("/users".startsWith(commandStart)) possibleNameCompletions.add("/users");
        if ("/waiting".startsWith(commandStart)) possibleNameCompletions.add("/waiting");
	}

	for (int j = 0; j < ops.players.size(); j++) {
		Player p = (Player)ops.players.get(j);
       // Player names are not added twice, but a controlling user's name can repeat when that user
       // controls several players.
       if (p.getName().toLowerCase().startsWith(nameSegmentLower) && !possibleNameCompletions.contains(p.getName())) {
           possibleNameCompletions.add(p.getName());
        }
       if (p.controlledBy != null && p.controlledBy.toLowerCase().startsWith(nameSegmentLower)) {
    	   possibleNameCompletions.add(p.controlledBy);
        }
    }

    // With no candidates: if the input has at most one space it is reported and returned
    // unchanged; otherwise only the last word is retried, so "/t Bob bl", if no name starts with
    // "bob bl", completes "bl" alone and keeps "/t Bob " in front.
    if (possibleNameCompletions.size() == 0) {
        int lastSpacePosition = commandStart.lastIndexOf(" ");
        if (lastSpacePosition == spacePosition) {
            printMessage(Translator.getString("Nocompletions")+" "+nameSegment);
            return commandStart;
        }
        else {
            // try completing just the last word
            nameSegment = commandStart.substring(lastSpacePosition+1);
            return commandStart.substring(0, lastSpacePosition+1)+getCompletionFor(nameSegment);
        }
    }

    if (possibleNameCompletions.size() == 1) {
        // The single candidate replaces everything after the first space; with no space it
        // replaces the whole input.
        return commandStart.substring(0, spacePosition+1)+possibleNameCompletions.get(0);
    }

    StringBuffer printout = new StringBuffer(Translator.getString("Possiblecompletions")+" ");
    for (int i=0; i<possibleNameCompletions.size(); i++) {
        printout.append(possibleNameCompletions.get(i));
        if (i+1 != possibleNameCompletions.size()) {
            printout.append(", ");
        }
    }
    printMessage(printout.toString());

    // With several candidates the list is printed, and the text is extended by whatever
    // StringTool.getCommonStart returns for them.
    return commandStart.substring(0, spacePosition+1)+StringTool.getCommonStart(possibleNameCompletions);

}

public void escapeKeyPressed() {
    SS.debug("Client.escapePressed", 1);
	visuals.escapeKeyPressed();
}

public void cacheModKeys(KeyEvent e) {
	visuals.cacheModKeys(e);
}

    /**
     * The client itself serves as the control object.
     */
    public Object getControl() {
        return this;
    }

    public void setPlacingKey(int placingKey) {
		visuals.setPlacingKey(placingKey);
    }

    public boolean usedPlacedDividerKey() {
        return visuals.usedPlacedDividerKey();
    }
    public boolean usedZeroAttack() {
        return visuals.usedZeroAttack();
    }

	/**
	 * Shows a line from a "CHAT:" message. A line starting with the 8-character translation prefix
	 * has its remainder passed through Translator.translateTokens and the marker restored. Marked
	 * join and exit lines get their own sounds; other lines sound only once chatlogLoaded is set.
	 * A line is drawn in a player's color when it starts with that player's name and a space,
	 * "<brain> AI <name>", the controlling user and a colon, or four spaces, the controlling user
	 * and a space; the first player in list order that matches wins.
	 */
	public void takeChat(String chat) {
		if (!showChat) {
		    return;
		}
		if (chat.startsWith("✱ tra: 3")) {
			chat = "✱"+Translator.translateTokens( chat.substring(8) );
		}

		if (chat.startsWith("✱") && chat.indexOf(" has joined in round ") != -1 ) {
			joinSound.play();
		}
		else if (chat.startsWith("✱") && chat.indexOf(" has exited ") != -1 ) {
			exitSound.play();
		}
		else if (chatlogLoaded) {
			chatSound.play();
		}

		if (ops != null && ops.players != null) {
            for (int i=0; i<ops.players.size(); i++) {
                if (chat.startsWith(getPlayer(i).getName() + " ") ||
                    chat.startsWith(getPlayer(i).getBrain() + " AI " + getPlayer(i).getName()) ||
                    chat.startsWith(getPlayer(i).controlledBy + ":") ||
                    chat.startsWith("    " + getPlayer(i).controlledBy + " ") ) {
                    println(chat, getPlayer(i).getColor());
                    return;
                }
            }
		}
        println(chat);
	}
    /**
     * Same coloring rules as takeChat, with ": " after the player name and the controlling user,
     * but it always plays a sound and uses the chat area's sing style; unmatched lines get the
     * default color.
     */
    public void takeTeamChat(String chat) {
		chatSound.play();

        for (int i=0; i<ops.players.size(); i++) {
            if (chat.startsWith(getPlayer(i).getName() + ": ") ||
                chat.startsWith(getPlayer(i).getBrain() + " AI " + getPlayer(i).getName()) ||
                chat.startsWith(getPlayer(i).controlledBy + ": ") ||
                chat.startsWith("    " + getPlayer(i).controlledBy + " ") ) {
                println(chat, getPlayer(i).getColor(), SSChatArea.singStyle);
                return;
            }
    	}

        println(chat, null, SSChatArea.singStyle);

	}
    public void takeEmote(String chat) {
        chatSound.play();
        // The emote text is framed by a marker character on each side and shown in emote style.
        println("\u221E "+chat+" \u221E", null, SSChatArea.emoteStyle);
    }
	public void showNotice(String text, Point p, long length) {
		visuals.showNotice(text, p, length);
	}
    // START VoxWorld Methods Here:
	public int getGuiOwner() {
		return playerID;
	}
    public int getNumberOfPlayers() {
    	return ops.players.size();
    }
    /**
     * Player IDs are positions in ops.players; negative IDs, such as an observer's -1, give null.
     */
    public Player getPlayer(int playerID) {
			if (playerID < 0) return null;
	       return (Player)ops.players.get(playerID);
    }
	public VoxWorld getGuiWorld() {
		return world;
	}

    protected List getCommandsToDraw() {
        return world.getCommands();
    }

	/**
	 * Ends this client's planning phase, but may first offer recruiting: only outside fullscreen,
	 * with no build orders yet, gold at least LEAST_COST, and either a castle country to recruit
	 * in or at least 80 gold to build one. Choosing Recruit opens the buying round and sends
	 * nothing. Example: 90 gold, no castle country, no builds gives 90 >= 80, so the dialog
	 * appears if 90 also meets LEAST_COST. When not controlling, or after game over, the button is
	 * only disabled.
	 */
	public void finishedMoves() {
		if (controlsAnyone() && !gameOver) {
            if (!fullscreen
               && !world.hasBuildCommands()
               && world.getPlayerMoney(playerID) >= RecruitPanel.LEAST_COST
               && (visuals.getCastleCountry() != null || world.getPlayerMoney(playerID) >= 80) ) {
        		int answer = 1;
        		Object options[] = {Translator.getString("RecruitUnits"), Translator.getString("FinishedMoves")};
        		answer = SSOptionPane.showOptionDialog(window,
        									Translator.getString("Youhave")+" "+world.getPlayerMoney(playerID)+" "+Translator.getString("gold")+". "+Translator.getString("Wouldyouliketorecruitunits"), "",
        									options, Translator.getString("RecruitUnits"));

        		if (answer == 0) {
        			visuals.buyingRound(null);
     				return;
        		}
        	}

			// Disabled before sending so repeated clicks do not send again; startNewRound enables
			// it again.
			finishedButton.setEnabled(false);
			finishedMoves(playerID);
		}
        else {
            finishedButton.setEnabled(false);
        }
    }

	/**
	 * Sends "finishedMoves: <playerID>" with this client's own player ID.
	 */
	public void finishedMoves(int ID) {
		encodeln("finishedMoves: "+playerID);
	}


    /**
     * Map data arrives through decode, so there is nothing to load here.
     */
    protected void loadMap() {}


	/**
	 * The only human this client knows of is its own player.
	 */
	public boolean isHuman(int ID) {
		return ID == playerID;
	}

	public boolean isAlive() {
		return true;
	}


	public void setGameRound(int count) {
		world.roundCount = count;
	}


    /**
     * Stores new game options and applies them. The layout is redone only on the first call or
     * when width, height, title or theme changed; players, the timer and the width bar are
     * refreshed every time. ops is assigned before setMapInfo and setupPlayers, which read it.
     */
    public void setVoxOptions(VoxOptions ops) {
		boolean opsChanged = (this.ops == null) || this.ops.width != ops.width || this.ops.height != ops.height || !this.ops.mapTitle.equals(ops.mapTitle) || !this.ops.mapTheme.equals(ops.mapTheme);
		this.ops = ops;
        playerInfoPointString = ops.playerInfoPointString;
		setMapInfo(ops.width, ops.height, ops.mapTitle, ops.mapTheme, opsChanged);
		setupPlayers();

		if (ops.useTurnTimer) {
			if (turnTimer == null) {
				turnTimer = new Timer();
				// The first tick comes after 1 second and then one every second, each running a
				// TurnTimerTask built with this client.
				turnTimer.schedule( new TurnTimerTask(this), 1000, 1000 ); // delay of 1 sec, period of 1 sec
			}
		}

		widthBar.recacheWidth();

		gameOver = false; // new game data clears the game over state
    }



    /**
     * Builds a new VoxWorld from the decoded countries and points the view at it. It reads
     * ops.players, so "voxOptions:" must be decoded before "countries:". The continents field
     * holds whatever "setContinents:" delivered earlier, or null if nothing has arrived yet.
     */
    public void setWorldData(List countries) {
		// Hook the countries together
		for (int i=0; i<countries.size(); i++) {
			// Adjacency is resolved only after the whole list exists, since a country may refer to
			// any other country in it.
			Country c = (Country)countries.get(i);
			c.resolveAdjoiningList(countries);
		}

		world = new VoxWorld(this, playerID);

		world.setPlayers(ops.players);

		world.setCountries(countries);
		world.setContinents(continents);
		if (controlsAnyone()) {
			world.setupBot( getPlayer(playerID) );
		}
		visuals.setEngine(world);
		visuals.setCountries(countries);
		visuals.setActive(true);

		// Fresh statistics sized to the current player count.
		stats = new Stats(this, getNumberOfPlayers());

       // A zoom chosen earlier is applied again to the new geometry.
       if (currentZoom != 1.0) resizeTo(currentZoom);

		final int CHATPANEL_HEIGHT = 166;
		Dimension screenDimension = SwingTool.getUsableDimension();
        // Fits the map to the screen when either rule holds: "autoGrow" (default off) and the
        // screen is larger than the map both ways, or "autoShrink" (default on), a map under 2001
        // pixels tall, and a screen narrower than the map or shorter than its height plus 34 plus
        // 166 when chat is shown. Example: 1280x800 usable, a 1000x700 map with chat: 700+34+166 =
        // 900 > 800, so the map is fitted.
        if (( Prefs.getBoolean("autoGrow", false) && screenDimension.getWidth()>ops.width && screenDimension.getHeight()>ops.height)
		    ||
            (Prefs.getBoolean("autoShrink", true) && (
		               (screenDimension.getWidth()<ops.width || screenDimension.getHeight()<(ops.height+34+(showChat?CHATPANEL_HEIGHT:0)))
					   && ops.height<2001))
        ) {
            resizeToFit();
        }

    }

	/**
	 * Starts a planning phase. turnTimeLeft is the milliseconds remaining, turned into an absolute
	 * end time: started at time T with 60000 left, the turn ends at T+60000. Last round's orders
	 * are cleared, units' original countries recorded, the round counter advanced and chat sounds
	 * enabled.
	 */
	public void startNewRound(long turnTimeLeft) {

    	battleOverSound.play();
        roundOverFriendlySound.stopLooping();

		long currentTime = new Date().getTime();

		turnEndsAt = currentTime + turnTimeLeft;

        world.clearCommands();
        world.setUnitOriginalCountries();

        world.roundCount++;
        chatlogLoaded = true;

        if (controlsAnyone()) {
            recruitButton.setEnabled(true);
            finishedButton.setEnabled(true);
        }

        visuals.endOfRound();
        visuals.setActive(true);

        stats = new Stats(this, getNumberOfPlayers());

    	widthBar.showTimer(true);
		widthBar.calculateWidths();
		widthBar.repaintColors();
	}

	/**
	 * The label reads "Recruit (gold)" for a controlled player and plain "Recruit" when no player
	 * is assigned.
	 */
	public void updateRecruitButton() {
	    if (playerID < 0) {
            recruitButton.setText(Translator.getString("Recruit"));
        }
        else {
            recruitButton.setText(Translator.getString("Recruit")+" ("+world.getMoney(playerID)+")");
        }
    }

	public void setMoney(int ID, int money) {
        world.setMoney(getPlayer(ID), money);
	}

    /**
     * Runs after a round's money updates. The recruit panel opens by itself only if all hold: a
     * controlled player with armies, either a castle country or at least 80 gold and more than 4
     * armies, "showRecruits" on, and gold at least LEAST_COST.
     */
    public void doneMoneys() {
		updateRecruitButton();
        if (controlsAnyone()
            && stats.getArmies(playerID)>0
            && (world.getCastleCountriesOwnedBy(playerID).size()>0 || (world.getMoney(playerID) >= 80 && stats.getArmies(playerID)>4))
            && Prefs.getBoolean("showRecruits", false)
            && world.getMoney(playerID) >= RecruitPanel.LEAST_COST) {
        	visuals.buyingRound(null);
        }
    }

    /**
     * decode finds "updateCountry:" targets by position in this list, so a country's ID is its
     * index here.
     */
    public List getCountries() {
        return world.countries;
    }

    public String name() {
        return name;
    }

    @Override
    public String ip() {
         return "IP";
    }


	/**
	 * Assigns the player this client plays. When that player still has armies, it announces the
	 * takeover, enables and adds the action buttons, may open the recruit panel, and starts a
	 * thread that shows delayed notices. Adding a button already in the panel moves it rather than
	 * adding a second copy.
	 */
	public void setPlayerID(int ID) {
		playerID = ID;
		visuals.setPlayerID(ID);

   		if (controlsAnyone()) {
   			printMessage(Translator.getString("takeOver")+" "+getPlayer(ID).getName()+" on team "+getPlayer(ID).getTeam());
			updateRecruitButton();
			recruitButton.setEnabled(true);
    		finishedButton.setEnabled(true);

			buttonPanel.add(recruitButton);  buttonPanel.add(finishedButton);
			buttonPanel.revalidate();
			buttonPanel.repaint();

            if (Prefs.getBoolean("showRecruits", false) && world.getMoney(playerID) >= RecruitPanel.LEAST_COST) {
                visuals.buyingRound(null);
            }

			// Timeline: after 400 ms a "you control" notice for 10 seconds at the center of the
			// player's largest country, skipped when the recruit panel opened above; then a notice
			// for 8 seconds per teammate, the first after another 2400 ms and each later one 600
			// ms after the previous. Errors in a notice, such as a player with no country, are
			// swallowed.
			new Thread("Delayed-team-notices") {
				@Override
				public void run() {
					Team t = getPlayer(playerID).getTeam();

    				if (!Prefs.getBoolean("showRecruits", false) || world.getMoney(playerID) < RecruitPanel.LEAST_COST) {
						try {
							Thread.sleep(400);
							showNotice(Translator.getString("Youcontrol")+" "+getPlayer(playerID).name(), visuals.getLargestCountry(playerID).getCenter(), 10000);
						}
						catch (Exception e) {}
					}

					int initialDelay = 1800; // the first notice waits longer
					int smallDelay   = 600;
    				for (int i=0; i<ops.players.size(); i++) {
						if (i!=playerID && getPlayer(i).getTeam().equals(t)) {
							try {
								Thread.sleep(initialDelay + smallDelay);
								initialDelay = 0; // zero out subsequent delays

								showNotice(getPlayer(i).name()+" "+Translator.getString("isonyourteam"), visuals.getLargestCountry(i).getCenter(), 8000);
							}
							catch (Exception e) {}
						}
    				}
				}
			}.start();
		}
    }


   /**
    * Shows the end of the game. The action buttons are removed, and when there is no chat the
    * options and restart buttons take their place; with chat the player can type /start. A winning
    * controlled player updates local statistics; a losing one hears the losing sound, and an
    * observer with playerID -1 hears the winning sound.
    */
   public void gameOver(StatsHistory statsHistory) {
	   world.stopFlashing();

	   visuals.gameOver(statsHistory);

       widthBar.showTimer(false);

	   // Remove the recruit and finished moves buttons.
    	buttonPanel.remove(recruitButton);
    	buttonPanel.remove(finishedButton);
  			buttonPanel.revalidate();
  			buttonPanel.repaint();

		gameOver = true;

		MusicEngine.startTrackSequence(11);

		// The two buttons are created once and reused if this client reaches another game over.
		if (gameOptionsButton==null) {
			gameOptionsButton = new SSButton(Translator.getString("GameOptions"));
            gameOptionsButton.setFocusable(false);
			gameOptionsButton.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
					terminate();
					VoxGUI.getInstance().showNewGameWindow();
	            }
	        });

			restartButton = new SSButton(Translator.getString("PlayAgain"));
            restartButton.setFocusable(false);
	        restartButton.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	    			buttonPanel.remove(gameOptionsButton);
	    			buttonPanel.remove(restartButton);
	    			buttonPanel.repaint();

					// Goes through dealWithCommand, so "/start" reaches the server as a chat line.
					dealWithCommand("/start");
				}
	        });
	    }

        if (!showChat) {
			buttonPanel.add(gameOptionsButton);
			buttonPanel.add(restartButton);
            window.getRootPane().setDefaultButton(restartButton);
			buttonPanel.revalidate();
	        buttonPanel.repaint();
        }

		// The win test compares the player's team name with the winning team name, ignoring case.
		if (playerID > -1 && getPlayer(playerID).getTeam().getName().equalsIgnoreCase(statsHistory.winningTeamName)) {
			gameWinSound.play();

			SS.debug("Client was part of a winning team! Team: "+getPlayer(playerID).getTeam().getName()+", Player: "+getPlayer(playerID).getName()+", Map: "+ops.mapTitle+", Difficulty: "+ops.difficulty, 1);

			Preferences statsPrefs = Vox.getStatsPrefs();

			// The defaults 1000000 and 0 make the first win set both the fastest and the slowest
			// record.
			if (world.roundCount < statsPrefs.getInt("fastestWin", 1000000)) {
				statsPrefs.putInt("fastestWin", world.roundCount);
				statsPrefs.put("fastestWinDetails", ops.mapTitle+" "+Translator.getString("as")+" "+getPlayer(playerID).getName());
			}
			if (world.roundCount > statsPrefs.getInt("slowestWin", 0)) {
				statsPrefs.putInt("slowestWin", world.roundCount);
				statsPrefs.put("slowestWinDetails", ops.mapTitle+" "+Translator.getString("as")+" "+getPlayer(playerID).getName());
			}
			statsPrefs.putInt("gamesWon", statsPrefs.getInt("gamesWon", 0)+1);

			// wonMap_<title> keeps the highest difficulty won on the map, 1 to 3 from
			// getDifficultyID, and wonPos_<title>__<id> keeps the same for each starting position.
			if (statsPrefs.getInt("wonMap_"+ops.mapTitle, 0) < getDifficultyID(ops.difficulty)) {
				statsPrefs.putInt("wonMap_"+ops.mapTitle, getDifficultyID(ops.difficulty));
			}
            SS.debug("wonPos_"+ops.mapTitle+"__"+playerID);
            SS.debug(Integer.valueOf(statsPrefs.getInt("wonPos_"+ops.mapTitle+"__"+playerID, 0)));
            SS.debug(Integer.valueOf(getDifficultyID(ops.difficulty)));
			if (statsPrefs.getInt("wonPos_"+ops.mapTitle+"__"+playerID, 0) < getDifficultyID(ops.difficulty)) {
				statsPrefs.putInt("wonPos_"+ops.mapTitle+"__"+playerID, getDifficultyID(ops.difficulty));
			}
			try {
				// Reads the map's .voxb file to see whether every position has been won. The nth
				// <player> element is checked under key index n-1, elements whose id attribute is
				// "0" are skipped, and the lowest difficulty among won positions, starting from 5,
				// is kept. Example: two counted positions won at 3 and 2 store wonAll_<title> = 2;
				// if either was never won nothing is stored. A missing file is printed and the
				// method carries on.
				String mapXML = FileTool.fileToString(DesktopTool.supportFolderPath()+"Maps"+File.separator+fileNameFor(ops.mapTitle)+".voxb");
				int playerCount = 0;
				int playerWonCount = 0;
				int playerWonMaxDifficulty = 5;

				String playerXML = XMLTool.extractContained("player", mapXML, 0);
				int h=1;
				while (playerXML != null) {
					if (!"0".equals(XMLTool.extractAttribute("id", playerXML))) {
						playerCount++;
						int wonAsPlayer = statsPrefs.getInt("wonPos_"+ops.mapTitle+"__"+(h-1), 0);
						if (wonAsPlayer > 0) {
							playerWonCount++;
							playerWonMaxDifficulty = Math.min(playerWonMaxDifficulty, wonAsPlayer);
						}
					}

					playerXML = XMLTool.extractContained("player", mapXML, h);
					h++;
				}
				if (playerWonCount == playerCount) {
					statsPrefs.putInt("wonAll_"+ops.mapTitle, playerWonMaxDifficulty);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}


			VoxGUI.getInstance().fillMapSelector(VoxGUI.getInstance().getSelectedMapName());
			VoxGUI.getInstance().loadInfoForSelectedMap();



		    // In the demo, every 20th total win opens a registration window after 5 seconds.
		    if (VoxGUI.getInstance().isDemo() && statsPrefs.getInt("gamesWon", 1)%20 == 0) {
				new Thread("i-want-you-delayed") {
				    @Override
				    public void run() {
					    try {
						    Thread.sleep(5000);
		                    new RegisterNag("Register9.jpg", "SupportTheTroops", true, false);
							battleOverSound.play();
			            }
				        catch(Exception e) {
			                SS.debug("Delayed battle sounds: "+e);
						}
		            }
				}.start();
			}
		}
		else {
	        if (playerID > -1) { gameLoseSound.play(); } else { gameWinSound.play(); }
		}
   }

	/**
	 * Turns a difficulty text into 1, 2 or 3. Generic labels match in English or translated form,
	 * e.g. "-- Hard --" gives 3; otherwise the text is looked up in the easy, medium and hard bot
	 * lists in that order. Anything unmatched is logged and counts as 1.
	 */
	private int getDifficultyID(String d) {
		if (d.equals("-- Easy --") || d.equals("-- "+Translator.getString("Easy")+" --")) return 1;
		if (d.equals("-- Medium --") || d.equals("-- "+Translator.getString("Medium")+" --")) return 2;
		if (d.equals("-- Hard --") || d.equals("-- "+Translator.getString("Hard")+" --")) return 3;
		String bots[] = Vox.getBotsEasy();
		for (int j=0; j<bots.length; j++) {
			if (bots[j].equals(d)) return 1;
		}
		bots = Vox.getBotsMedium();
		for (int j=0; j<bots.length; j++) {
			if (bots[j].equals(d)) return 2;
		}
		bots = Vox.getBotsHard();
		for (int j=0; j<bots.length; j++) {
			if (bots[j].equals(d)) return 3;
		}
		SS.debug("Couldn't match difficulty to ID: "+d);
		return 1;
	}



	/**
	 * Seconds left in the turn, truncated toward zero after 100 ms of slack: with 30000 ms to go,
	 * (30000-100)/1000 = 29.9 gives 29. Without a turn timer it returns 1000, which matches none
	 * of the warning thresholds in turnTimerTick. After the deadline the result goes negative.
	 */
	public int getTurnSecondsLeft() {
		if (!ops.useTurnTimer) return 1000;

		long currentTime = new Date().getTime();
		int turnSecondsLeft = (int)((turnEndsAt - currentTime - 100)/1000.0);  // subtract 100ms of slack
		return turnSecondsLeft;
	}


	public void turnTimerTick() {
		int s = getTurnSecondsLeft();

    	// Warning ticks at 30, 10, 9, 3, 2 and 1 seconds left, only while the width bar shows the
    	// timer.
    	if (ops.useTurnTimer && widthBar != null && widthBar.showTimer && (s==1 || s==2 || s==3 || s==9 || s==10 || s==30) ) {
    		timerSound.play();
    	}
		// Repaints only the 50x32 area at the bar's top-left corner, with no delay.
		if (widthBar != null) widthBar.repaint(0, 0, 0, 50, 32);
	}




	public List getContinents() {
		return world.continents;
	}
	public Continent getContinent(int ID) {
		return world.getContinent(ID);
	}
	/**
	 * Counts the countries whose continent ID matches, by scanning every country.
	 */
	public int getContinentSize(Continent cont) {
        int ID = cont.getID();
    	int size = 0;
    	for (int i=0; i<world.countries.size(); i++) {
    		Country c = (Country)world.countries.get(i);
    		if (c.getContinentID()==ID) size++;
    	}
    	return size;
    }
    public Color getContinentColor(int ID) {
			// Black is also the fallback when no continent has the given ID.
			if (world.continents == null) return Color.BLACK; // continents may not have arrived yet
    	for (int i=0; i<world.continents.size(); i++) {
    		Continent c = (Continent)world.continents.get(i);
    		if (c.getID()==ID) return c.getColor();
    	}
        return Color.BLACK;
    }
	public int getNumberOfContinents() {
    	return world.continents.size();
    }

   /**
    * Every change sends the whole current order list as XML in "sendHumanMoves: <playerID> <xml>",
    * not just the change; commandUndone sends the same message.
    */
   public void commandAdded() {
        encodeln("sendHumanMoves: "+playerID+" "+XMLTool.getListXML( world.getCommands(), "vcommand") );
    }
    public void commandUndone() {
        encodeln("sendHumanMoves: "+playerID+" "+XMLTool.getListXML( world.getCommands(), "vcommand") );
    }
    public Player getLargestPlayer() {
        return getPlayer( stats.getLargestPlayer() );
    }


    /**
     * Network I/O runs on its own thread, in run, so connecting and blocking reads do not stall
     * the Swing event thread.
     */
    private void connectToServer() {
        new Thread(this, "VoxClient-networking").start();
    }

    /**
     * Connects, performs the handshake, then reads lines until killed or disconnected and passes
     * each to decode. Handshake: send "VOXCONNECT-0.9:<name>", expect a reply starting
     * "VOXCONNECT-" with a version between that prefix and the first colon, then send the user
     * key, the optional guest flag, the client's remote version and an empty line. Connection
     * failures are shown both in chat and as the map's loading text.
     */
    public void run() {
		String hostAddress = serverAddress;
		int hostPort = serverPort;

        try {
				if (localServer!=null) {
					printMessage(Translator.getString("Connectinglocal")+" on port "+localServer.socketPort);
				    localServer.acceptLocalClient(this);
				}
				else {
	                printMessage(Translator.getString("Connecting")+" "+hostAddress+" "+Translator.getString("port")+" "+hostPort+"...");

		            InetAddress host = InetAddress.getByName(hostAddress);

					Socket outgoing = new Socket(host, hostPort);

		            outgoing.setKeepAlive(true);

		            setSocket(outgoing);
				}

				encodeln("VOXCONNECT-0.9:"+name());
                String input = readLine();
                if (input!=null && input.startsWith("VOXCONNECT-")) {
                    float remoteVersion = Float.parseFloat( input.substring("VOXCONNECT-".length(),input.indexOf(":")) );
                    // Warns only when the server's version is higher than Vox.networkVersion; an
                    // older server passes without a message.
                    if (!(remoteVersion<Vox.networkVersion) && remoteVersion!=Vox.networkVersion) {
                        SS.debug("Lux -> Warning: server is using a different networkVersion. They have "+remoteVersion+" and we have "+Vox.networkVersion);
                    }
                } else {
                    // Any other reply, including end of stream, closes the socket and ends the
                    // thread without calling lostServer.
                    SS.debug("VoxClient bad negotiation: Aborting connection");
                    printMessage("VoxClient bad negotiation: Aborting connection");
                    sock.close();
                    return;
                }

				encodeln("userKey: "+key);

				if (guestOnly) encodeln("guestOnly: true");

                // Send client capabilities to the server.
				encodeln( "remote-version: 1.2" );

                encodeln(""); // ends the handshake

                boolean connected = true;
				// While still connected and not killed, keep reading input
				while (!killed && connected) {
					input = readLine();
					// A null line ends a remote connection, but a local client keeps polling every
					// 200 ms, so its loop ends only when killed is set.
					if (input == null) {
                        if (localServer==null) {
    						connected = false;
						}
						else {
			                SS.debug("LocalClient got a null readLine(), will continue listening", 10);
							Thread.yield();
							Thread.sleep(200);
							Thread.yield();
						}
					}
					else {
                        // A line that fails to decode is logged and skipped, and the loop keeps
                        // reading.
                        try {
						    decode(input);
                        }
                        catch (Throwable t) {
		                    SS.debug("decode failed with input of ("+input+"): "+t);
							t.printStackTrace();
                        }
					}
				}


				// Reached only when the loop ends normally; the view is then told the server is
				// gone.
				sock = null;
				serverAddress = null;

				SS.debug("VoxClient Thread Finished");
				if (visuals != null) {
					visuals.lostServer();
				}
			}
		catch (ConnectException e) {
            printMessage(Translator.getString("Connectionrefused"));
			if (visuals != null) visuals.setLoadText(Translator.getString("Connectionrefused"));
			e.printStackTrace();
		} catch (UnknownHostException e) {
            printMessage(Translator.getString("Unknownhost")+": "+hostAddress);
			if (visuals != null) visuals.setLoadText(Translator.getString("Unknownhost")+": "+hostAddress);
			e.printStackTrace();
		} catch (Throwable e) {
            printMessage(Translator.getString("Error")+": "+e);
			if (visuals != null) visuals.setLoadText(Translator.getString("Error")+": "+e);
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches one server line on its first space-separated token. Payloads are cut out by
	 * adding token lengths plus one per space, which assumes single spaces: "CHAT: hello there"
	 * gives substring(6) = "hello there", and "CHATCOLOR: 3 hi" gives 10+1+2 = 13, so "hi". XML
	 * lists are read element by element with XMLTool.extract, first without an index and then with
	 * 1, 2 and so on until it returns null.
	 */
	private void decode(String command) {
		String params[] = StringTool.tokenize(command, " ");
		if (params.length==0) {
		}
		else if (params[0].equals("CHAT:")) {
			String text = command.substring("CHAT:".length()+1);
			takeChat(text);
		}
		else if (params[0].equals("CHATCOLOR:")) {
			// Skips the keyword and the second token; the rest of the line is the team chat text.
			String text = command.substring(params[0].length()+params[1].length()+2);
			takeTeamChat(text);
		}
        else if (params[0].equals("EMOTE:")) {
            String text = command.substring(params[0].length()+1);
            takeEmote(text);
        }
        else if (params[0].equals("voxOptions:")) {
            String XML = command.substring(params[0].length()+1);
            // Options go through setVoxOptions; they have to come before "countries:", whose
            // handler reads ops.players.
            setVoxOptions(new VoxOptions(XML));
        }
        else if (params[0].equals("setGameRound:")) {
            setGameRound( Integer.parseInt(params[1]) );
        }
        else if (params[0].equals("countries:")) {
            String XML = command.substring(params[0].length()+1);
    		List list = new ArrayList();
    		XMLSerializable object;

    		String item = XMLTool.extract("vcountry", XML);
    		int h = 1;
    		while (item != null) {
    			object = new Country(item, this);
    			list.add(object);

    			item = XMLTool.extract("vcountry", XML, h);
    			h++;
    		}

            setWorldData(list);
        }
        else if (params[0].equals("startNewRound:")) {
			long turnTimeLeft = Long.parseLong(params[1]);
            startNewRound(turnTimeLeft);
        }
        else if (params[0].equals("updateCountry:")) {
			// Format "updateCountry: <id> <castleEvent> <units>". The country changes owner when
			// the new units are not empty and their dominant owner is on another team. A castle
			// event with a conquest shows a conquest notice; one without shows a castle-built
			// notice naming the castle's owner. Commands touching the country are cleared, and
			// both their area and the country's bounds are repainted.
			int ID = Integer.parseInt(params[1]);
			Country c = (Country)getCountries().get(ID);
			UnitStackGroup units = new UnitStackGroup( command.substring(params[0].length()+params[1].length()+params[2].length()+3), this );
			c.setNewUnits(units);

			boolean conquered = units.size()>0 && !units.getDominantOwner().getTeam().equals( c.getTeam() );
			if (conquered) {
				c.setOwner( units.getDominantOwner() );
			}
			c.setFlashing(false);

			if (params[2].equals("true")) {
				if (conquered) {
					showNotice( c.getName()+" conquered by "+c.getOwner().getName()+"!", c.getCenter(), 8000);
					castleConqueredSound.play();
				}
				else {
					showNotice( units.getCastle().getOwner().getName()+" built a Castle in "+c.getName()+"!", c.getCenter(), 8000);
					castleBuiltSound.play();
				}
			}

			visuals.repaint( world.clearCommands(c) );
			visuals.repaint( c.getBounds() );
		}
        else if (params[0].equals("setExtraLines:")) {
            String XML = command.substring(params[0].length()+1);
    		List list = new ArrayList();
    		ExtraLine object;

    		String item = XMLTool.extract("elines", XML);
    		int h = 1;
    		while (item != null) {
    			object = new ExtraLine(item);
    			list.add(object);

    			item = XMLTool.extract("elines", XML, h);
    			h++;
    		}

            visuals.setExtraLines( list );
        }
        else if (params[0].equals("setContinents:")) {
            String XML = command.substring(params[0].length()+1);
    		List list = new ArrayList();
    		XMLSerializable object;

    		String item = XMLTool.extract("vcont", XML);
    		int h = 1;
    		while (item != null) {
    			object = new Continent(item);
    			list.add(object);

    			item = XMLTool.extract("vcont", XML, h);
    			h++;
	    }
            // Stored even before a world exists, so setWorldData can pick it up later.
            continents = list;

        	if (world != null) {
        		world.setContinents(list);
        	}
        }
        else if (params[0].equals("setMoney:")) {
            setMoney(Integer.parseInt(params[1]),Integer.parseInt(params[2]));
        }
        else if (params[0].equals("doneMoneys:")) {
            doneMoneys();
        }
        else if (params[0].equals("doneJoining:")) {
           // Scrolls the chat to the bottom on the Swing event thread once joining is done.
           if (chatArea != null) SwingUtilities.invokeLater(chatArea.scrollDownRunnable);
        }
        else if (params[0].equals("setPlayerID:")) {
            setPlayerID(Integer.parseInt(params[1]));
        }
        else if (params[0].equals("gameOver:")) {
            String XML = command.substring(params[0].length()+1);
            StatsHistory statsHistory = new StatsHistory(XML);

            gameOver(statsHistory);
        }
        else if (params[0].equals("saveGame:")) {
            String XML = command.substring(params[0].length()+1);
            StatsHistory statsHistory = new StatsHistory(XML);

            saveGame(statsHistory);
        }
        else if (params[0].equals("showCommands:")) {
            String XML = command.substring(params[0].length()+1);

    		List list = new ArrayList();
    		XMLSerializable object;

    		String item = XMLTool.extract("vcommand", XML);
    		int h = 1;
    		while (item != null) {
    			object = Command.fromXML(item, this);
    			list.add(object);

    			item = XMLTool.extract("vcommand", XML, h);
    			h++;
	    }

        	showAllCommands( list );
        }
        else if (params[0].equals("showOwnedCommands:")) {
            String XML = command.substring(params[0].length()+1);

    		List list = new ArrayList();
    		XMLSerializable object;

    		String item = XMLTool.extract("vcommand", XML);
    		int h = 1;
    		while (item != null) {
    			object = Command.fromXML(item, this);
    			list.add(object);

    			item = XMLTool.extract("vcommand", XML, h);
    			h++;
	    }

        	showOwnedCommands( list );
        }
        else if (params[0].equals("setControlling:")) {
				// "null" as the controller clears it; otherwise everything after the player ID is
				// the controller's name, which may contain spaces.
				String newName = "null".equals(params[2]) ? null : command.substring(params[0].length()+params[1].length()+2);
				getPlayer(Integer.parseInt(params[1])).controlledBy = newName;
		}
        else if (params[0].equals("setAI:")) {
			int switchID = Integer.parseInt(params[1]);
            // Handing this client's own player to an AI turns the client into an observer:
            // playerID becomes -1, so controlsAnyone turns false.
            if (switchID == playerID) {
            	playerID = -1;
        	}
            getPlayer(switchID).setAgentType(params[2]);
            visuals.infoPanel.fireTableDataChanged();
        }
        else if (params[0].equals("notwaiting:")) {
            finishedButton.setEnabled(false);
        }
        else if (params[0].equals("addGameStartedCount:")) {
			// Counts a started game in the local statistics preferences.
			Vox.getStatsPrefs().putInt("gamesPlayed", Vox.getStatsPrefs().getInt("gamesPlayed", 0)+1);
        }
        else if (params[0].equals("KILL:")) {
			SS.debug("client recieved a KILL: message", 1);
			kill();
        }
        else {
            SS.debug("VoxC -> Unknown network command: "+command);
        }
    }


	/**
	 * System messages are framed by a marker on both sides; all four print methods drop their text
	 * when there is no chat area.
	 */
	public void printMessage(String text) {
		if (chatArea!=null) chatArea.println("✱ "+text+" ✱");
	}
	public void println(String text) {
		if (chatArea!=null) chatArea.println(text);
	}
	public void println(String text, Color color) {
		if (chatArea!=null) chatArea.println(text, color);
	}
	public void println(String text, Color color, SimpleAttributeSet style) {
		if (chatArea!=null) chatArea.println(text, color, style);
    }


	/**
	 * True only for an assigned player that still has armies, so an eliminated player counts as
	 * not controlling. It needs stats to exist whenever playerID is 0 or more.
	 */
	public boolean controlsAnyone() {
		return (playerID > -1 && stats.getArmies(playerID)>0);
	}
	public boolean controlsID(int ID) {
		return playerID == ID;
	}

	/**
	 * Country updates are handled in decode, so these callbacks do nothing here.
	 */
	public void updateCountry(Country c, boolean castleConquered) { }
	public void updateCountry(Country c, boolean castleConquered, boolean castleBuilt) { }


	/**
	 * Zoom relative to the map's original size. resizeTo derives sizes from ops.width and
	 * ops.height times this value, so the map size does not pick up rounding from earlier zooms.
	 */
	double currentZoom = 1.0;
    /**
     * Scales all geometry to an absolute zoom and resizes the window. Map size uses floor and
     * window size ceil: a 1000x700 map at 0.95 becomes 950x665, and the window height adds 95 for
     * chat, 34 for the bottom row (68 below 730 pixels wide) and padding, gains a scrollbar's
     * width if taller than the screen, and is clamped to the screen, with 8 extra pixels of height
     * allowed off macOS. Errors are shown in a dialog.
     */
    private void resizeTo(double zoom) {
    		try {
                currentZoom = zoom;

    			visuals.setLoadText("resizing map");

    			List countries = world.getCountries();
    			for (int i=0; i<countries.size(); i++) {
    				Country c = (Country)countries.get(i);
    				c.resize(currentZoom);
    			}

    			for (int i=0; i<world.continents.size(); i++) {
    				Continent c = (Continent)world.continents.get(i);
    				c.resize(currentZoom);
    			}

                // Recompute the command arrows for the new size.
                List commands = world.getCommands();
    			// Arrows depend on country geometry, so each command recomputes its arrow after
    			// the resize.
    			for (int j=0; j<commands.size(); j++) {
    				Command com1 = (Command)commands.get(j);
    				com1.resetArrow( world );
                }

				visuals.resizeExtraLines(currentZoom);

                int mapWidth = (int)Math.floor(ops.width*currentZoom);
                int mapHeight = (int)Math.floor(ops.height*currentZoom);
                scroller.setPreferredSize( new Dimension(mapWidth, mapHeight) );
                visuals.setMinimumSize(  new Dimension(mapWidth, mapHeight) );
                visuals.setPreferredSize(  new Dimension(mapWidth, mapHeight) );
				visuals.setMapSize(mapWidth, mapHeight);
				SS.debug("visuals.setMapSize("+mapWidth+", "+mapHeight+");", 1);

				// Scaled from the original point in ops, not from the current one, so repeated
				// zooms do not compound: (200,100) at zoom 1.5 becomes (300,150).
				Point originalPI = GraphicsTool.pointFromString(ops.playerInfoPointString);
				if (originalPI != null) {
					originalPI.setLocation(originalPI.x*currentZoom, originalPI.y*currentZoom);
					playerInfoPointString = GraphicsTool.stringFromPoint(originalPI);
				}
				visuals.setContainsPlayerInfo(true);

		        visuals.loadTheme(ops.mapTheme);

				visuals.setLoadText(null);

				final int CHATPANEL_HEIGHT = 95;

				int newWidth = (int)Math.ceil(ops.width*currentZoom);
				int newHeight = (int)Math.ceil(ops.height*currentZoom);

				newWidth += SwingTool.WINDOW_HORIZONTAL_PADDING;
				if (showChat) { newHeight += CHATPANEL_HEIGHT; }
				Dimension screenDimension = SwingTool.getUsableDimension();

				newHeight += ops.width<730 ? 68 : 34;

				newHeight += SwingTool.WINDOW_VERTICAL_PADDING;

				// check to see if we will want to scroll
				boolean needsVerticalScrollbar = (newHeight > screenDimension.getHeight());
				if (needsVerticalScrollbar) { newWidth += SwingTool.SCROLLBAR_SIZE; SS.debug("boosting width to compensate for vertical scroller: ", 1); }

				newWidth = (int)Math.min(screenDimension.getWidth(), newWidth);
				newHeight = (int)Math.min(screenDimension.getHeight()+(SS.isMacintosh?0:8), newHeight);
				SS.debug("resize map final dimensions: ("+mapWidth+","+mapHeight+")", 1);
				SS.debug("resize map final window size: ("+newWidth+","+newHeight+")", 1);

				if (showChat) {
					int oldChatHeight = chatArea.getSize().height;
					int newChatHeight = CHATPANEL_HEIGHT;
					splitPane.setPreferredSize(new Dimension(mapWidth, newHeight + newChatHeight));
				}

				window.pack();

				// Maximizes when the window comes within 20 pixels of the screen height and within
				// 140 pixels of its width.
				if (newHeight+20>screenDimension.getHeight() && newWidth+140>screenDimension.getWidth()) {
					window.setExtendedState(Frame.MAXIMIZED_BOTH);
					SS.debug("resize setExtendedState(Frame.MAXIMIZED_BOTH)", 1);
				}

		        if (showChat) {
					// The divider goes under the bottom row plus 5 pixels for itself, capped at
					// the screen height minus 100: a 665-pixel map on an 800-pixel screen gives
					// min(704, 700) = 700.
					int divide = Math.min(mapHeight + 34 + 5, (int)screenDimension.getHeight()-100);
					SS.debug("setSplitDivider: "+divide, 1);
					splitPane.setDividerLocation( divide );
				}
			}
    		catch (Exception e) {
    			showMessage(Translator.getString("Error")+": "+e);
    			e.printStackTrace();
    		}
    	}

    public void resizeToFit() {
        resizeToFitInner();
        // On macOS without chat the fit is run a second time.
        if (SS.isMacintosh && !showChat) {
			SS.debug("Mac OS X doing a second resizeToFitInner()...", 0);
			resizeToFitInner();
        }
    }
	/**
	 * Computes the zoom that fits the map into the screen's maximum window bounds less the
	 * padding, the bottom row (68 pixels below 730 wide, else 34) and 166 for chat when chat is
	 * shown and the "seperateChatWindow" preference is off, then applies it and moves the window
	 * to the top-left corner.
	 */
	public void resizeToFitInner() {
		Rectangle screenRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension screenDimension = screenRect.getSize();

		SS.debug("fitIntoHeight = "+screenDimension.getHeight()+" - "+SwingTool.WINDOW_VERTICAL_PADDING+" - "+(ops.width<730 ? 68 : 34)+" - "+((showChat && !Prefs.getBoolean("seperateChatWindow", false)) ? 166 : 0), 0);

		double percent = GraphicsTool.getResizePercentToFitInsideDimension(ops.width, ops.height, screenDimension.getWidth()-SwingTool.WINDOW_HORIZONTAL_PADDING, screenDimension.getHeight()-SwingTool.WINDOW_VERTICAL_PADDING - (ops.width<730 ? 68 : 34) - ((showChat && !Prefs.getBoolean("seperateChatWindow", false)) ? 166 : 0));
		SS.debug("fitIntoPercent = "+percent, 0);
        resizeTo(percent);
			window.setLocation(0,0);
	}




    /**
     * Returns true when the request was sent, not when a file exists: saveGame(StatsHistory)
     * writes the file later when the server answers. Refused before round 1 and outside planning,
     * when the map view is not active.
     */
    public boolean saveGame() {
        if (world.roundCount<1) {
            showMessage("You cannot save a game before round 1.");
            return false;
        }

		if (!visuals.active) {
			showMessage("You can only save a game during the planning phase.");
			return false;
		}

		dealWithCommand("/saveGame");

        return true;
    }
    /**
     * Proposes "<map file name> round <n>"; outside fullscreen the player may edit it, and cancel
     * (null) drops the save and any pending close. On success the game closes if the save came
     * from the close dialog.
     */
    public void saveGame(StatsHistory statsHistory) {
		String filename = fileNameFor(ops.mapTitle) + " round " + world.roundCount;
		if (!fullscreen) filename = SSOptionPane.showInputDialog(window, Translator.getString("SaveBoardAs")+":", filename);
		SS.debug("SaveGame: "+filename, 1);
			if (filename == null) {
				endGameAfterSave = false;
				return;
			}

		saveGame(statsHistory, filename);

		if (saveFailed) {
			endGameAfterSave = false;
			showMessage(Translator.getString("Error")+": "+filename);
			return;
		}

		showMessage(Translator.getString("SavedGameFinished"));

		if (endGameAfterSave) terminate();
    }
	/**
	 * Writes the game as XML: header values, teams with their players, the pending orders,
	 * continents with their countries, the statistics history and the extra lines. Width and
	 * height are the current display size, so a zoomed game is saved at that size.
	 */
	public void saveGame(StatsHistory statsHistory, String filename) {

        StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<voxsave>\n");

        result.append("<title>"+StringTool.xmlSafe(ops.mapTitle)+"</title> \n");
        result.append("<width>"+visuals.displayWidth+"</width> \n");
        result.append("<height>"+visuals.displayHeight+"</height> \n");
        result.append("<theme>"+ops.mapTheme+"</theme> \n");
        result.append("<playerInfoLocation>"+playerInfoPointString+"</playerInfoLocation> \n\n");

        result.append("<gameRound>");
        result.append(world.roundCount);
        result.append("</gameRound>\n");

        result.append("<difficulty>");
        result.append(ops.difficulty);
        result.append("</difficulty>\n");

        result.append("<countryBorderWidth>");
        result.append(ops.borderWidth);
        result.append("</countryBorderWidth>\n");



        // Groups players by team in order of first appearance. Example: players 0 and 2 on team A
        // and player 1 on team B write team A with 0 and 2, then team B with 1; outputPlayer keeps
        // a player from being written twice.
        boolean outputPlayer[] = new boolean[ops.players.size()];
        for (int i=0; i<ops.players.size(); i++) { outputPlayer[i] = false; }
        for (int i=0; i<ops.players.size(); i++) {
            if (!outputPlayer[i]) {
				Player p = getPlayer(i);
                Team t = p.getTeam();
                result.append("<team name=\""+StringTool.xmlSafe( t.getName() )+"\" symbol=\""+t.getSymbol()+"\"> \n");
                for (int j=0; j<ops.players.size(); j++) {
					Player jp = getPlayer(j);
                    if (!outputPlayer[j] && jp.getTeam().equals(p.getTeam())) {
                        // controlledBy is written only for humans, and a null value is written as
                        // the text "null".
                        result.append("\t<player id=\""+j+"\" name=\""+StringTool.xmlSafe(jp.getName())+"\" agent=\""+jp.getAgentType()+"\" "+(jp.isHuman()?"controlledBy=\""+StringTool.xmlSafe(String.valueOf(jp.controlledBy))+"\" ":" "));
						result.append("money=\""+(world.getPlayerMoney(j))+"\" color=\""+GraphicsTool.stringFromColor(jp.getColor())+"\" /> \n");
                        outputPlayer[j] = true;
                    }
                }
                result.append("</team>\n");
            }
        }
        result.append("\n\n");

        result.append( XMLTool.getListXML( world.getCommands(), "vcommand") );
        result.append("\n\n");

        // undo the commands while writing the countries, then restore them
		List currentCommands = world.getCommands();
		// Orders are saved above, then undone so each country's unit XML shows the start of the
		// round, then put back. The separate copy is needed because undoing changes the world's
		// own list.
		List cloneCommands = new ArrayList();
		for (int j=0; j<currentCommands.size(); j++) {
			cloneCommands.add(currentCommands.get(j));
		}
		world.undoAllCommands(getPlayer(playerID));

        for (int cont=0; cont<continents.size(); cont++) {
            Continent c = (Continent)continents.get(cont);
            result.append("<continent>\n");
            result.append("\t<continentname>"+StringTool.xmlSafe(c.getName())+"</continentname> \n");
            result.append("\t<bonus>"+c.getBonus()+"</bonus> \n");
            result.append("\t<labellocation>"+GraphicsTool.stringFromPoint(c.getLabelLocation())+"</labellocation> \n");
            result.append("\t<color>"+GraphicsTool.stringFromColor(c.getColor())+"</color> \n");

            for (int cc=0; cc<world.countries.size(); cc++) {
				Country spot = (Country)world.countries.get(cc);
                // Countries are written inside their continent, so a country whose continent ID
                // matches no entry in continents is not saved.
                if (spot.getContinentID() == c.getID()) {
                    result.append("\t<country> \n");
                    result.append("\t\t<id>"+spot.getID()+"</id> \n");
                    result.append("\t\t<name>"+StringTool.xmlSafe(spot.getName())+"</name> \n");
                    result.append("\t\t<initialOwner>"+spot.getOwner().getID()+"</initialOwner> \n");
                    result.append("\t\t<income>"+spot.getBonus()+"</income> \n");
                    result.append( spot.getUnitXML() );
                    result.append("\t\t<adjoining>"+spot.getAdjoiningListString()+"</adjoining> \n");
                    result.append("\t\t<armylocation>"+GraphicsTool.stringFromPoint(spot.getLabelLocation())+"</armylocation> \n");
                    result.append("\t\t<voxPoints>"+spot.getVoxPointsString()+"</voxPoints> \n");
                    result.append("\t\t<polygon>"+GraphicsTool.stringFromGeneralPath(spot.getShape(), visuals.displayHeight)+"</polygon> \n");
                    result.append("\t</country> \n");
                }
            }

            result.append("</continent> \n\n");
        }

		world.addCommands(cloneCommands);
		updateRecruitButton();

        result.append("<SH>"+statsHistory.toStringXML()+"</SH>\n\n");

		List lines = visuals.lines;
		if (lines!=null) {
			for (int h=0; h<lines.size(); h++) {
				ExtraLine l = (ExtraLine)lines.get(h);
				result.append( l.getXML(visuals.displayHeight) );
				result.append("\n");
	        }
		}
		if (visuals.aboveLines!=null) {
			lines = visuals.aboveLines;
			for (int h=0; h<lines.size(); h++) {
				ExtraLine l = (ExtraLine)lines.get(h);
				result.append( l.getXML(visuals.displayHeight) );
				result.append("\n");
	        }
		}

        result.append("\n</voxsave>\n");

        // The ".vox" extension is added unless the name already has it.
        if (!filename.endsWith(".vox")) {
            filename = filename+".vox";
        }

		// Actually write the file
		new File(DesktopTool.savedGameDir()).mkdirs();
		File file = new File( DesktopTool.savedGameDir()+filename );
		SS.debug("Saving game to "+DesktopTool.savedGameDir()+filename);
        // An existing file of the same name is replaced. Write errors are logged and recorded in
        // saveFailed.
        if (file.exists()) file.delete();

		// Reset before every write so an earlier failure does not linger; saveGame(StatsHistory)
		// reads it right after this returns.
		saveFailed = false;
		try {
			PrintWriter out = new PrintWriter( new BufferedWriter( new OutputStreamWriter( new FileOutputStream(file), "UTF-8"  ) ) );
			out.print(result);
			out.close();
    	} catch (Throwable e) {
			System.out.println("Vox -> error in saveGame().");
			e.printStackTrace();
			saveFailed = true;
        }

    }



	/**
	 * Keeps only the last path element, so "Maps/Europe" (with the platform's separator) gives
	 * "Europe"; null stays null.
	 */
	private static String fileNameFor(String title) {
		if (title == null) return null;
		return new File(title).getName();
	}

	public Stats getStats() {
		return stats;
	}
	public VoxOptions getOps() {
		return ops;
	}




	private void printUnicodeTest() {
		int i = 0;
		char hexchars[] = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		int digit1=2;

		for (int digit2=2; digit2<12; digit2++) {
			for (int digit3=0; digit3<16; digit3++) {
				System.out.print("println(\"");
				for (int digit4=0; digit4<16; digit4++) {
					System.out.print(""+hexchars[digit1]+hexchars[digit2]+hexchars[digit3]+hexchars[digit4]+":\\u"+hexchars[digit1]+hexchars[digit2]+hexchars[digit3]+hexchars[digit4]+"    ");
				}
				System.out.println("\");");
			}
		}

		// Each row shows 16 consecutive code points as hex followed by the character itself, so
		// the chat font's coverage can be checked by eye.
		println("2200:\u2200    2201:\u2201    2202:\u2202    2203:\u2203    2204:\u2204    2205:\u2205    2206:\u2206    2207:\u2207    2208:\u2208    2209:\u2209    220A:\u220A    220B:\u220B    220C:\u220C    220D:\u220D    220E:\u220E    220F:\u220F    ");
		println("2210:\u2210    2211:\u2211    2212:\u2212    2213:\u2213    2214:\u2214    2215:\u2215    2216:\u2216    2217:\u2217    2218:\u2218    2219:\u2219    221A:\u221A    221B:\u221B    221C:\u221C    221D:\u221D    221E:\u221E    221F:\u221F    ");
		println("2220:\u2220    2221:\u2221    2222:\u2222    2223:\u2223    2224:\u2224    2225:\u2225    2226:\u2226    2227:\u2227    2228:\u2228    2229:\u2229    222A:\u222A    222B:\u222B    222C:\u222C    222D:\u222D    222E:\u222E    222F:\u222F    ");
		println("2230:\u2230    2231:\u2231    2232:\u2232    2233:\u2233    2234:\u2234    2235:\u2235    2236:\u2236    2237:\u2237    2238:\u2238    2239:\u2239    223A:\u223A    223B:\u223B    223C:\u223C    223D:\u223D    223E:\u223E    223F:\u223F    ");
		println("2240:\u2240    2241:\u2241    2242:\u2242    2243:\u2243    2244:\u2244    2245:\u2245    2246:\u2246    2247:\u2247    2248:\u2248    2249:\u2249    224A:\u224A    224B:\u224B    224C:\u224C    224D:\u224D    224E:\u224E    224F:\u224F    ");
		println("2250:\u2250    2251:\u2251    2252:\u2252    2253:\u2253    2254:\u2254    2255:\u2255    2256:\u2256    2257:\u2257    2258:\u2258    2259:\u2259    225A:\u225A    225B:\u225B    225C:\u225C    225D:\u225D    225E:\u225E    225F:\u225F    ");
		println("2260:\u2260    2261:\u2261    2262:\u2262    2263:\u2263    2264:\u2264    2265:\u2265    2266:\u2266    2267:\u2267    2268:\u2268    2269:\u2269    226A:\u226A    226B:\u226B    226C:\u226C    226D:\u226D    226E:\u226E    226F:\u226F    ");
		println("2270:\u2270    2271:\u2271    2272:\u2272    2273:\u2273    2274:\u2274    2275:\u2275    2276:\u2276    2277:\u2277    2278:\u2278    2279:\u2279    227A:\u227A    227B:\u227B    227C:\u227C    227D:\u227D    227E:\u227E    227F:\u227F    ");
		println("2280:\u2280    2281:\u2281    2282:\u2282    2283:\u2283    2284:\u2284    2285:\u2285    2286:\u2286    2287:\u2287    2288:\u2288    2289:\u2289    228A:\u228A    228B:\u228B    228C:\u228C    228D:\u228D    228E:\u228E    228F:\u228F    ");
		println("2290:\u2290    2291:\u2291    2292:\u2292    2293:\u2293    2294:\u2294    2295:\u2295    2296:\u2296    2297:\u2297    2298:\u2298    2299:\u2299    229A:\u229A    229B:\u229B    229C:\u229C    229D:\u229D    229E:\u229E    229F:\u229F    ");
		println("22A0:\u22A0    22A1:\u22A1    22A2:\u22A2    22A3:\u22A3    22A4:\u22A4    22A5:\u22A5    22A6:\u22A6    22A7:\u22A7    22A8:\u22A8    22A9:\u22A9    22AA:\u22AA    22AB:\u22AB    22AC:\u22AC    22AD:\u22AD    22AE:\u22AE    22AF:\u22AF    ");
		println("22B0:\u22B0    22B1:\u22B1    22B2:\u22B2    22B3:\u22B3    22B4:\u22B4    22B5:\u22B5    22B6:\u22B6    22B7:\u22B7    22B8:\u22B8    22B9:\u22B9    22BA:\u22BA    22BB:\u22BB    22BC:\u22BC    22BD:\u22BD    22BE:\u22BE    22BF:\u22BF    ");
		println("22C0:\u22C0    22C1:\u22C1    22C2:\u22C2    22C3:\u22C3    22C4:\u22C4    22C5:\u22C5    22C6:\u22C6    22C7:\u22C7    22C8:\u22C8    22C9:\u22C9    22CA:\u22CA    22CB:\u22CB    22CC:\u22CC    22CD:\u22CD    22CE:\u22CE    22CF:\u22CF    ");
		println("22D0:\u22D0    22D1:\u22D1    22D2:\u22D2    22D3:\u22D3    22D4:\u22D4    22D5:\u22D5    22D6:\u22D6    22D7:\u22D7    22D8:\u22D8    22D9:\u22D9    22DA:\u22DA    22DB:\u22DB    22DC:\u22DC    22DD:\u22DD    22DE:\u22DE    22DF:\u22DF    ");
		println("22E0:\u22E0    22E1:\u22E1    22E2:\u22E2    22E3:\u22E3    22E4:\u22E4    22E5:\u22E5    22E6:\u22E6    22E7:\u22E7    22E8:\u22E8    22E9:\u22E9    22EA:\u22EA    22EB:\u22EB    22EC:\u22EC    22ED:\u22ED    22EE:\u22EE    22EF:\u22EF    ");
		println("22F0:\u22F0    22F1:\u22F1    22F2:\u22F2    22F3:\u22F3    22F4:\u22F4    22F5:\u22F5    22F6:\u22F6    22F7:\u22F7    22F8:\u22F8    22F9:\u22F9    22FA:\u22FA    22FB:\u22FB    22FC:\u22FC    22FD:\u22FD    22FE:\u22FE    22FF:\u22FF    ");
		println("2300:\u2300    2301:\u2301    2302:\u2302    2303:\u2303    2304:\u2304    2305:\u2305    2306:\u2306    2307:\u2307    2308:\u2308    2309:\u2309    230A:\u230A    230B:\u230B    230C:\u230C    230D:\u230D    230E:\u230E    230F:\u230F    ");
		println("2310:\u2310    2311:\u2311    2312:\u2312    2313:\u2313    2314:\u2314    2315:\u2315    2316:\u2316    2317:\u2317    2318:\u2318    2319:\u2319    231A:\u231A    231B:\u231B    231C:\u231C    231D:\u231D    231E:\u231E    231F:\u231F    ");
		println("2320:\u2320    2321:\u2321    2322:\u2322    2323:\u2323    2324:\u2324    2325:\u2325    2326:\u2326    2327:\u2327    2328:\u2328    2329:\u2329    232A:\u232A    232B:\u232B    232C:\u232C    232D:\u232D    232E:\u232E    232F:\u232F    ");
		println("2330:\u2330    2331:\u2331    2332:\u2332    2333:\u2333    2334:\u2334    2335:\u2335    2336:\u2336    2337:\u2337    2338:\u2338    2339:\u2339    233A:\u233A    233B:\u233B    233C:\u233C    233D:\u233D    233E:\u233E    233F:\u233F    ");
		println("2340:\u2340    2341:\u2341    2342:\u2342    2343:\u2343    2344:\u2344    2345:\u2345    2346:\u2346    2347:\u2347    2348:\u2348    2349:\u2349    234A:\u234A    234B:\u234B    234C:\u234C    234D:\u234D    234E:\u234E    234F:\u234F    ");
		println("2350:\u2350    2351:\u2351    2352:\u2352    2353:\u2353    2354:\u2354    2355:\u2355    2356:\u2356    2357:\u2357    2358:\u2358    2359:\u2359    235A:\u235A    235B:\u235B    235C:\u235C    235D:\u235D    235E:\u235E    235F:\u235F    ");
		println("2360:\u2360    2361:\u2361    2362:\u2362    2363:\u2363    2364:\u2364    2365:\u2365    2366:\u2366    2367:\u2367    2368:\u2368    2369:\u2369    236A:\u236A    236B:\u236B    236C:\u236C    236D:\u236D    236E:\u236E    236F:\u236F    ");
		println("2370:\u2370    2371:\u2371    2372:\u2372    2373:\u2373    2374:\u2374    2375:\u2375    2376:\u2376    2377:\u2377    2378:\u2378    2379:\u2379    237A:\u237A    237B:\u237B    237C:\u237C    237D:\u237D    237E:\u237E    237F:\u237F    ");
		println("2380:\u2380    2381:\u2381    2382:\u2382    2383:\u2383    2384:\u2384    2385:\u2385    2386:\u2386    2387:\u2387    2388:\u2388    2389:\u2389    238A:\u238A    238B:\u238B    238C:\u238C    238D:\u238D    238E:\u238E    238F:\u238F    ");
		println("2390:\u2390    2391:\u2391    2392:\u2392    2393:\u2393    2394:\u2394    2395:\u2395    2396:\u2396    2397:\u2397    2398:\u2398    2399:\u2399    239A:\u239A    239B:\u239B    239C:\u239C    239D:\u239D    239E:\u239E    239F:\u239F    ");
		println("23A0:\u23A0    23A1:\u23A1    23A2:\u23A2    23A3:\u23A3    23A4:\u23A4    23A5:\u23A5    23A6:\u23A6    23A7:\u23A7    23A8:\u23A8    23A9:\u23A9    23AA:\u23AA    23AB:\u23AB    23AC:\u23AC    23AD:\u23AD    23AE:\u23AE    23AF:\u23AF    ");
		println("23B0:\u23B0    23B1:\u23B1    23B2:\u23B2    23B3:\u23B3    23B4:\u23B4    23B5:\u23B5    23B6:\u23B6    23B7:\u23B7    23B8:\u23B8    23B9:\u23B9    23BA:\u23BA    23BB:\u23BB    23BC:\u23BC    23BD:\u23BD    23BE:\u23BE    23BF:\u23BF    ");
		println("23C0:\u23C0    23C1:\u23C1    23C2:\u23C2    23C3:\u23C3    23C4:\u23C4    23C5:\u23C5    23C6:\u23C6    23C7:\u23C7    23C8:\u23C8    23C9:\u23C9    23CA:\u23CA    23CB:\u23CB    23CC:\u23CC    23CD:\u23CD    23CE:\u23CE    23CF:\u23CF    ");
		println("23D0:\u23D0    23D1:\u23D1    23D2:\u23D2    23D3:\u23D3    23D4:\u23D4    23D5:\u23D5    23D6:\u23D6    23D7:\u23D7    23D8:\u23D8    23D9:\u23D9    23DA:\u23DA    23DB:\u23DB    23DC:\u23DC    23DD:\u23DD    23DE:\u23DE    23DF:\u23DF    ");
		println("23E0:\u23E0    23E1:\u23E1    23E2:\u23E2    23E3:\u23E3    23E4:\u23E4    23E5:\u23E5    23E6:\u23E6    23E7:\u23E7    23E8:\u23E8    23E9:\u23E9    23EA:\u23EA    23EB:\u23EB    23EC:\u23EC    23ED:\u23ED    23EE:\u23EE    23EF:\u23EF    ");
		println("23F0:\u23F0    23F1:\u23F1    23F2:\u23F2    23F3:\u23F3    23F4:\u23F4    23F5:\u23F5    23F6:\u23F6    23F7:\u23F7    23F8:\u23F8    23F9:\u23F9    23FA:\u23FA    23FB:\u23FB    23FC:\u23FC    23FD:\u23FD    23FE:\u23FE    23FF:\u23FF    ");
		println("2400:\u2400    2401:\u2401    2402:\u2402    2403:\u2403    2404:\u2404    2405:\u2405    2406:\u2406    2407:\u2407    2408:\u2408    2409:\u2409    240A:\u240A    240B:\u240B    240C:\u240C    240D:\u240D    240E:\u240E    240F:\u240F    ");
		println("2410:\u2410    2411:\u2411    2412:\u2412    2413:\u2413    2414:\u2414    2415:\u2415    2416:\u2416    2417:\u2417    2418:\u2418    2419:\u2419    241A:\u241A    241B:\u241B    241C:\u241C    241D:\u241D    241E:\u241E    241F:\u241F    ");
		println("2420:\u2420    2421:\u2421    2422:\u2422    2423:\u2423    2424:\u2424    2425:\u2425    2426:\u2426    2427:\u2427    2428:\u2428    2429:\u2429    242A:\u242A    242B:\u242B    242C:\u242C    242D:\u242D    242E:\u242E    242F:\u242F    ");
		println("2430:\u2430    2431:\u2431    2432:\u2432    2433:\u2433    2434:\u2434    2435:\u2435    2436:\u2436    2437:\u2437    2438:\u2438    2439:\u2439    243A:\u243A    243B:\u243B    243C:\u243C    243D:\u243D    243E:\u243E    243F:\u243F    ");
		println("2440:\u2440    2441:\u2441    2442:\u2442    2443:\u2443    2444:\u2444    2445:\u2445    2446:\u2446    2447:\u2447    2448:\u2448    2449:\u2449    244A:\u244A    244B:\u244B    244C:\u244C    244D:\u244D    244E:\u244E    244F:\u244F    ");
		println("2450:\u2450    2451:\u2451    2452:\u2452    2453:\u2453    2454:\u2454    2455:\u2455    2456:\u2456    2457:\u2457    2458:\u2458    2459:\u2459    245A:\u245A    245B:\u245B    245C:\u245C    245D:\u245D    245E:\u245E    245F:\u245F    ");
		println("2460:\u2460    2461:\u2461    2462:\u2462    2463:\u2463    2464:\u2464    2465:\u2465    2466:\u2466    2467:\u2467    2468:\u2468    2469:\u2469    246A:\u246A    246B:\u246B    246C:\u246C    246D:\u246D    246E:\u246E    246F:\u246F    ");
		println("2470:\u2470    2471:\u2471    2472:\u2472    2473:\u2473    2474:\u2474    2475:\u2475    2476:\u2476    2477:\u2477    2478:\u2478    2479:\u2479    247A:\u247A    247B:\u247B    247C:\u247C    247D:\u247D    247E:\u247E    247F:\u247F    ");
		println("2480:\u2480    2481:\u2481    2482:\u2482    2483:\u2483    2484:\u2484    2485:\u2485    2486:\u2486    2487:\u2487    2488:\u2488    2489:\u2489    248A:\u248A    248B:\u248B    248C:\u248C    248D:\u248D    248E:\u248E    248F:\u248F    ");
		println("2490:\u2490    2491:\u2491    2492:\u2492    2493:\u2493    2494:\u2494    2495:\u2495    2496:\u2496    2497:\u2497    2498:\u2498    2499:\u2499    249A:\u249A    249B:\u249B    249C:\u249C    249D:\u249D    249E:\u249E    249F:\u249F    ");
		println("24A0:\u24A0    24A1:\u24A1    24A2:\u24A2    24A3:\u24A3    24A4:\u24A4    24A5:\u24A5    24A6:\u24A6    24A7:\u24A7    24A8:\u24A8    24A9:\u24A9    24AA:\u24AA    24AB:\u24AB    24AC:\u24AC    24AD:\u24AD    24AE:\u24AE    24AF:\u24AF    ");
		println("24B0:\u24B0    24B1:\u24B1    24B2:\u24B2    24B3:\u24B3    24B4:\u24B4    24B5:\u24B5    24B6:\u24B6    24B7:\u24B7    24B8:\u24B8    24B9:\u24B9    24BA:\u24BA    24BB:\u24BB    24BC:\u24BC    24BD:\u24BD    24BE:\u24BE    24BF:\u24BF    ");
		println("24C0:\u24C0    24C1:\u24C1    24C2:\u24C2    24C3:\u24C3    24C4:\u24C4    24C5:\u24C5    24C6:\u24C6    24C7:\u24C7    24C8:\u24C8    24C9:\u24C9    24CA:\u24CA    24CB:\u24CB    24CC:\u24CC    24CD:\u24CD    24CE:\u24CE    24CF:\u24CF    ");
		println("24D0:\u24D0    24D1:\u24D1    24D2:\u24D2    24D3:\u24D3    24D4:\u24D4    24D5:\u24D5    24D6:\u24D6    24D7:\u24D7    24D8:\u24D8    24D9:\u24D9    24DA:\u24DA    24DB:\u24DB    24DC:\u24DC    24DD:\u24DD    24DE:\u24DE    24DF:\u24DF    ");
		println("24E0:\u24E0    24E1:\u24E1    24E2:\u24E2    24E3:\u24E3    24E4:\u24E4    24E5:\u24E5    24E6:\u24E6    24E7:\u24E7    24E8:\u24E8    24E9:\u24E9    24EA:\u24EA    24EB:\u24EB    24EC:\u24EC    24ED:\u24ED    24EE:\u24EE    24EF:\u24EF    ");
		println("24F0:\u24F0    24F1:\u24F1    24F2:\u24F2    24F3:\u24F3    24F4:\u24F4    24F5:\u24F5    24F6:\u24F6    24F7:\u24F7    24F8:\u24F8    24F9:\u24F9    24FA:\u24FA    24FB:\u24FB    24FC:\u24FC    24FD:\u24FD    24FE:\u24FE    24FF:\u24FF    ");
		println("2500:\u2500    2501:\u2501    2502:\u2502    2503:\u2503    2504:\u2504    2505:\u2505    2506:\u2506    2507:\u2507    2508:\u2508    2509:\u2509    250A:\u250A    250B:\u250B    250C:\u250C    250D:\u250D    250E:\u250E    250F:\u250F    ");
		println("2510:\u2510    2511:\u2511    2512:\u2512    2513:\u2513    2514:\u2514    2515:\u2515    2516:\u2516    2517:\u2517    2518:\u2518    2519:\u2519    251A:\u251A    251B:\u251B    251C:\u251C    251D:\u251D    251E:\u251E    251F:\u251F    ");
		println("2520:\u2520    2521:\u2521    2522:\u2522    2523:\u2523    2524:\u2524    2525:\u2525    2526:\u2526    2527:\u2527    2528:\u2528    2529:\u2529    252A:\u252A    252B:\u252B    252C:\u252C    252D:\u252D    252E:\u252E    252F:\u252F    ");
		println("2530:\u2530    2531:\u2531    2532:\u2532    2533:\u2533    2534:\u2534    2535:\u2535    2536:\u2536    2537:\u2537    2538:\u2538    2539:\u2539    253A:\u253A    253B:\u253B    253C:\u253C    253D:\u253D    253E:\u253E    253F:\u253F    ");
		println("2540:\u2540    2541:\u2541    2542:\u2542    2543:\u2543    2544:\u2544    2545:\u2545    2546:\u2546    2547:\u2547    2548:\u2548    2549:\u2549    254A:\u254A    254B:\u254B    254C:\u254C    254D:\u254D    254E:\u254E    254F:\u254F    ");
		println("2550:\u2550    2551:\u2551    2552:\u2552    2553:\u2553    2554:\u2554    2555:\u2555    2556:\u2556    2557:\u2557    2558:\u2558    2559:\u2559    255A:\u255A    255B:\u255B    255C:\u255C    255D:\u255D    255E:\u255E    255F:\u255F    ");
		println("2560:\u2560    2561:\u2561    2562:\u2562    2563:\u2563    2564:\u2564    2565:\u2565    2566:\u2566    2567:\u2567    2568:\u2568    2569:\u2569    256A:\u256A    256B:\u256B    256C:\u256C    256D:\u256D    256E:\u256E    256F:\u256F    ");
		println("2570:\u2570    2571:\u2571    2572:\u2572    2573:\u2573    2574:\u2574    2575:\u2575    2576:\u2576    2577:\u2577    2578:\u2578    2579:\u2579    257A:\u257A    257B:\u257B    257C:\u257C    257D:\u257D    257E:\u257E    257F:\u257F    ");
		println("2580:\u2580    2581:\u2581    2582:\u2582    2583:\u2583    2584:\u2584    2585:\u2585    2586:\u2586    2587:\u2587    2588:\u2588    2589:\u2589    258A:\u258A    258B:\u258B    258C:\u258C    258D:\u258D    258E:\u258E    258F:\u258F    ");
		println("2590:\u2590    2591:\u2591    2592:\u2592    2593:\u2593    2594:\u2594    2595:\u2595    2596:\u2596    2597:\u2597    2598:\u2598    2599:\u2599    259A:\u259A    259B:\u259B    259C:\u259C    259D:\u259D    259E:\u259E    259F:\u259F    ");
		println("25A0:\u25A0    25A1:\u25A1    25A2:\u25A2    25A3:\u25A3    25A4:\u25A4    25A5:\u25A5    25A6:\u25A6    25A7:\u25A7    25A8:\u25A8    25A9:\u25A9    25AA:\u25AA    25AB:\u25AB    25AC:\u25AC    25AD:\u25AD    25AE:\u25AE    25AF:\u25AF    ");
		println("25B0:\u25B0    25B1:\u25B1    25B2:\u25B2    25B3:\u25B3    25B4:\u25B4    25B5:\u25B5    25B6:\u25B6    25B7:\u25B7    25B8:\u25B8    25B9:\u25B9    25BA:\u25BA    25BB:\u25BB    25BC:\u25BC    25BD:\u25BD    25BE:\u25BE    25BF:\u25BF    ");
		println("25C0:\u25C0    25C1:\u25C1    25C2:\u25C2    25C3:\u25C3    25C4:\u25C4    25C5:\u25C5    25C6:\u25C6    25C7:\u25C7    25C8:\u25C8    25C9:\u25C9    25CA:\u25CA    25CB:\u25CB    25CC:\u25CC    25CD:\u25CD    25CE:\u25CE    25CF:\u25CF    ");
		println("25D0:\u25D0    25D1:\u25D1    25D2:\u25D2    25D3:\u25D3    25D4:\u25D4    25D5:\u25D5    25D6:\u25D6    25D7:\u25D7    25D8:\u25D8    25D9:\u25D9    25DA:\u25DA    25DB:\u25DB    25DC:\u25DC    25DD:\u25DD    25DE:\u25DE    25DF:\u25DF    ");
		println("25E0:\u25E0    25E1:\u25E1    25E2:\u25E2    25E3:\u25E3    25E4:\u25E4    25E5:\u25E5    25E6:\u25E6    25E7:\u25E7    25E8:\u25E8    25E9:\u25E9    25EA:\u25EA    25EB:\u25EB    25EC:\u25EC    25ED:\u25ED    25EE:\u25EE    25EF:\u25EF    ");
		println("25F0:\u25F0    25F1:\u25F1    25F2:\u25F2    25F3:\u25F3    25F4:\u25F4    25F5:\u25F5    25F6:\u25F6    25F7:\u25F7    25F8:\u25F8    25F9:\u25F9    25FA:\u25FA    25FB:\u25FB    25FC:\u25FC    25FD:\u25FD    25FE:\u25FE    25FF:\u25FF    ");
		println("2600:\u2600    2601:\u2601    2602:\u2602    2603:\u2603    2604:\u2604    2605:\u2605    2606:\u2606    2607:\u2607    2608:\u2608    2609:\u2609    260A:\u260A    260B:\u260B    260C:\u260C    260D:\u260D    260E:\u260E    260F:\u260F    ");
		println("2610:\u2610    2611:\u2611    2612:\u2612    2613:\u2613    2614:\u2614    2615:\u2615    2616:\u2616    2617:\u2617    2618:\u2618    2619:\u2619    261A:\u261A    261B:\u261B    261C:\u261C    261D:\u261D    261E:\u261E    261F:\u261F    ");
		println("2620:\u2620    2621:\u2621    2622:\u2622    2623:\u2623    2624:\u2624    2625:\u2625    2626:\u2626    2627:\u2627    2628:\u2628    2629:\u2629    262A:\u262A    262B:\u262B    262C:\u262C    262D:\u262D    262E:\u262E    262F:\u262F    ");
		println("2630:\u2630    2631:\u2631    2632:\u2632    2633:\u2633    2634:\u2634    2635:\u2635    2636:\u2636    2637:\u2637    2638:\u2638    2639:\u2639    263A:\u263A    263B:\u263B    263C:\u263C    263D:\u263D    263E:\u263E    263F:\u263F    ");
		println("2640:\u2640    2641:\u2641    2642:\u2642    2643:\u2643    2644:\u2644    2645:\u2645    2646:\u2646    2647:\u2647    2648:\u2648    2649:\u2649    264A:\u264A    264B:\u264B    264C:\u264C    264D:\u264D    264E:\u264E    264F:\u264F    ");
		println("2650:\u2650    2651:\u2651    2652:\u2652    2653:\u2653    2654:\u2654    2655:\u2655    2656:\u2656    2657:\u2657    2658:\u2658    2659:\u2659    265A:\u265A    265B:\u265B    265C:\u265C    265D:\u265D    265E:\u265E    265F:\u265F    ");
		println("2660:\u2660    2661:\u2661    2662:\u2662    2663:\u2663    2664:\u2664    2665:\u2665    2666:\u2666    2667:\u2667    2668:\u2668    2669:\u2669    266A:\u266A    266B:\u266B    266C:\u266C    266D:\u266D    266E:\u266E    266F:\u266F    ");
		println("2670:\u2670    2671:\u2671    2672:\u2672    2673:\u2673    2674:\u2674    2675:\u2675    2676:\u2676    2677:\u2677    2678:\u2678    2679:\u2679    267A:\u267A    267B:\u267B    267C:\u267C    267D:\u267D    267E:\u267E    267F:\u267F    ");
		println("2680:\u2680    2681:\u2681    2682:\u2682    2683:\u2683    2684:\u2684    2685:\u2685    2686:\u2686    2687:\u2687    2688:\u2688    2689:\u2689    268A:\u268A    268B:\u268B    268C:\u268C    268D:\u268D    268E:\u268E    268F:\u268F    ");
		println("2690:\u2690    2691:\u2691    2692:\u2692    2693:\u2693    2694:\u2694    2695:\u2695    2696:\u2696    2697:\u2697    2698:\u2698    2699:\u2699    269A:\u269A    269B:\u269B    269C:\u269C    269D:\u269D    269E:\u269E    269F:\u269F    ");
		println("26A0:\u26A0    26A1:\u26A1    26A2:\u26A2    26A3:\u26A3    26A4:\u26A4    26A5:\u26A5    26A6:\u26A6    26A7:\u26A7    26A8:\u26A8    26A9:\u26A9    26AA:\u26AA    26AB:\u26AB    26AC:\u26AC    26AD:\u26AD    26AE:\u26AE    26AF:\u26AF    ");
		println("26B0:\u26B0    26B1:\u26B1    26B2:\u26B2    26B3:\u26B3    26B4:\u26B4    26B5:\u26B5    26B6:\u26B6    26B7:\u26B7    26B8:\u26B8    26B9:\u26B9    26BA:\u26BA    26BB:\u26BB    26BC:\u26BC    26BD:\u26BD    26BE:\u26BE    26BF:\u26BF    ");
		println("26C0:\u26C0    26C1:\u26C1    26C2:\u26C2    26C3:\u26C3    26C4:\u26C4    26C5:\u26C5    26C6:\u26C6    26C7:\u26C7    26C8:\u26C8    26C9:\u26C9    26CA:\u26CA    26CB:\u26CB    26CC:\u26CC    26CD:\u26CD    26CE:\u26CE    26CF:\u26CF    ");
		println("26D0:\u26D0    26D1:\u26D1    26D2:\u26D2    26D3:\u26D3    26D4:\u26D4    26D5:\u26D5    26D6:\u26D6    26D7:\u26D7    26D8:\u26D8    26D9:\u26D9    26DA:\u26DA    26DB:\u26DB    26DC:\u26DC    26DD:\u26DD    26DE:\u26DE    26DF:\u26DF    ");
		println("26E0:\u26E0    26E1:\u26E1    26E2:\u26E2    26E3:\u26E3    26E4:\u26E4    26E5:\u26E5    26E6:\u26E6    26E7:\u26E7    26E8:\u26E8    26E9:\u26E9    26EA:\u26EA    26EB:\u26EB    26EC:\u26EC    26ED:\u26ED    26EE:\u26EE    26EF:\u26EF    ");
		println("26F0:\u26F0    26F1:\u26F1    26F2:\u26F2    26F3:\u26F3    26F4:\u26F4    26F5:\u26F5    26F6:\u26F6    26F7:\u26F7    26F8:\u26F8    26F9:\u26F9    26FA:\u26FA    26FB:\u26FB    26FC:\u26FC    26FD:\u26FD    26FE:\u26FE    26FF:\u26FF    ");
		println("2700:\u2700    2701:\u2701    2702:\u2702    2703:\u2703    2704:\u2704    2705:\u2705    2706:\u2706    2707:\u2707    2708:\u2708    2709:\u2709    270A:\u270A    270B:\u270B    270C:\u270C    270D:\u270D    270E:\u270E    270F:\u270F    ");
		println("2710:\u2710    2711:\u2711    2712:\u2712    2713:\u2713    2714:\u2714    2715:\u2715    2716:\u2716    2717:\u2717    2718:\u2718    2719:\u2719    271A:\u271A    271B:\u271B    271C:\u271C    271D:\u271D    271E:\u271E    271F:\u271F    ");
		println("2720:\u2720    2721:\u2721    2722:\u2722    2723:\u2723    2724:\u2724    2725:\u2725    2726:\u2726    2727:\u2727    2728:\u2728    2729:\u2729    272A:\u272A    272B:\u272B    272C:\u272C    272D:\u272D    272E:\u272E    272F:\u272F    ");
		println("2730:\u2730    2731:\u2731    2732:\u2732    2733:\u2733    2734:\u2734    2735:\u2735    2736:\u2736    2737:\u2737    2738:\u2738    2739:\u2739    273A:\u273A    273B:\u273B    273C:\u273C    273D:\u273D    273E:\u273E    273F:\u273F    ");
		println("2740:\u2740    2741:\u2741    2742:\u2742    2743:\u2743    2744:\u2744    2745:\u2745    2746:\u2746    2747:\u2747    2748:\u2748    2749:\u2749    274A:\u274A    274B:\u274B    274C:\u274C    274D:\u274D    274E:\u274E    274F:\u274F    ");
		println("2750:\u2750    2751:\u2751    2752:\u2752    2753:\u2753    2754:\u2754    2755:\u2755    2756:\u2756    2757:\u2757    2758:\u2758    2759:\u2759    275A:\u275A    275B:\u275B    275C:\u275C    275D:\u275D    275E:\u275E    275F:\u275F    ");
		println("2760:\u2760    2761:\u2761    2762:\u2762    2763:\u2763    2764:\u2764    2765:\u2765    2766:\u2766    2767:\u2767    2768:\u2768    2769:\u2769    276A:\u276A    276B:\u276B    276C:\u276C    276D:\u276D    276E:\u276E    276F:\u276F    ");
		println("2770:\u2770    2771:\u2771    2772:\u2772    2773:\u2773    2774:\u2774    2775:\u2775    2776:\u2776    2777:\u2777    2778:\u2778    2779:\u2779    277A:\u277A    277B:\u277B    277C:\u277C    277D:\u277D    277E:\u277E    277F:\u277F    ");
		println("2780:\u2780    2781:\u2781    2782:\u2782    2783:\u2783    2784:\u2784    2785:\u2785    2786:\u2786    2787:\u2787    2788:\u2788    2789:\u2789    278A:\u278A    278B:\u278B    278C:\u278C    278D:\u278D    278E:\u278E    278F:\u278F    ");
		println("2790:\u2790    2791:\u2791    2792:\u2792    2793:\u2793    2794:\u2794    2795:\u2795    2796:\u2796    2797:\u2797    2798:\u2798    2799:\u2799    279A:\u279A    279B:\u279B    279C:\u279C    279D:\u279D    279E:\u279E    279F:\u279F    ");
		println("27A0:\u27A0    27A1:\u27A1    27A2:\u27A2    27A3:\u27A3    27A4:\u27A4    27A5:\u27A5    27A6:\u27A6    27A7:\u27A7    27A8:\u27A8    27A9:\u27A9    27AA:\u27AA    27AB:\u27AB    27AC:\u27AC    27AD:\u27AD    27AE:\u27AE    27AF:\u27AF    ");
		println("27B0:\u27B0    27B1:\u27B1    27B2:\u27B2    27B3:\u27B3    27B4:\u27B4    27B5:\u27B5    27B6:\u27B6    27B7:\u27B7    27B8:\u27B8    27B9:\u27B9    27BA:\u27BA    27BB:\u27BB    27BC:\u27BC    27BD:\u27BD    27BE:\u27BE    27BF:\u27BF    ");
		println("27C0:\u27C0    27C1:\u27C1    27C2:\u27C2    27C3:\u27C3    27C4:\u27C4    27C5:\u27C5    27C6:\u27C6    27C7:\u27C7    27C8:\u27C8    27C9:\u27C9    27CA:\u27CA    27CB:\u27CB    27CC:\u27CC    27CD:\u27CD    27CE:\u27CE    27CF:\u27CF    ");
		println("27D0:\u27D0    27D1:\u27D1    27D2:\u27D2    27D3:\u27D3    27D4:\u27D4    27D5:\u27D5    27D6:\u27D6    27D7:\u27D7    27D8:\u27D8    27D9:\u27D9    27DA:\u27DA    27DB:\u27DB    27DC:\u27DC    27DD:\u27DD    27DE:\u27DE    27DF:\u27DF    ");
		println("27E0:\u27E0    27E1:\u27E1    27E2:\u27E2    27E3:\u27E3    27E4:\u27E4    27E5:\u27E5    27E6:\u27E6    27E7:\u27E7    27E8:\u27E8    27E9:\u27E9    27EA:\u27EA    27EB:\u27EB    27EC:\u27EC    27ED:\u27ED    27EE:\u27EE    27EF:\u27EF    ");
		println("27F0:\u27F0    27F1:\u27F1    27F2:\u27F2    27F3:\u27F3    27F4:\u27F4    27F5:\u27F5    27F6:\u27F6    27F7:\u27F7    27F8:\u27F8    27F9:\u27F9    27FA:\u27FA    27FB:\u27FB    27FC:\u27FC    27FD:\u27FD    27FE:\u27FE    27FF:\u27FF    ");
		println("2800:\u2800    2801:\u2801    2802:\u2802    2803:\u2803    2804:\u2804    2805:\u2805    2806:\u2806    2807:\u2807    2808:\u2808    2809:\u2809    280A:\u280A    280B:\u280B    280C:\u280C    280D:\u280D    280E:\u280E    280F:\u280F    ");
		println("2810:\u2810    2811:\u2811    2812:\u2812    2813:\u2813    2814:\u2814    2815:\u2815    2816:\u2816    2817:\u2817    2818:\u2818    2819:\u2819    281A:\u281A    281B:\u281B    281C:\u281C    281D:\u281D    281E:\u281E    281F:\u281F    ");
		println("2820:\u2820    2821:\u2821    2822:\u2822    2823:\u2823    2824:\u2824    2825:\u2825    2826:\u2826    2827:\u2827    2828:\u2828    2829:\u2829    282A:\u282A    282B:\u282B    282C:\u282C    282D:\u282D    282E:\u282E    282F:\u282F    ");
		println("2830:\u2830    2831:\u2831    2832:\u2832    2833:\u2833    2834:\u2834    2835:\u2835    2836:\u2836    2837:\u2837    2838:\u2838    2839:\u2839    283A:\u283A    283B:\u283B    283C:\u283C    283D:\u283D    283E:\u283E    283F:\u283F    ");
		println("2840:\u2840    2841:\u2841    2842:\u2842    2843:\u2843    2844:\u2844    2845:\u2845    2846:\u2846    2847:\u2847    2848:\u2848    2849:\u2849    284A:\u284A    284B:\u284B    284C:\u284C    284D:\u284D    284E:\u284E    284F:\u284F    ");
		println("2850:\u2850    2851:\u2851    2852:\u2852    2853:\u2853    2854:\u2854    2855:\u2855    2856:\u2856    2857:\u2857    2858:\u2858    2859:\u2859    285A:\u285A    285B:\u285B    285C:\u285C    285D:\u285D    285E:\u285E    285F:\u285F    ");
		println("2860:\u2860    2861:\u2861    2862:\u2862    2863:\u2863    2864:\u2864    2865:\u2865    2866:\u2866    2867:\u2867    2868:\u2868    2869:\u2869    286A:\u286A    286B:\u286B    286C:\u286C    286D:\u286D    286E:\u286E    286F:\u286F    ");
		println("2870:\u2870    2871:\u2871    2872:\u2872    2873:\u2873    2874:\u2874    2875:\u2875    2876:\u2876    2877:\u2877    2878:\u2878    2879:\u2879    287A:\u287A    287B:\u287B    287C:\u287C    287D:\u287D    287E:\u287E    287F:\u287F    ");
		println("2880:\u2880    2881:\u2881    2882:\u2882    2883:\u2883    2884:\u2884    2885:\u2885    2886:\u2886    2887:\u2887    2888:\u2888    2889:\u2889    288A:\u288A    288B:\u288B    288C:\u288C    288D:\u288D    288E:\u288E    288F:\u288F    ");
		println("2890:\u2890    2891:\u2891    2892:\u2892    2893:\u2893    2894:\u2894    2895:\u2895    2896:\u2896    2897:\u2897    2898:\u2898    2899:\u2899    289A:\u289A    289B:\u289B    289C:\u289C    289D:\u289D    289E:\u289E    289F:\u289F    ");
		println("28A0:\u28A0    28A1:\u28A1    28A2:\u28A2    28A3:\u28A3    28A4:\u28A4    28A5:\u28A5    28A6:\u28A6    28A7:\u28A7    28A8:\u28A8    28A9:\u28A9    28AA:\u28AA    28AB:\u28AB    28AC:\u28AC    28AD:\u28AD    28AE:\u28AE    28AF:\u28AF    ");
		println("28B0:\u28B0    28B1:\u28B1    28B2:\u28B2    28B3:\u28B3    28B4:\u28B4    28B5:\u28B5    28B6:\u28B6    28B7:\u28B7    28B8:\u28B8    28B9:\u28B9    28BA:\u28BA    28BB:\u28BB    28BC:\u28BC    28BD:\u28BD    28BE:\u28BE    28BF:\u28BF    ");
		println("28C0:\u28C0    28C1:\u28C1    28C2:\u28C2    28C3:\u28C3    28C4:\u28C4    28C5:\u28C5    28C6:\u28C6    28C7:\u28C7    28C8:\u28C8    28C9:\u28C9    28CA:\u28CA    28CB:\u28CB    28CC:\u28CC    28CD:\u28CD    28CE:\u28CE    28CF:\u28CF    ");
		println("28D0:\u28D0    28D1:\u28D1    28D2:\u28D2    28D3:\u28D3    28D4:\u28D4    28D5:\u28D5    28D6:\u28D6    28D7:\u28D7    28D8:\u28D8    28D9:\u28D9    28DA:\u28DA    28DB:\u28DB    28DC:\u28DC    28DD:\u28DD    28DE:\u28DE    28DF:\u28DF    ");
		println("28E0:\u28E0    28E1:\u28E1    28E2:\u28E2    28E3:\u28E3    28E4:\u28E4    28E5:\u28E5    28E6:\u28E6    28E7:\u28E7    28E8:\u28E8    28E9:\u28E9    28EA:\u28EA    28EB:\u28EB    28EC:\u28EC    28ED:\u28ED    28EE:\u28EE    28EF:\u28EF    ");
		println("28F0:\u28F0    28F1:\u28F1    28F2:\u28F2    28F3:\u28F3    28F4:\u28F4    28F5:\u28F5    28F6:\u28F6    28F7:\u28F7    28F8:\u28F8    28F9:\u28F9    28FA:\u28FA    28FB:\u28FB    28FC:\u28FC    28FD:\u28FD    28FE:\u28FE    28FF:\u28FF    ");
		println("2900:\u2900    2901:\u2901    2902:\u2902    2903:\u2903    2904:\u2904    2905:\u2905    2906:\u2906    2907:\u2907    2908:\u2908    2909:\u2909    290A:\u290A    290B:\u290B    290C:\u290C    290D:\u290D    290E:\u290E    290F:\u290F    ");
		println("2910:\u2910    2911:\u2911    2912:\u2912    2913:\u2913    2914:\u2914    2915:\u2915    2916:\u2916    2917:\u2917    2918:\u2918    2919:\u2919    291A:\u291A    291B:\u291B    291C:\u291C    291D:\u291D    291E:\u291E    291F:\u291F    ");
		println("2920:\u2920    2921:\u2921    2922:\u2922    2923:\u2923    2924:\u2924    2925:\u2925    2926:\u2926    2927:\u2927    2928:\u2928    2929:\u2929    292A:\u292A    292B:\u292B    292C:\u292C    292D:\u292D    292E:\u292E    292F:\u292F    ");
		println("2930:\u2930    2931:\u2931    2932:\u2932    2933:\u2933    2934:\u2934    2935:\u2935    2936:\u2936    2937:\u2937    2938:\u2938    2939:\u2939    293A:\u293A    293B:\u293B    293C:\u293C    293D:\u293D    293E:\u293E    293F:\u293F    ");
		println("2940:\u2940    2941:\u2941    2942:\u2942    2943:\u2943    2944:\u2944    2945:\u2945    2946:\u2946    2947:\u2947    2948:\u2948    2949:\u2949    294A:\u294A    294B:\u294B    294C:\u294C    294D:\u294D    294E:\u294E    294F:\u294F    ");
		println("2950:\u2950    2951:\u2951    2952:\u2952    2953:\u2953    2954:\u2954    2955:\u2955    2956:\u2956    2957:\u2957    2958:\u2958    2959:\u2959    295A:\u295A    295B:\u295B    295C:\u295C    295D:\u295D    295E:\u295E    295F:\u295F    ");
		println("2960:\u2960    2961:\u2961    2962:\u2962    2963:\u2963    2964:\u2964    2965:\u2965    2966:\u2966    2967:\u2967    2968:\u2968    2969:\u2969    296A:\u296A    296B:\u296B    296C:\u296C    296D:\u296D    296E:\u296E    296F:\u296F    ");
		println("2970:\u2970    2971:\u2971    2972:\u2972    2973:\u2973    2974:\u2974    2975:\u2975    2976:\u2976    2977:\u2977    2978:\u2978    2979:\u2979    297A:\u297A    297B:\u297B    297C:\u297C    297D:\u297D    297E:\u297E    297F:\u297F    ");
		println("2980:\u2980    2981:\u2981    2982:\u2982    2983:\u2983    2984:\u2984    2985:\u2985    2986:\u2986    2987:\u2987    2988:\u2988    2989:\u2989    298A:\u298A    298B:\u298B    298C:\u298C    298D:\u298D    298E:\u298E    298F:\u298F    ");
		println("2990:\u2990    2991:\u2991    2992:\u2992    2993:\u2993    2994:\u2994    2995:\u2995    2996:\u2996    2997:\u2997    2998:\u2998    2999:\u2999    299A:\u299A    299B:\u299B    299C:\u299C    299D:\u299D    299E:\u299E    299F:\u299F    ");
		println("29A0:\u29A0    29A1:\u29A1    29A2:\u29A2    29A3:\u29A3    29A4:\u29A4    29A5:\u29A5    29A6:\u29A6    29A7:\u29A7    29A8:\u29A8    29A9:\u29A9    29AA:\u29AA    29AB:\u29AB    29AC:\u29AC    29AD:\u29AD    29AE:\u29AE    29AF:\u29AF    ");
		println("29B0:\u29B0    29B1:\u29B1    29B2:\u29B2    29B3:\u29B3    29B4:\u29B4    29B5:\u29B5    29B6:\u29B6    29B7:\u29B7    29B8:\u29B8    29B9:\u29B9    29BA:\u29BA    29BB:\u29BB    29BC:\u29BC    29BD:\u29BD    29BE:\u29BE    29BF:\u29BF    ");
		println("29C0:\u29C0    29C1:\u29C1    29C2:\u29C2    29C3:\u29C3    29C4:\u29C4    29C5:\u29C5    29C6:\u29C6    29C7:\u29C7    29C8:\u29C8    29C9:\u29C9    29CA:\u29CA    29CB:\u29CB    29CC:\u29CC    29CD:\u29CD    29CE:\u29CE    29CF:\u29CF    ");
		println("29D0:\u29D0    29D1:\u29D1    29D2:\u29D2    29D3:\u29D3    29D4:\u29D4    29D5:\u29D5    29D6:\u29D6    29D7:\u29D7    29D8:\u29D8    29D9:\u29D9    29DA:\u29DA    29DB:\u29DB    29DC:\u29DC    29DD:\u29DD    29DE:\u29DE    29DF:\u29DF    ");
		println("29E0:\u29E0    29E1:\u29E1    29E2:\u29E2    29E3:\u29E3    29E4:\u29E4    29E5:\u29E5    29E6:\u29E6    29E7:\u29E7    29E8:\u29E8    29E9:\u29E9    29EA:\u29EA    29EB:\u29EB    29EC:\u29EC    29ED:\u29ED    29EE:\u29EE    29EF:\u29EF    ");
		println("29F0:\u29F0    29F1:\u29F1    29F2:\u29F2    29F3:\u29F3    29F4:\u29F4    29F5:\u29F5    29F6:\u29F6    29F7:\u29F7    29F8:\u29F8    29F9:\u29F9    29FA:\u29FA    29FB:\u29FB    29FC:\u29FC    29FD:\u29FD    29FE:\u29FE    29FF:\u29FF    ");
		println("2A00:\u2A00    2A01:\u2A01    2A02:\u2A02    2A03:\u2A03    2A04:\u2A04    2A05:\u2A05    2A06:\u2A06    2A07:\u2A07    2A08:\u2A08    2A09:\u2A09    2A0A:\u2A0A    2A0B:\u2A0B    2A0C:\u2A0C    2A0D:\u2A0D    2A0E:\u2A0E    2A0F:\u2A0F    ");
		println("2A10:\u2A10    2A11:\u2A11    2A12:\u2A12    2A13:\u2A13    2A14:\u2A14    2A15:\u2A15    2A16:\u2A16    2A17:\u2A17    2A18:\u2A18    2A19:\u2A19    2A1A:\u2A1A    2A1B:\u2A1B    2A1C:\u2A1C    2A1D:\u2A1D    2A1E:\u2A1E    2A1F:\u2A1F    ");
		println("2A20:\u2A20    2A21:\u2A21    2A22:\u2A22    2A23:\u2A23    2A24:\u2A24    2A25:\u2A25    2A26:\u2A26    2A27:\u2A27    2A28:\u2A28    2A29:\u2A29    2A2A:\u2A2A    2A2B:\u2A2B    2A2C:\u2A2C    2A2D:\u2A2D    2A2E:\u2A2E    2A2F:\u2A2F    ");
		println("2A30:\u2A30    2A31:\u2A31    2A32:\u2A32    2A33:\u2A33    2A34:\u2A34    2A35:\u2A35    2A36:\u2A36    2A37:\u2A37    2A38:\u2A38    2A39:\u2A39    2A3A:\u2A3A    2A3B:\u2A3B    2A3C:\u2A3C    2A3D:\u2A3D    2A3E:\u2A3E    2A3F:\u2A3F    ");
		println("2A40:\u2A40    2A41:\u2A41    2A42:\u2A42    2A43:\u2A43    2A44:\u2A44    2A45:\u2A45    2A46:\u2A46    2A47:\u2A47    2A48:\u2A48    2A49:\u2A49    2A4A:\u2A4A    2A4B:\u2A4B    2A4C:\u2A4C    2A4D:\u2A4D    2A4E:\u2A4E    2A4F:\u2A4F    ");
		println("2A50:\u2A50    2A51:\u2A51    2A52:\u2A52    2A53:\u2A53    2A54:\u2A54    2A55:\u2A55    2A56:\u2A56    2A57:\u2A57    2A58:\u2A58    2A59:\u2A59    2A5A:\u2A5A    2A5B:\u2A5B    2A5C:\u2A5C    2A5D:\u2A5D    2A5E:\u2A5E    2A5F:\u2A5F    ");
		println("2A60:\u2A60    2A61:\u2A61    2A62:\u2A62    2A63:\u2A63    2A64:\u2A64    2A65:\u2A65    2A66:\u2A66    2A67:\u2A67    2A68:\u2A68    2A69:\u2A69    2A6A:\u2A6A    2A6B:\u2A6B    2A6C:\u2A6C    2A6D:\u2A6D    2A6E:\u2A6E    2A6F:\u2A6F    ");
		println("2A70:\u2A70    2A71:\u2A71    2A72:\u2A72    2A73:\u2A73    2A74:\u2A74    2A75:\u2A75    2A76:\u2A76    2A77:\u2A77    2A78:\u2A78    2A79:\u2A79    2A7A:\u2A7A    2A7B:\u2A7B    2A7C:\u2A7C    2A7D:\u2A7D    2A7E:\u2A7E    2A7F:\u2A7F    ");
		println("2A80:\u2A80    2A81:\u2A81    2A82:\u2A82    2A83:\u2A83    2A84:\u2A84    2A85:\u2A85    2A86:\u2A86    2A87:\u2A87    2A88:\u2A88    2A89:\u2A89    2A8A:\u2A8A    2A8B:\u2A8B    2A8C:\u2A8C    2A8D:\u2A8D    2A8E:\u2A8E    2A8F:\u2A8F    ");
		println("2A90:\u2A90    2A91:\u2A91    2A92:\u2A92    2A93:\u2A93    2A94:\u2A94    2A95:\u2A95    2A96:\u2A96    2A97:\u2A97    2A98:\u2A98    2A99:\u2A99    2A9A:\u2A9A    2A9B:\u2A9B    2A9C:\u2A9C    2A9D:\u2A9D    2A9E:\u2A9E    2A9F:\u2A9F    ");
		println("2AA0:\u2AA0    2AA1:\u2AA1    2AA2:\u2AA2    2AA3:\u2AA3    2AA4:\u2AA4    2AA5:\u2AA5    2AA6:\u2AA6    2AA7:\u2AA7    2AA8:\u2AA8    2AA9:\u2AA9    2AAA:\u2AAA    2AAB:\u2AAB    2AAC:\u2AAC    2AAD:\u2AAD    2AAE:\u2AAE    2AAF:\u2AAF    ");
		println("2AB0:\u2AB0    2AB1:\u2AB1    2AB2:\u2AB2    2AB3:\u2AB3    2AB4:\u2AB4    2AB5:\u2AB5    2AB6:\u2AB6    2AB7:\u2AB7    2AB8:\u2AB8    2AB9:\u2AB9    2ABA:\u2ABA    2ABB:\u2ABB    2ABC:\u2ABC    2ABD:\u2ABD    2ABE:\u2ABE    2ABF:\u2ABF    ");
		println("2AC0:\u2AC0    2AC1:\u2AC1    2AC2:\u2AC2    2AC3:\u2AC3    2AC4:\u2AC4    2AC5:\u2AC5    2AC6:\u2AC6    2AC7:\u2AC7    2AC8:\u2AC8    2AC9:\u2AC9    2ACA:\u2ACA    2ACB:\u2ACB    2ACC:\u2ACC    2ACD:\u2ACD    2ACE:\u2ACE    2ACF:\u2ACF    ");
		println("2AD0:\u2AD0    2AD1:\u2AD1    2AD2:\u2AD2    2AD3:\u2AD3    2AD4:\u2AD4    2AD5:\u2AD5    2AD6:\u2AD6    2AD7:\u2AD7    2AD8:\u2AD8    2AD9:\u2AD9    2ADA:\u2ADA    2ADB:\u2ADB    2ADC:\u2ADC    2ADD:\u2ADD    2ADE:\u2ADE    2ADF:\u2ADF    ");
		println("2AE0:\u2AE0    2AE1:\u2AE1    2AE2:\u2AE2    2AE3:\u2AE3    2AE4:\u2AE4    2AE5:\u2AE5    2AE6:\u2AE6    2AE7:\u2AE7    2AE8:\u2AE8    2AE9:\u2AE9    2AEA:\u2AEA    2AEB:\u2AEB    2AEC:\u2AEC    2AED:\u2AED    2AEE:\u2AEE    2AEF:\u2AEF    ");
		println("2AF0:\u2AF0    2AF1:\u2AF1    2AF2:\u2AF2    2AF3:\u2AF3    2AF4:\u2AF4    2AF5:\u2AF5    2AF6:\u2AF6    2AF7:\u2AF7    2AF8:\u2AF8    2AF9:\u2AF9    2AFA:\u2AFA    2AFB:\u2AFB    2AFC:\u2AFC    2AFD:\u2AFD    2AFE:\u2AFE    2AFF:\u2AFF    ");
		println("2B00:\u2B00    2B01:\u2B01    2B02:\u2B02    2B03:\u2B03    2B04:\u2B04    2B05:\u2B05    2B06:\u2B06    2B07:\u2B07    2B08:\u2B08    2B09:\u2B09    2B0A:\u2B0A    2B0B:\u2B0B    2B0C:\u2B0C    2B0D:\u2B0D    2B0E:\u2B0E    2B0F:\u2B0F    ");
		println("2B10:\u2B10    2B11:\u2B11    2B12:\u2B12    2B13:\u2B13    2B14:\u2B14    2B15:\u2B15    2B16:\u2B16    2B17:\u2B17    2B18:\u2B18    2B19:\u2B19    2B1A:\u2B1A    2B1B:\u2B1B    2B1C:\u2B1C    2B1D:\u2B1D    2B1E:\u2B1E    2B1F:\u2B1F    ");
		println("2B20:\u2B20    2B21:\u2B21    2B22:\u2B22    2B23:\u2B23    2B24:\u2B24    2B25:\u2B25    2B26:\u2B26    2B27:\u2B27    2B28:\u2B28    2B29:\u2B29    2B2A:\u2B2A    2B2B:\u2B2B    2B2C:\u2B2C    2B2D:\u2B2D    2B2E:\u2B2E    2B2F:\u2B2F    ");
		println("2B30:\u2B30    2B31:\u2B31    2B32:\u2B32    2B33:\u2B33    2B34:\u2B34    2B35:\u2B35    2B36:\u2B36    2B37:\u2B37    2B38:\u2B38    2B39:\u2B39    2B3A:\u2B3A    2B3B:\u2B3B    2B3C:\u2B3C    2B3D:\u2B3D    2B3E:\u2B3E    2B3F:\u2B3F    ");
		println("2B40:\u2B40    2B41:\u2B41    2B42:\u2B42    2B43:\u2B43    2B44:\u2B44    2B45:\u2B45    2B46:\u2B46    2B47:\u2B47    2B48:\u2B48    2B49:\u2B49    2B4A:\u2B4A    2B4B:\u2B4B    2B4C:\u2B4C    2B4D:\u2B4D    2B4E:\u2B4E    2B4F:\u2B4F    ");
		println("2B50:\u2B50    2B51:\u2B51    2B52:\u2B52    2B53:\u2B53    2B54:\u2B54    2B55:\u2B55    2B56:\u2B56    2B57:\u2B57    2B58:\u2B58    2B59:\u2B59    2B5A:\u2B5A    2B5B:\u2B5B    2B5C:\u2B5C    2B5D:\u2B5D    2B5E:\u2B5E    2B5F:\u2B5F    ");
		println("2B60:\u2B60    2B61:\u2B61    2B62:\u2B62    2B63:\u2B63    2B64:\u2B64    2B65:\u2B65    2B66:\u2B66    2B67:\u2B67    2B68:\u2B68    2B69:\u2B69    2B6A:\u2B6A    2B6B:\u2B6B    2B6C:\u2B6C    2B6D:\u2B6D    2B6E:\u2B6E    2B6F:\u2B6F    ");
		println("2B70:\u2B70    2B71:\u2B71    2B72:\u2B72    2B73:\u2B73    2B74:\u2B74    2B75:\u2B75    2B76:\u2B76    2B77:\u2B77    2B78:\u2B78    2B79:\u2B79    2B7A:\u2B7A    2B7B:\u2B7B    2B7C:\u2B7C    2B7D:\u2B7D    2B7E:\u2B7E    2B7F:\u2B7F    ");
		println("2B80:\u2B80    2B81:\u2B81    2B82:\u2B82    2B83:\u2B83    2B84:\u2B84    2B85:\u2B85    2B86:\u2B86    2B87:\u2B87    2B88:\u2B88    2B89:\u2B89    2B8A:\u2B8A    2B8B:\u2B8B    2B8C:\u2B8C    2B8D:\u2B8D    2B8E:\u2B8E    2B8F:\u2B8F    ");
		println("2B90:\u2B90    2B91:\u2B91    2B92:\u2B92    2B93:\u2B93    2B94:\u2B94    2B95:\u2B95    2B96:\u2B96    2B97:\u2B97    2B98:\u2B98    2B99:\u2B99    2B9A:\u2B9A    2B9B:\u2B9B    2B9C:\u2B9C    2B9D:\u2B9D    2B9E:\u2B9E    2B9F:\u2B9F    ");
		println("2BA0:\u2BA0    2BA1:\u2BA1    2BA2:\u2BA2    2BA3:\u2BA3    2BA4:\u2BA4    2BA5:\u2BA5    2BA6:\u2BA6    2BA7:\u2BA7    2BA8:\u2BA8    2BA9:\u2BA9    2BAA:\u2BAA    2BAB:\u2BAB    2BAC:\u2BAC    2BAD:\u2BAD    2BAE:\u2BAE    2BAF:\u2BAF    ");
		println("2BB0:\u2BB0    2BB1:\u2BB1    2BB2:\u2BB2    2BB3:\u2BB3    2BB4:\u2BB4    2BB5:\u2BB5    2BB6:\u2BB6    2BB7:\u2BB7    2BB8:\u2BB8    2BB9:\u2BB9    2BBA:\u2BBA    2BBB:\u2BBB    2BBC:\u2BBC    2BBD:\u2BBD    2BBE:\u2BBE    2BBF:\u2BBF    ");
		println("2BC0:\u2BC0    2BC1:\u2BC1    2BC2:\u2BC2    2BC3:\u2BC3    2BC4:\u2BC4    2BC5:\u2BC5    2BC6:\u2BC6    2BC7:\u2BC7    2BC8:\u2BC8    2BC9:\u2BC9    2BCA:\u2BCA    2BCB:\u2BCB    2BCC:\u2BCC    2BCD:\u2BCD    2BCE:\u2BCE    2BCF:\u2BCF    ");
		println("2BD0:\u2BD0    2BD1:\u2BD1    2BD2:\u2BD2    2BD3:\u2BD3    2BD4:\u2BD4    2BD5:\u2BD5    2BD6:\u2BD6    2BD7:\u2BD7    2BD8:\u2BD8    2BD9:\u2BD9    2BDA:\u2BDA    2BDB:\u2BDB    2BDC:\u2BDC    2BDD:\u2BDD    2BDE:\u2BDE    2BDF:\u2BDF    ");
		println("2BE0:\u2BE0    2BE1:\u2BE1    2BE2:\u2BE2    2BE3:\u2BE3    2BE4:\u2BE4    2BE5:\u2BE5    2BE6:\u2BE6    2BE7:\u2BE7    2BE8:\u2BE8    2BE9:\u2BE9    2BEA:\u2BEA    2BEB:\u2BEB    2BEC:\u2BEC    2BED:\u2BED    2BEE:\u2BEE    2BEF:\u2BEF    ");
		println("2BF0:\u2BF0    2BF1:\u2BF1    2BF2:\u2BF2    2BF3:\u2BF3    2BF4:\u2BF4    2BF5:\u2BF5    2BF6:\u2BF6    2BF7:\u2BF7    2BF8:\u2BF8    2BF9:\u2BF9    2BFA:\u2BFA    2BFB:\u2BFB    2BFC:\u2BFC    2BFD:\u2BFD    2BFE:\u2BFE    2BFF:\u2BFF    ");
	}


	public VoxWorld getWorld() {
		return world;
	}


/**
 * Opens or closes the recruit panel for a controlled player. Without a castle country and with
 * under 80 gold it refuses with a sound and a 5-second notice at x 600, 40 pixels below the map's
 * height.
 */
public void recruitButtonAction() {
	if (controlsAnyone()) {
		if (visuals.getCastleCountry() == null && world.getPlayerMoney(playerID) < 80) {
			invalidSound.play();
			showNotice("You must conquer a Castle, or save up to build one", new Point(600, ops.height + 40), 5000);
		}
		else {
			visuals.toggleRecruitPanel();
		}
	}
}

/**
 * AI chat is ignored by this client.
 */
public void AIChat(int playerID, String message) {}
/**
 * Shows a modal dialog in a normal window; in fullscreen it shows a 5-second notice instead,
 * centred horizontally and 100 pixels from the top.
 */
public void showMessage(String message) {
	if (!fullscreen) {
		SSOptionPane.showMessageDialog(window, message, null, 1);
	}
	else {
		showNotice(message, new Point(visuals.displayWidth/2, 100), 5000);
	}
}

}
