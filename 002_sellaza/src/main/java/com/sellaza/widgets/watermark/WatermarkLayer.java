/*
 * Paints an image at half opacity, 5 pixels in from the viewport's bottom-right corner, and
 * restores the previous composite afterwards.
 */
package com.sellaza.widgets.watermark;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

// Places a watermark in the bottom right corner of the viewport. 
public class WatermarkLayer extends OverlayLayer
{
	private Image image;

	@Override
	public String[] getImageNames()
	{
		return new String[] { "duke_wave.png", "duke_hips.png" };
	}

	@Override
	public void paint(Graphics g)
	{
		if (image == null)
			return;

		int imageWidth = image.getWidth(null);
		int imageHeight = image.getHeight(null);

		Graphics2D g2 = (Graphics2D) g;
		AlphaComposite ac;
		ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);// change the alpha value here.
		Composite preComp = g2.getComposite();
		g2.setComposite(ac);

		// With a 600x400 viewport and an 80x60 image, x = 600-80-5 = 515 and y = 400-60-5 = 335.
		int x = getViewport().getWidth() - imageWidth - 5;
		int y = getViewport().getHeight() - imageHeight - 5;
		g2.drawImage(image, x, y, getViewport());

		// Restores the shared Graphics2D so later painting is not half-transparent.
		g2.setComposite(preComp);
	}
}
