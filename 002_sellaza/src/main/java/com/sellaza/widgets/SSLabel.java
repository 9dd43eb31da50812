/*
 * Swing label that shows the given text in a chosen foreground color.
 */
package com.sellaza.widgets;

import java.awt.Color;

import javax.swing.JLabel;

public class SSLabel extends JLabel {

	public SSLabel(String text, Color textColor) {
		super(text);
		setForeground(textColor);
	}
}
