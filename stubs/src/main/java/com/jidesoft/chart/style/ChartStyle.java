package com.jidesoft.chart.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * Stand-in for the commercial chart library's series style: the line colour and stroke.
 */
public class ChartStyle
{
	private Color lineColor;
	private Stroke lineStroke = new BasicStroke(1.0f);

	public ChartStyle(Color lineColor)
	{
		this.lineColor = lineColor;
	}

	public Color getLineColor()
	{
		return lineColor;
	}

	public void setLineStroke(Stroke stroke)
	{
		lineStroke = stroke;
	}

	public Stroke getLineStroke()
	{
		return lineStroke;
	}
}
