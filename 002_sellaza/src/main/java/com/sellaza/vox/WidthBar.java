/*
 * Draws a fixed-height bar split into colored segments, one per player, sized by each player's
 * share of armies, owned land and income, with an optional turn-timer box at the left. setColors
 * allocates the widths array, which calculateWidths fills and which paintComponent and
 * getToolTipText both walk. The timer box is reserved only while gameUsesTimer is true, which
 * shrinks usableTurnBoxWidth by timerWidth.
 */
package com.sellaza.vox;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class WidthBar extends JComponent
{
	public static final int BOTTOM_BAR_HEIGHT = 34;
	
	protected boolean colorsAreSet;
	/**
	 * Pixel width the segments are scaled to fill: the component width, minus timerWidth when the
	 * timer is in use.
	 */
	private int usableTurnBoxWidth;
	private int currentPlayer;
	private Color[] colors;
	/**
	 * Per-player segment widths in pixels, indexed like colors; null until setColors runs.
	 */
	private float[] widths;
	private VoxClient control;
	private static Image shine;
	private int secondsLeft;
	
	protected boolean showTimer;
		
	private static int timerWidth = 45;
	
	public WidthBar(int width,int height,VoxClient control)
	{
		super();
		setSize(width,height);
		this.control = control;
		if ((int) bounds().getHeight() != BOTTOM_BAR_HEIGHT)
		{
			SS.debug("WARNING: widthBar.getHeight() != BOTTOM_BAR_HEIGHT");	
		}
		colorsAreSet = false;
		currentPlayer = 0;
		usableTurnBoxWidth = width;
		
		if (gameUsesTimer())
		{
			usableTurnBoxWidth -= timerWidth;
		}

		if (shine == null)
		{
			shine = GraphicsTool.getImageFromJAR("shine.png");
		}
	}
	
	public void setColors(Color[] colors)
	{
		this.colors = colors;
		colorsAreSet = true;
		// Registering the tooltip only here keeps getToolTipText from reaching a null widths
		// array.
		widths = new float[colors.length];
		
		setToolTipText("tooltip");
	}
	
	/**
	 * Uses secondsLeft as last read during painting; e.g. 3725 gives "Turn Timer: 1:02:05" and 125
	 * gives "Turn Timer: 2:05".
	 */
	public String turnTimeString()
	{
		int hours = secondsLeft / 3600;
		int minutes = (secondsLeft % 3600) / 60;
		int seconds = secondsLeft % 60;

		if (hours == 0)
		{
			return "Turn Timer: " + minutes + ":" + ((seconds<10)?"0":"") + seconds;
		}
		
		return "Turn Timer: " + hours + ":" + ((minutes<10)?"0":"") + minutes + ":" + ((seconds<10)?"0":"") + seconds;
	}
	
	public String getToolTipText(MouseEvent event)
	{
		int x = event.getPoint().x;
		// The 3-pixel offset matches where paintComponent starts the first segment, so hit testing
		// lines up with the drawing.
		int widthSoFar = (gameUsesTimer() ? (timerWidth+3) : 3);
		
		if (x < widthSoFar)
		{
			// timer area at the left
			return gameUsesTimer() ? turnTimeString() : "Player Strength Bar";
		}
		
		// Adds segment widths left to right until the mouse x falls inside one; index 0 is
		// labelled as neutrals.
		for (int i=0; i<widths.length; ++i)
		{
			widthSoFar += widths[i];
			if (x < widthSoFar)
			{
				Player p = control.getPlayer(i);
				return p.getTeam().getSymbol() + " " + ((i==0) ? "neutrals" : p.getName()) + 
				(p.isHuman() ? (" - " + p.getBrain()) : "");
			}
		}
		
		return "Player Strength Bar";
	}
	
	public void gotoPlayer(int player)
	{
		currentPlayer = player;
		repaintColors();
	}
	
	public void resetPlayer()
	{
		currentPlayer = 0;
		repaintColors();
	}
	
	public void clearView()
	{
		colorsAreSet = false;
		currentPlayer = 0;
		repaint();
	}
	
	/**
	 * With control null, gameUsesTimer returns false, so later paints and tooltips skip the timer.
	 */
	void kill()
	{
		control = null;
	}
	
	public void paintComponent(Graphics graphics)
	{
		// Convert to graphics 2D
		Graphics2D g = (Graphics2D)graphics;
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		g.setColor(Color.BLACK);
		g.fill(g.getClipBounds());
		
		if (colorsAreSet)
		{
			int startingX = (gameUsesTimer() ? (timerWidth + 3) : 3);
			int x = startingX;
			for (int i=0; i<widths.length; ++i)
			{
				// Near-zero segments are skipped and the rest are rounded up, so the drawn total
				// can exceed usableTurnBoxWidth by up to a pixel per segment.
				if (widths[i] > 0.001)
				{
					g.setColor(colors[i]);
					g.fillRect(x,3, (int) Math.ceil(widths[i]),28);
					x += (int) Math.ceil(widths[i]);
				}
			}

			// Pads any gap after the last segment with the last drawn color, but only when at
			// least one segment was painted.
			if (x != startingX && x < usableTurnBoxWidth + startingX)
			{
				g.fillRect(x,3, usableTurnBoxWidth+startingX,28);
			}


			// paint a shine on it
			g.drawImage(shine, startingX,1, usableTurnBoxWidth + startingX,32, null);
		
			if (gameUsesTimer() && showTimer)
			{
				secondsLeft = control.getTurnSecondsLeft();

				// Negative times are clamped, and zero hides the timer text.
				if (secondsLeft < 0)
				{
					secondsLeft = 0;
				}
				if (secondsLeft != 0)
				{
					g.setFont(Visuals.arial24);
					g.setColor(Color.RED);

					if (secondsLeft < 10)
					{
						g.drawString(secondsLeft + "s",10,25);
					}
					else if (secondsLeft < 100)
					{
						g.drawString(secondsLeft + "s",6,25);
					}
					else if (secondsLeft > 60*60*1.5)
					{
						// Above 5400 seconds the hours are rounded, e.g. 7200 shows "2H"; below
						// that the minutes are rounded, e.g. 150 seconds shows "3m".
						float hours = Math.round(secondsLeft / (60.0*60.0));

						if (hours < 10)
						{
							g.drawString((int) hours + "H",7,25);
						}
						else
						{
							g.drawString((int) hours + "H",3,25);
						}
					}
					else
					{
						float minutes = Math.round(secondsLeft / (60.0));

						if (minutes < 10)
						{
							g.drawString((int) minutes + "m",7,25);
						}
						else
						{
							g.drawString((int) minutes + "m",1,25);
						}
					}
				}
			}
		}
	}
	
	// protected so we can have a subclass with different width calculation
	protected void calculateWidths()
	{
		for (int i=0; i<widths.length; ++i)
		{
			widths[i] = 0;
		}
		
		for (int i=0; i<widths.length; ++i)
		{
			if (control.stats == null)
			{
				widths[i] = 0;
			}
			else
			{
				// Strength for player i; every width stays zero when no stats exist.
				widths[i] = control.stats.getArmies(i)+control.stats.getOwned(i)+control.stats.getIncome(i);
			}
		}
	
		// Now we need to force the widths of the colors to add up to the used width.
		int divideBy = 0;
		for (int i=0; i<widths.length; ++i)
		{
			divideBy += widths[i];
		}
		for (int i=0; i<widths.length; ++i)
		{
			// Scales the widths so they sum to usableTurnBoxWidth; e.g. strengths 30 and 10 across
			// 400 pixels become 300 and 100. Math.max stops an all-zero total from dividing by
			// zero.
			widths[i] *= (float) usableTurnBoxWidth / Math.max(1,divideBy);
		}
	}
	
	/**
	 * After a resize, e.g. 600 pixels with a timer leaves 555 usable.
	 */
	public void recacheWidth()
	{
		int width = getWidth();

		setPreferredSize(new Dimension(width,BOTTOM_BAR_HEIGHT));
		super.setSize(width,BOTTOM_BAR_HEIGHT);
		usableTurnBoxWidth = width;
		if (gameUsesTimer())
		{
			usableTurnBoxWidth -= timerWidth;
		}
		repaint();
	}
	
	/**
	 * Every resize, including the constructor's, forces the height to BOTTOM_BAR_HEIGHT.
	 */
	public void setSize(int width,int height)
	{
		// Make sure they don't try to set a size other than the one I want.
		setPreferredSize(new Dimension(width,BOTTOM_BAR_HEIGHT));
		super.setSize(width,BOTTOM_BAR_HEIGHT);
	}

	public Dimension getMaximumSize()
	{
		Dimension parent = super.getMaximumSize();
		return new Dimension((int) parent.getWidth(),BOTTOM_BAR_HEIGHT);
	}
	
	public void repaintColors()
	{
		// The extra 50 pixels cover the 45-pixel timer box plus the 3-pixel margin.
		repaint(0,0,0,usableTurnBoxWidth+50,BOTTOM_BAR_HEIGHT);
	}
	
	public boolean isOpaque()
	{
		return true;
	}
	
	private boolean gameUsesTimer()
	{
		return (control != null && control.ops != null && control.ops.useTurnTimer);
	}
	
	public void showTimer(boolean value)
	{
		showTimer = value;
	}
}
