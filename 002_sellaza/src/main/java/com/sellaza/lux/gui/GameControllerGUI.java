/*
 * Runs one game in its own Swing window. It builds the frame, the scrolling board view, the button
 * bar and, for network games, a chat split; it loads the board on a background thread and then
 * starts the world on a thread of its own. While the game runs, the world's callbacks swap buttons
 * in armySelector and put tutorial text into luxView. Which buttons show is decided by
 * nextMapButtonVisible, gameIsOver, continentMode and whether the cards view is open. The map
 * scale comes from setBoardSize at load time and from doResize when the user asks, and both write
 * it to the board's "rz_" preference. The tutorial flags are static, so every game in the process
 * shares them; they are read from preferences on each load and written back at game over and at
 * kill.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.BoardCache;
import com.sellaza.lux.Card;
import com.sellaza.lux.CardSequence;
import com.sellaza.lux.LoadBoard;
import com.sellaza.lux.LuxOptions;
import com.sellaza.lux.LuxWorld;
import com.sellaza.lux.net.NetBoss;
import com.sellaza.lux.plugin.PluginRater;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.EventThread;
import com.sellaza.tools.FolderLauncher;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.SwingTool;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSMenuItem;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSTextField;
import com.sellaza.widgets.SoundEffect;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.net.URLEncoder;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * There is one instance for each game window. The instance is its own listener for window,
 * window-state, component, scroll-bar and menu events, and actionPerformed dispatches menu
 * commands by their action command string.
 */
public class GameControllerGUI extends GameControllerAbstract implements Runnable, WindowListener, ActionListener, ComponentListener, WindowStateListener, AdjustmentListener {
    
    /**
     * goFullscreen and toggleFullscreen replace this frame rather than changing it, and kill sets
     * it to null. Code that keeps its own reference across those calls ends up holding a disposed
     * frame.
     */
    public SSFrame boardWindow;
    public LuxView luxView;
	/**
	 * Created lazily by the first createBoardWindow call and then shared by all games, because the
	 * field is static.
	 */
	protected static SoundEffect yourTurnSound;
    public WidthBar widthBar;
    public ArmySelector armySelector;
    protected JPanel bottomRow, bottomRow2;
    /**
     * There is a single glue instance. Adding a component to a Swing container first takes it out
     * of its current parent, so each armySelector.add(spacerGlue) or add(button) below moves that
     * component to the end of the row instead of adding a copy. The many add calls therefore act
     * as reorderings.
     */
    protected Component spacerGlue = Box.createHorizontalGlue();
    protected JMenu themeMenu;
    
    // This is what the content pane holds if there is NO chat view
    protected JPanel gamePanel;
    
    // If there IS a chat view we have this instead of gamePanel
    protected JSplitPane splitPane;
    
    /**
     * makeJMenuBar reassigns this field on every call, so toggleContinentBonuses only updates the
     * check box of the most recently built menu bar.
     */
    protected JCheckBoxMenuItem showContinentsMenuItem;
    
    protected JScrollPane scroller;
    protected JLabel spacerLabel, spacerLabelInitial;
    /**
     * Each action is shared by a button and a menu item, so a single setEnabled or putValue call
     * changes both controls.
     */
    protected AbstractAction endGameAction, cardsAction, fortifyAction, endTurnAction, cashCardsAction, nextMapAction, bonusesAction;
    SSButton buttonNextMap, buttonCards, buttonInfo, buttonFortify, buttonEndTurn, buttonCashCards, buttonReplay, buttonGameOptions, buttonBonuses;
    /**
     * Set by lostServer(). windowClosing checks it so that a network game whose connection has
     * dropped closes without asking the user anything.
     */
    protected boolean lostServer = false;

    // Tutorial messages that have not been shown yet
    protected static boolean tutorialStart = true;
    protected static boolean tutorialStart2 = true;
    protected static boolean tutorialStart3 = true;
    protected static boolean tutorialPlaceInitialArmies = true;
    protected static boolean tutorialAttackDraw = true;
    protected static boolean tutorialTookCountry = true;
    protected static boolean tutorialEliminatedPlayer = true;
    protected static boolean tutorialAttackPhase = true;
    protected static boolean tutorialStartTurn = true;
    protected static boolean tutorialStartTurnWithSet = true;
    protected static boolean tutorialFirstCard = true;
    protected static boolean tutorialFirstFortifyPhase = true;
    protected static boolean tutorialPlaceInitialArmiesAll = true;
    protected static boolean tutorialMoveInArmies = true;
    protected static boolean tutorialShowCards = true;
    protected static boolean tutorialCashCards = true;
    protected static boolean tutorialIncomes = true;
    protected static boolean tutorialDoneMovingIn = true;


    /**
     * The board name and scale of the last doResize. setBoardSize reuses resizedPercent when the
     * same board loads again, for example on a replay, instead of working the size out afresh.
     */
    public String resizedMap = null;
    public double resizedPercent = 1;
    /**
     * Starts as true so that windowStateChanged ignores zoom events until the first setBoardSize
     * pass has finished laying out the window. doResize sets it again for the length of each
     * resize.
     */
    private boolean resizeInProgress = true;
    private static SoundEffect cashCardsSound = new SoundEffect("cashCards.wav");
    /**
     * Height given to the chat panel. setBoardSize only ever raises it, to whatever height the
     * chat panel currently has, so a chat pane the user has enlarged keeps its size on the next
     * map.
     */
    private int CHATPANEL_HEIGHT = 166;
    /**
     * Text colour of the buttons on the in-game menu screens.
     */
    static Color buttonColor = new Color(77, 64, 222);
    /**
     * True while the board is in a fullscreen frame (toggleFullscreen).
     */
    public boolean fullscreen = false;


    /**
     * Creates a new GameController with the specified options.
     *
     * <b>Note:</b> This constructor creates the view system for you and starts the game.
     * @param ops The <tt>Options</tt> to use for setting up a LuxWorld.
     * @param masterControl If true, this GameController will be the authoratative source for what happens, and will synchronise all other games (if any)
     * @param netBoss If non-null, this GameController's players will be matched to NetConnections in it's netBoss
     */
    public GameControllerGUI(LuxOptions ops, boolean masterControl, NetBoss netBoss) {
        // super sets up ops, masterControl and netBoss. The game then registers with the
        // LuxController singleton before startGame spawns the loading thread, so the controller
        // already knows the game while it is still loading.
        super(ops, masterControl, netBoss);
        LuxController.getInstance().addGame(this);
        startGame();
    }


    /**
     * Creates a new GameController with the specified options
     *
     * @param ops The <tt>Options</tt> to use for setting up a LuxWorld.
     * @param masterControl If true, this GameController will be the authoratative source for what happens, and will synchronise all other games (if any)
     * @param netBoss If non-null, this GameController's players will be matched to NetConnections in it's netBoss
     * @param forApplet If true, do nothing here. Wait for startGame() to be called to load.
     */
    public GameControllerGUI(LuxOptions ops, boolean masterControl, NetBoss netBoss, boolean forApplet) {
        super(ops, masterControl, netBoss);
        // When forApplet is true the game is neither registered nor started. The caller must call
        // startGame itself, and because LuxController is not told about the game, makeJMenuBar may
        // find no instance and leave out the main menus.
        if (!forApplet) {
            LuxController.getInstance().addGame(this);
            startGame();
        }
    }
    
    /**
     * Moves the content pane and menu bar into a non-resizable frame on the first screen. The
     * listeners added in createBoardWindow are not carried over; the previous frame is disposed.
     */
    public void goFullscreen() {


        // Always uses the first screen device, whichever screen the board window is on.
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getScreenDevices()[0];
        
        SSFrame newWindow = new SSFrame(boardWindow.getTitle());
        newWindow.setResizable(false);
        
        // The content pane and menu bar are moved, not copied, so the old frame is left empty. It
        // is disposed only after the new frame has taken over the screen.
        newWindow.setContentPane(boardWindow.getContentPane());
        newWindow.setJMenuBar(boardWindow.getJMenuBar());
        
        device.setFullScreenWindow(newWindow);
        
        boardWindow.dispose();
        boardWindow = newWindow;
    }

    /**
     * Goes fullscreen, or back from fullscreen into a decorated board window with a new menu bar.
     */
    public void toggleFullscreen() {
        // The fullscreen flag is flipped at the end, after either branch, so it reflects the new
        // state only once the frame swap has finished.
        if (!fullscreen) {
            goFullscreen();
        } else {
            // Passing null leaves exclusive fullscreen before a decorated frame is built again.
            // That frame gets this object as its window and window-state listener, and uses
            // DO_NOTHING_ON_CLOSE so that closing goes through windowClosing.
            GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].setFullScreenWindow(null);

            SSFrame newWindow = new SSFrame(boardWindow.getTitle());
            newWindow.setLocationID("BoardWindow");
            newWindow.setContentPane(boardWindow.getContentPane());
            // A new menu bar is built rather than moved across, which also points
            // showContinentsMenuItem at the new check box.
            newWindow.setJMenuBar(makeJMenuBar(null));
            newWindow.addWindowListener(this);
            newWindow.addWindowStateListener(this);
            newWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            boardWindow.hide();
            boardWindow.dispose();
            boardWindow = newWindow;
            boardWindow.pack();
            boardWindow.show();
        }
        fullscreen = !fullscreen;
    }

    /**
     * Shows the in-game menu over the board, inside the board window.
     */
    public void showMenuInline() {
        // The menu view gets the board window and this controller, and takeControl hands the
        // window over to it.
        new MenuView(boardWindow, this).takeControl();
    }

    /**
     * Builds the frame and every widget the game uses, without loading the board. It runs once, on
     * the first run(); later maps reuse all of it. Every action has to exist before makeJMenuBar
     * is called, because the menu items wrap those same action objects.
     */
    private void createBoardWindow() {
        
        boardWindow = new SSFrame("Lux Delux");
        boardWindow.setLocationID ("BoardWindow");
        // -100 is a marker meaning the stored window position is missing. In that case both
        // coordinates are seeded with 0 so the frame, whose location ID is "BoardWindow", gets a
        // defined starting position.
        if (Prefs.getInt("BoardWindowWindowX", -100) == -100) {
            Prefs.putInt("BoardWindowWindowX", 0);
            Prefs.putInt("BoardWindowWindowY", 0);
        }
        boardWindow.addWindowListener(this);
        boardWindow.addWindowStateListener(this);
        boardWindow.setResizable(true);
        boardWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // luxView is briefly the content pane so that it is on screen while init runs. The
        // JScrollPane created below then takes it over as its view, and the content pane is
        // replaced at the end of this method.
        luxView = new LuxView(this);
        boardWindow.setContentPane(luxView);
        // These dimensions don't matter that much. Resized shortly afterwards anyway.
        boardWindow.setSize(400, 250);
        boardWindow.show();     
        luxView.init();
        
		// Sound effect when your turn in a game starts
		if (yourTurnSound == null) {
		    yourTurnSound = new SoundEffect("yourTurn.wav");
		}
		
        // Make the buttons
        cardsAction = new cardsAction();
        cashCardsAction = new CashCardsAction();
        fortifyAction = new FortifyAction();
        endTurnAction = new EndTurnAction();
        endGameAction = new EndGameAction();
        nextMapAction = new NextMapAction();
        // Cashing stays disabled until clickCardsRunnable or ensureCanCashRunnable finds a set the
        // current local player can cash.
        cashCardsAction.setEnabled(false);
		
		bonusesAction = new BonusesAction();
		
        // Must come after all the actions above exist, since makeJMenuBar builds SSMenuItems from
        // cardsAction, cashCardsAction, fortifyAction, endTurnAction and endGameAction.
        boardWindow.setJMenuBar(makeJMenuBar(null));
        
        buttonNextMap = new SSButton(nextMapAction);
        buttonCards = new SSButton(cardsAction);
        buttonInfo = new SSButton(new InfoAction());
        buttonFortify = new SSButton(fortifyAction);
        buttonEndTurn = new SSButton(endTurnAction);
        buttonCashCards = new SSButton(cashCardsAction);
        buttonReplay = new SSButton(new ReplayAction());
        buttonGameOptions = new SSButton(new GameOptionsAction());
		buttonBonuses = new SSButton(bonusesAction);
        spacerLabel = new JLabel("                    ");

        // In a network game the buttons cannot take focus. Clicking them then leaves keyboard
        // focus where it was, such as in the chat field that focusChatField places the caret in
        // further down.
        buttonNextMap.setFocusable(netBoss == null);
        buttonCards.setFocusable(netBoss == null);
        buttonInfo.setFocusable(netBoss == null);
        buttonFortify.setFocusable(netBoss == null);
        buttonEndTurn.setFocusable(netBoss == null);
        buttonCashCards.setFocusable(netBoss == null);
        buttonReplay.setFocusable(netBoss == null);
        buttonGameOptions.setFocusable(netBoss == null);
		buttonBonuses.setFocusable(netBoss == null);
        
        if (SS.isMacintosh) {
            // A colour with zero alpha, set as the background of each button when SS.isMacintosh
            // is true.
            Color trans = new Color(0f,0f,0f,0f);
            buttonNextMap.setBackground(trans);
            buttonCards.setBackground(trans);
            buttonInfo.setBackground(trans);
            buttonFortify.setBackground(trans);
            buttonEndTurn.setBackground(trans);
            buttonCashCards.setBackground(trans);
            buttonReplay.setBackground(trans);
            buttonGameOptions.setBackground(trans);
            buttonBonuses.setBackground(trans);
        }    

        gamePanel = new JPanel();
        gamePanel.setLayout(new BoxLayout(gamePanel, BoxLayout.Y_AXIS));
        gamePanel.setFocusable (false);

        // The width bar sits on the west side of bottomRow and the army selector fills the rest.
        // setBoardSize may later move armySelector into a row of its own.
        widthBar = new WidthBar(300, 34, this);
        widthBar.setSize(300, 34);
        widthBar.setFocusable(false);

        // 2nd row is the ArmySelector ("Cards, Bonuses, Info, .... Next Map")
        armySelector = new ArmySelector(400, this);
        armySelector.setFocusable (false);
        
        int vgap = 5;
        if (SS.isMacintosh) vgap = 2;

        // Buttons are laid out left to right in the order they were added. That is why the add and
        // remove sequences elsewhere decide the visible order.
        armySelector.setLayout(new BoxLayout(armySelector, BoxLayout.X_AXIS));
        bottomRow = new JPanel(new BorderLayout());
        bottomRow.setFocusable (false);
        bottomRow.add(widthBar,"West");
        bottomRow.add(armySelector,"Center");
        bottomRow.setBackground(Color.BLACK);

        // Wrapping luxView here takes it out of the content pane it was put in above.
        scroller = new JScrollPane(luxView);
        
        // Removes the border, saves a bit of width.
        scroller.setBorder(null);

        // Faster scrolling speed for arrow keys
        scroller.getVerticalScrollBar().setUnitIncrement(16);
        scroller.getHorizontalScrollBar().setUnitIncrement(16);

        // Scroll events trigger a luxView repaint in adjustmentValueChanged once a drag has ended.
        scroller.getHorizontalScrollBar().addAdjustmentListener(this);
        scroller.getVerticalScrollBar().addAdjustmentListener(this);

        scroller.setOpaque(true);
        scroller.setFocusable(false);
        scroller.setPreferredSize (new Dimension(300, 200));
        gamePanel.add(scroller);

        gamePanel.add(bottomRow);
        
        gamePanel.setOpaque(true);

        gamePanel.setBackground(Color.BLACK);

        // With a network connection, the content pane is a vertical split pane with the game on
        // top and the chat view from netBoss below. Without one, the content pane is gamePanel
        // itself.
        if (netBoss != null) {
            // Do the split pane version
            gamePanel.setMinimumSize(new Dimension (300, 200));
            
            netBoss.getChatView().setMinimumSize(new Dimension(300, 100));
            
            // The netBoss has it's own chatView and it's not added to anything when created.
            netBoss.prepForDrawer();
            
            // The chat view must have been through prepForDrawer before the split pane takes it.
            // toggleChatWindow repeats that call each time the view goes back into the split.
            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, gamePanel, netBoss.getChatView());
            splitPane.setOneTouchExpandable(true);
            splitPane.setContinuousLayout(true);
            splitPane.setBorder(null);
            splitPane.setOpaque(true);
            
            splitPane.setFocusable(false);
            boardWindow.setContentPane(splitPane);
            
            // Make sure the caret is in the ChatView's JTextField
            netBoss.focusChatField();
        }
        else {
            boardWindow.setContentPane(gamePanel);
        }
        

    }

    /**
     * Builds a complete menu bar. When forWindow is null the bar belongs to the board window and
     * also gets the End Game item. Any other window only passes forWindow on to the File menu
     * builder. Items that do not come from an action carry an action command string, which
     * actionPerformed handles.
     */
    public JMenuBar makeJMenuBar(JFrame forWindow) {

        JMenuBar menuBar = new JMenuBar();

        // An applet game has no main window (LuxController), and so no File/Edit/Online/Radio/Help menus.
        boolean mainMenus = LuxController.getInstance() != null;
        JMenu menu;
        // The File and Edit menus come first, and Online, Radio and Help are appended last, so the
        // game's Game and Board menus sit between them.
        if (mainMenus) {
            menuBar.add(LuxController.getInstance().makeFileMenu(forWindow));
            menuBar.add(LuxController.getInstance().makeEditMenu());
        }

        menu = new JMenu(Translator.getString("Game"));
        if (!SS.isMacintosh) menu.setMnemonic(KeyEvent.VK_G);

        JMenuItem menuItem = new JMenuItem(Translator.getString("PlayerInfo"));
        // getMenuShortcutKeyMask picks the platform's usual shortcut modifier, so each accelerator
        // follows the platform convention without a per-platform branch.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.setActionCommand("playerInfoToggle");
        menuItem.addActionListener(this);
        menu.add(menuItem);

        showContinentsMenuItem = new JCheckBoxMenuItem(Translator.getString("ShowContinents"));
        menuItem = showContinentsMenuItem;
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.setActionCommand("showContinents");
        menuItem.addActionListener(this);
        menu.add(menuItem);

        // These items share their action objects with the bar buttons, so enabling or disabling
        // cards, cash, fortify or end turn shows up in both places.
        menu.add(menuItem = new SSMenuItem(cardsAction));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        menu.add(menuItem = new SSMenuItem(cashCardsAction));

        menu.add(menuItem = new SSMenuItem(fortifyAction));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        menu.add(menuItem = new SSMenuItem(endTurnAction));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        menu.addSeparator();
        menu.add(menuItem = new SSMenuItem(new SaveGameAction()));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        
        menuItem = new SSMenuItem(Translator.getString("Screenshot"));
        // ALT is added to the modifier so this item does not collide with Save Game, which uses
        // the same S key.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | Event.ALT_MASK));
        menuItem.setActionCommand("screenshot");
        menuItem.addActionListener(this);
        menu.add(menuItem);

        menu.addSeparator();
        menuItem = new SSMenuItem(new ReplayAction());
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | Event.ALT_MASK));
        menuItem.setActionCommand("replay");
        menuItem.addActionListener(this);
        menu.add(menuItem);

        // Only the board window's own bar can end the game.
        if (forWindow == null) {
            menu.add(menuItem = new SSMenuItem(endGameAction));
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        menuBar.add(menu);

        menu = new JMenu(Translator.getString("Board"));
        if (!SS.isMacintosh) menu.setMnemonic(KeyEvent.VK_B);

        menuItem = new SSMenuItem (Translator.getString("ResizeMapLarger"));
        menuItem.setActionCommand ("resizeBigger");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.addActionListener(this);
        menu.add(menuItem);

        menuItem = new SSMenuItem (Translator.getString("ResizeMapSmaller"));
        menuItem.setActionCommand ("resizeSmaller");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.addActionListener(this);
        menu.add(menuItem);

        menuItem = new SSMenuItem (Translator.getString("Tooriginalsize"));
        menuItem.setActionCommand ("resizeMapToOriginal");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.addActionListener(this);
        menu.add(menuItem);

        menuItem = new SSMenuItem (Translator.getString("Tofitscreen"));
        menuItem.setActionCommand ("resizeMapToFit");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menuItem.addActionListener(this);
        menu.add(menuItem);

        menu.addSeparator();
        menuItem = new SSMenuItem (Translator.getString("GotoSavedBoards"));
        menuItem.setActionCommand ("gotoSavedBoard");
        menuItem.addActionListener(this);
        menu.add(menuItem);

        menuItem = new SSMenuItem (Translator.getString("SaveBoard"));
        menuItem.setActionCommand ("saveBoard");
        menuItem.addActionListener(this);
        menu.add(menuItem);

        menuItem = new SSMenuItem (Translator.getString("DeleteBoard"));
        menuItem.setActionCommand ("deleteBoard");
        menuItem.addActionListener(this);
        menu.add(menuItem);
		
        menu.addSeparator();		
        // The command suffix is the star count. actionPerformed cuts off the first 7 characters of
        // the command, so "rateMap5" becomes rating 5.
        menuItem = new SSMenuItem (Translator.getString("RateMap") + " " + "\u2605\u2605\u2605\u2605\u2605");
        menuItem.setActionCommand ("rateMap5");
        menuItem.addActionListener(this);
        menu.add(menuItem);
		
        menuItem = new SSMenuItem (Translator.getString("RateMap") + " " + "\u2605\u2605\u2605\u2605");
        menuItem.setActionCommand ("rateMap4");
        menuItem.addActionListener(this);
        menu.add(menuItem);
		
        menuItem = new SSMenuItem (Translator.getString("RateMap") + " " + "\u2605\u2605\u2605");
        menuItem.setActionCommand ("rateMap3");
        menuItem.addActionListener(this);
        menu.add(menuItem);
		
        menuItem = new SSMenuItem (Translator.getString("RateMap") + " " + "\u2605\u2605");
        menuItem.setActionCommand ("rateMap2");
        menuItem.addActionListener(this);
        menu.add(menuItem);
		
        menuItem = new SSMenuItem (Translator.getString("RateMap") + " " + "\u2605");
        menuItem.setActionCommand ("rateMap1");
        menuItem.addActionListener(this);
        menu.add(menuItem);
		
        menuBar.add(menu);

        if (mainMenus) {
        menuBar.add(LuxController.getInstance().makeOnlineMenu());

        menuBar.add(LuxController.getInstance().makeRadioMenu());

        menuBar.add(LuxController.getInstance().makeHelpMenu());
        }

        
        return menuBar;
    }

    /**
     * Every call starts a new thread running run(). playNextMap calls it again for the next map,
     * and because boardWindow already exists by then, that run skips window creation.
     */
    public void startGame() {
        new Thread(this, "GameControllerGUI").start();
    }


    // ----------------------  Threaded startGame() ------------------------ //

    public void setBoardSize() {
		// The resize work has to happen on the Swing event thread, while run() calls this from the
		// loading thread. runInEventThread hands the work to setBoardSizeRunnable.
		EventThread.runInEventThread(setBoardSizeRunnable);
    }
    
    Runnable setBoardSizeRunnable = new Runnable() {
		public void run() {
			// Returns early when the view's preferred size already equals the board size in ops,
			// so no repacking happens and the user's window layout is kept.
			Dimension oldSize = luxView.getPreferredSize();
			
			if (oldSize.width == ops.width && oldSize.height == ops.height)
			{
				debug("Board is the same size as it is now. Calling off the setBoardSize().");
				return;
			}
			
			// When the same board was resized earlier, for example on a replay, the stored scale
			// is reapplied and the window is not rebuilt.
			if (resizedMap != null && resizedMap.equals(ops.boardName())) {
				luxView.prepareToResizeMap(resizedPercent);
				debug("Resized this map. Calling off the setBoardSize().");
				return;
			}
			
            resizeInProgress = true;
			
            Rectangle usableRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			Dimension screenDimension = usableRect.getSize();			
			int mapWidth = ops.width;
			int mapHeight = ops.height;
			
			// Should we resize?
            
            boolean toFitTheScreen = false;
            
			// Default scale that fits the map inside the usable screen, after subtracting window
			// padding and the bar rows. It reserves 68 pixels when ops.width is under 730 and 34
			// otherwise, the same heights the layout below uses for two rows or one.
			double percent = GraphicsTool.getResizePercentToFitInsideDimension(mapWidth, mapHeight, screenDimension.getWidth()-SwingTool.WINDOW_HORIZONTAL_PADDING, screenDimension.getHeight() - SwingTool.WINDOW_VERTICAL_PADDING - (ops.width<730 ? 68 : 34));
            final int WIDTHBAR_WIDTH = 300;

			// A stored per-board scale of 0 means there is none and 1 means original size; either
			// way the automatic choices below decide. Any other stored value wins over them. For
			// example, a stored 0.75 on a 1000×700 board gives 750×525.
			float savedResize = Prefs.getFloat( ("rz_"+ops.boardName()), 0f);
			if (savedResize != 0f && savedResize != 1f) {
				percent = savedResize;
				mapWidth = (int)(mapWidth*percent);
				mapHeight = (int)(mapHeight*percent);
				luxView.prepareToResizeMap(percent);
			}

			else if (Prefs.getBoolean("autosizeMaps",true) && percent < 1) {
				// Only shrinks, and only when the map does not fit the screen (percent below 1)
				// and the autosizeMaps preference, which defaults to true, is on.
				SS.debug("Auto-shrink map to fit the screen");
				mapWidth = (int)(mapWidth*percent);
				mapHeight = (int)(mapHeight*percent);
				luxView.prepareToResizeMap(percent);
			}
            
            else if (Prefs.getBoolean("autosizeMapsBigger", false) && percent > 1) {
                // Growing is opt-in. toFitTheScreen later decides whether the scroll bar padding
                // is dropped when the window height is maximized.
                SS.debug("Auto-grow map to fit the screen");
                toFitTheScreen = true;
                
                // If we are using network and chat window open up then we leave room for that.
                if (ops.allowNetworkPlayers && !Prefs.getBoolean("seperateChatWindow", false)) {
                    // When the chat sits inside the window, the fit is worked out again with
                    // another 166 pixels taken off the usable height so the chat pane still fits.
                    percent = GraphicsTool.getResizePercentToFitInsideDimension(mapWidth, mapHeight, screenDimension.getWidth() - SwingTool.WINDOW_HORIZONTAL_PADDING, screenDimension.getHeight() - SwingTool.WINDOW_VERTICAL_PADDING - (ops.width<730 ? 68 : 34) - 166.0);
                }
                mapWidth = (int)(mapWidth*percent);
                mapHeight = (int)(mapHeight*percent);
                luxView.prepareToResizeMap(percent);
            }

            // Apply the size
			luxView.setMinimumSize(new Dimension(mapWidth, mapHeight));
			// The view's minimum, preferred and actual sizes, its board size and the scroller's
			// preferred size are all set to the scaled map, so that pack() below sizes the window
			// to the map.
			luxView.setPreferredSize(new Dimension(mapWidth, mapHeight));
			luxView.setSize(mapWidth, mapHeight);
            
			luxView.setBoardSize(mapWidth, mapHeight);
			scroller.setPreferredSize(new Dimension(mapWidth, mapHeight));
			
            // The bar row is fixed at 34 pixels high. Its maximum width is huge so that BoxLayout
            // can stretch it across a wider window.
            bottomRow.setMinimumSize(new Dimension(mapWidth,34));
			bottomRow.setPreferredSize(new Dimension(mapWidth,34));
            bottomRow.setMaximumSize(new Dimension(1000000,34));
			bottomRow.setSize(mapWidth,34);
            
			// The selector gets whatever width is left after the fixed 300-pixel width bar. A map
			// 1000 pixels wide, for example, leaves 700.
			armySelector.setPreferredSize(new Dimension(mapWidth-WIDTHBAR_WIDTH,34));
			armySelector.setSize(mapWidth-WIDTHBAR_WIDTH,34);
            
			widthBar.setLocation(0,0);
			armySelector.setLocation(WIDTHBAR_WIDTH,0);
            
			// Small windows get an elongated WidthBar
			if (mapWidth < 730) {
				// Maps narrower than 730 pixels put armySelector in a row of its own under
				// bottomRow, adding it to gamePanel and so taking it out of bottomRow, and let the
				// width bar span almost the whole map. Wider maps keep both on one row.
				gamePanel.add(armySelector);
                widthBar.setWidth(mapWidth - 3);
            }
			else {
				bottomRow.add(armySelector);
                widthBar.setWidth(WIDTHBAR_WIDTH);
            }
            
            // -1 means no split pane divider needs setting, which is the case without a chat view.
            int dividerLocation = -1;
            
            // Do the chat window part
			if (netBoss!=null) {
				int width_offset = 20;
                if (SS.isMacintosh) {
                    width_offset = 0;
                }
                int height_offset = 20;
                JPanel chatPanel = netBoss.getChatView();
                int oldHeight = chatPanel.getSize().height;
                // Keeps the chat at least as tall as the user has dragged it.
                CHATPANEL_HEIGHT = Math.max(CHATPANEL_HEIGHT, oldHeight);
				chatPanel.setPreferredSize(new Dimension(mapWidth, CHATPANEL_HEIGHT));
                
                // Increase the game panel's height and width
				splitPane.setPreferredSize(new Dimension(mapWidth+width_offset, mapHeight+34+CHATPANEL_HEIGHT+height_offset));
                // The divider goes under the map and one bar row, plus 34 more pixels when the
                // selector has its own row on a narrow map. A 600-pixel-high narrow map puts it at
                // 668.
                dividerLocation = mapHeight+34;
                if (mapWidth < 730) dividerLocation += 34;
			}
            
			// pack() sizes the frame from the preferred sizes set above. The checks below then
			// read the packed size to decide whether the window is too big for the screen.
			boardWindow.pack();
			boardWindow.show();
            
			if (netBoss==null) {
				// Without a chat there is nothing with a text caret, so Return presses the default
				// button. The nextMapButtonDefault preference picks between Next Map and Replay.
				boardWindow.getRootPane().setDefaultButton(Prefs.getBoolean("nextMapButtonDefault", true) ? buttonNextMap : buttonReplay);
			}
			
            // The divider is only set after pack(), because the layout pack produces would
            // override it.
            if (dividerLocation != -1) splitPane.setDividerLocation(dividerLocation);
			
            // Is the window still too big for the screen
			if (boardWindow.size().getHeight() + SwingTool.WINDOW_VERTICAL_PADDING > screenDimension.getHeight()) {
				// Reached when the packed window plus padding is taller than the usable screen.
				// With chat, the divider is first limited so that at least 100 pixels of screen
				// height stay below it.
				if (netBoss!=null) {
                    splitPane.setDividerLocation(Math.min(mapHeight + 34, (int)screenDimension.getHeight() - 100));
				}
					
                // If even that's not enough then maximize the window
                if (boardWindow.size().getWidth() > screenDimension.getWidth()) {
                    // When the window is also too wide, the selector is narrowed to the screen
                    // width minus the width bar and one extra pixel. The frame is then either
                    // given the full usable bounds, when SS.isMacintosh is true, or maximized.
                    debug("Maximize the window: " + ((int)screenDimension.getWidth() - (WIDTHBAR_WIDTH+1)));
                    armySelector.setPreferredSize(new Dimension((int)screenDimension.getWidth()-(WIDTHBAR_WIDTH+1),34));
                    armySelector.setSize((int)screenDimension.getWidth()-(WIDTHBAR_WIDTH+1),34);
                    if (SS.isMacintosh) {
                        boardWindow.setSize(new Dimension((int)screenDimension.getWidth(), (int)screenDimension.getHeight()));
                        boardWindow.setLocation(usableRect.getLocation());
                    } else  {
                        debug("Maximize the Frame.MAXIMIZED_BOTH of the window ");
                        boardWindow.setExtendedState(Frame.MAXIMIZED_BOTH);
                    }
                }    
                // But if that's okay then just make the window the max allowed size
                else {
                    debug("Maximize the height of the window");
                    // Room for a vertical scroll bar is added to the width. It is left out only
                    // when the map was auto-grown on the SS.isMacintosh path.
                    int padding = toFitTheScreen && SS.isMacintosh ? 0 : SwingTool.SCROLLBAR_SIZE;
                    boardWindow.setSize(new Dimension(mapWidth+padding, (int)screenDimension.getHeight()));
                    boardWindow.setLocation(usableRect.getLocation());
                
                    // If we are auto-growing the window to fit the screen then give us the max height and width allowed
                    if ((boardWindow.size().getWidth() + 100 > screenDimension.getWidth()) || Prefs.getBoolean("autosizeMapsBigger", false)) {
                        // Maximizes when the window ends up within 100 pixels of the screen width,
                        // or whenever auto-grow is on.
                        debug(" setExtended: Frame.MAXIMIZED_BOTH of the window ");
                        boardWindow.setExtendedState(Frame.MAXIMIZED_BOTH);
                    }
                }
            }    

            // Or is the window too wide?
			else if (boardWindow.size().getWidth() > screenDimension.getWidth()) {
                // Only too wide: the frame takes the screen width minus 5. Its height is the map,
                // one 34-pixel bar row, a further 77 pixels and the chat height when there is a
                // chat.
                debug("Maximize the width of the window");
				boardWindow.setSize(new Dimension((int)screenDimension.getWidth()-5, mapHeight+34+77 + ((netBoss==null) ? 0 : CHATPANEL_HEIGHT)));
				boardWindow.setLocation(usableRect.getLocation());
                armySelector.setPreferredSize(new Dimension(((int)screenDimension.getWidth()-(WIDTHBAR_WIDTH+1))  , 34));
                armySelector.setSize((int)screenDimension.getWidth()-(WIDTHBAR_WIDTH+1) ,34);
			}
			
			// Restores the user's preference for a separate chat window. The chat is split off
			// only when it is not already in a window of its own.
			if (netBoss!=null && !netBoss.activeSoloWindow() && Prefs.getBoolean("seperateChatWindow",false)) {
				toggleChatWindow();
			}
			
            // Cleared only at the end of a full pass. The early returns at the top happen before
            // the flag is set, so they leave it as it was.
            resizeInProgress = false;
		}
    };

    protected void giveStartingNetworkButtons() {
    }


    /**
     * The loading thread's body. It does setup, tutorial reload, world creation, board load and
     * background render, then the button setup, and finally starts the world thread. Board caching
     * always runs last, even after a failure caught by the outer catch. The board-load failure
     * path and the out-of-memory path return before it.
     */
    public void run() {
        try {
            // Create the window if it doesn't exist yet
            if (boardWindow == null) {
                createBoardWindow();
            }

            // Tutorial flags are read from preferences on every load, so each new game starts from
            // the saved state.
            reloadTutorial();

            luxView.setLoadText(Translator.getString("Initializing"));

            // A new world object is made for each map. playNextMap kills and clears the previous
            // one before calling startGame.
            world = new LuxWorld(this);

            if (ops.biohazardLevel > 0) {
                luxView.setLoadText(ops.boardName() + "  " + ((SS.isMacintosh) ? "\u2623 " : "") + "BIO " + ops.biohazardLevel + "\n\n" + Translator.getString("Initializing"));
            }
            
            // Any Throwable from loading the board ends this game. The random board file is
            // deleted, the window hidden, the error shown in a dialog, and the game killed.
            // Returning here also skips filling the board cache.
            try {
                // Load the board
                new LoadBoard(this);
            }
            catch (Throwable e) {
                debug("Lux -> a GameControllerGUI failed to load his board. Kill him off");
                e.printStackTrace();
                ops.deleteRandomBoardFile();
                String boardName = null;
                if (ops != null) {
                    boardName = ops.boardName();
                }
                boardWindow.hide();
                
                SSOptionPane.showMessageDialog(null, "Error loading '" + boardName + "'. \n\n" + e, Translator.getString("Error"), JOptionPane.ERROR_MESSAGE);
                
                kill(this);
                return;
            }
            // finishCreation can only run once LoadBoard has filled the world.
            world.finishCreation();
            
            luxView.setColors(ops.colorPass());

            try {
                // When rendering the background runs out of memory, the load text shows the OS,
                // Java version and max heap in megabytes (bytes divided by 1000000), and run()
                // returns. The world is then never started and the board cache is not filled.
                luxView.createBackgroundComposite();
                luxView.setLoadText(null);
            }

            catch (OutOfMemoryError memerr) {
                memerr.printStackTrace();
                luxView.setLoadText ("Out of Memory Error - " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + ", VM: " + System.getProperty("java.version") + " / " + System.getProperty("java.class.version") + ", maxmem "+(Runtime.getRuntime().maxMemory()/1000000));
                return;
            }

            // Opening in "between maps" mode makes the first countryClicked call
            // giveStartingButtons, which swaps the Next Map and Replay pair for the play buttons.
            nextMapButtonVisible = true;

            // Clears every button slot first, so the adds below give a known order no matter which
            // buttons the previous map left behind.
            armySelector.remove(buttonCards);
            armySelector.remove(buttonBonuses);
            armySelector.remove(buttonFortify);
            armySelector.remove(buttonEndTurn);
            armySelector.remove(buttonCashCards);
            armySelector.remove(buttonReplay);
            armySelector.remove(buttonGameOptions);
            armySelector.remove(buttonNextMap);

            // In a network game the local side starts with no Replay or Next Map buttons. It shows
            // the next-map state only when this client controls at least one player. The loop ORs
            // together every guiControl entry.
            if (netBoss != null) {
                voteCount = 0;
                boolean weControlSomeone=false;
                for (int i=0;i<ops.guiControl.length;i++) {
                    weControlSomeone = weControlSomeone || ops.guiControl[i];
                }
                armySelector.add(buttonBonuses);
                armySelector.add(buttonInfo);
                armySelector.add(spacerGlue);

                if (!weControlSomeone)
                    nextMapButtonVisible = false;
            }

            else 
            {
                // In a solo game Replay and Next Map are offered until the first country click,
                // and Return presses whichever one the preference selects.
                armySelector.add(buttonBonuses);
                armySelector.add(buttonInfo);
                armySelector.add(buttonReplay);
                armySelector.add(buttonNextMap);
                armySelector.add(spacerGlue);
                boardWindow.getRootPane().setDefaultButton(Prefs.getBoolean("nextMapButtonDefault", true) ? buttonNextMap : buttonReplay);
            }
            
            gameIsOver = false;

            armySelector.revalidate();
            armySelector.repaint();
            
            // Open up the player info panel ... if the user wants to.
            if (Prefs.getBoolean("playerInfoOpen", true)) {
                // Player info opens only when the playerInfoOpen preference is on.
                // playerInfoInsideMap decides whether it is drawn inside the map or in a separate
                // window.
                if (Prefs.getBoolean("playerInfoInsideMap", true)) {
                    luxView.setContainsPlayerInfo(true);
                }
                else showPlayerInfo(false, false);
            }

            // The world runs on its own thread from here on. doneCreation is set only afterwards,
            // so windowStateChanged does nothing during loading.
            new Thread(world, "LuxWorld").start();
            doneCreation = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // Cache up some maps so we can play another one faster.
        // This is done after the current map has finished loading.
        
        try {
            // Fills the board cache so the next map loads faster. Any failure here is logged and
            // otherwise ignored.
            BoardCache.fillUpCache();
        }
        
        catch (Throwable t) {
            debug("Bad map created while filling up the random cache. No need to worry.");
        }


    }
    
    /**
     * Updates the card count on the button. Return presses Cards when the hand holds a set;
     * otherwise the default button is cleared, unless the Next Map button is showing.
     */
    public void updateCardButton (int numberCards, boolean hasSet) {
        buttonCards.setText(Translator.getString("Cards") + " (" + numberCards + ")");
        if (hasSet) {
            boardWindow.getRootPane().setDefaultButton(buttonCards);
        }
        else if (!nextMapButtonVisible) {
            boardWindow.getRootPane().setDefaultButton(null);
        }
    }
    
    /**
     * Runs on the event thread through gameOver(). It takes away the play buttons and offers Game
     * Options, Replay and Next Map. Network clients that are not masterControl get no new buttons.
     * The flags are updated afterwards, and only then does autoplay start.
     */
    Runnable gameOverRunnable = new Runnable() {
        public void run() {
            armySelector.remove(buttonCards);
            armySelector.remove(buttonFortify);
            armySelector.remove(buttonEndTurn);
            armySelector.remove(buttonBonuses);

            // Only the network host, masterControl, may start the next map, and it also asks
            // netBoss to promote the winner.
            if (netBoss!=null) {
                if (masterControl) {
                    armySelector.add(buttonGameOptions);
                    armySelector.add(buttonReplay);
                    armySelector.add(buttonNextMap);
                    armySelector.add(spacerGlue);
                    boardWindow.getRootPane().setDefaultButton(Prefs.getBoolean("nextMapButtonDefault", true) ? buttonNextMap : buttonReplay);
                    
                    // ask the netBoss to promote the winner if there was one
                    netBoss.promoteWinner();
                }
            }

            else {
                armySelector.add(buttonGameOptions);
                armySelector.add(buttonReplay);
                armySelector.add(buttonNextMap);
                armySelector.add(spacerGlue);
                boardWindow.getRootPane().setDefaultButton(Prefs.getBoolean("nextMapButtonDefault", true) ? buttonNextMap : buttonReplay);
            }

            // Even a network client without buttons is marked as between maps, so its country
            // clicks and window close act as they do between maps.
            nextMapButtonVisible = true;
            gameIsOver = true;
            armySelector.revalidate();
            armySelector.repaint();
            
            // Persist which tutorial messages have been shown.
            saveTutorialState();
            
            // Autoplay needs both the preference and masterControl.
            if (Prefs.getBoolean("autoplay", false) && masterControl) {
                debug("starting autoplay ");
                autoplayHandler();
            }
        }
    };

    /**
     * Waits on a separate thread, so the Swing event thread is never blocked, and then runs
     * autoplayAction on the event thread.
     */
    public void autoplayHandler() {

        Runnable autoplayRunnable = new Runnable() {
            public void run()  {
                if (netBoss!=null) {
                    // The network countdown lasts up to 20 one-second steps and ends early once
                    // nextMapButtonVisible goes false. A message goes to all players on steps 0,
                    // 5, 10 and 15, announcing 20, 15, 10 and 5 seconds.
                    for (int i=0;nextMapButtonVisible && i<20;i++) {
                        if (i%5==0) {
                            netBoss.printToAll("tra: 3 :Autoplaygamewillstart: " + (20-i) + " :seconds: - " + (netBoss.getNumberOfHumans()-netBoss.getNumberOfGuestOnly()) + "/" + netBoss.getNumberOfHumans() + " :players:");
                        }
                        try {
                            Thread.sleep(1000);
                        }
                        catch (Exception e) {
                            debug("autoplay exception 83746");
                        }
                    }
                }
                else if (!PrefsCache.superfast) {
                    // Solo games wait 6 seconds unless PrefsCache.superfast is set, in which case
                    // they move on at once.
                    try {
                        Thread.sleep(6000); // normal seconds delay.
                    }
                    catch (Exception e) {
                        debug("autoplay exception 7128682173");
                    }
                }
                // autoplayAction checks nextMapButtonVisible again, so a map started by hand
                // during the wait cancels autoplay.
                SwingUtilities.invokeLater(new Runnable() { public void run() { autoplayAction(); }});
            }
        };
        new Thread(autoplayRunnable, "Autoplay-runner").start();
    }

    /**
     * Plays a freshly generated map when the main window has the map generator selected, and
     * replays the current map otherwise.
     */
    public void autoplayAction() {
        if (nextMapButtonVisible) {
            if (LuxController.getInstance().mapGeneratorSelected()) {
                clickNextMap();
            }
            else {
                clickReplayMap();
            }
        }
    }
    
    public void gameOver() {
	    EventThread.runInEventThread(gameOverRunnable);
    }

    /**
     * Toggles the hand view. It is refused while the Next Map buttons show. Closing the view is
     * blocked while a local current player holding more than four cards still has to cash. Opening
     * it shows the cards of whoseCardsToShow, with the best set preselected, and rebuilds the bar
     * for the card view.
     */
    Runnable clickCardsRunnable = new Runnable() {
	public void run() {

            if (nextMapButtonVisible) {
                SS.beep();
                return;
            }

            // -1 means there are no cards to show, so the button count is reset to zero. The -1 is
            // still passed on to getPlayerCards below.
            int cardsID = whoseCardsToShow();
            if (cardsID == -1) updateCardButton(0, false);

            luxView.setHelperText (null);

            // If we are cardsMode then hide cards.
            if (luxView.cardsMode()) {
                // A local player with more than four cards must cash before the view can close,
                // during phase 0 or at any time when immediateCardCash is set. forceTurnEnd skips
                // this check. The first blocked attempt enables Cash Cards, and later ones call
                // SS.beep.
                if (ops.guiControl[world.currentPlayer]
                    && !forceTurnEnd
                    && stats.getCards(world.currentPlayer) > 4
                    && (ops.immediateCardCash || world.turnPhase == 0)
                    ) {
                    debug("Canceling hideCards because the user must cash first");
                    if (!cashCardsAction.isEnabled()) {
                        cashCardsAction.setEnabled(true);
                    }
                    else {
                        SS.beep();
                    }
                    return;
                }

                // hideCards may leave the view open, so the label and default button are reset
                // only when cardsMode() is false afterwards.
                luxView.hideCards();
                if (!luxView.cardsMode()) {
                    buttonCards.setText(Translator.getString("Cards") + " (" + stats.getCards(cardsID) + ")");
                    boardWindow.getRootPane().setDefaultButton(null);
                }

                // Puts back the normal play bar: Bonuses, Cards, Info, glue, and then Fortify and
                // End Turn only when no armies are left to place, the bonuses view is closed, and
                // the current player is local.
                cashCardsAction.setEnabled(false);
                cardsAction.setEnabled(true);
                armySelector.remove(buttonCashCards);
                armySelector.remove(spacerGlue);
                armySelector.remove(spacerLabel);
                armySelector.add(buttonBonuses);
                armySelector.add(buttonCards);
                armySelector.add(buttonInfo);
                armySelector.add(spacerGlue);
                // Show the fortify and end turn buttons when there are no armies left to place.
                if (armySelector.getFluxArmies() <= 0 && !continentMode
                    && ops.guiControl[world.currentPlayer]) {
                    armySelector.add(spacerGlue);
                armySelector.add(buttonFortify);
                armySelector.add(buttonEndTurn);
                }
                return;
            }

            // If we don't currently have our cards showing then show them.
            Card[] cards = world.getPlayerCards(cardsID);
            // Cashing is allowed in the world's card phase, or at any time with more than four
            // cards when immediateCardCash is set. With 5 cards and immediate cashing, for
            // example, canCash is true even in the middle of an attack.
            boolean canCash = world.cardPhase() || (cards.length > 4 && ops.immediateCardCash);
            // getBestSet picks the set for the view to preselect, judged against the player's
            // countries.
            luxView.showCards(cards, canCash, Card.getBestSet(cards, cardsID, world.countries));


            if (tutorialShowCards && cards.length > 0) {
                tutorialShowCards = false;
                luxView.setHelperText (Translator.getString("tutorialShowCards"));
            }

            // Cash Cards is enabled only for a local current player holding a set. With more than
            // four cards the Cards action is also disabled, so the hand cannot be hidden until the
            // player cashes.
            if (canCash) {
                if (Card.containsASet(cards)) {
                    if (tutorialCashCards) {
                        tutorialCashCards = false;
                        luxView.addHelperText (Translator.getString("tutorialCashCards"));
                    }
                    
                    if (ops.guiControl[world.currentPlayer]) {
                        cashCardsAction.setEnabled(true);
                        // If we have to cash them, turn off the cards button so the cards can't be hidden.
                        if (cards.length > 4) {
                            cardsAction.setEnabled(false);
                        }
                    }
                }
            }
            else if (cards.length > 2) {
                // With three or more cards and no chance to cash, the helper text adds the
                // "onlyCashStart" message.
                luxView.addHelperText (Translator.getString("onlyCashStart"));
            }
            // A single card gets its own translated sentence, to avoid a plural with a count of
            // one.
            String top;
            if (cards.length == 1) {
                top = Translator.getString("Youhave1card");
            }
            else {
                top = Translator.getString("Youhave") + " " + cards.length + " " + Translator.getString("cards") + ".";
            }
            // The next set's value comes from the world.
            luxView.addHelperText (top + "\n" + Translator.getString("Thenextcardsetisworth") + " " + world.getNextCardSetValue() + " " + Translator.getString("armies") + ".");

            // In card view the Cards button becomes "Hide Cards". It moves behind the spacer
            // label, while Fortify, End Turn and Bonuses leave the bar.
            buttonCards.setText(Translator.getString("HideCards"));
            armySelector.remove(buttonBonuses);
            armySelector.remove(buttonCards);
            armySelector.remove(buttonFortify);
            armySelector.remove(buttonEndTurn);

            armySelector.remove(spacerGlue);
            armySelector.add(spacerLabel);
            armySelector.add(buttonCards);
            armySelector.add(buttonInfo);
            armySelector.add(spacerGlue);

            // If we can cash them, then let the Return key cash them
            if (cashCardsAction.isEnabled()) {
                // Return cashes only when there really is a set to cash; otherwise Return closes
                // the hand.
                armySelector.add(buttonCashCards);
                if (canCash && Card.containsASet(cards)) boardWindow.getRootPane().setDefaultButton(buttonCashCards);
            }
            else {
                boardWindow.getRootPane().setDefaultButton(buttonCards);
            }

            armySelector.revalidate();
            armySelector.repaint();
	}
    };
    
    /**
     * Callers on any thread go through runInEventThread, so the runnable always does its Swing
     * work on the event thread.
     */
    public void clickCards() {
	    EventThread.runInEventThread(clickCardsRunnable);
    }

    /**
     * Cashes the cards selected in the view. Only a local current player may cash, and a failed
     * cash calls SS.beep. After a cash the bar returns to play mode and the hand may reopen at
     * once when cards are left.
     */
    public void clickCashCards() {

        if (!ops.guiControl[world.currentPlayer]) {
            debug("Only the current player can cash!");
            return;
        }
        // cashUserCards reports whether the selected cards formed a valid cash. Every UI change
        // below runs only in that case.
        if (world.cashUserCards(luxView.getSelectedCards())) {
			if (PrefsCache.cashCardsSound) cashCardsSound.play(true);
            luxView.hideCards();
            luxView.setHelperText (null);
            cardsAction.setEnabled(true);
            Card[] curCards = world.getCurrentPlayerCards();
            updateCardButton(curCards.length, Card.containsASet(curCards));
            cashCardsAction.setEnabled(false);
            armySelector.remove(buttonCashCards);
            armySelector.remove(buttonCards);
            armySelector.remove(spacerGlue);
            armySelector.remove(spacerLabel);
            armySelector.add(buttonBonuses);
            armySelector.add(buttonCards);
            armySelector.add(buttonInfo);
            armySelector.add(spacerGlue);
            // Show the fortify and end turn buttons when there are no armies left to place.
            if (armySelector.getFluxArmies() <= 0) {
                armySelector.add(spacerGlue);
                armySelector.add(buttonFortify);
                armySelector.add(buttonEndTurn);
            }
            // We might have to automatically show cards because there are still sets left
            Card[] cards = world.getCurrentPlayerCards();
            // More than four cards counts as having a set, which matches the rule that forces
            // cashing.
            boolean hasSet = cards.length > 4 || Card.containsASet(cards);
            // Opens the hand again for more than four cards, or by the whenShowCards preference: 1
            // with a set, 2 with any cards, 3 always. With 6 cards left after a cash, for example,
            // it reopens whatever the preference.
            if (cards.length > 4 || (PrefsCache.whenShowCards == 1 && hasSet) || (PrefsCache.whenShowCards == 2 && cards.length > 0) || PrefsCache.whenShowCards == 3) {
                clickCards();
            }
        }
        else {
            SS.beep();
        }
    }

    /**
     * Called when the hand is already open and holds a set. It makes sure a Cash Cards button is
     * present and set as the default button.
     */
    protected void ensureCashCardsAvailable() {
	    EventThread.runInEventThread(ensureCanCashRunnable);
    }
    
    Runnable ensureCanCashRunnable = new Runnable() {
	public void run() {
            // With more than four cards the Cards button is removed, so the player cannot hide the
            // hand without cashing.
            if (world.getCurrentPlayerCards().length > 4) {
                armySelector.remove(buttonCards);
            }
            cashCardsAction.setEnabled(true);
            armySelector.add(spacerGlue);
            armySelector.add(buttonCashCards);
            boardWindow.getRootPane().setDefaultButton(buttonCashCards);
            armySelector.revalidate();
            armySelector.repaint();
	}
    };
    /**
     * True while the continent bonuses view is shown. Fortify and End Turn stay hidden during that
     * time.
     */
    private boolean continentMode;

    /**
     * Allowed only with the hand closed and when the world agrees that fortifying may start.
     * Fortify is then disabled so it cannot be pressed twice. The first fortify phase ever shows
     * tutorial text.
     */
    public void clickFortify() {
        if (!luxView.cardsMode() && world.userCanStartFortifyPhase()) {
            fortifyAction.setEnabled(false);
            if (tutorialFirstFortifyPhase) {
                tutorialFirstFortifyPhase = false;
                luxView.setHelperText (Translator.getString("tutorialFirstFortifyPhase"));
            }
            else {
                luxView.setHelperText(null);
            }
        }
        else {
            SS.beep();
        }
    }
    
    /**
     * Ending a turn requires the hand closed, no armies left to place, and a game still running.
     * The turn buttons leave the bar before the world ends the turn.
     */
    public void clickEndTurn() {
        if (!luxView.cardsMode() && armySelector.getFluxArmies() < 1 && !gameIsOver) {
            killUserButtons();
            armySelector.revalidate();
            armySelector.repaint();
            luxView.setHelperText (null);
            world.endUserTurn();
        }
        else {
            SS.beep();
        }
    }

    /**
     * Leaves "between maps" mode. Replay and Next Map are removed and the play actions enabled.
     * Fortify and End Turn appear only when no armies are waiting to be placed.
     */
    public void giveStartingButtons() {
        nextMapButtonVisible = false;
        armySelector.remove(buttonReplay);
        armySelector.remove(buttonNextMap);
        cardsAction.setEnabled(true);
        fortifyAction.setEnabled(true);
        endTurnAction.setEnabled(true);
        armySelector.add(buttonBonuses);
        armySelector.add(buttonCards);
        armySelector.add(buttonInfo);
        armySelector.add(spacerGlue);
        // Show the fortify and end turn buttons when there are no armies left to place.
        if (armySelector.getFluxArmies() <= 0) {
            armySelector.add(buttonFortify);
            armySelector.add(buttonEndTurn);
        }
        armySelector.revalidate();
        armySelector.repaint();
        if (LuxController.getInstance() != null) LuxController.getInstance().upSharewareCount();
    }


    
    /**
     * The first click after a load or a game over switches the bar to play buttons, then the click
     * goes to the world.
     */
    public void countryClicked(int country, boolean shiftPressed, boolean flipTillDeath, int numberSelected) {
        if (nextMapButtonVisible && !gameIsOver) {
            giveStartingButtons();
        }
        luxView.setHelperText(null);
        world.countryClicked(country, shiftPressed, flipTillDeath, numberSelected);
    }
    
    /**
     * Ends the game for good. A host that quits with live players first tells every client the
     * quit was on purpose. The method closes player info, hides the window, kills the child views,
     * removes the widgets, tells LuxController, saves the tutorial state, and only then calls
     * super.kill.
     */
    public void kill(Object sender) {
        if (masterControl && !gameIsOver && netBoss != null && netBoss.hasPlayingConnections()) {
            netBoss.sendToAll ("hostQuitOnPurpose:");
            debug("mc is shutting down a game with active players");
        }
        
        if (playerInfo!=null) {
            playerInfo.kill();
            playerInfo = null;
        }
        
        // The window is hidden before teardown starts, so the user does not watch it being taken
        // apart.
        boardWindow.hide();
        System.out.println("GameControllerGUI: kill world: " + world);

        luxView.kill();
        armySelector.kill();
        widthBar.kill();
        
        gamePanel.remove(luxView);
        gamePanel.remove(armySelector);
        gamePanel.remove(bottomRow);
        
        bottomRow.remove(widthBar);
        bottomRow.remove(armySelector);
        
        gamePanel.remove(luxView);


        armySelector.remove(buttonNextMap);
        armySelector.remove(buttonCards);
        armySelector.remove(buttonFortify);
        armySelector.remove(buttonBonuses);
        armySelector.remove(buttonEndTurn);
        armySelector.remove(buttonCashCards);
        armySelector.remove(buttonReplay);
        armySelector.remove(buttonGameOptions);
        armySelector.remove(spacerGlue);
        armySelector.remove(spacerLabel);

        // LuxController is told before super.kill runs.
        if (LuxController.getInstance() != null) LuxController.getInstance().killGame(this);
        
        // Persist which tutorial messages have been shown.
        saveTutorialState();
        
        super.kill();

        // Fields are set to null only after super.kill. Most methods of this class use them, so
        // the instance cannot be used once this point is passed.
        buttonNextMap = null;
        buttonEndTurn = null;
        buttonFortify = null;
        buttonBonuses = null;
        buttonCards = null;
        buttonCashCards = null;
        buttonReplay = null;
        buttonGameOptions = null;

        themeMenu = null;
        
        gamePanel = null;
        splitPane = null;

        showContinentsMenuItem = null;

        luxView = null;
        armySelector = null;
        widthBar = null;
        bottomRow = null;

        spacerGlue = null;
        spacerLabel = null;

        endGameAction = null;
        cardsAction = null;
        bonusesAction = null;
        fortifyAction = null;
        endTurnAction = null;
        cashCardsAction = null;
        nextMapAction = null;
        
        takenOverPlayerNames = null;
        
        // Menus are destroyed and the content pane replaced by an empty panel before dispose. The
        // frame then no longer refers to the game's widgets.
        SwingTool.destroyMenu(boardWindow.getJMenuBar());
        boardWindow.setJMenuBar(null);
        boardWindow.setMenuBar(null);
        boardWindow.setContentPane(new JPanel());
        boardWindow.dispose();
        boardWindow = null;
        
	// The shared runnables are dropped too, so a late runInEventThread call passes null.
	setBoardSizeRunnable = null;
	gameOverRunnable = null;
	clickCardsRunnable = null;
	ensureCanCashRunnable = null;
        
    }

    /**
     * Enables the turn actions and writes the current card count into the Cards action name, which
     * also updates the menu item. Fortify and End Turn show only when no armies are left to place.
     */
    public void giveUserButtons() {
        endTurnAction.setEnabled(true);
        cardsAction.setEnabled(true);
        cardsAction.putValue(AbstractAction.NAME, Translator.getString("Cards") + " (" + world.getCurrentPlayerCards().length + ")");
        fortifyAction.setEnabled(true);
        bonusesAction.setEnabled(true);
        // Show the fortify and end turn buttons when there are no armies left to place.
        if (armySelector.getFluxArmies() <= 0) {
            armySelector.add(spacerGlue);
            armySelector.add(buttonFortify);
            armySelector.add(buttonEndTurn);
        }
    }

    /**
     * Also disables both actions, so their menu items and shortcuts stop working as well.
     */
    public void killUserButtons() {
        armySelector.remove(buttonFortify);
        armySelector.remove(buttonEndTurn);
        endTurnAction.setEnabled(false);
        fortifyAction.setEnabled(false);
    }



    /**
     * Called when this client loses control of a player. When that player is in the middle of a
     * turn, the buttons and army count are cleared, any selection is removed, and the world is
     * told to give the turn up. The chat then gets a notice.
     */
    public void giveUpPlayer(int playerIndex) {
        if (ops.guiControl[playerIndex]) {
            ops.guiControl[playerIndex] = false;
            if (world.currentPlayer == playerIndex) {
                debug("lost control of a player when it was their turn");
                killUserButtons();
                setFluxBox (0);
                luxView.selectCountry(-1);
                world.giveUpCurrentPlayer();
            }
            netBoss.println("\u2731 " + Translator.getString("lostControl") + " " + ops.playerNames[playerIndex] + " \u2731");
            // Give up any taken-over name for this player too.
            takenOverPlayerNames[playerIndex] = null;
        }
    }


    /**
     * Handles a dropped network connection. The window is brought back up and the chat gets either
     * the host's on-purpose notice, with a dialog, or a lost-connection notice.
     */
    public void lostServer(String serverName) 
    {
        boardWindow.show();
        if (PrefsCache.useSound) SS.beep();
        // hostQuitOnPurpose tells the two cases apart. Encoding errors while building the second
        // chat line are ignored, and the line is then left out.
        if (netBoss.hostQuitOnPurpose) {
            netBoss.println("\u2731 " + Translator.getString("Thehostofthisgame") + " (" + serverName + ") " + Translator.getString("justendedthegameonpurpose") + " \u2731");
            try{netBoss.println("\u2731 " + Translator.getString("hostcausesproblems") + " ``lux/rankings/hosts/rate.php?host=" + URLEncoder.encode(serverName, "UTF-8") + "`" + Translator.getString("hostcausesproblemsLinkText") + "`" + " \u2731");}catch(Exception e){};
            
            SSOptionPane.showMessageDialog(boardWindow, Translator.getString("Thehostofthisgame") + " (" + serverName + ") " + Translator.getString("justendedthegameonpurpose"));
        }
        else {
            netBoss.println ("\u2731 " + Translator.getString("ConnectionLostWords") + " \u2731");
        }
        
        // After this, windowClosing closes the game without asking.
        luxView.lostServer();
        
        // Lets the window close without asking.
        lostServer = true;
    }
    
    // -------- Here are all the listeners in ONE BIG happy
    // -------- family of Actions.

    public class SaveGameAction extends AbstractAction {
        public SaveGameAction() {
            super(Translator.getString("SaveGame"));
        }

        public void actionPerformed(ActionEvent e) {
            saveGame();
        }
    }


    /**
     * Each action only takes its label from Translator and forwards to the matching controller
     * method. The shared objects in the fields keep buttons and menu items enabled together.
     */
    public class cardsAction extends AbstractAction {
        public cardsAction() {
            super(Translator.getString("Cards"));
        }
        public void actionPerformed(ActionEvent e) {
            clickCards();
        }
    }


    public class FortifyAction extends AbstractAction {
        public FortifyAction() {
            super(Translator.getString("Fortify"));
        }
        public void actionPerformed(ActionEvent e) {
            clickFortify();
        }
    }


    public class BonusesAction extends AbstractAction {
        public BonusesAction() {
            super(Translator.getString("Bonuses"));
        }
        public void actionPerformed(ActionEvent e) {
            toggleContinentBonuses();
        }
    }


    public class EndTurnAction extends AbstractAction {
        public EndTurnAction() {
            super(Translator.getString("EndTurn"));
        }
        public void actionPerformed(ActionEvent e) {
            clickEndTurn();
        }
    }

    public class CashCardsAction extends AbstractAction {
        public CashCardsAction() {
            super(Translator.getString("CashCards"));
        }
        public void actionPerformed(ActionEvent e) {
            clickCashCards();
        }
    }

    public class InfoAction extends AbstractAction {
        public InfoAction() {
            super(Translator.getString("InfoButton"));
        }
        public void actionPerformed(ActionEvent e) {
            toggleShowPlayerInfo();
        }
    }


    /**
     * Ending the game goes through windowClosing(null), so the close logic and its dialogs run as
     * if the window had been closed.
     */
    public class EndGameAction extends AbstractAction {
        public EndGameAction() {
            super(Translator.getString("EndGame"));
        }
        public void actionPerformed(ActionEvent e) {
            windowClosing(null);
        }
    }
    
    public class NextMapAction extends AbstractAction {
        public NextMapAction() {
            super(Translator.getString("PlayNextMap"));
        }
        public void actionPerformed(ActionEvent e) {
            clickNextMap();
        }
    }

    public class ReplayAction extends AbstractAction {
        public ReplayAction() {
            super(Translator.getString("ReplayMap"));
        }
        public void actionPerformed(ActionEvent e) {
            clickReplayMap();
        }
    }

    public class GameOptionsAction extends AbstractAction {
        public GameOptionsAction() {
            super(Translator.getString("GameOptions"));
        }
        public void actionPerformed(ActionEvent e) {
            clickGameOptions();
        }
    }


    public void windowOpened(WindowEvent e) {};
    public void windowClosed(WindowEvent e) {};

    /**
     * Closes at once between maps or after game over in a solo game, and after a lost connection
     * in a network game. A host with live players gets a yes/no question. Everyone else chooses
     * between exit, save and cancel.
     */
    public void windowClosing(WindowEvent e) {
        
        if ((netBoss==null && (gameIsOver || nextMapButtonVisible)) || (netBoss!=null && lostServer)) {
            kill(this);
            return;
        }
        
        int answer = 1;
        // Only YES from this dialog reaches the kill at the bottom. Any other answer keeps the
        // game running.
        if (masterControl && !gameIsOver && netBoss != null && netBoss.hasPlayingConnections()) {
            answer = SSOptionPane.showConfirmDialog(boardWindow, Translator.getString("endGameQuestionClients") + "     ", Translator.getString("endGameTitle"), JOptionPane.YES_NO_OPTION);
        }
        else {
            // The options map to YES, NO and CANCEL in order: index 0 exits, 1 saves, 2 cancels.
            // When a save is cancelled or fails, the game stays open.
            Object[] options = {Translator.getString("ExitGame"), Translator.getString("SaveGame"), Translator.getString("Cancel")};
            answer = SSOptionPane.showOptionDialog(boardWindow, Translator.getString("endGameQuestion") + "     ", Translator.getString("endGameTitle"), options, Translator.getString("ExitGame"));
            if (answer==JOptionPane.YES_OPTION) {
                kill(this);
                return;
            }
            else if (answer==JOptionPane.NO_OPTION) {
                if (saveGame()) {
                    kill(this);
                }
                return;
            }
            else if (answer==JOptionPane.CANCEL_OPTION) {
                return;
            }
        }
        
        if (answer == JOptionPane.YES_OPTION) {
            kill(this);
        }
        

    }
    public void windowActivated(WindowEvent e) {};
    public void windowDeactivated(WindowEvent e) {};
    public void windowIconified(WindowEvent e) {};
    public void windowDeiconified(WindowEvent e) {};

    /**
     * When SS.isMacintosh is true, a zoom from normal to maximized switches the map: from original
     * size to fit-screen, or from any other size back to original. Nothing happens during load or
     * a resize, which avoids reacting to the resize's own state changes.
     */
    public void windowStateChanged(WindowEvent e) {
        if (SS.isMacintosh && doneCreation && !resizeInProgress) {
            if (e.getOldState() == Frame.NORMAL && e.getNewState() == Frame.MAXIMIZED_BOTH) {
                if (mapIsOriginalSize()) {
                    SS.debug("ZOOM window to max size");
                    doResize(true, 800, 600, true);
                }
                else {
                    SS.debug("ZOOM window to original size");
                    doResize(false, ops.width, ops.height, true);
                }
            }
        }
    }

    public void componentHidden(ComponentEvent e) { SS.debug("componentHiden"); }
    public void componentMoved(ComponentEvent e) { SS.debug("componentMoved"); }
    public void componentShown(ComponentEvent e) { SS.debug("componentShown"); }
    public void componentResized(ComponentEvent e) { SS.debug("componentResized"); }
    
    /**
     * Makes sure player info exists, shown in a separate window, before its view is handed out in
     * slave mode.
     */
    public JComponent getPlayerInfoViewForSlaveMode() {
        showPlayerInfo(true, true);
        return playerInfo.getViewAndEnterSlaveMode();
    }
    
    /**
     * Hides both the separate window, when there is one, and the in-map copy.
     */
    public void hidePlayerInfo() {
        if (playerInfo != null) {
            playerInfo.hide();
        }
        luxView.setContainsPlayerInfo(false);
    }

    /**
     * Dispatches menu commands by action command. Any Throwable is caught and printed, so a
     * failing command never gets past the Swing event handler.
     */
    public void actionPerformed (ActionEvent event) {
        try{
            String command = event.getActionCommand();
            if ("playerInfoToggle".equals(command)) {
                toggleShowPlayerInfo();
            }
            else if ("playerInfoHide".equals(command)) {
                hidePlayerInfo();
            }
            else if ("playerInfoInsideMap".equals(command)) {
                // Toggle value
                if (luxView.containsPlayerInfo()) {
                    luxView.setContainsPlayerInfo(false);
                    Prefs.putBoolean("playerInfoInsideMap", false);
                    showPlayerInfo(true,false);
                }
                else {
                    luxView.setContainsPlayerInfo(true);
                    Prefs.putBoolean("playerInfoInsideMap", true);
                }
            }
            else if ("screenshot".equals(command)) {
                // Screenshots go to a Screenshots folder in the support folder, which is created
                // when missing, and are named after the board.
                String dir = DesktopTool.supportFolderPath() + "Screenshots" + File.separator;
                File dirFile = new File(dir);
                dirFile.mkdirs();
                
                String filename = dir + ops.boardName();
                if (new File(filename + ".png").exists()) {
                    int i;
                    // Finds the first unused number. With "Map.png" and "Map.1.png" present, i
                    // stops at 2 and the files become "Map.2" with the image extensions added.
                    for (i=1; (new File(filename + "." + i + ".png")).exists(); i++) {
                        
                    }
                    filename = filename + "." + i;
                }
                GraphicsTool.saveComponentAsJPEG(luxView, filename, Prefs.getBoolean("makeScreenshotThumbnail", false), luxView.mapWidth, luxView.mapHeight, SSApp.isVox);
                GraphicsTool.saveComponentAsPNG(luxView, filename, false, luxView.mapWidth, luxView.mapHeight);
                SSOptionPane.showMessageDialog(boardWindow, "A screenshot has been saved in: \n" + dir);
            }
            else if ("gotoSavedBoard".equals(command)) {
                FolderLauncher.openPath( DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved");
            }
            else if ("deleteBoard".equals(command)) {
                // Deletes the saved custom board file when it exists and refills the map selector
                // with the previously selected map. The dialog shows even when no file existed.
                String path = ops.boardFile.pathCustom();
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                    String previousMap = LuxController.getInstance().getPreviousMapName();
                    LuxController.getInstance().fillMapSelector(previousMap);
                }
                
                SSOptionPane.showMessageDialog(boardWindow,Translator.getString("boardHasBeenDeleted"));
                
            }
            else if ("showContinents".equals(command)) {
                toggleContinentBonuses();
            }
            else if ("toggleChat".equals(command)) {
                toggleChatWindow();
            }
            else if ("saveBoard".equals(command)) {
                saveBoard();
            }
            else if ("saveBoardResized".equals(command)) {
                saveResizedBoard();
            }
            else if ("resizeMapToFit".equals(command)) {
                resizeMapToFitTheScreen();
            }
            else if ("resizeMapToOriginal".equals(command)) {
                doResize(false, ops.width, ops.height, true);
            }
            else if ("resizeBigger".equals(command)) {
                // Scales the current width by 10% and leaves the height as it is. doResize then
                // fits by width alone: a view 800 wide asks for 880, and the percent is worked out
                // against ops.width, not the current size.
                doResize(false, (int)(luxView.mapWidth*1.1), luxView.mapHeight, true);
            }
            else if ("resizeSmaller".equals(command)) {
                doResize(false, (int)(luxView.mapWidth/1.1), luxView.mapHeight, true);
            }
            else if (command.startsWith("setTheme:")) {
                // "setTheme:" is 9 characters long, so the rest of the command is the theme name.
                String theme = command.substring(9);
                luxView.changeTheme(theme);
            }
			else if (command.startsWith("rateMap")) {
                // The digit after "rateMap" becomes the rating, sent under the board file's title.
                int rating = Integer.parseInt(command.substring(7));
				PluginRater.rateMapTitled(this.ops.boardFile.title(),rating);
            }
            else {
                debug("Lux -> Unimplemented action command: " + command);
            }
        } catch(Throwable t)  {
            t.printStackTrace();
        }
    }
    
    
    /**
     * Moves the chat between the split pane and a window of its own, and stores the choice in the
     * seperateChatWindow preference that setBoardSize reads on the next load.
     */
    public void toggleChatWindow() {
        debug("toggle chat window");
        if (netBoss == null) return;

        // The chat view has to go through prepForDrawer before it goes back into the split pane.
        // The divider then goes under the unscaled map height plus one bar row, limited to the
        // usable screen height minus 130.
        if (netBoss.activeSoloWindow()) {
            // Revert to the combined window
            netBoss.prepForDrawer();
            splitPane.setLeftComponent(gamePanel);
            splitPane.setRightComponent(netBoss.getChatView());

            boardWindow.setContentPane(splitPane);
            boardWindow.pack();

            splitPane.setDividerLocation(Math.min(ops.height + 34, (int)GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight()-130));
            Prefs.putBoolean("seperateChatWindow", false);
        }
        else {
            boardWindow.setContentPane(gamePanel);
            boardWindow.pack();
            netBoss.goSolo();
            Prefs.putBoolean("seperateChatWindow", true);
        }
        // The chat field gets focus later on the event thread, after the new layout is in place.
        SwingUtilities.invokeLater (new Runnable () {
            public void run() {
                netBoss.focusChatField();
            }
        });
    }
    
    /**
     * Saves the current board as a custom file. A custom board already saved is only reported.
     * Shareware builds show the marketing screen instead.
     */
    public void saveBoard() {
        
        if (ops.customBoard && ops.boardFile.existsCustom()) {
            SSOptionPane.showMessageDialog(boardWindow, Translator.getString("boardAlreadySaved") + " " + ops.boardFile.pathCustom() + ".");
            return;
        }
        
        if (LuxController.getInstance().getSharewareVersion()) {
            MarketingScreen.show("plugins", "saveBoard", true, LuxController.getInstance());
            return;
        }
        
        String name;
        if (ops.customBoard) {
            name = ops.boardName();
        }
        else {
            // A generated board is named from its size and number. A name the user types without
            // ".luxb" gets that extension added.
            name = ops.boardSize + ops.boardNumber;
        }
        
        String filename = SSOptionPane.showInputDialog(boardWindow, Translator.getString("SaveBoardAs") + ":", name);
        if (filename == null) return;

        if (!filename.endsWith(".luxb")) {
            filename = filename + ".luxb";
        }

        ops.boardFile.saveCustom(filename);
        LuxController.getInstance().fillMapSelector(filename);
        SSOptionPane.showMessageDialog(boardWindow, "The board has been saved. It will now be available from your map selector.");
    }

    public void resizeMapToFitTheScreen() {
        doResize(true, 800, 600, true);
    }

    /**
     * Reloads the board at a new scale and resizes the window to match. Fit-to-screen ignores
     * newWidth and newHeight, so the 800 and 600 passed by callers are never read. Otherwise the
     * changed dimension decides. Only user requests save the scale to preferences.
     */
    private void doResize(boolean toFitTheScreen, int newWidth, int newHeight, boolean userInitiated ) {

        resizeInProgress = true;

        try {
            // When only one dimension changed, the other is given as 1000000 so it never limits
            // the fit. Nothing changed means an early return. When both changed, the map fits
            // inside both, keeping its aspect ratio.
            double percent = 1.0;
			Dimension screenDimension = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
            
            if (toFitTheScreen) {
                percent = GraphicsTool.getResizePercentToFitInsideDimension(ops.width, ops.height, screenDimension.getWidth() - SwingTool.WINDOW_HORIZONTAL_PADDING, screenDimension.getHeight() - SwingTool.WINDOW_VERTICAL_PADDING - (ops.width<730 ? 68 : 34) - (ops.allowNetworkPlayers && !Prefs.getBoolean("seperateChatWindow",false) ? 166 : 0));
            }
		        
            // Did we type in a new width?
            else if (newWidth == luxView.mapWidth) {
                // .. and not a height?
                if (newHeight == luxView.mapHeight) {
                    // Nothing do to.  Onward!
                    resizeInProgress = false;
                    return;
                }
                else {
                    // Have to do a massively large width then
                    percent = GraphicsTool.getResizePercentToFitInsideDimension(ops.width, ops.height, 1000000, newHeight);
                }
            }
            // Or a new height?
            else if (newHeight == luxView.mapHeight) {
                // Have to do a massively large height then
                percent = GraphicsTool.getResizePercentToFitInsideDimension(ops.width, ops.height, newWidth, 1000000);
            }
            // Or perhaps we have both
            else {
                percent = GraphicsTool.getResizePercentToFitInsideDimension(ops.width, ops.height, newWidth, newHeight);
            }
            
            // The view must know the new scale before the board file loads into it, so that the
            // reload produces the scaled map.
            luxView.prepareToResizeMap(percent);
            ops.boardFile.load(luxView);
            setWindowForSize(percent);
            
            if (userInitiated) {
                Prefs.putFloat("rz_"+ops.boardName(), (float)percent);
                debug("saving new resize preference: " + percent);
            }
            
            // Remembered for setBoardSize, which then keeps this scale when the same board loads
            // again.
            resizedMap = ops.boardName();
            resizedPercent = percent;
            
            if (netBoss != null) {
                
                // The divider goes under the scaled map plus one 34-pixel bar row, but never lower
                // than 100 pixels above the bottom of the screen. A 700-high map at 0.5 puts it at
                // 384.
                int divide = Math.min((int)(ops.height * percent) + 34, (int)screenDimension.getHeight() - 100);
                
                SS.debug("setSplitDivider: " + divide);
                splitPane.setDividerLocation(divide);
                
                if (!netBoss.activeSoloWindow()) {
                    netBoss.scrollDown();
                }
            }
            
            
            // Setting the in-map player info again after the reload lays it out for the new map
            // size.
            if (luxView.containsPlayerInfo()) {
                luxView.setContainsPlayerInfo(true);
            }
            
        }
        catch (Exception e) {
            SSOptionPane.showMessageWithTitle(Translator.getString("Error") + ": " + e, Translator.getString("Error"));
            e.printStackTrace();
        }

        // Errors caught above are shown in a dialog. The flag is cleared on every path except the
        // early "nothing changed" return, which clears it itself.
        resizeInProgress = false;

    }

    /**
     * Compares widths only, which is enough because resizing keeps the aspect ratio.
     */
    public boolean mapIsOriginalSize() {
        return (ops.width == luxView.mapWidth);
    }

    /**
     * Works out the frame size for the scaled map: window padding, chat height when the chat sits
     * in the window, one or two bar rows, and title bar padding. It adds scroll bar width when the
     * height does not fit, then limits the result to the usable screen.
     */
    public void setWindowForSize(double percent) {
        
        SS.debug("setWindowForSize: " + percent);
        
        int newWidth = (int)(ops.width * percent);
        int newHeight = (int)(ops.height * percent);
        
        newWidth += SwingTool.WINDOW_HORIZONTAL_PADDING;
        // Make room for the chat window.
        if (netBoss != null && !netBoss.activeSoloWindow()) {
            newHeight +=  CHATPANEL_HEIGHT;
        }
        Dimension screenDimension = SwingTool.getUsableDimension();
        
        // Make room for the armySelector bar
        newHeight += (ops.width < 730 ? 68 : 34);
        
        // make room for the window title bar
        newHeight += SwingTool.WINDOW_VERTICAL_PADDING;
        
        // For example, 1000×700 at 0.9 gives 630 map pixels before extras. Scroll bar width is
        // added only when the padded total is taller than the usable height.
        boolean needsVerticalScrollbar = newHeight > screenDimension.getHeight();
        
        
        if (needsVerticalScrollbar) {
            // Then we need to make room for the vertical scroll bar
            newWidth += SwingTool.SCROLLBAR_SIZE;
            SS.debug("boosting width to compensate for vertical scroller: ");
        }
        
        // Can't be bigger than the screen
        newWidth = (int)Math.min(screenDimension.getWidth(), newWidth);
        // The height may go 8 pixels past the usable height, except when SS.isMacintosh is true.
        newHeight = (int)Math.min(screenDimension.getHeight() + (SS.isMacintosh ? 0 : 8), newHeight);
        
        SS.debug("resize map final window size: (" + newWidth + "," + newHeight + ")");
        boardWindow.setSize(newWidth, newHeight);
        
        // Maximize if the window is nearly as big as the screen
        
        if ((newWidth + 20 > screenDimension.getWidth()) && (newHeight + 20 > screenDimension.getHeight())) {
            // Maximizes when both dimensions come within 20 pixels of the screen.
            boardWindow.setExtendedState(Frame.MAXIMIZED_BOTH);
            SS.debug("final setExtendedState(Frame.MAXIMIZED_BOTH)");
        }
    }
    
    /**
     * Asks for a percentage and a file name and saves a scaled copy of the board. Shareware builds
     * show the marketing screen instead.
     */
    public void saveResizedBoard() {
        if (LuxController.getInstance().getSharewareVersion()) {
            MarketingScreen.show("plugins", "saveResizedBoard", true, LuxController.getInstance());
            return;
        }
        
        String name;
        if (ops.customBoard) {
            name = ops.boardName();
        }
        else {
            name = ops.boardSize + ops.boardNumber;
        }
        
        JOptionPane optionPane = new JOptionPane();
        SSTextField resizeBy = new SSTextField("150");
        SSTextField resizeName = new SSTextField("resized " + name);
       
        Object[] msg = {Translator.getString("ResizeTo") + "      %:", resizeBy, Translator.getString("SaveBoardAs") + ":", resizeName};
        optionPane.setMessage(msg);
        optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = optionPane.createDialog(boardWindow, Translator.getString("resizeTitle"));
        dialog.show();
        
        Object value = optionPane.getValue();
        if (value==null) return;
        // getValue gives a non-Integer or null when the dialog was closed without a button. Every
        // answer other than OK returns without saving.
        if (!(value instanceof Integer)) return;
        int i = ((Integer)value).intValue();
        if (i == JOptionPane.CLOSED_OPTION) return;
        if (i == JOptionPane.CANCEL_OPTION) return;
        if (i != JOptionPane.OK_OPTION) return;
        
        String filename = resizeName.getText();
        // The field holds a percentage, so "150" becomes 1.5. Text that is not a number throws
        // NumberFormatException, which actionPerformed catches.
        float resizeByFloat = 0.01f*Float.parseFloat(resizeBy.getText());
        
        if (!filename.endsWith(".luxb")) {
            filename = filename + ".luxb";
        }
        
        ops.boardFile.saveResized(resizeByFloat, filename);
        
        LuxController.getInstance().fillMapSelector(filename);
        SSOptionPane.showMessageDialog(boardWindow, "The resized board has been saved. It will now be available from your map selector.");
    }

    /**
     * Like giveStartingButtons, but without Bonuses and without enabling the actions. It
     * revalidates without repainting.
     */
    public void createUserButtons() {
        nextMapButtonVisible = false;
        armySelector.remove(buttonReplay);
        armySelector.remove(buttonNextMap);
        armySelector.add(buttonCards);
        armySelector.add(buttonInfo);
        if (armySelector.getFluxArmies() <= 0) {
            armySelector.add(spacerGlue);
            armySelector.add(buttonFortify);
            armySelector.add(buttonEndTurn);
        }
        armySelector.revalidate();
    }

    /**
     * Flips the bonuses view in the map, the selector and the menu check box together. While the
     * view is open, Fortify and End Turn are hidden. Closing it brings them back only when no
     * armies are left to place, the hand is closed, and the current player is local.
     */
    public void toggleContinentBonuses() {
        continentMode = !continentMode;
        luxView.toggleContinentBonuses();
        armySelector.setContinentMode(continentMode);
        showContinentsMenuItem.setState(continentMode);
        if (continentMode) {
            armySelector.remove(buttonFortify);
            armySelector.remove(buttonEndTurn);
        }
        else if (armySelector.getFluxArmies() <= 0
                    // Show the fortify and end turn buttons when there are no armies left to place.
                    && !luxView.cardsMode()
                    && ops.guiControl[world.currentPlayer]) {

            armySelector.add(spacerGlue);
            armySelector.add(buttonFortify);
            armySelector.add(buttonEndTurn);
        }
    }

    /**
     * A positive count means armies are still to be placed, so the turn-ending buttons are hidden.
     * Zero or less shows them.
     */
    public void setFluxBox(int n){
        armySelector.setFluxBox(n);
        if (n > 0) {
            armySelector.remove(buttonEndTurn);
            armySelector.remove(buttonFortify);
        }
        else {
            armySelector.add(spacerGlue);
            armySelector.add(buttonFortify);
            armySelector.add(buttonEndTurn);
            armySelector.revalidate();
        }
    }

    public boolean cardsMode() {
        return luxView.cardsMode();
    }

    /**
     * While forceTurnEnd is set, clickCardsRunnable skips its must-cash check and can close a hand
     * of more than four cards. The flag is cleared once the world has ended the turn.
     */
    public void forceClientEndTurn() {
        forceTurnEnd = true;
        if (luxView.cardsMode()) {
            clickCards();
        }
        world.endUserTurn();
        forceTurnEnd = false;
    }

    /**
     * Only for a local current player. It closes the hand, lets the world place any armies still
     * waiting, and then goes through clickEndTurn so the same button cleanup runs.
     */
    protected void forceLocalEndTurn() {
        if (!ops.guiControl[world.currentPlayer]) {
            debug("Oops. forceLocalEndTurn() error condition 2346527346");
            return;
        }
        if (luxView.cardsMode()) {
            clickCards();
        }
        if (armySelector.getFluxArmies() > 0) {
            world.forcePlaceFluxArmies();
        }
        clickEndTurn();
    }

    public void cardsWereCashed() {
        if (playerInfo != null) playerInfo.cardsWereCashed();
    }


    /**
     * Bottom edge of the visible part of the map in view coordinates. When the scroller is not
     * ready, the whole board height is returned.
     */
    public int getViewportBottom() {
        try {
            Rectangle r = scroller.getViewport().getViewRect();
            return ((int)(r.getY() + r.getHeight()));
        }
        catch (Exception e) {
            return ops.height;
        }
    }

    /**
     * Left edge of the visible part of the map. It falls back to 0 when the scroller is not ready.
     */
    public int getViewportLeft() {
        try {
            return scroller.getViewport().getViewPosition().x;
        }
        catch (Exception e) {
            return 0;
        }
    }


    /**
     * Builds the window title from the board name and the active rules. For example, a card game
     * with a 90-second turn timer gets " - <sequence name> - 90s" after the name. A null name
     * leaves both title and options unchanged.
     */
    public void setBoardName(String name) {
        if (name == null) return;
        
        
        StringBuffer titleBuffer = new StringBuffer("Lux Delux (");
        titleBuffer.append(name);
        if (ops.useCards) {
            titleBuffer.append(" - ");
            titleBuffer.append(CardSequence.sequences[ops.cardSequenceCode]);
        }

        if (ops.continentSequence.increases()) {
            titleBuffer.append(" - ");
            titleBuffer.append(ops.continentSequence.shortString());
        }

        if (ops.useTurnTimer) {
            titleBuffer.append(" - ");
            titleBuffer.append((int)ops.turnTimerLength);
            titleBuffer.append("s");
        }

        if (ops.internetPublic && ops.isRanked) {
            titleBuffer.append(" - ");
            titleBuffer.append(Translator.getString("Rankedgame"));
        }
        
        titleBuffer.append(")");
        boardWindow.setTitle(titleBuffer.toString());
        ops.setBoardTitle(name);
    }
    
    /**
     * Each flag defaults to true, meaning its message has not been shown yet. Being static, the
     * flags hold for every open game at once.
     */
    public static void reloadTutorial() {
        tutorialStart = Prefs.getBoolean("tutorialStart", true);
        tutorialStart2 = Prefs.getBoolean("tutorialStart2", true);
        tutorialStart3 = Prefs.getBoolean("tutorialStart3", true);
        tutorialPlaceInitialArmies = Prefs.getBoolean("tutorialPlaceInitialArmies", true);
        tutorialAttackDraw = Prefs.getBoolean("tutorialAttackDraw", true);
        tutorialTookCountry = Prefs.getBoolean("tutorialTookCountry", true);
        tutorialEliminatedPlayer = Prefs.getBoolean("tutorialEliminatedPlayer", true);
        tutorialAttackPhase = Prefs.getBoolean("tutorialAttackPhase", true);
        tutorialStartTurn = Prefs.getBoolean("tutorialStartTurn", true);
        tutorialStartTurnWithSet = Prefs.getBoolean("tutorialStartTurnWithSet", true);
        tutorialFirstCard = Prefs.getBoolean("tutorialFirstCard", true);
        tutorialFirstFortifyPhase = Prefs.getBoolean("tutorialFirstFortifyPhase", true);
        tutorialPlaceInitialArmiesAll = Prefs.getBoolean("tutorialPlaceInitialArmiesAll", true);
        tutorialMoveInArmies = Prefs.getBoolean("tutorialMoveInArmies", true);
        tutorialShowCards = Prefs.getBoolean("tutorialShowCards", true);
        tutorialCashCards = Prefs.getBoolean("tutorialCashCards", true);
        tutorialIncomes = Prefs.getBoolean("tutorialIncomes", true);
        tutorialDoneMovingIn = Prefs.getBoolean("tutorialDoneMovingIn", true);
    }
    
    /**
     * Writes every flag back and syncs preferences, so messages already shown stay hidden in later
     * sessions.
     */
    protected void saveTutorialState() {
        Prefs.putBoolean("tutorialStart", tutorialStart);
        Prefs.putBoolean("tutorialStart2", tutorialStart2);
        Prefs.putBoolean("tutorialStart3", tutorialStart3);
        Prefs.putBoolean("tutorialPlaceInitialArmies", tutorialPlaceInitialArmies);
        Prefs.putBoolean("tutorialAttackDraw", tutorialAttackDraw);
        Prefs.putBoolean("tutorialTookCountry", tutorialTookCountry);
        Prefs.putBoolean("tutorialEliminatedPlayer", tutorialEliminatedPlayer);
        Prefs.putBoolean("tutorialAttackPhase", tutorialAttackPhase);
        Prefs.putBoolean("tutorialStartTurn", tutorialStartTurn);
        Prefs.putBoolean("tutorialStartTurnWithSet", tutorialStartTurnWithSet);
        Prefs.putBoolean("tutorialFirstCard", tutorialFirstCard);
        Prefs.putBoolean("tutorialFirstFortifyPhase", tutorialFirstFortifyPhase);
        Prefs.putBoolean("tutorialPlaceInitialArmiesAll", tutorialPlaceInitialArmiesAll);
        Prefs.putBoolean("tutorialMoveInArmies", tutorialMoveInArmies);
        Prefs.putBoolean("tutorialShowCards", tutorialShowCards);
        Prefs.putBoolean("tutorialCashCards", tutorialCashCards);
        Prefs.putBoolean("tutorialIncomes", tutorialIncomes);
        Prefs.putBoolean("tutorialDoneMovingIn", tutorialDoneMovingIn);
        Prefs.sync();
    }

    
    /**
     * Shows the next start message that has not been seen, one per call in the order 1, 2, 3, then
     * clears the helper text. The turn sound plays when enabled.
     */
    public void userChooseCountries(){
        if (tutorialStart) {
            tutorialStart = false;
            luxView.setHelperText (Translator.getString("tutorialStart"));
        }
        else if (tutorialStart2) {
            tutorialStart2 = false;
            luxView.setHelperText (Translator.getString("tutorialStart2"));
        }


        else if (tutorialStart3) {
            tutorialStart3 = false;
            luxView.setHelperText (Translator.getString("tutorialStart3"));
        }
        else {
            luxView.setHelperText(null);
        }
        if (PrefsCache.startTurnSound) yourTurnSound.play();    
    }
    
    /**
     * The two placement messages come one after the other on successive calls. Once both are seen,
     * the helper text is left as it is.
     */
    public void userPlaceInitialArmies(){
        if (tutorialPlaceInitialArmies) {
            tutorialPlaceInitialArmies = false;
            luxView.setHelperText (Translator.getString("tutorialPlaceInitialArmies"));
        }
        else if (tutorialPlaceInitialArmiesAll) {
            tutorialPlaceInitialArmiesAll = false;
            luxView.setHelperText (Translator.getString("tutorialPlaceInitialArmiesAll"));
        }
        if (PrefsCache.startTurnSound) yourTurnSound.play();
    }
    
    public void userEliminatedPlayer() {
        if (tutorialEliminatedPlayer) {
            tutorialEliminatedPlayer = false;
            luxView.setHelperText(Translator.getString("tutorialEliminatedPlayer"));
        }
    }
    
    public void userAttackDraw() {
        if (tutorialAttackDraw) {
            tutorialAttackDraw = false;
            luxView.setHelperText(Translator.getString("tutorialAttackDraw"));
        }
    }
    
    public void userTookCountry() {
        if (tutorialTookCountry) {
            tutorialTookCountry = false;
            luxView.setHelperText("Huzzah!!!");
        }
        
    }
    
    public void userMoveInArmies() {
        if (tutorialMoveInArmies) {
            tutorialMoveInArmies = false;
            luxView.setHelperText(Translator.getString("tutorialMoveInArmies"));
        }
    }
    
    public void doneMovingIn() {
        if (tutorialDoneMovingIn) {
            tutorialDoneMovingIn = false;
            luxView.setHelperText(Translator.getString("tutorialDoneMovingIn"));
        }
    }
    
    public void userAttackPhase() {
        if (tutorialAttackPhase) {
            tutorialAttackPhase = false;
            luxView.setHelperText (Translator.getString("tutorialAttackPhase"));
        }
    }
    
    /**
     * Runs at the start of each local turn. The window comes to the front, the play buttons
     * appear, and at most one tutorial message shows, in order of priority. The hand then opens
     * automatically under the same rules as after a cash.
     */
    public void startUserTurn(Card[] cards) {
        // Bring the board forward
        boardWindow.toFront();
        giveUserButtons();
        boolean hasSet = cards.length > 4 || Card.containsASet(cards);
        
        if (PrefsCache.startTurnSound) yourTurnSound.play();
        
		// tutorial text
        if (tutorialStartTurn) {
            tutorialStartTurn = false;
            luxView.setHelperText (Translator.getString("tutorialStartTurn"));
        }
        else if (hasSet && tutorialStartTurnWithSet) {
            tutorialStartTurnWithSet = false;
            luxView.setHelperText (Translator.getString("tutorialStartTurnWithSet"));
        }
        else if (tutorialFirstCard && cards.length == 1) {
            tutorialFirstCard = false;
            luxView.setHelperText (Translator.getString("tutorialFirstCard"));
        }
        else if (tutorialIncomes) {
            tutorialIncomes = false;
            luxView.setHelperText (Translator.getString("tutorialIncomes"));
        }
        else {    
            luxView.setHelperText(null);
        }
		
        // An automatic open happens only while the hand is closed. More than four cards always
        // opens it.
        if (!luxView.cardsMode() && (cards.length > 4 || (PrefsCache.whenShowCards == 1 && hasSet) || (PrefsCache.whenShowCards == 2 && cards.length > 0) || PrefsCache.whenShowCards == 3)) {
            clickCards();
        }
        // When the hand is open and holds a set, a Cash Cards button is made sure to be available.
        // Otherwise the card button text is refreshed.
        if (luxView.cardsMode() && hasSet) {
            ensureCashCardsAvailable();
        }
        if (!luxView.cardsMode()) {
            updateCardButton(cards.length, hasSet);
        }
    }

    /**
     * Clears the view and kills and drops the old world before a new loading thread starts. run()
     * then reuses the existing window.
     */
    protected void playNextMap() {
        luxView.setLoadText ("dumping the suck-a-junk");
        luxView.clearView();

        if (world != null) {
            world.kill();
            debug("killed world");
            world = null;
        }
        startGame();
    }

    public void setHelperTextAfterName(String text) {
        luxView.setHelperTextAfterName(text);
    }

    public void setArrowOnCountry(int countryFrom, int countryTo) {
        luxView.setArrowOnCountry(countryFrom, countryTo);
    }

    public void setArrowOnCountry(int countryFrom, int[] countryToArray) {
        luxView.setArrowOnCountry(countryFrom, countryToArray);
    }

    public void setArrowOnCountry(int countryFrom, int[] countryToArray, boolean doubleArrow) {
        luxView.setArrowOnCountry(countryFrom, countryToArray, doubleArrow);
    }


    public void setLoadText(String text) {
        luxView.setLoadText(text);
    }

    public int getFluxArmies() {
        return armySelector.getFluxArmies();
    }
    
    /**
     * Sends the image URL to every client after showing it locally, using netBoss without a null
     * check.
     */
    public void setWinningImage(String imageURL) {
        luxView.setWinningImage(imageURL);
        netBoss.sendToAll("swi: " + imageURL);
    }

    public void flashContinent(int cont) {
        luxView.flashContinent(cont);
    }

    /**
     * Plays only when LuxView's static sound has been loaded.
     */
    protected void lowTimerWarning() {
        if (LuxView.turnExpiredSound != null) LuxView.turnExpiredSound.play();
    }
    
    /**
     * After the base tick, the width bar area is repainted, presumably where the timer is shown.
     */
    public void turnTimerTick() {
        super.turnTimerTick();
        if (widthBar != null) widthBar.repaint(0, 0, 0, 50, 32);
        
        // If the user doesn't finish quickly then cash a set for them
        if (turnSecondsLeft == 3 && luxView.cardsMode() && ops.guiControl[world.currentPlayer]) {
            // With three seconds left and a local player holding more than four cards in the open
            // hand, the best set is selected and cashed through the button. This runs the same
            // checks as a manual cash.
            Card[] cards = world.getPlayerCards(world.currentPlayer);
            if (cards.length > 4) {
                luxView.selectCardSet(Card.getBestSet(cards, world.currentPlayer, world.countries));
                buttonCashCards.doClick();
            }
        }
    }

    /**
     * Repaints the map only once a scroll bar drag has finished, not for every step of the drag.
     */
    public void adjustmentValueChanged (AdjustmentEvent evt) {
        evt.getAdjustable();
        if (evt.getValueIsAdjusting()) {
            // The user is dragging the adjustment. 
            return;
        }
        luxView.repaint();
    }
    
    /**
     * Refuses before round 1. The default name is the board title plus the round. Returns false on
     * cancel or a failed save, so windowClosing keeps the game.
     */
    public boolean saveGame() {
        // Saving is refused before round 1. The default name is the board title plus the round,
        // such as "<title> round 3". Returns false on cancel or a failed save, and windowClosing
        // then keeps the game.
        if (world.gameRound < 1) {
            SSOptionPane.showMessageDialog(boardWindow, "You cannot save a game before round 1.", null, JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        String filename  = ops.boardTitle() + " round " + world.gameRound;
        
        filename = SSOptionPane.showInputDialog(boardWindow, Translator.getString("SaveBoardAs") + ":", filename);
        SS.debug(filename);
        if (filename==null) {
            return false;
        }
        if (!ops.boardFile.saveGame(this, filename)) {
            SSOptionPane.showMessageDialog(boardWindow, "The game could not be saved.", null, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        SSOptionPane.showMessageDialog(boardWindow, Translator.getString("SavedGameFinished"), null, JOptionPane.INFORMATION_MESSAGE);
        return true;
    }
    
    public void alertGameStarted() {}
    
    /**
     * The playerInfoOpen preference holds the current state, and it is flipped at the end. Open
     * info is hidden wherever it is shown. Closed info is reopened inside the map or in its own
     * window, following playerInfoInsideMap.
     */
    public void toggleShowPlayerInfo() {
        boolean open = Prefs.getBoolean("playerInfoOpen", true);
        if (open) {
            if (luxView.containsPlayerInfo()) {
                luxView.setContainsPlayerInfo(false);
            }
            else playerInfo.hide();
        }
        else {
            if (Prefs.getBoolean("playerInfoInsideMap", true)) {
                luxView.setContainsPlayerInfo(true);
            }
            
            else showPlayerInfo(true, false);
        }
        
        Prefs.putBoolean("playerInfoOpen", !open);
    }
    
    public void setPlacingKey(int placingKey) {
        luxView.setPlacingKey(placingKey);
    }
    
    public boolean usedPlacedDividerKey() {
        return luxView.usedPlacedDividerKey();
    }
    
    public void escapeKey() {
        luxView.escapeKeyActions();
    }
    
    public void columnsResizePI() {
        playerInfo.columnsResizePI();
    }
}
