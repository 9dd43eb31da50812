/*
 * Paints two optional layers with the viewport's view between them. The background layer is drawn
 * after the viewport's own background and before the children, and the foreground layer after the
 * children, on top of them. Each setter detaches the old layer by passing null to its setViewport,
 * attaches the new one with this viewport, and repaints.
 */
package com.sellaza.widgets.watermark;

import java.awt.Graphics;

import javax.swing.JViewport;

// A viewport with a background layer and a foreground layer.  
public class WatermarkViewport extends JViewport
{
	private OverlayLayer backgroundLayer;
	private OverlayLayer foregroundLayer;

	public WatermarkViewport(OverlayLayer backgroundLayer, OverlayLayer foregroundLayer)
	{
		setBackgroundLayer(backgroundLayer);
		setForegroundLayer(foregroundLayer);
		setOpaque(false);
	}

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (backgroundLayer != null)
		{
			backgroundLayer.paint(g);
		}
	}

	@Override
	public void paintChildren(Graphics g)
	{
		// Drawing after super.paintChildren puts the foreground layer over the view.
		super.paintChildren(g);
		if (foregroundLayer != null)
		{
			foregroundLayer.paint(g);
		}
	}

	public void setBackgroundLayer(OverlayLayer layer)
	{
		if (backgroundLayer != null)
			backgroundLayer.setViewport(null);

		backgroundLayer = layer;

		if (backgroundLayer != null)
			backgroundLayer.setViewport(this);

		repaint();
	}

	public void setForegroundLayer(OverlayLayer layer)
	{
		if (foregroundLayer != null)
			foregroundLayer.setViewport(null);

		foregroundLayer = layer;

		if (foregroundLayer != null)
			foregroundLayer.setViewport(this);

		repaint();
	}

	public OverlayLayer getBackgroundLayer()
	{
		return backgroundLayer;
	}

	public OverlayLayer getForegroundLayer()
	{
		return foregroundLayer;
	}
}
