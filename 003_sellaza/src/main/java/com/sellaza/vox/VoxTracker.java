package com.sellaza.vox;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import com.sellaza.app.Version;
import com.sellaza.tools.AppInfoLog;
import com.sellaza.tools.Debug;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Strings;

/**
 * Starts a thread that communicates with the Online Game Tracker.
 */

public class VoxTracker  implements Runnable
  {
  final static String BASE_URL = "https://tracker.example/vox/";

  /**
   * thread, running and firstRun belong to each tracker, so constructing a new one leaves any
   * older tracker's state alone.
   */
  private volatile Thread thread;
  private boolean firstRun;
  private volatile boolean running;
  private VoxServer host;
  private static Hashtable tags;
  private static int retryCount = 0;


  public VoxTracker( VoxServer _host )
    {
    host = _host;

    // firstRun is set before the thread starts, so the first pass waits and shows status messages.
    firstRun = true;
    // This will start running the run() method below
    new Thread(this,"VoxTracker").start();
    }


  /**
   * Interrupting cuts the five-minute sleep short, so a change is posted right away.
   */
  public void onGameChanged( int sub )  { interruptThread(); }


  /** Interrupt the thread, if it is waiting to resume */
  public void interruptThread()
    {
    if( thread != null )
      { thread.interrupt(); }
    }

  //
  //Register the game with the online tracker.
  //
  public void run()
    {
    // The thread is recorded so stop and interruptThread can reach it. Until this runs,
    // interrupting does nothing.
    thread = Thread.currentThread();

    running = true;
    while( running )
      {

      try
        {

        if( firstRun )
          {
          // wait a little so the user can see the game was created:
          try
            { Thread.sleep(2000); }
          catch( Exception e )
            { Debug.log( "VoxTracker initial run: "+e ); }

          host.showMessage( "Registering with the online Lux Alliance Game Tracker..." );
          }

        String url = BASE_URL+"host1.php";

        StringBuffer data = new StringBuffer();
        data.append( "name="        );
  data.append( URLEncoder.encode(host.getGameName(),"UTF-8")  );
  data.append( "&"       );
        data.append( clientParams() );

        // Any failure while building the game fields is printed, and the partial data is still
        // posted.
        try{
    data.append( "&boardSize="  );
        String boardPath = host.game.boardPath;
  // Only the part of the board path after the last '/' is sent. A path with no '/' is sent whole.
  data.append( URLEncoder.encode(boardPath.substring(boardPath.lastIndexOf('/')+1),"UTF-8")  );
  if( host.game.turnTimerEnabled )
    {
    data.append( "&turnTimerLength="  );
    // If the turn timer is shorter than an hour
    if( host.game.turnTimerLength < 3600 )
      {
      // We show how much time is left if the timer is at least 10 minutes
      if( host.game.turnTimerLength >= 600 )
        {
        // Time left is sent only for timers of 600 to 3599 seconds, and a negative value is left
        // out. For example, a 1800-second timer with 725 seconds left sends "12 / 30 minutes".
        int timeLeftMinutes = host.secondsLeftInTurn() / 60;
        if( timeLeftMinutes >= 0 )
          {
          data.append( timeLeftMinutes  );
          data.append( " / "  );
          }
        }
      float fullTimerLength = host.game.turnTimerLength / 60f;
      DecimalFormat formatter = new DecimalFormat("##0.#");
      String durationS = formatter.format(fullTimerLength);
      data.append(  durationS  );
      // The unit is singular only when the formatted length is exactly "1". With "##0.#", a
      // 90-second timer formats as "1.5" and gets " minutes".
      String minAsPlural = "1".equals(durationS)  ?  URLEncoder.encode(" minute")  : URLEncoder.encode(" minutes");
      data.append(  minAsPlural  );
      }
    else // Else we calculate the number of hours
      {
      if(!host.isGameOver())
        {
        // Hours left are rounded, so 5400 seconds left sends 2. A 9000-second timer formats as
        // "2.5 hours".
        int timeLeftHours = Math.round(host.secondsLeftInTurn() / 3600f);
        if( timeLeftHours >= 0 )
          {
          data.append( timeLeftHours  );
          data.append( " / "  );
          }
        }
      float fullTimerLength = host.game.turnTimerLength / 3600f;
      DecimalFormat formatter = new DecimalFormat("##0.#");
      String durationS = formatter.format(fullTimerLength);
      data.append(  durationS  );
      String minAsPlural = "1".equals(durationS)  ?  URLEncoder.encode(" hour") : URLEncoder.encode(" hours");
      data.append(  minAsPlural );
      }
    }
  else
    { data.append( "&turnTimerLength=--" );  }

  int activePlayers = 0;
  int robotCount = 0;
  // Seat 0 is skipped. Humans are sent by name, and non-human seats holding more than 14 countries
  // count as robots.
  for( int j=1; j<host.game.players.size(); j++ )
    {
    Seat pl = (Seat)host.game.players.get(j);
    if( pl.isHuman() )
      {
    data.append( "&" );
    data.append( URLEncoder.encode("playerNames[]")  );
    data.append( "=");    data.append( URLEncoder.encode(pl.getNetworkName(),"UTF-8")  );
    }
    else if( host.boardInfo != null && host.boardInfo.getCountryCount(j) > 14 )  { robotCount++; }
    // the null check guards against boardInfo not being set yet while a game is first starting up:
    if( host.boardInfo != null && host.boardInfo.getCountryCount(j) > 14 )  { activePlayers++; }
    }
  // Once play has started, living player names are appended too, and robotCount is zeroed.
  if( !host.livingPlayerNames.isEmpty() && !host.isPregame() )
    {
    for( int j=0; j<host.livingPlayerNames.size(); j++ )
      {
    data.append( "&" );
    data.append( URLEncoder.encode("playerNames[]")  );
    data.append( "=");    data.append( URLEncoder.encode((String)host.livingPlayerNames.get(j),"UTF-8")  );
    }

    robotCount = 0;
    }


  data.append( "&waitingFor=" ); data.append( URLEncoder.encode(host.getWaitingForNames(),"UTF-8")  );
  data.append( "&connectedNames="); data.append( URLEncoder.encode(host.getConnectedNames(),"UTF-8")  );
  data.append( "&robotCount="); data.append( robotCount );

  if( !host.livingPlayerNames.isEmpty() && !host.isPregame() )
    {
    // The slash is URL-encoded, so for example 3 living players out of 6 seats sends "3%2F6".
    data.append( "&playersLeft=" );  data.append( host.livingPlayerNames.size() );  data.append( URLEncoder.encode("/")  );  data.append( host.game.players.size()-1 );
    }
  else
    {
    data.append( "&playersLeft=" );  data.append( host.humanPlayerCount() );  data.append( URLEncoder.encode("/")  );  data.append( host.humanPlayerCount() + robotCount );
    }

  data.append( "&gameStarted=" ); data.append( host.game.startTime );

  // endTime is sent only after the game is over. Before that, 0 is sent.
  data.append( "&gameEnded=" );   data.append( host.isGameOver()?host.game.endTime:0L );

  data.append( "&round=" );       data.append( host.getRound() );

  data.append( "&port=" );        data.append( host.port );
  data.append( "&fhmode=" );      data.append( LuxLauncher.fhEnabled );
  data.append( "&numberOfPlayers=" );        data.append( host.getNumberOfPlayers() );
  data.append( "&humanPlayers=" );        data.append( host.humanPlayerCount() );
  data.append( "&numberOfGuestOnly=" );        data.append( host.getGuestOnlyCount() );
  List guestNames = host.getGuestNames();
  for( int j=0; j<guestNames.size(); j++ )
    {
    data.append( "&" );
     data.append( URLEncoder.encode("guestNames[]")  );     data.append( "=" );     data.append( URLEncoder.encode((String)guestNames.get(j),"UTF-8")  );
    }
  data.append( "&description=" ); data.append( URLEncoder.encode(host.description==null?"":host.description,"UTF-8")  );
        } catch( Throwable t ) {  t.printStackTrace();  }

        // This check skips posting after stop has already asked the tracker to remove the game.
        if( running ) // Stop potentially making command after intending to close
  {
   String response = AppInfoLog.postUrl( url, data.toString(), "UTF-8", 10000 );

  // An "ip" value in the response marks success. A missing networkKey is passed on as null.
  String myIP = Joiner.valueFor( "ip", response );
  if( myIP != null )
    {
    if( firstRun )
      { host.showMessage( Strings.localize("RegisteredsuccessfullywithLuxTrackerfromaddress")+" "+myIP ); }
    String networkKey = Joiner.valueFor( "networkKey", response );
    host.setNetworkKey( networkKey );
    }
  else
    {
    String error = Joiner.valueFor( "error", response );
    if( error == null )  { error = "Unknown error"; }

    if( firstRun )
      { host.showMessage( "ERROR connecting to the VoxTracker: "+error );
        Debug.logBreak(); }
    Debug.log( "Vox -> Error connecting to the VoxTracker: "+error );
    }
  }

  // This is cleared even after a failed post, so later errors are only logged, not shown.
  firstRun = false;
  }
catch( Throwable t )
  {
  // Any failure, including a network error, is reported here, and the loop keeps running.
  host.showMessage( "Error connecting to the public online game Tracker: " +
                  "``hosting/`Host configuration instructions` " );
  Debug.log( "Alliance -> Couldn't connect to the Tracker: "+t );
  host.onSettingsUpdated( "Couldn't connect to the Tracker: "+t );
  }

  // Sleep for a while

  try{ Thread.sleep(300000);  }
  catch( Throwable t ) { }
  }

// The loop ends only after running is cleared. Each pass sleeps five minutes unless interrupted.
running = false;
thread = null;
host = null;

Debug.log("Vox -> VoxTracker thread ending");
}


  public void stop()
  {
  // The ending thread clears thread and host, so both are read once, before running is cleared.
  VoxServer server = host;
  Thread t = thread;
  // running is cleared before the removal request so that the loop will not post again.
  running = false;
  if( t != null )
    {
    try
      {
      Debug.log( "Vox -> Stopping the VoxTracker" );
      AppInfoLog.fetchUrl( BASE_URL+"host_remove.php?port="+server.port );
      }
    catch( Exception e )
      { Debug.log( "Vox -> Error stopping the VoxTracker: "+e ); }

      // interrupt. This just kills the thread then because we're monitoring the "running" flag.
      // This is just in case we're stuck in the sleep and want to stop right away.
    t.interrupt();
    }
  }




  public static String clientParams()
    {
    // A stored 0 means no id yet. A new id is drawn from 1 to 1000000 and saved, so it stays
    // stable across runs.
    int clientId =  Preferences2.getInt( "clientID",  0 );
    if( clientId == 0 )
      {
      Random generator = new Random();
      clientId =  generator.nextInt(1000000) + 1;
      Preferences2.putInt( "clientID",  clientId );
      }

    // We send the version
    StringBuffer params = new StringBuffer("version=");
    params.append(Version.getVersion());
    // We send the user key
    params.append("&");
    params.append("userKey=");
    try{
      // An encoding error here is swallowed, which leaves userKey empty.
      params.append( URLEncoder.encode(Preferences2.getUserKey(),"UTF-8") );
    }catch(UnsupportedEncodingException uee)
    {}
     // We send the unique id
    params.append("&");
    params.append("id=");
    params.append( clientId );

    return params.toString();
    }


  /**
   *  Retrieves the list of hosted games with info about each one.
   */
  public static String fetchTrackerList()
    throws MalformedURLException, IOException
    {
    StringBuffer url = new StringBuffer( BASE_URL );
    url.append( "list1.php?" );
    url.append( clientParams() );
    String response = AppInfoLog.fetchUrl( url.toString(), "UTF-8" );
    return response;
    }


    /**
     *  Sends the player nickname and network key.
     */
    public static String checkNickname( VoxNetClient client, Vector possibleAliases, String boardNameSuffix, boolean isTimerGameLongerThan30Sec )
      throws MalformedURLException, IOException
      {
      String response = AppInfoLog.fetchUrl(
        BASE_URL+"nick_check1.php?"+
        "name="+URLEncoder.encode(client.getNickname(),"UTF-8") +
        "&key="+URLEncoder.encode(client.getNetworkKey(),"UTF-8") +
        "&map="+URLEncoder.encode(boardNameSuffix,"UTF-8") +
        "&longTimerGame="+isTimerGameLongerThan30Sec+
        (client.getAddress()!=null?("&ip="+URLEncoder.encode(client.getAddress())):"") +
        "&hl="+Strings.languageCode()+
        "&version="+Version.getVersion()
        );
      String alias = Joiner.valueFor( "alias", response );
      // The alias is added only when it is non-empty.
      if( possibleAliases != null && alias != null && !"".equals(alias) )
        { possibleAliases.add( alias ); }
      String strMod = Joiner.valueFor( "mod", response );
      // This only ever sets the moderator flag to true. It never clears it.
      if( client != null && strMod != null && "true".equals(strMod) )
        { client.setModerator(true); }

      String resultString = Joiner.valueFor( "result", response );
      return resultString;
      }

/** Returns the bracketed tag for a nickname, or an empty string if there is none. */
   public static String tagFor( String nickname )
      {
      if( tags == null )  { return ""; }
      Object tag = tags.get(nickname);
      if( tag == null )  { return ""; }
      // A tag X gives "[X] " with a trailing space, ready to put before the name.
      return "["+tag.toString()+"] ";
      }
}
