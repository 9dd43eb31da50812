/*
 * Runs one end of a game network link on its own thread, either the host's side of one client or a
 * client's side of the host. The thread performs a line-based handshake that exchanges protocol
 * versions and names, reads header lines until a blank line, then loops reading newline-terminated
 * UTF-8 commands and dispatching each through decode to the shared NetBoss and the game
 * controller. As a view observer it also turns local board changes into outgoing command lines,
 * but skips changes made on its own listening thread so that received moves are not echoed back.
 * Game options and game-over text travel as serialized objects directly after their marker lines
 * on the same socket stream, and kill tears the link down from either side.
 */
package com.sellaza.lux.net;

import com.sellaza.lux.Card;
import com.sellaza.lux.Country;
import com.sellaza.lux.LuxObserver;
import com.sellaza.lux.LuxOptions;
import com.sellaza.lux.gui.GameControllerAbstract;
import com.sellaza.lux.gui.GameControllerGUI;
import com.sellaza.lux.gui.LuxController;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor starts the thread, so the handshake, reading and decoding all happen on it,
 * while observer callbacks and startGame arrive on other threads and write through the
 * synchronized encodeln.
 */
public class NetConnection extends Thread implements LuxObserver {

    /**
     * Protocol version sent in the connect line; the host turns away clients below it and a client
     * drops a host below it.
     */
    private static final float networkVersion = 2.5f;

    // Classes that may appear in a received game options object.
    private static final String OPTIONS_FILTER = "com.sellaza.**;java.lang.*;java.util.*;java.awt.*;!*";

    // Only plain strings are expected in a received game over text.
    private static final String TEXT_FILTER = "!*";

    /**
     * Reads objects, resolving only the classes a filter pattern list allows (Java 8 has no
     * ObjectInputFilter). Patterns are tried in order: "a.b.**" is package a.b and its
     * subpackages, "a.b.*" package a.b only, "*" any class, and a leading '!' rejects. Arrays are
     * judged by their element class; primitive arrays and classes no pattern matches are allowed.
     */
    private static class FilteredObjectInputStream extends ObjectInputStream {
        /**
         * The pattern list is split on ';' and tried in order, so the first match decides; with
         * OPTIONS_FILTER, classes in com.sellaza and its subpackages or directly in java.lang,
         * java.util or java.awt resolve, and anything else reaches the trailing "!*".
         */
        private final String[] patterns;

        /**
         * super(in) reads the serialization stream header at once, so an instance may only be made
         * when the sender's object data follows on the socket, and it blocks until that header
         * arrives.
         */
        FilteredObjectInputStream(InputStream in, String filter) throws IOException {
            super(in);
            patterns = filter.split(";");
        }

        @Override
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Called for each class descriptor in the stream; strings are not written as class
            // descriptors, so TEXT_FILTER's lone "!*" still lets a plain String through while
            // rejecting any other object.
            String name = desc.getName();
            // Array names look like "[[Ljava.util.List;" or "[I": the text after the last '[' is
            // kept, a single letter is a primitive element type and resolves at once, otherwise
            // the leading 'L' and trailing ';' are cut to leave "java.util.List".
            if (name.startsWith("[")) {
                name = name.substring(name.lastIndexOf('[') + 1);
                if (name.length() == 1)
                    return super.resolveClass(desc);
                name = name.substring(1, name.length() - 1);
            }
            for (int i = 0; i < patterns.length; i++) {
                // The '!' is removed for matching and checked again afterwards to choose between
                // rejecting and accepting.
                String pattern = patterns[i].startsWith("!") ? patterns[i].substring(1) : patterns[i];
                boolean matches;
                // For "com.sellaza.**" two characters are cut, leaving the prefix "com.sellaza.",
                // which matches at any depth; for "java.util.*" the prefix is "java.util." and no
                // '.' may follow it, so "java.util.ArrayList" matches but a class in
                // java.util.concurrent does not.
                if (pattern.endsWith(".**"))
                    matches = name.startsWith(pattern.substring(0, pattern.length() - 2));
                else if (pattern.endsWith(".*"))
                    matches = name.startsWith(pattern.substring(0, pattern.length() - 1))
                            && name.indexOf('.', pattern.length() - 1) == -1;
                else
                    matches = pattern.equals("*") || pattern.equals(name);
                // A matching rejecting pattern throws InvalidClassException, which aborts
                // readObject; a matching accepting pattern ends the search.
                if (matches && patterns[i].startsWith("!"))
                    throw new InvalidClassException(name, "rejected by the filter");
                if (matches)
                    break;
            }
            // Reached both for accepted names and for names that no pattern matched.
            return super.resolveClass(desc);
        }
    }

    /**
     * Taken from the client's "remote-version:" header; only stored here.
     */
    private float remoteLuxVersion;
    private NetBoss netBoss;
    private GameControllerAbstract control;
    /**
     * Set by run to the thread that decodes input; the observer methods compare against it to tell
     * changes that decode just applied from local ones.
     */
    private Thread listenThread;
    /**
     * True only while forceClientEndTurn runs on the listening thread, so the army changes it
     * makes are still sent.
     */
    private boolean forcingTurnEnd = false;

    // Information about the remote lux
    private boolean readingHeaders;
    private String remoteName;
    boolean guestOnly;
    /**
     * Received in the "userKey:" header on the host side, passed to registerConnection and
     * returned by userKey().
     */
    private String remoteUserKey;
    /**
     * True for the host's end of a link; it picks the handshake role and decides which commands
     * are accepted, reported or forwarded.
     */
    private boolean server;
    /**
     * Ends the main read loop once kill sets it.
     */
    private boolean killed = false;
    private boolean moderator = false;

    // Network variables
    private Socket sock;
    private OutputStream out;
    private InputStream in;
    /**
     * Between "userListStart:" and "userListEnd:", "tra: 4" entries are also collected into
     * playerList, which is handed to NetBoss at the end and reset; it stays null if no entry
     * arrived.
     */
    private boolean acceptPlayerList = false;
    private List playerList;

    public NetConnection(Socket s, NetBoss netBoss, boolean server) {
        this(s, netBoss, server, false);
    }

    /**
     * Fields are assigned before start() because the new thread reads them immediately.
     */
    public NetConnection(Socket s, NetBoss netBoss, boolean server, boolean guestOnly) {
        super("NetConnection-" + (server ? "server-side" : "client-side"));
        sock = s;
        this.netBoss = netBoss;
        this.server = server;
        this.guestOnly = guestOnly;
        start();
    }

    public String name() {
        return remoteName;
    }

    /**
     * Returns "null-IP" when there is no socket, as after run's cleanup, or when the socket has no
     * address.
     */
    public String ip() {
        if (sock != null && sock.getInetAddress() != null) {
            return sock.getInetAddress().getHostAddress();
        } else {
            return "null-IP";
        }
    }

    @Override
    public void run() {
        listenThread = Thread.currentThread();
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();

            // Handshake and mutual network version disclosure.
            String input;
            // The host expects a first line "LUXCONNECT-<version>:<name>"; 11 is the length of
            // "LUXCONNECT-", so "LUXCONNECT-2.5:host" gives version 2.5 and name "host".
            if (server) {
                // make sure incoming string is a Lux connection (or at least thinks it is) - Lux-style, or LuxTracker-style
                String input1 = readLine();
                if (input1 != null && input1.startsWith("LUXCONNECT-")) {

                    // Check to see if Client Lux is using a compatible version
                    float remoteVersion = Float.parseFloat(input1.substring(11, input1.indexOf(":")));
                    if (remoteVersion < networkVersion) {
                        // An older client gets a connect line echoing its own version and then
                        // notices in two text styles, and is closed before it is registered.
                        encodeln("LUXCONNECT-" + remoteVersion + ":" + netBoss.name());
                        encodeln("<< " + Translator.getString("oldVersion") + " >>");
                        encodeln("<< " + Translator.getString("goDownload") + " >>");
                        encodeln("\u2731 " + Translator.getString("oldVersion") + " \u2731");
                        encodeln("\u2731 " + Translator.getString("goDownload") + " \u2731");
                        sock.close();
                        return;
                    } else {
                        encodeln("LUXCONNECT-" + networkVersion + ":" + netBoss.name());
                    }
                    remoteName = input1.substring(input1.indexOf(":") + 1);

                    // Header lines such as "userKey: ..." are decoded until an empty line, and
                    // registration waits for that so the received key can be passed along.
                    input = readLine();
                    // Receive other meta-information about the client
                    readingHeaders = true;
                    while (!"".equals(input.trim())) {
                        decode(input);
                        input = readLine();
                    }
                    readingHeaders = false;

                    //The user details have been dealt with, register the connection
                    netBoss.registerConnection(this, remoteUserKey);

                    // See if the client has a more recent version number.
                    if (networkVersion < remoteVersion) {
                        // A newer client is still accepted; only a local warning is printed.
                        netBoss.println("\u2731 Warning: Client '" + remoteName +
                                "' is using a version of Lux with a more recent network protocol"
                                + " \u2731");
                        netBoss.println("\u2731 To update to the latest version go to http://game-maker.example \u2731");

                        debug("Lux -> Warning: Client '" + remoteName +
                                "' is using a more recent networkVersion. They have "
                                + remoteVersion + " and we have " + networkVersion);
                    }
                } else if (input1 != null && input1.startsWith("LUXTRACKER-")) {
                    // A line with the other recognised prefix gets a fixed verify reply and is
                    // closed without registration; any other first line is closed silently.
                    encodeln("LUXTRACKER-0.1:verify");
                    sock.close();
                    return;
                } else {
                    //The incoming communication is some unidentified communication. Kill the connection.
                    sock.close();
                    return;
                }
            } else {
                // The client announces itself first and expects the host's connect line in reply;
                // anything else aborts before registration.
                encodeln("LUXCONNECT-" + networkVersion + ":" + netBoss.name());
                input = readLine();
                if (input == null || !input.startsWith("LUXCONNECT-")) {
                    netBoss.println("\u2731 " + Translator.getString("Error") + " \u2731");
                    debug("\u2731 Bad negotiation: Aborting connection \u2731");
                    sock.close();
                    return;
                }
                remoteName = input.substring(input.indexOf(":") + 1);
                // Registered before the version check, so an older host is dropped through kill,
                // which reports the lost connection to NetBoss.
                netBoss.registerConnection(this);

                float remoteVersion = Float.parseFloat(input.substring(11, input.indexOf(":")));
                if (remoteVersion < networkVersion) {
                    netBoss.println("\u2731 " + Translator.getString("badHostVersion") + " \u2731");
                    kill();
                    return;
                } else if (remoteVersion != networkVersion) {
                    debug("Lux -> Warning: '" + remoteName +
                            "' is using a different networkVersion. They have "
                            + remoteVersion + " and we have " + networkVersion);
                }

                // Send some optional information.
                encodeln("userKey: " + (LuxController.getInstance().sharewareVersion ? "" : Prefs.getUserKey()));
                // The empty line sent last ends the host's header loop; the headers before it are
                // the user key (empty in shareware mode), the optional guest flag and the remote
                // version.
                if (guestOnly)
                    encodeln("guestOnly: true");
                encodeln("remote-version: 6.11");
                encodeln("");
            }

            // Main listening loop.
            while (!killed) {
                // Null means end of stream or a read error; kill sets killed, which ends the loop.
                input = readLine();
                if (input == null) {
                    kill();
                } else {
                    // A failing command line is logged and skipped, so one malformed line does not
                    // drop the link.
                    try {
                        decode(input);
                        // On the host, every decoded line from this client is reported to the
                        // world under the client's name, including lines that were not moves.
                        if (server && control != null && control.world != null) {
                            control.world.commandFromPlayer(remoteName);
                        }
                    } catch (Throwable t) {
                        debug("decode failed with input of (" + input + "): " + t);
                        t.printStackTrace();
                    }
                }
            }
            in.close();
            out.close();
            sock.close();

        } catch (Throwable e) {
            debug("netConnection.run caught an exception");
            e.printStackTrace();
            if (!server) {
                netBoss.println("\u2731 Connection " + Translator.getString("Error") + " \u2731");
            }

        }
        // Runs after both the normal loop exit and exceptions; kill's "KILL:" send then fails on
        // the closed socket without calling kill again.
        kill();

        // make sure streams and such are cleaned up
        try {
            sock.close();
        } catch (Exception e) {
        }
        // Drops the references so the finished thread keeps no socket, controller or NetBoss;
        // toString and late callers must cope with these being null.
        sock = null;
        listenThread = null;
        control = null;
        netBoss = null;
    }

    /**
     * Dispatches on the first space-separated token; the fixed substring offsets below are the
     * token length plus one space, such as 6 for "CHAT: " and 7 for "EMOTE: ". Game commands use
     * control, so they assume game options have already arrived.
     */
    public void decode(String command) {
        String params[] = StringTool.tokenize(command, " ");
        if (params.length == 0)
            return;
        if (params[0].equals("CHAT:")) {
            if (server) {
                // The host accepts a chat only when its text starts with this connection's own
                // name and ": ", so a client cannot speak under another name.
                if (command.substring(6).startsWith(name() + ": ")) {
                    netBoss.recieveChat(command.substring(6), name());
                } else {
                    hackAttempt("A client sent a chat with the wrong name: " + command);
                }
            } else {
                // Clients take the sender name from the text before the first ": " after the
                // token; a chat without one gets an empty name.
                int nameEnd = command.indexOf(": ", 6);
                if (nameEnd == -1) {
                    netBoss.recieveChat(command.substring(6), "");
                } else {
                    netBoss.recieveChat(command.substring(6), command.substring(6, nameEnd));
                }
            }
        } else if (params[0].equals("EMOTE:")) {
            if (server) {
                if (command.substring(7).startsWith(name() + " ")) {
                    // Offset is token length plus name length plus two spaces: for "EMOTE: p1
                    // waves" from "p1" it is 6 + 2 + 2 = 10, leaving "waves". The SMOTE, HMOTE and
                    // ZMOTE branches below use the same check and offset.
                    netBoss.recieveServerSideEmote(name(), command.substring(params[0].length() + name().length() + 2));
                } else {
                    hackAttempt("Emote sent with the wrong name: " + command);
                }
            } else {
                // On clients the whole text after the token goes to NetBoss without a name check.
                netBoss.recieveClientSideEmote(command.substring(7));
            }
        } else if (params[0].equals("SMOTE:")) {
            if (server) {
                if (command.substring(7).startsWith(name() + " ")) {
                    netBoss.recieveServerSideSEmote(name(), command.substring(params[0].length() + name().length() + 2));
                } else {
                    hackAttempt("SEmote sent with the wrong name: " + command);
                }
            } else {
                netBoss.recieveClientSideSEmote(command.substring(7));
            }
        } else if (params[0].equals("HMOTE:")) {
            if (server) {
                if (command.substring(7).startsWith(name() + " ")) {
                    netBoss.recieveServerSideHEmote(name(), command.substring(params[0].length() + name().length() + 2));
                } else {
                    hackAttempt("HEmote sent with the wrong name: " + command);
                }
            } else {
                netBoss.recieveClientSideHEmote(command.substring(7));
            }
        } else if (params[0].equals("ZMOTE:")) {
            if (server) {
                if (command.substring(7).startsWith(name() + " ")) {
                    netBoss.recieveServerSideZEmote(name(), command.substring(params[0].length() + name().length() + 2));
                } else {
                    hackAttempt("ZEmote sent with the wrong name: " + command);
                }
            } else {
                netBoss.recieveClientSideZEmote(command.substring(7));
            }
        } else if (params[0].equals("clientCommand:")) {
            // 15 is the length of "clientCommand: "; the rest is handed to NetBoss together with
            // this connection.
            String clientCommand = command.substring(15);
            netBoss.takeClientCommand(clientCommand, this);
        }
        // Communication tokens.
        else if (params[0].equals("tra:")) {
            // The second token selects the message kind; in kinds 1 and 2 the third token is a
            // translation key.
            if (params[1].equals("1"))          // a single translated message
            {
                netBoss.println("\u2731 " + Translator.getString(params[2]) + " \u2731");
            } else if (params[1].equals("2"))   // a single translated message, forwarded by the server
            {
                netBoss.println("\u2731 " + Translator.getString(params[2]) + " \u2731");
                // Kind 2 is printed locally and, on the host, passed unchanged to sendToAll.
                if (server) {
                    debug("forwarding along message: " + command);
                    netBoss.sendToAll(command);                                  // set out to all clients
                }
            } else if (params[1].equals("3"))   // a message tailed by command tokens of arbitrary number (ex: ":hasjoined:")
            {
                // 7 skips "tra: 3 "; translateTokens expands the ":token:" markers in the rest.
                netBoss.println("\u2731 " + Translator.translateTokens(command.substring(7)) + " \u2731");

                // do we need to play a sound for someone joining?
                if (command.endsWith(":hasjoined:") || command.endsWith(":hasjoinedasguestonly:")) {

                    if (PrefsCache.playerJoinedSound) {
                        debug("playing sound for client");
                        NetBoss.joinSound.play();
                    }
                    // clients add the joined player to their player list
                    if (!server) {
                        // The name is the text between "tra: 3 " and " :hasjoined"; the guest
                        // variant contains that same marker, since ":hasjoinedasguestonly:" starts
                        // with ":hasjoined".
                        netBoss.addPlayerToList(command.substring(7, command.indexOf(" :hasjoined")));
                    }
                }

                if (server) {
                    debug("forwarding along message: " + command);
                    netBoss.sendToAll(command);
                }
            } else if (params[1].equals("4"))  // player list entry
            {
                // Collect the name only while a player list is being received.
                if (acceptPlayerList) {
                    if (playerList == null)
                        playerList = new ArrayList();
                    // 40 and 91 are the codes of '(' and '['; an absent character gives -1 - 1 =
                    // -2, so '[' is only used when found past index 1, and then it wins over '('.
                    // The name runs from index 10 to just before that character.
                    int nameEndPosition = command.lastIndexOf(40) - 1; // name ends before the '('
                    int nameEndPositionTeams = command.lastIndexOf(91) - 1; // or before the '[' of a team
                    if (nameEndPositionTeams > 0)
                        nameEndPosition = nameEndPositionTeams;
                    playerList.add(command.substring(10, nameEndPosition).trim());
                }
                netBoss.println(Translator.translateTokens(command.substring(7)));
            }
        } else if (params[0].equals("sco:")) {
            // A change the world refuses is answered with the country's current owner, so the
            // sender corrects its board; the "sca:" branch does the same with armies.
            if (!control.world.setCountryOwnerFromNetwork(Integer.parseInt(params[1]), Integer.parseInt(params[2]),
                    remoteName)) {
                debug("A setcountryowner command was not accepted by the world: " + control.world);
                encodeln("sco: " + Integer.parseInt(params[1]) + " " + control.world.countries[Integer.parseInt(params[1])].getOwner());
            }
        } else if (params[0].equals("sca:")) {
            if (!control.world.setCountryArmiesFromNetwork(Integer.parseInt(params[1]), Integer.parseInt(params[2]),
                    remoteName)) {
                encodeln("sca: " + Integer.parseInt(params[1]) + " " + control.world.countries[Integer.parseInt(params[1])].getArmies());
            }
        } else if (params[0].equals("sc:")) {
            // The selection is shown only if the world currently accepts commands from this remote
            // name.
            if (control.world.acceptNetworkCommandFrom(remoteName)) {
                control.viewManager.selectCountry(Integer.parseInt(params[1]));
            }
        } else if (params[0].equals("ex:")) {
            control.viewManager.explode(Integer.parseInt(params[1]));
        } else if (params[0].equals("gt:")) {
            // On the master the player number is ignored and the world decides whether the remote
            // player's turn really ends; clients follow the master's number.
            if (control.masterControl) {
                // Only master can actually end a player turn.
                control.world.validateRemotePlayerTurnEnd(remoteName);
            } else {
                int gotoPlayer = Integer.parseInt(params[1]);
                // Same player: gotoPlayer is called again. Different player while the local GUI
                // controls the current player in phase 3: the local turn is ended through
                // forceClientEndTurn, and that branch does not call gotoPlayer itself.
                if (gotoPlayer == control.world.currentPlayer) {
                    debug("got a go to player " + params[1] + " when currentPlayer = " + control.world.currentPlayer);
                    control.world.gotoPlayer(gotoPlayer);
                } else if (control.ops.guiControl[control.world.currentPlayer] && control.world.gamePhase == 3) {
                    // We think that we have to end our turn, but the master is disagreeing!
                    debug("client thinks that master is ending his turn");
                    forcingTurnEnd = true;
                    ((GameControllerGUI) control).forceClientEndTurn();
                    forcingTurnEnd = false;
                    yield();
                } else {
                    control.world.gotoPlayer(gotoPlayer);
                }
            }

        } else if (params[0].equals("nr:")) {
            // Round increments go only from host to clients; a host receiving one reports it and
            // stops.
            if (server) {
                hackAttempt("nr sent to the server");
                return;
            } else {
                control.world.incrementGameRound();
            }
        } else if (params[0].equals("ga:"))   // gameover
        {
            // The serialized String follows the "ga:" line directly on the raw stream; TEXT_FILTER
            // admits only strings, and the text is shown only if the local world agrees the game
            // is over.
            try {
                ObjectInputStream p = new FilteredObjectInputStream(in, TEXT_FILTER);
                String gameOverText = (String) p.readObject();
                if (control.world.gameOver()) {
                    control.viewManager.gameOver(gameOverText);
                } else {
                    hackAttempt("gameover sent out-of-place");
                }
            } catch (Throwable e) {
                hackAttempt("ga was decoded with an error: " + SS.getStackTrace(e));
            }
        } else if (params[0].equals("OPS:")) {
            try {
                // The first options received create a new GUI controller and later ones are
                // applied to the existing one; waitForWorldCreation blocks this thread, so no
                // further lines are read until the world exists.
                ObjectInputStream p = new FilteredObjectInputStream(in, OPTIONS_FILTER);
                LuxOptions options = (LuxOptions) p.readObject();
                if (options.boardFile == null) {
                    debug("Lux -> netConnection got some ops with a null boardFile");
                }
                if (control == null) {
                    control = new GameControllerGUI(options, false, netBoss);
                } else {
                    control.takeNewOps(options);
                }
                netBoss.setControl(control);
                control.viewManager.addObserver(this);
                waitForWorldCreation();
                netBoss.showIntroInformation();
            } catch (Throwable e) {
                // Errors here, filter rejections included, are printed and logged, and the link
                // stays open.
                netBoss.println("\u2731 " + Translator.getString("Error") + " recieving game options" + " \u2731");
                debug("\u2731 ERROR recieving game options \u2731");
                e.printStackTrace(System.out);
            }
        } else if (params[0].equals("KILL:")) {
            kill();
        } else if (params[0].equals("PASSVOTE:")) {
            control.recieveVote("true".equals(params[1]));
        } else if (params[0].equals("PLAYERLIST:")) {
            // PLAYERLIST asks NetBoss to send its list to this connection, while CINFO replies
            // with a kind-3 message carrying NetBoss's status text.
            netBoss.sendPlayerList(this);
        } else if (params[0].equals("CINFO:")) {
            encodeln("tra: 3 " + netBoss.buildStatusText());
        } else if (params[0].equals("userListStart:")) {
            acceptPlayerList = true;
        } else if (params[0].equals("userListEnd:")) {
            acceptPlayerList = false;
            netBoss.takePlayerList(playerList);
            playerList = null;
        } else if (params[0].equals("wakeMaster:")) {
            control.world.resumeWorldThread();
        } else if (params[0].equals("setGamePhase:")) {
            // Phase and round are pushed by the master, so only non-master controllers accept
            // them; the master reports the attempt.
            if (control.masterControl) {
                hackAttempt("setGamePhase was sent to masterControl");
            } else {
                control.world.gamePhase = Integer.parseInt(params[1]);
            }
        } else if (params[0].equals("setGameRound:")) {
            if (control.masterControl) {
                hackAttempt("setGameRound was sent to masterControl");
            } else {
                control.world.gameRound = Integer.parseInt(params[1]);
            }
        } else if (params[0].equals("rate:")) {
            try {
                String hostName = remoteName;
                if (params.length > 2) {
                    // With more than two tokens the host name is everything after the first space
                    // from index 7: "rate: x some host" gives "some host"; otherwise the remote
                    // name is used, URL-encoded as UTF-8.
                    hostName = command.substring(command.indexOf(" ", 7) + 1);
                }
                netBoss.println("\u2731 " + Translator.getString("hostcausesproblems") + " ``lux/rankings/hosts/rate.php?host=" + URLEncoder.encode(hostName, "UTF-8") + "`" + Translator.getString("hostcausesproblemsLinkText") + "`" + " \u2731");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // plain-text join messages, as sent by older versions of Lux.
        else if (command.startsWith("\u2731 ")) {
            netBoss.println(command);
            if (command.endsWith(" has joined \u2731") || command.endsWith(" has joined with guest only status \u2731")) {
                if (PrefsCache.playerJoinedSound) {
                    debug("playing sound for client 2");
                    NetBoss.joinSound.play();
                }
                // clients add the joined player to their player list
                if (!server) {
                    netBoss.addPlayerToList(command.substring(2, command.indexOf(" has joined")));
                }
            }

            if (server) {
                debug("forwarding along message: " + command);
                netBoss.sendToAll(command);
            }
        } else if (params[0].equals("takeOverPlayer:")) {
            debug(command);
            // The index picks the player slot, and the announcement uses that slot's name from the
            // game options.
            int playerIndex = Integer.parseInt(params[1]);
            control.takeOverPlayer(playerIndex);
            netBoss.println("\u2731 " + Translator.getString("takeOver") + " " + control.ops.playerNames[playerIndex] + " \u2731");
        } else if (params[0].equals("giveUpPlayer:")) {
            debug(command);
            if (control.masterControl) {
                hackAttempt("giveUpPlayer was sent to masterControl");
            } else {
                int playerIndex = Integer.parseInt(params[1]);
                control.giveUpPlayer(playerIndex);
            }
        } else if (params[0].equals("incrementCardSetValue:")) {
            // The host relays card set increments with echoToOthers, which is given this
            // connection as the sender.
            control.ops.cardSequence.incrementCardSetValue();
            control.cardsWereCashed();
            if (server) {
                netBoss.echoToOthers(this, command);
            }
        } else if (params[0].equals("cardFromPlayerToDeck:")) {
            // Parse or world errors are only logged, and the host relays the line regardless.
            try {
                int player = Integer.parseInt(params[1]);
                int countryCode = Integer.parseInt(params[2]);
                int symbol = Integer.parseInt(params[3]);
                control.world.cardFromPlayerToDeck(player, countryCode, symbol);
            } catch (Exception e) {
                debug("Exception on token cardFromPlayerToDeck:");
            }

            if (server) {
                netBoss.echoToOthers(this, command);
            }
        } else if (params[0].equals("givePlayerCard:")) {
            // Cards are dealt only by the host, so a host receiving givePlayerCard reports it and
            // ignores it.
            if (server) {
                hackAttempt("givePlayerCard was sent to masterControl");
                debug("The host is being sent givePlayerCard. Reject it!");
            } else {
                int player = Integer.parseInt(params[1]);
                int countryCode = Integer.parseInt(params[2]);
                int symbol = Integer.parseInt(params[3]);
                control.world.givePlayerCardLocalWorld(player, new Card(countryCode, symbol));

                if (server) {
                    netBoss.echoToOthers(this, command);
                }
            }
        } else if (params[0].equals("guestOnly:")) {

            // A connection marked unplayable is put back into guest-only status and told so,
            // whatever it asked for; guestIn below does the same.
            if (notAllowedToPlay) {
                guestOnly = true;
                encodeln("tra: 3 You have guest-only status in this room and cannot play");
                return;
            }

            // Toggles status; nothing is announced while headers are read or when playerCanTalk
            // refuses this name.
            guestOnly = !guestOnly;
            if (!readingHeaders && netBoss.playerCanTalk(name())) {
                if (guestOnly) {
                    netBoss.printToAll("tra: 3 " + name() + " :guestOnlyOn:");
                } else {
                    netBoss.printToAll("tra: 3 " + name() + " :guestOnlyOff:");
                }
            }

            //	guestIn: leave guest-only status, if allowed
        } else if (params[0].equals("guestIn:")) {

            if (notAllowedToPlay) {
                guestOnly = true;
                encodeln("tra: 3 You have guest-only status in this room and cannot play");
                return;
            }

            // guestIn acts only when guest-only and guestOut only when not, so repeated requests
            // cause no duplicate announcements.
            if (guestOnly) {
                guestOnly = !guestOnly;
                if (netBoss.playerCanTalk(name())) {
                    netBoss.printToAll("tra: 3 " + name() + " :guestOnlyOff:");
                }
            }

            //	guestOut: enter guest-only status and notify everyone
        } else if (params[0].equals("guestOut:")) {

            if (!guestOnly) {
                guestOnly = !guestOnly;
                if (netBoss.playerCanTalk(name())) {
                    netBoss.printToAll("tra: 3 " + name() + " :guestOnlyOn:");
                }
            }
        } else if (params[0].equals("userKey:")) {
            // Only the host accepts a key; 9 is the length of "userKey: ".
            if (!server) {
                hackAttempt("userKey was sent to a client?!");
                debug("userKey was sent to a client?!");
                return;
            } else {
                remoteUserKey = command.substring(9);
            }

        } else if (params[0].equals("MUTE:")) {
            debug("server got a mute command: " + command);
            // The text after "MUTE: " is passed to toggleMute together with this connection's
            // name.
            netBoss.toggleMute(name(), command.substring(6));
        } else if (params[0].equals("hostQuitOnPurpose:")) {
            netBoss.hostQuitOnPurpose = true;
        } else if (params[0].equals("remote-version:")) {
            // A malformed number throws NumberFormatException out of decode.
            remoteLuxVersion = Float.parseFloat(params[1]);
        } else {
            debug("Lux -> Unknown network command: " + command);
        }
    }


    /**
     * Sends each country's owner and armies, every player's cards, then the current player, phase
     * and round; holding the monitor makes other threads' encodeln calls wait, so no other line
     * lands inside this sequence.
     */
    public synchronized void sendBoardState() {
        Country[] countries = control.world.countries;
        for (int i = 0; i < countries.length; i++) {
            encodeln("sco: " + i + " " + countries[i].getOwner());
            encodeln("sca: " + i + " " + countries[i].getArmies());
        }
        for (int p = 0; p < control.ops.playerNames.length; p++) {
            Card[] cards = control.world.getPlayerCards(p);
            for (int c = 0; c < cards.length; c++) {
                encodeln("givePlayerCard: " + p + " " + cards[c].getCode() + " " + cards[c].getSymbol());
            }
        }
        encodeln("gt: " + control.world.currentPlayer);
        encodeln("setGamePhase: " + control.world.gamePhase);
        encodeln("setGameRound: " + control.world.gameRound);
    }



    /**
     * Polls every 500 ms; interruptions and other errors are logged and polling goes on, so it
     * returns only when doneCreation is true.
     */
    private void waitForWorldCreation() {
        while (!control.doneCreation) {
            try {
                sleep(500);
            }
            catch (Throwable e) {
                debug("While waiting for LuxWorld to finish creation 3: " + e);
            }
        }
    }

    /**
     * Skipped on the listening thread because that change came from this connection's own decode
     * and would only be echoed back; selectCountry, gotoPlayer, gameOver and explode use the same
     * check.
     */
    public void setCountryOwner(int countryCode, int ownerCode) {
        if (Thread.currentThread() != listenThread) {
            encodeln("sco: " + countryCode + " " + ownerCode);
        }
    }

    public void setCountryArmies(int countryCode, int armies) {
        // Also sends during forcingTurnEnd, since the forced turn end changes armies on the
        // listening thread and the master must see them.
        if (forcingTurnEnd || Thread.currentThread() != listenThread) {
            encodeln("sca: " + countryCode + " " + armies);
        }
    }


    public void selectCountry(int code) {
        if (Thread.currentThread() != listenThread) {
            encodeln("sc: " + code);
        }
    }

    public void gotoPlayer(int player) {
        if (Thread.currentThread() != listenThread) {
            encodeln("gt: " + player);
        }
    }

    /**
     * Each call writes a fresh ObjectOutputStream with its own stream header, matching the one
     * FilteredObjectInputStream the receiver creates per "ga:" line; synchronized keeps other
     * lines from falling between marker and object.
     */
    public synchronized void gameOver(String endText) {
        if (Thread.currentThread() != listenThread) {
            encodeln("ga:");
            try {
                ObjectOutputStream p = new ObjectOutputStream(out);
                p.writeObject(endText);
                p.flush();
            } catch (Throwable e) {
                debug("Error sending gameOver");
                e.printStackTrace();
            }
        }
    }

    public void explode(int code) {
        if (Thread.currentThread() != listenThread) {
            encodeln("ex: " + code);
        }
    }

    /**
     * Observer callback with nothing to send.
     */
    public void reset() {
    }

    //
    //  Sends the game options to the client. Only valid on the host side.
    //
    public synchronized void startGame(GameControllerAbstract control, LuxOptions ops) {
        // Only the host sends options; a client calling this logs a stack trace and returns.
        if (!server) {
            debug("Lux -> A client tried to start a game!");
            dumpStack();
            return;
        }

        try {
            // Without a board file nothing is sent and, because of the return, this controller is
            // not attached either.
            if (ops.boardFile == null) {
                debug("tried to send ops with a null boardfile");
                return;
            }
            encodeln("OPS:");
            ObjectOutputStream p = new ObjectOutputStream(out);
            p.writeObject(ops);
            p.flush();
        } catch (Throwable e) {
            debug("NetCon -> exception sending ops");
            e.printStackTrace();
        }

        // Attached even when sending failed, so later world changes are still sent to this client.
        this.control = control;
        control.viewManager.addObserver(this);
    }


    // SHUTDOWN AND CLEANUP:

    public synchronized void kill() {
        // Stops observing first, sets killed, sends "KILL:" as a last notice, tells NetBoss and
        // closes everything, ignoring close errors. It can run more than once, as run calls it
        // again after its loop, and each call notifies NetBoss while netBoss is non-null.
        if (control != null && control.viewManager != null) {
            control.viewManager.removeObserver(this);
        }
        killed = true;
        encodeln("KILL:");
        if (netBoss != null) {
            netBoss.connectionLost(this);
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            out.close();
        } catch (Exception e) {
        }
        try {
            sock.close();
        } catch (Exception e) {
        }
        listenThread = null;
    }

    /**
     * Each message goes out as one UTF-8 line, flushed at once. Any failure kills the link, except
     * while sending "KILL:", which stops kill and encodeln from calling each other in a loop.
     */
    synchronized void encodeln(String message) {
        try {
            out.write((message+"\n").getBytes("UTF-8"));
            out.flush();
        } catch (SocketException e) {
            // Dead connection
            // It makes no sense to kill if KILL: is being sent.
            if (!"KILL:".equals(message)) {
                kill();
            }
        } catch (Throwable e) {
            debug("Lux -> caught (" + e + ") in encodeln()");

            // It makes no sense to kill if KILL: is being sent.
            if (!"KILL:".equals(message)) {
                kill();
            }
        }
    }

    // HELPER METHODS

    private String readLine() {
    	
        // Reads one byte at a time straight from the socket stream, so the serialized objects
        // after "OPS:" and "ga:" stay unread for the object readers. Either '\r' or '\n' ends a
        // line and neither is kept; null is returned at end of stream or on any error.
        try {
            boolean done = false;
            while (!done) {
                int next = in.read();
                if (next == -1) {
                    // The partial line is logged and the buffer is cleared by
                    // getStringFromByteBuffer.
                    debug("Lux -> read() got a -1 (EOS) buf=" + getStringFromByteBuffer());
                    return null;
                }
                if (((char) next == '\r') || ((char) next == '\n')) {
                    done = true;
                } else {
                    addByteToBuffer((byte) next);
                }
            }
            return getStringFromByteBuffer();
        }
        catch (Throwable t) {
        }
        return null;
    }

    /**
     * Reused across lines and grown by doubling; only the first byteBufferCount bytes are valid.
     */
    private byte[] byteBuffer = new byte[20];
    private int byteBufferCount = 0;

    private void clearByteBuffer() {
        byteBufferCount = 0;
    }

    private void addByteToBuffer(byte b) {
        // The 21st byte of a line triggers a copy into a 40-byte array, the 41st into 80, and so
        // on.
        if (byteBufferCount == byteBuffer.length) {
            byte[] newBuffer = new byte[byteBuffer.length * 2];
            for (int i = 0; i < byteBuffer.length; i++) {
                newBuffer[i] = byteBuffer[i];
            }
            byteBuffer = newBuffer;
        }

        byteBuffer[byteBufferCount] = b;
        byteBufferCount++;
    }

    private String getStringFromByteBuffer() {
        String result;
        try {
            // Bytes are decoded only once the whole line is collected, so a multi-byte UTF-8
            // character is never split; the count is reset afterwards either way.
            result = new String(byteBuffer, 0, byteBufferCount, "UTF-8");
        } catch (Exception e) {
            result = "";
        }
        clearByteBuffer();
        return result;
    }

    @Override
    public String toString() {
        if (server) {
            return "<NetCon - Server-side of " + remoteName + ">";
        } else {
            try {
                // After run's cleanup netBoss is null, the call throws, and the fallback text is
                // returned.
                return "<NetCon - Client-side of " + netBoss.name() + ">";
            } catch (Exception e) {
                return "<NetCon - Client-side infant>";
            }
        }
    }

    String userKey() {
        return remoteUserKey;
    }

    /**
     * Every log line is prefixed with toString, which names the side and the remote or local name.
     */
    void debug(Object o) {
        System.out.println(this + " " + o);
        System.out.flush();
    }

    /**
     * Logs the message and, on a separate minimum-priority thread, requests a remote alert page
     * with the message, remote IP, user key (empty when none), remote name and side; failures are
     * ignored, so decoding never waits on it.
     */
    private void hackAttempt(String message) {
        debug("Oopsalon?!?!?! - " + message);

        new Thread() {
            @Override
            public void run() {
                setPriority(Thread.MIN_PRIORITY);
                try {
                    URLTool.getURL("http://game-maker.example/lux/alert.php?message=" + URLEncoder.encode(message) +
                            "&attackerIP=" + URLEncoder.encode(ip()) +
                            "&attackerKey=" + URLEncoder.encode(userKey() == null ? "" : userKey()) +
                            "&attackerNick=" + URLEncoder.encode(remoteName) +
                            "&server=" + server);
                } catch (Exception e) {
                }
            }
        }.start();
    }

    boolean guestOnly() {
        return guestOnly;
    }

    // LuxTracker hook.
    public String getTeam() {
        // The team comes from a static lookup keyed by the remote name.
        return LuxTracker.getTeam(name());
    }
	
	private boolean notAllowedToPlay=false;
	/**
	 * setPlayable(false) marks the connection unplayable and forces guest-only status;
	 * setPlayable(true) clears the mark but leaves guestOnly unchanged.
	 */
	public void setPlayable(boolean value){
		notAllowedToPlay=!value;
		if(!guestOnly&&notAllowedToPlay){
			guestOnly=true;
		}
	}
	
	private int raw = 0;
	public int getRaw(){
		return raw;
	}
	public void setRaw(int newRaw){
		raw = newRaw;
	}

    public void setModerator(boolean value){
        this.moderator = value;
    }

    public boolean isModerator(){
        return moderator;
    }
}
