/*
 * Runs the game's main window on the client side. It builds the menu bar, routes each menu action
 * command to the map panel, the game state in game2 or the server link. Chat input is either
 * handled as a local slash command or sent to the server as a "CHAT: " line, and Tab-style
 * completion of commands, map files and player names is worked out here too. Full-screen switching
 * swaps the frame object while keeping the same content pane, so frame, zoom and the static
 * fullScreen flag are shared by the resize, screenshot and dialog code.
 */
package com.sellaza.vox;

import com.sellaza.lux.gui.ComponentHost;
import com.sellaza.lux.plugin.PluginManager2;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.FolderOpener;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Strings;
import com.sellaza.tools.StringUtil;
import com.sellaza.ui.AppConfig;
import com.sellaza.ui.AquaButton;
import com.sellaza.ui.ChartObserver;
import com.sellaza.ui.ChatArea;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.Sound;
import com.sellaza.ui.SoundMenuItem;
import com.sellaza.command.BuildCommand;
import com.sellaza.command.Command;
import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * This one object is window listener, menu action listener, chat handler and board facade at once.
 * Most callbacks simply forward to mapPanel, so mapPanel must be set before any menu action, key
 * event or board query arrives.
 */
public class GameClientFrame extends SocketTalker implements ChartObserver, ClientListener, Board, ComponentHost, WindowListener, ActionListener, Runnable, WindowStateListener, ComponentListener {
    private String creatorKey;
    // The GUI
    public PersistentFrame frame;
    /**
     * Optional overlay button; restartGame removes it from contentPanel only when it is non-null,
     * and the same holds for bottomOverlay.
     */
    private AquaButton config;
    private AquaButton bottomOverlay;
    /**
     * Static, so every instance sees the same value. toggleFullScreen picks its branch from this
     * flag and flips it after each swap, but only on non-Mac platforms.
     */
    protected static boolean fullScreen = false;
    /**
     * Flipped by toggleBonuses, which then calls mapPanel.refreshBonuses so the map picks up the
     * new state.
     */
    private boolean bonusesVisible;
    protected Visuals mapPanel;
    protected StrengthBar bottomBar;
    protected JPanel contentPanel;
    protected JScrollPane mapScrollPane;
    protected ChatArea chatPane;

    private static Sound chatSound = new Sound("chat.wav");
    protected static Sound countdownSound = new Sound("timerCountdown.wav");
    private static Sound explosionSound = new Sound("explosion_underwater_blast_05.wav");
    protected static Sound undoSound = new Sound("undo.wav");
    protected static Sound articulatedWhoosh3Sound = new Sound("articulated_whoosh_03d.wav");

    // The game spec
    public VoxOptions game;
    /**
     * Holds the running round and the queued command list. Undo and Undo All read the commands,
     * and screenshot naming reads the round.
     */
    protected World game2;

    // Game state
    private int currentPlayer;
    public boolean autoFit;
    private Timer refreshTimer;
    private boolean closed = false;
    private UnitStackGroup battle;
    /**
     * Scale factor that grows by multiplication. For example, two "larger" steps give 1.0 × 1.05 ×
     * 1.05 = 1.1025, one "smaller" step then gives about 1.047, and "original size" resets it to
     * exactly 1.0.
     */
    double zoom = 1;
    private boolean initialized = false;
    /**
     * Set to true when leaving full screen.
     */
    boolean autoStart = false;

    /**
     * Menu Bar ********************************************************
     */
    public JMenuBar createMenuBar(JFrame frame) {
        // Each Game and Board item sets an action command string that actionPerformed must test
        // for by the same literal. Two items differ: Saved Boards has its own listener, and Make
        // Your Own Map is dispatched to MainMenu.
        JMenuBar menuBar = new JMenuBar();

        menuBar.add(MainMenu.getInstance().buildMenuWithOptions(frame, true, true));
        menuBar.add(MainMenu.getInstance().getFileMenu());

        // Game menu
        JMenu gameMenu = new JMenu(Strings.get("Game"));
        // Mnemonics are set only off Mac.
        if (!Platform.isMac)
        gameMenu.setMnemonic(KeyEvent.VK_G);

        JMenuItem menuItem;

        menuItem = new JMenuItem(Strings.get("Undo"));
        // getMenuShortcutKeyMask gives the platform's usual menu modifier: Command on Mac, Control
        // elsewhere.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.setActionCommand("undoMenu");
        menuItem.addActionListener(this);
        gameMenu.add(menuItem);

        menuItem = new JMenuItem(Strings.get("UndoAll"));
        menuItem.setActionCommand("undoAllMenu");
        menuItem.addActionListener(this);
        gameMenu.add(menuItem);

        gameMenu.addSeparator();

        menuItem = new JMenuItem(Strings.get("ShowBonuses"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.setActionCommand("showBonuses");
        menuItem.addActionListener(this);
        gameMenu.add(menuItem);

        menuItem = new JMenuItem(Strings.get("RecruitUnits"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.setActionCommand("recruit");
        menuItem.addActionListener(this);
        gameMenu.add(menuItem);

        menuItem = new JMenuItem(Strings.get("FinishedMoves"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.setActionCommand("finishedMoves");
        menuItem.addActionListener(this);
        gameMenu.add(menuItem);
        gameMenu.addSeparator();
        menuItem = new SoundMenuItem(Strings.get("SaveGame"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.setActionCommand("saveGame");
        menuItem.addActionListener(this);
        gameMenu.add(menuItem);

        menuItem = new SoundMenuItem(Strings.get("Screenshot"));
        // Shares the S key with Save Game; the added Alt modifier is what tells the two shortcuts
        // apart.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.ALT_MASK));
        menuItem.setActionCommand("screenshot");
        menuItem.addActionListener(this);
        gameMenu.add(menuItem);

        gameMenu.addSeparator();

        menuItem = new JMenuItem(Strings.get("Surrender"));
        menuItem.setActionCommand("surrender");
        menuItem.addActionListener(this);
        gameMenu.add(menuItem);

        menuItem = new JMenuItem(Strings.get("RestartGame"));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.ALT_MASK));
        menuItem.setActionCommand("replay");
        menuItem.addActionListener(this);
        gameMenu.add(menuItem);

        // When no frame is passed, a trailing separator ends the Game menu.
        if (frame == null)
            gameMenu.addSeparator();

        menuBar.add(gameMenu);

        // Board Menu
        JMenu boardMenu = new JMenu(Strings.get("Board"));
        if (!Platform.isMac)
        boardMenu.setMnemonic(KeyEvent.VK_M);

        menuItem = new SoundMenuItem(Strings.get("ResizeMapLarger"));
        menuItem.setActionCommand("resizeBigger");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.addActionListener(this);
        boardMenu.add(menuItem);

        menuItem = new SoundMenuItem(Strings.get("ResizeMapSmaller"));
        menuItem.setActionCommand("resizeSmaller");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.addActionListener(this);
        boardMenu.add(menuItem);

        menuItem = new SoundMenuItem(Strings.get("Tooriginalsize"));
        menuItem.setActionCommand("resizeMapToOriginal");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.addActionListener(this);
        boardMenu.add(menuItem);

        menuItem = new SoundMenuItem(Strings.get("Tofitscreen"));
        menuItem.setActionCommand("resizeMapToFit");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.addActionListener(this);
        boardMenu.add(menuItem);

        menuItem = new SoundMenuItem(Strings.get("Fullscreen"));
        menuItem.setActionCommand("resizeFullscreen");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.addActionListener(this);
        boardMenu.add(menuItem);

        boardMenu.addSeparator();

        menuItem = new SoundMenuItem(Strings.get("GotoSavedBoards"));
        // Opens the Maps folder under the storage directory straight away, without going through
        // actionPerformed.
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FolderOpener.open(AppPaths.getStorageDir() + "Maps");
            }
        });

        boardMenu.add(menuItem);

        menuItem = new SoundMenuItem(Strings.get("MakeYourOwnMap"));
        menuItem.setActionCommand("showMapNotes");
        // Routed to MainMenu's listener, so "showMapNotes" needs no branch in this class.
        menuItem.addActionListener(MainMenu.getInstance());
        boardMenu.add(menuItem);

        menuBar.add(boardMenu);

        // Options menu
        menuBar.add(MainMenu.getInstance().getOptionsMenu());

        menuBar.add(MainMenu.getInstance().getHelpMenu());

        return menuBar;
    }

    /**
     * Action Events ********************************************************
     */

    private void confirmSurrender(boolean requestPauseAfterwards) {
        // Surrender is the first option, so choosing it returns index 0, which equals
        // JOptionPane.YES_OPTION. Picking Fight On or closing the dialog does nothing. The
        // surrender goes to the server as a chat command, and terminate() follows only when
        // requestPauseAfterwards is true; the Game menu passes false.
        Object[] options = { Strings.get("Surrender"), Strings.get("FightOn"), };
        int n = Dialogs.showOptionDialog(frame, Strings.get("surrenderquestion"), "", options, "");

        if (n == JOptionPane.YES_OPTION) {
            sendLine("CHAT: /surrender");

            if (requestPauseAfterwards)
                terminate();
        }
    }

    /**
     * Compares the action command against each literal with "literal".equals(aCom), so a null
     * command matches no branch. Any exception from a branch is printed and swallowed, so it never
     * reaches the Swing event thread.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            String aCom = event.getActionCommand();

            if ("playerInfoToggle".equals(aCom)) {
                mapPanel.togglePlayerInfo();
            } else if ("showBonuses".equals(aCom)) {
                toggleBonuses();
            } else if ("finishedMoves".equals(aCom)) {
                finishMoves();
            } else if ("recruit".equals(aCom)) {
                warnNoCastle();
            } else if ("replay".equals(aCom)) {
                restartGame();
            } else if ("surrender".equals(aCom)) {
                confirmSurrender(false);
            } else if ("screenshot".equals(aCom)) {
                // mkdirs leaves an existing folder as it is, so the same folder is reused on every
                // screenshot.
                String folder = AppPaths.getStorageDir() + "Screenshots" + File.separator;
                new File(folder).mkdirs();
                String path = folder + game.mapTitle;

                // The round suffix is added only from round 2 on; round 1 gives just the map
                // title.
                if (game2.round > 1)
                    path += " round " + game2.round;
                // Append a counter so an existing screenshot is not overwritten
                if (new File(path + ".png").exists()) {
                    // Worked example: if "Alps.png" and "Alps.1.png" exist, the loop stops at
                    // index 2 and the base name becomes "Alps.2".
                    int index = 1;
                    while (new File(path + "." + index + ".png").exists())
                        index++;
                    path += "." + index;
                }

                GraphicsUtil.saveScreenshot(mapPanel, path, Preferences2.getBoolean("makeScreenshotThumbnail", false), mapPanel.map, mapPanel.overlay, AppConfig.isVox);
                GraphicsUtil.saveScreenshot(mapPanel, path, Preferences2.getBoolean("makeScreenshotThumbnail", false), mapPanel.map, mapPanel.overlay);

                showMessage("A screenshot has been saved in: \n" + folder);
            } else if ("saveGame".equals(aCom)) {
                trySaveGame();
            } else if ("undoMenu".equals(aCom)) {
                undo();
            } else if ("redoMenu".equals(aCom)) {
            } else if ("undoAllMenu".equals(aCom)) {

                // With an empty command list it only beeps. Otherwise it cancels the local
                // player's commands, refreshes the unit display and repaints, then resends the
                // human moves so the server sees what is left.
                if (game2.getCommands().size() != 0) {
                    undoSound.play();
                    game2.cancelCommandsFor(getPlayer(currentPlayer));
                    mapPanel.updateUnitDisplay();
                    mapPanel.repaint();
                    sendHumanMoves();
                } else
                    Platform.beep();
            } else if ("resizeBigger".equals(aCom)) {
                // Each step scales the current zoom by 5 percent rather than adding a fixed
                // amount, so steps grow with the zoom level.
                setZoom(zoom * 1.05);
            } else if ("resizeSmaller".equals(aCom)) {
                setZoom(zoom * 0.95);
            } else if ("resizeMapToOriginal".equals(aCom)) {
                setZoom(1.0);
            } else if ("resizeMapToFit".equals(aCom)) {
                fitMapToScreen();
            } else if ("resizeFullscreen".equals(aCom)) {
                toggleFullScreen();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pops the most recent own command; null means there is nothing left to undo, so it just
     * beeps. Only a BuildCommand changes unit counts, so only that case refreshes the unit display
     * before the repaint. The moves are then resent after every successful undo.
     */
    protected void undo() {
        Command com = game2.popOwnCommand();

        if (com == null) {
            Platform.beep();
        } else {

            undoSound.play();

            if (com instanceof BuildCommand) {
                mapPanel.updateUnitDisplay();
            }
            mapPanel.repaint();
            sendHumanMoves();
        }
    }

    /**
     * Removes the overlay buttons and resets the map panel before the game starts again. "/start"
     * matches no local branch in processChatInput, so it falls through and is sent as "CHAT:
     * /start".
     */
    protected void restartGame() {
        if (config != null)
            contentPanel.remove(config);
        if (bottomOverlay != null)
            contentPanel.remove(bottomOverlay);
        contentPanel.repaint();
        mapPanel.reset();
        processChatInput("/start");
    }

    /**
     * Refreshes AppPaths, flips the flag, then asks the map to redraw its bonuses in that order.
     */
    public void toggleBonuses() {
        AppPaths.refresh();
        bonusesVisible = !bonusesVisible;
        mapPanel.refreshBonuses();
    }

    /**
     * Always uses the first screen device. On Mac it only beeps, and fullScreen stays unchanged.
     */
    protected void toggleFullScreen() {
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];

        if (Platform.isMac) {
            Platform.beep();
        } else {
            if (!fullScreen) {
                // The listener comes off the old frame before dispose, so closing that frame does
                // not reach this object's window callbacks; it is attached to the new frame
                // afterwards.
                frame.removeWindowListener(this);

                // The existing content pane is moved into the new undecorated, non-resizable
                // frame, so the map, chat and scroll state carry over instead of being rebuilt.
                PersistentFrame fullScreenFrame = new PersistentFrame(frame.getTitle());
                fullScreenFrame.setResizable(false);
                fullScreenFrame.setUndecorated(true);
                fullScreenFrame.setContentPane(frame.getContentPane());
                if (Platform.isMac)
                    fullScreenFrame.setJMenuBar(frame.getJMenuBar());
                frame.dispose();
                fullScreenFrame.addWindowListener(this);

                device.setFullScreenWindow(fullScreenFrame);

                frame = fullScreenFrame;
                // After entering full screen the map is fitted to the screen.
                fitMapToScreen();
            } else {

                this.autoStart = true;

                frame.removeWindowListener(this);

                // Leaves full-screen mode before disposing the frame, then builds a normal frame.
                // That frame restores its position under the "voxframe" key, is shown, and gets
                // the zoom reset to 1.0.
                device.setFullScreenWindow(null);
                frame.dispose();

                PersistentFrame nonFullScreenFrame = new PersistentFrame(frame.getTitle());
                nonFullScreenFrame.setContentPane(frame.getContentPane());

                if (Platform.isMac)
                    nonFullScreenFrame.setJMenuBar(createMenuBar(nonFullScreenFrame));

                nonFullScreenFrame.setPositionKey("voxframe");
                nonFullScreenFrame.addWindowListener(this);

                frame = nonFullScreenFrame;
                frame.show();
                setZoom(1.0);
            }
            // Flipped after either branch, so the next call takes the opposite path.
            fullScreen = !fullScreen;
        }
    }

    protected void updatePlayerColors() {
        // One color per player, where array slot x holds player x's color, handed to the bottom
        // bar as a whole.
        Color colors[] = new Color[getPlayerCount()];
        for (int x = 0; x < colors.length; x++) {
            colors[x] = getPlayer(x).getColor();
        }
        bottomBar.setColors(colors);
    }

    @Override
    public void moveUnit(int s, int d) {
        // Forwards to setUnitState: the first argument is the territory, the second the unit
        // count, with moving set to false.
        setUnitState(s, d, false);
    }

    @Override
    public void setUnitState(int territory, int units, boolean moving) {
        mapPanel.setUnitState(territory, units, moving);
    }

    @Override
    public void processChatInput(String message) {

        // Local commands are handled here. Any other text, including slash commands not listed, is
        // sent to the server prefixed with "CHAT: ". Exceptions are printed and swallowed.
        try {
            if (message.startsWith("/set ")) {
                // Worked cases: "/set k 5" parses 5 and stores an int. "/set k false" fails
                // parseInt and stores a boolean false. "/set k" has no parts[2], so the index
                // error is caught and the boolean true is stored.
                String[] parts = StringUtil.split(message, " ");
                if (parts == null || parts.length < 2) {
                    showStatus("Improper usage. Example: /set makeScreenshotThumbnail true");
                } else {

                    boolean value;
                    if (parts.length < 3)
                        value = true;
                    else
                        value = new Boolean(parts[2]).booleanValue();

                    try {
                        int intValue = Integer.parseInt(parts[2]);
                        showStatus("Setting local switch: " + parts[1] + " to " + intValue);

                        Platform.debug("Setting switch: " + parts[1] + " to " + intValue);
                        Preferences2.setInt(parts[1], intValue);
                    } catch (Exception exception) {
                        showStatus("Setting local switch: " + parts[1] + " to " + value);

                        Platform.debug("Setting switch: " + parts[1] + " to " + value);
                        Preferences2.setBoolean(parts[1], value);
                    }
                }
            } else if (message.equalsIgnoreCase("/end")) {
                finishMoves();
            } else if (message.equalsIgnoreCase("/help") || message.equalsIgnoreCase("/?")) {
                MainMenu.openInstructions();
            } else if (message.equals("/i")) {
                showStatus("Enter a player name to lookup online. /i player");
            } else if (message.trim().equals("/")) {
                completeChatCommand(message);
                chatSound.play();
            } else if (message.startsWith("/i ")) {
                // The name is everything after the first space and is URL-encoded as UTF-8 before
                // it goes into the lookup address.
                String name = message.substring(message.indexOf(" ") + 1);
                BrowserLauncher.openURL("http://rankings.example/vox/rankings/user/" + URLEncoder.encode(name, "UTF-8"));
            } else if (message.equalsIgnoreCase("/printunicode")) {
                showMessage2("Unicode test:");
                dumpCharacterTable();
            } else {
                sendLine("CHAT: " + message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public JButton getDefaultButton2() {
        // Reads from whichever frame is current, so after a full-screen swap it answers for the
        // new frame.
        return frame.getRootPane().getDefaultButton();
    }

    @Override
    public JMenuBar getMenuBar(JFrame parent) {
        // ignored. See createMenuBar().
        return null;
    }

    @Override
    public void onWindowEvent(WindowEvent e) {
        // ignored.
    }

    /**
     * Returns the input possibly extended. An empty input returns empty. A leading backtick is
     * stripped, the rest is completed, and the backtick is put back. Otherwise the text after the
     * first space is the prefix, matched without regard to case; with no space, firstSpace is -1,
     * so the whole word is the prefix.
     */
    @Override
    public String completeChatCommand(String word) {
        if ("".equals(word)) {
            return "";
        } else if (word.startsWith("`")) {
            return "`" + completeChatCommand(word.substring(1));

        } else {

            int firstSpace = word.indexOf(" ");
            String firstWord = word.substring(firstSpace + 1);

            String cleanIt = firstWord.toLowerCase();

            List list = new ArrayList();

            // "/map " completes against the plugin file list, and "/play " completes against
            // player names.
            if (word.startsWith("/map ")) {
                Vector maps = PluginManager2.getInstance().listPluginFiles();

                for (int i = 0; i < maps.size(); i++) {
                    String name = (String) maps.get(i);
                    if (name.toLowerCase().startsWith(cleanIt)) {
                        list.add(name);
                    }
                }
            } else if (word.startsWith("/play ")) {
                for (int i = 0; i < game.vplayers.size(); i++) {
                    Player player = (Player) game.vplayers.get(i);
                    if (player.getName().toLowerCase().startsWith(cleanIt)) {
                        list.add(player.getName());
                    }
                }
            } else if (word.startsWith("/")) {
                // Each command is offered when it begins with the typed word. This test is
                // case-sensitive and uses the whole word, so "/s" offers "/start" and
                // "/surrender". "/map " keeps its trailing space, so one match leaves the input
                // ready for a map name.
                if ("/debug".startsWith(word))
                    list.add("/debug");
                if ("/desc".startsWith(word))
                    list.add("/desc");
                if ("/end".startsWith(word))
                    list.add("/end");
                if ("/guest".startsWith(word))
                    list.add("/guest");
                if ("/help".startsWith(word))
                    list.add("/help");
                if ("/i".startsWith(word))
                    list.add("/i");
                if ("/play".startsWith(word))
                    list.add("/play");
                if ("/map ".startsWith(word))
                    list.add("/map ");
                if ("/me".startsWith(word))
                    list.add("/me");
                if ("/start".startsWith(word))
                    list.add("/start");
                if ("/surrender".startsWith(word))
                    list.add("/surrender");
                if ("/t".startsWith(word))
                    list.add("/t");
                if ("/users".startsWith(word))
                    list.add("/users");
                if ("/waiting".startsWith(word))
                    list.add("/waiting");
            }

            // complete player names regardless.
            for (int i = 0; i < game.vplayers.size(); i++) {
                Player player = (Player) game.vplayers.get(i);
                if (player.getName().toLowerCase().startsWith(cleanIt)) {
                    list.add(player.getName());
                }
                if ((player.nickname != null) && player.nickname.toLowerCase().startsWith(cleanIt)) {
                    list.add(player.nickname);
                }
            }

            if (list.size() == 0) {
                // Nothing matched: retry with the last word only
                int lastSpace = word.lastIndexOf(" ");
                // Equal first and last spaces, including both being -1 with no space at all, mean
                // there is no shorter word to retry: it reports and returns the word unchanged.
                // Otherwise, for "/t hi bo" with firstSpace 2 and lastSpace 5, it recurses on "bo"
                // and keeps "/t hi ".
                if (lastSpace == firstSpace) {
                    showStatus(Strings.get("Nocompletions") + " " + firstWord);
                    return word;
                } else {
                    String rest = word.substring(lastSpace + 1);
                    return word.substring(0, lastSpace + 1) + completeChatCommand(rest);
                }
            } else if (list.size() == 1) {
                // A single match replaces everything after the first space: "/map al" with only
                // "Alps" gives "/map Alps". With no space the prefix is empty, so "/st" becomes
                // "/start".
                String completion = (String) list.get(0);
                return word.substring(0, firstSpace + 1) + completion;
            } else {
                // Several matches are listed in the status line, comma-separated, and the input is
                // extended only to their common prefix; for "/s" that is still "/s".
                StringBuffer sb = new StringBuffer(Strings.get("Possiblecompletions") + " ");
                for (int i = 0; i < list.size(); i++) {
                    sb.append(list.get(i));
                    if (i + 1 != list.size())
                        sb.append(", ");
                }
                showStatus(sb.toString());
                return word.substring(0, firstSpace + 1) + StringUtil.commonPrefix(list);
            }
        }
    }

    @Override
    public void onEscapePressed() {
        // Logs at level 1, then drops the current map selection.
        Platform.log("Client.escapePressed", 1);
        mapPanel.cancelSelection();
    }

    @Override
    public void forwardKeyEvent(KeyEvent event) {
        // Key events are handled entirely by the map panel.
        mapPanel.handleKeyEvent(event);
    }

    @Override
    public Object asObject() {
        return this;
    }

    @Override
    public void selectPlayer2(int playerId) {
        // Selecting a player only changes what the map panel shows.
        mapPanel.selectPlayer(playerId);
    }

    @Override
    public boolean isBoardBusy() {
        // Busy and locked states are answered by mapPanel; this class keeps no flags of its own
        // for them.
        return mapPanel.isBusy();
    }

    @Override
    public boolean isLocked() {
        return mapPanel.isLocked();
    }

}
