/*
 * Paints a header strip that tiles a texture image behind a left-aligned image label, with a
 * one-pixel matte border on the right. The constructor loads both images from the JAR through
 * GraphicsTool. paintComponent then fills the clipped area with the texture on every repaint.
 */
package com.sellaza.widgets;

import com.sellaza.tools.GraphicsTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class HeaderPanel extends JPanel {

	private BufferedImage texture;
	private JLabel imglabel;
	private Color rightBorderColor = new Color(157,157,157);

	public HeaderPanel(String textureFile, String imageFile) {
		super(new BorderLayout());

		texture = GraphicsTool.getBufferedImageFromJAR(textureFile);

		imglabel = new JLabel(new ImageIcon(GraphicsTool.getImageFromJAR(imageFile)));
		imglabel.setHorizontalAlignment(SwingConstants.LEFT);
		add(imglabel);
		
		// Older Java versions (class version below 48.5) get a lighter border colour
		float javaVersion = 0;
		// If the property is missing or not a number, javaVersion stays 0 and the lighter colour
		// is chosen.
		try {
			javaVersion = Float.parseFloat(System.getProperty("java.class.version"));
		} catch (Exception e) {}
		if (javaVersion < 48.5) {
			rightBorderColor = new Color(194,194,194);
		}
		setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, rightBorderColor));
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		// Without a texture, only the default background is painted.
		if (texture == null)
			return;
		// Anchoring the tile rectangle at the origin keeps the tiles aligned with the panel
		// corner, whatever part is being repainted.
		Rectangle2D tr = new Rectangle2D.Double(0,0,texture.getWidth(),texture.getHeight());
		TexturePaint tp = new TexturePaint(texture,tr);
		g2.setPaint(tp);
		g2.fill(g2.getClipRect());
	}
	
	public void paintChildren(Graphics g) {
		super.paintChildren(g);

	}
}
