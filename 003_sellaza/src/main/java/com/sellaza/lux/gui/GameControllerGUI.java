/*
 * Builds and drives the Swing window for one game and relays the player's clicks to the LuxWorld.
 * A constructor registers the controller with MainWindow and starts a thread whose run() creates
 * the window, loads the board into a fresh LuxWorld, and starts that world on its own thread. The
 * world calls back through the overridden GameController hooks; several of these (redraw,
 * endAttack, startNextPhase, requestBoardResize) hand Runnable tasks to EventQueueUtil.invoke, and
 * those tasks rebuild the ActionBar's button row and show cards, banners and hints on the MapView.
 * Board scaling is shared between boardSizeTask, resizeMap, setWindowForSize and componentResized,
 * with the resizing and suppressEvents flags keeping the code's own window changes from starting
 * another rescale and per-board scales stored under "rz_" plus the board name. disposeGame tears
 * down the window and nulls the UI fields, so it must be the last call made on an instance.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.BoardCache;
import com.sellaza.lux.BoardLoader;
import com.sellaza.lux.Card;
import com.sellaza.lux.CardSequence;
import com.sellaza.lux.Lux;
import com.sellaza.lux.LuxOptions;
import com.sellaza.lux.LuxWorld;
import com.sellaza.lux.netboss.NetBoss;
import com.sellaza.lux.plugin.MapRater;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.EventQueueUtil;
import com.sellaza.tools.FileBrowser;
import com.sellaza.tools.FontFactory;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Settings;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AppConfig;
import com.sellaza.ui.AquaButton;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.MarketingSplash;
import com.sellaza.ui.MusicEngine;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.Sound;
import com.sellaza.ui.SoundMenuItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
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

/**
 * Swing game controller: builds the board window with its action bar, menus and (for network games)
 * the chat split pane, and passes the player's actions on to the LuxWorld.
 */
public class GameControllerGUI extends GameController implements Runnable, WindowListener, ActionListener, ComponentListener, WindowStateListener, AdjustmentListener {


	/**
	 * Replaced by a new PersistentFrame each time toggleFullscreen switches mode, so code must
	 * read this field afresh instead of keeping its own reference to the frame.
	 */
	public PersistentFrame gameFrame;
	/**
	 * Draws the board, cards and messages; it sits inside mapScrollPane and supplies the
	 * boardWidth, boardHeight and scale that the resize code compares against.
	 */
	public MapView mapView;
    /**
     * Shared by every game window and created lazily in createWindow the first time any window is
     * built.
     */
    protected static Sound yourTurnSound;

	/**
	 * Left part of bottomPanel; whenever the map is scaled its width is set to 35% of the scaled
	 * map width, or to nearly the full width on narrow maps.
	 */
	public InfoPanel infoPanel;
	/**
	 * Horizontal BoxLayout strip of buttons whose contents are rebuilt by removing and adding
	 * components as the turn phase changes; it also reports how many armies the player still has
	 * to place, which decides when Fortify and End Turn appear.
	 */
	public ActionBar actionBar;
	/**
	 * Holds infoPanel at WEST and actionBar at CENTER under the map, with a height of 40 pixels.
	 */
	protected JPanel bottomPanel;
	protected JPanel spareBottomPanel;
	/**
	 * One glue component shared by every arrangement of actionBar. Adding a component that is
	 * already in a container moves it, so the repeated add(horizontalGlue) calls below shift it to
	 * the end of the row rather than creating a second one.
	 */
	protected Component horizontalGlue = Box.createHorizontalGlue();
	protected JMenu menu;

	/**
	 * Vertical BoxLayout of mapScrollPane over bottomPanel, which becomes a third row holding
	 * actionBar on narrow maps. It is the frame's content pane in local games and the top half of
	 * splitPane in network games.
	 */
	protected JPanel gamePanel;
	/**
	 * Built only when view is non-null, that is for network games; it splits gamePanel from the
	 * chat panel and its divider is placed just under the bottom bar.
	 */
	protected JSplitPane splitPane;
	/**
	 * Replaced by every buildMenuBar call, so it tracks the check item of the menu bar built most
	 * recently; toggleBonuses keeps it in step with bonusesHidden.
	 */
	protected JCheckBoxMenuItem showContinentsItem;
	/**
	 * Both of its scroll bars report to adjustmentValueChanged, which repaints the map after a
	 * scroll ends.
	 */
	protected JScrollPane mapScrollPane;
	/**
	 * Label with blank text placed at the left of actionBar while the cards are shown, taking the
	 * space the bonuses button uses in turn mode.
	 */
	protected JLabel cardSetLabel;
	protected JLabel spareLabel;

	/**
	 * Each action backs an AquaButton created in createWindow, and most also back a Game menu item
	 * in buildMenuBar; enabling or disabling them is how the turn flow offers or withholds a
	 * command.
	 */
	protected AbstractAction endGameAction;
	protected AbstractAction cardsAction;
	protected AbstractAction fortifyAction;
	protected AbstractAction endTurnAction;
	protected AbstractAction cashCardsAction;
	protected AbstractAction playNextMapAction;
	protected AbstractAction bonusesAction;

    /**
     * Created once in createWindow and moved in and out of actionBar for the rest of the game;
     * disposeGame sets them to null.
     */
    AquaButton playNextMapButton;
    AquaButton cardsButton;
    AquaButton infoButton;
    AquaButton fortifyButton;
    AquaButton endTurnButton;
    AquaButton cashCardsButton;
    AquaButton replayButton;
    AquaButton mainMenuButton;
    AquaButton bonusesButton;
    AquaButton menuButton;
    
    
    /**
     * Text colour given to every action bar button in createWindow.
     */
    static Color buttonColor = new Color(77, 64, 222);

	/**
	 * windowClosing closes a network game without asking once this is true; onHostQuit sets it.
	 */
	protected boolean connectionLost = false; // for network games: true once the connection is lost or the host has ended the game on purpose
	/**
	 * Set by createWindow from the fullscreen preference and flipped by toggleFullscreen; while
	 * true, frame packing, frame sizing, dialogs and saved scales are skipped in the code below.
	 */
	public boolean fullscreen = false;
	/**
	 * Also picks the vertical space kept for the bottom bar throughout the resize code: 80 pixels
	 * (two rows) for boards narrower than this, 40 otherwise.
	 */
	private final int narrowWidthLimit = 730; // maps narrower than this get the action bar on its own row
	/**
	 * The tutorial flags are static, so every open game shares them. loadTutorialFlags reads them
	 * from preferences at the start of each run(), each hint method clears its flag the first time
	 * the hint is shown, and saveTutorialFlags writes them back at game over and on dispose.
	 */
	protected static boolean showTutorialStart  = true;
	protected static boolean showTutorialStart2  = true;
	protected static boolean showTutorialStart3  = true;
	protected static boolean showTutorialPlaceArmies  = true;
	protected static boolean showTutorialAttackDraw  = true;
	protected static boolean showTutorialTookCountry  = true;
	protected static boolean showTutorialEliminated  = true;
	protected static boolean showTutorialAttackPhase  = true;
	protected static boolean showTutorialStartTurn  = true;
	protected static boolean showTutorialStartTurnWithSet  = true;
	protected static boolean showTutorialFirstCard  = true;
	protected static boolean showTutorialFirstFortify  = true;
	protected static boolean showTutorialPlaceArmiesAll  = true;
	protected static boolean showTutorialPlaceArmiesThird  = true;
	protected static boolean showTutorialMoveInArmies  = true;
	protected static boolean showTutorialShowCards  = true;
	protected static boolean showTutorialCashCards  = true;
	protected static boolean showTutorialIncomes  = true;
	protected static boolean showTutorialDoneMovingIn  = true;
	protected static boolean showTutorialEndTurn  = true;
	/**
	 * boardSizeTask reuses mapScale instead of computing a new size when the current board name
	 * matches this one.
	 */
	public String lastBoardName = null; // board whose scale was last set by resizeMap
	/**
	 * Scale last applied by resizeMap, reapplied by boardSizeTask when the same board is sized
	 * again.
	 */
	public double mapScale = 1.0;
	/**
	 * Starts true so that componentResized ignores window events until the first sizing in
	 * boardSizeTask has finished.
	 */
	private boolean resizing = true; // true while the window or map is being resized
	/**
	 * Played on a successful cash when the playCashSound setting is on.
	 */
	private static Sound cashCardSound = new Sound("cashCards.wav");
	/**
	 * Only ever grows: boardSizeTask raises it to the chat panel's current height when the user
	 * has made the chat taller.
	 */
	private int chatPanelHeight = 128; // default height for the chat panel
	/**
	 * Runs through requestBoardResize. It picks a scale for the board, trying in order: the full
	 * screen in fullscreen mode, a saved rz_ scale, shrinking to fit the usable screen, growing to
	 * fit it, and enlarging mini boards. It then sizes the map, scroll pane, bottom bar and split
	 * pane, packs and shows the frame, and clamps the frame to the usable screen when it came out
	 * too tall or too wide.
	 */
	Runnable boardSizeTask = new Runnable(){
			@Override
			public void run(){
				System.out.println("setBoardSizeRunnable.run()");

				Dimension boardDim = mapView.getPreferredSize();
				// Nothing to do when the map's preferred size already equals the unscaled board
				// size held in options.
				if (boardDim.width == options.width && boardDim.height == options.height) {
					logDebug("Board is the same size as it is now. Calling off the setBoardSize().");
				} else {
					// A board resized earlier through resizeMap gets its remembered mapScale back
					// without recomputing the window layout.
					if (lastBoardName != null && lastBoardName.equals(options.boardName()) ) {
						// this board was resized before, so reuse that scale
						mapView.prepareResize(mapScale);
						logDebug("Resized this map. Calling off the setBoardSize().");
						return;
					}
					// Raised so componentResized ignores the events produced by the packing and
					// sizing below; it is cleared again near the end of this task.
					resizing = true;
					Rectangle screenS = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
					Dimension spaceDim =  screenS.getSize();
					int mapWidth = options.width;
					int mapHeight = options.height;
					boolean growBecauseOfPreference = false;
					boolean noSpecialResize = false; // true when none of the resize cases below applied
					// Fit-to-screen scale: the usable screen less the window insets, and less 80
					// or 40 pixels for the bottom bar. The branches below use it only when
					// auto-shrinking (below 1) or auto-growing (above 1).
					double scale = GraphicsUtil.getScale(mapWidth, mapHeight, spaceDim.getWidth() - FontFactory.windowInsetWidth, spaceDim.getHeight() - FontFactory.windowInsetHeight - (options.width < narrowWidthLimit ? 80 : 40));
					// A value of 0.0 means no scale was saved for this board, and 1.0 is handled
					// the same way by the next condition, so both fall through to the automatic
					// cases.
					double resizePercent = Preferences2.getFloat("rz_"+options.boardName(), 0.0f);

					// Fullscreen fits the whole screen instead of the usable window bounds and
					// also keeps 128 pixels for the chat panel in network games.
					if(fullscreen){
						Dimension fullSpaceDim = Toolkit.getDefaultToolkit().getScreenSize();
						scale = GraphicsUtil.getScale(mapWidth, mapHeight, fullSpaceDim.getWidth(), fullSpaceDim.getHeight() - (options.width < narrowWidthLimit ? 80 : 40) - (options.allowNetworkPlayers ? 128 : 0));
						mapWidth *= scale;
						mapHeight *= scale;
						mapView.prepareResize(scale);
						int gapX = (int)fullSpaceDim.getWidth() - mapWidth;
						int gapY = (int)fullSpaceDim.getHeight() - mapHeight - (options.width < narrowWidthLimit ? 80 : 40) - (options.allowNetworkPlayers ? 128 : 0);
					} else if (resizePercent != 0.0f && resizePercent != 1.0f){
						scale = resizePercent;
						mapWidth *= scale;
						mapHeight *= scale;
						System.out.println("Using savedResize: percent="+scale+", width="+mapWidth+", height="+mapHeight);
						mapView.prepareResize(scale);
					} else if (Preferences2.getBoolean("autosizeMaps", true) && scale < 1.0){
						System.out.println("Auto-shrink map to fit the screen");
						mapWidth *= scale;
						mapHeight *= scale;
						mapView.prepareResize(scale);
					} else if (Preferences2.getBoolean("autosizeMapsBigger", false) && scale > 1.0){
						Platform.log("Auto-grow map to fit the screen");
						growBecauseOfPreference = true;
						if (options.allowNetworkPlayers && Preferences2.getBoolean("seperateChatWindow", false) == false) {
							// carve out space for the chat panel at the bottom
							scale = GraphicsUtil.getScale(mapWidth, mapHeight, spaceDim.getWidth() - FontFactory.windowInsetWidth, spaceDim.getHeight() - FontFactory.windowInsetHeight - (options.width < narrowWidthLimit ? 80 : 40) - 128.0);
						}
						mapWidth *= scale;
						mapHeight *= scale;
						mapView.prepareResize(scale);
					} else if (options.boardName().toLowerCase().contains(" mini")){
						Platform.log("Loading mini map in desktop version, up-size it");
						double miniScale = 2.0;
						if (mapWidth == 320 && mapHeight == 440) {
							miniScale = 1.5;
						}
						mapWidth *= miniScale;
						mapHeight *= miniScale;
						mapView.prepareResize(miniScale);
					} else {
						System.out.println("No special resize case, width="+mapWidth+", height="+mapHeight);
						noSpecialResize = true;
					}

					// Minimum, preferred and actual size are all set so the layout managers and
					// the scroll pane agree on the scaled board size.
					mapView.setMinimumSize(new Dimension(mapWidth, mapHeight));
					mapView.setPreferredSize(new Dimension(mapWidth, mapHeight));
					mapView.setSize(mapWidth, mapHeight);
					mapView.setBoardSize(mapWidth, mapHeight);

					// The scroll pane asks for exactly the map size, so a packed window holds the
					// whole map without scroll bars.
					mapScrollPane.setPreferredSize(new Dimension(mapWidth, mapHeight));
					if(fullscreen){
						mapScrollPane.setMaximumSize(new Dimension(mapWidth, mapHeight));
						bottomPanel.setMaximumSize(new Dimension(mapWidth, 40));
					} else {
						// the bar takes up all the horizontal space at the bottom of the board
						bottomPanel.setMaximumSize(new Dimension(getScreenWidth(), 40));
					}
					bottomPanel.setMinimumSize(new Dimension(mapWidth, 40));
					bottomPanel.setPreferredSize(new Dimension(mapWidth, 40));
					bottomPanel.setSize(mapWidth, 40);

					// split infoPanel and actionBar
					int infoWidth = (int)(mapWidth * 0.35);
					// infoPanel gets 35% of the bar width and actionBar the rest, e.g. a
					// 1000-pixel map gives 350 and 650.
					infoPanel.setPanelWidth(infoWidth);

					actionBar.setPreferredSize(new Dimension(mapWidth - infoWidth, 40));
					actionBar.setSize(mapWidth - infoWidth, 40);

					infoPanel.setLocation(0, 0);
					actionBar.setLocation(infoWidth, 0);

					// Adding actionBar to a different container removes it from the one it is in,
					// so this choice moves it between its own row in gamePanel and the right side
					// of bottomPanel.
					if (mapWidth < narrowWidthLimit) {
						gamePanel.add(actionBar); // too small to put both side-by-side. Put the actionBar on a separate row
						infoPanel.setPanelWidth(mapWidth-3);
						Platform.log("Doubling bottom bar. mapWidth = " + mapWidth);
					} else {
						bottomPanel.add(actionBar);
						infoPanel.setPanelWidth(infoWidth);
					}

					// -1 means there is no divider to place, which is the case in local games.
					int dividerLoc = -1;
					if (view != null){ // network game: size the split pane around the chat panel
						// Extra room around the split pane for its borders: none horizontally on
						// Mac and none vertically in fullscreen.
						int extraPixelsWide = 20;
						if (Platform.isMac){
							extraPixelsWide = 0;
						}
						int extraPixelsHigh = 20;
						if (fullscreen){
							extraPixelsHigh = 0;
						}

						JPanel chat = view.getPanel();
						int chatHeight = chat.getSize().height;
						if (chatHeight > chatPanelHeight) {
							chatPanelHeight = chatHeight;
						}
						chat.setPreferredSize(new Dimension(mapWidth, chatPanelHeight));

						// Height is map plus 40 for the bar plus chat plus border, e.g. a
						// 600-pixel map with the default 128-pixel chat gives 600 + 40 + 128 + 20
						// = 788.
						splitPane.setPreferredSize(new Dimension(mapWidth + extraPixelsWide, mapHeight + 40 + chatPanelHeight + extraPixelsHigh));
						// The divider sits just under the bottom bar, 40 pixels lower when the
						// action bar has its own row.
						dividerLoc = mapHeight + 40;
						if (mapWidth < narrowWidthLimit) {
							dividerLoc += 40;
						}
					}

					// A fullscreen frame already covers the screen, so it is only shown, not
					// packed.
					if(fullscreen == false){
						gameFrame.pack();
					}
					gameFrame.show();

					// Local games bind Enter to Play Next Map or Replay according to the
					// nextMapButtonDefault preference.
					if (view == null){
						gameFrame.getRootPane().setDefaultButton(Preferences2.getBoolean("nextMapButtonDefault", true) ? playNextMapButton : replayButton);
					}

					if (dividerLoc != -1){
						splitPane.setDividerLocation(dividerLoc);
					}


					// The packed window is taller than the usable screen: the divider is pulled
					// up, then the window either fills the screen (also too wide) or stretches to
					// full height.
					if (gameFrame.size().getHeight() + FontFactory.windowInsetHeight > spaceDim.getHeight() && fullscreen == false){
						// the window is taller than the screen
						if (view != null) {
							// Keeps at least 100 pixels of the usable screen below the divider.
							splitPane.setDividerLocation(Math.min(mapHeight + 40, (int)spaceDim.getHeight() - 100));
						}

						// Too wide as well: the action bar is narrowed to the width left beside
						// infoPanel, then the frame is sized to the screen on Mac and maximized
						// elsewhere.
						if (gameFrame.size().getWidth() > spaceDim.getWidth()){
							logDebug("Maximize the window: " + ((int)spaceDim.getWidth() - (infoWidth + 1)));
							actionBar.setPreferredSize(new Dimension((int)spaceDim.getWidth() - (infoWidth +1), 40 ));
							actionBar.setSize((int)spaceDim.getWidth() - (infoWidth +1), 40 );

							if (Platform.isMac){
								gameFrame.setSize(new Dimension((int)spaceDim.getWidth(), (int)spaceDim.getHeight()));
								gameFrame.setLocation(screenS.getLocation());
								logDebug("SetLocation 237645 ");

							} else {
								logDebug("Maximize the Frame.MAXIMIZED_BOTH of the window ");
								gameFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
							}


						} else {
							System.out.println("Maximize the height of the window");

							// Adds room for the vertical scroll bar that a full-height window over
							// a taller map shows, except on Mac when the size came from the
							// auto-grow preference.
							int finalWidth = mapWidth + (growBecauseOfPreference && Platform.isMac ? 0 : FontFactory.scrollBarWidth);

							gameFrame.setSize(new Dimension(finalWidth, (int)spaceDim.getHeight()));
							gameFrame.setLocation(screenS.getLocation());

							// A window within 100 pixels of the screen width, or any window with
							// auto-grow on, is maximized outright.
							if(gameFrame.size().getWidth() + 100 > spaceDim.getWidth() || Preferences2.getBoolean("autosizeMapsBigger", false) ){
								System.out.println(" setExtended: Frame.MAXIMIZED_BOTH of the window ");
								gameFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
							}
						}
					}  else if (gameFrame.size().getWidth() > spaceDim.getWidth() && fullscreen == false){
						logDebug("Maximize the width of the window");
						gameFrame.setSize(new Dimension((int)spaceDim.getWidth() - 5, mapHeight + 40 + 77 + ((view == null ? 0 : chatPanelHeight)) ));
						gameFrame.setLocation(screenS.getLocation());
						logDebug("SetLocation usable 344 ");

						actionBar.setPreferredSize(new Dimension((int)spaceDim.getWidth() - (infoWidth + 1), 40));
						actionBar.setSize((int)spaceDim.getWidth() - (infoWidth + 1), 40);
					}

					// The layout above always docks the chat first; a saved preference for a
					// separate chat window is then honoured by undocking it, except in fullscreen.
					if(view != null && view.isSeparateWindow() == false && Preferences2.getBoolean("seperateChatWindow", false) && fullscreen == false){
						toggleChatWindow();
					}
					resizing = false;
					if (noSpecialResize && Platform.isLinux){
						// resize once more after a short wait
						SwingUtilities.invokeLater(new Runnable(){
								@Override
								public void run(){
									try {
										Thread.sleep(2000);
										Platform.log("Linux window size workaround running");
										// remember is false, so this native-size resize leaves any
										// saved rz_ scale untouched.
										resizeMap(false, options.width, options.height, false);
									} catch (Exception e){
										e.printStackTrace();
									}
								}
							});
					}
				}
			}
		};
	/**
	 * Posted by endAttack. It swaps the turn buttons for Main Menu, Replay and Play Next Map,
	 * marks the game paused and over, saves the tutorial flags, and in demo mode, or for a host
	 * with autoplay on, moves on to the next game without waiting for a click.
	 */
	Runnable startGameTask = new Runnable() {
			@Override
			public void run(){
				MusicEngine.startTrackSequence(22);

				actionBar.remove(cardsButton);
				actionBar.remove(fortifyButton);
				actionBar.remove(endTurnButton);
				actionBar.remove(bonusesButton);
                actionBar.remove(menuButton);
				actionBar.remove(infoButton);

				// Network clients get no replacement buttons; only the host is offered the next
				// game and calls view.notifyGameOver.
				if (view != null) {
					if (hosting){
						actionBar.add(mainMenuButton);
						actionBar.add(replayButton);
						actionBar.add(playNextMapButton);
						actionBar.add(horizontalGlue);
						gameFrame.getRootPane().setDefaultButton(Preferences2.getBoolean("nextMapButtonDefault", true) ? playNextMapButton : replayButton);
						view.notifyGameOver();
					}
				} else {
					actionBar.add(mainMenuButton);
					actionBar.add(replayButton);
					actionBar.add(playNextMapButton);
					actionBar.add(horizontalGlue);
					gameFrame.getRootPane().setDefaultButton(Preferences2.getBoolean("nextMapButtonDefault", true) ? playNextMapButton : replayButton);
				}

				// paused must be set here: playNextOrReplay acts only while paused, and
				// windowClosing closes a paused local game without a dialog.
				paused = true;
				gameOver = true;
				actionBar.revalidate();
				actionBar.repaint();
				saveTutorialFlags();
				if (Lux.demoMode){
					onBoardSizeChangedLike();
				} else if (Preferences2.getBoolean("autoplay", false) && hosting){
					logDebug("starting autoplay ");
					endGame();
				}
			}
		};
	/**
	 * Posted by redraw() and through it by CardsAction; toggles the card display. If cards are
	 * showing it hides them and rebuilds the turn-mode bar, unless the local current player must
	 * cash first. Otherwise it shows the hand of the next local player, enables cashing when a set
	 * can be cashed, shows the value of the next three sets and switches the bar to card mode.
	 */
	Runnable nextTurnTask = new Runnable() {
			@Override
			public void run(){
				// While paused (before the first move or after game over) the toggle is refused
				// with an error signal.
				if (paused){
					Platform.signalError();
					return;
				}
				int current = findNextLocalPlayer();
				if (current == -1){
					// we control no players
					updatePlayerState(0, false);
				}

				mapView.setBanner(null);

				if (mapView.isShowingCards()){
					// the cards are showing: hide them, unless the current player must cash first
					if (options.guiControl[world.currentPlayer] && timeoutInProgress == false && game.cardCount(world.currentPlayer) > 4 && (options.immediateCardCash || world.turnPhase == 0) ){
						logDebug("Canceling hideCards because the user must cash first");
						if (! cashCardsAction.isEnabled()){
							cashCardsAction.setEnabled(true);
						} else {
							Platform.signalError();
						}
						return;
					}
					mapView.hideCards();

					// The card button text is refreshed only if mapView reports the cards actually
					// hidden after hideCards.
					if (mapView.isShowingCards() == false){
							updatePlayerState(game.cardCount(current), Card.containsASet(world.getPlayerCards(current)));
					}


					cashCardsAction.setEnabled(false);
					cardsAction.setEnabled(true);

					// Turn-mode bar: the card-mode items are removed and bonuses, info and cards
					// buttons re-added, which moves the shared glue after them.
					actionBar.remove(cashCardsButton);
					actionBar.remove(horizontalGlue);
					actionBar.remove(cardSetLabel);
					cardsButton.fitWidthToText();
					actionBar.add(bonusesButton);
					actionBar.add(infoButton);
					actionBar.add(cardsButton);
					actionBar.add(horizontalGlue);
					// Fortify and End Turn return only once all armies are placed, bonuses are not
					// hidden and the current player is local; Fortify only if its action is still
					// enabled.
					if (actionBar.getArmiesToPlace() <= 0 && bonusesHidden == false && options.guiControl[world.currentPlayer] ){
						actionBar.add(horizontalGlue);
						if (fortifyAction.isEnabled()){
							actionBar.add(fortifyButton);
						}
						actionBar.add(endTurnButton);
					}
					actionBar.revalidate();

					return;
				}

				Card[] cards = world.getPlayerCards(current);

				// Cash mode is the world's card phase, or any moment with more than four cards
				// when immediate cashing is on.
				boolean cashMode = (world.isCardsPhase() || (cards.length > 4 && options.immediateCardCash == true));

				mapView.showCards(cards, cashMode, Card.getBestSet(cards, current, world.countries));

				if (showTutorialShowCards && cards.length > 0) {
					showTutorialShowCards = false;
				}

				if (cashMode) {
					if (Card.containsASet(cards)) {
						if (showTutorialCashCards){
							showTutorialCashCards = false;
						}
						// Only a local current player may cash; with more than four cards the
						// cards action is also disabled so the hand cannot be hidden before
						// cashing.
						if (options.guiControl[world.currentPlayer]){
							cashCardsAction.setEnabled(true);
							if (cards.length > 4){
								cardsAction.setEnabled(false);
							}
						}
					}
				} else if (cards.length > 2) {
					// Outside cash mode a hand of three or more cards only gets the onlyCashStart
					// message; cashing stays disabled.
					mapView.showMessage(Strings.get("onlyCashStart"));
				}
				String cardPlural;
				if (cards.length == 0){
					cardPlural = Strings.get("Youhave0card");
				} else if (cards.length == 1) {
 					cardPlural = Strings.get("Youhave1card");
 				} else {
 					cardPlural = Strings.get("Youhave") + " " + cards.length + " " + Strings.get("cards") + ".";
 				}

				// values of the two card sets after the next one
				StringBuffer secondAndThird = new StringBuffer("");
 				// The next-set value comes from the world; this steps copy() of the card sequence
 				// twice to append the two values after it, as text of the form " (then A, B)".
 				CardSequence seq = options.cardSequence.copy();
 				secondAndThird.append(" (then ");
 				seq.incrementCardSetValue();
 				secondAndThird.append(seq.getNextCardSetValue());
 				secondAndThird.append(", ");
 				seq.incrementCardSetValue();
 				secondAndThird.append(seq.getNextCardSetValue());
 				secondAndThird.append(")");

				Object args = null;
				mapView.showInfo(
					cardPlural
					+ "\n" + Strings.get("CardsGoUp") + " " + CardSequence.sequences[options.cardSequenceCode] + "\n"
					+ Strings.get("Thenextcardsetisworth") + " " + world.getNextCardSetValue() + " " + Strings.get("armies") + secondAndThird +  "."
					);

				// While cards are shown the cards button reads Hide Cards, and clicking it runs
				// this task again to hide them.
				cardsButton.setText(Strings.get("HideCards"));
				cardsButton.fitWidthToText();

				actionBar.remove(bonusesButton);
				actionBar.remove(cardsButton);
				actionBar.remove(fortifyButton);
				actionBar.remove(endTurnButton);
				actionBar.remove(horizontalGlue);

				actionBar.add(cardSetLabel);
				actionBar.add(infoButton);
				actionBar.add(cardsButton);
				actionBar.add(horizontalGlue);

				// If cashing is enabled, Cash Cards is added and becomes the Enter button when in
				// cash mode with a set; if it is not enabled, Enter presses Hide Cards.
				if (cashCardsAction.isEnabled()){
					actionBar.add(cashCardsButton);
					if (cashMode && Card.containsASet(cards)){
						gameFrame.getRootPane().setDefaultButton(cashCardsButton);
					}
				} else {
					gameFrame.getRootPane().setDefaultButton(cardsButton);
				}

				actionBar.revalidate();
				actionBar.repaint();
			}
		};
		/**
		 * Posted by startNextPhase: enables cashing and makes Cash Cards the Enter button; with
		 * more than four cards the cards button is removed so the hand cannot be hidden before
		 * cashing.
		 */
		Runnable cardsTask = new Runnable() {
			@Override
			public void run(){
					if (world.getCurrentPlayerCards().length > 4 ) {
						actionBar.remove(cardsButton);
					}
					cashCardsAction.setEnabled(true);
					actionBar.add(horizontalGlue);
					actionBar.add(cashCardsButton);
					gameFrame.getRootPane().setDefaultButton(cashCardsButton);
					actionBar.revalidate();
					actionBar.repaint();

			}
		};

    /**
     * Registers the window with MainWindow and starts the game thread at once; the constructor
     * with delay lets a caller do both later.
     */
    public GameControllerGUI(LuxOptions opt, boolean tutorial, NetBoss nb) {
        super(opt, tutorial, nb);
        MainWindow.getInstance().addGameWindow(this);
        startGameThread();
    }

	// when delay is set the window is neither registered nor started here
    public GameControllerGUI(LuxOptions opt, boolean tutorial, NetBoss nb, boolean delay) {
        super(opt, tutorial, nb);
        if (delay == false) {
            MainWindow.getInstance().addGameWindow(this);
            startGameThread();
        }
    }

    /**
     * Real fullscreen is used only off Mac and Linux unless the fullscreenoverride preference is
     * set; elsewhere this just fits the map to the screen. Switching creates a new
     * PersistentFrame, moves the content pane and window listeners to it and disposes the old
     * frame, so gameFrame is a different object after each call.
     */
    public void toggleFullscreen() {

			if ((Platform.isMac == false && Platform.isLinux == false) || Preferences2.getBoolean("fullscreenoverride", false)) {
	            GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
	            // A device without fullscreen support gets an error signal and nothing changes.
	            if (!device.isFullScreenSupported()) {
	            	Platform.signalError();
	                return;
	            }
	            if (fullscreen == false) {
	            	Platform.log("go fullscreen");
	                fullscreen = true;

					// Listeners leave the old frame and join the new one, so only the frame in use
					// reports window events to this controller.
					gameFrame.removeWindowListener(this);
					gameFrame.removeWindowStateListener(this);
	                PersistentFrame newFrame = new PersistentFrame(gameFrame.getTitle());
					newFrame.setResizable(false);
					newFrame.setUndecorated(true);
	                newFrame.setBackground(Color.BLACK);

	                // The whole game UI moves to the new frame with the content pane; the menu bar
	                // is carried over only on Mac.
	                newFrame.setContentPane(gameFrame.getContentPane());
	                if (Platform.isMac) newFrame.setJMenuBar(gameFrame.getJMenuBar());
					newFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
					newFrame.addWindowListener(this);
					newFrame.addWindowStateListener(this);

	                // gameFrame is pointed at the new frame before resizeMapToFit runs, so the
	                // resize works on the fullscreen frame, and the old frame is disposed last.
	                device.setFullScreenWindow(newFrame);

					PersistentFrame oldFrame = gameFrame;
					gameFrame = newFrame;
	                resizeMapToFit();
					oldFrame.dispose();
	            } else {
					Platform.log("exit fullscreen");
					// Swallows the first resize or state event caused by leaving fullscreen.
					suppressEvents = true;
	                fullscreen = false;

	 				gameFrame.removeWindowListener(this);
	     			gameFrame.removeWindowStateListener(this);

	                device.setFullScreenWindow(null);

					PersistentFrame newFrame = new PersistentFrame(gameFrame.getTitle());
					newFrame.setContentPane(gameFrame.getContentPane());
					// The windowed frame gets a freshly built menu bar and the saved BoardWindow
					// position key.
					newFrame.setJMenuBar(buildMenuBar(null));

					newFrame.setPositionKey("BoardWindow");

	                newFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
					newFrame.addWindowListener(this);
					newFrame.addWindowStateListener(this);

					PersistentFrame oldFrame = gameFrame;
					gameFrame = newFrame;
					gameFrame.show();
					oldFrame.dispose();
					// Returns the board to its native size without storing a scale preference.
					resizeMap(false, options.width, options.height, false);
					// Keeps at least 128 pixels of the usable screen below the divider for the
					// chat.
					if (options.allowNetworkPlayers){
						splitPane.setDividerLocation(Math.min(mapView.boardHeight + 40, (int)GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight() - 128 ));
					}
				}
				return;
			}
			// Platforms without real fullscreen only fit the map to the screen.
			resizeMapToFit();
    }


   /**
    * Called from run() on the game thread when no frame exists yet. It creates the frame in
    * fullscreen or at the saved position, the MapView, the actions and their buttons, the bottom
    * bar and the scroll pane, and for network games docks the chat under the map in a split pane.
    */
   private void createWindow() {
        gameFrame = new PersistentFrame("Lux Delux");
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
				DisplayMode startDisp = device.getDisplayMode();
				Platform.log("StartingDisplayMode = " + startDisp.getWidth() + "," + startDisp.getHeight() + " bitDepth=" + startDisp.getBitDepth() );
				device.getDisplayModes();

				// On Mac and Linux a stored fullscreen preference is rewritten to off with
				// auto-grow on, so this and every later window opens as a grown, maximized window
				// instead.
				if ((Platform.isMac == true || Platform.isLinux == true)  && Preferences2.getBoolean("fullscreen", false) == true && Preferences2.getBoolean("fullscreenoverride", false) == false) {
					// fullscreen is replaced by a maximized window here
					Platform.log("Fullscreen work-around in effect...");
					Preferences2.putBoolean("fullscreen", false);
					Preferences2.putBoolean("autosizeMapsBigger", true);
				}

				// Fullscreen needs both the preference and device support; otherwise the normal
				// resizable window is used.
				if (Preferences2.getBoolean("fullscreen", false) && GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isFullScreenSupported()){
					Platform.log("Fullscreen window starting up...");
        	fullscreen = true;
					gameFrame.setResizable(false);
					gameFrame.setUndecorated(true);
        	gameFrame.setBackground(Color.BLACK);

					GraphicsDevice currentDev = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        	currentDev.setFullScreenWindow(gameFrame);
					gameFrame.setVisible(false);
					gameFrame.setVisible(true);

					// Asks for a 16-bit mode at the starting resolution and refresh rate; a
					// rejected mode is only logged.
					DisplayMode currentMode = new DisplayMode(startDisp.getWidth(), startDisp.getHeight(), 16, startDisp.getRefreshRate());
					if (currentMode != null && currentDev.isDisplayChangeSupported() == true) {
						try {
        			currentDev.setDisplayMode(currentMode);
						} catch ( IllegalArgumentException e) {
							Platform.log("Could not change the DisplayMode for the fullscreen");
						}
      		}


				} else {
				  gameFrame.setPositionKey("BoardWindow");

					// -100 marks a missing saved position, and the window then starts at the
					// top-left corner.
					if (Preferences2.getInt("BoardWindowWindowX", -100) == -100) {
						Preferences2.putInt("BoardWindowWindowX", 0);
						Preferences2.putInt("BoardWindowWindowY", 0);
					}
					gameFrame.setResizable(true);
				}

				gameFrame.addWindowListener(this);
				gameFrame.addWindowStateListener(this);
 				gameFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// mapView is the content pane only until the end of this method, when it moves into
		// mapScrollPane and gamePanel or splitPane replaces it.
		mapView = new MapView(this);
        gameFrame.setContentPane(mapView);
        // 700x400, or the screen size when the fullscreen preference is on.
        gameFrame.setSize(getBoardWidth(), getBoardHeight());


        gameFrame.show();

        mapView.initialize();

        if (yourTurnSound == null){
        	yourTurnSound = new Sound("yourTurn.wav");
        }

        // Setup the actions
        cardsAction = new CardsAction();
        cashCardsAction = new CashCardsAction();
        fortifyAction = new FortifyAction();
        endTurnAction = new EndTurnAction();
        endGameAction = new EndGameAction();
        playNextMapAction = new PlayNextMapAction();

        // Cash Cards starts disabled; nextTurnTask, cardsTask and onTimerTick enable it when a set
        // can be cashed.
        cashCardsAction.setEnabled(false);
        bonusesAction = new BonusesAction();


        // Fullscreen frames get no menu bar except on Mac. The actions above must exist first,
        // because the Game menu wraps them in menu items.
        if ( fullscreen == false || Platform.isMac == true ) {
			gameFrame.setJMenuBar(buildMenuBar(null));
		}





        // set up the controls
        playNextMapButton = new AquaButton(playNextMapAction);
        cardsButton = new AquaButton(cardsAction);
        infoButton = new AquaButton(new InfoButtonAction());
        fortifyButton = new AquaButton(fortifyAction);
        endTurnButton = new AquaButton(endTurnAction);
        cashCardsButton = new AquaButton(cashCardsAction);
        replayButton = new AquaButton(new ReplayMapAction());
        mainMenuButton = new AquaButton(new MainMenuAction());
        bonusesButton = new AquaButton(bonusesAction);
        menuButton = new AquaButton(new MenuAction());

        Font buttonFont = AquaButton.getArialFont(18);

        bonusesButton.setFont(buttonFont);
        playNextMapButton.setFont(buttonFont);
        cardsButton.setFont(buttonFont);
        infoButton.setFont(buttonFont);
        fortifyButton.setFont(buttonFont);
        endTurnButton.setFont(buttonFont);
        cashCardsButton.setFont(buttonFont);
        replayButton.setFont(buttonFont);
        mainMenuButton.setFont(buttonFont);
        menuButton.setFont(buttonFont);

        bonusesButton.setTextColor(buttonColor);
        playNextMapButton.setTextColor(buttonColor);
        cardsButton.setTextColor(buttonColor);
        infoButton.setTextColor(buttonColor);
        fortifyButton.setTextColor(buttonColor);
        endTurnButton.setTextColor(buttonColor);
        cashCardsButton.setTextColor(buttonColor);
        replayButton.setTextColor(buttonColor);
        mainMenuButton.setTextColor(buttonColor);
        menuButton.setTextColor(buttonColor);

        menuButton.fitWidthToText();
        bonusesButton.fitWidthToText();
        cardsButton.fitWidthToText();
        infoButton.fitWidthToText();
        mainMenuButton.fitWidthToText();
        replayButton.fitWidthToText();
        playNextMapButton.fitWidthToText();
        fortifyButton.fitWidthToText();
        endTurnButton.fitWidthToText();
        cashCardsButton.fitWidthToText();

        // Twenty spaces give the spacer label a width without any text.
        cardSetLabel = new JLabel("                    ");

        // The buttons can take keyboard focus only when there is no network view.
        playNextMapButton.setFocusable((view == null));
        cardsButton.setFocusable((view == null));
        infoButton.setFocusable((view == null));
        fortifyButton.setFocusable((view == null));
        endTurnButton.setFocusable((view == null));
        cashCardsButton.setFocusable((view == null));
        replayButton.setFocusable((view == null));
        mainMenuButton.setFocusable((view == null));
        bonusesButton.setFocusable((view == null));
        menuButton.setFocusable((view == null));

        if (Platform.isMac) {
            Color transparent = new Color(0f,0f,0f,0f);
            playNextMapButton.setBackground(transparent);
            cardsButton.setBackground(transparent);
            infoButton.setBackground(transparent);
            fortifyButton.setBackground(transparent);
            endTurnButton.setBackground(transparent);
            cashCardsButton.setBackground(transparent);
            replayButton.setBackground(transparent);
            mainMenuButton.setBackground(transparent);
            bonusesButton.setBackground(transparent);
            menuButton.setBackground(transparent);
        }

        gamePanel = new JPanel();
        gamePanel.setLayout(new BoxLayout(gamePanel, BoxLayout.Y_AXIS));

        gamePanel.setBackground(Color.BLACK);

        // 300x40 is only a starting size; boardSizeTask and resizeMap set the real width.
        infoPanel = new InfoPanel(300, 40, this);
        infoPanel.setSize(300, 40);
        infoPanel.setFocusable(false);

        actionBar = new ActionBar(getBoardWidth(), this);
        actionBar.setFocusable(false);

        int buttonPad = 5;
        if (Platform.isMac) {
            buttonPad = 2;
        }
        actionBar.setLayout(new BoxLayout(actionBar, BoxLayout.X_AXIS));

        bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setFocusable(false);
        bottomPanel.add(infoPanel, BorderLayout.WEST);
        bottomPanel.add(actionBar, BorderLayout.CENTER);
        bottomPanel.setBackground(Color.BLACK);

        mapScrollPane = new JScrollPane(mapView);
        mapScrollPane.setBorder(null);
        mapScrollPane.setBackground(Color.black);
        // Scrolls 16 pixels per arrow click or wheel step.
        mapScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        mapScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        // Both scroll bars report to adjustmentValueChanged, which repaints the map when a scroll
        // ends.
        mapScrollPane.getHorizontalScrollBar().addAdjustmentListener(this);
        mapScrollPane.getVerticalScrollBar().addAdjustmentListener(this);

        mapScrollPane.setOpaque(true);
        mapScrollPane.setFocusable(false);
		mapScrollPane.setPreferredSize(new Dimension(getBoardWidth(), getBoardHeight()));

        gamePanel.add(mapScrollPane);
        gamePanel.add(bottomPanel);
        gamePanel.setOpaque(true);
        // Size changes of gamePanel reach componentResized, which rescales the board to fit the
        // user's window.
        gamePanel.addComponentListener(this);

        if (view != null){
            // Add split pane with the chat on the bottom
            gamePanel.setMinimumSize(new Dimension(300, 200));
            // These minimums limit how far the divider can move: 200 pixels for the game and 100
            // for the chat.
            view.getPanel().setMinimumSize(new Dimension(300, 100));

            // The chat is docked before its panel is placed in the split pane.
            view.dockChat();

			splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, gamePanel, view.getPanel());
			splitPane.setOneTouchExpandable(true);
			splitPane.setContinuousLayout(true);
			splitPane.setBorder(null);

			splitPane.setOpaque(true);
        	gameFrame.setContentPane(splitPane);

            view.refreshLayout();
        } else {
            // Just use the map
         	gameFrame.setContentPane(gamePanel);
        	mapView.requestFocus();
        }

    }

    /**
     * frameAndNotAppMenu is passed to MainWindow.buildMenu, and when it is non-null the End Game
     * item is left out. Items either wrap one of the shared actions or send an action command that
     * actionPerformed dispatches.
     */
    public JMenuBar buildMenuBar(JFrame frameAndNotAppMenu) {
        // a JMenuBar belongs to one frame only, so each call builds a new one
        JMenuBar menuBar = new JMenuBar();
        JMenu appMenu = MainWindow.getInstance().buildMenu(frameAndNotAppMenu);
        menuBar.add(appMenu);
        JMenu file= MainWindow.getInstance().getFileMenu();
        menuBar.add(file);


        // Add the 'Game' menu, for the Game window
        JMenu gameMenu = new JMenu(Strings.get("Game"));
        if(!Platform.isMac) gameMenu.setMnemonic(KeyEvent.VK_G);
        JMenuItem temp;
        temp = new JMenuItem(Strings.get("PlayerInfo"));
        // Shortcuts use the platform menu key, Command on Mac and Control elsewhere.
        temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        temp.setActionCommand("playerInfoToggle");
        temp.addActionListener(this);
        gameMenu.add(temp);


        // toggleBonuses sets this item's state to bonusesHidden.
        showContinentsItem = new JCheckBoxMenuItem(Strings.get("ShowContinents"));
        temp = showContinentsItem;
        temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        temp.setActionCommand("showContinents");
        temp.addActionListener(this);
        gameMenu.add(temp);

        gameMenu.add(temp = new SoundMenuItem(cardsAction));
        temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        gameMenu.add(temp = new SoundMenuItem(cashCardsAction));
        gameMenu.add(temp = new SoundMenuItem(fortifyAction));
        temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        gameMenu.add(temp = new SoundMenuItem(endTurnAction));
        temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        gameMenu.addSeparator();
        gameMenu.add(temp = new SoundMenuItem(new SaveGameAction()));
        temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		temp = new SoundMenuItem(Strings.get("Screenshot"));
		// Screenshot uses Save Game's shortcut plus Alt.
		temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK));
		temp.setActionCommand("screenshot");
		temp.addActionListener(this);
		gameMenu.add(temp);

        gameMenu.addSeparator();
        temp = new SoundMenuItem(new ReplayMapAction());
		temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK));
        temp.setActionCommand("replay");
        temp.addActionListener(this);
        gameMenu.add(temp);


        // 'End game' only when the menu bar is not built for another frame
        if (frameAndNotAppMenu == null) {
            gameMenu.add(temp = new SoundMenuItem(endGameAction));
        	temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
        menuBar.add(gameMenu);


		// Add 'Board' menu to the menu bar
		JMenu boardMenu = new JMenu(Strings.get("Board"));
		if(!Platform.isMac) boardMenu.setMnemonic(KeyEvent.VK_M);
		temp = new SoundMenuItem(Strings.get("ResizeMapLarger"));
		temp.setActionCommand("resizeBigger");
		temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		temp.addActionListener(this);
		boardMenu.add(temp);
		temp = new SoundMenuItem(Strings.get("ResizeMapSmaller"));
		temp.setActionCommand("resizeSmaller");
		temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		temp.addActionListener(this);
		boardMenu.add(temp);
		temp = new SoundMenuItem(Strings.get("Tooriginalsize"));
		temp.setActionCommand("resizeMapToOriginal");
		temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		temp.addActionListener(this);
		boardMenu.add(temp);
		temp = new SoundMenuItem(Strings.get("Tofitscreen"));
		temp.setActionCommand("resizeMapToFit");
		temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		temp.addActionListener(this);
		boardMenu.add(temp);
		temp = new SoundMenuItem(Strings.get("Fullscreen"));
		temp.setActionCommand("fullscreen");
		temp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()| InputEvent.SHIFT_MASK ));
		temp.addActionListener(this);
		boardMenu.add(temp);
		boardMenu.addSeparator();

		temp = new SoundMenuItem(Strings.get("GotoSavedBoards"));
		temp.setActionCommand("gotoSavedBoard");
		temp.addActionListener(this);
		boardMenu.add(temp);
		temp = new SoundMenuItem(Strings.get("SaveBoard"));
		temp.setActionCommand("saveBoard");
		temp.addActionListener(this);
		boardMenu.add(temp);
		temp = new SoundMenuItem(Strings.get("DeleteBoard"));
		temp.setActionCommand("deleteBoard");
		temp.addActionListener(this);
		boardMenu.add(temp);
		boardMenu.addSeparator();
		// Each rating command ends in its star count, which actionPerformed parses after the
		// seven-letter "rateMap" prefix.
		temp = new SoundMenuItem(Strings.get("RateMap") + " ★★★★★");
		temp.setActionCommand("rateMap5");
		temp.addActionListener(this);
		boardMenu.add(temp);
		temp = new SoundMenuItem(Strings.get("RateMap") + " ★★★★");
		temp.setActionCommand("rateMap4");
		temp.addActionListener(this);
		boardMenu.add(temp);

		temp = new SoundMenuItem(Strings.get("RateMap") + " ★★★");
		temp.setActionCommand("rateMap3");
		temp.addActionListener(this);
		boardMenu.add(temp);
		temp = new SoundMenuItem(Strings.get("RateMap") + " ★★");
		temp.setActionCommand("rateMap2");
		temp.addActionListener(this);
		boardMenu.add(temp);
		temp = new SoundMenuItem(Strings.get("RateMap") + " ★");
		temp.setActionCommand("rateMap1");
		temp.addActionListener(this);
		boardMenu.add(temp);

		menuBar.add(boardMenu);


        menuBar.add(MainWindow.getInstance().getOptionsMenu());
        // The Tools menu appears only when the radioMenu preference is on.
        if (Preferences2.getBoolean("radioMenu", false)){
            menuBar.add(MainWindow.getInstance().getToolsMenu());
        }
        menuBar.add(MainWindow.getInstance().getHelpMenu());

        return menuBar;
    }



    /**
     * reloadGame calls this again, so run() may execute several times for one controller; it skips
     * createWindow once the frame exists.
     */
    @Override
    public void startGameThread() {
		// run() works on its own thread
		Thread t = new Thread(this, "GameControllerGUI");
		t.start();
    }



    /**
     * Hands boardSizeTask to EventQueueUtil.invoke, the same path the world callbacks below use
     * for their tasks.
     */
    public void requestBoardResize() {
			EventQueueUtil.invoke(boardSizeTask);
	}

    protected void onBoardSizeChanged() {
    }

    /**
     * Body of the game thread: creates the window on the first run, loads tutorial flags, builds a
     * fresh LuxWorld, loads the board, starts the army music, initialises the game and map, lays
     * out the starting action bar, opens player info, then starts the world on its own "LuxWorld"
     * thread and marks the controller loaded. Exceptions in these steps are printed, and the board
     * cache is filled afterwards on this thread.
     */
    @Override
    public void run() {
        try {

    	if (gameFrame == null) {
    		createWindow();
    	}

        loadTutorialFlags();

         mapView.setLoadText(Strings.get("Initializing"));

        // create a fresh world
        world = new LuxWorld(this);
        if (options.biohazardLevel > 0){
        	mapView.setLoadText(options.boardName() + "  " + (Platform.isMac ? "\u2623 " : "") + "BIO " + options.biohazardLevel + "\n\n" + Strings.get("Initializing"));
        }

        // set up the board
        try {
        	new BoardLoader(this);
        } catch (Throwable t){
        	// the board could not be loaded: end this game
        	logDebug("Lux -> a GameControllerGUI failed to load his board. Kill him off");
        	t.printStackTrace();
        	// Any failure while loading removes the random board file, hides the window, reports
        	// the error and disposes the controller before run() stops.
        	options.deleteRandomBoardFile();
        	String bn = null;
        	if (options != null) {
        		bn = options.boardName();
        	}
        	gameFrame.hide();
        	onWinner("Error loading '" + bn + "'. \n\n" + t);
        	this.disposeGame(this);
        	return;
        }

        MusicEngine.playFile(options.boardFile.armySet());

        world.initGame();

        mapView.setColorPass(options.colorPass());

        try {
        	mapView.finishSetup();
        	mapView.setLoadText(null);
        } catch (OutOfMemoryError e) {
        	e.printStackTrace();
        	mapView.setLoadText("Out of Memory Error - " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")+ ", VM: " + System.getProperty("java.version") + " / "+ System.getProperty("java.class.version") + ", maxmem " + (Runtime.getRuntime().maxMemory()/1000000L));
        	return;
        }

        // The game starts paused; the first move goes through performMove, whose recordGameStart
        // call unpauses it.
        paused = true;

        // Clears buttons left over from a previous game, since reloadGame reruns this method on
        // the same action bar.
        actionBar.remove(cardsButton);
        actionBar.remove(bonusesButton);
        actionBar.remove(fortifyButton);
        actionBar.remove(endTurnButton);
        actionBar.remove(cashCardsButton);
        actionBar.remove(replayButton);
        actionBar.remove(mainMenuButton);
        actionBar.remove(playNextMapButton);

        if (view != null){
			votesCast = 0;

			// stays 0 only when no player is controlled from here
			int conrolCheck = 0;
			// conrolCheck becomes 1 at the first locally controlled player and then stays 1.
			for (int x = 0; x < options.guiControl.length; x++){
				conrolCheck = (conrolCheck == 0 && options.guiControl[x] == false ? 0 : 1);
			}
			if (fullscreen){
                actionBar.add(menuButton);
            }

			actionBar.add(bonusesButton);
			actionBar.add(infoButton);
			actionBar.add(horizontalGlue);
			// A network game with no local players is unpaused at once; otherwise it would stay
			// paused until a local move calls recordGameStart.
			if (conrolCheck == 0) {
				paused = false;
			}

			} else {

				// Local games always show the Menu button; network games show it only in
				// fullscreen.
				actionBar.add(menuButton);
				actionBar.add(bonusesButton);
				actionBar.add(infoButton);
				actionBar.add(horizontalGlue);

			}
			gameOver = false;
			actionBar.revalidate();
			actionBar.repaint();


		  // Player info opens as saved: in its own window when playerInfoSeperate is set outside
		  // fullscreen, otherwise inside the map.
		  if (Preferences2.getBoolean("playerInfoOpen", true)){
		  	if (Preferences2.getBoolean("playerInfoSeperate", false) && fullscreen == false){
		  		showPlayerInfo(false, false);
			  } else {
				  mapView.setPlayerInfoVisible(true);
				}
			}

			new Thread(world, "LuxWorld").start();

        // loaded gates the Replay and Play Next Map actions and componentResized.
        loaded = true;
        startWinnerPicks();

        } catch (Exception e){
        	e.printStackTrace();
        }

        // Runs only after the world thread has started; a bad board found here is only logged.
        try {
			BoardCache.cacheAllBoards();
		} catch (Throwable t){
			logDebug("Bad map created while filling up the random cache. No need to worry.");
		}

   }




    /**
     * The first argument is used as the card count for the button text: "1 Card" in English,
     * otherwise "<n> Cards" with "!" when the hand holds a set, e.g. 4 and true give "4 Cards!". A
     * set makes the cards button the Enter button; without one, Enter is unbound unless the game
     * is paused.
     */
    @Override
    public void updatePlayerState(int currentPlayer, boolean hasSet){
        Platform.log("updateCardButton(" + currentPlayer + ", " + hasSet + ")");
        if (currentPlayer == 1 && Strings.getLocale().equals(Locale.ENGLISH)){
            cardsButton.setText("1 Card");
        } else {
            cardsButton.setText("foo");
            cardsButton.setText(currentPlayer + " " + Strings.get("Cards") + (hasSet ? "!" : "") );
        }
        cardsButton.fitWidthToText();
        actionBar.revalidate();
        cardsButton.revalidate();
        cardsButton.validate();
        cardsButton.repaint();
        if (hasSet){
        	gameFrame.getRootPane().setDefaultButton(cardsButton);
        } else if (paused == false){
        	gameFrame.getRootPane().setDefaultButton(null);
		}
    }

    /**
     * Does its waiting on an "Autoplay-runner" thread, then, if the world's gamePhase is still 4,
     * calls playNextOrReplay on the event thread. Network games wait up to 30 seconds while
     * paused, broadcasting a countdown every fifth second (30, 25, 20, 15, 10, 5); local games
     * wait 30 seconds unless fastAutoplay is set.
     */
    @Override
    public void endGame() {
		// wait on a separate thread, then move on to the next game if it is still over
		Runnable runner = new Runnable() {
		@Override
		public void run(){
				if (view != null){
					// The wait ends early if the game unpauses or leaves phase 4.
					for (int x = 0; paused && x < 30 && world.gamePhase == 4; x ++){
						if (x % 5 == 0){
							// The player figure is players not pending over all players, e.g. 5
							// players with 2 pending shows 3/5.
							view.broadcast("tra: " + 3 + " :Autoplaygamewillstart: " + (30 - x) + " :seconds: - " + (view.getPlayerCount() - view.getPendingCount()) + "/" + view.getPlayerCount() + " :players:");
						}
						try {
							Thread.sleep(1000);
						} catch (Exception e){
		        			logDebug("autoplay exception 83746");

						}
					}
				} else {
					if (Settings.fastAutoplay == false) {
						try {
							// 30 seconds to view the screen after the game is over before automatically restarting
							Thread.sleep(30000);
						} catch (Exception e){
							logDebug("autoplay exception 7128682173");
						}
					}
				}
				if (world.gamePhase == 4){
					// use the event dispatch thread to get off this thread
					SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run(){
								playNextOrReplay();
							}
						});
				}
			}
		};
		Thread t = new Thread(runner, "Autoplay-runner");
		t.start();

    }

    /**
     * Acts only while paused: starts the next map when MainWindow's map generator is selected,
     * otherwise reloads the same board.
     */
    public void playNextOrReplay(){
			if (paused){
					if (MainWindow.getInstance().isMapGeneratorSelected()) {
						nextMap();
					} else {
						reloadBoard();
					}
			}
		}



    /**
     * Posts startGameTask, which switches the bar to the game-over buttons.
     */
    @Override
    public void endAttack() {
	        EventQueueUtil.invoke(startGameTask);
	}

	/**
	 * Posts nextTurnTask, which shows or hides the cards.
	 */
	@Override
	public void redraw() {
		EventQueueUtil.invoke(nextTurnTask);
	}

	/**
	 * Cashes the cards selected in mapView for the current player, which must be local. On success
	 * it plays the sound if enabled, hides the cards, refreshes the cards button from the new hand
	 * and rebuilds the turn-mode bar; a rejected selection shows CashError.
	 */
	public void cashCards() {
		if (!options.guiControl[world.currentPlayer]) {
			logDebug("Only the current player can cash!");
			return;
		}
		if (world.cashCards(mapView.getSelectedCards()) == true) {
			if (Settings.playCashSound) {
				cashCardSound.play(true);
			}
			mapView.hideCards();
			mapView.setBanner(null);
			cardsAction.setEnabled(true);
			Card cards[] = world.getCurrentPlayerCards();
			updatePlayerState(cards.length, Card.containsASet(cards));

			cashCardsAction.setEnabled(false);
			actionBar.remove(cashCardsButton);
			actionBar.remove(cardsButton);
			actionBar.remove(horizontalGlue);
			actionBar.remove(cardSetLabel);
			actionBar.add(bonusesButton);
			actionBar.add(infoButton);
			actionBar.add(cardsButton);
			actionBar.add(horizontalGlue);
			// Fortify and End Turn return only once every army has been placed.
			if (actionBar.getArmiesToPlace() <= 0) {
				// Show the end turn button
				actionBar.add(horizontalGlue);
				if (fortifyAction.isEnabled()){
					actionBar.add(fortifyButton);
				}
				actionBar.add(endTurnButton);
			}

            // Shows the hand again when more than four cards remain, or as autoShowCardsMode asks:
            // 1 when a set remains, 2 when any card remains, 3 always.
            Card[] after = world.getCurrentPlayerCards();
            boolean containsSet = (after.length > 4 || Card.containsASet(after));
			if (after.length > 4 || (Settings.autoShowCardsMode == 1 && containsSet) || (Settings.autoShowCardsMode == 2 && after.length > 0) || (Settings.autoShowCardsMode == 3)) {
				redraw();
			}
		} else {
			mapView.showInfo(Strings.get("CashError"));
			Platform.signalError();
		}
	}

	/**
	 * Posts cardsTask, which offers cashing.
	 */
	@Override
	protected void startNextPhase() {
		EventQueueUtil.invoke(cardsTask);
	}

	/**
	 * Refused while cards are shown or when the world will not enter the fortify phase. Once
	 * entered, the Fortify action stays disabled until refreshDisplay or recordGameStart enables
	 * it again, and the first fortify of all shows its tutorial hint.
	 */
	public void fortify() {
		if(mapView.isShowingCards() == false && world.enterFortifyPhase()) {
			fortifyAction.setEnabled(false);
			actionBar.remove(fortifyButton);
			actionBar.repaint();
			if (showTutorialFirstFortify) {
				showTutorialFirstFortify = false;
				mapView.showInfo(Strings.get("tutorialFirstFortifyPhase"));
			} else {
				mapView.setBanner(null);
			}
		} else {
			Platform.signalError();

		}
	}

    /**
     * Ends the local turn for EndTurnAction and endLocalTurn: refused with an error while cards
     * show, armies remain to be placed or the game is over; otherwise it hides Fortify and End
     * Turn, clears messages and calls world.endTurn().
     */
    @Override
    public void onGameStart(){
		if (mapView.isShowingCards() || actionBar.getArmiesToPlace() >= 1 || gameOver){
			Platform.signalError();
			return;
		} else {
				hideEndButtons();
				actionBar.revalidate();
				actionBar.repaint();
				mapView.clearMessages();
				world.endTurn();
		}
    }

	/**
	 * Called from performMove on the first move while paused: unpauses, restores the turn buttons,
	 * advances MainWindow's selection and adds one to the player's started-games count in the
	 * RecordBook preferences.
	 */
	public void recordGameStart()
	{
		paused = false;

		actionBar.remove(replayButton);
		actionBar.remove(playNextMapButton);


     	cardsAction.setEnabled(true);
     	fortifyAction.setEnabled(true);
     	endTurnAction.setEnabled(true);

        if (fullscreen) {
		actionBar.add(menuButton);
        }
		actionBar.add(bonusesButton);
		actionBar.add(infoButton);
        	actionBar.add(cardsButton);
        	actionBar.add(horizontalGlue);
        	if (actionBar.getArmiesToPlace() <= 0){
        		actionBar.add(fortifyButton);
        		actionBar.add(endTurnButton);
        	}
        	actionBar.revalidate();
        	actionBar.repaint();

		MainWindow.getInstance().advanceSelection();
		String playerName = MainWindow.getInstance().getPlayerName();
		Preferences preRecordBook = Preferences.userNodeForPackage(LuxWorld.class).node("RecordBook");
		int n = preRecordBook.getInt("ngs_"+playerName, 0);
		int previous = preRecordBook.getInt("ngp_"+playerName, 0);
		// When the ngs_ count is 0 but an ngp_ value exists, counting continues from ngp_, e.g.
		// ngs_ = 0 and ngp_ = 12 store 13.
		if (n == 0 && previous > 0) {
			n = previous;
		}
		preRecordBook.putInt("ngs_"+playerName, n + 1);
	}

	/**
	 * Every move passes through here, so the first move after loading or replaying starts the game
	 * record.
	 */
	public void performMove(int fromCountry, boolean crossWater, boolean informPlayer, int armiesToMove) {
		if(paused && !gameOver){
			recordGameStart();
		}
		mapView.setBanner(null);
		world.performMove(fromCountry, crossWater, informPlayer, armiesToMove);
	}

    /**
     * Tells clients when the host closes an active game, closes the player info window, disposes
     * the map and bars, unregisters from MainWindow, saves the tutorial flags, leaves fullscreen,
     * disposes the frame and nulls the UI fields and tasks. Nothing that touches those fields may
     * run on this instance afterwards.
     */
    public void disposeGame(Object who){
		if (hosting == true && gameOver == false && view != null && view.hasClients() == true){
			// closing an active game with clients: tell them the host quit
			view.send("hostQuitOnPurpose:");
			logDebug("mc is shutting down a game with active players");
		}
		if (playerInfoPanel != null){
	        playerInfoPanel.shutdown();
	        playerInfoPanel = null;
		}
    	gameFrame.hide();
    	System.out.println("GameControllerGUI: kill world: " + world);
    	mapView.dispose();
		actionBar.dispose();
		infoPanel.dispose();
		gamePanel.remove(mapView);
		gamePanel.remove(actionBar);
		gamePanel.remove(bottomPanel);
		bottomPanel.remove(infoPanel);
		bottomPanel.remove(actionBar);
		gamePanel.remove(mapView);

		actionBar.remove(playNextMapButton);
		actionBar.remove(cardsButton);
		actionBar.remove(fortifyButton);
		actionBar.remove(menuButton);
		actionBar.remove(bonusesButton);
		actionBar.remove(endTurnButton);
		actionBar.remove(cashCardsButton);
		actionBar.remove(replayButton);
		actionBar.remove(mainMenuButton);
		actionBar.remove(horizontalGlue);
		actionBar.remove(cardSetLabel);

		MainWindow.getInstance().removeGameWindow(this);
		saveTutorialFlags();

    	super.disposeController();

		playNextMapButton = null;
		endTurnButton = null;
		fortifyButton = null;
		bonusesButton = null;
		menuButton = null;
		cardsButton = null;
		cashCardsButton = null;
		replayButton = null;
		mainMenuButton = null;
		menu = null;

		gamePanel = null;
    	splitPane = null;

		showContinentsItem = null;
    	mapView = null;
		actionBar = null;
		infoPanel = null;
		bottomPanel = null;
    	horizontalGlue = null;
    	cardSetLabel = null;
    	endGameAction = null;
    	cardsAction = null;
    	bonusesAction = null;
    	fortifyAction = null;
    	endTurnAction = null;
    	cashCardsAction = null;
    	playNextMapAction = null;
    	controllerNames = null;

			// Releases the screen from fullscreen before the frame goes away; a failure is only
			// logged.
			if ( fullscreen == true ){
				try {
					GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(null);
				} catch (Exception e) {
					Platform.log(e + " while exiting fullscreen");
				}
			}


    	FontFactory.disposeMenuBar(gameFrame.getJMenuBar());
    	gameFrame.setJMenuBar(null);
    	gameFrame.setMenuBar(null);

    	JPanel blank = new JPanel();
    	gameFrame.setContentPane(blank);

    	gameFrame.dispose();
    	gameFrame = null;

        boardSizeTask = null;
        startGameTask = null;
        nextTurnTask = null;
        cardsTask = null;

    }

	/**
	 * Enables the turn actions, names the cards action from the current hand size, e.g. "3 Cards",
	 * and shows Fortify and End Turn when no armies remain to place.
	 */
	@Override
	public void refreshDisplay(){
		endTurnAction.setEnabled(true);
		cardsAction.setEnabled(true);
		cardsAction.putValue(AbstractAction.NAME, world.getCurrentPlayerCards().length + " " + Strings.get("Cards"));
		fortifyAction.setEnabled(true);
		bonusesAction.setEnabled(true);

		if(actionBar.getArmiesToPlace() <= 0){
			actionBar.add(horizontalGlue);
			actionBar.add(fortifyButton);
			actionBar.add(endTurnButton);
		}
	}

    /*
     * Hides the fortify and end turn buttons and disables their actions
     */
	public void hideEndButtons(){
		actionBar.remove(fortifyButton);
		actionBar.remove(endTurnButton);
		endTurnAction.setEnabled(false);
		fortifyAction.setEnabled(false);
	}

	/**
	 * Called when this client stops controlling a player; acts only if it was controlled here, so
	 * a repeat call does nothing. If it was that player's turn the buttons are hidden, the status
	 * reset and the world's turn aborted, and a chat line reports the loss.
	 */
	@Override
	public void releasePlayer(int whichPlayer){
            if (options.guiControl[whichPlayer]) {
   				options.guiControl[whichPlayer] = false;

				if (world.currentPlayer == whichPlayer) {
					logDebug("lost control of a player when it was their turn");
					hideEndButtons();
					setStatus(0);
					mapView.setHighlightedCountry(-1);
					world.abortTurn();

				}
				view.showChatMessage("✱ " + Strings.get("lostControl") + " " + options.playerNames[whichPlayer] + " ✱");
				controllerNames[whichPlayer] = null;
			}
	}

	/**
	 * Brings the window forward and reports in the chat whether the host ended the game on
	 * purpose, adding a host rating line and a message, or the connection was lost. Either way the
	 * map stops and connectionLost lets the window close without asking.
	 */
	public void onHostQuit(String hostName){
		gameFrame.show();
		if (Settings.alertSounds){
			Platform.signalError();
		}
		if (view.hostQuitOnPurpose){
			view.showChatMessage("✱ " + Strings.get("Thehostofthisgame") + " (" + hostName + ") " + Strings.get("justendedthegameonpurpose") + " ✱");
			try{
				// The host name is URL-encoded for the rating line; an encoding failure only skips
				// that line.
				view.showChatMessage("✱ " + Strings.get("hostcausesproblems") + " ``lux/rankings/hosts/rate.php?host=" + URLEncoder.encode(hostName, "UTF-8") + "`" + Strings.get("hostcausesproblemsLinkText") + "`" + " ✱");
			} catch (Exception e){
			}
			onWinner(Strings.get("Thehostofthisgame") + " (" + hostName + ") " + Strings.get("justendedthegameonpurpose"));
		} else {
			view.showChatMessage("✱ " + Strings.get("ConnectionLostWords")  + " ✱");
		}
		mapView.stopGame();
		connectionLost = true;
	}

	/**
	 * Opens the in-game menu on the current frame, used by the Menu button.
	 */
	public void showMenu() {
    	new MenuView(gameFrame,this).display();
    }


    @Override
    public void windowOpened(WindowEvent we) {}
    @Override
    public void windowClosed(WindowEvent we) {}

    /**
     * Also run by EndGameAction with a null event. A finished or paused local game, or a lost
     * network game, closes without asking. A hosting game with clients gets a yes/no dialog, and
     * other windowed games get Exit, Save and Cancel, where Save closes only if saving worked.
     */
    @Override
    public void windowClosing(WindowEvent we) {
		int choice = 0;
        if( (view == null && (gameOver || paused)) || (view != null && connectionLost)){
			disposeGame(this);
			return;
		} else if (hosting == true && gameOver == false && view != null && view.hasClients() == true && fullscreen == false){
			choice = Dialogs.showConfirmDialog(gameFrame, Strings.get("endGameQuestionClients") + "     ", Strings.get("endGameTitle"), JOptionPane.YES_NO_OPTION);
		} else if (fullscreen == false){
			Object[] options = {Strings.get("ExitGame"), Strings.get("SaveGame"), Strings.get("Cancel")};
			choice = Dialogs.showOptionDialog(gameFrame, Strings.get("endGameQuestion") + "     ", Strings.get("endGameTitle"), options, Strings.get("ExitGame"));
			if (choice == 0) {
				disposeGame(this);
				return;
			} else if (choice == 1) {
				boolean success = saveGame();
				if (success){
					disposeGame(this);
				}
				return;

			} else if (choice == 2){
				return;
			}
		}

        // Reached for the host's yes/no dialog and in fullscreen, where no dialog was shown and
        // choice is still 0, which equals YES_OPTION, so a fullscreen game closes at once.
        if (choice == JOptionPane.YES_OPTION) {
            disposeGame(this);
        }
    }

    @Override
    public void windowActivated(WindowEvent we) {}
    @Override
    public void windowDeactivated(WindowEvent we) {}
    @Override
    public void windowIconified(WindowEvent we) {}
    @Override
    public void windowDeiconified(WindowEvent we) {}

	private boolean suppressEvents = false; // set while resizing so that the next resize or state event is ignored
	/**
	 * Flipped by toggleBonuses; while true, Fortify and End Turn are kept off the bar.
	 */
	private boolean bonusesHidden;

    /**
     * Consumes a pending suppressEvents flag, like componentResized.
     */
    @Override
    public void windowStateChanged(WindowEvent we) {
        if(suppressEvents)
        {
            suppressEvents = false;
            return;
        }
        if (Platform.isMac && loaded && !resizing && we.getOldState() == Frame.NORMAL && we.getNewState() == Frame.MAXIMIZED_BOTH && isBoardAtNativeSize()) {
        }
    }

    @Override
    public void componentHidden(ComponentEvent ce) {
        Platform.log("componentHiden");
    }

    @Override
    public void componentMoved(ComponentEvent ce) {
        Platform.log("componentMoved");
    }

    @Override
    public void componentShown(ComponentEvent ce) {
        Platform.log("componentShown");
    }

    /**
     * When the user resizes gamePanel after loading, outside a programmatic resize and outside
     * fullscreen, fits the board to the panel, reloads it at the new scale and saves that scale
     * for the board.
     */
    @Override
    public void componentResized(ComponentEvent ce) {
        if(suppressEvents)
        {
            suppressEvents = false;
            return;
        }
		if (loaded && resizing == false && fullscreen == false) {
			// scale the map to the user's new window size
			Platform.log("componentResized(" + ce + ") gamePanel: " + gamePanel.getWidth() + "," + gamePanel.getHeight() + "   luxView.map: " + mapView.boardWidth + "," + mapView.boardHeight);
			// Two passes because the bar height depends on the scaled board width, not the panel
			// width: e.g. a 700-wide panel reserves 80 in the first pass, but if the board scales
			// to 800 wide the second pass reserves only 40.
			double scaleW = GraphicsUtil.getScale(options.width, options.height, (double) gamePanel.getWidth(), (double) (gamePanel.getHeight() - (gamePanel.getWidth() < narrowWidthLimit ? 80 : 40)));

			double scale = GraphicsUtil.getScale(options.width, options.height, (double) gamePanel.getWidth(), (double) (gamePanel.getHeight() - (options.width * scaleW < narrowWidthLimit ? 80 : 40)));

			// An unchanged scale returns early, so window events that change nothing do not reload
			// the board.
			if (scale == mapView.scale) {
				return;
			}
			mapView.prepareResize(scale);
			try {
				options.boardFile.load(mapView);
			} catch (Exception e){
				e.printStackTrace();
			}
			if (scale == 1.0){
				Preferences2.remove("rz_"+options.boardName()); // without a preference the map gets the default size behaviour
			} else {
				Preferences2.putFloat("rz_"+options.boardName(), (float)scale);
				Platform.log("saving new resize preference a: " + scale);
			}
			}
	  }

	/**
	 * Calls showPlayerInfo(true, true), which must leave playerInfoPanel set, and returns its
	 * content component.
	 */
	public JComponent getChatPanel(){
		showPlayerInfo(true, true);
		return playerInfoPanel.getContentComponent();
	}

	/**
	 * Closes the separate player info window if one exists and hides the in-map panel.
	 */
	public void hideChatPanel(){
		if (playerInfoPanel != null) {
			playerInfoPanel.close();
		}
		mapView.setPlayerInfoVisible(false);
	}

	/**
	 * Dispatches the action commands set in buildMenuBar and by other senders; unknown commands
	 * are logged, and any Throwable is printed instead of reaching the event thread.
	 */
	@Override
	public void actionPerformed(ActionEvent e){
		try {
			String command = e.getActionCommand();
			if("playerInfoToggle".equals(command)){
				togglePlayerInfo();
			} else if ("playerInfoHide".equals(command)){
				hideChatPanel();
			} else if ("playerInfoInsideMap".equals(command)){
				if (mapView.isPlayerInfoVisible()){
					// switch from map to window
					mapView.setPlayerInfoVisible(false);
					Preferences2.putBoolean("playerInfoSeperate", true);
					showPlayerInfo(true, false);
				} else {
					// switch from window to map
					mapView.setPlayerInfoVisible(true);
					Preferences2.putBoolean("playerInfoSeperate", false);
				}

			} else if ("screenshot".equals(command)){
					mapView.clearMessages();

					// Screenshots go to the Screenshots folder under the user folder, named after
					// the board and, from round 1 on, the round.
					String folder = AppPaths.getUserFolder() + "Screenshots" + File.separator;
					new File(folder).mkdirs();
					String fileO = folder + options.boardName() + (world.round > 0 ? " round " + world.round : "");

					// add a number if the file name is taken
					String filener = fileO;
					// A taken name gets the first free number, e.g. when "Map round 3.png" and
					// "Map round 3.1.png" exist, "Map round 3.2" is used.
					if (new File(filener + ".png").exists()){
						int n = 1;
						while (new File(filener + "." + n + ".png").exists()){
							n++;
						}
						filener += "." + n;
					}
					GraphicsUtil.saveScreenshot(mapView, filener, Preferences2.getBoolean("makeScreenshotThumbnail", false), mapView.boardWidth, mapView.boardHeight, AppConfig.isVox);
					GraphicsUtil.saveScreenshot(mapView, filener, false, mapView.boardWidth, mapView.boardHeight);

					onWinner("A screenshot has been saved in: \n" + folder);
			} else if ("gotoSavedBoard".equals(command)){
				FileBrowser.open(AppPaths.getUserFolder() + "Boards" + File.separator + "Saved");
			} else if ("deleteBoard".equals(command)){

					// Deletes the board's custom file if it exists and selects the previous map in
					// MainWindow; the deletion message is shown either way.
					String path = options.boardFile.pathCustom();
					File toKill = new File(path);
					if (toKill.exists()){
							toKill.delete();
							String prev = MainWindow.getInstance().getPreviousMap();
							MainWindow.getInstance().selectMap(prev);
					}
					onWinner(Strings.get("boardHasBeenDeleted"));


			} else if ("showContinents".equals(command)) {
				toggleBonuses();
			} else if ("toggleChat".equals(command)){
				toggleChatWindow();
			} else if ("saveBoard".equals(command)) {
				saveBoard();
			} else if ("resizeMapToFit".equals(command)) {
					resizeMapToFit();
			} else if ("fullscreen".equals(command)) {
					toggleFullscreen();
			} else if ("resizeMapToOriginal".equals(command)) {
					// Native size: the board's own size is requested and remembered, and because
					// the scale is then 1.0 the rz_ preference is removed.
					resizeMap(false, options.width, options.height, true);
			} else if ("resizeBigger".equals(command)) {
					// Larger and smaller pass the current height, so resizeMap scales by width
					// alone: 1000 pixels become 1100, or 909 after truncation of 1000 / 1.1.
					resizeMap(false, (int)(mapView.boardWidth * 1.1), mapView.boardHeight, true);
			} else if ("resizeSmaller".equals(command)) {
					resizeMap(false, (int)(mapView.boardWidth / 1.1), mapView.boardHeight, true);
			} else if (command.startsWith("setTheme:")) {
					// Text after the nine-character "setTheme:" prefix is the theme name.
					String t = command.substring(9);
					mapView.setTheme(t);
			} else if (command.startsWith("rateMap")) {
					// A command whose suffix is not a number throws here and is caught and printed
					// below.
					int rating = Integer.parseInt(command.substring(7));
					MapRater.rate(options.boardFile.title(), rating);
			} else {
					logDebug("GC -> Unimplemented action command: " + command);
			}
		} catch (Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Network games only. Moves the chat between the split pane under the map and its own window,
	 * repacks the frame and stores the choice in seperateChatWindow; the chat layout is refreshed
	 * later on the event queue.
	 */
	public void toggleChatWindow(){
		logDebug("toggle chat window");

		if (view == null){
			return;
		}

		if( view.isSeparateWindow() ){
			// the chat has its own window: move it back under the map
			view.dockChat();
			// The split pane is filled again because making gamePanel the content pane when
			// undocking took gamePanel out of it.
			splitPane.setLeftComponent(gamePanel);
            splitPane.setRightComponent(view.getPanel());

            gameFrame.setContentPane(splitPane);
            gameFrame.pack();
            // The divider sits at board height plus 40 for the bar, but no lower than 128 pixels
            // above the bottom of the usable screen.
            splitPane.setDividerLocation(Math.min(options.height + 40, (int)GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight() - 128));
			Preferences2.putBoolean("seperateChatWindow", false);

		} else {
			// remove the chat from the game window
			gameFrame.setContentPane(gamePanel);
			gameFrame.pack();
			// Show chat in a new frame
			view.undockChat();

			Preferences2.putBoolean("seperateChatWindow", true);

		}

		SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run(){
					view.refreshLayout();
				}
			});
	}

	/**
	 * Saves the current board under a name the user picks, or the default name in fullscreen, then
	 * selects it in MainWindow. A custom board already saved, or a locked plugin state, stops
	 * early with a message or splash.
	 */
	public void saveBoard() {
		if (options.customBoard && options.boardFile.existsCustom()) {
			onWinner(Strings.get("boardAlreadySaved") + " " + options.boardFile.pathCustom() + ".");
			return;
		}

			if (MainWindow.getInstance().isPluginLocked()){
				new MarketingSplash("Marketing_Plugins.jpg","saveBoard");
				return;
			}

		String name = null;
		if (options.customBoard) {
			name = options.boardName();
		} else {
			name = options.boardSize + options.boardNumber;
		}
		String choice;
		if (fullscreen)	{
			choice = name;
		}	else {
			choice = Dialogs.showInputDialog((Component) gameFrame,  (Object) (Strings.get("SaveBoardAs")+":"), (Object) name);
		}

		if (choice == null) {
			return;
		}

		// The extension is added only if missing, so "Map" and "Map.luxb" both save as "Map.luxb";
		// a cancelled dialog returns before this.
		if (! choice.endsWith(".luxb")) {
			choice += ".luxb";
		}

		options.boardFile.saveCustom(choice);
		MainWindow.getInstance().selectMap(choice);
		onWinner("The board has been saved. It will now be available from your map selector.");
	}

	/**
	 * Fits the board to the screen and remembers the scale for this board, except in fullscreen.
	 */
	public void resizeMapToFit() {
		resizeMap(true, 0, 0, true);
	}

	/**
	 * Central rescale. With scrollWindowSize the board fits the screen; otherwise the requested
	 * width and height set the scale, with an unchanged dimension left out of the fit. It then
	 * sizes the bottom bar, reloads the board into mapView, sizes the window, optionally saves the
	 * scale as rz_ plus board name, records lastBoardName and mapScale and places the split
	 * divider. Errors become a message, and resizing is cleared at the end.
	 */
	private void resizeMap(boolean scrollWindowSize, int width, int height, boolean remember){
		resizing = true; // guard for componentResized
		suppressEvents = true; // changing the window size generates events that should be ignored
		try {
			double scale = 1.0;

			Rectangle screenS = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			Dimension spaceDim =  screenS.getSize();

			if (scrollWindowSize == true){
				// fit the map to the current screen
				scale = GraphicsUtil.getScale(options.width, options.height, spaceDim.getWidth() - FontFactory.windowInsetWidth, spaceDim.getHeight() - FontFactory.windowInsetHeight - (options.width < narrowWidthLimit ? 80 : 40) - (options.allowNetworkPlayers && !Preferences2.getBoolean("seperateChatWindow", false) ? 128 : 0));
				if(fullscreen){
					Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					scale = GraphicsUtil.getScale(options.width, options.height, screenSize.getWidth(), screenSize.getHeight() - (options.width < narrowWidthLimit ? 80 : 40) - (options.allowNetworkPlayers ? 128 : 0));
					int mapWidth = (int) (options.width * scale);

					int gapX = (int)screenSize.getWidth() - mapWidth;
				}
			} else if (width == mapView.boardWidth) {
				// Same width and height: nothing to do except on Linux. This return leaves
				// suppressEvents set, so the next resize or state event is ignored.
				if (height == mapView.boardHeight && Platform.isLinux == false){
					resizing = false;
					Platform.log("Abort resize from same dimensions");
					return;
				} else {
					scale = GraphicsUtil.getScale(options.width, options.height, 1E06, height); // only the height limits the scale
				}
			} else if (height == mapView.boardHeight) {
				scale = GraphicsUtil.getScale(options.width, options.height, width, 1E06); // only the width limits the scale
			} else {
				scale = GraphicsUtil.getScale(options.width, options.height, (double) width, (double) height);
			}

			// infoPanel takes 35% of the scaled width, e.g. a 1000-pixel board at 1.2 is 1200
			// wide, giving 420 for infoPanel and 780 for actionBar.
			int infoWidth = (int)((options.width * scale) * 0.35);
			infoPanel.setPanelWidth(infoWidth);
			actionBar.setPreferredSize(  new Dimension( (int)(options.width * scale) - infoWidth, 40) );
			bottomPanel.setMaximumSize( new Dimension( (int)(options.width * scale), 40) );

			if (fullscreen){
				// In fullscreen the scroll pane is pinned to the scaled board rounded up plus one
				// pixel, e.g. 1000 at 1.25 gives 1251.
				mapScrollPane.setMaximumSize(new Dimension( 1 + (int)Math.ceil(options.width * scale), 1 + (int)Math.ceil(options.height * scale)) );
	        	mapScrollPane.setPreferredSize(new Dimension( 1 + (int)Math.ceil(options.width * scale), 1 + (int)Math.ceil(options.height * scale)) );
			}

			mapView.prepareResize(scale);
			options.boardFile.load(mapView);

			setWindowForSize(scale);

			// Fullscreen scales are never saved, so they do not change the windowed size of the
			// board.
			if(remember && !fullscreen){
				if (scale == 1.0){
					Preferences2.remove("rz_"+options.boardName()); // without a preference the map gets the default size behaviour
				} else {
					Preferences2.putFloat("rz_"+options.boardName(), (float)scale);
					logDebug("saving new resize preference b: " + scale);
				}
			}
			lastBoardName = options.boardName();
			mapScale = scale;
			if (view != null){
				// Keeps at least 100 pixels of the usable screen below the divider.
				int dividerLoc = Math.min((int)(options.height * scale) + 40, (int)spaceDim.getHeight() - 100);

				Platform.log("setSplitDivider: " + dividerLoc);
				splitPane.setDividerLocation(dividerLoc);
				if (!view.isSeparateWindow()){
					view.refreshChat();
				}

			}
			if (mapView.isPlayerInfoVisible()){
				mapView.setPlayerInfoVisible(true);
			}

		} catch (Exception e){
			onWinner(Strings.get("Error") + ": " + e);
			e.printStackTrace();
		}
		resizing = false;

	}


	public boolean isBoardAtNativeSize(){
		return (options.width == mapView.boardWidth);
	}

	/**
	 * Sizes the windowed frame for the board at this scale: scaled board plus insets, docked chat
	 * height, 80 or 40 for the bar and, when that total is taller than the screen, room for a
	 * vertical scroll bar, each clamped to the screen. Sizes close to the screen maximize the
	 * window.
	 */
	public void setWindowForSize(double scale){
		Platform.log("setWindowForSize: " + scale);
		int w = (int)(options.width * scale);
		int h = (int)(options.height * scale);
		if(!fullscreen) w += FontFactory.windowInsetWidth;
		if(view != null && !view.isSeparateWindow()) h += chatPanelHeight;

		Dimension spaceDim = FontFactory.getUsableScreenSize();
		if (fullscreen){
			spaceDim = Toolkit.getDefaultToolkit().getScreenSize();
		}

		// e.g. a 1000x800 board at 1.0 with a docked 128-pixel chat: h = 928, plus 40 for the bar,
		// plus the window insets when not fullscreen.
		int totHeight = h + (options.width < narrowWidthLimit ? 80 : 40) + (fullscreen ? 0 : FontFactory.windowInsetHeight);
		boolean vertScroll = totHeight > spaceDim.getHeight();
		if(vertScroll && !fullscreen){
			w += FontFactory.scrollBarWidth; // room for the vertical scroll bar
			Platform.log("boosting width to compensate for vertical scroller: ");
		}

		int finalWidth = (int)Math.min(spaceDim.getWidth(), w);
		// Off Mac the height may exceed the usable screen by up to 8 pixels.
		int finalHeight = (int)Math.min(spaceDim.getHeight() + (Platform.isMac ? 0 : 8), totHeight);
		if (fullscreen) finalHeight = (int)Math.min(spaceDim.getHeight(),finalHeight);

		Platform.log("resize map final window size: (" + finalWidth + "," + finalHeight + ")");

		if(!fullscreen) gameFrame.setSize(finalWidth, finalHeight);

		// nearly as big as the screen: let the OS maximize it
		if((finalWidth + 20 > spaceDim.getWidth() && finalHeight + 20 > spaceDim.getHeight()) && !fullscreen){
			gameFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
			Platform.log("final setExtendedState(Frame.MAXIMIZED_BOTH)");
		}
	}

	/**
	 * Unpauses and restores the info and cards buttons, plus Fortify and End Turn once all armies
	 * are placed, without the record keeping of recordGameStart.
	 */
	@Override
	public void refreshControls() {
		paused = false;
		actionBar.remove(replayButton);
		actionBar.remove(playNextMapButton);
		if(fullscreen == true){
			actionBar.add(menuButton);
		}
		actionBar.add(infoButton);
		actionBar.add(cardsButton);
		if(actionBar.getArmiesToPlace() <= 0){
			actionBar.add(horizontalGlue);
			actionBar.add(fortifyButton);
			actionBar.add(endTurnButton);
		}
		actionBar.revalidate();
	}

	/**
	 * Flips bonusesHidden, toggles the continent display and syncs the bar and check item. Hiding
	 * removes Fortify and End Turn; showing restores them only when armies are placed, cards are
	 * not shown and the current player is local.
	 */
	public void toggleBonuses(){
		bonusesHidden = ! bonusesHidden;
		mapView.toggleContinents();
                actionBar.setShowingContinents(bonusesHidden);
                if(showContinentsItem != null){
                    showContinentsItem.setState(bonusesHidden);
                }

		if(bonusesHidden)
		{

			actionBar.remove(fortifyButton);
			actionBar.remove(endTurnButton);
		}
		else if (actionBar.getArmiesToPlace() <= 0 && mapView.isShowingCards() == false && options.guiControl[world.currentPlayer]){
			actionBar.add(horizontalGlue);
			if(fortifyAction.isEnabled()){
				actionBar.add(fortifyButton);
			}
			actionBar.add(endTurnButton);
		}
	}

    /**
     * A positive status takes Fortify and End Turn off the bar; otherwise, during gamePhase 3,
     * they are put back, Fortify only while enabled.
     */
    @Override
    public void setStatus(final int status) {
        actionBar.setStatus(status);
        if(status>0) {
            actionBar.remove(endTurnButton);
            actionBar.remove(fortifyButton);
            } else if(world.gamePhase == 3) {
            	actionBar.add(horizontalGlue);
                if(fortifyAction.isEnabled())
                    actionBar.add(fortifyButton);
                actionBar.add(endTurnButton);
                actionBar.revalidate();

            }
    }

    /**
     * A turn cannot end while the cards are shown.
     */
    @Override
    public boolean canEndTurn() {
        return !mapView.isShowingCards();
    }


    /**
     * timeoutInProgress is true for the whole cleanup; nextTurnTask checks it before insisting
     * that the player cash.
     */
    public void forceEndTurnCleanup() {
        timeoutInProgress = true;
        if(mapView.isShowingCards()) redraw();
        world.endTurn();
        actionBar.remove(fortifyButton);
        actionBar.remove(endTurnButton);
        actionBar.revalidate();
        actionBar.repaint();
        timeoutInProgress = false;
    }





    /**
     * For a local current player: hides shown cards, has the world place any remaining armies,
     * then ends the turn through onGameStart, which still refuses while cards show or armies
     * remain.
     */
    @Override
    protected void endLocalTurn() {
        if (options.guiControl[world.currentPlayer]) {
            if(mapView.isShowingCards())
            {
                redraw();
            }
            if(actionBar.getArmiesToPlace() > 0) world.placeRemainingArmies();
            onGameStart();
        } else {
	        // not this player's turn
	        logDebug("Oops. forceLocalEndTurn() error condition 2346527346");
	    }
    }


	@Override
	public void updateMoves() {
		if (playerInfoPanel != null) {
			playerInfoPanel.updateMoves();
		}
	}

	/**
	 * Bottom edge in board pixels of the visible part of the map, e.g. a view at y = 200 with a
	 * 500-pixel viewport gives 700; if the scroll pane cannot answer, the board height is
	 * returned.
	 */
	public int getVisibleBottom(){
		try {
			Rectangle rect = mapScrollPane.getViewport().getViewRect();
			return (int)(rect.getY() + rect.getHeight());
		} catch (Exception e) {
			return mapView.boardHeight;
		}
	}

    /**
     * Left edge of the visible part of the map, or 0 if the scroll pane cannot answer.
     */
    public int getScrollX(){
    	try {
			Point viewPos = mapScrollPane.getViewport().getViewPosition();
			return viewPos.x;
    	} catch (Exception e){
    		return 0;
    	}
    }

    /**
     * Builds the window title from the board title, the card sequence when cards are used, the
     * continent sequence when it increases, the turn timer and the ranked flag, e.g. "(Title -
     * 60s)"; a null title is ignored. The title is also stored in options.
     */
    @Override
    public void updateBoardTitle(String title) {
    	if (title == null) return;
		StringBuffer frameTitle = new StringBuffer("Lux Delux (");
          frameTitle.append(title);

        if (options.useCards) {
				frameTitle.append(" - ");
				frameTitle.append(CardSequence.sequences[options.cardSequenceCode]);
		}
		if (options.continentSequence.increases()) {
			frameTitle.append(" - ");
			frameTitle.append(options.continentSequence.shortString() );
		}

          if (options.useTurnTimer) {
          	frameTitle.append(" - ");
          	// The timer length is truncated to whole seconds.
          	frameTitle.append( (int)options.turnTimerLength);
          	frameTitle.append("s");
          }
          if (options.internetPublic && options.isRanked) {
              frameTitle.append(" - ");
              frameTitle.append(Strings.get("Rankedgame"));
          }

          frameTitle.append(")");

          gameFrame.setTitle(frameTitle.toString());

          options.setBoardTitle(title);
    }



    /**
     * Reads every tutorial flag from preferences, defaulting to true so a hint never seen is
     * shown.
     */
    public static void loadTutorialFlags(){
		showTutorialStart  = Preferences2.getBoolean("tutorialStart", true);
		showTutorialStart2  = Preferences2.getBoolean("tutorialStart2", true);
		showTutorialStart3  = Preferences2.getBoolean("tutorialStart3", true);
		showTutorialPlaceArmies  = Preferences2.getBoolean("tutorialPlaceInitialArmies", true);
		showTutorialAttackDraw  = Preferences2.getBoolean("tutorialAttackDraw", true);
		showTutorialTookCountry  = Preferences2.getBoolean("tutorialTookCountry", true);
		showTutorialEliminated  = Preferences2.getBoolean("tutorialEliminatedPlayer", true);
		showTutorialAttackPhase  = Preferences2.getBoolean("tutorialAttackPhase", true);
		showTutorialStartTurn  = Preferences2.getBoolean("tutorialStartTurn", true);
		showTutorialStartTurnWithSet  = Preferences2.getBoolean("tutorialStartTurnWithSet", true);
		showTutorialFirstCard  = Preferences2.getBoolean("tutorialFirstCard", true);
		showTutorialFirstFortify  = Preferences2.getBoolean("tutorialFirstFortifyPhase", true);
		showTutorialPlaceArmiesAll  = Preferences2.getBoolean("tutorialPlaceInitialArmiesAll", true);
		showTutorialPlaceArmiesThird  = Preferences2.getBoolean("tutorialPlaceInitialArmiesThird", true);
		showTutorialMoveInArmies  = Preferences2.getBoolean("tutorialMoveInArmies", true);
		showTutorialShowCards  = Preferences2.getBoolean("tutorialShowCards", true);
		showTutorialCashCards  = Preferences2.getBoolean("tutorialCashCards", true);
		showTutorialIncomes  = Preferences2.getBoolean("tutorialIncomes", true);
		showTutorialDoneMovingIn  = Preferences2.getBoolean("tutorialDoneMovingIn", true);
		showTutorialEndTurn  = Preferences2.getBoolean("tutorialEndTurn", true);
    }

    /**
     * Writes the flags back and flushes, so a hint already seen stays hidden in later games.
     */
    protected void saveTutorialFlags(){
    	Preferences2.putBoolean("tutorialStart", showTutorialStart);
		Preferences2.putBoolean("tutorialStart2", showTutorialStart2);
		Preferences2.putBoolean("tutorialStart3", showTutorialStart3);
		Preferences2.putBoolean("tutorialPlaceInitialArmies", showTutorialPlaceArmies);
		Preferences2.putBoolean("tutorialAttackDraw", showTutorialAttackDraw);
		Preferences2.putBoolean("tutorialTookCountry", showTutorialTookCountry);
		Preferences2.putBoolean("tutorialEliminatedPlayer", showTutorialEliminated);
		Preferences2.putBoolean("tutorialAttackPhase", showTutorialAttackPhase);
		Preferences2.putBoolean("tutorialStartTurn", showTutorialStartTurn);
		Preferences2.putBoolean("tutorialStartTurnWithSet", showTutorialStartTurnWithSet);
		Preferences2.putBoolean("tutorialFirstCard", showTutorialFirstCard);
		Preferences2.putBoolean("tutorialFirstFortifyPhase", showTutorialFirstFortify);
		Preferences2.putBoolean("tutorialPlaceInitialArmiesAll", showTutorialPlaceArmiesAll);
		Preferences2.putBoolean("tutorialPlaceInitialArmiesThird", showTutorialPlaceArmiesThird);
		Preferences2.putBoolean("tutorialMoveInArmies", showTutorialMoveInArmies);
		Preferences2.putBoolean("tutorialShowCards", showTutorialShowCards);
		Preferences2.putBoolean("tutorialCashCards", showTutorialCashCards);
		Preferences2.putBoolean("tutorialIncomes", showTutorialIncomes);
		Preferences2.putBoolean("tutorialDoneMovingIn", showTutorialDoneMovingIn);
		Preferences2.putBoolean("tutorialEndTurn", showTutorialEndTurn);
		Preferences2.flush();
    }

	/**
	 * Shows the three start hints one per call in order, then only clears the banner; plays the
	 * turn sound if enabled and starts the turn on the map.
	 */
	@Override
	public void showTurnInfo() {
		if (showTutorialStart){
			showTutorialStart = false;
			mapView.showMessage(Strings.get("tutorialStart"));
		} else if (showTutorialStart2){
			showTutorialStart2 = false;
			mapView.showMessage(Strings.get("tutorialStart2"));
		} else if (showTutorialStart3){
			showTutorialStart3 = false;
			mapView.showMessage(Strings.get("tutorialStart3"));
		} else {
			mapView.setBanner(null);
		}

		if (Settings.playTurnSound){
        	yourTurnSound.play(true);
		}

        mapView.startTurn();
	}

	/**
	 * Shows the three army placement hints one per call in order, plays the turn sound if enabled,
	 * and starts and refreshes the turn on the map.
	 */
	@Override
	public void refreshMap() {

		if (showTutorialPlaceArmies) {
			showTutorialPlaceArmies = false;
			mapView.showMessage(Strings.get("tutorialPlaceInitialArmies"));
			mapView.showInfo(Strings.get("tutorialWaitingArmies"));
		} else if (showTutorialPlaceArmiesAll) {
			showTutorialPlaceArmiesAll = false;
			mapView.showMessage(Strings.get("tutorialPlaceInitialArmiesAll"));
		} else if (showTutorialPlaceArmiesThird) {
			showTutorialPlaceArmiesThird= false;
			mapView.showMessage(Strings.get("tutorialPlaceInitialArmiesThird"));
		}

		if (Settings.playTurnSound){
        	yourTurnSound.play(true);
		}

        mapView.startTurn();
        mapView.refresh();
	}

	/**
	 * Shows the eliminated-player hint once, or every time while fewer than 3 games have been
	 * played.
	 */
	@Override
	public void clearSelection() {
		if (showTutorialEliminated || MainWindow.getInstance().getGamesPlayed() < 3) {
			showTutorialEliminated = false;
			mapView.showMessage(Strings.get("tutorialEliminatedPlayer"));
		}
	}

	/**
	 * Counts calls to checkEarlyAttack since showBonus last reset it; earlyAttackWarned limits the
	 * warning to one until then.
	 */
	int earlyAttackCount = 0;
	boolean earlyAttackWarned = false;
	/**
	 * During the player's first 5 games and before round 4, the fifth call shows one early-attack
	 * warning at that country.
	 */
	private void checkEarlyAttack(int countryIndex){
		if (MainWindow.getInstance().getGamesPlayed() < 5 && world.round < 4){
			if (earlyAttackWarned == false){
				earlyAttackCount ++;
				if (earlyAttackCount > 4){
					mapView.showCountryMessage(Strings.get("tutorialEarlyAttacks"), countryIndex);
					earlyAttackWarned = true;
				}
			}
		}
	}
	@Override
	public void onPlayerEliminated(int countryIndex){
		checkEarlyAttack(countryIndex);
	}


	@Override
	public void setMode(int countryIndex) {
	}

	@Override
	public void updateCountry(int countryIndex) {
		checkEarlyAttack(countryIndex);
		if (showTutorialAttackDraw){
			showTutorialAttackDraw = false;
		}
	}

	public void clearTookCountryTutorial(){
		if (showTutorialTookCountry){
			showTutorialTookCountry = false;
		}
	}
	/**
	 * Shows the move-in hint once, at the given country.
	 */
	@Override
	public void updateArmies(int countryIndex) {
		if (showTutorialMoveInArmies){
			showTutorialMoveInArmies = false;
			mapView.showCountryMessage(Strings.get("tutorialMoveInArmies"), countryIndex);
		}
	}

	/**
	 * The done-moving-in hint shows once; after that the End Turn hint shows once, or every time
	 * while fewer than 3 games are played and the round is under 4.
	 */
	@Override
	public void highlightCountry(int countryIndex) {
		if (showTutorialDoneMovingIn){
			showTutorialDoneMovingIn = false;
			mapView.showCountryMessage(Strings.get("tutorialDoneMovingIn"), countryIndex);
		} else if (showTutorialEndTurn || (MainWindow.getInstance().getGamesPlayed() < 3 && world.round < 4)){
			showTutorialEndTurn = false;
			mapView.showCountryMessage(Strings.get("tutorialEndTurn"), countryIndex);
		}
	}

	/**
	 * Resets the early-attack count and warning, and shows the attack-phase hint once.
	 */
	@Override
	public void showBonus(int currentPlayer) {
		earlyAttackCount = 0;
		earlyAttackWarned = false;
		if (showTutorialAttackPhase){
			showTutorialAttackPhase = false;
			mapView.showCountryMessage(Strings.get("tutorialAttackPhase"), currentPlayer);
		}
	}

	/**
	 * Start of a local turn: brings the window forward, enables the turn actions, plays the turn
	 * sound if enabled and shows at most one start hint. It then opens the cards under the
	 * auto-show rules, posts cardsTask when mapView reports cards shown with a set, and otherwise
	 * shows the hand size on the cards button.
	 */
	@Override
	public void showCards(Card[] cards) {
		
		gameFrame.toFront();
		refreshDisplay();
		// More than four cards counts as a set, matching the forced cash in nextTurnTask.
		boolean hasSet = (cards.length > 4 || Card.containsASet(cards));
		if (Settings.playTurnSound){
        	yourTurnSound.play(true);
		}
		mapView.startTurn();

		if (showTutorialStartTurn){
			showTutorialStartTurn = false;
			mapView.showMessage(Strings.get("tutorialStartTurn"));
		} else if (hasSet && showTutorialStartTurnWithSet){
			showTutorialStartTurnWithSet = false;
			mapView.showMessage(Strings.get("tutorialStartTurnWithSet"));
		} else if (showTutorialFirstCard && cards.length == 1){
			showTutorialFirstCard = false;
			mapView.showMessage(Strings.get("tutorialFirstCard"));
		} else if (showTutorialIncomes) {
			showTutorialIncomes = false;
		} else {
			mapView.setBanner(null);
		}

        if (!(mapView.isShowingCards())) {
			if ((cards.length > 4 ) || (Settings.autoShowCardsMode == 1 && hasSet ) || (Settings.autoShowCardsMode == 2 && cards.length > 0) || (Settings.autoShowCardsMode == 3)) {
					redraw();
			}
		}
		if(mapView.isShowingCards() && hasSet) {
			startNextPhase();
		}
		if(!(mapView.isShowingCards())) {
			updatePlayerState(cards.length, hasSet);
		}

    	mapView.refresh();

	}


	/**
	 * Clears the map, kills the old world and runs the game thread again; run() finds the frame
	 * already built and creates a new LuxWorld.
	 */
	@Override
	protected void reloadGame(){
		mapView.setLoadText("Reticulating Splines");
		mapView.reset();

		if (world != null){
			world.kill();
			logDebug("killed world");
			world = null;
		}

		startGameThread();
	}

	@Override
	public void moveArmies(int fromCountry, int toCountry) {
		mapView.moveArmies(fromCountry, toCountry);
    }

    @Override
    public void showReinforcements(int countryIndex, int[] armies) {
        mapView.showReinforcements(countryIndex, armies);
    }

    @Override
    public void setArmies(int countryIndex, int[] armies, boolean angry) {
        mapView.setArmies(countryIndex, armies, angry);
     }

    @Override
    public void onChat(String message){
    	mapView.setLoadText(message);
    }

	@Override
	public int getArmiesToPlace(){
		return actionBar.getArmiesToPlace();
	}

	/**
	 * Also sends the move to the network view with a "swi: " prefix, so view must be set.
	 */
	@Override
    public void logSwitch(String move) {
    	mapView.logSwitch(move);
    	view.send("swi: " + move);
	}

	@Override
	public void updatePlayer(int player){
		mapView.updatePlayer(player);
	}


	@Override
	protected void onTurnTimeWarning(){
		if (MapView.timerDisplay != null){
			MapView.timerDisplay.showWarning();
		}
	}

	/**
	 * Repaints the 50x32 corner of infoPanel each tick, then auto-cashes for a local player as
	 * described below.
	 */
	@Override
	public void onTimerTick(){
		super.onTimerTick();
        if(infoPanel != null)
        	infoPanel.repaint(0, 0, 0, 50, 32);

		// with 3 seconds left, cash the best set for a local player holding more than four cards
		if (turnSecondsLeft == 3 && mapView.isShowingCards() && options.guiControl[world.currentPlayer]){
				Card[] cards = world.getPlayerCards(world.currentPlayer);
				if (cards.length > 4){
					mapView.selectCards(Card.getBestSet(cards, world.currentPlayer, world.countries));
					// doClick goes through CashCardsAction, so cashCards still checks the player
					// and the selected set.
					cashCardsButton.doClick();
				}
		}
	}

	/**
	 * Repaints the map once a scroll has finished.
	 */
	@Override
	public void adjustmentValueChanged(AdjustmentEvent e){
		e.getAdjustable();

		if (e.getValueIsAdjusting() == true){
			return; // handled when the event is fired again with getValueIsAdjusting() false
		}
		mapView.repaint();

	}

	/**
	 * Refuses before round 1; otherwise asks for a name, fixed in fullscreen, and saves through
	 * the board file. Returns true only on success, which windowClosing uses to decide whether to
	 * close.
	 */
	public boolean saveGame() {
		if (world.round < 1){
			onWinner("You cannot save a game before round 1.");
			return false;
		}
		String name = options.boardTitle() + " round " + world.round;
		String choice;
		if (fullscreen)	{
			choice = name;
		}	else {
			choice = Dialogs.showInputDialog((Component) gameFrame,  (Object) (Strings.get("SaveBoardAs")+":"), (Object) name);
		}
		Platform.log(choice);
		if (choice == null) return false; // cancelled, so the game stays open
		if (!options.boardFile.saveGame(this, choice)) {
			onWinner("The game could not be saved.");
			return false; // the game stays open
		}
		onWinner(Strings.get("SavedGameFinished"));
		return true;
	}

	@Override
	public void updateStatus() {
	}

	/**
	 * The playerInfoOpen preference decides the direction and is flipped at the end. Closing hides
	 * the in-map panel or closes the separate window; opening uses the separate window only when
	 * preferred and not fullscreen.
	 */
	public void togglePlayerInfo(){
    	boolean isVisible = Preferences2.getBoolean("playerInfoOpen", true);
    	if (isVisible){
			if (mapView.isPlayerInfoVisible()) {
				mapView.setPlayerInfoVisible(false);
			} else {
				playerInfoPanel.close();
			}
		} else {
			if (Preferences2.getBoolean("playerInfoSeperate",false) && fullscreen == false){
				showPlayerInfo(true, false);
			} else {
				mapView.setPlayerInfoVisible(true);
			}
		}
    	Preferences2.putBoolean("playerInfoOpen", isVisible == false);

	}

	public void setMapLayer(int layer){
			mapView.setLayer(layer);
	}

	public boolean isMapOpen(){
		return mapView.isMapOpen();
	}

	@Override
	public void updateMap() {
		mapView.updateMap();
	}

	public void refreshPlayerInfo() {
		if (playerInfoPanel != null) {
			playerInfoPanel.refresh();
		}
	}


	/**
	 * Starts the next map; clearing loaded first makes further clicks do nothing until run() sets
	 * it again after a board loads.
	 */
	public class PlayNextMapAction extends AbstractAction {
        public PlayNextMapAction() {
            super(Strings.get("PlayNextMap"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        	if (loaded){
        		// clearing the flag ignores further clicks
        		loaded = false;
            	nextMap();
        	}
        }
    }

    /**
     * Same path as closing the window, with a null event.
     */
    public class EndGameAction extends AbstractAction {
        public EndGameAction() {
            super(Strings.get("EndGame"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            windowClosing(null);
        }
    }

			/**
			 * Shows or hides the cards through redraw.
			 */
			public class CardsAction extends AbstractAction {
	        public CardsAction() {
	            super(Strings.get("Cards"));
	        }

	        @Override
	        public void actionPerformed(ActionEvent e) {
	            redraw();
	        }
	    }

		/**
		 * Toggles the player info panel.
		 */
		public class InfoButtonAction extends AbstractAction {
	        public InfoButtonAction() {
	            super(Strings.get("InfoButton"));
	        }

	        @Override
	        public void actionPerformed(ActionEvent e) {
				togglePlayerInfo();

	        }
	    }

		/**
		 * Cashes the selected cards.
		 */
		public class CashCardsAction extends AbstractAction {
	        public CashCardsAction() {
	            super(Strings.get("CashCards"));
	        }

	        @Override
	        public void actionPerformed(ActionEvent e) {
	            cashCards();
	        }
	    }

	/**
	 * Ends the local turn through onGameStart.
	 */
	public class EndTurnAction extends AbstractAction {
        public EndTurnAction() {
            super(Strings.get("EndTurn"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            onGameStart();
        }
    }



  	 /**
  	  * Reloads the same board, guarded by loaded in the same way as Play Next Map.
  	  */
  	 public class ReplayMapAction extends AbstractAction {
        public ReplayMapAction() {
            super(Strings.get("ReplayMap"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        	if (loaded){
        		loaded = false;
	            reloadBoard();
        	}
        }
    }

   	/**
   	 * The result of saveGame is ignored here, so the game stays open either way.
   	 */
   	public class SaveGameAction extends AbstractAction  {
        public SaveGameAction() {
            super(Strings.get("SaveGame"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
			saveGame();
        }
    }


   	/**
   	 * Opens the in-game menu.
   	 */
   	public class MenuAction extends AbstractAction {
        public MenuAction() {
            super(Strings.get("Menu"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
			showMenu();
        }
    }

  	/**
  	 * Enters the fortify phase.
  	 */
  	public class FortifyAction extends AbstractAction {
        public FortifyAction() {
            super(Strings.get("Fortify"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            fortify();
        }
    }

  	 /**
  	  * Toggles the bonus display.
  	  */
  	 public class BonusesAction extends AbstractAction {
        public BonusesAction() {
            super(Strings.get("Bonuses"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            toggleBonuses();
        }
    }

		 /**
		  * Returns to the main menu.
		  */
		 public class MainMenuAction extends AbstractAction {
        public MainMenuAction() {
            super(Strings.get("MainMenu"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            returnToMenu();
        }
    }
    
    public int getScreenWidth(){
    	return Toolkit.getDefaultToolkit().getScreenSize().width;
    }

    /**
     * Starting window width: the screen width when the fullscreen preference is on, otherwise 700.
     */
    public int getBoardWidth(){
    	if (Preferences2.getBoolean("fullscreen", false) ){
	    	return Toolkit.getDefaultToolkit().getScreenSize().width;
    	} else {
    		return 700;
    	}
    }

    public int getBoardHeight(){
    	if (Preferences2.getBoolean("fullscreen", false)){
    		 return Toolkit.getDefaultToolkit().getScreenSize().height;
    	} else {
    	    return 400;
    	}

    }

	/**
	 * Used for every informational and error message in this class, not only the winner: a dialog
	 * on the frame when windowed, a map message in fullscreen.
	 */
	@Override
	public void onWinner(String msg){
		// a dialog in a window, a map message in fullscreen
		if(!fullscreen){
			Dialogs.showMessageDialog(gameFrame, msg, null, JOptionPane.INFORMATION_MESSAGE);
		} else {
			mapView.showMessage(msg);
		}
	}

	/**
	 * The page number is passed on as the index argument of showCountryMessage.
	 */
	@Override
	public void onMessage(String message, int page) {
		mapView.showCountryMessage(message, page);
	}
}
