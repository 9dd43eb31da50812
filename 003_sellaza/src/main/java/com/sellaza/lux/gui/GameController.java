/*
 * Abstract base for a game screen that ties together the game options, the LuxWorld, an optional
 * NetBoss network view (null in purely local games) and a PlayerStatsCache. The constructor
 * registers with the view and schedules a TurnTickTask every second. onTimerTick turns the turn
 * start time into turnSecondsLeft and, when it reaches zero, calls onInitialTimeout or
 * onTurnTimeout. Seat control methods match a nickname against both options.playerNames and
 * controllerNames to hand seats between local, remote, guest and AI control. dispose cancels both
 * timers before nulling the shared fields that their callbacks read.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.BoardFile;
import com.sellaza.lux.Card;
import com.sellaza.lux.ListenerGroup;
import com.sellaza.lux.Lux;
import com.sellaza.lux.LuxOptions;
import com.sellaza.lux.LuxWorld;
import com.sellaza.lux.PlayerStatsCache;
import com.sellaza.lux.netboss.NetBoss;
import com.sellaza.lux.netboss.NetConnection;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.FileCopier;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Settings;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;

import java.io.File;
import java.util.Date;
import java.util.Random;
import java.util.Timer;

/**
 * Subclasses supply the display and turn-flow operations through the abstract methods. This class
 * keeps the shared state, the turn timing and the logic for who controls each seat.
 */
public abstract class GameController implements ComponentHost
{
    public ListenerGroup gameState;
    public LuxOptions options;
    public LuxWorld world;
    public boolean hosting, loaded;
    
    /**
     * gameOver makes isPlayerFree return true and stops the GameLimitTimer countdown. votesCast is
     * the running tally kept by voteForNextMap.
     */
    protected boolean gameOver=false, paused=false, active=true;
    protected int votesCast=0;
    public NetBoss view;
    public PlayerStatsCache game;
    /**
     * Cleared by handleRejoin when a connection with this exact name rejoins.
     */
    protected String pendingRejoin;
    
    private Timer tickTimer;
    /**
     * timeoutInProgress is true only while onTurnTimeout or onInitialTimeout is running.
     */
    public boolean ready=false, timeoutInProgress=false;
    protected PlayerInfoPanel playerInfoPanel;
    /**
     * Indexed by player code. It holds the nickname now controlling that seat, and every name
     * lookup accepts either this or the seat's own player name.
     */
    public String[] controllerNames=new String[6];
    /**
     * Written by onTimerTick on each tick while a timed phase is active, and returned by
     * getTurnTimeRemaining.
     */
    protected int turnSecondsLeft;
    public GameLimitTimer gameLimitTimer;
    
    public GameController(LuxOptions options, boolean hosting, NetBoss basis)
    {
        this.options = options;
        this.hosting = hosting;
        view = basis;
        // Only networked games have a view. It is given this controller before gameState and game
        // exist.
        if (view != null) view.setGameView(this);
        gameState = new ListenerGroup();
        game = new PlayerStatsCache(this);

        //periodic events for ticking away turn clocks etc
        tickTimer = new Timer();
        // The first run comes after one second and then every second after that, on the
        // java.util.Timer's own background thread rather than the GUI thread.
        tickTimer.schedule(new TurnTickTask(this), 1000, 1000); // subseq calls in 1 sec
    }

    public abstract void updatePlayer(int playerCode);

    public abstract void refreshControls();

    public abstract void refreshDisplay();

    protected abstract void reloadGame();

    public abstract void updatePlayerState(int code, boolean state);

    public abstract boolean canEndTurn();
    
    public abstract void redraw();

    public abstract void onGameStart();

    public abstract void onTurnEnd();

    public abstract void releasePlayer(int player);

    protected abstract void endLocalTurn();

    protected abstract void startNextPhase();

    public abstract void setStatus(int code);

    public abstract void showCards ( Card[] cards );

    public abstract void updateArmies(int country);

    public abstract void highlightCountry(int selectedCountry2);

    public abstract void updateMoves();

    public abstract void showTurnInfo();

    public abstract void refreshMap();

    public abstract void onPlayerEliminated(int i);

    public abstract void setMode(int m);

    public abstract void updateCountry(int country1);

    public abstract void showBonus(int card);

    public abstract void clearSelection();

    public abstract void endAttack();

    public abstract void moveArmies(int city1, int city2);

    public abstract void showReinforcements(int player, int[] reinforcements);

    public abstract void setArmies(int cityID, int[] players, boolean notify);

    public abstract void onChat(String message);

    public abstract int getArmiesToPlace();
    
    public abstract void endGame();

    /**
     * Only the host enforces the turn limit, with three cases for the current seat. A seat
     * controlled from this GUI is ended through endLocalTurn. A non-Human seat is only logged. A
     * remote human's turn is ended directly on the world, followed by a one-second pause.
     */
    public void onTurnTimeout() 
    {
        if (!hosting) return;
        
        timeoutInProgress=true;
        if(view!=null){
            String name=options.playerNames[world.currentPlayer];
            view.showServerNotice("tra: 3 "+name+" :ranOutOfTurnTime:");
        }
        // guiControl marks seats driven from this client's own interface.
        if ( options.guiControl[world.currentPlayer] ) 
        {
            logDebug("time is up, force end a LOCAL player turn");
            endLocalTurn();
        }
        else if (!"Human".equals(options.playerTypes[world.currentPlayer])) 
        {
            logDebug("A computer player ran out of time");
        }
        else // remote player
        { 
            // opponent has timed out.
            logDebug("remote player "+world.currentPlayer+" ran out of time");
            
            // The timeout is recorded against the player before the world moves the turn on.
            world.trackRepeatedAttack(world.currentPlayer);
            world.endTurn();
            
            // This blocks whichever thread called the timeout handler for about a second. An
            // interrupt during the sleep is ignored.
            Thread.yield();
            try{ Thread.sleep(1000); }catch(Exception ex){ }
            Thread.yield();
        }

        timeoutInProgress=false;
    }
    
    /**
     * Handles a timeout during the setup phases. In phase 1 a local human gets a random unowned
     * country. In phase 2 a local human who still has armies to place gets a single army on a
     * random country they own. A remote human is only recorded on the host, followed by a pause.
     */
    public void onInitialTimeout() 
    {
        timeoutInProgress=true;
        if(hosting && view!=null){
            String winnerNick=options.playerNames[world.currentPlayer];
            view.showServerNotice("tra: 3 "+winnerNick+" :ranOutOfTurnTime:");
        }
        if (!"Human".equals(options.playerTypes[world.currentPlayer])){
            logDebug("A computer player ran out of time during initial phases");
        }else
        if ( options.guiControl[world.currentPlayer] ) 
        {
            logDebug("initial phase turn time limit exceeded, selecting for a local player");

            if (world.gamePhase==1) {
                // choose some unowned territory
                Random rand=new Random();
                // Random probing relies on at least one unowned country existing, because the loop
                // only exits when it finds one.
                int t=0;
                do{
                    t=rand.nextInt(world.countries.length);
                }while (world.countries[t].getOwner()!=-1);
                world.chooseUserCountry2(t);

            } else if (world.gamePhase==2)
            if (getArmiesToPlace()>0) {
                // place some armies on a territory they own
                Random rand=new Random();
                // This probe likewise needs the current player to own at least one country, or the
                // loop cannot exit.
                int t=0;
                do{
                    t=rand.nextInt(world.countries.length);
                } while ( world.countries[t].getOwner() != world.currentPlayer );
                world.placeInitialUserArmies(t, true, 1);
            }
        }
        else
        if (hosting) 
        {
            // the remote player has timed out
            world.trackRepeatedAttack(world.currentPlayer);
            world.trackRepeatedAttack(world.currentPlayer);
            
            logDebug("turn time limit exceeded, forcing an end to the turn of a REMOTE player in initial stages");

            Thread.yield();
            try{ Thread.sleep(1000); }catch(Exception ex){ }
            Thread.yield();
        }
        timeoutInProgress=false;
    }
    
    /**
     * In a local game the subclass must be a GameControllerGUI, because the controller disposes
     * itself through that cast before the main window resets. A networked game only resets the
     * window.
     */
    public void returnToMenu() 
    {
        if (view==null)
        {
            ((GameControllerGUI)this).disposeGame(this);
            LuxMainWindow.getInstance().resetGame();
        }
        else
        {
            LuxMainWindow.getInstance().resetGame();
        }
    }
    
    /**
     * The preference makes the next-map button the default choice. The saved board advances unless
     * network play is allowed and the map lock is on. A networked game then restarts through the
     * view, while a local game reloads with fresh options.
     */
    public void nextMap() 
    {    
        com.sellaza.tools.Debug.log("clickNextMap()");
        Preferences2.putBoolean("nextMapButtonDefault", true);

        // if allowNetworkPlayers is on but maplock is on, then we keep using the same savedboard
        if(!options.allowNetworkPlayers || !NetBoss.maplockEnabled) 
        {
            LuxMainWindow.getInstance().cycleSavedBoard();
        }
        
        if (view!=null) // is networked
        {
            view.startGame();
        }else
        {

            // Options are rebuilt from the main window, so menu changes apply to the next map.
            options = LuxMainWindow.getInstance().getLuxOptions().ensureProperOrder();
            options.removeRemoteOnly();
            reloadGame();
        }
    }

    /**
     * A simple-majority vote among human seats. A yes vote adds one and a no vote subtracts one.
     * When yes votes reach half the human count, the next map starts.
     */
    public void voteForNextMap(boolean yes) 
    {
        if (yes)
        {
            votesCast++;
            
            int humanCount=0;
            for (int i=0; i<options.playerTypes.length; i++) {
                if ("Human".equals(options.playerTypes[i]))
                    humanCount++;
            }
            
            // With 5 human seats, the second yes vote gives 4, which is below 5, so nothing
            // happens. The third gives 6, which is at least 5, so the map changes.
            if ( (votesCast*2) >= humanCount) 
            {
                // The view is used without a null check, so this path assumes a networked game.
                view.showSystemMessage("✱ "+Strings.get("playersVoted")+" ✱");
                view.broadcastToAll("tra: 2 playersVoted");
                
                if (!NetBoss.maplockEnabled)
                    LuxMainWindow.getInstance().cycleSavedBoard();

                view.startGame();
            }
        }
        else
        {
            votesCast--;
        }
    }

    /**
     * controllerNames and loaded are reset before reloadGame, so seat assignments from the
     * previous map do not carry into the new options.
     */
    public void loadOptions(LuxOptions options2) {
        // reload with different options, mid-networked-game
        options = options2;
        view.showSystemMessage("✱ "+Strings.get("loadingNext")+" ✱");
        
        controllerNames=new String[6];
        loaded=false;
        reloadGame();
    }

    /**
     * This is a no-op before the world exists.
     */
    public void resetPlayerTurn(int playerCode) {
        if (world != null) {
            world.setAgentDelay( playerCode );
        }
    }

    public int getCurrentPlayer() {
        return world.getNextCardSetValue();
    }

    /**
     * The message is suppressed in headless mode. Otherwise it reads world.currentPlayer, so world
     * must already be set.
     */
    protected void logDebug(final Object message){
      if(Settings.headless) return;
      
      System.out.println("GC: world.currentPlayer="+world.currentPlayer+" says: "+message);
      System.out.flush();
    }

    /**
     * The panel is built on the first call and then reused. A failure during construction is
     * printed, not rethrown.
     */
    public void showPlayerInfo(boolean visible, boolean manual){
        if(world==null){
            com.sellaza.tools.Debug.log("playerInfo.show() called with world == null");
            return;
        }
        
        if(playerInfoPanel==null){
            try{
                playerInfoPanel=new PlayerInfoPanel((GameControllerGUI) this);
            }catch(Throwable t){ t.printStackTrace(); }
        }
        playerInfoPanel.show((GameControllerGUI)this, visible, manual);
    }

    /**
     * When the rejoining name still holds a living seat, control goes back to that person. The
     * seat is released locally, returned to human play in the world, and then handed to the
     * connection by the view.
     */
    public void handleRejoin(NetConnection conn) 
    {
        // ensure the original player does get control back resumed if he now
        // rejoins
        String name=conn.getRemoteName();
        // The result can be -1 only when no seat matches. In that case isPlayerFree also finds no
        // match and returns true, so the restore branch is skipped.
        int player=findPlayerCode(name);

        if(!isPlayerFree(name)){
            logDebug("restoring control to rejoined player "+name);
            view.logEvent("restoring control to rejoined player "+name);
            releasePlayer(player);
            world.returnToHuman(player);
            view.giveUpPlayer(conn, player);
        }
        if(name.equals(pendingRejoin)){
            pendingRejoin=null;
        }
    }

    /**
     * The first seat whose player name or controller nickname matches wins. A miss is logged and
     * returns -1.
     */
    protected int findPlayerCode(String name) {
        for(int i=0;i<options.playerNames.length;i++){
            if(options.playerNames[i].equals(name) || name.equals(controllerNames[i]))return i;
        }
        logDebug("playerCode("+name+") failed");
        return -1;
    }

    /**
     * The nick counts as free when the game is over or every matching seat owns no countries. As a
     * side effect, each matching dead seat is switched to local GUI control. For example, if the
     * nick matches seat 2 with 0 countries and seat 4 with 5, seat 2 becomes GUI-controlled and
     * the method returns false.
     */
    protected boolean isPlayerFree(String nick){
        if(gameOver) return true;
        
        boolean playerIsFree=true;
        
        for(int i=0;i<options.playerNames.length;i++){
            if(options.playerNames[i].equals(nick) || nick.equals(controllerNames[i])){
                if ( game.getOwnedCount(i) == 0 ) {
                    // override for dead players
                    options.guiControl[i]=true;
                    
                } else {
                    playerIsFree=false;
                }
            }
        }
        return playerIsFree;
    }

    /**
     * Only the first matching seat is handed over, because of the break. The seat becomes Human,
     * and the view's return value is recorded as its controller.
     */
    public void giveGuestPlayer(String nick) 
    {
        logDebug("giveGuestPlayer: "+nick);
        for(int i=0;i<options.playerNames.length;i++)
        {
            if(options.playerNames[i].equals(nick) || nick.equals(controllerNames[i]))
            {
                releasePlayer(i);
                options.playerTypes[i]="Human";
                controllerNames[i]=view.giveGuestPlayer(i);
                logDebug("player "+options.playerNames[i]+" is now controlled by "+controllerNames[i]);
                view.logEvent("player "+options.playerNames[i]+" is now controlled by "+controllerNames[i]);
                break;
            }
        }
    }

    /**
     * The first pass looks for living human seats. A nick ending in " (AI)" gets a second pass
     * over living computer seats. For example, "Bob (AI)" loses its last five characters and
     * becomes "Bob". Seats with no countries never match in either pass.
     */
    public int findHumanPlayer(String nick) {
        // returns first controlled human player whose nick matches
        for(int i=0;i<options.playerNames.length;i++){
            if(     options.playerTypes[i].equals("Human") && game.getOwnedCount(i)>0 &&
                    (options.playerNames[i].equals(nick) || nick.equals(controllerNames[i])) ){
                return i;
            }
        }
        
        if(nick.endsWith(" (AI)")){
            // strip the " (AI)" suffix and look among the computer players
            String cleanName=nick.substring(0, nick.length()-5);
            for(int i=0;i<options.playerNames.length;i++){
                if(     !options.playerTypes[i].equals("Human") && game.getOwnedCount(i)>0 &&
                        (options.playerNames[i].equals(cleanName) || cleanName.equals(controllerNames[i])) ){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * This does nothing when findHumanPlayer returns -1.
     */
    public void takeControlByName(String nick) 
    {
        logDebug("taking control of name "+nick);
        view.logEvent("mc="+hosting+" is taking control of name "+nick);
        int player=findHumanPlayer(nick);
        if(player!=-1) takeControlOfPlayer(player);
    }

    /**
     * The seat is claimed for this client before the announcements. refreshControls runs before
     * the world is told, so the controls already reflect the new owner.
     */
    public void takeControlOfPlayer(int player) 
    {
        logDebug("taking control of player # "+player);
        options.guiControl[player]=true;
        options.playerTypes[player]="Human";
        controllerNames[player]=view.getNickname();
        view.showSystemMessage("✱ "+view.getNickname()+" "+Strings.get("nowControlling")+" "+options.playerNames[player]+" ✱");
        view.broadcastToAll("tra: 3 "+view.getNickname()+" :nowControlling: "+options.playerNames[player]);

        refreshControls();
        world.onPlayerTakeover(player);
    }

    /**
     * In a local game, a saved game reloads its saved board. Otherwise fresh options are taken,
     * and when the bio level is 0 the previous board file and number are restored, so the same
     * board is played again. A networked host restarts through the view, and a networked guest
     * does nothing.
     */
    public void reloadBoard() 
    {
        if (view == null)
        {
        
            Preferences2.putBoolean("nextMapButtonDefault", false);
        
            // These are captured before the options are replaced, because the fresh options would
            // otherwise drop them.
            BoardFile boardFile = options.boardFile;
            int boardNumber = options.boardNumber;
        
            if (options.savedGame)
            {
                LuxMainWindow.getInstance().loadSavedBoard( options.boardName() );
                options = LuxMainWindow.getInstance().getLuxOptions().ensureProperOrder();
            }
            else
            {

                options = LuxMainWindow.getInstance().getLuxOptions().ensureProperOrder();
                options.removeRemoteOnly();
                
                if (LuxMainWindow.getInstance().getBioLevel() == 0)
                {
                    com.sellaza.tools.Debug.log("using saved boardfile");
                    options.boardFile = boardFile;
                    options.boardNumber = boardNumber;
                }
            }

            reloadGame();
        }else
        if(hosting)
            view.startGameFromOptions(options);
    }

    /** Frees up all Lux objects, including the NetBoss */
    public void dispose()
    {
        if(tickTimer!=null){
            tickTimer.cancel();
            tickTimer=null;
        }
        if(gameLimitTimer!=null){
            gameLimitTimer.cancel();
            gameLimitTimer=null;
        }
        
        if(world!=null)world.kill();
        world=null;
        gameState.clearListeners();
        gameState=null;
        options=null;
        if(view!=null){
            view.shutdown();
            view=null;
        }
        if(game!=null){
            game.dispose();
            game=null;
        }
	}

	/**
	 * Walks the seats cyclically from the current player, for at most one full round. It returns
	 * the first seat that is GUI-controlled and still owns countries, or -1 if there is none. For
	 * example, with 4 seats, the current player at 2 and only seat 3 local and alive, it checks
	 * seat 2 and then returns 3.
	 */
	protected int findNextLocalPlayer() 
	{
        int player = world.currentPlayer;
	    for ( int i=0; i<options.playerNames.length; i++) {
            if ( options.guiControl[player] && game.getOwnedCount(player) > 0 ) {
                return player;
            } else {
                player = (player+1) % options.playerNames.length;
            }
        }
        return -1;
    }
    
    /**
     * This does nothing while the name holds no living seat. Otherwise the seat found by
     * findHumanPlayer is given to AI control. The stack dump only happens when tracing is on and
     * board titles are off.
     */
    public void switchToPlayer(String name, boolean suppressTitles)
    {
        if(isPlayerFree(name))return;
        if(!Settings.boardTitleEnabled && Settings.traceEnabled)com.sellaza.tools.Debug.dumpStack();
        world.takeOverWithAI(findHumanPlayer(name));
    }

    /**
     * Needs a network view. The summary goes to all peers with the "swi: " prefix.
     */
    public void logSwitch(String switchSummary){
        view.broadcastToAll("swi: "+switchSummary);
    }

    /**
     * This returns 100 when turn timing is off, no matter how much time has passed.
     */
    public int getTurnTimeRemaining() {
        if (!options.useTurnTimer) return 100;
        return turnSecondsLeft;
    }
    
    public void onTurnBegin() {  }  // override this if desired
    
    protected void onTurnTimeWarning() { } // override this if desired
    
    /**
     * Covers two timed windows. The first is the setup phases: phase 1 when initialCountries is
     * off, or phase 2 when initialArmies is 1. The second is the main phase 3. A warning fires at
     * 1 to 3 seconds left, only when sounds are on.
     */
    @Override
    public void onTimerTick() 
    {
        // deal with time left for initial reinfs turn
        if (world != null && options.useTurnTimer &&
            ((world.gamePhase == 1 && !options.initialCountries)
            || (world.gamePhase == 2 && options.initialArmies == 1)))
        {
            long now = (new Date()).getTime();
            int limit;
            // Placing armies gets 30 seconds. Any other setup step gets 10.
            if (world.placingArmies) 
            {
                limit = 30;
            } else {
                limit = 10;
            }
            // The int cast truncates toward zero. With a limit of 10, elapsed 9.4 s gives 0.6,
            // which becomes 0, and elapsed 10.7 s gives -0.7, which also becomes 0. Either tick
            // triggers the timeout, while elapsed 11.2 s gives -1 and triggers nothing.
            turnSecondsLeft = (int) (limit - ((now - game.getTurnStartTime())/1000.0));
            
            if (turnSecondsLeft == 0) {
                onInitialTimeout();
                
            } else if (turnSecondsLeft < 4 && Settings.soundsOn && turnSecondsLeft > 0) {
                
                onTurnTimeWarning();
            }
        }
        // deal with time left for in game turn
        if (world != null && options.useTurnTimer && 3 == world.gamePhase) 
        {
            long now = (new Date()).getTime();
            turnSecondsLeft = (int) (options.turnTimerLength - ((now - game.getTurnStartTime())/1000.0));
            
            if (turnSecondsLeft == 0) {                
                onTurnTimeout();
                
            } else if (turnSecondsLeft < 4 && Settings.soundsOn && turnSecondsLeft > 0) {
                
                onTurnTimeWarning();
            }
        }
    }
    
    public void updateBoardTitle(String message) 
    {
        // A null message is ignored. Otherwise the title is only set when board titles are
        // enabled.
        if (message==null) return;
        
        if (Settings.boardTitleEnabled)
            options.setBoardTitle(message);
    }

    public void onMessage(String message, int messageCode) { }

    public void onGameEnd() {  }     // override this if desired

    /**
     * The translated text always goes to standard output. A networked game sends the untranslated
     * keyed text through the view, and a local GUI game shows the translated text on its map view.
     */
    public void broadcastMessage(String message) 
    {
        System.out.println(Strings.translate(message));
        
        if (view!=null) // in a networked game, send it to both sides
            view.showServerNotice("tra: 3 "+message);
            
        else // we're doing everything within the client
            if (this instanceof GameControllerGUI)
                ((GameControllerGUI)this).mapView.showMessage(Strings.translate(message));
    }
    
    /**
     * Any earlier countdown is cancelled first. A new one starts only for a hosted game that
     * allows network players and has a positive minute limit.
     */
    protected void startGameLimitTimer() 
    {
        if (gameLimitTimer != null)
        {
            gameLimitTimer.cancel();
        }
        if (options.gameLimitMinutes > 0 && hosting && options.allowNetworkPlayers)
        {
            gameLimitTimer = new GameLimitTimer();
            gameLimitTimer.start();
        }
    }
    
    /**
     * A countdown thread that sleeps between warnings. It checks gameOver and running before each
     * message. cancel only clears the flag, so a sleeping thread stops at its next check, not at
     * once.
     */
    public class GameLimitTimer extends Thread
    {
        private boolean running=true;
        public void cancel()
        {
            running=false;
        }
        @Override
        public void run() 
        {
            try 
            {
                // The sleeps after the first one add up to 29 minutes in this block, plus 1 minute
                // in the seconds countdown below. So with a limit of 60, the 30-minute warning
                // comes at minute 30 and the limit is reached at minute 60. A limit of exactly 1
                // skips straight to the one-minute warning.
                if (options.gameLimitMinutes > 1)
                {
                    Thread.sleep((options.gameLimitMinutes-30)*60*1000);
                    if (gameOver || !running) return;
                    broadcastMessage(":gameLimitNearing: 30 :minutes: :remaining:");
                    
                    Thread.sleep(15*60*1000); // 15 minutes later
                    if (gameOver || !running) return;
                    broadcastMessage(":gameLimitNearing: 15 :minutes: :remaining:");
                    Thread.sleep(5*60*1000); // 5 minutes later
                    if (gameOver || !running) return;
                    broadcastMessage(":gameLimitNearing: 10 :minutes: :remaining:");
                    
                    Thread.sleep(5*60*1000); // 5 minutes later
                    if (gameOver || !running) return;
                    broadcastMessage(":gameLimitNearing: 5 :minutes: :remaining:");
                    Thread.sleep(1*60*1000); // 1 minutes later
                    if (gameOver || !running) return;
                    broadcastMessage(":gameLimitNearing: 4 :minutes: :remaining:");                
                    Thread.sleep(1*60*1000); // 1 minutes later
                    if (gameOver || !running) return;
                    broadcastMessage(":gameLimitNearing: 3 :minutes: :remaining:");
                    Thread.sleep(1*60*1000); // 1 minutes later
                    if (gameOver || !running) return;
                    broadcastMessage(":gameLimitNearing: 2 :minutes: :remaining:");
                    Thread.sleep(1*60*1000); // 1 minutes later
                }
                
                if (gameOver || !running) return;
                broadcastMessage(":gameLimitNearing: 1 :minute: :remaining:");                
                // The 30, 15, 5, 5 and 5 second sleeps make up the final minute.
                Thread.sleep( 30*1000); // 30 seconds later
                
                if (gameOver || !running) return;
                broadcastMessage(":gameLimitNearing: 30 :seconds: :remaining:");
                Thread.sleep( 15*1000); // 15 seconds later
                
                if (gameOver || !running) return;
                broadcastMessage(":gameLimitNearing: 15 :seconds: :remaining:");                
                Thread.sleep( 5*1000); // 5 seconds later
                
                if (gameOver || !running) return;
                broadcastMessage(":gameLimitNearing: 10 :seconds: :remaining:");
                Thread.sleep( 5*1000); // 5 seconds later
                
                if (gameOver || !running) return;
                broadcastMessage(":gameLimitNearing: 5 :seconds: :remaining:");
                Thread.sleep( 5*1000); // 5 seconds later
                
                if (gameOver || !running) return;
                broadcastMessage(":gameLimitReached:");
                
                if (gameOver || !running) return;
                // When the limit is reached in a networked game, the view restarts the game.
                if (view != null)
                {
                    view.startWithSortedOrder();
                }
            
            }catch (Exception e){ 
                logDebug("gameLimit exception jiotty34");
                e.printStackTrace();
            }
            
        }
    }

    public abstract void onWinner(String name);
    
    
    /* Consult winnerpicks.txt for a list of acceptable maps for the winner to change to */
    public void startWinnerPicks() 
    {
        Runnable r = new Runnable() {
           @Override
           public void run() 
           {
                com.sellaza.lux.Lux.debugFlag=true;
                com.sellaza.tools.Debug.log("winnerpicks handler...");
                if(Settings.headless)
                {
                    //noop
                }
                else
                {
                    try{Thread.sleep(3000);}catch(Exception ex){com.sellaza.tools.Debug.log("wp exception 124509");}
                
                    String s = "";
        
                    try{
                        // If the file is missing or unreadable, s stays empty and the announcement
                        // shows a generic example map.
                        if( (new File(AppPaths.getDirectory()+"winnerpicks.txt")).exists() ){
                            s=FileCopier.readFile(AppPaths.getDirectory()+"winnerpicks.txt");
                        }
                    }catch(Exception x){x.printStackTrace();}
        
                    for(int i=0;i<120 && Lux.debugFlag;i++){
                        // Announcements go out at i = 0, 20, ..., 100, which gives 120, 100, 80,
                        // 60, 40 and 20 seconds remaining.
                        if(i%20==0){
                            if(s.equals(""))
                                view.showServerNotice("tra: 3 "+"Winner-picks! "+view.winnerName+" has "+(120-i)+" :seconds: to pick the next map, using the /map command. Example: /map Castle Lux MP");
                            else
                                view.showServerNotice("tra: 3 "+"Winner-picks! "+view.winnerName+" has "+(120-i)+" :seconds: to pick the next map, using the /map command. Example: /map 5. Allowed maps are: "+StringUtil.toDisplayList(s).replaceAll("\n", ", "));
                        }
                        try{Thread.sleep(1000);}catch(Exception ex){com.sellaza.tools.Debug.log("wp exception 83746");}
                    }
        
                    // This runs once the loop has finished, whether the 120 seconds ran out or the
                    // flag was cleared.
                    endGame();
                }
           }
        };
        Thread t = new Thread(r, "Headless-WinnerPicks-runner");
        t.start();
    }
    

}
