package com.sellaza.lux.gui;

import com.sellaza.lux.Biohazard;
import com.sellaza.lux.Card;
import com.sellaza.lux.LuxObserver;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.ExtraLine;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.MultiLineToolTip;
import com.sellaza.widgets.SoundEffect;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/** This make up the whole game map. LuxView is where the player will click to move around or fire cards.
  * LuxView also displays all the animations (though it does not control them). */
public class LuxView extends JPanel implements LuxObserver, Tickable, MouseListener, MouseMotionListener, KeyListener
{
	
	public int mapWidth,mapHeight;
	private static SoundEffect activeCountrySound, selectCountrySound, gameOverSound;
	private static SoundEffect[] explosionSounds;

	String helperText;

	private GeneralPath[] shapes;			//< The country polygons
	private Rectangle[] shapeBounds;			//< The country's bounding boxes
	private int[] contCodes;				//< Continent code for each country
	private int[] ownerCode;				//< Player code for each country
	private int[] armies;					//< Number of armies on each country
	private String[] countryNames;
	private Point[] armyLocation;

	private boolean[] redrawMemory;			//< Keep track of the countries that should be redrawn each frame

	public static Font arial12, arial24, arial32, lucida13; //< we use a lot of Arial fonts, initialized in init()
	public static Font sansSerifBold12, sansSerif24;

    GameControllerGUI control;

	/** yes we use a lot of images: */
	private Image background;										//< First layer of the background, below shapes
	private Image foreground;  // next layer up 
	private Image overground; ///< Just above the shapes: 
	private boolean customForeground;		//< True if foreground image was found in the theme directory
	private Color linesColor;

	// This is what we show on victory
	private String gameOverText;
	// True if we have card images on screen, use card drawing instead of map drawing.
	private boolean cardsMode;

	// For card mode: keep track of the card objects, the rectangle, the card name, and if its highlighted:
	private Card[] cards;
	/** the cards mode bounds/crop box */
	private Rectangle[] cardRect;
	private String[] cardName;
	private Point[] cardPoint;//< where all the cards are drawn in cardsmode, if !cardsMode point is null
	private boolean[] cardHighlight;
	private boolean[] wildCard;
	private boolean inCardsPhase;

	// The card images:
	private Image[] normalCards;  //< Code for card images
	private Image[] hilightedCards;				//< Code for card images
	private static Dimension cardSize;	//< The card dimensions

	// The code that the user has selected (or was clicked on last)
	private int selectedCountry;
	// For active selection: flash the country color
	private java.util.Timer flashTimer;
	private int otherTime;
	private boolean flashingColorAlphaDescending;
	private float flashingColorAlpha=0;
	private Color flashingColor;

	// The player colors a player's colors:
	private Color[] colors;				//< Player colors
	// Army count bubbles for each player, by number of digits:
	private Image[] bubble1;				//< Bubble for fewer than 10 armies
	private Image[] bubble2;				//< Bubble for fewer than 100 armies
	private Image[] bubble3;				//< Bubble for fewer than 1000 armies
	private Image[] bubble4;				//< Bubble for fewer than 10000 armies
	private Image[] bubble5;				//< Bubble for fewer than 100000 armies

	// Army graphics for each player, for increasing army counts (armyGuy9 is for water countries):
	private Image[] armyGuy1;
	private Image[] armyGuy2;
	private Image[] armyGuy3;
	private Image[] armyGuy4;
	private Image[] armyGuy5;
	private Image[] armyGuy6;
	private Image[] armyGuy7;
	private Image[] armyGuy8;
	private Image[] armyGuy9;

	private int currentArmySet = -1;

	// Continent-related stuff
	private Color[] contColors;		//< Colors for continents
	private Color contBorderColor;
	private Rectangle[] contBounds;
	private String[] contName;
	private  Point[] contLabelLocation;

	private Vector lines;
	private Vector aboveLines;
	
	private String loadText;

	/** Size of the bubble for 0 to 9 armies */
	private Rectangle oneDigitRect;
	private Rectangle twoDigitRect;
	private Rectangle threeDigitRect;
	private int cardPlus;
	private float shapeAlpha=0.71f;
	private float borderAlpha=0.77f;
	private float outlineAlpha=0.44f; //< Transparency of the borders
	private int borderWidth; //< Width of the country borders

	// To spice things up, we can use images! 
	private ImageIcon[] fillerImages;
	private boolean placedFiller;
	/** Where each filler image is drawn, or null if it is not placed */
	private Point2D[] fillerPoints;
	private Random rand;
	public int timerStringX;
	public int timerStringWidth;
	private String timerString;
	private static String waitingForHost;
	
	public static SoundEffect turnExpiredSound;
	//add a list of all LuxView objects, so we can call reloadTheme() correctly when necessary
	private static List luxViews = new Vector();

	//
	// Some words for automatically-created continent names:
	//
	private static String[] preModifiers;
	private static String[] starts;
	private static String[] ends;
	private static String[] postModifiers;

	//
	// Animations!
	//
	private static Image[][] explosionFramesArrays;
	// How many frames this GIF has (so we know when to stop):
	private static int[] animationFrameNumber;
	private static Dimension[] animationFrameSize;
	private int explosionsLeft;
	/** Current location of our special effects (null when not in use) - must be same length as animationFrameCount */
	private Point[] animationPoint;
	/** Current frame of this animature */
	private int[] animationFrameCount;
	/** Which animature is this special effect? */
	private int[] animationNumber;




	public static String bonusString;


	private String currentTheme;

	private String desiredTheme;			//< When theme goes missing we set this so it can be reloaded by a plug-in

	// The constructor: just don't want to give this a default one of these:
	public LuxView(GameControllerGUI con)
	{
		super();
		
		setLoadText(Translator.getString("CreatingTheGame"));
		control = con;
	}


	public void init()
	{
		setBackground(Color.BLACK);
		setLayout(null);
		borderWidth = Prefs.getInt("countryBorderWidth", 7);
		// The outline is 10/7 of the border width. The default border of 7 gives an outline of 10,
		// which shows 1.5 pixels on each side of the continent-colored border drawn over it.
		outlineWidth = (int) (borderWidth * 1.4285714285714286);

		// Static fonts, name words, animations and sounds are loaded only by the first view. A set
		// helpBegin marks that this has happened.
		if (helpBegin == null)
		{
setLoadText("loading static data");		
			cardSize = new Dimension(170,120);	//< The card dimensions

			helpBegin = Translator.getString("sTurnBefore");
			helpEnd   = Translator.getString("sTurn");
			waitingForHost = Translator.getString("waitingforhost");

			// Some words for automatically-created continent names (only affects English):
			preModifiers = new String[] { "New ", "Old ", "Upper ", "Lower ", "Republic of ", "United ", "East ", "West ", "North ", "South ", "Free " };
			starts = new String[] { "Uz", "Cyp", "Can", "Lat", "Russ", "Mex", "Per", "Braz", "Slov", "Chin", "Jap", "Cauc", "Green", "Is", 
				"Proc", "Ken", "Con", "Afr", "Aus", "Ore", "Ark", "Flon", "Vir", "Québ", "Rüt", "Sør", "Ital", "Spok", "Khaz", 
				"Djib", "Chech", "Kol", "Mus", "Cthon", "Q", "El"};
			ends = new String[] { "ica", "aq", "ane", "é", "ubi", "go", "an", "a", "il", "land", "ya", "ia", "ico", "stan", 
				"istan", "ada", "u", "us", "isis", "alia", "øn", "ük", "egon", "ypt", "emnos", "éc"};
			postModifiers = new String[] { " Kingdom", " Duchy", " Proper", " Vale", " Valley", " Heights", " Minor", " Knell" };


			arial12 = new Font("Arial", Font.PLAIN, 12);
			arial24 = new Font("Arial", Font.PLAIN, 24);
			arial32 = new Font("Arial", Font.PLAIN, 32);

			sansSerifBold12 = new Font("SansSerif", Font.BOLD, 12);
			sansSerif24 = new Font("SansSerif", Font.PLAIN, 24);

			if (SS.isMacintosh)
				lucida13 = new Font("Lucida Grande",Font.PLAIN,13);


			//Now that the animature is loaded up in the background when the game initializes, we need to wait till
			//it is done:
setLoadText("loading explosions");				
			// Waits for the animation loader running in the background before its frames are read.
			AnimationLoader.blockTillLoaded();
			animationFrameNumber = AnimationLoader.getFrameCounts();
			animationFrameSize = AnimationLoader.getFrameDimensions();

			// And get the array of its single frames, for animation:
			explosionFramesArrays = AnimationLoader.getFrameImages();

			AnimationLoader.tidy();

setLoadText("loading sounds");		
			gameOverSound = new SoundEffect("gameOver.wav");
			activeCountrySound = new SoundEffect("activeCountry.wav");
			selectCountrySound = new SoundEffect("selectCountry.wav");
			turnExpiredSound = new SoundEffect("timerCountdown.wav");

			//Create an array of explosion sounds for random explosions
			explosionSounds = new SoundEffect[10];

			explosionSounds[0] = new SoundEffect("attack01.wav");
			explosionSounds[1] = new SoundEffect("attack02.wav");
			explosionSounds[2] = new SoundEffect("attack03.wav");
			explosionSounds[3] = new SoundEffect("attack01.wav");
			explosionSounds[4] = new SoundEffect("attack02.wav");
			explosionSounds[5] = new SoundEffect("attack03.wav");
			explosionSounds[6] = new SoundEffect("attack01.wav");
			explosionSounds[7] = new SoundEffect("attack02.wav");
			explosionSounds[8] = new SoundEffect("attack01.wav");
			explosionSounds[9] = new SoundEffect("attack02.wav");

			//Do this down here at the last moment to get the most recent translation
			bonusString = Translator.getString("bonus");			
		}



setLoadText("loading final touches");				
		rand = new Random();

		selectedCountry = -1;

		flashingColorAlphaDescending = false;

		cardsMode = false;

		otherTime = 100;

		lines = new Vector();
		aboveLines = new Vector();

		// The army graphic (bubble) that changes size:
		oneDigitRect   = new Rectangle(0, 0, 10, 13);
		twoDigitRect   = new Rectangle(0, 0, 20, 13);
		threeDigitRect = new Rectangle(0, 0, 30, 13);

		linesColor = Color.WHITE;

		control.viewManager.addObserver(this);

		// Mouse control:
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);

		// 20 explosion slots. animationFrameCount and animationNumber must keep the same length as
		// animationPoint.
		animationPoint = new Point[20];
		animationFrameCount = new int[animationPoint.length];
		animationNumber = new int[animationPoint.length];

setLoadText(Translator.getString("Initializing"));
		
		//offer this LuxView to be run through reloadTheme()
        luxViews.add(this);

        if ( control.netBoss != null )
        {
         	// Keep TAB in the chat field from moving the keyboard focus
         	control.netBoss.getChatView().chatField.setFocusTraversalKeysEnabled(false);
        }
	}


	/** TEST CODE */
	public void printNextFocusables(int number )
	{
		    // Debug aid that prints the next components in the focus cycle, falling back to the
		    // default component when none follows.
		    Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		    Container root = c == null ? null : c.getFocusCycleRootAncestor();
		    if (root != null) 
		    {
		        FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
		        Component nextFocus = c;
		        for (int i=0;i<number;i++)
		        {
		        	nextFocus = policy.getComponentAfter(root, nextFocus);
		        	if (nextFocus==null)
		        		nextFocus = policy.getDefaultComponent(root);
		        	SS.debug("nextFocusable: " + nextFocus);
		        }
		            
		    }
	}

	/** Returns the country details, if over a country, otherwise, null: */
	public String getToolTipText(MouseEvent event)
	{
		int targetCode = getCountryCodeFromPoint(event.getPoint());
		if (targetCode != -1)
		{
			return shapeName(targetCode) + control.world.getToolTipForCountry(targetCode);
		}
		else
		{
			// null means no tooltip appears away from countries.
			return null;
		}
	}
	

	/** Returns the name of the current theme */
	public String getTheme()
	{
		return currentTheme;
	}



	public void changeTheme(String newTheme)
	{
		// currentTheme must already be set by loadTheme before this is called.
		if (currentTheme.equals(newTheme))
			return;

		loadTheme(newTheme);
	}

	/** 
	 * If a new theme has been downloaded, this method is called. Any LuxView 
	 * objects waiting for this theme will be given it.
	 */
	public static void reloadTheme(String theme)
	{
		int n = luxViews.size();
		for(int i=0;i<n;i++)
		{
			LuxView view=(LuxView) luxViews.get(i);
			SS.debug("reloadTheme("+theme+") desiredTheme="+view.desiredTheme);
			if (theme.equals(view.desiredTheme))
			{
				// Cleared before loading, and loadTheme sets it again if the theme is still
				// missing.
				view.desiredTheme=null; 
				view.loadTheme(theme);
			}
		}
	}	


	/** Change the theme (a folder in the Themes directory), or null to reload the current theme.
	 * No error if theme not found, as it could be a theme to be downloaded over the internet later, so a
	 * sane default theme is loaded for now.
	 */
	public void loadTheme(String named)
	{
		debug("loadTheme: "+named);
		try
		{

			// null means the theme stored in the preferences, with Ocean as the default.
			if (named==null)
				named = Prefs.get("theme", "Ocean");

			if (named.equals(currentTheme))
			{
				// the same theme is loaded again anyway
			}
			currentTheme = named;

			// the themes might change (perhaps downloading a new background, for instance)- so reset all the theme details 
			background = null;
			foreground = null;
			overground = null;
			linesColor = Color.WHITE;
			Vector fillerPicts = new Vector();

			boolean foundTheme = false;

			File themeDir;
			
			//handle the creation of Biohazard themes on the fly
			themeDir=new File(DesktopTool.supportFolderPath()+"Themes"+File.separator+named);
			// A "Biohazard_" theme that is not on disk is generated. The 10 characters of the
			// prefix are cut off, and the name's trailing number is the seed. Any " - BIO " part
			// is cut from the board name first.
			if(named.startsWith("Biohazard_")&&!themeDir.exists())
			{
				SS.debug("creating on the fly BIO theme");
				setLoadText("creating biohazard theme");
				try
				{
					String baseTheme=StringTool.stripTrailingNumbers(named.substring(10));
					int seed=StringTool.captureTrailingNumbers(named);
					String mapName = control.ops.boardName();
					if ( mapName.indexOf(" - BIO ")>0 )
					{
						int pos = mapName.indexOf(" - BIO ");
						mapName=mapName.substring(0, pos);
					}
					
					Biohazard.createTheme(baseTheme, seed, control.ops.biohazardLevel(), mapName);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					loadTheme("Ocean");
					return;
				} 				
			}
			
			try
			{
				if (themeDir != null && themeDir.isDirectory() )
				{
					foundTheme = true;
					// Walk shallow for the correct filenames:
					File[] themeFiles = themeDir.listFiles();
					for (int i=0; i<themeFiles.length; i++)
					{
						String lowerName = themeFiles[i].getName().toLowerCase();

						// A file named black.color switches the map lines from white to black.
						if( themeFiles[i].getName().equalsIgnoreCase("black.color") )
						{
							linesColor = Color.BLACK;
							continue;
						}
						else if( lowerName.startsWith("background.") )
						{
							background = new ImageIcon(themeFiles[i].getPath()).getImage();
							continue;
						}
						else if( lowerName.startsWith("foreground.") )
						{
							// A theme foreground makes both cached composites stale.
							foreground = new ImageIcon(themeFiles[i].getPath()).getImage();
							customForeground = true;
							mapBackground=null;
							mapBackgroundCards =null;
							continue;
						}
						else if( lowerName.startsWith("overground.") )
						{
							overground = new ImageIcon(themeFiles[i].getPath()).getImage();
							continue;
						}
						else
						{
							// Every other file in the theme folder is tried as a filler picture.
							try
							{
								fillerPicts.add( new ImageIcon(themeFiles[i].getPath()) );
							}
							catch(Throwable t)
							{
								System.out.println(themeFiles[i].getName() + " could not be loaded as an image file");
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}


			// A missing theme is remembered in desiredTheme and requested from the plugin manager.
			// reloadTheme loads it once it arrives, and Ocean is shown meanwhile.
			if ( ! foundTheme )
			{
				debug("Lux -> Couldn't find the specified theme ("+named+"). Loading 'Ocean' instead.");
				desiredTheme = named;
				PluginManager.getInstance().lookForTheme(named, control.boardWindow);
				
				// Use this theme until the plugin can be loaded:
				if ("Ocean".equals(named))
					return;
				
				loadTheme("Ocean");
				return;
			}

			// Choose a random foreground picture, if no "foreground.png" loaded:
			if (foreground == null)
			{
				setForeground();
			}

			// The filler pictures (planes and ships and whatnot):
			fillerPoints = new Point2D.Double[fillerPicts.size()];
			fillerImages = new ImageIcon[fillerPicts.size()];
			for (int i=0;i<fillerPicts.size();i++)
			{
				fillerImages[i] = (ImageIcon) fillerPicts.get(i);
				fillerPoints[i] = null;
			}

			placedFiller = false;

			// While loading, filler pictures are placed later by the first background composite.
			// Once loading is done they are placed and shown at once.
			if ( loadText == null)
			{
				placeFillerImages();	
				repaint();
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}

		Prefs.put("theme", named);
	}

	public void setColors(String[] newColors)
	{
		colors = new Color[newColors.length];

		bubble1 = new Image[newColors.length];
		bubble2 = new Image[newColors.length];
		bubble3 = new Image[newColors.length];
		bubble4 = new Image[newColors.length];
		bubble5 = new Image[newColors.length];
		String cardString="card_";
		boolean    standardCards=true;
		currentArmySet = control.ops.boardFile.armySet();
		String armySetString="guybw";
		// The board's army set picks the figure images and the card image prefix. Set 3 has no
		// figures, and unlisted sets keep the default figures and cards.
		switch (currentArmySet) 
		{
		case 1: armySetString="guybw_ancient"; cardString = "card_AN_"; standardCards = false; break; // ancient army image
		case 2: armySetString="guybw_ancient"; cardString = "card_AN_"; standardCards = false; break; // ancient army image
		case 3: armySetString=null; break;             //there is no image
		case 4: armySetString="guybw_pm"; cardString = "card_PM_"; break;
		case 5: armySetString="guybw_co"; cardString = "card_CO_"; standardCards = false; break;
		case 6: armySetString="guybw_me"; cardString = "card_ME_"; standardCards = false; break; // medival army image
		case 7: armySetString="guybw_sp"; cardString = "card_SP_"; standardCards = false; break; // space army image
		case 8: armySetString="guybw_fu"; cardString = "card_FU_"; standardCards = false; break; // future tech army image
		default: break;
		}
		// Source images for the army graphics:
		Image armyGuySource1 = GraphicsTool.getImageFromJAR( armySetString + "1.png");
		Image armyGuySource2 = GraphicsTool.getImageFromJAR( armySetString + "2.png");
		Image armyGuySource3 = GraphicsTool.getImageFromJAR( armySetString + "3.png");
		Image armyGuySource4 = GraphicsTool.getImageFromJAR( armySetString + "4.png");
		Image armyGuySource5 = GraphicsTool.getImageFromJAR( armySetString + "5.png");
		Image armyGuySource6 = GraphicsTool.getImageFromJAR( armySetString + "6.png");
		Image armyGuySource7 = GraphicsTool.getImageFromJAR( armySetString + "7.png");
		Image armyGuySource8 = GraphicsTool.getImageFromJAR( armySetString + "8.png");
		Image armyGuySource9 = null;                        
		if ( currentArmySet == 2 )
			armyGuySource9 = GraphicsTool.getImageFromJAR( armySetString + "9_2.png");
		else
			armyGuySource9 = GraphicsTool.getImageFromJAR( armySetString + "9.png");

		armyGuy1 = new Image[newColors.length];
		armyGuy2 = new Image[newColors.length];
		armyGuy3 = new Image[newColors.length];
		armyGuy4 = new Image[newColors.length];
		armyGuy5 = new Image[newColors.length];
		armyGuy6 = new Image[newColors.length];
		armyGuy7 = new Image[newColors.length];
		armyGuy8 = new Image[newColors.length];
		armyGuy9 = new Image[newColors.length];

		// Now we know the player colors, create the images for them:

		Image bubblesSource1 = GraphicsTool.getImageFromJAR( "bubbleSource1.png");
		Image bubblesSource2 = GraphicsTool.getImageFromJAR( "bubbleSource2.png");
		Image bubblesSource3 = GraphicsTool.getImageFromJAR( "bubbleSource3.png");
		Image bubblesSource4 = GraphicsTool.getImageFromJAR( "bubbleSource4.png");
		Image bubblesSource5 = GraphicsTool.getImageFromJAR( "bubbleSource5.png");
		Color solidPlayerColor=null;

		for (int i=0; i<newColors.length; i++)
		{
			solidPlayerColor = GraphicsTool.colorFromString(newColors[i]);

			// Country fills use the player color at alpha 0.71 (shapeAlpha). getColor gives back
			// the solid version.
			colors[i] = GraphicsTool.transparent( solidPlayerColor, shapeAlpha);

			//----bubbles-----------------------------------------------------------
			Color paintColor = GraphicsTool.transparent( solidPlayerColor, 0.35f);
			bubble1[i] = colorArmyImage( 27, 27, bubblesSource1, paintColor );
			bubble2[i] = colorArmyImage( 26, 24, bubblesSource2, paintColor );
			bubble3[i] = colorArmyImage( 34, 24, bubblesSource3, paintColor );
			bubble4[i] = colorArmyImage( 44, 23, bubblesSource4, paintColor );
			bubble5[i] = colorArmyImage( 54, 23, bubblesSource5, paintColor );
			//----bubbles-----------------------------------------------------------


			paintColor = GraphicsTool.transparent( solidPlayerColor, 0.20f);
			if (currentArmySet == 0)
			{
				armyGuy1[i] = colorArmyImage( 52, 42, armyGuySource1, paintColor);
				armyGuy2[i] = colorArmyImage( 49, 38, armyGuySource2, paintColor);
				armyGuy3[i] = colorArmyImage( 57, 44, armyGuySource3, paintColor);
				armyGuy4[i] = colorArmyImage( 63, 50, armyGuySource4, paintColor);
				armyGuy5[i] = colorArmyImage( 64, 50, armyGuySource5, paintColor);
				armyGuy6[i] = colorArmyImage( 66, 52, armyGuySource6, paintColor);
				armyGuy7[i] = colorArmyImage( 67, 32, armyGuySource7, paintColor);
				armyGuy8[i] = colorArmyImage( 64, 43, armyGuySource8, paintColor);
				armyGuy9[i] = colorArmyImage( 53, 53, armyGuySource9, paintColor);
			}
			else if ( currentArmySet == 1 || currentArmySet==2)
			{
				armyGuy1[i] = colorArmyImage( 49, 38, armyGuySource1, paintColor);
				armyGuy2[i] = colorArmyImage( 57, 44, armyGuySource2, paintColor);
				armyGuy3[i] = colorArmyImage( 63, 50, armyGuySource3, paintColor);
				armyGuy4[i] = colorArmyImage( 64, 50, armyGuySource4, paintColor);
				armyGuy5[i] = colorArmyImage( 66, 52, armyGuySource5, paintColor);
				armyGuy6[i] = colorArmyImage( 53, 53, armyGuySource6, paintColor);
				armyGuy7[i] = colorArmyImage( 53, 53, armyGuySource7, paintColor);
				armyGuy8[i] = colorArmyImage( 53, 53, armyGuySource8, paintColor);
				armyGuy9[i] = colorArmyImage( 53, 53, armyGuySource9, paintColor);
			}
			else if ( currentArmySet == 3 )
			{
				armyGuy1[i] = null;
				armyGuy2[i] = null;
				armyGuy3[i] = null;
				armyGuy4[i] = null;
				armyGuy5[i] = null;
				armyGuy6[i] = null;
				armyGuy7[i] = null;
				armyGuy8[i] = null;
				armyGuy9[i] = null;
			}
			else if ( currentArmySet == 7 || currentArmySet == 8 )
			{
				armyGuy1[i] = colorArmyImage( 54, 54, armyGuySource1, paintColor);
				armyGuy2[i] = colorArmyImage( 54, 54, armyGuySource2, paintColor);
				armyGuy3[i] = colorArmyImage( 54, 54, armyGuySource3, paintColor);
				armyGuy4[i] = colorArmyImage( 54, 54, armyGuySource4, paintColor);
				armyGuy5[i] = colorArmyImage( 54, 54, armyGuySource5, paintColor);
				armyGuy6[i] = colorArmyImage( 54, 54, armyGuySource6, paintColor);
				armyGuy7[i] = colorArmyImage( 54, 54, armyGuySource7, paintColor);
				armyGuy8[i] = colorArmyImage( 54, 54, armyGuySource8, paintColor);
				armyGuy9[i] = colorArmyImage( 54, 54, armyGuySource9, paintColor);
			}
			else
			{
				armyGuy1[i] = colorArmyImage( 55, 53, armyGuySource1, paintColor);
				armyGuy2[i] = colorArmyImage( 53, 53, armyGuySource2, paintColor);
				armyGuy3[i] = colorArmyImage( 53, 53, armyGuySource3, paintColor);
				armyGuy4[i] = colorArmyImage( 53, 53, armyGuySource4, paintColor);
				armyGuy5[i] = colorArmyImage( 53, 53, armyGuySource5, paintColor);
				armyGuy6[i] = colorArmyImage( 53, 53, armyGuySource6, paintColor);
				armyGuy7[i] = colorArmyImage( 53, 53, armyGuySource7, paintColor);
				armyGuy8[i] = colorArmyImage( 53, 53, armyGuySource8, paintColor);
				armyGuy9[i] = colorArmyImage( 53, 53, armyGuySource9, paintColor);
			}
		}

		// 4 card images:
		normalCards = new Image[4];
		hilightedCards = new Image[4];
		normalCards[0] = GraphicsTool.getImageFromJAR( cardString + "soldier.png");
		hilightedCards[0] = GraphicsTool.getImageFromJAR( cardString + "soldier_over.png");
		normalCards[1] = GraphicsTool.getImageFromJAR( cardString + "tank.png");
		hilightedCards[1] = GraphicsTool.getImageFromJAR( cardString + "tank_over.png");
		normalCards[2] = GraphicsTool.getImageFromJAR( cardString + "jet.png");
		hilightedCards[2] = GraphicsTool.getImageFromJAR( cardString + "jet_over.png");
		normalCards[3] = GraphicsTool.getImageFromJAR( cardString + "wild.png");
		hilightedCards[3] = GraphicsTool.getImageFromJAR( cardString + "wild_over.png");


		control.widthBar.setColors(colors);
	}


	// Helper function to color an army image:
	private Image colorArmyImage(int width, int height, Image sourceImage, Color paintColor) 
	{
		BufferedImage coloredImage = GraphicsTool.createBufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D imageG = coloredImage.createGraphics();

		imageG.drawImage( sourceImage, 0, 0, null);
		imageG.setComposite(AlphaComposite.SrcAtop);
		imageG.setColor( paintColor );
		imageG.fillRect(0, 0, width, height);

		imageG.dispose();
		return coloredImage; 
	}






	public Color getColor(int player)
	{
		// Player numbers past the color list give black.
		if (player >= colors.length) 
			return Color.BLACK;

		// We always give this back with alpha 1 to make it solid (for the widthBar).
		return GraphicsTool.solid(colors[player]);
	}


	/** For each country on the map, store it's Continent code: */
	public void setCountryContinents(int[] codes)
	{
		contCodes = codes;
	}


	// Called to set up an empty array, before codes are added: 
	public void setNumContinents(int numContinents)
	{
		contBorderColor = GraphicsTool.transparent( Color.cyan, outlineAlpha);

		contColors = new Color[numContinents];
		contBounds = new Rectangle[numContinents];
		contName   = new String[numContinents];
		contLabelLocation = new Point[numContinents];


		// Use these colors by default; the map can set its own colors afterwards:
		Color[] possibleContColors1 = {
				new Color(.5f, 0f, 0f, borderAlpha), // dark red
				new Color(0f, .5f, 0f, borderAlpha), // green
				new Color(0f, 0f, .5f, borderAlpha), // dark blue
				new Color(1f, 1f, 0f, borderAlpha),  
				new Color(1f, 0f, .75f, borderAlpha), 
				new Color(0f, .75f, 1f, borderAlpha),
				new Color(.5f, 0f, .5f, borderAlpha),
				new Color(1f, .5f, 0f, borderAlpha),
				new Color(0f, 0f, 0f, borderAlpha)
		};
		Color[] possibleContColors2 = {
				//                 r, g, b, a
				new Color(1f, 0f, 0f, borderAlpha),	
				new Color(0f, 1f, 0f, borderAlpha),	
				new Color(0f, 0f, 1f, borderAlpha),	
				GraphicsTool.transparent(Color.darkGray, borderAlpha),
				GraphicsTool.transparent(Color.lightGray, borderAlpha)
		};

		// Seeded with the board number, so the same board always gets the same default continent
		// colors.
		rand.setSeed( control.ops.boardNumber );

		int choice;
		int i=0;
		// Each of the 9 rich colors is used at most once, because used entries are set to null.
		// The do-while always ends because this loop stops before the list runs out.
		for (;i<contColors.length && i<possibleContColors1.length; i++)
		{
			do
			{
				choice = rand.nextInt(possibleContColors1.length);
			}
			while(possibleContColors1[choice] == null);	// Don't re-use a color!
			contColors[i] = possibleContColors1[choice];
			possibleContColors1[choice] = null;
		}
		// Run out of rich colors, use the few monotone ones we have:
		for (; i<contColors.length; i++)
		{
			// Past the 9 rich and 5 gray-scale colors, continents from index 14 on get black.
			if ( i >= possibleContColors1.length + possibleContColors2.length )
			{
				// Not enough default continent colors, just use black for all further ones.
				contColors[i] = GraphicsTool.transparent(Color.BLACK, borderAlpha);
				if( i == possibleContColors1.length + possibleContColors2.length )
					System.out.println("LuxView: not enough default continent colors. Black will be used if the map does not set the continent colors.");
			}
			else
			{
				do
				{
					choice = rand.nextInt(possibleContColors2.length);
				}
				while(possibleContColors2[choice] == null);	// Don't re-use a color!
				contColors[i] = possibleContColors2[choice];
				possibleContColors2[choice] = null;
			}
		}
	}

	public void setContinentColor(int code, Color col)
	{
		if (col != null)
		{
			contColors[code] = col;
		}
	}


	public void setContinentLabelLocation(int cont, String loc)
	{
		if (loc == null)
			return;

		// Map files count y upward from the bottom, so the label point is flipped against the
		// unscaled board height.
		loc = GraphicsTool.flipPointStringY( loc, control.ops.height );

		int commaLoc = loc.indexOf(",");
		Point labelPoint = new Point( Integer.parseInt( loc.substring(0, commaLoc) ),
				Integer.parseInt( loc.substring(commaLoc+1) ) );

		// The label box is part of a continent's bounds, so the cached bounds are cleared when the
		// label moves.
		if (resizeOnLoad)
		{
			labelPoint.setLocation(labelPoint.x * resizePercent, labelPoint.y * resizePercent);
			if (contBounds != null)
				contBounds[cont] = null;
		}

		contLabelLocation[cont] = labelPoint;
	}



	public void setNumCountries(int n)
	{
		shapes = new GeneralPath[n];
		shapeBounds = new Rectangle[n];
		ownerCode = new int[n];
		armies = new int[n];
		countryNames = new String[n];
		armyLocation = new Point[n];
		redrawMemory = new boolean[n];

		// By default all the countries are unowned and '1' armies:
		for (int i=0; i<n; i++)
		{
			// Countries start unowned (-1) with 1 army until the game sets them.
			ownerCode[i] = -1;
			armies[i] = 1;
		}

		// Set up the tooltip class - Set it up only for the LuxView, which is the actual map in the game.
		setToolTipText("tooltip");

		ToolTipManager.sharedInstance().setInitialDelay( Prefs.getInt("tooltipDelay", 200) );
	}


	/** Create the background composite early on in the loading of the game, then keep only the ones we need.
	 * The cards-mode composite is created in a thread a little later. */
	public void createBackgroundComposite()
	{
		// Without a background image nothing is prepared here, and paintComponent builds the
		// composite on demand.
		if ( background == null )
			return;

		setLoadText("creating background composite");

		if (PrefsCache.superfast)
			return;

		mapBackground = createBackgroundImage(null, false);


		(new Thread("LuxView-cardsmode-composite")
				{
			public void run()
			{
				try
				{
					setPriority(Thread.MIN_PRIORITY);
					sleep(15 * 1000);
				}
				catch (Exception e) {System.out.println("Sleeping cardsModeComposite Thread woken up");}
				// kill() sets control to null, so a view closed during the sleep does nothing.
				if (control== null)
					return;

				try
				{
					System.out.println("LuxView: creating the cardsmode composite in the background");
					synchronized (compositeLock)
					{
						if (mapBackgroundCards == null)
							mapBackgroundCards = createBackgroundImage(null, true);	
					}
					System.out.println("LuxView: finished creating the cardsmode composite in the background");
				}
				catch (OutOfMemoryError memerr)
				{
					memerr.printStackTrace();
					// The error text stays in loadText, so the map is replaced by this message.
					setLoadText( "Out of Memory Error B - "
							+System.getProperty("os.name")+" "+System.getProperty("os.version")+" "
							+System.getProperty("os.arch")+", VM: "+System.getProperty("java.version")
							+ " / "+ System.getProperty("java.class.version")
							+ ", maxmem " + (Runtime.getRuntime().maxMemory()/1000000)	);
				}
			} 
				}
		).start();	
	}



	/** Create a background bitmap map that can be put on the screen quickly each frame */
	private BufferedImage createBackgroundImage(Graphics2D screenG, boolean forCards)
	{
		// Loading messages are only shown when building from createBackgroundComposite. From
		// paintComponent or the background thread they would set loadText and replace the map with
		// the loading screen.
		boolean setLoadText = (screenG==null && ! forCards);

		BufferedImage image;
		// Without a screen Graphics the result is a plain ARGB buffer, which can be built off the
		// event thread. With one, the image is made compatible with the screen device.
		if (screenG == null)
		{
			if (control==null)					return null; 
			if (setLoadText)	setLoadText("creating image buffer");
			// No image can be built before setBoardSize or prepareToResizeMap gives the map a
			// size.
			if (control==null || mapWidth < 1 || mapHeight < 1) return null;
			image = GraphicsTool.createBufferedImage(mapWidth, mapHeight, BufferedImage.TYPE_INT_ARGB_PRE);
		}
		else
		{
			GraphicsConfiguration gc = screenG.getDeviceConfiguration();
			image = gc.createCompatibleImage(mapWidth, mapHeight, BufferedImage.TRANSLUCENT);
		}
		Graphics2D backG = image.createGraphics();
		backG.setRenderingHint(RenderingHints.KEY_ANTIALIASING , RenderingHints.VALUE_ANTIALIAS_ON);

		if (setLoadText)
		{
			setLoadText("rendering background");
		}
		if ( background != null )
		{
			backG.drawImage( background, 0, 0, mapWidth, mapHeight, this );
		}

		if (setLoadText)
		{
			setLoadText("rendering foreground");
		}
		drawForeground2(backG);

		// Once the normal composite exists, the cards composite is the last user of the source
		// images. They are dropped to free memory until the theme is loaded again.
		if (forCards && mapBackground != null)
		{
			// We won't use these anymore.
			background = null;
			foreground = null;
		}

		GraphicsTool.drawLines(backG, lines, linesColor);


		// These are the filler images, planes and ships and whatnot:
		if (setLoadText)
		{
			setLoadText("rendering filler images");
		}
		if( fillerPoints != null )
		{
			// Filler pictures are placed at most once per composite pass; loadTheme and clearView
			// reset placedFiller.
			if (  ! placedFiller )
			{
				placeFillerImages();
				placedFiller = true;
			}
			for (int f=0; f<fillerPoints.length; f++)
			{
				if (fillerPoints[f] != null)
					backG.drawImage( fillerImages[f].getImage(), (int) fillerPoints[f].getX(), (int) fillerPoints[f].getY(), this );
			}
		}

		// thick colored edge
		{
			// Draw lines around each country:
			if (!forCards)
			{
				if (setLoadText)
				{
					setLoadText("rendering shapes");
				}
				// The wider outline is drawn first and the narrower continent-colored border on
				// top of it, leaving a thin contBorderColor edge on both sides.
				backG.setStroke( new BasicStroke(outlineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) );
				backG.setColor( contBorderColor );
				for (int i=0; i<shapes.length; i++)
				{
					backG.draw(shapes[i]);
				}

				backG.setStroke( new BasicStroke(borderWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) );
				for (int i=0; i<shapes.length; i++)
				{
					backG.setColor( contColors[contCodes[i]] );
					backG.draw(shapes[i]);
				}
			}
			else
			{
				// In cardsMode, we dim all the borders
				float dimmedAlpha = 0.5f;
				backG.setStroke( new BasicStroke(outlineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) );
				backG.setColor( GraphicsTool.transparent(contBorderColor, dimmedAlpha) );
				for (int i=0; i<shapes.length; i++)
				{
					backG.draw(shapes[i]);
				}

				backG.setStroke( new BasicStroke(borderWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) );
				for (int i=0; i<shapes.length; i++)
				{
					// Borders pass 0.5 * 0.60 = 0.3 to transparent, lower than the 0.5 used for
					// the outline.
					backG.setColor( GraphicsTool.transparent(contColors[contCodes[i]], dimmedAlpha*0.60f) );
					backG.draw(shapes[i]);
				}
			}
		}

		backG.dispose();

		return image;
	}



	public void reset()
	{
	}


	public void clearView()
	{
		lines = new Vector();
		aboveLines = new Vector();
		cardsMode = false;
		cardPlus = new java.util.Random().nextInt();

		gameOverText = null;


		placedFiller = false;

		helperText = null;

		// Deselecting also stops the looping active-country sound.
		selectCountry(-1);

		desiredTheme = null;

		// reset these components:
		control.widthBar.clearView();
		control.armySelector.clearView();
	}


	/** Resets the view state so it can be reused. Not a full reload. */
	public void clearViewForReuse()
	{
		cardsMode = false;

		gameOverText = null;

		placedFiller = false;

		helperText = null;

		desiredTheme = null;

		this.repaint();
	}


	public void setShape(int j,  GeneralPath shape)
	{
		// The shape is flipped before resizing because the flip uses the unscaled board height.
		shapes[j] = GraphicsTool.flipY(shape, control.ops.height);
		if (resizeOnLoad)
		{
			shapes[j] = GraphicsTool.resizeShape(shapes[j], resizePercent );
		}
		shapeBounds[j] = shapes[j].getBounds();
	}



	public void setArmyLocation(int code, String loc)
	{
		// Without a location, paintComponent uses the center of the country shape.
		if ( loc == null || loc.equals("") )
		{
			return;
		}

		int commaLoc = loc.indexOf(",");
		// The y value is flipped against the unscaled board height, and x moves 2 pixels left. On
		// a board 600 high, "100,50" becomes (98,550).
		armyLocation[code] = new Point( Integer.parseInt( loc.substring(0, commaLoc) ) - 2,
				control.ops.height - Integer.parseInt( loc.substring(commaLoc+1) ) );

		if ( resizeOnLoad && armyLocation[code] != null )
		{
			armyLocation[code].setLocation(armyLocation[code].x * resizePercent, armyLocation[code].y * resizePercent);
		}		
	}



	/** Sets the text to display to user while things are loading. null means loading is done. */
	public void setLoadText(String text) 
	{
		loadText = text;
		if (text == null)
		{
			Ticker.keepMeTicking(this); // does first thing for Tickable
		}

		repaint();
	}





	// Make this country flash and bloop
	public synchronized void selectCountry(int country)
	{

		if (selectedCountry == country)
		{
			return;
		}

		if (selectedCountry != -1)
		{
			// Get rid of old-
			dirtyRect( shapeBounds[selectedCountry] );
		}
		selectedCountry = country;
		if (selectedCountry != -1)
		{
			if (PrefsCache.selectCountrySound) selectCountrySound.play(true);
			if (PrefsCache.activeCountrySound) activeCountrySound.startLooping();

			// There is one timer per view, ticking every 100 ms. It keeps running with no
			// selection and is only cancelled in kill().
			if (flashTimer == null)
			{
				flashTimer = new java.util.Timer();
				flashTimer.scheduleAtFixedRate(new FlashTask(this), 100l, 100l);
			}
		}
		else
		{
			activeCountrySound.stopLooping();
			flashingColorAlpha = 0;
		}
	}

	/** Toggle a white flash to draw attention to our selected country */
	public synchronized void flash(String dummy)
	{
		if (selectedCountry != -1 && ! cardsMode )
		{
			// Alpha rises by 0.1 per tick to about 0.7, then falls back to about 0. A full pulse
			// takes about 14 ticks, 1.4 seconds at the 100 ms timer.
			if (flashingColorAlpha < 0.01)
				flashingColorAlphaDescending = false;
			else if (flashingColorAlpha > .69)
				flashingColorAlphaDescending = true;

			if(flashingColorAlphaDescending)
				flashingColorAlpha -= .1;
			else

				flashingColorAlpha += .1;
			flashingColor = GraphicsTool.transparent(Color.WHITE, flashingColorAlpha);

			dirtyRect( shapeBounds[selectedCountry] );
		}
	}



	public void gotoPlayer(int player)
	{
		selectCountry(-1); 
		if (PrefsCache.superfast)				return;

		control.widthBar.gotoPlayer(player);
		setHelperText(null);

		// Any arrow from the previous turn is cleared.
		if (arrowFromCountry != -1)
			setArrowOnCountry(-1, -1);
	}

	public void resetPlayer()
	{
		control.widthBar.resetPlayer();
		setHelperText(null);
	}




	public void setCountryOwner(int country, int owner)
	{
		if (PrefsCache.superfast)				return;
		// owner -1 means unowned. Out-of-range calls are only logged.
		if ( country >= 0 && owner >= -1 && country < shapes.length && owner < control.ops.playerNames.length )
		{
			// Locked so advanceFrames cannot repaint between the owner change and the dirty mark.
			synchronized( dirtyRectLock )
			{
				ownerCode[country] = owner;
				dirtyRect( shapeBounds[country] );
				control.widthBar.repaint();
			}
		}	
		else
			System.out.println("Lux -> luxView.setCountryOwner(" + country + ", " + owner + ") bad call. " + control.ops.playerNames.length + " players and " + shapes.length + " countries.");
	}


	public void setCountryArmies(int country, int newArmies)
	{
		if (PrefsCache.superfast)				return;
		if ( country >= 0 && newArmies >= 0 && country < shapes.length )
		{
			armies[country] = newArmies;
			dirtyRect( shapeBounds[country] );
			control.widthBar.repaint();
		}
		else
			System.out.println("Lux -> luxView.setCountryArmies(" + country + ", " + newArmies + ") bad call");
	}




	// Shows the given cards over the map
	public void showCards(Card[] thecards, boolean inPhase, Card[] selected)
	{
		inCardsPhase = inPhase;
		cards = thecards;
		// Images and starting locations set up inline:
		cardRect = new Rectangle[cards.length];
		cardName = new String[cards.length];
		cardPoint = new Point[cards.length];
		cardHighlight       = new boolean[cards.length];
		wildCard = new boolean[cards.length];

		for (int i=0; i<cards.length; i++)
		{
			cardHighlight[i]       = false;

			if (cards[i].getCode() == -1)
			{
				// Wild Cards get placed below, once the other cards are known:
				wildCard[i] = true;
				cardPoint[i] = null;
				cardName[i]  = new String( Translator.getString("WildCard") );
			}
			else
			{
				// By default, just place the card over the country it represents:
				wildCard[i] = false;
				// Centers the 170x120 card on the country's bounding box: 85 and 60 are half the
				// card width and height.
				cardPoint[i] = new Point( (int) (shapeBounds[ cards[i].getCode() ].getX() + (shapeBounds[ cards[i].getCode() ].getWidth()/2.0)) - 85,
						(int) (shapeBounds[ cards[i].getCode() ].getY() + (shapeBounds[ cards[i].getCode() ].getHeight()/2.0)) - 60);
				cardName[i]  = new String( shapeName(cards[i].getCode()) );
				cardRect[i] = new Rectangle((int) cardPoint[i].getX(),       (int) cardPoint[i].getY(),
						(int) cardSize.getWidth(), (int) cardSize.getHeight());
			}
		}
		// shift the wild cards around so they don't overlap:
		for (int i=0; i<cards.length; i++)
		{
			if (wildCard[i])
			{
				boolean placedCard = false;
				int tries = 0;
				while ( ! placedCard )
				{
					// Wild cards start at a random spot at least 200 pixels from the right edge
					// and 150 pixels from the bottom edge. nextInt throws unless the map is wider
					// than 200 and taller than 150 pixels.
					Rectangle placerRect = new Rectangle(rand.nextInt(mapWidth -200), rand.nextInt(mapHeight -150), 
							(int) cardSize.getWidth(), (int) cardSize.getHeight());
					while ( placerRect.getMaxX() < mapWidth && placerRect.getMaxY() < mapHeight && ! placedCard )
					{
						boolean conflicted = false;
						for (int c=0; c < cards.length; c++)
						{
							if (cardPoint[c] != null && placerRect.intersects(cardRect[c]))
							{
								// On an overlap the candidate jumps to just right of the card it
								// hits and is checked again. Running past the right or bottom edge
								// ends the inner loop, and a new random spot is drawn.
								placerRect = new Rectangle((int)(cardRect[c].getX() + cardRect[c].getWidth()), (int)placerRect.getY(),
										(int) placerRect.getWidth(), (int) placerRect.getHeight());
								conflicted = true;
							}
						}
						// After more than 30 random restarts the card is accepted even if it still
						// overlaps.
						if ( ! conflicted || tries > 30)
						{
							cardPoint[i] = new Point( (int) placerRect.getX(), (int) placerRect.getY() );
							cardRect[i]  = placerRect;
							placedCard   = true;
						}

					}
					tries ++;
				}
			}
		}
		if (inPhase && selected!= null)
			selectCardSet(selected);



		// arrangeRects is repeated while it returns true, at most 30 times.
		int itterations = 30;
		while ( itterations > 0 && GraphicsTool.arrangeRects(cardRect, bounds(), 10, 25))
			itterations --;


		cardsMode = true;
		repaint();
		control.armySelector.showCards(cards.length, control.world.getNextCardSetValue() );
	}

	
	// Highlight the given cards:
	public void selectCardSet(Card[] selected)
	{
		if (cards == null) return;

		for (int i=0; i<cards.length; i++)
		{
			// selected must hold at least three cards. They are matched by reference, not by
			// equals.
			if ( cards[i] == selected[0] ||
					cards[i] == selected[1] ||
					cards[i] == selected[2] )
			{
				cardHighlight[i] = true;
				if ( cards[i].getCode() != -1 )
				{
					cardName[i] = new String( shapeName(cards[i].getCode()) );
				}
			}
		}
	}
	public void hideCards()
	{
		cardsMode = false;
		cards = null;
		cardRect = null;
		cardName = null;
		cardPoint = null;
		cardHighlight = null;

		repaint();
		control.armySelector.hideCards();
	}

	// Returns the highlighted cards.
	public Vector getSelectedCards()
	{
		Vector selected = new Vector();

		// Only valid while cards are shown, because hideCards sets cards to null.
		for (int i=0; i<cards.length; i++)
		{
			if (cardHighlight[i]) selected.add(cards[i]);
		}
		return selected;
	}

	// Are we waiting on cards to be returned?
	public boolean cardsMode()
	{
		return cardsMode;
	}

	public void clearLines()
	{
		aboveLines = new Vector();
		lines = new Vector();
	}

	public void addLine(ExtraLine line)
	{
		// Lines get the same flip and scaling as the country shapes so they stay aligned.
		line.flipY( control.ops.height );
		if (resizeOnLoad)
			line.resize( (float) resizePercent);

		if (line.above)
			aboveLines.add( line );
		else
			lines.add( line );
	}

	public void setCountryName(int code, String name)
	{
		if (name == null) return;
		countryNames[code] = name;
	}

	private String continentName(int cont)
	{
		if (contName[cont] == null)
		{
			// Uses the view's shared random, so a made-up continent name can differ between games
			// but stays fixed once cached in contName.
			String name = null;
			int format = rand.nextInt(100);
			//50%
			if (format < 50)			
				name = preModifiers[rand.nextInt(preModifiers.length)] + 
				starts[rand.nextInt(starts.length)] + 
				ends[rand.nextInt(ends.length)];
			//50%
			else
				name = starts[rand.nextInt(starts.length)] + 
				ends[rand.nextInt(ends.length)];
			contName[cont] = name;
		}
		return contName[cont];
	}

	public void setContinentName(int cont, String name)
	{
		if (name != null)
			contName[cont] = name;
	}

	private String shapeName(int index)
	{
		if (index == -1)
			return Translator.getString("WildCard");
		if (countryNames[index] == null || "".equals( countryNames[index] ))
		{
			// Seeded by the index and the board name's String hash, so an unnamed country gets the
			// same made-up name every time the same board is played. The name is then cached in
			// countryNames.
			Random rand = new Random(index+control.ops.boardName().hashCode());
			String name = null;
			int format = rand.nextInt(100);
			//30%
			if (format < 30)			
				name = preModifiers[rand.nextInt(preModifiers.length)] + 
				starts[rand.nextInt(starts.length)] + 
				ends[rand.nextInt(ends.length)];
			//15%
			else if (format < 45)
				name = starts[rand.nextInt(starts.length)] + 
				ends[rand.nextInt(ends.length)] + 
				postModifiers[rand.nextInt(postModifiers.length)];
			//55%
			//single word forms a common naming convention
			else
				name = starts[rand.nextInt(starts.length)] + 
				ends[rand.nextInt(ends.length)];
			countryNames[index] = name;
		}

		return countryNames[index];
	}

	/** Place those filler images in nice empty areas! */
	private void placeFillerImages()
	{
		try
		{
			for (int f=0; f<fillerImages.length; f++)
				fillerPoints[f] = null;

			// A usePictures preference of 0, or a theme without pictures, leaves every picture
			// unplaced.
			if (Prefs.getInt("usePictures", 1)==0 || fillerImages.length == 0)
				return;
			final int step = 20;

			// First draw an array of true/false for a coarse grid, to find larger clear areas:
			int topX = mapWidth / step;
			int topY = mapHeight / step;
			boolean[][] free = new boolean[topX][topY];
			for (int x=0; x<topX; x++)
			{
				for (int y=0; y<topY; y++)
				{
					free[x][y] = (isInShapes( new Point2D.Double(x*step, y*step) ) == -1);
				}
			}
			// The top-left 15 x 6 cells, 300 x 120 pixels, are kept free for the player info
			// panel.
			if (Prefs.getBoolean("playerInfoInsideMap", true))
			{
				for (int x=0; x<15; x++)
				{
					for (int y=0; y<6; y++)
						free[x][y] = false;
				}
			}

			// Next, find the biggest area, where the picture will go:
			int width, height;
			int area, bigArea = 0;
			for (int x=0; x<topX; x++)
			{
				for (int y=0; y<topY; y++)
				{
					if (free[x][y])
					{
						height = 0;
						while(height + y + 1 < topY && free[x][y + height + 1] )
						{
							height++;
							// Then extend horizontally:
							width = 0;
							boolean stillGrowingWidth = true;
							while(stillGrowingWidth && x + width < topX )
							{
								for (int h=0; h<height && stillGrowingWidth; h++)
								{
									if (! free[x + width][y + h] )
										stillGrowingWidth = false;
								}
								if (stillGrowingWidth)
									width ++;
							}
							// Area is in pixels: 4 x 3 free cells give 4*3*20*20 = 4800.
							area = ((width * height) * step) * step;
							if (area > bigArea)
							{
								// Do not allow squashed rectangles to count, we want those filler pictures in open space, not slivers.
								if (width <= height * 2 && height <= width * 2)
								{
									bigArea = area;
									bigRect = new Rectangle2D.Double(x * step, y * step, width * step, height * step);
								}
							}
						}
					}
				}
			}



			// Starting with a random picture, place one in the middle of that space.
			if (bigRect == null)
				return;

			// Only one picture is placed per call. The search starts at a random index and takes
			// the first picture that fits, centered in bigRect, without touching country bounds or
			// other pictures and with positive x and y.
			boolean placedImage = false;
			int start = rand.nextInt(fillerImages.length);
			for (int fi=0; fi<fillerImages.length && ! placedImage; fi++)
			{
				int f = (fi + start) % fillerImages.length;
				if (fillerPoints[f] == null)
				{
					Rectangle2D fillerRect = new Rectangle2D.Double(bigRect.getCenterX() - fillerImages[f].getIconWidth()/2, 
							bigRect.getCenterY() - fillerImages[f].getIconHeight()/2, 
							fillerImages[f].getIconWidth(), fillerImages[f].getIconHeight());
					if ( rectIsClearOfStuff(fillerRect) && fillerRect.getX() > 0 && fillerRect.getY() > 0 )
					{
						fillerPoints[f] = new Point2D.Double( fillerRect.getX(), fillerRect.getY() );
						placedImage = true;
					}
				}
			}
		} catch (Exception e)
		{
			SS.debug(e);
		}

	}

	Rectangle2D bigRect;

	/** Used for placing filler pictures: returns the code for the shape the give point is within, or -1 */
	private int isInShapes( Point2D p)
	{
		for (int i=0; i<shapes.length; i++)
		{
			if ( shapeBounds[i].contains(p) && shapes[i].contains(p) ) 
				return i;
		}	
		return -1;
	}

	private boolean rectIsClearOfStuff(Rectangle2D r)
	{ 
		for (int i=0; i<shapes.length; i++)
		{		
			// Country bounding boxes are tested, not the shapes, so a picture stays clear of any
			// country's whole box.
			if ( r.intersects(shapeBounds[i]) )
				return false;
		}

		for (int f=0; f < fillerImages.length; f++)
		{
			if ( fillerPoints[f] != null &&
					r.intersects( new Rectangle2D.Double( fillerPoints[f].getX(), fillerPoints[f].getY(), 
							fillerImages[f].getIconWidth(), fillerImages[f].getIconHeight() ) ) )
				return false;
		}

		return true;
	}

	private boolean conflictsWithFiller(Rectangle placerRect)
	{
		Rectangle2D bufferRect = new Rectangle2D.Double( placerRect.getX() - placerRect.getWidth(), 
				placerRect.getY() - placerRect.getHeight(), 
				placerRect.getWidth() * 3, placerRect.getHeight() * 3 );

		for (int f=0; f < fillerImages.length; f++)
		{
			if ( fillerPoints[f] != null &&
					bufferRect.intersects( fillerPoints[f].getX(), fillerPoints[f].getY(), 
							fillerImages[f].getIconWidth(), fillerImages[f].getIconHeight() ) )
				return true;
		}

		return false;
	}



	public void lostServer()
	{
		gameOverText = "No connection to host";
		selectCountry(-1);
		repaint();
	}

	// The game is over. End it with a flourish!
	public void gameOver(String endText)
	{
		gameOverText = StringTool.wrapLines(endText, 50);
		repaint();
		selectCountry(-1);
		if (PrefsCache.useSound  &&  Prefs.getBoolean("soundGameOver", true))
		{
			gameOverSound.play();
		}
		//If the explosions pref is on, we do some explosions at the end:
		if(PrefsCache.explosions > 0)
		{
			// Twenty threads sleep 0, 160, ..., 3040 ms and then pass randomExplosion to the event
			// dispatch thread with invokeLater, so the display lasts about three seconds.
			int millisHence = 0; //The number of milliseconds from now
			explosionsLeft=20;
			//set out 20 explosions, 160 milliseconds apart
			while(explosionsLeft > 0)
			{
				final int explosionDelay = millisHence;
				(new Thread("LuxView-gameover-explosions")
				{
					public void run()
					{
						try { Thread.sleep(explosionDelay); }
						catch(Exception e) {}
						SwingUtilities.invokeLater
						(
								new Runnable()
								{
									public void run() { randomExplosion(null); }
								}
						);
					}
				}
						).start();

				millisHence += 160;

				//Decrement our count
				explosionsLeft--;
			}
		}
	}





	// Explode a random country.
	// This takes any old Object, so it can be called as a callback.
	public void randomExplosion(Object dummy)
	{
		int code = rand.nextInt( shapes.length );
		explode(code);
	}

	public void explode(int code)
	{
		if (PrefsCache.explosionSound)
			explosionSound();

		if (PrefsCache.explosions > 0)
		{
			// Setting 1 gives one explosion half of the time. Setting 3 gives one, plus a second
			// half of the time. Setting 4 always gives two. Any other positive value gives one.
			switch (PrefsCache.explosions) 
			{
			case 1: if (rand.nextBoolean() ) orderExplosion(code);
			break;
			case 3: orderExplosion(code);
			if ( rand.nextBoolean() ) orderExplosion(code);
			break;
			case 4: orderExplosion(code); orderExplosion(code);
			break;
			default: orderExplosion(code); break;
			}
		}
	}

	private void orderExplosion(int code)
	{
		Point loc = new Point( (int) shapeBounds[code].getX() + rand.nextInt( (int) shapeBounds[code].getWidth() ), 
				(int) shapeBounds[code].getY() + rand.nextInt( (int) shapeBounds[code].getHeight() ) );
		orderExplosionAtPoint(loc);
	}
	private void orderExplosionAtPoint(Point loc)
	{
		// Find an open slot for this guy:
		synchronized (dirtyRectLock)
		{
			// The search starts at a random slot and wraps around. When all 20 slots are busy the
			// explosion is dropped.
			int start = rand.nextInt(animationPoint.length);
			int i;
			for (int c = 0; c < animationPoint.length; c ++)
			{
				i = (start + c) % animationPoint.length;
				if (animationPoint[i] == null)
				{
					animationFrameCount[i] = 0;

					// And choose a random animation to use for it:
					int aniChoice = rand.nextInt( explosionFramesArrays.length );
					animationNumber[i] = aniChoice;

					// Center the animation on the given point:
					animationPoint[i] = new Point(loc.x - animationFrameSize[animationNumber[i]].width  / 2, 
							loc.y - animationFrameSize[animationNumber[i]].height / 2); 

					return;
				}
			}
		}
	}

	private int framecount = 0;
	// Called for each animation tick
	public void advanceFrames()
	{
		framecount ++;
		// framecount cycles through 0 to 29.
		if (framecount > 29)
		{
			framecount = 0;
		}

		// Repaint only the areas of the animations (and anything else marked dirty):
		synchronized( dirtyRectLock )
		{
			// The whole update runs under dirtyRectLock, so marks added from other threads
			// (setCountryOwner, orderExplosionAtPoint, dirtyRect) cannot be lost between reading
			// and clearing dirtyRect.
			Rectangle redrawArea = null;

			boolean fullExplosions  = PrefsCache.fullExplosions;
			for (int i=0; i < animationPoint.length; i++)
			{
				if (animationPoint[i] != null)
				{	
					// Advance this frame and find out the redraw area:
					if ( fullExplosions )
						animationFrameCount[i] += 1;
					else
						animationFrameCount[i] += 2;

					if ( redrawArea == null )
						redrawArea = new Rectangle( animationPoint[i], animationFrameSize[ animationNumber[i] ] );
					else
						redrawArea = redrawArea.union( new Rectangle( animationPoint[i], animationFrameSize[ animationNumber[i] ] ) );

					// Do we need to stop this animation?
					if (animationFrameCount[i] >= animationFrameNumber[ animationNumber[i] ])
					{
						animationPoint[i] = null;
					}
				}
			}

			// Also fade out flashing continents:
			if ( flashContinents.size() > 0)
			{
				// At 0.015 per tick, a flash that starts at alpha 1.0 drops below zero after 67
				// ticks, and the list is then cleared.
				flashContinentAlpha -= 0.015f;

				redrawArea = addFlashingContinentsToRedrawArea(redrawArea);

				if (flashContinentAlpha < 0) flashContinents.clear();
			}

			if ( redrawArea != null )
			{
				if ( dirtyRect == null )
					dirtyRect = redrawArea;
				else
					dirtyRect = dirtyRect.union(redrawArea);
			}

			if ( dirtyRect != null )
			{
				repaint(dirtyRect);
				dirtyRect = null;
			}
		}

		control.armySelector.tick();
	} // ends big repainting function.

	private Rectangle addFlashingContinentsToRedrawArea(Rectangle redrawArea ) 
	{
		for(int i=0;i<flashContinents.size();i++){	
			Rectangle continentRect = new Rectangle(continentBounds(((Integer)flashContinents.get(i)).intValue()));
			if ( redrawArea == null )
				redrawArea = continentRect;
			else	
				redrawArea = redrawArea.union(continentRect);
		}

		return redrawArea;
	}


	/**
	 * The union of the member countries' bounds plus the label box, cached in contBounds.
	 * prepareToResizeMap and setContinentLabelLocation clear the cache. A missing label location
	 * defaults to the center of the countries.
	 */
	private Rectangle continentBounds(int cont)
	{
		if (contBounds[cont] == null)
		{
			Rectangle result = null;
			for (int i=0; i<contCodes.length; i++)
			{
				if (contCodes[i] == cont)
				{
					if (null == result)
						result = new Rectangle(shapeBounds[i]);
					else
						result = result.union(shapeBounds[i]);
				}
			}
			if (contLabelLocation[cont] == null)
				contLabelLocation[cont] = new Point( (int) result.getCenterX(), (int) result.getCenterY() );

			String contTitle = continentName(cont) + 
			(control.ops.shortContinentLabels() ? "" : "\n" + bonusString) + 
			": " + 
			control.world.getBoard().getContinentBonus(cont);
			// include the continent label in the bounds
			Rectangle labelRect = GraphicsTool.getBoxedStringRectangle(LuxView.arial24, contTitle, contLabelLocation[cont].x, contLabelLocation[cont].y, 10, 2, null, null, 2, null);
			result = result.union(labelRect);
			contBounds[cont] = result;
		}
		return contBounds[cont];
	}

	// Play an explosion sound that is not already playing:
	private void explosionSound()
	{
		// Starts at a random sound and plays the first one not already playing. With all ten busy,
		// no sound plays.
		int offset = rand.nextInt( explosionSounds.length );
		for (int i=0; i < explosionSounds.length; i++)
		{
			if ( ! explosionSounds[ (offset + i) % explosionSounds.length ].isActive() )
			{
				explosionSounds[ (offset + i) % explosionSounds.length ].play();
				return;
			}
		}
	}


	// When done with this luxView, call this so it turns off it's animations:
	void kill()
	{
		removeMouseListener(this);
		removeMouseMotionListener(this);
		removeKeyListener(this);
		try
		{
			control.viewManager.removeObserver(LuxView.this);
		}
		catch(Exception e){}
		control = null;
		// Once removed, the static reloadTheme and setBorderWidth no longer reach this view.
		luxViews.remove(this);

		Ticker.stopMeTicking(this);

		if (flashTimer != null)
		{
			flashTimer.cancel();
			flashTimer = null;
		}

		mapBackground = null;
		contLabelLocation = null;
		contName   = null;
		shapeBounds  = null;
		shapes = null;
		background = null;
		foreground = null;
		overground = null;
		fillerImages = null;
		armies = null;
		colors  = null;
		ownerCode  = null;
		contCodes = null;

		activeCountrySound.stopLooping();
	}



	private void debug(Object text)
	{
		System.out.println("LuxView: "+text);
	}




	// The dirty screen area. Instead of drawing the whole map every frame, we only repaint this region.
	private Object dirtyRectLock = new Object();
	private Rectangle dirtyRect = null;
	private BufferedImage mapBackground;
	private BufferedImage mapBackgroundCards;
	private final Object compositeLock = new Object(); // guards building the composites in paint and in the background
	private void dirtyRect(Rectangle r)
	{
		synchronized(dirtyRectLock)
		{
			// The first rectangle is stored by reference and may be a shapeBounds or cardRect
			// entry. union always builds a new Rectangle and repaint(Rectangle) works on a copy,
			// so the stored bounds are never changed.
			if ( dirtyRect == null )
				dirtyRect = r;
			else
				dirtyRect = r.union(dirtyRect);
		}
	}
	public void repaint(Rectangle r)
	{
		// Works on a copy because callers pass shapeBounds and card rectangles directly, and grow
		// would otherwise enlarge them in place. A 10x13 area becomes 70x73 after growing by 30
		// pixels on every side.
		r = new Rectangle(r);
		r.grow(30,30);
		// make sure small areas get at least a 40 pixel margin:
		if (r.height < 40)
			r.grow(0, 40 - r.height);
		if (r.width < 40)
			r.grow(40 - r.width, 0);

		super.repaint(r);
	}

	public void paintComponent(Graphics badg)
	{
		if (PrefsCache.superfast) return;

		Graphics2D g =  (Graphics2D) badg;

		// Always black up the background first, otherwise repaints look in pieces.
		g.setColor(Color.BLACK);
		g.fill( g.getClipBounds() );

		g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING , RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		// While loadText is set, only the message is drawn.
		if (loadText != null)
		{
			try
			{
				g.setFont(arial24);
				GraphicsTool.drawBoxedString(g, loadText, getWidth()/2, getHeight()/2, 0, 0, Color.BLACK, Color.BLACK, 0, new Color(100,116,235));
				return;
			}
			catch(Exception e)
			{
				debug("Lux -> quick change of loadText caught");
			}
		}


		// Draw the cached background image first (creating it if needed):
		if (! cardsMode) 
		{
			// The composite is built here if createBackgroundComposite or the background thread
			// has not built it yet.
			synchronized (compositeLock)
			{
				if ( mapBackground == null )
					mapBackground = createBackgroundImage(g, false);
			}

			g.drawImage( mapBackground, 0, 0, mapWidth, mapHeight, null );
		}
		else
		{
			synchronized (compositeLock)
			{
				if ( mapBackgroundCards == null )
					mapBackgroundCards = createBackgroundImage(g, true);
			}

			g.drawImage(mapBackgroundCards, 0, 0, mapWidth, mapHeight, null);
		}


		// collect up the shapes we need to redraw at this clip:
		for (int i=0; i<shapes.length; i++)
		{
			// A country is redrawn when its bounds, widened by 50 pixels on each side, meet the
			// clip. This way army figures and bubbles drawn around the army location, which can
			// stick out of the shape, are repainted too. The later passes of this method only
			// touch countries flagged here.
			redrawMemory[i] = g.hitClip( shapeBounds[i].x - 50, shapeBounds[i].y - 50, shapeBounds[i].width + 100, shapeBounds[i].height + 100 );
		}

		if (cardsMode)
		{

			// In cards mode every country is dimmed. Only the countries on the shown cards get
			// their continent border and a solid owner fill.
			dimmedShapes(g, 0.5f);

			// Draw the country fill and border:
			for (int i=0; i<cards.length; i++)
			{
				int code = cards[i].getCode();
				if (code != -1)
				{
					g.setColor( contColors[contCodes[code]] );
					g.setStroke( new BasicStroke(borderWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) );
					g.draw(shapes[code]);
				}
			}
			for (int i=0; i<cards.length; i++)
			{
				int code = cards[i].getCode();
				if (code != -1)
				{
					{
						g.setColor( GraphicsTool.solid(colors[ownerCode[code] ]) );
						g.fill(shapes[code]);
					}
				}
			}
			// Draw the overground image over the shapes:
			drawOverground(g);
			// And card mode goodies:
			for (int i=0; i<cards.length; i++)
			{
				int code = cards[i].getCode();
				int symbol = cards[i].getSymbol();
				if (symbol == -1)
					symbol = 3;

				if ( cardHighlight[i] )
				{
					g.drawImage(hilightedCards[symbol], cardRect[i].x, cardRect[i].y, null);
				}
				else
				{
					g.drawImage(normalCards[symbol],    cardRect[i].x, cardRect[i].y, null);
				}
				String wrappedCardName  = GraphicsTool.wrapString(cardName[i], (int) cardSize.getWidth() - 32, g.getFont());
				// Names that fit on one line are centered near the card top. Longer ones are
				// wrapped into a box near the card's corner.
				if (StringTool.countLines(wrappedCardName) < 2)
				{
					GraphicsTool.drawEngravedString( g, GraphicsTool.wrapString(cardName[i], (int) cardSize.getWidth(),       g.getFont())
							,  cardRect[i].x + (int) cardSize.getWidth()/ 2 - g.getFontMetrics().stringWidth(cardName[i])/2
							,  cardRect[i].y + 34);
				}
				else
				{
					GraphicsTool.drawBoxedStringCorneredAt(g, wrappedCardName, cardRect[i].x+20, cardRect[i].y+20, 0, 0,
							new Color(0,0,0,0), new Color(0,0,0,0), 0, Color.BLACK, true );
				}
			}
			drawHelperText(g);
			drawExplosions(g);
			return;
		}

		for (int i=0; i<shapes.length; i++)
		{ 
			if (redrawMemory[i])
			{
				if (continentMode) // Color each country by its continent
				{
					g.setColor( GraphicsTool.transparent(contColors[contCodes[i]], 0.75f) );

				}
				else
				{
					if (ownerCode[i] == -1)
					{
						g.setColor( GraphicsTool.transparent(Color.WHITE, .75f) );
					}
					else if (flashContinentOn( contCodes[i] ) ) 
					{
						// A flashing continent's countries get the owner color first and then the
						// continent color faded by flashContinentAlpha over it.
						g.setColor(colors[ownerCode[i]]);
						g.fill(shapes[i]);
						g.setColor( GraphicsTool.transparent(contColors[contCodes[i]], .75f * flashContinentAlpha) );
					} 
					else 
					{
						g.setColor(colors[ownerCode[i]]);
					}
				}
				g.fill( shapes[i] );


				if( i == selectedCountry && ! continentMode  )
				{
					g.setColor( flashingColor );
					g.fill( shapes[i] );
				}

				// Missing army locations are computed once from the shape center.
				// prepareToResizeMap clears them again.
				if( armyLocation[i] == null )
				{
					Point2D p2d = GraphicsTool.getCenterOfShape( shapes[i] );
					armyLocation[i] = new Point( (int) p2d.getX(), (int) p2d.getY() );
				}
			}

		} // Ends the for loop that draws each country

		GraphicsTool.drawLines(g, aboveLines, linesColor);
		drawOverground(g);


		if (gameOverText != null)
		{
			if (mapWidth > 650)
				g.setFont(arial32);
			else
				g.setFont(arial24);

			// The border color comes from the owner of country 0, or black when it is unowned.
			int colorCode = ownerCode[0];
			Color borderColor;
			if(colorCode == -1) {
				borderColor = Color.BLACK;
			}
			else {
				borderColor = colors[ownerCode[0]];
			}

			GraphicsTool.drawBoxedString(g, gameOverText, mapWidth/2, mapHeight/2, 20, borderColor, 4);
			if(winningImage != null) {
				g.drawImage(winningImage, mapWidth/2+100, mapHeight/2 - 100, null );
			}
			drawExplosions(g);

			return;
		}

		boolean showContLabels = true;
		if (continentMode)
		{
			if (showContLabels)
			{

				g.setFont(arial24);
				for (int cont=0; cont<contColors.length; cont++)
				{
					if ( control.world.getBoard().getContinentBonus(cont) != 0 )
					{
						String contTitle = continentName(cont) +
						(control.ops.shortContinentLabels() ? "" : "\n" + bonusString) + 
						": " + 
						control.world.getBoard().getContinentBonus(cont);
						if (contLabelLocation[cont] == null)
						{
							contLabelLocation[cont] = new Point( (int) continentBounds(cont).getCenterX(), (int) continentBounds(cont).getCenterY() );
						}

						Color contrastingBase = GraphicsTool.getContrastingBase(contColors[cont]);
						Color contrastingBaseOpposite = (contrastingBase==Color.BLACK) ? Color.WHITE : Color.BLACK;
						GraphicsTool.drawBoxedString(g, contTitle, contLabelLocation[cont].x, contLabelLocation[cont].y, 10, 2,
								GraphicsTool.transparent(contrastingBaseOpposite, 0.4f),
								contColors[cont], 2, contrastingBase );
					}
				}

				drawHelperText(g);
				drawExplosions(g);
			}
			return;
		} // ends continentMode


		// These can be toggled off
		if (PrefsCache.showArmyGraphics)
			for (int i=0; i<shapes.length; i++)
			{
				// A country with one army shows no figure when oneLessArmy is on or the country is
				// unowned. This test matches the one in the bubble loop below.
				if (redrawMemory[i] && (armies[i] > 1 || (armies[i] == 1 && ! PrefsCache.oneLessArmy && ownerCode[i] != -1) ) )
				{
					//Draw Army Graphics
					if (currentArmySet == 0)
					{
						// Countries of a continent named "water" always use the armyGuy9 figure,
						// whatever their army count.
						if ( "water".equalsIgnoreCase( control.world.getBoard().getContinentName(control.world.countries[i].getContinent()) ) )
						{
							g.drawImage(armyGuy9[ownerCode[i]], armyLocation[i].x - 27 , armyLocation[i].y - 30, null);
						}
						else if ( armies[i] < 6 )
						{
							g.drawImage(armyGuy1[ownerCode[i]], armyLocation[i].x - 30, armyLocation[i].y - 26, null);								
						}
						else if ( armies[i] < 11 )
						{
							g.drawImage(armyGuy2[ownerCode[i]], armyLocation[i].x - 29, armyLocation[i].y - 26, null);								
						}
						else if ( armies[i] < 26 )
						{
							g.drawImage(armyGuy3[ownerCode[i]], armyLocation[i].x - 18, armyLocation[i].y - 31, null);								
						}
						else if ( armies[i] < 51 )
						{
							g.drawImage(armyGuy4[ownerCode[i]], armyLocation[i].x - 27, armyLocation[i].y - 35, null);								
						}
						else if ( armies[i] < 76 )
						{
							g.drawImage(armyGuy5[ownerCode[i]], armyLocation[i].x - 27, armyLocation[i].y - 40, null);								
						}
						else if ( armies[i] < 101 )
						{
							g.drawImage(armyGuy6[ownerCode[i]], armyLocation[i].x - 15, armyLocation[i].y - 35, null);								
						}
						else if ( armies[i] < 201 )
						{
							g.drawImage(armyGuy7[ownerCode[i]], armyLocation[i].x - 37, armyLocation[i].y - 25, null);								
							// From 151 to 200 armies a second figure is drawn 11 pixels lower.
							if( armies[i] > 150){
								g.drawImage(armyGuy7[ownerCode[i]], armyLocation[i].x - 40, armyLocation[i].y - 14, null);								
							}
						}
						else
						{
							g.drawImage(armyGuy8[ownerCode[i]], armyLocation[i].x - 32, armyLocation[i].y - 40, null);
							g.drawImage(armyGuy8[ownerCode[i]], armyLocation[i].x + 5, armyLocation[i].y - 40, null);
						}
					}
					else if ( currentArmySet == 1 || currentArmySet == 2 )
					{
						if ( "water".equalsIgnoreCase( control.world.getBoard().getContinentName(control.world.countries[i].getContinent()) ) )
						{
							if( control.ops.boardFile.armySet() == 2)
								g.drawImage(armyGuy9[ownerCode[i]], armyLocation[i].x -  7, armyLocation[i].y - 30, null);
							else
								g.drawImage(armyGuy9[ownerCode[i]], armyLocation[i].x - 27, armyLocation[i].y - 30, null);
						}
						else if ( armies[i] < 11 )
						{
							g.drawImage(armyGuy1[ownerCode[i]], armyLocation[i].x - 27 , armyLocation[i].y - 30, null);								
						}
						else if ( armies[i] < 26 )
						{
							g.drawImage(armyGuy2[ownerCode[i]], armyLocation[i].x - 17 , armyLocation[i].y - 35, null);								
						}
						else if ( armies[i] < 51 )
						{
							g.drawImage(armyGuy3[ownerCode[i]], armyLocation[i].x - 20, armyLocation[i].y - 37, null);								
						}
						else if ( armies[i] < 76 )
						{
							g.drawImage(armyGuy4[ownerCode[i]], armyLocation[i].x - 20, armyLocation[i].y - 40, null);								
						}
						else if ( armies[i] < 101 )
						{
							g.drawImage(armyGuy5[ownerCode[i]], armyLocation[i].x - 18, armyLocation[i].y - 40, null);								
						}
						else if ( armies[i] < 151 )
						{
							g.drawImage(armyGuy6[ownerCode[i]], armyLocation[i].x - 25, armyLocation[i].y - 40, null);								
						}
						else if ( armies[i] < 201 )
						{
							g.drawImage(armyGuy7[ownerCode[i]], armyLocation[i].x - 28, armyLocation[i].y - 40, null);								
						}
						else
						{
							g.drawImage(armyGuy8[ownerCode[i]], armyLocation[i].x - 28, armyLocation[i].y - 40, null);								
						}
					}
					else if( currentArmySet == 7 )
					{
						if ( "water".equalsIgnoreCase( control.world.getBoard().getContinentName(control.world.countries[i].getContinent()) ) )
						{
							g.drawImage(armyGuy9[ownerCode[i]], armyLocation[i].x - 27, armyLocation[i].y - 30, null);
						}
						else if ( armies[i] < 11 )
						{
							g.drawImage(armyGuy1[ownerCode[i]], armyLocation[i].x - 28, armyLocation[i].y - 33, null);								
						}
						else if ( armies[i] < 26 ) // 25
						{
							g.drawImage(armyGuy2[ownerCode[i]], armyLocation[i].x - 28, armyLocation[i].y - 30, null);								
						}
						else if ( armies[i] < 51 ) // 50
						{
							g.drawImage(armyGuy3[ownerCode[i]], armyLocation[i].x - 25, armyLocation[i].y - 30, null);								
						}
						else if ( armies[i] < 76 ) // 75
						{
							g.drawImage(armyGuy4[ownerCode[i]], armyLocation[i].x - 18, armyLocation[i].y - 24, null);								
						}
						else if ( armies[i] < 101 ) // 100
						{
							g.drawImage(armyGuy5[ownerCode[i]], armyLocation[i].x - 28, armyLocation[i].y - 30, null);								
						}
						else if ( armies[i] < 151 ) // 150
						{
							g.drawImage(armyGuy6[ownerCode[i]], armyLocation[i].x - 30, armyLocation[i].y - 30, null);								
						}
						else if ( armies[i] < 201 ) // 200
						{
							g.drawImage(armyGuy7[ownerCode[i]], armyLocation[i].x -  6, armyLocation[i].y - 40, null);								
						}
						else
						{
							g.drawImage(armyGuy8[ownerCode[i]], armyLocation[i].x - 25, armyLocation[i].y - 41, null);								
						}
					}
					else if( currentArmySet == 8 )
					{
						if ( "water".equalsIgnoreCase( control.world.getBoard().getContinentName(control.world.countries[i].getContinent()) ) )
						{
							g.drawImage(armyGuy9[ownerCode[i]], armyLocation[i].x - 27, armyLocation[i].y - 30, null);
						}
						else if ( armies[i] < 11 )
						{
							g.drawImage(armyGuy1[ownerCode[i]], armyLocation[i].x - 14, armyLocation[i].y - 35, null);								
						}
						else if ( armies[i] < 26 ) // 25
						{
							g.drawImage(armyGuy2[ownerCode[i]], armyLocation[i].x - 19, armyLocation[i].y - 35, null);								
						}
						else if ( armies[i] < 51 ) // 50
						{
							g.drawImage(armyGuy3[ownerCode[i]], armyLocation[i].x - 20, armyLocation[i].y - 37, null);								
						}
						else if ( armies[i] < 76 ) // 75
						{
							g.drawImage(armyGuy4[ownerCode[i]], armyLocation[i].x - 20, armyLocation[i].y - 40, null);								
						}
						else if ( armies[i] < 101 ) // 100
						{
							g.drawImage(armyGuy5[ownerCode[i]], armyLocation[i].x - 18, armyLocation[i].y - 40, null);								
						}
						else if ( armies[i] < 151 ) // 150
						{
							g.drawImage(armyGuy6[ownerCode[i]], armyLocation[i].x - 15, armyLocation[i].y - 40, null);								
						}
						else if ( armies[i] < 201 ) // 200
						{
							g.drawImage(armyGuy7[ownerCode[i]], armyLocation[i].x - 28, armyLocation[i].y - 40, null);								
						}
						else
						{
							g.drawImage(armyGuy8[ownerCode[i]], armyLocation[i].x - 28, armyLocation[i].y - 40, null);								
						}
					}
					else if( currentArmySet == 3 )
					{
						// No image
					}
					else
					{
						if ( "water".equalsIgnoreCase( control.world.getBoard().getContinentName(control.world.countries[i].getContinent()) ) )
						{
							g.drawImage(armyGuy9[ownerCode[i]], armyLocation[i].x - 27, armyLocation[i].y - 30, null);
						}
						else if ( armies[i] < 11 )
						{
							g.drawImage(armyGuy1[ownerCode[i]], armyLocation[i].x - 7 , armyLocation[i].y - 35, null);								
						}
						else if ( armies[i] < 26 )
						{
							g.drawImage(armyGuy2[ownerCode[i]], armyLocation[i].x - 23, armyLocation[i].y - 35, null);								
						}
						else if ( armies[i] < 51 )
						{
							g.drawImage(armyGuy3[ownerCode[i]], armyLocation[i].x - 20, armyLocation[i].y - 37, null);								
						}
						else if ( armies[i] < 76 )
						{
							g.drawImage(armyGuy4[ownerCode[i]], armyLocation[i].x - 20, armyLocation[i].y - 40, null);								
						}
						else if ( armies[i] < 101 )
						{
							g.drawImage(armyGuy5[ownerCode[i]], armyLocation[i].x - 18, armyLocation[i].y - 40, null);								
						}
						else if ( armies[i] < 151 )
						{
							g.drawImage(armyGuy6[ownerCode[i]], armyLocation[i].x - 15, armyLocation[i].y - 40, null);								
						}
						else if ( armies[i] < 201 )
						{
							g.drawImage(armyGuy7[ownerCode[i]], armyLocation[i].x - 28, armyLocation[i].y - 40, null);								
						}
						else
						{
							g.drawImage(armyGuy8[ownerCode[i]], armyLocation[i].x - 28, armyLocation[i].y - 40, null);								
						}
					}
				} // ends redrawMemory
			} // ends for-shapes

		// Arrow from 'arrowFromCountry' to the target countries
		if ( arrowFromCountry != -1 && ! continentMode )
		{
			g.setColor( new Color(190, 20, 20, 204) );
			// Either one target country, or every country in arrowToCountryArray.
			if (arrowToCountryArray == null)
				GraphicsTool.drawArrowImageConnectingPoints( g, armyLocation[arrowFromCountry], armyLocation[arrowToCountry], arrowDoubleEnded );
			else 
			{
				for (int i=0; i<arrowToCountryArray.length; i++)
					GraphicsTool.drawArrowImageConnectingPoints( g, armyLocation[arrowFromCountry], armyLocation[arrowToCountryArray[i]], arrowDoubleEnded );
			}
		}

		// draw line from mouseover country to connected countries
		if ( mouseOverCountry != -1 && mouseOverCountry != arrowFromCountry && ! continentMode )
		{
			g.setColor(Color.GRAY);
			for (int i=0; i<mouseOverCountryConnected.length; i++)
				GraphicsTool.drawArrowImageConnectingPoints( g, armyLocation[mouseOverCountry], armyLocation[mouseOverCountryConnected[i]], true );
		}

		// draw the army numbers over their bubbles:
		g.setFont(sansSerifBold12);
		for (int i=0; i<shapes.length; i++)
		{
			if (redrawMemory[i] && (armies[i] > 1 || (armies[i] == 1 && ! PrefsCache.oneLessArmy && ownerCode[i] != -1) ) )
			{
				int showNum;
				if (PrefsCache.oneLessArmy)
					showNum = armies[i] - 1;
				else
					showNum = armies[i];

				if (showNum < 10)
				{
					g.drawImage(bubble1[ownerCode[i]], armyLocation[i].x - 8, armyLocation[i].y - 16, null);
				}
				else if (showNum < 100)
				{
					g.drawImage(bubble2[ownerCode[i]], armyLocation[i].x - 4, armyLocation[i].y - 14, null);
				}
				else if (showNum < 1000)
				{
					g.drawImage(bubble3[ownerCode[i]], armyLocation[i].x - 3, armyLocation[i].y - 14, null);
				}
				else if (showNum < 10000)
				{
					g.drawImage(bubble4[ownerCode[i]], armyLocation[i].x - 5, armyLocation[i].y - 14, null);
				}				
				else if (showNum < 100000)
				{
					g.drawImage(bubble5[ownerCode[i]], armyLocation[i].x - 5, armyLocation[i].y - 14, null);
				}				
				else if (showNum < 1000000)
				{
					g.drawImage(bubble4[ownerCode[i]], armyLocation[i].x - 3, armyLocation[i].y - 14, null);
				}				
				else
				{
					g.drawImage(bubble5[ownerCode[i]], armyLocation[i].x - 4, armyLocation[i].y - 14, null);
				}
				// Black or white, whatever contrasts with the owner's player color:
				g.setColor( GraphicsTool.getContrastingBase(colors[ownerCode[i]], 0.6f) );

				// Below 100000 the full number is drawn. Up to 9999999 it is shown in thousands,
				// so 250000 shows "250k". Above that it is shown in millions, so 12345678 shows
				// "12M".
				if (showNum < 100000)
				{
					g.drawString(String.valueOf(showNum), armyLocation[i].x, armyLocation[i].y);
				}
				else if (showNum < 10000000)
				{
					g.drawString(String.valueOf(showNum/1000) + "k", armyLocation[i].x, armyLocation[i].y);
				}
				else
				{
					g.drawString(String.valueOf(showNum/1000000) + "M", armyLocation[i].x, armyLocation[i].y);
				}
			}
		}

		for(int i=0;i<flashContinents.size();i++){
		int localFlashContinent = ((Integer)flashContinents.get(i)).intValue();
		float localFlashContinentAlpha = flashContinentAlpha;
		if (localFlashContinent > -1 && localFlashContinentAlpha > 0) 
		{
			g.setFont(arial24);

			String contTitle = continentName( localFlashContinent ) + 
			(control.ops.shortContinentLabels() ? "" : "\n" + bonusString) + 
			": " + 
			control.world.getBoard().getContinentBonus( localFlashContinent );
			if (contLabelLocation[ localFlashContinent ] == null)
			{
				contLabelLocation[ localFlashContinent ] = new Point( (int) continentBounds( localFlashContinent ).getCenterX(), 
						(int) continentBounds( localFlashContinent ).getCenterY() );
			}

			Color contrastingBase = GraphicsTool.getContrastingBase(contColors[localFlashContinent]);
			Color contrastingBaseOpposite = (contrastingBase==Color.BLACK) ? Color.WHITE : Color.BLACK;
			GraphicsTool.drawBoxedString(g, contTitle, contLabelLocation[localFlashContinent].x, contLabelLocation[localFlashContinent].y, 10, 2,
					GraphicsTool.transparent(contrastingBaseOpposite, 0.4f*localFlashContinentAlpha),
					GraphicsTool.transparent(contColors[localFlashContinent], localFlashContinentAlpha),// the inside of the box 
					2, GraphicsTool.transparent(contrastingBase, localFlashContinentAlpha));// the coloring around the edge of the box
		}
		}
		drawHelperText(g);

		drawExplosions(g);
	}

	/**
	 * Shows or removes the player info panel inside the map.
	 * @param drawInfoPanelNew
	 */
	public void setContainsPlayerInfo(boolean drawInfoPanelNew)
	{
		if (drawInfoPanelNew)
		{
			infoPanel = control.getPlayerInfoViewForSlaveMode();
			// The location is looked up per board first, then in the board file, then, for
			// generated boards only, per generator.
			String pointString = Prefs.get("PI_" + control.ops.boardName(), null);
			if (pointString == null || "".equals(pointString))
			{
				// If a custom board comes bundled with a playerInfoLocation, use it.
				pointString = control.ops.boardFile.playerInfoLocation();
				if ("".equals(pointString)) pointString = null;
			}

			// Generated boards use the location saved for their generator:
			if (! control.ops.customBoard  &&  pointString == null)
			{
				pointString = Prefs.get("PIg_" + control.ops.generatorName(), null);
			}

			if (pointString != null)
			{
				// When the map size changes, scale the location to match:
				if (mapWidth != control.ops.width)
				{
					Point p = GraphicsTool.pointFromString(pointString);
					p.setLocation(p.x * resizePercent, p.y * resizePercent);
					pointString = GraphicsTool.stringFromPoint(p);
				}
			}
			if (pointString == null)
			{
				// By default put it in the top-left corner
				if (control.ops.customBoard)
					infoPanel.setLocation(-2, -2);// So its border lines up with the map edge.
			}
			else
			{
				Point p = GraphicsTool.pointFromString(pointString);
				// Min values:
				if (p.x < -2)
					p.setLocation(-2, p.y);
				if (p.y < -4)
					p.setLocation(p.x, -2);

				// Max value: the left-most edge is in view again:
				if (p.x > mapWidth)
					p.setLocation(-2, p.y);
				if (p.y > mapHeight)
					p.setLocation(p.x, -2);
				infoPanel.setLocation(p);
			}

			this.add(infoPanel);
		}
		else if (infoPanel != null)
		{
			remove(infoPanel);
			infoPanel = null;
			control.playerInfo.exitSlaveMode();
		}

		this.drawInfoPanel = drawInfoPanelNew;

		repaint();
	}

	boolean drawInfoPanel = false;
	JComponent infoPanel;

	private void drawExplosions(Graphics2D g)
	{
		try
		{
			for (int i=0; i < animationPoint.length; i++)
			{
				if (animationPoint[i] != null)
				{
					g.drawImage( explosionFramesArrays[ animationNumber[i] ] [ animationFrameCount[i] ], animationPoint[i].x, animationPoint[i].y, null );

				}
			}
		}
		catch(Exception e){debug("Lux -> Exception caught in drawing the explosions");}
	}

	private void drawOverground(Graphics2D g)
	{
		try
		{
			if (overground != null)
				g.drawImage(overground, 0, 0, mapWidth, mapHeight, null);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}



	private void drawForeground(Graphics2D g)
	{//we need to clip it down to the shapes
		if ( foreground != null )
		{
			Shape oldClip = g.getClip();
			for (int i=0; i<shapes.length; i++)
			{
				// Here the clip is intersected with each shape and restored after every country.
				g.clip( shapes[i] );
				g.drawImage( foreground, 0, 0, mapWidth, mapHeight, null  );
				g.setClip(oldClip);
			}
		}
	}




	private void drawForeground2(Graphics2D g)
	{//we need to clip it down to the shapes
		if ( foreground != null )
		{
			Shape oldClip = g.getClip();
			// Each shape replaces the clip instead of intersecting it, so every country gets its
			// own piece of the foreground. The old clip is restored at the end.
			g.setClip(null);
			for (int i=0; i<shapes.length; i++)
			{
				g.setClip( shapes[i] );
				g.drawImage( foreground, 0, 0, mapWidth, mapHeight, null  );
			} 
			g.setClip(oldClip);
		}
		else
		{
			debug("LuxView: drawForeground2 called with foreground == null!");			
		}
	}




	private void drawForeground3(Graphics2D g)
	{//fill the shapes with the foreground as a texture
		if (foreground==null )
		{
			debug("LuxView: drawForeground3 called with foreground == null!");
			return;
		}

		GraphicsConfiguration gc = g.getDeviceConfiguration();
		BufferedImage bi = gc.createCompatibleImage(mapWidth, mapHeight, java.awt.Transparency.OPAQUE);
		Graphics2D tG2 = bi.createGraphics();
		tG2.drawImage(foreground, 0, 0, mapWidth, mapHeight, null);
		// The texture covers the whole map from (0,0), so each country shows the part of the
		// foreground under it.
		Paint foregroundPaint = new TexturePaint( bi, new Rectangle(0,0,mapWidth, mapHeight) );
		g.setPaint( foregroundPaint );

		if (shapes == null)	return;
		for (int i=0; i<shapes.length; i++)
		{
			g.fill( shapes[i] );
		}
		foregroundPaint = null;
	}



	// Show the continent mode description only the first time:
	private boolean tutorialContinentMode = true;
	private boolean continentMode = false;
	// Translated text placed before and after the player name in the turn helper text:
	public static String helpBegin;
	public static String helpEnd;
	public void toggleContinentBonuses()
	{
		continentMode = ! continentMode;

		if (continentMode)
		{
			if (tutorialContinentMode)
			{
				tutorialContinentMode = false;
				if (control.ops.continentSequence.increases())
				{
					setHelperText(Translator.getString("Continentmodedescription") + "\n" + Translator.getString("Continentsgoup") + " " + control.ops.continentSequence.longString() + ".");
				}
				else
				{
					setHelperText(Translator.getString("Continentmodedescription") );
				}
			}
		} else
			setHelperText(null);

		repaint();
	}



	/* Sets the helper text, prefixed with the current player's turn */
	public void setHelperTextAfterName(String text)
	{
		if(text==null){
			text="";
		}
		// An empty helpBegin adds no leading space, and a helpEnd starting with an apostrophe
		// joins the name directly. With helpEnd "'s turn" this gives "Player1's turn - text".
		text=helpBegin+(helpBegin.equals("")?"":" ")+control.ops.playerNames[control.world.currentPlayer]+(helpEnd.startsWith("'")?"":" ")+helpEnd+" - "+text;

		if (!text.equals(helperText))
		{
			helperText = text;
			repaint();
		}
	}

	public void setHelperText(String text)
	{
		if (text == null)
		{
			if (helperText == null)
				return;
			helperText = null;
			// Only the 100-pixel strip at the bottom of the map is repainted.
			repaint(new Rectangle(10, mapHeight - 100, mapWidth, 100));
		}
		else if (!text.equals(helperText))
		{
			helperText = text;
			repaint(new Rectangle(10, mapHeight - 100, mapWidth, 100));
		}
	}

	public void addHelperText( String text )
	{
		if (helperText == null)
			helperText = text;
		else
			helperText = helperText + "\n" + text;

		repaint();
	}

	private void drawHelperText(Graphics2D g)
	{
		if (helperText == null) return;
		// No helper text is drawn while gamePhase is -1.
		if (-1 == control.world.gamePhase) return;

		if (SS.isMacintosh)
		{
			g.setFont(lucida13);
		}
		else
		{
			g.setFont(arial12);
		}
		FontMetrics fontMetrics = g.getFontMetrics();

		timerStringWidth = 0;

		String[] lines = new String[StringTool.countLines(helperText)];
		int pos = 0;
		int end;
		int boxWidth = 0;
		// The text is split on newlines, and pos skips the newline after each line.
		for (int i=0; i<lines.length; i++)
		{
			end = helperText.indexOf('\n', pos);
			if (end != -1)
				lines[i] = helperText.substring(pos, end);
			else
				lines[i] = helperText.substring(pos);
			pos += lines[i].length() + 1;
			boxWidth = Math.max(boxWidth, fontMetrics.stringWidth( lines[i] ) );
		}
		int padding = 4;
		int xpadding = 12;
		boxWidth += xpadding;
		if (timerStringWidth != 0)
		{
			boxWidth +=  timerStringWidth +  xpadding /4;  
		}
		int boxHeight = fontMetrics.getHeight()*lines.length + padding;

		// Place the box in the lower left corner of the visible area:
		int baseX = control.getViewportLeft();
		int x = baseX + 2;
		int baseY = control.getViewportBottom();
		int y = baseY - 4 - fontMetrics.getHeight()*lines.length;
		Rectangle2D textBox = new Rectangle2D.Double(x, y, boxWidth, boxHeight);

		g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) );
		g.setColor(Color.BLACK);
		g.draw(textBox);
		g.setColor( GraphicsTool.transparent(Color.WHITE, 0.6f) );
		g.fill(textBox);

		g.setColor(Color.BLACK);
		for (int i=0; i<lines.length; i++)
		{	
			g.drawString( lines[i], x  + xpadding/2, y - 1 + fontMetrics.getHeight()*(i+1) );
		}// ends the For loop that writes text
		//Draw the ticking time here:
		if (timerStringWidth != 0)
		{
			g.setColor(Color.red );
			timerStringX = (int) textBox.getMaxX() - timerStringWidth  - xpadding/4;
			g.drawString( timerString,            		 timerStringX, baseY - 5 );
		}
	}



	/** Fills all the countries to be redrawn with dimmed colors (used in cards mode) */
	private void dimmedShapes(Graphics2D g, float dimmedAlpha)
	{
		for (int i=0; i<shapes.length; i++)
		{ 
			if (redrawMemory[i])
			{
				if (ownerCode[i] == -1)
					g.setColor( GraphicsTool.transparent(Color.WHITE, dimmedAlpha) );
				else
					g.setColor( GraphicsTool.transparent(colors[ownerCode[i]], dimmedAlpha) );

				g.fill( shapes[i] );
			}
		}
	}






	/********************
	 *  Mouse events:
	 ********************/
	public void mousePressed(MouseEvent e)
	{
		// Shift, the middle button and the right button all count as a shift click.
		mouseAction(e, (e.isShiftDown() || e.getButton()==2 || e.getButton()==3) );
		// Focus is only requested when network players are not allowed.
		if( ! control.ops.allowNetworkPlayers )
			requestFocus();
	}

	private int scrollingState=0;
	protected void setScrolling(int newState) 
	{
		scrollingState=newState;
	}
	public void mouseClicked(MouseEvent e) { }
	public void mouseReleased(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) 
	{
		Point exitPoint = SwingUtilities.convertPoint(this, e.getPoint(), getParent());
		// Leaving over the top edge sets scrolling state 1, the left edge 3 and the right edge 4.
		// Leaving at the bottom sets nothing.
		if (exitPoint.getY()<=0)
		{
			setScrolling(1);
		}
		else if (exitPoint.getX() <= 0)
		{
			setScrolling(3);
		}
		else if (exitPoint.getX() > getParent().getWidth())
		{
			setScrolling(4);
		}
	}










	public void mouseAction(MouseEvent e, boolean shiftPressed)
	{
		if ( loadText != null )	return;
		if (continentMode)
		{
			control.toggleContinentBonuses();
			return;
		}

		Point2D loc = e.getPoint();
		if (cardsMode)
		{
			// Card turn-in: was the click point over a card rect? Then toggle its selection (topmost cards first):
			for (int i=cards.length-1; i>-1; i--)
			{
				if (cardRect[i].contains(loc))
				{
					cardHighlight[i] = ! cardHighlight[i];
					cardName[i]      = shapeName( cards[i].getCode() );
					dirtyRect(cardRect[i]);
					return;
				}
			}
			return;
		}

		// Deploy, attack, or maneuver? Look for the map location:
		int selectedArmies = control.armySelector.getNumberSelectedArmies();
		boolean flipTillDeath;
		// Meta only counts together with button 1, because AWT also reports Meta as down for a
		// right-button press.
		flipTillDeath = e.isAltDown() || e.isControlDown() || (e.isMetaDown() && e.getButton() == MouseEvent.BUTTON1);
		// Ctrl or Meta asks for up to 5 armies, Alt for up to 10, and both together for up to 50,
		// each capped at the flux count. A shift click, which also covers middle and right clicks,
		// skips all of this and keeps the selector's amount.
		if (!shiftPressed)
		{
			if (e.isControlDown() || e.isMetaDown())
			{
				selectedArmies = Math.min(5, control.armySelector.getFluxArmies());
			}
			if (e.isAltDown())
			{
				selectedArmies = Math.min(10, control.armySelector.getFluxArmies());
			}
			if ( (e.isControlDown() || e.isMetaDown()) && e.isAltDown())
			{
				selectedArmies = Math.min(50, control.armySelector.getFluxArmies());
			}

			// A held number key divides the armies to place into that many parts:
			if (placingKey > 0 && selectedArmies < 2 && divisionTotalOriginal > 0)
			{
				usedPlacedDividerKey = true;
				usedPlacedDividerKeyCount ++;
				selectedArmies = Math.min( 
						Math.round(divisionTotalOriginal / (float)placingKey) 
						, control.armySelector.getFluxArmies() );
				// When we reach a certain point, give away any remainder with each subsequent click.
				if (usedPlacedDividerKeyCount >= placingKey && control.armySelector.getFluxArmies() - selectedArmies < placingKey)
					selectedArmies = control.armySelector.getFluxArmies();
			}
			else
			{
				usedPlacedDividerKey = false;
				usedPlacedDividerKeyCount = 0;
			}
		}

		int targetCode = getCountryCodeFromPoint(loc);
		if (targetCode != -1)
		{
			control.countryClicked(targetCode, shiftPressed, flipTillDeath, selectedArmies );
		}
	}


	/**
	 * Read and clear: returns true once after a click that used number-key division.
	 */
	public boolean usedPlacedDividerKey()
	{
		boolean wasValue = usedPlacedDividerKey;
		usedPlacedDividerKey = false;
		return wasValue;
	}


	private int placingKey=0;
	private int divisionTotalOriginal=0;
	private int usedPlacedDividerKeyCount=0;  // This is to wait for the LAST country to scatter the last armies, not the next-but-one.
	private boolean usedPlacedDividerKey = false;
	/**
	 * Repeated presses of the same key return early, so divisionTotalOriginal keeps the flux count
	 * captured at the first press and every click divides that original total. 0 turns division
	 * off. 99 (the 'z' key) only switches on empty defenders and leaves placingKey and
	 * divisionTotalOriginal as they were.
	 */
	public void setPlacingKey(int divisionFactor)
	{
		if (placingKey == divisionFactor) 
		{
			if ( placingKey <= 0 ) // Turn it off now!
				control.world.setEmptyDefenders(false);
			return;
		}

		if (divisionFactor == 99) {         // the 'z' key: empty defenders
			control.world.setEmptyDefenders(true);
			return;
		}

		control.world.setEmptyDefenders(false);

		placingKey = divisionFactor;
		if ( placingKey > 0 )
			divisionTotalOriginal = control.armySelector.getFluxArmies();
		else
			divisionTotalOriginal = 0;
	}


	/**
	 * Moves the player info panel by the given amount and saves its location.
	 */
	public void moveInfoPanel(int x, int y)
	{
		if (! drawInfoPanel)
			return;

		Point oldLocation = infoPanel.getLocation();

		// Don't allow it to be lost:
		int newX = Math.max(oldLocation.x+x, -200);
		newX = Math.min(newX, getWidth() - 50);
		int newY = Math.max(oldLocation.y+y, -50);
		newY = Math.min(newY, getHeight() - 50);
		infoPanel.setLocation(newX, newY);

		// The unclamped location is divided by resizePercent before saving. At 0.75, (150,75) is
		// stored as (200,100), which setContainsPlayerInfo scales back.
		Point p = new Point(oldLocation.x+x, oldLocation.y+y);
		p.setLocation(p.x / resizePercent, p.y / resizePercent);
		Prefs.put(control.ops.customBoard ? "PI_"+control.ops.boardName() : "PIg_"+control.ops.generatorName(),
				GraphicsTool.stringFromPoint(p));
	}








	/**
	 * Returns the country under the point. Otherwise it returns the nearest country whose bounding
	 * box and outline are both within 15 pixels, or -1 if there is none. The bounding-box test
	 * runs first because it is much cheaper than GeneralPath.contains or the path distance.
	 */
	private int getCountryCodeFromPoint(Point2D loc)
	{
		//find the closest shape
		int closestShape = -1;
		int insideBoundingBoxCount = 0;
		int closeShapeLimit = 15;
		double closestDistance = 1000000;
		// The scan direction is chosen at random. Where shapes overlap, either one may be returned
		// for an exact hit, and on equal distances the first one reached wins.
		if (Math.random() > 0.5)
		{
			for (int i=0; i<shapes.length; i++)
			{
				if ( shapeBounds[i].contains(loc) && shapes[i].contains(loc) ) // Exact hit: :)
				{
					return i;
				}
				if (GraphicsTool.distanceFromPointToRect(loc, shapeBounds[i]) < closeShapeLimit)
				{
					double distance = GraphicsTool.distanceFromPointToGeneralPath(loc, shapes[i]);
					if (distance < closestDistance)
					{
						closestDistance = distance;
						closestShape = i;
					}
				}
			}
		}
		else
		{
			for (int i=shapes.length -1; i>-1; i--)
			{
				if ( shapeBounds[i].contains(loc) && shapes[i].contains(loc) ) // Exact hit: :)
				{
					return i;
				}
				if (GraphicsTool.distanceFromPointToRect(loc, shapeBounds[i]) < closeShapeLimit)
				{
					double distance = GraphicsTool.distanceFromPointToGeneralPath(loc, shapes[i]);
					if (distance < closestDistance)
					{
						closestDistance = distance;
						closestShape = i;
					}
				}
			}
		}
		if (closestShape != -1 && closestDistance < closeShapeLimit )
			return closestShape;

		return -1;
	}





	public static void setBorderWidth(int width)
	{
		// Applies to every live view, including those that are not on screen.
		for (int i=0; i < luxViews.size(); i++) 
			((LuxView)luxViews.get(i)).setBorderWidthNonStatic(width);
	}

	public void setBorderWidthNonStatic(int width)
	{
		// The theme is reloaded and both composites are dropped, so they are rebuilt with the new
		// stroke widths.
		borderWidth = width;
		outlineWidth = (int) (borderWidth * 1.4285714285714286);
		loadTheme(currentTheme);
		mapBackground = null;
		mapBackgroundCards= null;
		this.repaint();
	}


	// Choose a random foreground picture.
	private int outlineWidth; //< Width of the outline drawn under the country borders
	private void setForeground()
	{
		int foregroundChoice;
		// Picks land1.jpg to land5.jpg and makes both cached composites stale.
		foregroundChoice = rand.nextInt(5) + 1;
		foreground = GraphicsTool.getImageFromJAR( "land" + foregroundChoice + ".jpg" );
		customForeground = false;
		mapBackground=null;
		mapBackgroundCards =null;

	}



	// An arrow from a source country to one or more target countries:
	private int arrowFromCountry = -1;
	private int arrowToCountry = -1;
	private int[] arrowToCountryArray;
	private boolean arrowDoubleEnded = false;
	public void setArrowOnCountry(int countryFrom, int countryTo)
	{
		arrowFromCountry = countryFrom;
		arrowToCountry = countryTo;
		arrowToCountryArray = null;
		arrowDoubleEnded = true;
		repaint();
	}


	public void setArrowOnCountry(int countryFrom, int[] countryToArray)
	{
		setArrowOnCountry(countryFrom, countryToArray, true);
	}
	public void setArrowOnCountry(int countryFrom, int[] countryToArray, boolean doubleArrow)
	{
		arrowFromCountry = countryFrom;
		arrowToCountryArray = countryToArray;
		arrowDoubleEnded = doubleArrow;
		repaint();
	}




	// Yes: We are always an opaque JPanel
	public boolean isOpaque() { return true; }

	// Set this on init, or when map is resized
	public void setBoardSize(int width, int height)
	{
		System.out.println("LuxView: setBoardSize ("+width+","+height+")");
		mapWidth = width;
		mapHeight = height;

		if (drawInfoPanel)
		{
			//See if the player has ever moved this info panel around
			String pointString = Prefs.get("PI_" + control.ops.boardName(), null);
			if (pointString == null && ! control.ops.customBoard)
			{
				pointString = Prefs.get("PIg_" + control.ops.generatorName(), null);
			}

			if (pointString != null)
			{
				infoPanel.setLocation(GraphicsTool.pointFromString(pointString));
			}
		}
	}



	public void doneLoading()
	{
		setLoadText(  "the board is ready to go" );
		resizeOnLoad = false;
	}

	private double resizePercent = 1.0f;

	private boolean resizeOnLoad;
	
	public void prepareToResizeMap(double percent)
	{
		if (percent < 0)
		{
			SS.debug("LuxView.prepareToResizeMap("+ percent +") LESS THAN ZERO !!!");
			Thread.dumpStack();
		}
		// An 800x600 board at 0.75 becomes 600x450.
		mapWidth  = (int) (control.ops.width *percent);
		
		mapHeight = (int) (control.ops.height*percent);
		System.out.println("LuxView: prepare to resize from ("+control.ops.width+","+control.ops.height+") to ("+mapWidth+","+mapHeight+") by percent="+percent);
		setMinimumSize( new Dimension(mapWidth, mapHeight) );
		setPreferredSize( new Dimension(mapWidth, mapHeight) );

		// Cached army and label positions are cleared because they are in the old scale.
		if (armyLocation != null)
		{
			for(int i=0; i<armyLocation.length; i++)
			{
				armyLocation[i] = null;
			}
		}
		if (contLabelLocation!= null)
		{
			for(int i=0; i<contLabelLocation.length; i++)
			{
				contLabelLocation[i] = null;
				contBounds[i] = null;
			}
		}
		// Until doneLoading, setShape, setArmyLocation, setContinentLabelLocation and addLine
		// scale their input by resizePercent.
		resizeOnLoad = true;
		resizePercent = percent;
	}



	public boolean containsPlayerInfo()
	{
		return drawInfoPanel;
	}







	StringBuffer keyPressedBuffer = new StringBuffer();

	private Hashtable keysDown = new Hashtable();

	/** We use the keypresses directly */
	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode()==KeyEvent.VK_1)
		{
			setPlacingKey(1);
		}
		else if(e.getKeyCode()==KeyEvent.VK_2)                              
		{
			setPlacingKey(2);
		}
		else if(e.getKeyCode()==KeyEvent.VK_3)    
		{                                         
			setPlacingKey(3);
		}
		else if (e.getKeyCode()==KeyEvent.VK_4)
		{                                              
			setPlacingKey(4);
		}
		else if (e.getKeyCode()==KeyEvent.VK_5)
		{                                              
			setPlacingKey(5);
		}
		else if (e.getKeyCode()==KeyEvent.VK_6)
		{                                              
			setPlacingKey(6);
		}
		else if (e.getKeyCode()==KeyEvent.VK_7)
		{
			setPlacingKey(7);
		}
		else if (e.getKeyCode()==KeyEvent.VK_8)
		{                                              
			setPlacingKey(8);
		}
		else if (e.getKeyCode()==KeyEvent.VK_9)
		{
			setPlacingKey(9);
		}
		else if (e.getKeyCode()==KeyEvent.VK_Z)
		{
			setPlacingKey(99); // empty defenders
		}
		if ( e.getKeyCode() == KeyEvent.VK_ESCAPE )
		{
			escapeKeyActions();

		}

		// Keep the last 10 typed characters:
		keyPressedBuffer.append(e.getKeyChar());
		if (keyPressedBuffer.length() > 10)
		{
			keyPressedBuffer.deleteCharAt(0);
		}
		String stringTyped = keyPressedBuffer.toString().toLowerCase();
		if ( stringTyped.endsWith("equal") )
		{
		}
	}


	public void escapeKeyActions()
	{
		// Escape leaves cards mode or continent mode.
		if (cardsMode) control.clickCards();
		if (continentMode) control.toggleContinentBonuses();
	}

	/**
	 * Releasing any key ends number-key division and empty defenders.
	 */
	public void keyReleased(KeyEvent e)
	{
		if (placingKey > 0)
        	setPlacingKey(0);

		control.world.setEmptyDefenders(false);
	}
	public void keyTyped(KeyEvent e) { } // don't care for this event.
	

	public boolean isFocusable() { return true; } // Always get keyboard events!









	public void mouseDragged(MouseEvent e) { }

	public void mouseMoved(MouseEvent e) 
	{
		lastMousePoint = e.getPoint();

		// Any move inside the view resets scrolling, except within 2 pixels of the parent's left
		// edge.
		scrollingState=0;

		Point viewPoint = SwingUtilities.convertPoint(this, e.getPoint(), getParent());
		if (viewPoint.getX() < 2)
		{
			setScrolling(3);
		}
	}
	private Point lastMousePoint;
	
	private int mouseOverCountry = -1;
	private int[] mouseOverCountryConnected;
	private Image winningImage;

	/** Highlights the connections of the country under the given point */
	public void mouseMoved(Point p)
	{
		// Repaints only when the country under the pointer changes.
		int newMouseOverCountry = getCountryCodeFromPoint(p);
		if (newMouseOverCountry == mouseOverCountry)
			return;

		mouseOverCountry = newMouseOverCountry;
		if (mouseOverCountry == -1)
			mouseOverCountryConnected = null;
		else
			mouseOverCountryConnected = control.world.countries[mouseOverCountry].getAdjoiningCodeList();
		repaint();
	}


	public JToolTip createToolTip()
	{
		MultiLineToolTip tip = new MultiLineToolTip();
		tip.setComponent(this);
		return tip;
	}

	public void setWinningImage(String iconURL){
	}


	List flashContinents = new ArrayList();
	
	float flashContinentAlpha;
	int flashContinentOwner;//used for changing which player is flashing.Otherwise artifacts of old flashs
	//remain on the map for the next player's turn when chaining attacks
	
	
	public void flashContinent(int cont)
	{
		// A flash from a different player first repaints and clears the previous player's flashing
		// continents, so they do not stay on screen.
		if(flashContinentOwner != control.world.currentPlayer){
			
			Rectangle redrawArea = addFlashingContinentsToRedrawArea( null);
			if ( redrawArea != null )
				repaint( redrawArea );
			flashContinents.clear();
			
		}
		flashContinents.add(new Integer(cont));
		// Every flashing continent restarts at full alpha.
		flashContinentAlpha = 1.0f;
		flashContinentOwner = control.world.currentPlayer;
	}

	
	private boolean flashContinentOn(int i)
	{	
		return flashContinents.contains(new Integer(i));
		}
	
protected void doBiohazardLineRemoval()
 {
	 SS.debug("removing biohazard lines");
	 for(int i=0;i<lines.size();i++)
	 {
		 ExtraLine el = ((ExtraLine)lines.get(i));
		 int connectedSides=0;
		 Point from = el.from();
		 Point to = el.to();
		 if(isInShapes(from)!=-1)
			 connectedSides++;
		 if(isInShapes(to)!=-1)
			 connectedSides++;
		 // Only lines with both ends inside a country are kept. i is decremented after a removal
		 // so the next line, now at index i, is not skipped.
		 if(connectedSides<2)
		 {
			 lines.remove(i);
			 i--;
		 }
	 }
 }
 
}
