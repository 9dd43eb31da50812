/*
 * Carries one game link over a socket, on a reading thread that the constructor starts at once.
 * That thread first runs a handshake built on "LUXCONNECT-" lines; the server side then reads
 * header lines such as userKey and id up to a blank line. After that it loops, reading
 * newline-ended UTF-8 lines and handing each to handleLine, which dispatches on the first word.
 * Changes flow out the other way: registered as a GameListener on the game state, the connection
 * writes matching commands through sendLine and mostly skips events raised on its own reading
 * thread, so received changes are not echoed back. Two commands, OPS: and ga:, are followed by a
 * Java-serialized object read straight from the same input stream.
 */
package com.sellaza.lux.netboss;

import com.sellaza.lux.Card;
import com.sellaza.lux.Country;
import com.sellaza.lux.GameListener;
import com.sellaza.lux.LuxOptions;
import com.sellaza.lux.gui.GameControllerGUI;
import com.sellaza.lux.gui.GameController;
import com.sellaza.lux.gui.LuxMainWindow;
import com.sellaza.tools.AppInfoLog;
import com.sellaza.tools.Debug;
import com.sellaza.tools.Strings;
import com.sellaza.tools.Settings;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.StringUtil;

import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One class serves both ends of the link. The server flag picks which side of the handshake runs
 * and which sender checks apply to incoming commands.
 */
public class NetConnection extends Thread implements GameListener {

    /**
     * Sent in the handshake. A server turns away clients that advertise a lower value, and a
     * client disconnects from a host that advertises a lower value.
     */
    private static final float NETWORK_VERSION = 6.4f;

    private Socket socket;
    private OutputStream output;
    private InputStream input;
    private NetBoss host;
    private GameController game;
    /**
     * Holds the thread that reads this socket. The listener callbacks compare
     * Thread.currentThread() against it to tell a change that arrived over this link from a local
     * one. It is cleared by disconnect and at the end of run; after that no thread matches, so
     * every callback sends.
     */
    private Thread runThread;
    private boolean server;
    /**
     * Set only around forceEndTurnCleanup in the gt: branch, so army changes made by that cleanup
     * are sent even though they run on the reading thread.
     */
    private boolean turnEndPending = false;
    /**
     * True only while the server reads the handshake headers, so a guestOnly: header sent at join
     * time is not announced to the room.
     */
    private boolean readingHeaders;
    private String remoteName; // on client connections always the name of host
    /**
     * Flipped by the guestOnly:, guestIn: and guestOut: commands, and forced to true whenever
     * guestLocked is set.
     */
    protected boolean guestOnly;
    private String userKey;
    /**
     * Loop condition of the main read loop in run; only disconnect sets it.
     */
    private boolean closed = false;
    private boolean ready = false;
    /**
     * Lets only the first setGameRound: received refresh the chat window and start the round.
     */
    private boolean firstRound = true;
    private boolean gameEnded = false;
    /**
     * Set by tgga: so that a following ga: is accepted even when the local world does not report
     * game over; it is cleared again once that game over is applied.
     */
    private boolean teamGameOver = false;
    private boolean inUserList = false;
    /**
     * Collects names from "tra: 4" lines between userListStart: and userListEnd:. It is created on
     * the first entry, handed to the host at the end, then dropped.
     */
    private List userList;
    private float remoteVersion; // version of lux running on the other end
    private int remoteId; // id number sent by the other end
    private String remoteId2; // id2 sent by the other end

    /**
     * Growable line buffer for readLine. It starts at 20 bytes and doubles when full; bufferLength
     * counts the valid bytes and is reset by every bufferToString.
     */
    private byte[] buffer = new byte[20];
    private int bufferLength = 0;
    private boolean guestLocked = false; // once true a guestOnly cannot take it off
    private int team = 0;

    /**
     * Delegates with guestOnly false. Like the other constructor, it leaves the reading thread
     * already running when it returns.
     */
    public NetConnection(Socket socket, NetBoss host, boolean server) {
        this(socket, host, server, false);
    }

    /**
     * start() is the last statement, so every field run needs has been assigned before the thread
     * can begin.
     */
    public NetConnection(Socket socket, NetBoss host, boolean server, boolean guestOnly) {
        super("NetConnection-" + (server ? "server-side" : "client-side"));
        this.socket = socket;
        this.host = host;
        this.server = server;
        this.guestOnly = guestOnly;
        start();
    }

    @Override
    public void run() {
        // Recorded here rather than in the constructor because the callbacks must match the
        // reading thread itself, not the thread that built the object.
        runThread = Thread.currentThread();
        try {
            input = socket.getInputStream();
            output = socket.getOutputStream();

            // On the server side the peer speaks first, so its greeting line is read before
            // anything is sent.
            if (server) {
                String line = readLine();
                // A missing line, or one without the connect prefix, closes the socket. A
                // "LUXTRACKER-" greeting gets one verify reply before the close.
                if (line == null || !line.startsWith("LUXCONNECT-")) {
                    if (line != null && line.startsWith("LUXTRACKER-")) {
                        sendLine("LUXTRACKER-0.1:verify");
                        socket.close();
                        return;
                    } else {
                        socket.close();
                        return;
                    }
                }

                float remoteVersion = Float.parseFloat(line.substring(11, line.indexOf(":")));

                // An older client still gets a connect line echoing its own version so it can
                // parse the reply, then notice lines in two styles. The socket is then closed and
                // handleJoin is never reached.
                if (remoteVersion < NETWORK_VERSION) {
                    sendLine("LUXCONNECT-" + remoteVersion + ":" + host.getNickname());
                    sendLine("<< " + Strings.get("oldVersion") + " >>");
                    sendLine("<< " + Strings.get("goDownload") + " >>");
                    sendLine("\u2731 " + Strings.get("oldVersion") + " \u2731");
                    sendLine("\u2731 " + Strings.get("goDownload") + " \u2731");
                    socket.close();
                    return;
                }

                sendLine("LUXCONNECT-" + NETWORK_VERSION + ":" + host.getNickname());

                remoteName = line.substring(line.indexOf(":") + 1);

                // Header lines go through handleLine with readingHeaders set until a blank line
                // arrives, with a cap of 100 lines.
                line = readLine();
                readingHeaders = true;
                int countLines = 0;
                while (!"".equals(line.trim()) && countLines < 100) {
                    handleLine(line);
                    line = readLine();
                    countLines++;
                }
                readingHeaders = false;
                // countLines only reaches 100 when the cap stopped the loop before a blank line.
                if (countLines > 99) {
                    Debug.log("*************   NetCon server TOO MANY HEADERS **** moving on...");
                }

                // Called after the headers, so a userKey: header has already been stored for the
                // host to use.
                host.handleJoin(this, userKey);

                // A client with a newer protocol is still admitted; only a warning is shown and
                // logged.
                if (NETWORK_VERSION < remoteVersion) {
                    host.showSystemMessage("\u2731 Warning: Client '" + remoteName + "' is using a version of Lux with a more recent network protocol" + " \u2731");
                    host.showSystemMessage("\u2731 To update to the latest version go to https://game-host.example \u2731");
                    log("Lux -> Warning: Client '" + remoteName + "' is using a more recent networkVersion. They have " + remoteVersion + " and we have " + NETWORK_VERSION);
                }

            } // end if server
            else // client-side
            {
                // On the client side this end speaks first, sending its own version and nickname.
                sendLine("LUXCONNECT-" + NETWORK_VERSION + ":" + host.getNickname());
                String line = readLine();

                if (line == null || !line.startsWith("LUXCONNECT-")) {
                    host.showSystemMessage("\u2731 " + Strings.get("Error") + " \u2731");
                    log("\u2731 Bad negotiation: Aborting connection \u2731");
                    socket.close();
                    return;
                }
                remoteName = line.substring(line.indexOf(":") + 1);
                // The connection is registered with the host before the version check, so a
                // disconnect for a too-old host still reaches host.onConnectionClosed.
                host.addConnection(this);
                float remoteVersion = Float.parseFloat(line.substring(11, line.indexOf(":")));

                if (remoteVersion < NETWORK_VERSION) {
                    host.showSystemMessage("\u2731 " + Strings.get("badHostVersion") + " \u2731");
                    // disconnect sets closed, so the main read loop below does not run for this
                    // connection.
                    disconnect();
                } else if (NETWORK_VERSION != remoteVersion) {
                    log("Lux -> Warning: '" + remoteName + "' is using a different networkVersion. They have " + remoteVersion + " and we have " + NETWORK_VERSION);
                }

                // Sends an empty key when the main window's started flag is set, and the stored
                // user key otherwise.
                sendLine("userKey: " + (LuxMainWindow.getInstance().started ? "" : Preferences2.getUserKey()));
                if (guestOnly) {
                    sendLine("guestOnly: true");
                }

                sendLine("remote-version: 6.643");
                sendLine("id: " + Preferences2.getMachineId());
                sendLine("id2: " + Preferences2.getSecondaryId());

                // The blank line ends the header block that the server reads in its loop above.
                sendLine("");
            }

            // A null line means end of stream or a read error; disconnect then sets closed and the
            // loop ends. An exception from one line is only logged, so a single bad command does
            // not drop the link.
            while (closed == false) {

                String line = readLine();

                if (line == null) {
                    disconnect();
                    continue;
                }
                try {
                    handleLine(line);
                    // After each handled line the server marks this peer's name as the world's
                    // last sender.
                    if (server && game != null && game.world != null) {
                        game.world.setLastSender(remoteName);
                    }
                } catch (Throwable t) {
                    log("decode failed with input of (" + line + "): " + t);
                    t.printStackTrace();
                }
            }
            input.close();
            output.close();
            socket.close();

        } catch (Throwable t) {
            log("netConnection.run caught an exception");
            t.printStackTrace();
            if (server == false) {
                host.showSystemMessage("\u2731 Connection " + Strings.get("Error") + " \u2731");
            }
        }

        // Runs after the main loop or after a failure; the early handshake returns only close the
        // socket. Clearing host also makes a client-side toString fall back to its catch branch.
        disconnect();
        try {
            socket.close();
        } catch (Exception e) {
        }
        socket = null;
        runThread = null;
        game = null;
        host = null;
    }

    /**
     * Splits the line on spaces and dispatches on the first token. Most branches take their
     * payload at a fixed offset equal to the token plus one space; for example, "CHAT: " is 6
     * characters, so the text starts at substring(6). Branches that use game assume a controller
     * already exists; any exception is caught and logged by the loop in run.
     */
    public void handleLine(String line) {
        String[] parts = StringUtil.split(line, " ");

        if (parts.length == 0) {
            return;
        }

        if (parts[0].equals("CHAT:")) {
            if (server) {
                // The client sends chat with their name included, so check that what is sent in fact comes
                // from the client that sent it, and that it is not spoofed in any way.
                if (line.substring(6).startsWith(getRemoteName() + ": ")) {
                    // For example, with remote name "Ann", the line "CHAT: Ann: hi" gives "Ann:
                    // hi", which starts with "Ann: " and is broadcast with Ann as the sender.
                    host.broadcastRoomChat(line.substring(6), getRemoteName());
                } else {
                    reportSuspicious("A client sent a chat with the wrong name: " + line);
                }
            } else {
                // Clients take the sender as the text before the first ": " after the prefix; when
                // there is none, the sender is empty.
                int index = line.indexOf(": ", 6);
                if (index == -1) {
                    host.broadcastRoomChat(line.substring(6), "");
                } else {
                    host.broadcastRoomChat(line.substring(6), line.substring(6, index));
                }
            }
        } else if (parts[0].equals("TEAMCHAT1:")) {
            // "TEAMCHAT1: " is 11 characters. The sender's team tag, or "[NOTEAM] " when it has
            // none, is put before the text.
            int index = line.indexOf(": ", 11);
            String team = Announcer.teamTag(getRemoteName());
            if ("".equals(team)) {
                team = "[NOTEAM] ";
            }
            if (index == -1) {
                host.sendTeamChat(team + line.substring(11), "");
            } else {
                host.sendTeamChat(team + line.substring(11), line.substring(11, index));
            }
        } else if (parts[0].equals("TEAMCHAT2:")) {
            if (server) {
                Debug.log("Server got TEAMCHAT2 !!");
            } else {
                // Clients show TEAMCHAT2 text as a raw announcement; the server only logs it.
                host.sendRawAnnouncement(line.substring(11), "");
            }
        } else if (parts[0].equals("EMOTE:")) {
            if (server) {
                // The client sends emote with their name included, so check that what is sent in fact comes
                // from the client that sent it, and that it is not spoofed in any way.
                if (line.substring(7).startsWith(getRemoteName() + " ")) {
                    // Skips the 6-character token, the name and two spaces. For example, "EMOTE:
                    // Ann waves" gives 6 + 3 + 2 = 11, which leaves "waves".
                    host.sendEmote(getRemoteName(), line.substring(parts[0].length() + getRemoteName().length() + 2));
                } else {
                    reportSuspicious("Emote sent with the wrong name: " + line);
                }
            } else {
                // Clients show everything after the 7-character prefix, including the sender's
                // name.
                host.showClientEmote(line.substring(7));
            }
        } else if (parts[0].equals("SMOTE:")) {
            if (server) {
                // The client sends emote with their name included, so check that what is sent in fact comes
                // from the client that sent it, and that it is not spoofed in any way.
                if (line.substring(7).startsWith(getRemoteName() + " ")) {
                    // Same name check and offset arithmetic as EMOTE:, since "SMOTE:" is also 6
                    // characters. HMOTE: and ZMOTE: below follow the same pattern.
                    host.sendSEmote(getRemoteName(), line.substring(parts[0].length() + getRemoteName().length() + 2));
                } else {
                    reportSuspicious("SEmote sent with the wrong name: " + line);
                }
            } else {
                host.showClientSEmote(line.substring(7));
            }
        } else if (parts[0].equals("HMOTE:")) {
            if (server) {
                // The client sends emote with their name included, so check that what is sent in fact comes
                // from the client that sent it, and that it is not spoofed in any way.
                if (line.substring(7).startsWith(getRemoteName() + " ")) {
                    host.sendHEmote(getRemoteName(), line.substring(parts[0].length() + getRemoteName().length() + 2));
                } else {
                    reportSuspicious("HEmote sent with the wrong name: " + line);
                }
            } else {
                host.showClientHEmote(line.substring(7));
            }
        } else if (parts[0].equals("ZMOTE:")) {
            if (server) {
                // The client sends emote with their name included, so check that what is sent in fact comes
                // from the client that sent it, and that it is not spoofed in any way.
                if (line.substring(7).startsWith(getRemoteName() + " ")) {
                    host.sendZEmote(getRemoteName(), line.substring(parts[0].length() + getRemoteName().length() + 2));
                } else {
                    reportSuspicious("ZEmote sent with the wrong name: " + line);
                }
            } else {
                host.showClientZEmote(line.substring(7));
            }
        } else if (parts[0].equals("clientCommand:")) {
            // "clientCommand: " is 15 characters; the rest of the line is the command run for this
            // connection.
            String command = line.substring(15);
            host.runPlayerCommand(command, this);

        } // status updates, server just forwards along messages
        else if (parts[0].equals("tra:")) {
            // The second token picks the kind. 1 and 2 translate the key in parts[2], 3 translates
            // the tokens in the rest of the line, and 4 is one user-list entry. On the server, 2
            // and 3 are also rebroadcast to everyone.
            if (parts[1].equals("1")) {
                host.showSystemMessage("\u2731 " + Strings.get(parts[2]) + " \u2731");
            } else if (parts[1].equals("2")) {
                host.showSystemMessage("\u2731 " + Strings.get(parts[2]) + " \u2731");
                if (server) // forward along the message
                {
                    log("forwarding along message: " + line);
                    host.broadcastToAll(line);
                }
            } else if (parts[1].equals("3")) {
                // substring(7) skips "tra: 3 ". Joins are recognized by the token at the end of
                // the line.
                host.showSystemMessage("\u2731 " + Strings.translateTokens(line.substring(7)) + " \u2731");
                // track joins for sound effects
                if (line.endsWith(":hasjoined:")
                        || line.endsWith(":hasjoinedasguestonly:")) {
                    if (Settings.soundOn) {
                        NetBoss.joinSound.play();
                    }
                    if (!server) {
                        // The name is the text between the prefix and " :hasjoined"; for example,
                        // "tra: 3 Ann :hasjoined:" gives "Ann". The guest-only variant also
                        // contains " :hasjoined", so the same cut works for both.
                        host.addHostName(line.substring(7, line.indexOf(" :hasjoined")));
                    }
                }
                if (server) // forward along the message
                {
                    log("forwarding along message: " + line);
                    host.broadcastToAll(line);
                }
            } else if (parts[1].equals("4")) {
                if (inUserList) {
                    if (userList == null) {
                        userList = new ArrayList();
                    }
                    // lastIndexOf gives -1 when a bracket is missing, so the index becomes -2. The
                    // "> 0" test therefore uses '[' only when one is present.
                    int index1 = line.lastIndexOf('(') - 1;
                    int index2 = line.lastIndexOf('[') - 1;

                    // the name ends before the last '(', or before the last '[' when there is one
                    if (index2 > 0) {
                        index1 = index2;
                    }

                    userList.add(line.substring(10, index1).trim());
                }
                // Every "tra: 4" line is shown, whether or not a list is being collected.
                host.showSystemMessage(Strings.translateTokens(line.substring(7)));
            }

        } // sets the owner of a country
        // sco: countryNumber owner
        else if (parts[0].equals("sco:")) {
            // The world checks the change against the sender. When it refuses, the current owner
            // is sent back so the peer's board matches again.
            if (!game.world.setCountryOwner(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), remoteName)) {
                log("A setcountryowner command was not accepted by the world. From:" + remoteName);
                // Send a setCountryowner signal back to the offending player
                sendLine("sco: " + Integer.parseInt(parts[1]) + " " + game.world.countries[Integer.parseInt(parts[1])].getOwner());
            }
        } // sets the armies of a country
        // sca: countryNumber armies
        else if (parts[0].equals("sca:")) {
            // Same pattern as sco:. A refused army count is answered with the country's current
            // armies.
            if (!game.world.setCountryArmies(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), remoteName)) {
                log("A setcountryarmies command was not accepted by the world. From:" + remoteName);
                // Send a setCountryarmies signal back to the offending player
                sendLine("sca: " + Integer.parseInt(parts[1]) + " " + game.world.countries[Integer.parseInt(parts[1])].getArmies());
            }
        } // turn in a set
        // sc: value
        else if (parts[0].equals("sc:")) {
            // Applied only when the world accepts commands from this peer; otherwise it is dropped
            // without a reply.
            if (game.world.acceptsCommandFrom(remoteName)) {
                game.gameState.cardSetTurnedIn(Integer.parseInt(parts[1]));
            }
        } // exchange a set 
        // ex: 5
        else if (parts[0].equals("ex:")) {
            game.gameState.cardsExchanged(Integer.parseInt(parts[1]));
        } // game state command: go to next player
        // gt: playerNumber
        else if (parts[0].equals("gt:")) {
            // On the host, gt: is a request to end the sender's turn and the number is ignored. On
            // a client, it names the player who moves next.
            if (game.hosting == true) {
                game.world.endTurnFrom(remoteName);
            } else {
                int newPlayer = Integer.parseInt(parts[1]);
                if (newPlayer == game.world.currentPlayer) {
                    System.out.println("got a go to player " + parts[1] + " when currentPlayer = " + game.world.currentPlayer);
                    game.world.goToPlayer(newPlayer);
                } // the current player is controlled here and is in the phase 3 of its turn: end that turn locally
                else if (game.options.guiControl[game.world.currentPlayer]
                        && game.world.gamePhase == 3) {
                    log("client thinks that master is ending his turn");

                    turnEndPending = true;
                    ((GameControllerGUI) game).forceEndTurnCleanup();
                    turnEndPending = false;
                    Thread.yield();
                } else {
                    game.world.goToPlayer(newPlayer);
                }
            }
        } // nextRound
        else if (parts[0].equals("nr:")) {
            if (server) {
                reportSuspicious("nr sent to the server");
                return;
            }
            // Only clients apply nr:; the server reports it and returns.
            game.world.nextRound();
        } else if (parts[0].equals("teamgame:")) {

            Debug.log("team-game!");
            game.ready = true;

        } // game state command: team game over
        else if (parts[0].equals("tgga:")) {
            Debug.log("team-game-over!");
            teamGameOver = true;
        } else if (parts[0].equals("ga:")) {
            if (game.hosting == true) {
            }
            // The winner's name follows the line as a serialized object on the raw input stream.
            // filterGameOverName admits only String, and the result is applied only when the world
            // reports game over or tgga: came first.
            try {
                ObjectInputStream objInput = new ObjectInputStream(input);
                objInput.setObjectInputFilter(NetConnection::filterGameOverName);
                String name = (String) objInput.readObject();

                if ((game.world.isGameOver() == false) && teamGameOver == false) {
                    reportSuspicious("gameover sent out-of-place");
                    return;
                } else {
                    game.gameState.gameOver(name);
                    teamGameOver = false;
                }
            } catch (Throwable t) {
                reportSuspicious("ga was decoded with an error: " + Debug.describe(t));
            }
        } else if (parts[0].equals("OPS:")) {
            try {
                ObjectInputStream objInput = new ObjectInputStream(input);
                // The filter pattern admits the listed packages and rejects everything else
                // through "!*". The first OPS: builds a new controller; later ones replace the
                // options. waitForWorld then holds this reading thread, so no further lines are
                // read until the world has loaded.
                objInput.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.sellaza.**;java.lang.*;java.util.*;java.awt.*;!*"));
                LuxOptions options = (LuxOptions) objInput.readObject();
                if (options.boardFile == null) {
                    log("Lux -> netConnection got some ops with a null boardFile");
                }

                if (game == null) {
                    game = new GameControllerGUI(options, false, host);
                } else {
                    game.setOptions(options);
                }
                host.setGameView(game);
                game.gameState.addListener(this);
                waitForWorld();
                host.onGameOptionsLoaded();

            } catch (Throwable t) {
                host.showSystemMessage("\u2731 " + Strings.get("Error") + " recieving game options" + " \u2731");
                log("\u2731 ERROR recieving game options \u2731");
                t.printStackTrace(System.out);
            }
        } else if (parts[0].equals("KILL:")) {
            // The peer asked to close; disconnect also replies with KILL:, but sendLine does not
            // recurse on that line.
            disconnect();
        } else if (parts[0].equals("PLAYERLIST:")) {
            host.sendUserList(this);
        } else if (parts[0].equals("CINFO:")) {
            // Answers with the host's status text as a "tra: 3" line.
            sendLine("tra: 3 " + host.buildStatusText());
        } else if (parts[0].equals("userListStart:")) {
            inUserList = true;
        } else if (parts[0].equals("userListEnd:")) {
            inUserList = false;
            // When no "tra: 4" entry arrived between start and end, userList is still null at this
            // point.
            host.setHostCompletionNames(userList);
            userList = null;
        } else if (parts[0].equals("wakeMaster:")) {
            game.world.wakeMaster();
        } else if (parts[0].equals("setGamePhase:")) {
            if (game.hosting == true) {
                reportSuspicious("setGamePhase was sent to masterControl");
                return;
            }
            // Entering phase 3 also resets the round to 1.
            game.world.gamePhase = Integer.parseInt(parts[1]);
            if (game.world.gamePhase == 3) {
                game.world.gameRound = 1;
            }
        } else if (parts[0].equals("setGameRound:")) {

            if (game.hosting == true) {
                reportSuspicious("setGameRound was sent to masterControl");
                return;
            }
            game.world.gameRound = Integer.parseInt(parts[1]);
            Debug.log("setGameRound: " + game.world.gameRound, 2);

            // Only the first round number received after joining refreshes the chat and starts the
            // round; later ones just set the number.
            if (firstRound == true) {
                firstRound = false;
                ((GameControllerGUI) game).refreshChatWindow();
                game.world.startRound();
            }
        } else if (parts[0].equals("rate:")) {
            try {
                String recipiant = remoteName;
                if (parts.length > 2) {
                    // For example, in "rate: x Bob Smith" the first space at or after index 7 is
                    // at 7, so the recipient becomes "Bob Smith". With two tokens or fewer, the
                    // recipient stays the remote name.
                    int index = line.indexOf(" ", 7);
                    recipiant = line.substring(index + 1);
                }

                host.showSystemMessage("\u2731 " + Strings.get("hostcausesproblems") + " ``lux/rankings/hosts/rate.php?host="
                        + URLEncoder.encode(recipiant, "UTF-8") + "`" + Strings.get("hostcausesproblemsLinkText") + "`" + " \u2731");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (line.startsWith("\u2731 ")) {
            host.showSystemMessage(line);
            // track joins for sound effects
            if (line.endsWith(" has joined \u2731")
                    || line.endsWith(" has joined with guest only status \u2731")) {
                if (Settings.soundOn) {
                    log("playing sound for client 2");
                    NetBoss.joinSound.play();
                }
                if (!server) {
                    host.addHostName(line.substring(2, line.indexOf(" has joined")));
                }
            }
            if (server) // forward along the message
            {
                log("forwarding along message: " + line);
                host.broadcastToAll(line);
            }
        } else if (parts[0].equals("takeOverPlayer:")) {
            log(line);
            // Applied on either side with no sender check, and announced with that player's name
            // from the options.
            int player = Integer.parseInt(parts[1]);
            game.takeControlOfPlayer(player);
            host.showSystemMessage("\u2731 " + Strings.get("takeOver") + " " + game.options.playerNames[player] + " \u2731");
        } else if (parts[0].equals("giveUpPlayer:")) {
            log(line);

            if (game.hosting == true) {
                reportSuspicious("giveUpPlayer was sent to masterControl");
                return;
            }
            int player = Integer.parseInt(parts[1]);
            game.releasePlayer(player);
        } else if (parts[0].equals("incrementCardSetValue:")) {
            // Only an accepted sender may raise the card set value. The server then passes the
            // line to every other connection but this one.
            if (game.world.acceptsCommandFrom(remoteName)) {
                game.options.cardSequence.incrementCardSetValue();
                game.updateMoves();
                if (server) {
                    host.broadcastExcept(this, line);	// pass on to other listeners
                }
            } else {
                reportSuspicious("blocked incrementCardSetValue:");
            }

        } else if (parts[0].equals("cardFromPlayerToDeck:")) {
            // Parse or apply errors are only logged, and the server relays the line either way.
            try {
                int player = Integer.parseInt(parts[1]);
                int code = Integer.parseInt(parts[2]);
                int symbol = Integer.parseInt(parts[3]);
                game.world.cardFromPlayerToDeck(player, code, symbol);
            } catch (Exception e) {
                log("Exception on token cardFromPlayerToDeck:");
            }
            if (server) {
                host.broadcastExcept(this, line);	// pass on to other listeners
            }
        } else if (parts[0].equals("givePlayerCard:")) {
            // Target computer should only get these messages if something odd is going on and
            // the host is trying to give me cards
            if (server) {
                reportSuspicious("givePlayerCard was sent to masterControl");
                log("The host is being sent givePlayerCard. Reject it!");
                return;
            }

            // Only clients reach this point; each card is rebuilt from its code and symbol.
            int player = Integer.parseInt(parts[1]);
            int code = Integer.parseInt(parts[2]);
            int symbol = Integer.parseInt(parts[3]);
            game.world.givePlayerCard(player, new Card(code, symbol));
            if (server) {
                host.broadcastExcept(this, line);	// pass on to other listeners
            }

        } else if (parts[0].equals("guestOnly:")) {
            // While locked, every guest request just keeps guest-only status on and tells the peer
            // so.
            if (guestLocked) {
                guestOnly = true;
                sendLine("tra: 3 You have guest-only status in this room. ``lux/buy/`Register for full access`.");
                return;
            }
            guestOnly = !guestOnly;
            // The change is announced through the host only outside header reading and only when
            // host.isNotMuted is true for the name.
            if (!readingHeaders && host.isNotMuted(getRemoteName())) { // not announced while the join headers are read
                if (guestOnly) {
                    host.toggleMute("tra: 3 " + getRemoteName() + " :guestOnlyOn:");
                } else {
                    host.toggleMute("tra: 3 " + getRemoteName() + " :guestOnlyOff:");
                }
            }
        } else if (parts[0].equals("guestIn:")) {
            if (guestLocked) {
                guestOnly = true;
                sendLine("tra: 3 You have guest-only status in this room. ``lux/buy/`Register for full access`.");
                return;
            }
            // guestIn: only turns status off and guestOut: only turns it on, so each announces
            // only on a real change.
            if (guestOnly) {
                guestOnly = !guestOnly;
                if (host.isNotMuted(getRemoteName())) {
                    host.toggleMute("tra: 3 " + getRemoteName() + " :guestOnlyOff:");
                }
            }
        } else if (parts[0].equals("guestOut:")) {
            if (!guestOnly) {
                guestOnly = !guestOnly;
                if (host.isNotMuted(getRemoteName())) {
                    host.toggleMute("tra: 3 " + getRemoteName() + " :guestOnlyOn:");
                }
            }
        } else if (parts[0].equals("userKey:")) {
            if (server == false) {
                reportSuspicious("userKey was sent to a client?!");
                log("userKey was sent to a client?!");
                return;
            }
            // "userKey: " is 9 characters. The key can be empty, because clients send an empty
            // value when the main window is already started.
            userKey = line.substring(9);
        } else if (parts[0].equals("MUTE:")) {
            log("server got a mute command: " + line);
            host.handleMegaMute(getRemoteName(), line.substring(6));
        } else if (parts[0].equals("hostQuitOnPurpose:")) {
            host.allowJoin = true;
        } else if (parts[0].equals("remote-version:")) {
            // Stores the header values that clients send during the handshake.
            remoteVersion = Float.parseFloat(parts[1]);
        } else if (parts[0].equals("id:")) {
            remoteId = Integer.parseInt(parts[1]);
        } else if (parts[0].equals("id2:")) {
            try {
                remoteId2 = parts[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            log("Lux -> Unknown network command: " + line);
        }

    }

    /**
     * Sends a full snapshot: owner and armies of each country, each card every player holds, then
     * the current player, phase and round. Since setGameRound: comes last, a newly joined client
     * starts its first round only after the board and phase are in place. Holding this object's
     * monitor keeps other synchronized sends from slipping in between these lines.
     */
    public synchronized void sendGameState() {
        Country countries[] = game.world.countries;
        for (int i = 0; i < countries.length; i++) {
            sendLine("sco: " + i + " " + countries[i].getOwner());
            sendLine("sca: " + i + " " + countries[i].getArmies());
        }
        for (int i = 0; i < game.options.playerNames.length; i++) {
            Card[] cards = game.world.getPlayerCards(i);
            for (int j = 0; j < cards.length; j++) {
                sendLine("givePlayerCard: " + i + " " + cards[j].getCode() + " " + cards[j].getSymbol());
            }
        }

        sendLine("gt: " + game.world.currentPlayer);

        sendLine("setGamePhase: " + game.world.gamePhase);
        sendLine("setGameRound: " + game.world.gameRound);
    }

    /**
     * A null serialClass means the check is about limits such as array length or depth, so it is
     * left undecided. Any class other than String is rejected.
     */
    private static ObjectInputFilter.Status filterGameOverName(ObjectInputFilter.FilterInfo info) {
        Class<?> c = info.serialClass();
        if (c == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        return c == String.class ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    }

    /**
     * Polls every 500 ms until the controller reports loaded; there is no time limit.
     */
    private void waitForWorld() {
        while (game.loaded == false) {
            try {
                Thread.sleep(500);
            } catch (Throwable t) {
                log("While waiting for LuxWorld to finish creation 3: " + t);
            }
        }
    }

    @Override
    public void countryOwnerChanged(int country, int owner) {
        // Only relay changes that did not arrive through this connection's own reading thread.
        if (Thread.currentThread() != runThread) {
            // Uses the same "sco: country owner" form that the sco: branch of handleLine parses.
            sendLine("sco: " + country + " " + owner);
        }
    }

    @Override
    public void countryArmiesChanged(int country, int troops) {
        // Only relay changes that did not arrive through this connection's own reading thread,
        // unless a forced end of turn is in progress.
        if (turnEndPending || (Thread.currentThread() != runThread)) {
            sendLine("sca: " + country + " " + troops);
        }
    }

    @Override
    public void cardSetTurnedIn(int cardTurnInIndex)
    {
        // The peer applies this only when its world accepts commands from this side.
        if (Thread.currentThread() != runThread) {
            sendLine("sc: " + cardTurnInIndex);
        }
    }

    @Override
    public void playerChanged(int currentPlayer) {
        if (Thread.currentThread() != runThread) {
            sendLine("gt: " + currentPlayer);
        }
    }

    /**
     * Writes the ga: line, then the name as a serialized object right behind it, matching the ga:
     * reader. Because this is synchronized, no other synchronized send from this object comes
     * between them.
     */
    @Override
    public synchronized void gameOver(String player) {
        if (Thread.currentThread() != runThread) {
            sendLine("ga:");
            try {
                ObjectOutputStream objOut = new ObjectOutputStream(output);
                objOut.writeObject(player);
                objOut.flush();
            } catch (Throwable t) {
                log("Error sending gameOver");
                t.printStackTrace();
            }
        }
    }

    @Override
    public void cardsExchanged(int value) {
        if (Thread.currentThread() != runThread) {
            sendLine("ex: " + value);
        }
    }

    /**
     * Intentionally does nothing for this listener event.
     */
    @Override
    public void update() {
    }

    /**
     * Server side only. A null boardFile aborts before anything is sent and before the controller
     * is kept. Otherwise the OPS: line is followed by the serialized options, and this connection
     * then starts listening to the game state.
     */
    public synchronized void startGame(GameController controller, LuxOptions options) {
        if (server == false) {
            log("Lux -> A client tried to start a game!");
            Thread.dumpStack();
            return;
        }

        try {
            if (options.boardFile == null) {
                log("tried to send ops with a null boardfile");
                return;
            }
            sendLine("OPS:");
            ObjectOutputStream objOut = new ObjectOutputStream(output);
            objOut.writeObject(options);
            objOut.flush();
        } catch (Throwable t) {
            log("NetCon -> exception sending ops");
            t.printStackTrace();
        }

        this.game = controller;
        game.gameState.addListener(this);
    }

    /**
     * Can run more than once: from run, from a failed send, or from a received KILL:. Each close
     * sits in its own try, so one failure does not stop the others.
     */
    public synchronized void disconnect() {
        if (game != null && game.gameState != null) {
            game.gameState.removeListener(this);
        }
        closed = true;

        // sendLine does not call disconnect again when sending KILL: fails, which keeps this call
        // from recursing.
        sendLine("KILL:"); // if they are not already disconnected, then tell them.
        if (host != null) {
            host.onConnectionClosed(this);
        }

        try {
            input.close();
        } catch (Exception e) {
        }
        try {
            output.close();
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
        runThread = null;
    }

    /**
     * Writes the line plus "\n" as UTF-8 and flushes. Any failure disconnects the link, except
     * when the line is KILL:, since disconnect sends that line itself.
     */
    synchronized void sendLine(String line) {
        try {
            output.write((line + "\n").getBytes("UTF-8"));
            output.flush();
        } catch (SocketException t) {
            if ("KILL:".equals(line) == false) {
                disconnect();
            }
        } catch (Throwable t) {
            log("Lux -> caught (" + t + ") in encodeln()");
            if ("KILL:".equals(line) == false) {
                disconnect();
            }
        }
    }

    /**
     * Reads one byte at a time until a CR or LF, buffering the raw bytes and decoding them as
     * UTF-8 at the end, so multi-byte characters stay whole. Returns null on end of stream or on
     * any exception.
     */
    private String readLine() {
        String line = "";
        try {
            boolean stop = false;
            while (stop == false) {
                int b = input.read();
                if (b == -1) {
                    log("Lux -> read() got a -1 (EOS) buf=" + bufferToString());
                    return null;
                } else {
                    char c = (char) b;
                    if (c != '\r' && c != '\n') {
                        appendByte((byte) b);
                    } else {
                        stop = true;
                    }
                }
            }
            line = bufferToString();
        } catch (Throwable t) {
            return null;
        }

        return line;
    }

    private void resetBuffer() {
        bufferLength = 0;
    }

    private void appendByte(byte eightBits) {
        // When full, the buffer doubles: 20 to 40 to 80, and so on.
        if (bufferLength == buffer.length) {
            byte newBuffer[] = new byte[buffer.length * 2];
            for (int i = 0; i < buffer.length; i++) {
                newBuffer[i] = buffer[i];
            }
            buffer = newBuffer;
        }
        buffer[bufferLength] = eightBits;
        bufferLength++;
    }

    private String bufferToString() {
        String out = "";
        try {
            // On a decoding error the result stays empty; the buffer is reset either way.
            out = new String(buffer, 0, bufferLength, "UTF-8");
        } catch (Exception e) {
        }
        resetBuffer();
        return out;
    }

    @Override
    public String toString() {
        // Used as the prefix of every log line. The client form reads the host's nickname, which
        // fails once run has cleared host, and the catch covers that.
        if (server) {
            return "<NetCon - Server-side of " + remoteName + ">";
        } else {
            try {
                return "<NetCon - Client-side of " + host.getNickname() + ">";
            } catch (Exception e) {
                return "<NetCon - Client-side infant>";
            }
        }
    }

    public String getRemoteName() {
        return remoteName;
    }

    public String getRemoteIp() {
        // Falls back to "null-IP" once the socket has been cleared at the end of run.
        if (socket != null && socket.getInetAddress() != null) {
            return socket.getInetAddress().getHostAddress();
        } else {
            return "null-IP";
        }
    }

    String getUserKey() {
        return userKey;
    }

    void log(Object s) {
        System.out.println(this + " " + s);
        System.out.flush();
    }

    /**
     * Logs the message, then reports it on a separate low-priority thread. The report carries the
     * message, this peer's IP, user key (empty when none), remote name and side as URL-encoded
     * query values; any failure is ignored.
     */
    private void reportSuspicious(String message) {
        log("Oopsalon?!?!?! - " + message);
        new Thread() {

            @Override
            public void run() {
                setPriority(MIN_PRIORITY);
                try {
                    String url = "https://game-host.example/lux/alert.php?message=" + URLEncoder.encode(message)
                            + "&attackerIP=" + URLEncoder.encode(getRemoteIp())
                            + "&attackerKey=" + URLEncoder.encode(getUserKey() == null ? "" : getUserKey())
                            + "&attackerNick=" + URLEncoder.encode(remoteName)
                            + "&server=" + server;
                    AppInfoLog.fetchUrl(url);
                } catch (Exception e) {
                }
            }
        }.start();
    }

    boolean isGuestOnly() {
        return guestOnly;
    }

    /**
     * Derived from the remote name on each call, the same way the TEAMCHAT1: branch tags team
     * chat.
     */
    public String getTeamName() {
        return Announcer.teamTag(getRemoteName());
    }
    
    /**
     * Passing false locks guest status and forces guestOnly on. Passing true removes the lock but
     * leaves the current guestOnly value as it is.
     */
    public void setFullAccess (boolean fullAccess) {
        guestLocked = !fullAccess;
        if (!guestOnly && guestLocked) {
            guestOnly = true;
        }
    }

    public int getTeam() {
        return team;
    }

    public void setTeam(int team) {
        this.team = team;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }
    
}
