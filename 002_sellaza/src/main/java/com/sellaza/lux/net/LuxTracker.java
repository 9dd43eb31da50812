/*
 * Registers this hosted game with a tracker web service and keeps that registration fresh, and
 * offers static helpers for the tracker's other pages. The constructor starts a background thread
 * that loops while registering is true. Each pass posts the host name, a client cookie and the
 * game options read from boss.control, reads an ip and network key (or an error) from the XML
 * reply, then sleeps a minute. update() interrupts that sleep so details are sent again at once,
 * and stop() clears the flag, asks the tracker to drop this host by port and interrupts the
 * thread. The flags and thread handle are static, so every instance shares them.
 */
package com.sellaza.lux.net;

import com.sellaza.lux.CardSequence;
import com.sellaza.lux.Lux;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;
import com.sellaza.tools.XMLTool;
import com.sellaza.widgets.SSApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class LuxTracker implements Runnable {
    /**
     * Page names are appended directly to this base, so it must end with '/'.
     */
    static final String trackerAddress = "http://tracker.example/lux/";
    /**
     * Set by run() on the registration thread and cleared when the loop ends; update() and stop()
     * read it to interrupt that thread's sleeps.
     */
    private static Thread regThread;
    /**
     * True only during the first pass, so the success message, the tracker's error reply and the
     * beep reach the console once; later passes only write to the debug log.
     */
    private static boolean initialRun;
    /**
     * Loop condition for run(); stop() clears it and the constructor sets it again.
     */
    private static boolean registering;
    private NetBoss boss;
    private static Hashtable teamDictionary;

    /**
     * Starts the registration thread at once, so boss must already answer name() and println();
     * initialRun is reset, so each new tracker announces its first registration again.
     */
    public LuxTracker(NetBoss boss) {
        this.boss = boss;

        initialRun = true;
        registering = true;
        new Thread(this, "LuxTracker").start();
    }

    /**
     * The count itself is ignored; any change just triggers an early re-registration through
     * update().
     */
    public void setNumberOfPlayers(int newNum) {
        update();
    }

    /**
     * Interrupting wakes the thread from whichever sleep it is in, usually the one-minute wait, so
     * fresh details go out without waiting. The local copy keeps a concurrent clearing of
     * regThread from causing a null dereference between the check and the call.
     */
    public void update() {
        Thread t = regThread;
        if (t != null) {
            t.interrupt();
        }
    }

    public void run() {
        // Records the running thread so update() and stop() can interrupt it.
        regThread = Thread.currentThread();
        while (registering) {
            try {
                if (initialRun) {
                    boss.println("\u2731 Registering with the LuxTracker... \u2731");
                }

                String requestPage = trackerAddress + "host503.php";
                StringBuffer request = new StringBuffer("");

                // Add our details
                request.append("name=");
                // UTF-8 encoding keeps names with spaces, '&' or '=' from breaking the form body.
                request.append(URLEncoder.encode(boss.name(), "UTF-8"));
                request.append("&");
                // Adds version, userKey and id, the same fragment every tracker request carries.
                request.append(cookie());

                // Wait for LuxWorld to finish, so we know all of its details
                if (boss.control == null) {
                    try {
                        Thread.sleep(10000);
                    } catch (Throwable t) {
                        SS.debug(t);
                    }
                }

                try {
                    if (boss.control != null) {
                        // Polls every 500 ms until creation is done; an interrupt here is only
                        // logged and polling continues.
                        while (!boss.control.doneCreation) {
                            try {
                                Thread.sleep(500);
                            } catch (Throwable e) {
                                System.out.println("LuxTracker awakened while waiting for LuxWorld to finish creation");
                            }
                        }

                        // For a custom board only the part after the last '/' is sent, e.g.
                        // "boards/Mine" becomes "Mine"; with no '/', lastIndexOf gives -1 and the
                        // whole name is kept.
                        if ("custom".equals(boss.control.ops.boardSize)) {
                            request.append("&boardSize=");
                            String map = boss.control.ops.boardNameBio();
                            map = map.substring(map.lastIndexOf('/') + 1);
                            request.append(URLEncoder.encode(map, "UTF-8"));
                        } else {
                            request.append("&boardSize=");
                            request.append(boss.control.ops.boardSize);
                        }

                        request.append("&initialCountries=");
                        request.append(boss.control.ops.initialCountries);
                        request.append("&initialArmies=");
                        request.append(boss.control.ops.initialArmies);

                        // Turn timer
                        if (boss.control.ops.useTurnTimer) {
                            request.append("&turnTimerLength=");
                            // Under a minute the timer goes out as whole seconds, e.g. 45.7
                            // becomes "45 s"; exactly 60, 120 and 180 get fixed labels.
                            if (boss.control.ops.turnTimerLength < 60) {
                                request.append((int) boss.control.ops.turnTimerLength);
                                request.append(URLEncoder.encode(" s"));
                            } else if (boss.control.ops.turnTimerLength == 60.0f) {
                                request.append(URLEncoder.encode("1 min"));
                            } else if (boss.control.ops.turnTimerLength == 120.0f) {
                                request.append(URLEncoder.encode("2 min"));
                            } else if (boss.control.ops.turnTimerLength == 180.0f) {
                                request.append(URLEncoder.encode("3 min"));
                            } else {
                                // Other lengths are shown as minutes cut to three characters: 90
                                // gives 1.5 and "1.5 min", while 600 gives "10.0", which is cut to
                                // "10." before " min" is added.
                                String timeString = "" + (boss.control.ops.turnTimerLength / 60.0f);
                                if (timeString.length() > 3) {
                                    timeString = timeString.substring(0, 3);
                                }
                                request.append(timeString);
                                request.append(URLEncoder.encode(" min"));
                            }
                        } else {
                            request.append("&turnTimerLength=--");
                        }

                        // Cards
                        if (boss.control.ops.useCards) {
                            request.append("&cardSequence=");
                            // cardSequenceCode indexes CardSequence.sequences; an out-of-range
                            // code throws into the catch below, and the partly built request is
                            // still posted.
                            request.append(URLEncoder.encode(CardSequence.sequences[boss.control.ops.cardSequenceCode]));
                        } else {
                            request.append("&cardSequence=off");
                        }

                        // Continent sequence
                        request.append("&continentSequence=");
                        request.append(URLEncoder.encode(boss.control.ops.continentSequence.shortString()));

                        // Shuffle mode
                        request.append("&shuffleState=");
                        // A shuffle mode other than -1 in Lux.shuffleMode takes priority over the
                        // saved shuffleState preference, which defaults to 0.
                        request.append(Lux.shuffleMode != -1 ? Lux.shuffleMode : Prefs.getInt("shuffleState", 0));

                        // Names
                        int playersLeft = 0;
                        int computerPlayers = 0;
                        // Human seats add a repeated playerNames[] field and every other seat
                        // counts as a robot; playersLeft counts seats that still own something
                        // according to stats and stays 0 until stats exists.
                        for (int i = 0; i < boss.control.ops.playerTypes.length; i++) {
                            if ("Human".equals(boss.control.ops.playerTypes[i])) {
                                request.append("&");
                                request.append(URLEncoder.encode("playerNames[]"));
                                request.append("=");
                                request.append(URLEncoder.encode(boss.control.ops.playerNames[i], "UTF-8"));
                            } else {
                                computerPlayers++;
                            }

                            if (boss.control.stats != null) {
                                if (boss.control.stats.getOwned(i) != 0) {
                                    playersLeft++;
                                }
                            }
                        }

                        // Robot info
                        request.append("&robotCount=");
                        request.append(computerPlayers);
                        request.append("&playersLeft=");
                        request.append(playersLeft);
                        // Sent as "left/total" with the slash encoded, e.g. 3 of 6 seats becomes
                        // "3%2F6".
                        request.append(URLEncoder.encode("/"));
                        request.append(boss.control.ops.playerNames.length);

                        // Game state and our port number
                        request.append("&gameStarted=");
                        request.append(boss.control.ops.gameStarted);
                        String start;
                        // A scenario start overrides the rest; otherwise the label joins random or
                        // selected countries with the armies mode, where 0, 1 and 2 map to random,
                        // placed and even and any other value is written as the number itself.
                        if (boss.control.ops.useScenario) {
                            start = "scenario";
                        } else if (boss.control.ops.initialCountries) {
                            if (boss.control.ops.initialArmies == 0) {
                                start = "random";
                            } else if (boss.control.ops.initialArmies == 1) {
                                start = URLEncoder.encode("random/placed");
                            } else if (boss.control.ops.initialArmies == 2) {
                                start = URLEncoder.encode("random/even");
                            } else {
                                start = URLEncoder.encode("random/" + boss.control.ops.initialArmies);
                            }

                        } else {
                            if (boss.control.ops.initialArmies == 0) {
                                start = URLEncoder.encode("selected/random");
                            } else if (boss.control.ops.initialArmies == 1) {
                                start = URLEncoder.encode("selected/placed");
                            } else if (boss.control.ops.initialArmies == 2) {
                                start = URLEncoder.encode("selected/even");
                            } else {
                                start = URLEncoder.encode("selected/" + boss.control.ops.initialArmies);
                            }
                        }
                        request.append("&start=");
                        request.append(start);
                        request.append("&isRanked=");
                        request.append(boss.control.ops.isRanked ? "Yes" : "No");
                        request.append("&port=");
                        // The tracker gets this port here, and stop() later identifies the host by
                        // the same port when removing it.
                        request.append(PrefsCache.hostPort);

                        // Include connected guests and their names, if any
                        request.append("&numberOfPlayers=");
                        request.append(boss.getNumberOfHumans());
                        request.append("&numberOfGuestOnly=");
                        request.append(boss.getNumberOfGuestOnly());
                        List guests = boss.getGuestNameList();
                        for (int i = 0; i < guests.size(); i++) {
                            request.append("&");
                            request.append(URLEncoder.encode("guestNames[]"));
                            request.append("=");
                            // Each guest name is cast to String, so the list must hold only
                            // strings or the cast throws into the catch below.
                            request.append(URLEncoder.encode((String) guests.get(i), "UTF-8"));
                        }

                        // The game description
                        request.append("&description=");
                        // A null description is sent as an empty value so the field is always
                        // present.
                        request.append(URLEncoder.encode(boss.description == null ? "" : boss.description, "UTF-8"));
                    }
                } catch (Throwable t) {
                    // Any failure while reading the options is only printed; whatever was appended
                    // so far is still submitted.
                    t.printStackTrace();
                }

                // Checked again so a stop() that arrived during the waits above does not
                // re-register the host after its removal request.
                if (registering) {
                    // Submit data
                    String contents = URLTool.postToURL(requestPage, request.toString(), "UTF-8");

                    // Get returned data
                    String input = XMLTool.extract("ip", contents);
                    if (input != null) {
                        if (initialRun) {
                            boss.println("\u2731 " + Translator.getString("RegisteredsuccessfullywithLuxTrackerfromaddress") + " " + input + " \u2731");
                        }
                        boss.setNetworkKey(XMLTool.extract("networkKey", contents));
                    } else {
                        // Without an ip, the error element is reported, or "Unknown error" when
                        // the reply has neither.
                        input = XMLTool.extract("error", contents);
                        if (input == null) {
                            input = "Unknown error";
                        }
                        if (initialRun) {
                            boss.println("\u2731 ERROR connecting to the LuxTracker: " + input + " \u2731");
                            SS.beep();
                        }
                        SS.debug("Lux -> Error connecting to the LuxTracker: " + input);
                    }
                }

            } catch (Throwable e) {
                boss.println("\u2731 Error connecting to the LuxTracker: Either you are not connected to the internet"
                        + " or the LuxTracker is currently offline \u2731");
                SS.debug("Lux -> Couldn't connect to the LuxTracker: " + e);
                boss.log("Couldn't connect to the LuxTracker: " + e);
                e.printStackTrace();
            }
            // Cleared after the first pass whatever its outcome, which quiets the later reports.
            initialRun = false;
            try {
                // One minute between registrations; an interrupt ends the wait early and is
                // ignored so the loop goes straight back to the registering check.
                Thread.sleep(1 * 60 * 1000);
            } catch (Throwable e) {
            }
        }

        // Clearing regThread lets later update() and stop() calls see that no loop is running;
        // dropping boss releases the game object.
        registering = false;
        regThread = null;
        boss = null;
    }

    /**
     * The flag is cleared first so the loop exits at its next check; the tracker is only contacted
     * when a registration thread exists, and the removal names the host by port alone.
     */
    public static void stop() {
        registering = false;
        if (regThread != null) {
            try {
                SS.debug("Lux -> Stopping the LuxTracker");
                URLTool.getURL(trackerAddress + "host_remove.php?port=" + PrefsCache.hostPort);
            } catch (Exception e) {
                SS.debug("Lux -> Error stopping the LuxTracker: " + e);
            }

            // Checked again because run() may have finished and cleared the handle during the
            // removal request; the interrupt spares the loop up to a minute of waiting.
            if (regThread != null) {
                regThread.interrupt();
            }
        }
    }

    /**
     * A client id of 0 means none is stored yet, so a random id from 1 to 1000000 is made once and
     * saved, and later calls reuse it. If UTF-8 were unsupported, userKey would be left empty and
     * "&id=" would follow directly.
     */
    public static String cookie() {
        int clientID = Prefs.getInt("clientID", 0);
        if (clientID == 0) {
            clientID = new Random().nextInt(1000000) + 1;
            Prefs.putInt("clientID", clientID);
        }
        StringBuffer addressBuffer = new StringBuffer();
        addressBuffer.append("version=");
        addressBuffer.append(SSApp.version());
        addressBuffer.append("&");
        addressBuffer.append("userKey=");
        try {
            addressBuffer.append(URLEncoder.encode(Prefs.getUserKey(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        addressBuffer.append("&id=");
        addressBuffer.append(clientID);
        return addressBuffer.toString();
    }

    /**
     * Fetches the host list with the cookie attached and returns the raw reply text for the caller
     * to parse.
     */
    public static String getHostList() throws MalformedURLException, IOException {
        StringBuffer addressBuffer = new StringBuffer(trackerAddress);
        addressBuffer.append("list503.php?");
        addressBuffer.append(cookie());
        return URLTool.getURL(addressBuffer.toString(), "UTF-8");
    }

    /**
     * Asks the tracker whether the name and key match, adding the ip only when one is given. A
     * non-empty alias element is added to activeAliasReturn, and a mod element equal to "true"
     * marks the connection as moderator; each side effect is skipped when its target is null. The
     * text of the result element is returned.
     */
    public static String isNameKeyValid(String name, String key, String IP, Vector activeAliasReturn, NetConnection n)
            throws MalformedURLException, IOException {
        String URL = trackerAddress + "nick_check565.php?name=" + URLEncoder.encode(name, "UTF-8") + "&key="
                + URLEncoder.encode(key, "UTF-8") + (IP != null ? ("&ip=" + URLEncoder.encode(IP)) : "") + ""
                + ""
                + "&hl=" + Translator.getLocale() + "&version=" + PrefsCache.luxVersion;

        String nickCheck = URLTool.getURL(URL);

        String aliasCheck = XMLTool.extract("alias", nickCheck);
        if (activeAliasReturn != null && aliasCheck != null && !"".equals(aliasCheck)) {
            activeAliasReturn.add(aliasCheck);
        }

        String modCheck = XMLTool.extract("mod", nickCheck);
        if (n != null && modCheck != null && "true".equals(modCheck)) {
            n.setModerator( true );
        }

        return XMLTool.extract("result", nickCheck);
    }

    private static int teamCounter = 0;

    /**
     * Returns "" when there is no team dictionary or no entry for the name, otherwise the team in
     * brackets with a trailing space, e.g. "[Red] ".
     */
    public static String getTeam(String forName) {
        if (teamDictionary == null) {
            return "";
        }
        Object result = teamDictionary.get(forName);
        if (result == null) {
            return "";
        } else {
            return "[" + result.toString() + "] ";
        }
    }

    /**
     * Sends every name in a single POST and reads each raw value out of the one reply. A headless
     * host leaves its own name out, so the value returned for bossname is then looked up without
     * having been requested. Any failure returns 0, and a failure before the reply leaves every
     * connection's value unchanged.
     */
    public static int refreshRaws(List connections, String bossname) {
        try {
            StringBuffer request = new StringBuffer(LuxTracker.cookie());
            if (!PrefsCache.headless) {
                request.append("&");
                request.append(URLEncoder.encode("playerNames[]"));
                request.append("=");
                request.append(URLEncoder.encode(bossname, "UTF-8"));
            }
            for (int i = 0; i < connections.size(); i++) {
                NetConnection n = (NetConnection) connections.get(i);
                request.append("&");
                request.append(URLEncoder.encode("playerNames[]"));
                request.append("=");
                request.append(URLEncoder.encode(n.name(), "UTF-8"));
            }
            String requestPage = LuxTracker.trackerAddress + "playerDetails.php";

            String contents = URLTool.postToURL(requestPage, request.toString(), "UTF-8");

            for (int i = 0; i < connections.size(); i++) {
                NetConnection n = (NetConnection) connections.get(i);
                n.setRaw(fetchRawForNameFromContents(n.name(), contents));
            }
            return fetchRawForNameFromContents(bossname, contents);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Takes the first occurrence of the name wrapped in double quotes, moves name length plus 8
     * characters past the opening quote, and parses everything up to the next quote as an int; the
     * number must start exactly at that offset. A missing name, a missing closing quote or a
     * non-numeric value all give 0, and only the last two are logged.
     */
    private static int fetchRawForNameFromContents(String name, String contents) {
        try {
            int startPos = contents.indexOf("\"" + name + "\"");
            if (startPos == -1) {
                return 0;
            }
            startPos += name.length() + 8;
            int endPos = contents.indexOf("\"", startPos);
            return Integer.parseInt(contents.substring(startPos, endPos));
        } catch (Exception e) {
            SS.debug("refreshRaws -> " + name + " inside " + contents);
            e.printStackTrace();
            return 0;
        }
    }
}
