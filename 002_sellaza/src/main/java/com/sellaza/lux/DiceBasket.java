/*
 * Replaces independent rolls with draws without replacement from a pool holding diceSets copies of
 * each face from 1 to 6, refilled once it is empty. Within each refill of 6×diceSets draws, every
 * face comes up exactly diceSets times; diceSets must be positive, or nextInt(0) throws.
 */
package com.sellaza.lux;

import java.util.ArrayList;
import java.util.List;

/**
 * A version of Dice that uses a diceBasket to randomly select the next dice roll
 */
public class DiceBasket extends Dice
{
    private int             diceSets;
    private List            diceRollList = new ArrayList();

    public DiceBasket(int diceSets)
    {
        this.diceSets = diceSets;
    }

    @Override
    public int getNextDiceRoll()
    {
        if( diceRollList.size() == 0 )
        {
            for( int i = 0 ; i < diceSets ; i++ )
            {
                for( int n = 1 ; n < 7 ; n++ )
                {
                    diceRollList.add( new Integer(n) );
                }
            }
        }

        int result = ((Integer)diceRollList.remove( rand.nextInt(diceRollList.size())  )).intValue();

        return result;
    }
}
