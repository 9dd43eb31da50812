/*
 * Draws a 34-pixel black bar whose right end shows the armies waiting to be moved as a row of
 * token boxes, and lets the player pick tokens with the mouse. setFluxBox splits the count
 * greedily into denominations from 50000 down to 1 and makes one selection flag per token.
 * paintComponent, getInPicture and getNumberSelectedArmies all walk that same order leftward from
 * the right edge, so flag n always means the same token. Clicks and drags set flags,
 * getNumberSelectedArmies sums the chosen values, and tick makes unselected boxes pulse red. Cards
 * or continent mode hides the tokens.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

/**
* This is the little bottom bar that shows the little men to move. Its also visible when trading cards.
**/

public class ArmySelector extends JPanel implements MouseListener, MouseMotionListener
{

/**
 * Fixed at 34 by the constructor; painting and the mouse handlers use it as the bar's bottom edge.
 */
private int bottomBarHeight;

private boolean drawArmyBoxes = true;

/**
 * The army count on offer; zero or less means there is nothing to select or draw.
 */
private int		fluxArmies;
/**
 * One flag per token, with index 0 as the rightmost box; every setFluxBox call replaces it with
 * all flags false.
 */
private boolean[]	fluxSelected;

/**
 * Token images are static and loaded only by the first constructor, so every instance shares them.
 */
private static Image	oneDude;
private static Image	fiveDude;
private static Image	tenDude;
private static Image	fiftyDude;
private static Image	hundredDude;
private static Image	fiveHundredDude;
private static Image	thousandDude;
private static Image	token_5k;
private static Image	token_10k;
private static Image	token_50k;

private static int     dudeWidth = 32;
private static Color   selectedColor = new Color(118,163,251,180);
/**
 * Alpha of the pulsing red fill for unselected boxes; it is shared by all instances and stepped by
 * tick.
 */
private static float	flashColorAlpha = .5f;
private static Color	flashColor;

private			boolean		cardsMode;
private			int				numCards;
private			int				nextSetValue;
private       boolean     continentMode;

private GameControllerGUI control;

private static Image	growbox;

/**
 * The grow box image is loaded only on macOS, the only case where paintComponent draws it.
 */
static
	{
	if (SS.isMacintosh)
		growbox = GraphicsTool.getImageFromJAR("growbox_black.gif");
	}

public ArmySelector(int width, GameControllerGUI control)
	{
	setSize(width, 34);
	setPreferredSize(new Dimension(width,34));
	setBackground(Color.black);
	
	this.control = control;
	bottomBarHeight = 34;

	cardsMode = false;
	nextSetValue = -1;
	
	fluxArmies = 0;
	if (oneDude == null)
		{
		oneDude = GraphicsTool.getImageFromJAR("token_1.png");
		fiveDude = GraphicsTool.getImageFromJAR("token_5.png");
		tenDude = GraphicsTool.getImageFromJAR("token_10.png");
		fiftyDude = GraphicsTool.getImageFromJAR("token_50.png");
		hundredDude = GraphicsTool.getImageFromJAR("token_100.png");
		fiveHundredDude = GraphicsTool.getImageFromJAR("token_500.png");
		thousandDude = GraphicsTool.getImageFromJAR("token_1000.png");
		token_5k = GraphicsTool.getImageFromJAR("token_5000.png");
		token_10k = GraphicsTool.getImageFromJAR("token_10000.png");
		token_50k = GraphicsTool.getImageFromJAR("token_50000.png");   	
		}

	addMouseListener(this);
	addMouseMotionListener(this);

	}

public void clearView()
	{
	fluxArmies = 0;
	cardsMode = false;
	continentMode = false;
	repaint();
	}
		
/**
 * Counts one token per denomination unit. For example, 1234 gives one 1000, two 100, three 10 and
 * four 1, so ten tokens.
 */
public void setFluxBox(int armies)
	{
	
	fluxArmies = armies;
	
	int numPictures = fluxArmies / 50000;
	numPictures = numPictures + (fluxArmies % 50000) / 10000;
	numPictures = numPictures + (fluxArmies % 10000) / 5000;
	numPictures = numPictures + (fluxArmies % 5000) / 1000;
	numPictures = numPictures + (fluxArmies % 1000) / 500;
	numPictures = numPictures + (fluxArmies % 500) / 100;
	numPictures = numPictures + (fluxArmies % 100) / 50;
	numPictures = numPictures + (fluxArmies % 50) / 10;
	numPictures = numPictures + (fluxArmies % 10) / 5;
	numPictures = numPictures + (fluxArmies % 5) ;

	// A negative count, such as -3, gives a negative total here (-3 % 5 is -3). This only logs,
	// and the array allocation below then throws NegativeArraySizeException.
	if (numPictures < 0)
		{
		System.out.println("Lux -> ERROR. setFluxBox("+armies+")");
		}

	fluxSelected = new boolean[numPictures];
	for (int f=0; f<fluxSelected.length; f++)
		{
		fluxSelected[f] = false;
		}

	repaint();
	}

public int getFluxArmies()
	{
	return fluxArmies;
	}


//----------------------------------------------------------------------------
// Mouse Listener
//----------------------------------------------------------------------------

public void mouseClicked(MouseEvent e)
{
// Shift, or the middle or right button, adds to the selection instead of replacing it.
mouseAction(e, e.isShiftDown() || (e.getButton() == MouseEvent.BUTTON2) || (e.getButton() == MouseEvent.BUTTON3) );
}

public void mousePressed(MouseEvent e)
{
	// Remembers the token under the press as one end of a drag range; the value is -1 when the
	// press is outside the tokens.
	mousePressedInPict = getInPicture(e.getPoint());
}
public void mouseReleased(MouseEvent e)
{
}
  public void mouseEntered(MouseEvent e)
  {
  }
  public void mouseExited(MouseEvent e)
  {
  	// Leaving through the bottom edge passes 2 to the map view's setScrolling; mouseMoved does the
  	// same from the last pixel row.
  	if (e.getPoint().getY() >= bottomBarHeight)
  		control.luxView.setScrolling(2);
  }

//----------------------------------------------------------------------------
// Mouse Motion Listener
//----------------------------------------------------------------------------

public void mouseMoved(MouseEvent e)
{
	if (e.getPoint().getY() >= (bottomBarHeight-1))
		control.luxView.setScrolling(2);
}

private int			mousePressedInPict = -1;
private int			lastMouseDraggedInPict = -1;
public void mouseDragged(MouseEvent e)
	{
	// Only update the selection when the drag moves onto a different picture
	int mouseDraggedInPict = getInPicture(e.getPoint());
	if (mouseDraggedInPict == lastMouseDraggedInPict)
		{
		return;
		}
	if (mouseDraggedInPict != -1)
		{
	for (int n=0; n<fluxSelected.length; n++)
			{
			// Selects exactly the tokens between the pressed one and the current one, in either
			// direction: pressed 2, dragged 5 selects 2 to 5. After a press outside the tokens
			// (-1), the range runs from 0 to the dragged token.
			fluxSelected[n] = ((((n >= mousePressedInPict) && (n <= mouseDraggedInPict))
			|| ((n <= mousePressedInPict) &&(n >= mouseDraggedInPict))));
			}
		repaint();
		}
	// Also records -1 when the pointer is off the tokens, so moving back onto the same token
	// recomputes the range.
	lastMouseDraggedInPict = mouseDraggedInPict;
	}

/**
 * Token n covers x from width-32(n+1) up to width-32n, and the first n whose left edge is at or
 * left of the point wins. With width 640 and x 600, n 0 fails (608), n 1 passes (576), giving 1.
 * Points left of every box give -1.
 */
private int getInPicture(Point loc)
	{
	if (fluxSelected == null)
	    return -1;
	    
	int inPict = -1;
	for (int n=0; n<fluxSelected.length; n++)
	    {
		if (loc.getX() >= getWidth() - dudeWidth * (n+1))
			{
			inPict = n;
			break;
			}
	    }
	return inPict;
	}
		
private void mouseAction(MouseEvent e, boolean shifted)
	{
	// A positive count means setFluxBox has run, so fluxSelected exists below.
	if (fluxArmies <= 0)
	    return;

	int inPict = getInPicture(e.getPoint());

	for (int n=0; n<fluxSelected.length; n++)
	    {
	    // A plain click clears every flag and then toggles the clicked one, so clicking outside
	    // the tokens clears the selection; a shifted click only toggles.
	    if (shifted == false)
	        {
	        fluxSelected[n] = false;
	        }
		if (n == inPict)
	        {
	        fluxSelected[n] = !fluxSelected[n];
	        }
	    }
	repaint();
	}

// This is used when moving the army, so the order they appear in the window is the order they exist as a number
public int getNumberSelectedArmies()
	{
	if (fluxArmies <= 0)
	    return 0;
	
	// Walks the tokens in setFluxBox order. For 1234, index 0 is 1000, indexes 1-2 are 100, 3-5
	// are 10 and 6-9 are 1, so selecting indexes 0 and 3 returns 1010.
	int number = 0;
	int toDraw = fluxArmies;

	for (int n=0; n<fluxSelected.length; n++)
	    {
		if (toDraw > 49999)
			{
			if (fluxSelected[n])
				number = number + 50000;
			toDraw = toDraw + (-50000);
			}	
		else if (toDraw > 9999)
			{
			if (fluxSelected[n])
				number = number + 10000;
			toDraw = toDraw + (-10000);
			}	
	    else if (toDraw > 4999)
	        {
			if (fluxSelected[n])
			    number = number + 5000;
			toDraw = toDraw + (-5000);
	        }	
	    else if (toDraw > 999)
	        {
			if (fluxSelected[n])
			    number = number + 1000;
			toDraw = toDraw + (-1000);
	        }
		else if (toDraw > 499)
			{
			if (fluxSelected[n])
				number = number + 500;
			toDraw = toDraw + (-500);
			}
		else if (toDraw > 99)
	        {
			if (fluxSelected[n])
			    number = number + 100;
			toDraw = toDraw + (-100);
	        }
		else if (toDraw > 49)
			{
			if (fluxSelected[n])
				number = number + 50;
			toDraw = toDraw + (-50);
			}
		else if (toDraw > 9)
			{
        	if (fluxSelected[n])
        	    number = number + 10;
            toDraw = toDraw + (-10);
			}		
	    else if (toDraw > 4)
	        {
			if (fluxSelected[n])
				number = number + 5;
	    	toDraw = toDraw + (-5);
	        }
	    else if (toDraw > 0)
	        {
			if (fluxSelected[n])
				number++;
	        toDraw = toDraw + (-1);
	        }
	    }
		return number;
	}
	
//----------------------------------------------------------------------------
// Cards
//----------------------------------------------------------------------------

public void showCards(int numCards, int nextSetValue)
	{
	cardsMode = true;
	this.numCards = numCards;
	this.nextSetValue = nextSetValue;
	repaint();
	}
	
public void hideCards()
	{
	cardsMode = false;
	repaint();
	}
	
public void setContinentMode(boolean value)
	{
	continentMode = value;
	repaint();
	}

//----------------------------------------------------------------------------
// Garbage Collection
//----------------------------------------------------------------------------
	
void kill()
	{
	// Detaches the mouse handlers and drops the controller, so the panel stops reacting to input
	// and no longer holds the controller.
	removeMouseListener(this);
	removeMouseMotionListener(this);
	control = null;
	}

//----------------------------------------------------------------------------
// Painting
//----------------------------------------------------------------------------

private final static Font arial = new Font( "Arial", Font.PLAIN, 12);

public void paintComponent(Graphics graphics)
    {
	Graphics2D g = (Graphics2D)graphics;
	g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

	// Erase it!
	g.setColor(Color.BLACK);
	// Clears the repaint area, which is what lets isOpaque report true.
	g.fill(g.getClipBounds());
	
	// Mac only - draw the grow box
	if (SS.isMacintosh && ((control.netBoss == null) || ((control.netBoss != null) && (control.netBoss.activeSoloWindow()))))
		g.drawImage(growbox, getWidth()-11, bottomBarHeight-11, null);
	
	// Cards and continent modes leave the bar empty apart from the grow box.
	if( cardsMode || continentMode )
		{
		return;
		}
	
	// DUDES!
	if ((fluxArmies != 0) && (drawArmyBoxes == true))
		{
		// Boxes are laid out leftward from the right edge, dudeWidth pixels each, in the order
		// setFluxBox counted them.
		int x = getWidth() - dudeWidth;
		int toDraw = fluxArmies;
		for (int n=0; n<fluxSelected.length; n++)
		    {
			// Draw a Box
			if (fluxSelected[n])
                g.setColor( selectedColor);
			else
			    g.setColor(flashColor);
			g.fillRect(x, 0, dudeWidth, bottomBarHeight);
			    
			// Uses the same greedy thresholds as setFluxBox, so the loop draws exactly
			// fluxSelected.length tokens.
			if (toDraw > 49999)
				{
				// draw 50k token
				g.drawImage(token_50k, x, 1, null);
				toDraw = toDraw + (-50000);
				}
			else if (toDraw > 9999)
				{
				// draw 10k token
				g.drawImage(token_10k, x, 2, null);
				toDraw = toDraw + (-10000);
				}
			else if (toDraw > 4999)
				{
				// draw 5k token
				g.drawImage(token_5k, x, 0, null);
				toDraw = toDraw + (-5000);
				}
			else if (toDraw > 999)
			    {
			    // draw thousandDude
				g.drawImage(thousandDude, x, 0, null);
				toDraw = toDraw + (-1000);
			    }
			else if (toDraw > 499)
	           	{
	           	// draw fiveHundredDude
	           	g.drawImage(fiveHundredDude, x, 0, null);
	           	toDraw = toDraw + (-500);
	           	}
			else if (toDraw > 99)
			    {
			    // draw hundredDudes
				g.drawImage(hundredDude, x, 0, null);
				toDraw = toDraw + (-100);
			    }
           	else if (toDraw > 49)
           	    {
           	    // draw fiftyDude
           	    g.drawImage(fiftyDude,x,0,null);
           	    toDraw = toDraw + (-50);
           	    }
			else if (toDraw > 9)
				{
				// draw tenDude
            	g.drawImage(tenDude,x,0,null);
            	toDraw = toDraw + (-10);
				}
			else if (toDraw > 4)
			    {
			    // draw fiveDude
				g.drawImage(fiveDude,x,0,null);
            	toDraw = toDraw + (-5);
			    }
			else if (toDraw > 0)
			    {
			    // draw oneDude
				g.drawImage(oneDude,x, 1, null);
			    toDraw--;
			    }
			x = x - dudeWidth;
		    }
		}
	}

public void setSize(int width, int height)
	{
	// The height is forced to 34 whatever the caller passes.
	super.setSize(width, 34);
	}
	
	@Override
	public Dimension getMaximumSize() 
		{
	    Dimension parent = super.getMaximumSize();
	    // Caps the height at 34, so layouts can widen the bar but not make it taller.
	    return new Dimension((int) parent.getWidth(), 34);
		}

	public void setDrawArmyBoxes(boolean value)
		{
		drawArmyBoxes = value;
		repaint();
		}

	@Override
	public boolean isOpaque() 
		{
		return true;
		}
	
//----------------------------------------------------------------------------
// Tick
//----------------------------------------------------------------------------

private boolean flashDecreasing;

/**
 * Steps the flash alpha by .03 per call. It turns down once above .69 and up once below .05, so
 * from .5 it rises to roughly .71 and falls to roughly .02. It runs only while tokens are shown.
 */
public void tick()
	{
	if ((fluxArmies > 0) && (!cardsMode) && (!continentMode))
		{
		if (flashColorAlpha < .05)
			flashDecreasing = false;
		if (flashColorAlpha > .69)
			flashDecreasing = true;
	
		if (flashDecreasing)
			flashColorAlpha = (float) (flashColorAlpha - .03);
		else
			flashColorAlpha = (float) (flashColorAlpha + .03);
		
		flashColor = GraphicsTool.transparent(Color.RED, flashColorAlpha);
	
		repaint();
		}
	}

}
