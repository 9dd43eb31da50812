/*
 * Runs the client side of a networked territory game in a Swing window. It sends incoming chat
 * lines to colored or styled log entries with matching sounds. It keeps the game options, the
 * world model and the index of the player whose view it shows, and drives the round cycle of
 * starting rounds, recruiting and finishing moves. setGameInfo must run before initWorld, which
 * reads the options' players and map size, and initWorld must run before startRound,
 * setCurrentPlayer or the recruit methods, which all use the world it builds. Buttons on the
 * shared content panel are swapped as the state changes, and onGameOver stops the turn timer and,
 * on a win, updates stored statistics and fires achievement events.
 */
package com.sellaza.vox;

import com.sellaza.lux.plugin.PreferencesHolder;
import com.sellaza.tools.Analytics;
import com.sellaza.tools.AppInfoLog;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.FileCopier;
import com.sellaza.tools.FontFactory;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.Log;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AquaButton;
import com.sellaza.ui.ChatArea;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.MarketingSplash;
import com.sellaza.ui.MusicEngine;
import com.sellaza.ui.PersistentFrame;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.prefs.Preferences;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * World and ArmyStats are constructed with this instance, so they call back into methods here such
 * as getPlayer, isReady and setPlayerName.
 */
public class GameClientFrame extends SocketTalker implements com.sellaza.ui.ChartObserver, ClientListener, Board, com.sellaza.lux.gui.ComponentHost,
WindowListener, ActionListener, Runnable, WindowStateListener, ComponentListener
{

    // Whether the chat area is shown.
    boolean chatOpen;

    /**
     * Parent of the recruit prompt in finishMoves; its root pane gets the replay button as its
     * default button at game over.
     */
    public PersistentFrame frame;

    /**
     * Buttons added to and removed from contentPanel as the game state changes; config and
     * bottomOverlay stay null until the first game over creates them, and are reused after that.
     */
    private AquaButton finishMovesButton, controller, recruitButton, config, bottomOverlay;
    /**
     * Text color of the two game-over buttons.
     */
    static Color highlightColor = new Color(255,181,52);    // a bright orange
    static Color accentColor = new Color(77,64,222);        // a bright blue
    /**
     * Static, so shared by every instance; while true, finishMoves skips the recruit prompt and
     * finishes at once.
     */
    protected static boolean fullScreen = false;

    /**
     * While true, the new-player tip sequence in setCurrentPlayer keeps waiting, checking again
     * every two seconds.
     */
    private boolean bonusesVisible;

    // Our internal GUI components.
    protected Visuals mapPanel;
    /**
     * Its width is derived in setGameInfo from the map and screen widths; its timer is shown in
     * startRound and hidden in onGameOver.
     */
    protected StrengthBar bottomBar;
    /**
     * Holds the swapped buttons; each add or remove is followed by revalidate and repaint so the
     * layout updates.
     */
    protected JPanel contentPanel;
    protected ChatArea chatPane;

    // Set once a round has started; plain chat messages only play a sound after that.
    private boolean dirty = false;

    // Extra height taken by the chat area when it is open.
    private final int SIDEBAR_HEIGHT = 166;

    // Sounds to be used in-game.
    private static com.sellaza.ui.Sound chatSound = new com.sellaza.ui.Sound("chat.wav");
    /**
     * Played by onMessageReceived for a starred line announcing a join; the next sound is for a
     * starred line announcing an exit.
     */
    private static com.sellaza.ui.Sound joinNetworkSound = new com.sellaza.ui.Sound("joinNetwork.wav");
    private static com.sellaza.ui.Sound exitNetworkSound = new com.sellaza.ui.Sound("exitNetwork.wav");
    /**
     * At game over the win sound plays for a member of the winning team, and also when the viewed
     * index is 0 or lower; the lose sound plays otherwise.
     */
    private static com.sellaza.ui.Sound gameWinSound = new com.sellaza.ui.Sound("game_win.wav");
    private static com.sellaza.ui.Sound gameLoseSound = new com.sellaza.ui.Sound("game_lose.wav");

    private static com.sellaza.ui.Sound castleConqueredSound = new com.sellaza.ui.Sound("castle_conquered.wav");

    /**
     * Started, not just played, at each round start together with the explosion sound.
     */
    private static com.sellaza.ui.Sound battleBeginSound8 = new com.sellaza.ui.Sound("battle_begin_var8_marching.wav");
    private static com.sellaza.ui.Sound explosionSound = new com.sellaza.ui.Sound("explosion_underwater_blast_05.wav");

    protected static com.sellaza.ui.Sound articulatedWhooshSound = new com.sellaza.ui.Sound("articulated_whoosh_01c.wav");
    protected static com.sellaza.ui.Sound articulatedWhoosh3Sound = new com.sellaza.ui.Sound("articulated_whoosh_03d.wav");
    protected static com.sellaza.ui.Sound minMaxSound = new com.sellaza.ui.Sound("minmax01_down.wav");

    // The host server's address.
    private String address;

    private String creatorKey;

    // The current game settings.
    public VoxOptions game;

    // The name of the game currently being played.
    public String gameName;

    // The world model of the current game.
    protected World game2;

    private String host;

    // The ID of the player who's first person view of the map this client displays.
    private int currentPlayer;

    // The castle list handed to the world.
    private List continents;

    // Per-player army statistics.
    public ArmyStats mapInfo;

    public boolean autoFit;

    /**
     * Wall-clock end of the current round in milliseconds: the time startRound runs plus the
     * duration passed to it.
     */
    private long roundEndTime;

    /**
     * Timer for the turn clock; null whenever no timed game has started since the last game over.
     */
    private Timer refreshTimer;

    private boolean closed = false;

    /**
     * Set by onGameOver and cleared by setGameInfo; while set, finishMoves only disables its
     * button.
     */
    private boolean gameEnded = false;

    private SessionInfo sessionInfo;

    /**
     * Placed before money amounts in the recruit prompt and the recruit button label.
     */
    public static String separator = "§";

    /**
     * A value other than 1.0 makes initWorld pass it to pauseSeconds.
     */
    double zoom = 1.0;

    private boolean autoStart = false;

    boolean toggled = false;
    
    /**
     * Drops the line with no sound while the chat area is closed; otherwise it plays a sound for
     * it and logs it in the sending player's color when a sender is found, or uncolored.
     */
    public void onMessageReceived(String str)
    {
    	if (!chatOpen)
    	{
    		return;
    	}
    	// The eight-character prefix is dropped, the rest is passed to Strings.translate and a
    	// lone star is put back in front, so the join and exit checks below still see the star.
    	if (str.startsWith("✱ tra: 3")) {
            str="✱"+Strings.translate(str.substring(8));
        }
        // Join and exit notices get their own sounds; any other line sounds only once a round has
        // started, because dirty is first set in startRound.
        if (str.startsWith("✱") && str.indexOf(" has joined in round ")!=-1) {
            joinNetworkSound.play();
        } else if (str.startsWith("✱") && str.indexOf(" has exited ")!=-1) {
            exitNetworkSound.play();
        } else if (dirty) {
            chatSound.play();
        }
        // Skipped while no options or player list have arrived. Players are tried in list order,
        // and the first whose name, bot label or display name starts the line decides the color.
        if (game!=null && game.vplayers!=null) {
            for(int i=0;i<game.vplayers.size();i++) {
                // With name and display name both Red, the lines "Red wins" and "Red: hi" both
                // match, while "Redwood: hi" matches neither prefix.
                if (str.startsWith(getPlayer(i).getName()+" ")
                    || str.startsWith(getPlayer(i).getBotType()+" AI "+getPlayer(i).getName())
                    || str.startsWith(getPlayer(i).displayName+":")
                    || str.startsWith("    "+getPlayer(i).displayName+" ")
                   ) {
                    showColoredMessage(str, getPlayer(i).getColor());
                    return;
                }
            }
        }
        // No sender matched, so the line is logged without a player color.
        showMessage2(str);
    }

    // Will display a chat message styled with the light green style, colored by the sending player if known.
    public void displayChatMessage(String str)
    {
        // Unlike onMessageReceived, this always plays the chat sound and does not check whether
        // the chat area is open.
        chatSound.play();
        // The name and display-name prefixes here need a colon plus a space, so "Red:hi" falls
        // through to the uncolored style.
        for(int i=0;i<game.vplayers.size();i++) {
            if (str.startsWith(getPlayer(i).getName()+": ")
                || str.startsWith(getPlayer(i).getBotType()+" AI "+getPlayer(i).getName())
                || str.startsWith(getPlayer(i).displayName+": ")
                || str.startsWith("    "+getPlayer(i).displayName+" ")
               ) {
                showStyledMessage(str, getPlayer(i).getColor(), ChatArea.lightGreenStyle);
                return;
            }
        }
        showStyledMessage(str, null, ChatArea.lightGreenStyle);
    }

    // Will display a special message in the message log.
    public void showAnnouncement(String message)
    {
        chatSound.play();
        // Wrapped in infinity signs and set in italics, with no player color.
        showStyledMessage("∞ " +message+ " ∞", null, ChatArea.italicStyle);
    }

    @Override
    public void showMessage(String str, Point pos, long duration) {
        // Delegates to the map panel, which shows the text at the given map point for the given
        // duration.
        mapPanel.showMessage(str,pos,duration);
    }

    /**
     * Changed by setCurrentPlayer; a negative value means no player is viewed, which
     * updateRecruitButton and getPlayer both handle.
     */
    public int getView() {
        return currentPlayer;
    }

    public int getPlayerCount() {
        return game.vplayers.size();
    }

    @Override
    public Player getPlayer(int id) {
    	// Negative ids give null instead of failing; ids at or past the player count still fail in
    	// the list lookup.
    	if (id < 0)
    	{
    		return null;
    	}
        return (Player)game.vplayers.get(id);
    }

    public World getWorld() {
        return game2;
    }

    protected List getWorldPlayers() {
        return game2.getCommands();
    }

    /**
     * Takes the controller button off the panel, then sends the play command through the chat
     * input as if typed.
     */
    public void resumePlay() 
    {
        contentPanel.remove(controller);
	    contentPanel.revalidate();
	    contentPanel.repaint();
        processChatInput("/play");
    }

    /**
     * Finishes the viewed player's moves, first offering to recruit when the player's money allows
     * it.
     */
    public void finishMoves() {
        // Nothing can be finished without armies or after game over, so the button is only
        // disabled.
        if (!hasArmies() || gameEnded) {
            finishMovesButton.setEnabled(false);
            return;
        }
        // The prompt appears only outside full screen, when the world reports no castle build for
        // this player, when money reaches the cheapest unit cost, and when there is a map
        // selection or at least 80 money; for example, 90 money with nothing selected still
        // prompts if 90 also covers RecruitPanel.minCost.
        if (!fullScreen && !game2.hasCastleBuild(getPlayer(currentPlayer))
        	&& game2.getMoneyById(currentPlayer)>=RecruitPanel.minCost 
        	&& (mapPanel.getSelection()!=null || game2.getMoneyById(currentPlayer)>=80) ) {
            // Stays 1 unless the dialog returns another value; only a YES_OPTION result opens
            // recruiting and returns with the button still enabled.
            int choice=1;   // default to finished
            Object[] options = { Strings.lookup("RecruitUnits"), Strings.lookup("FinishedMoves") };
            choice = Dialogs.showOptionDialog( frame,
                                Strings.lookup("Youhave")+" "+separator+game2.getMoneyById(currentPlayer)+". "+Strings.lookup("Wouldyouliketorecruitunits"),
                            "",
                            options,
                            Strings.lookup("RecruitUnits"));
            if (choice==JOptionPane.YES_OPTION) {
                mapPanel.openRecruit((Country3) null);
                return;
            }
        }
        // startRound enables the button again for the next round.
        finishMovesButton.setEnabled(false);

        // setPlayerName ignores both of its arguments here: it logs the viewed player and shows
        // the achievement stats.
        setPlayerName(currentPlayer, null);
    }

    @Override
    public void setPlayerName(int player, String playerName) 
	{
        log("finishedMoves: "+currentPlayer);
        PreferencesHolder.achievements.showStats();
    }

    protected void onRoundStart() { }

    @Override
    public boolean isPlayerActive(int player) {
        return (player == currentPlayer);
    }

    /**
     * True when any living player shares this player's team, the player included, so a team stays
     * ready until its last member is dead.
     */
    @Override
    public boolean isReady(int player) {
        // Player is ready if there is an active player on their team.
        Element team = getPlayer(player).getTeam();
        for(int i=0; i<game.vplayers.size(); i++) {
            if (getPlayer(i).isAlive()) {
                if (getPlayer(i).getTeam().equals(team)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the round number on the world as speedSetting, which startRound increments and
     * onGameOver reads as the round count; graphics refresh only on even rounds, so round 4
     * refreshes and round 5 does not.
     */
    public void setRound2(int round) 
    {
        game2.speedSetting = round;
        if (round%2 == 0) {
            GraphicsUtil.refreshGraphics();
        }
    }

    /**
     * Applies new options and rebuilds the map set-up, passing whether size, title or theme
     * changed; the first call always counts as changed because game is still null.
     */
    public void setGameInfo(VoxOptions newGame) 
    {
        boolean sizeChanged = (game == null 
        		|| game.width != newGame.width || game.height != newGame.height
        		|| !game.mapTitle.equals(newGame.mapTitle) 
        		|| !game.mapTheme.equals(newGame.mapTheme) );
        game = newGame;
        gameName = newGame.playerInfoPointString;
        setMapInfo(newGame.width, newGame.height, newGame.mapTitle, newGame.mapTheme, sizeChanged);
        updatePlayerColors();
        // The timer ticks every 1000 ms after a 1000 ms delay. It is cancelled at game over, so the
        // next timed game makes a new one; a game restarted before that reuses it.
        if(newGame.useTurnTimer && refreshTimer == null)
        {
        	// The true argument makes the timer thread a daemon, so it does not keep the JVM
        	// running.
        	refreshTimer = new Timer(true);
        	refreshTimer.schedule(new com.sellaza.lux.gui.TurnTickTask(this), 1000, 1000);
        }
        // Half the map width, or the map width minus 550 if that is smaller, capped at half the
        // screen width and never below 200: a 1600-wide map on a 1920 screen gives min(1050, 800,
        // 960) = 800, and a 600-wide map gives 50, raised to 200.
        int width = Math.max(Math.min(Math.min(newGame.width-550, newGame.width/2), getScreenWidth()/2), 200);
        bottomBar.setSize(width, 40);
        bottomBar.relayout();
        // A new game clears the game-over flag, so finishMoves works again.
        gameEnded = false;
    }

    public int getScreenWidth()
    {
        return Toolkit.getDefaultToolkit().getScreenSize().width;
    }

    /**
     * Builds a new world from the given countries and the current options and hands it to the map
     * panel; the players and map size come from game, so setGameInfo must have run first.
     */
    public void initWorld(List newCountries) 
    {
        // Each country links its neighbours from the full list before the world receives it.
        for (int i=0;i<newCountries.size();i++) {
            ((Country3)newCountries.get(i)).linkAdjoining(newCountries);
        }
        Log.debug("create new VoxWorld for VC, ID="+currentPlayer,8);

        // Replaces any earlier world; it starts with the current viewed player, and
        // setCurrentPlayer updates it later through setPlayerId.
        game2 = new World(this, currentPlayer);

        game2.setPlayers(game.vplayers);
        game2.setCountries(newCountries);
        game2.setCastles(continents);

        // A bot is set up for the viewed player only when hasArmies is true.
        if (hasArmies()) {
            game2.setupBot(getPlayer( currentPlayer));
        }
        mapPanel.setWorld(game2);
        mapPanel.setPlayers(newCountries);
        mapPanel.setVisible(true);
        mapInfo = new ArmyStats(this, getPlayerCount());

        if (zoom!=1.0) {
            pauseSeconds(zoom);
        }

        Dimension size = FontFactory.getScreenDimension();
        // Fits the map when auto-grow is on and the screen is larger in both directions, or when
        // auto-shrink is on, the map is at most 2000 high and the screen is narrower, or shorter
        // than the map height plus 40 plus the chat area when open; a 1200-high map on a 1080-high
        // screen shrinks.
        if ((Preferences2.getBoolean("autoGrow", true) && size.getWidth()>game.width && size.getHeight()>game.height)
                || (Preferences2.getBoolean("autoShrink", true) && (size.getWidth()<game.width || size.getHeight()<game.height+40+(chatOpen?SIDEBAR_HEIGHT:0)) && game.height<2001)
           )
        {
            fitMapToScreen();
        }
        game2.computeBattleStats();
        
    }

    /**
     * Starts a round that lasts durationTime milliseconds from now: sounds play, commands and
     * moves are cleared, the round counter advances and a player with armies gets the buttons
     * back.
     */
    public void startRound(long durationTime) {
        explosionSound.play();
        battleBeginSound8.start();

        roundEndTime = new Date().getTime() + durationTime;

        game2.clearCommands();
        game2.resetMoves();
        game2.speedSetting++;
        // From here on, ordinary chat lines play the chat sound.
        dirty = true;

        if (hasArmies()) {
            recruitButton.setEnabled(true);
            finishMovesButton.setEnabled(true);
        }

        mapPanel.refresh();
        mapPanel.setVisible(true);

        // Statistics are rebuilt each round for the current player count.
        mapInfo = new ArmyStats(this, getPlayerCount());

        bottomBar.setShowTimer(true);
        bottomBar.updateSegments();
        bottomBar.repaintBar();
    }

    /**
     * Shows the viewed player's money after the separator, or the plain label when no player is
     * viewed, then resizes the button to its text.
     */
    public void updateRecruitButton() {
        if (currentPlayer < 0) {
            recruitButton.setText(Strings.lookup("Recruit"));
        } else {
            recruitButton.setText(Strings.lookup("Recruit")+" "+separator+game2.getMoneyOfId(currentPlayer)+""); // Show starting units
        }
        recruitButton.fitWidthToText();
    }

    /**
     * Passes the amount directly to the world's setMoney2 for that player.
     */
    public void addUnits(int playerID, int addUnits) {
        game2.setMoney2(getPlayer(playerID), addUnits);
    }

    /**
     * Refreshes the label first, so it shows current money even when the panel stays closed; with
     * showRecruits on and money at least the minimum cost, a player owning no countries still gets
     * the panel with 80 money and 5 armies, but not with 4.
     */
    public void checkRecruit() {
        updateRecruitButton();
        // Open the recruit panel only when we have armies and something worth recruiting.
        if (hasArmies() && mapInfo.getArmies(currentPlayer)>0
                && (game2.getPlayerCountries(currentPlayer).size()>0 || (game2.getMoneyOfId(currentPlayer)>=80 && mapInfo.getArmies(currentPlayer)>4))
                && Preferences2.getBoolean("showRecruits", false) && game2.getMoneyOfId(currentPlayer)>=RecruitPanel.minCost) {
            mapPanel.openRecruit((Country3) null);
        }
    }

    @Override
    public List getTerritories() {
        return game2.countries;
    }

    /**
     * Get the address this client is connected to
     * @return    the address this client is connected to
     */
    public String getAddress() {
        return address;
    }

    @Override
    public String getConnectionType() {
        return "IP";
    }

    /**
     * Switches the view to another player in the map panel and the world; for a player with armies
     * it swaps the controller for the recruit and finish buttons, may open recruiting and starts a
     * thread that shows timed notices on the map.
     */
    public void setCurrentPlayer(int player) 
    {
        currentPlayer = player;
        mapPanel.setPlayerId(player);
        game2.setPlayerId(player);
        if (hasArmies()) {
            showStatus(Strings.lookup("takeOver") +" "+ getPlayer(player).getName() +" on team "+ getPlayer(player).getTeam());
            updateRecruitButton();

            recruitButton.setEnabled(true);
            finishMovesButton.setEnabled(true);
            contentPanel.remove(controller);
            contentPanel.add(recruitButton);
            contentPanel.add(finishMovesButton);
            contentPanel.revalidate();
            contentPanel.repaint();

            if (Preferences2.getBoolean("showRecruits", false) && game2.getMoneyOfId(currentPlayer)>=RecruitPanel.minCost ) {
                mapPanel.openRecruit((Country3) null);
            }

            // The notices sleep between messages, so they run on their own thread; an exception
            // ends the whole tip block, while each teammate notice catches its own.
            new Thread("Delayed-team-notices") {
                @Override
                public void run() {
                    Element myTeam = getPlayer(currentPlayer).getTeam();

                    // if recruits don't show, show a more general "teammates"
                    if ((!Preferences2.getBoolean("showRecruits", false) || game2.getMoneyOfId(currentPlayer)<RecruitPanel.minCost)) {
                        try {
        	                Thread.sleep(400);
        	                // Each headquarters country owned by this player gets a notice; if
        	                // none exists, one notice goes to the player's country from the map
        	                // panel.
        	                boolean donePrettyPlace = false;
        	                for(int i=0;i<game2.countries.size();i++) {
        	                    Country3 country = (Country3)game2.countries.get(i);
        	                    if (country.hasHeadquarters() && country.getOwner().getId() == currentPlayer) {
        	                        showMessage(  Strings.lookup("Youcontrol") +" "+ getPlayer(currentPlayer).getShortName(),  country.getCenter(),  10000);
        	                        donePrettyPlace = true;
        	                    }
        	                    if (country.hasFlag()) {
        	                    }
        	                }
        	                if (!donePrettyPlace) {
        	                    showMessage( Strings.lookup("Youcontrol") +" "+ getPlayer(currentPlayer).getShortName(),  mapPanel.getCountryFor(currentPlayer).getCenter() , 10000);
        	                }
        	                
        	                Thread.sleep(2000);
        	                
        	                // Tips appear only while the stored count of games won is below 1.
        	                if (LuxLauncher.getStats().getInt("gamesWon", 0) < 1) {
        		                // Tips for new players.
        		                    while(!mapPanel.tipShown) {
        		                        // The bonus tip repeats every two seconds until the map
        		                        // panel reports it shown.
        		                        showMessage( Strings.lookup("TIPbonus"),  new Point(mapPanel.mapOffsetX-391, mapPanel.mapOffsetY+50),  1000);
        		                        Thread.sleep(2000);
        		                    }
        		                    Thread.sleep(2000);
        		                    while(bonusesVisible) {
        		                        Thread.sleep(2000);
        		                    }
        		                    Thread.sleep(2000);
        		                    showMessage( Strings.lookup("TIPrecruit"),  new Point(mapPanel.mapOffsetX-253, mapPanel.mapOffsetY+50),  10000);
        		                    Thread.sleep(11000);
        		                    Log.debug("finish tip? round=" + game2.speedSetting);
        		                    // The finish tip appears only if the world is still at round 1
        		                    // after these waits.
        		                    if (game2.speedSetting == 1) {
        			                    showMessage( Strings.lookup("TIPfinish"),  new Point(mapPanel.mapOffsetX-103, mapPanel.mapOffsetY+50),  10000);
        		                    }
        	                }
        	                
                        }
        	            catch (Exception ex) {}
        	        }
                    // The first notice waits longer than the following ones.
                    long millis = 1800;
                    // Only teammates get a notice: with millis at 1800 the first waits 2400 ms,
                    // and each later one 600 ms.
                    for(int i=0;i<game.vplayers.size();i++) {
                        if (i==currentPlayer) {
                            continue;
                        }
                        if (! getPlayer(i).getTeam().equals(myTeam)) {
                            continue;
                        }
                        try {
    	                    Thread.sleep(millis + 600);
    	                    millis = 0;
    	                    showMessage( getPlayer(i).getShortName()+" "+ Strings.lookup("isonyourteam"),  mapPanel.getCountryFor(i).getCenter() ,  8000);
                        } catch (Exception ex) {}
                    }
                    // Each flagged country then gets the CTF notice, 600 ms apart once a teammate
                    // notice has reset millis, or 2400 ms apart when there were no teammates.
                    for(int i=0;i<game2.countries.size();i++) {
                        Country3 country = (Country3)game2.countries.get(i);
                        if (country.hasFlag()) {
                            try {
                                Thread.sleep(millis + 600);
                            } catch (Exception ex) {}

                            showMessage( Strings.lookup("CTF"),  country.getCenter(),  10000);
                        }
                    }
                }
            }.start();
        }
    }

    // Display end of game information depending on each player's final status.
    public void onGameOver(StatsHistory savedStats) 
    {
        // Clears marked countries, shows the result on the map and stops the turn timer; resetting
        // refreshTimer to null lets the next timed game create a new one.
        game2.clearMarkedCountries();
        mapPanel.showGameOver(savedStats);
        bottomBar.setShowTimer(false);
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // All play buttons leave the panel; the game-over buttons may take their place below.
        contentPanel.remove(recruitButton);
        contentPanel.remove(finishMovesButton);
        contentPanel.remove(controller);
        contentPanel.revalidate();
        contentPanel.repaint();

        // From now on finishMoves only disables its button, until setGameInfo clears the flag.
        gameEnded = true;
        
        MusicEngine.startTrackSequence(11);

        // Both game-over buttons are created at the first game over only and kept for later ones.
        if(config == null)
        {
        	config = new AquaButton(Strings.lookup("GameOptions"));
        	config.setFocusable(false);
        	config.addActionListener(new ActionListener() 
        	{
                        @Override
                        public void  actionPerformed (ActionEvent e)
                        {
                        	// Restarts the game, then brings up the main window.
                        	restartGame();
                        	MainMenu.getInstance().showMainWindow(); 
                        }
            });		
            
            bottomOverlay = new AquaButton(Strings.lookup("PlayAgain"));
            bottomOverlay.setFocusable(false);
            bottomOverlay.addActionListener(new ActionListener() 
            {
    			@Override
    			public void actionPerformed(ActionEvent ae) 
    			{
    				// Removes both game-over buttons and sends the start command to begin a new
    				// game in the same window.
    				contentPanel.remove(config);
    				contentPanel.remove(bottomOverlay);
                	contentPanel.repaint();
                	processChatInput("/start");
    			}
            });
               	
            config.setTextColor(highlightColor);
            bottomOverlay.setTextColor(highlightColor);
            bottomOverlay.fitWidthToText();
            config.fitWidthToText();
        }
        
        // The buttons are added, and replay made the Enter default, only while the chat area is
        // closed.
        if (!chatOpen)
        {
            contentPanel.add(config);
            contentPanel.add(bottomOverlay);
            frame.getRootPane().setDefaultButton(bottomOverlay);
            contentPanel.revalidate();
            contentPanel.repaint();        	
        }

        // The win branch needs a viewed player (index above -1) whose team name matches the
        // winning team, ignoring case.
        if (currentPlayer>-1 && getPlayer(currentPlayer).getTeam().getName().equalsIgnoreCase(savedStats.winningTeamName)) 
        {
            // We won.
            gameWinSound.play();
            Log.debug("Client was part of a winning team! Team: "+ getPlayer(currentPlayer).getTeam().getName() +", Player: "+ getPlayer(currentPlayer).getName() +", Map: "+ game.mapTitle +", Difficulty: "+game.difficulty, 1);
            
            Preferences stats = LuxLauncher.getStats();
            // The round count is stored as the win length: the 1000000 default makes the first win
            // a record, and slowestWin's 0 default does the same for any win after round 0.
            if (game2.speedSetting < stats.getInt("fastestWin", 1000000)) {
                stats.putInt("fastestWin", game2.speedSetting);
                stats.put("fastestWinDetails", game.mapTitle+" "+Strings.lookup("as")+" "+ getPlayer(currentPlayer).getName());
            }
            if (game2.speedSetting > stats.getInt("slowestWin", 0)) {
                stats.putInt("slowestWin", game2.speedSetting);
                stats.put("slowestWinDetails", game.mapTitle+" "+Strings.lookup("as")+" "+ getPlayer(currentPlayer).getName());
            }
            
            if (game2.speedSetting<10)
            {
            	Analytics.track("WON_ROUNDS_UNDER");
            }
            if (game2.speedSetting>99)
            {
            	Analytics.track("WON_ROUNDS_OVER");
            }
            // Increment the number games won.
            int gamesWon = stats.getInt("gamesWon",0);
            
            stats.putInt("gamesWon", gamesWon+1);
                        
            // The local copy is raised to match the stored value, so each milestone fires on
            // exactly the 1st, 10th or 100th win.
            gamesWon++;
            if (gamesWon == 1)
            {
            	Analytics.track("WON_GAMES_1");
            }
            else if (gamesWon == 10)
            {
            	Analytics.track("WON_GAMES_10");
            }
            else if (gamesWon == 100)
            {
            	Analytics.track("WON_GAMES_100");
            }   
       
            // The map count at this rank is taken before the stored results change, for comparison
            // afterwards.
            int rank = getRankOf(game.difficulty);
            int oldMapCount=AchievementsWindow.countMapsWon(rank);

            // Remember the best rank this map and this position were won at.
            int oldWonal = stats.getInt("wonMap_"+game.mapTitle, 0);
            
            // Only a higher rank than the stored one is kept, per map here and per map and player
            // position below.
            if (oldWonal<getRankOf(game.difficulty)) {
        	stats.putInt("wonMap_"+game.mapTitle, getRankOf(game.difficulty));
            }
            
            Log.debug("wonPos_"+game.mapTitle+"__" + currentPlayer);
            Log.debug(stats.getInt("wonPos_"+game.mapTitle+"__" + currentPlayer, 0));
            Log.debug(getRankOf(game.difficulty));

            if (stats.getInt("wonPos_"+game.mapTitle+"__" + currentPlayer, 0)<getRankOf(game.difficulty)) {
        	stats.putInt("wonPos_"+game.mapTitle+"__" + currentPlayer, getRankOf(game.difficulty));
            }

            // ------ check whether this map has been won from every player position.
            try {
                String mapName = game.mapTitle;
                // Reads the map file from the Maps folder under the base directory; any failure
                // while reading or scanning is caught below and only printed.
                String mapPath = AppPaths.getBaseDir()+"Maps"+File.separator+game.mapTitle+".voxb";
                String mapStr = FileCopier.readFile(mapPath);
                
                // Go through the map data, and check each player (other than neutral #0).
                int minPlayer=5,countPlayer=0,countWon=0;
                // Entries are looked up by index, and the loop stops at the first index with no
                // entry; the stats key uses n-1, the index of the entry being checked, and entries
                // whose id is 0 are not counted.
                String playerInfo = Joiner.findEntry("player", mapStr, 0);
                for(int n=1; playerInfo != null; n++) {
                    if (!"0".equals( Joiner.findEntry("id", playerInfo ))) {
                        countPlayer++;
                        int res = stats.getInt("wonPos_"+mapName+"__" + (n-1), 0);
                        if (res>0) {
                            minPlayer=Math.min(minPlayer,res);
                            countWon++;
                        }
                        
                    }
                    playerInfo = Joiner.findEntry("player", mapStr, n);
                }
                // When every counted position has a win, the lowest rank among them, at most 5, is
                // stored for the map; a map file with no counted entries also passes with 0 of 0
                // and stores 5.
                if (countPlayer==countWon) {
                	stats.putInt("wonAll_"+mapName, minPlayer);
                    Analytics.track("ALL_SIDES_1");
                    if (AchievementsWindow.countMapsDominated(1)>=10) {
                        Analytics.track("ALL_SIDES_10");
                    }
                }
                
                if (game.allowNetworkPlayers) {
                    // Ask the server which online achievements have been earned.
                    try {
                        String userKey = Preferences2.getUserKey();
    
                        String urlParameters = "k=" + URLEncoder.encode(userKey, "UTF-8");
    
                        // The response is searched for each online achievement key, and each one
                        // equal to true is tracked; a failed request is printed and skips the
                        // remaining checks.
                        String result = AppInfoLog.post("https://game-server.example/vox/check_achievements.php", urlParameters);
    
                        String ACH_WON_1 = Joiner.findValue("ONLINE_WON_1", result);
                        if (ACH_WON_1!=null && ACH_WON_1.equals("true")) {
                            Analytics.track("ONLINE_WON_1");
                        }
                        String ACH_WON_10 = Joiner.findValue("ONLINE_WON_10", result);
                        if (ACH_WON_10!=null && ACH_WON_10.equals("true")) {
                            Analytics.track("ONLINE_WON_10");
                        }
                        String ACH_WON_100 = Joiner.findValue("ONLINE_WON_100", result);
                        if (ACH_WON_100!=null && ACH_WON_100.equals("true")) {
                            Analytics.track("ONLINE_WON_100");
                        }
                        String ACH_FH_1 = Joiner.findValue("ONLINE_FH_1", result);
                        if (ACH_FH_1!=null && ACH_FH_1.equals("true")) {
                            Analytics.track("ONLINE_FH_1");
                        }
                        String ACH_FH_10 = Joiner.findValue("ONLINE_FH_10", result);
                        if (ACH_FH_10!=null && ACH_FH_10.equals("true")) {
                            Analytics.track("ONLINE_FH_10");
                        }
                        
                    } catch(Exception e) {e.printStackTrace();}
                }

                
            }
            catch (Exception ex) {             
            	ex.printStackTrace();
            	
            } // -----------------

            // Passes the selected map to the main menu and repopulates its player list.
            MainMenu.getInstance().handleMessage(MainMenu.getInstance().getSelectedMap());
            MainMenu.getInstance().populatePlayerList();
                        
            // Milestones fire only when this win raised the count of maps won at this rank, and
            // only at exactly 10 or 100.
            int nowMapCount=AchievementsWindow.countMapsWon(rank);

            if (nowMapCount!=oldMapCount) {
                if (nowMapCount==10) {
                    Analytics.track("WON_MAPS_10");
                }
                if (nowMapCount==100) {
                    Analytics.track("WON_MAPS_100");
                }
            }

            // Trial mode nag screen.
            if (MainMenu.getInstance().getTrialMode() && stats.getInt("gamesWon", 1)%10==0 ) {
            	// In trial mode every tenth stored win, this one included, such as the 10th or
            	// 20th, shows the splash after five seconds on its own thread.
            	new Thread("i-want-you-delayed")
            	{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(5000);
		                	new MarketingSplash("Register9.jpg", "SupportTheTroops", true, false);
							explosionSound.play();
						}
	                    catch (Exception ex) 
	                    {
	                    	Log.debug("Delayed battle sounds: " + ex);
	                    }
					}           		
            	}.start();
            }
        }
        else
        {
            // We didn't win.
            if(currentPlayer > 0)
            {
            	// The lose sound plays only for viewed players above index 0; index 0, or no
            	// viewed player at -1, hears the win sound.
            	gameLoseSound.play();
            }
            else
            {
            	gameWinSound.play();
            }
        }
    }

}
