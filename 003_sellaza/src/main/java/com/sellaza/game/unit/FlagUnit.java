/*
 * A flag marker whose owner is set once in the constructor and never changed; every other answer
 * is fixed: type code 0, cost 5, label "Flag", image "unit_flag.png".
 */
package com.sellaza.game.unit;

import com.sellaza.vox.UnitType;
import com.sellaza.vox.Player;

public class FlagUnit extends AbstractUnit implements UnitType 
{
	/**
	 * Hides the base class's private owner, and getOwner here returns this field; setOwner is
	 * inherited and only logs.
	 */
	protected Player owner;

	public FlagUnit(Player newOwner)
	{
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
		return 20;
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
		return "Flag";
	}
	
	@Override
	public int getArmyCount()
	{
		return 5;
	}

	@Override
	public String getName()
	{
		return "unit_flag.png";
	}

	@Override
	public Player getOwner()
	{
		return owner;
	}

	@Override
	public boolean isSelected()
	{
		// Always true; the base rule would agree, since the label is "Flag".
		return true;
	}

	public String getName2()
	{
		return "Flag";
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
	
}
