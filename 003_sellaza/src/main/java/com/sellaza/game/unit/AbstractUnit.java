/*
 * Gives fixed default answers for the UnitType queries, so a concrete unit only has to supply its
 * type code (getBorderCount), its text (toString) and its cost (getArmyCount). Several defaults
 * are built on those three: getLabel returns toString, getSlot returns getBorderCount, getHeight
 * returns getMove, and isSelected compares the label with "flag". Ownership is not kept here:
 * setOwner only logs and assignOwner returns null, so a subclass with an owner must override both,
 * as Unit does.
 */
package com.sellaza.game.unit;

import com.sellaza.tools.SS;
import com.sellaza.vox.UnitType;
import com.sellaza.vox.Player;

import java.awt.Image;

public abstract class AbstractUnit implements UnitType
{
	private Player owner;
	private static Image image;

	@Override
	public int getX()
	{
		return 0;
	}

	@Override
	public int getY()
	{
		return 8;
	}

	@Override
	public int getMove()
	{
		return 0;
	}

	@Override
	public int getHeight()
	{
		return getMove();
	}

	@Override
	public abstract int getBorderCount();

	@Override
	public abstract String toString();

	@Override
	public abstract int getArmyCount();

	@Override
	public int getScore()
	{
		return 0;
	}

	@Override
	public boolean isNeutral()
	{
		return false;
	}

	@Override
	public boolean isBlockaded()
	{
		return false;
	}

	@Override
	public boolean isAttackable()
	{
		return false;
	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}

	@Override
	public boolean isSelected()
	{
		// The label is lowercased first, so "Flag" or "FLAG" also counts as selected; a null label
		// would throw here.
		return "flag".equals(getLabel().toLowerCase());
	}

	@Override
	public boolean isHighlighted()
	{
		return false;
	}

	@Override
	public int getPriority()
	{
		return 0;
	}

	/**
	 * The slot is the unit's type code, which picks its vox point in a country.
	 */
	@Override
	public int getSlot()
	{
		return getBorderCount();
	}

	@Override
	public int getColumn()
	{
		return 0;
	}

	@Override
	public int getLayer()
	{
		return 0;
	}

	@Override
	public int getRow()
	{
		return 1;
	}

	@Override
	public boolean isLocked()
	{
		return false;
	}

	@Override
	public boolean isHidden()
	{
		return false;
	}

	@Override
	public boolean isPlaceable()
	{
		return false;
	}

	@Override
	public String getName()
	{
		return "abstract-unit.png";
	}

	@Override
	public Player getOwner()
	{
		return owner;
	}

	@Override
	public int getCapacity()
	{
		return 50;
	}

	@Override
	public int getType()
	{
		return 50;
	}

	@Override
	public String getLabel()
	{
		return toString();
	}

	@Override
	public String getDescription()
	{
		return "";
	}

	@Override
	public int getGroup()
	{
		return 20;
	}

	@Override
	public int getDefense()
	{
		return 25;
	}
	
	@Override
	public void setOwner(Player newOwner)
	{		
		// Only writes a debug line; the owner field is left unchanged, so getOwner keeps its old
		// value.
		SS.debug("UnitAbstract.setOwner called XXXX ************* "+this);
	}

	@Override
	public UnitType assignOwner(Player owner)
	{
		SS.debug("UnitAbstract.cloneWithOwner called XXXX ************* "+this);
		// A caller gets null back unless the subclass overrides this with a copy that carries the
		// new owner.
		return null;
	}
}
