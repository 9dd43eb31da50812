package com.jidesoft.utils;

/**
 * Stand-in for the licence manager of the commercial chart library, which no registry serves.
 * There is no licence to verify here: the call always refuses by throwing.
 */
public class Lm
{
	public static void verifyLicense(String company, String product, String key)
	{
		throw new IllegalStateException("No chart library licence: the chart library is a stand-in (" + product + ")");
	}
}
