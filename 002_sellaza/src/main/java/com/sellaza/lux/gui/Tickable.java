package com.sellaza.lux.gui;

/**
 * advanceFrames() is called at regular intervals when anything
 * ticker is registered
 */
public interface Tickable {
    /**
    * Advance to the next frame
    */
    public void advanceFrames();
}
