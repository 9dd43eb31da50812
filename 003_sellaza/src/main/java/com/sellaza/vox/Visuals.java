/*
 * Draws a game map board as a Swing panel and turns mouse and key input into unit selection,
 * moves, recruiting and command removal. A board image is pre-rendered per theme from the
 * background, a land-clipped foreground, line shapes and borders. paintComponent then layers
 * territory fills, commands, units, battles, bonus labels, notices, cursor feedback and explosions
 * over it. Mouse handlers keep hoverUnit, selectedUnit and selectedTerritory, and pass moves to
 * the world with a unit count that countForMouse derives from the held buttons, modifiers or digit
 * keys. tick() advances explosions, fades and the pulse, and gathers dirty rectangles into
 * pendingRepaintArea under explosionLock before repainting them. setDesiredTheme has to be called
 * before setTerritories4, which reads the desired theme, and a static registry lets reloadTheme
 * and repaintAllVisuals reach every live panel.
 */
package com.sellaza.vox;

import com.sellaza.command.BuildCommand;
import com.sellaza.command.Command;
import com.sellaza.lux.gui.Tickable;
import com.sellaza.lux.gui.WindowManager;
import com.sellaza.lux.plugin.PluginManager2;
import com.sellaza.tools.Animatable;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.DebugLog;
import com.sellaza.tools.EventQueueUtil;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Settings;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AquaButton;
import com.sellaza.ui.Notice;
import com.sellaza.ui.Sound;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * The panel listens to its own mouse, motion, key and focus events, which the constructor
 * registers, and it receives tick() calls as a Tickable. It uses a null layout, so the recruit,
 * info and stats components added to it sit at absolute pixel positions.
 */
public class Visuals extends JPanel implements MouseListener, MouseMotionListener, KeyListener, FocusListener, Tickable {

    /**
     * Pre-rendered board holding the background, the foreground clipped to land, the line shapes
     * and the borders, sized displayWidth by displayHeight. It is cleared whenever a theme image
     * changes, and loadTheme rebuilds it through createBoardImage.
     */
    private BufferedImage boardImage;
    private Image backgroundImage;
    private Image foregroundImage;
    private Image overgroundImage;

    /**
     * True when the foreground came from the theme folder, and false when loadDefaultForeground
     * supplied the bundled image.
     */
    private boolean foregroundLoaded;
    /**
     * Shared by every instance; mouseMoved plays it each time the hover moves onto a different
     * unit stack.
     */
    private static Sound mouseOverSound = new Sound("mouseOver.wav");
    /**
     * The first instance to tick claims this slot. Only that instance calls UnitStack.tickAll, so
     * the shared unit animation advances once per tick however many panels exist. dispose releases
     * the slot.
     */
    private static Visuals currentVisuals;


    /**
     * 0 means no scrolling; 1 up, 2 down, 3 left and 4 right. mouseExited and mouseMoved set it,
     * mouseEntered resets it, and tick moves the matching scroll bar 10 pixels per tick while it
     * is non-zero.
     */
    private int autoScrollDirection = 0;
    /**
     * Static explosion tables filled once from ExplosionImages and indexed by explosion type:
     * frames[type][frame], the frame count per type, and the pixel size per type.
     */
    private static Image[][] explosionFrames;
    private static int[] explosionFrameCounts;
    private static Dimension[] explosionSizes;
    /**
     * Parallel per-slot arrays created in initResources. A null position marks a free slot;
     * otherwise the slot holds the top-left corner, the current frame and the type.
     */
    private Point[] explosionPositions;
    private int[] explosionFrameIndexes;
    private int[] explosionTypes;
    /**
     * Guards both the explosion slot allocation and pendingRepaintArea, because tick drains the
     * area while other calls may queue more.
     */
    private Object explosionLock = new Object();

    /**
     * Union of every rectangle passed to queueRepaintArea since the last tick. tick swaps it for
     * null and repaints the taken area.
     */
    private Rectangle pendingRepaintArea = null;

    /**
     * infoPanelShown tracks whether the panel is visible. The table model and its view component
     * are created together by setInfoPanelShown and released together.
     */
    private boolean infoPanelShown;
    protected PlayerInfoTable infoTableModel;
    private JComponent infoPanel;

    private Color themeColor;

    /**
     * When non-null, paintComponent dims the board and draws this text in place of the interactive
     * cursor feedback. updateRecruitPanel also refuses to open the recruit panel while it is set.
     */
    private String overlayText;


    /**
     * Pixel size that the board, the theme images, the stats chart and the panel clamps are scaled
     * to.
     */
    public int displayWidth, displayHeight;
    private Color[] unusedColors;
    private Color overlayColor;
    /**
     * Per-continent cache filled lazily by continentBounds. tick only consults it once the array
     * exists.
     */
    private Rectangle[] territoryBounds;
    private String[] unusedNames;
    private Point[] territoryCenters;
    /**
     * Animatable effect shapes. lineShapes are drawn into the board image when it is built, while
     * overlayShapes are drawn on every paint; setLineShapes moves finished shapes from the first
     * list to the second.
     */
    protected List lineShapes, overlayShapes;
    /**
     * Any non-null value makes paintComponent show only this text. The constructor path keeps it
     * set until setTerritories4 or reloadTheme clears it.
     */
    protected String loadingText = "loading";

    /**
     * The theme whose images are currently loaded. It is also passed to every unit and command
     * draw call.
     */
    protected String themeName;

    /**
     * The theme requested through setDesiredTheme. setTerritories4 loads it when it differs from
     * themeName, and reloadTheme matches panels on it.
     */
    private String desiredTheme;
    /**
     * Toggled by togglePreview. In preview mode territories are tinted by continent, labels
     * replace units, commands are hidden and mouse movement is ignored.
     */
    private boolean previewMode;

    /**
     * Toggled by typing the key words that keyPressed watches for. labelsHidden wins over
     * labelsForced.
     */
    protected boolean labelsHidden = false;
    protected boolean labelsForced = false;
    protected boolean armiesHidden = false;
    protected boolean commandsHidden = false;

    /**
     * Registry of live panels, used by reloadTheme and repaintAllVisuals. initResources adds each
     * panel and dispose removes it.
     */
    private static List allVisuals = new Vector();

    /**
     * Created lazily by showNotice. tick and drawNotices lock on the list itself while they walk
     * it.
     */
    private List notices;


    /**
     * recruitPanelShown records whether the panel is added. The panel object is kept across hides
     * and only dropped by hideRecruitPanelAndRefresh.
     */
    protected boolean recruitPanelShown = false;
    RecruitPanel recruitPanel;


    // Cursors
    protected static final Cursor emptyCursor;
    protected static final Cursor selectingCursor;
    protected static final Cursor overUnitCursor;
    static {
        // All three custom cursors share hot spot (0,0), so the click point is the top-left pixel
        // of each cursor image.
        Toolkit tk = Toolkit.getDefaultToolkit();
        Point hotSpot = new Point(0,0);
        emptyCursor = tk.createCustomCursor( GraphicsUtil.loadImage("cursor_empty.png"), hotSpot, "empty");
        selectingCursor = tk.createCustomCursor( GraphicsUtil.loadImage("cursor_selecting.png"), hotSpot, "selecting");
        overUnitCursor = tk.createCustomCursor( GraphicsUtil.loadImage("cursor_over_unit.png"), hotSpot, "overunit");
    }



    /**
     * Shared fonts. boldFont is the default for unit text and notices, and largeFont sizes the
     * sample text in continentBounds.
     */
    static Font largeFont = new Font("Arial", Font.PLAIN, 24);
    static Font titleFont = new Font("Arial", Font.PLAIN, 32);
    static Font smallFont = new Font("SansSerif", Font.PLAIN, 12);
    static Font boldFont = new Font("SansSerif", Font.BOLD, 12);
    private StatsChartPanel overlayComponent;
    /**
     * hoverUnit is the stack under the mouse while nothing is selected, highlighted and raised to
     * the top of its territory. cycleUnit is the last stack marked by cycleHighlightedUnit.
     */
    private UnitStack hoverUnit;
    private UnitStack cycleUnit;
    private List playerUnits;
    /**
     * Territory under the cursor, found by shape first and bounding box second. It is the target
     * of the move arrow.
     */
    private Country3 hoverTerritory;
    private Country3 cycleTerritory;
    private int cycleDelay = 0;
    /**
     * Arrow colours for an allowed move: green into a territory of the unit's own team, red into
     * any other.
     */
    static Color greenColor = new Color(159, 198, 136);
    static Color redColor = new Color(141, 58, 58);

    private World world;
    private List territories;
    private UnitStack selectedUnit;
    private Country3 selectedTerritory;

    /**
     * Mirror the modifier keys, refreshed from key events and reset on focus loss or when the
     * mouse exits. Only the cursor count preview reads them; countForMouse reads the mouse event
     * itself.
     */
    private boolean shiftHeld = false, altHeld = false, controlHeld = false, metaHeld = false;
    private boolean undoPending = false;
    /**
     * True while Z or the back-quote key is held, or after setPlacingKey gets 98 or 99. A click
     * then moves all but one unit, and a successful move ends the selection.
     */
    private boolean subtractMode = false;
    GameClientFrame controller;
    /**
     * pressPoint is where the last press happened. cursorPoint is the last mouse position and is
     * null while the mouse is outside the panel.
     */
    private Point pressPoint;
    private Point cursorPoint;
    private Random random = new Random();
    /**
     * Presses on the same territory count up in clickCount and trigger the help tips; a press on a
     * different territory restarts the count at 1.
     */
    Country3 lastClickedTerritory = null;
    int clickCount = 0;
    /**
     * Rolling buffer of the last 15 key characters, searched for the label, army and command
     * toggle words.
     */
    StringBuffer typedKeys = new StringBuffer();
    /**
     * Digit-split state. placingKey is the held digit, placingTotal is the stack size when it was
     * pressed, placingCount is how many splits have been clicked so far, and placingUsed records
     * that the last countForMouse call split the stack.
     */
    private int placingKey = 0;
    private int placingTotal = 0;
    private int placingCount = 0;
    private boolean placingUsed = false;
    private boolean subtractConsumed = false;
    /**
     * Set from outside; hasPendingBattle reports it only when the group is non-empty.
     */
    private UnitStackGroup pendingBattle;
    /**
     * Set by startMovingUnit. The next click calls world.moveUnit instead of adding a move
     * command, and no arrow is drawn meanwhile.
     */
    private boolean movingUnit = false;
    /**
     * While false, mouse presses and moves are ignored. setInteractive flips it after refreshing
     * the board.
     */
    protected boolean interactive = false;

    public boolean repaintRequested = false;
    public boolean unusedFlag = false;
    /**
     * pulseAlpha swings between about 0.4 and 0.95 in steps of 0.03 per tick and scales the red
     * fill on selected territories. flashStrength starts at 1 for bonus labels and drops 0.015 per
     * tick.
     */
    protected float pulseAlpha;
    protected float flashStrength;
    boolean pulseUp;
    List flashedContinents = new ArrayList();
    List flashedTerritories = new ArrayList();
    int unusedCounter;
    /**
     * Low-graphics flash countdown set to 18 by onBoardChanged. Each tick repaints the whole panel
     * and lowers it by one.
     */
    private int flashTicks = 0;
    /**
     * Wraps 29 back to 0, so it cycles through 30 values.
     */
    private int animationTick = 0;

    Hashtable<Country3,Point> territoryPoints = new Hashtable();

    Country3 recruitTerritory;
    /**
     * Resume points for cycleHighlightedUnit: the territory index to start from and the stack
     * index within it.
     */
    int cycleIndex = 0;
    int cycleUnitIndex = 0;
    private int repaintCounter = 0;


    public Visuals(GameClientFrame frame) {
        // Keeps the frame for every later player, command and preference lookup. The null layout
        // lets child panels be placed by setLocation alone.
        controller = frame;
        setLayout (null);

        territories = new Vector();


        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        this.addKeyListener(this);
        this.addFocusListener(this);

        setBackground(Color.WHITE);

        // Has to run before the first tick or paint, because both read the explosion slot arrays
        // created there.
        initResources();
    }


    public void initResources() {
        // Shown until setTerritories4 clears the loading text, since paintComponent draws only the
        // text while it is set.
        setLoadingText("loading game resources");

        if ( explosionFrameCounts == null ) {			// the shared explosion images are only loaded once
            ExplosionImages.load();
            explosionFrameCounts = ExplosionImages.getFrameCounts();
            explosionSizes       = ExplosionImages.getSizes();
            explosionFrames      = ExplosionImages.getFrames();
            ExplosionImages.finishLoading();
            setLoadingText("loading resources");
        }

        // Twenty slots cap the number of explosions on screen at once. addExplosion drops a new
        // explosion when every slot is taken.
        explosionPositions = new Point[20];
        explosionFrameIndexes = new int[explosionPositions.length];
        explosionTypes = new int[explosionPositions.length];

        // Registered so that reloadTheme and repaintAllVisuals reach this panel; dispose removes
        // it again.
        allVisuals.add(this);
    }

    // --------------------------------------- init & setup -------------------------------------------------

    void setWorld(World world) {
        // Marks the world as having a view, takes its country list as the territory list, and
        // drops any game-over text and stats chart left over from a previous game.
        this.world = world;
        world.visualsAttached = true;
        territories = world.getCountries();

        overlayText = null;
        if (overlayComponent != null) {
            remove(overlayComponent);
            overlayComponent = null;
        }

        repaint();

        setToolTipText("tooltip"); // this turns on tooltip mode
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        // Tooltip text comes from getToolTipText, so any non-null text here only enables the
        // tooltip manager. The initial delay of 200 ms applies to the shared manager, and
        // therefore to every component.
        ttm.setInitialDelay(200);
    }

    /**
     * The cached images are discarded only when switching from one named theme to a different one.
     * The first call, or a repeat of the same name, keeps them so that setTerritories4 can skip
     * reloading.
     */
    void setDesiredTheme(String theme) {
        // discard any existing buffered image, to enable swapping between two different themes
        if ( !theme.equals(desiredTheme) && desiredTheme != null ) {
            boardImage = null;
            backgroundImage = null;
            foregroundImage = null;
            overgroundImage = null;
        }

        desiredTheme = theme;
    }

    void setDisplaySize(int width, int height) {
        this.displayWidth = width;
        this.displayHeight = height;
    }

    /**
     * Replaces the territory list, loads the desired theme if it is not the loaded one, clears the
     * loading text (which registers the panel with WindowManager) and marks the player's units.
     * desiredTheme must be non-null by now.
     */
    void setTerritories4(List territories) {
        this.territories = territories;

        if(!desiredTheme.equals(themeName)) {
            loadTheme(desiredTheme);
        }
        setLoadingText(null);
        refreshSubtractableUnits();
    }

    // ---------------------------------------------------------------------------------
    //   drawing
    // ---------------------------------------------------------------------------------

    public void paintComponent(Graphics graphics) {
        // Paints in a fixed order, each layer over the earlier ones: fills, overlays, labels,
        // overground image, battle units, commands, units, battles, bonus labels, notices, cursor
        // feedback, explosions and the low-graphics flash. Any throwable is printed, so a bad
        // frame does not escape the Swing paint call.
        try {
            boolean attackCursor = false;
            Graphics2D g2 = (Graphics2D)graphics;
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(Color.BLACK);
            // Only the clip is cleared, so the small dirty rectangles that tick repaints stay
            // cheap. The black fill also upholds the isOpaque promise.
            g2.fill(g2.getClipBounds());

            // if LoadingText is set we will just draws that, instead of the map
            if (loadingText != null) {
                try {
                    g2.setColor(new Color(100,116,235));
                    g2.setFont(AquaButton.getDisplayFont(56));
                    // The text is placed at x = min(80, width/3) and y = min(height/2, 400); a 900
                    // by 700 panel puts it at (80, 350).
                    g2.drawString(loadingText, Math.min(80, getWidth() / 3), Math.min(getHeight() / 2, 400));
                    return;
                } catch (Exception e) { System.out.println("Vox -> quick change of loadText caught"); }
            }

            // The board is stretched to the display size whatever its own pixel size is.
            g2.drawImage(boardImage, 0, 0, displayWidth, displayHeight, null);

            int size = territories.size();

            // cache which territories (grown for label overhang) intersect the clip
            boolean[] visibleTerritories = new boolean[territories.size()];
            // Each territory box is grown by 50 pixels on every side (width and height plus 100),
            // so labels and stacks that hang past a border still draw when only that overhang lies
            // in the clip.
            for (int i = 0; i < territories.size(); i++) {
                Country3 terr = (Country3)territories.get(i);
                visibleTerritories[i] = g2.hitClip(
                    terr.getBounds().x -50,
                    terr.getBounds().y -50,
                    terr.getBounds().width +100,
                    terr.getBounds().height+100 );
            }

            // fill the territories (for the HUD)
            for (int i = 0; i < size; i++) {
                if (visibleTerritories[i]) {
                    Country3 terr = (Country3)territories.get(i);

                    // Preview tints by continent colour, normal play by owner colour, both faded
                    // to 0.71. The cached flags are reused by every later layer of this paint.
                    if(previewMode) {
                        g2.setColor(GraphicsUtil.fade( (controller.getContinent(terr.getContinentID()).getColor()), .71f));
                    } else {
                        g2.setColor(GraphicsUtil.fade( (terr.getOwner().getColor()), .71f));
                    }
                    g2.fill(terr.getShape());

                    if(terr.selected) {
                        // The red strength is 0.75 times pulseAlpha, so the selected territory
                        // throbs as tick moves the pulse.
                        g2.setColor(GraphicsUtil.fade(Color.RED, .75f * pulseAlpha));
                        g2.fill(terr.getShape());
                    }
                }
            }

            // now draw the effect overlays
            GraphicsUtil.drawOverlays(g2, overlayShapes, themeColor);

            // Forced labels are drawn under the overground image and units, at a faint 0.2 alpha.
            if (labelsForced && !labelsHidden) {
                for (int i = 0; i < territories.size(); i++) {
                    if (visibleTerritories[i]) {
                        Country3 terr = (Country3)territories.get(i);
                        drawTerritoryLabel(g2, terr, .2f,  false);
                    }
                }
                // drawTerritoryLabel leaves its own font set, so the bold font is put back for the
                // layers that follow.
                g2.setFont(boldFont);
            }

            // The overground image sits above fills and labels but below every unit, command and
            // battle drawn after it.
            drawOvergroundImage(g2);
            Font oldFont = g2.getFont();


            for (int i = 0; i < territories.size(); i++) {
                if (visibleTerritories[i]) {
                    Country3 terr = (Country3)territories.get(i);
                    // The selected stack is passed in so the territory can treat it apart from the
                    // other battle units.
                    terr.drawOtherBattleUnits(g2, selectedUnit, themeName);
                }
            }

            // draw the Move Commands
            if (!previewMode && !commandsHidden) {
                // Commands are drawn before units, so stacks sit on top of the move lines.
                drawCommands(g2);
            }

            // draw the units
            g2.setColor(Color.BLACK);
            g2.setFont(boldFont);
            for (int i = 0; i < territories.size(); i++) {
                if (visibleTerritories[i]) {
                    Country3 terr = (Country3)territories.get(i);
                    // With a game-over text showing, every visible territory uses the plain unit
                    // drawing, and preview and armiesHidden are ignored. In preview mode
                    // territories get a label in place of units.
                    if (overlayText != null) {
                        terr.drawUnitsNotHQNotFortress(g2, themeName);
                    } else if(previewMode) {
                        if(!labelsHidden) {
                            drawTerritoryLabel(g2, terr, .6f,  false);
                        }
                    } else if(!armiesHidden) {
                        // Only the territory holding the selection gets the variant that takes
                        // selectedUnit, so the picked stack can be left out there while it follows
                        // the cursor.
                        if(selectedTerritory != null && selectedTerritory.equals(territories.get(i))) {
                            terr.drawUnitsNotHQ(g2, selectedUnit, themeName);
                        } else {
                            terr.drawUnitsNotHQNotFortress(g2, themeName);
                        }

                    }
                }
            }

            // A second pass draws the simple stacks only after all the primary units, so they end
            // up above them in every territory.
            if(!previewMode && !armiesHidden) {
                for (int i = 0; i < territories.size(); i++) {
                    if (visibleTerritories[i]) {
                        Country3 terr = (Country3)territories.get(i);
                        if(selectedTerritory != null && selectedTerritory.equals(territories.get(i))) {
                            terr.drawOtherUnitsSimple(g2, selectedUnit, themeName);
                        } else {
                            terr.drawUnitsSimple(g2, themeName);
                        }
                    }
                }
            }

            // draw Battles
            for (int i = 0; i < territories.size(); i++) {
                if (visibleTerritories[i]) {
                    Country3 terr = (Country3)territories.get(i);
                    // Battle animations draw after units, so they cover the stacks of their own
                    // territory.
                    if (terr.inBattle) {
                        terr.drawBattle(g2, themeName, displayWidth, displayHeight);
                    }
                }
            }

            // the following is for showing bonuses:

            //paint flashing territories with bonuses (large labels)
            for (int i = 0; i < flashedTerritories.size(); i++) {
                // These lists are filled by flashCountryBonus and flashContinent. The labels fade
                // with flashStrength, and tick clears both lists once it drops below zero.
                Country3 terr = (Country3)flashedTerritories.get(i);
                float alpha = this.flashStrength;
                if ((terr != null) && (alpha > 0)) {
                    drawTerritoryLabel(g2, terr, alpha,  true);
                }
            }

            // paint flashing continents with bonuses (large labels)
            for (int i = 0; i < flashedContinents.size(); i++) {
                Continent cont = (Continent)flashedContinents.get(i);
                float alpha = this.flashStrength;
                if ((cont != null) && (alpha > 0)) {
                    drawContinentLabel(g2, cont, alpha,  true);
                }
            }

            // end of bonus showing area


            if (overlayText != null) {
                // the final overlay text
                drawNotices(g2);
                // Dims the board with 35% dark gray and centres the text in the viewing player's
                // colour, at y 200, or y 300 when it is longer than 150 characters. The return
                // skips the cursor feedback and the flash, but explosions still draw.
                g2.setColor(GraphicsUtil.fade(Color.DARK_GRAY, 0.35f));  //DIM THE SCREEN
                g2.fill(g2.getClipBounds());
                g2.setFont(GraphicsUtil.fontOfSize(32));
                Color color = controller.getViewingPlayer().getColor();
                int y = 200;
                if(overlayText.length() > 150) {
                    y = 300;
                }
                GraphicsUtil.drawCenteredText(g2,overlayText,displayWidth/2,y,20,color,4);
                drawExplosions(g2);
                return;
            }

            // Continent labels in preview come after the units, so they stay readable over the
            // armies.
            if(previewMode && !labelsHidden) {
                drawAllLabels(g2);
            }

            drawNotices(g2);

            // if the user has mouse within the window and a unit is selected, and undo mode is not set
            if (selectedUnit != null && cursorPoint != null && !undoPending && !previewMode) {

                if(hoverTerritory != null) {
                    // The arrow runs from the centre of the selected stack to the centre of the
                    // hovered territory. It is skipped over the stack's own territory and while a
                    // unit is being moved.
                    Point p1 = selectedUnit.getLocation();
                    Point p2 = hoverTerritory.getCenter();
                    boolean drawArrow = true;

                    if(hoverTerritory.equals(selectedTerritory)) {
                        drawArrow = false;
                    }

                    if(movingUnit) {
                        drawArrow = false;
                    }

                    // A move the world allows is green into a territory of the unit's own team and
                    // red into any other; a move it refuses is gray.
                    if(drawArrow) {
                        if(movingUnit) {
                            if(hoverTerritory.canMoveUnit(selectedUnit)) {
                                g2.setColor(Color.BLACK);
                            } else {
                                g2.setColor(Color.GRAY);
                            }
                        } else if(world.canMove(selectedUnit, selectedTerritory, hoverTerritory)) {
                            if(selectedUnit.getTeam().equals(hoverTerritory.getOwnerTeam())) {
                                g2.setColor(greenColor);
                            } else {
                                g2.setColor(redColor);
                            }
                        } else {
                            g2.setColor(Color.GRAY);
                        }

                        GraphicsUtil.drawArrow(g2, p1.x+selectedUnit.getWidth()/2, p1.y+selectedUnit.getHeight()/2, p2.x, p2.y);
                    }
                }


                // if the user is holding down shift - let them know that the click will buy everything at that location
                selectedUnit.drawAt(g2, cursorPoint, themeName);
                // The count shown beside the cursor previews what countForMouse would give for a
                // click with the same keys held. The checks run in the same order: shift gives
                // all, alt with ctrl or meta up to 50, alt up to 10, ctrl or meta up to 5,
                // subtract gives count-1, and a held digit gives a split.
                String text = null;
                if (undoPending) {
                    g2.setColor(Color.BLACK);
                    g2.drawString("UNDO", cursorPoint.x - selectedUnit.getWidth() / 2, cursorPoint.y  - (selectedUnit.getHeight()/2 + 3));
                } else if (attackCursor) {
                    g2.setColor(Color.BLACK);
                    g2.drawString("landing", cursorPoint.x - selectedUnit.getWidth() / 2, cursorPoint.y  - (selectedUnit.getHeight()/2 + 3));
                } else if(shiftHeld) {
                    g2.setColor(Color.RED);
                    text  = "x" + selectedUnit.getCount();

                } else if (altHeld && (controlHeld || metaHeld)) {
                    g2.setColor(Color.RED);
                    text  = "x" + Math.min(50, selectedUnit.getCount());
                } else if (altHeld) {
                    g2.setColor(Color.RED);
                    text  = "x" + Math.min(10, selectedUnit.getCount());
                } else if (controlHeld || metaHeld) {
                    g2.setColor(Color.RED);
                    text  = "x" + Math.min(5, selectedUnit.getCount());
                } else if (subtractMode) {
                    g2.setColor(Color.RED);
                    text  = "x" + Math.max(0, selectedUnit.getCount() - 1 );
                } else if (placingKey > 0) {
                    g2.setColor(Color.RED);
                    // The preview adds 1 to placingCount because the click has not happened yet.
                    // With placingTotal 10 and key 3 the split is round(3.33) = 3. After two
                    // clicks the stack has 4 units; 2+1 >= 3 and 4-3 < 3, so the last split shows
                    // all 4.
                    int split = Math.min(Math.round((float)placingTotal / placingKey), selectedUnit.getCount());
                    if (placingCount + 1 >= placingKey && selectedUnit.getCount() - split < placingKey) {
                        split = selectedUnit.getCount();
                    }
                    text  = "x" + split;
                }

                // draw the division size next to the cursor
                if (text != null) {
                    g2.drawString(text, cursorPoint.x + 20, cursorPoint.y +  14);
                }

                // if the user is in "Undo" mode
            } else if (undoPending) {
                g2.setColor(Color.BLACK);
                g2.drawString("UNDO", cursorPoint.x - 10, cursorPoint.y - 8);
            }

            drawExplosions(g2);

            // white flash while flashTicks counts down
            if (flashTicks > 0) {
                // Alpha is 0.03 times the ticks left: from 18 it starts at 0.54 and falls 0.03 per
                // tick.
                g2.setColor(GraphicsUtil.fade(new Color(255,255,255), 0.03f * flashTicks));
                g2.fill(g2.getClipBounds());
            }

        } catch (Throwable err) {
            System.out.println("Visuals.paint caught an exception: "+err);
            err.printStackTrace();
        }
    }


    /**
     * Draws nothing for a zero bonus; otherwise draws a box with the bonus and the owner team's
     * symbol, with the font sized from abs(bonus). With country true every colour passed to
     * drawTextBox is faded by alpha; otherwise only the background is.
     */
    private void drawTerritoryLabel(Graphics2D g2, Country3 terr, float alpha,  boolean country) {

        if(terr.getBonus() != 0) {
            g2.setFont(GraphicsUtil.fontOfSize(g2,Math.abs(terr.getBonus())));
            Color faded = GraphicsUtil.opaque ( terr.getOwner().getColor() );
            // White goes behind a black owner colour and black behind any other, so the text keeps
            // contrast.
            Color bg = (faded == Color.BLACK) ? Color.WHITE : Color.BLACK;

            int x = terr.getCenter().x;
            int y = terr.getCenter().y;

            if(terr.getLabelLocation() != null) {
                x = terr.getLabelLocation().x;
                // The stored label y is measured from the bottom: a label y of 100 on a 600-high
                // display is drawn at y 500.
                y = this.displayHeight - terr.getLabelLocation().y;
            }
            if(country) {
                GraphicsUtil.drawTextBox(g2, terr.getBonus() + " " +
                    (terr.getOwnerTeam().getSymbol()      ),
                                         x, y, 4, 2,
                                         GraphicsUtil.fade(bg, alpha),
                                         GraphicsUtil.fade(terr.getOwner().getColor(), alpha),
                                         2,
                                         GraphicsUtil.fade(faded, alpha));
            }
            else {
                GraphicsUtil.drawTextBox(g2, terr.getBonus() + " " + (terr.getOwnerTeam().getSymbol()),
                                         x,  y,
                                         4, 2,
                                         GraphicsUtil.fade(bg, alpha), terr.getOwner().getColor(),
                                         2, faded);
            }

        }

    }

    /**
     * The continent count is the highest continent ID among the territories plus one, so IDs 0 to
     * 5 give six labels, and an ID with no territory still gets a label call.
     */
    private void drawAllLabels(Graphics2D g2) {
        g2.setFont(GraphicsUtil.fontOfSize(g2, 6));
        int continentCount = 0;
        for (int i = 0; i < territories.size(); i++) {
            continentCount = Math.max(continentCount, ((Country3)territories.get(i)).getContinentID() + 1);
        }
        for (int i = 0; i < continentCount; i++) {
            Continent cont = controller.getContinent(i);
            drawContinentLabel(g2, cont, .60f, false);
        }
        g2.setFont(boldFont);
    }


    private void drawContinentLabel(Graphics2D g2, Continent continent, float alpha,  boolean country) {
        if (continent.getBonus()!=0) {
            g2.setFont(GraphicsUtil.fontOfSize(g2, 6));

            // Gives "Name: 5", or "Name! 5" when the name already ends in "!", followed by the
            // dominant owner's symbol when getDominantOwner finds one.
            String text = continent.getName()+ (continent.getName().endsWith("!") ? " " : ": ")+continent.getBonus();
            Element dominant = continent.getDominantOwner(territories);
            if (dominant!=null) text += " "+dominant.getSymbol();
            Color faded = GraphicsUtil.opaque(continent.getColor());
            Color bg = (faded==Color.BLACK) ? Color.WHITE : Color.BLACK;
            int y = this.displayHeight - continent.getLabelLocation().y;

            // canDisplayUpTo returns -1 when the font can render every character. Any other result
            // switches to a font chosen for this text.
            if (g2.getFont().canDisplayUpTo(text) > -1) {g2.setFont(GraphicsUtil.fontOfSize(g2, 6, text));}

            if (country) GraphicsUtil.drawTextBox(g2, text,continent.getLabelLocation().x, y, 10, 2, GraphicsUtil.fade(bg,alpha), GraphicsUtil.fade(continent.getColor(),alpha), 2, GraphicsUtil.fade(faded,alpha));
            else  GraphicsUtil.drawTextBox(g2, text,continent.getLabelLocation().x, y, 10, 2, GraphicsUtil.fade(bg,alpha), continent.getColor(), 2, faded);
        }
    }


    /**
     * Walks the controller's command list for a BuildCommand whose target ID equals
     * country.count(). It returns false when there is no controller or no match.
     */
    private boolean hasBuildCommandFor(Country3 country) {
        boolean result = false;
        if (controller != null) {
            List commands = controller.getCommands();
            for (int i = 0; i < commands.size(); i++) {
                Command c = (Command)commands.get(i);
                if ((c.getToCountryId() == country.count()) && (c instanceof BuildCommand)) return true;
            }
        }
        return result;
    }


    private void drawCommands(Graphics2D g) {
        if (controller != null) {

            List commands = controller.getCommands();

            // Three passes over the same list keep the layers apart: all command lines first, then
            // the command units, then the unit stacks above every line.
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Command command;
            for (int i = 0; i < commands.size(); i++) {
                command = (Command)commands.get(i);
                command.draw(g, world, themeName, interactive);
            }

            for (int i = 0; i < commands.size(); i++) {
                command = (Command)commands.get(i);
                command.drawUnits(g, world, themeName);
            }

            //final pass for the unit stacks
            for (int i = 0; i < commands.size(); i++) {
                command = (Command)commands.get(i);
                command.drawUnitStack(g, world, themeName);
            }
        }
    }



    // ----------------------------------- Mouse Events -----------------------------------

    public void mousePressed(MouseEvent event) {
        // Ignored unless interactive. A left press, or any press while a unit is selected, acts on
        // the territory under the point. A right-button or popup press with nothing selected
        // instead removes the current player's command under the point.
        if (!interactive) return;
        pressPoint = event.getPoint();

        // In preview mode any press also toggles the bonus display, and handling then carries on.
        if(previewMode) {
            controller.toggleBonuses();
        }


        if (!undoPending && (selectedUnit != null || (!event.isPopupTrigger() && event.getButton() != MouseEvent.BUTTON3))) {
            // The exact shape is tried first, and the bounding box second, for presses on borders
            // or gaps between shapes.
            Country3 clickedTerritory = territoryAt(pressPoint);
            if (clickedTerritory == null) {
                clickedTerritory = territoryAt(pressPoint, true);
            }

            if (clickedTerritory != null) {
                
                // selectUnitStackAt works on hoverUnit, which mouseMoved set from the cursor, not
                // on the press point itself.
                if (selectedUnit == null) {
                    cursorPoint = pressPoint;
                    selectUnitStackAt();
                    clickCount = 0;
                } else if (movingUnit) {
                    // In moving mode the stack goes through world.moveUnit with the modifier
                    // count. A failure ends the selection, and the recruit display is refreshed
                    // either way.
                    boolean ok = world.moveUnit(selectedUnit, clickedTerritory, countForMouse(selectedUnit.getCount(), event));

                    GameClientFrame.generalClickSound.play();
                    if (!ok) {
                        clearSelection();
                    }
                    updateRecruitState();
                    controller.checkRecruit();
                } else {
                    // A press on another territory, or on the same one when the world reports
                    // human, adds a move. Success keeps the selection for more moves, except in
                    // subtract mode. A press on the own territory otherwise reselects a stack
                    // there.
                    if (!selectedTerritory.equals(clickedTerritory) || world.isHuman()) {

                        boolean ok = world.addMove(selectedUnit, selectedTerritory, clickedTerritory, countForMouse(selectedUnit.getCount(), event));
                        if (!ok || subtractMode) {
                            clearSelection();
                        }
                        controller.checkRecruit();
                    } else {
                        selectUnitAt(clickedTerritory, pressPoint);
                    }
                }
            } else {
                // A press outside every territory still tries to pick up the hovered stack.
                cursorPoint = pressPoint;
                selectUnitStackAt();
                clickCount = 0;
            }

            // Counts repeated presses on the same territory, where two null presses also match.
            // Counts 10 to 15 show the control tip and 16 or more the right-click tip; on maps
            // titled Tutorial the right-click tip comes from the fourth press, at a position
            // depending on the current player.
            if (lastClickedTerritory == clickedTerritory) {
                clickCount++;
                // Flash a tip after a certain number of consecutive clicks on the same area
                if (clickCount > 15 || (clickCount > 3 && (controller.game.mapTitle.startsWith("Tutorial")))) {
                    Point p = clickedTerritory.getCenter();
                    if( controller.game.mapTitle.startsWith("Tutorial")) {
                        if(controller.isCurrentPlayer2(1)) {
                            p = new Point(340, 160);
                        } else if(controller.isCurrentPlayer2(2)){
                            p = new Point(p.x - 30, p.y + 4);
                        }else if(controller.isCurrentPlayer2(3)){
                            p = new Point(p.x + 38, p.y + 20);
                        }
                    }
                    showNotice(Strings.get("TIPright"), p);
                } else if (clickCount > 9) {
                    showNotice(Strings.get("TIPcontrol"), clickedTerritory.getCenter());
                }
            } else {
                clickCount = 1;
            }
            repaint();
            // Stored only after the comparison, so the next press is measured against this one.
            lastClickedTerritory = clickedTerritory;
        } else {
            if (world != null) {
                // Only a command owned by the current player and containing the press point is
                // removed, and only the first such command. It plays the undo sound, refreshes
                // recruiting for build commands and sends the human moves.
                List commands = controller.getCommands();
                for (int i = 0; i < commands.size(); i++) {
                    Command c = (Command)commands.get(i);
                    if (c.contains(pressPoint) && controller.isCurrentPlayer2(c.getPlayer().getId())) {
                        world.removeCommand(c);
                        GameClientFrame.undoSound.play();
                        if (c instanceof BuildCommand) {
                            updateRecruitState();
                        }
                        repaint();
                        controller.sendHumanMoves();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns how many units of a stack of count units a click moves; a middle or right button
     * counts as shift. A held digit with placingTotal above 0 takes priority. With placingTotal 12
     * and key 4 each click gives min(3, count), and the fourth click, or any click leaving fewer
     * than 4 behind, takes everything.
     */
    public int countForMouse(int count, MouseEvent event) {
        boolean shift = event.isShiftDown() || event.getButton() == MouseEvent.BUTTON2 || event.getButton() == MouseEvent.BUTTON3;
        boolean ctrl = event.isControlDown();
        boolean alt = event.isAltDown();
        boolean meta = event.isMetaDown();
        if (placingKey > 0 && placingTotal > 0) {
            placingUsed = true;
            placingCount ++;
            int split = Math.min(Math.round((float)placingTotal / placingKey), count);
            if (placingCount >= placingKey && count - split < placingKey) {
                split = count;
            }
            return split;
        } else {
            // Outside digit mode the split counters are reset, so a later digit hold starts from
            // its first split.
            placingUsed = false;
            placingCount = 0;
        }
        // With count 30, alt gives 10 and ctrl gives 5; with count 3, ctrl gives 3. A plain click
        // moves one unit.
        int result = 1;
        if (shift) {
            result = count;
        } else if (alt && (ctrl || meta)) {
            result = Math.min(50, count);
        } else if (alt) {
            result = Math.min(10, count);
        } else if (ctrl || meta) {
            result = Math.min(5, count);
        } else if (subtractMode) {
            // A single-unit stack gives 0 here. subtractConsumed lets the caller learn through
            // consumeSubtractConsumed that subtract mode was applied.
            result = count - 1;
            subtractConsumed = true;
        }
        return result;
    }


    private Country3 territoryAt(Point p) {
        return territoryAt(p, false);
    }

    /**
     * Returns the first territory in list order whose shape, or bounding box when useRect is set,
     * contains the point, so overlaps resolve by list order; null when none does.
     */
    private Country3 territoryAt(Point p, boolean useRect) {
        if (useRect) {
            for (int i = 0; i < territories.size(); i++) {
                Country3 territory = (Country3)territories.get(i);
                if (territory.getBounds().contains(p)) {
                    return territory;
                }
            }
        } else {
            for (int i = 0; i < territories.size(); i++) {
                Country3 territory = (Country3)territories.get(i);
                if (territory.containsPoint(p)) {
                    return territory;
                }
            }
        }
        return null;
    }


    /**
     * Returns null when the world reports human or the game has no armies.
     */
    private UnitStack unitStackAt(Point p) {
        if(world.isHuman()) {
            return null;
        }
        if (!controller.hasArmies()) {return null;}

        UnitStack result = null;
        int closestDist = 1000000;
        for (int i = 0; i < territories.size(); i++) {
            Country3 territory = (Country3)territories.get(i);
            Rectangle countryBoundsPlusSlop = territory.getBounds();
            int slop = 25;
            // Only territories whose box, widened by 25 pixels on each side, holds the point are
            // searched, since stacks can sit past their borders.
            countryBoundsPlusSlop = new Rectangle(countryBoundsPlusSlop.x - slop, countryBoundsPlusSlop.y - slop, countryBoundsPlusSlop.width + slop + slop, countryBoundsPlusSlop.height + slop + slop);
            if (countryBoundsPlusSlop.contains(p)) {
                UnitStackGroup units = territory.getUnits();
                for (int u = 0; u < units.size(); u++) {
                    UnitStack stack = units.getStack(u);
                    Point stackLoc = stack.getLocation();
                    Rectangle unitStackBounds = new Rectangle(stackLoc, stack.getSize());
                    if (unitStackBounds.contains(p)) {
                        // Manhattan distance from the point to the stack centre, among the current
                        // player's stacks under the point. A 20 by 20 stack at (100,100) with the
                        // point at (105,112) gives |105-10-100| + |112-10-100| = 7.
                        int dist = Math.abs(p.x - stack.getWidth() / 2 - stackLoc.x) + Math.abs(p.y - stack.getHeight() / 2 - stackLoc.y);
                        if (dist < closestDist && controller.isCurrentPlayer2(stack.getOwner().getId())) {
                            result = stack;
                            closestDist = dist;
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Acts only when a hovered stack differs from the selection. A stackable stack of the current
     * player opens or closes the recruit panel for its territory and stops there if that territory
     * already has a build command. A stack with capacity above 0 becomes the selection.
     */
    private void selectUnitStackAt() {
        if(world.isHuman()) {
            return;
        }

        if (hoverUnit != null) {
            UnitStack newSelected = hoverUnit;
            int id = newSelected.getCountryId();

            Country3 territory = world.getCountryById(id);

            if (!newSelected.equals(selectedUnit)) {
                if(newSelected.getUnitType().isStackable() && controller.isCurrentPlayer2(newSelected.getOwner().getId())) {
                    GameClientFrame.generalClickSound.play();
                    updateRecruitPanel(territory);
                    if (hasBuildCommandFor(territory)) return;
                }

                if(newSelected.getUnitType().getCapacity() > 0 && controller.isCurrentPlayer2(newSelected.getOwner().getId())) {
                    GameClientFrame.generalClickSound.play();
                    selectedUnit = newSelected;
                    setCursor(emptyCursor);
                    if (territory == null) {
                        DebugLog.log("c == null in selectUnitStatckAt. uh oh");
                    }
                    selectedTerritory = territory;
                    return;
                }
            }
        }
    }


    /**
     * Picks the viewing player's stack under the point in that territory. A press on nothing, on
     * the selected stack itself, or on a stack that cannot be selected ends the selection;
     * otherwise the stack is raised to the top of its territory and follows the cursor from the
     * press point.
     */
    private void selectUnitAt(Country3 c, Point p) {
        UnitStack newSelected = c.getUnitAtForOwner(p, controller.getPlayer(controller.getPlayer2()));
        if (newSelected == null || newSelected.equals(selectedUnit)) {
            clearSelection();
        } else if(newSelected.getUnitType().getCapacity() > 0 && controller.isCurrentPlayer2(newSelected.getOwner().getId())) {
            GameClientFrame.generalClickSound.play();
            if (hoverUnit != null) {
                hoverUnit.setHighlighted(false);
            }
            selectedUnit = newSelected;
            setCursor(emptyCursor);
            DebugLog.log("visuals selected a unit group 2", 1);
            c.stackUnitOnTop(selectedUnit);
            selectedTerritory = c;

            cursorPoint = p;

        } else {
            clearSelection();
        }
    }


    /**
     * Resets the selection, the moving mode, the click count and the hover highlight, and sets the
     * selecting cursor. It does not repaint; callers do that.
     */
    private void clearSelection() {
        selectedUnit = null;
        movingUnit = false;
        clickCount = 0;
        if (hoverUnit != null) {
            hoverUnit.setHighlighted(false);
            hoverUnit = null;
        }
        setCursor(selectingCursor);
    }

    public void mouseClicked(MouseEvent event) {
    }


    public void mouseReleased(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
        if (selectedUnit != null) {
            setCursor(emptyCursor);
        } else {
            setCursor(selectingCursor);
        }
        // Returning into the panel stops auto-scrolling.
        autoScrollDirection = 0;
    }


    /**
     * Drops the cursor point and the modifier state so no cursor preview lingers outside the
     * panel, and repaints only if a flag changed.
     */
    public void mouseExited(MouseEvent event) {
        DebugLog.log("mouse left visuals: "+event, 1);
        setCursor(null);
        // The 100 by 100 square around the last cursor is repainted at the end to erase the cursor
        // image.
        Rectangle updateRect = (cursorPoint == null) ? null : new Rectangle(cursorPoint.x - 50, cursorPoint.y - 50, 100, 100);
        cursorPoint = null;
        boolean oldShift = shiftHeld, oldAlt = altHeld, oldMeta = metaHeld, oldControl = controlHeld;
        shiftHeld = false;
        altHeld = false;
        metaHeld = false;
        controlHeld = false;
        subtractMode = false;
        if (shiftHeld != oldShift || altHeld != oldAlt || metaHeld != oldMeta || controlHeld != oldControl) {
            repaint();
        }


        // With the autoScroll2 preference set, the exit point is mapped to the parent: above it
        // scrolls up, below it down, left of it left, right of it right, and the first test that
        // matches wins.
        if (Preferences2.getBoolean("autoScroll2", false)) {
            Point q = SwingUtilities.convertPoint(this, event.getPoint(), getParent());
            if (q.getY() <= 0) {autoScrollDirection = 1;}
            else if (q.getY() > getParent().getHeight()) {autoScrollDirection = 2;}
            else if (q.getX() <= 0) {autoScrollDirection = 3;}
            else if (q.getX() > getParent().getWidth()) {autoScrollDirection = 4;}
        }
        if (updateRect != null) {repaint(updateRect);}
    }


    public void mouseDragged(MouseEvent event) {
        // Drags reuse the move logic, so hover and cursor feedback keep updating while a button is
        // down.
        mouseMoved(event);
    }


    /**
     * Ignored while not interactive or in preview mode, so no hover state builds up there.
     */
    public void mouseMoved(MouseEvent event) {
        if(!interactive || previewMode) {
            return;
        }

        cursorPoint = event.getPoint();
        hoverTerritory = territoryAt(cursorPoint);
        // fall back to the bounding boxes
        if (hoverTerritory == null) {
            hoverTerritory = territoryAt(cursorPoint, true);
        }

        if (!undoPending) {

            // With nothing selected, hover follows the stack under the cursor. The old stack is
            // unhighlighted and, when stackable, sent back to the bottom; the new one is
            // highlighted, raised to the top and announced with a sound, and both areas are
            // repainted.
            if (selectedUnit == null) {
                UnitStack hoverUnit2 = unitStackAt(cursorPoint);
                if (hoverUnit2 != hoverUnit) {
                    if (hoverUnit2 != null) {
                        setCursor(overUnitCursor);
                        if (hoverUnit != null) {
                            hoverUnit.setHighlighted(false);
                            if(hoverUnit.getUnitType().isStackable()) {
                                hoverUnit.getTerritory(world).stackUnitOnBottom(hoverUnit);
                            }
                            repaint(hoverUnit.getRepaintArea());
                        }
                        hoverUnit = hoverUnit2;
                        hoverUnit2.setHighlighted(true);

                        // A stack can be found through the widened slop while the cursor lies over
                        // no territory, so its own territory is used to raise it.
                        if(hoverTerritory == null) {
                            hoverTerritory = hoverUnit.getTerritory(world);
                        }
                        hoverTerritory.stackUnitOnTop(hoverUnit2);

                        repaint(hoverUnit2.getRepaintArea());
                        mouseOverSound.play();
                    } else if (hoverUnit != null) {
                        hoverUnit.setHighlighted(false);
                        if(hoverUnit.getUnitType().isStackable()) {
                            hoverUnit.getTerritory(world).stackUnitOnBottom(hoverUnit);
                        }
                        setCursor(selectingCursor);
                        repaint(hoverUnit.getRepaintArea());
                        hoverUnit = null;
                    }
                }
            } else {
                // The union is the bounding box of both 100-pixel squares, so it also covers the
                // arrow drawn between the stack and the cursor.
                Rectangle updateRect = new Rectangle(cursorPoint.x - 50, cursorPoint.y - 50, 100, 100);
                if (selectedUnit.getLocation() != null) {
                    updateRect = updateRect.union(new Rectangle(selectedUnit.getLocation().x - 50, selectedUnit.getLocation().y - 50, 100, 100));
                }
                repaint(updateRect);
            }
        }

        // With the autoScroll2 preference set, a cursor within 2 pixels of the parent's left edge
        // starts scrolling left.
        if (Preferences2.getBoolean("autoScroll2", false)) {
            Point q = SwingUtilities.convertPoint(this, cursorPoint, getParent());
            if (q.getX() < 2) {
                autoScrollDirection = 3;
            }
        }
    }

    // ----------------------------------- Key event handling ----------------------------------

    public boolean isFocusable() {
        // Lets the panel take keyboard focus, so the key listener receives events.
        return true;
    }

    /**
     * Digits 1 to 9 set the placing key while they are held, and Z or back-quote turn on subtract
     * mode. Modifier flags are refreshed after these checks.
     */
    public void keyPressed(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.VK_1) {
            setPlacingKey(1);
        } else if (event.getKeyCode() == KeyEvent.VK_2) {
            setPlacingKey(2);
        } else if (event.getKeyCode() == KeyEvent.VK_3) {
            setPlacingKey(3);
        } else if (event.getKeyCode() == KeyEvent.VK_4) {
            setPlacingKey(4);
        } else if (event.getKeyCode() == KeyEvent.VK_5) {
            setPlacingKey(5);
        } else if (event.getKeyCode() == KeyEvent.VK_6) {
            setPlacingKey(6);
        } else if (event.getKeyCode() == KeyEvent.VK_7) {
            setPlacingKey(7);
        } else if (event.getKeyCode() == KeyEvent.VK_8) {
            setPlacingKey(8);
        } else if (event.getKeyCode() == KeyEvent.VK_9) {
            setPlacingKey(9);
        }
        // This also fires for Ctrl+Z, so that shortcut sets subtract mode as well as calling undo
        // below.
        if (event.getKeyCode() == KeyEvent.VK_Z || event.getKeyCode() == KeyEvent.VK_BACK_QUOTE) {
            subtractMode = true; // use to subtract a division
            repaint();
        }
        updateModifiers(event);

        // Only the last 15 characters are kept, lowercased before matching. Typing "nolab",
        // "yeslab", "noarm" or "nocom" toggles the matching flag each time the word completes.
        typedKeys.append(event.getKeyChar());
        if (typedKeys.length() > 15) {typedKeys.deleteCharAt(0);}
        String keysString = typedKeys.toString().toLowerCase();
        

        if (keysString.endsWith("nolab")) {labelsHidden = !labelsHidden; repaint();} // hide the labels
        if (keysString.endsWith("yeslab")) {labelsForced = !labelsForced; repaint();} // show the labels
        if (keysString.endsWith("noarm")) {armiesHidden = !armiesHidden; repaint();} // hide the armies
        if (keysString.endsWith("nocom")) {commandsHidden = !commandsHidden; repaint();} // hide the commands

// Ctrl shortcuts for bonuses, finishing moves, the castle warning, undo and the resize actions,
// each consumed so no other listener acts on it. They are skipped in debug mode.
if(!DebugLog.debugMode) {  // these keystrokes don't apply in debug mode
        if (event.getKeyCode() == KeyEvent.VK_B && event.isControlDown()) {
            event.consume();
            controller.toggleBonuses();
        } else if (event.getKeyCode() == KeyEvent.VK_E && event.isControlDown()) {
            event.consume();
            controller.finishMoves();
        } else if (event.getKeyCode() == KeyEvent.VK_R && event.isControlDown()) {
            event.consume();
            controller.warnNoCastle();
        } else if (event.getKeyCode() == KeyEvent.VK_Z && event.isControlDown()) {
            event.consume();
            controller.undo();
        } else if (event.getKeyCode() == KeyEvent.VK_EQUALS && event.isControlDown()) {
            event.consume();
            controller.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "resizeBigger"));
        } else if (event.getKeyCode() == KeyEvent.VK_MINUS && event.isControlDown()) {
            event.consume();
            controller.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "resizeSmaller"));
        } else if (event.getKeyCode() == KeyEvent.VK_0 && event.isControlDown()) {
            event.consume();
            controller.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "resizeMapToOriginal"));
        } else if (event.getKeyCode() == KeyEvent.VK_9 && event.isControlDown()) {
            event.consume();
            controller.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "resizeMapToFit"));
        } else if (event.getKeyCode() == KeyEvent.VK_F && event.isControlDown()) {
            event.consume();
            controller.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "resizeFullscreen"));
        }
}

    }

    /**
     * Releasing any key ends the digit split, not only the digit. Escape acts on release.
     */
    public void keyReleased(KeyEvent event) {
        if (placingKey > 0) {
            setPlacingKey(0);
        }
        if (event.getKeyCode() == KeyEvent.VK_Z || event.getKeyCode() == KeyEvent.VK_BACK_QUOTE) {
            subtractMode = false;
            repaint();
        }
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            onEscape();
        }
        updateModifiers(event);
    }


    /** Called when escape is pressed. */
    public void onEscape() {
        DebugLog.log("Escape pressed", 1);
        // With a selection, Escape only deselects; without one it leaves full screen when the
        // frame is in it.
        if (selectedUnit != null) {
            clearSelection();
            repaint();
        } else if (GameClientFrame.fullScreen) {
            controller.toggleFullScreen();
        }
    }

    public void setPlacingKey(int n) {
        // Ignoring the same value keeps an auto-repeating key from resetting placingCount in the
        // middle of a split.
        if (placingKey == n) {return;}
        placingKey = n;
        if (placingKey > 0 && selectedUnit != null) {
            // With a selection, 99 and 98 switch to subtract mode, and any other positive value
            // records the stack size as placingTotal. Zero, or no selection, clears everything,
            // which leaves countForMouse outside digit mode.
            if (placingKey == 99 || placingKey == 98) {
                subtractMode = true;
            } else {
                subtractMode = false;
                placingTotal = selectedUnit.getCount();
                placingCount = 0;
            }
        } else {
            subtractMode = false;
            placingTotal = 0;
            placingCount = 0;
        }
        DebugLog.log("Visuals.setPlacingKey("+n+"), divisionTotalOriginal="+placingTotal, 1);
        repaint();
    }


    /**
     * Read-and-clear: reports whether the last countForMouse call used a digit split, at most once
     * per use.
     */
    public boolean consumePlacingUsed() {
        boolean result = placingUsed;
        placingUsed = false;
        return result;
    }


    /**
     * Read-and-clear: reports whether subtract mode shaped the last count, at most once per use.
     */
    public boolean consumeSubtractConsumed() {
        boolean result = subtractConsumed;
        subtractConsumed = false;
        return result;
    }


    /**
     * Repaints only when a flag changes, since just the cursor count preview depends on them.
     */
    protected void updateModifiers(KeyEvent event) {
        boolean oldShift = shiftHeld, oldAlt = altHeld, oldMeta = metaHeld, oldControl = controlHeld;
        shiftHeld = event.isShiftDown();
        altHeld = event.isAltDown();
        metaHeld = event.isMetaDown();
        controlHeld = event.isControlDown();
        if (shiftHeld != oldShift || altHeld != oldAlt || metaHeld != oldMeta || controlHeld != oldControl) {
            repaint();
        }
    }


    public void focusGained(FocusEvent event) {
        DebugLog.log("focus gained");
    }


    /**
     * Resets the modifier flags and subtract mode on focus loss, since key releases go to the
     * focused component and would otherwise never arrive here.
     */
    public void focusLost(FocusEvent event) {
        DebugLog.log("focus lost");
        boolean oldShift = shiftHeld, oldAlt = altHeld, oldMeta = metaHeld, oldControl = controlHeld;
        shiftHeld = false;
        altHeld = false;
        metaHeld = false;
        controlHeld = false;
        subtractMode = false;
        if (shiftHeld != oldShift || altHeld != oldAlt || metaHeld != oldMeta || controlHeld != oldControl) {
            repaint();
        }
    }


    public void keyTyped(KeyEvent event) {
    }

    public String toString() {
        return "<Visuals>";
    }

    // ----------------------------------- Utility methods ----------------------------------


    public void resetAndRefresh() {
        // Also makes the info table re-read its data when that panel exists.
        clearSelection();
        if (infoTableModel != null) {
            infoTableModel.fireTableDataChanged();
        }
    }



    public void setPendingBattle(UnitStackGroup battle) {
        pendingBattle = battle;
    }


    /**
     * True only for a set and non-empty group.
     */
    private boolean hasPendingBattle() {
        return pendingBattle != null && pendingBattle.size() > 0;
    }


    /**
     * Tells Swing that paintComponent covers every pixel, which the black clip fill at its start
     * ensures.
     */
    public boolean isOpaque() {
        return true;
    }


    /**
     * Removes the panel but keeps the object for showRecruitPanel to reuse. A pending move-unit
     * selection is dropped as well.
     */
    public void hideRecruitPanel() {
        if (recruitPanel != null) {
            recruitPanel.clearSelection();
            this.remove(recruitPanel);
        }

        if (movingUnit) {clearSelection();}

        repaint();

        recruitPanelShown = false;
    }


    /**
     * The next press on a territory calls world.moveUnit with this stack instead of adding a move
     * command.
     */
    public void startMovingUnit(UnitStack unitStack) {
        selectedUnit = unitStack;
        movingUnit = true;
        clickCount = 0;
        repaint();
    }

    /** Enables or disables mouse interaction with the board. */
    public void setInteractive(boolean state) {
        // Enabling runs onBoardChanged first. Marking the player's units is done only on maps with
        // 150 territories or fewer.
        if(state) {
            onBoardChanged();
            if(territories.size() < 151) {
                refreshSubtractableUnits();
            }
        }
        this.interactive = state;
    }

    /**
     * Returns an empty string for a territory with no armies. Otherwise world.getDefense picks a
     * band: below -100 extreme danger, -100 to -51 high, -50 to -1 danger, 0 to 19 defendable, 20
     * to 49 very, 50 and up extremely; -60 gives HighDanger. The extraTooltipStats preference
     * appends attack and win counts.
     */
    public String describeDanger(Country3 territory) {
        int usage = world.getDefense(territory);

        if(territory.armyCount == 0) {
            return "";
        }


        String extra = "";
        if (Preferences2.getBoolean("extraTooltipStats", false)) {
            extra = " (" + territory.attacks + "/" + territory.attackTotal + " attacks " + territory.wins + "/"  + territory.winTotal + "): " + usage;
        }

        if(usage < -100) {
            return "\n<br /><font color='#DC143C'>"+Strings.get("ExtremeDanger")+extra+"</font>";
        } else if(usage < -50) {
            return "\n<br /><font color='#B22222'>"+Strings.get("HighDanger")+extra+"</font>";
        } else if(usage < 0) {
            return "\n<br /><font color='#8B0000'>"+Strings.get("Danger")+extra+"</font>";
        } else if(usage < 20) {
            return "\n<br /><font color='#FF8C00'>"+Strings.get("Defendable")+extra+"</font>";
        } else if(usage < 50) {
            return "\n<br /><font color='#228B22'>"+Strings.get("VeryDefendable")+extra+"</font>";
        } else {
            return "\n<br /><font color='#006400'>"+Strings.get("ExtremelyDefendable")+extra+"</font>";
        }
    }


    // turns the territory into tooltip text

    public String getToolTipText(MouseEvent event) {
        // Only an exact shape hit counts here, with no bounding-box fallback, and null outside the
        // territories hides the tooltip.
        Country3 territory = territoryAt(event.getPoint());
        if (territory != null) {
            int continentID = territory.getContinentID();
            Continent cont = controller.getContinent(continentID);
            // HTML lines: the name, or "territory" when it is empty; the territory bonus when
            // non-zero; the continent bonus, prefixed "1/N of" when the continent has more than
            // one country; the danger band; and, with debugTooltips on, the count ID.
            return "<html>"+
                   (("".equals(territory.getName()) ? "territory" : territory.getName()))+
                   (territory.getBonus() != 0 ? " "+Strings.get("bonus")+": "+territory.getBonus() : "")+
                   (cont.getBonus() != 0 ? "\n<br />"+((controller.countCountries(cont) > 1) ? "1/"+controller.countCountries(cont)+" "+Strings.get("oftooltip")+" " : "")+cont.getName()+" "+Strings.get("bonus")+": "+cont.getBonus() : "")+
                   describeDanger(territory)+
                   (Preferences2.getBoolean("debugTooltips", false) ? "\n<br />(CID "+territory.count()+") " : "")+
                   "</html>";
        }

        return null;

    }

    /**
     * Every call repaints, because paintComponent shows only this text while it is set.
     */
    public void setLoadingText(String loadText3) {
        this.loadingText = loadText3;
        if (loadText3 == null) {
            // this means we are loaded and ready
            WindowManager.register(this);
        }

        repaint();
    }



    /**
     * A null g2 means preload mode, with a buffer from GraphicsUtil and progress loading texts;
     * otherwise the buffer is compatible with the device. It returns null without a controller or
     * with a non-positive display size. It draws the scaled background, the land-clipped
     * foreground, the line shapes and, when the border width is positive, the territory outlines.
     */
    private BufferedImage createBoardImage(Graphics2D g2) {
        boolean preloadMode = (g2 == null);
        BufferedImage boardImaged = null;

        Graphics2D g = null;
        if (g2 == null) {
            if (controller == null ) {
                return null;
            }

            if(preloadMode) {
                setLoadingText("creating image buffer");
            }

            if (controller == null || displayWidth < 1 || displayHeight < 1 ) {
                return null;
            }

            boardImaged = GraphicsUtil.createBuffer(displayWidth,  displayHeight, Transparency.TRANSLUCENT);
        } else {

            boardImaged = g2.getDeviceConfiguration().createCompatibleImage(displayWidth,  displayHeight, Transparency.TRANSLUCENT);
        }

        g = (Graphics2D)boardImaged.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if(preloadMode) {
            setLoadingText("rendering background");
        }
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, displayWidth, displayHeight, this);
        }

        if (preloadMode) {
            setLoadingText("rendering foreground");
        }
        drawForeground(g);
        // If an earlier board image is still held, the source background and foreground are
        // released after being drawn into this buffer.
        if (boardImage != null) {
            backgroundImage = null;
            foregroundImage = null;
        }

        if (preloadMode){
            setLoadingText("rendering lines");
        }

        GraphicsUtil.drawOverlays(g, lineShapes, themeColor);

        if(preloadMode) {
            setLoadingText("rendering shapes");
        }
        // Outlines are drawn twice with the same round stroke, first in black and then in the
        // colour returned for each territory's continent ID.
        int bw = controller.game.borderWidth;
        if (bw > 0) {
            overlayColor = GraphicsUtil.fade(Color.cyan, .44f);

            g.setColor(overlayColor);
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(bw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int i = 0; i < territories.size(); i++) {
                Country3 region = (Country3)territories.get(i);
                g.draw(region.getShape());
            }

            g.setStroke(new BasicStroke(bw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int i = 0; i < territories.size(); i++) {
                Country3 region = (Country3)territories.get(i);
                g.setColor(controller.getPlayerColor(region.getContinentID()));
                g.draw(region.getShape());
            }
        }

        g.dispose();

        return boardImaged;
    }

    /**
     * The full foreground image is drawn once per land territory, clipped to that territory's
     * shape, so the texture shows only on land. Water is skipped and the caller's clip is
     * restored. Without a foreground it only logs.
     */
    private void drawForeground(Graphics2D g2) {

        if (foregroundImage == null) {DebugLog.log("Vox Visuals: drawForeground2 called with foreground == null!", 1);return;}

        Shape oldClip = g2.getClip();
        g2.setClip(null);
        for (int i=0; i < territories.size(); i++) {
            Country3 r = (Country3)territories.get(i);
            if (!r.isWater()) {
                // Clipping to the shape fills the territory exactly, which is why the clip is
                // cleared before the loop and set again afterwards.
                g2.setClip(r.getShape());
                g2.drawImage(foregroundImage, 0, 0, displayWidth, displayHeight, null);
            }
        }
        g2.setClip(oldClip);
    }


    /** Load various types of png and jpg for use as background and foreground. */
    public void loadTheme(String theme) {
        // A null theme falls back to the "theme" preference, default "Black". Images are cleared
        // and the theme colour reset to white before the folder scan, so no image from the old
        // theme survives.
        DebugLog.log("loadTheme: "+theme,1);
        boolean loaded = false;
        try {
            if (theme == null) {theme = Preferences2.getString("theme", "Black");}

            boolean newTheme = true;
            if (themeName != null && (!theme.equals(themeName))) {
                newTheme = true;
            }
            this.themeName = theme;

            backgroundImage = null;
            foregroundImage = null;
            overgroundImage = null;
            themeColor = Color.WHITE;

            boolean setTwoTone = false;
            String[] roots = {
                AppPaths.getRoot()+"Themes"+File.separator+theme
            };
            for (int i=0; i < roots.length; i++) {

                try {
                    // The theme folder sits under the application root in Themes. Names are
                    // matched case-insensitively by prefix: background., foreground. and
                    // overground. give the images, black.color makes the theme colour black, unit
                    // images and updater files are skipped, and anything else is logged.
                    File dir = new File(roots[i]);
                    if (dir != null && dir.isDirectory()) {
                        loaded = true;
                        File[] files = dir.listFiles();
                        for (int k=0; k<files.length; k++) {
                            String fName = files[k].getName().toLowerCase();
                            if (files[k].getName().equalsIgnoreCase("black.color")) {
                                themeColor = Color.BLACK;
                            } else if (fName.startsWith("background.")) {
                                setLoadingText("loading background");
                                backgroundImage = new ImageIcon(files[k].getPath()).getImage();
                            } else if (fName.startsWith("foreground.")) {
                                setLoadingText("loading foreground");
                                foregroundImage = new ImageIcon(files[k].getPath()).getImage();
                                foregroundLoaded = true;
                                boardImage = null;
                            } else if (fName.startsWith("overground.")) {
                                setLoadingText("loading overground");
                                overgroundImage = new ImageIcon(files[k].getPath()).getImage();
                            } else if (fName.equals("unit_castle.png") || fName.equals("unit_knight.png") || fName.equals("unit_pawn.png") || fName.equals("unit_flag.png") || fName.equals("unit_hq.png") || fName.startsWith("updater")) {
                                // unit images and updater files are not theme images
                            }
                            else {
                                System.out.println(files[k].getName()+" was not loaded as an theme file");
                            }

                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // A missing folder still produces a board from the bundled foreground and does not
            // save the preference. For a theme other than black it asks the plugin manager to look
            // the theme up online. The early return skips the closing loading text.
            if (!loaded) {

                DebugLog.log("Vox -> Couldn't find the specified theme ("+theme+")", 1);
                desiredTheme = theme;
                loadDefaultForeground();
                boardImage = createBoardImage((Graphics2D)null);
                if (!"black".equalsIgnoreCase(theme)) {
                    PluginManager2.getInstance().lookupThemeOnline(theme,this.controller.frame);
                }
                return;
            }

            // A theme without its own foreground uses the bundled one, so land still gets a
            // texture.
            if (foregroundImage == null) {loadDefaultForeground();}

            Preferences2.putString("theme", theme);

            boardImage = createBoardImage((Graphics2D)null);

        } catch (OutOfMemoryError x) {
            x.printStackTrace();
            // On running out of memory, the loading text shows OS, VM and maximum-memory details
            // in place of the board.
            setLoadingText("Out of Memory Error V - "+System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch")+", VM: "+System.getProperty("java.version")+" / "+System.getProperty("java.class.version")+", maxmem "+(Runtime.getRuntime().maxMemory()/1000000));
        } catch (Throwable y) {
            y.printStackTrace();
        }
        setLoadingText("loading more resources");
    }


    /**
     * Loads the bundled foreground, marks it as not coming from the theme, and drops the board so
     * it is built again.
     */
    private void loadDefaultForeground() {
        foregroundImage = GraphicsUtil.loadImage("foreground.jpg");
        foregroundLoaded = false;
        boardImage = null;
    }


    private void drawOvergroundImage(Graphics2D g2) {
        if (overgroundImage != null) {
            g2.drawImage(overgroundImage, 0, 0, displayWidth, displayHeight, null);
        }
    }


    /**
     * Draws the current frame of each occupied slot at its stored top-left corner. An exception
     * while drawing is logged, and the rest of the paint continues.
     */
    private void drawExplosions(Graphics2D g2) {
        try {
            for (int i=0; i<explosionPositions.length; i++) {
                if (explosionPositions[i] != null) {
                    g2.drawImage(explosionFrames[explosionTypes[i]][explosionFrameIndexes[i]], explosionPositions[i].x, explosionPositions[i].y, null);
                }
            }
        } catch (Exception e){
            DebugLog.log("Vox -> Exception caught in drawing the explosions");
        }
    }


    public void toggleInfoPanel() {
        setInfoPanelShown(!infoPanelShown);
    }


    /**
     * Any existing panel is always torn down first, so calling it with true rebuilds the panel.
     * The position comes from the saved "PI_" plus map title preference, else the game name (a
     * "null" string counts as missing), else (0,0).
     */
    public void setInfoPanelShown(boolean infoPanelShown2) {
        if (infoTableModel != null) {
            remove(infoPanel);
            infoTableModel.release();
            infoTableModel = null;
            infoPanel = null;
        }
        if (infoPanelShown2) {
            try {
                boolean useNewIntel = false;
                infoTableModel = new PlayerInfoTable(controller);
                infoTableModel.setGame(controller, useNewIntel, true);
                infoPanel = infoTableModel.getView();
            } catch (Throwable err) {
                err.printStackTrace();
            }
            String str = Preferences2.getString("PI_"+controller.game.mapTitle, null);
            String trialPos = controller.gameName;
            if ("null".equals(trialPos)) {trialPos = null;}
            if (trialPos == null && str == null) {
                infoPanel.setLocation(0, 0);
            } else {
                if (str != null) {trialPos = str;}
                DebugLog.log("setting PI at " + trialPos+", displayWidth="+displayWidth);
                // Negative coordinates, and coordinates beyond the display, reset to 0 on that
                // axis, and x is capped at displayWidth - 300; a saved (900,50) on a 1000-wide
                // display ends at (700,50).
                Point p = GraphicsUtil.parsePoint(trialPos);
                if (p.x < 0) {p.setLocation(0, p.y);}
                if (p.y < 0) {p.setLocation(p.x, 0);}
                if (p.x > displayWidth) {p.setLocation(0, p.y);}
                if (p.y > displayHeight) {p.setLocation(p.x, 0);}
                p.x = Math.min(p.x, displayWidth - 300);
                DebugLog.log("setting PI at " + p);
                infoPanel.setLocation(p);
            }
            add(infoPanel);
        }
        infoPanelShown = infoPanelShown2;
        repaint();
    }


    /**
     * Shifts the recruit panel and saves it under "RP_", the recruit territory and the map title,
     * which showRecruitPanel reads back.
     */
    public void moveRecruitPanel(int dx, int dy) {
        DebugLog.log("moveRecruitPanel "+dx+", "+dy);
        Point others = recruitPanel.getLocation();
        int x = others.x;
        int y = others.y;
        // x stays within [-200, width-50] and y within [-50, height-50], so part of the panel
        // stays on screen; x 10 moved by -300 becomes max(-290, -200) = -200.
        x = Math.min(Math.max(x + dx, -200), getWidth() - 50);
        y = Math.min(Math.max(y + dy, -50), getHeight() - 50);
        recruitPanel.setLocation(x, y);
        Point p = new Point(x,y);
        Preferences2.putString("RP_"+recruitTerritory+"_"+controller.game.mapTitle, GraphicsUtil.formatPoint(p));
    }


    /**
     * Does nothing while the info panel is hidden. Same clamps as the recruit panel, saved under
     * "PI_" and the map title.
     */
    public void moveInfoPanel(int dx, int dy) {
        if (!infoPanelShown) {return;}
        Point others = infoPanel.getLocation();
        int x = others.x;
        int y = others.y;
        x = Math.min(Math.max(x + dx, -200), getWidth() - 50);
        y = Math.min(Math.max(y + dy, -50), getHeight() - 50);
        infoPanel.setLocation(x, y);
        Point p = new Point(x,y);
        Preferences2.putString("PI_"+controller.game.mapTitle, GraphicsUtil.formatPoint(p));
    }


    /**
     * repaintRequested is raised as well, for code outside this class to read.
     */
    public void togglePreview() {
        repaintRequested = true;
        previewMode = !previewMode;
        repaint();
    }

//------------------------------- animation methods ----------------------------------------

    private Rectangle includeDirtyRegions(Rectangle totalArea) {
        // A flashing territory, one in or ending a battle, or one whose redraw flag is set adds
        // its bounds grown by 100 pixels; a selected one adds its plain bounds for the pulse.
        Rectangle result = totalArea;
        for (int i = 0; i < territories.size(); i++) {
            Country3 territory = (Country3)territories.get(i);
            if (territory.flashTimer > 0) {
                Rectangle c = territory.getBounds();
                c.grow(100, 100);
                if (result == null) {
                    result = c;
                } else {
                    result = result.union(c);
                }
            } else if (territory.inBattle || territory.battleEnding || territory.consumeRedrawFlag()) {
                Rectangle c = territory.getBounds();
                c.grow(100, 100);
                if (result == null) {
                    result = c;
                } else {
                    result = result.union(c);
                }
            } else if (territory.selected) {
                Rectangle c = territory.getBounds();
                if (result == null) {
                    result = c;
                } else {
                    result = result.union(c);
                }
            }
        }
        return result;
    }


    /**
     * Queues the cycle territory and every marked unit directly into pendingRepaintArea, and
     * returns the given rectangle unchanged.
     */
    private Rectangle includeOverlays(Rectangle totalArea) {
        if (cycleTerritory != null) {
            queueRepaintArea(cycleTerritory.getBounds());
        }
        if (playerUnits != null) {
            for (int i = 0; i < playerUnits.size(); i++) {
                queueRepaintArea(((UnitStack)playerUnits.get(i)).getRepaintArea());
            }
        }
        return totalArea;
    }

    /**
     * Returns at once when the explosions preference is off. When the territory's owner team is
     * the given player's team the blast goes at the defender point, otherwise at the attacker
     * point.
     */
    protected void flashExplosion(int playerId, int territoryId, boolean angryPeanut) {
        if(!Preferences2.getBoolean("explosions", true)) {
            return;
        }

        Country3 territory = world.getCountryById(territoryId);
        Point p = null;
        if (territory.getOwnerTeam().equals(controller.getPlayer(playerId).getTeam())) {
            p = territory.getDefenderPoint();
        } else {
            p = territory.getAttackerPoint();
        }
        addExplosion(p, angryPeanut);
    }



    /**
     * A null centre is ignored. The search starts at a random slot and wraps, taking the first
     * free one; with every slot busy the explosion is dropped.
     */
    private void addExplosion(Point center, boolean angryPeanut) {
        if (center == null) {return;}
        synchronized (explosionLock) {
            int randomIndex = random.nextInt(explosionPositions.length);
            for (int i=0; i<explosionPositions.length; i++) {
                int index = (randomIndex + i) % explosionPositions.length;
                if (explosionPositions[index] == null) {
                    explosionFrameIndexes[index] = 0;
                    if(angryPeanut) {
                        //hacky way to have the special explosion frames played
                        explosionTypes[index] = 0;
                    } else {
                        explosionTypes[index] = random.nextInt(explosionFrames.length);
                    }
                    // The stored point is the top-left corner, so the image is centred: a 64 by 48
                    // type at (200,150) is stored at (168,126). An angryPeanut explosion always
                    // uses type 0.
                    explosionPositions[index] = new Point(center.x-explosionSizes[explosionTypes[index]].width/2, center.y-explosionSizes[explosionTypes[index]].height/2);
                    return;
                }
            }
        }
    }


    /**
     * Union of a copy of each flashed territory's bounds with the given rectangle; a null start
     * simply takes the first one.
     */
    private Rectangle includeFlashedTerritories(Rectangle updateRect) {
        for (int i=0; i < flashedTerritories.size(); i++) {
            Rectangle newRect = new Rectangle(((Country3)flashedTerritories.get(i)).getBounds());
            if (updateRect == null) {updateRect = newRect;
            } else {
                updateRect = updateRect.union(newRect);
            }
        }
        return updateRect;
    }


    private Rectangle includeFlashedContinents(Rectangle updateRect) {
        for (int i=0; i < flashedContinents.size(); i++) {
            Rectangle newRect = new Rectangle(continentBounds(((Integer)flashedContinents.get(i)).intValue()));
            if (updateRect == null) {updateRect = newRect;
            } else {
                updateRect = updateRect.union(newRect);
            }
        }
        return updateRect;
    }


    /**
     * Computed once per continent ID and cached: the union of its territories' bounds, with the
     * centre stored in territoryCenters, widened by the box of a sample label in largeFont at that
     * centre so a flashed label is covered.
     */
    private Rectangle continentBounds(int id) {
        if (territoryBounds[id] == null) {
            Rectangle cBounds = null;
            for (int i=0; i < territories.size(); i++) {
                Country3 r = (Country3)territories.get(i);
                if (r.getContinentID() == id) {
                    if (null == cBounds) {
                        cBounds = r.getBounds();
                    } else {
                        cBounds = cBounds.union(r.getBounds());
                    }
                }
            }
            if (territoryCenters[id] == null) {
                territoryCenters[id] = new Point((int)cBounds.getCenterX(), (int)cBounds.getCenterY());
            }
            Rectangle textRect = GraphicsUtil.textBounds(largeFont, "SAMPLE SAMPLE SAMPLE", territoryCenters[id].x, territoryCenters[id].y, 10, 2, null, null, 2, null);
            territoryBounds[id] = cBounds.union(textRect);
        }
        return territoryBounds[id];
    }

    // --------------------------- these are public flashes - for bonus showing ----------------------

    public void flashCountryBonus(Country3 r) {
        // Adds the territory and resets flashStrength to 1, which restarts the fade for every
        // label flashing at that moment. Falling 0.015 per tick, the fade passes zero after about
        // 67 ticks.
        DebugLog.log("flashCountryBonus "+r);

        flashedTerritories.add(r);
        flashStrength = 1f;
    }


    /**
     * Same reset as flashCountryBonus: the continent is added and every current flash starts again
     * from full strength.
     */
    public void flashContinent(Continent c) {
        DebugLog.log("flashContinent "+c);

        flashedContinents.add(c);
        flashStrength = 1f;
    }


    private boolean isContinentFlashed(int n) {
        return flashedContinents.contains(new Integer(n));
    }


//================================== Tickable implementation =========================

    @Override
    public void tick() {

        // Each call advances explosions, bonus fades, the low-graphics flash, the cycle delay and
        // the pulse, then unions the areas that changed. It queues them, takes the whole pending
        // area under the lock and repaints it outside the lock.
        Rectangle updateRect = null;

        animationTick++;
        if (animationTick > 29) {
            animationTick = 0;
        }

        // The slot's rectangle is added even on the tick that frees it, so its last frame is
        // painted over.
        for (int i=0; i<explosionPositions.length; i++) {
            if (explosionPositions[i] != null) {
                explosionFrameIndexes[i]++;
                if (updateRect == null) {
                    updateRect = new Rectangle(explosionPositions[i], explosionSizes[explosionTypes[i]]);
                } else {
                    updateRect = updateRect.union(new Rectangle(explosionPositions[i], explosionSizes[explosionTypes[i]]));
                }
                if (explosionFrameIndexes[i] >= explosionFrameCounts[explosionTypes[i]]) {
                    explosionPositions[i] = null;
                }
            }
        }


        // Both lists clear together once flashStrength drops below zero, which ends every bonus
        // label at once.
        if (flashedContinents.size() > 0 || flashedTerritories.size() > 0) {
            flashStrength = flashStrength - .015f;

            if (territoryBounds != null) {
                updateRect = includeFlashedContinents(updateRect);
            }

            updateRect = includeFlashedTerritories(updateRect);

            if (flashStrength < 0f) {

                flashedContinents.clear();
                flashedTerritories.clear();
            }

        }

        // While the flash counts down the whole panel is repainted, replacing the smaller areas
        // gathered so far.
        if (flashTicks > 0) {
            updateRect = getBounds();
            flashTicks--;
        }

        // The cycle delay counts down only while no cycle unit is locked.
        if (cycleUnit == null || !cycleUnit.isLocked()) {
            if (cycleDelay > 0) {
                cycleDelay--;
            }
        }

        // The first instance to tick claims the slot, and only the claiming instance advances the
        // shared unit animation.
        if (currentVisuals == null) {currentVisuals = this;}
        if (currentVisuals == this) {UnitStack.tickAll();}


        // The direction flips below 0.4 and above 0.95; pulseUp true makes the value fall. From
        // its default of 0 it first rises by 0.03 per tick.
        if(pulseAlpha < 0.4) {
            pulseUp = false;
        } else if (pulseAlpha > 0.95) {
            pulseUp=true;
        }

        if(pulseUp) {
            pulseAlpha = (float) (pulseAlpha - 0.03);
        } else {
            pulseAlpha = (float) (pulseAlpha + 0.03);
        }

        {
            updateRect = includeDirtyRegions(updateRect);
        }
        updateRect = includeOverlays(updateRect);

        // A local copy is taken so that clearNotices nulling the field cannot break the loop. Only
        // notices that have not expired add their bounds.
        List currentNotices = notices;
        if (currentNotices != null) {
            Font fontm = null;
            synchronized (currentNotices) {
            for (int i=0; i < currentNotices.size(); i++) {
                Notice notice = (Notice)currentNotices.get(i);
                if (!notice.isExpired()) {
                    if (updateRect == null) {
                        updateRect = notice.getBounds(fontm);
                    } else {
                        updateRect = updateRect.union(notice.getBounds(fontm));
                    }
                }
            }
            }
        }

        // Queuing first and draining under the same lock merges areas queued by other calls since
        // the last tick into one repaint.
        queueRepaintArea(updateRect);

        Rectangle toRepaint;
        synchronized (explosionLock) {
            toRepaint = pendingRepaintArea;
            pendingRepaintArea = null;
        }
        if (toRepaint != null) {
            repaint(toRepaint);
        }

        // This is not really an animation.. but it has to go somewhere:
        if (autoScrollDirection > 0) {
            // Scrolling runs on the event queue, 10 pixels per tick, for as long as the direction
            // is non-zero.
            EventQueueUtil.invokeLater(new Runnable() {
                public void run() {
                    int i=10;
                    if (autoScrollDirection == 1) {
                        JScrollBar scrollBar = controller.mapScrollPane.getVerticalScrollBar();
                        scrollBar.setValue(scrollBar.getValue() - i);
                    } else if (autoScrollDirection == 2) {
                        JScrollBar scrollBar = controller.mapScrollPane.getVerticalScrollBar();
                        scrollBar.setValue(scrollBar.getValue() + i);
                    } else if (autoScrollDirection == 3) {
                        JScrollBar scrollBar = controller.mapScrollPane.getHorizontalScrollBar();
                        scrollBar.setValue(scrollBar.getValue() - i);
                    } else if (autoScrollDirection == 4) {
                        JScrollBar scrollBar = controller.mapScrollPane.getHorizontalScrollBar();
                        scrollBar.setValue(scrollBar.getValue() + i);
                    }
                }
            });
        }
    }


    /**
     * Null is ignored; otherwise the rectangle is unioned into the pending area under
     * explosionLock.
     */
    void queueRepaintArea(Rectangle updateRect) {
        if (updateRect == null) {return;}
        synchronized (explosionLock) {
            if (pendingRepaintArea == null) {
                pendingRepaintArea = updateRect;
            } else {
                pendingRepaintArea = updateRect.union(pendingRepaintArea);
            }
        }
    }


    /**
     * Every repaint(Rectangle) in this class is grown by 30 pixels on each side; a rect of 20 by 5
     * at (100,100) becomes (70,70,80,65). The height and width checks enlarge the area further
     * while it is below 40.
     */
    public void repaint(Rectangle r) {
        Rectangle biggerR = new Rectangle(r);
        biggerR.grow(30, 30);
        if (biggerR.height < 40) {
            biggerR.grow(0, 40 - biggerR.height);
        }
        if (biggerR.width < 40) {
            biggerR.grow(40 - biggerR.width, 0);
        }
        super.repaint(biggerR);
    }

//------------------------------- manage UI notices methods ----------------------------------------

    /** Shows a short lived 'notice' tip. */
    public void showNotice(String notice, Point point) {
        // Uses a default length of 5000 for the notice.
        showNotice(notice, point, 5000);
    }


    public void showNotice(String notice, Point point, long length) {
        if (notices == null) {notices = new Vector();}
        // The position is pushed to at least (100,70), so a notice near the top-left corner stays
        // fully visible.
        Point centered = new Point(Math.max(100, point.x), Math.max(70, point.y));
        DebugLog.log(centered.x+","+centered.y+" notice: "+notice,1);
        Notice notice2 = new Notice(notice, centered, length);
        notices.add(notice2);
        repaint(notice2.bounds());
    }


    /** Expire finished notices and draw the rest. */
    public void drawNotices(Graphics2D g2) {
        // isDisplayed draws the notice and reports whether it is still live. Dead ones are removed
        // and their area repainted to erase them, and i is stepped back because removal shifts the
        // later entries down.
        if (notices == null) {return;}
        g2.setFont(boldFont);
        Font font = g2.getFont();
        synchronized (notices) {
        for (int i=0; i < notices.size(); i++) {
            Notice notice = (Notice)notices.get(i);
            if (!notice.isDisplayed(g2)) {
                notices.remove(notice);
                repaint(notice.getBounds(font));
                i--;
            }
        }
        }
    }


    /**
     * Passes no territory, so a panel that opens is placed by findDefaultTerritory.
     */
    public void refreshRecruitPanel() {
        updateRecruitPanel((Country3)null);
    }


    // determines whether to show or hide the recruit panel
    public void updateRecruitPanel(Country3 territory) {
        // Opens the panel only when it is hidden, the game has armies and no overlay text shows;
        // in every other case it hides it, so a call while shown acts as a toggle.
        if (!recruitPanelShown && controller.hasArmies()) {
            if (overlayText == null) {
                showRecruitPanel(territory);
            }
        } else {
            hideRecruitPanel();
        }
    }


    /**
     * Creates the panel only once. A null territory becomes the viewing player's first territory.
     * A location saved under "RP_", territory and map wins, with a negative x set to 0; otherwise
     * the panel is placed beside the territory.
     */
    protected void showRecruitPanel(Country3 recruitTerritory) {
        boolean justMade = false;


        if (recruitPanel == null) {
            justMade = true;
            recruitPanel =new RecruitPanel(controller);
        }

        if (recruitTerritory == null) {
            recruitTerritory = findDefaultTerritory();
        }

        // place the panel beside the territory, unless a saved location exists
        int x=0, y=0, width=140, height=190, paddingY=10;
        if (recruitTerritory != null) {
            this.recruitTerritory = recruitTerritory;
            String str = Preferences2.getString("RP_"+this.recruitTerritory+"_"+controller.game.mapTitle, null);
            Point location = null;

            if (str != null) {
                location = GraphicsUtil.parsePoint(str);
                if (location.getX() < 0) {location.x = 0;}
            }

            if (location != null) {
                x = location.x;
                y = location.y;
            } else {
                // It goes right of the territory with 10 pixels of padding, moving to its left
                // when that crosses displayWidth. Bounds (700,300,80,60) on an 800-wide display
                // give 790, then 700-190-10 = 500. It goes below when x turns negative and above
                // when y runs past displayHeight.
                x = recruitTerritory.getBounds().x + recruitTerritory.getBounds().width + paddingY;
                y = recruitTerritory.getBounds().y;
                if (x + height > displayWidth) {x = recruitTerritory.getBounds().x - height - paddingY;}
                if (y < 10) {y = 0;}
                if (x < 0) {x = recruitTerritory.getBounds().x + recruitTerritory.getBounds().width/2 - (height/2);
                    y = recruitTerritory.getBounds().y + recruitTerritory.getBounds().height + paddingY;}
                if (y + width  > displayHeight) {x = recruitTerritory.getBounds().x + recruitTerritory.getBounds().width/2 - (height/2);                                      y = recruitTerritory.getBounds().y - width - paddingY;}
            }

        }

        recruitPanel.setLocation(x, y);
        recruitPanel.updateState();
        add(recruitPanel);
        // Z-order 0 puts the panel above every other child, including the info panel and stats
        // chart.
        setComponentZOrder(recruitPanel, 0);
        recruitPanelShown = true;

        recruitPanel.revalidate();

        repaint();
    }


    /**
     * Refreshes the controller's recruit button too, so the button and the panel agree after a
     * change.
     */
    protected void updateRecruitState() {
        controller.updateRecruitButton();
        if (recruitPanel != null) {
            recruitPanel.updateState();
            recruitPanel.repaint();
        }
    }


    /**
     * Sets the game-over text, truncated to 50 characters, and adds the stats chart at display
     * size above the other children.
     */
    public void showStatsOverlay(final StatsHistory statsHistory) {

        overlayText = StringUtil.truncate(statsHistory.getGameOverText(), 50);
        Runnable doOverlay = new Runnable() {
            public void run() {
                overlayComponent = statsHistory.createChart(controller);
                if (overlayComponent != null) {
                    overlayComponent.setLocation(0, 0);
                    Dimension area = new Dimension(displayWidth, displayHeight);
                    overlayComponent.setSize(area);
                    add(overlayComponent);
                    setComponentZOrder(overlayComponent, 0);
                }
                repaint();
            }
        };
        try {
            // invokeAndWait makes the caller wait until the chart is added. It throws an Error
            // when called on the event dispatch thread, so this must be called from another
            // thread.
            SwingUtilities.invokeAndWait(doOverlay);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }


    /**
     * The panel object is dropped, so the next showRecruitPanel builds a fresh one. The player's
     * units are then marked again.
     */
    public void hideRecruitPanelAndRefresh(int remaining) {
        hideRecruitPanel();
        recruitPanel = null;

        refreshSubtractableUnits();
    }

    /**
     * True when the rectangle meets the bounds of a territory holding a headquarters that belongs
     * to the current player.
     */
    public boolean isRectOccupied(int x, int y, int width, int height) {
        Rectangle rect = new Rectangle(x,y,width,height);
        for (int i=0; i<territories.size(); i++) {
            Country3 t = (Country3)territories.get(i);
            if(t.hasHeadquarters()) {
                UnitStack hq = t.getHQ();
                if( controller.isCurrentPlayer2(hq.getOwner().getId()) &&
                    t.getBounds().intersects(rect)) {
                    DebugLog.log(t.getBounds() + " intersects " + rect  );
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Returns the first territory in list order owned by the viewing player, or null if there is
     * none.
     */
    public Country3 findDefaultTerritory() {
        for (int i=0; i<territories.size(); i++) {
            Country3 terr = (Country3)territories.get(i);
            if (terr.isOwnedBy(controller.getPlayer(controller.getPlayer2()))) {return terr;}
        }
        return null;
    }


    /**
     * Returns the first territory in list order with a headquarters owned by the given player ID,
     * or null.
     */
    public Country3 findHeadquartersOf(int id) {
        for (int i=0; i<territories.size(); i++) {
            Country3 r = (Country3)territories.get(i);
            if (r.hasHeadquarters() && (r.getOwner().getId() == id)) {return r;}
        }
        return null;
    }


    /**
     * Picks the player's territory with the most unit power, doubled where a headquarters stands:
     * 12 without one loses to 7 with one (14). Ties keep the earlier territory, and power of 0 is
     * never picked, so the result can be null.
     */
    public Country3 findDominantTerritory(int id) {
        Country3 result = null;
        int biggestUnits = 0;
        for (int i=0; i<territories.size(); i++) {
            Country3 r = (Country3)territories.get(i);
            if (r.getOwner().getId() == id) {
                int units = r.getUnitPowerOf(id);
                if (r.hasHeadquarters()) {units *= 2;}
                if (units > biggestUnits) {
                    biggestUnits = units;
                    result = r;
                }
            }
        }
        return result;
    }


    /**
     * Returns the centre of the first territory holding a headquarters of the current player, or
     * null.
     */
    public Point findFirstOwnedHQPoint() {
        for (int t=0; t<territories.size(); t++) {
            Country3 terr = (Country3)territories.get(t);
            if (terr.hasHeadquarters() && controller.isCurrentPlayer2(terr.getOwner().getId())) {return terr.getCenter();}
        }
        return null;
    }


    /**
     * Releases the graphics caches once if any panel exists, then reloads only the panels whose
     * desired theme is the given name.
     */
    public static void reloadTheme(String themeName3) {
        if (allVisuals.size() > 0) {
            try {
                GraphicsUtil.releaseCaches();
            } catch (Exception e) {}
        }

        for (int i = 0, n = allVisuals.size(); i < n; i++) {
            Visuals visuals = (Visuals)allVisuals.get(i);
            DebugLog.log("reloadTheme("+themeName3+") desiredTheme="+visuals.desiredTheme);
            // desiredTheme is cleared before loadTheme; loadTheme sets it again only when the
            // theme folder is missing.
            if ((themeName3.equals(visuals.desiredTheme))) {
                visuals.desiredTheme = null;
                visuals.loadTheme(themeName3);
                visuals.setLoadingText(null); // results in register() which results in repaint()
            }
        }
    }


    /**
     * Detaches the listeners, leaves the registry and WindowManager, flags the world as disposed
     * and nulls the references. The panel must not be ticked or painted afterwards, since its
     * territory list and explosion arrays are gone.
     */
    void dispose() {
        removeMouseListener(this);
        removeMouseMotionListener(this);
        removeKeyListener(this);
        removeFocusListener(this);

        allVisuals.remove(this);

        WindowManager.unregister(this);

        controller = null;
        boardImage = null;
        territoryCenters = null;
        unusedNames = null;
        backgroundImage = null;
        foregroundImage = null;
        overgroundImage = null;

        if (world != null) {world.disposed = true;}
        world = null;


        explosionPositions = null;
        explosionFrameIndexes = null;
        explosionTypes = null;
        explosionLock = null;
        pendingRepaintArea = null;
        infoTableModel = null;
        infoPanel = null;
        themeColor = null;
        overlayText = null;
        unusedColors = null;
        overlayColor = null;
        territoryBounds = null;
        unusedNames = null;
        territoryCenters = null;
        lineShapes = null;
        overlayShapes = null;
        loadingText = null;
        themeName = null;
        desiredTheme = null;
        notices = null;
        recruitPanel = null;
        overlayComponent = null;
        hoverUnit = null;
        cycleUnit = null;
        if(playerUnits != null) {
            playerUnits.clear();
        }
        playerUnits = null;
        hoverTerritory = null;
        cycleTerritory = null;
        territories = null;
        selectedUnit = null;
        selectedTerritory = null;
        controller = null;

        // Freeing the slot lets the next panel that ticks take over the shared unit animation.
        if (currentVisuals == this) {
            currentVisuals = null;
        }
        GraphicsUtil.releaseCaches();
    }


    /**
     * Uses the game-over overlay path, so the board dims and this message replaces the cursor
     * feedback.
     */
    public void showConnectionLost() {
        overlayText = "No connection to game server";
        repaint();
    }


    /**
     * tick works on its own copy of the list, so a call during a tick does no harm; the next
     * showNotice starts a new list.
     */
    protected void clearNotices() {notices = null;}

// Superchess style effects shapes:

    public void setLineShapes(List shapes) {
        // The passed list is kept and changed in place.
        lineShapes = shapes;

        // finished shapes move from the line shapes to the overlay shapes
        for(int i = (shapes.size() - 1); i > -1; i--) {
            // Walking backwards keeps removal from skipping the next element. Done shapes move to
            // overlayShapes, which is created on first use.
            Animatable anim = (Animatable)shapes.get(i);
            if(anim.done) {
                shapes.remove(anim);
                if(overlayShapes == null) {
                    overlayShapes = new ArrayList();
                }
                overlayShapes.add(anim);
            }
        }

    }


    /**
     * Advances every line and overlay shape by the same delta.
     */
    public void tickAnimatables(double delta) {
        if (lineShapes != null) {
            for (int i = 0; i < lineShapes.size(); i++) {
                ((Animatable)lineShapes.get(i)).update(delta);
            }
        }

        if (overlayShapes != null) {
            for (int i = 0; i < overlayShapes.size(); i++) {
                ((Animatable)overlayShapes.get(i)).update(delta);
            }
        }
    }

    /**
     * Marks the next unit stack of the current player, cycling through the territories.
     */
    private void cycleHighlightedUnit() {

        // Walks the territories from cycleIndex, wrapping around. In a territory of the current
        // player it marks the stack at cycleUnitIndex and moves both indices on; past the last
        // stack it resets cycleUnitIndex to 0 and moves to the next territory.
        if(!interactive) {
            return;
        }

        for (int i = 0; i < territories.size(); i++) {
            Country3 territory = (Country3)territories.get((cycleIndex+i) % territories.size());
            if (controller.isCurrentPlayer2(territory.getOwner().getId())) {
                UnitStackGroup units = territory.getUnits();
                int unitIndex = cycleUnitIndex;
                if (unitIndex < units.size()) {
                    cycleUnit = units.getStack(unitIndex);
                    cycleTerritory = territory;
                    cycleUnit.setMarked(true);
                    cycleIndex = (cycleIndex + i) % territories.size();
                    cycleUnitIndex = unitIndex + 1;
                    return;
                } else {
                    cycleUnitIndex = 0;
                }
            }
            // Reaching the end of the list sets a pause of 40 + 40*(n/25) and restarts at 0; 60
            // territories give 40 + 40*2 = 120.
            if (cycleIndex + i + 1 == territories.size()) {
                cycleDelay = 40 + 40 * (territories.size() / 25);
                cycleIndex = 0;
                return;
            }
        }
    }


    /**
     * Marks each stack of the current player found in territories of the player's team and
     * collects it once in playerUnits, whose repaint areas tick then queues. Errors are swallowed,
     * leaving the list partly filled.
     */
    private void refreshSubtractableUnits() {
        if (playerUnits != null) {
            playerUnits.clear();
        }

        try {
            for (int i = 0; i < territories.size(); i++) {
                Country3 territory = (Country3)territories.get(i);
                // The team test keeps allied territories in the scan, while the owner test keeps
                // only the current player's own stacks.
                if (territory.getOwner().getTeam().equals(controller.getPlayer(controller.getPlayer2()).getTeam())) {
                    UnitStackGroup units = territory.getUnits();
                    for (int j = 0; j < units.size(); j++) {
                        UnitStack unit = units.getStack(j);
                        if (controller.isCurrentPlayer2(unit.getOwner().getId())) {
                            unit.setMarked(true);
                            if (playerUnits == null) {
                                playerUnits = new ArrayList();
                            }
                            if (!playerUnits.contains(unit)) {
                                playerUnits.add(unit);
                            }
                        }
                    }
                }
            }
        } catch (Throwable err) {
        }
    }


    /**
     * battle is an index into the territory list. The animation starts only when the battleDelay
     * preference, default 757, is above 130.
     */
    public void animateBattle(int battle, UnitStackGroup any, List units) {
        if (Preferences2.getInt("battleDelay", 757) > 130) {
            ((Country3)territories.get(battle)).startBattle(any, units);
        }
    }


    /**
     * Passes the flash on to the given territory.
     */
    public void flashAttackersIn(Country3 sillyTerritories) {
        sillyTerritories.flashAttackers();
    }


    public void flashDefendersIn(Country3 sillyTerritories) {
        sillyTerritories.flashDefenders();
    }

    /** Starts the low-graphics flash and releases the graphics caches. */
    public void onBoardChanged() {

        // In low-graphics mode the board change is marked by an 18-tick white flash.
        if (Settings.lowGraphics) {
            flashTicks = 18;
        }

        repaintCounter++;
        try {
            GraphicsUtil.releaseCaches();
        } catch (Exception e) {}

    }


    /**
     * country is a position in the territory list, not a country ID.
     */
    public void startAttackFlashAt(int country) {
        Country3 sillyTerritories = (Country3)territories.get(country);
        sillyTerritories.startAttackFlash();
    }


    public void startDefendFlashAt(int country) {
        Country3 sillyTerritories = (Country3)territories.get(country);
        sillyTerritories.startDefendFlash();
    }


    /**
     * Queues each panel's full bounds for the next tick and also asks Swing to repaint it at once.
     */
    public static void repaintAllVisuals() {
        for (int i = 0; i < allVisuals.size(); i++) {
            Visuals vis = (Visuals)allVisuals.get(i);
            vis.queueRepaintArea(vis.getBounds());
            vis.repaint();
        }
    }


}
