package com.sellaza.widgets;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Date;

public class VisualsNotice {
	// represents a short bit of text that will float over the screen.
	
	private String text;
	private Point point;
	private long startTime;
	private long lengthTime;
	
	/**
	 * This is shared by every notice, so one caller's font becomes everyone's default.
	 */
	private static Font lastFont;
	
	public VisualsNotice(String text, Point p) {
		// The default lifetime is 5000 ms.
		this(text, p, 5000);
	}
	
	public VisualsNotice(String text, Point p, long lengthTime) {
		this(text, p, lengthTime, true);
	}	
	
	public VisualsNotice(String text, Point p, long lengthTime, boolean alterY) {
		this.text = text;
		this.lengthTime = lengthTime;
		
		if (alterY) {
			// Clamped at 0, so p.y 100 gives 40 and p.y 40 gives 0.
			int y = Math.max(0, p.y - 60); // Shift our point up so we aren't drawn right on the given location
			point = new Point(p.x, y);			
		} else	{
			// Copied, so later changes to the caller's Point don't move the notice.
			point = new Point(p.x, p.y);			
		}
		
		// Timing starts at construction, not at the first draw.
		startTime = new Date().getTime();
	}
	
	public boolean draw(Graphics2D g) {
		// returns true if it is currently drawing.
		
		GraphicsTool.drawBoxedString(g, text, point.x, point.y, 4, 2, GraphicsTool.transparent(Color.white, .9f), Color.BLACK, 1, Color.BLACK);
		
		// It paints even after expiry. The caller should drop the notice once this is false.
		return stillDrawing();
	}
	
	public Rectangle getBounds() {
		return getBounds(null);
	}
	
	public Rectangle getBounds(Font font) {
		if (font == null) {
			font = lastFont;
		} else {
			// Store this font so it can be used as a default next time, if one is not supplied.
			lastFont = font;
		}
		if (font == null) {
			SS.debug("VisualsNotice.getBounds() called before we've set the font", 1);
			// At this point we dont't know what the bounds are. What to return? Let's guess.
			return new Rectangle(point.x - 100, point.y - 50, 200, 100);
		}
		return GraphicsTool.getBoxedStringRectangle(font, text, point.x, point.y, 4, 2, GraphicsTool.transparent(Color.white, .75f), Color.BLACK, 1, Color.BLACK);
	}
	
	public boolean stillDrawing() {
		long nowTime = new Date().getTime();
		
		// returns true if it is currently drawing.
		return ( nowTime - startTime < lengthTime);
	}
}
