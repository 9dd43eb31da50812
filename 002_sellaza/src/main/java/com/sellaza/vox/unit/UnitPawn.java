package com.sellaza.vox.unit;

import com.sellaza.vox.UnitType;
import com.sellaza.vox.Player;
import com.sellaza.vox.Unit;

/**
 * The pawn: cost 3, attack 1, defend 3, move 1, type 1. Cheap and steady: moves one country a round and defends well.
 */
public class UnitPawn extends Unit
{
	public UnitPawn(Player newOwner)
	{
		super(newOwner, "Pawn", 3, 1, 3, 1, 1);
	}

	@Override
	public UnitType assignOwner(Player inPlayer)
	{
		return new UnitPawn(inPlayer);
	}
}
