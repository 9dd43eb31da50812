/*
 * An interactive Swing editor for game map boards: the panel paints the map and turns mouse and
 * key input into edits of country shapes, continents, connections, extra lines, the player-info
 * box, teams and unit types, then writes the result as an XML board file. The current mode
 * integer, chosen from a combo box or a menu accelerator, decides both how paintComponent draws
 * and how each mouse handler reacts. Most edits go through recordAction, which applies an
 * EditAction and pushes it on the undo stack. Drags move objects live and then reverse that
 * movement just before the action is recorded. The per-mode form fields are shared between modes
 * and are read back into the selected shape or continent when the selection or mode changes, and
 * before saving. A vox flag, fixed at construction, switches the file extension, folder, menus and
 * the numbering of the later modes.
 */
package com.sellaza.lux.mapeditor;

import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.Animatable;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.FontFactory;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Log;
import com.sellaza.tools.PlayerEntry;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AddressField;
import com.sellaza.ui.AppConfig;
import com.sellaza.ui.ColorSwatch;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.MenuProvider;
import com.sellaza.ui.OptionsPanel;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.SoundButton;
import com.sellaza.ui.SoundCheckBox;
import com.sellaza.ui.SoundComboBox;
import com.sellaza.ui.SoundMenuItem;
import com.sellaza.ui.ToggleMenuItem;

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
import java.util.Arrays;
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
import javax.swing.WindowConstants;

/**
 * Registers itself as the panel's mouse, motion and key listener. It is also the frame's window
 * listener and the content container's component listener, so all input reaches the handlers
 * below.
 */
public class MapEditor extends JPanel implements MouseListener, KeyListener, MouseMotionListener, WindowListener, ComponentListener {
	// drawing
	private int mode;
	/**
	 * Mode numbers equal positions in the mode combo box, because setMode receives the combo's
	 * selected index directly. Index 0 is the click-by-click point drawing mode and index 1 the
	 * drag-out stock polygon mode, whatever the constant names suggest.
	 */
	private static final int MODE_SELECT = 0;
	private static final int MODE_DRAW_COUNTRY_SHAPES = 1;
	private static final int MODE_EDIT_POINTS = 2;
	private static final int MODE_MOVE_SHAPES = 3;
	private static final int MODE_SET_CONNECTIONS = 4;
	private static final int MODE_COUNTRY_DATA = 5;
	private static final int MODE_ASSIGN_CONTINENTS = 6;
	private static final int MODE_CREATE_CONTINENTS = 7;
	private static final int MODE_EXTRA_LINES = 8;
	/**
	 * Not final, because buildWindow reassigns these for the vox or plain mode list. Being static,
	 * the values set by the latest buildWindow hold for every MapEditor in the same JVM.
	 */
	private static int MODE_MOVE_ARMY_BOXES = 9;
	/**
	 * The 99, 999 and -999 values lie outside every combo index, so a mode holding one of them can
	 * never be selected from that list, and its paint and mouse branches stay unreachable.
	 */
	private static int MODE_PREVIEW = 10;
	private static int MODE_VOX_POINTS = 99;
	private static int MODE_PLAYER_INFO = -999;
	private static int MODE_SCENARIO_INFO = 99;
	private static int MODE_MAP_INFO = 99;
	private static int MODE_UNITS = 99;

	private String mapDirectory;  // folder maps are saved in, relative to the base path
	private AddressField bonusField;
	/**
	 * One count field per defined unit type in the vox country form, in unitTypes order;
	 * selectShape reads and fills them by index.
	 */
	private AddressField[] unitCountFields;
	/**
	 * Vertex index found by the last press in vox-points mode, or -1 when that press hit no
	 * vertex; drag and release act only when it is above -1.
	 */
	private int pointHitIndex;

	/**
	 * Holds continent names in the same order as continents, so its selected index picks the
	 * continent that shapes are assigned to.
	 */
	SoundComboBox continentBox;
	protected boolean voxMode = false;

	// the map we're creating
	private String fileName;
	private String themeName;
	private String armySet;
	private String mapTitle;
	private float scale;
	private String author;
	private String email;
	private String webpage;
	private String emptyPlayerId;
	private String description;
	/**
	 * Next id to hand a new shape. Removal renumbers shapes so ids stay contiguous from 0, which
	 * makes this equal to shapes.size() after any removal.
	 */
	private int nextShapeId = 0;
	/**
	 * Size of the drawing area in pixels. Background images are stretched to it, and it is written
	 * to the file.
	 */
	int mapWidth, mapHeight;
	/**
	 * Top-left corner of the player box. It moves in player-info and continent-name modes and is
	 * saved only when it is not at 0,0.
	 */
	private double playerInfoX = 0;  
	private double playerInfoY = 0;

	/**
	 * Country shapes in list order. Hit tests return the first match, so where shapes overlap the
	 * earlier one wins.
	 */
	protected List shapes = new Vector();
	/**
	 * Every shape is also held by a continent; index 0 is the default continent that new shapes
	 * join.
	 */
	private List continents = new Vector();
	/**
	 * addLine sorts lines by isOverlay: non-overlay lines go here, overlay ones into overlayLines,
	 * which drawOverlay paints in nearly every mode.
	 */
	private List lines = new Vector();
	private List overlayLines = new Vector();
	private Continent selectedContinent;
	private MapShape selectedShape, dragShape;  // a polygon that has yet to be created into a Shape, also used in some modes to indicate which shape to modify
	/**
	 * Multi-selection used by move mode and by copySelection; null until something is first
	 * selected.
	 */
	protected List selectedShapes;
	/**
	 * True while a press inside the current multi-selection drags the whole group. When false, a
	 * drag from empty space rubber-bands a new selection instead.
	 */
	private boolean selectingBox = false;
	/**
	 * Copies made by copySelection, each with id -1, handed to PasteAction.
	 */
	private List clipboard;
	/**
	 * Index in shapes whose data the country form shows, or -1 for none; selectShape saves the
	 * form into it before switching.
	 */
	private int selectedShapeIndex = -1;
	/**
	 * Index in continents shown by the continent-name form, or -1; selectContinent saves into it
	 * before switching.
	 */
	private int continentIndex = -1;

	// UI elements
	private PersistentFrame frame;
	private OptionsPanel toolbar;
	private SoundComboBox modeCombo;
	private JPanel optionsPanel;
	private SoundButton nextButton, previousButton;
	/**
	 * These fields are reused across modes. nameField is the point count for stock shapes, the pen
	 * width for extra lines, or the country or continent name. ownerField is the country owner or
	 * the continent bonus.
	 */
	private AddressField nameField, ownerField, armiesField;
	private SoundComboBox extraCombo;
	private ColorSwatch colorButton;
	/**
	 * In extra-line mode this is the overlay flag for new lines; in continent-name mode it is the
	 * short-label toggle.
	 */
	private SoundCheckBox aboveCountriesBox;
	/**
	 * The background is stretched to the map size. The foreground is drawn only inside shapes in
	 * preview. The overground is painted on top only when it came from a theme.
	 */
	private Image backgroundImage, foregroundImage, overgroundImage;
	/**
	 * True when the images came from a theme folder. Such a background is drawn only in extra-line
	 * and preview modes, while a user-chosen one is drawn in every mode.
	 */
	private boolean backgroundIsTheme = false;
	/**
	 * Random colors indexed by player id for non-vox maps, grown on demand by teamColor.
	 */
	private List teamColors = new ArrayList();

	// already-created UI elements
	private MenuProvider menuProvider;

	// tracking vars
	private boolean panning = false;
	/**
	 * Despite its name, this is the latest mouse position during a press-drag-release. pressPoint
	 * keeps where the press began, and previousMousePoint keeps the position of the previous drag
	 * event.
	 */
	private Point mouseDownPoint;
	private Point previousMousePoint;
	private Point pressPoint;
	/**
	 * Shape and point index being dragged in point-edit mode; both are reset on every release.
	 */
	private MapShape pointDragShape;
	private int pointDragIndex = -1;
	/**
	 * Applied actions, newest last; redoStack holds undone actions, newest last.
	 */
	private List undoStack = new Vector();
	private List redoStack = new Vector();
	/**
	 * Set by any recorded edit, any undo and any form save. Only a successful save clears it, and
	 * windowClosing checks it.
	 */
	boolean dirty = false;
	private String extraInfo;
	/**
	 * Whether continent names are drawn in short form; saved to the file when true.
	 */
	private boolean shortContinentLabels = true;

	/**
	 * Parallel arrays indexed by team number. ensureTeamCapacity grows all three together, and any
	 * slot may be null.
	 */
	private String[] teamNames, teamSymbols;
	private List[] teamPlayers;
	/**
	 * Up to ten unit types, each a list of name, cost, attack, defend and move strings. The number
	 * of types is the run of non-null slots from index 0.
	 */
	List[] unitTypes = new ArrayList[10];


	/**
	 * Non-vox editor.
	 */
	public MapEditor(MenuProvider menuProvider) {
		this(menuProvider, false);
	}

	/**
	 * Listeners are attached before buildWindow creates and shows the frame. voxMode must be set
	 * before buildWindow, because the mode numbering, mode list and menus depend on it.
	 */
	public MapEditor(MenuProvider menuProvider, boolean voxMode) {
		this.menuProvider = menuProvider;

		mode = MODE_SELECT;
		setBackground(Color.WHITE);

		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);

		this.voxMode = voxMode;
		// set mapDirectory
    mapDirectory = voxMode ? "Maps" : "Boards" + File.separator + "Saved";

		buildWindow();
	}


	/**
	 * One branch per mode. Each branch picks which layers appear and in what order, and most end
	 * with a help line drawn at the bottom of the map.
	 */
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Graphics2D g = (Graphics2D) graphics;

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                           RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    	// Draw background image
		if (backgroundImage != null && !backgroundIsTheme) {
			// A user-chosen background is painted first in every mode, stretched to mapWidth by
			// mapHeight.
			g.drawImage(backgroundImage, 0, 0, mapWidth, mapHeight, this);
		}

		// Point-by-point drawing mode: thick outlines of all shapes, plus a welcome box while the
		// map is still empty.
		if (mode == MODE_SELECT) {
			drawOverlay(g);

			g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.setColor(Color.BLACK);

			if (shapes.size() == 0) {
				GraphicsUtil.drawTextBox(g, Strings.get("EditorWelcome"), 375, 210, 10, Color.WHITE, 1);
			}

			for (int i=0; i < shapes.size(); i++) {
				((MapShape) shapes.get(i)).drawOutline(g);
			}

			drawHelpText(g, Strings.get("drawPointHelp"), mapHeight);

		}
		else if (mode == MODE_DRAW_COUNTRY_SHAPES) {
			drawOverlay(g);

			// set stroke
			g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.setColor(Color.BLACK);

			// draw shapes
			for (int i=0; i < shapes.size(); i++) {
				((MapShape) shapes.get(i)).drawOutline(g);
			}

			// draw preview shape, if there is one
            if (mouseDownPoint != null && pressPoint != null) {
				// Preview of the polygon a release would create. It is built the same way as in
				// mouseReleased but is never added to shapes.
				List points = dragPolygon();
				MapShape previewShape = new MapShape(-1, this);
				previewShape.setPolygon(points);
				previewShape.computeBounds();
				previewShape.drawOutline(g);
			}

			drawHelpText(g, Strings.get("stockShapeHelp"), mapHeight);

		}
		else if (mode == MODE_EDIT_POINTS) {
			drawOverlay(g);

			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// draw shapes
			for (int i=0; i < shapes.size(); i++) {
				((MapShape) shapes.get(i)).drawOutline(g);
			}
			// Points are drawn in a second pass so that no outline covers a vertex marker.
			for (int i=0; i < shapes.size(); i++) {
				((MapShape) shapes.get(i)).drawPoints(g);
			}

			drawHelpText(g, Strings.get("editPointHelp"), mapHeight);

		}
		else if (mode == MODE_MOVE_SHAPES) {
			drawOverlay(g);

			g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

				// draw shapes
				for (int i=0; i < shapes.size(); i++) {
					MapShape shape = (MapShape) shapes.get(i);
					// Red marks either the single dragged shape or any member of the
					// multi-selection.
					if (shape == selectedShape || (selectedShapes != null && selectedShapes.contains(shape))) {
						g.setColor(Color.RED);
					}
					else {
						g.setColor(Color.BLACK);
					}
					shape.drawOutline(g);
				}

				// draw group selection rect
				if (selectedShape == null && ! selectingBox && pressPoint != null  && mouseDownPoint != null) {
					g.setColor(Color.RED);
					// Rubber band from the press point to the current mouse point, drawn only
					// while no group drag is running.
					Rectangle rect = new Rectangle(pressPoint);
					rect.add(mouseDownPoint);
					g.draw(rect);
				}

			drawHelpText(g, Strings.get("moveShapeHelp"), mapHeight);

		}
		else if (mode == MODE_MOVE_ARMY_BOXES) {
			drawOverlay(g);

			g.setColor(Color.BLACK);
			g.setFont(new Font("Arial", Font.PLAIN, 12));
			// draw army boxes
			for (int i=0; i < shapes.size(); i++) {
				((MapShape) shapes.get(i)).drawArmyBox(g);
			}

			drawHelpText(g, Strings.get("armyMoveHelp"), mapHeight);

		} 
		else if (mode == MODE_VOX_POINTS) {
			// Shapes are drawn from last to first here, so earlier shapes end up on top. This
			// matches the first-match order of the hit tests.
			drawOverlay(g);

			// draw shapes
			for (int i=shapes.size()-1; i > -1; i--) {
				((MapShape) shapes.get(i)).drawPointsWithTheme(g, themeName);
			}
			
			drawPlayerInfo(g);
			
			drawHelpText(g, Strings.get("armyMoveHelp"), mapHeight);

		} 

		else if (mode == MODE_SET_CONNECTIONS) {
			drawOverlay(g);

			// draw shapes
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				for (int i=0; i < shapes.size(); i++) {
					((MapShape) shapes.get(i)).drawOutline(g);
				}

				// draw connections
				g.setColor(Color.DARK_GRAY);
				for (int i=0; i < shapes.size(); i++) {
					((MapShape) shapes.get(i)).drawConnections(g);
				}

				// draw dragged line
				if (selectedShape != null && mouseDownPoint != null) {
					// Line from the source shape's center to the cursor while a connection is
					// being dragged.
					Point center = selectedShape.getCenter();
					g.drawLine(center.x, center.y, mouseDownPoint.x, mouseDownPoint.y);
				}

			drawHelpText(g, Strings.get("connectionHelp"), mapHeight);

		}
		else if (mode == MODE_COUNTRY_DATA) {
			drawOverlay(g);

			//Set stroke
			g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			GraphicsUtil.withAlpha(Color.white, 0.75f);

			// draw shapes
			for (int i=0; i < shapes.size(); i++) {
				// The shape loaded in the country form is drawn with red points. Owned shapes take
				// their team color, and unowned ones get a black outline.
				if (i == selectedShapeIndex) {
					g.setColor(Color.RED);
					((MapShape) shapes.get(i)).drawPointsInColor(g, Color.RED);
				}
				else {
					MapShape shape = (MapShape) shapes.get(i);
					int playerId = shape.getOwnerId();
					if (playerId > -1) {
						g.setColor(teamColor(playerId));
						if (voxMode) {
							shape.drawCountryDataTheme(g, themeName);
						}
						else {
							shape.drawCountryData(g);
						}
					}
					else {
						// the shape has no owner so draw it black
						g.setColor(Color.BLACK);
						if (voxMode) {
							shape.drawOutlineWithTheme(g, themeName);
						}
						else {
							shape.drawOutline(g);
						}
					}
				}
			}

			drawHelpText(g, Strings.get("countryDataHelp"), mapHeight);

		}
		else if (mode == MODE_CREATE_CONTINENTS) {
			// Saved so that the 24-point continent font does not carry over into the help text.
			Font oldFont = g.getFont();

			// draw continent boxes
			for (int i=0; i<continents.size(); i++) {
				((Continent) continents.get(i)).drawRegionBox(g);
			}

			drawOverlay(g);

			// draw country box and name
			if (voxMode) {
				for (int i=0; i<shapes.size(); i++) {
					((MapShape) shapes.get(i)).drawBonusLabelWithTheme(g, themeName);
					((MapShape) shapes.get(i)).drawNameLabel(g);
				}
			}

			// draw continent names
			g.setFont(new Font("Arial", Font.PLAIN, 24));
			for (int i=0; i<continents.size(); i++) {
				((Continent) continents.get(i)).drawRegionName(g, shortContinentLabels);
			}
			
			drawPlayerInfo(g);

			g.setFont(oldFont);
			drawHelpText(g, Strings.get("continentNameHelp"), mapHeight);
		}


		else if (mode == MODE_ASSIGN_CONTINENTS) {
			// draw continent boxes
			for (int i=0; i<continents.size(); i++) {
				((Continent) continents.get(i)).drawRegionBox(g);
			}

			drawOverlay(g);

			// draw continent names
			g.setFont(new Font("Arial", Font.PLAIN, 24));
			for (int i=0; i<continents.size(); i++) {
				((Continent) continents.get(i)).drawRegionName(g, shortContinentLabels);
			}

			drawHelpText(g, Strings.get("continentAssignHelp"), mapHeight);

		}
		else if (mode == MODE_EXTRA_LINES) {
			// A theme background is drawn here rather than at the top, so it appears only in this
			// mode and in preview.
			if (backgroundImage != null && backgroundIsTheme) {
				g.drawImage(backgroundImage, 0, 0, mapWidth, mapHeight, this);
			}

			drawOverlay(g);

			GraphicsUtil.drawLines(g, lines, Color.WHITE);

			// draw borders for areas as well
			for (int i=0; i < continents.size(); i++) {
				((Continent) continents.get(i)).draw(g);
			}
			// fill shapes
			g.setColor(GraphicsUtil.withAlpha(Color.white, 0.75f));
			// Shapes are filled with translucent white over the base lines. Overlay lines, drawn
			// afterward, stay on top of the fill.
			for (int i=0; i < shapes.size(); i++) {
				g.fill( ((MapShape) shapes.get(i)).getShape() );
			}

			// draw in-progress line
			if (pressPoint != null && mouseDownPoint != null && pressPoint != mouseDownPoint) {
				g.setColor(colorButton.getColor());
				// Pen width comes from the same field the release handler reads; text that is not
				// an integer leaves it at 1.
				int penSize = 1;
				try {
					penSize = Integer.parseInt(nameField.getText());
				} catch (Exception e) {}
				g.setStroke(new BasicStroke(penSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.drawLine(pressPoint.x, pressPoint.y, mouseDownPoint.x, mouseDownPoint.y);
			}

			GraphicsUtil.drawLines(g, overlayLines, Color.WHITE);

			drawHelpText(g, Strings.get("extraLineHelp"), mapHeight);

		}
		else if (mode == MODE_PLAYER_INFO) {

			// draw shape outlines
			g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for (int i=0; i < shapes.size(); i++) {
				MapShape shape = (MapShape) shapes.get(i);
				if (shape == selectedShape || (selectedShapes != null && selectedShapes.contains(shape))) {
					g.setColor(Color.RED);
				}
				else {
					g.setColor(Color.BLACK);
				}
				shape.drawOutline(g);
			}
			drawOverlay(g);
			drawPlayerInfo(g);

			drawHelpText(g, Strings.get("PIHelp"), mapHeight);

		}
		else if (mode == MODE_PREVIEW || mode == MODE_MAP_INFO || mode == MODE_SCENARIO_INFO || mode == MODE_UNITS) {
			// Preview and the vox info modes render the finished look: theme background and
			// clipped foreground, continent borders, team-colored countries, overlay, vox bonus
			// labels and the player box.
			drawBackground(g);
			// draw continent boxes
			for (int i=0; i<continents.size(); i++) {
				((Continent) continents.get(i)).draw(g);
			}
			// draw country colors and names
			for (int i=0; i < shapes.size(); i++) {
				MapShape shape = (MapShape) shapes.get(i);
				g.setColor(teamColor(shape.getOwnerId()));
				if (voxMode) {
					shape.drawCountryDataTheme(g, themeName);
				}
				else {
					shape.drawCountryData(g);
				}
			}	

			drawOverlay(g);

			if (voxMode) {
				for (int i=0; i<shapes.size(); i++) {
					((MapShape) shapes.get(i)).drawBonusLabelOnly(g, themeName);
				}
			}


			drawPlayerInfo(g);

		}
	}

	/**
	 * Hit test for the same box drawPlayerInfo paints. It is 300 pixels wide and 115 tall, or in
	 * vox mode with teams 20 plus 16 per player, so 5 players give 100.
	 */
	boolean isOverPlayerInfo(Point point) {
		int height = 115;
		if (voxMode && teamPlayers != null) {
			height = 20 + countTeamPlayers() * 16;
		}
		Rectangle box = new Rectangle((int) playerInfoX, (int) playerInfoY, 300, height);
		return box.contains(point);
	}

	/**
	 * Outlines and fills the player box in solid red at its stored corner; the double position is
	 * truncated to int.
	 */
	void drawPlayerInfo(Graphics2D g) {
		g.setColor(Color.RED);
		int height = 115;
		if (voxMode && teamPlayers != null) {
			height = 20 + countTeamPlayers() * 16;
		}
		Rectangle box = new Rectangle((int) playerInfoX, (int) playerInfoY, 300, height);
		g.draw(box);
		g.fill(box);
	}

	/**
	 * Draws the theme background, then the foreground image once per shape with the clip set to
	 * that shape's outline. The foreground therefore shows only inside countries, and the previous
	 * clip is restored afterward.
	 */
	void drawBackground(Graphics2D g2d) {
		if (backgroundImage != null && backgroundIsTheme) {
			g2d.drawImage(backgroundImage, 0, 0, mapWidth, mapHeight, this);
		}
		
		
		if (foregroundImage == null) {
			// Loaded lazily with a per-mode default file when no theme supplied a foreground;
			// setTheme resets it to null.
			foregroundImage = GraphicsUtil.loadImage(voxMode ? "foreground.jpg" : "land4.jpg");
		}
		Shape originalClip = g2d.getClip();
		g2d.setClip(null);
		for (int i=0; i < shapes.size(); i++) {
			Shape clip = ((MapShape) shapes.get(i)).getShape();
			g2d.setClip(clip);
			g2d.drawImage(foregroundImage, 0, 0, mapWidth, mapHeight, this);
		}
		g2d.setClip(originalClip);
		
		
		GraphicsUtil.drawLines(g2d, lines, Color.WHITE);

	}


	/**
	 * Overlay lines first, then the theme's overground image on top of everything drawn so far.
	 */
	private void drawOverlay(Graphics2D g) {
		// draw extra lines
		GraphicsUtil.drawLines(g, overlayLines, Color.WHITE);

		//Draw Overlay
		if (overgroundImage != null && backgroundIsTheme) {
			g.drawImage(overgroundImage, 0, 0, mapWidth, mapHeight, this);
		}

	}

	/**
	 * Negative ids give translucent white. In vox mode, the id is matched against player entry ids
	 * and that entry's color is used at 0.71 alpha, or black if there is no match. Otherwise the
	 * id indexes teamColors, which grows with random colors: id 3 with an empty list adds four
	 * colors and returns the last, and later calls return the same color.
	 */
	protected Color teamColor(int playerId) {
		if (playerId < 0) {
			return GraphicsUtil.withAlpha(Color.white, 0.75f);
		}

		if (voxMode) {
			if (teamPlayers == null) {
				return Color.BLACK;
			}
			for (int i=0; i<teamPlayers.length; i++) {
				List team = teamPlayers[i];
				if (team != null) {
					for (int j=0; j<team.size(); j++) {
						if (("" + playerId).equals(((PlayerEntry) team.get(j)).id)) {
							return GraphicsUtil.withAlpha(GraphicsUtil.parseColor(((PlayerEntry) team.get(j)).color), 0.71f);
						}
					}
				}
			}

			return Color.BLACK;
		}


		while (playerId >= teamColors.size()) {
			teamColors.add( GraphicsUtil.randomColor() );  // make sure one exists
		}
		return (Color) teamColors.get(playerId);
	}



	/**
	 * Stores the press position in both mouseDownPoint and pressPoint, then acts per mode. Most
	 * branches only pick the target here and leave the edit to drag and release.
	 */
	public void mousePressed(MouseEvent event) {
		// mouse selection.
		mouseDownPoint = event.getPoint();
		pressPoint = mouseDownPoint;

		if (mode == MODE_SELECT) {
			// A popup trigger, the third button or a control-click on a shape records a
			// ShapeMenuAction for that shape instead of adding a point.
			if (event.isPopupTrigger()  ||  event.getButton() == MouseEvent.BUTTON3 ||  event.isControlDown())  {
				MapShape shape = shapeAtPoint(mouseDownPoint);
				if (shape != null) {
					ShapeMenuAction menuAction = new ShapeMenuAction(shape);
					recordAction(menuAction);
				}
				return;
			}
			// no shapes in this mode, just add points to one at a time
			if (selectedShape == null) {
				// The first click starts a new shape with the next id inside the default
				// continent. Later clicks add points to it until SPACE or a mode change ends it.
				selectedShape = new MapShape(nextShapeId, this);
				nextShapeId++;
				defaultContinent().addShape(selectedShape);
				shapes.add(selectedShape);
			}

			// make sure the mouse didn't simply double click before going through with it.
			if (mouseDownPoint.equals(selectedShape.getLastPoint())) {
				Log.print("Trying to add a point in the exact same place as the last point, block it");
				return;
			}

			// Each added point is its own undoable action.
			AddPointAction addAction = new AddPointAction(selectedShape, mouseDownPoint);
			recordAction(addAction);
            requestFocus();  // just in case so they can hit SPACE
		}

		else if (mode == MODE_EDIT_POINTS) {
			// pointDragIndex is overwritten for every shape tried, so it ends at -1 when no shape
			// has a point at the press; the first shape with a hit wins.
			for (int i=0; i < shapes.size(); i++) {
				pointDragIndex = ((MapShape) shapes.get(i)).pointIndexAt(mouseDownPoint);
				if (pointDragIndex != -1) {
					pointDragShape = (MapShape) shapes.get(i);
					return;
				}
			}
		}
		else if (mode == MODE_MOVE_ARMY_BOXES) {
			dragShape = shapeContaining(mouseDownPoint);
		}
		else if (mode == MODE_VOX_POINTS) {
			// start on a point drag?
			for (int i=0; i < shapes.size(); i++) {
				pointHitIndex = ((MapShape) shapes.get(i)).vertexIndexAt(mouseDownPoint);
				if (pointHitIndex > -1) {
					selectedShape = (MapShape) shapes.get(i);
					return;
				}
			}
		}
		else if (mode == MODE_MOVE_SHAPES) {
			// Shift or Alt toggles the shape under the press in the multi-selection without
			// starting a drag.
			if ( event.isShiftDown() || event.isAltDown()) {
				MapShape selShape = shapeAtPoint(mouseDownPoint);
				if (selShape == null) {
					return;
				}
				if (selectedShapes == null) {
					selectedShapes = new ArrayList();
				}

				if (selectedShapes.contains(selShape)) {
					selectedShapes.remove(selShape);
				}
				else {
					selectedShapes.add(selShape);
				}
				repaint();
			}
			else if ( isInSelection(mouseDownPoint) ) {
				// Pressing inside an already selected shape drags the whole selection.
				selectingBox = true;
			}
			else {
				// Otherwise a shape under the press becomes the only selection. Pressing empty
				// space keeps the old selection, and the drag then draws a rubber band that
				// replaces it.
				MapShape selShape = shapeAtPoint(mouseDownPoint);
				if (selShape != null) {
					selectedShape = null;
					selectedShapes = new ArrayList();
					selectedShapes.add(selShape);
				}
				repaint();
			}
		}
		else if (mode == MODE_SET_CONNECTIONS) {
			// check for click on a line to disconnect it if we right click
			if (event.isPopupTrigger()  ||  event.getButton() == MouseEvent.BUTTON3 ||  event.isControlDown())  {
				// A right-click removes the first connection whose center-to-center segment passes
				// within 5 pixels of the press. Every ordered pair is tried, so a link stored on
				// either shape is found.
				for (int i=0; i < shapes.size(); i++) {
					for (int j=0; j < shapes.size(); j++) {
						if (i != j && ((MapShape) shapes.get(i)).connectsTo( (MapShape) shapes.get(j) )) {
							Line2D line = new Line2D.Float(((MapShape) shapes.get(i)).getCenter(), ((MapShape) shapes.get(j)).getCenter());
							if (line.ptSegDist(mouseDownPoint) < 5.0) {
								Log.print("removing a line between " + shapes.get(i) + " and " + shapes.get(j), 2);
								Log.print("line: " + line.getP1() + "-" + line.getP2() + ",  mouseClickPoint:" + mouseDownPoint + ", distance:" + line.ptSegDist(mouseDownPoint), 2);
								LineAction remAction = new LineAction(shapes.get(i), shapes.get(j));
								recordAction(remAction);
								return;
							}

						}
					}
				}
			}
			else {
				// A left press picks the source shape; the link is made on release over another
				// shape.
				selectedShape = shapeAtPoint(mouseDownPoint);
			}

		}
		else if (mode == MODE_CREATE_CONTINENTS) {
			// In vox mode a press on a shape also starts moving its label box. The continent under
			// the press is loaded into the form through selectContinent, which first saves the
			// previous continent's fields.
			if (voxMode) {
				dragShape = shapeContaining(mouseDownPoint);
			}
			selectedContinent = continentAt(mouseDownPoint);
			int continentIndex = continentIndexAt(mouseDownPoint);
			selectContinent(continentIndex);
			// A press on the player box pans it instead; the release and drag handlers check
			// panning first.
			if (isOverPlayerInfo(mouseDownPoint)) {
				panning = true;
			}
		}
		else if (mode == MODE_COUNTRY_DATA) {
			// Saves the form into the previously shown country and loads the clicked one; a click
			// on empty space passes -1 and only saves.
			selectShape(shapeIndexAt(mouseDownPoint));
		}
		else if (mode == MODE_ASSIGN_CONTINENTS) {
			// Adds the clicked shape to the continent chosen in continentBox, but only when it is
			// not already there, so repeated clicks record nothing.
			selectedShape = shapeAtPoint(mouseDownPoint);
			if (selectedShape != null) {
				Continent chosenContinent = (Continent) continents.get(continentBox.getSelectedIndex());
				if (! chosenContinent.containsShape(selectedShape)) {
					recordAction(new AssignContinentAction(chosenContinent, selectedShape));
				}
			}
		}
	}

    /**
     * A double click in point-edit mode records an EditShapeAction on the shape under the click,
     * or else on the first shape whose bounding box holds it.
     */
    public void mouseClicked(MouseEvent event) {
        if (mode == MODE_EDIT_POINTS  &&  event.getClickCount() == 2) {
            MapShape shape = shapeNear(event.getPoint());
            if (shape != null) {
                recordAction(new EditShapeAction(shape, event.getPoint()));
            }
        }
    }

	/**
	 * Turns the finished gesture into a recorded action, then clears the drag state at the end.
	 */
	public void mouseReleased(MouseEvent event) {
		if (mode == MODE_EDIT_POINTS) {
			if (pointDragShape != null) {
				// The point already sits at the release position from the drag; the action
				// receives both the end and the start position.
				recordAction(new MovePointAction(pointDragShape, pointDragIndex, mouseDownPoint, pressPoint));
			}
			pointDragShape = null;
			pointDragIndex = -1;
		}
        else if (mode == MODE_SET_CONNECTIONS) {
			if (selectedShape != null) {
				MapShape newShape = shapeAtPoint(event.getPoint());
				// Releasing over any shape links it to the source shape by id; releasing over
				// empty space makes no link.
				if (newShape != null) {
					int id1 = selectedShape.getId();
					int id2 = newShape.getId();
					ConnectShapesAction addAction = new ConnectShapesAction(id1, id2);
					recordAction(addAction);
				}
			}
			selectedShape = null;
			repaint();
		}
		else if (mode == MODE_ASSIGN_CONTINENTS) {
			selectedShape = null;
			repaint();
		}
		else if (mode == MODE_EXTRA_LINES) {
			// look for a click on a line to delete it
            if (event.isPopupTrigger()  ||  event.getButton() == MouseEvent.BUTTON3 ||  event.isControlDown())  {
				// Searches base lines before overlay lines and removes only the first line within
				// 5 pixels of the press.
				for (int i=0; i < lines.size(); i++) {
					if ( ((Animatable) lines.get(i)).distanceTo(mouseDownPoint) < 5.0) {
						RemoveExtraLineAction remAction = new RemoveExtraLineAction( (Animatable) lines.get(i) );
						recordAction(remAction);
						return;
					}
				}
				for (int i=0; i < overlayLines.size(); i++) {
					if ( ((Animatable) overlayLines.get(i)).distanceTo(mouseDownPoint) < 5.0) {
						RemoveExtraLineAction remAction = new RemoveExtraLineAction( (Animatable) overlayLines.get(i) );
						recordAction(remAction);
						return;
					}
				}
			}
			else if ( pressPoint != null && ! pressPoint.equals(mouseDownPoint) ) {
				// A press and release at different places adds a line between them; a click
				// without movement adds nothing because both points are equal.
				int penSize = 1;
				try {
					penSize = Integer.parseInt(nameField.getText());
				} catch (Exception e) {}
				AddExtraLineAction addAction = new AddExtraLineAction( pressPoint, mouseDownPoint, penSize, colorButton.getColor(), aboveCountriesBox.isSelected());
				recordAction(addAction);
			}
		}
		else if (mode == MODE_MOVE_SHAPES) {
			// The drag has already moved the shape. Translating it back by the whole drag (-20,-5
			// for a drag from 10,10 to 30,15) returns it to its start before recordAction runs the
			// move action.
			if (selectedShape != null) {
				MoveShapesAction moveAction = new MoveShapesAction(selectedShape, mouseDownPoint, pressPoint);
				selectedShape.translate( pressPoint.x - mouseDownPoint.x, pressPoint.y - mouseDownPoint.y);
				selectedShape = null;
				recordAction(moveAction);
			}
			else if (selectingBox) {
				// Same as the single-shape case, applied to every selected shape.
				MoveShapesAction moveAction = new MoveShapesAction(selectedShapes, mouseDownPoint, pressPoint);
				for (int i=0; i < selectedShapes.size(); i++) {
					((MapShape) selectedShapes.get(i)).translate( pressPoint.x - mouseDownPoint.x, pressPoint.y - mouseDownPoint.y);
				}
				recordAction(moveAction);
			}
			else {
				repaint();
			}

		}
		else if (mode == MODE_MOVE_ARMY_BOXES) {
			if (dragShape != null) {
				// Reverses the army-box offset built up during the drag before the move is
				// recorded, as for shape moves.
				MoveArmyBoxAction moveAction = new MoveArmyBoxAction(dragShape, mouseDownPoint, pressPoint);
				dragShape.moveArmyBox( pressPoint.x - mouseDownPoint.x, pressPoint.y - mouseDownPoint.y);
				dragShape = null;
				recordAction(moveAction);
			}
		}
		else if (mode == MODE_VOX_POINTS) {
			// record the change
			if (pointHitIndex > -1) {
				// Each drag step passed previous minus current, which sums to press minus release.
				// This call passes release minus press, the opposite sum, before the action is
				// recorded.
				ChangeVoxPointAction changeAction = new ChangeVoxPointAction(selectedShape, pointHitIndex, pressPoint, mouseDownPoint);
				selectedShape.setVoxPoint(pointHitIndex, mouseDownPoint.x - pressPoint.x, mouseDownPoint.y - pressPoint.y);
				selectedShape = null;
				recordAction(changeAction);
			}
		}
		else if (mode == MODE_CREATE_CONTINENTS) {
			if (panning) {
				// The drag added release minus press to the box position. Subtracting it here (40
				// pixels back for a drag from x 100 to 140) leaves the move itself to PanAction.
				PanAction panAction = new PanAction(pressPoint, mouseDownPoint);
				playerInfoX = playerInfoX - (mouseDownPoint.x - pressPoint.x);
				playerInfoY = playerInfoY - (mouseDownPoint.y - pressPoint.y);
				recordAction(panAction);
			}
			panning = false;


			// In vox mode a shape label drag takes precedence over a continent box move and
			// returns before the common reset.
			if (voxMode && dragShape != null) {
				MoveArmyBoxAction moveAction = new MoveArmyBoxAction(dragShape, mouseDownPoint, pressPoint);
				dragShape.moveArmyBox( pressPoint.x - mouseDownPoint.x, pressPoint.y - mouseDownPoint.y);
				dragShape = null;
				recordAction(moveAction);
				return;
			}
			else if (selectedContinent != null) {
				MoveContinentBoxAction moveAction = new MoveContinentBoxAction(selectedContinent, mouseDownPoint, pressPoint);
				selectedContinent.translate( pressPoint.x - mouseDownPoint.x, pressPoint.y - mouseDownPoint.y);
				selectedContinent = null;
				recordAction(moveAction);
			}

		}
		else if (mode == MODE_PLAYER_INFO) {
			// Player-info mode pans on every release, whether or not the press was on the box.
			PanAction panAction = new PanAction(pressPoint, mouseDownPoint);
			playerInfoX = playerInfoX - (mouseDownPoint.x - pressPoint.x);
			playerInfoY = playerInfoY - (mouseDownPoint.y - pressPoint.y);
			recordAction(panAction);

		}
		else if (mode == MODE_DRAW_COUNTRY_SHAPES && mouseDownPoint != null && pressPoint != null) {
			// Stock-shape mode creates the polygon only on release. A drag under 11 pixels in both
			// width and height, such as a plain click, is dropped.
			List points = dragPolygon();

			// create the polygon
			selectedShape = new MapShape(-1, this); // -1 = non-shape
			selectedShape.setPolygon(points);
			selectedShape.computeBounds();

			// Drag too small?
			if (selectedShape.getBounds().getWidth() < 11 && selectedShape.getBounds().getHeight() < 11) {
				selectedShape = null;
				previousMousePoint = null;
				mouseDownPoint = null;
				pressPoint = null;
				dragShape = null;
				selectingBox = false;
				
				repaint();
				return;
			}

			// The new shape is created with the default continent as its target.
			recordAction(new CreateShapeAction(selectedShape, defaultContinent()));
			selectedShape = null;
		}
		// reset all in-progess drag actions
		previousMousePoint = null;
		mouseDownPoint = null;
		pressPoint = null;
		dragShape = null;
		selectingBox = false;
	}

	// This returns the points for a polygon sized and positioned based on the current mouse-press points
	private List dragPolygon() {
		// Integer halving of the drag box: press 100,50 and mouse 160,90 give halves 30,20 and a
		// center of 130,70. A drag up or left gives negative halves but the same midpoint.
		int halfWidth = (int) ((mouseDownPoint.x - pressPoint.x)/2);
		int halfHeight = (int) ((mouseDownPoint.y - pressPoint.y)/2);
		int numberOfPoints = 10;
		// Point count from the form field, capped at 150. Non-numeric text keeps 10, and anything
		// under 3 becomes 3, the fewest a polygon needs.
		try {
			numberOfPoints = Integer.parseInt(nameField.getText());
			numberOfPoints = (int) Math.min(numberOfPoints, 150);
		} catch (Exception e) {}
		if (numberOfPoints < 3) {
			numberOfPoints = 3;
		}
		List polygon = GraphicsUtil.polygonPoints(pressPoint.x + halfWidth, pressPoint.y + halfHeight, halfWidth, halfHeight, numberOfPoints);
		return polygon;
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	/**
	 * Shifts the current point into previousMousePoint so each branch can move its target by the
	 * step since the last event; the release handler later reverses the sum of these steps.
	 */
	public void mouseDragged(MouseEvent event) {
		previousMousePoint = mouseDownPoint;
		mouseDownPoint = event.getPoint();

		if (mode == MODE_EDIT_POINTS) {
			if (pointDragShape != null) {
				pointDragShape.movePoint(pointDragIndex, mouseDownPoint);
				repaint();
			}
		}
		else if (mode == MODE_MOVE_ARMY_BOXES) {
			if (dragShape != null) {
				dragShape.moveArmyBox( mouseDownPoint.x - previousMousePoint.x, mouseDownPoint.y - previousMousePoint.y);
				repaint();
			}
		}
		else if (mode == MODE_VOX_POINTS) {
			if (pointHitIndex > -1) {
				selectedShape.setVoxPoint(pointHitIndex, previousMousePoint.x - mouseDownPoint.x, previousMousePoint.y - mouseDownPoint.y);
				repaint();
			}
		}
		else if (mode == MODE_CREATE_CONTINENTS) {
			// Same priority as the release handler: player box first, then continent box, then vox
			// label box.
			if (panning) {
				playerInfoX = playerInfoX - (previousMousePoint.x - mouseDownPoint.x);
				playerInfoY = playerInfoY - (previousMousePoint.y - mouseDownPoint.y);
				repaint();
			}
			else if (selectedContinent != null) {
				selectedContinent.translate( mouseDownPoint.x - previousMousePoint.x, mouseDownPoint.y - previousMousePoint.y);
				repaint();
			}
			else if (voxMode && dragShape != null) {
				dragShape.moveArmyBox( mouseDownPoint.x - previousMousePoint.x, mouseDownPoint.y - previousMousePoint.y);
				repaint();
			}
		}
		else if (mode == MODE_MOVE_SHAPES) {
			if (selectedShape != null) {
				selectedShape.translate(mouseDownPoint.x - previousMousePoint.x, mouseDownPoint.y - previousMousePoint.y);
				repaint();
			}
			else if (selectingBox) {
				for (int i=0; i < selectedShapes.size(); i++) {
					((MapShape) selectedShapes.get(i)).translate(mouseDownPoint.x - previousMousePoint.x, mouseDownPoint.y - previousMousePoint.y);
				}
				repaint();
			}
			else {
				// A drag that started on empty space reselects every shape that intersects the
				// band from the press point.
				selectInRect(pressPoint, mouseDownPoint);
				repaint();
			}
		}
		else if (mode == MODE_PLAYER_INFO) {
			playerInfoX = playerInfoX - (previousMousePoint.x - mouseDownPoint.x);
			playerInfoY = playerInfoY - (previousMousePoint.y - mouseDownPoint.y);
			repaint();
		}
		else if (mode == MODE_ASSIGN_CONTINENTS) {
			// Dragging across countries assigns each one the cursor passes over, with one recorded
			// action per newly added shape.
			selectedShape = shapeAtPoint(mouseDownPoint);
			if (selectedShape != null) {
				Continent chosenContinent = (Continent) continents.get(continentBox.getSelectedIndex());
				if (! chosenContinent.containsShape(selectedShape)) {
					recordAction(new AssignContinentAction(chosenContinent, selectedShape));
				}
			}
		}
		else if (mode == MODE_SET_CONNECTIONS || mode == MODE_EXTRA_LINES || mode == MODE_DRAW_COUNTRY_SHAPES) {
			// These modes only need a repaint so the rubber line or the preview follows the
			// cursor.
			repaint();
		}
	}

	public void mouseMoved(MouseEvent event) {

	}

	/**
	 * SPACE ends the shape being drawn in point mode. Arrow keys in move mode record a one-pixel
	 * move of the selection, passed as end then start: Up is end 0,0 and start 0,1, a step of -1
	 * in y.
	 */
	public void keyPressed(KeyEvent event) {
		// See if they want to commit the shape.  Since there are no buttons in this mode,
		// we use the SPACE key to finalize a shape.
		if (mode == MODE_SELECT && event.getKeyCode() == KeyEvent.VK_SPACE) {
			commitOrDeleteShape();
		}

		if (mode == MODE_MOVE_SHAPES) {
			if (selectedShapes == null || selectedShapes.size() == 0) {
				return;
			}
			if (event.getKeyCode() == KeyEvent.VK_UP) {
				recordAction(new MoveShapesAction( selectedShapes, new Point(0, 0), new Point(0, 1) ));
			}
			else if (event.getKeyCode() == KeyEvent.VK_DOWN) {
				recordAction(new MoveShapesAction( selectedShapes, new Point(0, 1), new Point(0, 0) ));
			}
			else if (event.getKeyCode() == KeyEvent.VK_LEFT) {
				recordAction(new MoveShapesAction( selectedShapes, new Point(0, 0), new Point(1, 0) ));
			}
			else if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
				recordAction(new MoveShapesAction( selectedShapes, new Point(1, 0), new Point(0, 0) ));
			}
		}
	}

	/**
	 * Drops the in-progress shape if it has fewer than 3 points or is under 11 pixels in both
	 * width and height. Dropping it gives back the id it took on its first click by decrementing
	 * nextShapeId. Otherwise a CommitShapeAction is recorded.
	 */
	private void commitOrDeleteShape() {
		if (selectedShape == null) {
			return;
		}

		// if the shape is too small to be valid (which may happen from a stray mouse click, or too few points)
		if (selectedShape.getPointCount() < 3  || (selectedShape.getBounds().getWidth() < 11 && selectedShape.getBounds().getHeight() < 11) ) {
			// The shape must be held by a continent, since continentOfShape returns null
			// otherwise.
			continentOfShape(selectedShape).removeShape(selectedShape);
			shapes.remove(selectedShape);
			nextShapeId--;
		}
		else {
			recordAction(new CommitShapeAction(selectedShape));
		}
		selectedShape = null;
		repaint();
	}

	public void keyReleased(KeyEvent event) {
	}

	public void keyTyped(KeyEvent event) {
	}

	/**
	 * Always focusable, so requestFocus can give the panel keyboard focus for SPACE and the arrow
	 * keys.
	 */
	public boolean isFocusable() {return true;}

	/**
	 * First continent whose containsPoint accepts the point, or null.
	 */
	private Continent continentAt(Point point) {
		for (int i=0; i < continents.size(); i++) {
			if (((Continent) continents.get(i)).containsPoint(point)) {
				return (Continent) continents.get(i);
			}
		}
		return null;
	}

	/**
	 * Index of the first continent containing the point, or -1.
	 */
	private int continentIndexAt(Point point) {
		for (int i=0; i < continents.size(); i++) {
			if (((Continent) continents.get(i)).containsPoint(point)) {
				return (int) i;
			}
		}
		return -1;
	}

	// Return the move/resize shape to be moved upon mouse down.
	private MapShape shapeContaining(Point point) {
		// Tests isHit rather than containsPoint; both army-box drags and vox label drags start
		// from this lookup.
		for (int i=0; i < shapes.size(); i++) {
			if ( ((MapShape) shapes.get(i)).isHit(point) ) {
				return (MapShape) shapes.get(i);
			}
		}
		return null;
	}

	// Select all shapes intersecting the rectangle between the two points.
	private void selectInRect(Point pressPoint, Point mouseDownPoint) {
		// Always replaces the selection, so a band touching nothing leaves an empty list.
		selectedShapes = new ArrayList();
		Rectangle rect = new Rectangle(pressPoint);
		rect.add(mouseDownPoint);
		for (int i=0; i < shapes.size(); i++) {
			if ( ((MapShape) shapes.get(i)).intersects(rect) ) {
				selectedShapes.add( shapes.get(i) );
			}
		}
	}

	// Whether the point is inside one of the selected shapes.
	private boolean isInSelection(Point point) {
		// A null selection counts as empty.
		if (selectedShapes == null) {
			return false;
		}
		for (int i=0; i < selectedShapes.size(); i++) {

			if ( ((MapShape) selectedShapes.get(i)).containsPoint(point) ) {
				return true;
			}
		}
		return false;
	}

	// Return the shape containing the point
	private MapShape shapeAtPoint(Point point) {
		for (int i=0; i < shapes.size(); i++) {
			if ( ((MapShape) shapes.get(i)).containsPoint(point) ) {
				return (MapShape) shapes.get(i);
			}
		}
		return null;
	}

	// Return the shape containing or touching the point
	private MapShape shapeNear(Point point) {
		// Exact containment is tried first; only then is the first shape whose bounding rectangle
		// holds the point returned.
		MapShape shape = shapeAtPoint(point);
		if (shape != null) {
			return shape;
		}
		for (int i=0; i < shapes.size(); i++) {
			if ( ((MapShape) shapes.get(i)).getBounds().contains(point)) {
				return (MapShape) shapes.get(i);
			}
		}
		return null;
	}

	// Return the index of the shape containing the point
	private int shapeIndexAt(Point point) {
		for (int i=0; i < shapes.size(); i++) {
			if ( ((MapShape) shapes.get(i)).containsPoint(point) ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Looks the shape up by id, not list index; logs and returns null when no shape has that id.
	 */
	public Point shapeCenter(int shapeId) {
		for (int i=0; i < shapes.size(); i++) {
			if ( ((MapShape) shapes.get(i)).getId() == (shapeId) ) {
				return ((MapShape) shapes.get(i)).getCenter();
			}
		}

		Log.print("getCenterOfShape didn't find the shape " + shapeId);
		return null;
	}

	/**********************************************
	** Window,  toolbar,  menu, file IO stuff here
	***********************************************/
	public void buildWindow() {
		// The frame closes only through windowClosing, because its default close operation does
		// nothing.
		frame = new PersistentFrame(AppConfig.getProduct() + " " + Strings.getLabel("MapEditor"));
		frame.addWindowListener(this);
		frame.setPositionKey("MapEditorWindow");
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		JPanel container = new JPanel();
		container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
		container.addComponentListener(this);
		// Caps the frame and container at the usable screen size less 125 pixels of height.
		Dimension maxSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
		Dimension invisibleDefaultSize = new Dimension(maxSize.width, maxSize.height - 125);
		container.setMaximumSize(invisibleDefaultSize);
		frame.setMaximumSize(invisibleDefaultSize);

		// Default canvas size until a map, a background image or a resize of an empty map sets it.
		mapWidth = 900;
		mapHeight = 500;
		setPreferredSize(new Dimension(mapWidth, mapHeight));


		JScrollPane scroll = new JScrollPane(this);
		scroll.setBorder(null);
		scroll.setMaximumSize(invisibleDefaultSize);
		container.add(scroll);

		// A list position is the mode number passed to setMode, so this order must match the MODE_
		// constants. The leading characters echo the menu accelerators.
		Object[] modeStrings = { "1: " + Strings.get("DrawCountryShapes"),
								 "2: " + Strings.get("StockShapes"),
								 "3: " + Strings.get("EditCountryShapes"),
								 "4: " + Strings.get("MoveCountryShapes"),
								 "5: " + Strings.get("SetCountryConnections"),
								 "6: " + Strings.get("SetCountryNames"),
								 "7: " + Strings.get("CreateContinents"),
								 "B: " + Strings.get("SetContinentNames"),
								 "9: " + Strings.get("DrawExtraLines"),
								 "A: " + Strings.get("MoveArmyBoxes"),
								 ": " + Strings.get("SetPILocation"),
								 "P: " + Strings.get("Preview") };

		// Reassigns the shared numbers so the vox list's entries 9 to 13 map to vox points,
		// preview, map info, scenario players and units. Army boxes and player info fall out of
		// reach.
		if (voxMode) {
			MODE_VOX_POINTS = 9;
			MODE_PREVIEW = 10;
			MODE_MAP_INFO = 11;
			MODE_SCENARIO_INFO = 12;
			MODE_UNITS = 13;
			MODE_MOVE_ARMY_BOXES = 999;
			MODE_PLAYER_INFO = -999;

			modeStrings = new Object[]{ "1: " + Strings.get("DrawCountryShapes"),
									 "2: " + Strings.get("StockShapes"),
									 "3: " + Strings.get("EditCountryShapes"),
									 "4: " + Strings.get("MoveCountryShapes"),
									 "5: " + Strings.get("SetCountryConnections"),
									 "6: " + Strings.get("SetCountryNames"),
									 "7: " + Strings.get("CreateContinents"),
									 "B: " + Strings.get("SetContinentNames"),
									 "9: " + Strings.get("DrawExtraLines"),
									 "D: " + Strings.get("SetVoxPoints"),
									 "P: " + Strings.get("Preview"),
									 "I: " + Strings.get("SetMapInfo"),
									 "U: Set Scenario Player Info",
									 "K: Set UNITS"};

		}
		else {
			// Plain list: 9 is army boxes, 10 player info and 11 preview, and the vox-only modes
			// get 99.
			MODE_MOVE_ARMY_BOXES = 9;
			MODE_PLAYER_INFO = 10;
			MODE_PREVIEW = 11;
			MODE_VOX_POINTS = 99;
			MODE_MAP_INFO = 99;
			MODE_SCENARIO_INFO = 99;
			MODE_UNITS = 99;
		}
		modeCombo = new SoundComboBox(modeStrings);
		modeCombo.setMinimumSize( new Dimension(100, 34));
	    modeCombo.setMaximumSize( new Dimension(100000, 34));
		// Not focusable, so key presses keep going to the map panel.
		modeCombo.setFocusable(false);
		modeCombo.setMaximumRowCount(20);
		modeCombo.addActionListener( new ActionListener() {
			// The selected list index becomes the mode.
			public void actionPerformed(ActionEvent e) {
				setMode(modeCombo.getSelectedIndex());
			}
		} );

		new Color(0.0f, 0.0f, 0.0f, 0.0f);
		toolbar = new OptionsPanel();
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
		JLabel modeLabel = new JLabel("  " + Strings.get("EditingMode") +": ");
		toolbar.add( modeLabel );
		toolbar.add( modeCombo );
		toolbar.add( Box.createHorizontalGlue() );

		SoundButton mapButton = new SoundButton(Strings.get("OpenMap"));
		mapButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openMapFile();
			}
		} );
		toolbar.add(mapButton);

		SoundButton saveButton = new SoundButton(Strings.get("SaveMap"));
		saveButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveMap();
			}
		} );
		toolbar.add(saveButton);
		container.add(toolbar);


		frame.setContentPane(container);
		buildMenuBar();
		frame.pack();
		frame.show();

    	// Scrolling moves 16 pixels per step.
    	scroll.getVerticalScrollBar().setUnitIncrement(16);
    	scroll.getHorizontalScrollBar().setUnitIncrement(16);
	}

	public int getMode() {
		return mode;
	}

	/**
	 * First drops a degenerate in-progress point-mode shape under the same point and size rule as
	 * commitOrDeleteShape; a valid one stays selected. clearOptionsPanel then saves pending form
	 * edits and removes the old panel before the new mode builds its own.
	 */
	public void setMode(int newMode) {
		if (mode == MODE_SELECT) {
			// check to see if the shape should auto-commit or not
			if (selectedShape != null  &&  (selectedShape.getPointCount() < 3  || (selectedShape.getBounds().getWidth() < 11 && selectedShape.getBounds().getHeight() < 11)) ) {
				continentOfShape(selectedShape).removeShape(selectedShape);
				shapes.remove(selectedShape);
				nextShapeId--;
				selectedShape = null;
			}
		}

		mode = newMode;
		clearOptionsPanel();
		// Set before branching. Each show method below sets it back to false, so modes without a
		// panel leave it true.
		toolbar.suppressed = true;
		if (mode == MODE_COUNTRY_DATA) {
			showCountryControls();
		}
		else if (mode == MODE_CREATE_CONTINENTS) {
			showContinentNameControls();
		}
		else if (mode == MODE_ASSIGN_CONTINENTS) {
			showContinentControls();
		}
		else if (mode == MODE_EXTRA_LINES) {
			showExtraLineControls();
		}
		else if (mode == MODE_DRAW_COUNTRY_SHAPES) {
			showDrawControls();
		}
		else if (mode == MODE_MAP_INFO) {
			showMapInfo();
		}
		else if (mode == MODE_SCENARIO_INFO) {
			// These two modes open a dialog rather than a form panel.
			new ScenarioPlayerDialog(this, menuProvider);
		}
		else if (mode == MODE_UNITS) {
			new UnitTypesDialog(this, menuProvider);
		}

		repaint();
	}

	/**
	 * nameField holds the polygon point count here, read by dragPolygon on every preview paint and
	 * on release.
	 */
	public void showDrawControls() {
		toolbar.suppressed = false;

		optionsPanel = new OptionsPanel( new FlowLayout(FlowLayout.LEFT) );
		//Add in Fields
		optionsPanel.add( new JLabel(" " + Strings.get("numberofpoints") +":") );
		nameField = new AddressField("10", 12);
		optionsPanel.add(nameField);

		optionsPanel.setMinimumSize( new Dimension(100, 34));
	    optionsPanel.setMaximumSize( new Dimension(100000, 34));

	    frame.getContentPane().add(optionsPanel);
		frame.pack();
	}

	/**
	 * nameField is the pen width and aboveCountriesBox the overlay flag for new lines; both are
	 * read at release time.
	 */
	public void showExtraLineControls() {
		toolbar.suppressed = false;

		optionsPanel = new OptionsPanel( new FlowLayout(FlowLayout.LEFT) );
		//Add in Fields
		optionsPanel.add( new JLabel( " " + Strings.getLabel("Color") +": " ) );
		colorButton = new ColorSwatch( new Color(0.8f, 0.8f, 0.8f), menuProvider );
		optionsPanel.add(colorButton);

		optionsPanel.add( new JLabel( "   " + Strings.getLabel("Width") + ":" ) );
		nameField = new AddressField("3", 2);
		optionsPanel.add(nameField);

		optionsPanel.add(new JLabel("   "));
		aboveCountriesBox = new SoundCheckBox( Strings.get("aboveCountries") );
		optionsPanel.add(aboveCountriesBox);

		optionsPanel.setMinimumSize( new Dimension(100, 34));
	    optionsPanel.setMaximumSize( new Dimension(100000, 34));

	    frame.getContentPane().add(optionsPanel);

		frame.getRootPane().setDefaultButton(nextButton);
		frame.pack();
	}


	/**
	 * Form for assigning countries to continents: a button that adds a continent and a combo that
	 * picks the target continent.
	 */
	public void showContinentControls() {
		toolbar.suppressed = false;

		optionsPanel = new OptionsPanel( new FlowLayout(FlowLayout.LEFT) );
		// Add in Fields
		SoundButton newButton = new SoundButton(Strings.get("NewContinent"));
		newButton.setWidth(200);
		newButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A cancelled or blank name adds nothing. A new continent starts with bonus 5 and
				// a random color and becomes the combo selection.
				String name = (String) JOptionPane.showInputDialog(frame, "Enter the new continent name:");
				if (name == null || "".equals(name.trim())) {
					return;
				}
				continents.add(new Continent(name, 5, GraphicsUtil.colorToString(GraphicsUtil.randomColor()), null));
				refreshContinentBox();
				continentBox.setSelectedItem(name);
				repaint();
			}
		});
		optionsPanel.add(newButton);


		continentBox = new SoundComboBox();
		refreshContinentBox();

		JLabel continentLabel = new JLabel("Click or drag across countries to add them to the continent: ");
		optionsPanel.add( continentLabel );
		optionsPanel.add( continentBox );

		optionsPanel.setMinimumSize( new Dimension(100, 34));
	    optionsPanel.setMaximumSize( new Dimension(100000, 34));

		frame.getContentPane().add(optionsPanel);

		frame.getRootPane().setDefaultButton(nextButton);

		frame.pack();
    }


	/**
	 * Rebuilds the names in continents order and reselects the previous item by an equal name, if
	 * it is still there.
	 */
	public void refreshContinentBox() {
		Object oldItem = continentBox.getSelectedItem();

		continentBox.removeAllItems();
		for (int i=0; i<continents.size(); i++) {
			continentBox.addItem( ((Continent) continents.get(i)).getName() );
		}
		if (oldItem != null) {
			continentBox.setSelectedItem(oldItem);
		}
	}

	/**
	 * Country form. Vox maps get a bonus field instead of armies and a second row of per-unit-type
	 * counts.
	 */
	public void showCountryControls() {
		toolbar.suppressed = false;
		if(voxMode) {
			optionsPanel = new JPanel (new FlowLayout (FlowLayout.LEFT));
		}
		else {
			optionsPanel = new OptionsPanel( new FlowLayout(FlowLayout.LEFT) );
		}
		// Add in Fields
		optionsPanel.add( new JLabel( " " + Strings.getLabel("Name:") ) );
		nameField = new AddressField(12);
		optionsPanel.add(nameField);

		optionsPanel.add( new JLabel( " " + Strings.get("InitialOwner")) );
		ownerField = new AddressField(3);
		optionsPanel.add(ownerField);

		if (voxMode) {
			optionsPanel.add( new JLabel ("Country Bonus:") );
			bonusField = new AddressField(2);
			optionsPanel.add(bonusField);
		}
		else {
			optionsPanel.add( new JLabel( " " + Strings.getLabel("InitialArmies:")) );
			armiesField = new AddressField(3);
			optionsPanel.add(armiesField);
		}

		optionsPanel.add( new JLabel("  ") );
		nextButton = new SoundButton(Strings.get("Next"));
		nextButton.setFocusable(false);
		nextButton.setWidth(80);
		nextButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Wraps around: with 5 shapes, index 4 goes to 0.
				int newIndex = (selectedShapeIndex + 1) % shapes.size();
				selectShape(newIndex);
			}
		});

		previousButton = new SoundButton(Strings.get("Previous"));
		previousButton.setFocusable(false);
		previousButton.setWidth(80);
		previousButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// From index 0 or -1 this wraps to the last shape.
				int newIndex = selectedShapeIndex - 1;
				if (newIndex < 0) {
					newIndex = (shapes.size() -1);
				}
				selectShape(newIndex);
			}
		});
		optionsPanel.add(previousButton);

		optionsPanel.add(nextButton);
		optionsPanel.setMinimumSize( new Dimension(100, 34));
	    optionsPanel.setMaximumSize( new Dimension(100000, 34));

		// Stacks the first row above a second row with one count field per defined unit type, each
		// labelled with the type name.
		if (voxMode) {
			JPanel temp = optionsPanel;
			optionsPanel = new JPanel();
			optionsPanel.setLayout(new BoxLayout (optionsPanel, BoxLayout.Y_AXIS));
			optionsPanel.add(temp);
			JPanel voxSubPanel = new OptionsPanel(new FlowLayout (FlowLayout.LEFT));
			voxSubPanel.add(new JLabel ( " Starting Units: "));

			// getUnitTypeCount fills in the default types first when slot 0 is empty.
			int typeCount = getUnitTypeCount();
			unitCountFields = new AddressField [typeCount];
			for (int i = 0; i < typeCount; i++) {
				temp = new JPanel(new FlowLayout (FlowLayout.LEFT));
				unitCountFields[i] = new AddressField(2);
				temp.add(unitCountFields[i]);
				temp.add(new JLabel ( (String) unitTypes[i].get(0) + ", "));
				voxSubPanel.add(temp);
			}
			temp = new JPanel(new FlowLayout (FlowLayout.LEFT));
			voxSubPanel.setMinimumSize( new Dimension(100, 34));
	    	voxSubPanel.setMaximumSize( new Dimension(100000, 34));
			optionsPanel.add(voxSubPanel);
		}

		frame.getContentPane().add(optionsPanel);
		frame.getRootPane().setDefaultButton(nextButton);
		frame.pack();

		// Loads the first shape into the fields. selectedShapeIndex is -1 after clearOptionsPanel,
		// so nothing is saved first.
		selectShape(0);
	}

	/**
	 * Continent-name form. ownerField holds the continent bonus here, and non-vox maps get a
	 * checkbox for short labels.
	 */
	public void showContinentNameControls() {
		toolbar.suppressed = false;

		optionsPanel = new OptionsPanel( new FlowLayout(FlowLayout.LEFT) );
		// Add in Fields
		optionsPanel.add( new JLabel( " " + Strings.getLabel("Name:") ) );
		nameField = new AddressField(12);
		optionsPanel.add(nameField);

		optionsPanel.add( new JLabel( "  " + Strings.get("Bonus:")) );
		ownerField = new AddressField(3);
		optionsPanel.add(ownerField);

		optionsPanel.add( new JLabel( "  " + Strings.getLabel("Color:")) );
		colorButton = new ColorSwatch(Color.BLACK, menuProvider);
		optionsPanel.add(colorButton);

		if (! voxMode) {
			aboveCountriesBox = new SoundCheckBox(Strings.get("shortContinentLabels"), shortContinentLabels);
			aboveCountriesBox.setSelected(shortContinentLabels);
			aboveCountriesBox.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Flips the stored flag rather than reading the box, so both must start equal,
					// as set just above.
					shortContinentLabels = ! shortContinentLabels;
					repaint();
				}
			});
			optionsPanel.add(aboveCountriesBox);
		}

		optionsPanel.add( new JLabel("  ") );
		nextButton = new SoundButton(Strings.get("Next"));
		nextButton.setWidth(80);
		nextButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Wraps to 0 after the last continent.
				int newIndex = (continentIndex + 1) % continents.size();
				selectContinent(newIndex);
			}
		});
		optionsPanel.add(nextButton);
		optionsPanel.setMinimumSize( new Dimension(100, 34));
	    optionsPanel.setMaximumSize( new Dimension(100000, 34));

		frame.getContentPane().add(optionsPanel);
		frame.getRootPane().setDefaultButton(nextButton);
		frame.pack();

		selectContinent(0);
	}

	// Also saves the previous shape
	public void selectShape(int newIndex) {
		// Save the previous shape?
		if (selectedShapeIndex != -1 && shapes.size() != 0 && nameField != null) {
			// Saving needs a previous index, some shapes and a live form. clearOptionsPanel calls
			// this with -1 so that edits reach the shape before the fields are dropped.
			dirty = true;
			MapShape shape = (MapShape) shapes.get(selectedShapeIndex);
			shape.setName(nameField.getText());
			shape.setOwner(ownerField.getText());
			if (!voxMode) {
				shape.setArmies(armiesField.getText());
			}
			else {
				// In vox mode the typed bonus replaces any custom bonus and the label is rebuilt.
				// Each unit type with a count above 0 is stored for the owner typed in the form.
				shape.setCustomBonus(false);
				shape.setBonus(bonusField.getText());
				shape.refreshBonusLabel();

				for (int i = 0; i < getUnitTypeCount(); i++) {
					if (unitCountFields[i].getValue() > 0 ) {
						int playerId = ownerField.getValue();
						shape.setUnits(unitCountFields[i].getValue(), (String) unitTypes[i].get(0), playerId);
					}
				}
			}
		}



		selectedShapeIndex = newIndex;
		if (selectedShapeIndex != -1 && shapes.size() != 0 && nameField != null) {
			MapShape shape = (MapShape) shapes.get(selectedShapeIndex);
			nameField.setText(shape.getName());
			ownerField.setText(shape.getOwner());
			if (!voxMode) {
				armiesField.setText(shape.getArmies());
				armiesField.selectContents();
			}
			else {
				bonusField.setText(shape.getBonus());
				bonusField.selectContents();

				for (int i = 0; i < unitCountFields.length; i++ ) {
					// Unit counts are looked up by type name, not by index.
					unitCountFields[i].setText("" + shape.getUnitCountByName( (String)unitTypes[i].get(0)) );
					unitCountFields[i].selectContents();
				}
			}
			ownerField.selectContents();
		}

		repaint();
	}


	// Also saves the previous continent name
	public void selectContinent(int newIndex) {
		// Save the previous continent?
		if (continentIndex != -1 && continents.size() != 0 && nameField != null) {
			// Form order: name, then the bonus from ownerField, then the color.
			dirty = true;
			((Continent) continents.get(continentIndex)).setName(nameField.getText());
			((Continent) continents.get(continentIndex)).setBonus(ownerField.getText());
			((Continent) continents.get(continentIndex)).setColor(colorButton.getColor());
		}

		continentIndex = newIndex;
		if (continentIndex != -1 && continents.size() != 0 && nameField != null) {
			nameField.setText( ((Continent) continents.get(continentIndex)).getName() );
			ownerField.setText( ((Continent) continents.get(continentIndex)).getBonus() );
			ownerField.selectContents();
			colorButton.setColor( ((Continent) continents.get(continentIndex)).getColor() );
		}

		repaint();
	}


	/**
	 * Both selects run with -1, so the form is saved but not reloaded. The field references are
	 * then nulled, so later selects skip saving until a new form exists.
	 */
	public void clearOptionsPanel() {
		selectContinent(-1);   // saves the old name before killing GUI fields
		selectShape(-1);   // saves the old name before killing GUI fields

		if (optionsPanel != null) {
			frame.getContentPane().remove(optionsPanel);
			frame.getRootPane().setDefaultButton(null);
			frame.pack();
			optionsPanel = null;
			nameField = null;
			ownerField = null;
			colorButton = null;
			extraCombo = null;
			requestFocus();
		}
	}


	/******************************
	***  Menus
	*******************************/
	public void buildMenuBar() {
		// Accelerators use the platform menu shortcut key. Mode items set the combo index, whose
		// listener calls setMode, so the combo always shows the current mode.
		JMenuBar menuBar = new JMenuBar();

		menuBar.add( menuProvider.buildMenuWithOptions(frame, false, true) );

		// Edit
		JMenu mapMenu = new JMenu( Strings.getLabel("MapEditor") );
		if (!Log.isMac) mapMenu.setMnemonic(KeyEvent.VK_E);
		// The anonymous listeners call back through this reference.
		final MapEditor me = this;

		JMenuItem copyItem = new SoundMenuItem( Strings.get("Copy") );
		copyItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		copyItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				me.copySelection();
			}
		} );
		mapMenu.add(copyItem);

		JMenuItem pasteItem = new SoundMenuItem( Strings.get("Paste") );
		pasteItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		pasteItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				me.pasteSelection();
			}
		} );
		mapMenu.add(pasteItem);

		JMenuItem undoItem = new SoundMenuItem( Strings.get("UndoLastAction") );
		undoItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		undoItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				me.undo();
			}
		} );
		mapMenu.add(undoItem);

		JMenuItem redoItem = new SoundMenuItem( Strings.get("RedoLastAction") );
		redoItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK) );
		redoItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				me.redo();
			}
		} );
		mapMenu.add(redoItem);

		mapMenu.addSeparator();

		JMenuItem mapLarger = new SoundMenuItem( Strings.getLabel("ResizeMapLarger") );
		mapLarger.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		mapLarger.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Enlarges by 1.1. The shrink item uses 10/11, its inverse: a 900-pixel width
				// becomes 990 and then 900 again.
				me.scaleMap(1.1);
			}
		} );
		mapMenu.add(mapLarger);

		JMenuItem mapSmaller = new SoundMenuItem( Strings.getLabel("ResizeMapSmaller") );
		mapSmaller.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		mapSmaller.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				me.scaleMap(10/11.0);
			}
		} );
		mapMenu.add(mapSmaller);

		mapMenu.addSeparator();


		JMenuItem mapItem = new SoundMenuItem( Strings.get("OpenMapFile") );
		mapItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		mapItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openMapFile();
			}
		} );
		mapMenu.add(mapItem);

		JMenuItem bgItem = new SoundMenuItem( Strings.get("LoadBackgroundImage") );
		bgItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		bgItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseBackgroundImage();
			}
		} );
		mapMenu.add(bgItem);

		mapMenu.addSeparator();
		JMenuItem infoItem = new SoundMenuItem( Strings.get("SetMapInfo") );
		infoItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		infoItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showMapInfo();
			}
		} );
		mapMenu.add(infoItem);

		// The scenario player and unit dialogs are offered only on vox maps.
		if (voxMode) {
			final MapEditor outer = this;
			JMenuItem scenInfoItem = new SoundMenuItem ("Set Scenario Player Info");
			scenInfoItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
			scenInfoItem.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					new ScenarioPlayerDialog(outer, menuProvider);
				}
			});
			mapMenu.add(scenInfoItem);

			JMenuItem unitsItem = new SoundMenuItem ("Set UNITS");
			unitsItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
			unitsItem.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					new UnitTypesDialog(outer, menuProvider);
				}
			});
			mapMenu.add(unitsItem);

		}

		JMenuItem saveItem = new SoundMenuItem( Strings.get("SaveMap") );
		saveItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		saveItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveMap();
			}
		} );
		mapMenu.add(saveItem);

		JMenuItem saveAsItem = new SoundMenuItem( Strings.get("SaveMapAs") );
		saveAsItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK) );
		saveAsItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveMapAs();
			}
		} );
		mapMenu.add(saveAsItem);

		mapMenu.addSeparator();

		JMenuItem drawItem = new SoundMenuItem( Strings.get("DrawCountryShapes") );
		drawItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		drawItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeCombo.setSelectedIndex(MODE_SELECT);
			}
		} );
		mapMenu.add(drawItem);

		JMenuItem stockItem = new SoundMenuItem( Strings.get("StockShapes") );
		stockItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		stockItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeCombo.setSelectedIndex(MODE_DRAW_COUNTRY_SHAPES);
			}
		} );
		mapMenu.add(stockItem);

		JMenuItem editItem = new SoundMenuItem( Strings.get("EditCountryShapes") );
		editItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		editItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeCombo.setSelectedIndex(MODE_EDIT_POINTS);
			}
		} );
		mapMenu.add(editItem);

		JMenuItem moveItem = new SoundMenuItem( Strings.get("MoveCountryShapes") );
		moveItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		moveItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeCombo.setSelectedIndex(MODE_MOVE_SHAPES);
			}
		} );
		mapMenu.add(moveItem);

		JMenuItem connectItem = new SoundMenuItem( Strings.get("SetCountryConnections") );
		connectItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		connectItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeCombo.setSelectedIndex(MODE_SET_CONNECTIONS);
			}
		} );
		mapMenu.add(connectItem);

		JMenuItem namesItem = new SoundMenuItem( Strings.get("SetCountryNames") );
		namesItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_6, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		namesItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeCombo.setSelectedIndex(MODE_COUNTRY_DATA);
			}
		} );
		mapMenu.add(namesItem);

		mapMenu.addSeparator();

		JMenuItem regionsItem2 = new SoundMenuItem( Strings.get("CreateContinents") );
		regionsItem2.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_7, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		regionsItem2.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The item labelled "create continents" opens the assign mode, index 6, and both
				// continent-name items open index 7, matching the combo order.
				modeCombo.setSelectedIndex(MODE_ASSIGN_CONTINENTS);
			}
		} );
		mapMenu.add(regionsItem2);

		JMenuItem regionsItem3 = new SoundMenuItem( Strings.get("SetContinentNames") );
		regionsItem3.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		regionsItem3.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeCombo.setSelectedIndex(MODE_CREATE_CONTINENTS);
			}
		} );
		mapMenu.add(regionsItem3);


		JMenuItem linesItem = new SoundMenuItem( Strings.get("DrawExtraLines") );
		linesItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		linesItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeCombo.setSelectedIndex(MODE_EXTRA_LINES);
			}
		} );
		mapMenu.add(linesItem);

		// Army boxes exist only in the plain mode list; vox maps get the vox-points item instead.
		if (! voxMode) {
			JMenuItem armyBoxesItem = new SoundMenuItem( Strings.get("MoveArmyBoxes") );
			armyBoxesItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
			armyBoxesItem.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					modeCombo.setSelectedIndex(MODE_MOVE_ARMY_BOXES);
				}
			} );
			mapMenu.add(armyBoxesItem);
		}

		JMenuItem regionsItem4 = new SoundMenuItem( Strings.get("SetContinentNames") );
		regionsItem4.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		regionsItem4.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeCombo.setSelectedIndex(MODE_CREATE_CONTINENTS);
			}
		} );
		mapMenu.add(regionsItem4);

		if (voxMode) {
			JMenuItem voxPInt = new SoundMenuItem (Strings.get ("SetVoxPoints"));
			voxPInt.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
			voxPInt.addActionListener(new ActionListener(){
				public void actionPerformed (ActionEvent e) {
					modeCombo.setSelectedIndex(MODE_VOX_POINTS);
				}
			});
			mapMenu.add(voxPInt);
		}

		JMenuItem previewMode = new SoundMenuItem( Strings.get("Preview") );
		previewMode.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) );
		previewMode.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeCombo.setSelectedIndex(MODE_PREVIEW);
			}
		} );

		mapMenu.add(previewMode);

	    mapMenu.addSeparator();

		 // Its state is stored under the editor_help preference that drawHelpText reads; toggling
		 // it only needs a repaint.
		 JMenuItem helperTextItem = new ToggleMenuItem(Strings.get("ShowHelperText"), "editor_help", true);
		 helperTextItem.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				repaint();
			}
		});
		mapMenu.add(helperTextItem);

		menuBar.add(mapMenu);

		// Tools menu for generating hex fields and other helpers
		JMenu creationMenu = new JMenu( Strings.getLabel("EditorTools") );
		// The size is the hex radius in pixels; the densest field, 30, is offered only for plain
		// maps.
		if (! voxMode) {
			JMenuItem extraThick = new SoundMenuItem( Strings.get("extrathickfield") );
			extraThick.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					 me.fillHexField(30);
				}
			} );
			creationMenu.add(extraThick);
		}

		JMenuItem thick = new SoundMenuItem( Strings.get("thickfield") );
		thick.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 me.fillHexField(40);
			}
		} );
		creationMenu.add(thick);

		JMenuItem medium = new SoundMenuItem( Strings.get("mediumfield") );
		medium.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 me.fillHexField(50);
			}
		} );
		creationMenu.add(medium);

		JMenuItem thin = new SoundMenuItem( Strings.get("thinfield") );
		thin.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 me.fillHexField(60);
			}
		} );
		creationMenu.add(thin);

		creationMenu.addSeparator();

		JMenuItem randomCountryNames = new SoundMenuItem( Strings.get("randomcountrynames") );
		randomCountryNames.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 me.randomizeCountryNames();
			}
		} );
		creationMenu.add(randomCountryNames);

		JMenuItem connectCountries = new SoundMenuItem( Strings.get("connectclosecountries") );
		connectCountries.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				me.connectCloseCountries();
			}
		} );
		creationMenu.add(connectCountries);

		creationMenu.addSeparator();

		// Vox maps get label and point resets; plain maps get one army-box reset that calls the
		// same resetBonusLabels.
		if (voxMode) {
			JMenuItem resetVoxBonuses = new SoundMenuItem( Strings.get("resetcountrybonuslabels") );
			resetVoxBonuses.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					me.resetBonusLabels();
				}
			} );
			creationMenu.add(resetVoxBonuses);

			JMenuItem resetVoxPoints = new SoundMenuItem( Strings.get("resetvoxpoints1") );
			resetVoxPoints.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					me.resetVoxPointsOne();
				}
			} );
			creationMenu.add(resetVoxPoints);

			resetVoxPoints = new SoundMenuItem( Strings.get("resetvoxpoints2") );
			resetVoxPoints.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					me.resetVoxPointsTwo();
				}
			} );
			creationMenu.add(resetVoxPoints);

			resetVoxPoints = new SoundMenuItem( Strings.get("resetvoxpoints3") );
			resetVoxPoints.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					me.resetVoxPointsThree();
				}
			} );
			creationMenu.add(resetVoxPoints);
		}

		else {
			JMenuItem resetArmyBoxes = new SoundMenuItem( Strings.get("resetarmyboxes") );
			resetArmyBoxes.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					me.resetBonusLabels();
				}
			} );
			creationMenu.add(resetArmyBoxes);
		}

		creationMenu.addSeparator();

		JMenuItem submitMap = new SoundMenuItem(Strings.get("uploadmap"));
		submitMap.addActionListener ( new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				// Opens an upload page in the system browser, with the path chosen by mode.
				String siteLocation = voxMode ? "vox" : "lux";
				BrowserLauncher.openURL("https://mapshare.example/"+siteLocation+"/maps/upload/");
			}
		});
		creationMenu.add(submitMap);

		menuBar.add(creationMenu);
		menuBar.add(menuProvider.getOptionsMenu());
		menuBar.add(menuProvider.getHelpMenu());

		frame.setJMenuBar(menuBar);
	}


	/**
	 * Adds one to every shape's owner id, every unit count and every player id. It then prepends
	 * team slot 0, holding a new player with id 0 and a random color.
	 */
	private void insertTeamAtFront() {
		for (int i=0; i<shapes.size(); i++) {
			((MapShape) shapes.get(i)).setOwner("" + (((MapShape) shapes.get(i)).getOwnerId() + 1));
			for (int j = 0; j < getUnitTypeCount(); j++) {
				int unitVal = ((MapShape) shapes.get(i)).getUnitCount(j);
				((MapShape) shapes.get(i)).setUnitCount(j, unitVal + 1);
			}
		}

		for (int i=0; i<teamPlayers.length; i++) {
			List team = teamPlayers[i];
			if (team != null) {
				for (int j=0; j<team.size(); j++) {
					PlayerEntry e = (PlayerEntry) team.get(j);
					e.id = "" + ((Integer.parseInt(e.id )) + 1);
				}
			}
		}

		int newLength = teamPlayers.length + 1;
		String[] newNames = new String[newLength];
		System.arraycopy(teamNames, 0, newNames, 1, teamNames.length);
		teamNames = newNames;
		
		String[] newSymbols = new String[newLength];
		System.arraycopy(teamSymbols, 0, newSymbols, 1, teamSymbols.length);
		teamSymbols = newSymbols;

		List[] newPlayers = new List[newLength];
		System.arraycopy(teamPlayers, 0, newPlayers, 1, teamPlayers.length);
		teamPlayers = newPlayers;

		List p1Team = new ArrayList();
		p1Team.add(new PlayerEntry("0", "shifted name", GraphicsUtil.colorToString(GraphicsUtil.randomColor())));
		teamPlayers[0] = p1Team;

		teamSymbols[0] = "\ufffd";
		teamNames[0] = "shift team";
	}

	/**
	 * Non-integer or cancelled input makes parseInt throw before any action is recorded.
	 */
	private void promptSwapPlayers() {
		String playerA = JOptionPane.showInputDialog(frame, "First player ID to swap");
		String playerB = JOptionPane.showInputDialog(frame, "Second player ID to swap");
		int a = Integer.parseInt(playerA);
		int b = Integer.parseInt(playerB);
		SwapPlayersAction swapAction = new SwapPlayersAction(a, b);
		recordAction(swapAction);
	}

	/**
	 * Exchanges ownership between player ids a and b on every shape, then exchanges the two player
	 * entries' ids while each entry keeps its team and position.
	 */
	protected void swapPlayerIds(int a, int b) {
		for (int i=0; i<shapes.size(); i++) {
			MapShape shape = (MapShape) shapes.get(i);

			if (shape.getOwnerId() == a) {
				shape.setOwner(""+b);
				for (int j = 0; j < getUnitTypeCount(); j++) {
					shape.setUnitCount(j, b);
				}
			}
			else if (shape.getOwnerId() == b) {
				shape.setOwner(""+a);
				for (int j = 0; j < getUnitTypeCount(); j++) {
					shape.setUnitCount(j, a);
				}
			}
		}

		PlayerEntry aEntry = findPlayer(a);
		PlayerEntry bEntry = findPlayer(b);
		// An id without an entry gets a placeholder with a random color so that both sides can be
		// swapped.
		if (aEntry == null || aEntry.id == null) {
			aEntry = new PlayerEntry(""+a, "name", GraphicsUtil.colorToString(GraphicsUtil.randomColor()));
		}
		if (bEntry == null || bEntry.id == null) {
			bEntry = new PlayerEntry(""+b, "name", GraphicsUtil.colorToString(GraphicsUtil.randomColor()));
		}

		boolean aListed = false;
		boolean bListed = false;
		for (int i=0; i<teamPlayers.length; i++) {
			List team = teamPlayers[i];
			if (team != null) {
				for (int j=0; j<team.size(); j++) {
					if (team.get(j) == aEntry) {
						team.remove(j);
						bEntry.id = ""+a;
						team.add(j, bEntry);
						bListed = true;
					}
					else if (team.get(j) == bEntry) {
						team.remove(j);
						aEntry.id = ""+b;
						team.add(j, aEntry);
						aListed = true;
					}
				}
			}
		}
		// When one side was never listed in a team, an entry carrying the other player's name and
		// color is added to team 0 under the swapped id.
		if (aListed == false) {
			setPlayerTeam(b, aEntry.name, GraphicsUtil.parseColor(aEntry.color), "0");
		}
		if (bListed == false) {
			setPlayerTeam(a, bEntry.name, GraphicsUtil.parseColor(bEntry.color), "0");
		}
		
		repaint();
	}
 
	/**
	 * Each reset variant clears the stored voxPoints of every shape, then has the shape rebuild
	 * them with the matching reset method.
	 */
	private void resetVoxPointsTwo() {
		for (int i=0; i<shapes.size(); i++) {
			MapShape shape = (MapShape) shapes.get(i);
			shape.voxPoints = null;
			shape.resetVoxPointsTwo();
		}
		repaint();
	}

	private void resetVoxPointsOne() {
		for (int i=0; i<shapes.size(); i++) {
			MapShape shape = (MapShape) shapes.get(i);
			shape.voxPoints = null;
			shape.resetVoxPointsOne();
		}
		repaint();
	}

	private void resetVoxPointsThree() {
		for (int i=0; i<shapes.size(); i++) {
			MapShape shape = (MapShape) shapes.get(i);
			shape.voxPoints = null;
			shape.resetVoxPointsThree();
		}
		repaint();
	}

	/**
	 * Clears each manual label position before resetting; the vox bonus-label item and the plain
	 * army-box item both use this.
	 */
	private void resetBonusLabels() {
		for (int i=0; i<shapes.size(); i++) {
			MapShape shape = (MapShape) shapes.get(i);
			shape.labelOverride = null;
			shape.resetBonusLabel();
		}
		repaint();
	}

	/**
	 * Starts in the last used folder saved in preferences, or else the Themes folder; a cancel
	 * leaves getFile null and loads nothing.
	 */
	private void chooseBackgroundImage() {
		FileDialog loadDialog = new FileDialog(frame, Strings.get("Selectanimage"), FileDialog.LOAD);
		loadDialog.setDirectory( Preferences2.getString("lastMapEditorBackgroundDir", AppPaths.getBasePath() + "Themes") );
		loadDialog.pack();
		loadDialog.show();

		String lastDir = loadDialog.getDirectory();
		if (lastDir != null) {
			Preferences2.setString("lastMapEditorBackgroundDir", lastDir);
		}

		String fileName = loadDialog.getFile();
		loadDialog.dispose();

		if (lastDir != null && fileName != null) {
			loadBackgroundImage(lastDir + fileName, false);
		}
	}


	/**
	 * A user-chosen image resizes the map to the image's width and height. A theme image keeps the
	 * current size and only changes where it is drawn (see backgroundIsTheme).
	 */
	private void loadBackgroundImage(String fileName, boolean fromTheme) {
		try {
			Log.print("Loading map editor background image: " + fileName + " asThemeBackground=" + fromTheme, 2);
			ImageIcon icon = new ImageIcon(fileName);
			backgroundImage = icon.getImage();
			if (! fromTheme) {
				setPreferredSize(new Dimension(backgroundImage.getWidth(null), backgroundImage.getHeight(null)));
				mapWidth = backgroundImage.getWidth(null);
				mapHeight = backgroundImage.getHeight(null);
				frame.pack();
			}
			backgroundIsTheme = fromTheme;

		} catch (Exception e) {
		    // An error dialog is shown only for user-chosen images; theme images fail without a
		    // message.
		    if (! fromTheme) {
                Dialogs.showMessage(frame, Strings.get("errorLoadingImage"));
            }
        }
		repaint();
	}

	/**
	 * Remembers the chosen folder in preferences; a cancelled dialog returns without touching the
	 * map.
	 */
	private void openMapFile() {
		FileDialog loadDialog = new FileDialog(frame, Strings.get("Selectaboardfile"), FileDialog.LOAD);
		loadDialog.setDirectory( Preferences2.getString("lastMapEditorDir", AppPaths.getBasePath() + mapDirectory) );
		loadDialog.pack();
		loadDialog.show();

		String lastDir = loadDialog.getDirectory();
		if (lastDir != null) {
			Preferences2.setString("lastMapEditorDir", lastDir);
		}

		String fileName = loadDialog.getFile();
		loadDialog.dispose();

		if (lastDir == null || fileName == null) {
			return;
		}
		loadMapFile(lastDir + fileName);
	}


	/**
	 * Clears the map and mode first, then constructs a MapLoader with this editor and the path.
	 * Afterwards shapes with fewer than 3 points are dropped, and the bare file name is kept for
	 * saveMap.
	 */
	private void loadMapFile(String completeName) {
		resetMap();
		setMode(MODE_SELECT);

		try {
			new MapLoader(this, completeName);
			removeDegenerateShapes();
			fileName = completeName.substring(completeName.lastIndexOf(File.separatorChar) + 1);
			if (voxMode && fileName.endsWith(".luxb")){
				fileName = StringUtil.toVoxFileName(fileName);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Dialogs.showMessage(frame, Strings.get("Errorloadingfile") +"\n\n" + e );
		}
		repaint();
	}


	/**
	 * Also shows the title in the frame caption.
	 */
	public void setMapTitle(String title) {
		mapTitle = title;
		frame.setTitle(AppConfig.getProduct() + " " + Strings.getLabel("MapEditor") + ": " + title);
	}

	/**
	 * Fixes both the preferred and the maximum panel size, then repacks the frame.
	 */
	public void setMapSize(int width, int height) {
		mapWidth = width;
		mapHeight = height;
		Dimension size = new Dimension(width, height);
		setPreferredSize(size);
		setMaximumSize(size);
		frame.pack();
	}

	/**
	 * Scans Themes/<theme> under the base path. background.* becomes a theme background,
	 * overground.png the top layer and foreground.* the texture clipped to countries; a file named
	 * black.color is skipped. A missing folder keeps the old background but has already cleared
	 * overground and foreground.
	 */
	public void setTheme(String theme) {
		themeName = theme;
		overgroundImage = null;
		foregroundImage = null;

		File background = new File(AppPaths.getBasePath() + "Themes" + File.separator + theme);
		if (background == null || ! background.isDirectory()) {
			return;
		}

		File[] images = background.listFiles();
		for (int i=0; i<images.length; i++) {
			if(images[i].getName().equalsIgnoreCase("black.color")) {
				continue;
			}
			else if (images[i].getName().startsWith("background.")) {
				loadBackgroundImage(images[i].getPath(), true);
			}
			else if (images[i].getName().startsWith("overground.png")) {
				ImageIcon icon = new ImageIcon(images[i].getPath());
				overgroundImage = icon.getImage();
				// Even without a background file, this marks the images as theme images.
				backgroundIsTheme = true;
			}
			else if (images[i].getName().startsWith("foreground.")) {
				ImageIcon icon = new ImageIcon(images[i].getPath());
				foregroundImage = icon.getImage();
			}
		}
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setArmySet(String newStyle) {
		this.armySet = newStyle;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * The description is stored unescaped; saveMapToFile escapes it again when writing.
	 */
	public void setDescription(String description) {
		this.description = StringUtil.unescapeXml(description);
	}

	/**
	 * Unparseable text sets the scale to 1.0.
	 */
	public void setScale(String scale) {
		try {
			this.scale = Float.parseFloat(scale);
		} catch (Exception e) { this.scale = 1.0f; }
	}

	public void setWebpage(String webpage) {
		this.webpage = webpage;
	}

	public void setEmptyPlayerId(String id) {
		emptyPlayerId = id;
	}

	/**
	 * Null fields come back as empty strings, so callers of these getters never get null.
	 */
	public String getMapTitle() {
		return mapTitle == null ? "" : mapTitle;
	}

	public String getTheme() {
		return themeName;
	}

	public String getArmySet() {
		return armySet;
	}

	public String getAuthor() {
		return author == null ? "" : author;
	}

	/**
	 * Zero, the unset float value, is reported as 1.0.
	 */
	public String getScale() {
		return scale == 0.0f ? "1.0" : String.valueOf(scale);
	}

	public String getEmail() {
		return email == null ? "" : email;
	}

	public String getWebpage() {
		return webpage == null ? "" : webpage;
	}

	public String getEmptyPlayerId() {
		return emptyPlayerId == null ? "" : emptyPlayerId;
	}

	public String getMapWidth() {
		return String.valueOf(mapWidth);
	}

	public String getMapHeight() {
		return String.valueOf(mapHeight);
	}

	public String getDescription() {
		return description == null ? "" : description;
	}


	/******************************
	***  File IO
	*******************************/
	public int addContinent(String name, int bonus, String colorStr, String symbolCharacter) {
		// Returns the new continent's index, the value addShape expects as continentIndex.
		Continent r = new Continent(name, bonus, colorStr, symbolCharacter);
		continents.add(r);
		return continents.size() - 1;
	}

	/**
	 * Finds the shape by id and passes the parsed numbers and the middle string to setUnits. A
	 * parse error shows the exception, and an unknown id shows the adjoining-countries error.
	 */
	public void setShapeOwnership(int shapeId, String playerString, String armyString, String unitString) {
		try {
			for (int i=0; i < shapes.size(); i++) {
				if ( ((MapShape) shapes.get(i)).getId() == shapeId ) {
					((MapShape) shapes.get(i)).setUnits(Integer.parseInt(playerString), armyString, Integer.parseInt(unitString));
					return;
				}
			}
		}
		catch (Exception ex) {
			Dialogs.showMessage(frame, "Error in units: " + ex);
			return;
		}

		Dialogs.showMessage(frame, Strings.get("ErrorAdjoining"));
	}

	/**
	 * Adds the link on the shape with shapeId only; a two-way link needs two calls, as
	 * connectCloseCountries makes.
	 */
	public void addConnection(int shapeId, int connectedId) {
		for (int i=0; i < shapes.size(); i++) {
			if ( ((MapShape) shapes.get(i)).getId() == shapeId ) {
				((MapShape) shapes.get(i)).addConnection(connectedId);
				return;
			}
		}

		Dialogs.showMessage(frame, Strings.get("ErrorAdjoining"));
	}

	/**
	 * An unknown id is ignored here, with no message.
	 */
	public void removeConnection(int shapeId, int connectedId) {
		for (int i=0; i < shapes.size(); i++) {
			if ( ((MapShape) shapes.get(i)).getId() == shapeId ) {
				((MapShape) shapes.get(i)).removeConnection(connectedId);
				return;
			}
		}
	}

	public void addShape(int id, String name, GeneralPath polygon, List points, String owner, String armies, String bonus, int continentIndex, String extraValue, String otherValue, String connections) {
		// create the polygon
		MapShape shape = new MapShape(id, name, polygon, points, owner, armies, bonus, this, extraValue, otherValue);
		((Continent) continents.get(continentIndex)).addShape(shape);
		// continentIndex must refer to an existing continent, since continents.get is called with
		// it.
		shapes.add( shape );

		// parse the space/comma separated pairs
		if (connections != null) {
			// Tokens are taken two at a time and passed to addUnit; an odd count makes the second
			// nextToken throw NoSuchElementException.
			StringTokenizer tok = new StringTokenizer(connections, " ,");
			while (tok.hasMoreTokens()) {
				shape.addUnit(tok.nextToken(), tok.nextToken());
			}
		}

		// Keeps new ids above every loaded id: loading ids 0, 1 and 5 leaves nextShapeId at 6.
		if (id >= nextShapeId) {
			nextShapeId = id + 1;
		}
	}

	/**
	 * With fixHeight the line is adjusted using the current mapHeight, so the map height must be
	 * set first. isOverlay then picks the list.
	 */
	public void addLine(Animatable line, boolean fixHeight) {
		if (fixHeight) {
			line.adjustForHeight(mapHeight);
		}

		if (line.isOverlay()) {
			overlayLines.add(line);
		}
		else {
			lines.add(line);
		}
	}

	/**
	 * Removes from both lists, so the caller need not know which one holds the line.
	 */
	public void removeLine(Animatable line) {
		lines.remove(line);
		overlayLines.remove(line);
	}

	private void showMapInfo() {
		new MapInfoDialog(this, menuProvider);
	}

	/**
	 * Asks for a name only when none is known yet.
	 */
	private void saveMap() {
		if (fileName == null || "".equals(fileName.trim())) {
			saveMapAs();
		}
		else {
			saveMapToFile(fileName);
		}
	}

	/**
	 * Cancel restores the previous name. A blank entry asks again until a name is given or the
	 * dialog is cancelled.
	 */
	private void saveMapAs() {
		String oldFileName = fileName;
		fileName = Dialogs.promptValue(frame, Strings.get("SaveMapAs"), fileName);

		// if they cancelled
		if (fileName == null) {
			fileName = oldFileName;
			return;
		}

		// if they left the name blank (or all white space)
		if ("".equals(fileName.trim()) ) {
			saveMapAs();
			return;
		}
		saveMapToFile(fileName);
	}

	/**
	 * Flushes the visible form into its country or continent and settles any point-mode shape
	 * before writing, so the file matches the screen.
	 */
	public void saveMapToFile(String relativeFileName) {

		if (mode == MODE_CREATE_CONTINENTS) {
			selectContinent(continentIndex);   // saves the old name before killing GUI fields
		}
		else if (mode == MODE_COUNTRY_DATA) {
			selectShape(selectedShapeIndex);
		}
		commitOrDeleteShape();


		PrintWriter out = null;
		try {
			if (relativeFileName == null) {
				return;
			}

			String extension = voxMode ? ".voxb"  : ".luxb";
			String tagName = voxMode ? "voxmap" : "luxboard";

			// The name is relative to the base path and mapDirectory, and the mode's extension is
			// added when missing: "island" on a plain map becomes Boards/Saved/island.luxb under
			// the base path.
			String completeName = AppPaths.getBasePath() + mapDirectory + File.separator + relativeFileName;
			if (! completeName.endsWith(extension)) {
				completeName += extension;
			}


			// A vox map without teams gets team 0 and two playable teams, with one player each,
			// before writing.
			if (voxMode && (teamNames == null || teamNames.length == 0)) {
				setTeamName(0, "non-playable", "\ufffd");
				setTeamName(1, "team1", "\u221e");
				setTeamName(2, "team2", "\u00a7");
				setPlayerTeam(0, "name0", GraphicsUtil.parseColor("0.2/0.2/0.2"), "0");
				setPlayerTeam(1, "name1", GraphicsUtil.randomColor(), "1");
				setPlayerTeam(2, "name2", GraphicsUtil.randomColor(), "2");
			}


			Log.print("MapEditor: Saving file to: " + completeName);
			// Written as UTF-8 to match the XML declaration printed next.
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter( new FileOutputStream(completeName), "UTF-8")));

			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println("<" + tagName + ">");

			out.println("<version>" + scale + "</version>");
			out.println("<width>" + mapWidth + "</width>");
			out.println("<height>" + mapHeight + "</height>");
			// A missing theme is filled with the mode's default, and that value is kept in
			// themeName.
			if (themeName == null) {
				themeName = voxMode ? "Black" : "Ocean";
			}
			out.println("<theme>" + themeName + "</theme>");
			out.println("");
			out.println("<author>" + (author == null ? "" : author) + "</author>");
			out.println("<email>" + (email == null ? "" : email) + "</email>");
			out.println("<webpage>" + (webpage == null ? "" : webpage) + "</webpage>");
			out.println("");
			out.println("<title>" + (mapTitle == null ? "" : StringUtil.escapeXml(mapTitle)) + "</title>");
			out.println("<description>" + (description == null ? "" : StringUtil.escapeXml(description)) + "</description>");
			if (shortContinentLabels) {
				out.println("<shortContinentLabels>true</shortContinentLabels>");
			}
			// Only army sets other than Normal and Modern are written.
			if (armySet != null && !armySet.equals("Normal") && !armySet.equals("Modern"))
			{
				out.println("<armySet>"+armySet+"</armySet>");
			}
			out.println("");

			if (emptyPlayerId != null && ! "".equals(emptyPlayerId)) {
				out.println("<emptyPlayerID>" + emptyPlayerId + "</emptyPlayerID>");
			}

			out.println("");

			// Omitted while the box is still at 0,0.
			if (playerInfoX != 0 || playerInfoY != 0) {
				out.println("<playerInfoLocation>" + (int) playerInfoX + "," + (int) playerInfoY + "</playerInfoLocation>");
				out.println("");
			}


			if (voxMode && unitTypes != null) {
				for (int i = 0; i < unitTypes.length; i++) {
					// Each defined unit type is written with its five fields in list order; empty
					// slots are skipped.
					if (unitTypes[i] != null && unitTypes[i].size() > 0 && !"".equals(unitTypes[i].get(0))  ) {
						out.println("<unitdef name=\"" + StringUtil.escapeXml((String)unitTypes[i].get(0)) + "\" cost=\"" + unitTypes[i].get(1) + "\" attack=\"" + unitTypes[i].get(2) + "\" defend=\"" + unitTypes[i].get(3) + "\" move=\"" + unitTypes[i].get(4) + "\" />");
					}
				}
				out.println("");
			}

			if (voxMode && teamNames != null ) {
				for (int i=0; i<teamNames.length; i++) {
					// Teams without players are not written.
					if (teamPlayers[i] != null && teamPlayers[i].size() > 0) {
						out.println("<team name=\"" + StringUtil.escapeXml(teamNames[i]) + "\" symbol=\"" + teamSymbols[i] + "\">");
						for (int j=0; j<teamPlayers[i].size(); j++) {
							PlayerEntry e = (PlayerEntry) teamPlayers[i].get(j);
							out.println("\t<player id=\"" + e.id + "\" name=\"" + StringUtil.escapeXml(e.name) + "\" color=\"" + e.color + "\" "+ (e.agent == null ? "" : "agent=\"" + e.agent+"\" ") + (e.money == null ? "" : "money=\"" + e.money+"\" ")+ " />" );
						}
						out.println("</team>");
					}
				}
			}

			if (extraInfo != null) {
				out.println( "<extraInfo>" + extraInfo + "</extraInfo>" );
				out.println("");
			}

			// Only continents and the two line lists are written here; each shape is held by a
			// continent (see addShapeTo), and every entry writes itself given mapHeight.
			for (int i=0; i<continents.size(); i++) {
				out.println(((Continent) continents.get(i)).toFileLine(mapHeight));
			}
			for (int i=0; i<lines.size(); i++) {
				out.println(((Animatable) lines.get(i)).toFileLine(mapHeight));
			}
			for (int i=0; i<overlayLines.size(); i++) {
				out.println(((Animatable) overlayLines.get(i)).toFileLine(mapHeight));
			}

			out.print("\n</" + tagName + ">");
			out.close();
			// PrintWriter swallows write errors, so checkError after close turns a failed write
			// into an exception and the error dialog.
			if (out.checkError()) {
				throw new IOException(completeName);
			}
			Log.print("MapEditor: Finished saving file.");

			// Only after a successful write is the menu provider told the name and dirty cleared.
			menuProvider.handleMessage(relativeFileName);
			Dialogs.showMessage(frame, Strings.get("Maphasbeensaved"));
			dirty = false;

		} catch (Exception e) {
			Dialogs.showMessage(frame, Strings.get("Errorsaving") + "\n(" + e + ")" );
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}


	/**
	 * Returns to an empty map, clearing shapes, continents, lines, teams, unit types, the player
	 * box position and the undo history.
	 */
	private void resetMap() {
		themeName = null;
		mapTitle = null;
		armySet = null;
		scale = 1.0f;
		author = null;
		email = null;
		webpage = null;
		description = null;
		mode = MODE_SELECT;
		shapes = new Vector();
		continents = new Vector();
		lines = new Vector();
		overlayLines = new Vector();
		selectedContinent = null;
		selectedShape = null;
		dragShape = null;
		backgroundImage = null;
		teamNames = null;
		teamSymbols = null;
		teamPlayers = null;
		unitTypes = new ArrayList[10];
		playerInfoX = 0;
		playerInfoY = 0;
		extraInfo = null;
		nextShapeId = 0;
		undoStack = new Vector();
		redoStack = new Vector();
		repaint();
	}



	/******************************
	***  Undo/redo stuff
	*******************************/
	private void recordAction(EditAction action) {
		// Applies the action by running its redo, then stacks it. A new action empties the redo
		// stack, so redo only ever follows undo.
		dirty = true;
		action.redo(this);
		undoStack.add(action);
		redoStack = new Vector();
	}

	private void undo() {
		// Marks the map dirty even when there is nothing to undo.
		dirty = true;
		if (undoStack.size() == 0) {
			Log.print();
			return;
		}

		// The newest action is reversed and moved from the undo stack to the redo stack.
		EditAction action = (EditAction) undoStack.remove(undoStack.size()-1);
		action.undo(this);
		redoStack.add(action);
	}

	private void redo() {
		if (redoStack.size() == 0) {
			Log.print();
			return;
		}
		EditAction action = (EditAction) redoStack.remove(redoStack.size()-1);
		action.redo(this);
		undoStack.add(action);
	}




	/*********************************************
	**  Methods needed by Actions to modify things
	**********************************************/

	public void setSelectedShape(MapShape shape) {
		selectedShape = shape;
	}


	/**
	 * Checks ownsShape on every continent and keeps the last match; null when none match.
	 */
	public Continent continentOfShape(MapShape shape) {
		// find the continent the shape is in
		Continent returner = null;

		for (int i=0; i<continents.size(); i++) {
			if ( ((Continent) continents.get(i)).ownsShape(shape) ) {
				returner = (Continent) continents.get(i);
			}
		}
		return returner;
	}

	/**
	 * Returns the first continent whose containsShape is true, or null.
	 */
	public Continent continentHolding(MapShape shape) {
		for (int i=0; i<continents.size(); i++) {
			if ( ((Continent) continents.get(i)).containsShape(shape) ) {
				return (Continent) continents.get(i);
			}
		}
		return null;
	}


	// Action to remove a country shape.
	public void removeShape(MapShape shape) {
		// Also strips every link to the removed id from the remaining shapes, then renumbers so
		// ids stay contiguous.
		shapes.remove(shape);
		int shapeId = shape.getId();
		for (int i=0; i<shapes.size(); i++) {
			((MapShape) shapes.get(i)).removeConnection(shapeId);
		}
		shiftShapeIdsAfter(shapeId);
	}

	/**
	 * The shape always gets the next free id, whatever id it carried before.
	 */
	public void addShapeTo(MapShape shape, Continent region) {
		shapes.add(shape);
		if (region != null) {
			region.addShape(shape);
		}
		else {
			// if no continent is specified, add it to the default so it remembers who owns it at file save
			defaultContinent().addShape(shape);
		}

		// assign the next free ID to the shape
		shape.setId(nextShapeId);
		nextShapeId++;
	}

	// Gives the removed shape's ID to the shape holding the last ID.
	private void shiftShapeIdsAfter(int shapeId) {
		// reassign IDs so none are missing where this one was
		int lastId = nextShapeId-1;

		// look for the last shape to replace it's ID and fix all the connections to it
		for (int i=0; i<shapes.size(); i++) {
			// Example with ids 0 to 4 and shape 2 removed: the shape with id 4 becomes 2, links to
			// 4 are rewritten to 2, and nextShapeId becomes 4. If the removed shape held the last
			// id, no shape matches and only the counter changes.
			MapShape candidate = (MapShape) shapes.get(i);
			if (candidate.getId() == lastId) {
				// rename the lastId to the now-empty shapeId
				candidate.setId(shapeId);
			}
			else if (candidate.connectsTo(lastId))  {
				// replace connections to the lastId with shapeId
				candidate.removeConnection(lastId);
				candidate.addConnection(shapeId);
			}
		}
		// Assumes ids were contiguous before the removal, so the count equals the next id.
		nextShapeId = shapes.size();
	}

	/**
	 * Stepping i back rechecks the index that the following shape moved into after a removal.
	 */
	private void removeDegenerateShapes() {
		for (int i=0; i<shapes.size(); i++) {
			MapShape shape = (MapShape) shapes.get(i);
			if (shape.getPointCount() < 3) {
				continentOfShape(shape).removeShape(shape);
				removeShape(shape);
				i--;
			}
		}
	}




	/*******************************
	**  Listener       events
	********************************/
	public void componentShown(ComponentEvent e) {}
	public void componentMoved(ComponentEvent e) {}
	public void componentHidden(ComponentEvent e) {}

	/**
	 * While the map is empty, its size follows the panel, so a hex field or a new drawing uses the
	 * visible area.
	 */
	public void componentResized(ComponentEvent e) {
		if (shapes.size() == 0) {
			Log.print("MapEd: componentResized: " +  e.getComponent().getWidth() + "," + e.getComponent().getHeight(), 0);
			Log.print("MapEd: this.size: " + getWidth() + "," + getHeight(), 0);
			mapWidth = getWidth();
			mapHeight = getHeight();
		}
	}


	public void windowOpened(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}

	/**
	 * With unsaved changes, Yes saves and then closes, No closes, and Cancel keeps the window
	 * open.
	 */
	public void windowClosing(WindowEvent e) {
		if (dirty) {
			int result = Dialogs.confirmAction(this, Strings.get("closeSaveText"), "", JOptionPane.YES_NO_CANCEL_OPTION);
			if (result == JOptionPane.YES_OPTION) {
				saveMap();
			}
			if (result == JOptionPane.CANCEL_OPTION) {
				return;
			}
       	}
		dispose();
	}

	/**
	 * A second call returns at once because frame is already null. Listeners are removed and
	 * references dropped so the panel and frame can be garbage collected.
	 */
	public void dispose() {
		if (frame == null) {
			return;
		}

		frame.removeWindowListener(this);
		removeMouseListener(this);
		removeMouseMotionListener(this);
		removeKeyListener(this);
		continents = null;
		shapes = null;
		lines = null;
		overlayLines = null;

		FontFactory.dispose(modeCombo);
		FontFactory.dispose(nextButton);
		modeCombo = null;
		optionsPanel = null;
		nextButton = null;
		nameField = null;
		ownerField = null;
		armiesField = null;
		colorButton = null;
		aboveCountriesBox = null;
		backgroundImage = null;
		foregroundImage = null;
		undoStack = null;
		redoStack = null;
		teamColors = null;

		FontFactory.dispose(frame.getJMenuBar());
		frame.setContentPane(new JPanel());
		frame.setJMenuBar(null);
		frame.setMenuBar(null);
		frame.dispose();
		frame = null;
	}



	/*******************************
	**  Extra stuff for MapLoader to spit into us
	********************************/

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	/**
	 * Null leaves the box where it is; otherwise GraphicsUtil.parsePoint reads the text.
	 */
	public void setPlayerInfoLocation(String pLocation) {
		if (pLocation == null) {
			return;
		}

		Point p = GraphicsUtil.parsePoint(pLocation);
		playerInfoX = p.x;
		playerInfoY = p.y;

	}

	/**
	 * Moves the box by minus x and minus y: 10,0 moves it 10 pixels left.
	 */
	public void movePlayerInfo(int x, int y) {
		playerInfoX = playerInfoX - x;
		playerInfoY = playerInfoY - y;
	}

	/**
	 * Draws only while the editor_help preference is on, which defaults to true.
	 */
	private void drawHelpText(Graphics2D g, String helpText, int mapHeight) {
		if (Preferences2.getBoolean("editor_help", true)) {
			g.setFont(new Font("Arial", Font.PLAIN, 12));
			GraphicsUtil.drawText(g, helpText, mapHeight);
		}
	}

	/**
	 * Vox maps always use short labels, whatever the argument.
	 */
	public void setShortContinentLabels(boolean shortContinentLabels) {
		this.shortContinentLabels = shortContinentLabels;
		if (voxMode) {
			this.shortContinentLabels = true;
		}
	}


	/*******************************
	**  Region methods
	********************************/
	protected Continent defaultContinent() {
		// Creates "region 0" with bonus 5 and no color on first use, so index 0 exists from then
		// on.
		if (continents.size() == 0) {
			continents.add( new Continent("region 0", 5, null, null));
		}
		return (Continent) continents.get(0);
	}


	/*******************************
	**  Players/Teams methods
	********************************/

	public void setTeam(int teamIndex, String name, String symbol, List players) {
		// Grows the team arrays to hold teamIndex, then replaces the name, symbol and player list
		// together; index 0 is only logged.
		if (teamIndex == 0) {
			Log.print("Team with ID of 0");
		}
		ensureTeamCapacity(teamIndex+1);
		teamNames[teamIndex] = name;
		teamSymbols[teamIndex] = symbol;
		teamPlayers[teamIndex] = players;
	}

	public void setTeamName(int teamIndex, String name, String symbol) {
		// An empty name for team 0 becomes "non-playable"; the team's player list is left
		// unchanged.
		ensureTeamCapacity(teamIndex+1);
		if (teamIndex == 0) {
			if ( "".equals(name) ) {
				name = "non-playable";
			}
		}
		teamNames[teamIndex] = name;
		teamSymbols[teamIndex] = symbol;

	}

	/**
	 * Grows all three arrays to exactly size, keeping existing slots and leaving new ones null; it
	 * never shrinks them.
	 */
	private void ensureTeamCapacity(int size) {
		if (teamNames == null) {
			teamNames = new String[size];
			teamSymbols = new String[size];
			teamPlayers = new List[size];
		}
		if (teamNames.length < size) {
			String[] newNames = new String[size];
			System.arraycopy(teamNames, 0, newNames, 0, teamNames.length);
			teamNames = newNames;

			String[] newSymbols = new String[size];
			System.arraycopy(teamSymbols, 0, newSymbols, 0, teamSymbols.length);
			teamSymbols = newSymbols;

			List[] newPlayers = new List[size];
			System.arraycopy(teamPlayers, 0, newPlayers, 0, teamPlayers.length);
			teamPlayers = newPlayers;
		}
	}

	/**
	 * Counts team slots, null ones included.
	 */
	public int getTeamCount() {
		if (teamPlayers == null) {
			return 0;
		}
		return teamPlayers.length;
	}

	/**
	 * Total number of player entries across all non-null teams.
	 */
	public int countTeamPlayers() {
		int returner = 0;

		if (teamPlayers == null) {
			return 0;
		}
		for (int i=0; i<teamPlayers.length; i++) {
			List team = teamPlayers[i];
			if (team != null) {
				returner = returner + team.size();
			}
		}
		return returner;
	}

	/**
	 * Ids are compared as decimal strings, so an entry with id "07" does not match 7.
	 */
	public PlayerEntry findPlayer(int playerId) {
		if (teamPlayers == null) {
			return null;
		}

		for (int i=0; i<teamPlayers.length; i++) {
			List team = teamPlayers[i];
			if (team != null) {
				for (int j=0; j<team.size(); j++) {
					if (("" + playerId).equals( ((PlayerEntry) team.get(j)).id )) {
						return ((PlayerEntry) team.get(j));
					}
				}
			}
		}
		return null;
	}

	/**
	 * Team index of the player with that id, or -1 when there are no teams or no match.
	 */
	public int findPlayerTeam(int playerId) {
		if (teamPlayers == null) {
			return -1;
		}

		for (int i=0; i<teamPlayers.length; i++) {
			List team = teamPlayers[i];
			if (team != null) {
				for (int j=0; j<team.size(); j++) {
					if (("" + playerId).equals( ((PlayerEntry) team.get(j)).id )) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	public String getTeamName(int teamIndex) {
		if (teamPlayers == null) {
			return "";
		}

		return (teamIndex < teamNames.length && teamNames[teamIndex] != null) ? teamNames[teamIndex] : "";
	}

	public String getTeamSymbol(int teamIndex) {
		if (teamSymbols == null) {
			return "";
		}

		return (teamIndex <teamSymbols.length && teamSymbols[teamIndex] != null) ? teamSymbols[teamIndex] : "";
	}

	/**
	 * Player 0 is forced into team 0 under the name "non-playable". A team index string adds a new
	 * player to that team, or updates an existing player's name and color and moves it when the
	 * team differs. A null or empty string removes the player from its team.
	 */
	public void setPlayerTeam(int playerId, String name, Color color, String teamIndexStr) {

		// clear out player 0, always
		if (playerId == 0) {
			name = "non-playable";
			teamIndexStr = "0";
		}

		// Joining a team?
		if (teamIndexStr != null && ! "".equals(teamIndexStr)) {
			// Non-integer team text is logged and changes nothing.
			int teamIndex = 0;
			try {
				teamIndex = Integer.parseInt(teamIndexStr);
			} catch (Exception e) {
				Log.print("BAD team ID ("+teamIndexStr+") - must be an integer.");
				return;
			}

			// make sure team storage exists
			ensureTeamCapacity(teamIndex+1);

			// find the whole player entry so we don't need to replace the name if it's missing in the toggle ability too
			int oldTeamIndex = findPlayerTeam(playerId);

			// a new player first time creation
			if (oldTeamIndex == -1) {
				if (teamPlayers[teamIndex] == null) {
					teamPlayers[teamIndex] = new ArrayList();
				}
				teamPlayers[teamIndex].add( new PlayerEntry( ""+playerId, name, GraphicsUtil.colorToString(color) ) );
				return;
			}

			// just a name/color change or a team swap?
			List team = teamPlayers[oldTeamIndex];
			for (int i=0; i<team.size(); i++) {
				if (( ""+playerId ).equals(((PlayerEntry) team.get(i)).id)) {
					PlayerEntry entry = (PlayerEntry) team.get(i);
					entry.name = name;
					entry.color = GraphicsUtil.colorToString(color);
					
					// moved team?
					if (oldTeamIndex != teamIndex) {
						teamPlayers[oldTeamIndex].remove(entry);
						teamPlayers[teamIndex].add(entry);
					}
					
					return;
				}
			}
		}

		// Leaving a team
		else {
			int oldTeamIndex = findPlayerTeam(playerId);
			if (oldTeamIndex > -1) {
				List team = teamPlayers[oldTeamIndex];
				for (int i=0; i<team.size(); i++) {
					if (("" + playerId).equals(((PlayerEntry) team.get(i)).id)) {
						PlayerEntry entry = (PlayerEntry) team.get(i);
						team.remove(i);
						return;
					}
				}
			}
		}
	}
	
    private void checkMiddleEastIds() {
		String filename = AppPaths.getBasePath() + "MiddleEastIId.luxb";
		String xml = StringUtil.readFileText(filename);
		for (int i=0; i<125; i++) {
			if ( xml.indexOf("<id>" + i + "</id>") == -1) {
				Log.print("map editor missing ID: " + i);
			}
		}
	}


	/**
	 * Scales shapes, continents, both line lists and the player box by the same factor, then the
	 * map size with rounding: 900 times 1.1 gives 990.
	 */
	public void scaleMap(double scale) {
	    for (int i=0; i<shapes.size(); i++) {
	        ((MapShape) shapes.get(i)).scale(scale);
        }
        for (int i=0; i<continents.size(); i++) {
            ((Continent) continents.get(i)).scale(scale);
        }
        for (int i=0; i<lines.size(); i++) {
            ((Animatable) lines.get(i)).scale(scale);
        }
        for (int i=0; i<overlayLines.size(); i++) {
            ((Animatable) overlayLines.get(i)).scale(scale);
        }

	    playerInfoX = playerInfoX * scale;
        playerInfoY = playerInfoY * scale;

        mapWidth = (int) Math.round(mapWidth * scale);
        mapHeight = (int) Math.round(mapHeight * scale);

        repaint();

        // The new preferred size and a pack let the scroll pane follow the resized map.
        setPreferredSize(new Dimension(mapWidth, mapHeight));
        frame.pack();
	}


	/**
	 * Each call replaces the clipboard with copies of the selected shapes, each marked with id -1
	 * like other shapes not yet added.
	 */
	public void copySelection() {
		clipboard = new ArrayList();
		// Put it on the clipboard
		for (int i=0; i<selectedShapes.size(); i++) {
			MapShape shape = (MapShape) selectedShapes.get(i);
		 	MapShape copy = new MapShape(shape);
			copy.setId(-1);
			clipboard.add(copy);
		}
	}



	/**
	 * The same clipboard list is handed to every paste action.
	 */
	public void pasteSelection() {
		recordAction(new PasteAction(clipboard));
	}


	public void unusedHook() {}

	/**
	 * Returns the current id and advances it: with nextShapeId at 7 it returns 7 and leaves 8.
	 */
	public int nextShapeId() {
		nextShapeId++;
		return nextShapeId-1;
	}


	/**
	 * Works only on an empty map. Columns step by size*1.6, and every second column drops by
	 * size*0.9. Rows step by size*1.8 while y plus half a size stays below mapHeight. For size 40,
	 * columns sit at x 40, 104, 168, and rows at y 40, 112, 184 or, in shifted columns, 76, 148,
	 * 220.
	 */
	public void fillHexField(int size) {
	    if (shapes.size() > 0) {
            Dialogs.showMessage(frame,  Strings.get("You can only create a hex field in a blank file."));
            return;
        }

		int hexNumber = 0;
		for (int x = size; x < mapWidth; x = (int) ( x + (size * 1.6)) ) {
		    // alternate every other column of hexes up or down half a hex height to make a tight field
		    int yOffset = ((hexNumber % 2) * (int) (size*0.9));
			for (int y = size + yOffset; y + (size/2) < mapHeight; y = y + (int) (size * 1.8) ) {
				List points = GraphicsUtil.polygonPoints(x, y, size, size, 6);
				// Each cell is a six-point polygon with radius size and bonus 1, given the next id
				// by addShapeTo in the default continent.
				MapShape shape = new MapShape(-1, this);
				shape.setBonus("1");
				shape.setPolygon(points);
				shape.computeBounds();
				this.addShapeTo( shape, defaultContinent() );
			}

			hexNumber++;

		}

		// Neighbouring hexes are then linked by the bounding-box rule.
		connectCloseCountries();
	}

	public void connectCloseCountries() {
		// connect any shapes that have nearby (within 25px) bounding boxes
		for (int i=0; i<shapes.size(); i++) {
			MapShape firstShape = (MapShape) shapes.get(i);
			for (int j=0; j < shapes.size(); j++) {
				MapShape secondShape = (MapShape) shapes.get(j);

				int connectedDistance = 25;
				// Grows the first shape's bounds by 25 on every side: bounds at 100,100 of size 50
				// become 75,75 of size 100, which reaches a shape starting at x 170.
				Rectangle expandedBounds = new Rectangle(firstShape.getBounds().x - connectedDistance, firstShape.getBounds().y - connectedDistance, firstShape.getBounds().width + connectedDistance + connectedDistance, firstShape.getBounds().height + connectedDistance + connectedDistance);
				secondShape.getBounds();

				// Each intersecting pair is linked both ways, and the pair comes up again later
				// with the roles swapped.
				if (i != j && expandedBounds.intersects(secondShape.getBounds())) {
					addConnection( secondShape.getId(), firstShape.getId() );
					addConnection( firstShape.getId(), secondShape.getId() );
				}
			}
		}

		repaint();
	}

	/**
	 * Only shapes with no name get one. With a draw out of 100, below 30 gives prefix, root and
	 * ending; 30 to 44 gives root, ending and suffix; the rest give root and ending.
	 */
	public void randomizeCountryNames() {
		String[] prefixes = { "New ", "Old ", "Upper ", "Lower ", "United ", "East ", "West ", "North ", "South ", "Free ", "Mount " };
		String[] roots =  {"Afr", "Ark", "Aus", "Ava", "Bos", "Braz", "Can", "Cal", "Cauc", "Chech", "Chin", "Con", "Cthon", "Cyp", "Dan", "Djib", "Dus", "El", "Eng", "Fin", "Flon", "Fran", "Germ", "Green", "Hib", "Is", "Ital", "Jap", "Ken", "Khaz", "Kol", "Lat", "Lon", "Mex", "Mus", "Nun", "O", "Ore", "Per", "Pol", "Proc", "Q", "Qu\u00e9b", "Russ", "R\u00fct", "S\u00f8r", "Shamb", "Slov", "Span", "Spok", "Tex", "Thail", "Trans", "Uz", "Vir", "Viet", "Wow", "Xux", "Yin", "Zool" };

		String[] roots2 = { "a", "ya", "ia", "ica", "ada", "ane", "i", "ubi", "alia", "ico", "go", "u", "us", "y", "any", "aq", "an", "stan", "istan", "egon", "il", "land", "mark", "isis", "asis", "emnos", "\u00f8n", "\u00fck", "\u00e9", "ypt", "\u00e9c" };

		String[] suffixes = { " Kingdom", " Duchy", " Proper", " Vale", " Valley", " Heights", " Minor", " Knell" };

		for (int i=0; i<shapes.size(); i++) {
			MapShape shape = (MapShape) shapes.get(i);
			if (shape.getName() == null || "".equals(shape.getName())) {
				int chance = Log.random.nextInt(100);
				String name;

				if (chance < 30) {
					name = prefixes[Log.random.nextInt(prefixes.length)] + roots[Log.random.nextInt(roots.length)] + roots2[Log.random.nextInt(roots2.length)];
				}
				else if (chance < 45) {
					name = roots[Log.random.nextInt(roots.length)] + roots2[Log.random.nextInt(roots2.length)] + suffixes[Log.random.nextInt(suffixes.length)];
				}
				else {
					name = roots[Log.random.nextInt(roots.length)] + roots2[Log.random.nextInt(roots2.length)];
				}

				shape.setName(name);
			}
		}
	}

	/**
	 * An empty name clears the slot and returns false. Otherwise entries 1 to 4 must parse as
	 * integers, or nothing is stored and false is returned; a valid list is stored as given.
	 */
	public boolean setUnitType(int unitID, List parts) {
		if ("".equals((String)parts.get(0))) {
			unitTypes[unitID] = null;
			Log.print("setUnit: " + unitID + " empty");
			return false;
		}
		try {
			Integer.parseInt((String) parts.get(1));
			Integer.parseInt((String) parts.get(2));
			Integer.parseInt((String) parts.get(3));
			Integer.parseInt((String) parts.get(4));

			unitTypes[unitID] = parts;
			Log.print("setUnit: " + (String)parts.get(0) + ", " + (String)parts.get(1) + ", " + (String)parts.get(2) + ", " + (String)parts.get(3) + ", " + (String)parts.get(4));
			return true;
		}
		catch (Exception e) {
			Log.print("Non-integer value in unit values");
		}
		return false;
	}

	/**
	 * Fills in missing defaults first; slots beyond the three defaults may still come back null.
	 */
	public List getUnitType(int id) {
		if (unitTypes[id] == null) {
			addDefaultUnitTypes();
		}
		return unitTypes[id];
	}


	/**
	 * Fills any empty slot among 0, 1 and 2 with HQ, Pawn and Knight, each as name, cost, attack,
	 * defend and move, the order the unitdef line writes.
	 */
	private void addDefaultUnitTypes() {
		int index = 0;
		if ( index == 0 && unitTypes[0] == null) {
			unitTypes[0] = new ArrayList();
			unitTypes[0].add("HQ");
			unitTypes[0].add("80");
			unitTypes[0].add("0");
			unitTypes[0].add("10");
			unitTypes[0].add("0");
		}

		index = 1;
		if ( index == 1 && unitTypes[1] == null) {
			unitTypes[1] = new ArrayList();
			unitTypes[1].add("Pawn");
			unitTypes[1].add("3");
			unitTypes[1].add("1");
			unitTypes[1].add("2");
			unitTypes[1].add("1");
		}

		index = 2;
		if ( index == 2 && unitTypes[2] == null) {
			unitTypes[2] = new ArrayList();
			unitTypes[2].add("Knight");
			unitTypes[2].add("5");
			unitTypes[2].add("3");
			unitTypes[2].add("1");
			unitTypes[2].add("2");
		}
	}

	/**
	 * Counts non-null slots from 0 up to the first null: types in slots 0, 1 and 3 give 2, so the
	 * type in slot 3 gets no count field.
	 */
	public int getUnitTypeCount() {
		if (unitTypes[0] == null) {
			addDefaultUnitTypes();
		}

		for (int i=0; i<unitTypes.length; i++) {
			if (unitTypes[i] == null) {
				return i;
			}
		}

		return unitTypes.length;
	}

	/**
	 * First slot whose name matches exactly; otherwise -1 and a log line.
	 */
	private int findUnitTypeId(String typeName) {
		for (int i=0; i<unitTypes.length; i++) {
			if (unitTypes[i] != null && typeName.equals(unitTypes[i].get(0))) {
				return i;
			}
		}

		Log.print("getUnitTypeID( " + typeName + " ) FAILED");
		return -1;
	}

	/**
	 * Null and a log line when the id is past the array or its slot is empty.
	 */
	public String getUnitTypeName(int unitId) {
		if (unitId < unitTypes.length && unitTypes[unitId] != null) {
			return (String) unitTypes[unitId].get(0);
		}

		Log.print("UNKNOWN UNIT NAME FOR ID: " + unitId);
		return null;
	}

	/**
	 * Arrays.asList gives a fixed-size view backed by unitTypes, so set calls change the array,
	 * and null slots are included.
	 */
	public List getUnitTypeList() {
		if (unitTypes[0] == null) {
			addDefaultUnitTypes();
		}

		return Arrays.asList(unitTypes);
	}
}
