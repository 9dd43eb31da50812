package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

/**
 * Stand-in for the commercial chart library's axis: a range of values, a placement and whether
 * tick marks and their labels are drawn.
 */
public class Axis
{
	private Range<?> range;
	private AxisPlacement placement;
	private boolean ticksVisible = true;

	public Axis(Range<?> range)
	{
		this.range = range;
	}

	public Range<?> getRange()
	{
		return range;
	}

	public void setPlacement(AxisPlacement placement)
	{
		this.placement = placement;
	}

	public AxisPlacement getPlacement()
	{
		return placement;
	}

	public void setTicksVisible(boolean visible)
	{
		ticksVisible = visible;
	}

	public boolean isTicksVisible()
	{
		return ticksVisible;
	}
}
