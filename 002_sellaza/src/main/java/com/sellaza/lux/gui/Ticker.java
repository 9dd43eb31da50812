/*
 * Drives an animation by calling advanceFrames on a Tickable from its own thread, sleeping 34 ms
 * between calls. The static map keeps one Ticker per Tickable, and both static methods lock on the
 * class. keepMeTicking creates or reuses the Ticker and starts a new thread only if none is alive.
 * stopMeTicking removes the entry and clears running, so the loop ends after its current pass.
 */
package com.sellaza.lux.gui;

import java.util.Hashtable;

public class Ticker implements Runnable {

    static Hashtable map = new Hashtable(); // tickable -> ticker

    public synchronized static void keepMeTicking(Tickable tickable) {
        Ticker ticker = (Ticker)map.get( tickable );
        if ( ticker == null ) {
            ticker = new Ticker( tickable );
            map.put( tickable, ticker );
        }
        // A Ticker whose thread has ended gets a fresh thread. Calling keepMeTicking again while
        // the thread is running changes nothing.
        if ( !ticker.isAlive() ) {
            ticker.running = true;
            ticker.tickerThread = new Thread(ticker,"ExplosionsTicker");
            ticker.tickerThread.start();
        }
    }

    /* You should really call this when you no longer want to advance frames.
     * Otherwise this ticker will remain in the global map for eternity!
     */
    public synchronized static void stopMeTicking(Tickable tickable) {
        Ticker ticker = (Ticker)map.remove( tickable );
        if (ticker != null)
            ticker.running = false;
    }


    private Tickable tickable;
    private Thread tickerThread;
    /**
     * Volatile so that the loop thread sees the false written by stopMeTicking.
     */
    private volatile boolean running;

    private Ticker(Tickable t) {
        tickable = t;
    }

    public void run() {
        while (running) {
            try {
                tickable.advanceFrames();
                // The 34 ms pause comes after each call, so one tick takes 34 ms plus the time
                // advanceFrames needs.
                Thread.sleep(34);
            } catch (Exception s) {
                System.out.println("TICKER'S SLEEP WAS INTERUPTED: " + s);
                s.printStackTrace();
            }
        }
        tickable = null; // for GC
        tickerThread = null;
    }

    private boolean isAlive() {
        return tickerThread != null && tickerThread.isAlive();
    }
}
