/*
 * Draws a small fixed-size color swatch that opens the shared SSColorChooser. Pressing the mouse
 * marks the well selected and repaints it with a dark frame. Releasing it calls showWindow with
 * this well, after which the chooser sends colors in through setColor and later clears the mark
 * with setSelected(false). The size is computed once in a static block and shared by every
 * instance.
 */
package com.sellaza.widgets;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class SSColorWell extends JPanel {

	private Color color = Color.white;

	/**
	 * These sizes are static, so all wells share them. They are set once by the static block
	 * below.
	 */
	private static int width;
	private static int height;
	private static final Dimension defaultSize;

	private static final int gap = 5;

	/**
	 * A vertical shift added to every drawn rectangle. Both branches set it to 0.
	 */
	private static int heightOffset;

	private boolean selected = false;

	static {
		if (SS.isMacintosh) {
			width = 53;
			height = 24;
			heightOffset = 0;
		}
		else {
			width = 53;
			height = 22;
			heightOffset = 0;
		}
		// The component is one pixel taller than the drawn outline. On a Mac it is 53x25 around an
		// outline that covers 24 rows.
		defaultSize = new Dimension(width, height+1);
	}

	public SSColorWell(Color initialColor, SSApplicationGUI luxconBridge) {
		color = initialColor;
		setMinimumSize(defaultSize);
		setMaximumSize(defaultSize);
		setPreferredSize(defaultSize);

		// The anonymous adapter uses this reference to set the private selected flag and to pass
		// the well to showWindow.
		final SSColorWell listener = this;
		addMouseListener(
			new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// A press on a disabled well changes nothing.
					if (isEnabled()) {
						listener.selected = true;
						listener.repaint();
					}
				}

				public void mouseReleased(MouseEvent e) {
					if (listener.isEnabled()) {
						// The chooser opens on release. The well stays selected until the chooser
						// calls setSelected(false).
						SSColorChooser.showWindow(listener, luxconBridge);
					}
				}
			}
			);
	}


	public void setColor(Color newColor) {
		SS.debug("setColor to "+newColor);
		color = newColor;
		repaint();
	}

	public Color getColor() {
		return color;
	}


	public void paintComponent(Graphics badg) {
		super.paintComponent(badg);
		Graphics2D g = (Graphics2D)badg;

		// The frame behind the swatch is dark gray while selected and white otherwise. The swatch
		// is inset by gap on all sides. Off the Mac it fills (5,5) at 43x12, from 53-10 and 22-10.
		if (selected) {
			g.setColor(Color.DARK_GRAY);
		}
		else {
			g.setColor(Color.WHITE);
		}
		g.fillRect(0, heightOffset, width-1, height-1);



		if (isEnabled()) {
			g.setColor(color);
		}
		else {
			// A disabled well paints the color as returned by GraphicsTool.transparent with factor
			// 0.6, not the plain color.
			g.setColor(GraphicsTool.transparent(color, 0.6f));
		}
		g.fillRect(gap,gap+heightOffset,width-gap-gap,height-gap-gap);

		g.setStroke(new BasicStroke(1.0f));

		if (selected) {
			g.setColor(Color.BLACK);
		}
		else if (isEnabled()) {
			g.setColor(Color.GRAY);
		}
		else {
			g.setColor(Color.LIGHT_GRAY);
		}
		g.drawRect(0, heightOffset, width-1, height-1);

		if (isEnabled()) {
			g.setColor(color.darker());
		}
		else {
			g.setColor(GraphicsTool.transparent(color.darker(), 0.6f));
		}
		// The width and height are one less than the fill so the outline lies on its edges. A
		// 43-wide fill covers x 5..47, and a 42-wide drawRect also spans 5..47.
		g.drawRect(gap,gap+heightOffset,width-gap-gap-1,height-gap-gap-1);
	}




	public Dimension getMaximumSize() {
		return defaultSize;
	}


	public Dimension getMinimumSize() {
		return defaultSize;
	}


	public Dimension getPreferredSize() {
		return defaultSize;
	}


	/**
	 * The chooser calls this to clear the mark when another well takes over or the window closes.
	 */
	public void setSelected(boolean newSelected) {
		selected = newSelected;
		repaint();
	}

}
