package com.sellaza.vox;

import com.jidesoft.chart.Chart;

import java.awt.event.MouseEvent;

/**
 * Chart that takes its tooltip text from another component.
 */
public class TooltipChart extends Chart{
    Visuals model;

    public TooltipChart(Visuals mapPanel){
        model = mapPanel;
    }

    public String getToolTipText(MouseEvent ev){
        return model.getToolTipText(ev);
    }
}
