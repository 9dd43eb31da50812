/*
 * Holds a short text notice placed near a point and reports whether it should still be drawn,
 * judged by the time since it was created. Callers draw it with draw(), whose return value tells
 * them whether to keep it or drop it, and they can ask for its rectangle. The font passed to
 * getBounds is remembered in a static field shared by all notices, for later calls made without a
 * font.
 */
package com.sellaza.vox;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Date;

public class VisualsNotice {
	private String text;
	private Point point;
	private long startTime, lengthTime; // milliseconds
	private static Font lastFont;

	public VisualsNotice(String text, Point p) {
		this(text, p, 5000L); // 5 sec default
	}

	public VisualsNotice(String text, Point p, long lengthTime) {
		this.text = text;
		this.lengthTime = lengthTime;
		// Don't draw so high that part of the notice can't be seen:
		int y = Math.max(0, p.y - 60);
		point = new Point(p.x, y);
		startTime = new Date().getTime();
	}

	public boolean draw(Graphics2D g) {
		GraphicsTool.drawBoxedString(g, text, point.x, point.y, 4, 2, GraphicsTool.transparent(Color.white, 0.9f), Color.BLACK, 1, Color.BLACK);
		return stillDrawing();
	}

	/**
	 * A convenience once the font has been set once.
	 */
	public Rectangle getBounds() {
		return getBounds(null);
	}

	public Rectangle getBounds(Font font) {
		if (font == null) {
			font = lastFont; // Best effort
		}
		else {
			lastFont = font;
		}
		if (font == null) {
			SS.debug("VisualsNotice.getBounds() called before we've set the font", 1);
			return new Rectangle(point.x - 100, point.y - 50, 200, 100); // Make something up
		}
		return GraphicsTool.getBoxedStringRectangle(font, text, point.x, point.y, 2, 2, GraphicsTool.transparent(Color.white, 0.75f),
				Color.BLACK, 1, Color.BLACK);
	}

	public boolean stillDrawing() {
		long nowTime = new Date().getTime();
		return (nowTime - startTime) < lengthTime;
	}
}
