package com.jidesoft.chart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the commercial chart library's series model: the points of one series, in the
 * order they were added.
 */
public class DefaultChartModel
{
	private List<ChartPoint> points = new ArrayList<ChartPoint>();

	public void addPoint(ChartPoint p)
	{
		points.add(p);
	}

	public List<ChartPoint> getPoints()
	{
		return points;
	}
}
