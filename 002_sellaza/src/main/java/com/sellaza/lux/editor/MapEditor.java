/*
 * Provides an interactive editor for game maps: the user draws country outlines, connects
 * neighbours, groups countries into continents, adds decorative lines, and saves everything as an
 * XML board file. One mode integer, chosen from the mode combo box or a menu accelerator, decides
 * how paintComponent draws the map and how the mouse and key handlers read input. Most edits
 * become EditorCommand objects run through doCommand, so they land on the undo list. Drags move
 * things live, and the release puts them back at the pressed position before running the command.
 * The shapes, continents and two line lists are shared by loading, saving, resizing and commands.
 * clear must run before a load, and kill drops these lists when the window closes.
 */
package com.sellaza.lux.editor;

import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.ExtraLine;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.StringTriple;
import com.sellaza.tools.SwingTool;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSApplicationGUI;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSCheckBox;
import com.sellaza.widgets.SSCheckBoxMenuItemBinding;
import com.sellaza.widgets.SSColorWell;
import com.sellaza.widgets.SSComboBox;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSMenuItem;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSRootPane;
import com.sellaza.widgets.SSTextField;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * The panel registers itself for its own mouse, motion and key events in the constructor.
 * initWindow adds it as the frame's window listener and as the root panel's component listener, so
 * a single object handles all five listener interfaces.
 */
public class MapEditor extends JPanel implements MouseListener, KeyListener, MouseMotionListener, WindowListener, ComponentListener 
{
	// Modes:
	private int mode;
	/**
	 * Modes 0 to 8 are fixed and sit at the same positions in both mode lists built by initWindow,
	 * so they work in the lux and the vox variant alike.
	 */
	private static final int SHAPE_DRAW 		= 0;
	private static final int SHAPE_STOCK 		= 1;
	private static final int SHAPE_EDIT 		= 2;
	private static final int SHAPE_MOVE 		= 3;
	private static final int SHAPE_ADJOINING 	= 4;
	private static final int SHAPE_INFO 		= 5;
	private static final int CONT_SET 			= 6;
	private static final int CONT_INFO 			= 7;
	private static final int LINES 				= 8;
	/**
	 * These mode values are static and not final. initWindow sets them for its own mode list,
	 * and that changes them for every editor in the same run. A mode value must equal its position in
	 * modeBox, because setMode receives modeBox.getSelectedIndex(). Values 99, 999 and -999 match
	 * no position, so those modes cannot be chosen from the box.
	 */
	private static int SHAPE_ARMY 				= 9;
	private static int PI_LOCATION				= 10;
	private static int PREVIEW 					= 11; 
	private static int VOX_POINTS 				= 99; 
	private static int PLAYER_PANEL 			= 99;
	private static int INFO_PANEL 				= 99;
	
	
	/**
	 * This folder path is relative to DesktopTool.supportFolderPath(). The open dialog uses it as
	 * its default directory when no directory was remembered, and saveBoardWithFilename always
	 * writes into it.
	 */
	private String savedMapDir;
	
	// Info widgets:
	private SSTextField infoField4;
	/**
	 * The fields are indexed 0, 1 and 2 for pawns, knights and castles, matching the labels built
	 * in enterShapeInfoMode. setActiveIndex addresses indices 0 to 2 directly, so
	 * numberOfVoxUnitsToShow must stay at least 3.
	 */
	private SSTextField[] voxUnitCount;
	private int numberOfVoxUnitsToShow = 3;
	/**
	 * mousePressed in VOX_POINTS mode sets this to the index of the vox point under the mouse, or
	 * a negative value when no shape reports a point there. The drag and release handlers only act
	 * when it is above -1.
	 */
	private int voxPointIndex;

	
	/**
	 * mousePressed and mouseDragged use the selected index of this combo box directly as an index
	 * into continents. fillContinentCombo therefore has to keep the items in the same order as the
	 * continents list.
	 */
	SSComboBox contCombo;
	
	/**
	 * The constructor sets this before initWindow runs. It chooses the mode list, menu items, save
	 * folder, file extension and XML root tag, as well as several drawing branches.
	 */
	protected boolean voxEnabled = false;

	private String filename, theme, armySet, name;
	private float version;
	private String author, email, webpage, emptyPlayer, description;
	/**
	 * Holds the next free country code. New drawn shapes take it and increment it.
	 * addCountryToContinent raises it above any loaded code, and ensureCountryCodeSanity resets it
	 * to shapes.size() after a removal.
	 */
	private int countryCodeCounter = 0;
	/**
	 * The map size in pixels. initWindow starts it at 900 by 500. Loading a tracing image,
	 * setBoardSize and resizeMap change it, and componentResized changes it while the map has no
	 * shapes.
	 */
	int mapwidth, mapheight;
	private double PI_x = 0; // Player info panel location.
	private double PI_y = 0;
	
	// VARIABLES SAVED TO FILE
	protected List shapes = new Vector();
	private List continents = new Vector();
	/**
	 * addLine sends each ExtraLine into aboveLines or lines according to its above flag.
	 * removeLine removes it from both lists, so the caller does not need to know which one holds
	 * it.
	 */
	private List lines = new Vector(); // Lines and aboveLines are separate for drawing order reasons.
	private List aboveLines = new Vector();
	// END VARIABLES SAVED TO FILE
	
	private Continent activeContinent;
	/**
	 * The meaning depends on the mode: the shape being drawn, the shape being connected, the shape
	 * being moved alone, the shape whose vox point is dragged, or the last shape assigned to a
	 * continent.
	 */
	private CountryShape activeShape;
	private CountryShape armyShape;
	/**
	 * The current multi-selection in move mode. Arrow-key nudges and copy read it. mousePressed
	 * and selectShapesIn replace it with a new list instead of clearing it.
	 */
	protected List activeShapeList;
	private boolean draggingMultipleSelection = false;
	private List copyShapeList;
	
	/**
	 * activeIndex is the position in shapes shown in the country info panel, and
	 * activeContinentIndex is the position in continents shown in the continent info panel. A
	 * value of -1 means nothing is loaded, which also stops setActiveIndex and setActiveContinent
	 * from saving fields back.
	 */
	private int activeIndex = -1;
	private int activeContinentIndex = -1;
	private SSFrame window;
	private SSRootPane modePanel;
	private SSComboBox modeBox;
	private JPanel infoPanel;
	private SSButton nextButton;
	private SSButton previousButton;
	private SSTextField infoField;
	private SSTextField infoField2;
	private SSTextField infoField3;
	private SSComboBox infoComboBox;
	private SSColorWell colorWell;
	private SSCheckBox infoCheckBox;
	/**
	 * The background is drawn first in paintComponent only while themeHasLoaded is false, as a
	 * tracing image. Once a theme has loaded, it is drawn only by the LINES branch and
	 * drawThemeBackground.
	 */
	private Image background;
	private Image foreground;
	private Image overground;
	private boolean themeHasLoaded = false;
	/**
	 * Colors for lux owner IDs, indexed by ID. getColorForOwnerID grows the list as needed, so an
	 * owner keeps the same color for the life of the editor.
	 */
	private List initialOwnerColors = new ArrayList();

	private SSApplicationGUI appGUI; 
	private boolean draggingPI = false;
	/**
	 * mouseAtLast lets mouseDragged compute per-event deltas. mousePressedAt lets mouseReleased
	 * compute the total drag, and several paint branches test these for null to know whether a
	 * drag is under way.
	 */
	private Point mouseAt, mouseAtLast, mousePressedAt; // Reset to null on mouse released
	private CountryShape editingShape; // When editing a countryShape point

	
	// Methods: (constructors, etc)
	public MapEditor(SSApplicationGUI appGUI)
	{
		// Opens the lux variant of the editor.
		this(appGUI, false);
	}
	public MapEditor(SSApplicationGUI appGUI, boolean voxEd)
	{
		// voxEnabled is set before initWindow because initWindow reads it to build the mode list
		// and the menus. The listeners are attached to this panel before the window is shown.
		this.appGUI = appGUI;
		
		mode = SHAPE_DRAW;
		setBackground(Color.WHITE);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		
		voxEnabled = voxEd;
		// For example, a vox editor opens and saves under "Maps", while a lux editor uses the
		// Boards folder's Saved subfolder, joined with the platform separator.
		savedMapDir = voxEd ? "Maps" : "Boards" + File.separator + "Saved"; 
		
		initWindow();
	}
	
	/**
	 * Each mode branch repaints the whole map in its own layer order: theme images and overground
	 * lines, shapes drawn in a mode-specific style, mode feedback such as rubber bands or preview
	 * shapes, and then helper text at the bottom.
	 */
	public void paintComponent(Graphics graphics)
	{
		super.paintComponent(graphics);
		
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		// The background appears here only as a user tracing image (themeHasLoaded false), drawn
		// stretched to mapwidth by mapheight in every mode.
		if (background != null && !themeHasLoaded) g.drawImage(background, 0, 0, mapwidth, mapheight, this);
		
		
		if (mode == SHAPE_DRAW)
		{
			drawThemeOverground(g);
			g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); // All drawing is done with this thickness.
			g.setColor(Color.BLACK);
			// The welcome text is shown only while the map has no shapes at all.
			if (shapes.size() == 0) GraphicsTool.drawBoxedString(g, Translator.getEditorString("EditorWelcome"), 375, 210, 10, Color.WHITE, 1);
			for (int i = 0; i < shapes.size(); i++) ((CountryShape) shapes.get(i)).draw(g);
			drawHelperText(g, Translator.getEditorString("drawPointHelp"), mapheight);

		} else if (mode == SHAPE_STOCK) {
			drawThemeOverground(g);
			g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); // All drawing is done with this thickness.
			g.setColor(Color.BLACK);
			for (int i = 0; i < shapes.size(); i++) ((CountryShape) shapes.get(i)).draw(g);
			// While the mouse is held in stock mode, a temporary shape with code -1 previews the
			// polygon that mouseReleased will create from the same getEllipsePoints call.
			if (mouseAt != null && mousePressedAt != null)
			{
				List newPoints = getEllipsePoints();
				CountryShape tempShape = new CountryShape(-1, this);
				tempShape.setPoints(newPoints);
				tempShape.close();
				tempShape.draw(g);
			}
			drawHelperText(g, Translator.getEditorString("stockShapeHelp"), mapheight);

			
		} else if (mode == SHAPE_EDIT) {
			drawThemeOverground(g);
			g.setColor(Color.BLACK);
			// A thin stroke keeps the outlines from hiding the point handles that drawPoints adds
			// on top.
			g.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for (int i = 0; i < shapes.size(); i++) ((CountryShape) shapes.get(i)).draw(g);
			for (int i = 0; i < shapes.size(); i++) ((CountryShape) shapes.get(i)).drawPoints(g);
			drawHelperText(g, Translator.getEditorString("editPointHelp"), mapheight);

			
		} else if (mode == SHAPE_MOVE) {
			drawThemeOverground(g);
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); // All drawing is done with this thickness.
			for (int i = 0; i < shapes.size(); i++)
			{
				CountryShape next = (CountryShape) shapes.get(i);
				// Shapes in the selection, or the single activeShape, are drawn red so the user
				// sees what a drag or arrow key will move.
				if (next == activeShape || (activeShapeList != null && activeShapeList.contains(next))) g.setColor(Color.RED); else g.setColor(Color.BLACK);
				next.draw(g);
			}
			
			// With nothing picked up and no group drag, the press-to-current rectangle is drawn as
			// a rubber band. It matches the rectangle selectShapesIn uses to select shapes in
			// mouseDragged.
			if (activeShape == null && !draggingMultipleSelection && mousePressedAt != null && mouseAt != null)
			{
				g.setColor(Color.RED);
				Rectangle box = new Rectangle(mousePressedAt);
				box.add(mouseAt);
				g.draw(box);
			}
			drawHelperText(g, Translator.getEditorString("moveShapeHelp"), mapheight);
			
		} else if (mode == SHAPE_ARMY) {
			drawThemeOverground(g);
			g.setColor(Color.BLACK);
			g.setFont(new Font("Arial", Font.PLAIN, 12));
			for (int i = 0; i < shapes.size(); i++) ((CountryShape) shapes.get(i)).drawWithArmyBox(g);
			drawHelperText(g, Translator.getEditorString("armyMoveHelp"), mapheight);

		} else if (mode == VOX_POINTS) {
			drawThemeOverground(g);
			// Shapes are drawn from last to first, so the shapes listed first end up on top.
			for (int i = shapes.size() - 1; i > -1; i--) ((CountryShape) shapes.get(i)).drawWithVoxPoints(g, theme);
			drawPlayerInfo(g);
			drawHelperText(g, Translator.getEditorString("armyMoveHelp"), mapheight);

		} else if (mode == SHAPE_ADJOINING) {
			drawThemeOverground(g);
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); // All drawing is done with this thickness.
			for (int i = 0; i < shapes.size(); i++) ((CountryShape) shapes.get(i)).draw(g);
			g.setColor(Color.DARK_GRAY);
			for (int i = 0; i < shapes.size(); i++) ((CountryShape) shapes.get(i)).drawConnections(g);
			// Shows a line from the centre of the shape where the press started to the mouse while
			// the user drags a new connection.
			if (activeShape != null && mouseAt != null)
			{
				Point center = activeShape.getCenterPoint();
				g.drawLine(center.x, center.y, mouseAt.x, mouseAt.y);
			}
			drawHelperText(g, Translator.getEditorString("connectionHelp"), mapheight);

			
		} else if (mode == SHAPE_INFO) {
			drawThemeOverground(g);
			g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); // All drawing is done with this thickness.
			GraphicsTool.transparent(Color.white, 0.75f);
			for (int i = 0; i < shapes.size(); i++) {
				// The shape loaded in the info fields is drawn red. Other shapes are filled in
				// their owner's color when they have an initial owner, and drawn plainly when the
				// owner is negative.
				if (i == activeIndex) {
					g.setColor(Color.RED);
					((CountryShape) shapes.get(i)).drawColored(g, Color.RED);
				} else {
					CountryShape next = (CountryShape) shapes.get(i);
					int ownerID = next.getInitialOwnerInt();
					if (ownerID > -1) {
						g.setColor(getColorForOwnerID(ownerID));
						if (voxEnabled) next.fillWithUnits(g, theme);
						else next.fillWithArmyBox(g);
					} else {
						g.setColor(Color.BLACK);
						if (voxEnabled) next.drawWithUnits(g, theme);
						else next.draw(g);
					}
				}
			}
			drawHelperText(g, Translator.getEditorString("countryDataHelp"), mapheight);
			
		} else if (mode == CONT_INFO) {
			// Draw all countries in their continent colors
			Font oldFont = g.getFont();
			// Countries are painted in continent colors first, so the theme overground and labels
			// drawn afterwards stay on top.
			for (int i = 0; i < continents.size(); i++) ((Continent) continents.get(i)).drawCountries(g);
			drawThemeOverground(g);
			if (voxEnabled)
			{
				for (int i = 0; i < shapes.size(); i++)
				{
					((CountryShape) shapes.get(i)).drawCastles(g, theme);
					((CountryShape) shapes.get(i)).drawVoxCountryBonus(g);
				}
			}
			// Draw continent labels
			g.setFont(new Font("Arial", Font.PLAIN, 24));
			// The shortContinentLabels flag is toggled by the checkbox built in
			// enterContinentInfoMode and is written to the saved file.
			for (int i = 0; i < continents.size(); i++) ((Continent) continents.get(i)).drawLabel(g, shortContinentLabels);
			drawPlayerInfo(g);
			g.setFont(oldFont);
			drawHelperText(g, Translator.getEditorString("continentNameHelp"), mapheight);

		} else if (mode == CONT_SET) {
			for (int i = 0; i < continents.size(); i++) ((Continent) continents.get(i)).drawCountries(g);
			drawThemeOverground(g);
			g.setFont(new Font("Arial", Font.PLAIN, 24));
			for (int i = 0; i < continents.size(); i++) ((Continent) continents.get(i)).drawLabel(g, shortContinentLabels);
			drawHelperText(g, Translator.getEditorString("continentAssignHelp"), mapheight);

		} else if (mode == LINES) {
			// Unlike the shared check at the top of the method, this draws the background only
			// when it came from a theme.
			if (background != null && themeHasLoaded) g.drawImage(background, 0, 0, mapwidth, mapheight, this);
			drawThemeOverground(g);
			GraphicsTool.drawLines(g, lines, Color.WHITE);
			for (int i = 0; i < continents.size(); i++) ((Continent) continents.get(i)).drawPreview(g);
			g.setColor(GraphicsTool.transparent(Color.white, 0.75f));
			// A translucent white fill over every country leaves the lines below countries showing
			// through faintly. The aboveLines drawn later stay fully visible.
			for (int i = 0; i < shapes.size(); i++) g.fill(((CountryShape) shapes.get(i)).getGeneralPath());
			// On press, mouseAt and mousePressedAt hold the same Point object, so this reference
			// test shows the preview line only after the first drag event has replaced mouseAt.
			if (mousePressedAt != null && mouseAt != null && mousePressedAt != mouseAt)
			{
				g.setColor(colorWell.getColor());
				int width = 1;
				// The width comes from the lines-mode text field. Text that is not a number keeps
				// the width at 1.
				try { width = Integer.parseInt(infoField.getText()); } catch (Exception e) { }
				g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.drawLine(mousePressedAt.x, mousePressedAt.y, mouseAt.x, mouseAt.y);
			}
			GraphicsTool.drawLines(g, aboveLines, Color.WHITE);
			drawHelperText(g, Translator.getEditorString("extraLineHelp"), mapheight);

			
		} else if (mode == PI_LOCATION) {
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); // All drawing is done with this thickness.
			for (int i = 0; i < shapes.size(); i++)
			{
				CountryShape next = (CountryShape) shapes.get(i);
				if (next == activeShape || (activeShapeList != null && activeShapeList.contains(next))) g.setColor(Color.RED); else g.setColor(Color.BLACK);
				next.draw(g);
			}
			drawThemeOverground(g);
			drawPlayerInfo(g);
			drawHelperText(g, Translator.getEditorString("PIHelp"), mapheight);

		} else if (mode == PREVIEW || mode == INFO_PANEL || mode == PLAYER_PANEL) {
			drawThemeBackground(g);
			for (int i = 0; i < continents.size(); i++) ((Continent) continents.get(i)).drawPreview(g);
						
			for (int i = 0; i < shapes.size(); i++)
			{
				CountryShape next = (CountryShape) shapes.get(i);
				int ownerID = next.getInitialOwnerInt();
				g.setColor(getColorForOwnerID(ownerID));
				if (voxEnabled) next.fillWithUnits(g, theme);
				else next.fillWithArmyBox(g);
			}
			drawThemeOverground(g);
			if (voxEnabled)
			{
				for (int i = 0; i < shapes.size(); i++) 
				{
					CountryShape next = (CountryShape) shapes.get(i);
					next.drawUnits(g, theme);
				}
			}
			drawPlayerInfo(g);
		}

	}
	/**
	 * Hit-tests the player info box with the same size rule drawPlayerInfo uses. The box is 300
	 * pixels wide and 115 high, or in vox with teams 20 plus 16 per player; for example, 3 players
	 * gives 68.
	 */
	boolean playerInfoContains(Point p)
	{
		int piheight = 115;
		if (voxEnabled && teamPlayers != null)
		{
			piheight = 20 + (getNumberOfPlayers() * 16);
		}
		Rectangle PI_rect = new Rectangle((int) PI_x, (int) PI_y, 300, piheight);
		return PI_rect.contains(p);
	}
	/**
	 * Draws the box outline and then fills the same rectangle in red, as a placeholder the user
	 * can drag.
	 */
	void drawPlayerInfo(Graphics2D g)
	{
		g.setColor(Color.RED);
		int height = 115;
		if (voxEnabled && teamPlayers != null) height = 20 + (getNumberOfPlayers() * 16);
		Rectangle box = new Rectangle((int) PI_x, (int) PI_y, 300, height);
		g.draw(box);
		g.fill(box);
	}

	/**
	 * Paints the foreground image only inside countries by clipping to each country path in turn.
	 * The clip is reset to null first so each path is not intersected with the previous one, and
	 * the old clip is restored at the end.
	 */
	void drawThemeBackground(Graphics2D g)
	{
		if (background != null && themeHasLoaded) g.drawImage(background, 0, 0, mapwidth, mapheight, this);
				
		// A built-in image from the JAR is used when setTheme found no foreground file. It is
		// loaded once and kept until setTheme clears it again.
		if (foreground == null) foreground = GraphicsTool.getImageFromJAR(voxEnabled ? "foreground.jpg" : "land4.jpg");
		Shape oldClip = g.getClip();
		g.setClip(null);
		for (int i = 0; i < shapes.size(); i++)
		{
			g.setClip(((CountryShape) shapes.get(i)).getGeneralPath());
			g.drawImage(foreground, 0, 0, mapwidth, mapheight, this);
		}
		g.setClip(oldClip);
		GraphicsTool.drawLines(g, lines, Color.WHITE);
	}
	
	/**
	 * Draws the aboveLines and then the theme overground image. Most paint branches call this
	 * after the countries so these sit on top of them.
	 */
	private void drawThemeOverground(Graphics2D g)
	{
		GraphicsTool.drawLines(g, aboveLines, Color.WHITE);
		if (overground != null && themeHasLoaded) g.drawImage(overground, 0, 0, mapwidth, mapheight, this);
	}
	/**
	 * Negative IDs mean no owner and get translucent white. In vox, the color string of the first
	 * player whose s1 equals the ID's decimal text is used at 0.71 alpha, with black when no
	 * player matches. In lux, colors are handed out in order; for example, ID 3 with an empty list
	 * appends four new colors and returns the fourth.
	 */
	protected Color getColorForOwnerID(int ID) 
	{
		if (ID < 0) return GraphicsTool.transparent(Color.white, 0.75f);
		if (voxEnabled) {
			if (teamPlayers == null) return Color.BLACK;
			
			for (int i = 0; i < teamPlayers.length; i++)
			{
				List players = teamPlayers[i];
				if (players == null) continue;
				for (int p = 0; p < players.size(); p++)
				{
					if (("" + ID).equals(((StringTriple) players.get(p)).s1)) 
					{
						
						return GraphicsTool.transparent(GraphicsTool.colorFromString(((StringTriple) players.get(p)).s3), 0.71f);
					}
				}
			}
			return Color.BLACK;
		} else { // Lux:
			while (ID >= initialOwnerColors.size()) initialOwnerColors.add(GraphicsTool.getNextColor());
			return (Color) initialOwnerColors.get(ID);
		}
	}
	
	public void mousePressed(MouseEvent e)
	{
		// Both fields point at the same Point object until mouseDragged replaces mouseAt. The
		// LINES preview in paintComponent relies on this.
		mouseAt = e.getPoint();
		mousePressedAt = mouseAt;
	
		if (mode == SHAPE_DRAW) 
		{
			// A right button, popup trigger or control click deletes the shape under the mouse
			// through an undoable command instead of adding a point.
			if (e.isPopupTrigger() || e.getButton() == e.BUTTON3 || e.isControlDown()) {
				CountryShape toDelete = shapeAt(mouseAt);
				if (toDelete != null)
				{
					EditorCommand com = new RemoveShapeCommand(toDelete);
					doCommand(com);
				}
				return;
			}
			
			// The first click of a new outline creates the shape with the next country code and
			// registers it in the first continent and in shapes before any point is added.
			if (activeShape == null) 
			{
				activeShape = new CountryShape(countryCodeCounter, this);
				countryCodeCounter++;
				getFirstContinent().addCountryShape(activeShape);
				shapes.add(activeShape);
			}
			
			// Clicking twice on exactly the same pixel would add a zero-length edge, so the second
			// click is ignored.
			if (mouseAt.equals(activeShape.lastPoint())) 
			{
				SS.debug("Trying to add a point in the exact same place as the last point, block it");
				return;
			}		
			EditorCommand com = new AddPointCommand(activeShape, mouseAt);
			doCommand(com);
			// Focus is requested so that the spacebar, which closes the shape in keyPressed,
			// reaches this panel.
			requestFocus();


		} else if (mode == SHAPE_EDIT) {
			// The first shape, in list order, with a point under the mouse is picked up. Its point
			// index is kept in pointID for the drag and for the MovePointCommand built on release.
			for (int i = 0; i < shapes.size(); i++) {
				pointID = ((CountryShape) shapes.get(i)).getPointAt(mouseAt);
				if (pointID != -1)
				{
					editingShape = (CountryShape) shapes.get(i);
					return;
				}
			}
		
		} else if (mode == SHAPE_ARMY) {
			armyShape = armyShapeAt(mouseAt);
		
		} else if (mode == VOX_POINTS) {
			for (int i = 0; i < shapes.size(); i++)
			{
				voxPointIndex = ((CountryShape) shapes.get(i)).voxPointAt(mouseAt);
				if (voxPointIndex > -1) {
					activeShape = (CountryShape) shapes.get(i);
					return;
				}
			}
		
		} else if (mode == SHAPE_MOVE) {
			// Shift or alt clicking toggles the shape under the mouse in the selection without
			// starting a drag.
			if (e.isShiftDown() || e.isAltDown()) {
				CountryShape clickedOn = shapeAt(mouseAt);
				if (clickedOn == null) return;
				if (activeShapeList == null) activeShapeList = new ArrayList();
				if (activeShapeList.contains(clickedOn)) activeShapeList.remove(clickedOn);
				else activeShapeList.add(clickedOn);
				repaint();
			
			} else {
				// Pressing inside a selected shape starts moving the whole group. Pressing on
				// another shape makes it the only selection but does not move it: a drag from that
				// press runs selectShapesIn as a rubber band, and the next press inside it moves
				// it.
				if (pointIsInActiveShapeList(mouseAt)) draggingMultipleSelection = true;
				else 
				{
					CountryShape clickedOn = shapeAt(mouseAt);
					if (clickedOn != null) 
					{
						activeShape = null;
						activeShapeList = new ArrayList();
						activeShapeList.add(clickedOn);
					}
					repaint();
				}
			}
			
		} else if (mode == CONT_SET) {
			
			activeShape = shapeAt(mouseAt);
			if (activeShape != null) {
				// Assigns the shape to the continent chosen in contCombo, using the combo index as
				// the continents index. Shapes already in that continent create no command, so the
				// undo list only grows on real changes.
				Continent assign = (Continent) continents.get(contCombo.getSelectedIndex());
				if (!assign.contains(activeShape))
				{
					EditorCommand com = new ContinentAssignCommand(assign, activeShape);
					doCommand(com);
				}
			}
			
			
		} else if (mode == SHAPE_ADJOINING) {
			// Right clicks remove a connection when the mouse is within 5 pixels of the segment
			// joining two adjoining shapes' centres. Every ordered pair is tested, and the first
			// match found removes it and stops.
			if (e.isPopupTrigger() || e.getButton() == e.BUTTON3 || e.isControlDown()) {
				// Try to remove the connection that was clicked on
				for (int i = 0; i < shapes.size(); i++) 
				{
					for (int j = 0; j < shapes.size(); j++) 
					{
						if (i != j) 
						{
							if (((CountryShape) shapes.get(i)).adjoins((CountryShape) shapes.get(j))) 
							{
								Line2D connectingLine = new Line2D.Float(((CountryShape) shapes.get(i)).getCenterPoint(), ((CountryShape) shapes.get(j)).getCenterPoint());
								if (connectingLine.ptSegDist(mouseAt) < 5) 
								{
									SS.debug("removing a line between " + shapes.get(i) + " and " + shapes.get(j), 2);
									SS.debug("line: " + connectingLine.getP1() + "-" + connectingLine.getP2() + ",  mouseClickPoint:" + mouseAt + ", distance:" + connectingLine.ptSegDist(mouseAt), 2);
									EditorCommand com = new RemoveAdjoiningCommand(shapes.get(i), shapes.get(j));
									doCommand(com);
									return;
								}
							}
						}
					}
				}
			} else activeShape = shapeAt(mouseAt);
		
		} else if (mode == SHAPE_INFO) {
			// A click outside every shape passes -1, which saves the current fields and leaves no
			// shape loaded.
			setActiveIndex(shapeIndexAt(mouseAt));
			
		} else if (mode == CONT_INFO) {
			// In vox, a press can pick up an army box, a continent label and the player info box
			// at the same time. mouseDragged gives the player info box priority over the label,
			// and the label priority over the army box.
			if (voxEnabled) armyShape = armyShapeAt(mouseAt);
			activeContinent = continentAt(mouseAt);
			setActiveContinent(continentIndexAt(mouseAt));
			if (playerInfoContains(mouseAt)) draggingPI = true;
		}
	}

	public void mouseClicked(MouseEvent e)
	{
		// A double-click in edit mode inserts a point into the shape under the mouse, or into the
		// first shape whose bounding box holds it, through an undoable InsertPointCommand.
		if (mode == SHAPE_EDIT)
		{
			if (e.getClickCount() == 2)
			{
				CountryShape connect = shapeAtBoundsIncluded(e.getPoint());
				if (connect != null)
				{
					EditorCommand com = new InsertPointCommand(connect, e.getPoint());
					doCommand(com);
				}
			}
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		if (mode == SHAPE_EDIT) 
		{
			// The point was already moved live by mouseDragged. The command receives both the
			// release and the press positions.
			if (editingShape != null)
			{
				EditorCommand com = new MovePointCommand(editingShape, pointID, mouseAt, mousePressedAt);
				doCommand(com);
			}
			
			// Clearing these ends the point drag, so later drags do nothing until the next press
			// picks up a point.
			editingShape = null;
			pointID = -1;
			
		} else if (mode == SHAPE_ADJOINING) {
			// The connection is made between country codes, not objects, and only when the release
			// lands on a shape.
			if (activeShape != null) 
			{
				CountryShape connect = shapeAt(e.getPoint());
				if (connect != null) 
				{
					int from = activeShape.getCode();
					int to = connect.getCode();
					EditorCommand com = new AdjoinBothCommand(from, to);
					doCommand(com);
				}
			}
			activeShape = null;
			repaint();
			
		} else if (mode == CONT_SET) {
			activeShape = null;
			repaint();
		
		} else if (mode == LINES) {
			// Right clicks remove the first line within 5 pixels of the mouse, checking lines
			// below countries before aboveLines.
			if (e.isPopupTrigger() || e.getButton() == e.BUTTON3 || e.isControlDown())
			{
				for (int i = 0; i < lines.size(); i++)
				{
					if (((ExtraLine) lines.get(i)).distanceToPoint(mouseAt) < 5) 
					{
						EditorCommand com = new RemoveLineCommand((ExtraLine) lines.get(i));
						doCommand(com);
						return;
					}
				}
				for (int i = 0; i < aboveLines.size(); i++)
				{
					if (((ExtraLine) aboveLines.get(i)).distanceToPoint(mouseAt) < 5) 
					{
						EditorCommand com = new RemoveLineCommand((ExtraLine) aboveLines.get(i));
						doCommand(com);
						return;
					}
				}
			}
			else
			{
				// A press and release on the same point adds nothing. The width text falls back to
				// 1 as in the preview.
				if (mousePressedAt != null && !mousePressedAt.equals(mouseAt))
				{
					int width = 1;
					try { width = Integer.parseInt(infoField.getText()); } catch (Exception ex) { }
					EditorCommand com = new AddLineCommand(mousePressedAt, mouseAt, width, colorWell.getColor(), infoCheckBox.isSelected());
					doCommand(com);
				}
			}
		
		} else if (mode == SHAPE_MOVE) {
			// The drag already moved the shape. It is moved back by the total offset before the
			// command runs; for example, pressed at (10,10) and released at (30,15) gives
			// moveShape(-20,-5).
			if (activeShape != null) {
				EditorCommand com = new MoveShapeCommand(activeShape, mouseAt, mousePressedAt);
				activeShape.moveShape(mousePressedAt.x - mouseAt.x, mousePressedAt.y - mouseAt.y);
				activeShape = null;
				doCommand(com);
			
			} else if (draggingMultipleSelection) {
				// Same put-back step as for the single shape, applied to every selected shape.
				EditorCommand com = new MoveShapeCommand(activeShapeList, mouseAt, mousePressedAt);
				for (int i = 0; i < activeShapeList.size(); i++) ((CountryShape) activeShapeList.get(i)).moveShape(mousePressedAt.x - mouseAt.x, mousePressedAt.y - mouseAt.y);
				doCommand(com);
				
			} else {
				repaint();
			}
			
		} else if (mode == SHAPE_ARMY) {
			// The army box is put back by the total drag before MoveArmyBoxCommand runs, in the
			// same way as a moved shape.
			if (armyShape != null)
			{
				EditorCommand com = new MoveArmyBoxCommand(armyShape, mouseAt, mousePressedAt);
				armyShape.moveArmyBoxLocation(mousePressedAt.x - mouseAt.x, mousePressedAt.y - mouseAt.y);
				armyShape = null;
				doCommand(com);
			}
			
		} else if (mode == VOX_POINTS) {
			// mouseDragged passes last minus current to moveVoxPoint, so this release offset of
			// current minus pressed is the negation of the summed drag offsets. It returns the
			// point to its pressed position before the command runs.
			if (voxPointIndex > -1)
			{
				EditorCommand com = new MoveVoxPointCommand(activeShape, voxPointIndex, mousePressedAt, mouseAt);
				activeShape.moveVoxPoint(voxPointIndex, mouseAt.x - mousePressedAt.x, mouseAt.y - mousePressedAt.y);
				activeShape = null;
				doCommand(com);
			}
		} else if (mode == CONT_INFO) {
			// mouseDragged added each step to PI_x and PI_y, so subtracting current minus pressed
			// returns the box to where it started before MovePICommand runs.
			if (draggingPI)
			{
				EditorCommand com = new MovePICommand(mousePressedAt, mouseAt);
				PI_x -= (mouseAt.x - mousePressedAt.x);
				PI_y -= (mouseAt.y - mousePressedAt.y);
				doCommand(com);
			}
			draggingPI = false;
				
			// The army box path returns early, so the shared reset at the end of the method does
			// not run for it, and no continent label is moved on this release.
			if (voxEnabled && armyShape != null)
			{
				EditorCommand com = new MoveArmyBoxCommand(armyShape, mouseAt, mousePressedAt);
				armyShape.moveArmyBoxLocation(mousePressedAt.x - mouseAt.x, mousePressedAt.y - mouseAt.y);
				armyShape = null;
				doCommand(com);
				return;
			}
			
			// The label is put back by the total drag before MoveContinentLabelCommand runs, like
			// the other drags.
			if (activeContinent != null)
			{
				EditorCommand com = new MoveContinentLabelCommand(activeContinent, mouseAt, mousePressedAt);
				activeContinent.moveLabelLocation(mousePressedAt.x - mouseAt.x, mousePressedAt.y - mouseAt.y);
				activeContinent = null;
				doCommand(com);
			}
		} else if (mode == PI_LOCATION) {
			// Any release in this mode, even without a drag, puts the box back and records a
			// MovePICommand.
			EditorCommand com = new MovePICommand(mousePressedAt, mouseAt);
			PI_x -= (mouseAt.x - mousePressedAt.x);
			PI_y -= (mouseAt.y - mousePressedAt.y);
			doCommand(com);

		} else if (mode == SHAPE_STOCK) {
			if (mouseAt != null && mousePressedAt != null)
			{
				List points = getEllipsePoints();
				activeShape = new CountryShape(-1, this);
				activeShape.setPoints(points);
				activeShape.close();
				// A shape whose bounds are under 11 by 11 pixels counts as a plain click. It is
				// discarded, and the drag state is cleared here because of the early return.
				if (activeShape.getBounds().getWidth() < 11 && activeShape.getBounds().getHeight() < 11) // Click, and nothing more.
				{
					activeShape = null;
					mouseAtLast = null;
					mouseAt = null;
					mousePressedAt = null;
					armyShape = null;
					draggingMultipleSelection = false;
					repaint();
					return;
				}
				EditorCommand com = new CreateStockShapeCommand(activeShape, getFirstContinent());
				doCommand(com);
				activeShape = null;
			}
		}
	
		
		// Clears the drag state so the null checks in paintComponent stop showing previews after
		// the button is released.
		mouseAtLast = null;
		mouseAt = null;
		mousePressedAt = null;
		armyShape = null;
		draggingMultipleSelection = false;
	}
	
	/**
	 * Builds the polygon for a stock shape inside the press-to-current rectangle: a and b are half
	 * its width and height. For example, press (100,100) and mouse (160,140) give a=30 and b=20
	 * around the centre (130,120). Dragging up or left makes them negative, and they are passed on
	 * as they are.
	 */
	private List getEllipsePoints()
	{
		int a = (mouseAt.x - mousePressedAt.x) / 2;
		int b = (mouseAt.y - mousePressedAt.y) / 2;
		int np = 10;
		// The point count comes from the stock-mode text field. It defaults to 10 when the text is
		// not a number and is raised to at least 3 so the result is a polygon.
		try { np = Integer.parseInt(infoField.getText()); } catch (Exception exc) { }
		if (np < 3) np = 3;
		return GraphicsTool.getEllipsePoints(mousePressedAt.x + a, mousePressedAt.y + b, a, b, np);
	}
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
	
	/**
	 * The point index within editingShape picked up by mousePressed in edit mode, or -1 when no
	 * point is held.
	 */
	private int pointID = -1;
	public void mouseDragged(MouseEvent e)
	{
		// Each event moves things by the step since the previous event, not since the press, so
		// the offsets add up to the total drag.
		mouseAtLast = mouseAt;
		mouseAt = e.getPoint();

		if (mode == SHAPE_EDIT)
		{
			if (editingShape != null) 
			{
				editingShape.movePointTo(pointID, mouseAt);
				repaint();
			}

		} else if (mode == SHAPE_ARMY) {
			if (armyShape != null)
			{
				// Incremental move; mouseReleased later puts the box back by the total and replays
				// it as one command.
				armyShape.moveArmyBoxLocation(mouseAt.x - mouseAtLast.x, mouseAt.y - mouseAtLast.y);
				repaint();
			}
			
		} else if (mode == VOX_POINTS) {
			if (voxPointIndex > -1)
			{
				// The offset is last minus current, the opposite sign to the other drags.
				// mouseReleased uses the matching opposite sign when it puts the point back.
				activeShape.moveVoxPoint(voxPointIndex, mouseAtLast.x - mouseAt.x, mouseAtLast.y - mouseAt.y);
				repaint();
			}
		} else if (mode == CONT_INFO) {
			if (draggingPI)
			{
				// Subtracting last minus current moves the box with the mouse, because movePIArea
				// and these fields use the same subtracting sign.
				PI_x -= (mouseAtLast.x - mouseAt.x);
				PI_y -= (mouseAtLast.y - mouseAt.y);
				repaint();
			}
			else if (activeContinent != null) 
			{
				activeContinent.moveLabelLocation(mouseAt.x - mouseAtLast.x, mouseAt.y - mouseAtLast.y);
				repaint();
			}
			else if (voxEnabled && armyShape != null)
			{
				armyShape.moveArmyBoxLocation(mouseAt.x - mouseAtLast.x, mouseAt.y - mouseAtLast.y);
				repaint();
			}
		} else if (mode == SHAPE_MOVE) {
			if (activeShape != null) 
			{
				activeShape.moveShape(mouseAt.x - mouseAtLast.x, mouseAt.y - mouseAtLast.y);
				repaint();
			} else if (draggingMultipleSelection) {
				for (int i = 0; i < activeShapeList.size(); i++) ((CountryShape) activeShapeList.get(i)).moveShape(mouseAt.x - mouseAtLast.x, mouseAt.y - mouseAtLast.y);
				repaint();
			} else {
				// With nothing picked up, the selection is rebuilt on every drag event from the
				// press-to-current rectangle, so it shrinks as well as grows with the rubber band.
				selectShapesIn(mousePressedAt, mouseAt);
				repaint();
			}
			
		} else if (mode == PI_LOCATION) {
			PI_x -= (mouseAtLast.x - mouseAt.x);
			PI_y -= (mouseAtLast.y - mouseAt.y);
			repaint();

		} else if (mode == CONT_SET) {
			// Dragging paints continent membership onto every shape the mouse crosses. Each change
			// becomes its own ContinentAssignCommand, so undo reverts one shape at a time.
			activeShape = shapeAt(mouseAt);
			if (activeShape != null) 
			{
				Continent assign = (Continent) continents.get(contCombo.getSelectedIndex());
				if (!assign.contains(activeShape))
				{
					EditorCommand com = new ContinentAssignCommand(assign, activeShape);
					doCommand(com);
				}
			}
			
		} else if (mode == SHAPE_ADJOINING || mode == LINES || mode == SHAPE_STOCK) {
			// These modes only need a repaint to show their rubber line, preview line or preview
			// ellipse.
			repaint();
		}
	}
	public void mouseMoved(MouseEvent e) { }

	public void keyPressed(KeyEvent e)
	{
		// The spacebar finishes the outline being drawn.
		if (mode == SHAPE_DRAW && e.getKeyCode() == e.VK_SPACE) pressSpacebar();
		
		if (mode == SHAPE_MOVE)
		{
			if (activeShapeList == null || activeShapeList.size() == 0) return;
			// Arrow keys nudge the selection by one pixel through commands. The arguments follow
			// the (current, pressed) order of mouseReleased, so UP passes (0,0) from (0,1), a move
			// of -1 in y.
			if (e.getKeyCode() == e.VK_UP)
			{
				EditorCommand com = new MoveShapeCommand(activeShapeList, new Point(0,0), new Point(0,1));
				doCommand(com);
			} else if (e.getKeyCode() == e.VK_DOWN)
			{
				EditorCommand com = new MoveShapeCommand(activeShapeList, new Point(0,1), new Point(0,0));
				doCommand(com);
			} else if (e.getKeyCode() == e.VK_LEFT)
			{
				EditorCommand com = new MoveShapeCommand(activeShapeList, new Point(0,0), new Point(1,0));
				doCommand(com);
			} else if (e.getKeyCode() == e.VK_RIGHT)
			{
				EditorCommand com = new MoveShapeCommand(activeShapeList, new Point(1,0), new Point(0,0));
				doCommand(com);
			}
		}	
	}
	
	/**
	 * Closes the outline being drawn. An outline with fewer than 3 points, or under 11 by 11
	 * pixels, is dropped without a command. The counter is stepped back because that shape took
	 * the newest code in mousePressed.
	 */
	private void pressSpacebar()
	{
		if (activeShape == null) return;
		if (activeShape.pointCount() < 3 || (activeShape.getBounds().getWidth() < 11 && activeShape.getBounds().getHeight() < 11)) // Not a country shape, just remove it.
		{
			removeCountryFromAllContinents(activeShape);
			shapes.remove(activeShape);
			countryCodeCounter--;
			
		} else {  // Close shape and done with it.
			EditorCommand com = new CloseShapeCommand(activeShape);
			doCommand(com);
		}
		activeShape = null;
		repaint();
	}
	
	public void keyReleased(KeyEvent e) { }
	public void keyTyped(KeyEvent e) { }

	/**
	 * Returning true lets the panel receive key events after requestFocus.
	 */
	public boolean isFocusable() { return true; }
	
	/**
	 * Returns the first continent whose label holds the point; continentIndexAt returns the
	 * matching index or -1.
	 */
	private Continent continentAt(Point p)
	{
		for (int i = 0; i < continents.size(); i++) if (((Continent) continents.get(i)).labelContains(p)) return (Continent) continents.get(i);
		return null;
	}
	private int continentIndexAt(Point p)
	{
		for (int i = 0; i < continents.size(); i++) if (((Continent) continents.get(i)).labelContains(p)) return i;
		return -1;
	}
	/**
	 * Returns the first shape, in list order, whose army box holds the point, or null.
	 */
	private CountryShape armyShapeAt(Point p)
	{
		for (int i = 0; i < shapes.size(); i++) if (((CountryShape) shapes.get(i)).armyBoxContains(p)) return (CountryShape) shapes.get(i);
		return null;
	}

	/**
	 * Replaces the selection with every shape whose outline intersects the rectangle spanned by
	 * the two points, which can be given in any corner order.
	 */
	private void selectShapesIn(Point p1, Point p2)
	{
		activeShapeList = new ArrayList();
		Rectangle rect = new Rectangle(p1);
		rect.add(p2);
		for (int i = 0; i < shapes.size(); i++) if (((CountryShape) shapes.get(i)).intersects(rect)) activeShapeList.add(shapes.get(i));
	}
	
	private boolean pointIsInActiveShapeList(Point p)
	{
		if (activeShapeList == null) return false;
		for (int i = 0; i < activeShapeList.size(); i++)
		{
			if (((CountryShape) activeShapeList.get(i)).contains(p)) return true;
		}
		return false;
	}

	/**
	 * Returns the first shape, in list order, that contains the point, or null. When shapes
	 * overlap, the one added earlier wins.
	 */
	private CountryShape shapeAt(Point p)
	{
		for (int i = 0; i < shapes.size(); i++) if (((CountryShape) shapes.get(i)).contains(p)) return (CountryShape) shapes.get(i);
		return null;
	}
	
	/**
	 * Falls back to bounding boxes so a double-click just outside an outline, but inside its box,
	 * can still insert a point into that shape.
	 */
	private CountryShape shapeAtBoundsIncluded(Point p)
	{
		CountryShape result = shapeAt(p);
		if (result != null) return result;
		
		for (int i = 0; i < shapes.size(); i++) if (((CountryShape) shapes.get(i)).getBounds().contains(p)) return (CountryShape) shapes.get(i);

		return null;
	}
	
	private int shapeIndexAt(Point p)
	{
		for (int i = 0; i < shapes.size(); i++) if (((CountryShape) shapes.get(i)).contains(p)) return i;
		return -1;
	}
	
	/**
	 * Looks a shape up by its country code rather than its list position. It returns null, after a
	 * debug message, when no shape has that code.
	 */
	public Point getCenterOfShape(int code)
	{
		for (int i = 0; i < shapes.size(); i++) if (((CountryShape) shapes.get(i)).getCode() == code) return ((CountryShape) shapes.get(i)).getCenterPoint();
		SS.debug("getCenterOfShape didn't find the shape " + code);
		return null;
	}
	
	
	public void initWindow()
	{
		window = new SSFrame(SSApp.fullName() + " " + Translator.getString("MapEditor"));
		window.addWindowListener(this);
		window.setLocationID("MapEditorWindow");
		// Closing is handled in windowClosing, which asks about unsaved changes before disposing
		// the window.
		window.setDefaultCloseOperation(SSFrame.DO_NOTHING_ON_CLOSE);
		
		JPanel root = new JPanel();
		root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
		root.addComponentListener(this);
		
		Dimension max = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
		// The window may fill the usable screen except for 125 pixels of height.
		max = new Dimension(max.width, max.height - 125);
		root.setMaximumSize(max);
		window.setMaximumSize(max);
		mapwidth = 900;
		mapheight = 500;
		setPreferredSize(new Dimension(mapwidth, mapheight));
		JScrollPane scroller = new JScrollPane(this);
		scroller.setBorder(null);
		scroller.setMaximumSize(max);
		root.add(scroller);
		
		
		// Mode selecting box.
		Object[] objArray = new Object[] { 
											"1: " + Translator.getEditorString("DrawCountryShapes"), 
											"2: " + Translator.getEditorString("StockShapes"), 
											"3: " + Translator.getEditorString("EditCountryShapes"), 
											"4: " + Translator.getEditorString("MoveCountryShapes"), 
											"5: " + Translator.getEditorString("SetCountryConnections"),
											"6: " + Translator.getEditorString("SetCountryNames"), 
											"7: " + Translator.getEditorString("CreateContinents"), 
											"B: " + Translator.getEditorString("SetContinentNames"),
											"9: " + Translator.getEditorString("DrawExtraLines"), 
											"A: " + Translator.getEditorString("MoveArmyBoxes"), 
											": " + Translator.getEditorString("SetPILocation"), 
											"P: " + Translator.getEditorString("Preview")
										  };
		// The vox list puts vox points at position 9, preview at 10, map info at 11 and player
		// info at 12, and moves army boxes and the player info location out of range. The lux
		// branch restores its own values, because these fields are static.
		if (voxEnabled)
		{
			VOX_POINTS = 9;
			PI_LOCATION = -999;
			PREVIEW = 10;
			INFO_PANEL = 11;
			PLAYER_PANEL = 12;
			SHAPE_ARMY = 999;
			
			objArray = new Object[] { 
									"1: " + Translator.getEditorString("DrawCountryShapes"), 
									"2: " + Translator.getEditorString("StockShapes"), 
									"3: " + Translator.getEditorString("EditCountryShapes"), 
									"4: " + Translator.getEditorString("MoveCountryShapes"), 
									"5: " + Translator.getEditorString("SetCountryConnections"),
									"6: " + Translator.getEditorString("SetCountryNames"), 
									"7: " + Translator.getEditorString("CreateContinents"), 
									"B: " + Translator.getEditorString("SetContinentNames"),
									"9: " + Translator.getEditorString("DrawExtraLines"), 
									"D: " + Translator.getEditorString("SetVoxPoints"),
									"P: " + Translator.getEditorString("Preview"),
									"I: " + Translator.getEditorString("SetMapInfo"),
									"U: Set Scenario Player Info"
									};
		}
		else
		{
			SHAPE_ARMY = 9;
			PI_LOCATION = 10;
			PREVIEW = 11;
			VOX_POINTS = 99;
			PLAYER_PANEL = 99;
			INFO_PANEL = 99;
		}
		modeBox = new SSComboBox(objArray);
		modeBox.setMinimumSize(new Dimension(100, 34));
		modeBox.setMaximumSize(new Dimension(100000, 34));
		modeBox.setFocusable(false);
		modeBox.setMaximumRowCount(20);
		// Every mode change, including those made from menu accelerators, passes through this
		// listener, so setMode sees the new index as the mode value.
		modeBox.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { setMode(modeBox.getSelectedIndex()); } });
				
		// Mode panel.
		Color modePanelColor = new Color(0f, 0f, 0f, 0f);
		modePanel = new SSRootPane();
		modePanel.setLayout(new BoxLayout(modePanel, BoxLayout.X_AXIS));
		JLabel words = new JLabel("  " + Translator.getEditorString("EditingMode") + ": ");
		modePanel.add(words);
		modePanel.add(modeBox);
		modePanel.add(Box.createHorizontalGlue());
		SSButton button = new SSButton(Translator.getEditorString("OpenMap"));
		button.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { loadBoardFile(); } });
		modePanel.add(button);
		button = new SSButton(Translator.getEditorString("SaveMap"));
		button.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { saveBoard(); } });
		modePanel.add(button);
		root.add(modePanel);

		window.setContentPane(root);
		
	
		// The menu bar is added before pack so its height is counted in the window size.
		initJMenuBar();
		window.pack();
		window.show();
		
		scroller.getVerticalScrollBar().setUnitIncrement(16);
		scroller.getHorizontalScrollBar().setUnitIncrement(16);
		
	}
	
	public int getMode() {
		return mode;
	}
	/**
	 * Ends the previous mode before entering the next: an unfinished drawn outline that is too
	 * small is discarded, the info panel fields are saved and removed, and then the new mode's
	 * panel or dialog is built.
	 */
	public void setMode(int newMode)
	{
		// Uses the same degenerate-shape test as pressSpacebar, so an outline the user abandoned
		// by switching modes does not stay in the map.
		if (mode == SHAPE_DRAW && activeShape != null && (activeShape.pointCount() < 3 || (activeShape.getBounds().getWidth() < 11 && activeShape.getBounds().getHeight() < 11)))
		{
			removeCountryFromAllContinents(activeShape);
			shapes.remove(activeShape);
			countryCodeCounter--;
			activeShape = null;
		}
		mode = newMode;
		// exitInfoMode saves the fields of the old panel into the active country or continent
		// before the panel is removed, so edits are kept when switching modes.
		exitInfoMode();
		// The growbox is drawn on the mode panel by default. Each enter method that adds a panel
		// below it turns the growbox off.
		modePanel.drawGrowbox = true;
		if (mode == SHAPE_INFO) enterShapeInfoMode();
		else if (mode == CONT_INFO) enterContinentInfoMode();
		else if (mode == CONT_SET) enterContinentCreateMode();
		else if (mode == LINES) enterLinesMode();
		else if (mode == SHAPE_STOCK) enterStockShapeMode();
		else if (mode == INFO_PANEL) setInfo();
		else if (mode == PLAYER_PANEL) new EditorPlayerInfoPanel(this, appGUI);
		
		repaint();
	}
	
	/**
	 * Adds a panel with a point-count field below the mode panel. getEllipsePoints reads the
	 * field, starting from 10.
	 */
	public void enterStockShapeMode()
	{
		modePanel.drawGrowbox = false;
		infoPanel = new SSRootPane(new FlowLayout(FlowLayout.LEFT));
		infoPanel.add(new JLabel(" " + Translator.getEditorString("numberofpoints") + ":"));
		infoField = new SSTextField("10", 12);
		infoPanel.add(infoField);
		infoPanel.setMinimumSize(new Dimension(100, 34));
		infoPanel.setMaximumSize(new Dimension(100000, 34));
		window.getContentPane().add(infoPanel);
		window.pack();
	}
	
	/**
	 * Builds the color well, width field (default 3) and "above countries" checkbox that the LINES
	 * branches of paintComponent and mouseReleased read.
	 */
	public void enterLinesMode()
	{
		modePanel.drawGrowbox = false;
		infoPanel = new SSRootPane(new FlowLayout(FlowLayout.LEFT));
		infoPanel.add(new JLabel(" " + Translator.getString("Color") + ": "));
		colorWell = new SSColorWell(new Color(0.8f, 0.8f, 0.8f), appGUI);
		infoPanel.add(colorWell);
		infoPanel.add(new JLabel("   " + Translator.getString("Width") + ":"));
		infoField = new SSTextField("3", 2);
		infoPanel.add(infoField);
		infoPanel.add(new JLabel("   ")); 
		infoCheckBox = new SSCheckBox(Translator.getEditorString("aboveCountries"));
		infoPanel.add(infoCheckBox);
		infoPanel.setMinimumSize(new Dimension(100, 34));
		infoPanel.setMaximumSize(new Dimension(100000, 34));
		window.getContentPane().add(infoPanel);
		window.getRootPane().setDefaultButton(nextButton);
		window.pack();
	}
	public void enterContinentCreateMode()
	{
		modePanel.drawGrowbox = false;
		infoPanel = new SSRootPane(new FlowLayout(FlowLayout.LEFT));
		SSButton button = new SSButton(Translator.getEditorString("NewContinent"));
		button.setPreferredWidth(200);
		button.addActionListener
		(
			new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					// A cancelled or blank name creates nothing. A new continent starts with bonus
					// 5 and the next color from GraphicsTool.
					String newName = JOptionPane.showInputDialog(window, "Enter the new continent name:");
					if (newName == null || "".equals(newName.trim()) ) return;
					continents.add(new Continent(newName, 5, GraphicsTool.stringFromColor(GraphicsTool.getNextColor()), null));
					fillContinentCombo();
					contCombo.setSelectedItem(newName);
					repaint();
				}
			}	
		);
		infoPanel.add(button);
		contCombo = new SSComboBox();
		fillContinentCombo();
		infoPanel.add(new JLabel("Click or drag across countries to add them to the continent: "));
		infoPanel.add(contCombo);
		infoPanel.setMinimumSize(new Dimension(100, 34));
		infoPanel.setMaximumSize(new Dimension(100000, 34));
		window.getContentPane().add(infoPanel);
		window.getRootPane().setDefaultButton(nextButton);
		window.pack();
	}
	
	/**
	 * Rebuilds the names in continents order, which keeps the combo index usable as an index into
	 * continents. The previous selection is restored by name.
	 */
	public void fillContinentCombo()
	{
		Object selection = contCombo.getSelectedItem();
		contCombo.removeAllItems();
		for (int j = 0; j < continents.size(); j++) contCombo.addItem(((Continent) continents.get(j)).getName());
		if (selection != null) contCombo.setSelectedItem(selection); // Keep the same continent name selected.
	}
	
	public void enterShapeInfoMode()
	{
		modePanel.drawGrowbox = false;
		// In vox the first row is a plain JPanel, because it is later nested inside a vertical
		// panel together with the starting-units row.
		if (voxEnabled)
		{ 	// using a regular JPanel with FlowLayout
			infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		} 
		else 
		{
			infoPanel = new SSRootPane(new FlowLayout(FlowLayout.LEFT));
		}
		infoPanel.add(new JLabel(" " + Translator.getString("Name:")));
		infoField = new SSTextField(12);
		infoPanel.add(infoField);
		infoPanel.add(new JLabel(" " + Translator.getEditorString("InitialOwner")));
		infoField2 = new SSTextField(3);
		infoPanel.add(infoField2);
		if (voxEnabled)
		{
			infoPanel.add(new JLabel("Country Bonus:"));
			infoField4 = new SSTextField(2);
			infoPanel.add(infoField4);
		} else {
			infoPanel.add(new JLabel(" " + Translator.getString("InitialArmies:")));
			infoField3 = new SSTextField(3);
			infoPanel.add(infoField3);
		}
		
		infoPanel.add(new JLabel("  "));
		nextButton = new SSButton(Translator.getEditorString("Next"));
		nextButton.setFocusable(false);
		nextButton.setPreferredWidth(80);
		nextButton.addActionListener
		(
			new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Next wraps to the first shape after the last; for example, with 5 shapes,
					// index 4 moves to 0.
					setActiveIndex((activeIndex + 1) % shapes.size());
				}
			}
		);
		
		previousButton = new SSButton(Translator.getEditorString("Previous"));
		previousButton.setFocusable(false);
		previousButton.setPreferredWidth(80);
		previousButton.addActionListener
		(
			new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					int active = activeIndex - 1;
					// Previous wraps from the first shape to the last.
					if (active < 0) active = shapes.size() - 1;
					setActiveIndex(active);
				}
			}
		);

		infoPanel.add(previousButton);
		infoPanel.add(nextButton);
		infoPanel.setMinimumSize(new Dimension(100, 34));
		infoPanel.setMaximumSize(new Dimension(100000, 34));
		
		// The vox layout stacks the name row above a row with one text field per unit kind,
		// labelled pawns, knights and castle in index order.
		if (voxEnabled)
		{
			JPanel luxInfoPanel = infoPanel;
			infoPanel = new JPanel();
			infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
			infoPanel.add(luxInfoPanel);
			JPanel allUnitsPanel = new SSRootPane(new FlowLayout(FlowLayout.LEFT));	
			allUnitsPanel.add(new JLabel(" Starting Units: "));
			voxUnitCount = new SSTextField[numberOfVoxUnitsToShow];
			for (int i = 0; i < numberOfVoxUnitsToShow; i++)
			{
				JPanel unitsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));	
				voxUnitCount[i] = new SSTextField(3);
				unitsPanel.add(voxUnitCount[i]);
				unitsPanel.add(new JLabel(i == 0 ? "pawns, " : (i==1 ? "knights, " : "castle")));
				allUnitsPanel.add(unitsPanel);
			}
			allUnitsPanel.setMinimumSize(new Dimension(100, 34));
			allUnitsPanel.setMaximumSize(new Dimension(100000, 34));
			infoPanel.add(allUnitsPanel);	
		}
		
		window.getContentPane().add(infoPanel);
		window.getRootPane().setDefaultButton(nextButton);
		window.pack();
		// activeIndex is -1 here, after exitInfoMode, so this only loads the first shape into the
		// fields without saving anything.
		setActiveIndex(0);
	}
	
	public void enterContinentInfoMode()
	{
		modePanel.drawGrowbox = false;
		infoPanel = new SSRootPane(new FlowLayout(FlowLayout.LEFT));
		infoPanel.add(new JLabel(" " + Translator.getString("Name:")));
		infoField = new SSTextField(12);
		infoPanel.add(infoField);
		infoPanel.add(new JLabel("  " + Translator.getEditorString("Bonus:")));
		infoField2 = new SSTextField(3);
		infoPanel.add(infoField2);
		infoPanel.add(new JLabel("  " + Translator.getString("Color:")));
		colorWell = new SSColorWell(Color.BLACK, appGUI);
		infoPanel.add(colorWell);
		if (!voxEnabled)
		{
			infoCheckBox = new SSCheckBox(Translator.getEditorString("shortContinentLabels"), shortContinentLabels);
			infoCheckBox.setSelected(shortContinentLabels);
			infoCheckBox.addActionListener
			(
					new ActionListener(){
						public void actionPerformed(ActionEvent e)
						{
							shortContinentLabels = !shortContinentLabels;
							repaint();
						}
					}	
			);
			infoPanel.add(infoCheckBox);
		}
		infoPanel.add(new JLabel("  "));
		nextButton = new SSButton(Translator.getEditorString("Next"));
		nextButton.setPreferredWidth(80);
		nextButton.addActionListener
		(
			new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					setActiveContinent((activeContinentIndex + 1) % continents.size());
				}
			}	
		);
		infoPanel.add(nextButton);
		infoPanel.setMinimumSize(new Dimension(100, 34));
		infoPanel.setMaximumSize(new Dimension(100000, 34));
		window.getContentPane().add(infoPanel);
		window.getRootPane().setDefaultButton(nextButton);
		window.pack();
		setActiveContinent(0);
	}
	
	/**
	 * Saves the fields into the shape at the old index, then loads the shape at the new index into
	 * them. Every change of index therefore commits the edits in the panel. Both halves are
	 * skipped when no panel fields exist or there are no shapes.
	 */
	public void setActiveIndex(int i)
	{
		if (activeIndex != -1 && shapes.size() != 0 && infoField != null) // active to save
		{
			// Any save through this panel marks the map as changed, even when the fields were not
			// edited.
			changedSinceSave = true;
			CountryShape c = (CountryShape) shapes.get(activeIndex);
			c.setName(infoField.getText());
			c.setInitialOwner(infoField2.getText());
			if (!voxEnabled)
			{
				c.setInitialArmies(infoField3.getText());
			} else {
				c.setWater(false);
				c.setCountryBonus(infoField4.getText());
				// Vox units are rebuilt from the three fields: only counts above zero are added,
				// each owned by the owner typed into the initial owner field. For example, "2" in
				// the pawn field and "1" in the castle field give two unit entries.
				c.clearUnits();
				for (int u = 0; u < numberOfVoxUnitsToShow; u++)
				{
					if (voxUnitCount[u].getTextAsInt() > 0)
					{
						int ownerID = infoField2.getTextAsInt();
						c.addUnits(voxUnitCount[u].getTextAsInt(), (u==0) ? "pawn" : ((u==1) ? "knight" : "castle"), ownerID);
					}
				}
			}
		}
		
		activeIndex = i;
		if (activeIndex != -1 && shapes.size() != 0 && infoField != null) // active to load
		{
			CountryShape c = (CountryShape) shapes.get(activeIndex);
			infoField.setText(c.getName());
			infoField2.setText(c.getInitialOwner());
			if (!voxEnabled) 
			{
				infoField3.setText(c.getInitialArmies());
				infoField3.selectIfFocused();
			} else {
				infoField4.setText(c.getCountryBonus());
				infoField4.selectIfFocused();
				
				// The unit fields are emptied first so that unit kinds the shape lacks show blank.
				// Each unit entry is then routed to its field by type, and "infantry" is shown in
				// the pawn field.
				voxUnitCount[0].setText("");
				voxUnitCount[1].setText("");
				voxUnitCount[2].setText("");
				for (int u = 0; u < numberOfVoxUnitsToShow; u++)
				{
					String type = c.getUnitType(u);
					if ("pawn".equalsIgnoreCase(type) || "infantry".equalsIgnoreCase(type)) voxUnitCount[0].setText(c.getUnitCount(u));
					else if ("knight".equalsIgnoreCase(type)) voxUnitCount[1].setText(c.getUnitCount(u));
					else if ("castle".equalsIgnoreCase(type)) voxUnitCount[2].setText(c.getUnitCount(u));
					voxUnitCount[u].selectIfFocused();
				}
			}
			infoField2.selectIfFocused();
		}
		repaint();
	}
	
	/**
	 * Same save-then-load scheme as setActiveIndex, for a continent's name, bonus and color.
	 */
	public void setActiveContinent(int i)
	{
		if (activeContinentIndex != -1 && continents.size() != 0 && infoField != null) // active to save
		{
			changedSinceSave = true;
			((Continent) continents.get(activeContinentIndex)).setName(infoField.getText());
			((Continent) continents.get(activeContinentIndex)).setBonus(infoField2.getText());
			((Continent) continents.get(activeContinentIndex)).setColor(colorWell.getColor());
		}
		
		activeContinentIndex = i;
		if (activeContinentIndex != -1 && continents.size() != 0 && infoField != null) // active to load
		{
			infoField.setText(((Continent) continents.get(activeContinentIndex)).getName());
			infoField2.setText(((Continent) continents.get(activeContinentIndex)).getBonus());
			infoField2.selectIfFocused();
			colorWell.setColor(((Continent) continents.get(activeContinentIndex)).getColor());
		}
		repaint();
	}
	
	/**
	 * The order matters: the fields are saved while they still exist. Once infoField is null,
	 * later setActiveIndex and setActiveContinent calls neither save nor load.
	 */
	public void exitInfoMode()
	{
		setActiveContinent(-1);
		setActiveIndex(-1);

		if (infoPanel != null)
		{
			// Removing the panel, clearing the default button and packing gives the space back to
			// the map. Focus goes back to the map panel for keyboard shortcuts.
			window.getContentPane().remove(infoPanel);
			window.getRootPane().setDefaultButton(null);
			window.pack();
			infoPanel = null;
			infoField = null;
			infoField2 = null;
			colorWell = null;
			infoComboBox = null;
			requestFocus();
		}
	}

	
	public void initJMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(appGUI.makeFileMenu(window, false, true));

		JMenuItem menuItem;
		JMenu menu1 = new JMenu(Translator.getString("MapEditor"));
		if (!SS.isMacintosh) menu1.setMnemonic(KeyEvent.VK_E);
		
		// Anonymous listeners capture this reference through the final local.
		final MapEditor ed = this;
		menuItem = new SSMenuItem(Translator.getEditorString("Copy")); 
		// Accelerators use the platform's menu shortcut key, for example Command on a Mac or
		// Control elsewhere.
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { ed.copy(); } });
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("Paste")); 
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { ed.paste(); } });
		menu1.add(menuItem);

		menuItem = new SSMenuItem(Translator.getEditorString("UndoLastAction")); 
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { ed.undo(); }});
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("RedoLastAction")); 
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { ed.redo(); } });
		menu1.add(menuItem);
		menu1.addSeparator();
		
		// Resize larger/smaller:
		menuItem = new SSMenuItem(Translator.getString("ResizeMapLarger")); 
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// Larger and smaller use 1.1 and 1/1.1, so one step each way returns to the original size
		// up to rounding: 900 goes to 990 and back to 900.
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { ed.resizeMap(1.1); } });
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getString("ResizeMapSmaller")); 
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { ed.resizeMap(1 / 1.1); } });
		menu1.add(menuItem);
		
		
		
		menu1.addSeparator();
		// "Open Map",  "Load Image"
		menuItem = new SSMenuItem(Translator.getEditorString("OpenMapFile")); 
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { loadBoardFile(); } });
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("LoadBackgroundImage")); 
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { loadBackground(); } });
		menu1.add(menuItem);		
		menu1.addSeparator();
		// Set Map Info, Save Map as
		menuItem = new SSMenuItem(Translator.getEditorString("SetMapInfo")); 
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { setInfo(); } });
		menu1.add(menuItem);
		if (voxEnabled)
		{
			menuItem = new SSMenuItem("Set Scenario Player Info");
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
			final MapEditor maped = this;
			menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { new EditorPlayerInfoPanel(maped, appGUI); } });
			menu1.add(menuItem);
		}
		menuItem = new SSMenuItem(Translator.getEditorString("SaveMap"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { saveBoard(); } });
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("SaveMapAs"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK)); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { saveBoardAs(); } });
		menu1.add(menuItem);
		menu1.addSeparator();
		// Mode switching items:
		menuItem = new SSMenuItem(Translator.getEditorString("DrawCountryShapes"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		// Mode items select a position in modeBox, and its listener calls setMode. The static mode
		// values are read when the item fires, after initWindow has set them for this variant.
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(SHAPE_DRAW); } });
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("StockShapes"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(SHAPE_STOCK); } });
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("EditCountryShapes"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(SHAPE_EDIT); } });
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("MoveCountryShapes"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(SHAPE_MOVE); } });
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("SetCountryConnections"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(SHAPE_ADJOINING); } });
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("SetCountryNames"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_6, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(SHAPE_INFO); } });
		menu1.add(menuItem);
		menu1.addSeparator();
		menuItem = new SSMenuItem(Translator.getEditorString("CreateContinents"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_7, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(CONT_SET); } });
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("SetContinentNames"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(CONT_INFO); } });
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("DrawExtraLines"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(LINES); } });
		menu1.add(menuItem);
		if (!voxEnabled)
		{
			menuItem = new SSMenuItem(Translator.getEditorString("MoveArmyBoxes"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
			menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(SHAPE_ARMY); } });
			menu1.add(menuItem);
		}
		menuItem = new SSMenuItem(Translator.getEditorString("SetContinentNames"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(CONT_INFO); } });
		menu1.add(menuItem);
		if (voxEnabled)
		{
			menuItem = new SSMenuItem(Translator.getEditorString("SetVoxPoints"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
			menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(VOX_POINTS); } });
			menu1.add(menuItem);
		}

		menuItem = new SSMenuItem(Translator.getEditorString("Preview"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { modeBox.setSelectedIndex(PREVIEW); } });
		menu1.add(menuItem);

		menu1.addSeparator();
		// The checkbox is bound to the "editor_help" preference that drawHelperText reads. The
		// listener only repaints so the change shows at once.
		menuItem = new SSCheckBoxMenuItemBinding(Translator.getEditorString("ShowHelperText"), "editor_help", true);
		menuItem.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){ repaint(); }});
		menu1.add(menuItem);
		
		menuBar.add(menu1);
		
		// -----------------------------------------
		
		menu1 = new JMenu(Translator.getString("EditorTools"));
		if (!voxEnabled)
		{
			menuItem = new SSMenuItem(Translator.getEditorString("extrathickfield")); 
			// Hex fields are built with radii 30, 40, 50 and 60, from densest to sparsest. The
			// densest one is offered only in lux.
			menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ ed.createHexField(30); }});
			menu1.add(menuItem);
		}
		menuItem = new SSMenuItem(Translator.getEditorString("thickfield")); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ ed.createHexField(40); }});
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("mediumfield")); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ ed.createHexField(50); }});
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("thinfield")); 
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ ed.createHexField(60); }});
		menu1.add(menuItem);

		menu1.addSeparator();
		menuItem = new SSMenuItem(Translator.getEditorString("randomcountrynames"));
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ ed.nameShapes(); }});
		menu1.add(menuItem);
		menuItem = new SSMenuItem(Translator.getEditorString("connectclosecountries"));
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ ed.connectCloseShapes(); }});
		menu1.add(menuItem);

		menu1.addSeparator();
		if (voxEnabled)
		{
			menuItem = new SSMenuItem(Translator.getEditorString("resetcountrybonuslabels"));
			// The same label-reset method appears in both variants, under vox and lux menu texts.
			menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ ed.resetCountryLabelLocations(); }});
			menu1.add(menuItem);
			menuItem = new SSMenuItem(Translator.getEditorString("resetvoxpoints1"));
			menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ ed.resetVoxPointsSmallHexes(); }});
			menu1.add(menuItem);
			menuItem = new SSMenuItem(Translator.getEditorString("resetvoxpoints2"));
			menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ ed.resetVoxPoints(); }});
			menu1.add(menuItem);
			menuItem = new SSMenuItem(Translator.getEditorString("resetvoxpoints3"));
			menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ ed.resetVoxPointsBiggerHexes(); }});
			menu1.add(menuItem);

			
		} else {
			menuItem = new SSMenuItem(Translator.getEditorString("resetarmyboxes"));
			menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ ed.resetCountryLabelLocations(); }});
			menu1.add(menuItem);
		}
		
		menu1.addSeparator();
		menuItem = new SSMenuItem(Translator.getEditorString("uploadmap"));
		menuItem.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ BrowserLauncher.openURL("http://mapstudio.example/" + (voxEnabled ? "vox" : "lux") + "/maps/upload/"); }});
		menu1.add(menuItem);

		
		
		menuBar.add(menu1);
		
		menuBar.add(appGUI.makeOnlineMenu());
		menuBar.add(appGUI.makeHelpMenu());
		
		window.setJMenuBar(menuBar);
	}
	
	
	private void shiftUpPlayerID()
	{
		for (int j = 0; j < shapes.size(); j++) 
		{
			CountryShape cs = (CountryShape)shapes.get(j);
			cs.setInitialOwner("" + (cs.getInitialOwnerInt() + 1));
			for (int u = 0; u < numberOfVoxUnitsToShow; u++)
			{
				cs.setUnitOwner(u, cs.getUnitOwnerInt(u) + 1);
			}
		}
		for (int i = 0; i < teamPlayers.length; i++)
		{
			List players = teamPlayers[i];
			if (players == null) continue;
			
			for (int p = 0; p < players.size(); p++) 
			{
				StringTriple player = (StringTriple) players.get(p);
				player.s1 = "" + (Integer.parseInt(player.s1) + 1);
			}
		}
		int size = teamPlayers.length + 1;

		String[] teamNamesNew = new String[size];
		System.arraycopy(teamNames, 0, teamNamesNew, 1, teamNames.length);
		teamNames = teamNamesNew;
		
		String[] teamSymbolsNew = new String[size];
		System.arraycopy(teamSymbols, 0, teamSymbolsNew, 1, teamSymbols.length);
		teamSymbols = teamSymbolsNew;
		
		List[] teamPlayersNew = new List[size];
		System.arraycopy(teamPlayers, 0, teamPlayersNew, 1, teamPlayers.length);
		teamPlayers = teamPlayersNew;
		
		List zeroPlayers = new ArrayList();
		zeroPlayers.add(
				new StringTriple("0", "shifted name", GraphicsTool.stringFromColor(GraphicsTool.getNextColor())) 
		);
		teamPlayers[0] = zeroPlayers;
		
		teamSymbols[0] = "\u2022";
		teamNames[0] = "shift team";
	}
	private void swapPlayerID()
	{
		String IDS1 = JOptionPane.showInputDialog(window,"First player ID to swap");
		String IDS2 = JOptionPane.showInputDialog(window,"Second player ID to swap");
		int ID1 = Integer.parseInt(IDS1);
		int ID2 = Integer.parseInt(IDS2);
		EditorCommand com = new SwapPlayerIDCommand(ID1, ID2);
		doCommand(com);
	}
	/**
	 * Swaps two owner IDs across the map: shapes owned by one become owned by the other, along
	 * with all their unit owners. The two player entries then trade places in the team lists.
	 */
	protected void swapPlayerID(int ID1, int ID2)
	{
		for (int j = 0; j < shapes.size(); j++) 
		{
			CountryShape cs = (CountryShape)shapes.get(j);
			if (cs.getInitialOwnerInt() == ID1)
			{
				cs.setInitialOwner("" + ID2);
				for (int u = 0; u < numberOfVoxUnitsToShow; u++) cs.setUnitOwner(u, ID2);
			}
			else if (cs.getInitialOwnerInt() == ID2)
			{
				cs.setInitialOwner("" + ID1);
				for (int u = 0; u < numberOfVoxUnitsToShow; u++) cs.setUnitOwner(u, ID1);
			}
		}
		
		StringTriple playerData1 = getPlayer(ID1);
		StringTriple playerData2 = getPlayer(ID2);
		// A placeholder player with a new color stands in for an ID that has no entry, so both
		// sides of the swap have data to move.
		if (playerData1 == null || playerData1.s1 == null)
		{
			playerData1 = new StringTriple("" + ID1, "name", GraphicsTool.stringFromColor(GraphicsTool.getNextColor())); 
		}
		if (playerData2 == null || playerData2.s1 == null)
		{
			playerData2 = new StringTriple("" + ID2, "name", GraphicsTool.stringFromColor(GraphicsTool.getNextColor())); 
		}
		boolean swappedIn1 = false;
		boolean swappedIn2 = false;
		for (int i = 0; i < teamPlayers.length; i++)
		{
			List players = teamPlayers[i];
			if (players == null) continue;
			
			for (int p = 0; p < players.size(); p++) 
			{
				// Each entry's slot in its team list receives the other player's data with s1
				// rewritten to the slot's ID. The team stays with the ID, while name and color
				// move to the other ID.
				if (players.get(p) == playerData1) 
				{
					players.remove(p);
					playerData2.s1 = "" + ID1;
					players.add(p, playerData2);
					swappedIn2 = true;
				} else if (players.get(p) == playerData2) {
					players.remove(p);
					playerData1.s1 = "" + ID2;
					players.add(p, playerData1);
					swappedIn1 = true;
				} 
			}
		}
		// A player with no slot to swap into is added through setPlayer with team "0".
		if (!swappedIn1) setPlayer(ID2, playerData1.s2, GraphicsTool.colorFromString(playerData1.s3), "0");
		if (!swappedIn2) setPlayer(ID1, playerData2.s2, GraphicsTool.colorFromString(playerData2.s3), "0");
		repaint();
	}
	
	/**
	 * Clearing voxPoints before each ensure call makes it regenerate instead of keeping the
	 * existing points. The three reset methods differ only in the ensure method they call.
	 */
	private void resetVoxPoints()
	{
		for (int i = 0; i < shapes.size(); i++)
		{
			CountryShape cs = (CountryShape) shapes.get(i);
			cs.voxPoints = null;
			cs.ensureVoxPointsExists();
		}
		repaint();
	}

	private void resetVoxPointsSmallHexes()
	{
		for (int i = 0; i < shapes.size(); i++)
		{
			CountryShape cs = (CountryShape) shapes.get(i);
			cs.voxPoints = null;
			cs.ensureVoxPointsExistsSmallHexes();
		}
		repaint();
	}
	private void resetVoxPointsBiggerHexes()
	{
		for (int i = 0; i < shapes.size(); i++)
		{
			CountryShape cs = (CountryShape) shapes.get(i);
			cs.voxPoints = null;
			cs.ensureVoxPointsExistsBigHexes();
		}
		repaint();
	}


	private void resetCountryLabelLocations()
	{
		for (int i = 0; i < shapes.size(); i++)
		{
			CountryShape cs = (CountryShape) shapes.get(i);
			// Clearing armyBoxPoint makes ensureArmyBoxPointExists compute a new location for
			// every shape.
			cs.armyBoxPoint = null;
			cs.ensureArmyBoxPointExists();
		}
		repaint();
	}
	
	private void loadBackground()
	{
		FileDialog d = new FileDialog(window, Translator.getEditorString("Selectanimage"), FileDialog.LOAD);
		// The directory last chosen is stored in Prefs, so the dialog reopens where the user last
		// picked an image.
		d.setDirectory(Prefs.get("lastMapEditorBackgroundDir", DesktopTool.supportFolderPath() + "Themes"));
		d.pack();
		d.show();
		
		String dir = d.getDirectory();
		if (dir != null) Prefs.put("lastMapEditorBackgroundDir", dir); // Remember last chosen directory.
		
		String file = d.getFile();
		d.dispose();
		if (dir != null && file != null) loadBackground(dir + file, false);
	}
	/**
	 * A user-chosen image resizes the map to its own pixel size and becomes a tracing background
	 * drawn under all modes. A theme background keeps the map size and sets themeHasLoaded.
	 */
	private void loadBackground(String path, boolean asThemeBackground)
	{
		try
		{
			SS.debug("Loading map editor background image: " + path + " asThemeBackground=" + asThemeBackground, 2);
			background = new ImageIcon(path).getImage();
			if (!asThemeBackground)
			{
				setPreferredSize(new Dimension(background.getWidth(null), background.getHeight(null)));
				mapwidth = background.getWidth(null);
				mapheight = background.getHeight(null);
				window.pack();
			}
			themeHasLoaded = asThemeBackground;
		} catch (Exception ex) {
			// Only user-chosen images report a load error; theme background failures are ignored.
			if (!asThemeBackground) SSOptionPane.showMessageDialog(window, Translator.getEditorString("errorLoadingImage"));
		}
		repaint();
	}
	
	private void loadBoardFile()
	{
		FileDialog d = new FileDialog(window, Translator.getEditorString("Selectaboardfile"), FileDialog.LOAD);
		// The dialog starts in the last used directory, or in the editor's save folder when none
		// is stored.
		d.setDirectory(Prefs.get("lastMapEditorDir", DesktopTool.supportFolderPath() + savedMapDir));
		d.pack();
		d.show();
		
		String dir = d.getDirectory();
		if (dir != null) Prefs.put("lastMapEditorDir", dir); // Remember last chosen directory.
		
		String file = d.getFile();
		d.dispose();
		if (dir != null && file != null) loadBoardFile(dir + file);
	}
	
	/**
	 * The editor is cleared and set to draw mode before loading, so the load starts from empty
	 * lists and no info panel. cleanUp then removes any loaded shape with fewer than 3 points.
	 */
	private void loadBoardFile(String path)
	{
		clear();
		setMode(SHAPE_DRAW);
		try {
			new EditorLoadBoard(this, path);
			cleanUp();
			
			// Only the file name is kept, so later saves go into the editor's own save folder. For
			// example, in vox, "Foo.luxb" becomes "Foo" and is later saved as "Foo.voxb".
			filename = path.substring(path.lastIndexOf(File.separatorChar) + 1); // grab just the filename, strip off the dir path.
			if (voxEnabled && filename.endsWith(".luxb")) 
			{
				filename = StringTool.stripLastDotWord(filename);
			}

		} catch (Exception ex)
		{
			ex.printStackTrace();
			SSOptionPane.showMessageDialog(window, Translator.getEditorString("Errorloadingfile") + "\n\n" + ex);
		}
		repaint();
	}	

	public void setBoardName(String title)
	{
		name = title;
		window.setTitle(SSApp.fullName() + " " + Translator.getString("MapEditor") + ": " + title);
	}
	/**
	 * Sets both preferred and maximum size so the scroll pane matches the map exactly, then
	 * repacks the window.
	 */
	public void setBoardSize(int w, int h)
	{
		mapwidth = w;
		mapheight = h;
		Dimension d = new Dimension(w, h);
		setPreferredSize(d);
		setMaximumSize(d);
		window.pack();
	}
	
	/**
	 * Scans the theme folder under the support folder. "background." files load as a theme
	 * background without resizing the map, "overground.png" sets the overground, and "foreground."
	 * files replace the foreground used inside countries. A missing folder leaves overground and
	 * foreground null, so drawThemeBackground falls back to the built-in image.
	 */
	public void setTheme(String theme)
	{
		this.theme = theme;
		overground = null;
		foreground = null;
		File themeDir = new File (DesktopTool.supportFolderPath() + "Themes" + File.separator + theme);
		if (themeDir != null && themeDir.isDirectory()){
			File[] themeFiles = themeDir.listFiles();
			for (int i = 0; i < themeFiles.length; i++)
			{
				if (themeFiles[i].getName().equalsIgnoreCase("black.color"))
				{
					continue;
				} else if (themeFiles[i].getName().startsWith("background.")) {
					loadBackground(themeFiles[i].getPath(), true);
				} else if (themeFiles[i].getName().startsWith("overground.png")) {
					overground = new ImageIcon(themeFiles[i].getPath()).getImage();
					themeHasLoaded = true;
				} else if (themeFiles[i].getName().startsWith("foreground.")) {
					foreground = new ImageIcon(themeFiles[i].getPath()).getImage();
				}
			}
		}
	}

	public void setAuthor(String value) { this.author = value; }
	public void setArmySet(String value) { this.armySet = value; }
	public void setEmail(String value) { this.email = value; }
	/**
	 * Reverses the XML escaping that saveBoardWithFilename applies, so the field holds plain text
	 * between load and save.
	 */
	public void setDescription(String value) { this.description = StringTool.xmlSafeReverse(value); }
	public void setVersion(String value)
	{
		try {
			// A version that cannot be parsed becomes 1.0 instead of failing the load.
			version = Float.parseFloat(value);
		} catch (Exception e) { // failure to parse a float
			version = 1.0f;
		}
	}
	public void setWebpage(String value) { this.webpage = value; }
	public void setEmptyPlayer(String value) { this.emptyPlayer = value; }	
		
	public String getTitle() { return name == null ? "" : name; }
	public String getTheme() { return theme; }
	public String getArmySet() { return armySet; }
	public String getAuthor() { return (author == null) ? "" : author; }
	/**
	 * An unset version (0.0) is reported as "1.0".
	 */
	public String getVersion() { return (version == 0.0f) ? "1.0" : String.valueOf(version); }
	public String getEmail() { return (email == null) ? "" : email; }
	public String getWebpage() { return (webpage == null) ? "" : webpage; }
	public String getEmptyPlayer() { return (emptyPlayer == null) ? "" : emptyPlayer; }
	public String getBoardWidth() { return String.valueOf(mapwidth); }
	public String getBoardHeight() { return String.valueOf(mapheight); }
	public String getDescription() { return (description == null) ? "" : description; }
	
	/**
	 * The returned index is the contID that addCountryToContinent later expects.
	 */
	public int createContinent(String continentName, int bonus, String colorString, String labelLocation)
	{
		continents.add(new Continent(continentName, bonus, colorString, labelLocation));
		return continents.size() - 1; // return the index of the continent that we just created.
	}

	/**
	 * Adds units to the first shape with the given code. A count or owner that is not an integer
	 * shows an error dialog, and a code that matches no shape shows the adjoining error text.
	 */
	public void addUnits(int fromCode, String count, String type, String ownerID)
	{
		try
		{
			for (int i = 0; i < shapes.size(); i++)
			{
				if (((CountryShape) shapes.get(i)).getCode() == fromCode) 
				{
					((CountryShape) shapes.get(i)).addUnits(Integer.parseInt(count), type, Integer.parseInt(ownerID));
					return;
				}
			}
		} catch (Exception e) {
			SSOptionPane.showMessageDialog(window, "Error in units: " + e);
			return;
		}
		SSOptionPane.showMessageDialog(window, Translator.getEditorString("Erroradjoining"));
	}

	/**
	 * Adds a connection in one direction only; callers add the reverse themselves, as
	 * connectCloseShapes does.
	 */
	public void addAdjoining(int fromCode, int toCode)
	{
		for (int i = 0; i < shapes.size(); i++)
		{
			if (((CountryShape) shapes.get(i)).getCode() == fromCode) 
			{
				((CountryShape) shapes.get(i)).addAdjoining(toCode);
				return;
			}
		}
		SSOptionPane.showMessageDialog(window, Translator.getEditorString("Erroradjoining"));
	}
	public void removeAdjoining(int fromCode, int toCode)
	{
		for (int i = 0; i < shapes.size(); i++)
		{
			if (((CountryShape) shapes.get(i)).getCode() == fromCode) 
			{
				((CountryShape) shapes.get(i)).removeAdjoining(toCode);
				return;
			}
		}
	}
	
	/**
	 * Registers a loaded country in the given continent and in shapes. Its vox points come as text
	 * split on spaces and commas into x,y pairs; for example, "10,20 30,40" gives two points. The
	 * text must therefore hold an even number of tokens.
	 */
	public void addCountryToContinent(int code, String countryName, GeneralPath shape, List points, String armyLocation, String initialOwner, String initialArmies, int contID, String water, String income, String voxPoints)
	{
		CountryShape cs = new CountryShape(code, countryName, shape, points, armyLocation, initialOwner, initialArmies, this, water, income);
		((Continent) continents.get(contID)).addCountryShape(cs);
		shapes.add(cs);
		if (voxPoints != null)
		{
			StringTokenizer tok = new StringTokenizer(voxPoints, " ,");
			while (tok.hasMoreTokens())
			{
				cs.addVoxPoint(tok.nextToken(), tok.nextToken());
			}
		}

		// Keeps the counter above every loaded code; for example, loading codes 0 and 5 leaves it
		// at 6.
		if (code >= countryCodeCounter) countryCodeCounter = code + 1;
	}
	
	public void addLine(ExtraLine line, boolean flip)
	{
		// flipY uses mapheight, so the board size must be set before lines are added this way.
		if (flip) line.flipY(mapheight);
		if (line.above) aboveLines.add(line);
		else lines.add(line);
	}
	public void removeLine(ExtraLine line)
	{
		lines.remove(line);
		aboveLines.remove(line);
	}


	
	private void setInfo()
	{
		new EditorInfoPanel(this, appGUI);
	}
	

	/**
	 * Without a file name yet, saving asks for one first.
	 */
	private void saveBoard()
	{
		if (filename == null || "".equals(filename.trim()))
		{
			saveBoardAs();
		} else {
			saveBoardWithFilename(filename);
		}
	}
	private void saveBoardAs()
	{
		String oldFilename = filename;
		// Cancel keeps the old name. A blank answer asks again until the user enters a name or
		// cancels.
		filename = SSOptionPane.showInputDialog(window, Translator.getEditorString("SaveMapAs"), filename);
		
		if (filename == null)
		{
			filename = oldFilename;
			return;
		}
		
		if ("".equals(filename.trim()))
		{
			saveBoardAs();
			return;
		}
		
		saveBoardWithFilename(filename);
	}
	
	public void saveBoardWithFilename(String filename)
	{
		// Saves the open info panel's fields and closes any outline being drawn, so the file holds
		// what the screen shows.
		if (mode == CONT_INFO) setActiveContinent(activeContinentIndex);
		else if (mode == SHAPE_INFO) setActiveIndex(activeIndex);
		pressSpacebar();
		
		PrintWriter out = null;
		try
		{
			if (filename == null) return;
			
			// The extension is added only when missing, so "Foo" and "Foo.luxb" both save to
			// "Foo.luxb" in lux.
			String extension = voxEnabled ? ".voxb" : ".luxb";
			String parentTag = voxEnabled ? "voxmap" : "luxboard";
			String path = DesktopTool.supportFolderPath() + savedMapDir + File.separator + filename;
			if (!path.endsWith(extension)) path += extension;
			
			if (voxEnabled)
			{
				// A vox map with no teams gets three default teams and three default players
				// before saving, so the written file always has team data.
				if (teamNames == null || teamNames.length == 0)
				{
					setTeam(0, "non-playable", "\u2022");
					setTeam(1, "team1", "\u221e");
					setTeam(2, "team2", "\u00a7");
					setPlayer(0, "name0", GraphicsTool.colorFromString("0.2/0.2/0.2"), "0");
					setPlayer(1, "name1", GraphicsTool.getNextColor(), "1");
					setPlayer(2, "name2", GraphicsTool.getNextColor(), "2");
				}
			}
			
			SS.debug("MapEditor: Saving file to: " + path);
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8")));
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println("<" + parentTag + ">");
			// The header holds map size, theme, author details, title and description, with title
			// and description escaped for XML. The theme defaults to "Black" or "Ocean" and is
			// stored back into the field.
			out.println("<version>" + version + "</version>"); 
			out.println("<width>" + mapwidth + "</width>"); 
			out.println("<height>" + mapheight + "</height>"); 
			if (theme == null) theme = voxEnabled ? "Black" : "Ocean";
			out.println("<theme>" + theme + "</theme>");
			out.println("");
			out.println("<author>" + (author == null ? "" : author) + "</author>");
			out.println("<email>" + (email == null ? "" : email) + "</email>");
			out.println("<webpage>" + (webpage == null ? "" : webpage) + "</webpage>");
			out.println("");
			out.println("<title>" + (name == null ? "" : StringTool.xmlSafe(name)) + "</title>");
			out.println("<description>" + (description == null ? "" : StringTool.xmlSafe(description)) + "</description>");
			if (shortContinentLabels) out.println("<shortContinentLabels>true</shortContinentLabels>");
			// Army sets "Normal" and "Modern" are left out of the file.
			if (armySet != null && !armySet.equals("Normal") && !armySet.equals("Modern")) out.println("<armySet>" + armySet + "</armySet>");
			out.println("");
			if (emptyPlayer != null && !"".equals(emptyPlayer)) out.println("<emptyPlayerID>" + emptyPlayer + "</emptyPlayerID>");
			out.println("");
			
			// The player info location is written only when it has moved away from (0,0), as
			// integers.
			if (PI_x != 0 || PI_y != 0)
			{
				out.println("<playerInfoLocation>" + (int) PI_x + "," + (int) PI_y + "</playerInfoLocation>");
				out.println("");
			}
			
			// Teams and players:
			if (voxEnabled && teamNames != null) 
			{
				// Teams with no players are skipped, so team indices that were never filled do not
				// reach the file.
				for (int i = 0; i < teamNames.length; i++)
				{
					if (teamPlayers[i] != null && teamPlayers[i].size() > 0) 
					{
						out.println("<team name=\"" + StringTool.xmlSafe(teamNames[i]) + "\" symbol=\"" + teamSymbols[i] + "\">");
						for (int p = 0; p < teamPlayers[i].size(); p++) 
						{
							StringTriple playerData = (StringTriple) teamPlayers[i].get(p);
							out.println("\t<player id=\""+playerData.s1+"\" name=\""+StringTool.xmlSafe(playerData.s2)+"\" color=\""+playerData.s3+"\" "
									   +	(playerData.s4 == null ? "" : "agent=\""+playerData.s4+"\" ")
									   +	(playerData.s5 == null ? "" : "money=\""+playerData.s5+"\" ")
									  	+ " />");
						}
						out.println("</team>");
					}
				}
			}
			
			// Addon info:
			if (extraInfo != null)
			{
				out.println("<extraInfo>" + extraInfo + "</extraInfo>");
				out.println("");
			}
			
			// Continents and extralines:
			for (int i = 0; i < continents.size(); i++) out.println(((Continent) continents.get(i)).getXML(mapheight));
			for (int i = 0; i < lines.size(); i++) out.println(((ExtraLine) lines.get(i)).getXML(mapheight));
			for (int i = 0; i < aboveLines.size(); i++) out.println(((ExtraLine) aboveLines.get(i)).getXML(mapheight));

			// End the data
			out.print("\n</" + parentTag + ">");
			// PrintWriter does not throw on write errors, so checkError after close is the only
			// way a failed write reaches the error dialog.
			out.close();
			if (out.checkError()) throw new IOException(path);
			SS.debug("MapEditor: Finished saving file.");
			
			// The map selector is refreshed with the new file name, and the map is marked
			// unchanged only after the write succeeded.
			appGUI.fillMapSelector(filename);
			SSOptionPane.showMessageDialog(window, Translator.getEditorString("Maphasbeensaved"));
			changedSinceSave = false;
			
		} catch (Exception e)
		{
			SSOptionPane.showMessageDialog(window, Translator.getEditorString("Errorsaving") + "\n(" + e + ")");
			e.printStackTrace();
		}
		finally
		{
			if (out != null) out.close();
		}
	}
	
	
	/**
	 * Resets map data, metadata, team tables and player info location for a fresh map. New undo
	 * and redo lists are made, so commands that refer to the old map can no longer be undone.
	 */
	private void clear()
	{
		theme = null;
		name = null;
		armySet = null;
		version = 1.0f;
		author = null;
		email = null;
		webpage = null;
		description = null;
		mode = SHAPE_DRAW;
		countryCodeCounter = 0;
		shapes = new Vector();
		continents = new Vector();
		lines = new Vector();
		aboveLines = new Vector();
		activeContinent = null;
		activeShape = null;
		armyShape = null;
		background = null;
		teamNames = null;
		teamSymbols = null;
		teamPlayers = null;
		PI_x = 0;
		PI_y = 0;
		extraInfo = null;
		undoList = new Vector();
		redoList = new Vector();
		repaint();
	}
	
	private List undoList = new Vector();
	private List redoList = new Vector();
	
	/**
	 * The command runs before it is recorded, and any new command empties the redo list so redo
	 * cannot replay an outdated branch.
	 */
	private void doCommand(EditorCommand com)
	{
		changedSinceSave = true;
		com.execute(this); 
		undoList.add(com); 
		redoList = new Vector();
	}

	/**
	 * Undo pops the newest command and moves it to the redo list. An empty list only beeps.
	 */
	private void undo()
	{
		changedSinceSave = true;
		if (undoList.size() == 0) {
			SS.beep();
			return;
		}
		EditorCommand com = (EditorCommand) undoList.remove(undoList.size() - 1);
		com.undo(this); 
		redoList.add(com); 
	}
	
	/**
	 * Redo runs the newest undone command again and puts it back on the undo list.
	 */
	private void redo()
	{
		if (redoList.size() == 0) {
			SS.beep();
			return;
		}
		EditorCommand com = (EditorCommand) redoList.remove(redoList.size() - 1); 
		com.execute(this); 
		undoList.add(com); 
	}
	
	public void setActiveShape(CountryShape s)
	{
		activeShape = s;
	}
	
	/**
	 * Removes the country from every continent that holds it and returns the last one found in
	 * list order, or null when none held it.
	 */
	public Continent removeCountryFromAllContinents(CountryShape c)
	{
		Continent toReturn = null;
		for (int i = 0; i < continents.size(); i++) if (((Continent) continents.get(i)).removeCountryShape(c)) 
		{
			toReturn = (Continent) continents.get(i);
		}
		return toReturn;
	}
	
	public Continent getContinent(CountryShape c)
	{
		for (int i = 0; i < continents.size(); i++) if (((Continent) continents.get(i)).contains(c)) return (Continent) continents.get(i);
		return null;
	}
	
	/**
	 * After removing the shape, every connection to its code is dropped, and the codes are then
	 * renumbered to stay contiguous.
	 */
	public void removeCountryFromShapes(CountryShape c)
	{
		shapes.remove(c);
		
		// Update codes for all countries adjoining this one.
		int code = c.getCode();
		for (int i = 0; i < shapes.size(); i++) ((CountryShape) shapes.get(i)).removeAdjoining(code);
		
		// Example: with codes 0 to 4, removing code 2 gives the shape with code 4 the code 2,
		// redirects connections to 4 onto 2, and sets the counter to 4.
		ensureCountryCodeSanity(code);
	}
	/**
	 * The shape always receives the next code, whatever code it carried before. It joins the given
	 * continent, or the first one when none is given.
	 */
	public void addShapeInContinent(CountryShape country, Continent cont)
	{
		shapes.add(country);
		if (cont != null) cont.addCountryShape(country);
		else getFirstContinent().addCountryShape(country);

		country.setCode(countryCodeCounter);
		countryCodeCounter++;
	}
	
	private void ensureCountryCodeSanity(int removedCode)
	{
		int maxCode = countryCodeCounter - 1;
		for (int i = 0; i < shapes.size(); i++)
		{
			CountryShape shape = (CountryShape) shapes.get(i);
			if (shape.getCode() == maxCode) shape.setCode(removedCode);
			else if (shape.adjoins(maxCode)) // redirect connections from the top code to the removed code
			{
				shape.removeAdjoining(maxCode);
				shape.addAdjoining(removedCode);
			}
		}
		// Setting the counter to the shape count assumes codes were 0 to count-1 before the
		// removal.
		countryCodeCounter = shapes.size();
	}
	
	
	/**
	 * Removes every shape with fewer than 3 points. i is stepped back after each removal because
	 * the following shape has moved into the freed slot.
	 */
	private void cleanUp()
	{
		for (int i = 0; i < shapes.size(); i++)
		{
			CountryShape shape = (CountryShape) shapes.get(i);
			if (shape.pointCount() < 3)
			{
				removeCountryFromAllContinents(shape);
				removeCountryFromShapes(shape);
				i--;
			}
		}
	}
	
	public void componentShown(ComponentEvent evt) {}
	public void componentMoved(ComponentEvent evt) {}
	public void componentHidden(ComponentEvent evt) {}
	/**
	 * While the map has no shapes, the map size follows the panel size, so a blank map fills the
	 * resized window.
	 */
	public void componentResized(ComponentEvent evt)
	{
		if (shapes.size() == 0)
		{
			SS.debug("MapEd: componentResized: " + evt.getComponent().getWidth() + "," + evt.getComponent().getHeight(), 0);
			SS.debug("MapEd: this.size: " + getWidth() + "," + getHeight(), 0);
			mapwidth = getWidth();
			mapheight = getHeight();
		}
	}
	
	public void windowOpened(WindowEvent e) { }
	public void windowActivated(WindowEvent e) { }
	public void windowDeactivated(WindowEvent e) { }
	public void windowIconified(WindowEvent e) { }
	public void windowDeiconified(WindowEvent e) { }
	public void windowClosed(WindowEvent e) { }
	
	boolean changedSinceSave = false;
	private String extraInfo;
	public void windowClosing(WindowEvent e)
	{
		// Yes saves and then closes, No closes without saving, and Cancel keeps the window open.
		if (changedSinceSave)
		{
			int answer = SSOptionPane.showConfirmDialog(this, Translator.getEditorString("closeSaveText"), "", SSOptionPane.YES_NO_CANCEL_OPTION);
			if (answer ==  SSOptionPane.YES_OPTION) saveBoard();
			if (answer == SSOptionPane.CANCEL_OPTION) return;
		} 
		kill();
	}
	
	/**
	 * Detaches listeners and drops references to map data, widgets and images before disposing the
	 * window. A second call returns at once because window is then null.
	 */
	public void kill()
	{
		if (window == null) return;
		
		window.removeWindowListener(this);
		
		removeMouseListener(this);
		removeMouseMotionListener(this);
		removeKeyListener(this);
		
		continents = null;
		shapes = null;
		lines = null;
		aboveLines = null;
		
		SwingTool.removeActionListeners(modeBox);
		SwingTool.removeActionListeners(nextButton);
		modeBox = null;
		infoPanel = null;
		nextButton = null;
		infoField = null;
		infoField2 = null;
		infoField3 = null;
		colorWell = null;
		infoCheckBox = null;
		
		background = null;
		foreground = null;
		undoList = null;
		redoList = null;
		initialOwnerColors = null;

		SwingTool.destroyMenu(window.getJMenuBar());
		window.setContentPane(new JPanel());
		window.setJMenuBar(null);
		window.setMenuBar(null);
		window.dispose();		
		window = null;
	}
	public void setExtraInfo(String extraXML)
	{
		extraInfo = extraXML;
	}
	/**
	 * A null location, as from a file without one, leaves the box where it is.
	 */
	public void setPlayerInfoLocation(String playerInfoLocationString)
	{
		if (playerInfoLocationString == null) return;
		Point p = GraphicsTool.pointFromString(playerInfoLocationString);
		PI_x = p.x;
		PI_y = p.y;
	}
	/**
	 * Subtracts the offsets, the same sign convention the mouse handlers use when they put the box
	 * back.
	 */
	public void movePIArea(int dx, int dy)
	{
		PI_x -= dx;
		PI_y -= dy;
	}
	
	/**
	 * Helper text appears only while the "editor_help" preference is true, which is also its
	 * default.
	 */
	private void drawHelperText(Graphics2D g, String text, int height)
	{
		if (Prefs.getBoolean("editor_help", true))
		{	
			g.setFont(new Font("Arial", Font.PLAIN, 12));			
			GraphicsTool.drawHelperText(g, text, height);
		}
	}
	
	private boolean shortContinentLabels = true;
	public void setShortContinentLabels(boolean shortContinentLabels) 
	{
		this.shortContinentLabels = shortContinentLabels;
		// Vox maps always use short continent labels, whatever the file says.
		if (voxEnabled) this.shortContinentLabels = true;
	}

	/**
	 * Creates "region 0" with bonus 5 when the map has no continent yet, so new shapes always have
	 * a continent to join.
	 */
	protected Continent getFirstContinent() 
	{
		if (continents.size() == 0) continents.add(new Continent("region 0", 5, null, null));
		return (Continent) continents.get(0);
	}
	
// TEAMS and PLAYERS
	private String[] teamNames;
	private String[] teamSymbols;
	private List[] teamPlayers;
	/**
	 * Grows the three parallel team arrays to fit the ID, then stores the name, symbol and player
	 * list in that slot.
	 */
	public void addTeam(int ID, String teamName, String teamSymbol, List playerList) 
	{ 
		if (ID == 0) SS.debug("Team with ID of 0");
		ensureTeamArraysSize(ID + 1);
		teamNames[ID] = teamName; 
		teamSymbols[ID] = teamSymbol; 
		teamPlayers[ID] = playerList; 
	}
	public void setTeam(int ID, String teamName, String teamSymbol) 
	{ 
		ensureTeamArraysSize(ID + 1);
		// Team 0 gets the name "non-playable" when it is given a blank one.
		if (ID == 0 && teamName.equals("")) teamName = "non-playable";
		teamNames[ID] = teamName; 
		teamSymbols[ID] = teamSymbol; 
	}
	/**
	 * Keeps the three arrays the same length and grows them together, copying the old entries. For
	 * example, a length of 1 asked to hold 3 gains two empty slots. The arrays never shrink.
	 */
	private void ensureTeamArraysSize(int size)
	{
		if (teamNames == null) 
		{
			teamNames = new String[size]; 
			teamSymbols = new String[size]; 
			teamPlayers = new List[size]; 
		}
		if (teamNames.length < size)
		{
			String[] teamNamesNew = new String[size];
			System.arraycopy(teamNames, 0, teamNamesNew, 0, teamNames.length);
			teamNames = teamNamesNew;
			
			String[] teamSymbolsNew = new String[size];
			System.arraycopy(teamSymbols, 0, teamSymbolsNew, 0, teamSymbols.length);
			teamSymbols = teamSymbolsNew;
			
			List[] teamPlayersNew = new List[size];
			System.arraycopy(teamPlayers, 0, teamPlayersNew, 0, teamPlayers.length);
			teamPlayers = teamPlayersNew;
		}
		
	}
	/**
	 * Counts array slots, including slots that never got a team.
	 */
	public int getNumberOfTeams() 
	{ 
		if (teamPlayers == null) return 0; 
		return teamPlayers.length; 
	}
	public int getNumberOfPlayers()
	{
		int result = 0;
		if (teamPlayers == null) return 0;
		
		for (int i = 0; i < teamPlayers.length; i++)
		{
			List players = teamPlayers[i];
			if (players != null) result += players.size();
		}
		return result;
	}
	/**
	 * Returns the first player, over all teams, whose s1 equals the ID's decimal text, or null
	 * when there is no team table or no match.
	 */
	public StringTriple getPlayer(int ID)
	{
		if (teamPlayers == null) return null;
		
		for (int i = 0; i < teamPlayers.length; i++)
		{
			List players = teamPlayers[i];
			if (players == null) continue;
			
			for (int p = 0; p < players.size(); p++) if (("" + ID).equals(((StringTriple) players.get(p)).s1)) return (StringTriple) players.get(p);
		}
		return null;
	}
	/**
	 * Returns the index of the team holding the player with that ID, or -1.
	 */
	public int getTeamIDForPlayerID(int ID)
	{
		if (teamPlayers == null) return -1;
		
		for (int i = 0; i < teamPlayers.length; i++)
		{
			List players = teamPlayers[i];
			if (players == null) continue;
			
			for (int p = 0; p < players.size(); p++) if (("" + ID).equals(((StringTriple) players.get(p)).s1)) return i;
		}
		return -1;
	}

	public String getTeamName(int ID) 
	{ 
		if (teamPlayers == null) return ""; 
		return (ID < teamNames.length) && teamNames[ID] != null ? teamNames[ID] : ""; 
	}
	public String getTeamSymbol(int ID) 
	{ 
		if (teamSymbols == null) return ""; 
		return (ID < teamSymbols.length) && teamSymbols[ID] != null ? teamSymbols[ID] : ""; 
	}
	
	/**
	 * ID 0 is always the non-playable player on team 0. An empty team string removes the player.
	 * An existing player gets the new name and color and is moved when the team differs. A new ID
	 * is appended to the team's list.
	 */
	public void setPlayer(int ID, String name, Color color, String teamIDstring)
	{
		if (ID == 0) 
		{
			name = "non-playable"; 
			teamIDstring = "0";
		}
		// An empty team ID means "remove this player"; nothing is added back.
		if (teamIDstring == null || "".equals(teamIDstring))
		{
			int teamID = getTeamIDForPlayerID(ID);
			if (teamID > -1)
			{
				List players = teamPlayers[teamID];
				for (int p = 0; p < players.size(); p++) if (("" + ID).equals(((StringTriple) players.get(p)).s1))
				{
					StringTriple playerData = (StringTriple) players.get(p);
					// doesn't change teams nor names, just remove
					players.remove(p);
					return;
				}
			}
			return;
		}
		int teamID = 0;
		// A team ID that is not an integer is logged, and the player is left unchanged.
		try {
			teamID = Integer.parseInt(teamIDstring);
		} catch (Exception e) {
			SS.debug("BAD team ID (" + teamIDstring + ") - must be an integer.");
			return;
		}
		ensureTeamArraysSize(teamID + 1);

		int alreadyOnTeamID = getTeamIDForPlayerID(ID);
		if (alreadyOnTeamID == -1) // Didn't find existing player ID, just add one.
		{
			if (teamPlayers[teamID] == null) teamPlayers[teamID] = new ArrayList();
			teamPlayers[teamID].add( new StringTriple("" + ID, name, GraphicsTool.stringFromColor(color)) ); 
			return;
		}
		// Found existing player ID, update its team
		List players = teamPlayers[alreadyOnTeamID];
		for (int p = 0; p < players.size(); p++)
		{
			if (("" + ID).equals(((StringTriple) players.get(p)).s1))
			{
				StringTriple playerData = (StringTriple) players.get(p);
				playerData.s2 = name;
				playerData.s3 = GraphicsTool.stringFromColor(color);
				if (alreadyOnTeamID != teamID)
				{
					teamPlayers[alreadyOnTeamID].remove(playerData);
					if (teamPlayers[teamID] == null) teamPlayers[teamID] = new ArrayList();
					teamPlayers[teamID].add(playerData);
				}
				return;
			}
		}
	}

	private void checkFileForMissingID()
	{
		String contents = StringTool.fileToString( DesktopTool.supportFolderPath() + "MiddleEastIId.luxb" );
		for (int i = 0; i < 125; i++)
		{
			if (contents.indexOf("<id>" + i + "</id>") == -1) SS.debug("map editor missing ID: " + i);
		}
	}

	/**
	 * Scales shapes, continents, both line lists, the player info location and the map size by the
	 * same factor. For example, 900 by 500 at 1.1 becomes 990 by 550. The location stays a double
	 * to limit rounding drift.
	 */
	public void resizeMap(double percent)
	{
		for (int i = 0; i < shapes.size(); i++) ((CountryShape) shapes.get(i)).resize(percent);
		for (int i = 0; i < continents.size(); i++) ((Continent) continents.get(i)).resize(percent);
		for (int i = 0; i < lines.size(); i++) ((ExtraLine) lines.get(i)).resizeBy(percent);
		for (int i = 0; i < aboveLines.size(); i++) ((ExtraLine) aboveLines.get(i)).resizeBy(percent);
		
		PI_x *= percent;
		PI_y *= percent;
		mapwidth = (int) Math.round(mapwidth*percent);
		mapheight = (int) Math.round(mapheight*percent);
		
		repaint();
		setPreferredSize(new Dimension(mapwidth, mapheight));
		window.pack();
		
	}
	
	/**
	 * Needs a selection from move mode, since activeShapeList must not be null. The selected shapes
	 * are kept; paste copies them into the continent of each.
	 */
	public void copy()
	{
		copyShapeList = new ArrayList(activeShapeList);
	}
	public void paste()
	{
		// Pasting without a prior copy does nothing. The copied list holds references to the
		// shapes, not copies of them.
		if (copyShapeList == null) return;
		EditorCommand com = new PasteShapeCommand(copyShapeList);
		doCommand(com);
	}
	
	public void cleanUpIDs()
	{

	}
	/**
	 * Returns the current counter and reserves it by incrementing.
	 */
	public int getNextCountryCode()
	{
		countryCodeCounter++;
		return countryCodeCounter - 1;
	}
	/**
	 * Tiles an empty map with hexagons: columns every 1.6 radii, rows every 1.8 radii, odd columns
	 * shifted down 0.9 radii. For radius 40, x runs 40, 104, 168 and so on, and y starts at 40 or
	 * 76 with steps of 72. Rows continue while y plus half the radius is inside mapheight.
	 */
	public void createHexField(int radius)
	{
		// check to see if there are any shapes in the editor (abort if so) 
		if (shapes.size() > 0)
		{
			SSOptionPane.showMessageDialog(window, Translator.getEditorString("You can only create a hex field in a blank file."));
			return;
		}
		
		int col = 0;
		for (int x = radius; x < mapwidth; x += (int) (radius * 1.6) )
		{
			for (int y = radius + (col % 2) * ((int) (radius * 0.9)); (y + radius/2) < mapheight; y += (int) (radius * 1.8) )
			{
				// Six ellipse points give a hexagon. Each hexagon starts with country bonus "1"
				// and gets its code from addShapeInContinent.
				List newPoints = GraphicsTool.getEllipsePoints(x, y, radius, radius, 6);
				CountryShape tempShape = new CountryShape(-1, this);
				tempShape.setCountryBonus("1");
				tempShape.setPoints(newPoints);
				tempShape.close();
				addShapeInContinent(tempShape, getFirstContinent());
			}
			col++;
		}
		
		// connect nearby countries
		connectCloseShapes();
	}
	
	/**
	 * Connects both ways every pair of distinct shapes whose bounding box comes within 25 pixels
	 * of the other's, by padding one box on every side and testing intersection. Every ordered
	 * pair is checked, so each pair is visited twice.
	 */
	public void connectCloseShapes()
	{
		for (int j = 0; j < shapes.size(); j++)
		{
			CountryShape from = (CountryShape) shapes.get(j);
			for (int k = 0; k < shapes.size(); k++)
			{
				CountryShape to = (CountryShape) shapes.get(k);
				int extraTestSize = 25;
				Rectangle testRect = new Rectangle( from.getBounds().x - extraTestSize, from.getBounds().y - extraTestSize, from.getBounds().width + extraTestSize + extraTestSize, from.getBounds().height + extraTestSize + extraTestSize);

				Rectangle r = to.getBounds();
				if (j != k && testRect.intersects(to.getBounds()))
				{
					addAdjoining(to.getCode(), from.getCode());
					addAdjoining(from.getCode(), to.getCode());
				}
			}
		}
		repaint();
	}
	/**
	 * Gives each unnamed shape a random made-up name. format 0 to 29 (30%) adds a prefix, 30 to 44
	 * (15%) adds a suffix, and 45 to 99 (55%) joins a start and an ending only. Shapes that
	 * already have names keep them.
	 */
	public void nameShapes()
	{
		String[] preModifiers = { "New ", "Old ", "Upper ", "Lower ", "United ", "East ", "West ", "North ", "South ", "Free ", "Mount ", };
		String[] starts = { "Afr", "Ark", "Aus", "Ava", "Bos", "Braz", "Can", "Cal", "Cauc", "Chech", "Chin", "Con", "Cthon", "Cyp", "Dan", "Djib", "Dus", "El", "Eng", "Fin", "Flon", "Fran", "Germ", "Green", "Hib", "Is", "Ital", "Jap", "Ken", "Khaz", "Kol", "Lat", "Lon", "Mex", "Mus", "Nun", "O", "Ore", "Per", "Pol", "Proc", "Q", "Qu\u00e9b", "Russ", "R\u00fct", "S\u00f8r", "Shamb", "Slov", "Span", "Spok", "Tex", "Thail", "Trans", "Uz", "Vir", "Viet", "Wow", "Xux", "Yin", "Zool" };
		String[] ends = { "a", "ya", "ia", "ica", "ada", "ane", "i", "ubi", "alia", "ico", "go", "u", "us", "y", "any", "aq", "an", "stan", "istan", "egon", "il", "land", "mark", "isis", "asis", "emnos", "\u00f8n", "\u00fck", "\u00e9", "ypt", "\u00e9c" };
		String[] postModifiers = { " Kingdom", " Duchy", " Proper", " Vale", " Valley", " Heights", " Minor", " Knell",  };
		
		String name;
		for (int j = 0; j < shapes.size(); j++)
		{
			CountryShape from = (CountryShape) shapes.get(j);
			if (from.getName() == null || "".equals(from.getName())) 
			{
				name = null;
				int format = SS.rand.nextInt(100);
				if (format < 30)
				{
					name = preModifiers[SS.rand.nextInt(preModifiers.length)] + starts[SS.rand.nextInt(starts.length)] + ends[SS.rand.nextInt(ends.length)];
				} else if (format < 45)
				{
					name = starts[SS.rand.nextInt(starts.length)] + ends[SS.rand.nextInt(ends.length)] + postModifiers[SS.rand.nextInt(postModifiers.length)];
				} else {
					name = starts[SS.rand.nextInt(starts.length)] + ends[SS.rand.nextInt(ends.length)];
				}
				from.setName(name);
			}
		}
	}
}
