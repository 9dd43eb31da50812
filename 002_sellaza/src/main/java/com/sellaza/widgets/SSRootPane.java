package com.sellaza.widgets;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
* To setup the SSRootPane behavior, create it with:
* getContentPane().add(new SSRootPane());
*/
public class SSRootPane extends JPanel
{
	// Set to false if a growbox is not wanted down at the bottom right corner of the window.
	public boolean drawGrowbox = true;

	private static Image growbox;
	
	// Static initializer
	static
	{
		// The image is only loaded on Mac. drawResizeCorner checks the same flag, so the null
		// image elsewhere is never drawn.
		if (SS.isMacintosh)
		{
			growbox = GraphicsTool.getImageFromJAR("growbox_new.png");
		}
	}
	
	public SSRootPane()
	{
		super();
	}
	
	public SSRootPane(LayoutManager lm)
	{
		super(lm);
	}


	public void paintComponent(Graphics g)
	{
		// Paint the background first so it does not cover the corner image.
		super.paintComponent(g);

		drawResizeCorner(g, this, drawGrowbox);
	}

	public static void drawResizeCorner(Graphics g, Component component, boolean drawGrowbox)
	{
		if (SS.isMacintosh && drawGrowbox)
		{		
			// The image is drawn 12 px in from the bottom-right corner. For a 400x300 panel that
			// is (388, 288).
			g.drawImage(growbox, component.getWidth()-12, component.getHeight()-12, null);
		}
	}
	
}
