package com.jidesoft.chart.model;

/**
 * Stand-in for the commercial chart library's data point: an x and a y value.
 */
public class ChartPoint
{
	private double x, y;

	public ChartPoint(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}
}
