/*
 * Holds build-time constants and a snapshot of mutable game settings copied out of Prefs, so other
 * code reads plain static fields instead of querying the preferences node. reloadStatics refills
 * the snapshot; it has to be called again after Prefs is bound or the stored values change for the
 * fields to match them. Before its first call the fields hold Java's default false or 0.
 * toStaticString dumps part of the snapshot for debugging.
 */
package com.sellaza.tools;

public class PrefsCache
{
  public static final float luxVersion = 6.11f;
  public static final String releaseDate = "November 11th, 2010";

  public static final String luxServer = "http://game-server.example/";

  public static final boolean retailVersion = false;
  public static final boolean tournamentMaster = false;
  public static final String tournamentKey = null;
  public static final boolean highSeedRoom = false;
  /**
   * Unlike the final constants above, these flags and the port are not final and can be reassigned
   * at runtime.
   */
  public static boolean forceUnranked = false;
  public static boolean forcePlaced = false;
  public static final String affiliateURL = null;
  public static boolean superfast = false;
  public static boolean headless = false;
  public static int hostPort = 6619;

  public static boolean oneLessArmy;
  public static boolean useSound;
  public static int explosions;
  public static boolean autoAdvance;
  public static boolean attackTillDead;
  public static boolean attackOnce;
  public static int attackTillDeaths;
  public static int whenShowCards;
  public static boolean startTurnSound;
  public static boolean explosionSound;
  public static boolean chatSound;
  public static boolean eliminatedPlayerSound;
  public static boolean playerJoinedSound;
  public static boolean timerSound;
  public static boolean armySound;
  public static boolean activeCountrySound;
  public static boolean cashCardsSound;
  public static boolean buttonSound;
  public static boolean selectCountrySound;
  public static boolean showArmyGraphics;
  public static boolean flashContinentTakeover;
  public static boolean fullExplosions;



  public static void reloadStatics()
  {
    oneLessArmy = Prefs.getBoolean("oneLessArmy", true);

    explosions = Prefs.getInt("explosions", 2);
    fullExplosions = Prefs.getBoolean("fullExplosions", true);

    autoAdvance = Prefs.getBoolean("armyAdvancement", false);

    // perAttackClick is one stored mode. 0 sets attackOnce and 2 sets attackTillDead. Any other
    // value, such as 1, leaves both false, so the two are never true together.
    attackOnce = Prefs.getInt("perAttackClick", 0) == 0;
    attackTillDead = Prefs.getInt("perAttackClick", 0) == 2;
    attackTillDeaths = Prefs.getInt("perAttackDeaths", 5);

    whenShowCards = Prefs.getInt("whenShowCards", 0);

    useSound = Prefs.getBoolean("useSound", true);
    // Each per-event sound flag is ANDed with the master useSound switch. Turning useSound off
    // silences all of them whatever their stored values, and turning it on again restores each
    // one's stored choice.
    startTurnSound = useSound && Prefs.getBoolean("soundStartTurn", true);
    explosionSound = useSound && Prefs.getBoolean("soundExplosions", true);
    chatSound = useSound && Prefs.getBoolean("soundChat", true);
    playerJoinedSound = useSound && Prefs.getBoolean("soundPlayerJoined", true);
    timerSound = useSound && Prefs.getBoolean("soundTimeUp", true);
    armySound = useSound && Prefs.getBoolean("soundArmies", true);
    activeCountrySound = useSound && Prefs.getBoolean("soundActiveCountry", true);
    selectCountrySound = useSound && Prefs.getBoolean("soundSelectCountry", true);
    eliminatedPlayerSound = useSound && Prefs.getBoolean("soundEliminated", true);
    cashCardsSound = useSound && Prefs.getBoolean("soundCardCash", true);
    buttonSound = useSound && Prefs.getBoolean("soundButtons", true);

    showArmyGraphics = Prefs.getBoolean("showArmyGraphics", true);

    flashContinentTakeover = Prefs.getBoolean("flashContinentTakeover", true);

  }


  /**
   * Lists only eight cached fields; the per-event sound flags and the display options such as
   * showArmyGraphics, flashContinentTakeover and fullExplosions are left out.
   */
  public static String toStaticString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("oneLessArmy = " + oneLessArmy + "\n");
    buf.append("useSound = " + useSound + "\n");
    buf.append("explosions = " + explosions + "\n");
    buf.append("autoAdvance = " + autoAdvance + "\n");
    buf.append("attackOnce = " + attackOnce + "\n");
    buf.append("attackTillDead = " + attackTillDead + "\n");
    buf.append("attackTillDeaths = " + attackTillDeaths + "\n");
    buf.append("whenShowCards = " + whenShowCards + "\n");
    return buf.toString();
  }
}
