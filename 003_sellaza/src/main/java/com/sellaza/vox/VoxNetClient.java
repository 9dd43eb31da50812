/*
 * Server-side handle for one connected game client, speaking a line-based text protocol over a
 * socket or a pair of streams. The socket and stream constructors start a thread running run. That
 * thread does a version handshake and reads an info block of commands up to a blank line. It then
 * asks the VoxServer to admit the client and passes each later line to handleCommand until the
 * client is killed. The send methods turn server events into single prefixed lines such as
 * "setMoney: 2 150". onDisconnect detaches from the server and sends KILL: once. create builds an
 * unconnected instance for AI players.
 */
package com.sellaza.vox;

import com.sellaza.tools.AppInfoLog;
import com.sellaza.tools.ExtraLine;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import com.sellaza.tools.SystemUtil;
import com.sellaza.command.Command;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.List;

public class VoxNetClient extends SocketTalker implements Runnable{
    private VoxServer listener;
    private Thread thread;
    private float networkVersion;

    private String clientName;

    private String userKey;

    protected boolean guestOnly;

    /**
     * True only while run reads the info block; handleCommand refuses userKey: outside that
     * window.
     */
    private boolean readingBlock;

    /**
     * Set by onDisconnect; it ends the read loop in run and makes later onDisconnect calls skip
     * the kill message.
     */
    private boolean killed = false;

    private boolean done = false;

    private boolean fromStreams = false;

    private boolean human = false;

    private static VoxNetClient instance;

//****************
// CREATION
//****************

    //acts as a dummy for the agent
    public VoxNetClient(String name)
    {
        clientName = name;
        userKey = "BOTKEY";
    }

    public VoxNetClient(Socket socket, VoxServer newListener)
    {
        attach(socket);
        listener = newListener;

        // The thread starts only after listener is set, since run hands this client to it.
        new Thread(this, "VoxNetClient").start();

    }

    public VoxNetClient(InputStream in, OutputStream out, VoxServer newListener)
    {
        listener = newListener;
        fromStreams = true;
        attachStreams(in, out);
        new Thread(this, "VoxNetClient").start();
    }

    
    public boolean isFromStreams()
    {
        return fromStreams;
    }

//****************
// MAIN LISTENING LOOP
//****************

    public void run()
    {
        thread = Thread.currentThread();
        try
        {

            // try to shake hands
            String line = readLine2();

            // bail if end of stream
            if (line == null)
            {
                close();
                return;
            }

            // The first line is expected to look like VOXCONNECT-<version>:<name>, so
            // VOXCONNECT-1.4:player1 gives version 1.4 and name player1. A VOXTRACKER- line only
            // gets a version reply before the connection is closed.
            String prefix = null;
            if (line.startsWith("VOXCONNECT-"))
                prefix = "VOXCONNECT-";
            else if (line.startsWith("VOXTRACKER-"))
            {
                //are they trying to check our version?
                sendLine("VOXTRACKER-"+0.1+":verify");
                close();
                return;
            }
            else
            {
                //not who were looking for
                close();
                return;
            }

            // read version they're connecting with
            float v = Float.parseFloat(line.substring(prefix.length(), line.indexOf(":")));

            // BAIL if out of date
            if (v < 1.4f)
            {
                // Clients below 1.4 are sent back the version they gave, shown two chat notices
                // and disconnected.
                sendLine("VOXCONNECT-" + v + ":server");
                announce(Strings.get("oldVersion"));
                announce(Strings.get("goDownload"));
                close();
                return;
            }

            // say we're ready to proceed
            sendLine("VOXCONNECT-" + 1.4f + ":server");
            // Everything after the first colon becomes the client name, so a name may itself
            // contain colons.
            clientName = line.substring(line.indexOf(":") + 1);

            // read info block
            String ln2 = readLine2();
            readingBlock = true;
            // Lines up to the first blank one are handled with readingBlock set, which is where
            // userKey: and guestOnly: are expected. End of stream inside the block closes the
            // connection without admitting the client.
            while (ln2 != null && !("".equals(ln2.trim())))
            {
                handleCommand(ln2);
                ln2 = readLine2();
            }

            readingBlock = false;
            if (ln2 == null)
            {
                close();
                return;
            }

            // ok we're all set, so join it
            listener.admitClient(this);

            // warn if the client has a newer network version
            if (1.4f < v)
                SystemUtil.log(
                    "Warning: Client '" + clientName + "' has newer networkVersion. They="
                        + v
                        + ", us="
                        + 1.4f);

            // loop reading incoming transmissions from this
            // client, handing them to the server for processing
            while (!killed)
            {
                // A null line means the peer is gone; onDisconnect sets killed, so the loop then
                // stops.
                String inLine = readLine2();

                if (inLine == null)
                {
                    onDisconnect();
                }
                else
                {
                    try
                    {
                        // A failure on one line, such as a bad number, is logged and the loop
                        // keeps reading.
                        handleCommand(inLine);
                    }
                    catch (Throwable t)
                    {
                        SystemUtil.log("decode failed with input of (" + inLine + "): " + t);
                        t.printStackTrace();
                    }
                }
            }

        }
        catch (Throwable t)
        {
            SystemUtil.log("VoxNetConnection.run caught an exception");
            t.printStackTrace();
        }

        // Runs after the read loop ends or an exception escapes. A repeated onDisconnect only
        // calls removeClient again and returns before sending KILL: a second time.
        onDisconnect();
        close();

        thread = null;
        // Cleared after shutdown so a later onDisconnect no longer calls back into the server.
        listener = null;

    }//end run

    @Override
    public synchronized void onDisconnect()
    {
        // removeClient is called on every call while listener is set, even after the first kill.
        if (listener != null)
        {
            listener.removeClient(this);
        }

        // This guard makes the kill message and close happen once, whether the peer sent KILL:,
        // the stream ended or run finished.
        if (killed)
            return;

        killed = true;

        SystemUtil.log("VoxNetClient " + clientName + " kill()");

        sendLine("KILL:");

        close();
    }

//****************
// KNOWN COMMANDS
//****************

    public void handleCommand(String cmd)
    {
        // Commands are space-separated words with the keyword first; the keyword includes its
        // trailing colon.
        String[] cmds = StringUtil.split(cmd, " ");
        if (cmds.length == 0)
            return;

        if (cmds[0].equals("CHAT:"))
        {
            // substring(6) drops "CHAT: ", the keyword plus one space, leaving the message text.
            listener.handleChat(cmd.substring(6), this);
        }
        else if (cmds[0].equals("KILL:"))
        {
            onDisconnect();
        }
        else if (cmds[0].equals("finishedMoves:"))
        {
            listener.handleFinishedMoves(Integer.parseInt(cmds[1]), getUserKey());
        }
        else if (cmds[0].equals("sendHumanMoves:"))
        {
            // Skips the keyword, the player ID and both spaces. For "sendHumanMoves: 3 abc" the
            // length is 15 + 1 + 2 = 18, leaving "abc" for Command.parseCommands.
            int len = cmds[0].length();
            len += cmds[1].length();
            len += 2; // +2 for the spaces between cmd /playerid/ args
            String cStr = cmd.substring(len);

            List commandsToSend = Command.parseCommands(cStr, listener);
            listener.receiveHumanMoves(commandsToSend, Integer.parseInt(cmds[1]));
        }
        else if (cmds[0].equals("userKey:"))
        {
            // player key for auth
            if (!readingBlock)
            {
                reportAttack("userKey sent after handshake");
                return;
            }
            // A bare "userKey:" stores an empty key.
            userKey = cmds.length > 1 ? cmds[1] : "";
        }
        else if (cmds[0].equals("guestOnly:"))
        {
            // not authenticated, guest server only
            guestOnly = true;
        }
        else if (cmds[0].equals("exitsetAI:"))
        {
            // Expects a seat number and a user name after the keyword; missing words throw, and
            // run catches and logs that.
            int seat = Integer.parseInt(cmds[1]);
            String user = cmds[2];
            listener.assignPlayer(seat, user, this);
        }
        else if (cmds[0].equals("remote-version:"))
        {
            ; // ignored
        }
        else
        {
            SystemUtil.log("VoxNC -> Unknown network command: " + cmd);
        }
    }

    private void reportAttack( final String message)
    {
        SystemUtil.log("Oopsalon?!?!?! - " + message);

        // The report is sent from a low-priority thread so the read loop does not wait on the
        // request; any failure is ignored.
        new Thread()
        {
            public void run()
            {
                setPriority(Thread.MIN_PRIORITY);

                try
                {
                    AppInfoLog.sendRequest( 
                            "https://vendor.example/lux/alert.php?message=" + URLEncoder.encode(message) +
                            "&attackerIP=" + URLEncoder.encode(getRemoteAddress()) +
                            "&attackerKey=" + URLEncoder.encode(userKey) +
                            "&attackerNick=" + URLEncoder.encode(clientName) +
                            "&server=" + listener);
                }
                catch (Exception e)
                {
                }
            }
        }
        .start();
    }

//****************
// GETTERS
//****************

    public String getClientName()
    {
        return clientName;
    }

    public String getUserKey()
    {
        return userKey;
    }

    public boolean isGuestOnly()
    {
        return guestOnly;
    }

//****************
// COMMANDS FROM SERVER
//****************

    public void startNewRound(long seed)
    {
        sendLine("startNewRound: "+seed);
    }

    public void sendCountries(List countries)
    {
        sendLine("countries: "+Joiner.join(countries, "vcountry"));
    }


    public void sendGameOver(StatsHistory statsHistory)
    {
        sendLine("gameOver: " + statsHistory.encode());       
    }

    public void setMoney(int index, int i)
    {
        sendLine("setMoney: "+index+" "+i);
    }

    public void sendDoneMoneys()
    {
        sendLine("doneMoneys:");
    }

    public void sendOptions(VoxOptions board)
    {
        sendLine("voxOptions: "+board.encode());
    }

    public void setGameRound(int i)
    {
        sendLine("setGameRound: "+i);
    }

    public void sendExtraLines(List elines, int playerID)
    {
        String TAG = "elines";
        // Builds an <elineslist> element holding one <elines> element per ExtraLine, each rendered
        // for the given player ID. An empty list still sends the empty outer element.
        StringBuffer buf = new StringBuffer( "<" + TAG + "list>" );
        for ( int i = 0; i < elines.size(); i++ ) {
            ExtraLine box = (ExtraLine) elines.get( i );
            buf.append( "<" + TAG + ">" );
            buf.append( box.toXml( playerID ) );
            buf.append( "</" + TAG + ">" );
        }
        buf.append( "</" + TAG + "list>" );
        String str = buf.toString();
        sendLine("setExtraLines: "+str);
    }

    public void sendContinents(List conts)
    {
        sendLine("setContinents: "+Joiner.join(conts, "vcont"));
    }

    public void setPlayerId(int i)
    {
        sendLine("setPlayerID: "+i);
    }

    public void showCommands(List cards)
    {
        sendLine("showCommands: "+Joiner.join(cards, "vcommand"));
    }

    public void showOwnedCommands(List cards)
    {
        sendLine("showOwnedCommands: "+Joiner.join(cards, "vcommand"));
    }

    public void showTeamCommands(List cards)
    {
        sendLine("showTeamCommands: "+Joiner.join(cards, "vcommand"));
    }


    public void sendChat(String line)
    {
        sendLine("CHAT: "+line);
    }

        public void setChatColor(String color, Object socket)
        {
            // set chat color for this client.
            sendLine("CHATCOLOR: color "+color);
        }

    protected void announce(String line)
    {
        // Server notices go out as ordinary chat lines with a star character on each side.
        sendChat("\u2731 "+line+" \u2731");
    }

//****************
// DONE STUFF
//****************

    protected void setDone(boolean d)
    {
        done = d;
    }

    public boolean isDone()
    {
        return done;
    }

//****************
// HUMAN STUFF
//****************

    public void setHuman(boolean isHuman)
    {
        human = !isHuman;
        if (!guestOnly && human) {
            guestOnly = true;
        }
    }

    public boolean isHuman()
    {
        return human;
    }

//****************
// AI-ONLY METHODS
//****************

    public static VoxNetClient create(Player ai)
    {
        // The AI client name is the player name, then " AI ", then the agent name.
        return new VoxNetClient(ai.getName()+" AI "+ai.getAgentName());
    }

}//end VoxNetClient
