/*
 * Scroll pane that can draw a line of helper text over its contents, painted last so it stays on
 * top of the viewport and scroll bars.
 */
package com.sellaza.widgets;

import com.sellaza.tools.GraphicsTool;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JScrollPane;

public class SSScrollPane extends JScrollPane
{
	private String helperText;
	
	public SSScrollPane(Component view)
	{
		super(view);
	}
	
	public void setHelperText(String text)
	{
		helperText = text;
	}
	
	public void paint(Graphics g)
	{
		super.paint(g);
		
		if (helperText != null)
		{
			// Drawn 10 pixels above the bottom edge; a null helper text turns this off.
			GraphicsTool.drawHelperText((Graphics2D)g, helperText, getHeight()-10);
		}
	}
}
