package com.sellaza.lux;

import java.util.ArrayList;
import java.util.List;

// Rolls dice by drawing faces from a pool holding each face diceCount times.
public class DicePool extends DiceBattleSimulator
{
	private int diceCount; // Dice count
	private List dieFaces = new ArrayList();
	
	public DicePool(int dc)
	{
		diceCount = dc;
	}
	
	@Override
	public int rollDie()
	{
		// The pool fills whenever it is empty with diceCount copies of each face 1–6, so diceCount 2
		// gives 12 entries.
		if (dieFaces.size() == 0)
			for (int i=0; i<diceCount; i++)
				for (int x=1; x<7; x++)
					dieFaces.add(new Integer(x));
			
		return ((Integer) dieFaces.remove(random.nextInt(dieFaces.size()))).intValue();
	}
}
