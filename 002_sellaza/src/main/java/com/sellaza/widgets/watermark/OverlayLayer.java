package com.sellaza.widgets.watermark;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

// Represents a layer of the viewport (background or foreground). 
public abstract class OverlayLayer implements ActionListener, HierarchyListener
{
	private WatermarkViewport viewport;

	/**
	 * The old viewport is detached first, so the layer gets onHidden there before any onShown here
	 * and listens to only one viewport.
	 */
	final void setViewport(WatermarkViewport v)
	{
		if (viewport != null)
		{
			viewport.removeHierarchyListener(this);
			onHidden();
		}

		viewport = v;
		if (viewport != null)
		{
			if (viewport.isShowing())
			{
				onShown();
			}

			viewport.addHierarchyListener(this);
		}
	}

	protected final WatermarkViewport getViewport()
	{
		return viewport;
	}

	// Overriding is optional
	public String[] getImageNames()
	{
		return null;
	}

	public void actionPerformed(ActionEvent event)
	{
	}

	// Overriding is optional. Start an animation timer here, for instance.
	protected void onShown()
	{
	}

	// Overriding is optional. Stop an animation timer here, for instance.
	protected void onHidden()
	{
	}

	protected abstract void paint(Graphics g);

	/**
	 * Returns null when reading fails; the exception is only printed.
	 */
	protected static Image loadImage(URL imageURL)
	{
		BufferedImage img = null;
		try
		{
			img = ImageIO.read(imageURL);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return img;

	}

	@Override
	public void hierarchyChanged(HierarchyEvent e)
	{
		// Only showing-state changes matter; other hierarchy events are ignored.
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != HierarchyEvent.SHOWING_CHANGED)
			return;

		if (viewport.isShowing())
		{
			onShown();
		} else
		{
			onHidden();
		}
	}
}
