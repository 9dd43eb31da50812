package com.sellaza.vox;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.XMLSerializable;
import com.sellaza.tools.XMLTool;

import java.awt.Color;
import java.awt.Point;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A group of countries with a name, colour and bonus. A team holding every land country of a
 * continent owns it.
 */
public class Continent implements XMLSerializable, IDable {
	private int ID;
	private String name = "";
	private int bonus;
	private Color color = Color.BLACK;
	private Point labelLocation = new Point();
	private Point labelLocationOriginal;

	/**
	 * From a map's continent tag. Name, bonus, colour and label come from the tags inside it.
	 */
	public Continent(Attributes att) {
	}

	/**
	 * From the XML written by toStringXML.
	 */
	public Continent(String XML) {
		ID = Integer.parseInt(XMLTool.extractAttribute("id", XML));
		name = XMLTool.extractAttribute("name", XML);
		bonus = Integer.parseInt(XMLTool.extractAttribute("bonus", XML));
		color = GraphicsTool.colorFromString(XMLTool.extractAttribute("color", XML));
		labelLocation = GraphicsTool.pointFromString(XMLTool.extractAttribute("labelLocation", XML));
	}

	public String toStringXML() {
		return "<continent id=\"" + ID + "\" name=\"" + name + "\" bonus=\"" + bonus + "\" color=\"" + GraphicsTool.stringFromColor(color)
			+ "\" labelLocation=\"" + GraphicsTool.stringFromPoint(labelLocation) + "\" />";
	}

	public int getID() {
		return ID;
	}

	void setID(int ID) {
		this.ID = ID;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public int getBonus() {
		return bonus;
	}

	void setBonus(String b) {
		bonus = Integer.parseInt(b.trim());
	}

	public Color getColor() {
		return color;
	}

	void setColor(String c) {
		color = GraphicsTool.colorFromString(c);
	}

	public Point getLabelLocation() {
		return labelLocation;
	}

	void setLabelLocation(String p) {
		labelLocation = GraphicsTool.pointFromString(p);
	}

	/**
	 * The team that holds every land country of this continent, or null when none does.
	 */
	public Team getTeamOwner(List countries) {
		Team owner = null;
		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			if (c.getContinentID() != ID || c.isWater()) continue;
			if (c.getTeam() == null) return null;
			if (owner == null) owner = c.getTeam();
			else if (!owner.equals(c.getTeam())) return null;
		}
		return owner;
	}

	/**
	 * Scales the label from where the map put it, so repeated resizes do not compound.
	 */
	public void resize(double resizePercent) {
		if (labelLocationOriginal == null) labelLocationOriginal = new Point(labelLocation);
		labelLocation = new Point((int) (labelLocationOriginal.x * resizePercent), (int) (labelLocationOriginal.y * resizePercent));
	}

	public String toString() {
		return "<Continent " + ID + ": " + name + ">";
	}
}
