/*
 * Label whose text is drawn in the foreground color given at construction.
 */
package com.sellaza.ui;

import java.awt.Color;

import javax.swing.JLabel;

public class ColoredLabel extends JLabel
{
	public ColoredLabel(String labelText, Color col)
	{
		super(labelText);
		setForeground(col);
	}
}
