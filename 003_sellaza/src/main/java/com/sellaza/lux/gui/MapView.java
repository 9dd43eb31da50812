/*
 * Draws the game board in a Swing panel and turns mouse and key input into calls on the game
 * controller. The board shows country shapes in owner colors, army images and count badges,
 * continent labels, card overlays, notice bubbles and explosion animations. Setup must run in
 * order: initialize(), then initCountryArrays and initContinentColors before the per-country and
 * per-continent setters, then initArmyImages and loadTheme. Until setLoadText(null) is called,
 * painting shows only the load text. The static map is rendered once into two cached composites, a
 * normal one and a dimmed one for card mode, guarded by compositeLock, and each paint layers owner
 * fills, overlays, badges, labels, bubbles and explosions on top. Game events arrive through
 * GameListener, and updateAnimations gathers every changed region into one dirty rectangle and
 * repaints it once per tick.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.BiohazardTheme;
import com.sellaza.lux.Card;
import com.sellaza.lux.GameListener;
import com.sellaza.lux.LuxMapGenerator;
import com.sellaza.lux.plugin.PluginManager2;
import com.sellaza.tools.Achievements;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.MapLine;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Settings;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AquaButton;
import com.sellaza.ui.Notice;
import com.sellaza.ui.Sound;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * The view registers itself as its own mouse, motion, key and game listener in initialize(), so
 * this one object receives all input and all game events for the board.
 */
public class MapView extends JPanel implements GameListener, Tickable, MouseListener, MouseMotionListener, KeyListener {

	/**
	 * Current drawn board size in pixels; prepareResize sets it to the map's base size times the
	 * zoom, and createComposite builds no offscreen image while either value is below 1.
	 */
	public int boardWidth;
	public int boardHeight;

	/**
	 * Notice bubbles on screen; showBubble and addCountryBubble create the list lazily and
	 * clearBubbles sets it back to null, so every reader checks for null first.
	 */
	private List bubbles;

	private static Sound activeCountrySound;
	private static Sound selectCountrySound;
	private static Sound gameOverSound;
	/**
	 * Pool of attack clips that repeats some files, so playExplosionSound can overlap the same
	 * sound while another copy is still playing.
	 */
	private static Sound[] attackSounds;
	/**
	 * Last composed turn status line; setStatusText repaints only when the newly built text
	 * differs from this value.
	 */
	String statusText;

	// Country variables
	private GeneralPath[] countryShapes;
	/**
	 * Bounding boxes of countryShapes, used as a cheap test before exact shape hit tests and as
	 * the regions queued for repaint.
	 */
	private Rectangle[] countryBounds;
	/**
	 * Continent index for each country, used to look up continentColors and continent labels.
	 */
	private int[] countryContinent;
	/**
	 * Owning player for each country, -1 for neutral; a non-negative value indexes playerColors
	 * and every per-player image array.
	 */
	private int[] countryOwner;
	private int[] countryArmies;
	private String[] countryNames;
	/**
	 * Anchor point for each country's army image, badge and arrows; null means not yet set, and
	 * paintBoard then fills in the shape's centre on its first draw.
	 */
	private Point[] armyLabelPoints;
	/**
	 * Recomputed on every paint from the clip, with a 50 pixel margin around each country so
	 * badges that reach past the shape still get drawn.
	 */
	private boolean[] countryVisible;
	
	public static Font smallFont;
	public static Font mediumFont;
	public static Font largeFont;
	public static Font localFont;
	public static Font boldFont;
	public static Font boldLargeFont;
	public static Font hugeFont;

	GameControllerGUI game;

	private Image backgroundImage;
	private Image foregroundImage;
	private Image overgroundImage;
	/**
	 * True when the foreground came from the theme folder, false when loadRandomLand supplied one
	 * of the built-in land images.
	 */
	private boolean foregroundLoaded;
	
	/**
	 * Color of the map lines; white unless the theme folder holds a file named black.color.
	 */
	private Color lineColor;
	/**
	 * When non-null, paintBoard dims the whole board and draws this text in place of labels and
	 * badges.
	 */
	private String errorMessage;

	/**
	 * Switches paintBoard, handleClick and escapeAction into card mode.
	 */
	private boolean cardsShown;
	/**
	 * The card arrays below run parallel to cards, one slot per shown card; showCards builds them
	 * and hideCards drops them.
	 */
	private Card[] cards;
	private String[] cardLabels;
	private Point[] cardPoints;
	private Rectangle[] cardRects;
	private boolean[] cardSelected;
	private boolean[] cardWild;
	private boolean cardsMutable;
	private Image[] cardImages;
	private Image[] cardOverImages;
	/**
	 * Size of one card image, 170 by 120; showCards centres a country card on its country by
	 * subtracting half of it, 85 and 60.
	 */
	private static Dimension cardSize;
	
	/**
	 * Selected country index, or -1 when nothing is selected.
	 */
	private int selectedCountry;
	/**
	 * Created on the first selection to run a RedrawTask every 100 ms, and cancelled only in
	 * dispose.
	 */
	private Timer timer;
	private int cardsDelay;
	private boolean pulseDown;
	private float pulse = 0.0F;
	/**
	 * White at the current pulse alpha, laid over the selected country in normal mode.
	 */
	private Color pulseColor;

	/**
	 * Player colors at alpha 0.71 for country fills; getPlayerColor hands out opaque copies.
	 */
	private Color[] playerColors;
	/**
	 * Count badges tinted per player in five widths; paintBoard picks one by the number of digits
	 * in the army count.
	 */
	private Image[] badgeTiny;
	private Image[] badgeSmall;
	private Image[] badgeMedium;
	private Image[] badgeLarge;
	private Image[] badgeHuge;

	/**
	 * Army images tinted per player; frames 1 to 8 cover rising army-count bands and frame 9 is
	 * drawn for countries on a continent named water.
	 */
	private Image[] armyFrame1;
	private Image[] armyFrame2;
	private Image[] armyFrame3;
	private Image[] armyFrame4;
	private Image[] armyFrame5;
	private Image[] armyFrame6;
	private Image[] armyFrame7;
	private Image[] armyFrame8;
	private Image[] armyFrame9;
	/**
	 * Army image set read from the board file in initArmyImages; -1 until then, and it selects
	 * both file names and draw offsets.
	 */
	private int armySet = -1;

	/**
	 * Fill and border color for each continent, chosen in initContinentColors and optionally
	 * overridden by setContinentColor.
	 */
	private Color[] continentColors;
	private Color borderColor;
	/**
	 * Cached rectangle covering a continent's countries plus its label, built lazily by
	 * continentLabelBounds and cleared whenever the board is resized.
	 */
	private Rectangle[] continentLabelBounds;
	private String[] continentNames;
	/**
	 * Indexed by continent: the position where each continent's label is centred.
	 */
	private Point[] countryCenters;

	/**
	 * Lines baked into the composites under the country fills; overlayLines are drawn every frame
	 * on top of the fills instead.
	 */
	private Vector lines;
	private Vector overlayLines;

	/**
	 * While non-null, paintBoard draws only this text and handleClick ignores clicks; setting it
	 * to null reports the view as ready to ViewTracker.
	 */
	private String loadText;
	private Rectangle tinyRect;
	private Rectangle smallRect;
	private Rectangle mediumRect;

	private int randomSeed;
	/**
	 * Alpha values for player fills, continent border strokes and the sea-colored outer border
	 * stroke.
	 */
	private float playerAlpha = 0.71F;
	private float shapeAlpha = 0.77F;
	private float seaAlpha = 0.44F;

	private int lineWidth;
	/**
	 * Width of the outer border stroke, ten sevenths of lineWidth, so the narrower
	 * continent-colored stroke drawn on top leaves a sea-colored rim on each side.
	 */
	private int scaledLineWidth;// larger for outer border

	/**
	 * Filler images from the theme folder, with a placement for each; a null position means that
	 * image is not drawn.
	 */
	private ImageIcon[] fillerIcons;
	private boolean fillersPlaced;// place only once
	private Point2D[] fillerPositions;
	private Random random;

	private static String waitingText;
	public static Sound timerSound;

	/**
	 * Every initialized view, so the static helpers can reach all of them; dispose removes the
	 * view again.
	 */
	private static List allViews = new Vector();

	/**
	 * Syllable tables that randomContinentName and getCountryName join to make names for maps that
	 * supply none.
	 */
	private static String[] namePrefixes;
	private static String[] nameSyllables;
	private static String[] nameSuffixes;
	private static String[] nameTitles;
	
	/**
	 * Explosion animation frames, frame counts and sizes, shared by all views and indexed by
	 * explosion type.
	 */
	private static Image[][] explosionFrames;
	private static int[] explosionFrameCounts;
	private static Dimension[] explosionSizes;
	/**
	 * Countdown of how many delayed explosion threads onGameOver still has to start.
	 */
	private int explosionCount;
	/**
	 * Twenty explosion slots held in parallel arrays; a null position marks a free slot.
	 */
	private Point[] explosionPositions;
	private int[] explosionFrame;
	private int[] explosionType;

	public static String bonusText;

	// flags toggled by typed key words
	protected boolean hideLabels = false;
	protected boolean hideTips = false;

	private String themeName;
	/**
	 * A theme this view asked for but could not load; reloadTheme2 loads it once the theme
	 * arrives.
	 */
	private String desiredTheme;
	/**
	 * Best empty rectangle found by placeFillerImages; it stays set after a call, so a later call
	 * that finds no area reuses the old one.
	 */
	Rectangle2D fillerArea;

	/**
	 * Counts ticks from 0 to 29 and then wraps back to 0.
	 */
	private int tickCounter = 0;
	
	/**
	 * Guards the explosion slots, dirtyRect and owner updates, which are touched from timer
	 * threads and from the event thread.
	 */
	private Object explosionLock = new Object();
	
	/**
	 * Region gathered by repaint2 and updateAnimations, then repainted in one call and reset on
	 * the next tick.
	 */
	private Rectangle dirtyRect = null;
	private BufferedImage backgroundComposite;			// this is the normal mode composite including countries border
	private BufferedImage cardsComposite;					// the dimmed composite shown while the cards are displayed
	private final Object compositeLock = new Object();	// guards building the composites in paint and in the background
	boolean infoPanelShown = false;
	JComponent infoPanel;
	
	/**
	 * Paint calls counted over the current second; drawExplosions turns the count into fps once
	 * each second.
	 */
	public int frameCounter = 0;
	public int fps = 0;
	public long fpsTimestamp = 0L;
	
	private boolean pulseTipsOn = true;
	private boolean continentMode = false;	// continent bonus labels are shown
	
	public static String turnBeforeText;
	public static String turnText;
	
	/**
	 * Edge the pointer last left by: 0 inside, 1 top, 3 left, 4 right.
	 */
	private int hoverEdge = 0;	// change to 1 for mouse out of top
	/**
	 * Number key held down for splitting sends, 0 when none; hotkeyMax snapshots the movable count
	 * when the key goes down and hotkeyCount counts clicks made since.
	 */
	private int hotkeyPlayer = 0;
	private int hotkeyMax = 0;	// reset at each hotkey start
	private int hotkeyCount = 0;
	private boolean hotkeyActive = false;
	
	/**
	 * Source country of the attack arrows, -1 for none; arrows go to highlightTarget, or to every
	 * entry in highlightTargets when that array is set.
	 */
	private int highlightCountry = -1;
	private int highlightTarget = -1;
	private int[] highlightTargets;
	private boolean highlightArrow = false;
	/**
	 * True between prepareResize and endResize; while set, the geometry setters scale what they
	 * receive by scale.
	 */
	private boolean resizing;
	
	protected double scale = 1.0;
	
	/**
	 * The last ten typed characters, searched for the key words that toggle hidden display
	 * options.
	 */
	StringBuffer keyBuffer = new StringBuffer();

	private Hashtable cache = new Hashtable();
	private Point lastPoint;
	/**
	 * Country under the pointer as found by updateHover, plus its neighbours, to which gray arrows
	 * are drawn.
	 */
	private int hoverCountry = -1;
	private int[] hoverNeighbors;
	
	private Image overgroundComposite;

	/**
	 * Continents highlighted by the current player; their labels fade as highlightFade falls from
	 * 1 toward 0 by 0.015 per tick.
	 */
	List highlightedContinents = new ArrayList();
	float highlightFade;
	int lastPlayer;
	private static Cursor cursor;

	/**
	 * Ticks left in a turn-start flash; paint tints the board with the current player's color at
	 * 0.15 times this value, so 5 gives alpha 0.75 and the tint fades to 0.15 over five ticks.
	 */
	private int flashCountdown = 0;

	/**
	 * Shows a creation message until setup finishes; listeners and arrays are set up later in
	 * initialize().
	 */
	public MapView(GameControllerGUI game) {
		super();
		setBackground(Color.BLACK);
		setLoadText(Strings.get("CreatingTheGame"));
		this.game = game;
	}

	public void initialize() {
		setLayout(null);
		// Border width from the saved preferences, 7 by default.
		lineWidth = Preferences2.getInt("countryBorderWidth", 7);
		// Ten sevenths of the line width, cut down to an int: 7 gives 10 and 5 gives 7.
		scaledLineWidth = (int) (lineWidth * 1.4285714285714286);
		// A null turnBeforeText marks the shared static data as not yet loaded, so only the first
		// view loads the fonts, sounds, explosion frames and cursor, and later views reuse them.
		if (turnBeforeText == null) {
			setLoadText("loading static data");
			cardSize = new Dimension(170, 120);
			
			turnBeforeText = Strings.get("sTurnBefore");
			turnText = Strings.get("sTurn");
			waitingText = Strings.get("waitingforhost");
			
			namePrefixes = new String[] { "New ", "Old ", "Upper ", "Lower ", "Republic of ", "United ", "East ", "West ", "North ", "South ", "Free " };
			nameSyllables = new String[] { "Uz", "Cyp", "Can", "Lat", "Russ", "Mex", "Per", "Braz", "Slov", "Chin", "Jap", "Cauc", "Green", "Is", "Proc",
					"Ken", "Con", "Afr", "Aus", "Ore", "Ark", "Flon", "Vir", "Qu\u00e9b", "R\u00fct", "S\u00f8r", "Ital", "Spok", "Khaz", "Djib", "Chech", "Kol",
					"Mus", "Cthon", "Q", "El" };
			nameSuffixes = new String[] { "ica", "aq", "ane", "\u00e9", "ubi", "go", "an", "a", "il", "land", "ya", "ia", "ico", "stan", "istan", "ada",
					"u", "us", "isis", "alia", "\u00f8n", "\u00fck", "egon", "ypt", "emnos", "\u00e9c" };
			nameTitles = new String[] { " Kingdom", " Duchy", " Proper", " Vale", " Valley", " Heights", " Minor", " Knell" };
			
			smallFont = new Font("Arial", 0, 12);
			mediumFont = new Font("Arial", 0, 24);
			largeFont = new Font("Arial", 0, 36);
			boldFont = new Font("SansSerif", Font.BOLD, 12);
			boldLargeFont = new Font("SansSerif", Font.BOLD, 20);
			hugeFont = new Font("SansSerif", 0, 24);
			// localFont is created only on Mac, and getLabelFont returns it only there.
			if (Platform.isMac) {
				localFont = new Font("Lucida Grande", 0, 13);
			}
			
			setLoadText("loading explosions");

			// Frame data is copied out into static fields before Explosions.release() is called.
			Explosions.load();
			explosionFrameCounts = Explosions.getFrameCounts();
			explosionSizes = Explosions.getSizes();
			explosionFrames = Explosions.getFrames();
			Explosions.release();
			
			setLoadText("loading sounds");

			gameOverSound = new Sound("gameOver.wav");
			activeCountrySound = new Sound("activeCountry.wav");
			selectCountrySound = new Sound("selectCountry.wav");
			timerSound = new Sound("timerCountdown.wav");
			// Eleven slots with repeated clips, so two attacks can play the same sound at once.
			attackSounds = new Sound[11];
			attackSounds[0] = new Sound("attack1.wav");
			attackSounds[1] = new Sound("attack2.wav");
			attackSounds[2] = new Sound("attack_plane.wav");
			attackSounds[3] = new Sound("attack1.wav");
			attackSounds[4] = new Sound("attack2.wav");
			attackSounds[5] = new Sound("attack_st2.wav");
			attackSounds[6] = new Sound("attack3.wav");
			attackSounds[7] = new Sound("attack1.wav");
			attackSounds[8] = new Sound("attack2.wav");
			attackSounds[9] = new Sound("attack1.wav");
			attackSounds[10] = new Sound("attack2.wav");

			Toolkit ktoolkit = Toolkit.getDefaultToolkit();
			Point hotSpot = new Point(0,0);
			// Custom arrow cursor with its hot spot at the top-left pixel, shared by all views and
			// set again by resetCursor.
			cursor = ktoolkit.createCustomCursor(GraphicsUtil.loadImage("cursor_arrow.png"), hotSpot, "LD-Arrow");
			bonusText = Strings.get("bonus");
		}
		setLoadText(Strings.get("Initializing"));
		// Each view has its own Random, used for fillers, wild-card placement, explosions and
		// continent names.
		random = new Random();
		setCursor(cursor);
		selectedCountry = -1;
		pulseDown = false;
		cardsShown = false;
		cardsDelay = 100;
		lines = new Vector();
		overlayLines = new Vector();
		tinyRect = new Rectangle(0, 0, 10, 13);
		smallRect = new Rectangle(0, 0, 20, 13);
		mediumRect = new Rectangle(0, 0, 30, 13);
		lineColor = Color.WHITE;
		// Registers for game events and input; dispose removes these registrations again.
		game.gameEvents.addListener(this);// add self as a GameListener
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		// Twenty explosion slots, with the frame and type arrays sized to match.
		explosionPositions = new Point[20];
		explosionFrame = new int[explosionPositions.length];
		explosionType = new int[explosionPositions.length];
		allViews.add(this);
		// With a setup present, focus goes to the setup panel's focus target with Tab traversal
		// disabled; otherwise this view takes focus itself.
		if (game.setup != null) {
			game.setup.getSetupPanel().focusTarget.setFocusTraversalKeysEnabled(false);
			game.setup.getSetupPanel().focusTarget.requestFocus();
		} else {
			requestFocus();
		}
		
	}

	public void focusNextComponents(int count) {
		Component current = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	    Container root = current == null 
	    ? null
		        : current.getFocusCycleRootAncestor();
		    if (root != null) {
		      FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
		      Component nextFocusable = current;
		      for (int i = 0; i < count; i++) {
				nextFocusable = policy.getComponentAfter(root, nextFocusable);
		        if (nextFocusable == null) {
		            nextFocusable = policy.getDefaultComponent(root);
		        }
		        Platform.debug("nextFocusable: " + nextFocusable);
			}
		    }
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		Point p = event.getPoint();
		int hoverCountry = countryAtNearest(p);
		if (hoverCountry != -1) {
			return "<html>" + getCountryName(hoverCountry) + game.model.getCountryInfo(hoverCountry) + "</html>";
		} else {
			return null;
		}
	}

	public String getThemeName() {
		return themeName;
	}

	/**
	 * Does nothing when the theme is already current; themeName must already be set by an earlier
	 * loadTheme call.
	 */
	public void setTheme(String theme) {
		if (themeName.equals(theme)) {
			return;
		}
		loadTheme(theme);
	}

	/**
	 * Reloads the theme on every map view that is waiting for it.
	 * @param theme
	 */
	public static void reloadTheme2(String theme) {
		// A view that asked for exactly this theme clears its request and loads it; a view waiting
		// on a Biohazard_ theme whose name contains the loaded name reloads that theme, which
		// rebuilds it from the now-present base theme, and then clears its load text.
		int size = allViews.size();
		for (int i = 0; i < size; i++) {
			MapView view = (MapView) allViews.get(i);
			Platform.debug("reloadTheme(" + theme + ") desiredTheme=" + view.desiredTheme);
			if (theme.equals(view.desiredTheme)) {
				view.desiredTheme = null;
				view.loadTheme(theme);
			} else if (view.desiredTheme != null && view.desiredTheme.startsWith("Biohazard_") && view.desiredTheme.contains(theme)) {
				// a BIO theme based on the reloaded theme
				view.loadTheme(view.desiredTheme);
				view.setLoadText((String) null);
			}
		}
	}
	
	/**
	 * Clears the image layers, then reads the theme folder under the support folder's Themes
	 * directory and sorts each file by name into line color, background, foreground, overground or
	 * filler images. A missing Biohazard_ theme is generated from its base theme, and a missing
	 * CastleInfinity theme is regenerated from its seed. Any other missing theme is requested from
	 * PluginManager2 while Ocean loads meanwhile. The early returns skip saving the name as the
	 * theme preference.
	 */
	public void loadTheme(String theme) {
		log("loadTheme: " + theme);
		try {
			if (theme == null) {
				// With no theme given, the saved preference is used, falling back to Ocean.
				theme = Preferences2.getString("theme", "Ocean");
			}
			if (theme.equals(themeName)) {
			}
			themeName = theme;
			// Layers from the previous theme are dropped first, so a theme lacking a layer does
			// not keep the old one.
			backgroundImage = null;
			foregroundImage = null;
			overgroundImage = null;
			lineColor = Color.WHITE;
			Vector fillerVector = new Vector();
			boolean themeOnDisk = false;
			File folder = new File(AppPaths.getSupportFolder() + "Themes" + File.separator + theme);
			
			if (theme.startsWith("Biohazard_")) {
				if (!folder.exists()) {
					// we need to create the theme on the fly
					Platform.debug("creating on the fly BIO theme");
					setLoadText("creating biohazard theme");
					try {
						// Removes the ten-character Biohazard_ prefix, then cleans the rest with
						// StringUtil helpers to get the base theme's folder name; the level comes
						// from the number in the full name.
						String originalThemeName = theme.substring(10);
						originalThemeName = StringUtil.stripNumberPrefix(originalThemeName);

						originalThemeName = StringUtil.cleanThemeName(originalThemeName);
						int biohazardLevel = StringUtil.extractNumber(theme);
						
						File orgTheme = new File(AppPaths.getSupportFolder() + "Themes" + File.separator + originalThemeName);
						if (!orgTheme.exists()) {
							log("LuxView -> Couldn't find the BIO original theme (" + originalThemeName + ")...");
							// Remembers the wanted theme so reloadTheme2 can rebuild it once the
							// requested base theme has been installed.
							desiredTheme = theme;// remember that we wanted this theme so we can re-create it
							PluginManager2.getInstance().requestTheme(originalThemeName, game.standalone ? null : game.frame);
							return;
						} else {			// proceed as normal.
							// Cuts the board name at " - BIO " so the base map's name is passed
							// on; for example "Castle - BIO 3" becomes "Castle". A marker at
							// position 0 is left in place.
							String mapColor = game.mapInfo.boardName();
							if (mapColor.indexOf(" - BIO ") > 0) {
								mapColor = mapColor.substring(0, mapColor.indexOf(" - BIO "));
							}
							BiohazardTheme.create(originalThemeName, biohazardLevel, game.mapInfo.biohazardLevel(), mapColor);
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
			try {
				if (folder != null && folder.isDirectory()) {
					themeOnDisk = true;
	    		File[] files = folder.listFiles();
	    		// Exact name black.color switches lines to black; the other checks match lowercase
	    		// prefixes. If two files share a prefix, the one listed later wins.
	    		for (int f = 0; f < files.length; f++) {
	    			String fileName = files[f].getName().toLowerCase();
	    			if (files[f].getName().equalsIgnoreCase("black.color")) {
						lineColor = Color.BLACK;
					} else if(fileName.startsWith("background.")) {
						backgroundImage = new ImageIcon(files[f].getPath()).getImage();
					} else if(fileName.startsWith("foreground.")) {
						foregroundImage = new ImageIcon(files[f].getPath()).getImage();
						foregroundLoaded = true;
						// A new foreground makes both cached composites stale, so the next paint
						// rebuilds them.
						backgroundComposite = null;			// drawn lines
						cardsComposite = null;					// drawn lines
					} else if(fileName.startsWith("overground.")) {
						overgroundImage = new ImageIcon(files[f].getPath()).getImage();
					} else {
	    				// Any other file becomes a filler icon; a load failure is printed and that
	    				// file is skipped.
	    				try {
	    					fillerVector.add(new ImageIcon(files[f].getPath()));
	    				} catch (Throwable e) {
	    					System.out.println(files[f].getName() + " could not be loaded as an image file");
	    				}
	    			}
	    		}
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
			if (!themeOnDisk) {
				// might be a generated theme name
				if (theme.startsWith("CastleInfinity ")) {
					try {
						String generatorName = theme.substring(0, theme.indexOf("_"));
						// get the seed from the theme name
						String seed = theme.substring(theme.indexOf("_") +1);
						LuxMapGenerator mapGen = PluginManager2.getInstance().getGenerator(generatorName);
						log("Lux -> MapGen theme (" + theme + ") recreating from '" + generatorName + "' seed " + seed);
						// Output goes to a discarded StringWriter; on success the folder now
						// exists, so loadTheme calls itself again to read it.
						boolean result = mapGen.generate(new PrintWriter(new StringWriter()), generatorName, Integer.parseInt(seed), null);
						log("Lux -> MapGen theme (" + theme + ") result: " + result);
						if (result) {
							// we can now retry to load the theme
							loadTheme(theme);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				log("Lux -> Couldn't find the specified theme (" + theme + "). Loading 'Ocean' instead.");
				// Records the wanted theme and asks for it, then falls back to Ocean; the Ocean
				// check stops the fallback from calling itself forever when Ocean is missing too.
				desiredTheme = theme;	// remember that we wanted this theme so we can re-create it
				PluginManager2.getInstance().requestTheme(theme, game.standalone ? null : game.frame);
				if ("Ocean".equals(theme)) {
					return;
				}
				loadTheme("Ocean");
				return;
			}
			// A theme with no foreground image gets one of the built-in land images.
			if (foregroundImage == null) {
				// generate random land
				loadRandomLand();
			}
			// Filler positions start empty; they are placed now only if loading has finished, and
			// otherwise createComposite places them when it first builds the composite.
			fillerPositions = new Point2D.Double[fillerVector.size()];
			fillerIcons = new ImageIcon[fillerVector.size()];
			for (int f = 0; f < fillerVector.size(); f++) {
				fillerIcons[f] = (ImageIcon) fillerVector.get(f);
				fillerPositions[f] = null;
			}
			fillersPlaced = false;
			if (loadText == null) {
				placeFillerImages();
				repaint();
			}
		} catch (Exception e) {
			e.printStackTrace();// and try to continue loading.
		}
		Preferences2.putString("theme", theme);
	}

	/**
	 * Builds per-player colors, tinted badges and tinted army frames from the given color strings,
	 * one entry per player, then loads the four card images for the board's army set. Set 3 leaves
	 * the army frames null.
	 */
	public void initArmyImages(String[] colors) {
		playerColors = new Color[colors.length];
		badgeTiny = new Image[colors.length];
		badgeSmall = new Image[colors.length];
		badgeMedium = new Image[colors.length];
		badgeLarge = new Image[colors.length];
		badgeHuge = new Image[colors.length];
		// the cards
		String cardName = "card_";
		int i = 1;
		// The army set picks the image file prefix and the card prefix; sets 0 and any value not
		// listed keep guybw and card_.
		armySet = game.mapInfo.boardFile.armySet();
		String imageName = "guybw";
		switch (armySet) {
		case 1:	imageName = "guybw_ancient";
			cardName = "card_AN_";
			break;
		case 2:	imageName = "guybw_ancient";
			cardName = "card_AN_";
			break;
		case 3:	imageName = null;
			break;
		case 4: imageName = "guybw_pm";
			cardName = "card_PM_";
			break;
		case 5: imageName = "guybw_co";
			cardName = "card_CO_";
			break;
		case 6: imageName = "guybw_me";
			cardName = "card_ME_";
			break;
		case 7: imageName = "guybw_sp";
			cardName = "card_SP_";
			break;
		case 8: imageName = "guybw_fu";
			cardName = "card_FU_";
			break;
		default:
			break;
		}
		Image armyImage1 = GraphicsUtil.loadImage(imageName + "1.png");
		Image armyImage2 = GraphicsUtil.loadImage(imageName + "2.png");
		Image armyImage3 = GraphicsUtil.loadImage(imageName + "3.png");
		Image armyImage4 = GraphicsUtil.loadImage(imageName + "4.png");
		Image armyImage5 = GraphicsUtil.loadImage(imageName + "5.png");
		Image armyImage6 = GraphicsUtil.loadImage(imageName + "6.png");
		Image armyImage7 = GraphicsUtil.loadImage(imageName + "7.png");
		Image armyImage8 = GraphicsUtil.loadImage(imageName + "8.png");
		// the naval image
		Image armyImage9 = null;
		// Only set 2 has its own naval image; every other set loads the plain 9 image.
		if (armySet == 2) {
			armyImage9 = GraphicsUtil.loadImage(imageName + "9_2.png");
		} else {
			armyImage9 = GraphicsUtil.loadImage(imageName + "9.png");		// all other army sets use this
		}

		armyFrame1 = new Image[colors.length];
		armyFrame2 = new Image[colors.length];
		armyFrame3 = new Image[colors.length];
		armyFrame4 = new Image[colors.length];
		armyFrame5 = new Image[colors.length];
		armyFrame6 = new Image[colors.length];
		armyFrame7 = new Image[colors.length];
		armyFrame8 = new Image[colors.length];
		armyFrame9 = new Image[colors.length];

		Image sourceTiny = GraphicsUtil.loadImage("bubbleSource1.png");
		Image sourceSmall = GraphicsUtil.loadImage("bubbleSource2.png");
		Image sourceMedium = GraphicsUtil.loadImage("bubbleSource3.png");
		Image sourceLarge = GraphicsUtil.loadImage("bubbleSource4.png");
		Image sourceHuge = GraphicsUtil.loadImage("bubbleSource5.png");
		
		for (int c = 0; c < colors.length; c++) {
			Color baseColor = GraphicsUtil.parseColor(colors[c]);
			// Fills use alpha 0.71, badges are tinted at alpha 0.35 and army images at alpha 0.2,
			// so army images keep most of their own shading.
			playerColors[c] = GraphicsUtil.withAlpha(baseColor, playerAlpha);
			Color color = GraphicsUtil.withAlpha(baseColor, 0.35f);
			
			badgeTiny[c] = createTintedImage(27, 27, sourceTiny, color);
			badgeSmall[c] = createTintedImage(26, 24, sourceSmall, color);
			badgeMedium[c] = createTintedImage(34, 24, sourceMedium, color);
			badgeLarge[c] = createTintedImage(44, 23, sourceLarge, color);
			badgeHuge[c] = createTintedImage(54, 23, sourceHuge, color);

			float alpha = 0.2f;
			Color armyColor = GraphicsUtil.withAlpha(baseColor, alpha);
			// Canvas sizes differ by set; createTintedImage draws the source at the top-left of
			// that canvas, so the size crops or pads each frame.
			if (armySet == 0) {
				armyFrame1[c] = createTintedImage(52, 42, armyImage1, armyColor);
				armyFrame2[c] = createTintedImage(49, 38, armyImage2, armyColor);
				armyFrame3[c] = createTintedImage(57, 44, armyImage3, armyColor);
				armyFrame4[c] = createTintedImage(63, 50, armyImage4, armyColor);
				armyFrame5[c] = createTintedImage(64, 50, armyImage5, armyColor);
				armyFrame6[c] = createTintedImage(66, 52, armyImage6, armyColor);
				armyFrame7[c] = createTintedImage(67, 32, armyImage7, armyColor);
				armyFrame8[c] = createTintedImage(64, 43, armyImage8, armyColor);
				armyFrame9[c] = createTintedImage(53, 53, armyImage9, armyColor);
			} else if (armySet == 1 || armySet == 2) {
				armyFrame1[c] = createTintedImage(49, 38, armyImage1, armyColor);
				armyFrame2[c] = createTintedImage(57, 44, armyImage2, armyColor);
				armyFrame3[c] = createTintedImage(63, 50, armyImage3, armyColor);
				armyFrame4[c] = createTintedImage(64, 50, armyImage4, armyColor);
				armyFrame5[c] = createTintedImage(66, 52, armyImage5, armyColor);
				armyFrame6[c] = createTintedImage(53, 53, armyImage6, armyColor);
				armyFrame7[c] = createTintedImage(53, 53, armyImage7, armyColor);
				armyFrame8[c] = createTintedImage(53, 53, armyImage8, armyColor);
				armyFrame9[c] = createTintedImage(53, 53, armyImage9, armyColor);
			} else if (armySet == 3) {
				// armyset none
				armyFrame1[c] = null;
				armyFrame2[c] = null;
				armyFrame3[c] = null;
				armyFrame4[c] = null;
				armyFrame5[c] = null;
				armyFrame6[c] = null;
				armyFrame7[c] = null;
				armyFrame8[c] = null;
				armyFrame9[c] = null;
			} else if (armySet == 7 || armySet == 8) {
				armyFrame1[c] = createTintedImage(54, 54, armyImage1, armyColor);
				armyFrame2[c] = createTintedImage(54, 54, armyImage2, armyColor);
				armyFrame3[c] = createTintedImage(54, 54, armyImage3, armyColor);
				armyFrame4[c] = createTintedImage(54, 54, armyImage4, armyColor);
				armyFrame5[c] = createTintedImage(54, 54, armyImage5, armyColor);
				armyFrame6[c] = createTintedImage(54, 54, armyImage6, armyColor);
				armyFrame7[c] = createTintedImage(54, 54, armyImage7, armyColor);
				armyFrame8[c] = createTintedImage(54, 54, armyImage8, armyColor);
				armyFrame9[c] = createTintedImage(54, 54, armyImage9, armyColor);
			} else {
				armyFrame1[c] = createTintedImage(55, 53, armyImage1, armyColor);
				armyFrame2[c] = createTintedImage(53, 53, armyImage2, armyColor);
				armyFrame3[c] = createTintedImage(53, 53, armyImage3, armyColor);
				armyFrame4[c] = createTintedImage(53, 53, armyImage4, armyColor);
				armyFrame5[c] = createTintedImage(53, 53, armyImage5, armyColor);
				armyFrame6[c] = createTintedImage(53, 53, armyImage6, armyColor);
				armyFrame7[c] = createTintedImage(53, 53, armyImage7, armyColor);
				armyFrame8[c] = createTintedImage(53, 53, armyImage8, armyColor);
				armyFrame9[c] = createTintedImage(53, 53, armyImage9, armyColor);
			}
		}
		// Card images are indexed by symbol, 0 to 2, with index 3 for wild cards; paintBoard maps
		// symbol -1 to 3, and the _over images show selected cards.
		cardImages = new Image[4];
		cardOverImages = new Image[4];
		cardImages[0] = GraphicsUtil.loadImage(cardName + "soldier.png");
		cardOverImages[0] = GraphicsUtil.loadImage(cardName + "soldier_over.png");
		cardImages[1] = GraphicsUtil.loadImage(cardName + "tank.png");
		cardOverImages[1] = GraphicsUtil.loadImage(cardName + "tank_over.png");
		cardImages[2] = GraphicsUtil.loadImage(cardName + "jet.png");
		cardOverImages[2] = GraphicsUtil.loadImage(cardName + "jet_over.png");
		cardImages[3] = GraphicsUtil.loadImage(cardName + "wild.png");
		cardOverImages[3] = GraphicsUtil.loadImage(cardName + "wild_over.png");
		game.turnIndicator.setPlayerColors(playerColors);
	}

	/**
	 * Draws the source onto a new translucent canvas of the given size and then fills it with the
	 * tint using SrcAtop, which paints only where the source has pixels and weights the tint by
	 * its alpha. Transparent areas stay clear, and any part of the source beyond the canvas is
	 * cropped.
	 */
	private Image createTintedImage(int width, int height, Image source, Color tint) {
		BufferedImage newImage = GraphicsUtil.createImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D graphics = newImage.createGraphics();

		graphics.drawImage(source, 0, 0, null);

		graphics.setComposite(AlphaComposite.SrcAtop);
		graphics.setColor(tint);
		graphics.fillRect(0, 0, width, height);

		graphics.dispose();
		return newImage;
	}

	public Color getPlayerColor(int player) {
		// Player indices past the end of the color table get black; otherwise the translucent fill
		// color is returned made opaque.
		if (player >= playerColors.length) {
			return Color.BLACK;
		}
		return GraphicsUtil.opaque(playerColors[player]);
	}

	public void setCountryContinents(int[] continentArray) {
		countryContinent = continentArray;
	}

	/**
	 * Sizes the continent arrays and picks colors with the random seeded by the board number, so a
	 * map always gets the same colors. The first nine continents draw without repeats from nine
	 * base colors, the next five from five further colors, and any beyond fourteen get black; for
	 * example, twelve continents take all nine base colors plus three of the others.
	 */
	public void initContinentColors(int number) {
		borderColor = GraphicsUtil.withAlpha(new Color(0, 50, 100), seaAlpha);

		continentColors = new Color[number];
		continentLabelBounds = new Rectangle[number];
		continentNames = new String[number];
		countryCenters = new Point[number];

		Color[] colors = { new Color(0.5f, 0, 0, shapeAlpha), new Color(0, 0.5f, 0, shapeAlpha), new Color(0, 0, 0.5f, shapeAlpha), new Color(1, 1, 0,
				shapeAlpha), new Color(1, 0, 0.75f, shapeAlpha), new Color(0, 0.75f, 1, shapeAlpha), new Color(0.5f, 0, 0.5f, shapeAlpha),
				new Color(1, 0.5f, 0, shapeAlpha), new Color(0, 0, 0, shapeAlpha) };
		Color[] grays = { new Color(1, 0, 0, shapeAlpha), new Color(0, 1, 0, shapeAlpha), new Color(0, 0, 1, shapeAlpha),
				GraphicsUtil.withAlpha(Color.darkGray, shapeAlpha), GraphicsUtil.withAlpha(Color.lightGray, shapeAlpha) };

		random.setSeed(game.mapInfo.boardNumber);

		int i;
		for (i = 0; i < continentColors.length && i < colors.length; i++) {
			int which = random.nextInt(colors.length);
			// Redraws until it finds a color not yet taken; this always ends because fewer picks
			// than colors have been made.
			while (colors[which] == null) {
				which = random.nextInt(colors.length);
			}
			continentColors[i] = colors[which];
			colors[which] = null;
		}
		for (; i < continentColors.length; i++) {
			if (i >= colors.length + grays.length) {
				continentColors[i] = GraphicsUtil.withAlpha(Color.BLACK, shapeAlpha);
				// The notice is printed once, at the first continent that gets black.
				if (i == colors.length + grays.length) {
					System.out.println("LuxView: not enough default continent colors. " + "Black will be used if the map does not set the continent colors.");
				}
			} else {
				int which = random.nextInt(grays.length);
				while (grays[which] == null) {
					which = random.nextInt(grays.length);
				}
				continentColors[i] = grays[which];
				grays[which] = null;
			}
		}
	}

	public void setContinentColor(int continent, Color color) {
		// don't set the color unless it exists
		// so that we don't overwrite a random color.
		if (color != null) {
			continentColors[continent] = color;
		}
	}

	/**
	 * The id indexes countryCenters, which is sized by continent count. The string is an x,y pair
	 * in map coordinates; it is flipped to screen coordinates against the map height and split at
	 * the first comma. During a resize the point is scaled and the continent's cached label bounds
	 * are dropped so they are rebuilt around the new centre.
	 */
	public void setCountryCenter(int id, String centerStr) {
		if (centerStr == null) {
			return;
		}
		// invert the y coordinate
		String fixed = GraphicsUtil.flipCoordinate(centerStr, game.mapInfo.height);
		int comma = fixed.indexOf(",");
		Point center = new Point(Integer.parseInt(fixed.substring(0, comma)), Integer.parseInt(fixed.substring(comma + 1)));
		if (resizing) {
			center.setLocation(center.x * scale, center.y * scale);
			if (continentLabelBounds != null) {
				continentLabelBounds[id] = null;
			}
		}
		countryCenters[id] = center;
	}

	/**
	 * Must be called before the shape and label setters, since they index these arrays. Every
	 * country starts neutral with one army.
	 */
	public void initCountryArrays(int number) {
		countryShapes = new GeneralPath[number];
		countryBounds = new Rectangle[number];
		countryOwner = new int[number];
		countryArmies = new int[number];
		countryNames = new String[number];
		armyLabelPoints = new Point[number];
		countryVisible = new boolean[number];
		// set all countries to neutral
		for (int i = 0; i < number; i++) {
			countryOwner[i] = -1;
			countryArmies[i] = 1;
		}
		// Any non-null tooltip text registers the view with ToolTipManager; the shown text itself
		// comes from getToolTipText.
		setToolTipText("tooltip");// turn tooltip mode on
		ToolTipManager.sharedInstance().setInitialDelay(Preferences2.getInt("tooltipDelay", 200));
	}

	/**
	 * Builds the normal composite now, then builds the dimmed card-mode composite on a
	 * low-priority thread after five seconds. compositeLock and the null check mean that whichever
	 * of that thread and paint gets there first builds it, and only once. Does nothing without a
	 * background image or when graphics are off.
	 */
	public void prepareCardsComposite() {
		if (backgroundImage == null) {
			return;
		}
		setLoadText("creating background composite");
		if (Settings.noGraphics) {
			return;
		}
    backgroundComposite = createComposite(null, false);
      new Thread("LuxView-cardsmode-composite") {
        @Override
        public void run() {
          try {
            setPriority(MIN_PRIORITY);
            Thread.sleep(5000L);
          } catch (Exception e) {
        	  System.out.println("Sleeping cardsModeComposite Thread woken up");
          }
          // A null game means dispose ran during the sleep, so no composite is built.
          if (game == null) {
        	  return;
          }
          try {
        	  System.out.println("LuxView: creating the cardsmode composite in the background");
        	  synchronized (compositeLock) {
        		  if (cardsComposite == null) {
        			  cardsComposite = createComposite(null, true);
        		  }
        	  }
        	  System.out.println("LuxView: finished creating the cardsmode composite in the background");
          } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // An out-of-memory failure is reported through the load text, which also stops normal
            // painting of the board.
            setLoadText("Out of Memory Error B - " + 
                System.getProperty("os.name") + " " + 
                System.getProperty("os.version") + " " + 
                System.getProperty("os.arch") + ", VM: " + 
                System.getProperty("java.version") + " / " + 
                System.getProperty("java.class.version") + ", maxmem " + 
                Runtime.getRuntime().maxMemory() / 1000000L);
          }
        }
      }.start();
	}

	/**
	 * Renders the static layers into one image: background, foreground clipped to the countries,
	 * map lines, filler images, then two border strokes per country. With no graphics context it
	 * makes an offscreen image and, for the normal composite, posts progress text; from paint it
	 * makes an image compatible with the screen. Dim mode draws the borders at half alpha and the
	 * continent strokes at 0.3.
	 */
	private BufferedImage createComposite(Graphics2D g2, boolean dimMode) {
		// Progress text is posted only for the offscreen normal composite built by
		// prepareCardsComposite.
		boolean showStatus = (g2 == null && !dimMode);
		BufferedImage borderComposite;
		if (g2 == null) {
			if (game == null) {
				return null;
			}
			if (showStatus) {
				setLoadText("creating image buffer");
			}
			if (game == null) {
				return null;
			}
			if (boardWidth < 1 || boardHeight < 1) {
				return null;
			}
			borderComposite = GraphicsUtil.createImage(boardWidth, boardHeight, BufferedImage.TYPE_INT_ARGB_PRE);
		} else {
			borderComposite = g2.getDeviceConfiguration().createCompatibleImage(boardWidth, boardHeight, BufferedImage.TRANSLUCENT);
		}
		Graphics2D graphics = borderComposite.createGraphics();

		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (showStatus) {
			setLoadText("rendering background");
		}
		if (backgroundImage != null) {
			graphics.drawImage(backgroundImage, 0, 0, boardWidth, boardHeight, this);
		}
		if (showStatus) {
			setLoadText("rendering foreground");
		}
		drawForeground(graphics);
		// Once both composites exist, the source background and foreground are released; any
		// rebuild after that draws without those two layers until a theme load sets them again.
		if (dimMode && backgroundComposite != null) {
			// free the old image resources
			backgroundImage = null;
			foregroundImage = null;
		}
		GraphicsUtil.drawLines(graphics, lines, lineColor);
		if (showStatus) {
			setLoadText("rendering filler images");
		}
		if (fillerPositions != null) {
			// Fillers are placed once per reset; fillersPlaced is cleared again by loadTheme,
			// resetGameState and clearTurnState.
			if (!fillersPlaced) {
				placeFillerImages();
				fillersPlaced = true;
			}
			for (int i = 0; i < fillerPositions.length; i++) {
				if (fillerPositions[i] != null) {
					graphics.drawImage(fillerIcons[i].getImage(), (int) fillerPositions[i].getX(), (int) fillerPositions[i].getY(), this);
				}
			}
		}
		if (!dimMode) {
			if (showStatus) {
				setLoadText("Vectorizing Shapes");
			}
			// The wide sea-colored stroke goes down first and the narrower continent stroke on
			// top, so with widths 10 and 7 a 1.5 pixel sea rim shows on each side of every border.
			graphics.setStroke(new BasicStroke(scaledLineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			graphics.setColor(borderColor);
			for (int i = 0; i < countryShapes.length; i++) {
				graphics.draw(countryShapes[i]);
			}
			graphics.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for (int i = 0; i < countryShapes.length; i++) {
				graphics.setColor(continentColors[countryContinent[i]]);
				graphics.draw(countryShapes[i]);
			}
		} else {
			float alpha = 0.5f;
			graphics.setStroke(new BasicStroke(scaledLineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			graphics.setColor(GraphicsUtil.withAlpha(borderColor, alpha));
			for (int i = 0; i < countryShapes.length; i++) {
				graphics.draw(countryShapes[i]);
			}
			graphics.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for (int i = 0; i < countryShapes.length; i++) {
				graphics.setColor(GraphicsUtil.withAlpha(continentColors[countryContinent[i]], alpha * 0.6f));
				graphics.draw(countryShapes[i]);
			}
		}
		graphics.dispose();
		return borderComposite;
	}

	@Override
	public void onIdle() {
	}

	/**
	 * Full reset for a new game: drops lines, cards, bubbles, messages, selection and highlight,
	 * and clears the turn indicator and player info panel. selectCountry(-1) also stops the
	 * looping active-country sound.
	 */
	public void resetGameState() {
		lines = new Vector();
		overlayLines = new Vector();
		cardsShown = false;
		randomSeed = new Random().nextInt();
		errorMessage = null;
		fillersPlaced = false;
		statusText = null;
		selectCountry(-1);
		highlightCountry = -1;
		desiredTheme = null;
		clearBubbles();
		game.turnIndicator.reset();
		game.playerInfo.clear();// clear player info panel
	}

	/**
	 * Lighter reset between turns that keeps map lines, the selection and highlights.
	 */
	public void clearTurnState() {
		cardsShown = false;
		errorMessage = null;
		fillersPlaced = false;
		statusText = null;
		desiredTheme = null;
		clearBubbles();
		repaint();
	}

	/**
	 * Flips the shape from map coordinates, where y counts up from the bottom, to screen
	 * coordinates against the map height, scales it while resizing, and only then takes its bounds
	 * so the bounds match what is drawn.
	 */
	public void setCountryShape(int id, GeneralPath shape) {
		// invert the y coordinate
		countryShapes[id] = GraphicsUtil.flipPath(shape, game.mapInfo.height);
		if (resizing) {
			countryShapes[id] = GraphicsUtil.scalePath(countryShapes[id], scale);
		}
		countryBounds[id] = countryShapes[id].getBounds();
	}

	/**
	 * Parses posStr as an x,y pair in map coordinates into the country's army label anchor,
	 * shifted 2 pixels left and flipped against the map height; for example "100,50" on a 600
	 * pixel high map gives (98,550). A null or empty string leaves the anchor null, so paintBoard
	 * later uses the shape's centre.
	 */
	public void setCountryName(int id, String posStr) {
		if (posStr == null || posStr.equals("")) {
			return;
		}
		int comma = posStr.indexOf(",");
		armyLabelPoints[id] = new Point(Integer.parseInt(posStr.substring(0, comma)) - 2, game.mapInfo.height - Integer.parseInt(posStr.substring(comma + 1)));
		if (resizing && armyLabelPoints[id] != null) {
			armyLabelPoints[id].setLocation(armyLabelPoints[id].x * scale, armyLabelPoints[id].y * scale);
		}
	}

	/**
	 * Null marks loading as finished and reports the view ready; any text blocks normal painting
	 * until then.
	 */
	public void setLoadText(String text) {
		loadText = text;
		if (text == null) {
			ViewTracker.viewReady(this);
		}
		repaint();
	}

	@Override
	public synchronized void selectCountry(int countryID) {
		if (selectedCountry == countryID) {
			return;
		}
		if (selectedCountry != -1) {
			repaint2(countryBounds[selectedCountry]);
		}
		selectedCountry = countryID;
		if (selectedCountry != -1) {
			if (Settings.playSelectSound) {
				selectCountrySound.trigger(true);
			}
			if (Settings.playActiveSound) {
				activeCountrySound.loop();
			}
			if (timer == null) {
				timer = new Timer();
				timer.scheduleAtFixedRate(new RedrawTask(this), 100L, 100L);
			}
		} else {
			activeCountrySound.stop();
			pulse = 0.0F;
		}
		resetCursor();
	}

	/**
	 * Moves the pulse up and down in steps of 0.1 between 0 and about 0.7: it rises from 0, turns
	 * down once above 0.69 and turns up again below 0.01, so the thresholds absorb float rounding.
	 * Each step queues the selected country's region; the pulse pauses while cards are shown.
	 */
	public synchronized void pulseSelection(String none) {
		if (selectedCountry != -1 && !cardsShown) {
			if (pulse < 0.01) {
				pulseDown = false;
			} else if (pulse > 0.69) {
				pulseDown = true;
			}
			if (pulseDown) {
				pulse -= 0.1;
			} else {
				pulse += 0.1;
			}

			pulseColor = GraphicsUtil.withAlpha(Color.WHITE, pulse);

			repaint2(countryBounds[selectedCountry]);
		}
	}

	@Override
	public void onTurnStarted(int player) {
		// The selection is cleared even with graphics off, so the active sound stops.
		selectCountry(-1);
		if (Settings.noGraphics) {
			return;
		}
		game.turnIndicator.startTurn(player);
		if (highlightCountry != -1) {
			highlightCountry(-1, -1);
		}
		// The turn-start flash runs on every turn only when the flashAllTurns preference is on;
		// flashTurnStart also requires Settings.flashTurns.
		if (Preferences2.getBoolean("flashAllTurns", false)) {
			flashTurnStart();
		}
	}

	public void flashTurnEnd() {
		game.turnIndicator.endTurn();
	}

	@Override
	public void setCountryOwner(int country, int player) {
		if (Settings.noGraphics) {
			return;
		}
		// Accepts owner -1 for neutral and rejects country or player indices out of range with a
		// printed message. The owner is set under explosionLock so it changes together with the
		// queued dirty region.
		if (country >= 0 && player >= -1 && country < countryShapes.length && player < game.mapInfo.playerNames.length) {
			synchronized (explosionLock) {
				countryOwner[country] = player;
				repaint2(countryBounds[country]);
				game.turnIndicator.repaint();
			}
		} else {
			System.out.println("Lux -> luxView.setCountryOwner(" + country + ", " + player + ") bad call. " + game.mapInfo.playerNames.length + " players and "
					+ countryShapes.length + " countries.");
		}
	}

	@Override
	public void setCountryArmies(int country, int armies) {
		if (Settings.noGraphics) {
			return;
		}
		// Negative counts and out-of-range countries are rejected with a printed message; the new
		// count shows on the next tick's repaint.
		if (country >= 0 && armies >= 0 && country < countryShapes.length) {
			countryArmies[country] = armies;
			repaint2(countryBounds[country]);
			game.turnIndicator.repaint();
		} else {
			System.out.println("Lux -> luxView.setCountryArmies(" + country + ", " + armies + ") bad call");
		}
	}

	/**
	 * Builds the card arrays, centres each country card on its country and places wild cards at
	 * random free spots. Rectangles are then spread apart, the optional preselection applied,
	 * bubbles cleared and card mode switched on. boardWidth must exceed 200 and boardHeight 150
	 * for the random wild-card placement.
	 */
	public void showCards(Card[] finalGeneratedCards, boolean makeCardsMutable, Card[] selectedCards) {
		cardsMutable = makeCardsMutable;
		cards = finalGeneratedCards;
		cardRects = new Rectangle[cards.length];
		cardLabels = new String[cards.length];
		cardPoints = new Point[cards.length];
		cardSelected = new boolean[cards.length];
		cardWild = new boolean[cards.length];
		for (int i = 0; i < cards.length; i++) {
			cardSelected[i] = false;
			if (cards[i].getCode() == -1) {
				cardWild[i] = true;
				cardPoints[i] = null;
				cardLabels[i] = new String(Strings.get("WildCard"));
			} else {
				cardWild[i] = false;
				// Centres a 170 by 120 card on the country's bounds by subtracting 85 and 60 from
				// the centre.
				cardPoints[i] = new Point((int) (countryBounds[cards[i].getCode()].getX() + (countryBounds[cards[i].getCode()].getWidth() / 2)) - 85,
						(int) (countryBounds[cards[i].getCode()].getY() + (countryBounds[cards[i].getCode()].getHeight() / 2)) - 60);
				cardLabels[i] = new String(getCountryName(cards[i].getCode()));
				cardRects[i] = new Rectangle((int) cardPoints[i].getX(), (int) cardPoints[i].getY(), (int) cardSize.getWidth(), (int) cardSize.getHeight());
			}
		}

		// position the wildcards
		for (int i = 0; i < cards.length; i++) {
			if (cardWild[i]) {
				// place this one
				boolean placed = false;
				int analysisLoopCount = 0;
				// Picks a random spot and, while the card is still on the board, shifts it right
				// past each placed card it overlaps. If it runs off the right or bottom edge a new
				// random spot is tried. After more than 30 outer tries an overlapping spot is
				// accepted.
				while (placed == false) {
					Rectangle selectedRect = new Rectangle(random.nextInt(boardWidth - 200), random.nextInt(boardHeight - 150), (int) cardSize.getWidth(),
							(int) cardSize.getHeight());
					// shift right past intersecting cards while the card is still on the panel
					while (selectedRect.getMaxX() < boardWidth && selectedRect.getMaxY() < boardHeight && placed == false) {
						boolean alreadyDecided = false;
						for (int j = 0; j < cards.length; j++) {
							if (cardPoints[j] != null && selectedRect.intersects(cardRects[j])) {
								selectedRect = new Rectangle((int) (cardRects[j].getX() + cardRects[j].getWidth()), (int) selectedRect.getY(), (int) selectedRect
										.getWidth(), (int) selectedRect.getHeight());
								alreadyDecided = true;
							}
						}
						if (alreadyDecided == false || analysisLoopCount > 30) {
							cardPoints[i] = new Point((int) selectedRect.getX(), (int) selectedRect.getY());
							cardRects[i] = selectedRect;
							placed = true;
						}
					}
					analysisLoopCount++;
				}
			}
		}

		// Preselected cards are applied only when the player may change the selection.
		if (makeCardsMutable && selectedCards != null) {
			markCardsSelected(selectedCards);
		}
			int maxBalancLoops = 30;
			int balancingLoop = 0;
			boolean alignedCards;
			do {
				// Runs the spreading pass again while it reports that it moved something, at most
				// 30 times.
				alignedCards = GraphicsUtil.spreadRectangles(cardRects, this.bounds(), 10, 25);
				balancingLoop++;
			} while (alignedCards && balancingLoop < maxBalancLoops);
			clearBubbles();
			cardsShown = true;
			repaint();
			game.playerInfo.showCards(cards.length, game.model.getCardValue());
	}

	/**
	 * Marks each shown card that is the same object as one of the first three entries of
	 * selectedCards, so that array needs at least three entries; for the country cards it also
	 * sets the label to the country name.
	 */
	public void markCardsSelected(Card[] selectedCards) {
		if (cards == null) {
			return;
		}
		for (int i = 0; i < cards.length; i++) {
			if (cards[i] == selectedCards[0] || cards[i] == selectedCards[1] || cards[i] == selectedCards[2]) {
				cardSelected[i] = true;
				if (cards[i].getCode() != -1) {
					cardLabels[i] = new String(getCountryName(cards[i].getCode()));
				}
			}
		}
	}

	public void hideCards() {
		cardsShown = false;
		cards = null;
		cardRects = null;
		cardLabels = null;
		cardPoints = null;
		cardSelected = null;
		clearBubbles();
		repaint();
		game.playerInfo.hideCards();
	}

	/**
	 * Only valid while cards are shown, since it reads the card arrays that hideCards clears.
	 */
	public Vector getSelectedCards() {
		Vector selectedCards = new Vector();
		for (int i = 0; i < cards.length; i++) {
			if (cardSelected[i] == true) {
				selectedCards.add(cards[i]);
			}
		}
		return selectedCards;
	}

	public boolean isShowingCards() {
		return cardsShown;
	}

	public void clearLines() {
		overlayLines = new Vector();
		lines = new Vector();
	}

	/**
	 * Changes the given line in place, flipping it to screen coordinates and scaling it while
	 * resizing; its overlay flag decides whether it is drawn above the country fills or baked into
	 * the composites.
	 */
	public void addLine(MapLine line) {
		line.flipY(game.mapInfo.height);// invert y coords
		if (resizing) {
			line.scale((float) scale);
		}
		if (line.overlay) {
			overlayLines.add(line);
		} else {
			lines.add(line);
		}
	}

	/**
	 * Stores the country's display name; null is ignored, so getCountryName later makes one up.
	 */
	public void setCountryVisible(int id, String countryName) {
		if (countryName == null) {
			return;
		}
		countryNames[id] = countryName;
	}

	/**
	 * Unlike getCountryName, this uses the view's own random, so a continent's made-up name can
	 * change between runs but is cached once chosen. It has an even chance of starting with a
	 * prefix.
	 */
	private String randomContinentName(int continent) {
		if (continentNames[continent] == null) {
			String temp = null;
			if (random.nextInt(100) < 50) {
				temp = namePrefixes[random.nextInt(namePrefixes.length)] + nameSyllables[random.nextInt(nameSyllables.length)]
						+ nameSuffixes[random.nextInt(nameSuffixes.length)];
			} else {
				temp = nameSyllables[random.nextInt(nameSyllables.length)] + nameSuffixes[random.nextInt(nameSuffixes.length)];
			}
			continentNames[continent] = temp;
		}
		return continentNames[continent];
	}

	public void setContinentName(int continent, String name) {
		if (name != null) {
			continentNames[continent] = name;
		}
	}

	/**
	 * Generates a country name on the fly if one doesn't exist
	 * @param country
	 * @return the country's name as a string
	 */
	private String getCountryName(int country) {
		// Wild cards have no country and get the localized wild card text.
		if (country == -1) {		// wild cards
			return Strings.get("WildCard");
		}
		// An empty name counts as missing too; the generated name is cached in countryNames.
		if (countryNames[country] == null || "".equals(countryNames[country])) {
			String temp = null;
			// will always generate the same name from the same board and country id
			Random nameRandom = new Random(country + game.mapInfo.boardName().hashCode());
			int rand = nameRandom.nextInt(100);
			if (rand < 30) { // 30% chance names starts with prefix
				temp = namePrefixes[nameRandom.nextInt(namePrefixes.length)] + nameSyllables[nameRandom.nextInt(nameSyllables.length)]
						+ nameSuffixes[nameRandom.nextInt(nameSuffixes.length)];
			} else if (rand < 45) { // 15% chance names ends with a title
				temp = nameSyllables[nameRandom.nextInt(nameSyllables.length)] + nameSuffixes[nameRandom.nextInt(nameSuffixes.length)]
						+ nameTitles[nameRandom.nextInt(nameTitles.length)];
			} else { // 55% chance name is a single word
				temp = nameSyllables[nameRandom.nextInt(nameSyllables.length)] + nameSuffixes[nameRandom.nextInt(nameSuffixes.length)];
			}
			countryNames[country] = temp;
		}
		return countryNames[country];
	}

	/**
	 * Marks 20 pixel grid cells as empty when their top-left corner lies in no country. The
	 * top-left 15 by 6 cells, 300 by 120 pixels, are reserved for the player info panel unless it
	 * is shown separately. It then finds the largest empty block no more than twice as long as it
	 * is wide and centres one filler image in it.
	 */
	private void placeFillerImages() {
		try {
			for (int i = 0; i < fillerIcons.length; i++) {
				fillerPositions[i] = null;
			}
			// A usePictures preference of 0 turns fillers off after the old positions have been
			// cleared.
			if (Preferences2.getInt("usePictures", 1) == 0) {
				return;
			}
			if (fillerIcons.length == 0) {
				return;
			}

			// find the largest empty rectangle, and put a themed filler icon inside it
			int testSize = 20;
			int bestSize = 0;
			int wTests = boardWidth / testSize;
			int hTests = boardHeight / testSize;
			boolean[][] grid = new boolean[wTests][hTests];

			for (int gridx = 0; gridx < wTests; gridx++) {
				for (int gridy = 0; gridy < hTests; gridy++) {
					grid[gridx][gridy] = countryAt(new Point2D.Double(gridx * testSize, gridy * testSize)) == -1;
				}
			}

			if (!Preferences2.getBoolean("playerInfoSeperate", false)) {
				// leave room in the top left for player info panel
				for (int gridx = 0; gridx < 15; gridx++) {
					for (int gridy = 0; gridy < 6; gridy++) {
						grid[gridx][gridy] = false;
					}
				}
			}

			for (int gridx = 0; gridx < wTests; gridx++) {
				for (int gridy = 0; gridy < hTests; gridy++) {
					if (grid[gridx][gridy] == false) {
						continue;
					}
					// grow downwards, and for each height see how far the empty block reaches to the right
					int hFlood = 0;
					int wFlood = 0;
					while (hFlood + gridy + 1 < hTests && grid[gridx][gridy + hFlood + 1]) {
						hFlood++;
						wFlood = 0;
						boolean canRight = true;
						while (canRight == true && gridx + wFlood < wTests) {
							boolean fullColumn = true;
							for (int hx = 0; hx < hFlood && fullColumn == true; hx++) {
								if (grid[gridx + wFlood][gridy + hx] == false) {
									fullColumn = false;
									canRight = false;
								}
							}
							if (canRight == true) {
								wFlood++;
							}
						}
						int floodSize = wFlood * hFlood * testSize * testSize;
						if (floodSize > bestSize && wFlood <= hFlood * 2 && hFlood <= wFlood * 2) {// no super-long thin spaces
							bestSize = floodSize;
							fillerArea = new Rectangle2D.Double(gridx * testSize, gridy * testSize, wFlood * testSize, hFlood * testSize);
						}
					}
				}
			}
			if (fillerArea == null) {
				return;
			}

			// Starting from a random icon and wrapping around, the first icon whose centred box is
			// free and has positive coordinates is placed, so each call places at most one filler.
			boolean done = false;
			int offset = random.nextInt(fillerIcons.length);
			for (int i = 0; i < fillerIcons.length && !done; i++) {
				int k = (i + offset) % fillerIcons.length;
				if (fillerPositions[k] == null) {
					Rectangle2D boundingBox = new Rectangle2D.Double(fillerArea.getCenterX() - (fillerIcons[k].getIconWidth() / 2), fillerArea.getCenterY()
							- (fillerIcons[k].getIconHeight() / 2), fillerIcons[k].getIconWidth(), fillerIcons[k].getIconHeight());
					if (isFreeArea(boundingBox) && boundingBox.getX() > 0 && boundingBox.getY() > 0) {
						fillerPositions[k] = new Point2D.Double(boundingBox.getX(), boundingBox.getY());
						done = true;
					}
				}
			}
		} catch (Exception e) {
			Platform.debugObject(e);
		}
	}

	/**
	 * returns the country id at this point or -1
	 * @param p
	 * @return
	 */
	private int countryAt(Point2D p) {
		// Returns the first country in index order whose bounds and then exact shape contain the
		// point.
		for (int i = 0; i < countryShapes.length; i++) {
			if (countryBounds[i].contains(p) && countryShapes[i].contains(p)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Rejects any overlap with a country's bounding box, not just its shape, and with an already
	 * placed filler.
	 */
	private boolean isFreeArea(Rectangle2D freespace) {
		for (int i = 0; i < countryShapes.length; i++) {
			if (freespace.intersects(countryBounds[i])) {
				return false;
			}
		}
		for (int i = 0; i < fillerIcons.length; i++) {
			if (fillerPositions[i] != null) {
				if (freespace.intersects(new Rectangle2D.Double(fillerPositions[i].getX(), fillerPositions[i].getY(), fillerIcons[i].getIconWidth(),
						fillerIcons[i].getIconHeight()))) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean overlapsFiller(Rectangle boundingBox) {
		Rectangle2D searchArea =
				// the box grown by its width and height on every side
				new Rectangle2D.Double(boundingBox.getX() - boundingBox.getWidth(), boundingBox.getY() - boundingBox.getHeight(),
						boundingBox.getWidth() * 3, boundingBox.getHeight() * 3);
		for (int i = 0; i < fillerIcons.length; i++) {
			if (fillerPositions[i] != null && searchArea.intersects(fillerPositions[i].getX(), fillerPositions[i].getY(), fillerIcons[i].getIconWidth(),
					fillerIcons[i].getIconHeight())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the message over a dimmed board and clears the selection, which also stops the
	 * active-country sound.
	 */
	public void showConnectionLost() {
		errorMessage = "No connection to host";
		selectCountry(-1);
		repaint();
	}

	@Override
	public void onGameOver(String errorText) {
		// The text is wrapped at 50 columns before it is drawn over the dimmed board.
		errorMessage = StringUtil.wrap(errorText, 50);
		repaint();
		selectCountry(-1);
		if (Settings.playSounds) {
			if (Preferences2.getBoolean("soundGameOver", true)) {
				gameOverSound.play();
			}
		}
		// Starts 40 threads that sleep 0, 160, 320 and so on up to 6240 ms, each then exploding a
		// random country on the event thread; errors in a single explosion are swallowed.
		if (Settings.explosionLevel > 0) {
			// explode entire board
			int sleepCount = 0;
			explosionCount = 40;
			while (explosionCount > 0) {
				final int sleepy = sleepCount;
				Thread delayed = new Thread("LuxView-gameover-explosions") {
					@Override
					public void run() {
						try {
							sleep(sleepy);
						} catch (Exception e) {
						}
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								try {
									explodeRandomCountry(null);
								} catch (Exception e) {
								}
							}
						});
					}
				};
				delayed.start();
				sleepCount += 160;
				explosionCount--;
			}
		}
	}

	public void explodeRandomCountry(Object none) {
		explodeCountry(random.nextInt(countryShapes.length));
	}

	@Override
	public void explodeCountry(int country) {
		// Level 1 adds one explosion half the time, level 3 one plus a second half the time, level
		// 4 always two, and level 2 or any other positive level one.
		if (Settings.playAttackSounds) {
			playExplosionSound();
		}
		if (Settings.explosionLevel > 0) {
			switch (Settings.explosionLevel) {
			case 1:
				if (random.nextBoolean()) {
					addExplosion(country);
				}
				break;
			case 3:
				addExplosion(country);
				if (random.nextBoolean()) {
					addExplosion(country);
				}
				break;
			case 4:
				addExplosion(country);
				addExplosion(country);
				break;
			default:
				addExplosion(country);
				break;
			}
		}
	}

	/**
	 * Picks a random point inside the country's bounding box; the box must be at least one pixel
	 * wide and high.
	 */
	private void addExplosion(int country) {
		spawnExplosion(new Point((int) countryBounds[country].getX() + random.nextInt((int) countryBounds[country].getWidth()), (int) countryBounds[country]
				.getY()
				+ random.nextInt((int) countryBounds[country].getHeight())));
	}

	/**
	 * Searches the slots from a random start, wrapping around, and takes the first free one; the
	 * explosion is centred on the point by subtracting half its size.
	 */
	private void spawnExplosion(Point destination) {
		synchronized (explosionLock) {
			int start = random.nextInt(explosionPositions.length);
			for (int i = 0; i < explosionPositions.length; i++) {
				int j = (start + i) % explosionPositions.length;
				if (explosionPositions[j] == null) {
					explosionFrame[j] = 0;
					int type = random.nextInt(explosionFrames.length);
					explosionType[j] = type;
					explosionPositions[j] = new Point(destination.x - explosionSizes[explosionType[j]].width / 2, destination.y
							- explosionSizes[explosionType[j]].height / 2);
					return;
				}
			}
		}
		// no free slot: the explosion is not added
	}

	@Override
	public void updateAnimations() {
		tickCounter++;
		if (tickCounter > 29) {
			tickCounter = 0;
		}
		
		synchronized (explosionLock) {		// loop through all explosion animations
			Rectangle explosionRect = null;
			boolean fastAnimation = Settings.smoothExplosions;
			for (int i = 0; i < explosionPositions.length; i++) {
				if (explosionPositions[i] != null) {
					if (fastAnimation) {
						explosionFrame[i]++;
					} else {
						explosionFrame[i] += 2;
					}
					if (explosionRect == null) {
						explosionRect = new Rectangle(explosionPositions[i], explosionSizes[explosionType[i]]);
					} else {
						explosionRect = explosionRect.union(new Rectangle(explosionPositions[i], explosionSizes[explosionType[i]]));// dirty rectangle
					}
					// A slot is freed only after its area joined the dirty region, so the space of
					// its last frame is still repainted clear.
					if (explosionFrame[i] >= explosionFrameCounts[explosionType[i]]) {
						explosionPositions[i] = null;
					}
				}
			}
			if (highlightedContinents.size() > 0) {
				// we're highlighting at least one continent
				highlightFade -= 0.015F;
				if (continentLabelBounds != null) {
					explosionRect = unionContinentLabels(explosionRect);
				}
				if (highlightFade < 0) {
					highlightedContinents.clear();
				}
			}
			if (flashCountdown > 0) {
				// A turn flash repaints the whole view on each of its ticks.
				explosionRect = getBounds();
				flashCountdown--;
			}
			if (bubbles != null) {
				for (int i = 0; i < bubbles.size(); i++) {
					Notice bubble = (Notice) bubbles.get(i);
					if (bubble.isFinished() == false) {
						if (explosionRect == null) {
							explosionRect = bubble.getBounds(getLabelFont());
						} else {
							explosionRect = explosionRect.union(bubble.getBounds(getLabelFont()));
						}
					}
				}
			}
			if (explosionRect != null) {
				if (dirtyRect == null) {
					dirtyRect = explosionRect;
				} else {
					dirtyRect = dirtyRect.union(explosionRect);
				}
			}
			if (dirtyRect != null) {
				repaint(dirtyRect);
				dirtyRect = null;
			}
		}
		game.playerInfo.tick();
	}

	/**
	 * Joins the label areas of all highlighted continents onto the given rectangle, which may be
	 * null.
	 */
	private Rectangle unionContinentLabels(Rectangle labelUnion) {
		for (int i = 0; i < highlightedContinents.size(); i++) {
			Rectangle bounds = new Rectangle(continentLabelBounds(((Integer) highlightedContinents.get(i)).intValue()));
			if (labelUnion == null) {
				labelUnion = bounds;
			} else {
				labelUnion = labelUnion.union(bounds);
			}
		}
		return labelUnion;
	}

	/**
	 * Lazily builds the union of the continent's country bounds, gives the continent a label
	 * centre at that union's middle if it has none, and grows it by the bounds of the label text
	 * so fading labels are fully repainted.
	 */
	private Rectangle continentLabelBounds(int continent) {
		if (continentLabelBounds[continent] == null) {
			Rectangle cntArea = null;
			for (int i = 0; i < countryContinent.length; i++) {
				if (countryContinent[i] == continent) {
					if (null == cntArea) {
						cntArea = new Rectangle(countryBounds[i]);
					} else {
						cntArea = cntArea.union(countryBounds[i]);
					}
				}
			}
			if (countryCenters[continent] == null) {
				countryCenters[continent] = new Point((int) cntArea.getCenterX(), (int) cntArea.getCenterY());
			}
			String message = randomContinentName(continent) + (game.mapInfo.shortContinentLabels() ? "" : "\n" + bonusText) + ": "
					+ game.model.getBoard().getContinentBonus(continent);
			Rectangle expanded = cntArea.union(GraphicsUtil.labelBounds(mediumFont, message, countryCenters[continent].x, countryCenters[continent].y, 10, 2, null, null, 2, null));
			continentLabelBounds[continent] = expanded;
		}
		return continentLabelBounds[continent];
	}

	/**
	 * Plays the first clip not already playing, starting at a random slot; when every clip is
	 * busy, nothing plays.
	 */
	private void playExplosionSound() {
		int randomStart = random.nextInt(attackSounds.length);
		for (int i = 0; i < attackSounds.length; i++) {
			if (attackSounds[(randomStart + i) % attackSounds.length].isPlaying() == false) {
				attackSounds[(randomStart + i) % attackSounds.length].play();
				break;
			}
		}
	}

	/**
	 * Unregisters listeners, removes the view from allViews, cancels the pulse timer and drops the
	 * large arrays and images. A null game also tells the background composite thread to stop.
	 */
	void dispose() {
		removeMouseListener(this);
		removeMouseMotionListener(this);
		removeKeyListener(this);
		try {
			game.gameEvents.removeListener(this);
		} catch (Exception e) {
		}
		game = null;
		allViews.remove(this);
		ViewTracker.viewDisposed(this);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// bitmaps get nulled
    backgroundComposite = null;
		countryCenters = null;
		continentNames = null;
		countryBounds = null;
		countryShapes = null;
		backgroundImage = null;
		foregroundImage = null;
		overgroundImage = null;
		fillerIcons = null;
		countryArmies = null;
		playerColors = null;
		countryOwner = null;
		countryContinent = null;
		activeCountrySound.stop();
	}

	private void log(Object x) {
    System.out.println("LuxView: " + x);
	}

	/**
	 * Only records the region; the actual repaint happens on the next updateAnimations tick, so
	 * many updates in one tick become one repaint.
	 */
	private void repaint2(Rectangle rect) {
		synchronized (explosionLock) {
			if (dirtyRect == null) {
				dirtyRect = rect;
			} else {
				dirtyRect = rect.union(dirtyRect);
			}
		}
	}

	@Override
	public void repaint(Rectangle rect) {
		Rectangle tempRect = new Rectangle(rect);
		tempRect.grow(30, 30);
		// grow to at least 40 px
		if (tempRect.height < 40) {
			tempRect.grow(0, 40 - tempRect.height);
		}
		if (tempRect.width < 40) {
			tempRect.grow(40 - tempRect.width, 0);
		}
		super.repaint(tempRect);
	}

	@Override
	public void paintComponent(Graphics graphics) {
		paintBoard(graphics);
	}
	
	public void paintBoard(Graphics graphics) {
		if (Settings.noGraphics) {
			return;
		}
		Graphics2D g2 = (Graphics2D) graphics;
		g2.setColor(Color.BLACK);
		// The view declares itself opaque, so the clip area is cleared to black before anything
		// else is drawn.
		g2.fill(g2.getClipBounds());
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// During loading only the load text is drawn; if drawing it fails, painting falls through
		// to the board.
		if (loadText != null) {
			try {
				g2.setFont(AquaButton.getDisplayFont(56));
				GraphicsUtil.drawLabel(g2, loadText, getWidth() / 2, getHeight() / 2, 0, 0, Color.BLACK, Color.BLACK, 0, new Color(100, 116, 235));
				return;
			} catch (Exception e) {
				log("Lux -> quick change of loadText caught");
			}
		}
		// The composite for the current mode is built lazily under compositeLock, so paint and the
		// background thread never both build it.
		if (cardsShown == false) {
			synchronized (compositeLock) {
				if (backgroundComposite == null) {
					backgroundComposite = createComposite(g2, false);
				}
			}
			g2.drawImage(backgroundComposite, 0, 0, boardWidth, boardHeight, null);
		} else {
			synchronized (compositeLock) {
				if (cardsComposite == null) {
					cardsComposite = createComposite(g2, true);
				}
			}
			g2.drawImage(cardsComposite, 0, 0, boardWidth, boardHeight, null);
		}
		for (int i = 0; i < countryShapes.length; i++) {
			countryVisible[i] = g2.hitClip(countryBounds[i].x - 50, countryBounds[i].y - 50, countryBounds[i].width + 100, countryBounds[i].height + 100);
		}
		// Card mode dims all countries, outlines each card's country in its continent color and
		// fills it in the opaque owner color, or white when neutral, then draws cards, labels,
		// bubbles and explosions and stops.
		if (cardsShown == true) {
			drawDimmedCountries(g2, 0.5f);
			// cards borders in cont color
			for (int i = 0; i < cards.length; i++) {
				int cardCode = cards[i].getCode();
				if (cardCode != -1) {
					g2.setColor(continentColors[countryContinent[cardCode]]);
					g2.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g2.draw(countryShapes[cardCode]);
				}
			}
			for (int i = 0; i < cards.length; i++) {
				int cardCode = cards[i].getCode();
				if (cardCode != -1) {
					g2.setColor(countryOwner[cardCode] == -1 ? Color.WHITE : GraphicsUtil.opaque(playerColors[countryOwner[cardCode]]));
					g2.fill(countryShapes[cardCode]);
				}
			}
			// overlays
			drawOvergroundImage(g2);
			for (int i = 0; i < cards.length; i++) {
				cards[i].getCode();
				int symbol = cards[i].getSymbol();
				// Wild cards have symbol -1 and use the image at index 3.
				if (symbol == -1) {
					symbol = 3;
				}
				if (cardSelected[i]) {
					g2.drawImage(cardOverImages[symbol], (int) cardRects[i].x, (int) cardRects[i].y, null);
				} else {
					g2.drawImage(cardImages[symbol], (int) cardRects[i].x, (int) cardRects[i].y, null);
				}
				// cards have a label, which is the country's name
				String fit = GraphicsUtil.fitText(cardLabels[i], (int) cardSize.getWidth() - 32, g2.getFont());
				if (StringUtil.countLines(fit) < 2) {
					GraphicsUtil.drawText(g2, GraphicsUtil.fitText(cardLabels[i], (int) cardSize.getWidth(), g2.getFont()), (int) cardRects[i].x + (int) cardSize.getWidth() / 2
							- g2.getFontMetrics().stringWidth(cardLabels[i]) / 2, (int) cardRects[i].y + 34);
				} else {
					// draw label in top left
					GraphicsUtil.drawLabelAligned(g2, fit, (int) (cardRects[i].x + 20), (int) (cardRects[i].y + 20), 0, 0, new Color(0.0F, 0.0F, 0.0F, 0.0F), new Color(0.0F, 0.0F, 0.0F, 0.0F), 0,
							Color.BLACK, true);
				}
			}
			drawBubblesUnlessHidden(g2);
			drawExplosions(g2);
			return;
		}
		// begin: no cards shown
		for (int i = 0; i < countryShapes.length; i++) {
			if (countryVisible[i] == false) {
				continue;
			}
			// Continent mode paints continent colors, neutral countries are white, and countries
			// of a highlighted continent get the owner color with the continent color over it,
			// faded by highlightFade.
			if (continentMode == true) {
				g2.setColor(GraphicsUtil.withAlpha(continentColors[countryContinent[i]], 0.75f));
			} else if (countryOwner[i] == -1) {// neutral
				g2.setColor(GraphicsUtil.withAlpha(Color.WHITE, 0.75f));
			} else if (isContinentHighlighted(countryContinent[i])) {
				// highlight with player color + continent color
				g2.setColor(playerColors[countryOwner[i]]);
				g2.fill(countryShapes[i]);
				g2.setColor(GraphicsUtil.withAlpha(continentColors[countryContinent[i]], 0.75f * highlightFade));
			} else {// player controlled
				g2.setColor(playerColors[countryOwner[i]]);
			}
			g2.fill(countryShapes[i]);
			if (i == selectedCountry) {
				if (continentMode == false) {
					g2.setColor(pulseColor);
					g2.fill(countryShapes[i]);
				}
			}
			// A country whose label anchor is still unset gets its shape's centre the first time
			// it is drawn.
			if (armyLabelPoints[i] == null) {
				// first use, no one has yet set a good point.
				// set it to the center of the shape
				Point2D center = GraphicsUtil.centerOf((Shape) countryShapes[i]);
				armyLabelPoints[i] = new Point((int) center.getX(), (int) center.getY());
			}
		}
		GraphicsUtil.drawLines(g2, overlayLines, lineColor);
		drawOvergroundImage(g2);
		// An error or game-over message replaces labels and badges; the font size follows the
		// board width, and the text takes the color of country 0's owner, or black when that
		// country is neutral.
		if (errorMessage != null) {
			g2.setColor(new Color(50, 50, 50, 130));
			g2.fill(g2.getClipBounds());
			if (boardWidth > 1200) {
				g2.setFont(new Font("Arial", 0, 56));
			} else if (boardWidth > 650) {
				g2.setFont(largeFont);
			} else {
				g2.setFont(mediumFont);
			}
			Color display;
			if (countryOwner[0] == -1) {
				display = Color.BLACK;
			} else {
				display = playerColors[countryOwner[0]];
			}
			GraphicsUtil.drawOutlinedText(g2, errorMessage, boardWidth / 2, boardHeight / 2, 20, display, 4);
			if (overgroundComposite != null) {
				g2.drawImage(overgroundComposite, (int) boardWidth / 2 + 100, (int) boardHeight / 2 - 100, null);
			}
			drawExplosions(g2);
			return;
		}
		// Continent mode labels every continent with a nonzero bonus, in text that contrasts with
		// its color, and returns before army images and badges; bubbles and explosions are drawn
		// only when labels are shown.
		if (continentMode == true) {
			if (!hideLabels) {
				if (game.mapInfo.boardTitle().equalsIgnoreCase("The Dark Ages")) {
					g2.setFont(mediumFont);
				} else {
					g2.setFont(mediumFont);
				}
				for (int i = 0; i < continentColors.length; i++) {
					if (game.model.getBoard().getContinentBonus(i) != 0) {
						String message = randomContinentName(i) + (game.mapInfo.shortContinentLabels() ? "" : "\n" + bonusText) + ": "
								+ game.model.getBoard().getContinentBonus(i);
						if (countryCenters[i] == null) {
							countryCenters[i] = new Point((int) continentLabelBounds(i).getCenterX(), (int) continentLabelBounds(i).getCenterY());
						}
						Color textColor = GraphicsUtil.contrastColor(continentColors[i]);
						Color bgColor2 = (textColor == Color.BLACK) ? Color.WHITE : Color.BLACK;
						GraphicsUtil.drawLabel(g2, message, countryCenters[i].x, countryCenters[i].y, 10, 2, GraphicsUtil.withAlpha(bgColor2, 0.4f),
								continentColors[i], 2, textColor);
					}
				}
				drawBubblesUnlessHidden(g2);
				drawExplosions(g2);
			}
			return;
		}
		if (Settings.showArmyImages) {
			for (int i = 0; i < countryShapes.length; i++) {
				if (countryVisible[i] == false) {
					continue;
				}
				// no army here
				if (countryOwner[i] == -1) {
					continue;
				}
				// No army image for one army when one army is subtracted from the shown count.
				if (countryArmies[i] < 1 || (countryArmies[i] == 1 && Settings.subtractOneArmy)) {
					continue;
				}
				// Set 0 bands: under 6, 11, 26, 51, 76, 101 and 201, then 201 or more; from 151 to
				// 200 a second copy of frame 7 is drawn and from 201 frame 8 is drawn twice.
				// Countries on a continent named water use the naval frame.
				if (armySet == 0) {
					if ("water".equalsIgnoreCase(game.model.getBoard().getContinentName(game.model.countries[i].getContinent()))) {
						graphics.drawImage(armyFrame9[countryOwner[i]], armyLabelPoints[i].x - 27, armyLabelPoints[i].y - 30, null);
					} else if (countryArmies[i] < 6) {
						graphics.drawImage(armyFrame1[countryOwner[i]], armyLabelPoints[i].x - 30, armyLabelPoints[i].y - 26, null);
					} else if (countryArmies[i] < 11) {
						graphics.drawImage(armyFrame2[countryOwner[i]], armyLabelPoints[i].x - 29, armyLabelPoints[i].y - 26, null);
					} else if (countryArmies[i] < 26) {
						graphics.drawImage(armyFrame3[countryOwner[i]], armyLabelPoints[i].x - 18, armyLabelPoints[i].y - 31, null);
					} else if (countryArmies[i] < 51) {
						graphics.drawImage(armyFrame4[countryOwner[i]], armyLabelPoints[i].x - 27, armyLabelPoints[i].y - 35, null);
					} else if (countryArmies[i] < 76) {
						graphics.drawImage(armyFrame5[countryOwner[i]], armyLabelPoints[i].x - 27, armyLabelPoints[i].y - 40, null);
					} else if (countryArmies[i] < 101) {
						graphics.drawImage(armyFrame6[countryOwner[i]], armyLabelPoints[i].x - 15, armyLabelPoints[i].y - 35, null);
					} else if (countryArmies[i] < 201) {
						graphics.drawImage(armyFrame7[countryOwner[i]], armyLabelPoints[i].x - 37, armyLabelPoints[i].y - 25, null);
						if (countryArmies[i] > 150) {
							graphics.drawImage(armyFrame7[countryOwner[i]], armyLabelPoints[i].x - 40, armyLabelPoints[i].y - 14, null);
						}
					} else {
						graphics.drawImage(armyFrame8[countryOwner[i]], armyLabelPoints[i].x - 32, armyLabelPoints[i].y - 40, null);
						graphics.drawImage(armyFrame8[countryOwner[i]], armyLabelPoints[i].x + 5, armyLabelPoints[i].y - 40, null);
					}
				} else if (armySet == 1 || armySet == 2) {
					if ("water".equalsIgnoreCase(game.model.getBoard().getContinentName(game.model.countries[i].getContinent()))) {
						if (game.mapInfo.boardFile.armySet() == 2) {
							graphics.drawImage(armyFrame9[countryOwner[i]], armyLabelPoints[i].x - 7, armyLabelPoints[i].y - 30, null);
						} else {
							graphics.drawImage(armyFrame9[countryOwner[i]], armyLabelPoints[i].x - 27, armyLabelPoints[i].y - 30, null);
						}
					} else if (countryArmies[i] < 11) {
						graphics.drawImage(armyFrame1[countryOwner[i]], armyLabelPoints[i].x - 27, armyLabelPoints[i].y - 30, null);
					} else if (countryArmies[i] < 26) {
						graphics.drawImage(armyFrame2[countryOwner[i]], armyLabelPoints[i].x - 17, armyLabelPoints[i].y - 35, null);
					} else if (countryArmies[i] < 51) {
						graphics.drawImage(armyFrame3[countryOwner[i]], armyLabelPoints[i].x - 20, armyLabelPoints[i].y - 37, null);
					} else if (countryArmies[i] < 76) {
						graphics.drawImage(armyFrame4[countryOwner[i]], armyLabelPoints[i].x - 20, armyLabelPoints[i].y - 40, null);
					} else if (countryArmies[i] < 101) {
						graphics.drawImage(armyFrame5[countryOwner[i]], armyLabelPoints[i].x - 18, armyLabelPoints[i].y - 40, null);
					} else if (countryArmies[i] < 151) {
						graphics.drawImage(armyFrame6[countryOwner[i]], armyLabelPoints[i].x - 25, armyLabelPoints[i].y - 40, null);
					} else if (countryArmies[i] < 201) {
						graphics.drawImage(armyFrame7[countryOwner[i]], armyLabelPoints[i].x - 28, armyLabelPoints[i].y - 40, null);
					} else {
						graphics.drawImage(armyFrame8[countryOwner[i]], armyLabelPoints[i].x - 28, armyLabelPoints[i].y - 40, null);
					}
				} else if (armySet == 7) {
					if ("water".equalsIgnoreCase(game.model.getBoard().getContinentName(game.model.countries[i].getContinent()))) {
						graphics.drawImage(armyFrame9[countryOwner[i]], armyLabelPoints[i].x - 27, armyLabelPoints[i].y - 30, null);
					} else if (countryArmies[i] < 11) {
						graphics.drawImage(armyFrame1[countryOwner[i]], armyLabelPoints[i].x - 28, armyLabelPoints[i].y - 33, null);
					} else if (countryArmies[i] < 26) {
						graphics.drawImage(armyFrame2[countryOwner[i]], armyLabelPoints[i].x - 28, armyLabelPoints[i].y - 30, null);
					} else if (countryArmies[i] < 51) {
						graphics.drawImage(armyFrame3[countryOwner[i]], armyLabelPoints[i].x - 25, armyLabelPoints[i].y - 30, null);
					} else if (countryArmies[i] < 76) {
						graphics.drawImage(armyFrame4[countryOwner[i]], armyLabelPoints[i].x - 18, armyLabelPoints[i].y - 24, null);
					} else if (countryArmies[i] < 101) {
						graphics.drawImage(armyFrame5[countryOwner[i]], armyLabelPoints[i].x - 28, armyLabelPoints[i].y - 30, null);
					} else if (countryArmies[i] < 151) {
						graphics.drawImage(armyFrame6[countryOwner[i]], armyLabelPoints[i].x - 30, armyLabelPoints[i].y - 30, null);
					} else if (countryArmies[i] < 201) {
						graphics.drawImage(armyFrame7[countryOwner[i]], armyLabelPoints[i].x - 6, armyLabelPoints[i].y - 40, null);
					} else {
						graphics.drawImage(armyFrame8[countryOwner[i]], armyLabelPoints[i].x - 25, armyLabelPoints[i].y - 41, null);
					}
				} else if (armySet == 8) {
					if ("water".equalsIgnoreCase(game.model.getBoard().getContinentName(game.model.countries[i].getContinent()))) {
						graphics.drawImage(armyFrame9[countryOwner[i]], armyLabelPoints[i].x - 27, armyLabelPoints[i].y - 30, null);
					} else if (countryArmies[i] < 11) {
						graphics.drawImage(armyFrame1[countryOwner[i]], armyLabelPoints[i].x - 14, armyLabelPoints[i].y - 35, null);
					} else if (countryArmies[i] < 26) {
						graphics.drawImage(armyFrame2[countryOwner[i]], armyLabelPoints[i].x - 19, armyLabelPoints[i].y - 35, null);
					} else if (countryArmies[i] < 51) {
						graphics.drawImage(armyFrame3[countryOwner[i]], armyLabelPoints[i].x - 20, armyLabelPoints[i].y - 37, null);
					} else if (countryArmies[i] < 76) {
						graphics.drawImage(armyFrame4[countryOwner[i]], armyLabelPoints[i].x - 20, armyLabelPoints[i].y - 40, null);
					} else if (countryArmies[i] < 101) {
						graphics.drawImage(armyFrame5[countryOwner[i]], armyLabelPoints[i].x - 18, armyLabelPoints[i].y - 40, null);
					} else if (countryArmies[i] < 151) {
						graphics.drawImage(armyFrame6[countryOwner[i]], armyLabelPoints[i].x - 15, armyLabelPoints[i].y - 40, null);
					} else if (countryArmies[i] < 201) {
						graphics.drawImage(armyFrame7[countryOwner[i]], armyLabelPoints[i].x - 28, armyLabelPoints[i].y - 40, null);
					} else {
						graphics.drawImage(armyFrame8[countryOwner[i]], armyLabelPoints[i].x - 28, armyLabelPoints[i].y - 40, null);
					}
				} else if (armySet == 3) {
					// armyset none.
				} else {
					// Remaining sets share the same bands and offsets.
					if ("water".equalsIgnoreCase(game.model.getBoard().getContinentName(game.model.countries[i].getContinent()))) {
						graphics.drawImage(armyFrame9[countryOwner[i]], armyLabelPoints[i].x - 27, armyLabelPoints[i].y - 30, null);
					} else if (countryArmies[i] < 11) {
						graphics.drawImage(armyFrame1[countryOwner[i]], armyLabelPoints[i].x - 7, armyLabelPoints[i].y - 35, null);
					} else if (countryArmies[i] < 26) {
						graphics.drawImage(armyFrame2[countryOwner[i]], armyLabelPoints[i].x - 23, armyLabelPoints[i].y - 35, null);
					} else if (countryArmies[i] < 51) {
						graphics.drawImage(armyFrame3[countryOwner[i]], armyLabelPoints[i].x - 20, armyLabelPoints[i].y - 37, null);
					} else if (countryArmies[i] < 76) {
						graphics.drawImage(armyFrame4[countryOwner[i]], armyLabelPoints[i].x - 20, armyLabelPoints[i].y - 40, null);
					} else if (countryArmies[i] < 101) {
						graphics.drawImage(armyFrame5[countryOwner[i]], armyLabelPoints[i].x - 18, armyLabelPoints[i].y - 40, null);
					} else if (countryArmies[i] < 151) {
						graphics.drawImage(armyFrame6[countryOwner[i]], armyLabelPoints[i].x - 15, armyLabelPoints[i].y - 40, null);
					} else if (countryArmies[i] < 201) {
						graphics.drawImage(armyFrame7[countryOwner[i]], armyLabelPoints[i].x - 28, armyLabelPoints[i].y - 40, null);
					} else {
						graphics.drawImage(armyFrame8[countryOwner[i]], armyLabelPoints[i].x - 28, armyLabelPoints[i].y - 40, null);
					}
				}
			}
		}
		// Attack arrows are red: one to highlightTarget, or one to each entry when a target array
		// was given.
		if (highlightCountry != -1 && continentMode == false) {
			g2.setColor(new Color(190, 20, 20, 204));
			if (highlightTargets == null) {
				GraphicsUtil.drawArrow(g2, armyLabelPoints[highlightCountry], armyLabelPoints[highlightTarget], highlightArrow);
			} else {
				for (int i = 0; i < highlightTargets.length; i++) {
					GraphicsUtil.drawArrow(g2, armyLabelPoints[highlightCountry], armyLabelPoints[highlightTargets[i]], highlightArrow);
				}
			}
		}
		// Gray arrows from the hovered country to each neighbour, unless it is already the
		// highlighted source.
		if (hoverCountry != -1 && hoverCountry != highlightCountry && continentMode == false) {
			g2.setColor(Color.GRAY);
			for (int i = 0; i < hoverNeighbors.length; i++) {
				GraphicsUtil.drawArrow(g2, armyLabelPoints[hoverCountry], armyLabelPoints[hoverNeighbors[i]], true);
			}
		}
		// Boards wider than 1300 pixels use scaled badges, the larger bold font and a 7 pixel
		// lower text baseline.
		int usePlayerBadge = (boardWidth > 1300 ? 1 : 0);
		g2.setFont(boldFont);
		if (usePlayerBadge == 1) {
			g2.setFont(boldLargeFont);
		}
		// draw the army count badges
		for (int i = 0; i < countryShapes.length; i++) {
			if (countryVisible[i] == false) {
				continue;
			}
			// A count of one is shown only for owned countries when no army is subtracted; the
			// shown number is the count, minus one when subtraction is on.
			if (countryArmies[i] > 1 || (countryArmies[i] == 1 && !Settings.subtractOneArmy && countryOwner[i] != -1)) {
				int archie;
				if (Settings.subtractOneArmy) {
					archie = countryArmies[i] - 1;
				} else {
					archie = countryArmies[i];
				}
				int textSize = 0;
				// Neutral countries get the number without a badge.
				if (countryOwner[i] == -1) {
					// neutral: no badge image, only the number
					textSize = 7 * usePlayerBadge;
				} else if (usePlayerBadge == 1) {
					textSize = 7;
					// The badge width follows the digit count; for example 345 armies use the
					// medium badge.
					if (archie < 10) {
						g2.drawImage(badgeTiny[countryOwner[i]], armyLabelPoints[i].x - 9, armyLabelPoints[i].y - 15, 36, 36, null);
					} else if (archie < 100) {
						g2.drawImage(badgeSmall[countryOwner[i]], armyLabelPoints[i].x - 6, armyLabelPoints[i].y - 14, 42, 36, null);
					} else if (archie < 1000) {
						g2.drawImage(badgeMedium[countryOwner[i]], armyLabelPoints[i].x - 6, armyLabelPoints[i].y - 14, 60, 36, null);
					} else if (archie < 10000) {
						g2.drawImage(badgeLarge[countryOwner[i]], armyLabelPoints[i].x - 6, armyLabelPoints[i].y - 14, 70, 36, null);
					} else if (archie < 100000) {
						g2.drawImage(badgeHuge[countryOwner[i]], armyLabelPoints[i].x - 5, armyLabelPoints[i].y - 14, 60, 36, null);
					} else if (archie < 1000000) {
						g2.drawImage(badgeLarge[countryOwner[i]], armyLabelPoints[i].x - 6, armyLabelPoints[i].y - 14, 70, 36, null);
					} else if (archie < 10000000) {
						g2.drawImage(badgeHuge[countryOwner[i]], armyLabelPoints[i].x - 6, armyLabelPoints[i].y - 14, 56, 36, null);
					} else if (archie < 100000000) {
						g2.drawImage(badgeHuge[countryOwner[i]], armyLabelPoints[i].x - 6, armyLabelPoints[i].y - 14, 70, 36, null);
					} else {
						g2.drawImage(badgeHuge[countryOwner[i]], armyLabelPoints[i].x - 6, armyLabelPoints[i].y - 14, 78, 36, null);
					}
				} else {
					// smaller board sizes. smaller badges
					if (archie < 10) {
						g2.drawImage(badgeTiny[countryOwner[i]], armyLabelPoints[i].x - 8, armyLabelPoints[i].y - 16, null);
					} else if (archie < 100) {
						g2.drawImage(badgeSmall[countryOwner[i]], armyLabelPoints[i].x - 4, armyLabelPoints[i].y - 14, null);
					} else if (archie < 1000) {
						g2.drawImage(badgeMedium[countryOwner[i]], armyLabelPoints[i].x - 3, armyLabelPoints[i].y - 14, null);
					} else if (archie < 10000) {
						g2.drawImage(badgeLarge[countryOwner[i]], armyLabelPoints[i].x - 5, armyLabelPoints[i].y - 14, null);
					} else if (archie < 100000) {
						g2.drawImage(badgeHuge[countryOwner[i]], armyLabelPoints[i].x - 5, armyLabelPoints[i].y - 14, null);
					} else if (archie < 1000000) {
						g2.drawImage(badgeLarge[countryOwner[i]], armyLabelPoints[i].x - 3, armyLabelPoints[i].y - 14, null);
					} else {
						g2.drawImage(badgeHuge[countryOwner[i]], armyLabelPoints[i].x - 4, armyLabelPoints[i].y - 14, null);
					}
				}
				// Owned counts are drawn in a darker shade of the player color, neutral ones in
				// black.
				g2.setColor(countryOwner[i] == -1 ? Color.BLACK : GraphicsUtil.shade(playerColors[countryOwner[i]], 0.6f));
				// Large counts are shortened with integer division: 12345 shows as 12k and 2500000
				// as 2M.
				if (archie < 10000) {
					g2.drawString(String.valueOf(archie), armyLabelPoints[i].x, armyLabelPoints[i].y + textSize);
				} else if (archie < 1000000) {
					g2.drawString(String.valueOf(archie / 1000) + "k", armyLabelPoints[i].x, armyLabelPoints[i].y + textSize);
				} else {
					g2.drawString(String.valueOf(archie / 1000000) + "M", armyLabelPoints[i].x, armyLabelPoints[i].y + textSize);
				}
			}
		}

		// draw the fading labels of highlighted continents
		for (int i = 0; i < highlightedContinents.size(); i++) {
			// Each highlighted continent's label is drawn with its background, border and text
			// alpha all scaled by highlightFade.
			int continentID = ((Integer) highlightedContinents.get(i)).intValue();
			float transparency = highlightFade;
			if (continentID > -1 && transparency > 0) {
				g2.setFont(mediumFont);
				String message = randomContinentName(continentID) + (game.mapInfo.shortContinentLabels() ? "" : "\n" + bonusText) + ": "
						+ game.model.getBoard().getContinentBonus(continentID);
				if (countryCenters[continentID] == null) {
					countryCenters[continentID] = new Point((int) continentLabelBounds(continentID).getCenterX(), (int) continentLabelBounds(continentID)
							.getCenterY());
				}
				Color textColor = GraphicsUtil.contrastColor(continentColors[continentID]);
				Color bgColor = (textColor == Color.BLACK) ? Color.WHITE : Color.BLACK;
				GraphicsUtil.drawLabel(g2, message, (int) countryCenters[continentID].x, (int) countryCenters[continentID].y, 10, 2, GraphicsUtil.withAlpha(bgColor, 0.4f * transparency),
				   GraphicsUtil.withAlpha(continentColors[continentID], transparency),
					 2, GraphicsUtil.withAlpha(textColor, transparency));
			}
		}

		drawBubblesUnlessHidden(g2);
		
		drawExplosions(g2);
		
		// Turn-start flash tint over the clip area in the current player's color.
		if (flashCountdown > 0) {
			g2.setColor(GraphicsUtil.withAlpha(playerColors[game.model.currentPlayer], 0.15f * flashCountdown));
			g2.fill(g2.getClipBounds());
		}
	}

	/**
	 * Showing looks up a saved position in this order: the PI_ preference for this board, then the
	 * board file's own location, then for non-custom boards the PIg_ preference for its generator.
	 * The point is then adjusted for resizing and clamped to the board before the panel is added.
	 * Hiding removes the panel and refreshes the main panel's borders.
	 */
	public void setInfoPanelVisible(boolean state) {
		// set the info panel's location first
		if (state == true) {
			infoPanel = game.getPlayerInfoPanel();
			String PILocation = Preferences2.getString("PI_" + game.mapInfo.boardName(), null);
			if (PILocation == null || "".equals(PILocation)) {
				PILocation = game.mapInfo.boardFile.playerInfoLocation();
				if ("".equals(PILocation)) {
					PILocation = null;
				}
			}
			if (!game.mapInfo.customBoard && PILocation == null) {
				// the location saved for this map's generator
				PILocation = Preferences2.getString("PIg_" + game.mapInfo.generatorName(), null);
			}
			if (PILocation != null) {
				if (boardWidth != game.mapInfo.width) {
					// adjust PI's pre-resized board location
					Point point = GraphicsUtil.parsePoint(PILocation);
					// Converts the saved point for the current zoom around an offset of 140,50: at
					// scale 1.5, a saved (60,10) becomes (200,60), then (300,90), then (160,40).
					point.setLocation(point.x + 140, point.y + 50);
					point.setLocation(point.x * scale - 140, point.y * scale - 50);
					PILocation = GraphicsUtil.pointToString(point);
				}
			}
			// With no saved position, custom boards put the panel in the top-left corner; other
			// boards leave it where it is.
			if (PILocation == null) {
				if (game.mapInfo.customBoard) {// only use upper left if this is a custom board.
					infoPanel.setLocation(-2, -2);
				}
			} else {
				Point location = GraphicsUtil.parsePoint(PILocation);
				// Points above or left of the board, or past its right or bottom edge, are moved
				// back to -2 on that axis.
				if (location.x < -2) {
					location.setLocation(-2, location.y);
				}
				if (location.y < -4) {
					location.setLocation(location.x, -2);
				}
				if (location.x > boardWidth) {
					location.setLocation(-2, location.y);
				}
				if (location.y > boardHeight) {
					location.setLocation(location.x, -2);
				}
				infoPanel.setLocation(location);
			}
			
			add(infoPanel);
		} else {
			if (infoPanel != null) {
				remove(infoPanel);
				infoPanel = null;
				game.mainPanel.refreshBorders();
			}
		}
		infoPanelShown = state;
		repaint();
	}

	public int getFps() {
		return fps;
	}
	
	/**
	 * Counts paint calls per second for getFps, then draws each live explosion at its current
	 * frame; drawing errors are logged and the rest of the paint goes on.
	 */
	private void drawExplosions(Graphics2D g2) {
		// fps monitor
		frameCounter++;
		if (System.currentTimeMillis() - fpsTimestamp >= 1000L) {
			fps = frameCounter;
			frameCounter = 0;
			fpsTimestamp = System.currentTimeMillis();
		}
		// loop through and draw all explosion animations
		boolean showFpsOnce = false;
		try {
			for (int i = 0; i < explosionPositions.length; i++) {
				if (explosionPositions[i] != null) {
					g2.drawImage(explosionFrames[explosionType[i]][explosionFrame[i]], explosionPositions[i].x, explosionPositions[i].y, null);
					if (showFpsOnce) {
						showFpsOnce = false;
						GraphicsUtil.drawLabel(g2, "FPS: " + getFps(), explosionPositions[i].x, explosionPositions[i].y, 0, 0, Color.BLACK, Color.BLACK, 0,
								Color.RED);
					}
				}
			}
		} catch (Exception e) {
			log("Lux -> Exception caught in drawing the explosions");
		}
	}
	
	/**
	 * Draws the overground layer stretched to the board, above the country fills; any error is
	 * printed and ignored.
	 */
	private void drawOvergroundImage(Graphics2D g2) {
		try {
			if (overgroundImage != null) {
				g2.drawImage(overgroundImage, 0, 0, boardWidth, boardHeight, null);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void drawForegroundClipped(Graphics2D g2) {
		// draw the foreground inside the countries
		if (foregroundImage != null) {
			Shape defaultClip = g2.getClip();
			for (int i = 0; i < countryShapes.length; i++) {
				g2.clip(countryShapes[i]);
				g2.drawImage(foregroundImage, 0, 0, boardWidth, boardHeight, null);
				g2.setClip(defaultClip);
			}
		}
	}

	/**
	 * Replaces the clip with each country shape in turn, not adding to it, so each country gets
	 * its whole area of the stretched foreground image; the caller's clip is restored afterwards.
	 */
	private void drawForeground(Graphics2D g2) {
		// draw the foreground inside the countries
		if (foregroundImage == null) {
			log("LuxView: drawForeground2 called with foreground == null!");
			return;
		}
		Shape cachedClip = g2.getClip();
		g2.setClip(null);
		for (int i = 0; i < countryShapes.length; i++) {
			g2.setClip(countryShapes[i]);
			g2.drawImage(foregroundImage, 0, 0, boardWidth, boardHeight, null);
		}
		g2.setClip(cachedClip);
	}

	private void drawForegroundTexture(Graphics2D g2) {
		// draw the foreground as a texture
		if (foregroundImage == null) {
			log("LuxView: drawForeground3 called with foreground == null!");
			return;
		}
		BufferedImage bufImage = g2.getDeviceConfiguration().createCompatibleImage(boardWidth, boardHeight, BufferedImage.OPAQUE);
		Graphics2D bufGraphics = bufImage.createGraphics();
		bufGraphics.drawImage(foregroundImage, 0, 0, boardWidth, boardHeight, null);
		TexturePaint texture = new TexturePaint(bufImage, new Rectangle(0, 0, boardWidth, boardHeight));
		g2.setPaint(texture);
		if (countryShapes == null) {
			return;
		}
		for (int i = 0; i < countryShapes.length; i++) {
			g2.fill(countryShapes[i]);
		}
		bufGraphics = null;
	}

	/**
	 * Switching on shows a five-second bubble centred near the bottom that describes continent
	 * mode, and mentions how continent values rise when the sequence increases; switching off
	 * clears the status text.
	 */
	public void toggleContinentMode() {
		clearBubbles();
		continentMode = !continentMode;
		if (continentMode) {
			pulseTipsOn = false;
			int y = boardHeight - 20 - 6;
			Point point = new Point(boardWidth / 2, y);
			if (game.mapInfo.continentSequence.increases()) {
				showBubble(Strings.get("Continentmodedescription") + "\n" + Strings.get("Continentsgoup") + " " + game.mapInfo.continentSequence.longString()
						+ ".", point, 5000L);
			} else {
				showBubble(Strings.get("Continentmodedescription"), point, 5000L);
			}
		} else {
			setBanner((String) null);
		}
		repaint();
	}

	public void setStatusText(String status) {
		if (status == null) {
			status = "";
		}
		// Built as turnBeforeText, player name, turnText and status, with spaces left out next to
		// an empty turnBeforeText or a turnText starting with an apostrophe; player Blue, turnText
		// "'s turn" and status Attack give "Blue's turn - Attack".
		String newStatusText = turnBeforeText + (turnBeforeText.equals("") ? "" : " ") + game.mapInfo.playerNames[game.model.currentPlayer] + (turnText.startsWith("'") ? "" : " ") + turnText + " - " + status;
		if (!newStatusText.equals(statusText)) {
			statusText = newStatusText;
			repaint();
		}
	}

	/**
	 * Null clears the status text and repaints a 100 pixel strip at the bottom, but only if there
	 * was text; any other text is shown as a centre bubble.
	 */
	public void setBanner(String text) {
		if (text == null) {
			if (statusText == null) {
				return;// was already clear
			}
			statusText = null;
			repaint(new Rectangle(10, boardHeight - 100, boardWidth, 100));
		} else {
			showCenterMessage(text);
		}
	}

	private void drawBubblesUnlessHidden(Graphics2D g2) {
		if (hideTips) {
			return;
		}
		drawBubbles(g2);
	}

	/**
	 * Fills every visible country with its owner color, or white for neutral, at the given alpha.
	 */
	private void drawDimmedCountries(Graphics2D g2, float dimmingPercent) {
		for (int i = 0; i < countryShapes.length; i++) {
			if (countryVisible[i] == false) {
				continue;
			}
			if (countryOwner[i] == -1) {
				g2.setColor(GraphicsUtil.withAlpha(Color.WHITE, dimmingPercent));
			} else {
				g2.setColor(GraphicsUtil.withAlpha(playerColors[countryOwner[i]], dimmingPercent));
			}
			g2.fill(countryShapes[i]);
		}
	}

	@Override
	public void mousePressed(MouseEvent event) {
		// shift, middle and right clicks count as the alternate action
		handleClick(event, event.isShiftDown() || event.getButton() == MouseEvent.BUTTON2 || event.getButton() == MouseEvent.BUTTON3);
		// Focus is taken on a click only when the map does not allow network players.
		if (!game.mapInfo.allowNetworkPlayers) {
			requestFocus();
		}
	}

	protected void setHoverEdge(int edge) {
		hoverEdge = edge;
	}

	@Override
	public void mouseClicked(MouseEvent event) {
	}

	@Override
	public void mouseReleased(MouseEvent event) {
	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	/**
	 * Records which side of the parent the pointer left by: 1 for top, 3 for left, 4 for right;
	 * leaving at the bottom leaves the value unchanged.
	 */
	@Override
	public void mouseExited(MouseEvent event) {
		Point screenLoc = SwingUtilities.convertPoint(this, event.getPoint(), this.getParent());
		if (screenLoc.getY() <= 0) {
			setHoverEdge(1);
		} else if (screenLoc.getX() <= 0) {
			setHoverEdge(3);
		} else if (screenLoc.getX() > this.getParent().getWidth()) {
			setHoverEdge(4);
		}
	}

	/**
	 * Ignored while loading, and in continent mode a click just leaves that mode. In card mode the
	 * topmost card under the pointer, the last in drawing order, toggles its selection. Otherwise
	 * the clicked country goes to the controller with a count of armies to move.
	 */
	public void handleClick(MouseEvent event, boolean rightish) {
		if (loadText != null) {
			// we haven't finished creating the map
			return;
		}
		if (continentMode == true) {
			game.toggleContinentMode();
			return;
		}
		Point point = event.getPoint();
		if (cardsShown == true) {
			for (int i = cards.length - 1; i > -1; i--) {
				if (cardRects[i].contains((Point2D) point) == true) {
					cardSelected[i] = !cardSelected[i];
					cardLabels[i] = getCountryName(cards[i].getCode());
					repaint2(cardRects[i]);
					return;
				}
			}
		} else {
			int count = game.playerInfo.getDefaultCount();
			// The to flag is set by Alt, Ctrl, or Meta with the first button.
			boolean to = event.isAltDown() || event.isControlDown() || (event.isMetaDown() && event.getButton() == 1);
			if (rightish) {
				// keep the default count
			} else {
				// Ctrl or Meta sends 5, Alt sends 10 and both send 50, each capped at the most
				// that can be moved; a shift or right click keeps the default count.
				if (event.isControlDown() || event.isMetaDown()) {
					count = Math.min(5, game.playerInfo.getMaxCount());
				}
				if (event.isAltDown()) {
					count = Math.min(10, game.playerInfo.getMaxCount());
				}
				// ctrl+alt move 50
				if ((event.isControlDown() || event.isMetaDown()) && event.isAltDown()) {
					count = Math.min(50, game.playerInfo.getMaxCount());
				}
				// divide evenly in hotkey mode
				if (hotkeyPlayer > 0 && (count < 2) && (hotkeyMax > 0)) {
					if (hotkeyMax > 99) {
						Achievements.award("29HOTKEY");
					}
					hotkeyActive = true;
					hotkeyCount++;
					count = Math.min(Math.round(((float) hotkeyMax) / hotkeyPlayer), game.playerInfo.getMaxCount());
					if (hotkeyCount >= hotkeyPlayer && (game.playerInfo.getMaxCount() - count) < hotkeyPlayer) {
						count = game.playerInfo.getMaxCount();
					}
				} else {
					hotkeyActive = false;
					hotkeyCount = 0;
				}
			}
			int countryID = countryAtNearest(point);
			if (countryID != -1) {
				game.countryClicked(countryID, rightish, to, count);
			}
		}
	}

	/**
	 * Returns whether the last click used a hotkey split and clears the flag, so each split click
	 * is reported once.
	 */
	public boolean consumeHotkeyFlag() {
		boolean result = hotkeyActive;
		hotkeyActive = false;
		return result;
	}

	/**
	 * A repeat of the held key changes nothing beyond turning send-all off when no split key is
	 * active. Key 99, from Z, turns send-all on without touching the split. Any other key starts a
	 * split and snapshots the movable count, or clears it for 0.
	 */
	public void setHotkeyPlayer(int key) {
		if (hotkeyPlayer == key) {
			if (hotkeyPlayer <= 0) {
				game.model.setSendAll(false);
			}
			return;
		}
		if (key == 99) {
			game.model.setSendAll(true);
			return;
		}
		if (game != null && game.model != null) {
			game.model.setSendAll(false);
		}
		hotkeyPlayer = key;
		if (hotkeyPlayer > 0) {
			hotkeyMax = game.playerInfo.getMaxCount();
		} else {
			hotkeyMax = 0;
		}
	}
	
	/**
	 * Moves the shown panel, keeping x within -200 and width minus 50 and y within -50 and height
	 * minus 50. It saves the unclamped point divided by scale under PI_ for custom boards and PIg_
	 * for generated ones; at scale 2 a point of (400,100) is saved as (200,50).
	 */
	public void moveInfoPanel(int dx, int dy) {
		if (infoPanelShown == false) {
			return;
		}
		Point location = infoPanel.getLocation();
		int newX = Math.min(Math.max(location.x + dx, -200), getWidth() - 50);
		int newY = Math.min(Math.max(location.y + dy, -50), getHeight() - 50);
		infoPanel.setLocation(newX, newY);
		Point saveLocation = new Point(location.x + dx, location.y + dy);
		saveLocation.setLocation(saveLocation.x / scale, saveLocation.y / scale);
		Preferences2.putString(game.mapInfo.customBoard ? "PI_" + game.mapInfo.boardName() : "PIg_" + game.mapInfo.generatorName(), GraphicsUtil.pointToString(saveLocation));
	}

	/**
	 * Returns the country containing the point, or else the closest country within a small distance. Returns -1 if no country is close enough.
	 * @param p is the target point
	 * @return the id of the country, or -1
	 */
	private int countryAtNearest(Point2D p) {
		// Scans in a random direction and returns the first country that contains the point.
		// Otherwise it returns the country whose shape lies closest, if within 15 pixels. Only
		// countries whose bounds are within 15 pixels get the more costly distance-to-shape check,
		// and ties go to the one met first.
		int result = -1;
		int centeringThresh = 15;
		double closestCG = 1000000;
		if (Math.random() > 0.5) {
			for (int i = 0; i < countryShapes.length; i++) {
				if (countryBounds[i].contains(p) && countryShapes[i].contains(p)) {
					return i;
				} else {
					if (GraphicsUtil.distance(p, countryBounds[i]) < centeringThresh) {
						double dist = GraphicsUtil.distanceToShape(p, countryShapes[i]);
						if (dist < closestCG) {
							closestCG = dist;
							result = i;
						}
					}
				}
			}
		} else {// search from the other end of the list
			for (int i = countryShapes.length - 1; i > -1; i--) {
				if (countryBounds[i].contains(p) && countryShapes[i].contains(p)) {
					return i;
				} else {
					if (GraphicsUtil.distance(p, countryBounds[i]) < centeringThresh) {
						double dist = GraphicsUtil.distanceToShape(p, countryShapes[i]);
						if (dist < closestCG) {
							closestCG = dist;
							result = i;
						}
					}
				}
			}
		}
		if (result != -1 && closestCG < centeringThresh) {
			return result;
		}
		return -1;
	}

	public static void setAllLineWidths(int value) {
		// set countryBorderWidth on all mapViews
		int size = allViews.size();
		for (int i = 0; i < size; i++) {
			((MapView) allViews.get(i)).setLineWidth(value);
		}
	}

	/**
	 * Queues the whole view in the dirty region and also repaints it at once.
	 */
	public static void repaintAll() {
		int size = allViews.size();
		for (int i = 0; i < size; i++) {
			MapView map = (MapView) allViews.get(i);
			map.repaint2(map.getBounds());
			map.repaint();
		}
	}

	/**
	 * Uses the same ten-sevenths outer width as initialize. Non-biohazard maps reload the theme
	 * and drop both composites so borders are redrawn at the new width; biohazard maps only
	 * repaint.
	 */
	public void setLineWidth(int width) {
		lineWidth = width;
		scaledLineWidth = (int) (lineWidth * 1.4285714285714286);
		if (game.mapInfo.biohazardLevel() == 0) {
			loadTheme(themeName);// recreate it, in effect.
			backgroundComposite = null;// drawn lines
			cardsComposite = null;// drawn lines
		}
		repaint();
	}

	private void loadRandomLand() {
		// Picks one of five built-in land images, land1 to land5, and marks both composites stale.
		int land = random.nextInt(5) + 1;
		foregroundImage = GraphicsUtil.loadImage("land" + land + ".jpg");
    foregroundLoaded = false;
		backgroundComposite = null;
		cardsComposite = null;
	}

	/**
	 * Highlights one arrow from start to target, clearing any target list; -1 as start removes the
	 * highlight.
	 */
	public void highlightCountry(int start, int target) {
		highlightCountry = start;
		highlightTarget = target;
		highlightTargets = null;
		highlightArrow = true;
		repaint();
	}

	public void setHighlight(int start, int[] targets) {
		setHighlight(start, targets, true);
	}

	/**
	 * The flag passed as greyAll is handed to drawArrow for every arrow from start to each target.
	 */
	public void setHighlight(int start, int[] targets, boolean greyAll) {
		highlightCountry = start;
		highlightTargets = targets;
		highlightArrow = greyAll;
		repaint();
	}

	@Override
	public boolean isOpaque() {
		return true;
	}
	
	/**
	 * Sets the size without scaling and puts a shown info panel back at its saved preference
	 * position as saved.
	 */
	public void setBoardSize(int width, int height) {
		System.out.println("LuxView: setBoardSize (" + width + "," + height + ")");
		boardWidth = width;
		boardHeight = height;
		if (infoPanelShown == true) {
			String PILocation = Preferences2.getString("PI_" + game.mapInfo.boardName(), null);
			if (PILocation == null && !game.mapInfo.customBoard) {
				PILocation = Preferences2.getString("PIg_" + game.mapInfo.generatorName(), null);
			}
			if (PILocation != null) {
				infoPanel.setLocation(GraphicsUtil.parsePoint(PILocation));
			}
		}
	}

	public void endResize() {
		resizing = false;
	}

	/**
	 * Sizes the view to the map's base size times zoom, so an 800 by 600 map at 1.25 becomes 1000
	 * by 750. It clears label anchors, continent centres and cached label bounds so the setters
	 * called during the resize fill them scaled. Scaling stays on until endResize.
	 */
	public void prepareResize(double zoom) {
		if (zoom < 0) {
			Platform.debug("LuxView.prepareToResizeMap(" + zoom + ") LESS THAN ZERO !!!");
			Thread.dumpStack();
		}
		// the board base size does not change
		boardWidth = (int) (game.mapInfo.width * zoom);
		boardHeight = (int) (game.mapInfo.height * zoom);
		System.out.println("LuxView: prepare to resize from (" + game.mapInfo.width + "," + game.mapInfo.height + ") to (" + boardWidth + "," + boardHeight
				+ ") by percent=" + zoom);
		setMinimumSize(new Dimension(boardWidth, boardHeight));
		setPreferredSize(new Dimension(boardWidth, boardHeight));
		if (armyLabelPoints != null) {
			for (int i = 0; i < armyLabelPoints.length; i++) {
				armyLabelPoints[i] = null;
			}
		}
		if (countryCenters != null) {
			for (int i = 0; i < countryCenters.length; i++) {
				countryCenters[i] = null;
				continentLabelBounds[i] = null;
			}
		}
		resizing = true;
		scale = zoom;
	}

	public boolean isInfoPanelShown() {
		return infoPanelShown;
	}

	@Override
	public void keyPressed(final KeyEvent ev) {
		// number hotkeys divide the armies to send
		if (ev.getKeyCode() == KeyEvent.VK_1) {
			setHotkeyPlayer(1);
		} else if (ev.getKeyCode() == KeyEvent.VK_2) {
			setHotkeyPlayer(2);
		} else if (ev.getKeyCode() == KeyEvent.VK_3) {
			setHotkeyPlayer(3);
		} else if (ev.getKeyCode() == KeyEvent.VK_4) {
			setHotkeyPlayer(4);
		} else if (ev.getKeyCode() == KeyEvent.VK_5) {
			setHotkeyPlayer(5);
		} else if (ev.getKeyCode() == KeyEvent.VK_6) {
			setHotkeyPlayer(6);
		} else if (ev.getKeyCode() == KeyEvent.VK_7) {
			setHotkeyPlayer(7);
		} else if (ev.getKeyCode() == KeyEvent.VK_8) {
			setHotkeyPlayer(8);
		} else if (ev.getKeyCode() == KeyEvent.VK_9) {
			setHotkeyPlayer(9);
		} else if (ev.getKeyCode() == KeyEvent.VK_Z) {// use 'z' for big send
			setHotkeyPlayer(99);
		}
		if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {
			escapeAction();
		}
		keyBuffer.append(ev.getKeyChar());
		if (keyBuffer.length() > 10) {
			keyBuffer.deleteCharAt(0);
		}
		String key = keyBuffer.toString().toLowerCase();
		if (key.endsWith("equal")) {
		}
		if (key.endsWith("gamover")) {
			errorMessage = "Game Over Text enabled";
		}
		if (key.endsWith("nolab")) {
			hideLabels = !hideLabels;
			repaint();
		}
		if (key.endsWith("notips")) {
			hideTips = !hideTips;
			repaint();
		}
		if (ev.getKeyCode() == KeyEvent.VK_E && ev.isControlDown() && ev.isShiftDown()) {
			addExplosion(random.nextInt(countryBounds.length));
		}
		// Ctrl+Shift+F is tested before Ctrl+F and Ctrl+Alt+S before Ctrl+S, because the else-if
		// chain stops at the first match and the shorter combination would otherwise catch the
		// longer one.
		if (game.standalone) {
			if (ev.getKeyCode() == KeyEvent.VK_F && ev.isControlDown() && ev.isShiftDown()) {
				ev.consume();
				game.toggleFullScreen();
			} else if (ev.getKeyCode() == KeyEvent.VK_I && ev.isControlDown()) {
				ev.consume();
				game.actionPerformed(new ActionEvent(game, 1, "playerInfoToggle"));
			} else if (ev.getKeyCode() == KeyEvent.VK_B && ev.isControlDown()) {
				ev.consume();
				game.toggleContinentMode();
			} else if (ev.getKeyCode() == KeyEvent.VK_D && ev.isControlDown()) {
				ev.consume();
				game.cancelCards();
			} else if (ev.getKeyCode() == KeyEvent.VK_F && ev.isControlDown()) {
				ev.consume();
				game.fortify();
			} else if (ev.getKeyCode() == KeyEvent.VK_E && ev.isControlDown()) {
				ev.consume();
				game.exchangeCards();
			} else if (ev.getKeyCode() == KeyEvent.VK_S && ev.isControlDown() && ev.isAltDown()) {
				ev.consume();
				game.actionPerformed(new ActionEvent(game, 1, "screenshot"));
			} else if (ev.getKeyCode() == KeyEvent.VK_S && ev.isControlDown()) {
				ev.consume();
				game.saveGame();
			} else if (ev.getKeyCode() == KeyEvent.VK_N && ev.isControlDown() && ev.isAltDown()) {
				ev.consume();
				game.newGame();
			} else if (ev.getKeyCode() == KeyEvent.VK_W && ev.isControlDown()) {
				ev.consume();
				game.windowClosing(null);// exit game
			}
		}
		if (ev.getKeyCode() == KeyEvent.VK_ENTER) {
			// press the default button of the window
			try {
				JButton defButton = game.frame.getRootPane().getDefaultButton();
				if (defButton != null) {
					ev.consume();
					defButton.doClick();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Escape leaves card mode first, then continent mode, and only otherwise goes to the
	 * controller.
	 */
	public void escapeAction() {
		if (cardsShown) {
			game.cancelCards();
		} else if (continentMode) {
			game.toggleContinentMode();
		} else {
			game.escapePressed();
		}
	}

	@Override
	public void keyReleased(KeyEvent arg0) {
		if (hotkeyPlayer > 0) {
			setHotkeyPlayer(0);// reset
		}
		if (game != null && game.model != null) {
			game.model.setSendAll(false);
		}
	}

	@Override
	public void keyTyped(KeyEvent arg0) {
	}

	@Override
	public boolean isFocusable() {
		return true;
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		lastPoint = event.getPoint();
		hoverEdge = 0;
		Point p = SwingUtilities.convertPoint(this, event.getPoint(), this.getParent());
		if (p.getX() < 2) {
			setHoverEdge(3);
		}
		resetCursor();
	}

	/**
	 * Repaints only when the country under the point changes, loading its neighbour list from the
	 * model for the gray arrows.
	 */
	public void updateHover(Point point) {
		int countryId = countryAtNearest(point);
		if (countryId == hoverCountry) {
			return;
		}
		hoverCountry = countryId;
		if (hoverCountry == -1) {
			hoverNeighbors = null;
		} else {
			hoverNeighbors = game.model.countries[hoverCountry].getAdjoiningCodeList();
		}
		repaint();
	}

	@Override
	public void mouseDragged(MouseEvent arg0) {
	}

	public void setCountryCenter2(String n) {
	}
	
	/**
	 * A highlight by a different player clears the list and repaints the old labels first; each
	 * call adds the continent, duplicates included, and resets the fade to fully visible.
	 */
	public void highlightContinent(int continent) {
		if (lastPlayer != game.model.currentPlayer) {
			Rectangle labelUnion = unionContinentLabels(null);
			if (labelUnion != null) {
				repaint(labelUnion);
			}
			// a new player is highlighting. clear the list
			highlightedContinents.clear();
		}
		highlightedContinents.add(new Integer (continent));
		highlightFade = 1.0F; // fully visible
		lastPlayer = game.model.currentPlayer;
	}
	
	private boolean isContinentHighlighted(int centerID) {
		return highlightedContinents.contains(new Integer(centerID));
	}

	/**
	 * Removes each line with an endpoint outside every country; the index steps back after a
	 * removal so the element moved into that slot is checked too.
	 */
	protected void removeBadLines() {
		Platform.debug("removing biohazard lines");
		for (int i = 0; i < lines.size(); i++) {
			MapLine line = (MapLine) lines.get(i);
			int countriesOnLine = 0;
			Point point1 = line.getStart();
			Point point2 = line.getEnd();
			if (countryAt(point1) != -1) {
				countriesOnLine++;
			}
			if (countryAt(point2) != -1) {
				countriesOnLine++;
			}
			if (countriesOnLine < 2) {
				lines.remove(i);
				i--;
			}
		}
	}

	/**
	 * Mac uses the Lucida Grande font made in initialize; other platforms use 12-point Arial.
	 */
	public Font getLabelFont() {
		if (Platform.isMac) {
			return localFont;
		}
		return smallFont;
	}

	public FontMetrics getLabelMetrics() {
		return getFontMetrics(getLabelFont());
	}

	/**
	 * Puts a 12-second bubble near the bottom-right corner, 140 pixels up instead of 36 when the
	 * info panel sits in the lower-right quarter of the board.
	 */
	public void showCornerMessage(String message) {
		// move the message up when the info panel is in the lower right
		if (infoPanel == null || (infoPanel.getLocation().getX() <= boardWidth / 2) || (infoPanel.getLocation().getY() <= boardHeight / 2)) {
			Dimension bounds = GraphicsUtil.textSize(message, getLabelMetrics());
			Point cornerPoint = new Point(boardWidth - bounds.width / 2 - 36, boardHeight - bounds.height / 2 - 36);
			showBubble(message, cornerPoint, 12000L);
		} else {
			Dimension bounds = GraphicsUtil.textSize(message, getLabelMetrics());
			Point cornerPoint = new Point(boardWidth - bounds.width / 2 - 36, boardHeight - bounds.height / 2 - 140);
			showBubble(message, cornerPoint, 12000L);
		}
	}

	/**
	 * Centres the bubble horizontally and raises it by half the text height plus 36 pixels; on a
	 * 600 pixel board with 15 pixel lines and two lines it sits at y = 549.
	 */
	public void showCenterMessage(String message) {
		int lines = StringUtil.countLines(message);
		int labelHeight = getLabelMetrics().getHeight();
		// place the message centered near the bottom of the board
		int below = (int) (boardHeight - (labelHeight * lines / 2) - 36);
		showBubble(message, new Point(boardWidth / 2, below));
	}

	/**
	 * Shows a five-second bubble at the centre of the country's bounding box.
	 */
	public void addCountryBubble(String string, int country) {
		// place a note at its center
		if (bubbles == null) {
			bubbles = new ArrayList();
		}
		Point center = new Point((int) countryBounds[country].getCenterX(), (int) countryBounds[country].getCenterY());
		Notice bubble = new Notice(string, center, 5000L, true);
		bubbles.add(bubble);
		repaint(bubble.getBounds(getLabelFont()));
	}
	
	public void showBubble(String message, Point screenLocation) {
		showBubble(message, screenLocation, 10000L);
	}

	/**
	 * Keeps the anchor at least 100 pixels from the left and 70 from the top so the bubble stays
	 * on the board.
	 */
	public void showBubble(String message, Point screenLocation, long ms) {
		if (bubbles == null) {
			bubbles = new ArrayList();
		}
		Point point = new Point(Math.max(100, screenLocation.x), Math.max(70, screenLocation.y));
		Notice bubble = new Notice(message, point, ms, false);
		bubbles.add(bubble);
		repaint(bubble.getBounds(getLabelFont()));
	}

	/**
	 * Removes a bubble when its draw reports it finished and repaints its area; while cards are
	 * shown, finished bubbles stay in the list.
	 */
	public void drawBubbles(Graphics2D g2) {
		if (bubbles == null) {
			return;
		}
		g2.setFont(getLabelFont());
		for (int i = 0; i < bubbles.size(); i++) {
			Notice bubble = (Notice) bubbles.get(i);
			if (!bubble.draw(g2) && !cardsShown) {
				// no longer valid
				bubbles.remove(bubble);
				repaint(bubble.getBounds(getLabelFont()));
				i--;
			}
		}
	}

	public void clearBubbles() {
		bubbles = null;
	}

	public void resetCursor() {
		setCursor(cursor);
	}
	
	/**
	 * Starts a five-tick flash, only when Settings.flashTurns is on.
	 */
	public void flashTurnStart() {
		if (Settings.flashTurns) {
			flashCountdown = 5;
		}
	}
}
