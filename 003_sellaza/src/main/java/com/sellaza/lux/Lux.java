/*
 * Starts the application and sets it up from command-line options. main checks the Java class
 * version, loads the string bundle and parses each argument into the public static fields below or
 * into values stored through Preferences2. Unless the run is headless, it then installs the Mac
 * menu handlers and the system look and feel. After that it sets up application paths and graphics
 * and opens the main window. Once the window exists, it moves preferences from the older "sellaza"
 * node into the LuxWorld nodes and starts a background thread that renames theme image files,
 * which happens on one launch only.
 */
package com.sellaza.lux;

import com.apple.eawt.Application;
import com.sellaza.lux.gui.AboutDialog;
import com.sellaza.lux.gui.LuxMainWindow;
import com.sellaza.lux.gui.PreferencesDialog;
import com.sellaza.lux.plugin.PluginManager2;
import com.sellaza.tools.AppInfoLog;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Settings;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AppConfig;
import com.sellaza.ui.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ProgressMonitor;
import javax.swing.UIManager;

import net.roydesign.mac.MRJAdapter;

/**
 * Has no instance members: every field and method is static, so the option fields are process-wide
 * and are filled in by main's argument loop.
 */
public class Lux {
    // Configurable options:
    public static String playerName;
    public static String mapName;
    public static String agentName;
    public static String gameDescription;
    public static int turnTimeLimit;
    public static int cardSequenceId;
    public static int continentIncrease;
    /**
     * Stays -1 unless -bio is given, which clamps the value into 0..6.
     */
    public static int biohazardLevel = -1;
    /**
     * Stays -1 until a -shuffle argument sets it.
     */
    public static int shuffleMode = -1;
    /**
     * After a -gamelimit argument this holds 0 for no limit, or at least 30.
     */
    public static int gameLimitMinutes = 0;
    /**
     * Used unless a -port=N value parses as an integer.
     */
    public static int port = 6619;
    /**
     * Same value as the upper bound the -bio option clamps to.
     */
    public static int maxBiohazardLevel = 6;
    /**
     * Set true only when -map= matched a map generator rather than a listed plugin file.
     */
    public static boolean mapGeneratorSelected = false;
    public static boolean startupFlag = true;
    public static boolean scenarioMode = false;
    public static boolean firstRoundContinentBonus = true;
    public static boolean variableStart = true;
    public static boolean winnerPicksMode = false;
    public static boolean debugFlag = false;
    public static String colorScheme;
    public static String[] mapNames;

    public static void main(String[] args) {
        // Made before the argument loop, whose Preferences2 writes come after it;
        // migratePreferences repeats this exact call after its own setNode calls.
        Preferences2.useNodeFor(LuxWorld.class, "Preferences");
        AppConfig.configure("Lux Delux","Lux");

        // Check java version
        float version = 0;
        // version starts at 0, so a missing or unparsable property also fails the check below and
        // exits. A null property makes parseFloat throw, and the catch handles that too.
        try {
            version = Float.parseFloat(System.getProperty("java.class.version"));
        } catch (Exception e) {
            System.out.println("Error parsing the java version at startup");
        }
        // The property is compared as a number, so "52.0" parses to 52 and passes. Any value under
        // 48 shows a platform-specific message and exits with status 0.
        if (version < 48) {
            if (Platform.isMac) {
                Dialogs.showError("Lux requires a Java version 1.4 or greater to run. Go to Software Update in your System Preferences to update your versions of Java and Mac OS X.");
            } else {
                Dialogs.showError("Lux requires a Java version 1.4 or greater to run. Please visit http://www.java.com to install an updated version of Java.");
            }
            System.exit(0);
        }


        // load the localized resource bundle
        Strings.loadBundle("LuxBundle");

        String temp;
        // Arguments are tested in order against prefixes with startsWith, and the first branch
        // that matches wins. A later argument for the same field overwrites an earlier one.
        for (int argi = 0; argi < args.length; argi++) {
            // -locale also takes the next argument, and the pre-increment makes the loop skip it.
            // If -locale comes last, it matches no branch and is reported as unknown.
            if ("-locale".equals(args[argi]) && argi + 1 < args.length) {
                System.out.println("Lux option to set the locale to '" + args[argi + 1] + "'");
                Strings.setLocale(args[++argi]);

            } else if ("-headless".equals(args[argi])) {
                // Besides storing autoboot, headless mode later skips the Mac handlers and the
                // look-and-feel setup.
                Settings.headless = true;
                System.out.println(" ---- HEADLESS MODE: ");
                System.out.println(" ---- Lux is starting up in headless server mode. No GUI elements will appear.");
                Preferences2.setBoolean("autoboot", true);

            } else if (args[argi].startsWith("-shuffle")) {
                // No '=' is needed here, because StringUtil.extractNumber takes the number out of
                // the whole argument text.
                shuffleMode = StringUtil.extractNumber(args[argi]);
                System.out.println("Shuffle mode has been set to " + shuffleMode);


            } else if ("-superfast".equals(args[argi])) {
                Settings.superfast = true;
                System.out.println(" ---- SUPERFAST MODE: ");
                System.out.println("Lux is starting up in superfast mode. Anything that slows down the");
                System.out.println("running of a game will be left out - including debugging information! ");
                System.out.println("You should test your agent without superfast mode to find its bugs.");

            } else if (args[argi].startsWith("-name")) {
                // The argument starts with "-name", so the index is either -1 (no '=') or at least
                // 5. The check therefore rejects only a missing '='.
                int i = args[argi].indexOf('=');
                if (i < 2) {
                    System.out.println("Improper name given. Examples: -name=alex -name=Alex_Headless_Host");
                } else {
                    // Underscores become spaces so a name with spaces fits in one argument:
                    // "-name=Alex_Headless_Host" yields "Alex Headless Host".
                    temp = StringUtil.underscoresToSpaces(args[argi].substring(i + 1));
                    playerName = temp;
                    Preferences2.setString("playerNames0", temp);
                }

            } else if (args[argi].startsWith("-agent")) {
                int i = args[argi].indexOf('=');
                if (i < 2) {
                    System.out.println("Improper agent given. Examples: -agent=Reaper -agent=networkplayeronly");
                } else {
                    agentName = StringUtil.underscoresToSpaces(args[argi].substring(i + 1));
                }

            } else if (args[argi].startsWith("-desc")) {
                int i = args[argi].indexOf('=');
                if (i < 2) {
                    System.out.println("Improper description given. Examples: -desc=Come_play_with_me! -name=Restart_for_humans._Bots_first.");
                } else {
                    gameDescription = StringUtil.underscoresToSpaces(args[argi].substring(i + 1));
                    Preferences2.setString("lastDescription", StringUtil.underscoresToSpaces(args[argi].substring(i + 1)));
                }

            } else if (args[argi].startsWith("-colors")) {
                int i = args[argi].indexOf('=');
                if (i < 2) {
                    System.out.println("Improper colors given. Examples: -colors=classicmix -colors=biodeuxmix -colors=0");
                } else {
                    colorScheme = StringUtil.underscoresToSpaces(args[argi].substring(i + 1));
                }

            } else if (args[argi].startsWith("-map=")) {
                int i = args[argi].indexOf('=');
                if (i < 2) {
                    System.out.println("Improper map given. Examples: -map=ClassicRisk -map=ToThePowerOfHex");
                } else {
                    temp = args[argi].substring(i + 1);
                    System.out.println("Desired map = " + temp);

                    // Candidates are compared with their spaces stripped, so -map=ClassicRisk
                    // matches a listed "Classic Risk". The stored name is the listed one, spaces
                    // included.
                    List pluginList = PluginManager2.getInstance().listPluginFiles();

                    // The condition tests temp, so nulling it on a match ends the search. The null
                    // also signals success to the checks that follow.
                    for (int j = 0; j < pluginList.size() && temp != null; j++) {
                        String plugin = (String) pluginList.get(j);
                        if (StringUtil.stripSpaces(plugin).equals(temp)) {
                            mapName = plugin;
                            Preferences2.setString("mapSelector", plugin);
                            System.out.println("Set the map to be " + plugin);
                            temp = null;
                        }
                    }
                    // Generators are loaded and searched only when no plugin file matched, so a
                    // plugin file wins over a generator with the same stripped name.
                    if (temp != null) {
                        // the map was not found, could the user want a map generator?
                        PluginManager2.getInstance().loadMapGenerators();
                        List generators = PluginManager2.getInstance().getAllChoices();
                        for (int j = 0; j < generators.size() && temp != null; j++) {
                            String gen = (String) generators.get(j);
                            Platform.log(gen);

                            if (StringUtil.stripSpaces(gen).equals(temp)) {
                                mapName = gen;
                                Preferences2.setString("mapSelector", gen);
                                mapGeneratorSelected = true;
                                System.out.println("Set the map generator to be " + gen);
                                temp = null;
                            }
                        }
                        if (temp != null) {
                            System.out.println("Map not found. You must strip all spaces from the name. Examples: -map=ClassicRisk -map=ToThePowerOfHex");
                        }
                    }
                }

            } else if (args[argi].equals("-maplock")) {
                Preferences2.setBoolean("maplock", true);

            } else if (args[argi].equals("-winnerpicks")) {
                Platform.log("WINNER-PICKS mode enabled!");
                winnerPicksMode = true;

            } else if (args[argi].startsWith("-autoplay")) {
                // Like -transfer, -immediate, -network and -public, any text not ending in "false"
                // turns the option on. "-autoplay", "-autoplay=true" and "-autoplayx" all enable
                // it.
                if (args[argi].endsWith("false")) {
                    Preferences2.setBoolean("autoplay", false);
                } else {
                    Preferences2.setBoolean("autoplay", true);
                }

            } else if (args[argi].startsWith("-time")) {
                int i = args[argi].indexOf('=');
                // The argument starts with "-time", so the '=' index is -1 or at least 5, and only
                // a missing '=' is rejected.
                if (i < 3) {
                    System.out.println("Improper time given. Examples: -time=30 -time=60 -time=0 (for no limit)");
                } else {
                    // param starts at -1, so unparsable text is treated as a limit rather than as
                    // "no limit". "-time=abc" gives -1, which is raised to 8, and "-time=5" also
                    // becomes 8. "-time=30" stays 30, and "-time=0" turns the timer off.
                    int param = -1;
                    try {
                        param = Integer.parseInt(args[argi].substring(i + 1));
                    } catch (Exception e) {
                        System.out.println("Improper time given. Examples: -time=30 -time=60 -time=0 (for no limit)");
                    }
                    if (param == 0) {
                        Preferences2.setBoolean("turnTimer", false);
                    } else {
                        param = Math.max(param, 8);
                        Preferences2.setInt("turnTimerSeconds", param);
                        Preferences2.setBoolean("turnTimer", true);
                    }
                    // Holds 0 for no timer, otherwise the seconds after the minimum of 8 is
                    // applied.
                    turnTimeLimit = param;
                }


            } else if (args[argi].startsWith("-port")) {
                int i = args[argi].indexOf('=');
                if (i < 3) {
                    System.out.println("Improper time given. Examples: -port=6620");
                } else {
                    int param = 6619;
                    try {
                        // port changes only when the text parses; on failure it keeps its earlier
                        // value, 6619 by default.
                        port = Integer.parseInt(args[argi].substring(i + 1));
                    } catch (Exception e) {
                        System.out.println("Improper port given. Examples: -port=6620");
                    }
                }

            } else if (args[argi].startsWith("-unranked")) {
                Settings.unranked = true;

            } else if (args[argi].startsWith("-placed")) {
                Settings.placed = true;

            } else if (args[argi].startsWith("-scenario")) {
                scenarioMode = true;
            } else if (args[argi].startsWith("-transfer")) {
                if (args[argi].endsWith("false")) {
                    Preferences2.setBoolean("cardTransfer", false);
                } else {
                    Preferences2.setBoolean("cardTransfer", true);
                }

            } else if (args[argi].startsWith("-immediate")) {
                if (args[argi].endsWith("false")) {
                    Preferences2.setBoolean("immediateCardCash", false);
                } else {
                    Preferences2.setBoolean("immediateCardCash", true);
                }

            } else if (args[argi].startsWith("-cards")) {
                int i = args[argi].indexOf('=');
                if (i < 3) {
                    System.out.println("Improper card sequence given. Examples: -cards=555 -cards=468 -cards=4681015");
                } else {
                    // A result of -1 from CardSequence marks the text as not recognized. In that
                    // case the stored cardSequence preference is left as it was, but
                    // cardSequenceId still becomes -1.
                    int sequenceId = CardSequence.getIDFromString(args[argi].substring(i + 1));
                    if (sequenceId == -1) {
                        System.out.println("Improper card sequence given. Examples: -cards=555 -cards=468 -cards=4681015");
                        System.out.println("Cards will be turned off for this host");
                        cardSequenceId = sequenceId;
                    } else {
                        Preferences2.setInt("cardSequence", sequenceId);
                        cardSequenceId = sequenceId;
                    }
                }

            } else if (args[argi].startsWith("-conts")) {
                int i = args[argi].indexOf('=');
                if (i < 3) {
                    System.out.println("Improper continent increase given. Examples: -conts=0 -conts=5 -conts=20");
                } else {
                    // On -1 neither continentIncrease nor the stored continentSequenceCode
                    // changes.
                    int sequenceId = ContinentSequence.getIDFromString(args[argi].substring(i + 1));
                    if (sequenceId == -1) {
                        System.out.println("Improper continent increase given. Examples: -conts=0 -conts=5 -conts=20");
                    } else {
                        Preferences2.setInt("continentSequenceCode", sequenceId);
                        continentIncrease = sequenceId;
                    }
                }

            } else if (args[argi].startsWith("-network")) {
                if (args[argi].endsWith("false")) {
                    Preferences2.setBoolean("allowNetworkPlayers", false);
                } else {
                    Preferences2.setBoolean("allowNetworkPlayers", true);
                }

            } else if (args[argi].startsWith("-public")) {
                if (args[argi].endsWith("false")) {
                    Preferences2.setBoolean("internetPublic", false);
                } else {
                    Preferences2.setBoolean("internetPublic", true);
                }

            } else if (args[argi].startsWith("-bio")) {
                // Whatever number is extracted is clamped into 0..6. For example, "-bio9" gives 6.
                biohazardLevel = StringUtil.extractNumber(args[argi]);
                biohazardLevel = Math.min(biohazardLevel, 6);
                biohazardLevel = Math.max(biohazardLevel, 0);
                System.out.println("Biohazard param set to " + biohazardLevel);

            } else if (args[argi].startsWith("-gamelimit")) {
                int i = args[argi].indexOf('=');
                if (i < 3) {
                    System.out.println("Improper game limit given. Examples: -gamelimit=30 -gamelimit=0 (for no limit)");
                } else {
                    // Same scheme as -time with a 30-minute minimum. "-gamelimit=10" and
                    // unparsable text both become 30, and 0 turns the limit off.
                    int param = -1;
                    try {
                        param = Integer.parseInt(args[argi].substring(i + 1));
                    } catch (Exception e) {
                        System.out.println("Improper game limit given. Examples: -gamelimit=30 -gamelimit=0 (for no limit)");
                    }
                    if (param == 0) {
                        Preferences2.setBoolean("gameLimit", false);
                    } else {
                        param = Math.max(param, 30);
                        Preferences2.setInt("gameLimitMinutes", param);
                        Preferences2.setBoolean("gameLimit", true);
                        System.out.println("Game limit set to " + param + " minutes");
                    }
                    gameLimitMinutes = param;
                }

            } else if (args[argi].startsWith("-regcode")) {
                int i = args[argi].indexOf('=');
                if (i < 2) {
                    System.out.println("ERROR: Improper regcode given.");
                } else {
                    // Everything after the first '=' is stored as the code, and "headless" is
                    // stored as the name that goes with it.
                    temp = args[argi].substring(i + 1);
                    System.out.println("Registration code received");
                    Preferences2.setString("regCode", temp);
                    Preferences2.setString("regName", "headless");
                }

            } else if (args[argi].toLowerCase().startsWith("-nofirstturncontbonus")) {
                firstRoundContinentBonus = false;
                System.out.println("No continent bonuses will be given in the first round");

            } else if (args[argi].toLowerCase().startsWith("-novariablestart")) {
                variableStart = false;
                System.out.println("No continent bonuses will be given in the first round");

            } else {
                // Unknown arguments are only reported; startup goes on.
                System.out.println("Lux unknown argument = " + args[argi]);
            }

        }

        // Mac handlers are installed before the look and feel and before any window is created.
        if (Platform.isMac && !Settings.headless) {
            setupMacHandlers();
        }
        if (!Settings.headless) {
            configureLookAndFeel();
        }

        AppInfoLog.log("Lux v 6.643 (" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + ")");

        // When Settings.affiliateUrl is set, it is copied into the stored preferences on every
        // launch.
        if (null != Settings.affiliateUrl) {
            Preferences2.setString("affiliateURL", Settings.affiliateUrl);
        }

        // Runs after the argument loop so the headless flag is final. GraphicsUtil is set up next,
        // from the directories AppPaths returns.
        AppPaths.init("Lux", "LuxDelux.icns", Settings.headless);
        GraphicsUtil.setup(AppPaths.getAppDir(), AppPaths.getResourceDir());

        new LuxMainWindow();

        // Migration runs on the main thread after the window is created. The theme-file rename
        // runs on its own thread.
        migratePreferences();
        renameRetinaFilesAsync();

    }

    /**
     * If the system look and feel cannot be set, the stack trace is printed and startup continues.
     */
    public static void configureLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Old data counts as present only when PlayerColours1 exists under the "sellaza" child of
     * Lux's package node.
     */
    private static boolean hasLegacyPreferences() {
        return (null != Preferences.userNodeForPackage(Lux.class)
                .node("sellaza")
                .get("PlayerColours1", null));
    }

    /**
     * Current data counts as present only when PlayerColours1 exists under the "Preferences" child
     * of LuxWorld's package node.
     */
    private static boolean hasCurrentPreferences() {
        return (null != Preferences.userNodeForPackage(LuxWorld.class)
                .node("Preferences")
                .get("PlayerColours1", null));
    }

    /**
     * Moves entries from the old "sellaza" node into the LuxWorld nodes. It runs only when old
     * data exists and no current data does, so current preferences are never overwritten.
     * PlayerColours1 is copied into newPrefs, so a later launch sees current data and skips the
     * move even if removing the old node fails.
     */
    private static void migratePreferences() {
        // Runs on every launch, before the legacy checks. When playerInfoSeperate was never
        // stored, it is set to the inverse of playerInfoInsideMap, so an absent or true
        // playerInfoInsideMap gives false.
        if (null == Preferences2.getString("playerInfoSeperate", null)) {
            Preferences2.setBoolean("playerInfoSeperate", !Preferences2.getBoolean("playerInfoInsideMap",
                    true));
        }

        // Both early returns also skip the progress dialog, so it appears only when a move
        // actually takes place.
        if (!hasLegacyPreferences()) {
            return;
        }

        if (hasCurrentPreferences()) {
            return;
        }


        // Reads the old entries straight from the old node, so Preferences2 stays on the current
        // node while the move runs.
        Preferences oldNode = Preferences.userNodeForPackage(Lux.class).node("sellaza");
        Platform.log("Transfering old unamed package prefs into a proper location...");


        // Move everything over
        Preferences newPrefs = Preferences.userNodeForPackage(LuxWorld.class).node("Preferences");
        Preferences newBook = Preferences.userNodeForPackage(LuxWorld.class).node("RecordBook");
        Preferences newRatings = Preferences.userNodeForPackage(LuxWorld.class).node("PluginRatings");

        String[] oldKeys;
        // keys() can fail against the backing store. Catching Throwable ends the migration before
        // anything is copied and leaves the old node in place.
        try {
            oldKeys = oldNode.keys();
        } catch (Throwable pe) {
            System.out.println("Lux -> record book error: " + pe);
            return;
        }

        String key;

        // The maximum is the last index, so setProgress on the final key reaches it and
        // ProgressMonitor closes itself.
        ProgressMonitor progress = new ProgressMonitor(null, "Lux is re-organizing how it stores your preferences. Go ahead and play while this is happening.\n\nIf you've played Lux for a long time then it might take a little while. It only has to happen once, and Lux will be a little speedier afterwards.", null, 0, oldKeys.length - 1);
        progress.setMillisToPopup(0);

        for (int i = 0; i < oldKeys.length; i++) {
            progress.setProgress(i);

            key = oldKeys[i];

            // Stat keys are renamed with a short prefix and move to RecordBook:
            // "nameGamesPlayed_Alex" loses its 16-character prefix and becomes "ngp_Alex". Other
            // keys starting with "name" are copied to Preferences unchanged.
            if (key.startsWith("name")) {
                if (key.startsWith("nameGamesPlayed_")) {
                    newBook.put("ngp_" + key.substring(16), oldNode.get(key, null));
                } else if (key.startsWith("nameGamesWon_")) {
                    newBook.put("ngw_" + key.substring(13), oldNode.get(key, null));

                } else if (key.startsWith("nameNewStatsGamesRecorded_")) {
                    newBook.put("nnsgr_" + key.substring(26), oldNode.get(key, null));

                } else if (key.startsWith("nameRoundsTotal_")) {
                    newBook.put("nrt_" + key.substring(16), oldNode.get(key, null));

                } else if (key.startsWith("namePlacementTotal_")) {
                    newBook.put("npt_" + key.substring(19), oldNode.get(key, null));

                } else {
                    newPrefs.put(key, oldNode.get(key, null));
                }

            } else if (key.startsWith("agent")) {
                // Same scheme for agents: "agentGamesWon_Reaper" loses 14 characters and becomes
                // "agw_Reaper". Other "agent" keys go to Preferences unchanged.
                if (key.startsWith("agentGamesPlayed_")) {
                    newBook.put("agp_" + key.substring(17), oldNode.get(key, null));
                } else if (key.startsWith("agentGamesWon_")) {
                    newBook.put("agw_" + key.substring(14), oldNode.get(key, null));

                } else if (key.startsWith("agentNewStatsGamesRecorded_")) {
                    newBook.put("ansgr_" + key.substring(27), oldNode.get(key, null));

                } else if (key.startsWith("agentRoundsTotal_")) {
                    newBook.put("art_" + key.substring(17), oldNode.get(key, null));

                } else if (key.startsWith("agentPlacementTotal_")) {
                    newBook.put("apt_" + key.substring(20), oldNode.get(key, null));

                } else {
                    newPrefs.put(key, oldNode.get(key, null));
                }

            } else if (key.startsWith("pluginRating_")) {
                // getInt returns the default 0 both for missing and for non-numeric values. A
                // rating is copied only when it is a non-zero integer.
                if (oldNode.getInt(key, 0) != 0)
                    newRatings.put(key, oldNode.get(key, null));

            } else if (key.startsWith("savedBoardCopied4")) {
                // not carried over

            } else {
                // Any remaining key, PlayerColours1 included, is copied under the same name. This
                // is what makes hasCurrentPreferences true on later launches.
                newPrefs.put(key, oldNode.get(key, null));
            }

        }

        // The old node, removed below once the moved entries are written.
        Preferences oldPrefs = oldNode;

        Platform.log("Finished transferring old preferences entries.");

        // Each new node is handed to Preferences2.setNode. The useNodeFor call that follows
        // repeats main's startup call, so Preferences2 ends on the LuxWorld "Preferences" node.
        Preferences2.setNode(newBook);
        Preferences2.setNode(newPrefs);
        Preferences2.setNode(newRatings);

        Preferences2.useNodeFor(LuxWorld.class, "Preferences");
        try {
            // The old node is removed only after every key has been copied. If removal fails, the
            // trace is printed and the copies remain.
            oldPrefs.removeNode();
            Platform.log("Finished removing old prefs node.");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs whether or not the removal succeeded.
        Preferences2.flush();
    }

    private static void renameRetinaFilesAsync() {
        // The flag is stored only after the thread finishes, so a run cut short repeats on the
        // next launch. Files already renamed no longer contain "%40" and are left alone.
        if (Preferences2.getBoolean("renamedRetinaFiles", false)) {
            return;
        }

        new Thread("Retina-file-rename") {
            public void run() {
                try {
                    // Low priority and a half-second delay keep the rename behind startup work. If
                    // the sleep is interrupted, the delay is simply skipped.
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                System.out.println("Running Retina theme file renamer...");
                File topdir = new File(AppPaths.getAppDir() + "Themes" + File.separator);
                // listFiles returns null when the Themes directory is missing or unreadable, and
                // renameRetinaFiles returns at once on null.
                renameRetinaFiles(topdir.listFiles());
                System.out.println("Retina theme file renamer done.");
                Preferences2.setBoolean("renamedRetinaFiles", true);
            }
        }.start();
    }

    /**
     * Walks the tree depth-first, recursing into each directory and renaming matching files as
     * they are found.
     */
    private static void renameRetinaFiles(File[] files) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                renameRetinaFiles(file.listFiles());
            } else {
                if (file.getName().contains("%40")) {
                    try {
                        String newName = file.getCanonicalPath().replaceAll("%40", "@");
                        System.out.println("Renaming retina image to " + newName);
                        file.renameTo(new File(newName));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    private static void setupMacHandlers() {
        // These system properties are set before look-and-feel setup and before any window is
        // created, which happens later in main.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.showGrowBox", "false");

        // This call has its own try block, so a runtime without the Apple classes only logs the
        // error and the MRJAdapter registration below is still tried.
        try {
            Application.getApplication();
        } catch (Throwable pe) {
            Platform.log("Error setting Mac OS X AboutHandler");
        }


        try {
            // All three listeners share one try block: if the first registration throws, such as
            // when MRJAdapter is missing, the later ones are not registered.
            MRJAdapter.addAboutListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The About handler shows the dialog with the same version number that main
                    // logs at startup, attached to the main window.
                    AboutDialog.showAbout(6.643F, LuxMainWindow.getInstance());
                }
            });

            MRJAdapter.addPreferencesListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    PreferencesDialog.showPreferences();
                }
            });

            MRJAdapter.addQuitApplicationListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Quit from the application menu goes through the main window's exitGame.
                    LuxMainWindow.getInstance().exitGame();
                }
            });
        } catch (Throwable pe) {
            System.out.println("MRJAdapter not found. Lux will try and run but might not fully integrate into Mac OS. (" + pe + ")");
        }

    }
}
