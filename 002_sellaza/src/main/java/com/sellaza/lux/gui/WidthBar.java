/*
 * Paints a bar of fixed height in which each player's share of the total armies is a colored
 * segment, ordered so the current player comes first, with an optional red countdown to the left.
 * setColors must be called before any segments appear; it sizes the widths array to the number of
 * colors, and each paint recomputes the widths from control.stats. The setSize override pins the
 * height to BOTTOM_BAR_HEIGHT, and clearView hides the segments until setColors is called again.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JComponent;

public class WidthBar extends JComponent
{
	/**
	 * Every size change forces the height to this value, whatever height was requested.
	 */
	public final static int BOTTOM_BAR_HEIGHT = 34;
	/**
	 * Shared by all instances and loaded only once.
	 */
	private static Image shine;
	
	private boolean colorsAreSet; 
	private int currentPlayer;
	private Color [] colors;
	private float [] widths;
	/**
	 * Pixel width shared among the segments; 40 px are taken off it when the turn timer is shown.
	 */
	private int usableTurnBoxWidth;
	private GameControllerGUI control;
	
	public WidthBar(int width, int height, GameControllerGUI controller)
	{
		setSize(width, height);
		setBackground(Color.black);
		control = controller;
		
		if ((int)bounds().getHeight() != BOTTOM_BAR_HEIGHT) SS.debug("WARNING: widthBar.getHeight() != BOTTOM_BAR_HEIGHT");
		colorsAreSet = false;
		currentPlayer = 0;
		
		usableTurnBoxWidth = 300;
		// The timer is checked only here and in setWidth, so turning the timer on later takes
		// effect at the next setWidth.
		if (showTimer()) usableTurnBoxWidth -= 40;
		
		if (shine == null) WidthBar.shine = GraphicsTool.getImageFromJAR("shine.png");
	}

	public void setColors(Color [] cols)
	{
		colors = cols;
		colorsAreSet = true;
		// One width per color; calculateWidths asks the stats for player indices 0 to n-1.
		widths = new float [colors.length];
	}
	
	public void gotoPlayer(int playerNumber)
	{
		currentPlayer = playerNumber;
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
	
	void kill()
	{
		// With control null, showTimer is false, so the timer is no longer drawn.
		control = null;
	}
	
	@Override
	public void paintComponent(Graphics badg)
	{
		Graphics2D g = (Graphics2D)badg;
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,	RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,			RenderingHints.VALUE_ANTIALIAS_ON);
		
		g.setColor(Color.BLACK);
		g.fill(g.getClipBounds());
		
		if (colorsAreSet)
		{
			calculateWidths();
			
			// Draws the army color rectangles.
			boolean showTimer = (control != null && control.world != null && control.ops.useTurnTimer);
			// 43 is the 40 px reserved for the timer plus the 3 px margin used when there is no
			// timer.
			int startingX = showTimer ? 43 : 3;
			int x = startingX;
			for (int i=0; i < widths.length; i++)
			{
				// Rotates the order so the current player is drawn first: with 4 players and
				// currentPlayer 2, the order is 2, 3, 0, 1.
				int drawPlayerBox = (i + currentPlayer) % widths.length;
				// Players with no armies get no segment.
				if (widths[drawPlayerBox] > 0.001)
				{
					g.setColor(colors[drawPlayerBox]);			g.fillRect(x, 3, (int)widths[drawPlayerBox], 28);
				    x += (int)widths[drawPlayerBox];
				}
			}
			
			// Fill in any remaining spots with the last drawn color:
			if (x != startingX && x < usableTurnBoxWidth+startingX)
			{
				// Cutting each width to an int leaves a gap, which is filled with the last color
				// drawn; with 260 px and 3 equal players, the segments are 86 px each (258 px),
				// and 2 px are filled.
				g.fillRect(x, 3, usableTurnBoxWidth+startingX-x, 28);
			}
			
			// draw the shine
			g.drawImage(shine, startingX, 1, usableTurnBoxWidth, 32, null);
			
			// draw the timer clock if needed:
			if (showTimer)
			{
				int s = control.getTurnSecondsLeft();
				// A negative time counts as zero, and zero draws no clock.
				if (s < 0) s = 0;
				if (s != 0)
				{
					if (SS.isMacintosh) g.setFont(LuxView.arial24);
					else 				g.setFont(LuxView.sansSerif24);
					g.setColor(Color.RED);
					// Single-digit values move right, and values over 99 drop the "s" suffix to
					// fit.
					int xPos = s < 10 ? 10 : 3;
					if (s > 99) g.drawString(s + "", xPos-2, 25);
					else
					g.drawString(s + "s", xPos, 25);
				}
			}
		}
	}
	
	private void calculateWidths()
	{
		for (int i=0; i < widths.length; i++)
		{
			widths[i] = 0;
		}
		
		int divideBy = 0;
		for (int i=0; i < widths.length; i++)
		{
			widths[i] = control.stats.getArmies(i);
			divideBy += widths[i];
		}
		
		for (int i=0; i < widths.length; i++)
		{
			// max(1, …) prevents division by zero when no player has armies, so every width stays
			// 0.
			widths[i] *= ((float)usableTurnBoxWidth / (Math.max(1,divideBy)));
		}
	}
	
	public void setWidth(int width)
	{
		setPreferredSize(new Dimension(width, BOTTOM_BAR_HEIGHT));
		super.setSize(width, BOTTOM_BAR_HEIGHT);
		// Sets the segment area to the full given width, where the constructor starts from 300.
		usableTurnBoxWidth = width;
		if (showTimer()) usableTurnBoxWidth -= 40;
		repaint();
	}

	@Override
	public void setSize(int width, int height) 
	{
		setPreferredSize(new Dimension(width, BOTTOM_BAR_HEIGHT));
		super.setSize(width, BOTTOM_BAR_HEIGHT);
	}
	
	@Override
	public Dimension getMaximumSize()
	{
		Dimension parent = super.getMaximumSize();
		return new Dimension((int)parent.getWidth(), BOTTOM_BAR_HEIGHT);
	}
	
	public void repaintColors()
	{
		// Repaints the segments plus the 43 px left offset used by the timer.
		repaint(0, 0, 0, usableTurnBoxWidth + 43, 34);
	}

	@Override
	public boolean isOpaque()
	{
		// paintComponent fills its whole clip with black, so nothing behind the bar shows through.
		return true;
	}

	private boolean showTimer()
	{
		return (control != null && control.world != null && control.ops.useTurnTimer);
	}
}
