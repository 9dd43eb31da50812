package com.sellaza.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rules of the shared tools that the games' start-up options depend on.
 */
public class FoundationRulesTest {

	/**
	 * Lux reads "-shuffle<n>" and "-bio<n>" through captureTrailingNumbers: the digits at the end
	 * give the number, and an option without digits gives -1, which leaves the shuffle mode unset
	 * and is clamped to biohazard level 0.
	 */
	@Test
	public void trailingNumbersOfCommandLineOptions() {
		assertEquals(2, StringTool.captureTrailingNumbers("-shuffle2"));
		assertEquals(12, StringTool.captureTrailingNumbers("-bio12"));
		assertEquals(-1, StringTool.captureTrailingNumbers("-bio"));
		// Only the digits at the very end count.
		assertEquals(7, StringTool.captureTrailingNumbers("Biohazard3x7"));
	}
}
