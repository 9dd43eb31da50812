/*
 * Runs one side of a networked game, either as the host that accepts many remote boards or as a
 * client joined to one host, and also drives that side's chat pane. Each constructor fixes the
 * role and starts a thread on run(): a client connects once, while a host binds a server socket
 * and turns every accepted socket into a NetConnection that is vetted by registerConnection before
 * it joins the connections list. Typed lines, stdin lines on a headless host and forwarded client
 * commands all pass through handleChatLine. Clients forward most slash commands to the host as
 * "clientCommand:" lines, and the host runs them through takeClientCommand with commandSender set
 * so replies go back to the requester. The host reorders connections to choose who gets a seat,
 * then startGameWithOptions seats players, rebuilds gameConnections and creates the ranking roster
 * that later joins, rankings and logging read.
 */
package com.sellaza.lux.net;

import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSChatAreaParent;
import com.sellaza.widgets.SSChatArea;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SoundEffect;
import com.sellaza.lux.CardSequence;
import com.sellaza.lux.ContinentSequence;
import com.sellaza.lux.GameControllerHeadless;
import com.sellaza.lux.Lux;
import com.sellaza.lux.LuxOptions;
import com.sellaza.lux.gui.GameControllerAbstract;
import com.sellaza.lux.gui.GameControllerGUI;
import com.sellaza.lux.gui.LuxController;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.lux.util.BoardHelper;
import com.sellaza.lux.util.CountryCluster;
import com.sellaza.lux.util.CountryIterator;
import com.sellaza.lux.util.CountryRoute;
import com.sellaza.lux.util.OrderedNeighborIterator;
import com.sellaza.tools.ArrayTool;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.LogFile;
import com.sellaza.tools.FileTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.Translator;
import com.sellaza.tools.TeamTally;
import com.sellaza.tools.StringTool;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;

/**
 * The Ne(twork)(B)oss manages the marriage between this GameControllerAbstract and the multiple NetConnections to the remote game boards.
 * 
 * @see NetConnection
 */
public class NetBoss implements Runnable, SSChatAreaParent {

	/**
	 * Wrap system notices shown in the chat. printToAll and replyToCommandSender add them around
	 * the translated text on the local side only, so the "tra:" lines sent over the wire carry no
	 * stars.
	 */
	public static final String STAR_PREFIX = "✱ ";
	public static final String STAR_SUFFIX = " ✱";
	
	/**
	 * Banners that frame emotes in the chat: diamonds frame Z-emotes, hearts frame H-emotes and
	 * notes frame S-emotes, both when the host shows an emote and when a client shows one relayed
	 * to it.
	 */
	public static final String diamondBanner = "◆◆◆◆";
	public static final String diamondBannerAlt = "◆◆◆◆";
	public static final String heartBanner = "♥♥♥";
	public static final String noteBanner = "♪♫";
	
	/**
	 * The game controller this side talks to. It is set through setControl or created by
	 * startGameWithOptions on the first game, and kill() sets it back to null. Many methods
	 * dereference it without a check, so they work only while a game exists.
	 */
	GameControllerAbstract control;
	/**
	 * Every remote connection this side knows of. On the host the order is significant:
	 * buildGameOptions hands seats to non-guest connections from the front, and getHostConnection
	 * treats the first non-guest as the host player. On a client the single connection to the host
	 * sits at index 0, which the client code addresses as connections.get(0).
	 */
	private Vector connections = new Vector();
	/**
	 * The connections that hold a seat in the current game, always a subset of connections.
	 * startGameWithOptions rebuilds it for each game, and giveGuestPlayer and restoreLostPlayer
	 * add to it when a guest takes over a seat in mid-game.
	 */
	private Vector gameConnections = new Vector();
	
	private String hostAddress;
	protected int port;
	private String nickname;
	
	/**
	 * Fixed by the constructor and never changed afterwards. Nearly every method branches on it,
	 * and several methods log and return when called on the wrong side.
	 */
	private boolean isServer = false;
	private SSChatArea chatPane;
	/**
	 * Records whether the titled chatterbox border is showing, so startChatterbox sets the border
	 * only once until clearChatterbox removes it.
	 */
	private boolean chatterboxOn;
	public boolean allowJoin = false;
	
	/**
	 * Set by kill(). It ends the accept loop in run() and keeps run() from registering with the
	 * tracker once a shutdown has begun.
	 */
	private boolean shuttingDown = false;
	private boolean publicRoom;
	/**
	 * The thread blocked in accept(), kept so kill() can interrupt it. It is null on a client,
	 * after a failed nickname check, and once run() has finished.
	 */
	private Thread runThread = null;
	private ServerSocket serverSocket;
	private LuxTracker registration;
	public String description;
	
	public static boolean maplock = true;
	private int silenceLevel = 0;   // 0=all chat shown, 1=enemy chat hidden, 2=all chat hidden
	
	/**
	 * One flag per seat, six in all. The field is static, so it is shared by every instance and
	 * outlives a NetBoss. setupTeams clears all six flags before reserving the seats of a robot
	 * team.
	 */
	public static boolean[] teamSlotsReserved = new boolean[6];
	
	// ranking support
	private PingRankings rankingRoster;
	/**
	 * The host's own rank figure from computeRankIndex, used only in shuffle mode 3. A negative
	 * value means no usable figure was returned, and ranking-based ordering is then skipped.
	 */
	private int rankIndex = 0;

	/**
	 * Upper limit on how many remote connections buildGameOptions seats. /maxclients sets it and
	 * clamps it to the range 0 to 6.
	 */
	private int maxNetworkPlayers = 6;
	
	private static SoundEffect chatSound = new SoundEffect("chat.wav");
	static SoundEffect joinSound = new SoundEffect("joinNetwork.wav");
	
	/**
	 * On the host this says whether the host itself sits out; on a client it is the guest status
	 * passed to the NetConnection at connect time. On the host it is toggled by /guest, /gin and
	 * /gout, and buildGameOptions can turn it on when six higher-ranked players are present.
	 */
	private boolean guestOnly;
	/**
	 * IP addresses refused at join time. It stays null until the first /ban and goes back to null
	 * on /clearban, so every reader checks for null first.
	 */
	private Vector banList;
	/**
	 * Seat name of the last game's winner, recorded by promoteWinner. isWinnerConnection compares
	 * it against connection names while ignoring case, for the winner-picks /map rule.
	 */
	public String winnerName;
	/**
	 * Set on a client when the host says it ended the game on purpose, so losing the host is
	 * not reported as a lost connection.
	 */
	public boolean hostQuitOnPurpose = false;
	
	/**
	 * Lowercased names put on mute for everyone by /megamute. Each broadcast drops a sender found
	 * here, and playerCanTalk also consults this list.
	 */
	private Vector muteList = new Vector();
	/**
	 * Marker value that means "muted" in muteMap. Any other value, including a missing entry,
	 * means not muted, so toggleMute can unmute simply by storing a fresh Object.
	 */
	private Object muteToken = new Object();
	/**
	 * Per-listener mutes, keyed by the listener's name joined directly to the muted sender's name.
	 * For example, when Bob mutes Ann the key is "BobAnn" and the value is muteToken; muting her a
	 * second time replaces the value with a new Object.
	 */
	private Hashtable muteMap = new Hashtable();
	

	/**
	 * Output of setNetworkKey. addRankings does nothing while this is still null.
	 */
	private String cipherOutput = null;
    /**
     * Index table for rotateChar: each lowercase letter stands for its position 0 to 25.
     */
    char[] alphabet = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
    /**
     * Read one character per input position by setNetworkKey, so it must be at least as long as
     * any string passed there.
     */
    String cipherKey = "placeholdercipherkeyplaceholdercipherkeyplaceholdercipherkey";

	/**
	 * Client-side copy of the host's name list, used for tab completion. It stays null until
	 * takePlayerList supplies it, and until then getCompletionFor declines to complete names.
	 */
	private List hostCompletionNames;

	/**
	 * The remote connection whose command is being run right now. takeClientCommand sets it only
	 * for the length of one dealWithCommand call, and null means the local user typed the command.
	 * replyToCommandSender and the permission checks in bootPlayer and /ban read it.
	 */
	private NetConnection commandSender;
	
	
	/**
	 * Joins a host at hostAddress:port, and nominally sets nicknamed to the given name and guesting ability.<p>
	 * 
	 * The host may change its own name, and may change the guesting ability on the server, for this 
	 * connection.
	 * 
	 * @param hostAddress
	 * @param port
	 * @param nickname
	 * @param publicRoom
	 * @param guestOnly
	 */
	public NetBoss(String hostAddress, int port, String nickname, boolean publicRoom, boolean guestOnly) {
		// Builds a client. The chat pane is created before startChatterbox because that method
		// sets a border on the pane, and the connect attempt then runs on its own thread so the
		// caller is not blocked by DNS or the socket.
		isServer = false;
		this.publicRoom = publicRoom;
		this.hostAddress = hostAddress;
		this.port = port;
		this.nickname = nickname;
		this.guestOnly = guestOnly;
		
		// Created before any message can arrive, because connect() prints its progress through
		// println, which writes into this pane.
		chatPane = new SSChatArea(this, this.nickname);
		chatterboxOn = false;
		startChatterbox();
		// run() sees isServer false and calls connect() on this new thread.
		new Thread(this, "NetBoss-client").start();
	}

	/**
	 * Serves on the configured port, using the main window's nickname.<p>
	 * 
	 * @param publicRoom
	 */
	public NetBoss(boolean publicRoom) {
		// Builds a host. The nickname and the port come from the running application, and a
		// headless host is always guest-only, because there is no local person to play.
		isServer = true;
		this.publicRoom = publicRoom;

		nickname = LuxController.getInstance().userName();
		port = PrefsCache.hostPort;
		// With guestOnly true from the start, buildGameOptions gives every local human seat away
		// when the headless host builds a game.
		guestOnly = PrefsCache.headless;

		// A headless host has no chat pane, so every method that touches chatPane first checks
		// PrefsCache.headless or null.
		if (!PrefsCache.headless) {
			chatPane = new SSChatArea(this, nickname);
		}
		chatterboxOn = false;
		
		if (PrefsCache.headless) {
			// On a headless host, each non-blank line read from standard input is run as if typed
			// into the chat. An exception while handling one line is printed and reading
			// continues, and the thread ends when stdin reaches end of file.
			new Thread("headless-stdin-reader") {
				@Override
				public void run() {
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(
								System.in));
						String input;
						while ((input = reader.readLine()) != null) {
							if (!"".equals(input.trim())) {
								try {
									dealWithCommand(input);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
		
		// run() sees isServer true and starts listening on this new thread.
		new Thread(this, "NetBoss-server").start();
	}

	public void setControl(GameControllerAbstract control) {
		this.control = control;
	}
	
	
	public String name() {
		return nickname;
	}
	
	
	/**
	 * Run this in another Thread.
	 * If we are a client this method will connect to the hostAddress,
	 * otherwise it creates a new server socket on port and listens to it forever.
	 */
	@Override
	public void run() {
		// Am I the client or the server?
		
		if (!isServer) {
			// I'm the client
			connect();
		} else {
			// I'm the server, so wait for connections.
			runThread = Thread.currentThread();
			
			// Host path: a public room first checks the nickname with the tracker, then the server
			// socket is bound, then a public room waits for the game and registers, and finally
			// the accept loop runs until kill().
			try {
				if (publicRoom) {
					// The " (dedicated host)" suffix is 17 characters, so "Bob (dedicated host)"
					// is validated as "Bob".
					String n = nickname;
					if (n.endsWith(" (dedicated host)")) {
						n = n.substring(0, n.length()-17);
					}
					println(STAR_PREFIX+Translator.getString("Validatingnickname")+" '"+n+"'"+STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
					try {
						// Status "1" means the name is valid and "2" means guest-only, which is
						// only reported here. Any other value is error text: the host stops before
						// binding a socket, and runThread is cleared so kill() has nothing to
						// interrupt.
						String status = LuxTracker.isNameKeyValid(n, Prefs.getUserKey(), null, null, null);
						if( "1".equals(status) ) {
							// nickname validated
						} else if ( "2".equals(status) ) {
							println(STAR_PREFIX+"You have GUEST ONLY status in this room"+STAR_SUFFIX); //$NON-NLS-1$
						} else {
							println(STAR_PREFIX+"ERROR: "+Translator.translateTokens(status)+STAR_SUFFIX); //$NON-NLS-1$
							println(STAR_PREFIX+Translator.getString("LuxServerShutdown")+STAR_SUFFIX); //$NON-NLS-1$
							runThread = null;
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						println(STAR_PREFIX+"ERROR: The server could not be reached to validate your nickname for Internet Public games. Please try again later"+STAR_SUFFIX); //$NON-NLS-1$
						println(STAR_PREFIX+Translator.getString("LuxServerShutdown")+STAR_SUFFIX); //$NON-NLS-1$
						runThread = null;
						return;
					}
				}
				// Announces the local address and the port. The port may be higher than configured
				// after a bind retry, since each retry reprints this line.
				println(STAR_PREFIX + Translator.getString("StartingLuxServer") + " " + InetAddress.getLocalHost().getHostAddress() + " " + Translator.getString("port") + " " + port + " " + Translator.getString("LuxServerWaiting") + "..."+STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			
				// Binding can throw BindException, which the catch below turns into a retry on the
				// next port.
				serverSocket = new ServerSocket(port);

				if (publicRoom) {
					Thread.yield();
					// A public room needs the game controller to be created before it can ask for
					// a description over the board window and register, so this polls every 500 ms
					// until control is set and reports doneCreation.
					while (control == null || ! control.doneCreation) {
						try {
							Thread.sleep(500);
							Thread.yield();
						} catch (Throwable e) {
							logDebug("While waiting for LuxWorld to finish creation 2: " + e); //$NON-NLS-1$
						}
					}
					String defaultDesc = "Play nice, have fun!    https://acme.example/wiki/?Welcome"; //$NON-NLS-1$
					// The dialog appears only for a windowed GUI game. A fullscreen or headless
					// host falls back to the saved description.
					if( !PrefsCache.headless ) {
						if( control instanceof GameControllerGUI && !((GameControllerGUI)control).fullscreen ) {
							description = SSOptionPane.showMultiLineInputDialog(((GameControllerGUI)control).boardWindow, Translator.getString("Enterdescription")+":   ", Prefs.get("lastDescription", defaultDesc)); //$NON-NLS-1$ //$NON-NLS-2$
						}
						// A cancelled dialog returns null and keeps the saved text. Only newly
						// entered text is saved and pushed to the tracker.
						if (description == null) {
							description = Prefs.get("lastDescription", defaultDesc); //$NON-NLS-1$
						} else {
							Prefs.put("lastDescription", description); //$NON-NLS-1$
							updateTracker();
						}
					} else {
						description = Prefs.get("lastDescription", defaultDesc); //$NON-NLS-1$
					}
					// kill() may run while this thread is still waiting above, so registration is
					// skipped once a shutdown has begun.
					if (!shuttingDown) {
						registration = new LuxTracker(this);
					}
				}

				// Loops until kill() sets shuttingDown. Closing the socket makes accept() throw
				// SocketException, which leaves socket null, and the loop then rechecks the flag.
				while (!shuttingDown) {
					Socket socket = null;
					try {
						socket = serverSocket.accept();
					} catch (SocketException e) {
						// the server socket was closed
					} catch (Throwable e) {e.printStackTrace();}

					// The true flag marks the connection as the host side of a link. Keep-alive is
					// turned on before the connection takes over the socket.
					if (socket != null) {
						socket.setKeepAlive(true);
						new NetConnection(socket, this, true);
					}
				}
			} catch (BindException e) {
				// Another server holds the port, so the host tries the next one by calling run()
				// again. For example, a busy 6000 leads to 6001, and a public room repeats its
				// nickname check on each attempt. The return keeps this frame from running the
				// shutdown code that the inner call already ran.
				SS.debug("LuxServer -> There's already a server running on port " + port + //$NON-NLS-1$
						", will try on " + (port + 1)); //$NON-NLS-1$
				port++;
				run();
				return;
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// The shutdown notice is printed only when the loop ended without kill(), since kill()
			// prints its own notice.
			try {
				if (! shuttingDown) {
					println(STAR_PREFIX+Translator.getString("LuxServerShutdown")+STAR_SUFFIX); //$NON-NLS-1$
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clears the thread so a later kill() does not interrupt a thread that has finished,
			// then stops tracker registration if one was made.
			runThread = null;
			if (registration != null) {	
				LuxTracker.stop();
				registration = null;
			}
		}
	}
	
	
	/**
	 * Client-side registration: the client keeps its single connection to the host. The logDebug
	 * call only records a misuse on the host; the connection is still added.
	 */
	synchronized void registerConnection(NetConnection conn) {
		if (isServer) {
			logDebug("the server hit the client method in NetConnection 23542354236"); //$NON-NLS-1$
		}
		// Three seconds after joining, a short-lived thread scrolls the chat to the bottom, by
		// which time the host's opening lines have had time to arrive.
		connections.add(conn);
		// Force the chat to scroll to the bottom in a few seconds.
		new Thread("delayed-chat-scroll") { //$NON-NLS-1$
			@Override
			public void run() {
				try {
					Thread.yield();
					Thread.sleep(3000);
					scrollDown();
				} catch (Throwable e) {e.printStackTrace();}
			}
		}.start();
	}

	/**
	 * Hands the scroll to the Swing event thread. It needs a chat pane, so it must not run on a
	 * headless host or after kill().
	 */
	public void scrollDown() {
		SwingUtilities.invokeLater(chatPane.scrollDownRunnable);
	}

	/**
	 * Host-side admission of a joiner, in a fixed order: banned IP, clashes of name or user key,
	 * public-room validation, then the join itself. Each rejection sends a reason, kills the
	 * connection and returns before the connection is added to connections.
	 */
	synchronized void registerConnection(NetConnection conn, String key) {
		if (!isServer) {
			logDebug("the client hit the server method in NetConnection 12365412384"); //$NON-NLS-1$
		}
		// Bans are matched by IP address only, so a banned player who comes back from another
		// address gets in.
		if (banList != null && banList.contains(conn.ip())) {
			conn.encodeln("tra: 2 youAreBanned"); //$NON-NLS-1$
			conn.kill();
			return;
		}
		
		// The joiner's name and user key are compared with the host first and then with every
		// existing connection.
		String name = conn.name();

		// Check for conflicts with us and our current connections.
		boolean foundName = false;
		boolean foundKey = false;
		boolean atFront = false;
		// A headless host has no playing identity of its own, so its nickname cannot clash with a
		// joiner's.
		if (nickname.equalsIgnoreCase(name) && !PrefsCache.headless) {
			foundName = true;
		}
		// A joiner using the host's own user key is the host joining itself. On a headless host it
		// is allowed and placed first; on a GUI host it is allowed only in a non-public game on
		// the host's own subnet, and otherwise it counts as a duplicate registration.
		if (!key.equals("") && key.equalsIgnoreCase(Prefs.getUserKey())) { //$NON-NLS-1$
			logDebug("matched against server "); //$NON-NLS-1$
			if (PrefsCache.headless) {
				// join all headless players at the top
				atFront = true;
			} else {
				String server = "0"; //$NON-NLS-1$
				try {
					server = InetAddress.getLocalHost().getHostAddress();
				} catch (Exception e) {
					SS.debug(e);
				}
				if (!control.ops.internetPublic && StringTool.sameSubnet(server, conn.ip())) {
					SS.debug("allowing multiple people on the same reg for non-public LAN game: " + server + " - " + conn.ip()); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					foundKey = true;
				}
			}
		}
		
		// Check for duplicate names and keys.
		for (int i = 0; !foundName && i < connections.size(); i++) {
			// The loop stops at the first name clash, but a key clash on an earlier connection has
			// already been recorded by then.
			NetConnection other = (NetConnection) connections.get(i);
			if (other.name().equalsIgnoreCase(name)) {
				logDebug("matched 1 against client "); //$NON-NLS-1$
				foundName = true;
			}
			// Same key on an existing connection: this is allowed only in a non-public LAN game
			// where both addresses and the host share a subnet, so several people on one
			// registration can play together at home.
			if (other.userKey().equalsIgnoreCase(key)) {
				logDebug("matched 2 against client "); //$NON-NLS-1$
				String server = "0"; //$NON-NLS-1$
				try {
					server = InetAddress.getLocalHost().getHostAddress();
				} catch (Exception e) {
					SS.debug(e);
				}
				if (!control.ops.internetPublic && StringTool.sameSubnet(other.ip(), conn.ip()) && StringTool.sameSubnet(server, conn.ip())) {
					SS.debug("allowing multiple people on the same reg for non-public LAN game: " + other.ip() + " - " + conn.ip()); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					foundKey = true;
				}
			}
			// Same name and same key means the same player reconnecting. The old connection is
			// killed, then after a 500 ms pause the joiner is admitted by a recursive call once
			// the old entry is gone.
			if( foundName && foundKey ) {
				logDebug("player has joined with the same info as a player. kick the old connection and take the new one. old IP:"+other.ip()+", new IP:"+conn.ip()); //$NON-NLS-1$ //$NON-NLS-2$
				// When the old connection reports "null-IP", the joiner is dropped without any
				// reply or kill.
				if( "null-IP".equals(other.ip()) ) { //$NON-NLS-1$
					logDebug("null IP in old connection, ditch current joiner"); //$NON-NLS-1$
					return;
				}
				other.kill();
				try {
					Thread.yield();
					Thread.sleep(500);
				} catch (Throwable e) {
					logDebug("While waiting for old connection to be killed off: " + e); //$NON-NLS-1$
				}
				
				registerConnection(conn, key);
				return;
			}
		}
		
		// The name clash is checked before the key clash, so a joiner that matches on both counts
		// is sent the duplicate-name reason.
		if (foundName) {
			conn.encodeln("tra: 3 :duplicateName: '"+name+"'"); //$NON-NLS-1$ //$NON-NLS-2$
			conn.kill();
			return;
		}

		// An empty key never counts as a duplicate registration, so several unregistered joiners
		// can share the empty key.
		if (foundKey && !"".equals(key)) { //$NON-NLS-1$
			conn.encodeln("tra: 2 duplicateRegistration"); //$NON-NLS-1$
			conn.kill();
			return;
		}
		
		// In a public room every joiner is validated with the tracker. Status "2" admits the
		// joiner as unplayable, and any other status other than "1" is error text that is sent
		// back before the joiner is refused.
		if( publicRoom ) {
			conn.encodeln("tra: 3 :Validatingnickname: '"+name+"'"); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				Vector users = new Vector();
				// The tracker may fill users with other names tied to this key, and the first such
				// name is shown to the joiner as an alias warning.
				String status = LuxTracker.isNameKeyValid(name, key, conn.ip(), users, conn);
				if( "1".equals(status) ) { //$NON-NLS-1$
					// nothing to worry about
				} else if ( "2".equals(status) ) { // we have guest status //$NON-NLS-1$
					conn.setPlayable(false);
				} else {
					conn.encodeln("tra: 3 ERROR: " + status); //$NON-NLS-1$
					conn.kill();
					return;
				}
				
				if( users.size() > 0 ) {
					String user = (String)users.get(0);
					conn.encodeln("tra: 3 WARNING: :Aliascheck1:" + user + "). If you play with this new name, you will reset your other player's RAW"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (Exception e) {
				e.printStackTrace();
				conn.encodeln("✱ ERROR: The server could not be reached to validate your nickname for Internet Public games. Please try again later"+STAR_SUFFIX); //$NON-NLS-1$
				conn.kill();
				return;
			}
		}

		// A headless host's own joining client goes to the front, so it is seated first.
		if (atFront) {
			connections.add(0, conn);
		} else {
			connections.add(conn);
		}
		if (registration != null) {
			// The tracker is told the count of remote connections plus one for the host.
			registration.setNumberOfPlayers(connections.size() + 1);
		}
		if (PrefsCache.playerJoinedSound) {
			joinSound.play();
		}

		int playersNoticed = connections.size()+1;
		
		System.out.println(name+" has joined from IP "+conn.ip()); //$NON-NLS-1$
		// The joiner receives the current game's options copied for an empty name, whereas at a
		// real game start startGameWithOptions copies them for each connection's own name. The
		// board state follows right after.
		conn.startGame(control, control.ops.copyWithGuiControlFor("")); //$NON-NLS-1$
		conn.sendBoardState();
		
		boolean timeout2 = false;
		// A joiner whose key and name both match a roster seat gets that seat back, and only the
		// first match is used. This reads control and rankingRoster, so both must be set before
		// clients join.
		for (int i = 0; i < rankingRoster.userKey.length && !timeout2; i++) {
			if (rankingRoster.userKey[i].equals(conn.userKey())) {
				if (rankingRoster.nick[i].equals(name)) {
					log("Lost player " + name + " has rejoined"); //$NON-NLS-1$ //$NON-NLS-2$
					timeout2 = true;
					try {
						control.playerRejoined(conn);
					} catch (Exception e) {
						logDebug(e);
					}
				}
		    }
		}
		
		// Announces the join locally and to everyone else, naming guest-only joiners as such.
		if ( conn.guestOnly() ) {
			println(STAR_PREFIX + name + " " + Translator.getString("hasjoinedasguestonly") + " (" + conn.ip() + ")" + STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
			sendToAll("tra: 3 " + name + " " + ":hasjoinedasguestonly:"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			println(STAR_PREFIX + name + " " + Translator.getString("hasjoined") + " (" + conn.ip() + ")" + STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
			sendToAll("tra: 3 " +name+ " " + ":hasjoined:"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Passes the join to the game world as a chat line under the joiner's name.
		control.world.recieveChat(STAR_PREFIX+name+" has joined"+STAR_SUFFIX, name); //$NON-NLS-1$
		
		// When the host sits out and this joiner is now the first non-guest connection, it is told
		// after five seconds that it acts as host. The checks are repeated then, because the host
		// may have toggled guest mode or the connection may have gone in the meantime.
		if (guestOnly && conn == getHostConnection()) {
			new Thread("delayed-guest-host-notice") { //$NON-NLS-1$
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
						if( guestOnly ) { // check that we are still guest-only
							NetConnection c = getHostConnection();
							if( c != null ) {
								c.encodeln("tra: 3 :youareguesthost:"); //$NON-NLS-1$
							}
						}
					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	
	/**
	 * Connects to the server.
	 */
	public void connect() {
		// Opens the one socket to the host. The false flag marks the client side of the link, and
		// the requested guest status goes with it.
		try {
			println(STAR_PREFIX+Translator.getString("Connecting")+" "+hostAddress+" "+Translator.getString("port")+" "+port+"..."+STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			
			// DNS failures surface as UnknownHostException, and a refused port as
			// ConnectException. Each one becomes its own message through joinFailed.
			InetAddress addy = InetAddress.getByName(hostAddress);
			Socket socket = new Socket(addy, port);
			socket.setKeepAlive(true);
			new NetConnection(socket, this, false, guestOnly);
			
		} catch (ConnectException ce) {
			joinFailed(Translator.getString("Connectionrefused")); //$NON-NLS-1$
		} catch (UnknownHostException ue) {
			joinFailed(Translator.getString("Unknownhost")+": "+hostAddress); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Throwable e) {
			joinFailed(Translator.getString("Error")+": "+e); //$NON-NLS-1$ //$NON-NLS-2$
			e.printStackTrace();
		}
	}

	/** Prints why the join failed, and shows it in a dialog while no window shows the chat view. */
	private void joinFailed(String msg) {
		println(STAR_PREFIX+msg+STAR_SUFFIX);
		// A dialog appears only when the chat pane is not on screen, since otherwise the printed
		// line is already visible to the user.
		if (!PrefsCache.headless && !chatPane.isShowing())
			SSOptionPane.showMessageDialog(msg);
	}
	
	
	/**
	 * Relays a line to every connection except the one given, typically the connection the line
	 * came from.
	 */
	public void echoToOthers(NetConnection exception, String s) {
        for (int j = 0; j < connections.size(); j++) {
            NetConnection me = (NetConnection)connections.get(j);
            if (me != exception) {
                me.encodeln(s);
            }
        }
	}
	
	/** Callback from the chat pane */
	@Override
	public void dealWithCommand(String entry) {
		// Chat-pane callback for a typed line. It is also the route for stdin lines, forwarded
		// client commands and commands this class issues itself. Sound is on, because silent is
		// false.
		handleChatLine(entry, false);
	}
	
	/**
	 * Dispatches one typed line. A line starting with "/" or "\" is a command, and anything else
	 * is chat. Commands are matched by prefix in the order written, so an earlier test wins:
	 * "demoteall" must come before "demote", "maplock" before "map", and "teamcheck" excludes
	 * "teamcheckauto" by name. A silent call skips the command sound.
	 */
	public void handleChatLine(String entry, boolean silent) {
		if (entry.startsWith("/") || entry.startsWith("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (PrefsCache.chatSound && !silent) {
				chatSound.play();
			}
			// Drops the leading "/" or "\"; for example "/setbio 4" becomes "setbio 4".
			String command = entry.substring(1);

			if (command.startsWith("help") || "?".equals(command)) { //$NON-NLS-1$ //$NON-NLS-2$
				try {
					BrowserLauncher.openURL("https://acme.example/wiki/?Chat%20Commands"); //$NON-NLS-1$
				} catch (Exception e) { }
			} else if (command.startsWith("start")) { //$NON-NLS-1$
				// Only the bare word starts a game. Any extra text after "start" gets a notice
				// instead, so "/start now" does nothing.
				if( !command.trim().equals("start") ) { //$NON-NLS-1$
					println(STAR_PREFIX + Translator.getString("Startcommandprotection") + STAR_SUFFIX); //$NON-NLS-1$
					return;
				}
				// The pattern used across this dispatcher: a client sends "clientCommand:
				// <command>" to the host, and the host runs it through takeClientCommand after
				// checking the sender's rights.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				startGame();
			} else if (command.startsWith("mute")) { //$NON-NLS-1$
				// Muting is personal and is handled on both sides by handleMuteCommand.
				handleMuteCommand(command);
			} else if (command.startsWith("megamute")) { //$NON-NLS-1$
				// Room-wide mute for everyone, run only on the host.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				handleMegaMute(command);
			} else if (command.startsWith("guest") || "g".equalsIgnoreCase(command)) { //$NON-NLS-1$ //$NON-NLS-2$
				// On the host this toggles whether the host itself sits out and tells everyone. A
				// client asks the host to toggle the client's own status with "guestOnly:".
				if (isServer) {
					guestOnly = !guestOnly;
					if (guestOnly) {
						println(STAR_PREFIX + nickname + " " + Translator.getString("guestOnlyOn") + STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
						sendToAll("tra: 3 " + nickname + " " + ":guestOnlyOn:"); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						println(STAR_PREFIX + nickname + " " + Translator.getString("guestOnlyOff") + STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
						sendToAll("tra: 3 " + nickname + " " + ":guestOnlyOff:"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					((NetConnection)connections.get(0)).encodeln("guestOnly:"); //$NON-NLS-1$
				}
			} else if ("gin".equalsIgnoreCase(command) || "gi".equalsIgnoreCase(command)) { //$NON-NLS-1$ //$NON-NLS-2$
				// Unlike /guest, /gin only turns guest mode off and /gout only turns it on, so
				// repeating either one changes nothing.
				if (isServer) {
					if (guestOnly) {
						guestOnly = !guestOnly;
						printToAll("tra: 3 " + nickname + " " + ":guestOnlyOff:"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					((NetConnection)connections.get(0)).encodeln("guestIn:"); //$NON-NLS-1$
				}
			} else if ("gout".equalsIgnoreCase(command) || "go".equalsIgnoreCase(command)) { //$NON-NLS-1$ //$NON-NLS-2$
				if (isServer) {
					if (!guestOnly) {
						guestOnly = !guestOnly;
						printToAll("tra: 3 " + nickname + " " + ":guestOnlyOn:"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					((NetConnection)connections.get(0)).encodeln("guestOut:"); //$NON-NLS-1$
				}
			} else if (command.startsWith("users") || "u".equalsIgnoreCase(command)) { //$NON-NLS-1$ //$NON-NLS-2$
				// Header count is players over humans. For example, a GUI host with three
				// connections, one of them guest-only, shows 3/4. A connection is labelled guest
				// when it holds no seat and owns no armies, and player otherwise. A client asks
				// the host with "PLAYERLIST:".
				if (isServer) {
					println("  " + Translator.getString("UserList") + " - " + (getNumberOfHumans() - getNumberOfGuestOnly()) + "/" + getNumberOfHumans() + " " + Translator.getString("players") + ":"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					println("    " + nickname + " " + LuxTracker.getTeam(name()) + "(" + Translator.getString("host") + (guestOnly?" - "+ Translator.getString("guestonly") :"") + ")"); //$NON-NLS-1$ //$NON-NLS-2$
					for (int i=0; i<connections.size(); i++) {
						NetConnection anotherConn = (NetConnection)connections.get(i);
						String servStdDev = LuxTracker.getTeam(anotherConn.name());
						if( ! gameConnections.contains(anotherConn) && ! isPlayerActive(anotherConn) ) {
							if ( anotherConn.guestOnly() ) {
								println("    " + anotherConn.name() + " " + servStdDev + "- " + anotherConn.ip() + " (" + Translator.getString("guestonly") + ")"); //$NON-NLS-1$ //$NON-NLS-2$
							} else {
								println("    " + anotherConn.name() + " " + servStdDev + "- " + anotherConn.ip() + " (" + (isHostPlayer(anotherConn)?Translator.getString("host")+" - ":"") + Translator.getString("guest") + ")"); //$NON-NLS-1$ //$NON-NLS-2$
							}
						} else {
							if ( anotherConn.guestOnly() ) {
								println("    " + anotherConn.name() + " " + servStdDev + "- " + anotherConn.ip() + " (" + Translator.getString("player") + " - " + Translator.getString("guestonly") + ")"); //$NON-NLS-1$ //$NON-NLS-2$
							} else {
								println("    " + anotherConn.name() + " " + servStdDev + "- " + anotherConn.ip() + " (" + (isHostPlayer(anotherConn)?Translator.getString("host")+" - ":"") + Translator.getString("player") + ")"); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
					}
				} else {
					if (connections == null || connections.size() == 0) {
						println(STAR_PREFIX + Translator.getString("NoGame") + STAR_SUFFIX); //$NON-NLS-1$
					} else {
						((NetConnection)connections.get(0)).encodeln("PLAYERLIST:"); //$NON-NLS-1$
					}
				}
			} else if (command.startsWith("forum")) { //$NON-NLS-1$
				try {
					BrowserLauncher.openURL("https://acme.example/forums/search.php?search_id=newposts"); //$NON-NLS-1$
				} catch (Exception e) { }
			} else if (command.startsWith("rank")) { //$NON-NLS-1$
				try {
					BrowserLauncher.openURL("https://acme.example/lux/rankings/"); //$NON-NLS-1$
				} catch (Exception e) { }
			} else if (command.startsWith("maxclients")) { //$NON-NLS-1$
				// Client requests go to the host. Only the host changes the limit, and the host
				// echoes each request to the debug log.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				} else {
					SS.debug("/maxclients command: "+command); //$NON-NLS-1$
				}
				String maxString = ""; //$NON-NLS-1$
				int max = -1;
				try {
					// Reads the text after "maxclients ". A missing or bad number leaves -1, which
					// clamps to 0, and values above 6 clamp to 6. For example, "/maxclients 9"
					// sets 6 and a bare "/maxclients" sets 0.
					maxString = command.substring(11);
					max = Integer.parseInt(maxString);
				} catch (Exception e) {
				}
				if (max < 0)	max = 0;
				if (max > 6) {
					max = 6;
				}
				maxNetworkPlayers = max;
				replyToCommandSender("tra: 3 The next game will use a maximum of " + maxNetworkPlayers + " networked players"); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (command.startsWith("maxplayers")) { //$NON-NLS-1$
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				} else {
					SS.debug("/maxplayers command: "+command); //$NON-NLS-1$
				}
				String maxString = ""; //$NON-NLS-1$
				int max = -1;
				try {
					// "maxplayers " is also 11 characters long. The range here is 2 to 6, so a bad
					// value becomes 2.
					maxString = command.substring(11);
					max = Integer.parseInt(maxString);
				} catch (Exception e) {
				}
				if (max < 2)	max = 2;
				if (max > 6) {
					max = 6;
				}
				Lux.maxPlayers = max;
				replyToCommandSender("tra: 3 The next game will use a maximum of " + max + " players"); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (command.startsWith("setcards")) { //$NON-NLS-1$
				// Reads the text after "setcards ". CardSequence.getIDFromString returns -1 for
				// text it does not recognise, and a failure in substring also leaves -1, so both
				// cases get the usage reply.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				String setting = ""; //$NON-NLS-1$
				int id = -1;
				try {
					setting = command.substring(9);
					id = CardSequence.getIDFromString(setting);
				} catch (Exception e) {
				}
				if (id == -1) {
					replyToCommandSender("tra: 3 Unknown card setting. Example: /setcards 4681015"); //$NON-NLS-1$
					return;
				} else {
					Prefs.putInt("cardSequence", id); //$NON-NLS-1$
					Lux.cardsParam = id;
					printToAll("tra: 3 The cards for the next game have been set to " + setting); //$NON-NLS-1$
				}
			} else if (command.startsWith("setconts")) { //$NON-NLS-1$
				// Same shape as /setcards, for the continent bonus sequence. The accepted text is
				// echoed back as a percentage.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				String setting = ""; //$NON-NLS-1$
				int id = -1;
				try {
					setting = command.substring(9);
					id = ContinentSequence.getIDFromString(setting);
				} catch (Exception e) {
				}
				if (id == -1) {
					replyToCommandSender("tra: 3 Unknown continent setting. Example: /setconts 15"); //$NON-NLS-1$
					return;
				} else {
					Prefs.putInt("continentSequenceCode", id); //$NON-NLS-1$
					Lux.contsParam = id;
					printToAll("tra: 3 The continent increase for the next game has been set to " + setting + "%"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (command.startsWith("setbio")) { //$NON-NLS-1$
				// A missing or non-numeric level gets the usage reply.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				String setting = ""; //$NON-NLS-1$
				int chaos = -1;
				try {
					setting = command.substring(7);
					chaos = Integer.parseInt(setting);
				} catch (Exception e) {
					replyToCommandSender("tra: 3 Improper bio level given. Example: /setbio 4"); //$NON-NLS-1$
					return;
				}
				// Clamps the level to the range 0 to 6; for example "/setbio 9" sets 6.
				chaos = Math.max(chaos, 0);
				chaos = Math.min(chaos, 6);
				Lux.bioParam = chaos;
				printToAll("tra: 3 The bio level for the next game has been set to " + chaos); //$NON-NLS-1$
			} else if (command.startsWith("settime")) { //$NON-NLS-1$
				// A missing or non-numeric time gets the usage reply.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				String setting = ""; //$NON-NLS-1$
				int time = -1;
				try {
					setting = command.substring(8);
					time = Integer.parseInt(setting);
				} catch (Exception e) {
					replyToCommandSender("tra: 3 Improper time given. Example: /settime 30"); //$NON-NLS-1$
					return;
				}
				// Zero turns the timer off and leaves the stored number of seconds alone.
				if( time == 0 ) {
					Prefs.putBoolean("turnTimer", false); //$NON-NLS-1$
					printToAll("tra: 3 The turn timer has been turned off for the next game"); //$NON-NLS-1$
				} else {
					// Any other value is raised to at least 8 seconds, so "/settime 5" stores 8.
					// The announcement repeats the typed text rather than the stored value.
					time = Math.max(time, 8);
					Prefs.putInt("turnTimerSeconds", time); //$NON-NLS-1$
					Prefs.putBoolean("turnTimer", true); //$NON-NLS-1$
					Lux.timeParam = time;
					printToAll("tra: 3 The turn time for the next game has been set to " + setting + " seconds"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (command.startsWith("setshuffle")) { //$NON-NLS-1$
				// Accepts mode numbers 0 to 4 and stores the mode both for the running session and
				// in the preferences. buildGameOptions reads either of the two.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				String setting = ""; //$NON-NLS-1$
				int state = -1;
				try {
					setting = command.substring(11);
					state = Integer.parseInt(setting);
				} catch (Exception e) {
					replyToCommandSender("tra: 3 Improper value given. Example: /setshuffle 1"); //$NON-NLS-1$
					return;
				}
				String word = "foo"; //$NON-NLS-1$
				if( state == 0 ) {
					word = "First-come, first play";
				} else if( state == 1 ) {
					word = "random";
				} else if( state == 2 ) {
					word = "random, but winner stays";
				} else if( state == 3 ) {
					word = "highest ranked first";
				} else if( state == 4 ) {
					word = "cycle out losers";
				} else {
					replyToCommandSender("tra: 3 Improper value given. Example: /setshuffle 4"); //$NON-NLS-1$
					return;
				}
				Lux.shuffleMode = state;
				Prefs.putInt("shuffleState", state); //$NON-NLS-1$
				printToAll("tra: 3 Player order has been set to '" + word + "' for the next game");
			} else if (command.startsWith("setrank")) { //$NON-NLS-1$
				// Forced-unranked rooms refuse the change outright.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				} else if ( PrefsCache.forceUnranked ){
					replyToCommandSender("tra: 3 This is an unranked room"); //$NON-NLS-1$
					return;
				}
				boolean val = false;
				try {
					// Boolean.parseBoolean returns true only for "true" in any case, so "/setrank
					// yes" makes the next game unranked. Only a bare "/setrank" throws here,
					// because substring(8) runs past the end.
					val = Boolean.parseBoolean(command.substring(8));
				} catch (Exception e) {
					replyToCommandSender("tra: 3 Improper value given. Example: /setrank true"); //$NON-NLS-1$
					return;
				}
				Prefs.putBoolean("isRanked", val); //$NON-NLS-1$
				printToAll("tra: 3 The next game will be "+(val?"":"un")+"ranked");
			} else if (command.startsWith("setauto")) { //$NON-NLS-1$
				// Same parsing as /setrank. Autoplay is held in memory only and is not saved to
				// the preferences.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				boolean val = false;
				try {
					val = Boolean.parseBoolean(command.substring(8));
				} catch (Exception e) {
					replyToCommandSender("tra: 3 Improper value given. Example: /setauto true"); //$NON-NLS-1$
					return;
				}
				Lux.autoplay = val;
				replyToCommandSender("tra: 3 Autoplay is now set to "+val);
			} else if (command.startsWith("winnerpicks")) { //$NON-NLS-1$
				// Same parsing as /setrank, reading the text after "winnerpicks ".
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				boolean val = false;
				try {
					val = Boolean.parseBoolean(command.substring(12));
				} catch (Exception e) {
					replyToCommandSender("tra: 3 Improper value given. Example: /winnerpicks true"); //$NON-NLS-1$
					return;
				}
				Lux.winnerPicks = val;
				replyToCommandSender("tra: 3 Winner-picks mode is now set to "+val); //$NON-NLS-1$
			} else if (command.startsWith("setshuffle")) { //$NON-NLS-1$
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				String setting = ""; //$NON-NLS-1$
				int state = -1;
				try {
					setting = command.substring(11);
					state = Integer.parseInt(setting);
				} catch (Exception e) {
					replyToCommandSender("tra: 3 Improper shuffle-state given. Example: /setshuffle 4"); //$NON-NLS-1$
					return;
				}
				if( state < 0 || state > 4 ) {
					replyToCommandSender("tra: 3 Improper shuffle-state given. Example: /setshuffle 4"); //$NON-NLS-1$
				} else {
					Prefs.putInt("shuffleState", state); //$NON-NLS-1$
					Lux.shuffleMode = state;
					String mode = "NULL"; //$NON-NLS-1$
					if( state == 0 ) {
						mode = ":firstcome:"; //$NON-NLS-1$
					} else if( state == 1 ) {
						mode = ":shuffleplayers:"; //$NON-NLS-1$
					} else if( state == 2 ) {
						mode = ":shufflewithwinner:"; //$NON-NLS-1$
					} else if( state == 3 ) {
						mode = ":highestrankedfirst:"; //$NON-NLS-1$
					} else if( state == 4 ) {
						mode = ":cyclelosers:"; //$NON-NLS-1$
					}
					printToAll("tra: 3 The shuffle-mode for the next game has been set to: " + mode + " ");
				}
			} else if (command.startsWith("setlimit")) { //$NON-NLS-1$
				// A missing or non-numeric limit gets the usage reply.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				String setting = ""; //$NON-NLS-1$
				int limit = -1;
				try {
					setting = command.substring(9);
					limit = Integer.parseInt(setting);
				} catch (Exception e) {
					replyToCommandSender("tra: 3 Improper game-limit given. Example: /setlimit 30"); //$NON-NLS-1$
					return;
				}
				// Zero turns the limit off; any other value is raised to at least 30 minutes, so
				// "/setlimit 10" stores 30.
				if( limit == 0 ) {
					Prefs.putBoolean("gameLimit", false); //$NON-NLS-1$
					Lux.gameLimitLength = limit;
					printToAll("tra: 3 The game-limit for the next game has been turned off"); //$NON-NLS-1$
				} else {
					limit = Math.max(limit, 30);
					Prefs.putInt("gameLimitMinutes", limit); //$NON-NLS-1$
					Prefs.putBoolean("gameLimit", true); //$NON-NLS-1$
					Lux.gameLimitLength = limit;
					printToAll("tra: 3 The game-limit for the next game has been set to: " + limit + " minutes"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (command.equals("quit")) { //$NON-NLS-1$
				// Only the exact word "quit" matches this branch.
				if( ! isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				// Reads as (host and headless) or (the sender is a moderator). A GUI host typing
				// /quit does nothing. When allowed, the network shuts down, the process waits two
				// seconds so the goodbyes can be sent, and then exits.
				if( isServer && PrefsCache.headless || (commandSender != null && isModerator(commandSender)) ) {
					kill();
					try {
						Thread.yield();
						Thread.sleep(2000);
						Thread.yield();
					} catch (Throwable e) {
						logDebug("exception shutting down in /quit: " + e); //$NON-NLS-1$
					}
					System.exit(0);
				}
			} else if (command.startsWith("setsilent")) { //$NON-NLS-1$
				// Toggles or sets the silence level described at silenceLevel.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				String setting = ""; //$NON-NLS-1$
				int level = 0;
				// Without a number, the level toggles between 0 and 2.
				if (silenceLevel == 0) {
					level = 2;
				} else {
					level = 0;
				}
				try {
					// A bare "/setsilent" makes substring(10) throw, which keeps the toggle value.
					// An explicit 1 or 2 is used as given and any other number means 0, so
					// "/setsilent 7" turns chat back on.
					setting = command.substring(10);
					level = Integer.parseInt(setting);
				} catch (Exception e) {
				}
				if (level == 1) {
					printToAll("tra: 3 :chatturnedoff2:");
					silenceLevel = 1;
				} else if (level == 2) {
					printToAll("tra: 3 :chatturnedoff:");
					silenceLevel = 2;
				} else {
					printToAll("tra: 3 :chatturnedon:");
					silenceLevel = 0;
				}
			} else if (command.startsWith("agent")) { //$NON-NLS-1$
				// Clients forward the command to the host. Only the host changes the AI mix.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				String agent = null;
				// Text after "agent " sets the AI mix for the next game, and blank or missing text
				// clears it back to the saved defaults.
				if( command.length() > 6 )	agent = command.substring(6);
				if( null == agent || "".equals(agent.trim()) ) { //$NON-NLS-1$
					Lux.agentParam = null;
					replyToCommandSender("tra: 3 AIs have been reset to saved defaults"); //$NON-NLS-1$
				} else {
					Lux.agentParam = agent;
					replyToCommandSender("tra: 3 AI mix has been set to be " + agent); //$NON-NLS-1$
				}
			} else if (command.startsWith("colors")) { //$NON-NLS-1$
				// Same shape as /agent, for the remembered player colours.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				String colors = null;
				if( command.length() > 7 )	colors = command.substring(7);
				if( null == colors || "".equals(colors.trim()) ) { //$NON-NLS-1$
					Lux.memoryColor = null;
					replyToCommandSender("tra: 3 Player colors have been reset to saved defaults"); //$NON-NLS-1$
				} else {
					Lux.memoryColor = colors;
					replyToCommandSender("tra: 3 Player colors have been set to be " + colors); //$NON-NLS-1$
				}
			} else if (command.startsWith("set ") && ! LuxController.getInstance().sharewareVersion) { //$NON-NLS-1$
				// Writes any preference switch by name. This is not available in the shareware
				// build.
				String[] parts = StringTool.tokenize(command, " "); //$NON-NLS-1$
				if( parts == null || parts.length < 2 ) {
					println(STAR_PREFIX + "Improper usage. Example: /set makeScreenshotThumbnail true" + STAR_SUFFIX); //$NON-NLS-1$
				} else {
					boolean bval = true;
					// The value is a number when parts[2] parses as one, and a boolean otherwise.
					// "/set showBetaMaps" has no parts[2], so the parse throws and true is stored.
					// "/set tooltipDelay 500" stores 500, and "/set x yes" stores false.
					if( parts.length >= 3 ) {
						bval = new Boolean(parts[2]).booleanValue();
					}
					
					int ival = -1;
					try {
						ival = Integer.parseInt(parts[2]);
						println(STAR_PREFIX + "Setting switch: "+parts[1] + " to " + ival + STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
						SS.debug("Setting switch: "+parts[1] + " to " + ival); //$NON-NLS-1$ //$NON-NLS-2$
						Prefs.putInt(parts[1], ival);
					} catch (Exception e) {
						println(STAR_PREFIX + "Setting switch: "+parts[1] + " to " + bval + STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
						SS.debug("Setting switch: "+parts[1] + " to " + bval); //$NON-NLS-1$ //$NON-NLS-2$
						Prefs.putBoolean(parts[1], bval);
					}
				}
			} else if (command.startsWith("log")) { //$NON-NLS-1$
				println(STAR_PREFIX + "The /log command no longer does anything. Use the /debug command for bug reports, or the /report command for abusive players" + STAR_SUFFIX); //$NON-NLS-1$
			} else if (command.startsWith("report")) { //$NON-NLS-1$
				// A report needs text after the word "report". Users without a registration key
				// are ignored without any message.
				if( "".equals(command.substring(6).trim()) ) { //$NON-NLS-1$
					println(STAR_PREFIX + "You must enter a single line summary with your report. i.e: /report BadApple is being abusive" + STAR_SUFFIX); //$NON-NLS-1$
					return;
				}
				if( "".equals(Prefs.getUserKey()) ) { //$NON-NLS-1$
					return;
				}
				// The report carries the sender's name, the command and the tail of the chat, and
				// a warning goes to the whole room.
				writeReport(name() + " " + command); //$NON-NLS-1$
				println(STAR_PREFIX + "A report has been sent to Acme Games" + STAR_SUFFIX); //$NON-NLS-1$
				printToAll("tra: 3 WARNING: Lux is governed by the ``lux/rules.php`Online Rules` and a report has been sent to the admins"); //$NON-NLS-1$
			} else if (command.startsWith("debug")) { //$NON-NLS-1$
				// Same rules as /report, but the report carries the console log and the exported
				// preferences.
				if( "".equals(command.substring(5).trim()) ) { //$NON-NLS-1$
					println(STAR_PREFIX + "You must enter a single line summary with your report. i.e: /debug the player info table is broken" + STAR_SUFFIX); //$NON-NLS-1$
					return;
				}
				if( "".equals(Prefs.getUserKey()) ) { //$NON-NLS-1$
					return;
				}
				// The cast requires System.out to have been replaced by a LogFile before this
				// runs.
				SSApp.alertSellaza(name() + " report: " + command + "\n" + ((LogFile) System.out).getLog() + "\n\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ Prefs.exportSubtree() + "\n\n" + (chatPane != null ? chatPane.tail() : "")); //$NON-NLS-1$ //$NON-NLS-2$
				println(STAR_PREFIX + "Your debugging info has been sent to Acme Games. Email any extra details to support@acme.example" + STAR_SUFFIX); //$NON-NLS-1$
			} else if (command.startsWith("cards") || "c".equalsIgnoreCase(command)) { //$NON-NLS-1$ //$NON-NLS-2$
				// The host builds the status text itself, while a client asks the host with
				// "CINFO:" and shows the reply when it comes back.
				if (control == null) {
					println(STAR_PREFIX + Translator.getString("NoGame") + STAR_SUFFIX); //$NON-NLS-1$
				} else if (isServer) {
					println(Translator.translateTokens(buildStatusText()));
				} else {
					((NetConnection)connections.get(0)).encodeln("CINFO:"); //$NON-NLS-1$
				}
			} else if (command.startsWith("players") || "p".equalsIgnoreCase(command)) { //$NON-NLS-1$ //$NON-NLS-2$
				// Read from the local copy of the game's options and stats, so this works the same
				// on the host and on clients.
				if (control == null) {
					println(STAR_PREFIX + Translator.getString("NoGame") + STAR_SUFFIX); //$NON-NLS-1$
				} else {
					println("  " + Translator.getString("PlayerList") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
					for (int i=0; i<control.ops.playerNames.length; i++) {
						println("    " + control.ops.playerNames[i] + " " + Translator.getString("beforeCardValue") + " " + control.stats.getArmies(i) //$NON-NLS-1$ //$NON-NLS-2$
								+ " armies and " + control.stats.getCards(i) + " " + Translator.getString("betweenCardsAndIncome") + " " + control.stats.getIncome(i)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				}
			} else if (command.startsWith("me")) { //$NON-NLS-1$
				// Anything shorter than "me x" has no text to show. "/me waves" yields "waves",
				// while "/me's turn" keeps "'s turn", so the text joins the name with no space.
				if( command.length() < 4 ) {
					println(STAR_PREFIX + Translator.getString("/menoinput") + STAR_SUFFIX); //$NON-NLS-1$
					return;
				}
				String emote;
				// An apostrophe straight after "me" is kept as part of the emote.
				if( command.substring(2, 3).equals("'") ) { //$NON-NLS-1$
					emote = command.substring(2);
				} else {
					emote = command.substring(3);
				}
				if( isServer ) {
					recieveServerSideEmote(nickname, emote);
				} else {
					sendToAll("EMOTE: " + nickname + " " + emote); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (command.startsWith("sing") || command.startsWith("mme")) { //$NON-NLS-1$ //$NON-NLS-2$
				// For "sing", a character 4 that is an apostrophe starts the emote, and otherwise
				// the text after the first space is used. The host broadcasts the emote, while a
				// client sends "SMOTE:".
				if( command.length() < 5 ) {
					println(STAR_PREFIX + Translator.getString("/menoinput") + STAR_SUFFIX); //$NON-NLS-1$
					return;
				}
				String emote;
				// Character 4 is the first character after "sing".
				if( command.substring(4, 5).equals("'") ) { //$NON-NLS-1$
					emote = command.substring(4);
				} else {
					emote = command.substring(command.indexOf(' ') + 1);
				}
				if( isServer ) {
					recieveServerSideSEmote(nickname, emote);
				} else {
					sendToAll("SMOTE: " + nickname + " " + emote); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (command.startsWith("love") || command.startsWith("hme")) { //$NON-NLS-1$ //$NON-NLS-2$
				// Heart-emote twin of the /sing branch, sending "HMOTE:" from a client.
				if( command.length() < 5 ) {
					println(STAR_PREFIX + Translator.getString("/menoinput") + STAR_SUFFIX); //$NON-NLS-1$
					return;
				}
				String emote;
				if( command.substring(4, 5).equals("'") ) { //$NON-NLS-1$
					emote = command.substring(4);
				} else {
					emote = command.substring(command.indexOf(' ') + 1);
				}
				if( isServer ) {
					recieveServerSideHEmote(nickname, emote);
				} else {
					sendToAll("HMOTE: " + nickname + " " + emote); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (command.startsWith("re")) { //$NON-NLS-1$
				// Same text rules as /me, but the result is a Z-emote, which shows the text before
				// the sender's name.
				if( command.length() < 4 ) {
					println(STAR_PREFIX + Translator.getString("/menoinput") + STAR_SUFFIX); //$NON-NLS-1$
					return;
				}
				String emote;
				if( command.substring(2, 3).equals("'") ) { //$NON-NLS-1$
					emote = command.substring(2);
				} else {
					emote = command.substring(3);
				}
				if( isServer ) {
					recieveServerSideZEmote(nickname, emote);
				} else {
					sendToAll("ZMOTE: " + nickname + " " + emote); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (command.equalsIgnoreCase("i")) { //$NON-NLS-1$
				// A bare "/i" only prints a usage hint that uses the local name as the example.
				println(STAR_PREFIX + "Enter the name of a player to look up their info. i.e: /i " + name() + STAR_SUFFIX); //$NON-NLS-1$
			} else if (command.startsWith("i ") || command.startsWith("I ") || command.startsWith("info ") || command.startsWith("whois ")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				// The name after the first space is URL-encoded and opened in the browser.
				String name = command.substring(command.indexOf(' ') + 1);
				try {
					BrowserLauncher.openURL("https://acme.example/lux/rankings/user/" + URLEncoder.encode(name, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) { }
			} else if (command.equalsIgnoreCase("motm")) { //$NON-NLS-1$
				try {
					BrowserLauncher.openURL("https://acme.example/lux/rankings/motm/"); //$NON-NLS-1$
				} catch (Exception e) { }
			} else if (command.equalsIgnoreCase("alias")) { //$NON-NLS-1$
				println(STAR_PREFIX + "Enter the name of a player to look up their info. i.e: /a " + name() + STAR_SUFFIX); //$NON-NLS-1$
			} else if (command.startsWith("a ") || command.startsWith("A ") || command.startsWith("alias ")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String name = command.substring(command.indexOf(' ') + 1);
				try {
					BrowserLauncher.openURL("https://acme.example/lux/rankings/alias.php?username=" + URLEncoder.encode(name, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) { }
			} else if (command.equalsIgnoreCase("v")) { //$NON-NLS-1$
				// The usage hint borrows the first connection's name, so the list must not be
				// empty here.
				NetConnection conn = (NetConnection) connections.get(0);
				println(STAR_PREFIX + "Enter the name of a player to compare your results with. i.e: /v " + conn.name() + STAR_SUFFIX); //$NON-NLS-1$
			} else if (command.startsWith("v ") || command.startsWith("V ") || command.startsWith("versus ")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String name = command.substring(command.indexOf(' ') + 1);
				try {
					BrowserLauncher.openURL("https://acme.example/lux/rankings/versus.php?player1=" + URLEncoder.encode(name(), "UTF-8") //$NON-NLS-1$ //$NON-NLS-2$
							+ "&player2=" + URLEncoder.encode(name, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) { }
			} else if (command.equalsIgnoreCase("rate")) { //$NON-NLS-1$
				NetConnection conn = (NetConnection) connections.get(0);
				println(STAR_PREFIX + "Enter the name of a player to rate. i.e: /rate " + conn.name() + STAR_SUFFIX); //$NON-NLS-1$
			} else if (command.startsWith("rate ")) { //$NON-NLS-1$
				String name = command.substring(command.indexOf(' ') + 1);
				try {
					BrowserLauncher.openURL("https://acme.example/lux/rankings/hosts/rate.php?host=" + URLEncoder.encode(name, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) { }
			} else if (command.startsWith("setpublic")) { //$NON-NLS-1$
				// Clients forward the command; the host turns public listing on or off.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				log("command: '"+command+"'");
				boolean val = false;
				try {
					val = Boolean.parseBoolean(command.substring(10));
				} catch (Exception e) {
					replyToCommandSender("tra: 3 Improper value given. Example: /setpublic true"); //$NON-NLS-1$
					return;
				}
				// Turning it on creates the tracker registration or refreshes the one that exists,
				// and turning it off stops the tracker and forgets the registration.
				publicRoom = val;
				if( val ) {
					if( registration == null ) {
						registration = new LuxTracker(this);
					} else {
						registration.update();
					}
				} else {
					LuxTracker.stop();
					registration = null;
				}
				replyToCommandSender("tra: 3 Public room is now set to " + val); //$NON-NLS-1$
			} else if (command.startsWith("gall")) { //$NON-NLS-1$
				// On the host, /gall, /teams, /promote, /demoteall and /demote all answer with the
				// unknown-command notice.
				if( ! isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				replyToCommandSender("tra: 3 :UnknownCommand:: "+command); //$NON-NLS-1$
			} else if (command.startsWith("teamcheck" ) && !command.startsWith("teamcheckauto" )) { //$NON-NLS-1$
				// Reports the team make-up of the room without changing anything.
				if( ! isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				teamCheck();
			} else if (command.startsWith("teamcheckauto" )) { //$NON-NLS-1$
				// Reports the team make-up and then also issues a "/teams" command chosen from it.
				if( ! isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				runTeamCheck(true);
			} else if (command.startsWith("teams" )) { //$NON-NLS-1$
				if( ! isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				replyToCommandSender("tra: 3 :UnknownCommand:: "+command); //$NON-NLS-1$
			} else if (command.startsWith("promote" )) { //$NON-NLS-1$
				if( ! isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				replyToCommandSender("tra: 3 :UnknownCommand:: "+command); //$NON-NLS-1$
			} else if (command.startsWith("demoteall" )) { //$NON-NLS-1$
				if( ! isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				replyToCommandSender("tra: 3 :UnknownCommand:: "+command); //$NON-NLS-1$
			} else if (command.startsWith("demote" )) { //$NON-NLS-1$
				if( ! isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				replyToCommandSender("tra: 3 :UnknownCommand:: "+command); //$NON-NLS-1$
			} else if (command.startsWith("boot")) { //$NON-NLS-1$
				// Permission rules for booting live in bootPlayer.
				if( ! isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				bootPlayer(command);
			} else if (command.startsWith("ban")) { //$NON-NLS-1$
				// Clients forward the command; the host bans by IP address.
				if( ! isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				log("command: '"+command+"'");
				// The name is everything after the first space.
				String name = command.substring(command.indexOf(" ")+1); //$NON-NLS-1$
				if( name.equalsIgnoreCase(name()) ) {
					if( commandSender != null ) {
						commandSender.encodeln("tra: 1 "+"Youcannotbootyourslef"); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						println(STAR_PREFIX + Translator.getString("Youcannotbootyourslef")+STAR_SUFFIX); //$NON-NLS-1$
					}
					return;
				}
				
				NetConnection conn = connectionFromNameIgnoreCase(name);
				if( conn == null ) {
					if( commandSender != null ) {
						commandSender.encodeln("tra: 3 :Noplayerfoundwiththename: " +name); //$NON-NLS-1$
					} else {
						println(STAR_PREFIX + Translator.getString("Noplayerfoundwiththename")+" "+name+STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return;
				} else {
					// Anyone who still owns armies cannot be banned, and the refused attempt is
					// itself reported.
					if( hasArmies(name) ) {
						writeReport(getCommandSenderName()+" tried to ban "+name+" but was not allowed too");//$NON-NLS-1$ //$NON-NLS-2$
						
						if( commandSender != null ) {
							commandSender.encodeln("tra: 1 "+"Cannotbanaplayer"); //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							println(STAR_PREFIX + Translator.getString("Cannotbanaplayer")+STAR_SUFFIX); //$NON-NLS-1$
						}
						return;
					}
					
					// The IP is recorded before the player is dropped, so registerConnection
					// refuses the same address on its next join.
					if( banList == null ) {
						banList = new Vector();
					}
					banList.add(conn.ip());
					if( commandSender != null ) {
						commandSender.encodeln("tra: 3 "+name+" :hasbeenbanned:"); //$NON-NLS-1$
					} else {
						println(STAR_PREFIX + Translator.getString("IPaddress")+" "+conn.ip() + " "+Translator.getString("hasbeenbanned") + STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
					}
					// The target is told it was booted, gets a rating line naming the remote
					// sender if there is one, and is then disconnected.
					conn.encodeln("tra: 2 beenBooted"); //$NON-NLS-1$
					conn.encodeln("rate: ban" + (commandSender != null ? " "+commandSender.name():"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					conn.kill();
					
					if( control.ops.internetPublic ) {
						replyToCommandSender("tra: 3 :Bootbanhostwarning:"); //$NON-NLS-1$
					}
					writeReport(getCommandSenderName()+" banned "+name); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (command.startsWith("clearban")) { //$NON-NLS-1$
				// Clears every ban at once.
				if( ! isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				log("command: '"+command+"'");
				banList = null;
				if( commandSender != null ) {
					commandSender.encodeln("tra: 1 "+"ipunban"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					println(STAR_PREFIX + Translator.getString("ipunban")+STAR_SUFFIX); //$NON-NLS-1$
				}
			} else if (command.startsWith("desc") || "d".equalsIgnoreCase(command)) { //$NON-NLS-1$ //$NON-NLS-2$
				// Clients forward the command, and a client may always run a bare "/desc" (see
				// takeClientCommand).
				if( !isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				} else {
					// "desc", "desc " and "d" are all shorter than 6 characters and only show the
					// current text. Longer commands replace the description, save it and push it
					// to the tracker.
					if( command.length() < 6 ) {
						if (description == null) {
							description = Prefs.get("lastDescription", "Welcome!"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					} else {
						description = command.substring(command.indexOf(" ")+1); //$NON-NLS-1$
					
						Prefs.put("lastDescription", description); //$NON-NLS-1$
						
						updateTracker();
					}
					
					// Only the first line is announced; for example "Hi\nthere" shows as "Hi".
					String shortDesc = description;
					int index = description.indexOf("\n"); //$NON-NLS-1$
					if( index != -1 ) {
						shortDesc = description.substring(0, index);
					}
					// When the local user typed the command, the whole room sees the result. When
					// a remote sender ran it, only that sender gets the result.
					if( commandSender == null ) {
						printToAll("tra: 3 :Descriptionhasbeenupdated:: "+shortDesc); //$NON-NLS-1$
					} else {
						commandSender.encodeln("tra: 3 :Descriptionhasbeenupdated:: "+shortDesc); //$NON-NLS-1$
					}
				}
			} else if (command.startsWith("maplock")) { //$NON-NLS-1$
				// Flips the static maplock flag and reports the new state to whoever asked.
				if( ! isServer ) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				maplock = ! maplock;
				replyToCommandSender("tra: 3 "+":maplockhasbeenturned:"+" "+(maplock? Translator.getString("ON"):Translator.getString("OFF"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else if (command.startsWith("map")) { //$NON-NLS-1$
				// Selects the next game's map, with extra limits while the winner of the last game
				// is choosing.
				if (!isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
					return;
				}
				// "map " is four characters long, so fewer than five means no map name was given.
				if( command.length() < 5 ) {
					replyToCommandSender("tra: 3 You must enter the name of a map. Example: /map Hexwood Showdown"); //$NON-NLS-1$
				} else {
					// Everything after "map " is taken as the map name or number.
					String subCommand = command.substring(4);

					String mapString = ""; //$NON-NLS-1$
					// While the winner is choosing, the choice must appear in the winnerpicks
					// file.
					if( Lux.winnerCanPickMap ) {
						mapString = ""; //$NON-NLS-1$
						try {
							mapString = FileTool.fileToString(DesktopTool.supportFolderPath()+"winnerpicks.txt"); //$NON-NLS-1$
						} catch (Exception e) {
							e.printStackTrace();
						}
						// check for a numeric subCommand
						if( subCommand.matches("\\d+") ) { //$NON-NLS-1$
							// A plain number such as "/map 3" is replaced by that line of the
							// file, as StringTool.getLine counts lines.
							try {
								subCommand = StringTool.getLine(mapString, Integer.parseInt(subCommand));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						// An empty argument, or one not found anywhere in the file (compared
						// without case, as a substring), is refused and the allowed list is shown.
						// An empty or unreadable file places no limit.
						if ( !"".equals(mapString) && ("".equals(subCommand) || ! mapString.toLowerCase().contains(subCommand.toLowerCase())) ) { //$NON-NLS-1$
							mapString = StringTool.stripBlankLines(mapString);
							mapString = mapString.replaceAll("\n", ", "); //$NON-NLS-1$ //$NON-NLS-2$
							replyToCommandSender("tra: 3 Invalid map. Allowed maps are: "+mapString); //$NON-NLS-1$
							return;
						}
					}
					// The chosen name is announced as read back from the headless map parameter or
					// from the mapSelector preference.
					boolean result = LuxController.getInstance().selectMap((subCommand));
					if( result ) {
						String name = ""; //$NON-NLS-1$
						if( PrefsCache.headless ) {
							name = Lux.mapParam;
						} else {
							name = Prefs.get("mapSelector", "Classic Widescreen"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						printToAll("tra: 3 The map for the next game has been set to " + name); //$NON-NLS-1$
						Lux.headlessGenerator = false;
						// A winner's pick also applies that map's card, continent and timer
						// presets through nested commands. These run with the same commandSender,
						// so replies go to the same sender.
						if( Lux.winnerCanPickMap ) {
							if( "classic".equals(name.toLowerCase()) || //$NON-NLS-1$
								"4th edition".equals(name.toLowerCase()) || //$NON-NLS-1$
								"classic bizarro".equals(name.toLowerCase()) || //$NON-NLS-1$
								"classiceggs".equals(name.toLowerCase()) ) { //$NON-NLS-1$
								dealWithCommand("/setcards 4681015"); //$NON-NLS-1$
								dealWithCommand("/setconts 0"); //$NON-NLS-1$
								dealWithCommand("/settime 30"); //$NON-NLS-1$
							} else if( "classic part deux".equals(name.toLowerCase()) ) { //$NON-NLS-1$
								dealWithCommand("/setcards 4681015"); //$NON-NLS-1$
								dealWithCommand("/setconts 5"); //$NON-NLS-1$
								dealWithCommand("/settime 30"); //$NON-NLS-1$
							} else if( "Romam Empire II".equals(name) ) { //$NON-NLS-1$
								dealWithCommand("/setcards 5e5"); //$NON-NLS-1$
								dealWithCommand("/setconts 15"); //$NON-NLS-1$
								dealWithCommand("/settime 30"); //$NON-NLS-1$
							} else if( "Imperium Romanum Expletus".equals(name) || "Imperium Romanum IIb".equals(name) ) { //$NON-NLS-1$ //$NON-NLS-2$
								dealWithCommand("/setcards 5e15"); //$NON-NLS-1$
								dealWithCommand("/setconts 25"); //$NON-NLS-1$
								dealWithCommand("/settime 44"); //$NON-NLS-1$
							} else if( "Imperium Romanum Expletus".equals(name) ) { //$NON-NLS-1$
								dealWithCommand("/setcards 5e15"); //$NON-NLS-1$
								dealWithCommand("/setconts 25"); //$NON-NLS-1$
								dealWithCommand("/settime 44"); //$NON-NLS-1$
							} else if( "Imperium Romanum Expletus".equals(name) ) { //$NON-NLS-1$
								dealWithCommand("/setcards 5e15"); //$NON-NLS-1$
								dealWithCommand("/setconts 25"); //$NON-NLS-1$
								dealWithCommand("/settime 44"); //$NON-NLS-1$
							} else if( "Imperium Romanum Expletus".equals(name) ) { //$NON-NLS-1$
								dealWithCommand("/setcards 5e15"); //$NON-NLS-1$
								dealWithCommand("/setconts 25"); //$NON-NLS-1$
								dealWithCommand("/settime 44"); //$NON-NLS-1$
							} else if( "Tyre".equals(name) ) { //$NON-NLS-1$
								dealWithCommand("/setcards 5e5"); //$NON-NLS-1$
								dealWithCommand("/setconts 5"); //$NON-NLS-1$
								dealWithCommand("/settime 44"); //$NON-NLS-1$
							} else if( "Castle Lux IP".equals(name) ) { //$NON-NLS-1$
								dealWithCommand("/setcards 4e6"); //$NON-NLS-1$
								dealWithCommand("/setconts 5"); //$NON-NLS-1$
								dealWithCommand("/settime 40"); //$NON-NLS-1$
							} else if( "two worlds".equals(name.toLowerCase()) ) { //$NON-NLS-1$
								dealWithCommand("/setcards 5e5"); //$NON-NLS-1$
								dealWithCommand("/setconts 5"); //$NON-NLS-1$
								dealWithCommand("/settime 35"); //$NON-NLS-1$
							} else {
								dealWithCommand("/setcards 5e15"); //$NON-NLS-1$
								dealWithCommand("/setconts 15"); //$NON-NLS-1$
								dealWithCommand("/settime 44"); //$NON-NLS-1$
							}
						}
						// Clearing the flag makes the winner's privilege last for one successful
						// pick only.
						Lux.winnerCanPickMap = false;
					} else {
						// When no board matches, the name is compared with the map generators,
						// with underscores read as spaces and case significant. A match selects
						// the generator and sets subCommand to null, which ends the loop.
						PluginManager.getInstance().loadMapGenerators();
						List list = PluginManager.getInstance().getAllMapGeneratorChoices();
						for (int i=0; i<list.size() && subCommand != null; i++) {
							String generatorName = (String)list.get(i);
							SS.debug(generatorName);
							if( StringTool.underscoreToSpace(generatorName).equals(subCommand) ) {
								Lux.mapParam = generatorName;
								Prefs.put("mapSelector", generatorName); //$NON-NLS-1$
								Lux.headlessGenerator = true;
								System.out.println("Set the map generator to be "+generatorName); //$NON-NLS-1$
								subCommand = null;
								Lux.winnerCanPickMap = false;
							}
						}
						if( subCommand != null ) {
							replyToCommandSender("tra: 3 :Error:: No map found named '"+ subCommand+"'"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			} else if (command.toLowerCase().startsWith("easycost")) { //$NON-NLS-1$
				// A debug query with the syntax "/easycost <countryID> <playerID>".
				try {
					// "easycost " is 9 characters, so "/easycost 4 0" yields country 4 and player
					// 0. Any parse or index error prints the usage line.
					int lastSpaceIndex = command.lastIndexOf(' ');
					int countryID = Integer.parseInt(command.substring(9, lastSpaceIndex));
					int playerID = Integer.parseInt(command.substring(lastSpaceIndex+1));
					println("The easiest cost for player " + control.ops.playerNames[playerID] + " to get to country " + control.world.countries[countryID].getName() + " is through: " + (new CountryRoute(BoardHelper.easyCostCountryWithOwner(countryID, playerID, control.world.countries), control.world.countries)).toString()); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) {
					println(STAR_PREFIX+"Error - bad integer value? use syntax '/easycost <countryID> <playerID>' i.e. '/easycost 4 0'"+STAR_SUFFIX); //$NON-NLS-1$
					e.printStackTrace();
				}
			} else if (command.toLowerCase().startsWith("routestarting")) { //$NON-NLS-1$
				// Times the search for a simple route through the owned cluster that starts at the
				// given country; "routestarting " is 14 characters.
				try {
					int countryID = Integer.parseInt(command.substring(14));
					CountryRoute route = null;
					int timeToFindRoute = 0;
					CountryCluster cluster = null;
					Date beforeTime = null;
					Thread.yield();
					beforeTime = new Date();
					route = CountryCluster.getOwnedCluster(control.world.countries[countryID]).getSimpleRouteStartingAt(control.world.countries[countryID]);
					Date afterTime1 = new Date();
					println("Test 1: Took "+(afterTime1.getTime() - beforeTime.getTime())+" milliseconds"); //$NON-NLS-1$ //$NON-NLS-2$
					println("A route through the owned cluster starting at " + control.world.countries[countryID].getName() + " is: " + route); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) {
					println(STAR_PREFIX+"Error - bad integer value? use syntax '/routestarting <countryID>' i.e. '/routestarting 4'"+STAR_SUFFIX); //$NON-NLS-1$
					e.printStackTrace();
				}
			} else if (command.toLowerCase().startsWith("orderedneighbors")) { //$NON-NLS-1$
				// Lists a country's neighbours in the order OrderedNeighborIterator yields them;
				// "orderedneighbors " is 17 characters.
				try {
					int countryID = Integer.parseInt(command.substring(17));
					println("The neighbors of " + control.world.countries[countryID].getName() + " ordered by least enemy neighbors first are: "); //$NON-NLS-1$ //$NON-NLS-2$
					CountryIterator orderedNeighbors = new OrderedNeighborIterator(control.world.countries[countryID]);
					while (orderedNeighbors.hasNext()) {
						println("\t" + orderedNeighbors.next()); //$NON-NLS-1$
					}
				} catch (Exception e) {
					println(STAR_PREFIX+"Error - bad integer value? use syntax '/orderedneighbors <countryID>' i.e. '/orderedneighbors 4'"+STAR_SUFFIX); //$NON-NLS-1$
					e.printStackTrace();
				}
			} else if (command.toLowerCase().startsWith("colsize")) { //$NON-NLS-1$
				((GameControllerGUI)control).columnsResizePI();
			} else if (command.toLowerCase().startsWith("fullscreen")) { //$NON-NLS-1$
				((GameControllerGUI)control).toggleFullscreen();
			} else if (command.toLowerCase().startsWith("t ")) { //$NON-NLS-1$
				// Team chat: the host's sendTeamChat only replies that this is not a team host,
				// while a client sends "TEAMCHAT1:" to the host.
				if( isServer ) {
					sendTeamChat(nickname+": "+command.substring(2), name()); //$NON-NLS-1$
				} else {
					sendToAll("TEAMCHAT1: "+nickname+": "+command.substring(2)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				// An unknown command is still forwarded by a client, because the host may know it.
				// On the host it gets the unknown-command notice.
				if (! isServer) {
					sendToAll("clientCommand: " + command); //$NON-NLS-1$
				} else {
					replyToCommandSender("tra: 3 :UnknownCommand:: "+command); //$NON-NLS-1$
				}
			}
		} else {
			// Plain chat: the host shows and relays the line itself, while a client sends it to
			// the host as "CHAT: name: text".
			if (isServer) {
				recieveChat(nickname + ": " + entry, name()); //$NON-NLS-1$
			} else {
				sendToAll("CHAT: " + nickname + ": " + entry); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Hands an AI or abandoned seat to a waiting guest. It needs hasFreeGuestSlot, meaning an
	 * unseated non-guest connection or an idle host. With a name, the last non-Human seat with
	 * that name (ignoring case) is chosen; without one, the last locally controlled seat whose
	 * taken-over name is "bot" is chosen.
	 */
	private void transferControl(String command) {
		if( ! isServer ) {
			sendToAll("clientCommand: " + command); //$NON-NLS-1$
			return;
		}
		if( ! hasFreeGuestSlot() ) {
			if( commandSender != null ) { 
				commandSender.encodeln("tra: 1 "+"Therearenoplayerstotransferto"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				println(STAR_PREFIX + Translator.getString("Therearenoplayerstotransferto")+STAR_SUFFIX); //$NON-NLS-1$
			}
			return;
		}
		
		int i = -1;
		int indexSpace = command.indexOf(' ');
		if (indexSpace != -1) {
			String name = command.substring(indexSpace +1);
			
			for (int j=0; j<control.ops.playerNames.length; j++) {
				if (!"Human".equals(control.ops.playerTypes[j]) //$NON-NLS-1$
				&& control.ops.playerNames[j].equalsIgnoreCase(name)) {
					i = j;
				}
			}
			if (i == -1) {
				if( commandSender != null ) { 
					commandSender.encodeln("tra: 3 :Noplayerfoundwiththename: "+name); //$NON-NLS-1$
				} else {
					println(STAR_PREFIX + Translator.getString("Noplayerfoundwiththename")+" "+name+STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return;
			}
			log("/transfer for playerIndex: "+i);
			println(STAR_PREFIX+"Transfering control of player "+control.ops.playerNames[i]+STAR_SUFFIX);
			control.giveGuestPlayer(control.ops.playerNames[i]);
		} else {
			for (int j=0; j<control.ops.playerNames.length; j++) {
				if (control.ops.guiControl[j] && "bot".equals(control.takenOverPlayerNames[j])) {
					i = j;
				}
			}
			if (i == -1) {
				if( commandSender != null ) { 
					commandSender.encodeln("tra: 1 "+"Nolostplayers"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					println(STAR_PREFIX + Translator.getString("Nolostplayers")+STAR_SUFFIX); //$NON-NLS-1$
				}
				return;
			}
			log("/transfer for playerIndex: "+i);
			println(STAR_PREFIX+"Transfering control of player "+control.ops.playerNames[i]+STAR_SUFFIX);
			control.giveGuestPlayer(control.ops.playerNames[i]);
		}
	}

	/**
	 * Boots a named remote player. The rules: a seated but inactive player may be booted by the
	 * local host at any time, and by a remote sender except in game phase 4; these boots are not
	 * reported. A seated active player may be booted only by a remote moderator. An unseated guest
	 * may be booted by the local host or by a remote moderator.
	 */
	private void bootPlayer(String command) {
		log("command: '"+command+"'");
		if( command.length() < 6 ) {
			replyToCommandSender("tra: 3 :Youmustenterthenameofaplayertoboot:"); //$NON-NLS-1$
		} else {
			String name = command.substring(5);
			if( name.equalsIgnoreCase(name()) ) {
				replyToCommandSender("tra: 3 :Youcannotbootyourslef:"); //$NON-NLS-1$
			} else {
				boolean dontReport = false;
				NetConnection conn = connectionFromNameIgnoreCase(name);
				if( conn == null ) {
					replyToCommandSender("tra: 3 :Noplayerfoundwiththename: "+name); //$NON-NLS-1$
				} else {
					boolean boot = true;
					if( gameConnections.contains(conn) ) {
						// Inactive players may be booted
						if( ! control.world.isPlayerActive(conn.name()) ) {
							if( commandSender != null && control.world.gamePhase == 4 ) {
								boot = false;
							} else {
								boot = true;
								dontReport = true;
							}
						} else {
							if( commandSender != null && isModerator(commandSender) ) {
								boot = true;
							} else {
								boot = false;
								replyToCommandSender("tra: 3 :Youcannotbootanactiveplayer:"); //$NON-NLS-1$
							}
						}
					} else if( commandSender != null && ! isModerator(commandSender) ) {
						boot = false;
					}
					
					if( boot ) {
						conn.encodeln("tra: 2 beenBooted"); //$NON-NLS-1$
						conn.encodeln("rate: boot" + (commandSender != null ? " "+commandSender.name():"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						conn.kill();

						if( control.ops.internetPublic ) {
							replyToCommandSender("tra: 3 :Bootbanhostwarning:"); //$NON-NLS-1$
						}
						if( ! dontReport ) {
							writeReport(getCommandSenderName()+" booted "+conn.name()); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	/**
	 * Toggles a room-wide mute on a lowercased name. Fewer than 10 characters means nothing
	 * follows "megamute ". The report is written only when findConnection matches the lowercased
	 * name exactly.
	 */
	private void handleMegaMute(String command) {
		log("command: '"+command+"'");
		if( command.length() < 10 ) {
			replyToCommandSender("tra: 3 :Youmustenterthenameofaplayertomute:"); //$NON-NLS-1$
		} else {
			String name = command.substring(command.indexOf(" ")+1); //$NON-NLS-1$
			String checkName = name.toLowerCase();
			if( ! muteList.contains(checkName) ) {
				muteList.add(checkName);
				printToAll("tra: 3 :Player: "+getCommandSenderName()+" :hasput: "+name+" on mute for everyone");
				if( null != findConnection(checkName) ) {
					writeReport(getCommandSenderName()+" megamuted "+checkName); //$NON-NLS-1$
				}
			} else {
				muteList.remove(checkName);
				printToAll("tra: 3 :Player: "+getCommandSenderName()+" :hasput: "+name+" off of mute for everyone");
			}
		}
	}

	/**
	 * Null never counts as able to talk. Otherwise a name can talk unless it is on the room-wide
	 * mute list.
	 */
	protected boolean playerCanTalk(String name) {
		if( name == null ) {
			return false;
		}
		return ! muteList.contains(name.toLowerCase());
	}

	/**
	 * Handles the /mute command. Players cannot mute themselves.
	 */
	private void handleMuteCommand(String command) {
		// Personal mute. Fewer than 6 characters means nothing follows "mute ", and a player
		// cannot mute themselves. The host toggles the mute for itself, while a client sends
		// "MUTE:" so the host records it for that client.
		if( command.length() < 6 ) {
			println(STAR_PREFIX + Translator.getString("Youmustenterthenameofaplayertomute") + STAR_SUFFIX); //$NON-NLS-1$
		} else {
			String name = command.substring(command.indexOf(" ")+1); //$NON-NLS-1$
			if( name.equalsIgnoreCase(name()) ) {
				println(STAR_PREFIX + Translator.getString("Youcannotmuteyourslef") + STAR_SUFFIX); //$NON-NLS-1$
			} else {
				if( isServer ) {
					toggleMute(name(), name);
				} else {
					sendToAll("MUTE: " + name); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Runs only on the host. It toggles whether recipient hears target. The target's name is first
	 * resolved: the exact name of a connected player, or an AI type given the " (AI)" suffix,
	 * which matches the sender name sendAiChat uses. The host and moderators cannot be muted. The
	 * first call stores muteToken (on) and the next stores a fresh Object (off). The announcement
	 * is skipped when the recipient is megamuted or all chat is silenced.
	 */
	public void toggleMute(String recipient, String target) {
		if( ! isServer ) {
			logDebug("toggleMute hit in a client. bad");
			return;
		}
		NetConnection conn = findConnection(recipient);
		if( target.equalsIgnoreCase(name()) ) {
			if( conn != null ) {
				conn.encodeln("tra: 2 cannotMuteHost"); //$NON-NLS-1$
			}
		} else {
			boolean foundName = false;
			NetConnection nameConnection = connectionFromNameIgnoreCase(target);
			if( nameConnection == null ) {
				for (int i=0; i<control.ops.playerNames.length; i++) {
					if( control.ops.playerTypes[i].equalsIgnoreCase(target) ) {
						foundName = true;
						target = control.ops.playerTypes[i] + " (AI)"; //$NON-NLS-1$
						logDebug("mute a bot");
						break;
					}
				}
				if( ! foundName ) {
					if( conn == null ) {
						if( recipient.equals(name()) ) {
							println(STAR_PREFIX + Translator.getString("Noplayerfoundwiththename") + " " + target + " " +Translator.getString("tomute")+STAR_SUFFIX); //$NON-NLS-1$
						}
					} else {
						conn.encodeln("tra: 3 :Noplayerfoundwiththename: "+target+" :tomute:"); //$NON-NLS-1$
					}
					return;
				}
			} else {
				target = nameConnection.name(); // grab the proper caps and spacing
				// moderators cannot be muted
				if( nameConnection.isModerator() ) {
					if( conn != null ) {
						conn.encodeln("tra: 3 " + target + " is a Lux community moderator, and cannot be muted. Please listen to what they say.");
					} else {
						println(STAR_PREFIX + target + " is a Lux community moderator, and cannot be muted. Please listen to what they say." + STAR_SUFFIX);
					}
					return;
				}
			}
			
			Object token = muteMap.get(recipient+target);
			if ( ! muteToken.equals(token) ) {
				muteMap.put(recipient+target, muteToken);
				if( playerCanTalk(recipient) && silenceLevel != 2 ) {
					printToAll("tra: 3 :Player: "+recipient+" :hasput: "+target+" :onmute:"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				muteMap.put(recipient+target, new Object());
				if( playerCanTalk(recipient) && silenceLevel != 2 ) {
					printToAll("tra: 3 :Player: "+recipient+" :hasput: "+target+" :offmute:"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	/**
	 * Sends AI chat under "Display (AI)" and passes the team name as an alternate, so the host
	 * hides the line if it muted either name. The relay to connections checks only the display
	 * name.
	 */
	public void sendAiChat(String displayName, String display, String teamName) {
		sendChatMessage(display + " (AI): " + displayName, display + " (AI)", teamName + " (AI)"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Only the host broadcasts AI emotes, using the same " (AI)" naming as sendAiChat.
	 */
	public void sendAiEmote(String emote, String display, String teamName) {
		if( ! isServer ) {
			return;
		}
		broadcastEmote(display + " (AI)", emote, teamName + " (AI)"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	

	/**
	 * Always refuses, whatever arguments are given.
	 */
	public boolean acceptsUrl(URL host, String socketConnection)  {
		return false;
	}

	
	/**
	 * Server-side /users answer for a remote asker. It is sent as "tra: 4" lines between
	 * userListStart and userListEnd, with IP addresses included only when the asker is a
	 * moderator. A headless host leaves itself off the list.
	 */
	public void sendPlayerList(NetConnection trueConn) {
		trueConn.encodeln("tra: 4 :UserList: - " + (getNumberOfHumans() - getNumberOfGuestOnly()) + "/" + getNumberOfHumans() + " " + Translator.getString("players") + ":"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		trueConn.encodeln("userListStart:"); //$NON-NLS-1$
		
		if( ! PrefsCache.headless ) {
			trueConn.encodeln("tra: 4    " + nickname + " " + LuxTracker.getTeam(name()) + "(:host:"+ (guestOnly?" - :guestonly:" :"") + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (int i=0; i<connections.size(); i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			String servStdDev = LuxTracker.getTeam(anotherConn.name());
			if( ! gameConnections.contains(anotherConn) && ! isPlayerActive(anotherConn) ) {
				if ( anotherConn.guestOnly() ) {
					trueConn.encodeln("tra: 4      " + anotherConn.name() + " " + servStdDev + (trueConn.isModerator( ) ? ("- " + anotherConn.ip() + " ") :"") + "(:guestonly:)"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					trueConn.encodeln("tra: 4      " + anotherConn.name() + " " + servStdDev + (trueConn.isModerator( ) ? ("- " + anotherConn.ip() + " ") :"") + "(" + (isHostPlayer(anotherConn)?":host: - ":"") + ":guest:)"); //$NON-NLS-1$ //$NON-NLS-2$

				}
			} else {
				if ( anotherConn.guestOnly() ) {
					trueConn.encodeln("tra: 4      " + anotherConn.name() + " " + servStdDev + (trueConn.isModerator( ) ? ("- " + anotherConn.ip() + " ") :"") + "(:player: - :guestonly:)"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					trueConn.encodeln("tra: 4      " + anotherConn.name() + " " + servStdDev + (trueConn.isModerator( ) ? ("- " + anotherConn.ip() + " ") :"") + "(" + (isHostPlayer(anotherConn)?":host: - ":"") + ":player:)"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		trueConn.encodeln("userListEnd:"); //$NON-NLS-1$
	}
	
	
	/**
	 * Shows the message in the emote style and plays the chat sound when that preference is on.
	 */
	public void sendRawAnnouncement(String msg, String name) {
		showStyledMessage(msg, SSChatArea.emoteStyle);
		if (PrefsCache.chatSound) {
			chatSound.play();
		}
	}

	
	
	/** The NetBoss broadcasts down a chat line to all the connections. */
	public void recieveChat(String msg, String color) {
		// Chat line with no alternate sender name, so only the named sender's mutes apply.
		sendChatMessage(msg, color, null);
	}
	
	/**
	 * Shows a room chat line locally and, on the server, relays it to the connections.
	 */
	public void sendChatMessage(String msg, String color, String alt) {
		// On the host, color is the sender's controlling name. It picks the seat colour for
		// display and is also the key that the mute checks use.
		if( isServer ) {
			// Level 2 drops all room chat, and level 1 drops only senders the world reports as not
			// playing (guests). This filtering happens only on the server.
			if ( silenceLevel == 2 ) {
				return;
			} else if ( silenceLevel == 1 ) {
				if( ! control.world.isPlayerPlaying(color) ) {
					return;
				}
			}
			// A room-wide mute drops the line for everyone, the host included, before anything is
			// shown or relayed.
			if( muteList.contains(color.toLowerCase()) ) {
				return;
			}
			
			// The host's own mutes hide the line locally, but it is still relayed to the others
			// below.
			if( muteToken.equals(muteMap.get(name()+color))
				|| (alt != null && muteToken.equals(muteMap.get(name()+alt))) ) {
				// this chat is muted and not visible to us
			} else {
				// A sender who controls a seat is shown in that seat's colour in the GUI. Anyone
				// else, and any line on a headless host, is printed plainly.
				int i = control.getPlayerIndexForControllingName(color);
				if( i != -1 ) {
					if (PrefsCache.headless) {
						println(msg);
					} else {
						showColorMessage(msg, ((GameControllerGUI)control).luxView.getColor(i));
					}
				} else {
					println(msg);
				}
				
				if (!PrefsCache.headless && PrefsCache.chatSound) {
					chatSound.play();
				}
			}
			// Each connection that has muted this sender is skipped, and all others receive the
			// line.
			for (int i=0; i<connections.size(); i++) {
				NetConnection conn = (NetConnection)connections.get(i);
				if( muteToken.equals(muteMap.get(conn.name()+color)) ) {
					// this player has muted the sender
				} else {
					conn.encodeln("CHAT: " + msg); //$NON-NLS-1$
				}
			}
			// The game world also receives every line that passes the room-wide filters, even a
			// line the host itself muted.
			control.world.recieveChat(msg, color);
		} else {
			// A client may have no controller before its first game, so the seat lookup is skipped
			// and the line is printed plainly.
			int i = -1;
			if( control != null ) {
				i = control.getPlayerIndexForControllingName(color);
			}
			if( i != -1 ) {
				showColorMessage(msg, ((GameControllerGUI)control).luxView.getColor(i));
			} else {
				println(msg);
			}
			if (PrefsCache.chatSound) {
				chatSound.play();
			}
		}
	}
	
	/**
	 * Team chat with no alternate name. It ends in the same refusal as rejectTeamChat.
	 */
	public void sendTeamChat(String msg, String color) {
		rejectTeamChat(msg, color, null);
	}
	
	/**
	 * Whatever is passed, the only reply is that this host does not run team games. The debug line
	 * records that a client reached the method.
	 */
	public void rejectTeamChat(String msg, String color, String clientAlt) {
		if( ! isServer ) {
			SS.debug("client got a recieveTeamChat. ABORT"); //$NON-NLS-1$
		}
		replyToCommandSender("tra: 3 :Error:: This is not a team host"); //$NON-NLS-1$
	}
	
	/**
	 * Client side display of an emote relayed by the server.
	 * @param msg
	 */
	public void recieveClientSideEmote(String msg) {
		// Client display of an emote the host relayed. The host already formatted the text, so
		// only the ∞ markers are added here.
		if( isServer ) {
			log("recieveClientSideEmote called on the non-server");
			return;
		}
		
		showTrackedMessage("∞ " + msg + " ∞", 1); //$NON-NLS-1$ //$NON-NLS-2$
		if (PrefsCache.chatSound) {
			chatSound.play();
		}
	}

	/**
	 * Client side display of an HEmote relayed by the server.
	 * @param msg
	 */
	public void recieveClientSideHEmote(String msg) {
		// Client display of a relayed heart emote. heartBanner shows only on the right, because
		// the literal left banner matches it.
		if( isServer ) {
			log("recieveClientSideHEmote called on the non-server");
			return;
		}
		
		String s = "♥♥♥ " + msg + " " +heartBanner;
		showStyledMessage(s, SSChatArea.heartStyle);
		if (PrefsCache.chatSound) {
			chatSound.play();
		}
	}

	/**
	 * Client side display of an SEmote relayed by the server.
	 * @param msg
	 */
	public void recieveClientSideSEmote(String msg) {
		// Client display of a relayed sing emote, framed with note banners and shown in the sing
		// style.
		if( isServer ) {
			log("recieveClientSideSEmote called on the non-server");
			return;
		}
		
		String s = "♪♫ " + msg + " " +noteBanner; //$NON-NLS-1$
		showStyledMessage(s, SSChatArea.singStyle);
		if (PrefsCache.chatSound) {
			chatSound.play();
		}
	}

	/**
	 * Emote by a named sender with no alternate name for mute checks.
	 */
	public void recieveServerSideEmote(String name, String msg) {
		broadcastEmote(name, msg, null);
	}
	/**
	 * Server side of an emote: shows it locally and relays it to all connections that have not muted the sender.
	 * @param msg
	 */
	public void broadcastEmote(String name, String msg, String clientAlt) {
		// Host-side emote, filtered in the same order as sendChatMessage: silence level, room-wide
		// mute, the host's own mute, then per-connection mutes on relay. Text starting with an
		// apostrophe joins the name directly, so "Bob" with "'s turn" shows "Bob's turn"; any
		// other text gets a space.
		if( ! isServer ) {
			log("recieveServerSideEmote called on the non-server");
			return;
		}
		if ( silenceLevel == 2 ) {
			return;
		} else if ( silenceLevel == 1 ) {
			if( ! control.world.isPlayerPlaying(name) ) {
				return;
			}
		}
		if( muteList.contains(name.toLowerCase()) ) {
			return;
		}
		
		if( muteToken.equals(muteMap.get(name()+name))
			|| (clientAlt != null && muteToken.equals(muteMap.get(name()+clientAlt))) ) {
			// this chat is muted and not visible to us
		} else {
			String s = "∞ " + name + (msg.startsWith("'") ? "" : " ")+ msg + " ∞"; //$NON-NLS-1$
			showTrackedMessage(s, 1);
			
			if (!PrefsCache.headless && PrefsCache.chatSound) {
				chatSound.play();
			}
		}
		for (int i=0; i<connections.size(); i++) {
			NetConnection conn = (NetConnection)connections.get(i);
			if( muteToken.equals(muteMap.get(conn.name()+name)) ) {
				// this player has muted the sender
			} else {
				if(msg.startsWith("'")){
					conn.encodeln("EMOTE: " + name + msg);
				}else {
					conn.encodeln("EMOTE: " + name + " " + msg);}
			}
		}
		// The game world receives the emote once the room-wide filters have passed it.
		control.world.recieveEmote(msg, name);
	}

	/**
	 * Heart emote by a named sender with no alternate name for mute checks.
	 */
	public void recieveServerSideHEmote(String name, String msg) {
		broadcastHEmote(name, msg, null);
	}

	/**
	 * Heart-styled twin of broadcastEmote, with the same filters and the same apostrophe rule,
	 * relayed as "HMOTE:".
	 */
	public void broadcastHEmote(String name, String msg, String clientAlt) {
		if( ! isServer ) {
			log("recieveServerSideHEmote called on the non-server");
			return;
		}
		if ( silenceLevel == 2 ) {
			return;
		} else if ( silenceLevel == 1 ) {
			if( ! control.world.isPlayerPlaying(name) ) {
				return;
			}
		}
		if( muteList.contains(name.toLowerCase()) ) {
			return;
		}
		
		if( muteToken.equals(muteMap.get(name()+name))
			|| (clientAlt != null && muteToken.equals(muteMap.get(name()+clientAlt))) ) {
			// this chat is muted and not visible to us
		} else {
			String s = heartBanner + " " + name + (msg.startsWith("'") ? "" : " ")+ msg + " " +heartBanner; //$NON-NLS-1$
			showStyledMessage(s, SSChatArea.heartStyle);
			if (!PrefsCache.headless && PrefsCache.chatSound) {
				chatSound.play();
			}
		}
		for (int i=0; i<connections.size(); i++) {
			NetConnection conn = (NetConnection)connections.get(i);
			if( muteToken.equals(muteMap.get(conn.name()+name)) ) {
				// this player has muted the sender
			} else {
				if(msg.startsWith("'")){
					conn.encodeln("HMOTE: " + name + msg);
				}else {
					conn.encodeln("HMOTE: " + name + " " + msg);}
			}
		}
		control.world.recieveHEmote(msg, name);
	}

	
	/**
	 * Sing emote by a named sender with no alternate name for mute checks.
	 */
	public void recieveServerSideSEmote(String name, String msg) {
		broadcastSEmote(name, msg, null);
	}

	/**
	 * Sing-styled twin of broadcastEmote, relayed as "SMOTE:".
	 */
	public void broadcastSEmote(String name, String msg, String clientAlt) {
		if( ! isServer ) {
			log("recieveServerSideSEmote called on the non-server");
			return;
		}
		if ( silenceLevel == 2 ) {
			return;
		} else if ( silenceLevel == 1 ) {
			if( ! control.world.isPlayerPlaying(name) ) {
				return;
			}
		}
		if( muteList.contains(name.toLowerCase()) ) {
			return;
		}
		
		if( muteToken.equals(muteMap.get(name()+name))
			|| (clientAlt != null && muteToken.equals(muteMap.get(name()+clientAlt))) ) {
			// this chat is muted and not visible to us
		} else {
			String s = noteBanner + " " + name + (msg.startsWith("'") ? "" : " ")+ msg + " " +noteBanner; //$NON-NLS-1$
			showStyledMessage(s, SSChatArea.singStyle);
			if (!PrefsCache.headless && PrefsCache.chatSound) {
				chatSound.play();
			}
		}
		for (int i=0; i<connections.size(); i++) {
			NetConnection conn = (NetConnection)connections.get(i);
			if( muteToken.equals(muteMap.get(conn.name()+name)) ) {
				// this player has muted the sender
			} else {
				if(msg.startsWith("'")){
					conn.encodeln("SMOTE: " + name + msg);
				}else {
					conn.encodeln("SMOTE: " + name + " " + msg);}
			}
		}
		control.world.recieveSEmote(msg, name);
	}
	
	/**
	 * Z-emote by a named sender with no alternate name for mute checks.
	 */
	public void recieveServerSideZEmote(String name, String msg) {
		broadcastZEmote(name, msg, null);
	}

	/**
	 * Like broadcastEmote, except the text comes first and the name last, with no apostrophe
	 * joining. For example, Bob with "wins" shows "◆◆◆◆ wins Bob ◆◆◆◆" and is relayed as "ZMOTE:
	 * wins Bob".
	 */
	public void broadcastZEmote(String name, String msg, String clientAlt) {
		if( ! isServer ) {
			log("recieveServerSideZEmote called on the non-server");
			return;
		}
		if ( silenceLevel == 2 ) {
			return;
		} else if ( silenceLevel == 1 ) {
			if( ! control.world.isPlayerPlaying(name) ) {
				return;
			}
		}
		if( muteList.contains(name.toLowerCase()) ) {
			return;
		}
		
		if( muteToken.equals(muteMap.get(name()+name))
			|| (clientAlt != null && muteToken.equals(muteMap.get(name()+clientAlt))) ) {
			// this chat is muted and not visible to us
		} else {
			String s = diamondBanner + " " + msg + " " + name + " " + diamondBanner; //$NON-NLS-1$ //$NON-NLS-2$
			showStyledMessage(s, SSChatArea.zemoteStyle);
			if (!PrefsCache.headless && PrefsCache.chatSound) {
				chatSound.play();
			}
		}
		for (int i=0; i<connections.size(); i++) {
			NetConnection conn = (NetConnection)connections.get(i);
			if( muteToken.equals(muteMap.get(conn.name()+name)) ) {
				// this player has muted the sender
			} else {
				conn.encodeln("ZMOTE: " + msg + " " + name);
			}
		}
		control.world.recieveZEmote(msg, name);
	}

	/**
	 * Client side display of a ZEmote relayed by the server.
	 * @param msg
	 */
	public void recieveClientSideZEmote(String msg) {
		// Client display of a relayed Z-emote, which already contains the sender's name.
		if( isServer ) {
			log("recieveClientSideZEmote called on the non-server");
			return;
		}
		
		String s = diamondBanner + " " + msg + " " + diamondBanner; //$NON-NLS-1$ //$NON-NLS-2$
		showStyledMessage(s, SSChatArea.zemoteStyle);
		if (PrefsCache.chatSound) {
			chatSound.play();
		}
	}
	
	/**
	 * Sends a line to all of the connections.
	 */
	public void sendToAll(String msg) {
		// Sends to every connection, seated or not, without any mute filtering. Callers that need
		// filtering loop over the connections themselves.
		for (int i=0; i<connections.size(); i++) {
			NetConnection conn = (NetConnection)connections.get(i);
			conn.encodeln(msg);
		}
	}

	
	/** Shows a system message in the chat pane, or on stdout when headless. */
	public void println(String msg) {
		// After kill() the chat pane is null and the message is dropped. A headless host prints to
		// stdout instead.
		if (PrefsCache.headless) {
			System.out.println(msg);
		} else if (chatPane != null) {
			chatPane.println(msg);
		}
		
	}

	/**
	 * Colour line that does not stay the current line, which is the usual case for chat.
	 */
	public void showColorMessage(String msg, Color color) {
		showColorMessageOpt(msg, color, false);
	}

	/**
	 * keepAsCurrent is passed straight to the chat area. The GUI branch needs a chat pane, so it
	 * must not run after kill().
	 */
	public void showColorMessageOpt(String msg, Color color, boolean keepAsCurrent) {
		if (PrefsCache.headless) {
			System.out.println(msg);
		} else {
			chatPane.println(msg, color, keepAsCurrent);
		}
	}

	
	/**
	 * The int is passed to the chat area as its colour code; broadcastEmote and
	 * recieveClientSideEmote pass 1.
	 */
	public void showTrackedMessage(String msg, int color) {
		if (PrefsCache.headless) {
			System.out.println(msg);
		} else {
			chatPane.println(msg, color);
		}
	}	

	/**
	 * The style sets how the line looks in the chat area; headless hosts print the plain text.
	 */
	public void showStyledMessage(String msg, SimpleAttributeSet style) {
		if (PrefsCache.headless) {
			System.out.println(msg);
		} else {
			chatPane.println(msg, style);
		}
	}
	
	/**
	 * Headless hosts have no pane to clear.
	 */
	public void clearChat() {
		if (PrefsCache.headless) {
			return;
		}
		chatPane.textPane.setText("");
	}
	
	/**
	 * Makes every remote connection guest-only. Only the connections whose status actually changes
	 * are announced.
	 */
	private void markGuestOnly() {
		for (int i=0; i<connections.size(); i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			if( anotherConn.guestOnly() == false ) {
				anotherConn.guestOnly = true;
				printToAll("tra: 3 " + anotherConn.name() + " :guestOnlyOn:");
			}
		}
	}

	/**
	 * Report-only form of the team check.
	 */
	private void teamCheck() {
		runTeamCheck(false);
	}

	/**
	 * Tallies each team tag over everyone (the host included when it has a GUI) and over
	 * non-guests only, then reports "tag has playing/total". Teams with more than one playing
	 * member go into fullTeams, and teams with more than two go into singlesTeams. With autoPlay,
	 * the first case that fits picks the "/teams" command: three full teams, then two teams of
	 * three or more, then two full teams against ROB, then one team against ROB, and otherwise
	 * "foo ROB". For example, [A] and [B] with three players each give "/teams A B" in a random
	 * order.
	 */
	private void runTeamCheck(boolean autoPlay) {
		replyToCommandSender("tra: 3 Team Check:"); //$NON-NLS-1$
		TeamTally guestTally = new TeamTally();
		TeamTally fullTally = new TeamTally();
		if( ! PrefsCache.headless ) {
			fullTally.add(LuxTracker.getTeam(name()));
			if ( guestOnly == false ) {
				guestTally.add(LuxTracker.getTeam(name()));
			}
		}
		for (int i=0; i<connections.size(); i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			fullTally.add(LuxTracker.getTeam(anotherConn.name()));
			if( anotherConn.guestOnly() == false ) {
				guestTally.add(LuxTracker.getTeam(anotherConn.name()));
			}
		}
		
		Iterator names = fullTally.getNames().iterator();
		List fullTeams = new ArrayList();
		List singlesTeams = new ArrayList();
		while(names.hasNext()){
			String name = (String)(names.next());
			int fullCount = guestTally.count(name);
			int fullTotal = fullTally.count(name);
			
			replyToCommandSender("tra: 3 "+name + "has " +fullCount + "/" + fullTotal);
			
			// team names are kept without their brackets
			if( fullCount > 1 ) {
				fullTeams.add(stripBrackets(name));
			}
			if( fullCount > 2 ) {
				singlesTeams.add(stripBrackets(name));
			}
		}
		
		if( autoPlay ) {
			Random rand = new Random();
			
			if( fullTeams.size() > 2 ) {
				String team1 = (String)fullTeams.remove(rand.nextInt(fullTeams.size()));
				String team2 = (String)fullTeams.remove(rand.nextInt(fullTeams.size()));
				String team3 = (String)fullTeams.remove(rand.nextInt(fullTeams.size()));
				dealWithCommand("/teams " + team1 + " " + team2 + " " + team3); //$NON-NLS-1$ //$NON-NLS-2$
			} else if( singlesTeams.size() > 1 ) {
				String team1 = (String)singlesTeams.remove(rand.nextInt(singlesTeams.size()));
				String team2 = (String)singlesTeams.remove(rand.nextInt(singlesTeams.size()));
				dealWithCommand("/teams " + team1 + " " + team2); //$NON-NLS-1$ //$NON-NLS-2$
			} else if( fullTeams.size() > 1 ) {
				String team1 = (String)fullTeams.remove(rand.nextInt(fullTeams.size()));
				String team2 = (String)fullTeams.remove(rand.nextInt(fullTeams.size()));
				dealWithCommand("/teams " + team1 + " " + team2 + " " + "ROB"); //$NON-NLS-1$ //$NON-NLS-2$
			} else if( singlesTeams.size() > 0 ) {
				String team1 = (String)singlesTeams.remove(rand.nextInt(singlesTeams.size()));
				dealWithCommand("/teams " + team1 + " " + "ROB"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				dealWithCommand("/teams foo ROB"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Counts distinct non-empty team tags among non-guests, the host's tag included when it plays.
	 * With autoPlay it caps /maxclients at that count (at most 6). The first connection seen for
	 * each tag keeps playing and gives its team colour to the next clan colour slot, and every
	 * other connection is made guest-only. For example, [X] Ann, [X] Bo and [Y] Cy leave Ann and
	 * Cy playing.
	 */
	private void runClanCheck(boolean autoPlay) {
		SS.debug("CLANS-SETUP "+autoPlay); //$NON-NLS-1$
		replyToCommandSender("tra: 3 Clan Check:");
		
		int clanCount = 0;
		Hashtable teamNames = new Hashtable();
		if( ! PrefsCache.headless && ! guestOnly ) {
			teamNames.put(LuxTracker.getTeam(name()), "seen"); //$NON-NLS-1$
			clanCount ++;
		}
		for (int i=0; i<connections.size(); i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			if( ! anotherConn.guestOnly() && ! "".equals(anotherConn.getTeam().trim())
					&& null == teamNames.get( anotherConn.getTeam() ) ) { //$NON-NLS-1$
				teamNames.put(anotherConn.getTeam(), "seen"); //$NON-NLS-1$
				clanCount ++;
			}
		}
		
		if( autoPlay ) {
			Random rand = new Random();
			int maxClients = Math.min(6, clanCount);
			dealWithCommand("/maxclients "+maxClients);
			
			String[] colorValues = {"0/0/0", "0/0/0", "0/0/0", "0/0/0", "0/0/0", "0/0/0"}; //$NON-NLS-1$
			Hashtable teamNames2 = new Hashtable();
			int x = 0;
			for (int i=0; i<connections.size(); i++) {
				NetConnection anotherConn = (NetConnection)connections.get(i);
				if( ! anotherConn.guestOnly() && ! "".equals(anotherConn.getTeam().trim())
						&& null == teamNames2.get( anotherConn.getTeam() ) ) { //$NON-NLS-1$
					// the first member of each clan plays
					teamNames2.put(anotherConn.getTeam(), "seen"); //$NON-NLS-1$
					SS.debug("setting SEEN for team "+anotherConn.getTeam());
					if( x < colorValues.length ) {
						colorValues[x] = teamColor(anotherConn.getTeam());
						SS.debug("setting color["+x+"] for team "+anotherConn.getTeam()+" to be "+colorValues[x]);
						x++;
					}
				} else {
					anotherConn.guestOnly = true;
					printToAll("tra: 3 " + anotherConn.name() + " :guestOnlyOn:");
				}
			}
			
			SS.debug("Saving clan colors");
			Lux.clanColors=colorValues;
		}
	}
	
	/**
	 * Turns a bracketed team tag into an "r/g/b" string of fractions, ignoring case and
	 * surrounding spaces, so " [Fire] " gives "0.75/0.188/0.188". Unknown tags give black, the
	 * same as runClanCheck's default slots.
	 */
	public static String teamColor(String team) {
		team = team.toLowerCase().trim();
		if( "[air]".equals(team) ) { //$NON-NLS-1$
			return "1/0.55/0"; // orange //$NON-NLS-1$
		} else if( "[bane]".equals(team) ) { //$NON-NLS-1$
			return "0.16/0/0.3"; // dark purple //$NON-NLS-1$
		} else if( "[earth]".equals(team) ) { //$NON-NLS-1$
			return "0.125/0.5/0.3"; // forest green //$NON-NLS-1$
		} else if( "[fire]".equals(team) ) { //$NON-NLS-1$
			return "0.75/0.188/0.188"; // brick red //$NON-NLS-1$
		} else if( "[virtue]".equals(team) ) { //$NON-NLS-1$
			return "0.2/1/1"; // cyan //$NON-NLS-1$
		} else if( "[water]".equals(team) ) { //$NON-NLS-1$
			return "0.188/0.188/0.75"; // dark blue //$NON-NLS-1$
		} else {
			SS.debug("No color for unknown team: '"+team+"'");
			return "0/0/0";
		}
	}
	
	/**
	 * Trims the name and then drops one leading "[" and one trailing "]"; for example "[SED] "
	 * becomes "SED".
	 */
	private static String stripBrackets(String name) {
		name = name.trim();
		if( name.startsWith("[") ) {
			name = name.substring(1);
		}
		if( name.endsWith("]") ) {
			name = name.substring(0, name.length()-1);
		}
		return name;
	}
	
	/**
	 * Arranges the seating for a team game. Token 0 is the command word and tokens 1 to 3 are team
	 * tags, wrapped as "[TAG] " to match getTeam values. Two teams give a 3v3 layout where team 1
	 * goes to the front and team 2 fills every other place. Three teams give a 2v2v2 layout, where
	 * the host's team is swapped into first position. A "ROB" team has its seats reserved in
	 * teamSlotsReserved, matching the colour pairs set by set3v3colors and set2v2v2colors.
	 */
	private void setupTeams(String command) {
		String[] teams = StringTool.tokenize(command, " ");
		if( teams.length < 3 ) {
			replyToCommandSender("tra: 3 :Error:. Example: /teams SED 10M MFS");
			return;
		} else {
			teams[1] = "[" + teams[1] + "] ";
			teams[2] = "[" + teams[2] + "] ";
			if( teams.length > 3 ) {
				teams[3] = "[" + teams[3] + "] ";
			}
		}
		
		// Clears any reservations left by an earlier game, because the array is static.
		for(int i=0; i<teamSlotsReserved.length; i++) {
			teamSlotsReserved[i] = false;
		}
		
		printToAll("tra: 3 Setting up a team game with " + teams[1].toUpperCase() + "vs " + teams[2].toUpperCase() + (teams.length>3?"vs "+teams[3].toUpperCase():""));
		if( teams.length == 3 ) {
			set3v3colors();
			
			// reserve spots for the robot team
			if( "[ROB] ".equalsIgnoreCase(teams[1]) ) {
				printToAll("tra: 3 Reserving team 1 spots for the robot team");
				teamSlotsReserved[0] = true;
				teamSlotsReserved[2] = true;
				teamSlotsReserved[4] = true;
			} else if( "[ROB] ".equalsIgnoreCase(teams[2]) ) {
				printToAll("tra: 3 Reserving team 2 spots for the robot team");
				teamSlotsReserved[1] = true;
				teamSlotsReserved[3] = true;
				teamSlotsReserved[5] = true;
			}
			for (int i=0; i<connections.size(); i++) {
				NetConnection anotherConn = (NetConnection)connections.get(i);
				if( anotherConn.guestOnly() == false && anotherConn.getTeam().equalsIgnoreCase(teams[1]) ) {
					connections.remove(anotherConn);
					connections.add(0, anotherConn);
					printToAll("tra: 3 :Player: " + anotherConn.name() + " has been promoted to the top of the player list");
				}
			}
			int x = 1;
			if( LuxTracker.getTeam(name()).equalsIgnoreCase(teams[1]) || LuxTracker.getTeam(name()).equalsIgnoreCase(teams[2]) ) {
				// the host plays first for team 1
				if( LuxTracker.getTeam(name()).equalsIgnoreCase(teams[1]) && guestOnly == false ) {
					x=0;
				}
			} else {
				// the host is in neither team, so it becomes a guest
				if( guestOnly == false ) {
					dealWithCommand("/guest");
				}
			}
			for (int i=0; i<connections.size(); i++) {
				NetConnection anotherConn = (NetConnection)connections.get(i);
				if( anotherConn.guestOnly() == false && anotherConn.getTeam().equalsIgnoreCase(teams[2]) ) {
					connections.remove(anotherConn);
					connections.add(x, anotherConn);
					x += 2;
					printToAll("tra: 3 :Player: " + anotherConn.name()+" has been promoted to " + (x==0?"the top of":"position " + (x+1) + " in") + " the player list");
				}
			}
		} else if( teams.length > 3 ) {
			set2v2v2colors();
			
			// put the host's team first
			if( guestOnly == false && PrefsCache.headless==false ) {
				if( LuxTracker.getTeam(name()).equalsIgnoreCase(teams[1]) 
						|| LuxTracker.getTeam(name()).equalsIgnoreCase(teams[2])
						|| LuxTracker.getTeam(name()).equalsIgnoreCase(teams[3]) ) {
					if( LuxTracker.getTeam(name()).equalsIgnoreCase(teams[2]) ) {
						String temp = teams[1];
						teams[1] = teams[2];
						teams[2] = temp;
					} else if( LuxTracker.getTeam(name()).equalsIgnoreCase(teams[3]) ) {
						String temp = teams[1];
						teams[1] = teams[3];
						teams[3] = temp;
					}
				} else {
					// the host is in no team, so it becomes a guest
					dealWithCommand("/guest");
				}
			}
			
			// reserve spots for the robot team
			if( "[ROB] ".equalsIgnoreCase(teams[1]) ) {
				printToAll("tra: 3 Reserving team 1 spots for the robot team");
				teamSlotsReserved[0] = true;
				teamSlotsReserved[3] = true;
			} else if( "[ROB] ".equalsIgnoreCase(teams[2]) ) {
				printToAll("tra: 3 Reserving team 2 spots for the robot team");
				teamSlotsReserved[1] = true;
				teamSlotsReserved[4] = true;
			} else if( "[ROB] ".equalsIgnoreCase(teams[3]) ) {
				printToAll("tra: 3 Reserving team 3 spots for the robot team");
				teamSlotsReserved[2] = true;
				teamSlotsReserved[5] = true;
			}
			
			for (int i=0; i<connections.size(); i++) {
				NetConnection anotherConn = (NetConnection)connections.get(i);
				if( anotherConn.guestOnly() == false && anotherConn.getTeam().equalsIgnoreCase(teams[1]) ) {
					connections.remove(anotherConn);
					connections.add(0, anotherConn);
					printToAll("tra: 3 :Player: " + anotherConn.name() + " has been promoted to the top of the player list");
				}
			}
			int x = guestOnly ? 1 : 0;
			for (int i=0; i<connections.size(); i++) {
				NetConnection anotherConn = (NetConnection)connections.get(i);
				if( anotherConn.guestOnly() == false && anotherConn.getTeam().equalsIgnoreCase(teams[2]) ) {
					connections.remove(anotherConn);
					connections.add(x, anotherConn);
					x+=2;
					printToAll("tra: 3 :Player: " + anotherConn.name() + " has been promoted to " + (x==0?"the top of":"position " + (x+1) + " in") + " the player list");
				}
			}
			int y = guestOnly ? 2 : 1;
			for (int i=0; i<connections.size(); i++) {
				NetConnection anotherConn = (NetConnection)connections.get(i);
				if( anotherConn.guestOnly() == false && anotherConn.getTeam().equalsIgnoreCase(teams[3]) ) {
					connections.remove(anotherConn);
					connections.add(y, anotherConn);
					y+=3;
					printToAll("tra: 3 :Player: " + anotherConn.name() + " has been promoted to " + (y==0?"the top of":"position " + (y+1) + " in") + " the player list");
				}
			}
		}
	}

	/**
	 * Builds the options for the next game. It reorders connections by shuffle mode, gives the
	 * host's human seats away if the host sits out, and fills the remote seats from the front of
	 * connections. The order of those steps decides who plays.
	 */
	private LuxOptions buildGameOptions() throws Exception {
		
		LuxOptions options = null;

		boolean internetPublic = (control != null && control.ops!= null && control.ops.internetPublic)
			|| control == null && LuxController.getInstance().internetPublic();
		if( internetPublic ) {
			internetPublic = true;
		} else {
				if ( publicRoom ) {
					internetPublic = false;
				} else {
					internetPublic = false;
				}
		}
		options = LuxController.getInstance().currentOptions(true, internetPublic);	
		
		boolean tooManyPlayers = gameConnections != null && control != null && control.ops != null && control.ops.playerNames != null
			&& gameConnections.size() > control.ops.playerNames.length;
		boolean reassignOrder = true;
		SS.debug("adjusting player order based on shuffle preference");
		// Either the stored preference (4 when unset) or Lux.shuffleMode selects the mode. Mode 2
		// shuffles and then puts the last winner first, mode 1 only shuffles, and mode 3 sorts by
		// rank and then puts the winner first.
		if( (Prefs.getInt("shuffleState", 4)==2 || Lux.shuffleMode == 2) // keep the winner on top //$NON-NLS-1$
			&& reassignOrder ) {
			shuffleConnections();
			printToAll("tra: 3 :Playerorderhasbeenrandomized: ");
			promoteWinner();
		} else if( (Prefs.getInt("shuffleState", 4)== 1 || Lux.shuffleMode==1) 
			&& reassignOrder ) {
			shuffleConnections();
			printToAll("tra: 3 :Playerorderhasbeenrandomized: ");
		} else if( Prefs.getInt("shuffleState", 4)==3 || Lux.shuffleMode==3 ) { //$NON-NLS-1$
			// Mode 3 needs the host's rank figure. A negative one only puts the last winner first.
			rankIndex = computeRankIndex();
			if( rankIndex < 0 ) {
				promoteWinner();
			} else {
				printToAll("tra: 3 :Playerorderrawfirst: ");
				sortByRank();
				promoteWinner();
				if( ! guestOnly) {
					// the host becomes a guest when six higher ranked players are present
					int guestCount = 0;
					for (int i=0; i<this.connections.size(); i++) {
						NetConnection anotherConn = (NetConnection)connections.get(i);
						if( anotherConn.guestOnly() == false ) {
							guestCount++;
						}
						// Once six non-guest connections have been counted, any connection from
						// that point on whose raw score is above the host's figure makes the host
						// guest-only. For example, a host at 1500 with six players above 1600 sits
						// out.
						if( guestCount == 6 && rankIndex < anotherConn.getRaw() ) {
							guestOnly = true;
						}
					}
				}
			}
		}
		// On a headless host, the host's own client is moved to the front after any reordering, so
		// it is always seated first.
		promoteLocalHost();
		
		// the host does not play, so its human slots are given away
		if ( guestOnly ) {
			for (int i=0; i<options.playerTypes.length; i++) {
				if ("Human".equals(options.playerTypes[i])) { //$NON-NLS-1$
					if( LuxController.getInstance().usingNetworkPlayerOnly() ) {
						options.playerTypes[i] = "networkplayeronly"; //$NON-NLS-1$
					} else {
						options.playerTypes[i] = LuxController.getInstance().getFirstAI();
					}
					options.guiControl[i] = false;
				}
			}
		}
		
		int index = options.getNextRemoteReplacedIndex();
		int numNetworked = 0;
		// Seats go to non-guest connections in list order until getNextRemoteReplacedIndex returns
		// -1 or maxNetworkPlayers is reached. With a limit of 2 and four non-guests, the first two
		// are seated.
		for (int i=0; i<connections.size() && numNetworked < maxNetworkPlayers; i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			if( anotherConn.guestOnly() == false && index != -1 ) {
				options.playerTypes[index] = "Human"; //$NON-NLS-1$
				options.playerNames[index] = anotherConn.name();
				index = options.getNextRemoteReplacedIndex();
				numNetworked ++;
			}
		}
		// Drops the seats reserved for remote players that nobody took, then lets the options put
		// the seats in proper order.
		options.removeRemoteOnly();
		options.ensureProperOrder();
		
		// The board file of the last game is kept when the board name is unchanged and biohazard
		// is 0.
		if (control != null
			&& control.ops.boardFile != null
			&& control.ops.boardName().equals(options.boardName())
			&& control.ops.biohazardLevel == 0) { //$NON-NLS-1$
			SS.debug("NetBoss is reusing the old boardFile"); //$NON-NLS-1$
			options.boardFile = control.ops.boardFile;
		}
		options.ensureBoardFile();	// it might not have one
		return options;
	}
	
	/**
	 * The tracker refreshes each connection's raw score and returns the figure for the local user
	 * name.
	 */
	private int computeRankIndex() {
		int index = -1;
		index = LuxTracker.refreshRaws(connections, LuxController.getInstance().userName());
		return index;
	}

	/**
	 * Sorts connections by raw score, highest first. The comparator subtracts the scores, so the
	 * larger raw score sorts earlier.
	 */
	private void sortByRank() {
		Comparator rankComparator = new Comparator() {
			@Override
			public int compare(Object object1, Object object2) {
				return ((NetConnection)object2).getRaw() - ((NetConnection)object1).getRaw();
			}
			public boolean isSameRank(Object object1, Object object2) {
				return ((NetConnection)object1).getRaw() == ((NetConnection)object2).getRaw();
			}
		};
		Collections.sort(connections, rankComparator);
	}

	/**
	 * Headless only: every connection carrying the host's user key is moved to the front. When
	 * there are several, the last one found ends up first.
	 */
	private void promoteLocalHost() {
		if( PrefsCache.headless ) {
			for (int i=0; i<this.connections.size(); i++) {
				NetConnection anotherConn = (NetConnection)connections.get(i);
				if( anotherConn.userKey().equals(Prefs.getUserKey()) ) {
					connections.remove(anotherConn);
					connections.add(0, anotherConn);
				}
			}
		}
	}

	/**
	 * Only after a finished game (phase 4). It records the winner's seat name and moves that
	 * connection, if it is a remote player, to the front. When the host won, no connection matches
	 * and only winnerName changes.
	 */
	public void promoteWinner() {
		if( control != null
		&& control.world != null && control.world.gamePhase == 4 ) {
			SS.debug("promoting the winner of the game"); //$NON-NLS-1$
			try {
				String controlName = control.ops.playerNames[control.world.getWinningPlayer()];
				winnerName = controlName;
				NetConnection conn = findConnection(winnerName);
				if( null != conn ) {
					connections.remove(conn);
					connections.add(0, conn);
					printToAll("tra: 3 :Player: " + conn.name() + " has been promoted to the top of the player list");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The usual way to start: build the options, start the game, refresh the tracker. On failure a
	 * headless host tells the room, while a GUI host shows the error, reopens the new-game window
	 * and shuts the network down.
	 */
	public synchronized void startGame() {
		try {
			startGameWithOptions(buildGameOptions());
			updateTracker();
		} catch(Throwable e) {
			println(STAR_PREFIX+Translator.getString("ErrorNetOps")+STAR_SUFFIX); //$NON-NLS-1$
			e.printStackTrace();
			
			if (PrefsCache.headless) {
				printToAll("tra: 3 :Error: while starting the game "+e);
			} else {
				SSOptionPane.showMessageDialog("There was an error trying to start the game. \n\n" + e); //$NON-NLS-1$
				LuxController.getInstance().showNewGameWindow();
				try {
					kill();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds fresh options but keeps the given board: size, number, file and custom flag.
	 */
	public synchronized void startGameWithSameBoard(LuxOptions options) {
		// only the board settings of the given options are used
		try {
			LuxOptions gameOptions = buildGameOptions();
			
			gameOptions.width = options.width;
			gameOptions.height = options.height;
			gameOptions.customBoard = options.customBoard;
			
			gameOptions.boardSize = options.boardSize;
			gameOptions.boardNumber = options.boardNumber;
			gameOptions.boardFile = options.boardFile;
			
			startGameWithOptions(gameOptions);
		} catch (Exception e) {
			e.printStackTrace();
			SSOptionPane.showMessageDialog("There was an error when trying to start the game. \n\n" + e); //$NON-NLS-1$
			LuxController.getInstance().showNewGameWindow();
			try {
				kill();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Host only. Reuses the existing controller or creates one, then sends each connection its own
	 * copy of the options. Only the connections whose names appear among the seats go into
	 * gameConnections.
	 */
	synchronized void startGameWithOptions(LuxOptions options) {
		System.out.println("startGameWithOptions");
		if( ! isServer ) {
			logDebug("a client netboss tried to start a game!");
			Thread.dumpStack();
			return;
		}
		
		nickname = LuxController.getInstance().userName();
		
		if (control == null) {
			SS.debug("startGameWithOptions with control=null");
			if (PrefsCache.headless) {
				control = new GameControllerHeadless(options, true, this);
			} else {
				control = new GameControllerGUI(options, true, this);
			}
		} else {
			control.takeNewOps(options);
		}
		
		gameConnections = new Vector();
		for (int i=0; i<connections.size(); i++) {
			NetConnection conn = (NetConnection)connections.get(i);
			conn.startGame(control, options.copyWithGuiControlFor(conn.name()));
			if( ArrayTool.arrayIndex(options.playerNames, conn.name()) != -1 ) {
				gameConnections.add(conn);
			}
		}
		if( control.world != null ) {
			control.alertGameStarted();
		}
		
		// Builds the ranking roster seat by seat. A human seat gets its name, address and key: the
		// host's own key, "HOSTHUMAN" for another locally controlled human, the connection's key,
		// or "UNKNOWN". An AI seat gets its type and the key "666".
		String[] playerIds = new String[options.playerNames.length];
		String[] userKeys = new String[playerIds.length];
		String[] playerAddresses = new String[playerIds.length];
		for (int i=0; i<playerIds.length; i++) {
			playerIds[i] = control.ops.playerTypes[i];
			if( "Human".equals(playerIds[i]) ) { //$NON-NLS-1$
				playerIds[i] = control.ops.playerNames[i];
				playerAddresses[i] = IPFromName(control.ops.playerNames[i]);
				userKeys[i] = "";
				if( nickname.equalsIgnoreCase(playerIds[i]) ) {
					userKeys[i] = Prefs.getUserKey();
				} else if( control.ops.playerTypes[i].equals("Human") && control.ops.guiControl[i] ) { //$NON-NLS-1$
					userKeys[i] = "HOSTHUMAN"; //$NON-NLS-1$
				} else {
					NetConnection c = connectionFromNameIgnoreCase(playerIds[i]);
					if( c == null ) {
						log("Could not find connection for name " + playerIds[i]);
						userKeys[i] = "UNKNOWN"; //$NON-NLS-1$
					} else {
						userKeys[i] = c.userKey();
					}
				}
			} else{
				userKeys[i] = "666"; //$NON-NLS-1$
			}
		}
		
		// Only the part after the last "/" of the board title is used as the map name.
		String mapName = control.ops.boardTitle();
		mapName = mapName.substring(mapName.lastIndexOf('/')+1);
		rankingRoster = new PingRankings(playerIds, userKeys, mapName, playerAddresses);
		
		showIntroInformation();
	}
	
	/**
	 * Announces an inactive seat. With the autoboot preference on after round 1, the player is
	 * booted one second later. If the seat belongs to the host connection and is not a
	 * moderator's, that connection moves to the bottom, so the next non-guest becomes the host
	 * player.
	 */
	public void playerIsInactive(int playerIndex) {
		final String playerName = control.ops.playerNames[playerIndex];

		printToAll("tra: 3 "+playerName+ " :hasbeeninactive:"); //$NON-NLS-1$
		
		if( Prefs.getBoolean("autoboot", false) && ! shuttingDown ) { //$NON-NLS-1$
			if( control.world.gameRound > 1 ) {
				SS.debug("AutoBoot keying off...");
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							SS.debug("AutoBoot executing...");
							NetConnection unresponsiveClient = connectionFromNameIgnoreCase(playerName);
							if( unresponsiveClient == null ) {
								SS.debug("AutoBoot null connection");
							} else {
								unresponsiveClient.encodeln("tra: 2 beenBooted");
								unresponsiveClient.kill();
							}
							SS.debug("AutoBoot finished...");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		
		NetConnection connection = getHostConnection();
		if ( connection != null && playerName.equals(connection.name()) ) {
			if ( ! isModerator(connection)) {
				connections.remove(connection);
				connections.add(connection);
				printToAll("tra: 3 :Player: "+playerName+ " :hasbeenmovedtothebottom:");
			}
		}
	}
	 	
	/**
	 * After a one-second delay, prints the help hint, runs /cards and /users, and shows the
	 * description. A client does this by sending /desc to the host.
	 */
	public void showIntroInformation() {
		final NetBoss self = this;
        new Thread("showIntroInformation-delay") { //$NON-NLS-1$
            @Override
            public void run() {
            	try{
            		Thread.sleep(1000);
            		self.println(STAR_PREFIX+Translator.getString("Type/help")+STAR_SUFFIX);
            		self.dealWithCommand("/cards");
            		self.dealWithCommand("/users");
            		if( ! self.isServer ) {
            			self.dealWithCommand("/desc");
            		} else {
            			if( self.description != null ) {
            				self.println(Translator.getString("Descriptionhasbeenupdated")+": "+self.description);
            			}
            		}
            	}catch(Exception e){
            		logDebug("Caught an exception in showIntroInformation(): probably the first game hosted?");
            		e.printStackTrace();
            	}
            }
        }.start();
	}
	
	/** Client action */
	public void passVote(boolean callIt) {
    	// Client only: the vote goes to the host connection at index 0.
    	NetConnection net =(NetConnection) connections.get(0);
    	if(net == null){
    		logDebug("oops, net is null in NetBoss.passVote");
    		return;
    	}
		net.encodeln("PASSVOTE: "+callIt); //$NON-NLS-1$
	}
	
	/** Client and server action */
	public void connectionLost(NetConnection conn) {
		// When conn had already left connections, it is only dropped from gameConnections, so
		// repeated calls do not announce the departure twice.
		if( this.connections != null && ! this.connections.remove(conn) ) {
			gameConnections.remove(conn);
			return;
		}
		
		// The host announces the exit. If the player held a seat and the game is not over (phase
		// below 4), the controller is told whether a replacement is available.
		if (isServer) {
			updateTracker();
			
			String name = conn.name();
			println(STAR_PREFIX + name + " " +Translator.getString("hasExited") + " (" + conn.ip() + ")" + STAR_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
			sendToAll("tra: 3 " +name + " " +":hasExited:"); //$NON-NLS-1$ //$NON-NLS-2$
			
			if( gameConnections.remove(conn) && control.world.gamePhase < 4 ) {
				boolean freeSlot = hasFreeGuestSlot();
				log(name+" disconnected, freeGuests="+freeSlot);
				control.lostClient(name, freeSlot);
			} else {
				log("a guest disconnected");
			}
		} else if (connections == null || connections.size() == 0) {
			println(STAR_PREFIX + Translator.getString("ConnectionTerminated") + STAR_SUFFIX);
			if( control != null ) {
				((GameControllerGUI)control).lostServer(conn.name());
			}
		}
	}

	/**
	 * True when any connection holds no seat, when the host owns no countries, or when any
	 * connection owns no countries.
	 */
	private boolean hasPlayerMismatch() {
		boolean guestMismatch = false;
		for (int i=0; i<connections.size(); i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			if( ! gameConnections.contains(anotherConn) ) {
				guestMismatch = true;
			}
		}
		if( guestMismatch ){
			return true;
		}
		
		if (! hasArmies(name())) {
			return true;
		}
		for (int i=0; i<connections.size(); i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			if (! hasArmies(anotherConn.name())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * In this class a connection counts as active exactly when its name owns at least one country.
	 */
	private boolean isPlayerActive(NetConnection conn) {
    	return hasArmies(conn.name());
	}

	/**
	 * Matches seat names and taken-over names without case and requires at least one owned
	 * country, so an eliminated player counts as having none.
	 */
	private boolean hasArmies(String remoteName) {
		for (int i=0; i<control.ops.playerNames.length; i++) {
		    if ((remoteName.equalsIgnoreCase(control.ops.playerNames[i]) || remoteName.equalsIgnoreCase(control.takenOverPlayerNames[i]))
		    	&& (control.stats.getOwned(i) > 0) ) {
		        return true;
		    }
		}
		return false;
	}

	/**
	 * True when at least one connection holds no seat in the current game.
	 */
	private boolean hasNonGameConnection() {
		boolean hasPlayer = false;
		for (int i=0; i<connections.size(); i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			if( ! gameConnections.contains(anotherConn) ) {
				hasPlayer = true;
			}
		}
		return hasPlayer;
	}

	/**
	 * A replacement exists when an unseated connection is not guest-only, or when the host itself
	 * owns nothing, is not guest-only and is not a dedicated host.
	 */
	private boolean hasFreeGuestSlot() {
		for (int i=0; i<connections.size(); i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			if( ! gameConnections.contains(anotherConn) ) {
				if( anotherConn.guestOnly() == false ) {
					return true;
				}
			}
		}
		// the host itself can take over if it is not playing
		if ( ! hasArmies(name()) && ! guestOnly && ! LuxController.getInstance().userName().endsWith("(dedicated host)") ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Offers a seat, first to an unseated non-guest connection (which joins gameConnections), then
	 * to the host itself, then to a non-guest connection that owns no countries. Returns the
	 * taker's name, or null when nobody can take it.
	 */
	public synchronized String giveGuestPlayer(int noticePlayerIndex) {
		log("giveGuestPlayer hit");
		
		for (int i=0; i<connections.size(); i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			if( ! gameConnections.contains(anotherConn) ) {
				if( anotherConn.guestOnly() == false ) {
					anotherConn.encodeln("takeOverPlayer: " + noticePlayerIndex); //$NON-NLS-1$
					anotherConn.encodeln("setGamePhase: "+control.world.gamePhase); //$NON-NLS-1$
					gameConnections.add(anotherConn);
					return anotherConn.name();
				}
			}
		}
		
		if ( ! hasArmies(name()) && ! this.guestOnly && ! LuxController.getInstance().userName().endsWith("(dedicated host)") ) {
			control.takeOverPlayer(noticePlayerIndex);
			return name();
		}
	
		for (int i=0; i<connections.size(); i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			if( ! hasArmies(anotherConn.name()) ) {
				if( anotherConn.guestOnly() == false ) {
					anotherConn.encodeln("takeOverPlayer: " + noticePlayerIndex); //$NON-NLS-1$
					anotherConn.encodeln("setGamePhase: "+control.world.gamePhase); //$NON-NLS-1$
					return anotherConn.name();
				}
			}
		}
		
		return null;
	}

	/**
	 * Takes the seat back from whoever held it and gives it to the returning player, swapping the
	 * two in gameConnections.
	 */
	public void restoreLostPlayer(NetConnection net, int noticePlayerIndex) {
		sendToAll("giveUpPlayer: " + noticePlayerIndex); //$NON-NLS-1$
		net.encodeln("takeOverPlayer: " + noticePlayerIndex); //$NON-NLS-1$
		net.encodeln("setGamePhase: "+control.world.gamePhase); //$NON-NLS-1$
		
		gameConnections.add(net);
		gameConnections.remove(findConnection((control.takenOverPlayerNames[noticePlayerIndex])));
	}
	
	/**
	 * Exact, case-sensitive match on the name; null when nobody matches.
	 */
	public NetConnection findConnection(String name) {
		for (int i=0; i<connections.size(); i++) {
			NetConnection conn = (NetConnection)connections.get(i);
			if( conn.name().equals(name) ) {
				return conn;
			}
		}
		return null;
	}
	
	/**
	 * First connection whose name matches without case; null when nobody matches.
	 */
	public NetConnection connectionFromNameIgnoreCase(String name) {
		for (int i=0; i<connections.size(); i++) {
			NetConnection conn = (NetConnection)connections.get(i);
			if( conn.name().equalsIgnoreCase(name) ) {
				return conn;
			}
		}
		return null;
	}

	/**
	 * Returns "n/a" for names without a remote connection, such as the host or an AI.
	 */
	public String IPFromName(String name) {
		NetConnection conn = findConnection(name);
		if( conn == null ) {
			return "n/a";
		} else {
			return conn.ip();
		}
	}

	public boolean hasPlayingConnections() {
		return (gameConnections == null || gameConnections.size() == 0) ? false: true;
	}

	public boolean hasConnections() {
		return connections.size() == 0 ? false : true;
	}

	/**
	 * The host counts as a human only when it has a GUI. For example, three connections give 4 on
	 * a GUI host and 3 on a headless one.
	 */
	public int getNumberOfHumans() {
		return PrefsCache.headless ? connections.size() : 1 + connections.size();
	}

	/**
	 * Counts guest-only connections, plus the host when it has a GUI and is either guest-only or a
	 * dedicated host.
	 */
	public int getNumberOfGuestOnly() {
		int guestCount = 0;
		for (int i=0; i<this.connections.size(); i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			if( anotherConn.guestOnly() == true ) {
				guestCount++;
			}
		}
		if( ! PrefsCache.headless && ( guestOnly || LuxController.getInstance().userName().endsWith("(dedicated host)")) ) {
			guestCount++;
		}
		return guestCount;
	}
	
	/**
	 * Turns the chatterbox header off.
	 */
	public void clearChatterbox() {
		// Removes the titled border and marks it as off.
		if (PrefsCache.headless) {
			return;
		}
		chatterboxOn = false;
		chatPane.setBorder(null);
	}

	/** Shows the chatterbox header with our nickname. */
	public void startChatterbox() {
		// Sets the "Chatterbox: nickname" border once. Later calls do nothing until
		// clearChatterbox.
		if (PrefsCache.headless) {
			return;
		}
		if (!chatterboxOn) {
			chatterboxOn = true;
			chatPane.setBorder(BorderFactory.createTitledBorder(Translator.getString("Chatterbox") + ": " + nickname)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public boolean isChatterboxOn() {
		return chatterboxOn;
	}
	
	/**
     * Kill off the NetBoss
	 */
    public void kill() {
    	// Shuts everything down in order: drop the controller, kill each connection, mark the
    	// shutdown, close the server socket so accept() returns, interrupt the accept thread, then
    	// drop the lists and the chat pane. The loop walks an array copy, so it is unaffected if
    	// connections changes while connections are being killed.
    	control = null;
    	println(STAR_PREFIX+Translator.getString("ShuttingNetwork")+STAR_SUFFIX);
    	Object[] myConnections = connections.toArray(new NetConnection[connections.size()]);
    	for (int j=0; j<myConnections.length; j++) {
		    try {
				((NetConnection)myConnections[j]).kill();
			} catch (Exception e) {
				System.out.println(e+" while killing netconnection as we kill() the net boss");
			}
		}
		shuttingDown = true;
		if (isServer) {
			try {
				serverSocket.close();
			} catch (Throwable e) {
				logDebug("Exception closing the ServerSocket");
			}
			if (runThread != null) {
				runThread.interrupt();
			}
			runThread = null;
		}
		// After this, any method that walks connections fails, so kill() must be the last call
		// made on this object.
		connections = null;
		gameConnections = null;
		
		if (chatPane != null) {
			chatPane.kill();
		}
		chatPane = null;
    }
    
    /**
     * Null after kill() and on a headless host.
     */
    public SSChatArea getChatView() {
    	return chatPane;
    }

    /** Shows the chat pane in its own window, titled like the chatterbox header. */
    public void goSolo() {
    	// Needs a chat pane, so it is GUI only.
    	chatPane.goSolo(Translator.getString("Chatterbox") + ": " + nickname); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Hides the chat's own window, so the pane can be docked in the board window again. */
    public void prepForDrawer() {
    	// Needs a chat pane, so it is GUI only.
    	chatPane.prepForDrawer();
    }

    /** True while the chat pane is shown in its own window. */
    public boolean activeSoloWindow() {
    	// False when there is no pane or the pane has no window.
    	return chatPane != null && chatPane.getWindow() != null && chatPane.getWindow().isVisible();
    }

    public void focusChatField() {
    	chatPane.focusChatField();
    }

    /**
     * Subtracts the key letter from each input letter modulo 26. For example, 'c' with key 'a'
     * gives 'c', and 'a' with key 'c' gives (26+0-2)%26 = 24, which is 'y'. The result is stored
     * in cipherOutput for addRankings.
     */
    public void setNetworkKey(String reported) {
        
        StringBuffer buf = new StringBuffer();
        for ( int i = 0; i < reported.length(); i++ ) {
            char next = rotateChar( reported.charAt(i), cipherKey.charAt(i));
            buf.append(next);
        }
        cipherOutput = buf.toString();
    }
    
    /**
     * Adding 26 before the modulo keeps the value between 0 and 25 when the key letter comes later
     * in the alphabet than the input letter.
     */
    char rotateChar( char next, char key ) {
        int noticeshift = indexOfChar(next);
        int keyshift = indexOfChar(key);
        int retorder = (26 + noticeshift - keyshift) % 26;
        return alphabetChar(retorder);
    }
    
    char alphabetChar(int order) {
        return alphabet[order];
    }
    
    /**
     * Characters outside a to z, including capitals, give 0 and are treated as 'a'.
     */
    int indexOfChar( char reported ) {
        for ( int i = 0; i < 26; i++ ) {
            if ( alphabet[i] == reported ) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Needs a ranking roster, so it can only be called after startGameWithOptions.
     */
    public void invalidateRankings(String name) {
		rankingRoster.invalidate(name);
		log("Invalidating the rankings");
    }
    
    /**
     * Does nothing until setNetworkKey has run. In shuffle modes 3 and 4 (4 being the stored
     * default) and after a finished game, it first moves the last three places to the bottom of
     * connections.
     */
    public void addRankings(int[] xml, int[] byzero) {
		if (cipherOutput == null) {
			return;
		}
		
		// for network ranking game compensation
		if ( (Prefs.getInt("shuffleState", 4)==4 || Lux.shuffleMode == 4)  //$NON-NLS-1$
		    || (Prefs.getInt("shuffleState", 4)==3 || Lux.shuffleMode==3) ) { //$NON-NLS-1$
			if( control != null && control.world != null && control.world.gamePhase == 4 ) {
				// Index 2, then 1, then 0 looks for the values length-2, length-1 and length. With
				// six seats this moves places 4, 5 and 6 in turn, so the seat holding 6 ends at
				// the very bottom.
				movePlayerToBottom(2, xml);
				movePlayerToBottom(1, xml);
				movePlayerToBottom(0, xml);
			}
		}
		
		rankingRoster.addRankings(xml, byzero, cipherOutput, control.ops, this);
    }

    /**
     * When no value matches, place stays -1, the array lookup throws, and the error is printed
     * without any reordering.
     */
    private void movePlayerToBottom(int index, int[] xml) {
    	try {
	    	int place = -1;
	    	for (int i=0; i<xml.length; i++) {
				if( xml[i] == (xml.length - index) ) {
					place = i;
				}
			}
	    	
	    	NetConnection conn = findConnection(control.ops.playerNames[place]);
	    	if( null != conn ) {
		    	connections.remove(conn);
				connections.add(conn);
				printToAll("tra: 3 :Player: " + conn.name() + " has been moved to the bottom of the player list");
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }


    /**
     * Flushes after each line so the output survives an abrupt exit.
     */
    public void logDebug(Object reportOnMe) {
		System.out.println("NetBoss: server="+isServer+": "+reportOnMe );
		System.out.flush();
    }


	/** Writes to the current roster log and to the console. */
    public void log(String reportOnMe) {
    	// Before the first game starts there is no roster, so only the console gets the line.
    	if (rankingRoster != null){
    		rankingRoster.log(reportOnMe);
    	}
    	logDebug(reportOnMe);
    }
    
	
	/**
	 * Names of connections without a seat in the current game.
	 */
	List getGuestNameList() {
		List absentPlayerNames = new Vector();
		for (int i=0; i<connections.size(); i++) {
			NetConnection anotherConn = (NetConnection)connections.get(i);
			if( ! gameConnections.contains(anotherConn) ) {
				absentPlayerNames.add(anotherConn.name());
			}
		}
		return absentPlayerNames;
	}
	
	/**
	 * Needs gameConnections, so it must not be called after kill().
	 */
	public boolean isNotInGame(NetConnection conn) {
		return ! gameConnections.contains(conn);
	}
	
	/**
	 * Refreshes the tracker listing only when this room is registered.
	 */
	public void updateTracker() {
		if( registration != null ){
			registration.update();
		}
	}
	
	/**
	 * Assumes a GUI controller with a board window.
	 */
	@Override
	public JButton getDefaultButton() {
		return ((GameControllerGUI)control).boardWindow.getRootPane().getDefaultButton();
	}
	
	/**
	 * Before any game, the chat window gets the common menu bar; during a game it gets the board's
	 * menu.
	 */
	@Override
	public JMenuBar getJMenuBarForChatArea(JFrame f) {
		JMenuBar menus = null;
		if (control == null) {
			menus = LuxController.getInstance().makeCommonMenuBar(f);
		} else {
			menus = ((GameControllerGUI)control).makeJMenuBar((JFrame)null);
		}
		return menus;
	}
	
	/**
	 * Only a GUI controller is returned; a headless one gives null.
	 */
	@Override
	public Object getControl( ) {
		if( control instanceof GameControllerGUI ) {
			return (GameControllerGUI)control;
		} else {
			return null;
		}
	}
	
	/**
	 * With a game running, closing the chat window is treated as closing the board. Without a game
	 * it shuts the network down.
	 */
	@Override
	public void chatAreaWindowClosing(WindowEvent e) {
		if (control != null) {
			((GameControllerGUI)control).windowClosing(e);
		} else {
			this.kill();
		}
	}
	
	/**
	 * Defers to the connection's own moderator flag.
	 */
	private boolean isModerator(NetConnection conn) {
		if( conn.isModerator() ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Forwards to the GUI controller, so it is GUI only.
	 */
	@Override
	public void setPlacingKey(int index) {
		((GameControllerGUI)control).setPlacingKey(index);
	}
	
	/**
	 * Forwards to the GUI controller, so it is GUI only.
	 */
	@Override
	public boolean usedPlacedDividerKey() {
		return ((GameControllerGUI)control).usedPlacedDividerKey();
	}
	
	/**
	 * Asks the GUI controller's world, so it is GUI only.
	 */
	@Override
	public boolean usedZeroAttack() {
		return ((GameControllerGUI)control).world.usedZeroAttack();
	}
	
	/**
	 * The remote sender's name while a client command runs, and the host's own name otherwise.
	 */
	private String getCommandSenderName() {
		if( commandSender != null ) {
			return commandSender.name();
		}
		return name();
	}

	/**
	 * Tab completion on the word after the first space, or on the whole line when there is none.
	 * The candidates depend on the line: maps for "/map ", switches for "/set ", and otherwise
	 * remote names, seat names, AI types and, for text starting with "/", slash commands. One
	 * match replaces the word, for example "/mute b" becomes "/mute Bob". Several matches are
	 * listed and completed to their common start. No match on a line with more spaces retries on
	 * the last word.
	 */
	@Override
	public String getCompletionFor(String chatString) {
		
		if( control.cardsMode() ) {
			control.clickCards();
		}
		if( "".equals(chatString) ) {
			return "";
		}
		// A leading backtick is set aside, the rest is completed, and the backtick is put back.
		if( chatString.startsWith("`")) {
			return "`"+getCompletionFor(chatString.substring(1));
		}
		
		int entryIndex = chatString.indexOf(" ");
		String match = chatString.substring(entryIndex+1);
		String matchLc = match.toLowerCase();
		
		List possibilities = new ArrayList();

		if ( chatString.startsWith("/map ") ) {
			Vector maps = PluginManager.getInstance().getMapList();
			for (int i=0; i<maps.size(); i++) {
				String mapPath = (String)maps.get(i);
				String mapPathLc = mapPath.toLowerCase();
				if ( mapPathLc.startsWith(matchLc) ) {
					possibilities.add(mapPath);
				}
			}
			
		} else if ( chatString.startsWith("/set ") ) {
			if("abortbotgames".startsWith(matchLc) ) {
				possibilities.add("abortbotgames");
			}
			if("bioicons".startsWith(matchLc)) {
				possibilities.add("bioicons");
			}
			if("biotheme".startsWith(matchLc)) {
				possibilities.add("biotheme");
			}
			if("blockConsoleOutput".startsWith(matchLc)) {
				possibilities.add("blockConsoleOutput");
			}
			if("makeScreenshotThumbnail".startsWith(matchLc)) {
				possibilities.add("makeScreenshotThumbnail");
			}
			if("showBetaMaps".startsWith(matchLc)) {
				possibilities.add("showBetaMaps");
			}
			if("tooltipDelay".startsWith(matchLc)) {
				possibilities.add("tooltipDelay");
			}
			if("noHumanSpeedup".startsWith(matchLc)) {
				possibilities.add("noHumanSpeedup");
			}
		} else {
			
			// match the names of the remote players
			if( isServer ) {
				for (int i=0; i<connections.size(); i++) {
					NetConnection conn = (NetConnection)connections.get(i);
					if ( conn.name().toLowerCase().startsWith(matchLc) ) {
						possibilities.add(conn.name());
					}
				}
			} else {
				if( hostCompletionNames == null ) {
					println(STAR_PREFIX+"Clients can only use name-completion when connected to a 5.1.3 or greater host"+STAR_SUFFIX);
					return chatString;
				}
				for (int i=0; i<hostCompletionNames.size(); i++) {
					if ( ((String)(hostCompletionNames.get(i))).toLowerCase().startsWith(matchLc) ) {
						possibilities.add(hostCompletionNames.get(i));
					}
				}
			}

			// match the names of the game's players
			for (int i=0; i<control.ops.playerNames.length; i++) {
				if ( control.ops.playerNames[i].toLowerCase().startsWith(matchLc)
				&& ! possibilities.contains(control.ops.playerNames[i]) ) {
					possibilities.add(control.ops.playerNames[i]);
				}
			}
			// match the bot names to the match string
			for (int i=0; i<control.ops.playerTypes.length; i++) {
				if ( control.ops.playerTypes[i].toLowerCase().startsWith(matchLc)
				&& ! possibilities.contains(control.ops.playerTypes[i]) ) {
					possibilities.add(control.ops.playerTypes[i]);
				}
			}
			
			if( matchLc.startsWith("/") ) {
				// match our list of slash commands to the match string
				if( "/boot".startsWith(matchLc) ) {
					possibilities.add( "/boot" );
				}
				if( "/ban".startsWith(matchLc) ) {
					possibilities.add( "/ban" );
				}
				if( "/cards".startsWith(matchLc) ) {
					possibilities.add( "/cards" );
				}
				if( "/clearban".startsWith(matchLc) ) {
					possibilities.add( "/clearban" );
				}
				if( "/colsize".startsWith(matchLc) ) {
					possibilities.add( "/colsize" );
				}
				if( "/debug".startsWith(matchLc) ) {
					possibilities.add( "/debug" );
				}
				if( "/desc".startsWith(matchLc) ) {
					possibilities.add( "/desc" );
				}
				if( "/fullscreen".startsWith(matchLc) ) {
					possibilities.add( "/fullscreen" );
				}
				if( "/guest".startsWith(matchLc) ) {
					possibilities.add( "/guest" );
				}
				if( "/help".startsWith(matchLc) ) {
					possibilities.add( "/help" );
				}
				if( "/players".startsWith(matchLc) ) {
					possibilities.add( "/players" );
				}
				if( "/map ".startsWith(matchLc) ) {
					possibilities.add( "/map " );
				}
				if( "/me".startsWith(matchLc) ) {
					possibilities.add( "/me" );
				}
				if( "/love".startsWith(matchLc) ) {
					possibilities.add( "/love" );
				}
				if( "/sing".startsWith(matchLc) ) {
					possibilities.add( "/sing" );
				}
				if( "/mute".startsWith(matchLc) ) {
					possibilities.add( "/mute" );
				}
				if( "/start".startsWith(matchLc) ) {
					possibilities.add( "/start" );
				}
				if( "/users".startsWith(matchLc) ) {
					possibilities.add( "/users" );
				}
				if( "/setbio".startsWith(matchLc) ) {
					possibilities.add( "/setbio" );
				}
				if( "/setcards".startsWith(matchLc) ) {
					possibilities.add( "/setcards" );
				}
				if( "/setconts".startsWith(matchLc) ) {
					possibilities.add( "/setconts" );
				}
				if( "/settime".startsWith(matchLc) ) {
					possibilities.add( "/settime" );
				}
				if( "/setshuffle".startsWith(matchLc) ) {
					possibilities.add( "/setshuffle" );
				}
				if( "/setrank".startsWith(matchLc) ) {
					possibilities.add( "/setrank" );
				}
				if( "/maxclients".startsWith(matchLc) ) {
					possibilities.add( "/maxclients" );
				}
				if( "/versus".startsWith(matchLc) ) {
					possibilities.add( "/versus" );
				}
				if( "/winnerpicks".startsWith(matchLc) ) {
					possibilities.add( "/winnerpicks" );
				}
			}
		}
		
		
		// When the only space is the first one, or there is none, there is nothing shorter to
		// retry, so the line comes back unchanged.
		if ( possibilities.size() == 0 ) {
			int index = chatString.lastIndexOf(" "); //$NON-NLS-1$
			if(  index == entryIndex ) {
				println(STAR_PREFIX+Translator.getString("Nocompletions")+" "+match+STAR_SUFFIX);
				return chatString;
			}
			String recursiveMatch = chatString.substring(index+1);
			return chatString.substring(0, index+1) + getCompletionFor(recursiveMatch);
		} else if ( possibilities.size() == 1 ) {
			match = (String)(possibilities.get(0));
			return chatString.substring(0, entryIndex+1)+match;
		} else {
			StringBuffer reply = new StringBuffer(Translator.getString("Possiblecompletions")+" ");
			for (int i=0; i<possibilities.size(); i++) {
				reply.append(possibilities.get(i));
				if( i+1 != possibilities.size() ) {
					reply.append(", ");
				}
			}
			reply.append(STAR_SUFFIX);
			println(STAR_PREFIX+reply.toString());
			
			return chatString.substring(0, entryIndex+1)+StringTool.getCommonStart(possibilities);
		}
	}

	/**
	 * The host's list replaces any earlier one and turns on client-side name completion.
	 */
	public void takePlayerList(List names) {
		hostCompletionNames = names;
	}
	
	/**
	 * Names are added without duplicates, and only once a list exists.
	 */
	public void addPlayerToList(String name) {
		if( hostCompletionNames == null ) {
			// names are only added once the host has sent its list
		} else if ( ! hostCompletionNames.contains(name) ) {
			hostCompletionNames.add(name);
		}
	}
	
	/**
	 * Compares without case; false while no winner is recorded.
	 */
	private boolean isWinnerConnection(NetConnection conn) {
		if( winnerName == null ) {
			return false;
		}
		return ( winnerName.toLowerCase().equals(conn.name().toLowerCase()) );
	}

	/**
	 * A remote connection is the host player only when it is the first non-guest connection and
	 * the real host is not playing: either the host is headless, or it is guest-only and has no
	 * human seat under its nickname.
	 */
	private boolean isHostPlayer(NetConnection conn) {
		int humanCount = 0;
		for (int i=0; i<control.ops.playerNames.length; i++) {
			if( "Human".equals(control.ops.playerTypes[i]) ) {
				humanCount ++;
			}
		}
		return ( conn != null 
				&& conn == getHostConnection() 
				&& ( PrefsCache.headless || 
						   ( guestOnly && ! control.world.humanPlayerExists(nickname) ) ) );
	}

	/**
	 * First non-guest connection, or null. Any failure, such as the list being null after kill(),
	 * also gives null.
	 */
	private NetConnection getHostConnection() {
		try {
			for (int i=0; i<connections.size(); i++) {
				NetConnection conn = (NetConnection)connections.get(i);
				if( conn.guestOnly() == false ) {
					return conn;
				}
			}
		} catch (Exception e) { }
		return null;
	}

	/**
	 * Runs a client's command on the host. Anyone may run a bare /desc or /d, and the last game's
	 * winner may run /map while winner-picks is on. Otherwise the sender must be the host player
	 * or a moderator, and a non-moderator host player is limited to "boot " and "start".
	 * commandSender is set only for the length of the call, so replies go back to the sender.
	 */
	public synchronized void takeClientCommand( String cmd, NetConnection voter) {
		if( "desc".equals(cmd.toLowerCase().trim()) || "d".equals(cmd.toLowerCase().trim()) ) {
			commandSender = voter;
			handleChatLine("/"+cmd, true);
			commandSender = null;
			return;
		}
		if ( ! ( Lux.winnerCanPickMap && cmd.toLowerCase().trim().startsWith("map") && isWinnerConnection(voter) ) ) {
			if ( ! ( isHostPlayer(voter) || isModerator(voter)) ) {
				SS.debug("catch 1 disallowed: "+voter+" "+cmd);
				voter.encodeln("tra: 1 OnlyServerStart");
				return;
			}
			if ( ! ( cmd.toLowerCase().trim().startsWith("boot ") 
					|| cmd.toLowerCase().trim().startsWith("start") || isModerator(voter)) ) {
				SS.debug("catch 2 disallowed: "+voter+" "+cmd);
				voter.encodeln("tra: 1 OnlyServerStart");
				return;
			}
			// A restart by the host player needs one reason: the rankings were invalidated, fewer than
			// two players are active, the game is over (phase above 3), or players are waiting.
			// For example, in round 3 with 4 human seats and 5 players present, 5 > 4 allows it.
			// In rounds 4 and 5 it also needs at least 6 present.
			if (cmd.toLowerCase().trim().startsWith("start") ){
				boolean startAllowed = false;
				int numPlayers = getNumberOfHumans() - getNumberOfGuestOnly();
				
				if( rankingRoster != null && rankingRoster.isInvalid() ) {
					startAllowed = true;
				}
				if( control.world.countActivePlayers() < 2 ) {
					startAllowed = true;
				}
				if( control.world.gameRound < 4 && (control.world.getNumberOfHumanPlayers() < 6) && (numPlayers > (control.world.getNumberOfHumanPlayers())) ) {
					startAllowed = true;
				}
				if( control.world.gameRound < 6 && (control.world.getNumberOfHumanPlayers() < 6) && (numPlayers >= 6) && (numPlayers > (control.world.getNumberOfHumanPlayers())) ) {
					startAllowed = true;
				}
				if ( control.world.gamePhase > 3 ) {
					startAllowed = true;
				}
				if( isModerator(voter) ) {
					startAllowed = true;
				}
				
				if( ! startAllowed ) {
					SS.debug("catch 3 disallowed: "+voter+" "+cmd);
					voter.encodeln("tra: 3 You cannot restart the game at this time (round "+control.world.gameRound+")");
					return;
				}
			}
		}
		commandSender = voter;
		System.out.println(voter+" sending client command "+cmd); //$NON-NLS-1$
		dealWithCommand("/"+cmd); //$NON-NLS-1$
		commandSender = null;
	}

	/**
	 * Messages must carry a seven-character prefix such as "tra: 3 ", which is stripped for local
	 * display; "tra: 3 Autoplay is now set to true" shows as "Autoplay is now set to true".
	 */
	private void replyToCommandSender(String message) {
		if( commandSender != null ) { 
			commandSender.encodeln(message);
		} else {
			println(STAR_PREFIX+Translator.translateTokens(message.substring(7))+STAR_SUFFIX);
		}
	}

	/**
	 * Shows the message locally without its seven-character prefix and sends the full line to
	 * every connection.
	 */
	public void printToAll(String text) {
		println(STAR_PREFIX+Translator.translateTokens(text.substring(7))+STAR_SUFFIX);
		sendToAll(text);
	}

	/**
	 * Headless hosts only store the scheme name. Otherwise seats 0 and 3 are black and grey, 1 and
	 * 4 are blues, and 2 and 5 are greens, matching the seat pairs reserved by setupTeams.
	 */
	private void set2v2v2colors() {
		SS.debug("NetBoss.set2v2v2colors()");
		if( PrefsCache.headless ) {
			Lux.memoryColor="2v2v2";
			return;
		}
		LuxController.getInstance().playerColors[0].setColor(new Color(0, 0, 0));
		LuxController.getInstance().playerColors[1].setColor(new Color(0, 0, 204));
		LuxController.getInstance().playerColors[2].setColor(new Color(0, 153, 0));
		LuxController.getInstance().playerColors[3].setColor(new Color(128, 128, 128));
		LuxController.getInstance().playerColors[4].setColor(new Color(102, 153, 255));
		LuxController.getInstance().playerColors[5].setColor(new Color(153, 255, 153));
	}

	/**
	 * Headless hosts only store the scheme name. Otherwise the even seats get black, grey and
	 * near-white, and the odd seats get blues and cyan, matching setupTeams' 0-2-4 and 1-3-5
	 * reservations.
	 */
	private void set3v3colors() {
		SS.debug("NetBoss.set3v3colors()");
		if( PrefsCache.headless ) {
			Lux.memoryColor="3v3";
			return;
		}
		LuxController.getInstance().playerColors[0].setColor(new Color(0, 0, 0));
		LuxController.getInstance().playerColors[1].setColor(new Color(0, 0, 204));
		LuxController.getInstance().playerColors[2].setColor(new Color(128, 128, 128));
		LuxController.getInstance().playerColors[3].setColor(new Color(102, 153, 255));
		LuxController.getInstance().playerColors[4].setColor(new Color(250, 250, 250));
		LuxController.getInstance().playerColors[5].setColor(new Color(102, 255, 255));
	}

	/**
	 * With more than five connections after the shuffle, the first connection with an empty user
	 * key moves to the bottom, so it is the last one offered a seat.
	 */
	private void shuffleConnections() {
        Collections.shuffle(connections);

        // with more than five connections, move the first one without a user key to the bottom
        if( connections.size() <= 5 ) {
        	return;
        } else {
	        for (int i=0; i<connections.size(); i++) {
	        	NetConnection conn = (NetConnection)connections.get(i);
	        	if( "".equals(conn.userKey()) ) {
	        		connections.remove(conn);
	        		connections.add(conn);
	        		return;
	        	}
			}
        }
	}
	
	/**
	 * Adds the tail of the chat, when there is a pane, to the report text before sending it.
	 */
	private void writeReport(String message) {
		String output = message;
		if( chatPane != null ) {
			output = output+"\n"+chatPane.tail(3200);
		}
		SSApp.alertSellaza(output);
	}
	
	@Override
	public void escapeKeyPressed() {
	}

	// forward ctrl-/alt- keys to the player info panel in full screen
	@Override
	public void cacheModKeys(KeyEvent e) {
		if( control instanceof GameControllerGUI
			&& ((GameControllerGUI)control).fullscreen ) {
			if ( e.isAltDown() || e.isControlDown() ) {
				((GameControllerGUI)control).luxView.keyPressed(e);
			}
		}
	}
	
	/**
	 * Orders the room for a rematch: each remote human who still owns countries moves to the
	 * bottom, then each who owns none moves below them, leaving unseated connections in front. For
	 * example, guest G, survivor Ann and eliminated Bo end as G, Ann, Bo. The headless host's
	 * client still goes first.
	 */
	public void startWithSortedOrder() {		
		// surviving players are moved to the bottom first
        for ( int i=0; i<control.ops.playerNames.length; i++ ) {
        	if ( control.stats.getOwned(i) > 0
        	&& "Human".equals(control.ops.playerTypes[i]) ) {
            	NetConnection conn = connectionFromNameIgnoreCase(control.ops.playerNames[i]);
            	if( conn != null ) {
	            	connections.remove(conn);
	            	connections.add(conn);
	        		printToAll("tra: 3 :Player: "+conn.name()+ " :hasbeenmovedtothebottom:");
            	}
        	}
        }
        
        // then the losers are moved below them
 		for ( int i=0; i<control.ops.playerNames.length; i++ ) {
 			if ( control.stats.getOwned(i) == 0
 			&& "Human".equals(control.ops.playerTypes[i]) ) {
 	           	NetConnection conn = connectionFromNameIgnoreCase(control.ops.playerNames[i]);
 	           	if( conn != null ) {
		 	       	connections.remove(conn);
		 	        connections.add(conn);
		    		printToAll("tra: 3 :Player: "+conn.name()+ " :hasbeenmovedtothebottom:");
 	           	}
 			}
 		}
 		promoteLocalHost();
        startGame();
	}

	
	/**
	 * Builds the /cards text from ":token:" words that the caller translates. It covers the card
	 * sequence and the next four values, the continent bonuses, the round, the time elapsed and
	 * the minutes left.
	 */
	public String buildStatusText() {
		StringBuffer msg = new StringBuffer("");
		if (control.ops.useCards) {
			msg.append(":CardsGoUp:"+" ");
			msg.append(CardSequence.sequences[control.ops.cardSequenceCode]);
			msg.append(" ");
			// The transfer and immediate-cash part is shown only when at least one of the two is
			// off.
			if( control.ops.cardTransfer == false || control.ops.immediateCardCash == false ) {
				msg.append(":transferCards:"+" ");
				if( control.ops.cardTransfer ) {
					msg.append(":ON:, :immediateCash: ");
					if( control.ops.immediateCardCash ) {
						msg.append(":ON:");
					} else {
						msg.append(":OFF:");
					}
				} else {
					msg.append(":OFF:");
				}
				msg.append(",");
			}
			msg.append(" ");
			msg.append(":currentCardValueIs:");
			msg.append(" ");
			msg.append(control.getNextCardSetValue());
			// Echo the next values of the card sequence
			CardSequence test = control.ops.cardSequence.copy();
			msg.append(" (:then: ");
			test.incrementCardSetValue();
			msg.append(test.getNextCardSetValue());
			msg.append(", ");
			test.incrementCardSetValue();
			msg.append(test.getNextCardSetValue());
			msg.append(", ");
			test.incrementCardSetValue();
			msg.append(test.getNextCardSetValue());
			msg.append(", ");
			test.incrementCardSetValue();
			msg.append(test.getNextCardSetValue());
			msg.append(").");
			test = null;
		} else {
			msg.append(":CardsOFF:");
			msg.append(".");
		}
		if (control.ops.continentSequence.increases()) {
			msg.append(" ");
			msg.append(":Continentsgoup:");
			msg.append(" ");
			msg.append(control.ops.continentSequence.longString());
			msg.append(".");
		}
		msg.append(" ");
		msg.append(":Gameisinround:");
		msg.append(" ");
		msg.append(control.world.gameRound);
		msg.append(", ");
		msg.append(":hasbeengoingonfor:");
		msg.append(" ");
		msg.append(StringTool.timeFormat(System.currentTimeMillis() - control.ops.gameStarted));
		if( control.ops.gameLimitMinutes != 0 ) {
			msg.append(". ");
			// Elapsed minutes are rounded down by integer division. For example, a 60-minute limit
			// after 25.5 minutes shows 35 remaining.
			msg.append(control.ops.gameLimitMinutes - ((System.currentTimeMillis() - control.ops.gameStarted) / 60000) );
			msg.append(" :minutes: :remaining:");
		}
		msg.append(".");
		return msg.toString().trim();
	}

	
	/**
	 * Substring test on the winnerpicks file; a failed read counts as not listed.
	 */
	public boolean isInWinnerPicks(String winner) {
		try {
			String honorRoll = FileTool.fileToString(DesktopTool.supportFolderPath()+"winnerpicks.txt"); //$NON-NLS-1$
			if( honorRoll.contains(winner) ) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
