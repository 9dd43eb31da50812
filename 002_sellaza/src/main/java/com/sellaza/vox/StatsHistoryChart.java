/*
 * Builds a transparent Swing panel holding a JIDE line chart of a StatsHistory. It draws one line
 * per player, with the round index on x and that player's recorded total on y, in the player's
 * colour from the VoxClient. StatsHistory.getChart constructs it and returns null on any error
 * thrown here.
 */
package com.sellaza.vox;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;
import com.sellaza.tools.GraphicsTool;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

public class StatsHistoryChart extends JPanel
{
	
	public StatsHistoryChart(VoxClient vc, StatsHistory history)
	{
		super(new BorderLayout());

		Chart jideChart = new SSJideChart(vc.visuals);
		
		setPreferredSize( new Dimension(500, 500));
		
		
		// The y axis tops out at highY, which is never below 100 because StatsHistory starts it
		// there. x spans 0 to rounds-1, so values must already be non-null.
		NumericRange yRange = new NumericRange(0.0, history.highY);
		Range<?> xRange = new NumericRange(0.0, history.values.size() - 1);
		Axis xAxis = new Axis(xRange);
		Axis yAxis = new Axis(yRange);
		yAxis.setPlacement( AxisPlacement.FLOATING);
		xAxis.setPlacement( AxisPlacement.FLOATING);
		yAxis.setTicksVisible(false);
		
		
		for (int j = 0; j < history.numPlayers; ++j) {
			DefaultChartModel pModel = new DefaultChartModel();
			for (int r = 0; r < history.values.size(); ++r) {
				int v = ((int[])history.values.get(r))[j];
				ChartPoint p = new ChartPoint(r, v);
				pModel.addPoint(p);
			}
			
			ChartStyle pStyle = new ChartStyle(vc.getPlayer(j).getColor());
			pStyle.setLineStroke(new BasicStroke( 3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ));
			
			jideChart.addModel(pModel, pStyle);
		}
					

		jideChart.setAntiAliasing(true);
		jideChart.setHighQuality(true);
		jideChart.setHorizontalGridLinesVisible(false);
		jideChart.setVerticalGridLinesVisible(false);
		jideChart.setShadowVisible(true);
		jideChart.setXAxis(xAxis);
		jideChart.setYAxis(yAxis);
		jideChart.setChartBackground(GraphicsTool.TRANSPARENT);
		// Both the chart and the panel are non-opaque, so the container behind shows through the
		// transparent chart background.
		jideChart.setOpaque(false);
		jideChart.setToolTipText("chart tooltip");
		setOpaque(false);
		
		add(jideChart, BorderLayout.CENTER);
	}
	
	public static void main(String[] args)
	{
	}
}
