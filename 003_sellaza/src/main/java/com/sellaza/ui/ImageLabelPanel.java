/*
 * Panel that tiles an optional background image behind a centered logo label and draws a one-pixel
 * matte border on its right edge. The border is black unless the java.class.version property reads
 * below 48.5 or cannot be parsed, in which case it is light gray.
 */
package com.sellaza.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** 
 *  <code>ImageLabelPanel</code> is a Swing class which combines a background image with an 
 *  image JLabel, so that you can have a transparent background.
 */
 
public class ImageLabelPanel extends JPanel
{
	private BufferedImage backgroundImage;
	private JLabel label;
	private Color borderColor = new Color(0, 0, 0);
	
	public ImageLabelPanel(String backgroundPath, String logoPath)
	{
		super(new BorderLayout());

		if (backgroundPath != null)
		{
			backgroundImage = com.sellaza.tools.GraphicsUtil.loadBufferedImage(backgroundPath);
		}

		label = new JLabel( new ImageIcon(com.sellaza.tools.GraphicsUtil.loadImage(logoPath)) );
		label.setHorizontalAlignment( SwingConstants.CENTER );
		add(label);

		// Stays 0 when the property is missing or not a number, which sends the constructor into
		// the gray branch below.
		float version = 0;
		try
		{
			version = Float.parseFloat(System.getProperty("java.class.version"));
		}
		catch (Exception e)
		{
		}
		if (version < 48.5)
		{
			borderColor = new Color(194, 194, 194);
		}
		setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, borderColor));
	}
	
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		if (backgroundImage == null)
		{
			return;
		}
			
		// lay the background image
		Graphics2D g2 = (Graphics2D)g;
		// create and set the paint
		Rectangle2D.Double textureArea = new Rectangle2D.Double( 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight() );
		// The texture is anchored at the origin at the image's own size, so the image repeats in
		// tiles from the panel's top-left corner.
		g2.setPaint(new TexturePaint( backgroundImage, textureArea ));
		// fill the background texture
		Rectangle r = g2.getClipRect();
		// Only the clip region is filled, since that is the only area being repainted.
		g2.fill(r);
	}

	public void paintChildren(Graphics g)
	{
		super.paintChildren(g);
	}
}
