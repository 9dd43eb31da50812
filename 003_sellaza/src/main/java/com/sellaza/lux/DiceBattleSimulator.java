/*
 * Estimates dice-battle outcomes by simulation. simulateBattle rolls and sorts the dice for one
 * round, decides the losses and tallies the outcome in counts under a four-digit key.
 * printDiceResults and getErrorMetric read those tallies back through getCount. canAttackerWin
 * chains rounds into a full fight, and printChart runs it over a grid of army sizes. main parses
 * flags into the static settings, then either prints the chart or averages the error metric over
 * many fresh rollers from createRoller, which can return a subclass chosen by those settings.
 */
package com.sellaza.lux;

import java.util.Hashtable;
import java.util.Random;

public class DiceBattleSimulator {
	private static boolean verbose = false;
	private static boolean chartMode = false;
	/**
	 * Number of full fights per chart cell; "-chart N" replaces the default of 100.
	 */
	private static int chartTries = 100;
	/**
	 * 2 and 3 select the subclasses built in createRoller; any other value selects this class. Set
	 * by the -2 and -3 flags.
	 */
	private static int rollerType = 1;
	/**
	 * Passed to the DicePool constructor when rollerType is 2; "-2 N" replaces the default.
	 */
	private static int basketSize = 5;
	
	/**
	 * A single static generator, so every instance and subclass draws from the same sequence.
	 */
	protected static Random random = new Random();

    /**
     * Maps keys such as "3211" to Integer tallies; each roller instance has its own map, so a
     * fresh instance starts from zero.
     */
    protected Hashtable	counts = new Hashtable();

	
	
	/** Rolls a single six-sided die. */
	public int rollDie() {
		// nextInt(6) yields 0 to 5, shifted here to 1 to 6.
		return 1 + random.nextInt(6);

	}

	/** Rolls a bunch of dice, then assigns them to the attacker or defender. */
	public void simulateBattle(int attackers, int defenders, int[] result) {
		// result needs at least two slots. Attackers are expected in 1..3 and defenders in 1..2,
		// because the ordering below handles no larger counts and index 0 is always read.
		int [] aDice = new int[attackers];
		int [] dDice = new int[defenders];
		int temp;
		
		for (int i=0; i<attackers; i++) {
			aDice[i] = rollDie();
		}
		for (int i=0; i<defenders; i++) {
			dDice[i] = rollDie();
		}
		
		// Order all the dice for easy compare
		if (attackers > 1 && aDice[0] < aDice[1]) {
			temp = aDice[0];
			aDice[0] = aDice[1];
			aDice[1] = temp;
		}
		// With three dice, the third is inserted into the already ordered top pair. Example:
		// {2,5,6} becomes {5,2,6} after the first swap; then temp=6, slot 2 takes 2, and since 5<6
		// the result is {6,5,2}.
		if (attackers == 3 && aDice[1] < aDice[2]) {
			temp = aDice[2];
			aDice[2] = aDice[1];
			if (aDice[0] < temp) {
				aDice[1] = aDice[0];
				aDice[0] = temp;
			} else
				aDice[1] = temp;
		}
		// Puts the defender pair in descending order, so dDice[0] and dDice[1] face the attacker's
		// highest and second-highest dice.
		if (defenders == 2 && dDice[0] < dDice[1]) {
			temp = dDice[0];
			dDice[0] = dDice[1];
			dDice[1] = temp;
		}

		// assign dice to opponant and record result
		int atkLoss=0, defLoss=0;
		// Highest faces highest; a tie costs the attacker, since only a strictly greater die
		// removes a defender.
		if (aDice[0] > dDice[0])
			defLoss++;
		else
			atkLoss++;
		// A second comparison happens only when both sides rolled two or more dice. For example, 3
		// vs 1 always yields exactly one loss, and 3 vs 2 always yields two.
		if (defenders == 2 && attackers > 1) {
			if (aDice[1] > dDice[1])
				defLoss++;
			else
				atkLoss++;
		}
		result[0] = atkLoss;
		result[1] = defLoss;

		recordResult(attackers, defenders, atkLoss, defLoss);
	}
	public void recordResult(int attackers, int defenders, int atkLoss, int defLoss) {
        // Concatenates the four numbers as digits: 3 attackers, 2 defenders and one loss each give
        // "3211". Single-digit inputs keep the keys unambiguous.
        String key = "" + attackers + defenders + atkLoss + defLoss;
        counts.put(key, Integer.valueOf(getCount(key) + 1));
	}
	
	/**
	 * Returns 0 for a key never recorded, so callers can add outcome counts without null checks.
	 */
	protected int getCount(String key) {
		Object o = counts.get(key);
		if (o == null)
			return 0;
		else
			return ((Integer)o).intValue();
	}

	public void printDiceResults() {
		float totalAtks;
		int countAtkLosses, countDefLosses, countEvenSplits;

		// Print totals
		totalAtks = getCount("3211") + getCount("3220") + getCount("3202");
		System.out.println("");
        System.out.println(" ------------------ START DICE RESULTS ------------------ ");
		// totalAtks is a float, so the ratios below divide in floating point instead of truncating
		// to 0. A group with no recorded rounds is skipped.
		if (totalAtks != 0) {
            System.out.println("");
            System.out.println("Dice 3-2 total attacks: " + totalAtks );
            countAtkLosses = getCount("3220");
            countDefLosses = getCount("3202");
            countEvenSplits = getCount("3211");
            // The "off by" figure is the observed percentage minus a fixed constant. It appears
            // only for the 3-vs-2 group, and the same three constants drive getErrorMetric.
            System.out.println("Dice 3-2 attacker loses twice: " + countAtkLosses + " times - " + formatPercent(countAtkLosses/totalAtks) + "% off by " + formatDouble((countAtkLosses * 100.0/totalAtks)-29.26));
            System.out.println("Dice 3-2 defender loses twice: " + countDefLosses + " times - " + formatPercent(countDefLosses/totalAtks) + "% off by " + formatDouble((countDefLosses * 100.0/totalAtks)-37.17));
            System.out.println("Dice 3-2 one loss each: " + countEvenSplits + " times - " + formatPercent(countEvenSplits/totalAtks) + "% off by " + formatDouble((countEvenSplits * 100.0/totalAtks)-33.58));
        }

        // 2-v-2 splits
        totalAtks = getCount("2211") + getCount("2220") + getCount("2202");
        if (totalAtks != 0) {
            System.out.println("");
            System.out.println("Dice 2-2 total attacks: " + totalAtks );
            countAtkLosses = getCount("2220");
            countDefLosses = getCount("2202");
            countEvenSplits = getCount("2211");
            System.out.println("Dice 2-2 attacker loses twice: " + countAtkLosses + " times - " + formatPercent(countAtkLosses/totalAtks) + "%");
            System.out.println("Dice 2-2 defender loses twice: " + countDefLosses + " times - " + formatPercent(countDefLosses/totalAtks) + "%");
            System.out.println("Dice 2-2 one loss each: " + countEvenSplits + " times - " + formatPercent(countEvenSplits/totalAtks) + "%");
        }

        // 1-v-2 splits
        totalAtks = getCount("1210") + getCount("1201");
        if (totalAtks != 0) {
            System.out.println("");
            System.out.println("Dice 1-2 total attacks: " + totalAtks );
            countAtkLosses = getCount("1210");
            countDefLosses = getCount("1201");
            System.out.println("Dice 1-2 attacker loses: " + countAtkLosses + " times - " + formatPercent(countAtkLosses/totalAtks) + "%");
            System.out.println("Dice 1-2 defender loses: " + countDefLosses + " times - " + formatPercent(countDefLosses/totalAtks) + "%");
        }
        

        // 3-v-1 splits
        totalAtks = getCount("3110") + getCount("3101");
        if (totalAtks != 0) {
            System.out.println("");
            System.out.println("Dice 3-1 total attacks: " + totalAtks );
            countAtkLosses = getCount("3110");
            countDefLosses = getCount("3101");
            System.out.println("Dice 3-1 attacker loses: " + countAtkLosses + " times - " + formatPercent(countAtkLosses/totalAtks) + "%");
            System.out.println("Dice 3-1 defender loses: " + countDefLosses + " times - " + formatPercent(countDefLosses/totalAtks) + "%");
        }

        // 2-v-1 splits
        totalAtks = getCount("2110") + getCount("2101");
        if (totalAtks != 0) {
            System.out.println("");
            System.out.println("Dice 2-1 total attacks: " + totalAtks );
            countAtkLosses = getCount("2110");
            countDefLosses = getCount("2101");
            System.out.println("Dice 2-1 attacker loses: " + countAtkLosses + " times - " + formatPercent(countAtkLosses/totalAtks) + "%");
            System.out.println("Dice 2-1 defender loses: " + countDefLosses + " times - " + formatPercent(countDefLosses/totalAtks) + "%");
        }
        
        // 1-v-1 splits
        totalAtks = getCount("1110") + getCount("1101");
        if (totalAtks != 0) {
            System.out.println("");
            System.out.println("Dice 1-1 total attacks: " + totalAtks );
            countAtkLosses = getCount("1110");
            countDefLosses = getCount("1101");
            System.out.println("Dice 1-1 attacker loses: " + countAtkLosses + " times - " + formatPercent(countAtkLosses/totalAtks) + "%");
            System.out.println("Dice 1-1 defender loses: " + countDefLosses + " times - " + formatPercent(countDefLosses/totalAtks) + "%");
        }

		System.out.println("");
        System.out.println(" ------------------ END DICE RESULTS ------------------ ");
		System.out.println("");
	}
	/**
	 * Truncates a fraction to a percentage with two decimals: 0.29263 gives 2926.3, cast to 2926,
	 * then 29.26.
	 */
	protected String formatPercent(double d) {
		return String.valueOf( (int) (d * 10000) /100.0);

	}

	/**
	 * Truncates toward zero to two decimals, so -0.456 gives -0.45, not -0.46.
	 */
	public static String formatDouble(double d) {
		return String.valueOf( (int) (d * 100) /100.0);

	}
	
	
	
	/**
	 * Sums the absolute gaps between the three 3-vs-2 outcome percentages and the constants used
	 * in printDiceResults. 0 is an exact match; larger values are further off. Only the 3-vs-2
	 * tallies count.
	 */
	public float getErrorMetric() {
		float err=0;
		int totalAtks = getCount("3211") + getCount("3220") + getCount("3202");
		err += Math.abs((getCount("3220") * 100.0 / totalAtks)-29.26);
		err += Math.abs((getCount("3202") * 100.0 / totalAtks)-37.17);
		err += Math.abs((getCount("3211") * 100.0 / totalAtks)-33.58);
		return err;
	}
	
	/** Creates the roller selected by the command line options. */
	public static DiceBattleSimulator createRoller() {
		// Any rollerType other than 2 or 3 falls back to this base class.
		if (rollerType == 2)
			return new DicePool(basketSize);
		else if (rollerType == 3)
			return new BattleOutcomeRoller();
		else return new DiceBattleSimulator();
	}

	
	public static void main(String[] argv) {
		// Flags are matched at any position. The value after -chart or -2 is read from the next
		// argument, and a missing or non-numeric value keeps the default because the exception is
		// swallowed. That value argument is also scanned as a flag in the next pass.
		for (int i=0; i<argv.length; i++) {
			if ("-v".equals(argv[i])) 
				verbose = true;
			if ("-chart".equals(argv[i])) {
				chartMode = true;
				try {
					chartTries = Integer.parseInt(argv[i+1]);
				} catch (Exception e) {}
				System.out.println("Using "+chartTries+" tries for each datapoint on the chart.");
			}
			if ("-2".equals(argv[i])) {
				try {
					basketSize = Integer.parseInt(argv[i+1]);
				} catch (Exception e) {}
				System.out.println("Using DiceBasket (size "+basketSize+") class as the roller.");
				rollerType = 2;
			}
			if ("-3".equals(argv[i])) {
				System.out.println("Using DiceOdds class as the roller.");
				rollerType = 3;
			}
		}
		// Chart mode replaces the error-metric run.
		if (chartMode) {
			printChart();
			return;
		}
		
		int [] result = new int[2];
		float m=0, totalErr = 0;
		int numberOfMetrics=1000; 
		int opsPerMetric=20;
		for (int j=0; j<numberOfMetrics; j++) {
			// A new roller for each metric gives every metric its own 20-round sample, because
			// counts lives on the instance. totalErr is then averaged over the 1000 samples.
			DiceBattleSimulator op = DiceBattleSimulator.createRoller();
			verbose = false;
			for (int i=0; i<opsPerMetric; i++) {
				op.simulateBattle(3, 2, result); 
			}
			m = op.getErrorMetric();
			totalErr += m;
		}
		System.out.println("Error metric for "+numberOfMetrics+" iterations = "+DiceBattleSimulator.formatDouble(totalErr/numberOfMetrics));
	}

	/** Prints a chart of attacker win percentages for 1 to 25 attackers against 1 to 15 defenders. */
	static void printChart() {
		int wins, tries = chartTries;
		// A single roller serves all 25 by 15 cells. Its tallies keep growing, but the chart reads
		// only canAttackerWin results.
		DiceBattleSimulator roller = DiceBattleSimulator.createRoller();
		System.out.println("Attacker armies are displayed on the left hand side.");
		System.out.println(" ");
		System.out.println("                                    Defender Armies");
		// Do the headings
		System.out.print("      ");
		// Headers and rows share a 6-character column: a 3-character number plus three spaces,
		// matched by six dashes per column.
		for (int j=1; j<16; j++)
			System.out.print(padNumber(j, 3) + "   ");
		System.out.println(" ");
		System.out.print("      ");
		for (int j=1; j<16; j++)
			System.out.print("------");
		System.out.println(" ");
		
		// The body
		for (int a=1; a<26; a++) {
			System.out.print(padNumber(a, 3) + " | ");
			for (int d=1; d<16; d++) {
				wins = 0;
				for (int j=0; j<tries; j++) {
					wins += roller.canAttackerWin(a, d)?1:0;
				}
				System.out.print(padNumber(toPercent(wins, tries), 3) + "   ");
			}
			System.out.println(" ");
		}
	}

	public static int toPercent(int num, int denom) { 
		// Rounds to the nearest whole percent: 2 wins in 3 tries gives 66.67, printed as 67.
		return Math.round((float)num * 100 / denom); 
	}

	public static String padNumber(int n, int digits) { 
		StringBuffer b = new StringBuffer();

		// Pads to width 3 whenever digits exceeds 1; larger digits values change nothing. 7 gives
		// "  7", 42 gives " 42", and 100 or more is unpadded.
		if (n<10 && digits>1) b.append(" ");
		if (n<100 && digits>1) b.append(" ");

		return b.append(n).toString();
	}

	/** Simulates a full battle, returns true if attacker wins.
	 * 
	 * @param attackers - The number of attacking armies.
	 * @param defenders - The number of defending armies.
	 * @return true if attackers win.
	 */
	boolean canAttackerWin(int attackers, int defenders) {
		// Simulate battles and reduce the numbers on each side
		int [] result = new int[2];
		int a=attackers, d=defenders;
		// The attacker always keeps one army back, so fighting stops at a=1. Each round rolls at
		// most three attacking and two defending dice: a=4, d=5 rolls 3 vs 2, and a=2, d=1 rolls 1
		// vs 1.
		while (a>1 && d > 0) {
			simulateBattle(Math.min(3, a-1), Math.min(2, d), result);
			a -= result[0];
			d -= result[1];
		}
		// The attack wins if the defenders are all dead.
		return d==0;
	}
}
