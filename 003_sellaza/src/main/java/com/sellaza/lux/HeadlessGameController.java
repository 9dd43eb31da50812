/*
 * Runs a game with no display: every display callback here is empty or returns a fixed value, and
 * the real work happens on background threads. The constructor and reloadGame both call onTurnEnd,
 * which starts a thread that runs run(); run builds a LuxWorld, loads the board, prepares the
 * world, starts it on its own thread, sets loaded and starts the game limit timer. When an attack
 * ends, endAttack either starts winner picks or calls endGame, whose countdown thread may move on
 * to the next map. The world field is shared by these threads: run sets it, reloadGame kills and
 * clears it, and the countdown reads it.
 */
package com.sellaza.lux;

import com.sellaza.lux.gui.GameController;
import com.sellaza.lux.netboss.NetBoss;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Settings;

public class HeadlessGameController extends GameController implements Runnable {
	
		
    /**
     * Loading starts as soon as the controller is built, because onTurnEnd starts the thread that
     * builds the world.
     */
    public HeadlessGameController(LuxOptions opt, boolean host, NetBoss net) {
        super(opt, host, net);
        onTurnEnd();
    }

    // Override 'reloadGame' so it doesn't call refreshDisplay()
    //******************************************************************
    @Override
    protected void endLocalTurn() { }
    @Override
    protected void startNextPhase() { }
    @Override
    protected void reloadGame() {
        // The old world is killed and the field cleared before a new load thread starts, so the
        // endGame countdown sees a null world and can go on to the next map.
        if (world != null) {
            world.kill();
            Platform.log("killed world");
            world = null;
        }
        // Start us off!
        onTurnEnd();
    }

    //**********************************************************************
    @Override
    public void refreshControls() { }
    @Override
    public void refreshDisplay() { }
    
    // Display callbacks that do nothing when running headless
    //**********************************************************************
  	@Override
  	public void updatePlayerState(int player, boolean flip) {	}
  	@Override
  	public void redraw() { }  	
  	@Override
  	public void onGameStart() { }  	
  	@Override
  	public void releasePlayer(int player) {	}  	
  	public void onHeadlessMessage(String s) { }
  	@Override
  	public void onPlayerEliminated(int p) { }
	/**
	 * The only display callback here that gives output: the winner message goes to standard out.
	 */
	@Override
	public void onWinner(String message) {	System.out.println(message); }  	
  	@Override
  	public void moveArmies(int armies, int from) { }
  	@Override
  	public void showReinforcements(int player, int[] numberArray) {	}
	@Override
	public void setArmies(int player, int[] armies, boolean combat) { }
	@Override
	public void onChat(String chatString) { }
	/**
	 * Always 0, so no armies are ever reported as waiting to be placed.
	 */
	@Override
	public int getArmiesToPlace() { return 0; }
  	@Override
  	public void setStatus(int status) { }  	
  	@Override
  	public void showCards(Card[] theCards) { }  	
  	@Override
  	public void updateArmies(int countryID) { }
  	@Override
  	public void highlightCountry(int who) {	}  	
  	@Override
  	public void updateMoves() {	}  	
  	@Override
  	public void showTurnInfo() { }
  	@Override
  	public void refreshMap() {	}
  	@Override
  	public void setMode(int mode) {	}	
  	@Override
  	public void updateCountry(int p) { }	
  	@Override
  	public void showBonus(int bonusArmies)	{}
	@Override
	public void updatePlayer(int pid) { }	
	@Override
	public void clearSelection() { }	
	
	/**
	 * Always false, so this controller never lets a turn be ended through this check.
	 */
	@Override
	public boolean canEndTurn() { return false; }

	@Override
	public void onTurnEnd() {
        // Each call starts a new thread that runs run() on this same object.
        Thread threadA = new Thread(this, "GameControllerHeadless");
        threadA.start();
    }

    @Override
    public void endAttack() {
        view.onAttackEnded();
        // Winner picks mode comes first; endGame runs only when that mode is off and
        // Lux.startupFlag is set, and otherwise only the view is notified.
        if (Lux.winnerPicksMode) {
            startWinnerPicks();
        }
        else if (Lux.startupFlag) {
            endGame();
        }
    }
    
    @Override
    public void endGame() {
        // The countdown runs on its own thread, so endAttack returns at once.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // Unless skipped, the countdown waits 10 ms and then 30 one-second ticks. A
                // message goes out on every fifth tick: i = 0, 5, ..., 25 shows 30, 25, ..., 5
                // seconds left. The player count is seats minus open seats, so 6 seats with 2 open
                // shows 4/6.
                if (!Settings.skipAutoplayCountdown) {
                    try {Thread.sleep(10);} catch(Exception e) { logDebug("autoplay exception 124509"); }
                    for (int i=0;i<30;i++) {
                        // Clearing Lux.startupFlag during the countdown ends the thread without
                        // changing maps.
                        if (!Lux.startupFlag) {
                            return;
                        }
                        if (i % 5 == 0) {
                            view.showMessage("tra: 3 :Autoplaygamewillstart: "+(30-i)+" :seconds: - "+(view.getSeatCount()-view.getOpenSeatCount())+"/"+view.getSeatCount()+" :players:" );
                        }
                        try {Thread.sleep(1000); } catch(Exception e) { logDebug("autoplay exception 83746"); }
                    }
                }
                // nextMap is called only if the flag is still set and there is either no world or
                // its gamePhase is 4; otherwise the run is logged as aborted.
                if (Lux.startupFlag && (world == null || world.gamePhase == 4)) {
                    nextMap();
                }
                else {
                    logDebug("abort autoplay");
                }
            }
        };
        Thread threadA = new Thread(runner, "Headless-Autoplay-runner");
        threadA.start();
    }

    @Override
    public void run() {
        try {
            // In host mode with a scenario, on hosts other than Mac and Windows, this waits 3
            // seconds before building the world.
            if (Settings.hostMode && !Platform.isMac && !Platform.isWindows && options.useScenario) {
                Platform.log("headless linux host wait for a sec");
                try {
                    Thread.yield();
                    Thread.sleep(3000); // wait for a sec
                    Thread.yield();
                } catch (Exception e) {e.printStackTrace(); }
            }
            
            // The world is created before the board load. If the load throws, the random board
            // file is deleted, the controller is disposed and the thread ends, so the world is
            // never prepared or started.
            world = new LuxWorld(this);
            try {
                BoardLoader loader = new BoardLoader(this);
            }
            catch (Throwable t) {
                Platform.log("Lux -> a GameController failed to load his board. Kill him off");
                t.printStackTrace();
                options.deleteRandomBoardFile();
                String boardName = null;
                if (options != null) {
                    boardName = options.boardName();
                }
                dispose();
                return;
            }
            world.prepare();
            gameOver = false;
            
            // A second 1-second pause on hosts other than Mac and Windows, this time whether or
            // not a scenario is used.
            if (Settings.hostMode && !Platform.isMac && !Platform.isWindows) {
                Platform.log("headless linux host wait for a sec");
                try {
                    Thread.yield();
                    Thread.sleep(1000); // wait for a sec
                    Thread.yield();
                } catch (Exception e) {e.printStackTrace(); }
            }
            
            // Give the world a thread to work with.
            Thread threadA = new Thread(world, "LuxWorld");
            threadA.start();
            // loaded is set only after the world thread has started, and the game limit timer
            // starts after that.
            loaded = true;
            startGameLimitTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
