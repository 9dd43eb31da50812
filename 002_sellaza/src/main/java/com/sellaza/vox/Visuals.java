package com.sellaza.vox;

import com.sellaza.lux.gui.Tickable;
import com.sellaza.lux.gui.Ticker;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.EventThread;
import com.sellaza.tools.ExtraLine;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;
import com.sellaza.vox.command.BuildCommand;
import com.sellaza.vox.command.Command;
import com.sellaza.widgets.MultiLineToolTip;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Transparency;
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
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

public class Visuals extends JPanel implements MouseListener, MouseMotionListener, KeyListener, FocusListener, Tickable {
	// Scrolling when mouse leaves the area. 
	private int scrollingState = 0;
	
	// Animation stuff. 
	private static Image[][] explosionFramesArrays;
	/**
	 * Static frame data is loaded once by the first Visuals and shared by all later ones.
	 */
	private static int[] animationFrameNumber;
	private static Dimension[] animationFrameSize;
	private Point[] animationPoint;
	private int[] animationFrameCount;
	private int[] animationNumber;
	/**
	 * Taken by both the ticker thread and callers of dirtyRect and orderExplosionAtPoint.
	 */
	private Object dirtyRectLock = new Object(); // Guards dirtyRect and the animation slots
	private Rectangle dirtyRect = null; 
	
	// Controller for the Player Info Table -- which is inside this Visuals. 
	protected PlayerInfoController infoPanel;
	private JComponent infoPanelView;
	
	private String gameOverText;
	private UnitStack activeUnitStack;
	private Country activeUnitStackCountry;
	public int displayWidth;
	public int displayHeight;
	protected String loadText = "loading"; // Text to show as we paint image resources 
	protected String currentTheme;
	private String desiredTheme;
	private boolean bonusMode;
	protected boolean hideBonusLabels = false;
	protected boolean showBonusLabels = false;
	protected boolean hideArmies = false;

	/**
	 * Shared by all views so reloadTheme can reach every one of them.
	 */
	private static List viewList = new Vector();
	Country countryUnderMouse;
	private List notices;
	protected boolean buyPanelIsVisable = false;
	protected static final Cursor cursorEmpty;
	protected static final Cursor cursorSelect;
	protected static final Cursor cursorOverUnit;
	VoxClient control;
	static Font arial24 = new Font("Arial", Font.PLAIN, 24);
	static Font arial32 = new Font("Arial", Font.PLAIN, 32);
	static Font sansSerif12 = new Font("SansSerif", Font.PLAIN, 12);
	static Font sansSerifBold12 = new Font("SansSerif", Font.BOLD, 12);
	private StatsHistoryChart chart;
	private VoxWorld world;
	private List countries;
	private boolean shiftPressed = false;
	private boolean altPressed = false;
	private boolean controlPressed = false;
	private boolean metaPressed = false;
	private boolean undoTriggerPressed = false;
	private boolean almostAllTrigger = false; // Z-key down, or placing key==99
	private Point lastMousePressedAt;
	private Point lastMouseMovedAt;

    private BufferedImage mapBackground;
	private Image background;
	private Image foreground;
	private Image overground;
	// Remembers whether a custom foreground is being used (in theme)
	private boolean customForeground;
	private boolean drawInfoPanel;
	private Color linesColor;
	private Color contBorderColor;
	private Rectangle[] contBounds;
	private String[] contName;
	private Color[] contColors;
	private Point[] contLabelLocation;
	protected List lines;
	protected List aboveLines;
	
	public Visuals(VoxClient control) {
		this.control = control;
		
		setLayout(null);
		countries = new Vector();
		
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.addKeyListener(this);
		this.addFocusListener(this);
		
		this.setBackground(Color.WHITE);

		init();
	}
	
	public void init() {
		setLoadText("loading game resources");
		
		// Load Images if this is the first Visual
		if (animationFrameNumber == null) {
			// Setup the animations.		
			AnimationLoaderVox.blockTillLoaded(); 
			animationFrameNumber = AnimationLoaderVox.getFrameCounts();
			animationFrameSize = AnimationLoaderVox.getFrameDimensions();
			explosionFramesArrays = AnimationLoaderVox.getFrameImages();
			AnimationLoaderVox.tidy();

			setLoadText("loading resources");
		}
		
		// Each Visuals gets its own 20 explosion slots.
		animationPoint = new Point[20];
		animationFrameCount = new int[animationPoint.length];
		animationNumber = new int[animationPoint.length];
		
		// Add ourself to the list of Visuals. 
		viewList.add(this);
	}
	  
	void setEngine(VoxWorld world) {
		this.world = world;
		this.world.visualWorld = true;
		countries = world.getCountries();
		
		gameOverText = null;
		
		if (this.chart != null)
		{
			this.remove(chart);
			this.chart = null;
		}
		
		this.repaint();
		this.setToolTipText("tooltip");
		ToolTipManager.sharedInstance().setInitialDelay(200);
	}
	
	
	void setTheme(String theme) {
		// Only unload images if we have to
		if ( !theme.equals(desiredTheme) && desiredTheme != null ) {
			mapBackground = null;
			background = null;
			foreground = null;
			overground = null;
		}
		desiredTheme = theme;
	}
	
	void setMapSize(int width, int height) {
		displayWidth = width;
		displayHeight = height;
	}
	
	void setCountries(List newCountryList) {
		countries = newCountryList;

		// setTheme must have been called first, since desiredTheme is dereferenced here.
		if (!desiredTheme.equals(currentTheme)) 
		{
		    loadTheme(desiredTheme);
		}						  
							  
		setLoadText(null);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void paintComponent(Graphics g1) {
		try
		{

		boolean drawLandingNotice = false;
		Graphics2D g = (Graphics2D)g1;
		
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		// Blank out all the background. 
		g.setColor(Color.BLACK);
		// The clip is never null inside paintComponent, because Swing always sets one; the whole
		// visible area is cleared before drawing.
		g.fill(g.getClipBounds());

		// Show "loadText" if it is available. 
		if (loadText != null) 
		{
			try
			{
				g.setColor(new Color(100,116,235));
				
				g.setFont(arial24);
				g.drawString(loadText, getWidth() / 3, Math.min(getHeight() / 2, 400));
				
				// While loadText is set, nothing but the message is painted. setLoadText(null) is
				// what lets the map appear.
				return;
			} catch (Exception e) 
			{
				// loadText may change while painting; carry on drawing the map.
				System.out.println("Vox -> quick change of loadText caught");
			}
		}
		
		// Draw the combined background image. 
		g.drawImage(mapBackground, 0, 0, displayWidth, displayHeight, null);

		// Figure out what we need to redraw. 
		boolean[] redrawMemory = new boolean[countries.size()];
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country)countries.get(i);
			// The 50 pixel margin catches units, bubbles and castles drawn outside a country's
			// bounds. Countries that miss the clip are skipped in every pass below.
			redrawMemory[i] = g.hitClip(c.getBounds().x - 50, c.getBounds().y - 50, c.getBounds().width + 100, c.getBounds().height + 100);
		}
		
		// Draw Country shapes. 
		for (int i = 0; i < countries.size(); i++) {
			if (!redrawMemory[i]) {
				continue;
			}
			
			Country c = (Country)countries.get(i);

			if (bonusMode) {
				g.setColor(GraphicsTool.transparent(control.getContinent(c.getContinentID()).getColor(), .71f));
			} else { 
				g.setColor(GraphicsTool.transparent(c.getOwner().getColor(), .71f));
			}
			
			g.fill(c.getShape());

			if (c.flashing) { 
				// flashCountryAlpha swings between about 0.4 and 0.95, so the red overlay alpha
				// ranges from about 0.3 to 0.71.
				g.setColor(GraphicsTool.transparent(Color.RED, .75f * flashCountryAlpha));
				g.fill(c.getShape());
			}
		}
		
		// Draw the lines that go above the country shapes. 
		GraphicsTool.drawLines(g, aboveLines, linesColor);

		// Draw bonus labels.
		if (showBonusLabels && !hideBonusLabels) {
			for (int i = 0; i < countries.size(); i++) {
				if (!redrawMemory[i]) {
					continue;
				}
				
				Country c = (Country)countries.get(i);
				drawCountryBonusLabels(g, c, .2f);
			}
			
			g.setFont(sansSerifBold12);
		}

		// Draw the overground image. 
		drawOverground(g);
		
		// Draw castles. 
        g.getFont();
		for (int i = 0; i < countries.size(); i++) {
			if (!redrawMemory[i]) {
				continue;
			}
			
			Country c = (Country)countries.get(i);
			c.drawCastles(g, currentTheme);
		}
		
		// Draw arrows & numbers for all the commands. 
		if (!bonusMode) {
			drawCommands(g);
		}

		// Show the units in each country. 
		g.setColor(Color.BLACK);
		g.setFont(sansSerifBold12);
		for (int i = 0; i < countries.size(); i++) {
			if (!redrawMemory[i]) {
				continue;
			}
			
			Country c = (Country)countries.get(i);

			if (gameOverText == null) {
				if (bonusMode) {
					if (!hideBonusLabels)
						drawCountryBonusLabels(g, c, .6f); // Big bonus labels in bonus mode
				} else if (!hideArmies) {
					// countries.get(i) is c; the stack under the mouse is drawn later at the
					// pointer, so it is excluded here.
					if (activeUnitStackCountry != null && activeUnitStackCountry.equals(countries.get(i))) {
						// Because we want to keep the location of this unit in sync with the mouse, we must draw it seperately
						c.drawMovingUnitsExcept(g, activeUnitStack, currentTheme);
					} else {
						c.drawMovingUnits(g, currentTheme);
					}
				}
			}
		}

		// Show all unit's bubbles. 
		if (gameOverText == null && !bonusMode && !hideArmies) {
			for (int i = 0; i < countries.size(); i++) {
				if (!redrawMemory[i]) {
					continue;
				}
				
				Country c = (Country)countries.get(i);

				if (activeUnitStackCountry != null && activeUnitStackCountry.equals(countries.get(i))) {
					// Because we want to keep the location of this unit in sync with the mouse, we must draw it seperately
					// this call will have all units EXCEPT the one in motion
					c.drawUnitBubblesExcept(g, activeUnitStack, currentTheme);
				} else {
					c.drawUnitBubbles(g, currentTheme);
				}
			}
		}

		if (gameOverText != null) {
			// Draw notices (bubbles) and game over messages. 
			drawNotices(g);
			g.setColor(GraphicsTool.transparent(Color.DARK_GRAY, 0.35f));
			g.fill(g.getClipBounds());
			if (SS.isMacintosh) {
				g.setFont(arial32);
			} else {
				g.setFont(GraphicsTool.getDejaFontSized(32));
			}
			
			// Border draw in color of largest player
			Color borderColor = control.getLargestPlayer().getColor();
			int centerY = 200; 
			// Long end texts are wrapped into more lines, so the box is moved down to stay on
			// screen.
			if (gameOverText.length() > 150)
				centerY = 300;
			GraphicsTool.drawBoxedString(g, gameOverText, displayWidth / 2, centerY, 20, borderColor, 4);

			// Explosions on top of everything else. 
			drawExplosions(g);

			// After game over, the command arrows, notices and drag visuals below are never drawn.
			return;
		}
		
		// If in bonusMode, show continent bonuses. 
		if (bonusMode && !hideBonusLabels) {
			drawContinentBonusLabels(g);
		}
		
		// Show any Notices/bubbles. 
		drawNotices(g);

		// Draw lines connected the unit stack being ordered to with the mouse. 
		if (activeUnitStack != null && lastMouseMovedAt != null && !undoTriggerPressed && !bonusMode) {
			if (countryUnderMouse != null) {
				Point arrowStartPoint = activeUnitStack.getDrawPoint();
				Point arrowEndPoint = countryUnderMouse.getCenter(); 
				boolean drawArrow = true;

				// Don't display arrows from and to the same country
				if (countryUnderMouse.equals(activeUnitStackCountry))
					drawArrow = false;
		
				// Don't display arrows for bought units. 
				if (activeStackIsBought)
					drawArrow = false;

				// if drawArrow is set, draw a line from active unit stack's start point to 
				// end point near the center of the country. 
				if (drawArrow)
				{
					// Line color is gray for unreachable countries and red/green for reachable enemy/friendly ones. 
					if (activeStackIsBought)
					{
						if (countryUnderMouse.canBuildUnits(activeUnitStack))
							g.setColor(Color.BLACK);
						else
							g.setColor(Color.GRAY);
					} else
					{
						if (world.unitCanReach(activeUnitStack, activeUnitStackCountry, countryUnderMouse)) {
							if (activeUnitStack.getTeam().equals(countryUnderMouse.getTeam())) {
								// Green
								g.setColor(new Color(12, 86, 2));
							} else {
								// Red
								g.setColor(new Color(215, 0, 47));
							}
						} else {
							g.setColor(Color.GRAY);
						}
					}

					GraphicsTool.drawThickArrow(g, arrowStartPoint.x + activeUnitStack.getWidth() / 2, arrowStartPoint.y + activeUnitStack.getHeight() / 2, arrowEndPoint.x, arrowEndPoint.y); 
				}
			}
			
			// Draw unit bubble in the mouse. 
			activeUnitStack.drawCenteredAtWithBubble(g, lastMouseMovedAt, currentTheme);

			// Write out messages like "UNDO", "landing" or "160", if necessary. 
			String unitModString = null;
			if (undoTriggerPressed) {
				g.setColor(Color.BLACK);
				g.drawString("UNDO", lastMouseMovedAt.x - activeUnitStack.getWidth()/2, lastMouseMovedAt.y - (activeUnitStack.getHeight() / 2 + 3));
			} else if (drawLandingNotice) {
				g.setColor(Color.BLACK);
				g.drawString("landing", lastMouseMovedAt.x - activeUnitStack.getWidth()/2, lastMouseMovedAt.y - (activeUnitStack.getHeight() / 2 + 3));
			} else if (shiftPressed) {
				g.setColor(Color.RED);
				unitModString = ("x" + activeUnitStack.getCount()); 
			} else if (altPressed && (controlPressed || metaPressed)) {
				g.setColor(Color.RED);
				unitModString = ("x" + Math.min(50, activeUnitStack.getCount())); 
			} else if (altPressed) {
				g.setColor(Color.RED);
				unitModString = ("x" + Math.min(10, activeUnitStack.getCount())); 
			} else if (controlPressed || metaPressed) {
				g.setColor(Color.RED);
				unitModString = ("x" + Math.min(5, activeUnitStack.getCount())); 
			} else if (almostAllTrigger) {
				g.setColor(Color.RED);
				unitModString = ("x" + Math.max(0,(activeUnitStack.getCount() - 1))); 
			} else if (placingKey > 0 ) { 
				g.setColor(Color.RED);
				// Preview of what the next click will move; it mirrors getNumberOfUnits. It uses
				// count + 1 because that method increments the counter before testing it.
				int toPlace = Math.min(Math.round((float)divisionTotalOriginal / placingKey), activeUnitStack.getCount());
				if (usedPlacedDividerKeyCount + 1 >= placingKey && (activeUnitStack.getCount() - toPlace) < placingKey) {
					toPlace = activeUnitStack.getCount();
				}
				
				unitModString = ("x" + toPlace); 					
			}
			
			if (unitModString != null) {
				g.drawString(unitModString, lastMouseMovedAt.x + 20, lastMouseMovedAt.y + 14);
			}
		} else if (undoTriggerPressed) {
			// In undo-mode, mark the mouse position. 
			g.setColor(Color.BLACK);
			g.drawString("UNDO", lastMouseMovedAt.x - 10, lastMouseMovedAt.y - 8);
		}	
		
		// Draw explosions on top of world and unit objects. 
		drawExplosions(g);
		}
		catch(Throwable t)
		{
		    System.out.println("Visuals.paint caught an exception: " + t);
		}
	}

	private void drawCountryBonusLabels(Graphics2D g, Country c, float standOut) {
		if (c.getBonus() != 0) {
			g.setFont(GraphicsTool.getSymbolFontForBonus(g, Math.abs(c.getBonus())));
			
			// Pick a text color that contrasts with the owner's color. 
			Color contrastingBase = GraphicsTool.getContrastingBase(c.getOwner().getColor());
			// The box fill uses the opposite of the contrasting base, so the text and fill never
			// share a color.
			Color contrastingBaseOpposite = contrastingBase == Color.BLACK ? Color.WHITE : Color.BLACK;

			int x = c.getCenter().x;
			int y = c.getCenter().y;
			if (c.getLabelLocation() != null) {
				x = c.getLabelLocation().x;
				// Label locations count y from the bottom of the map, so they are flipped to
				// screen coordinates.
				y = displayHeight - c.getLabelLocation().y;
			}
			GraphicsTool.drawBoxedString(g, c.getBonus() + " " + c.getTeam().getSymbol(), x, y, 4, 2, GraphicsTool.transparent(contrastingBaseOpposite, standOut), c.getOwner().getColor(), 2, contrastingBase);
		}
	}

	private void drawContinentBonusLabels(Graphics2D g) {
		if (SS.isWindows) {
			g.setFont(GraphicsTool.getSymbolFontForBonus(g, 6));
		} else {
			g.setFont(arial24);
		}

		for (int c=0; c<control.getNumberOfContinents(); c++) {
			Continent cont = control.getContinent(c);
			if (cont.getBonus() != 0) {
				// Names ending in "!" get a space instead of a colon, for example "North: 5" but
				// "Go! 5".
				String contTitle = cont.getName() + (cont.getName().endsWith("!") ? " " : ": ") + cont.getBonus();
				Team ownerTeam = cont.getTeamOwner(countries);
				if (ownerTeam != null) {
					contTitle += " " + ownerTeam.getSymbol();
				}
				
				Color contrastingBase = GraphicsTool.getContrastingBase(cont.getColor());
				Color contrastingBaseOpposite = contrastingBase == Color.BLACK ? Color.WHITE : Color.BLACK;

				int y = displayHeight - cont.getLabelLocation().y;
				GraphicsTool.drawBoxedString(g, contTitle, cont.getLabelLocation().x, y, 10, 2, GraphicsTool.transparent(contrastingBaseOpposite, 0.6f), cont.getColor(), 2, contrastingBase);
			}
		}
		
		g.setFont(sansSerifBold12);
	}
	
	private void drawCommands(Graphics2D g) 
	{
		if (control != null) 
		{
			List commands = control.getCommandsToDraw();
			// All arrows are drawn before any units, so unit counts always sit on top of arrows.
			g.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command)commands.get(i);
				c.drawArrow(g, world, currentTheme, active);
			}
			
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command)commands.get(i);
				c.drawUnits(g, world, currentTheme);
			}
		}
	}
	
	private Random rand = new Random();

	public void mousePressed(MouseEvent e) {
		
		if (!active) {
			return;
		} else {
			lastMousePressedAt = e.getPoint();
		}
		
		// Switch out of bonusMode if a click happens while in bonusMode. 		
		if (bonusMode) {
			control.toggleBonusView();
		}
		
		// If there is an active unit, it will move. If there is no active unit, we are just selecting. 
		// We always need to do a repaint, even if nothing just got selected, since a click needs to get rid of a Notice. 
		// If the active unit was bought, place 1 or more. If it was alive, move 1 or more to this country. 
		// If we have already selected a unit and we are ordering it to this same country, then the default behavior is
		// to select the NEXT unit (switching units). 
		if (undoTriggerPressed || 
		    (activeUnitStack == null && (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3))) 
		{
			// If in undo-mode and we click, check to see if we hit a command. 
			if (world != null) {
				List commands = control.getCommandsToDraw();
				for (int i = 0; i < commands.size(); i++) {
					Command com = (Command)commands.get(i);
					if (com.containsPoint(lastMousePressedAt)) {
						world.undoCommand(com);
						VoxClient.undoSound.play();
						
						if (com instanceof BuildCommand) {
							updateMoney();
						}
						
						repaint();
						control.commandUndone();
						break; // only undo 1 command, if multiples lie under the point!
					}
				}
			}
		} else {
			// Check to see if a country was clicked. 
			Country c = getCountryAtPoint(lastMousePressedAt);
			// Precise shape test first, then the bounding box, so clicks just outside a ragged
			// border still hit.
			if (c == null) {
				c = getCountryAtPoint(lastMousePressedAt, true);
			}
			
			if (c != null) {
				/* Clicked on a country... Might be 
				 *	Selecting a unit to move. 
				 *  Changing a selected unit. 
				 *  Picking a destination to move a unit from here. 
				 */
				if (activeUnitStack == null) {
					// The newly selected stack is drawn at the pointer right away, before the
					// mouse moves.
					lastMouseMovedAt = lastMousePressedAt;
					//	Check to see if an excited unit was clicked on. 
					selectExcitedUnits();

					// Reset the click counter, so tips need repeated clicks again.
					sameCountryClickCount = 0;
				} else {
					/* Unit order approval happens here. 
					 * -- Right/middle-click or shift moves all units. 
					 * -- Alt with ctrl/meta moves up to 50, alt alone up to 10, ctrl/meta alone up to 5. 
					 * -- Otherwise one unit is moved. 
					 **/
					if (activeStackIsBought) {
						// placeUnits returns whether bought units remain to be placed; the
						// selection stays until they are all placed.
						boolean moreLeft = world.placeUnits(activeUnitStack, c, getNumberOfUnits(activeUnitStack.getCount(), e));
						VoxClient.clickSound.play();
						if (!moreLeft) {
							clearActiveUnitStack();
						}
						updateMoney();
						control.commandAdded();
					} else if (activeUnitStackCountry.equals(c) && !world.airAttackInProgress()) {
						// If we are not bought, check to see if we are ordering to this same location. 
						// If so, switch to the next unit. 
						switchSelectedUnit(c, lastMousePressedAt);
                    } else {
						// Issue a regular move command.
        				boolean moreLeft = world.moveUnit(activeUnitStack, activeUnitStackCountry, c, getNumberOfUnits(activeUnitStack.getCount(), e));
						// "All but one" ends the selection after a single order even if units
						// remain.
						if (!moreLeft || almostAllTrigger) { 
							clearActiveUnitStack();
						}
						control.commandAdded();
					}                    
				}
			} else {
				lastMouseMovedAt = lastMousePressedAt;
				selectExcitedUnits();

				sameCountryClickCount = 0;
			}

			// See if we need to show another tip
			if (lastCountryClicked == c)
			{
				sameCountryClickCount += 1;
				
				// Repeated clicks on one country: outside the Tutorial, clicks 8 to 12 show the
				// control-click tip and click 13 on shows the right-click tip. In the Tutorial,
				// clicks 4 on show the right-click tip.
				if (sameCountryClickCount <= 12 && 
						(sameCountryClickCount <= 3 || !control.ops.mapTitle.startsWith("Tutorial"))) {
					if (sameCountryClickCount > 7) {
						showNotice("TIP: Control-click to order 5 units at a time", c.getCenter());
					}
				} else {
					Point p = c.getCenter();
					if (control.ops.mapTitle.startsWith("Tutorial")) {
						if (control.controlsID(1)) {
							p = new Point(340, 160);
						} else if (control.controlsID(2)) {
							p = new Point(p.x - 30, p.y + 4);
						} else if (control.controlsID(3)) {
							p = new Point(p.x + 38, p.y + 20);
						}
					}
					showNotice("TIP: " + (SS.isMacintosh ? "Right-click or shift-click" : "Right-click") + " to order all units at once", p);
				}
			} else {
				sameCountryClickCount = 1;
			}
			
			repaint();
			
			//	Set the lastCountryClicked var for the repeat click detection
			lastCountryClicked = c;
        }
	}
	Country lastCountryClicked = null;
	int sameCountryClickCount = 0;
	UnitStack excitedUnits;

	public int getNumberOfUnits(int totalUnits, MouseEvent e) {
		// The middle and right buttons act like shift and order the whole stack.
		boolean shift = e.isShiftDown() || e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3;
        boolean control = e.isControlDown();
        boolean alt = e.isAltDown();
        boolean meta = e.isMetaDown();

        // Placing number of armies via keypress takes precedence over modifier keys
        if (placingKey > 0 && divisionTotalOriginal > 0) {
        	usedPlacedDividerKey = true;
			usedPlacedDividerKeyCount++;
			// Need to be careful about rounding so protects user from accidentally leaving 1 or 2 armies in the origin country
			int selectedArmies = Math.min(Math.round((float)divisionTotalOriginal / placingKey), totalUnits);
			if (usedPlacedDividerKeyCount >= placingKey && (totalUnits - selectedArmies) < placingKey) {
				selectedArmies = totalUnits;
			}
			return selectedArmies;
        } else {
        	// Any click without a held number key ends a division sequence, so the next number key
        	// starts counting from zero again.
        	usedPlacedDividerKey = false;
        	usedPlacedDividerKeyCount = 0;
        }
        
        int numberOfUnits = 1;
        if (shift) {
			numberOfUnits = totalUnits;
		} else if (alt && (control || meta)) {
			numberOfUnits = Math.min(50, totalUnits);
		} else if (alt) {
			numberOfUnits = Math.min(10, totalUnits);
		} else if (control || meta) {
			numberOfUnits = Math.min(5, totalUnits);
		} else if (almostAllTrigger) {
			// All but one unit; with a stack of 1 this yields 0. The flag is read and cleared once
			// through usedZeroAttack().
			numberOfUnits = totalUnits - 1;
			usedZeroAttack = true;
		}
		
		return numberOfUnits;
	}
	
	private Country getCountryAtPoint(Point p) {
		return getCountryAtPoint(p, false);
	}
	
	// When generous, checks for a country whose bounding rectangle contains the point
	private Country getCountryAtPoint(Point p, boolean generous) {
		if (generous) {
			for (int i = 0; i < countries.size(); i++) {
				Country c = (Country)countries.get(i);
				if (c.getBounds().contains(p)) {
					return c;
				}
			}
		} else {
			for (int i = 0; i < countries.size(); i++) {
				Country c = (Country)countries.get(i);
				if (c.contains(p)) {
					return c;
				}
			}
		}
			
		return null;
	}
	
	private UnitStack getSelectableUnitStackAt(Point p) {		
		// We cannot choose units for movement while an attack is in progress. 
		if (world.airAttackInProgress()) {
			return null;
		}

		// Cannot select any units if we are watching the game. 
		if (!control.controlsAnyone()) {
			return null;
		}

		// 1000000 acts as "no match yet"; any real distance is smaller.
		UnitStack bestMatch = null;
		int bestMatchValue = 1000000;
		
		for (int j = 0; j < countries.size(); j++) {

			Country c = (Country)countries.get(j);

			Rectangle cb = c.getBounds();
			// Stacks can be drawn up to 25 pixels outside their country, so the search area is
			// widened by that much on every side.
			int extraTestSize = 25;
			Rectangle testRect = new Rectangle(cb.x - extraTestSize, cb.y - extraTestSize, cb.width + extraTestSize + extraTestSize, cb.height + extraTestSize + extraTestSize);
			if (testRect.contains(p)) {
				UnitStackGroup units = c.getUnitStackGroup();
				for (int i = 0; i < units.size(); i++) {
					UnitStack u = units.get(i);
					Point p2 = u.getDrawPoint();
					Rectangle ur = new Rectangle(p2, u.getDimension());

					if (ur.contains(p)) {
						//	determine how far the click point was from the center of the stack, 
						//	then keep the best fitting stack
						int distance = Math.abs(p.x - u.getWidth() / 2 - p2.x) 
						+ Math.abs(p.y - u.getHeight() / 2 - p2.y);
						
						if ((distance < bestMatchValue) && 
								control.controlsID(u.getOwner().getID())) {
							bestMatch = u;
							bestMatchValue = distance;
						}
					}
				}
			}
		}
		
		return bestMatch;
	}
	
	private void selectExcitedUnits() {
		// We cannot choose units for movement while an attack is in progress. 
		if (world.airAttackInProgress()) {
			return;
		}
		
		if (excitedUnits != null) {
			UnitStack clickedOn = excitedUnits;

			int origCountryID = clickedOn.getOriginalCountryID();
			Country c = world.countryWithID(origCountryID);
			
			if (!clickedOn.equals(activeUnitStack)) {
				// Clicking your own castle opens the recruit panel instead of selecting it for
				// movement.
				if (clickedOn.getUnit().isCastle() && control.controlsID(clickedOn.getOwner().getID())) {
					VoxClient.clickSound.play();
					toggleRecruitPanel(c);
					
					return;
				} else if (clickedOn.getUnit().getMovement() > 0 && control.controlsID(clickedOn.getOwner().getID())) {
					VoxClient.clickSound.play();
					
					activeUnitStack = clickedOn;
					setCursor(cursorEmpty);
					if (c == null) SS.debug("c == null in selectUnitStatckAt. uh oh");
					activeUnitStackCountry = c;
				}
			}
		}
	}
	
	/* Switches between units for movement. 
	 * Selects the unit stack under the point in this country, or clears the selection if there is none to switch to.
	 */
	private void switchSelectedUnit(Country c, Point p) {
		UnitStack clickedOn = c.getUnitStackAtPoint(p, control.getPlayer(control.getGuiOwner()));
		if (clickedOn != null && !clickedOn.equals(activeUnitStack)) {
			if (clickedOn.getUnit().getMovement() > 0 && control.controlsID(clickedOn.getOwner().getID())) {
				VoxClient.clickSound.play();
				if (excitedUnits != null)
					excitedUnits.setExcited(false);
				activeUnitStack = clickedOn;
				setCursor(cursorEmpty);
				SS.debug("visuals selected a unit group 2", 1);
				c.pushToBack(activeUnitStack);
				activeUnitStackCountry = c;
				lastMouseMovedAt = p;
			} else {
				clearActiveUnitStack();
			}
		} else {
			clearActiveUnitStack();
		}

		
	}
	
	private void clearActiveUnitStack() {
		activeUnitStack = null;
		activeStackIsBought = false;
		sameCountryClickCount = 0;
		if (excitedUnits != null) { 
			excitedUnits.setExcited(false);;
			excitedUnits = null;
		}
		setCursor(cursorSelect);
	}

	/* Ignore these methods. */
	public void mouseClicked(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {
		if (activeUnitStack != null) {
			setCursor(cursorEmpty);
		} else {
			setCursor(cursorSelect);
		}

		// Stop any auto scrolling
		scrollingState = 0;
	}

	public void mouseExited(MouseEvent e) {
		
		SS.debug("mouse left visuals: " + e, 1);
		
		setCursor(null);
		
		// Keep desired repaint area on exit
		Rectangle areaRect = lastMouseMovedAt == null ? null : new Rectangle(lastMouseMovedAt.x - 50,lastMouseMovedAt.y - 50,100,100); // mouse bubble size
		lastMouseMovedAt = null;

		// If autoscroll2 is set, start scrolling now
		if (Prefs.getBoolean("autoScroll2", false)) {
			Point exitPoint = SwingUtilities.convertPoint(this, e.getPoint(), this.getParent());

			// Checks run top, bottom, left, right; at a corner the vertical direction wins.
			if (exitPoint.getY() <= 0) {
				// top
				scrollingState = 1;
			} else if (exitPoint.getY() > this.getParent().getHeight()) {
				// bottom
				scrollingState = 2;
			} else if (exitPoint.getX() <= 0) {
				// left
				scrollingState = 3;
			} else if (exitPoint.getX() > this.getParent().getWidth()) {
				// right
				scrollingState = 4;
			}
		}

		if (areaRect != null) {
			repaint(areaRect);
		}
	}
	
	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}
	
	public void mouseMoved(MouseEvent e) {
		if (!active) {
			return;
		} else if (bonusMode) {
			// Do nothing, not even update the lastMouseMovedAt value. 
			return;
		} else {
			lastMouseMovedAt = e.getPoint();
			countryUnderMouse = getCountryAtPoint(lastMouseMovedAt);
			// So it is not necessary to be precise enough when under/over
			if (countryUnderMouse == null) {
				countryUnderMouse = getCountryAtPoint(lastMouseMovedAt, true);
			}
		}
		
		if (!undoTriggerPressed) {
			if (activeUnitStack == null) {	
				UnitStack over = getSelectableUnitStackAt(lastMouseMovedAt);
					
				// Both the previous and the new excited stack are repainted so their highlight
				// changes show.
				if (over != excitedUnits) {
					if (over != null) {
						setCursor(cursorOverUnit);

						// Remove the last unit, if any. 
						if (excitedUnits != null) {
							excitedUnits.setExcited(false);
							if (excitedUnits.getUnit().isCastle()) {
								excitedUnits.getOriginalCountry(world).pushToFront(excitedUnits);
							}
							repaint(excitedUnits.getBounds());
						}
						
						excitedUnits = over;
						over.setExcited(true);
						
						// The unit may sit outside the country under the mouse. 
						if (countryUnderMouse == null) {
							// The stack may lie in the widened margin outside every country; fall
							// back to its home country.
							countryUnderMouse = over.getOriginalCountry(world);
						}
						countryUnderMouse.pushToBack(over);

						repaint(over.getBounds());
					} else if (excitedUnits != null) {
						excitedUnits.setExcited(false);
						if (excitedUnits.getUnit().isCastle()) {
							excitedUnits.getOriginalCountry(world).pushToFront(excitedUnits);
						}
						setCursor(cursorSelect);
						repaint(excitedUnits.getBounds());
						excitedUnits = null;
					}
				} 
			} else {
				// The active unit is moving around, so repaint around it 
				Rectangle unitRect = new Rectangle(lastMouseMovedAt.x - 50, lastMouseMovedAt.y - 50, 100, 100);
				if (activeUnitStack.getDrawPoint() != null) {
					unitRect = unitRect.union(new Rectangle(activeUnitStack.getDrawPoint().x -50, activeUnitStack.getDrawPoint().y - 50, 100, 100));
				}
				repaint(unitRect);
			}
		}

		// To cause auto scrolling if we move towards the left
		if (SwingUtilities.convertPoint(this, lastMouseMovedAt, this.getParent()).getX() < 2) {
			scrollingState = 3;
		}
	}
	
	public boolean isFocusable() {
		return true;
	}
	
	StringBuffer keyPressedBuffer = new StringBuffer();
	public void keyPressed(KeyEvent e) {
		// Number keys divide the selected stack
		if (e.getKeyCode() == KeyEvent.VK_1) {setPlacingKey(1);}
		else if (e.getKeyCode() == KeyEvent.VK_2) {setPlacingKey(2);}
		else if (e.getKeyCode() == KeyEvent.VK_3) {setPlacingKey(3);}
		else if (e.getKeyCode() == KeyEvent.VK_4) {setPlacingKey(4);}
		else if (e.getKeyCode() == KeyEvent.VK_5) {setPlacingKey(5);}
		else if (e.getKeyCode() == KeyEvent.VK_6) {setPlacingKey(6);}
		else if (e.getKeyCode() == KeyEvent.VK_7) {setPlacingKey(7);}
		else if (e.getKeyCode() == KeyEvent.VK_8) {setPlacingKey(8);}
		else if (e.getKeyCode() == KeyEvent.VK_9) {setPlacingKey(9);}
		
		if (e.getKeyCode() == KeyEvent.VK_Z) {
			almostAllTrigger = true;
			repaint();
		}
		
		cacheModKeys(e);

		// stringTyped will keep track of what the last few buttons were typed, so we can interpret long-key sequences. 
		keyPressedBuffer.append(e.getKeyChar());
		// Only the last 15 typed characters are kept, enough for the typed sequences below.
		// Non-character keys also append a character and break a sequence.
		if (keyPressedBuffer.length() > 15) {
			keyPressedBuffer.deleteCharAt(0);
		}
		String stringTyped = keyPressedBuffer.toString().toLowerCase();
		
		// Each full sequence toggles its flag, so typing it again undoes it.
		if (stringTyped.endsWith("nolab")) {
			hideBonusLabels = !hideBonusLabels;
			repaint();
		}
		
		if (stringTyped.endsWith("yeslab")) {
			showBonusLabels = !showBonusLabels;
			repaint();
		}
		
		if (stringTyped.endsWith("noarm")) {
			hideArmies = !hideArmies;
			repaint();
		}
	}

	public void keyReleased(KeyEvent e) {
		// Releasing any key, even a modifier, ends the number-key division.
		if (placingKey > 0) {
			setPlacingKey(0);
		}
		if (e.getKeyCode() == KeyEvent.VK_Z) {
			almostAllTrigger = false;
			repaint();
		}
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			escapeKeyPressed();
		}
		
		cacheModKeys(e);
	}
	
	public void escapeKeyPressed() {
		SS.debug("Escape pressed", 1);

		if (activeUnitStack != null) {
			clearActiveUnitStack();
			repaint();
		} else if (VoxClient.fullscreen) {
			control.goFullscreen();
		}
	}
	
	private int placingKey = 0;
	// For multi placing of units
	private int divisionTotalOriginal = 0;
	private int usedPlacedDividerKeyCount = 0;
	private boolean usedPlacedDividerKey = false;
	private boolean usedZeroAttack = false;
	
	public void setPlacingKey(int divisionFactor) {
		// Held keys auto-repeat keyPressed. Returning on an unchanged key keeps a repeat from
		// resetting divisionTotalOriginal and the click count in the middle of a division.
		if (placingKey == divisionFactor)
			// No change, no need to do anything but wait for the next change on the keyboard. 
			return;
		
		placingKey = divisionFactor;
		
		if (placingKey > 0 && activeUnitStack != null) {
			// The magic number 99 acts just like the 'z' key was pressed. 
			if (placingKey == 99) {
				almostAllTrigger = true;
			} else {
				almostAllTrigger = false;
				// Snapshot the stack size at the moment the key goes down. Later clicks divide
				// this fixed total, so each part stays the same size as the stack shrinks.
				divisionTotalOriginal = activeUnitStack.getCount();
				usedPlacedDividerKeyCount = 0;
			}
		} else {
			almostAllTrigger = false;
			divisionTotalOriginal = 0;
			usedPlacedDividerKeyCount = 0;
		}
		
		SS.debug("Visuals.setPlacingKey(" + divisionFactor + "), divisionTotalOriginal=" + divisionTotalOriginal, 1);
		
		repaint();
	}
	
	public boolean usedPlacedDividerKey() {
		// Read-and-clear: each true value is reported to exactly one caller.
		boolean wasValue = usedPlacedDividerKey;
		usedPlacedDividerKey = false;
		return wasValue;
	}
	public boolean usedZeroAttack() {
		boolean wasValue = usedZeroAttack;
		usedZeroAttack = false;
		return wasValue;
	}
	
	protected void cacheModKeys(KeyEvent e) {
		boolean oldShiftPressed = shiftPressed;
		boolean oldAltPressed = altPressed;
		boolean oldMetaPressed = metaPressed;
		boolean oldControlPressed = controlPressed; 
		
		shiftPressed = e.isShiftDown();
		altPressed = e.isAltDown();
		metaPressed = e.isMetaDown();
		controlPressed = e.isControlDown();
		
		// Only repaint if a key has changed. 
		if (shiftPressed != oldShiftPressed || altPressed != oldAltPressed || metaPressed != oldMetaPressed || controlPressed != oldControlPressed) {
			repaint();
		}
	}
	
	public void focusGained(FocusEvent e) { }
	
	public void focusLost(FocusEvent e) {
		boolean oldShiftPressed = shiftPressed;
		boolean oldAltPressed = altPressed;
		boolean oldMetaPressed = metaPressed;
		boolean oldControlPressed = controlPressed; 
		
		// Key releases that happen after focus is lost are never seen, so the modifiers are reset
		// to avoid them sticking on.
		shiftPressed = false;
		altPressed = false;
		metaPressed = false;
		controlPressed = false;
		almostAllTrigger = false;
		
		// Only repaint if a key has changed. 
		if (shiftPressed != oldShiftPressed || altPressed != oldAltPressed || metaPressed != oldMetaPressed || controlPressed != oldControlPressed) {
			repaint();
		}
	}
	
	public void keyTyped(KeyEvent e) { }
	
	public String toString() {
		return "<Visuals>";
	}

	/* Clears the active unit selection at the end of a round. */
	public void endOfRound() {
		clearActiveUnitStack();
		
		// Update the info Panel
		if (infoPanel != null) {
			infoPanel.fireTableDataChanged();
		}
	}
	
	private boolean activeStackIsBought = false;
	private UnitStackGroup placingUnits;
	
	/* Give the visuals a list of units that need to be placed. 
	 */
	public void placeUnits(UnitStackGroup placingUnits) {
		this.placingUnits = placingUnits;
	}
	
	private boolean thereAreUnitsToPlace() {
		return placingUnits != null && placingUnits.size() > 0;
	}
	
	public boolean isOpaque() {
		return true;
	}
	
	public void doneBuying() {
		if (buyPanel != null) {
			buyPanel.clearActiveUnitPanel();
			remove(buyPanel);
		}
		// Only a bought stack belongs to the recruit panel; a stack selected for movement stays
		// selected.
		if (activeStackIsBought) {
			clearActiveUnitStack();
		}
		repaint();
		buyPanelIsVisable = false;
	}

	public void setPlacerUnits(UnitStack placer) {
		activeUnitStack = placer;
		activeStackIsBought = true;
		sameCountryClickCount = 0;
		repaint();
	}

	protected boolean active = false;
	
	float flashCountryAlpha;
	boolean flashCountryAlphaDescending;

	static {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Point cursorHotSpot = new Point(0, 0);
		cursorEmpty = toolkit.createCustomCursor(GraphicsTool.getImageFromJAR("cursor_empty.png"), cursorHotSpot, "empty");
		cursorSelect = toolkit.createCustomCursor(GraphicsTool.getImageFromJAR("cursor_selecting.png"), cursorHotSpot, "selecting");
		cursorOverUnit = toolkit.createCustomCursor(GraphicsTool.getImageFromJAR("cursor_over_unit.png"), cursorHotSpot, "overunit");
	}
	
	public void setActive(boolean newState) {
		active = newState;
	}
	
	@Override
	public JToolTip createToolTip() {
		MultiLineToolTip tip = new MultiLineToolTip();
		tip.setComponent(this);
		return tip;
	}

	public String getToolTipText(MouseEvent event) {
 		// Tooltips use only the exact shape test, with no bounding-box fallback.
 		Country c = getCountryAtPoint(event.getPoint());
 		
		if (c != null) {
			int cont = c.getContinentID(); 
			Continent continent = control.getContinent(cont);
			// An empty name shows as "territory". The continent line adds "1/N of" only for
			// continents with more than one country.
			return ("".equals(c.getName()) ? "territory" : c.getName()) 
						+ ((c.getBonus() != 0) ? " " + Translator.getString("bonus") + ": " + c.getBonus() : "")
						+ ((continent.getBonus() != 0) ? 
								"\n" + (control.getContinentSize(continent) > 1 ? ("1/" + control.getContinentSize(continent) + " " + Translator.getString("oftooltip") + " ") : "") + continent.getName() + " " + "" + Translator.getString("bonus") + ": " + continent.getBonus()
								: "");
		}
		
		return null;
	}

	public void setLoadText(String text) {
		loadText = text;

		// Ticking starts only once loading is done. Until then advanceFrames does not run for this
		// view.
		if (text == null) {
			Ticker.keepMeTicking(this);
		}

		repaint();
	}

	private BufferedImage createBackgroundImage(Graphics2D screenG) {
		
		BufferedImage image;
		// Progress messages are shown only when building off-screen without a screen Graphics.
		boolean setLoadText = (screenG == null);
		
		if (screenG == null) {
			if (control == null)
				return null;
			
			if (setLoadText) {
				setLoadText("creating image buffer");
			}
			
			if (control == null || displayWidth < 1 || displayHeight < 1)
				return null;
			
			image = GraphicsTool.createBufferedImage(displayWidth, displayHeight, Transparency.TRANSLUCENT);
		} else {
			GraphicsConfiguration gc = screenG.getDeviceConfiguration();
			image = gc.createCompatibleImage(displayWidth, displayHeight, Transparency.TRANSLUCENT);
		}
		
		Graphics2D backG = image.createGraphics();
		backG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		if (setLoadText) {
			setLoadText("rendering background");
		}
		
		if (background != null) {
			backG.drawImage(background, 0, 0, displayWidth, displayHeight, this);
		}
		
		if (setLoadText) {
			setLoadText("rendering foreground");
		}
		
		drawForeground2(backG);
		
		// Sources are released only if an older combined image is still set. loadTheme clears
		// mapBackground whenever it sets a foreground, so after a theme load they are kept.
		if (mapBackground != null) {
			background = null;	// done with these, so let them go
			foreground = null;
		}
			
		if (setLoadText) {
			setLoadText("rendering lines");
		}
		
		GraphicsTool.drawLines(backG, lines, linesColor);
		
		if (setLoadText) {
			setLoadText("rendering shapes");
		}
		
		int borderWidth = control.ops.borderWidth; 

		if (borderWidth > 0) {
			contBorderColor = GraphicsTool.transparent(Color.cyan, 0.44f);
			backG.setColor(contBorderColor);
			// Black outline first; continent colors of the same width are drawn over it.
			backG.setColor(Color.BLACK);
			backG.setStroke(new BasicStroke(borderWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for (int i = 0; i < countries.size(); i++) {
				Country c = (Country)countries.get(i);
				backG.draw(c.getShape());
			}
			
			backG.setStroke(new BasicStroke(borderWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for (int i = 0; i < countries.size(); i++) {
				Country c = (Country)countries.get(i);
				backG.setColor(control.getContinentColor(c.getContinentID()));
				backG.draw(c.getShape());
			}
		}

		backG.dispose();
		
		return image;
	}
	
	/*	Draws the foreground image clipped to each land country's shape. */
	private void drawForeground2(Graphics2D g) {
		if ( foreground == null ) {
			SS.debug("Vox Visuals: drawForeground2 called with foreground == null!", 1);
			return;
		}

		Shape oldClip = g.getClip();
		g.setClip(null);
		for(int i = 0; i < countries.size(); i++) {
			Country c = (Country)countries.get(i);
			if ( !c.isWater() ) {
				// The foreground texture is shown only inside land countries; water keeps the
				// background.
				g.setClip(c.getShape());
				g.drawImage(foreground, 0, 0, displayWidth, displayHeight, null); 
			}
		}
		g.setClip( oldClip );
	}

	
	public void loadTheme(String named) {
		SS.debug("loadTheme: " + named, 1);
		
		boolean changed = false;
		
		try
		{
			if (named == null) {
				named = Prefs.get("theme", "Black");
			}
			
			if (currentTheme != null && !named.equals(currentTheme)) {
				changed = true;
			}
			
			currentTheme = named;
			
			background = null;
			foreground = null;
			overground = null;
			linesColor = Color.WHITE;
			
			//
			// Try to read theme from disk
			//
			boolean foundTheme = false;
			String[] themeLocations = new String[1];
			themeLocations[0]=DesktopTool.supportFolderPath() + "Themes"+ File.separator+named;

			for (int l = 0; l < themeLocations.length; l++) {
				try {
					File themeDir = new File(themeLocations[l]);
					if (themeDir != null && themeDir.isDirectory()) {
						foundTheme = true;
						File[] themeFiles = themeDir.listFiles();

						for (int i = 0; i < themeFiles.length; i++) {
							String lowerName = themeFiles[i].getName().toLowerCase();
							// A file named black.color in the theme folder switches the border
							// lines to black.
							if (themeFiles[i].getName().equalsIgnoreCase("black.color")) {
								linesColor = Color.BLACK;
							} else if (lowerName.startsWith("background.")) {
								setLoadText("loading background");
								background = new ImageIcon(themeFiles[i].getPath()).getImage();
							} else if (lowerName.startsWith("foreground.")) {
								setLoadText("loading foreground");
								foreground = new ImageIcon(themeFiles[i].getPath()).getImage();
								// Indicate that a custom foreground is being used
								customForeground = true;
								mapBackground = null;			// get rid of the old one in case we are changing foregrounds
							} else if (lowerName.startsWith("overground.")) {
								setLoadText("loading overground");
								overground = new ImageIcon(themeFiles[i].getPath()).getImage();
							} else if (lowerName.equals("unit_castle.png") || lowerName.equals("unit_knight.png") || lowerName.equals("unit_pawn.png") || lowerName.startsWith("updater")) {
								// Silently ignore these classes of files. 
							} else {
								System.out.println(themeFiles[i].getName() + " was not loaded as an theme file");
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			//
			//	Theme not on disk: use the default and ask the plugin manager for it
			//
			if (!foundTheme) {
				SS.debug("Vox -> Couldn't find the specified theme (" + named + ")", 1);

				// Set default (black) and return
				desiredTheme = named;
				setForeground();
				mapBackground = createBackgroundImage(null);		// set up the static background image for drawing
				if (!"black".equalsIgnoreCase(named)) {
					PluginManager.getInstance().lookForTheme(named, control.window);
				}
				return;
			}
			
			/*	Use the default foreground if the theme has no custom image. */
			if (foreground == null ) { setForeground(); }
			
			//	Write-out this theme as the last loaded one:
			Prefs.put("theme", named);
			mapBackground = createBackgroundImage(null);		// set up the static background image for drawing
		}
		catch(OutOfMemoryError memerr)
		{
		    memerr.printStackTrace();
		    setLoadText("Out of Memory Error V - " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " +System.getProperty("os.arch") + ", VM: " + System.getProperty("java.version") + " / " + System.getProperty("java.class.version") + ", maxmem " + (java.lang.Runtime.getRuntime().maxMemory()/1000000L));
		} 
		catch(Throwable exc)
		{
		    exc.printStackTrace();
		}

		// loadText is left non-null, so the map stays hidden until a caller clears it, as
		// setCountries and reloadTheme do.
		setLoadText("loading more resources");
	}
	
	private void setForeground() {
		foreground = GraphicsTool.getImageFromJAR("foreground.jpg");
		// Indicate that the default foreground is being used
		customForeground = false;
		mapBackground = null;				// get rid of the old one in case we are changing foregrounds		
	}

	/* Draw the overground image on top of the map. */
	private void drawOverground(Graphics2D g) {
		if (overground != null) {
			g.drawImage(overground, 0, 0, displayWidth, displayHeight, null);
		}
	}

	// Empty for now
	private void drawExplosions(Graphics2D g) {
	}
	
	// Toggles the player info panel. 
	public void toggleContainsPlayerInfo() {
		setContainsPlayerInfo(!drawInfoPanel);
	}

	public void setContainsPlayerInfo(boolean drawInfoPanelNew) {
		if (infoPanel != null) {
			remove(infoPanelView);
			infoPanel.exitSlaveMode();
			infoPanel = null;
			infoPanelView = null;
		}

		if (drawInfoPanelNew) {
			try
			{
				boolean userInitiated = false;
				infoPanel = new PlayerInfoController(control);
				infoPanel.show(control, userInitiated, true);
				infoPanelView = infoPanel.getViewAndEnterSlaveMode();
			}
			catch (Throwable e) 
			{
				e.printStackTrace();
			}

			String pointString = control.playerInfoPointString;
			// The stored location may be the literal text "null"; that is treated like no
			// location.
			if (pointString != null && !"null".equals(pointString)) {
				Point p = GraphicsTool.pointFromString(pointString);
				// Negative coordinates clamp to 0, while coordinates past the display reset to 0
				// rather than to the edge.
				if (p.x < 0) {
					p.setLocation(0, p.y);
				}
				if (p.y < 0) {
					p.setLocation(p.x, 0);
				}
				if (p.x > displayWidth) {
					p.setLocation(0, p.y);
				}
				if (p.y > displayHeight) {
					p.setLocation(p.x, 0);
				}
				infoPanelView.setLocation(p);
			} else {
				// DEFAULT Player Info Table location
				infoPanelView.setLocation(0, 0);
			}
			add(infoPanelView);
		}
		
		drawInfoPanel = drawInfoPanelNew;
		
		repaint();
	}

	public void moveInfoPanel(int x, int y) {
		if (!drawInfoPanel)
			return;
		
		Point oldLocation = infoPanelView.getLocation();
		
		// The panel may go up to 200 pixels off the left and 50 off the top, but at least 50
		// pixels always stay inside on the right and bottom.
		int newX = Math.max(oldLocation.x + x, -200);
		newX = Math.min(newX, getWidth() - 50);
		int newY = Math.max(oldLocation.y + y, -50);
		newY = Math.min(newY, getHeight() - 50);
		infoPanelView.setLocation(newX, newY);		
	}
	
	public void toggleBonusView() {
		bonusMode = !bonusMode;
		repaint();
	}
	
	private Rectangle addFlashingCountriesToRedrawArea(Rectangle redrawArea) {
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country)countries.get(i);
	
			if (c.flashing) 
			{
				Rectangle cRect = c.getBounds();
				if (redrawArea == null)
				{
					redrawArea = cRect;
				} else 
				{
					redrawArea = redrawArea.union(cRect);					
				}
			}
		}
		
		return redrawArea;
	}
	
	protected void orderExplosion(int code) {
		orderExplosion(code, false);
	}
	
	protected void orderExplosion(int code, boolean nuke) {
		Country c = world.countryWithID(code);
		
		// Random.nextInt needs a positive bound, so the country's bounds must have a nonzero width
		// and height.
		Point loc = new Point((int)c.getBounds().getX() + rand.nextInt((int)c.getBounds().getWidth()), (int)c.getBounds().getY() + rand.nextInt((int)c.getBounds().getHeight()));
		orderExplosionAtPoint(loc, nuke);
	}

	private void orderExplosionAtPoint(Point loc, boolean nuke) {
		synchronized(dirtyRectLock) {	
			// Find a free place in the list. 
			// Start by randomly picking a cell. 
			int start = rand.nextInt(animationPoint.length);
			for (int c = 0; c < animationPoint.length; c++) {
				int i = (start + c) % animationPoint.length;
				
				if (animationPoint[i] == null) {
					animationFrameCount[i] = 0;
					if (nuke) {
						animationNumber[i] = 0;
					} else {
						// The NUKE animation is the first entry in the explosion frame array, so skip it. 
						animationNumber[i] = rand.nextInt(explosionFramesArrays.length - 1) + 1;
					}
					animationPoint[i] = new Point(loc.x - (animationFrameSize[animationNumber[i]].width / 2), loc.y - (animationFrameSize[animationNumber[i]].height / 2));
					return;
				}
			}
		}
	}
	
	public void advanceFrames() {
		Rectangle redrawArea = null;

		// Advance country texture. 
		if (flashCountryAlpha < 0.4) {
			flashCountryAlphaDescending = false;
		} else if (flashCountryAlpha > 0.95) {
			flashCountryAlphaDescending = true;
		}
		if (flashCountryAlphaDescending) {
			flashCountryAlpha -= 0.03;
		} else {
			flashCountryAlpha += 0.03;
		}
		redrawArea = addFlashingCountriesToRedrawArea(redrawArea);
		
		// Advance notices.
		List currentNotices = notices;
		if (currentNotices != null) {
			synchronized(currentNotices) {
			for (int i = 0; i < currentNotices.size(); i++) {
				VisualsNotice n = (VisualsNotice)currentNotices.get(i);
				
				// A finished notice still needs one more repaint of its area so its last pixels
				// are cleared. drawNotices then removes it.
				if (!n.stillDrawing()) {
					if (redrawArea == null) {
						redrawArea = n.getBounds(null);
					} else {
						redrawArea = redrawArea.union(n.getBounds(null));
					}
				}
			}
			}
		}
		
		dirtyRect(redrawArea); // ignores a null argument
		
		// All dirty areas collected since the last tick are repainted in one call, then the area
		// is reset.
		Rectangle toRepaint;
		synchronized(dirtyRectLock) {
			toRepaint = dirtyRect;
			dirtyRect = null;
		}
		if (toRepaint != null) {
			repaint(toRepaint);
		}
		
		if (scrollingState > 0) {
			Runnable scroll = new Runnable() {
				public void run()
				{
					// Auto scroll moves 10 pixels per tick. It continues until mouseEntered sets
					// scrollingState back to 0.
					int increment = 10;
					if (scrollingState == 1) {
						// Scroll up
						JScrollBar bar = control.scroller.getVerticalScrollBar();
						bar.setValue(bar.getValue() - increment);
					} else if (scrollingState == 2) {
						// Scroll down
						JScrollBar bar = control.scroller.getVerticalScrollBar();
						bar.setValue(bar.getValue() + increment);
					} else if (scrollingState == 3){
						// Scroll left
						JScrollBar bar = control.scroller.getHorizontalScrollBar();
						bar.setValue(bar.getValue() - increment);
					} else if (scrollingState == 4) {
						// Scroll right
						JScrollBar bar = control.scroller.getHorizontalScrollBar();
						bar.setValue(bar.getValue() + increment);
					}
				}
			};
			
			// Scroll bars are Swing components, so they are changed on the event thread and not on
			// the ticker's thread.
			EventThread.runInEventThread(scroll);
		}
	}
	
	// Expands the given dirtyRect with the bounds of rect. 
	void dirtyRect(Rectangle r) {
		if (r == null)
			return;
		
		synchronized(dirtyRectLock) {
			if (dirtyRect == null) {
				dirtyRect = r;
			} else {
				dirtyRect = r.union(dirtyRect);
			}
		}
	}

	public void repaint(Rectangle r) {
		// Work on a copy so the caller's rectangle, which may be a stack's or notice's live
		// bounds, is never grown in place.
		r = new Rectangle(r);
		// Every partial repaint in this class gets a 30 pixel margin on each side, so bubbles,
		// arrows and labels that spill past an object's bounds are redrawn too. A 100x100 area
		// becomes 160x160.
		r.grow(30, 30);
		        
		if (r.height < 40) {
			r.grow(0, 40 - r.height);
		}

		if (r.width < 40) {
			r.grow(40 - r.width, 0);
		}
		
		super.repaint(r);
	}
	
	public void showNotice(String text, Point op) {
		showNotice(text, op, 5000);
	}
	public void showNotice(String text, Point op, long length) {
		if (notices == null) {
			notices = new Vector();
		}

		// Notices are kept at least 100 pixels from the left and 70 from the top so they do not
		// get cut off at the edge.
		Point p = new Point(Math.max(100, op.x), Math.max(70, op.y));
		
		SS.debug(p.x + "," + p.y + " notice: " + text, 1);
		
		VisualsNotice n = new VisualsNotice(text, p, length);

		notices.add(n);
		
		repaint(n.getBounds());
	}

	// Draws all notices, and removes those that are finished drawing. 
	public void drawNotices(Graphics2D g) {
		if (notices == null) {
			return;
		}
		
		Font font = g.getFont();
		// i-- after removing keeps the next notice from being skipped, since the list shifts down
		// by one.
		synchronized(notices) {
		for (int i = 0 ; i < notices.size(); i++) {
			VisualsNotice n = (VisualsNotice)notices.get(i);
			boolean stillDrawing = n.draw(g);
			if (!stillDrawing) {
				notices.remove(n);
				repaint(n.getBounds(font));
				i--;
			}
		}
		}
	}
	
	RecruitPanel buyPanel;
	
	public void toggleRecruitPanel() {
		toggleRecruitPanel(null);
	}
	
	public void toggleRecruitPanel(Country c) {
		if (!buyPanelIsVisable && control.controlsAnyone()) {
			if (gameOverText == null) {
				buyingRound(c);
			}
		} else {
			doneBuying();
		}
	}	
	
	protected void buyingRound(Country c) {
		boolean firstTime = false;
		
		if (buyPanel == null) {
			firstTime = true;
			buyPanel = new RecruitPanel(control);
		} 
		
		if (c == null) {
			c = getCastleCountry();
		}
		
		int x = 0;
		int y = 0;
		int recruitHeight = 140;
		int recruitWidth = 190;
		int buffer = 10;
		
		if (c != null) {
			// Attempt to put the recruit panel to the right of the castle rectangle. 
			x = c.getBounds().x + c.getBounds().width + buffer;
			y = c.getBounds().y;
			
			// Placement order is right of the castle country, then left, then centered below, then
			// centered above. Each later step overrides the earlier ones when there is no room.
			if (x + recruitWidth > displayWidth) {
				// If no room, try to put it to the left
				x = c.getBounds().x - recruitWidth - buffer;
			}
			
			// Snap to the top edge
			if (y < 10) {
				y = 0;
			}
			
			if (x < 0) {
				// If no room, put it below and centered. 
				x = c.getBounds().x + c.getBounds().width / 2 - recruitWidth / 2;
				y = c.getBounds().y + c.getBounds().height + buffer;
			}
			
			if (y + recruitHeight > displayHeight) {
				// If no room below, put it above and centered. 
				x = c.getBounds().x + c.getBounds().width / 2 - recruitWidth / 2;
				y = c.getBounds().y - recruitHeight - buffer;
			}
		}
		
		// Set the position of the recruit panel
		buyPanel.setLocation(x, y);
		buyPanel.updateMoney();
		add(buyPanel);
		// Z-order 0 paints the panel above the info panel and any other children.
		setComponentZOrder(buyPanel, 0);
		buyPanelIsVisable = true;
		buyPanel.revalidate();
		repaint();
	}
	
	protected void updateMoney() {
		// Update the recruit panel button
		control.updateRecruitButton();

		// If ready, paint the Recruit (Buy) Panel
		if (buyPanel != null) {
			buyPanel.updateMoney();
			buyPanel.repaint();
		}
	}
	
	public void gameOver(final StatsHistory statsHistory) {
		// End text is wrapped at 50 characters per line.
		gameOverText = StringTool.wrapLines(statsHistory.getEndText(), 50);
		
		Runnable chartRunnable = new Runnable(){

			public void run() 
			{
				chart = statsHistory.getChart(control);
				if (chart != null) {
					chart.setLocation(0, 0);
					Dimension dim = new Dimension(Visuals.this.displayWidth, Visuals.this.displayHeight);
					chart.setSize(dim);
					add(chart);
					setComponentZOrder(chart, 0);
				}
				
				repaint();
			}
			
		};
		
		try
		{
			// Must not be called on the event dispatch thread, because invokeAndWait rejects calls
			// from that thread.
			SwingUtilities.invokeAndWait(chartRunnable);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void setPlayerID(int ID) {
		doneBuying();
		// Dropping the panel makes buyingRound build a new one for the new player.
		buyPanel = null;
	}
	
	public boolean playerHasCastleInRegion(int x, int y, int width, int height) {
		Rectangle region = new Rectangle(x, y, width, height);
		
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country)countries.get(i);
			if (c.hasCastle()) {
				UnitStack castle = c.getCastle();
				if (control.controlsID(castle.getOwner().getID()) && c.getBounds().intersects(region)) {
					SS.debug(c.getBounds() + " intersects " + region);
					return true;
				}
			}
		}
		
		return false;
	}
	
	public Country getCastleCountry() {
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country)countries.get(i);
			if (c.hasCastle(control.getPlayer(control.getGuiOwner()))) {
				return c;
			}
		}

		return null;
	}
	
	public Country getCastleCountry(int ownerID) {
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country)countries.get(i);
			if (c.hasCastle() && c.getOwner().getID() == ownerID) {
				return c;
			}
		}

		return null;
	}
	
	public Country getLargestCountry(int ownerID) {	
		int largestCount = 0;
		Country largestCountry = null;
		
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country)countries.get(i);

			if (c.getOwner().getID() == ownerID) {
				int count = c.getUnitCosts(ownerID);
				// Give a bonus for countries with castles
				if (c.hasCastle()) {
					// A castle doubles a country's weight, so 10 in unit costs with a castle beats
					// 15 without one. Returns null when no owned country scores above 0.
					count *= 2;
				}
				
				if (count > largestCount) {
					largestCount = count;
					largestCountry = c;
				}
			}
		}
		
		return largestCountry;
	}
	
	public Point getCastlePoint() {
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country)countries.get(i);

			if (c.hasCastle() && control.controlsID(c.getOwner().getID())) {
				return c.getCenter();
			}
		}
		
		return null;
	}

	// Reloads the theme in every view that is waiting for it. 
	public static void reloadTheme(final String theme) {
	    // Cached images are released only when at least one view exists to reload them.
	    if (viewList.size() > 0) {
	    	try {
	    		GraphicsTool.releaseManagedImagesColored();
	    		GraphicsTool.releaseManagedImages();
	    	} catch (Exception e) {
	    		// Unimportant stuff. 
	    	}
	    }

	    int n = viewList.size();
		for (int i = 0; i < n; i++) {
			Visuals view = (Visuals)viewList.get(i);
			
			SS.debug("reloadTheme(" + theme + ") desiredTheme=" + view.desiredTheme);
			
			if (theme.equals(view.desiredTheme)) {
				// Only views waiting for this theme reload. desiredTheme is cleared first, and
				// loadTheme sets it again if the theme is still missing.
				view.desiredTheme = null;
				
				view.loadTheme(theme);
				view.setLoadText(null);
			}
		}
	}

	void kill() {
		this.removeMouseListener(this);
		this.removeMouseMotionListener(this);
		this.removeKeyListener(this);
		this.removeFocusListener(this);
		// viewList is static; without this removal it would keep the killed view alive and
		// reloadTheme would still reach it.
		viewList.remove(this);
		Ticker.stopMeTicking(this);
		
		control = null;
		mapBackground = null;
		contLabelLocation = null;
		contName = null;
		background = null;
		foreground = null;
		overground = null;
		if (world != null) {
			world.killed = true;   // The world may still be referenced from a pending awt event. 
		}	
		world = null;
	}
	
	public void lostServer() {
		gameOverText = "No connection to game server";
		repaint();
	}

	protected void restart() {
		notices = null;
	}

	public void setExtraLines(List lines) {
		this.lines = lines;
		// Move the lines drawn above the countries into aboveLines
		for (int j = lines.size() - 1; j > -1; j--) {
			ExtraLine line = (ExtraLine)lines.get(j);
			if (line.above) {
				lines.remove(line);
				if (aboveLines == null) aboveLines = new ArrayList();
				aboveLines.add(line);
			}
		}
	}
	
	public void resizeExtraLines(double currentZoom) {
		if (lines != null) {
			for (int j=0; j<lines.size(); j++) {
				ExtraLine line = (ExtraLine)lines.get(j);
				line.resize(currentZoom);
			}
		}
		if (aboveLines != null) {
			for (int j=0; j<aboveLines.size(); j++) {
				ExtraLine line = (ExtraLine)aboveLines.get(j);
				line.resize(currentZoom);
			}
		}
	}
}
