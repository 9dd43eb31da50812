/*
 * One connection to the game server: a network socket, a pair of local streams, or a socket-less
 * entry for a bot. For the first two, a thread runs the handshake: it reads a
 * "VOXCONNECT-version:name" line and checks the version, reads header lines until a blank line,
 * and then registers the client with the server. After that it decodes each incoming line into a
 * call on VoxServer until the stream ends or kill runs. The outgoing methods each write one text
 * line per event, often carrying XML. The guest, moderator and play-permission flags come from
 * header commands and server calls.
 */
package com.sellaza.vox;

import com.sellaza.tools.ExtraLine;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;
import com.sellaza.tools.XMLTool;
import com.sellaza.vox.command.Command;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.List;

public class VoxNetClient extends VoxNetTalker implements Runnable {
	private VoxServer server;
	private Thread listenThread;
	
	private float remoteVersion;
	private String remoteName;
	private String remoteUserKey;
	protected boolean guestOnly;
	
	/**
	 * True only while the header loop runs; decode uses it to accept userKey during the handshake
	 * only.
	 */
	private boolean readingHeaders;

	/**
	 * Makes kill send KILL: and close the socket at most once.
	 */
	private boolean killed = false;
	private boolean moderator = false;

	private boolean localclient = false;
	
	// one of
	//   Socket s, VoxServer server
	// or
	//   InputStream in, OutputStream out, VoxServer server

	public VoxNetClient(String name) {
		// The bot form has no streams and starts no thread, so run and the handshake never happen
		// for it.
		remoteName = name;
		remoteUserKey = "BOTKEY";
	}
	
	public VoxNetClient(Socket s, VoxServer server) {
		setSocket(s);
		this.server = server;
		
		// The thread starts after server is assigned, so run can call server.addClient.
		new Thread(this, "VoxNetClient").start();		
	}
	public VoxNetClient(InputStream in, OutputStream out, VoxServer server) {
		this.server = server;
		localclient = true;
		setInputOutput(in, out);
		
		new Thread(this, "VoxNetClient").start();		
	}
	
	public boolean isLocalclient() {
		return localclient;
	}
	

	public void run() {
		listenThread = Thread.currentThread();

		try {
			String input = readLine();
			// Any first line other than a connect handshake closes the link; a tracker probe gets
			// a verify reply before closing.
			if (input == null || !input.startsWith("VOXCONNECT-")) {
				if (input != null && input.startsWith("VOXTRACKER-")) {
					encodeln("VOXTRACKER-0.1:verify");
					closeSocket();					
				} else {
					closeSocket();
				}
				return;
			}
			// "VOXCONNECT-" is 11 characters, so "VOXCONNECT-0.9:alex" gives version 0.9, and the
			// name below is "alex".
			float remoteVersion = Float.parseFloat(input.substring(11, input.indexOf(":")));

			if (remoteVersion < Vox.networkVersion) {
				// An older client is sent its own version back and two explanatory chat lines,
				// then disconnected. Equal or newer versions are accepted.
				encodeln("VOXCONNECT-"+remoteVersion+":server");
				printMessage(Translator.getString("oldVersion"));
				printMessage(Translator.getString("goDownload"));
				closeSocket();
				return;
			} else {
				encodeln("VOXCONNECT-"+Vox.networkVersion+":server");
			}

			// The name is everything after the first colon, so it may itself contain colons.
			remoteName = input.substring(input.indexOf(":")+1);

			// Read in headers
			String nextLine = readLine();
			readingHeaders = true;
			while (nextLine != null && !"".equals(nextLine.trim())) {
				decode(nextLine);
				nextLine = readLine();
			}
			readingHeaders = false;
			// If the stream ends before the blank line, the link closes and the client is never
			// added to the server.
			if (nextLine == null) {
				closeSocket();
				return;
			}

			server.addClient(this);

			if (Vox.networkVersion < remoteVersion) {
				SS.debug("Warning: Client '"+remoteName+"' has newer networkVersion. They="+remoteVersion+", us="+Vox.networkVersion);
			}

			while (!killed) {
				input = readLine();

				// End of stream sets killed through kill, which ends this loop.
				if (input == null) {
					kill();
				} else {
					try {
						decode(input);
					} catch (Throwable t) {
						// A bad line, such as "finishedMoves:" with no number, is logged and
						// skipped, and the connection stays open.
						SS.debug("decode failed with input of ("+input+"): "+t);
						t.printStackTrace();
					}
				}
			}

		} catch (Throwable e) {
			SS.debug("VoxNetConnection.run caught an exception");
			e.printStackTrace();
		}

		// kill runs before server is cleared, so the client is removed from the server even when
		// the loop ended through an exception.
		kill();
		closeSocket();
		listenThread = null;
		server = null;
	}

	public synchronized void kill() {
		if (server != null) {
			// Removal happens before the killed check, so every call still removes the client from
			// the server.
			server.removeClient(this);
		}
		
		if (killed) {
			return;
		}
		killed = true;

		SS.debug("VoxNetClient "+remoteName+" kill()");
		// The peer is told KILL: before the socket closes.
		encodeln("KILL:");
		closeSocket();
	}

	public void decode(String command) {
		SS.debug("server of "+remoteName+" decode: "+command, 5);

		String[] params = StringTool.tokenize(command, " ");
		if (params.length == 0) {
			return;
		}
		if (params[0].equals("CHAT:")) {
			// "CHAT: " is six characters, so the text starts right after the space.
			server.dealWithChat(command.substring(6), this);

		} else if (params[0].equals("KILL:")) {
			kill();

		} else if (params[0].equals("finishedMoves:")) {
			server.finishedMoves(Integer.parseInt(params[1]));

		} else if (params[0].equals("sendHumanMoves:")) {
			// Skips the command word, the turn number and both spaces. Example: "sendHumanMoves: 3
			// <xml>" skips 15+1+2 = 18 characters, leaving the XML, and passes turn 3.
			List list = Command.getCommandListFromXML(command.substring(params[0].length()+params[1].length()+2), server);
			server.sendHumanMoves( list, Integer.parseInt(params[1]) );

		} else if (params[0].equals("userKey:")) {
			// Only the handshake headers may set the key; a later one would change who the
			// admitted client claims to be.
			if (readingHeaders) remoteUserKey = (params.length > 1) ? params[1] : "";

		} else if (params[0].equals("guestOnly:")) {
			// Only ever set to true by this command; setPlayable can also set it.
			guestOnly = true;

		} else if (params[0].equals("exitsetAI:")) {
			// Example: "exitsetAI: 2 Hawk" hands player 2 to the brain named "Hawk".
			int ID = Integer.parseInt(params[1]);
			String newAI = params[2];
			server.exitBotTakeover(ID, newAI, this);

		} else if (params[0].equals("remote-version:")) {
			// ignore

		} else {
			SS.debug("VoxNC -> Unknown network command: "+command);
		}
	}

	private void hackAttempt(final String message) {
		SS.debug("Oopsalon?!?!?! - "+message);

		new Thread() {
			public void run() {
				setPriority(Thread.MIN_PRIORITY);
				try {
					URLTool.getURL("http://vox.example/lux/alert.php?message="+URLEncoder.encode(message)+"&attackerIP="+URLEncoder.encode(ip())+"&attackerKey="+URLEncoder.encode(remoteUserKey)+"&attackerNick="+URLEncoder.encode(remoteName)+"&server="+server);
				} catch (Exception ex) { }
			}
		}.start();
	}

	// API
	
	public String name() {
		return remoteName;
	}
	public String key()  {
		return remoteUserKey;
	}
	public boolean guestOnly() {
		return guestOnly;
	}
	
	public void startNewRound(long turnTimeLeft) {
		encodeln("startNewRound: "+turnTimeLeft);
	}
	
	public void setWorldData(List countries) {
		encodeln("countries: "+XMLTool.getListXML(countries, "vcountry"));
	}

	public void gameOver(StatsHistory statsHistory) {
		encodeln("gameOver: "+ statsHistory.toStringXML() );
	}

	public void setMoney(int playerID, int money) {
		encodeln("setMoney: "+playerID+" "+money);
	}
	public void doneMoneys() {
		encodeln("doneMoneys:");
	}
	public void setVoxOptions(VoxOptions ops) {
		encodeln("voxOptions: "+ops.toStringXML());
	}
	public void setGameRound(int roundCount) {
		encodeln("setGameRound: "+roundCount);
	}
	public void setExtraLines(List list, int height) {		
		String itemName = "elines";
		// Builds <elineslist> holding one <elines> element per line, each filled with that line's
		// XML for the given height.
		StringBuffer buf = new StringBuffer("<"+itemName+"list>");
		for (int i=0; i < list.size(); i++) {
			ExtraLine ob = (ExtraLine)list.get(i);
			buf.append("<"+itemName+">"+ ob.getXML(height) +"</"+itemName+">");
		}
		buf.append("</"+itemName+"list>");
		String result = buf.toString();
		encodeln("setExtraLines: "+result);
	}
	public void setContinents(List continents) {
		encodeln("setContinents: "+XMLTool.getListXML(continents, "vcont"));
	}

	public void setPlayerID(int ID) {
		encodeln("setPlayerID: "+ID);
	}

	public void showAllCommands(List fullCommandList) {
		encodeln("showCommands: "+XMLTool.getListXML(fullCommandList, "vcommand"));
	}
	public void showOwnedCommands(List fullCommandList) {
		encodeln("showOwnedCommands: "+XMLTool.getListXML(fullCommandList, "vcommand"));
	}


	/** Sends a chat line to this client.
	 * 
	 * @param text
	 */
	public void takeChat(String text) {
		encodeln("CHAT: "+text);
	}
	/** Takes a chat message with color. The color value itself is not sent; the line is tagged with the word "color".
	 * 
	 * @param text Display to the user.
	 * @param color The requested color.
	 */
	public void takeChatColored(String text, Object color) {
		encodeln("CHATCOLOR: color "+text);
	}
	
	/** Prints a chat message complete with asterisks around it. */
	protected void printMessage(String output) {
		takeChat("\u2731 "+output+" \u2731");
	}

	/** Sets if you are currently allowed to perform admin actions like kicking and muting. */
	protected void setModerator(boolean value) { 
		moderator = value; 
	}
	
	/** Returns if you are currently allowed to perform admin actions like kicking and muting. */
	public boolean isModerator() {
		return moderator;
	}

	private boolean notAllowedToPlay = false;
	/** Sets if you are allowed to play at this time. A client not allowed to play also becomes guest only. */
	public void setPlayable(boolean value) {
		notAllowedToPlay = !value;
		
		// Barring play also makes the client guest-only; allowing play again does not clear
		// guestOnly.
		if (!guestOnly && notAllowedToPlay) {
			guestOnly = true;
		}
	}
	/** Returns if this client is just watching or not. */
	public boolean watchOnly() {
		return notAllowedToPlay;
	}


	// static utils
	
	public static VoxNetClient botClient(Player p) {
		// Example: brain "Hawk" and player "Red" give the name "Hawk AI Red", with key "BOTKEY"
		// and no network thread.
		return new VoxNetClient(p.getBrain()+" AI "+p.getName());
	}
	private static VoxNetClient fakeClient;

}
