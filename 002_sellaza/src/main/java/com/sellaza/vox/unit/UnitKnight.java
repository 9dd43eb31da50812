package com.sellaza.vox.unit;

import com.sellaza.vox.UnitType;
import com.sellaza.vox.Player;
import com.sellaza.vox.Unit;

/**
 * The knight: cost 5, attack 5, defend 2, move 2, type 2. Moves two countries a round and hits hard, but defends poorly.
 */
public class UnitKnight extends Unit
{
	public UnitKnight(Player newOwner)
	{
		super(newOwner, "Knight", 5, 5, 2, 2, 2);
	}

	@Override
	public UnitType assignOwner(Player inPlayer)
	{
		return new UnitKnight(inPlayer);
	}
}
