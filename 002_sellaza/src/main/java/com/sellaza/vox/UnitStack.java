package com.sellaza.vox;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.XMLSerializable;
import com.sellaza.tools.XMLTool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A number of units of one kind and one owner standing (or moving) together. It remembers the
 * country it came from this round, where it must land after a battle, and any units it carries.
 */
public class UnitStack implements XMLSerializable, Cloneable {
	private static final int SIZE = 24; // drawn size when the unit's image is missing

	private Unit unit;
	private int count;
	private int originalCountryID = -1;  // where these units stood at the start of the round, -1 if unknown
	private int landingCountryID = -1;
	private UnitStackGroup carried;
	private UnitStackGroup carriedAir;
	private UnitStackGroup carriedMissiles;
	private Point drawPoint = new Point();
	private boolean excited = false;       // highlighted under the mouse
	private String theme;                  // theme folder the units were last drawn from

	public UnitStack(Unit unit, int count) {
		this.unit = unit;
		this.count = count;
	}

	public UnitStack(Unit unit, int count, int originalCountryID, UnitStackGroup carried, UnitStackGroup carriedAir, UnitStackGroup carriedMissiles) {
		this(unit, count);
		this.originalCountryID = originalCountryID;
		this.carried = carried;
		this.carriedAir = carriedAir;
		this.carriedMissiles = carriedMissiles;
	}

	/**
	 * From the XML written by toStringXML. The owner is looked up in master.
	 */
	public UnitStack(String XML, CountriesManager master) {
		Player owner = master.getPlayer(Integer.parseInt(XMLTool.extract("uowner", XML)));
		unit = UnitPack.createUnitSafe(XMLTool.extractAttribute("name", XMLTool.extract("uunit", XML)), owner);
		// A unit the defaults lack, such as a map-defined one, is rebuilt from its own definition.
		if (unit == null) unit = (Unit)new Unit(XMLTool.extract("uunit", XML)).assignOwner(owner);
		count = Integer.parseInt(XMLTool.extract("ucount", XML));
		originalCountryID = Integer.parseInt(XMLTool.extract("uorigin", XML));
		landingCountryID = Integer.parseInt(XMLTool.extract("uland", XML));
	}

	public String toStringXML() {
		return "<UnitStack><uowner>" + getOwner().getID() + "</uowner><ucount>" + count + "</ucount><uorigin>" + originalCountryID
			+ "</uorigin><uland>" + landingCountryID + "</uland><uunit>" + unit.toStringXML() + "</uunit></UnitStack>";
	}

	public Unit getUnit() {
		return unit;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void removeOne() {
		if (count > 0) count--;
	}

	public Player getOwner() {
		return unit.getOwner();
	}

	public Team getTeam() {
		return getOwner().getTeam();
	}

	/**
	 * What the whole stack cost to recruit: 4 knights of cost 5 give 20.
	 */
	public int getCost() {
		return count * unit.getCost();
	}

	public boolean isWater() {
		return unit.isWater();
	}

	public boolean isAir() {
		return unit.isAir();
	}

	public boolean expiresAfterAttack() {
		return unit.expiresAfterAttack();
	}

	/**
	 * Takes n units (or all there are) off this stack into a new stack of the same kind and origin.
	 */
	public UnitStack splitOffGroup(int n) {
		n = Math.min(n, count);
		count -= n;
		UnitStack result = new UnitStack(unit, n, originalCountryID, null, null, null);
		result.drawPoint = drawPoint;
		return result;
	}

	// ---------------------------------------------------------------- origin and landing

	public int getOriginalCountryID() {
		return originalCountryID;
	}

	/**
	 * A null country clears the origin.
	 */
	public Country getOriginalCountry(VoxWorld world) {
		return world.countryWithID(originalCountryID);
	}

	public void setOriginalCountry(Country c) {
		originalCountryID = (c == null) ? -1 : c.getID();
	}

	/**
	 * Clears the origin if it is the given country.
	 */
	public void removeOriginalCountry(Country c) {
		if (c != null && c.getID() == originalCountryID) originalCountryID = -1;
	}

	public int getLandingCountryID() {
		return landingCountryID;
	}

	public void setLandingCountryID(int ID) {
		landingCountryID = ID;
	}

	public void setLandingCountry(Country c) {
		landingCountryID = (c == null) ? -1 : c.getID();
	}

	// ---------------------------------------------------------------- carried units

	public UnitStackGroup getCarriedUnits() {
		if (carried == null) carried = new UnitStackGroup();
		return carried;
	}

	public UnitStackGroup getCarriedUnitsAir() {
		if (carriedAir == null) carriedAir = new UnitStackGroup();
		return carriedAir;
	}

	public UnitStackGroup getCarriedUnitsMissiles() {
		if (carriedMissiles == null) carriedMissiles = new UnitStackGroup();
		return carriedMissiles;
	}

	public int getCarriedUnitCount() {
		return getCarriedUnits().getTotalUnitCount();
	}

	public int getCarriedUnitCountAir() {
		return getCarriedUnitsAir().getTotalUnitCount();
	}

	public int getCarriedUnitCountMissiles() {
		return getCarriedUnitsMissiles().getTotalUnitCount();
	}

	public void removeCarry() {
		carried = new UnitStackGroup();
	}

	public void removeCarryAir() {
		carriedAir = new UnitStackGroup();
	}

	/**
	 * Carried air units go to the air hold, the rest to the ordinary hold.
	 */
	public void addCarry(UnitStack us) {
		if (us == null) return;
		if (us.isAir()) getCarriedUnitsAir().add(us);
		else getCarriedUnits().add(us);
	}

	public void addCarry(UnitStackGroup group) {
		if (group == null) return;
		for (int i = 0; i < group.size(); i++) {
			addCarry(group.get(i));
		}
	}

	/**
	 * Room left, in transport weight, for ground units.
	 */
	public int getRemainingCarryCapacity() {
		return count * unit.transportCapacity() - getCarriedUnits().getTotalWeight();
	}

	public int getRemainingCarryCapacityAir() {
		return count * unit.transportCapacity() - getCarriedUnitsAir().getTotalWeight();
	}

	public int getRemainingCarryCapacityMissiles() {
		return count * unit.transportCapacity() - getCarriedUnitsMissiles().getTotalWeight();
	}

	// ---------------------------------------------------------------- comparing

	/**
	 * Same kind of unit with the same owner, wherever they came from.
	 */
	public boolean equalsIgnoringOriginalCountry(UnitStack other) {
		return other != null && unit.equals(other.unit) && getOwner().equals(other.getOwner());
	}

	/**
	 * Same kind of unit, same owner and the same country of origin.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof UnitStack)) return false;
		UnitStack us = (UnitStack) other;
		return equalsIgnoringOriginalCountry(us) && originalCountryID == us.originalCountryID;
	}

	public int hashCode() {
		return unit.getType() * 31 + getOwner().getID();
	}

	public Object clone() {
		UnitStack result = new UnitStack(unit, count, originalCountryID,
			carried == null ? null : (UnitStackGroup) carried.clone(),
			carriedAir == null ? null : (UnitStackGroup) carriedAir.clone(),
			carriedMissiles == null ? null : (UnitStackGroup) carriedMissiles.clone());
		result.landingCountryID = landingCountryID;
		result.drawPoint = new Point(drawPoint);
		return result;
	}

	public String toString() {
		return "<UnitStack " + count + " " + unit + " of " + getOwner() + (originalCountryID != -1 ? " from " + originalCountryID : "") + ">";
	}

	// ---------------------------------------------------------------- drawing

	public void setExcited(boolean excited) {
		this.excited = excited;
	}

	public boolean isExcited() {
		return excited;
	}

	/**
	 * All of this stack's units when its excited flag equals flag, else none.
	 */
	public int countFlagged(boolean flag) {
		return excited == flag ? count : 0;
	}

	public int countUnflagged(boolean flag) {
		return excited != flag ? count : 0;
	}

	public Point getDrawPoint() {
		return drawPoint;
	}

	public void setDrawPoint(Point p) {
		if (p != null) drawPoint = p;
	}

	// The unit's image from the theme folder, tinted with the owner's colour.
	private Image getImage() {
		if (theme == null) return null;
		return GraphicsTool.getManagedImageColored("Themes/" + theme + "/" + unit.getImageFilename(), getOwner().getColor(), 0.3f);
	}

	public int getWidth() {
		Image image = getImage();
		if (image == null || image.getWidth(null) < 1) return SIZE;
		return image.getWidth(null);
	}

	public int getHeight() {
		Image image = getImage();
		if (image == null || image.getHeight(null) < 1) return SIZE;
		return image.getHeight(null);
	}

	public Dimension getDimension() {
		return new Dimension(getWidth(), getHeight());
	}

	public Rectangle getBounds() {
		return new Rectangle(drawPoint, getDimension());
	}

	public void draw(Graphics2D g, String theme) {
		this.theme = theme;
		drawAt(g, drawPoint.x, drawPoint.y, getWidth(), getHeight());
	}

	/**
	 * Draws the units at two thirds of their size, centred on p.
	 */
	public void drawTwoThirdsCentered(Graphics2D g, Point p, String theme) {
		this.theme = theme;
		int w = getWidth() * 2 / 3;
		int h = getHeight() * 2 / 3;
		drawAt(g, p.x - w / 2, p.y - h / 2, w, h);
	}

	public void drawCenteredAtWithBubble(Graphics2D g, Point p, String theme) {
		this.theme = theme;
		drawAt(g, p.x - getWidth() / 2, p.y - getHeight() / 2, getWidth(), getHeight());
		drawBubbleNumber(g, p.x + getWidth() / 2 - 6, p.y - getHeight() / 2);
	}

	// The unit's image, or a disc in the owner's colour with the unit's initial.
	private void drawAt(Graphics2D g, int x, int y, int w, int h) {
		Image image = getImage();
		if (image != null && image.getWidth(null) > 0) {
			g.drawImage(image, x, y, w, h, null);
		} else {
			g.setColor(getOwner().getColor());
			g.fillOval(x, y, w, h);
			g.setColor(excited ? Color.YELLOW : Color.BLACK);
			g.drawOval(x, y, w, h);
			g.drawString(unit.getShortString().substring(0, 1), x + w / 2 - 4, y + h / 2 + 5);
		}
	}

	public void drawBubbleNumber(Graphics2D g) {
		drawBubbleNumber(g, drawPoint.x + getWidth() - 6, drawPoint.y);
	}

	/**
	 * The unit count in a small white bubble whose left edge is at x, centred on y.
	 */
	public void drawBubbleNumber(Graphics2D g, int x, int y) {
		String number = String.valueOf(count);
		g.setFont(new Font("SansSerif", Font.BOLD, 10));
		int w = g.getFontMetrics().stringWidth(number) + 6;
		g.setColor(Color.WHITE);
		g.fillRoundRect(x, y - 7, w, 14, 8, 8);
		g.setColor(Color.BLACK);
		g.drawRoundRect(x, y - 7, w, 14, 8, 8);
		g.drawString(number, x + 3, y + 4);
	}
}
