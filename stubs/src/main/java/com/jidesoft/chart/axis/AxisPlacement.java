package com.jidesoft.chart.axis;

/**
 * Stand-in for the commercial chart library's axis placement. FLOATING draws an axis through the
 * zero of the other axis (clamped to the plot) instead of at its edge.
 */
public enum AxisPlacement
{
	FLOATING
}
