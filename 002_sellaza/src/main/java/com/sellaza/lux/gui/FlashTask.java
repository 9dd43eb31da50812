package com.sellaza.lux.gui;

import java.util.TimerTask;

/** Timer task that makes the LuxView flash. */
public class FlashTask extends TimerTask
{
    private LuxView luxView;

    /** default constructor
    *@param luxView the view to flash.
    */
    public FlashTask( LuxView luxView )
    {
        this.luxView = luxView;
    }
    
    
    /** Flashes the view. */
    public void run()
    {
        // Runs on the scheduling Timer's background thread, not on the Swing event thread.
        luxView.flash("foo");
    }
}
