/*
 * Simulates dice battles in which up to three attack dice face up to two defence dice, returning
 * how many armies each side loses and tallying every outcome in a per-instance table. roll() draws
 * each die through getNextDiceRoll(), which subclasses can override to change where numbers come
 * from, or roll() itself is replaced. recordBattle() feeds the stats table that printStats() and
 * getError() read. main() uses static flags to pick the roller class through getNewInstance(). It
 * then either measures how far 3-vs-2 results stray from fixed reference percentages or prints a
 * win-chance chart built from doesAttackerWin().
 */
package com.sellaza.lux;

import java.util.Hashtable;
import java.util.Random;

/**
 * This class handles the rolling of the dice.
 * It can roll and keep stats on how often the attacker and defender lose armies
 */
public class Dice
{
	private static boolean verbose = false;
    private static boolean chartMode = false;
    /**
     * Simulated battles per chart cell; the number after -chart replaces the default of 100.
     */
    private static int chartTries = 100;
    private static int rollerClass = 1; // 1=Dice, 2=DiceBasket, 3= DiceOdds
    /**
     * Number of full 1–6 sets a DiceBasket refills with; the number after -2 replaces it.
     */
    private static int diceBasketSize = 5;

    /**
     * Returns the next number that the dice should roll.
     * This is some random number of 1,2,3,4,5 or 6
     * (Overwritten in DiceBasket)
     */
    public int getNextDiceRoll()
    {
        // nextInt(6) yields 0–5, so adding 1 gives 1–6; roll() relies on every die landing in that
        // range.
        return rand.nextInt(6) + 1;
    }

    /**
     * The random number generator used by the dice.
     */
    protected static Random rand = new Random();

    /**
     * Rolls the dice for an attack of n vs d
     * updates results with the losses for attacker and defender
     */
	public void roll( int attackDice, int defendDice, int[] results )
	{
	    // Expects 1–3 attack dice and 1–2 defence dice, because index 0 of both arrays is always
	    // read; results needs two slots, [0] for losses on the attacking side and [1] for defence
	    // losses.
	    int[]    attackDiceArray = new int[attackDice];
	    int[]    defendDiceArray = new int[defendDice];

	    // Start by rolling the dice.
	    for( int i = 0 ; i < attackDice; i++ )
	    {
	        attackDiceArray[i] = getNextDiceRoll();
	    }
	    for( int i = 0 ; i < defendDice; i++ )
	    {
	        defendDiceArray[i] = getNextDiceRoll();
	    }

	    // Then sort each player's dice arrays so that the higher rolls are at index 0.
	    if( attackDice > 1 && attackDiceArray[0] < attackDiceArray[1] )
	    {
	        int temp = attackDiceArray[0];
	        attackDiceArray[0] = attackDiceArray[1];
	        attackDiceArray[1] = temp;
	    }
	    // A third die smaller than or equal to the middle one is already in place; otherwise it is
	    // shifted up. For example [2,5,6] becomes [5,2,6] after the first swap and then [6,5,2]
	    // here.
	    if( attackDice == 3 && attackDiceArray[1] < attackDiceArray[2] )
	    {
	        int temp = attackDiceArray[2];
	        attackDiceArray[2] = attackDiceArray[1];
	        if( attackDiceArray[0] < temp )
	        {
	            attackDiceArray[1] = attackDiceArray[0];
	            attackDiceArray[0] = temp;
	        }
	        else
	        {
	            attackDiceArray[1] = temp;
	        }
	    }
	    // Defence rolls at most two dice, so one swap is enough to sort them.
	    if( defendDice == 2 && defendDiceArray[0] < defendDiceArray[1] )
	    {
	        int temp = defendDiceArray[0];
	        defendDiceArray[0] = defendDiceArray[1];
	        defendDiceArray[1] = temp;
	    }

	    // Then compare.
	    int attackerLoses = 0;
	    int defenderLoses = 0;
	    // Only a strictly higher attack die wins, so ties go to the defence: 5 against 5 costs the
	    // attacking side one army.
	    if( attackDiceArray[0] > defendDiceArray[0] )
	    {
	        defenderLoses = defenderLoses + 1;
	    }
	    else
	    {
	        attackerLoses = attackerLoses + 1;
	    }

	    // The second-highest dice meet here. For example, attack [6,3,1] against defence [5,4]: 6
	    // beats 5 and 3 loses to 4, so each side loses one and the key recorded is "3211".
	    if( defendDice == 2 && attackDice > 1 )    // If the attack is weak, this block won't run.
	    {
	        if( attackDiceArray[1] > defendDiceArray[1] )
	        {
	            defenderLoses = defenderLoses + 1;
	        }
	        else
	        {
	            attackerLoses = attackerLoses + 1;
	        }
	    }

	    results[0] = attackerLoses;
	    results[1] = defenderLoses;

	    // Each roll goes into the stats, and printStats() and getError() read only that table;
	    // DiceOdds bypasses this method and calls recordBattle() itself.
	    recordBattle(attackDice, defendDice, attackerLoses, defenderLoses);

	}  // end roll()

	/**
	 * A hotspot for keeping some stats of how often different dice rolls win.
	 */
	public void recordBattle(int attackDice, int defendDice, int attackerLosses, int defenderLosses)
	{
		// The leading "" makes every + a string join, so (3,2,1,1) becomes "3211"; without it the
		// ints would add up to 7.
		String key = "" + attackDice + defendDice + attackerLosses + defenderLosses;
		stats.put(key, new Integer(getInt(key) + 1));
	}

    // -------------------- From here on down is just assistance in choosing the right number in roll() above.

    // Maintain statistics for battles.
    // Keys composed like: (attackDice)(defendDice)(attackerLoses)(defenderLoses)
    protected Hashtable stats = new Hashtable();

    // Just sugar for getting the stats.
    protected int getInt(String key)
    {
        // An unseen key counts as 0, so the first record of an outcome stores 1.
        Object o = stats.get(key);
        if( o == null )
            return 0;
        return ((Integer)o).intValue();
    }

    public void printStats()
    {
        // Only 3-vs-2 outcomes count here; holding the total in a float makes getInt()/total a
        // fractional division, e.g. 30/100 gives 0.3 and not 0.
        float total = getInt("3211") + getInt("3220") + getInt("3202");
        System.out.println("");
        System.out.println(" ------------------ START DICE RESULTS ------------------ ");
        if( total != 0 )
        {
            System.out.println("");
            System.out.println("Dice 3-2 total attacks: " + total);
            // The "off by" figure is the observed percentage minus a fixed reference value; 30 out
            // of 100 gives 30.0 - 29.26 = 0.74.
            System.out.println("Dice 3-2 attacker loses twice: " + getInt("3220") + " times - " + nice(getInt("3220") / total)  + "% off by " + nice2( (getInt("3220")*100.0 / total) - 29.26 ));
            System.out.println("Dice 3-2 defender loses twice: " + getInt("3202") + " times - " + nice(getInt("3202") / total)  + "% off by " + nice2( getInt("3202")*100.0 / total - 37.17 ));
            System.out.println("Dice 3-2 one loss each: "        + getInt("3211") + " times - " + nice(getInt("3211") / total)  + "% off by " + nice2( getInt("3211")*100.0 / total - 33.58));
        }
        // Each section prints only when its dice combination has records, so no division by a zero
        // total happens.
        total = getInt("2211") + getInt("2220") + getInt("2202");
        if( total != 0 )
        {
            System.out.println("");
            System.out.println("Dice 2-2 total attacks: " + total);
            System.out.println("Dice 2-2 attacker loses twice: " + getInt("2220") + " times - " + nice(getInt("2220") / total) + "%");
            System.out.println("Dice 2-2 defender loses twice: " + getInt("2202") + " times - " + nice(getInt("2202") / total) + "%");
            System.out.println("Dice 2-2 one loss each: "        + getInt("2211") + " times - " + nice(getInt("2211") / total) + "%");
        }
        total = getInt("1210") + getInt("1201");
        if( total != 0 )
        {
            System.out.println("");
            System.out.println("Dice 1-2 total attacks: " + total);
            System.out.println("Dice 1-2 attacker loses: " + getInt("1210") + " times - " + nice(getInt("1210") / total) + "%");
            System.out.println("Dice 1-2 defender loses: " + getInt("1201") + " times - " + nice(getInt("1201") / total) + "%");
        }
        total = getInt("3110") + getInt("3101");
        if( total != 0 )
        {
            System.out.println("");
            System.out.println("Dice 3-1 total attacks: " + total);
            System.out.println("Dice 3-1 attacker loses: " + getInt("3110") + " times - " + nice(getInt("3110") / total) + "%");
            System.out.println("Dice 3-1 defender loses: " + getInt("3101") + " times - " + nice(getInt("3101") / total) + "%");
        }
        total = getInt("2110") + getInt("2101");
        if( total != 0 )
        {
            System.out.println("");
            System.out.println("Dice 2-1 total attacks: " + total);
            System.out.println("Dice 2-1 attacker loses: " + getInt("2110") + " times - " + nice(getInt("2110") / total) + "%");
            System.out.println("Dice 2-1 defender loses: " + getInt("2101") + " times - " + nice(getInt("2101") / total) + "%");
        }
        total = getInt("1110") + getInt("1101");
        if( total != 0 )
        {
            System.out.println("");
            System.out.println("Dice 1-1 total attacks: " + total);
            System.out.println("Dice 1-1 attacker loses: " + getInt("1110") + " times - " + nice(getInt("1110") / total) + "%");
            System.out.println("Dice 1-1 defender loses: " + getInt("1101") + " times - " + nice(getInt("1101") / total) + "%");
        }
        System.out.println("");
        System.out.println(" ------------------ END DICE RESULTS ------------------ ");
        System.out.println("");
    }


    // Format a number as a percent to two decimal places.
    protected String nice(double number)
    {
        // Takes a fraction and truncates rather than rounds: 0.29263 → 2926 → 29.26.
        return String.valueOf(  ((int)(number *10000) / 100.0 ));
    }
    public static String nice2(double number)
    {
        // Takes a value already in percent: 1.237 → 1.23, and -0.749 → -0.74 because the int cast
        // drops digits toward zero.
        return String.valueOf(  ((int)(number *100)    / 100.0 ));
    }

    // Calculate an error metric based on how close this number is to the proper distribution
    // 0 is great. The greater the number has now "off" the odds are.
    public float getError()
    {
        // Keys composed like: (attackDice)(defendDice)(attackerLoses)(defenderLoses)
        int total = getInt("3211") + getInt("3220") + getInt("3202");

        // Adds up the absolute gaps in percentage points across the three 3-vs-2 outcomes. With 20
        // battles split 6, 7, 7 (attacking side loses two, defence loses two, one each), the
        // result is 0.74 + 2.17 + 1.42 = 4.33.
        float error = 0.0f;
        // 29.26  33.58  37.17
        error = error + (float) Math.abs( (getInt("3220")*100.0 / total) - 29.26 );
        error = error + (float) Math.abs( (getInt("3202")*100.0 / total) - 37.17 );
        error = error + (float) Math.abs( (getInt("3211")*100.0 / total) - 33.58 );

        return error;
    }

    public static Dice getNewInstance()
    {
        // rollerClass is set only by the -2 and -3 flags in main(); any other value gives a plain
        // Dice.
        if( rollerClass == 2 ) return new DiceBasket(diceBasketSize);
        else if( rollerClass == 3 ) return new DiceOdds();
        else return new Dice();
    }

    public static void main(String[] args)
    {
        // For flags that take a value, the next argument is parsed; if it is missing or not a
        // number, the exception is swallowed and the previous value stays. That value is also
        // tested as a flag on the next pass, which matches nothing.
        for( int i = 0 ; i < args.length ; i++ )
        {
            if( "-v".equals(args[i]) )
            {
                verbose = true;
            }
            if( "-chart".equals(args[i]) )
            {
                chartMode = true;
                try
                {
                   chartTries = Integer.parseInt( args[i+1]);
                }
                catch(Exception e){}
                System.out.println("Using " + chartTries + " tries for each datapoint on the chart.");
            }
            if( "-2".equals(args[i]) )
            {
                try
                {
                   diceBasketSize = Integer.parseInt( args[i+1] );
                }
                catch(Exception e){}
                System.out.println("Using DiceBasket (size "+ diceBasketSize +") class as the roller.");
                rollerClass = 2;
            }
            if( "-3".equals(args[i]) )
            {
                System.out.println("Using DiceOdds class as the roller.");
                rollerClass = 3;
            }
        }


        // Chart mode replaces the error run completely.
        if( chartMode )
        {
            printChart();
            return;
        }

        int[]     results = new int[2];

        float error = 0;
        int iterations = 1000;
        for( int i = 0 ; i < iterations ; i++ )
        {
            // A new instance for each iteration keeps only that iteration's 20 battles in its
            // stats table, while the static rand is shared by all of them.
            Dice dice = getNewInstance();
            verbose = false;

            // Do 20 battles, then check the odds.
            for( int r = 0 ; r < 20 ; r++ )
            {
                dice.roll(3,2,results);
            }

            error += dice.getError();

        }

        // The printed figure is the mean of the per-iteration error sums.
        System.out.println("Error metric for "+ iterations +" iterations = " + (nice2(error/iterations)) );
    }

    static void printChart()
    {
        // a 25x15 chart.
        Dice dice = getNewInstance();
        System.out.println("Attacker armies are displayed on the left hand side.");
        System.out.println(" ");
        System.out.println("                                    Defender Armies");
        System.out.print("      ");
        // Column headers for defence counts 1–15 are padded to 3 characters plus 3 spaces, the
        // same width as each cell below.
        for(int d = 1 ; d < 16 ; d++ )    System.out.print(""+padd(d,3)+"   ");
        System.out.println(" ");
        System.out.print("      ");
        for(int d = 1 ; d < 16 ; d++ )    System.out.print("------");
        System.out.println(" ");
        // Rows run from 1 to 25 attacking armies; row 1 always shows 0, because doesAttackerWin()
        // needs more than one army before it rolls.
        for( int a = 1 ; a < 26 ; a++ )
        {
            System.out.print( padd(a,3) + " | ");
            for(int d = 1 ; d < 16 ; d++ )
            {
                int aWins = 0;
                // The same instance is reused for every cell, so its stats pile up over the whole
                // chart; the cell shows the share of chartTries battles won.
                for( int t = 0 ; t < chartTries ; t++ )
                {
                    aWins += dice.doesAttackerWin(a,d) ? 1 : 0;
                }
                System.out.print( padd( percent(aWins,chartTries),3) + "   ");
            }
            System.out.println(" ");
        }
    }

    public static int percent(int number, int outof)
    {
        // The float cast avoids integer division: 37 out of 60 gives 61.67, which rounds to 62.
        return Math.round( ((float)number) * 100 / outof );
    }

    public static String padd(int number, int length)
    {
        StringBuffer sb = new StringBuffer();
        // Pads values below 1000 to three characters: 7 → "  7", 42 → " 42", 100 → "100"; length
        // only switches padding on when it is above 1.
        if( number < 10 && length > 1 )
        {
            sb.append(" ");
        }
        if( number < 100 && length > 1 )
        {
            sb.append(" ");
        }
        sb.append(number);
        return sb.toString();
    }

    boolean doesAttackerWin(int attackArmies, int defendArmies)
    {
        int dLeft = defendArmies;
        int[] results = new int[2];
        // One army must stay behind, so the attack rolls aLeft-1 dice, capped at 3; 3 armies
        // against 1 gives roll(2,1). The loop ends when the attacking side is down to 1 army or
        // the defence is gone, and it counts as a win only when the defence reaches 0.
        for( int aLeft = attackArmies ; aLeft > 1 && dLeft > 0 ; )
        {
            roll( Math.min(3,aLeft-1), Math.min(2,dLeft), results);
            aLeft -= results[0];
            dLeft -= results[1];
        }
        return dLeft == 0;
    }
}
