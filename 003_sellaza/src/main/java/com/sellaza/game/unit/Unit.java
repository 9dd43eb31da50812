package com.sellaza.game.unit;

import com.sellaza.tools.Debug;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.XmlWritable;
import com.sellaza.vox.Country2;
import com.sellaza.vox.Player;

import org.xml.sax.Attributes;

/**
 * Unit type built from XML attributes, a serialized attribute string or direct values. getX, getY,
 * getArmyCount and getBorderCount expose attack, defend, cost and type.
 */
public class Unit extends AbstractUnit implements Country2, XmlWritable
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
			name = Joiner.getAttribute("name", s);
			cost = Integer.parseInt(Joiner.getAttribute("cost", s));
			attack = Integer.parseInt(Joiner.getAttribute("attack", s));
			defend = Integer.parseInt(Joiner.getAttribute("defend", s));
			move = Integer.parseInt(Joiner.getAttribute("move", s));
			// In the string form, type is read from the id attribute, the same one toXml writes.
			type = Integer.parseInt(Joiner.getAttribute("id", s));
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
		Debug.log("UG setType was " + type + " now type: " + t);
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
	public String toXml()
	{
		// Writes what the String constructor reads. The owner (as owner.count(), only when set)
		// and builds are written too, but on load builds is recomputed from the name.
		return "<UnitDef " 
			+ "name=\""+name+"\" " 
			+ "cost=\""+cost+"\" " 
			+ "attack=\""+attack+"\" " 
			+ "defend=\""+defend+"\" " 
			+ "move=\""+move+"\" " 
			+ "id=\""+type+"\" " 
			+ (owner!=null? "owner=\"" + owner.count() + "\" " : "") 
			+ " builds=\""+builds+"\" "+"/>"; 
	}

	@Override
	public void setOwner(Player p)
	{
		owner = p;
	}

	@Override
	public Country2 assignOwner(Player inPlayer)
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
}
