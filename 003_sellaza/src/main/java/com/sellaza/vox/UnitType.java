/*
 * Declares what a unit type exposes: its text, numeric stats, place on the map both as x/y and as
 * row/column with layer and slot, a set of state flags, and its owner. It holds no state and needs
 * no call order; every value comes from the implementing class.
 */
package com.sellaza.vox;

/**
 * A unit type seen as owner, armies, map position and display flags. assignOwner returns a
 * UnitType, while setOwner returns nothing.
 */
public interface UnitType 
{
	public String getName();
	public String getLabel();
	public int getHeight();
	public int getMove();
	public int getScore();
	public boolean isLocked();  	
	public int getSlot();
	public int getY(); 
	public int getX(); 
	public boolean isHidden();
	public boolean isSelected();
	public int getArmyCount();
	public Player getOwner();
	/**
	 * Both owner setters take a Player. Nothing here ties either of them to getOwner.
	 */
	public UnitType assignOwner(Player owner);
	public int getDefense();
	public boolean isEnabled();
	public void setOwner(Player owner);
	public int getPriority();
	public boolean isFortified();
	public int getRow();
	public boolean isNeutral();
	public int getCapacity();
	public int getLayer();
	public int getType();
	public boolean isAttackable();
	public boolean isHighlighted();
	public boolean isBlockaded();
	public int getGroup();
	public boolean isOccupied();
	public String getDescription();
	public int getColumn();
	public boolean isPlaceable();
	public int getBorderCount();
}
