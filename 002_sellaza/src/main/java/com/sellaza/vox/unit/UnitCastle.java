/*
 * A castle unit whose overrides return constants instead of values from Unit. It keeps its owner
 * in its own field, and assignOwner builds a new castle for another player rather than changing
 * this one.
 */
package com.sellaza.vox.unit;

import com.sellaza.vox.UnitType;
import com.sellaza.vox.Player;
import com.sellaza.vox.Unit;

/**
 * Fixed values: X 0, Y 10, army count 80. Unlike AbstractUnit, it is attackable. It is not
 * selected, because its label is "Castle".
 */
public class UnitCastle extends Unit implements UnitType
{
	/**
	 * getOwner returns this field, not the owner passed to the Unit constructor.
	 */
	private Player owner;

	public UnitCastle(Player newOwner)
	{
		super(newOwner, "Castle", 80, 0, 10, 0, 0);
		owner = newOwner;
	}

	@Override
	public int getX()
	{
		return 0;
	}

	@Override
	public int getY()
	{
		return 10;
	}

	@Override
	public int getMove()
	{
		return 0;
	}

	@Override
	public int getBorderCount()
	{
		return 0;
	}

	@Override
	public String toString()
	{
		return "Castle";
	}
	
	@Override
	public int getArmyCount()
	{
		return 80;
	}

	@Override
	public boolean isAttackable()
	{
		// The castle is attackable, though getMove and getBorderCount report 0.
		return true;
	}

	@Override
	public String getName()
	{
		// The name given is an image file name, not the "Castle" label.
		return "unit_castle.png";
	}

	@Override
	public Player getOwner()
	{
		return owner;
	}

	@Override
	public boolean isOccupied()
	{
		return false;
	}

	@Override
	public boolean isFortified()
	{
		return false;
	}
	
	@Override
	public UnitType assignOwner(Player inPlayer)
	{
		return new UnitCastle(inPlayer);
	}
}
