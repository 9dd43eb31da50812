/*
 * Panel that paints either a flat color or a tiled image behind its children, and can draw a logo
 * over them. The logo is a static image loaded by the first panel built with showLogo and reused
 * by all later ones. When a color is set it wins over any image, because paintComponent checks the
 * color first.
 */
package com.sellaza.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImagePanel extends JPanel
{
	private BufferedImage backgroundImage;
	private Color backgroundColor;
	private boolean fillWhole;
	private boolean showLogo;
	private static Image logoImage;
	
	public ImagePanel(Color col)
	{
		this(null, false, false, new BorderLayout());
		// Set after the chained constructor, which loads no image for a null path.
		backgroundColor = col;
	}
	
	public ImagePanel(String backgroundPath)
	{
		this(backgroundPath, false, false, new BorderLayout());
	}
	
	public ImagePanel(String backgroundPath, LayoutManager manager )
	{
		this(backgroundPath, false, false, manager);
	}
	
	public ImagePanel(String backgroundPath, boolean fillWhole, boolean showLogo, LayoutManager manager)
	{
		super(manager);

		this.fillWhole = fillWhole;
		this.showLogo = showLogo;
		if (backgroundPath != null)
		{
			backgroundImage = com.sellaza.tools.GraphicsUtil.loadBufferedImage(backgroundPath);
		}
		if (showLogo && logoImage == null)
		{
			logoImage = com.sellaza.tools.GraphicsUtil.loadImage("LuxDeluxLogo.png");
		}
	}
	
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		Graphics2D g2 = (Graphics2D)g;
		
		if (backgroundImage == null && backgroundColor == null)
		{
			return;
		}
		
		// create and set the paint
		if (backgroundColor != null)
		{
			g2.setColor(backgroundColor);
		}
		else
		{
			Rectangle2D.Double textureArea = new Rectangle2D.Double( 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight() );
			g2.setPaint(new TexturePaint( backgroundImage, textureArea ));
		}
		
		// fill the texture
		if (fillWhole)
		{
			Rectangle r = g2.getClipRect();
			g2.fill(r);
		}
		else
		{
			// Without fillWhole, the fill leaves a 2-pixel margin on the left, right and bottom,
			// and a top margin of 27 for a color or 11 for an image. For example, a 200x100 panel
			// with an image fills (2, 11, 196, 87).
			if (backgroundColor != null)
				g2.fillRect(2, 27, getWidth()-4, getHeight()-29);
			else
				g2.fillRect(2, 11, getWidth()-4, getHeight()-13);
		}
	}
	
	public void paintChildren(Graphics g)
	{
		super.paintChildren(g);
		
		if (showLogo && logoImage != null)
		{
			// Drawn after the children, so the logo sits on top of them at the top-left corner.
			g.drawImage(logoImage, 0, 0, null);
		}
	}
}
