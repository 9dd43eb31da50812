/*
 * Paints a horizontal strength bar with one colored segment per seat, each sized by that seat's
 * share of countries, armies and income. The bar has a shine overlay, dividers between different
 * players, short labels, and an optional turn countdown on the left. setColors must run first,
 * since it allocates segmentSizes and sets active; updateSegments, reached through relayout, then
 * fills the widths from game.mapInfo for paintComponent and getToolTipText to read. The left
 * timerWidth pixels are reserved only while the game's turn timer is enabled.
 */
package com.sellaza.vox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import com.sellaza.tools.Debug;
import com.sellaza.tools.GraphicsUtil;

public class StrengthBar extends JComponent
	{
	public static final int BAR_HEIGHT = 40;

	/**
	 * Shared by every instance and loaded once, by the first constructor that finds shineImage
	 * null.
	 */
	private static Image shineImage;
	private static Image dividerImage;

	protected boolean active;
	protected boolean showTimer;
	/**
	 * Pixel width available to segments: the component width, less timerWidth when a turn timer is
	 * on.
	 */
	private int barWidth;
	private int pulse;
	private Color[] colors;
	/**
	 * One pixel width per seat, indexed like game.getSeat(i); tooltips call index 0 neutrals.
	 */
	private float[] segmentSizes;
	private GameClientFrame game;
	private int timerSeconds;
	private static int timerWidth = 45;

	public StrengthBar( int width, int height, GameClientFrame _game )
		{
		setSize(width,height);
	
		game = _game;

		if( (int)bounds().getHeight() != BAR_HEIGHT )
			{
			Debug.log( "WARNING: widthBar.getHeight() / "+(int)bounds().getHeight()+" != BOTTOM_BAR_HEIGHT / "+BAR_HEIGHT );
			}

		active = false;
		pulse = 0;

		barWidth = width;
		// hasTurnTimer reads game.game, so game must be assigned before this point.
		if( hasTurnTimer() )
			{ barWidth -= timerWidth; }

		if( shineImage==null )
			{
			shineImage = GraphicsUtil.loadImage("shine.png");
			dividerImage = GraphicsUtil.loadImage("shine_divide_curved.png");
			}
		}



	public void setColors( Color[] _colors )
		{
		colors = _colors;
		active = true;
		segmentSizes = new float[colors.length];
		setToolTipText( "tooltip" );
		}

	public String timerText()
		{
		// For example, 3725 seconds gives 1, 2 and 5, shown as "Turn Timer: 1:02:05"; 65 seconds
		// gives "Turn Timer: 1:05".
		int hours = timerSeconds / (60*60);
		int minutes = (timerSeconds % (60*60)) / 60;
		int seconds = timerSeconds % 60;
		if( hours == 0 )
			return "Turn Timer: "+minutes+":"+(seconds < 10? "0" : "")+seconds;
		else
			return "Turn Timer: "+hours+":"+(minutes < 10? "0" : "")+minutes+":"+(seconds < 10? "0" : "")+seconds;
		}



	public String getToolTipText( MouseEvent e )
		{
		int mouseX = e.getPoint().x;
		// Starts at the same offset as paintComponent's startingPoint, then adds each float width
		// until the mouse falls inside a segment.
		int x = (hasTurnTimer()? (timerWidth+3) : 3);
		if( mouseX < x )
			return hasTurnTimer() ? timerText() : "Player Strength Bar";
		for( int i = 0; i < segmentSizes.length; i++ )
			{
			x += segmentSizes[i];
			if( mouseX < x )
				{
				Seat owner = game.getSeat(i);
				return owner.getPlayer().getLabel() + " " + (i == 0 ? "neutrals" : owner.getDisplayName()) + (owner.isHuman() ? " - " + owner.getNetworkName() : "");
				}
			}
		return "Player Strength Bar";
		}


	public void setPulse( int _pulsePosition )
		{
		pulse = _pulsePosition;
		repaintBar();
		}

	public void resetPulse()
		{
		pulse = 0;
		repaintBar();
		}

	public void reset()
		{
		active = false;
		pulse = 0;
		repaint();
		}

	void detachGame() { game = null; }

	// assumes y of 40, and usual color gradient.
	public void paintComponent( Graphics g )
		{
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

		g2.setColor( Color.BLACK );
		g2.fill( g2.getClipBounds() );

		if( !active )
			{ return; }

		int startingPoint = (hasTurnTimer()? (timerWidth+3) : 3);
		int curX = startingPoint;

		// draw the colored bar:
		for( int c = 0; c < segmentSizes.length; c++ )
			{
			// Segments under 0.001 px neither paint nor advance curX, so empty seats take no room.
			if( segmentSizes[c] > 0.001 )
				{
				g2.setColor( colors[c] );
				g2.fillRect( curX, 3, (int)Math.ceil(segmentSizes[c]), 34 );
				curX += (int)Math.ceil(segmentSizes[c]);
				}
			}

		// add extra on the right if necessary:
		if( (curX != startingPoint) && (curX < barWidth+startingPoint) )
			{ g2.fillRect( curX, 3, barWidth+startingPoint, 34 ); }

		// draw the shiny highlight:
		g2.drawImage( shineImage, startingPoint, 1, barWidth+startingPoint, 38, null );


		// draw the little name labels:
		Player lastOwner = null;
		// Advances by the same ceil-rounded widths as curX, so dividers and labels line up with
		// the painted segments.
		int labelCursor = startingPoint;
		g2.setFont(GraphicsUtil.getLabelFont(g2));

		for( int c = 0; c < segmentSizes.length; c++ )
			{
			// draw a divider between segments of different players
			if( labelCursor != startingPoint && lastOwner !=null && !lastOwner.equals(game.getSeat(c).getPlayer()) )
				{ g2.drawImage( dividerImage, labelCursor-6, 1, null ); }
			// A divider is drawn only where the Player changes, so adjacent seats of one player
			// read as one block; none is drawn before the first non-empty segment, because
			// labelCursor still equals startingPoint there.
			lastOwner = game.getSeat(c).getPlayer();

			// draw little name labels inside each segment:
			if( segmentSizes[c] > 9 )
				{
				// Labels appear only in segments wider than 9 px; the -6 offset roughly centers
				// the short label.
				g2.setColor( GraphicsUtil.contrastColor(colors[c]) );

				g2.drawString( game.getSeat(c).getPlayer().getLabel(),
											 labelCursor + ((int)Math.ceil(segmentSizes[c]))/2 - 6,
				               26 );
				}

			if( segmentSizes[c] > 0.001 )
				{ labelCursor += (int)Math.ceil((segmentSizes[c])); }
			}

		g2.drawImage( dividerImage, startingPoint-6, 1, null );
		g2.drawImage( dividerImage, labelCursor-9, 1, null );

		if( hasTurnTimer() && showTimer )
			{
			// Recomputed on every paint; a negative value is clamped to 0, and 0 draws no
			// countdown.
			timerSeconds = game.secondsLeftInTurn();
			if( timerSeconds < 0 )
				{ timerSeconds = 0; }

			if( timerSeconds == 0 )
				{ return; }

			g2.setFont(Visuals.largeFont);
			g2.setColor(Color.RED);

			// A small number to the left of the bar is the time left in the turn timer, if turn timers are in place
			if( timerSeconds < 10 )
				g2.drawString( timerSeconds+"s", 10, 25 );
			else // up to 99 seconds left
				if( timerSeconds < 100 )
					g2.drawString( timerSeconds+"s", 6,  25 );
			else
				{
				// time left is more than 1.5 hours
				if( timerSeconds > 3600*1.5 )
					{
					// Above 5400 seconds the countdown shows rounded hours, so 7200 gives "2H";
					// from 100 up to 5400 it shows rounded minutes, so 150 gives round(2.5) = 3,
					// drawn as "3m".
					float hoursfLeft = Math.round(timerSeconds/3600.0);
					if( hoursfLeft < 10 )
						g2.drawString( (int)hoursfLeft+"H", 7,  25 );
					else
						g2.drawString( (int)hoursfLeft+"H", 3,  25 );
					}
				else // up to 90 minutes left
					{
					float minutesfLeft = Math.round(timerSeconds/60.0);
					if( minutesfLeft < 10 )
						g2.drawString( (int)minutesfLeft+"m", 7,  25 );
					else
						g2.drawString( (int)minutesfLeft+"m", 1,  25 );
					}
				}
			}
		}


	/**
	 * Each seat weighs countries + armies + income, and the weights are scaled to fill barWidth.
	 * segmentSizes must already exist, so setColors has to run first.
	 */
	protected void updateSegments()
		{
		int c;

		for( c = 0; c < segmentSizes.length; c++ )
			{ segmentSizes[c] = 0; }

		int totalArmies = 0;
		for( c = 0; c < segmentSizes.length; c++ )
			{
			if( game.mapInfo == null )
				{ segmentSizes[c] = 0; }
			else
				{ segmentSizes[c] = game.mapInfo.getCountryCount( c ) +
				              		         game.mapInfo.getArmyCount( c ) +
				                           game.mapInfo.getIncome( c ); }

			totalArmies += segmentSizes[c];
			}

		// Max(1, ...) avoids division by zero when mapInfo is null and every weight is 0. For
		// example, with barWidth 300 and weights 10, 20 and 30, the factor is 5, giving widths 50,
		// 100 and 150.
		float widthPerElement = (float)barWidth / Math.max(1,totalArmies);
		for( c = 0; c < segmentSizes.length; c++ )
			{ segmentSizes[c] *= widthPerElement; }
		}

	/**
	 * Reads the current width, keeps the height at BAR_HEIGHT, recomputes barWidth and the
	 * segments, then repaints.
	 */
	public void relayout()
		{
		int width = getWidth();
		setPreferredSize( new Dimension(width,BAR_HEIGHT) );
		super.setSize(width,BAR_HEIGHT);
	
		barWidth = width;
		if( hasTurnTimer() )
			{ barWidth -= timerWidth; }
		updateSegments();
		repaint();
		}


	/**
	 * The requested height is ignored, and both the actual and the preferred height are forced to
	 * BAR_HEIGHT.
	 */
	public void setSize( int w, int h )
		{
		setPreferredSize( new Dimension(w,BAR_HEIGHT) );
		super.setSize(w,BAR_HEIGHT);
		}
	public Dimension getMaximumSize()
		{ return new Dimension( (int)super.getMaximumSize().getWidth(), BAR_HEIGHT ); }

	public void repaintBar()
		{ repaint(0, 0, 0, barWidth+50, 40); }

	/**
	 * paintComponent fills its whole clip with black first, so the component reports itself as
	 * opaque.
	 */
	public boolean isOpaque()
		{ return true; }

	/**
	 * Returns false once detachGame has cleared game.
	 */
	private boolean hasTurnTimer()
		{ return game != null && game.game != null && game.game.turnTimerEnabled; }

	public void setShowTimer( boolean _showTimer )
		{ showTimer = _showTimer; }
  }
