/*
 * Slider that, on Macintosh only, refuses keyboard focus so clicks and tabbing never give it the
 * focus ring.
 */
package com.sellaza.widgets;

import com.sellaza.tools.SS;

import javax.swing.JSlider;

public class SSSlider extends JSlider
{
	public SSSlider(int min, int max)
	{
		super(min, max);
	}
	public SSSlider(int min, int max, int value)
	{
		super(min, max, value);
	}

	public boolean isFocusable()
	{
		if (SS.isMacintosh)
		{
			return false;
		}
		return super.isFocusable();
	}
}
