/*
 * Fixed-size clickable panel that paints one color as an inset square inside a framed box, and on
 * mouse release passes itself and its MenuProvider to ColorPicker.open. The static block fixes the
 * dimensions once from Util.largeLayout, so all swatches share one size. The pressed flag darkens
 * the background and blackens the frame: the mouse listener sets it on press, and setPressed lets
 * callers change it. Disabled swatches ignore the mouse and draw their colors through
 * GraphicsUtil.fadeColor.
 */
package com.sellaza.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Util;

public class ColorSwatch extends JPanel
{
	private Color color = Color.white;
	private static int width;
	private static int height;
	private static final Dimension size;
	private static final int inset = 5;
	private static int yOffset;
	
	static
	{
		if (Util.largeLayout)
		{
			width = 53;
			height = 24;
			yOffset = 0;
		}
		else
		{
			width = 53;
			height = 22;
			yOffset = 0;
		}
		// The reported height is one more than the frame that is drawn, e.g. 23 in the small
		// layout, where the frame covers 22 rows.
		size = new Dimension(width, height+1);
	}
	
	private boolean pressed = false;

	public ColorSwatch(Color color, MenuProvider provider)
	{
		this.color = color;
		setMinimumSize( size );
		setMaximumSize( size );
		setPreferredSize( size );

		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (isEnabled())
				{
					pressed = true;
					repaint();
				}
			}

			public void mouseReleased(MouseEvent e)
			{
				if (isEnabled())
				{
					ColorPicker.open(ColorSwatch.this, provider);
				}
			}
		});
	}

	public void setColor(Color col)
	{
		Util.log("setColor to " + col);
		color = col;
		repaint();
	}

	public Color getColor()
	{
		return color;
	}

	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		Graphics2D g2d = (Graphics2D)g;

		// Fill background:
		if (pressed)
		{
			g2d.setColor(Color.DARK_GRAY);
		}
		else
		{
			g2d.setColor(Color.WHITE);
		}
		g2d.fillRect(0, yOffset, width-1, height-1);
		
		// Fill color:
		if (isEnabled())
		{
			g2d.setColor(color);
		}
		else
		{
			g2d.setColor(GraphicsUtil.fadeColor(color, 0.6f));
		}
		// The color square sits inset pixels in from every edge: in the small layout this is
		// fillRect(5, 5, 43, 12).
		g2d.fillRect(inset, inset+yOffset, width - inset*2, height- inset*2);

		// Outlines and stroke:
		g2d.setStroke( new BasicStroke(1));
		if (pressed)
		{
			g2d.setColor(Color.BLACK);
		}
		else if (isEnabled())
		{
			g2d.setColor(Color.GRAY);
		}
		else
		{
			g2d.setColor(Color.LIGHT_GRAY);
		}
		g2d.drawRect(0, yOffset, width-1, height-1);
		
		if (isEnabled())
		{
			g2d.setColor(color.darker());
		}
		else
		{
			g2d.setColor(GraphicsUtil.fadeColor(color.darker(), 0.6f));
		}
		// The darker outline is one pixel smaller than the fill, so it lands on the fill's last
		// row and column: drawRect(5, 5, 42, 11) ends at x 47, y 16.
		g2d.drawRect(inset, inset+yOffset, width- inset*2-1, height- inset*2-1);

	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getMaximumSize()
	 */
	public Dimension getMaximumSize()
	{
		// The size getters return the static size, so setMinimumSize and the other setters cannot
		// resize a swatch.
		return size;
	}
	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getMinimumSize()
	 */
	public Dimension getMinimumSize()
	{
		return size;
	}
	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getPreferredSize()
	 */
	public Dimension getPreferredSize()
	{
		return size;
	}

	public void setPressed(boolean pressed)
	{
		this.pressed = pressed;
		repaint();
	}
}
