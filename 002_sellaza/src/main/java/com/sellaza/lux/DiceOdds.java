/*
 * Skips individual dice and draws each battle outcome straight from fixed cumulative probabilities
 * with a single nextDouble(). It supports only the six combinations of 1–3 attack dice against 1–2
 * defence dice. It still calls recordBattle(), so the inherited printStats(), getError() and
 * doesAttackerWin() work unchanged.
 */
package com.sellaza.lux;

/**
 * A version of Dice that picks each battle outcome directly from the known odds.
 */
public class DiceOdds extends Dice
{
    @Override
    public void roll( int attackDice, int defendDice, int[] results )
    {
        // The thresholds are cumulative: below .2926 the attacking side loses two, from there to
        // .6643 (a band of .3717) the defence loses two, and the remaining .3357 is one each.
        // These match the 29.26 and 37.17 figures that printStats() and getError() compare
        // against.
        if( attackDice == 3 && defendDice == 2 )
        {
            double prob = rand.nextDouble();
            if( prob < .2926 )         {  results[0] = 2; results[1] = 0; }
            else if( prob < .6643 )    {  results[0] = 0; results[1] = 2; }
            else                       {  results[0] = 1; results[1] = 1; }
            recordBattle(attackDice, defendDice, results[0], results[1]);
            return;
        }
        else if( attackDice == 2 && defendDice == 2 )
        {
            double prob = rand.nextDouble();
            // Here the bands are .4483 for the attacking side losing two, .2276 for the defence
            // losing two, and .3241 for one each.
            if( prob < .4483 )         {  results[0] = 2; results[1] = 0; }
            else if( prob < .6759 )    {  results[0] = 0; results[1] = 2; }
            else                       {  results[0] = 1; results[1] = 1; }
            recordBattle(attackDice, defendDice, results[0], results[1]);
            return;
        }
        else if( attackDice == 1 && defendDice == 2 )
        {
            double prob = rand.nextDouble();
            // With only one die compared, one threshold decides the result: below it the attacking
            // side loses its one army, otherwise the defence does.
            if( prob < .7454 )         {  results[0] = 1; results[1] = 0; }
            else                       {  results[0] = 0; results[1] = 1; }
            recordBattle(attackDice, defendDice, results[0], results[1]);
            return;
        }
        else if( attackDice == 3 && defendDice == 1 )
        {
            double prob = rand.nextDouble();
            if( prob < .3403 )         {  results[0] = 1; results[1] = 0; }
            else                       {  results[0] = 0; results[1] = 1; }
            recordBattle(attackDice, defendDice, results[0], results[1]);
            return;
        }
        else if( attackDice == 2 && defendDice == 1 )
        {
            double prob = rand.nextDouble();
            if( prob < .4213 )         {  results[0] = 1; results[1] = 0; }
            else                       {  results[0] = 0; results[1] = 1; }
            recordBattle(attackDice, defendDice, results[0], results[1]);
            return;
        }
        else if( attackDice == 1 && defendDice == 1 )
        {
            double prob = rand.nextDouble();
            if( prob < .5833 )         {  results[0] = 1; results[1] = 0; }
            else                       {  results[0] = 0; results[1] = 1; }
            recordBattle(attackDice, defendDice, results[0], results[1]);
            return;
        }
        // Any other combination throws, which includes zero dice or more than 3 against 2.
        throw new UnsupportedOperationException();
    }
}
