/*
 * Adds one finished game to running totals kept in the RecordBook preferences node. The work runs
 * in the thread's run method at minimum priority after a 2-second delay. For both the board name
 * and the agent name it adds the game's rounds and points and counts one more game, then flushes
 * the node.
 */
package com.sellaza.lux;

import com.sellaza.tools.Preferences2;

import java.util.prefs.Preferences;

/**
 * RecordBookUpdater adds the rounds, points and game count of a finished game
 * to the RecordBook preferences, in its own low priority thread.
 */
public class RecordBookUpdater implements Runnable
{
    private int roundCount;
    private int playerTotal;
    private int pointCount;
    private String gameType;
    private String agentName;

    public RecordBookUpdater(int totalPlayers, int score, String boardName, String name, int totalRounds) {
        playerTotal = totalPlayers;
        pointCount = score;
        roundCount = totalRounds;
        gameType = boardName;
        agentName = name;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);        
        try {
            // An interruption is only printed; the update still goes ahead.
            Thread.sleep(2000);
        } catch (InterruptedException e1) {
        	e1.printStackTrace();
        }    
                        
        Preferences prefs = Preferences.userNodeForPackage(LuxWorld.class).node("RecordBook");
        // Missing keys read as 0. Each pair of prefixes covers board then agent: nrt_/art_ add
        // rounds, nnsgr_/ansgr_ add 1 game, npt_/apt_ add points. For example, a stored nrt_ of 40
        // plus a 12-round game gives 52.
        int nnrt = prefs.getInt("nrt_" + gameType, 0);
        prefs.putInt("nrt_" + gameType, nnrt+roundCount);                      
        int anrt = prefs.getInt("art_" + agentName, 0);                        
        prefs.putInt("art_" + agentName, anrt+roundCount);
        int nnsg = prefs.getInt("nnsgr_" + gameType, 0);
        prefs.putInt("nnsgr_" + gameType, nnsg + 1);                        
        int sss = prefs.getInt("ansgr_" + agentName, 0);
        prefs.putInt("ansgr_" + agentName, sss+1);
        
        int nps = prefs.getInt("npt_" + gameType, 0);                        
        prefs.putInt("npt_" + gameType, nps+pointCount);                    
        int aps = prefs.getInt("apt_" + agentName, 0);                        
        prefs.putInt("apt_" + agentName, aps+pointCount);                
        
        Preferences2.flush(prefs);
    }
}
