/*
 * Builds an end-of-game line chart in which each player gets one line of their value per round,
 * drawn in that player's colour. The data come from a StatsHistory: rounds is a list of int arrays
 * indexed by player, maxValue caps the y axis, and playerCount sets how many lines are drawn.
 * Tooltips are taken from the client frame's map panel through the chart subclass.
 */
package com.sellaza.vox;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.NumericRange;
import com.sellaza.tools.GraphicsUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Stroke;

import javax.swing.JPanel;

/**
 * Creates a chart of the stats from the end of a game.
 */

public class StatsChartPanel extends JPanel
{
    
    public StatsChartPanel( GameClientFrame gui, StatsHistory statHistory)
    {
        super( new BorderLayout() );
        
        Chart chart = new TooltipChart(gui.mapPanel);
        
        setPreferredSize ( new Dimension( 500, 500 ) );
     
        NumericRange range = new NumericRange( 0, statHistory.maxValue );
        // The x axis runs over round indexes, so five recorded rounds give a range of 0 to 4; with
        // no rounds the range becomes 0 to -1.
        NumericRange frange = new NumericRange( 0, statHistory.rounds.size()-1 );
        
        Axis xAxis = new Axis( frange );
        Axis yAxis = new Axis( range );
        
        // Make pretty
        yAxis.setPlacement( AxisPlacement.FLOATING );
        xAxis.setPlacement( AxisPlacement.FLOATING );
        yAxis.setTicksVisible( false );
        
        for ( int p=0; p < statHistory.playerCount; p++) // for each player
        {
            
            DefaultChartModel chartLine = new DefaultChartModel();
            
            for ( int r=0; r < statHistory.rounds.size(); r++) // for each round
            {
                int[] round = (int[])(statHistory.rounds.get(r));
                // Each round array must have at least playerCount entries, or this index throws.
                int size = round[p];

                // draw model
                chartLine.addPoint( new ChartPoint( r, size) );
            }
            
            // set style to draw line
            Color color = gui.getPlayer( p ).getColor();
            
            ChartStyle pStyle = new ChartStyle( color );
            // this makes the line thicker : )
            Stroke stroke = new BasicStroke( 3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
            pStyle.setLineStroke( stroke );

            chart.addModel( chartLine, pStyle );
            
        }
        
        // Style
        chart.setAntiAliasing( true );
        chart.setHighQuality( true );
        chart.setHorizontalGridLinesVisible( false );
        chart.setVerticalGridLinesVisible( false );
        chart.setShadowVisible( true );
        chart.setXAxis( xAxis );
        chart.setYAxis( yAxis );
        chart.setChartBackground( GraphicsUtil.backgroundColor );
        chart.setOpaque(false);
        
        chart.setToolTipText("chart tooltip");
        
        this.setOpaque( false );
        add( chart, BorderLayout.CENTER );
    }
    
    public static void demo(String[] args)
    {
    }

}
