/*
 * Panel that fills its background with either a solid colour or a tiled image loaded from the JAR,
 * and can draw a shared logo over its children. The border-less variant fills the whole clip area;
 * otherwise a strip is left clear on each side, with a larger gap at the top. The logo image is
 * static, loaded once by the first panel that asks for it.
 */
package com.sellaza.widgets;

import com.sellaza.tools.GraphicsTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class TexturedPanel extends JPanel
{
	private BufferedImage texture;
	private Color colorFill;
	private boolean ignoreBorders;
	private boolean drawLuxLogo;
	private static Image luxLogo;

	public TexturedPanel(Color color)
	{
		// Delegates with no texture, then sets the colour, so paintComponent takes the solid-fill
		// path.
		this(null, false, false, new BorderLayout());
		colorFill = color;
	}

	public TexturedPanel(String filetexture)
	{
		this(filetexture, false, false, new BorderLayout());
	}

	public TexturedPanel(String filetexture, LayoutManager manager)
	{
		this(filetexture, false, false, manager);
	}

	public TexturedPanel(String filetexture, boolean ignoreBorders, boolean drawLuxLogo, LayoutManager manager)
	{
		super(manager);
		this.ignoreBorders = ignoreBorders;
		this.drawLuxLogo = drawLuxLogo;
		
		if (filetexture != null)
		{
			texture = GraphicsTool.getBufferedImageFromJAR(filetexture);
		}
		if (drawLuxLogo && luxLogo == null)
		{
			luxLogo = GraphicsTool.getImageFromJAR("LuxDeluxLogo.png");
		}
	}
	
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D)g;
		// With neither a texture nor a colour only the normal JPanel background is painted.
		if (texture == null && colorFill == null)
		{
			return;
		}
		if (colorFill != null)
		{
			g2.setColor(colorFill);
		}
		else
		{
			// The anchor rectangle is the texture's own size at the origin, so the image repeats
			// edge to edge from the panel's top-left corner.
			Rectangle2D tr = new Rectangle2D.Double(0, 0, texture.getWidth(), texture.getHeight()); 
			TexturePaint tp = new TexturePaint(texture, tr);
			g2.setPaint(tp);
		}
		if (ignoreBorders)
		{
			g2.fill(g2.getClipRect()); 
		}
		else
		{
			if (colorFill != null)
			{
				// Leaves 2 pixels at the left, right and bottom; the top gap is 27 pixels for
				// colour fills and 11 for textures, so for a panel 300 high the colour fill covers
				// rows 27 to 297.
				g2.fillRect(2, 27, getWidth()-4, getHeight()-29);
			}
			else
			{
				g2.fillRect(2, 11, getWidth()-4, getHeight()-13);
			}
		}
	}
	
	public void paintChildren(Graphics g)
	{
		super.paintChildren(g);

		// Drawn after the children so the logo sits on top of them at the top-left corner.
		if (drawLuxLogo && luxLogo != null)
		{
			g.drawImage(luxLogo, 0, 0, null);
		}
	}


}
