/*
 * Holds one continent's country shapes, name, bonus, color and label position, and draws or
 * serializes them. The countries list is shared by drawing, label hit-testing and XML output. If
 * the constructor got no label location, the label point is filled in on demand from the union of
 * the countries' bounds. Label coordinates are kept with y growing downward and are flipped
 * against the map height only when written to XML.
 */
package com.sellaza.lux.editor;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Vector;

public class Continent {

	private List countries;
	private Point labelPoint;
	private int bonus;
	private String name;
	private Color color;
	/**
	 * True only when the color came from the constructor string or setColor; getXML writes a color
	 * element only in that case, so an automatically picked color is not saved.
	 */
	private boolean colorSet = false;

	public Continent(String name, int bonus, String colorString, String labelLocation) {	
		countries = new Vector();
		
		this.name = name;
		this.bonus = bonus;
		if (colorString == null) {
			color = GraphicsTool.getNextColor();
		} else {
			colorSet = true;
			color = GraphicsTool.colorFromString(colorString);
		}
		if (labelLocation != null)
			labelPoint = GraphicsTool.pointFromString(labelLocation);
	}

	/**
	 * Makes two passes over the same shapes: a 10-wide translucent cyan stroke first, then a
	 * 7-wide stroke in the continent color painted over it.
	 */
	public void drawPreview(Graphics2D g) {
		g.setStroke(new BasicStroke(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.setColor(GraphicsTool.transparent(Color.cyan, .44f));
		for (int i = 0; i < countries.size(); i++)
			((CountryShape) countries.get(i)).draw(g);
		g.setStroke(new BasicStroke(7, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.setColor(color);
		for (int i = 0; i < countries.size(); i++)
			((CountryShape) countries.get(i)).draw(g);
	}

	public void drawCountries(Graphics2D g) {
		for (int i = 0; i < countries.size(); i++)
			((CountryShape) countries.get(i)).drawColored(g, GraphicsTool.transparent(color, .95f));
	}

	public void drawCountriesColored(Graphics2D g, Color c) {
		for (int i = 0; i < countries.size(); i++)
			((CountryShape) countries.get(i)).drawColored(g, c);
	}	

	/**
	 * Draws only when the continent has countries and a nonzero bonus. For a continent named
	 * "Asia" with bonus 7, short labels give "Asia: 7", and long labels put the translated bonus
	 * word on a second line before ": 7".
	 */
	public void drawLabel(Graphics2D g, boolean shortContinentLabels ) {
		if (countries.size() > 0) {
			if (bonus != 0) {
				ensureLabelPointExists();

				String contTitle = name + ((shortContinentLabels) ? "" : "\n" + Translator.getString("bonus")) + ": " + bonus + (SSApp.isVox ? " \u2605" : "");

				Color contrastingBase = GraphicsTool.getContrastingBase(color);                
				// Any base other than Color.BLACK itself gives BLACK; the check compares
				// references, not values.
				Color contrastingBaseOpposite = (contrastingBase == Color.BLACK) ? Color.WHITE : Color.BLACK;

				GraphicsTool.drawBoxedString(g, contTitle, labelPoint.x, labelPoint.y, 10, 2,
						GraphicsTool.transparent(contrastingBaseOpposite, .4f), color, 2,
						contrastingBase);
			}
		}
	}

	/**
	 * The x and y values are offsets added to the current point, not a new position. The label
	 * point must already exist, or this call fails with a NullPointerException.
	 */
	public void moveLabelLocation(int x, int y) {		
		labelPoint.setLocation(new Point(labelPoint.x + x, labelPoint.y + y));
	}

	/**
	 * The hit box spans strictly less than 65 either side of the label and 30 above or below it.
	 * For a label at (200,100), the point (264,129) is inside and (265,100) is outside.
	 */
	public boolean labelContains(Point p) {	
		if (countries.size() == 0)
			return false;
		ensureLabelPointExists();
		
		if (Math.abs(p.x - labelPoint.x) < 65 && Math.abs(p.y - labelPoint.y) < 30)
			return true;
		return false;
	}
	
	/**
	 * Callers reach this only with at least one country, so the bounds union below is never null.
	 */
	private void ensureLabelPointExists() {
		if (labelPoint == null) {
			// No label location yet: center it on the continent's countries
			Rectangle bounds = getBoundsOfCountryShapes(countries);
			labelPoint = new Point( (int)bounds.getCenterX(), (int)bounds.getCenterY());
		}
	}

	/**
	 * Adding a shape that is already present does nothing, so the list holds no duplicates.
	 */
	public void addCountryShape(CountryShape cs) {		
		if (!countries.contains(cs))
			countries.add(cs);
		
	}

	public boolean removeCountryShape(CountryShape cs) {
		return countries.remove(cs);
	}

	public boolean contains(CountryShape cs) {
		return countries.contains(cs);
	}

	/**
	 * An empty continent yields an empty string and drops out of the file. The label y is flipped
	 * against the height: with height 600 and y 150, the output is 450.
	 */
	public String getXML(int height) {
		if (countries.size() == 0)
			return "";
		StringBuffer result = new StringBuffer();
		result.append("<continent>\n");
		if (name != null) {
			result.append("\t<continentname>");
			result.append(StringTool.xmlSafe(name));
			result.append("</continentname>\n");
		}	

		result.append("\t<bonus>");
		result.append(bonus);
		result.append("</bonus>\n");
		
		if (labelPoint != null) {
			result.append("\t<labellocation>");
			result.append(labelPoint.x);
			result.append(",");
			result.append(height - labelPoint.y);
			result.append("</labellocation>\n");
		}
		
		if (colorSet) {
			result.append("\t<color>");
			result.append(GraphicsTool.stringFromColor(color));
			result.append("</color>\n");
		}

		for (int i = 0; i < countries.size(); i++) {
			result.append("\t");
			result.append(((CountryShape) countries.get(i)).getXML(height));
		}
		result.append("</continent>\n");
		return result.toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Any value that does not parse, including null or "abc", sets the bonus to 0.
	 */
	public void setBonus(String bonus) {		
		try {
			this.bonus = Integer.parseInt(bonus);
		} catch (Exception e) {
			this.bonus = 0;
		}
	}

	public String getBonus() {
		return String.valueOf(bonus);
	}

	public void setColor(Color c) {
		colorSet = true;
		color = c;
	}

	public Color getColor() {
		return color;
	}
	
	/**
	 * Gets the general boundaries of the how the countryShapes are assigned to this continent.
	 */

	public static Rectangle getBoundsOfCountryShapes(List shapes) {
		// Starts from the first shape's bounds and unions in each later one; an empty list returns
		// null.
		Rectangle bounds = null;
		for (int i = 0; i < shapes.size(); i++) {
			if (null == bounds)
				bounds = ((CountryShape)shapes.get(i)).getBounds();
			else
				bounds = bounds.union(((CountryShape)shapes.get(i)).getBounds());
		}
		
		return bounds;
	}
	
	/**
	 * Resize the points of a continent (label location), based on a given percentage
	 *
	 */
	
	public void resize(double percent) {
		if (null == labelPoint)
			return;
		
		// Scales the label point about the origin, rounding to the nearest int: a factor of 0.5
		// turns (200,100) into (100,50).
		labelPoint.setLocation(labelPoint.getX() * percent, labelPoint.getY() * percent);
	}

}
