package com.sellaza.lux;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Every combination of faces is fed once through Dice.roll, so the counted losses are the exact
 * odds of a battle; DiceOdds draws its outcomes from the same odds.
 */
public class DiceOddsTest
{
	/** Rolls the faces it is given, attacker's dice first, then the defender's. */
	private static class ScriptedDice extends Dice
	{
		int[] faces;
		int next;

		public int getNextDiceRoll()
		{
			return faces[next++];
		}
	}

	/** counts[attackerLosses][defenderLosses] over all 6^(attackDice+defendDice) rolls. */
	private static int[][] countLosses(int attackDice, int defendDice)
	{
		ScriptedDice dice = new ScriptedDice();
		int[][] counts = new int[3][3];
		int[] results = new int[2];
		int rolls = (int)Math.pow(6, attackDice + defendDice);
		for (int r = 0; r < rolls; r++)
		{
			dice.faces = new int[attackDice + defendDice];
			for (int i = 0, rest = r; i < dice.faces.length; i++, rest /= 6)
				dice.faces[i] = rest % 6 + 1;
			dice.next = 0;
			dice.roll(attackDice, defendDice, results);
			counts[results[0]][results[1]]++;
		}
		return counts;
	}

	@Test
	public void oneDieAgainstOneWinsOnlyAboveTheDefender()
	{
		// By hand: the attacker's face must beat the defender's, ties go to the defender, so
		// 0+1+2+3+4+5 = 15 of the 36 rolls win, and 21/36 = .5833 is DiceOdds' attacker-loses odds.
		int[][] counts = countLosses(1, 1);
		assertEquals(15, counts[0][1]);
		assertEquals(21, counts[1][0]);
	}

	@Test
	public void aBasketOfOneSetRollsEachFaceOnceBeforeRefilling()
	{
		DiceBasket basket = new DiceBasket(1);
		for (int refill = 0; refill < 5; refill++)
		{
			int[] seen = new int[7];
			for (int r = 0; r < 6; r++)
				seen[basket.getNextDiceRoll()]++;
			for (int face = 1; face <= 6; face++)
				assertEquals("face " + face, 1, seen[face]);
		}
	}

	@Test
	public void threeDiceAgainstTwoCompareTheHighestPairs()
	{
		// The attacker's three dice are sorted so the two highest meet the defender's two.
		int[][] counts = countLosses(3, 2);
		assertEquals(2275, counts[2][0]);
		assertEquals(2890, counts[0][2]);
		assertEquals(2611, counts[1][1]);
		// DiceOdds' 3-2 thresholds: .2926 attacker loses two, then up to .6643 defender loses two.
		assertEquals(.2926, counts[2][0] / 7776.0, .0001);
		assertEquals(.6643, (counts[2][0] + counts[0][2]) / 7776.0, .0001);
	}
}
