package com.sellaza.tools;

import static org.junit.Assert.assertEquals;

import com.sellaza.widgets.SSLinkingTextPane;

import org.junit.Test;

/**
 * Rules of the shared tools that the games' start-up options depend on.
 */
public class SharedToolsTest {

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

	/**
	 * The info panes (game and plug-in descriptions) show a link and then every line after it,
	 * even when a later line opens a parenthesis that it never closes.
	 */
	@Test
	public void linkingTextPaneKeepsTheLinesAfterALink() throws Exception {
		SSLinkingTextPane pane = new SSLinkingTextPane();
		String text = "Server down? See www.example.com\nSorry :-(";
		pane.setText(text);
		assertEquals(text, pane.getDocument().getText(0, pane.getDocument().getLength()));
	}
}
