/*
 * Keeps one continent-growth setting as a code from 0 to 7, along with a running multiplier that
 * compounds each time increment is called. The code indexes the parallel label, short-label and
 * percent arrays, and sets the per-round factor. increment first advances the multiplier and then
 * scales a base array, while refreshValues scales with the multiplier as it stands. toString
 * writes the code and multiplier as XML attributes, and the String constructor reads them back.
 */
package com.sellaza.lux;

import com.sellaza.tools.Translator;
import com.sellaza.tools.XMLTool;

import java.io.Serializable;

/** This defines a sequence that the game uses to increase the continent creep
 *  Available options are Steady 5%, 10%, 15%, 20%, 30%, 40%, 50%
 */
public class ContinentSequence implements Serializable
{
	static final long serialVersionUID = -2076095180466024606L;
	
	/**
	 * Labels indexed by sequence code; the Translator calls run once when the class is
	 * initialised, not on each access.
	 */
	public static String[] sequences 	= {Translator.getString("notatall"),
		Translator.getString("beforeContinentIncrease")+" 5% "+Translator.getString("afterContinentIncrease"),
		Translator.getString("beforeContinentIncrease")+" 10% "+Translator.getString("afterContinentIncrease"),
		Translator.getString("beforeContinentIncrease")+" 15% "+Translator.getString("afterContinentIncrease"),
		Translator.getString("beforeContinentIncrease")+" 20% "+Translator.getString("afterContinentIncrease"),
		Translator.getString("beforeContinentIncrease")+" 30% "+Translator.getString("afterContinentIncrease"),
		Translator.getString("beforeContinentIncrease")+" 40% "+Translator.getString("afterContinentIncrease"),
		Translator.getString("beforeContinentIncrease")+" 50% "+Translator.getString("afterContinentIncrease")
		};
		
	/**
	 * Turns a percent string into its code, e.g. "15" gives 3. Any other text, including null,
	 * gives -1, since each literal's equals returns false for null.
	 */
	public static int getIDFromString(String aString)
	{
		if("0".equals(aString))
		{
			return 0;
		}
		if("5".equals(aString))
		{
			return 1;
		}
		if("10".equals(aString))
		{
			return 2;
		}
		if("15".equals(aString))
		{
			return 3;
		}
		if("20".equals(aString))
		{
			return 4;
		}
		if("30".equals(aString))
		{
			return 5;
		}
		if("40".equals(aString))
		{
			return 6;
		}
		if("50".equals(aString))
		{
			return 7;
		}
		// if unknown sequence
		return -1;
	}
		
	/**
	 * Parallel to sequences and intIncrease; the code must be 0 to 7 for shortString(),
	 * longString() and intIncrease() to index these.
	 */
	public static String[] shortString 	= {"--","5%","10%","15%","20%","30%","40%","50%"};
	public static int[] intIncrease		= {	0 ,  5 , 10 , 15 , 20 , 30 , 40 , 50 };
	
	
	private int continentSequence;	
	/**
	 * Product of every round factor applied so far; 1 means no growth yet.
	 */
	private float currentMultiplier;
	
	public ContinentSequence(int seqNumber)
	{
		continentSequence = seqNumber;
		currentMultiplier = 1;
	}
	
	/**
	 * Returns 1 plus the code's percent as a factor. An unknown code prints a message and returns
	 * 1, which leaves the multiplier unchanged.
	 */
	private float getSingleRoundIncrease()
	{
		switch(continentSequence)
		{
			case(0):
				return (float)1;
			case(1):
				return (float)1.05;
			case(2):
				return (float)1.1;
			case(3):
				return (float)1.15;
			case(4):
				return (float)1.2;
			case(5):
				return (float)1.3;
			case(6):
				return (float)1.4;
			case(7):
				return (float)1.5;
			default:
				System.out.println("ContinentSequence UNKNOWN SEQUENCE CODE: "+continentSequence);
				return (float)1;
		}
	}
	
	/** Given an original set of continent values, it will increase them
	 *  by the accumulated multiplier of this sequence.
	 */ 
	public int[] increment(int[] originalValues)
	{
		// Code 0 returns the caller's own array, not a new one.
		if(continentSequence == 0)
			return originalValues;
			
		// Increment the multiplier
		currentMultiplier *= getSingleRoundIncrease();
		
		// Calculate the new continent values		
		int[] newValues = new int[originalValues.length];
		
		// Each call compounds growth: code 2 after two calls gives 1.1*1.1 = 1.21, so 3 becomes
		// 3.63 and then 3, and -3 becomes -3.
		for(int i=0; i<originalValues.length; i++)
		{
			// Round toward zero for both positive and negative values
			if(originalValues[i] >= 0)
			{
				newValues[i] = (int)Math.floor(originalValues[i]*currentMultiplier);
			}
			else
			{
				newValues[i] = (int)Math.ceil(originalValues[i]*currentMultiplier);
			}
		}
		
		return newValues;
	}
	
	/**
	 * Uses the current multiplier without advancing it, so repeated calls with the same input give
	 * the same result.
	 */
	public int[] refreshValues(int[] originalValues)
	{
		if(continentSequence == 0)
			return originalValues;
									
		// Calculate the new continent values		
		int[] newValues = new int[originalValues.length];
		
		for(int i=0; i<originalValues.length; i++)
		{
			if(originalValues[i] >= 0)
			{
				newValues[i] = (int)Math.floor(originalValues[i]*currentMultiplier);
			}
			else
			{
				newValues[i] = (int)Math.ceil(originalValues[i]*currentMultiplier);
			}
		}
		
		return newValues;
	}
	
	public ContinentSequence copy()
	{
		// The constructor resets the multiplier to 1, so it must be copied afterwards.
		ContinentSequence newCopy = new ContinentSequence(continentSequence);
		newCopy.currentMultiplier = this.currentMultiplier;
		return newCopy;
	}
	
	public String shortString()
	{
		return shortString[continentSequence];
	}
		
	public String longString()
	{
		return sequences[continentSequence];
	}
	
	public int intIncrease()
	{
		return intIncrease[continentSequence];
	}
	
	public boolean increases()
	{
		return (continentSequence > 0);
	}
	
	public float getCurrentMultiplier()
	{
		return currentMultiplier;
	}
	
	/**
	 * This format is what the String constructor parses.
	 */
	@Override
	public String toString()
	{
		StringBuilder output = new StringBuilder();
		output.append("<ContinentSequence ");
		output.append("code=\"");
		output.append(continentSequence);
		output.append("\" ");
		output.append("multiplier=\"");
		output.append(currentMultiplier);
		output.append("\" />");
		return output.toString();
	}
	
	/**
	 * If parsing fails, the stack trace is printed and any field not yet parsed keeps Java's
	 * default of 0.
	 */
	public ContinentSequence(String xmlText)
	{
		try
		{
			String temp = XMLTool.extractAttribute("code",xmlText);
			continentSequence = Integer.parseInt(temp);
		
			temp = XMLTool.extractAttribute("multiplier",xmlText);
			currentMultiplier = Float.parseFloat(temp);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
