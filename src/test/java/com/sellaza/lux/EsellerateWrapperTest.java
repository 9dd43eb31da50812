package com.sellaza.lux;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The registration check refuses listed names and keys, blank entries and codes not in a code's form.
 */
public class EsellerateWrapperTest
{
	@Test
	public void refusesListedAndMalformedCodes()
	{
		// The list matches a name or a key, ignoring case.
		assertTrue(NaughtyList.contains("Evaluation", "none"));
		assertTrue(NaughtyList.contains("someone", "KEY-PLACEHOLDER-05"));
		assertFalse(NaughtyList.contains("someone", "none"));
		assertFalse(EsellerateWrapper.validRegistration("Evaluation", "luxcode-"));

		assertFalse(EsellerateWrapper.validRegistration(" ", "luxcode-"));
		assertFalse(EsellerateWrapper.validRegistration("someone", "DE-1234"));
		assertFalse(EsellerateWrapper.validRegistration("someone", "12345"));
	}
}
