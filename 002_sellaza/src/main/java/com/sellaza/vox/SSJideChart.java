/*
 * Chart whose tooltip text for each mouse event is delegated to the given Visuals.
 */
package com.sellaza.vox;

import com.jidesoft.chart.Chart;

import java.awt.event.MouseEvent;

public class SSJideChart extends Chart
{
    Visuals visuals;
    public SSJideChart(Visuals vis)
    {
        visuals = vis;
    }
    public String getToolTipText(MouseEvent event) 
    {
        return visuals.getToolTipText( event );
    }
}
