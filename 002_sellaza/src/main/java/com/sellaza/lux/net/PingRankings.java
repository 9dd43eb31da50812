/*
 * Collects the end-of-game standings for every seat and posts them once to the tracker's rankings
 * page from a thread of its own. The constructor stores the names, user keys, map and IPs, log()
 * collects timestamped notes, and invalidate() marks the game so that no rankings are sent.
 * addRankings() records positions, rounds, network key and boss, then starts the thread at most
 * once. run() reorders the parallel arrays by finishing position, requires at least two distinct
 * human keys, builds the form body and tries the post up to five times.
 */
package com.sellaza.lux.net;

import com.sellaza.lux.CardSequence;
import com.sellaza.lux.LuxOptions;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;
import com.sellaza.tools.XMLTool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class PingRankings extends Thread {
    /**
     * nick, userKey, IP, finalPosition and finalRounds are parallel arrays indexed by seat; run()
     * swaps all of them together so the entries stay aligned.
     */
    String nick[];
    String userKey[];
    String IP[];
    int finalPosition[];
    int finalRounds[];
    NetBoss boss;
    String networkKey;
    String map;
    StringBuffer extraInfo;
    private LuxOptions ops;
    /**
     * Guards the single start() call, since a Thread cannot be started twice.
     */
    private boolean sentData = false;
    private boolean invalid = false;
    private String invalidateString;

    // Backup the final game details in case we need them
    PingRankings(String nick[], String userKey[], String map, String[] IP) {
        this.nick = nick;
        this.userKey = userKey;
        this.IP = IP;
        finalPosition = new int[nick.length];
        finalRounds = new int[nick.length];
        this.map = map;
        extraInfo = new StringBuffer();
    }

    // Someone's left, so make sure we don't send this data
    void invalidate(String lostUserName) {
        invalidateString = lostUserName;
        invalid = true;
    }

    public boolean isInvalid() {
        return invalid;
    }

    /**
     * Returns null while the game is still valid, even if a name was stored earlier.
     */
    public String invalidateString() {
        if (!invalid) {
            return null;
        }
        return invalidateString;
    }

    // This is the main rankings sending mechanism
    void addRankings(int finalPosition[], int finalRounds[], String networkKey, LuxOptions ops, NetBoss boss) {
        this.ops = ops;
        ops.setEndTime();
        if (invalid) {
            System.out.println("PingRankings is invalid. Will not send.");
            if (!"HOSTHUMAN".equals(invalidateString)) {
                boss.println("\u2731 " + Translator.getString("Rankingswerenotsent") + " \u2731");
                boss.sendToAll("tra: 2 Rankingswerenotsent");
            }
            return;
        }
        if (sentData) {
            System.out.println("PingRankings almost sent data twice. That's not allowed.");
            return;
        }
        // Set before start() so a second call returns at the check above instead of starting the
        // thread again.
        sentData = true;
        this.finalPosition = finalPosition;
        this.finalRounds = finalRounds;
        this.networkKey = networkKey;
        this.boss = boss;
        // Send from a separate thread, so it still happens even if everyone leaves
        this.start();
    }

    @Override
    public void run() {
        // Sort out the positions (if we are here, then we havent been invalidated)
        for (int i = 0; i < nick.length; i++) {
            if (finalPosition[i] != i + 1) {
                for (int j = 0; j < nick.length; j++) {
                    if (finalPosition[j] == i + 1) {
                        String temp = nick[i];
                        nick[i] = nick[j];
                        nick[j] = temp;
                        temp = userKey[i];
                        userKey[i] = userKey[j];
                        userKey[j] = temp;
                        temp = IP[i];
                        IP[i] = IP[j];
                        IP[j] = temp;
                        int tempInt = finalPosition[i];
                        finalPosition[i] = finalPosition[j];
                        finalPosition[j] = tempInt;
                        tempInt = finalRounds[i];
                        finalRounds[i] = finalRounds[j];
                        finalRounds[j] = tempInt;
                        j = nick.length;
                    }
                }
            }
        }

        // Count the unique humans; rankings need at least two
        int uniqueHumanCount = 0;
        List seenHumanKeys = new Vector();
        for (int i = 0; i < userKey.length; i++) {
            // Keys equal to "666" are not counted, and a repeated key counts once, so keys
            // ["a","a","666"] give 1 and nothing is sent.
            if (!userKey[i].equals("666") && !seenHumanKeys.contains(userKey[i])) {
                uniqueHumanCount++;
                seenHumanKeys.add(userKey[i]);
            }
        }

        if (uniqueHumanCount < 2) {
            SS.debug("Rankings only has " + uniqueHumanCount + " human. Rankings will not be sent.");
            return;
        }

        // Assemble the data string to send
        StringBuffer varlist = new StringBuffer("version=");
        varlist.append(6.11F);
        varlist.append("&networkKey=");
        varlist.append(networkKey);
        try {
            for (int i = 0; i < nick.length; i++) {
                // A seat with an empty user key is reported under the name "Unregistered".
                if ("".equals(userKey[i])) {
                    nick[i] = "Unregistered";
                }
                varlist.append("&");
                varlist.append(URLEncoder.encode("nick[]"));
                varlist.append("=");
                varlist.append(URLEncoder.encode(nick[i], "UTF-8"));
                varlist.append("&");
                varlist.append(URLEncoder.encode("rounds[]"));
                varlist.append("=");
                varlist.append(finalRounds[i]);
                varlist.append("&");
                varlist.append(URLEncoder.encode("userKey[]"));
                varlist.append("=");
                varlist.append(URLEncoder.encode(userKey[i]));
                varlist.append("&");
                varlist.append(URLEncoder.encode("IP[]"));
                varlist.append("=");
                // A missing IP is sent as "na".
                if (IP[i] == null) {
                    IP[i] = "na";
                }
                varlist.append(URLEncoder.encode(IP[i]));
            }
            if (!ops.isRanked) {
                varlist.append("&nonRanked=true");
            }
            varlist.append("&map=");
            varlist.append(URLEncoder.encode(map, "UTF-8"));
            varlist.append("&hostName=");
            varlist.append(URLEncoder.encode(boss.name(), "UTF-8"));
            varlist.append("&startTime=");
            varlist.append(ops.gameStarted);
            varlist.append("&endTime=");
            varlist.append(ops.gameEnded);
            varlist.append("&options=");
            varlist.append(createOptionsString(ops));
            varlist.append("&extraInfo=");
            varlist.append(URLEncoder.encode(extraInfo.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException unex) {
            boss.println("\u2731 Error: UnsupportedEncodingException. \u2731");
        }

        // Send the rankings
        String urlstring = LuxTracker.trackerAddress + "addranking503.php";
        String postData = varlist.toString();

        // Five attempts at most: a non-empty message is shown, broadcast and ends the thread. An
        // empty reply or an exception on tries 0 to 3 is announced followed by a 10-second pause;
        // the fifth failure goes straight to the final error.
        for (int tries = 0; tries < 5; tries++) {
            try {
                String inputFull = URLTool.postToURL(urlstring, postData, "UTF-8");

                // The message comes back as one line, with '~' marking the line breaks
                String input = XMLTool.extract("message", inputFull);
                if (input != null && !"".equals(input.trim())) {
                    // The tracker's single-line message uses '~' for line breaks, which are
                    // restored before it is shown.
                    input = input.replace('~', '\n');
                    boss.println(input);
                    boss.sendToAll(input);
                    System.out.println(inputFull);
                    return;
                } else if (tries < 4) {
                    boss.println("\u2731 Error sending rankings (empty response). Lux will try again in 10 seconds. \u2731");
                    boss.sendToAll("\u2731 Error sending rankings (empty response). Lux will try again in 10 seconds. \u2731");
                    Thread.sleep(10000);
                }
            } catch (Throwable t) {
                if (tries < 4) {
                    try {
                        boss.println("\u2731 Error sending rankings ("
                                + t + "). Lux will try again in 10 seconds."
                                + " \u2731");
                        boss.sendToAll("\u2731 Error sending rankings ("
                                + t + "). Lux will try again in 10 seconds."
                                + " \u2731");
                        Thread.sleep(10000);
                    } catch (Throwable y) {
                    }
                }
                System.out.println("Lux -> Error adding internet record info: ");
                t.printStackTrace();
            }
        }
        boss.println("\u2731 " + Translator.getString("errorSendingRankings") + " \u2731");
        boss.sendToAll("tra: 2 errorSendingRankings");
    }

    // Log comments that might be interesting for anyone to know who reads the rankings
    void log(String info) {
        extraInfo.append((new Date()) + ": " + info + "\n");
    }

    /**
     * Builds a readable sentence describing the options and returns it URL-encoded with the
     * one-argument encoder. An initialArmies value other than 0, 1 or 2 adds no armies word. A
     * timer under 60 is written as whole seconds; longer ones as minutes:seconds with two-digit
     * seconds, e.g. 90 becomes "1:30." and 65 becomes "1:05.".
     */
    private static String createOptionsString(LuxOptions ops) {
        StringBuffer sb = new StringBuffer("The starting position was ");
        if (ops.useScenario) {
            sb.append("taken from the map's scenario.");
        } else {
            sb.append("initial countries ");
            if (ops.initialCountries) {
                sb.append("random");
            } else {
                sb.append("selected");
            }
            sb.append(", initial armies ");
            if (ops.initialArmies == 0) {
                sb.append("random.");
            } else if (ops.initialArmies == 1) {
                sb.append("placed.");
            } else if (ops.initialArmies == 2) {
                sb.append("even.");
            }
        }

        if (ops.useCards) {
            sb.append(" Cards were set at ");
            sb.append(CardSequence.sequences[ops.cardSequenceCode]);
            sb.append(" transfer cards on conquer was ");
            if (ops.cardTransfer) {
                sb.append("ON, immediate cash was ");
                if (ops.immediateCardCash) {
                    sb.append("ON");
                } else {
                    sb.append("OFF");
                }
            } else {
                sb.append("OFF");
            }
        } else {
            sb.append(" Cards were not used");
        }
        if (ops.continentSequence.increases()) {
            sb.append(". Continent bonuses went up by ");
            sb.append(ops.continentSequence.shortString());
            sb.append(" each round");
        }

        sb.append(". The turn timer was ");
        if (ops.useTurnTimer) {
            sb.append("set to ");
            if (ops.turnTimerLength < 60) {
                sb.append((int) ops.turnTimerLength);
                sb.append("s. ");
            } else {
                String sec = String.valueOf(((int) (ops.turnTimerLength % 60)));
                if (sec.length() == 1) {
                    sec = "0" + sec;
                }
                sb.append((int) (ops.turnTimerLength / 60));
                sb.append(":");
                sb.append(sec);
                sb.append(".");
            }
        } else {
            sb.append("OFF. ");
        }
        return URLEncoder.encode(sb.toString());
    }
}
