/*
 * Holds the settings for one game: four parallel per-seat player arrays (types, names, GUI
 * control, color strings) plus board, card, timer, scope and network options. The main
 * constructors fill most fields through loadInfo, which reads Prefs first, then the LuxController
 * options menu, then headless overrides from Lux's parameters, and apply the constructor arguments
 * afterwards. Board identity is resolved lazily: ensureSeed fixes a generated board's id, and
 * boardName, boardNameStatic and ensureBoardFile all call it first. Methods that reorder or resize
 * seats (randomizePlayers, removeRemoteOnly, addPlayer) move all four player arrays together so an
 * index always refers to one seat.
 */
package com.sellaza.lux;

import com.sellaza.lux.gui.LuxController;
import com.sellaza.lux.net.NetBoss;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;

import java.io.File;
import java.io.Serializable;
import java.util.Random;

public class LuxOptions implements Serializable {
 /**
  * Fixed serialization id; changing it makes previously serialized instances fail to deserialize.
  */
 static final long serialVersionUID = -6252907239237927233L;
 /**
  * The four player arrays are parallel, one entry per seat, and code here indexes them with a
  * shared counter, so they must stay the same length.
  */
 public String[] playerTypes;
 public String[] playerNames;
 public boolean[] guiControl;
 public String[] colorPassString;
 public int width;
 public int height;
 public boolean customBoard;
 public String boardSize;
 /**
  * -1 means no generated board id has been chosen yet; ensureSeed replaces it.
  */
 public int boardNumber;
 public BoardFile boardFile;
 private String boardName;
 public boolean useScenario;
 public boolean initialCountries;
 public int initialArmies;
 public boolean allowNetworkPlayers;
 public boolean internetPublic;
 public boolean useCards;
 public boolean cardTransfer;
 public int cardSequenceCode;
 public boolean immediateCardCash;
 public CardSequence cardSequence;
 public ContinentSequence continentSequence;
 public boolean useTurnTimer;
 public float turnTimerLength;
 public int gameLimitMinutes;
 public long gameStarted;
 /**
  * Zero means the game has not ended; getGameMinutes then measures up to the current time.
  */
 public long gameEnded;
 public String boardTitle;
 public boolean isRanked;
 public int biohazardLevel;
 public boolean firstTurnContBonus;
 public boolean warFog;
 public int[] playerTeam;
 public boolean savedGame;

 /** In two player games, alternates which player goes first from one game to the next. */
 private static boolean switchNextTwoPlayerOrder = false;

 /**
  * A level written into the board name after " - BIO " (e.g. a custom board named "Map - BIO 3")
  * wins over the field, using the number StringTool.captureTrailingNumbers takes from the end; the
  * check is > 0, so a marker at position 0 is ignored.
  */
 public int biohazardLevel() {
  String s = boardNameBio();
  if (s.indexOf(" - BIO ") > 0)
   return StringTool.captureTrailingNumbers(s);
  return biohazardLevel;
 }

 /**
  * Runs the full constructor with null player arrays, so loadInfo still reads Prefs and the
  * controller, and then the given name replaces whatever board name loadInfo set.
  */
 public LuxOptions(String boardName) {
  this(null, null, null, null, false, false);

  this.boardName = boardName;
 }

 public LuxOptions(String[] playerTypes, String[] playerNames, String[] colorPassString, boolean[] guiControl, boolean allowNetworkPlayers, boolean internetPublic, BoardFile boardFile) {
  this(playerTypes, playerNames, colorPassString, guiControl, allowNetworkPlayers, internetPublic);

  // A null board file leaves the field null, since loadInfo never sets it; ensureBoardFile builds
  // it later.
  if (boardFile != null) {
   this.boardFile = boardFile;
  }
 }

 /**
  * Arguments are applied after loadInfo and can only force settings. If both network flags are
  * false, the menu values stay: a menu with network and public both on keeps both true. If
  * allowNetworkPlayers is true but internetPublic is false, public is forced off.
  */
 public LuxOptions(String[] playerTypes, String[] playerNames, String[] colorPassString, boolean[] guiControl, boolean allowNetworkPlayers, boolean internetPublic) {
  this.guiControl = guiControl;
  this.playerTypes = playerTypes;
  this.playerNames = playerNames;
  this.colorPassString = colorPassString;

  loadInfo();

  if (allowNetworkPlayers) {
   this.allowNetworkPlayers = true;
  }
  if (internetPublic) {
   this.internetPublic = true;
  } else if (allowNetworkPlayers) {
   this.internetPublic = false;
  }

  // Built only after loadInfo, because headless mode may have replaced cardSequenceCode.
  cardSequence = new CardSequence(cardSequenceCode);
  int cont = Prefs.getInt("continentSequenceCode", 1);
  if (PrefsCache.headless) {
   cont = Lux.contsParam;
  }
  continentSequence = new ContinentSequence(cont);
  gameStarted = System.currentTimeMillis();

  // forceUnranked takes priority over the isRanked preference.
  if (PrefsCache.forceUnranked) {
   isRanked = false;
  } else {
   isRanked = Prefs.getBoolean("isRanked", true);
  }
 }

 /**
  * Replaces only the player arrays and board name; card and continent sequences and other settings
  * keep their current values. A null playerTypes throws here at the print loop.
  */
 public void takeValues(String[] playerTypes, String[] playerNames, String[] colorPassString, boolean[] guiControl, String boardName) {
  System.out.println("takeValues() playerTypes size=" + playerTypes.length);
  for (int i = 0; i < playerTypes.length; i++) {
   System.out.println(playerTypes[i]);
  }
  this.guiControl = guiControl;
  this.playerTypes = playerTypes;
  this.playerNames = playerNames;
  this.colorPassString = colorPassString;
  this.boardName = boardName;

 }

 /**
  * Later layers overwrite earlier ones: Prefs, then the options menu, then headless parameters. A
  * positive Lux.gameLimitLength overrides the gameLimit preference; with neither set, the limit is
  * 0.
  */
 private void loadInfo() {

//load settings info from preferences
  useCards = Prefs.getBoolean("useCards", true);
  cardTransfer = Prefs.getBoolean("cardTransfer", true);
  immediateCardCash = Prefs.getBoolean("immediateCardCash", true);
  firstTurnContBonus = Prefs.getBoolean("firstTurnContBonus", true);
  useTurnTimer = Prefs.getBoolean("turnTimer", false);
  turnTimerLength = Prefs.getInt("turnTimerSeconds", 45);
  cardSequenceCode = Prefs.getInt("cardSequence", 3);
  if (Lux.gameLimitLength > 0) {
   this.gameLimitMinutes = Lux.gameLimitLength;
  } else if (Prefs.getBoolean("gameLimit", false)) {
   gameLimitMinutes = Prefs.getInt("gameLimitMinutes", 45);
  } else {
   gameLimitMinutes = 0;
  }

//load info from the options menu
  LuxController lmw = LuxController.getInstance();
  initialArmies = lmw.initialArmies();
  initialCountries = lmw.initialCountries();
  useScenario = lmw.useScenario();
  // If a scenario is asked for but the controller reports 0 scenario players, the game falls back
  // to no scenario with 0 initial armies and initialCountries on.
  if (useScenario) {
   if (lmw.getScenarioPlayersForSelection() == 0) {
    useScenario = false;
    initialArmies = 0;
    initialCountries = true;
    SS.debug("Turning off scenario, since it doesn't exist");
   }
  }
  boardNumber = lmw.boardNumber();
  customBoard = lmw.isCustomBoard();
  // Custom boards get the literal size "custom" and the controller's board name; generated boards
  // take only the size, and boardName keeps its previous value.
  if (customBoard) {
   boardSize = "custom";
   boardName = lmw.customBoardName();
  } else {
   boardSize = lmw.boardSize();
  }
  // The bio level is only written when positive, so a fresh object keeps the field default 0.
  if (lmw.bioLevel() > 0) {
   biohazardLevel = lmw.bioLevel();
  }
  allowNetworkPlayers = lmw.allowNetworkPlayers();
  // Public internet play can only be on when network players are allowed.
  internetPublic = (allowNetworkPlayers) && (lmw.internetPublic());

  // Headless values replace the menu ones unconditionally. The timer is on only when timeParam >
  // 7, so 5 leaves it off but still stores 5 seconds, while 30 turns it on with 30. A cards code
  // of -1 disables cards, and Lux.useScenario can turn scenarios on but never off.
  if (PrefsCache.headless) {
   useTurnTimer = (Lux.timeParam > 7);
   turnTimerLength = Lux.timeParam;
   cardSequenceCode = Lux.cardsParam;
   gameLimitMinutes = Lux.gameLimitLength;
   if (cardSequenceCode == -1) {
    useCards = false;
   }
   firstTurnContBonus = Prefs.getBoolean("firstTurnContBonus", true);
   if (Lux.useScenario) {
    useScenario = true;
   }
  }

 }

 public String[] colorPass() {
  return colorPassString;
 }

 /**
  * Called by boardName, boardNameStatic and ensureBoardFile, so whichever runs first fixes the id
  * for the later ones.
  */
 public void ensureSeed() {
  // A generated board without a chosen id gets a specific seed, so the same board is used from now on.
  if ((boardNumber != -1) || customBoard) {
   return;
  } else {
   boardNumber = BoardCache.pickCachedSeed(this.boardSize);
  }
 }

 /**
  * Every seat whose name equals the given name exactly gets GUI control, including duplicates; all
  * other seats lose it.
  */
 public LuxOptions copyWithGuiControlFor(String name) {
  boolean[] gui = new boolean[this.guiControl.length];
  for (int i = 0; i < this.guiControl.length; i++) {
   if (name.equals(this.playerNames[i])) {
    gui[i] = true;
   } else {
    gui[i] = false;
   }
  }
  return new LuxOptions(this, gui);
 }

 /** "Copy constructor" */
 private LuxOptions(LuxOptions ops, boolean[] gui) {
  // Player type, name and color arrays are shared by reference with ops, so randomizePlayers
  // swapping in place on one reorders the other too; only guiControl is separate. loadInfo is not
  // called, and fields not assigned here, such as gameEnded and playerTeam, keep Java defaults.
  this.guiControl = gui;

  this.playerTypes = ops.playerTypes;
  this.playerNames = ops.playerNames;
  this.boardSize = ops.boardSize;

  this.initialCountries = ops.initialCountries;
  this.useScenario = ops.useScenario;
  this.initialArmies = ops.initialArmies;
  this.boardNumber = ops.boardNumber;
  this.colorPassString = ops.colorPassString;
  this.useCards = ops.useCards;
  this.cardSequenceCode = ops.cardSequenceCode;
  this.cardTransfer = ops.cardTransfer;
  this.immediateCardCash = ops.immediateCardCash;
  this.firstTurnContBonus = ops.firstTurnContBonus;

  this.allowNetworkPlayers = ops.allowNetworkPlayers;
  this.internetPublic = ops.internetPublic;

  this.width = ops.width;
  this.height = ops.height;
  this.customBoard = ops.customBoard;
  this.boardName = ops.boardName;
  this.boardFile = ops.boardFile;

  this.useTurnTimer = ops.useTurnTimer;
  this.turnTimerLength = ops.turnTimerLength;
  this.gameLimitMinutes = ops.gameLimitMinutes;
  this.gameStarted = ops.gameStarted;
  this.savedGame = ops.savedGame;
  this.boardTitle = ops.boardTitle;
  this.cardSequence = ops.cardSequence.copy();
  this.isRanked = ops.isRanked;
  this.continentSequence = ops.continentSequence.copy();
  this.warFog = ops.warFog;
  this.biohazardLevel = ops.biohazardLevel;
 }

 /**
  * Shuffles when the randomStartingPlayer preference (default true) is set, and always for public
  * ranked games whatever the preference says. Returns this so calls can be chained.
  */
 public LuxOptions ensureProperOrder() {
  // Get a new "random" player order?
  if (Prefs.getBoolean("randomStartingPlayer", true) || (internetPublic && isRanked)) {
   randomizePlayers();
  }
  return this;
 }

 private void randomizePlayers() {
  // Two-seat mode covers exactly two seats, or three seats where the board locks seat 2 empty. The
  // flag is static, so the alternation carries across instances: a call with the flag false keeps
  // the order and sets it, and the next call swaps seats 0 and 1.
  boolean specialTwoPlayer = playerTypes.length == 2 || (playerTypes.length == 3 && boardFile != null && boardFile.isPlayerEmptyLocked(2));
  if (specialTwoPlayer) {
   // Swap the first two players every other time
   if (switchNextTwoPlayerOrder) {
    int one = 0;
    int two = 1;
    String tempType = playerTypes[two];
    playerTypes[two] = playerTypes[one];
    playerTypes[one] = tempType;
    String tempName = playerNames[two];
    playerNames[two] = playerNames[one];
    playerNames[one] = tempName;
    String tempColor = colorPassString[two];
    colorPassString[two] = colorPassString[one];
    colorPassString[one] = tempColor;
    boolean tempGUI = guiControl[two];
    guiControl[two] = guiControl[one];
    guiControl[one] = tempGUI;
   }
   switchNextTwoPlayerOrder = !switchNextTwoPlayerOrder;
  } else {
   // Shuffle all the players around
   Random random = new Random();
   for (int i = 0; i < playerTypes.length; i++) {
    if (useScenario && "Empty".equals(playerTypes[i])) {
     continue;
    } // Empty scenario slots stay where they are

    // Choose a random other index
    int index = random.nextInt(playerTypes.length);
    while (useScenario && "Empty".equals(playerTypes[index])) {
     index = random.nextInt(playerTypes.length);
    }

    // Don't move unless you really need to
    if (index != i) {
     String tempType = playerTypes[index];
     playerTypes[index] = playerTypes[i];
     playerTypes[i] = tempType;
     String tempName = playerNames[index];
     playerNames[index] = playerNames[i];
     playerNames[i] = tempName;
     String tempColor = colorPassString[index];
     colorPassString[index] = colorPassString[i];
     colorPassString[i] = tempColor;
     boolean tempGUI = guiControl[index];
     guiControl[index] = guiControl[i];
     guiControl[i] = tempGUI;
    }
   }
  }
 }

 /** Returns the index of a network-only player, if one exists.  If
 no remote-only, then returns index of non-Human slot which isn't a reserved team slot for netboss
 or locked by the board.  Otherwise returns -1. */
 public int getNextRemoteReplacedIndex() {
  // A seat typed "networkplayeronly" is preferred over the reserved-slot and locked-slot checks.
  // The loops bound on playerNames but index playerTypes, which relies on the arrays being
  // parallel.
  for (int i = 0; i < playerNames.length; i++) {
   if (playerTypes[i].equals("networkplayeronly")) {
    return i;
   }
  }

  for (int i = 0; i < playerNames.length; i++) {
   if (!playerTypes[i].equals("Human")) {
    if (NetBoss.teamSlotsReserved != null && NetBoss.teamSlotsReserved[i]) {
     continue;
    } // skip past reserved team slots
    if (boardFile != null && boardFile.isPlayerEmptyLocked(i)) {
     continue;
    } // not any map-locked slot
    return i;
   }
  }
  return -1;
 }

 /** In a scenario, network-only players get an AI type; otherwise they are removed from the options. */
 public void removeRemoteOnly() {
  // In a scenario, seats are positional, so the count is kept. Each network-only seat gets the
  // controller's first AI type, or "Cluster" if that call throws.
  if (useScenario) {
   for (int i = 0; i < playerNames.length; i++) {
    if (playerTypes[i].equals("networkplayeronly")) {
     try {
      playerTypes[i] = LuxController.getInstance().getFirstAI();
     } catch (Exception e) {
      playerTypes[i] = "Cluster";
     }
    }
   }
   return;
  }

  // Matches either the raw type or its translated "<...>" label, shifts later seats left, shrinks
  // every array by one, then recurses. Each call removes one seat, so five seats with two
  // network-only players end as three.
  for (int i = 0; i < playerNames.length; i++) {
   if (playerTypes[i].equals("networkplayeronly") || playerTypes[i].equals("<" + Translator.getString("networkplayeronly") + ">")) {
    SS.debug("removing network only player from the ops");
    for (int j = i; (j + 1) < playerNames.length; j++) {
     playerTypes[j] = playerTypes[j + 1];
     playerNames[j] = playerNames[j + 1];
     guiControl[j] = guiControl[j + 1];
     colorPassString[j] = colorPassString[j + 1];
    }
    String[] types = new String[playerNames.length - 1];
    String[] names = new String[playerNames.length - 1];
    boolean[] gui = new boolean[playerNames.length - 1];
    String[] colors = new String[playerNames.length - 1];
    System.arraycopy(playerTypes, 0, types, 0, playerNames.length - 1);
    System.arraycopy(playerNames, 0, names, 0, playerNames.length - 1);
    System.arraycopy(guiControl, 0, gui, 0, playerNames.length - 1);
    System.arraycopy(colorPassString, 0, colors, 0, playerNames.length - 1);
    playerTypes = types;
    playerNames = names;
    guiControl = gui;
    colorPassString = colors;
    removeRemoteOnly();
    return;
   }
  }
 }

 /**
  * Unlike getNextRemoteReplacedIndex, ignores reserved and board-locked slots; returns -1 when
  * every seat is Human.
  */
 public int getNextAIIndex() {
  for (int i = 0; i < playerNames.length; i++) {
   if (!playerTypes[i].equals("Human")) {
    return i;
   }
  }
  return -1;
 }

 /**
  * Saved and custom games use the stored name. Generated boards combine size and id after
  * ensureSeed, e.g. size "small" with id 42 gives "small ID#42".
  */
 public String boardName() {
  if ((customBoard) || (savedGame)) {
   return boardName;
  }
  ensureSeed();
  return boardSize + " ID#" + boardNumber;
 }

 /**
  * Like boardName but without the id, so all generated boards of one size share this name; the
  * seed is still fixed as a side effect.
  */
 public String boardNameStatic() {
  if ((customBoard) || (savedGame)) {
   return boardName;
  }
  ensureSeed();
  return boardSize;
 }

 /**
  * The " - BIO n" suffix added here is what biohazardLevel() reads back.
  */
 public String boardNameBio() {
  if (biohazardLevel > 0) {
   return boardName() + " - BIO " + biohazardLevel;
  }
  return boardName();
 }

 /**
  * Unlike boardName, ignores savedGame, so a saved generated game still reports its size.
  */
 public String generatorName() {
  if (customBoard) {
   return "custom";
  }
  return boardSize;
 }

 /**
  * With no explicit title, falls back to boardName(), which may fix a seed as a side effect.
  */
 public String boardTitle() {
  if (boardTitle == null) {
   return boardName();
  }
  return boardTitle;
 }

 public void setBoardTitle(String boardTitle) {
  this.boardTitle = boardTitle;
 }

 /**
  * Does nothing once a board file exists. A custom board that fails to load for any reason is
  * replaced by "Classic Widescreen", and boardName is overwritten so later name calls match the
  * map in use; if that fallback also fails, the exception propagates.
  */
 public void ensureBoardFile() throws Exception {
  if (boardFile != null) {
   return;
  }
  ensureSeed();
  if (customBoard) {

    try{
    boardFile = new BoardFile(boardName, true);
    boardFile.biohazard(biohazardLevel);
    }catch (Exception e) {
      // fall back to a built-in board
      SS.debug("Exception in ensureBoardFile. Using a built-in map instead:"+e);
      boardName = "Classic Widescreen";
      boardFile = new BoardFile(boardName, true);
      boardFile.biohazard(biohazardLevel);
    }

  } else {
   boardFile = new BoardFile(boardSize, boardNumber);
   boardFile.biohazard(biohazardLevel);
  }
 }

 /**
  * The file path is the size followed directly by the id, so "small" with 42 targets
  * Generated/small42.luxb. Custom boards are never deleted, and any error is printed rather than
  * thrown.
  */
 public void deleteRandomBoardFile() {
  if (!customBoard) {
   try {
    // Delete the generated map file.
    new File(DesktopTool.supportFolderPath() + "Boards" + File.separator + "Generated" + File.separator + boardSize + boardNumber + ".luxb").delete();
   } catch (Throwable t) {
    System.out.println("Lux -> Error deleting the boardFile: " + t);
   }
  }
 }

 @Override
 public String toString() {
  // Arrays print through Object.toString, showing type and hash rather than their contents.
  return super.toString()
    + ": \n"
    + "\t playerTypes=" + playerTypes + ",\n"
    + "\t playerNames=" + playerNames + ",\n"
    + "\t guiControl=" + guiControl + ",\n"
    + "\t continentSequence=" + continentSequence + ",\n"
    + "\t colorPassString=" + colorPassString + ",\n"
    + "\t boardFile=" + boardFile + ",\n"
    + "\t width=" + width + ",\n"
    + "\t height=" + height + ",\n"
    + "\t allowNetworkPlayers=" + allowNetworkPlayers + ",\n"
    + "\t internetPublic=" + internetPublic + ",\n"
    + "\t customBoard=" + customBoard + ",\n"
    + "\t boardName=" + boardName + ",\n"
    + "\t boardSize=" + boardSize + ",\n"
    + "\t boardNumber=" + boardNumber + ",\n"
    + "\t useScenario=" + useScenario + ",\n"
    + "\t initialCountries=" + initialCountries + ",\n"
    + "\t initialArmies=" + initialArmies + ",\n"
    + "\t useCards=" + useCards + ",\n"
    + "\t cardTransfer=" + cardTransfer + ",\n"
    + "\t cardSequenceCode=" + cardSequenceCode + ",\n"
    + "\t immediateCardCash=" + immediateCardCash + ",\n"
    + "\t isRanked=" + isRanked + ",\n"
    + "\t useTurnTimer=" + useTurnTimer + "--max minutes:" + gameLimitMinutes + ",\n"
    + "\t turnTimerLength=" + turnTimerLength;
 }

 /**
  * Requires boardFile to be set, e.g. by ensureBoardFile, or it throws NullPointerException.
  */
 public boolean shortContinentLabels() {
  return boardFile.shortContinentLabels();
 }

 public void setEndTime() {
  gameEnded = System.currentTimeMillis();
 }

 /**
  * Builds a fixed four-seat game on the custom "Classic Widescreen" board without reading Prefs or
  * LuxController. The card code 2 matches the CardSequence built from it.
  */
 public LuxOptions() {
  String[] playerTypes = {"Human", "Killbot", "Killbot", "Killbot"};
  String[] playerNames = {"host", "bot1", "bot2", "bot3"};
  boolean[] guiControl = {true, false, false, false};
  String[] colorPassString = {"0/0/0", "0/1/0", "0/0/1", "1/0/0"};


  this.guiControl = guiControl;
  this.playerTypes = playerTypes;
  this.playerNames = playerNames;
  this.colorPassString = colorPassString;

  this.cardSequence = new CardSequence(2);
  this.continentSequence = new ContinentSequence(1);
  this.gameStarted = System.currentTimeMillis();

  this.useCards = true;
  this.cardSequenceCode = 2;
  this.cardTransfer = true;
  this.immediateCardCash = true;
  this.firstTurnContBonus = true;
  this.isRanked = false;

  this.useTurnTimer = false;
  this.turnTimerLength = 120;

  this.gameLimitMinutes = 0;

  this.initialArmies = 0;
  this.initialCountries = true;
  this.useScenario = false;

  this.boardNumber = -1;
  this.customBoard = true;
    boardSize = "custom";
    boardName = "Classic Widescreen";
  this.allowNetworkPlayers = false;
  this.internetPublic = false;
 }

 public int numberOfHumans() {
  int count = 0;
  for (int i = 0; i < playerTypes.length; i++) {
   // Counts only the exact type "Human".
   if ("Human".equals(playerTypes[i])) {
    count++;
   }
  }
  return count;
 }

 /**
  * Appends a player with a random color.
  * @param name
  * @param type
  */
 public void addPlayer(String name, String type){

     // The new seat never has GUI control. Every array grows by one, with guiControl's old length
     // used as the seat count for all four copies.
     SS.debug("addPlayer to LuxOptions");

     boolean[] gui = new boolean[guiControl.length+1];
     String[] names = new String[guiControl.length+1];
     String[] types = new String[guiControl.length+1];
     String[] colors = new String[guiControl.length+1];
     System.arraycopy(guiControl, 0, gui, 0, guiControl.length);
     System.arraycopy(playerNames, 0, names, 0, guiControl.length);
     System.arraycopy(playerTypes, 0, types, 0, guiControl.length);
     System.arraycopy(colorPassString, 0, colors, 0, guiControl.length);
     gui[guiControl.length]=false;
     names[guiControl.length]= name;
     types[guiControl.length]= type;
     colors[guiControl.length]=GraphicsTool.stringFromColor(GraphicsTool.getNextColor());

    guiControl=gui;
    playerTypes = types;
    playerNames = names;
    colorPassString = colors;
  }

  /**
   * Rounds elapsed time to the nearest minute: 90,000 ms gives 1.5, rounded to 2, while 89,999 ms
   * rounds to 1. An unended game counts up to now.
   */
  public int getGameMinutes(){
      long end = gameEnded;
      if(gameEnded == 0){
          end = System.currentTimeMillis();
      }
      return Math.round((end -gameStarted) / 60000f);
  }
}
