/*
 * Tracks the escalating value of traded-in card sets for one of eight numbered sequences, whose
 * labels sit in sequences at the same index. Each instance keeps the current value, a repeat
 * counter for sequence 1, a peak flag for sequence 7 and a count of cashes. incrementCardSetValue
 * advances that state, and getNextCardSetValue reads it. State round-trips through toString and
 * the XML constructor, which use the same attribute names.
 */
package com.sellaza.lux;

import com.sellaza.tools.XMLTool;

import java.io.Serializable;

public class CardSequence implements Serializable
{
    static final long serialVersionUID = -95003076774053141L;

    public static String[] sequences = {"5, 5, 5...",
                                        "4, 4, 6, 6, 6, 8, 8, 8, 8, 10...",
                                        "4, 5, 6...",
                                        "4, 6, 8...",
                                        "3, 6, 9...",
                                        "4, 6, 8, 10, 15, 20...",
                                        "5, 10, 15...",
                                        "4, 6, 8, 10, 15, 20, 25, 10, 10, 10..."};



    // Takes the digits of a sequence's values as one string
    // and returns the sequence number to init one with.
    public static int getIDFromString(String name)
    {
        // Two digit strings, with and without the trailing 20, both map to sequence 5.
        if      ("555".equals(name))                        return 0;
        else if ("44666888810".equals(name))                return 1;
        else if ("456".equals(name))                        return 2;
        else if ("468".equals(name))                        return 3;    
        else if ("369".equals(name))                        return 4;
        else if ("468101520".equals(name))                  return 5;
        else if ("4681015".equals(name))                    return 5;
        else if ("51015".equals(name))                      return 6;
        else if ("46810152025101010".equals(name))          return 7;

        // An id of -1 passed to the constructor reaches the unknown-sequence branch, which prints
        // an error and gives 5 for every set.
        return -1; // Error!

    }
    public CardSequence(int num)
    {
        cardSequence = num;

        // The first value is ready straight after construction, so getNextCardSetValue never
        // returns -1.
        reset();
    }


    void reset()
    {
        nextCardSetValue    = -1;
        incCounter          = 0;
        cardPeakReached     = false;

        // Priming the sequence sets the first value but also counts a cash, so the counter is
        // zeroed only after this call.
        incrementCardSetValue();
        cashesPerformed     = 0;
    }

    public int getNextCardSetValue()
    {
        return nextCardSetValue;
    }

    public void incrementCardSetValue()
    {
        cashesPerformed++;
        if (cardSequence == 0)
        {
            // ******  5  5  5 ... *****
            nextCardSetValue = 5;
        } else if (cardSequence == 1)
        {
            // ******  4  4  6  6  6  8  8  8  8 10.... ******
            if (nextCardSetValue == -1)  nextCardSetValue = 4;
            // Each value v repeats v/2 times: from 4 with incCounter 1 the next call gives 4 and
            // incCounter 2, then 4 == 2*2 moves to 6. The result is 4,4,6,6,6,8 and so on.
            if (nextCardSetValue == incCounter * 2)  {nextCardSetValue += 2; incCounter = 0;}
            ++incCounter;
        } else if (cardSequence == 2)
        {
            // ******  4  5  6  7  8  9 ... *****
            if (nextCardSetValue == -1)  nextCardSetValue = 4;
            else                         nextCardSetValue += 1;
        } else if (cardSequence == 3)
        {
            // ******  4  6  8  10  12 ... *****
            if (nextCardSetValue == -1)  nextCardSetValue = 4;
            else                         nextCardSetValue += 2;
        } else if (cardSequence == 4)
        {
            // ******  3  6  9 12 15 .... *****
            if (nextCardSetValue == -1)  nextCardSetValue = 3;
            else                         nextCardSetValue += 3;
        } else if (cardSequence == 5)
        {
            // ******  4  6  8  10  15  20 25 30 ... *****
            if (nextCardSetValue == -1)  nextCardSetValue = 4;
            else 
            {
                // For example, 8 steps to 10 and 10 then steps to 15, so the step changes from 2
                // to 5 once the value reaches 10.
                if (nextCardSetValue < 10)  nextCardSetValue += 2;
                else                        nextCardSetValue += 5;
            }
        } else if (cardSequence == 6)
        {
            // ******  5  10  15 20 25 .... *****
            if (nextCardSetValue == -1)  nextCardSetValue = 5;
            else                         nextCardSetValue += 5;
        } else if (cardSequence == 7)
        {
            // ******  4  6  8  10  15  20 25 10  10 10 ... *****
            if (cardPeakReached) {
                nextCardSetValue = 10;
            } else {
                if (nextCardSetValue == -1) nextCardSetValue = 4;
                else {
                    if (nextCardSetValue < 10)  nextCardSetValue += 2;
                    else                        nextCardSetValue += 5;
                }
                // The peak is set once the value reaches 25, which is past 24, and every later
                // call returns 10.
                if (nextCardSetValue > 24)  cardPeakReached = true;
            }
        } else
        {
            // Unknown sequence number, so fall back to 5,5,5...
            System.out.println("ERROR in CardSequence.incrementCardSetValue() -> no such cardSequence. using 5,5,5...     23111002");
            nextCardSetValue = 5;
        }
    }


    public CardSequence copy()
    {
        // The constructor primes a fresh state, which the following lines then overwrite with this
        // instance's full state, including cashesPerformed.
        CardSequence copy = new CardSequence( cardSequence );

        copy.cardSequence       = cardSequence;
        copy.nextCardSetValue   = nextCardSetValue;
        copy.cardPeakReached    = cardPeakReached;
        copy.incCounter         = incCounter;
        copy.cashesPerformed    = cashesPerformed;

        return copy;
    }

    public String toString()
    {
        // cashesPerformed is not written here, so a sequence rebuilt from this string starts its
        // cash count at 0.
        return "<CardSequence code=\""+ cardSequence +"\" nextValue=\""+ nextCardSetValue +"\" counter=\""+ incCounter +"\" peaked=\""+ cardPeakReached +"\" />";
    }

    public CardSequence(String xml) 
    {
        try{
            // Attributes are parsed in this order. If one fails, the stack trace is printed and
            // the fields after it keep their default of 0 or false.
            cardSequence    = Integer.parseInt(XMLTool.extractAttribute("code", xml));
            nextCardSetValue= Integer.parseInt(XMLTool.extractAttribute("nextValue", xml));
            cardPeakReached = Boolean.valueOf (XMLTool.extractAttribute("peaked", xml)).booleanValue();
            incCounter      = Integer.parseInt(XMLTool.extractAttribute("counter", xml));
       } catch (Exception e)
       {
           e.printStackTrace();
       }
    }

    private int     cardSequence;
    private int     nextCardSetValue;
    private boolean cardPeakReached;
    private int     incCounter;
    private int     cashesPerformed;

    /**
     * The number of sets cashed since this sequence started.
     */
    public int getCardCashesPerformed()
    {
        return cashesPerformed;
    }

    /**
     * The value of the nth set cashed in this sequence (the first set is 1).
     */
    public int getNthCardCashValue(int nth)
    {
        // The walk uses a fresh sequence, so this instance's state is left untouched. For example,
        // with sequence 3 and nth 3 the values run 4, 6, 8, giving 8, and any nth of 1 or less
        // gives the first value.
        CardSequence counting = new CardSequence( cardSequence );
        for (int i = 1; i < nth; i++)
            counting.incrementCardSetValue();
        return counting.getNextCardSetValue();
    }
}
