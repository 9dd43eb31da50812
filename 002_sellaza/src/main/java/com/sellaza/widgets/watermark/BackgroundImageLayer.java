package com.sellaza.widgets.watermark;

import java.awt.Graphics;
import java.awt.Image;

// Displays an image in the background. To change the image, just recreate the instance with the new image, and call setBackgroundLayer() on
// the viewport.
public class BackgroundImageLayer extends OverlayLayer
{
	private Image image;

	public BackgroundImageLayer(Image image)
	{
		this.image = image;
	}

	@Override
	public void paint(Graphics g)
	{
		if (image == null)
			return;

		// Passing the viewport as image observer lets it repaint while the image is still loading.
		g.drawImage(image, 0, 0, getViewport());
	}
}
