package com.sellaza.vox;

import com.sellaza.game.unit.AbstractUnit;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.XMLSerializable;
import com.sellaza.tools.XMLTool;

import org.xml.sax.Attributes;

/**
 * Unit type built from XML attributes, a serialized attribute string or direct values. getX, getY,
 * getArmyCount and getBorderCount expose attack, defend, cost and type.
 */
public class Unit extends AbstractUnit implements UnitType, XMLSerializable
{
	protected String name;
	protected int cost;
	protected int attack;
	protected int defend;
	protected int move;
	protected Player owner;
	protected int type;

	boolean builds = false;

	public Unit(Attributes attr, int inType)
	{
		// A missing or non-numeric attribute (parseInt of null also fails) becomes a single
		// RuntimeException listing the attributes.
		try
		{
			name = attr.getValue("name");
			cost = Integer.parseInt(attr.getValue("cost"));
			attack = Integer.parseInt(attr.getValue("attack"));
			defend = Integer.parseInt(attr.getValue("defend"));
			move = Integer.parseInt(attr.getValue("move"));
			type = inType;
		}
		catch (Exception e)
		{
			throw new RuntimeException("Unit value is not an integer (" + attr + ")");
		}
		// Only the names castle, hq and factory build, ignoring case. The name attribute must be
		// present.
		if ("castle".equals(name.toLowerCase()) || "hq".equals(name.toLowerCase()) || "factory".equals(name.toLowerCase()))
			builds = true;
	}
	
	public Unit(String s)
	{
		// Parse errors are printed, not thrown. Fields after the failing one keep their defaults
		// (0 or null).
		try
		{
			name = XMLTool.extractAttribute("name", s);
			cost = Integer.parseInt(XMLTool.extractAttribute("cost", s));
			attack = Integer.parseInt(XMLTool.extractAttribute("attack", s));
			defend = Integer.parseInt(XMLTool.extractAttribute("defend", s));
			move = Integer.parseInt(XMLTool.extractAttribute("move", s));
			// In the string form, type is read from the id attribute, the same one toStringXML writes.
			type = Integer.parseInt(XMLTool.extractAttribute("id", s));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if ("castle".equals(name.toLowerCase()) || "hq".equals(name.toLowerCase()) || "factory".equals(name.toLowerCase()))
			builds = true;
	}

	public Unit(Player inOwner, String inName, int inCost, int inAttack, int inDefend, int inMove, int inBorderCount)
	{
		owner = inOwner;
		name = inName;
		cost = inCost;
		attack = inAttack;
		defend = inDefend;
		move = inMove;
		// The last parameter becomes type, which getBorderCount reports.
		type = inBorderCount;
		
		if ("castle".equals(name.toLowerCase()) || "hq".equals(name.toLowerCase()) || "factory".equals(name.toLowerCase()))
			builds = true;
	}

	@Override
	public int getX()
	{
		return attack;
	}

	@Override
	public int getY()
	{
		return defend;
	}

	@Override
	public int getMove()
	{
		return move;
	}

	@Override
	public int getBorderCount()
	{
		return type;
	}

	public void setType(int t)
	{
		SS.debug("UG setType was " + type + " now type: " + t);
		type = t;
	}
	
	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public int getArmyCount()
	{
		return cost;
	}

	@Override
	public String getName()
	{
		// For example, the name "Knight" gives "unit_knight.png".
		return "unit_" + name.toLowerCase() + ".png";
	}

	@Override
	public Player getOwner()
	{
		return owner;
	}

	@Override
	public String getLabel()
	{
		return name;
	}
	
	@Override
	public String toStringXML()
	{
		// Writes what the String constructor reads. The owner (as owner.getID(), only when set)
		// and builds are written too, but on load builds is recomputed from the name.
		return "<UnitDef " 
			+ "name=\""+name+"\" " 
			+ "cost=\""+cost+"\" " 
			+ "attack=\""+attack+"\" " 
			+ "defend=\""+defend+"\" " 
			+ "move=\""+move+"\" " 
			+ "id=\""+type+"\" " 
			+ (owner!=null? "owner=\"" + owner.getID() + "\" " : "") 
			+ " builds=\""+builds+"\" "+"/>"; 
	}

	@Override
	public void setOwner(Player p)
	{
		owner = p;
	}

	@Override
	public UnitType assignOwner(Player inPlayer)
	{
		// Returns a new Unit with the same stats. This instance keeps its owner.
		return new Unit(inPlayer, name, cost, attack, defend, move, type);
	}

	@Override
	public boolean isPlaceable()
	{
        // Pawn, knight and flag are never placeable, even with type 0.
        if ("pawn".equalsIgnoreCase(getLabel()) || "knight".equalsIgnoreCase(getLabel()) || "flag".equalsIgnoreCase(getLabel()))
            return false;
        
		if (builds == true)
			return true;
		// Otherwise placeable if it builds or has type 0.
		if (this.getBorderCount() == 0)
			return true;
		return false;
	}

	@Override
	public boolean isAttackable()
	{
		return isPlaceable();
	}

	@Override
	public boolean isOccupied()
	{
		// Example: defend 3, attack 1, move 2 and not attackable gives true.
		if (defend > attack && this.isAttackable() == false && move > 0)
			return true;
		return false;
	}

	@Override
	public boolean isFortified()
	{
		// Equal attack and defend give false.
		if (attack > defend)
			return true;
		return false;
	}

	/**
	 * The unit's type code, the same value as getBorderCount. Countries place a stack at the
	 * vox point of this index.
	 */
	@Override
	public int getType()
	{
		return type;
	}

	public int getCost()
	{
		return cost;
	}

	public int getAttack()
	{
		return attack;
	}

	public int getDefend()
	{
		return defend;
	}

	public int getMovement()
	{
		return move;
	}

	/**
	 * The image file of this unit inside a theme folder, such as "unit_knight.png".
	 */
	public String getImageFilename()
	{
		return getName();
	}

	/**
	 * The width of the unit's picture.
	 */
	public int getWidth()
	{
		return GraphicsTool.getManagedImage(getImageFilename()).getWidth(null);
	}

	public String getShortString()
	{
		return name;
	}

	/**
	 * Castles (or an HQ or factory) are where units are recruited.
	 */
	public boolean isCastle()
	{
		return builds;
	}

	/**
	 * A fort doubles its country's defending kills.
	 */
	public boolean isFort()
	{
		return "fort".equalsIgnoreCase(name);
	}

	/**
	 * Every unit of this game fights on land: none swims or flies, carries others or expires
	 * after an attack.
	 */
	public boolean isWater()
	{
		return false;
	}

	public boolean isAir()
	{
		return false;
	}

	public boolean expiresAfterAttack()
	{
		return false;
	}

	public int transportCapacity()
	{
		return 0;
	}

	public int transportWeight()
	{
		return 1;
	}

	public boolean equals(Object other)
	{
		// Units are the same kind when type and name match, whoever owns them.
		if (other instanceof Unit)
			return ((Unit) other).type == type && name.equalsIgnoreCase(((Unit) other).name);
		return false;
	}

	public int hashCode()
	{
		return type;
	}
}
