package com.sellaza.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.StringTokenizer;

/**
 * A decorative line of a map, drawn from one point to another, under the countries or (when above
 * is set) over them. In XML:
 * <line><position>x1,y1 x2,y2</position><width>3</width><color>r/g/b</color><above>true</above></line>
 * where width, color and above may be left out (width 3, the view's line colour, below). The
 * file's y values count up from the bottom of the map; flipY turns them into screen values.
 */
public class ExtraLine {

	private Point from;
	private Point to;
	public int width;
	/** Null means the line is drawn in the colour the view gives. */
	public Color color;
	public boolean above;

	// The position at 100%, which resize scales from.
	private Point originalFrom;
	private Point originalTo;

	public ExtraLine(Point from, Point to, int width, Color color, boolean above) {
		this.originalFrom = new Point(from);
		this.originalTo = new Point(to);
		this.from = new Point(from);
		this.to = new Point(to);
		this.width = width;
		this.color = color;
		this.above = above;
	}

	/**
	 * Reads a line from its XML form. A missing or broken position throws.
	 */
	public ExtraLine(String xml) {
		StringTokenizer tok = new StringTokenizer(XMLTool.extract("position", xml), " ,");
		originalFrom = new Point(Integer.parseInt(tok.nextToken().trim()), Integer.parseInt(tok.nextToken().trim()));
		originalTo = new Point(Integer.parseInt(tok.nextToken().trim()), Integer.parseInt(tok.nextToken().trim()));
		from = new Point(originalFrom);
		to = new Point(originalTo);

		String widthString = XMLTool.extract("width", xml);
		width = (widthString == null || widthString.trim().length() == 0) ? 3 : Integer.parseInt(widthString.trim());

		String colorString = XMLTool.extract("color", xml);
		if (colorString != null && colorString.trim().length() > 0)
			color = GraphicsTool.colorFromString(colorString.trim());

		above = "true".equals(XMLTool.extract("above", xml));
	}

	/** The start of the line as drawn now (flipped and resized). */
	public Point from() {
		return from;
	}

	/** The end of the line as drawn now (flipped and resized). */
	public Point to() {
		return to;
	}

	/** Mirrors the line top to bottom: y becomes height - y. */
	public void flipY(int height) {
		originalFrom.y = height - originalFrom.y;
		originalTo.y = height - originalTo.y;
		from.y = height - from.y;
		to.y = height - to.y;
	}

	/**
	 * Scales the line to percent of its original size (1.0 is the original), so calling it again
	 * with another value does not add up.
	 */
	public void resize(double percent) {
		from = new Point((int) Math.round(originalFrom.x * percent), (int) Math.round(originalFrom.y * percent));
		to = new Point((int) Math.round(originalTo.x * percent), (int) Math.round(originalTo.y * percent));
	}

	/**
	 * Scales the line by factor and takes the result as its original size: the editor's
	 * Resize Larger and Smaller are steps that add up, as they do for its countries.
	 */
	public void resizeBy(double factor) {
		resize(factor);
		originalFrom = new Point(from);
		originalTo = new Point(to);
	}

	/** The distance from the point to the nearest point of the line. */
	public double distanceToPoint(Point p) {
		return Line2D.ptSegDist(from.x, from.y, to.x, to.y, p.x, p.y);
	}

	/**
	 * Draws the line with its own colour, or defaultColor when it has none, and its own width.
	 */
	public void draw(Graphics2D g, Color defaultColor) {
		Stroke oldStroke = g.getStroke();
		Color oldColor = g.getColor();
		g.setColor(color == null ? defaultColor : color);
		g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.drawLine(from.x, from.y, to.x, to.y);
		g.setStroke(oldStroke);
		g.setColor(oldColor);
	}

	/**
	 * The XML form, with y flipped against height so it counts from the bottom as map files do.
	 */
	public String getXML(int height) {
		StringBuffer result = new StringBuffer();
		result.append("<line>\n");
		result.append("\t<position>" + from.x + "," + (height - from.y) + " " + to.x + "," + (height - to.y) + "</position>\n");
		result.append("\t<width>" + width + "</width>\n");
		if (color != null)
			result.append("\t<color>" + GraphicsTool.stringFromColor(color) + "</color>\n");
		if (above)
			result.append("\t<above>true</above>\n");
		result.append("</line>");
		return result.toString();
	}
}
