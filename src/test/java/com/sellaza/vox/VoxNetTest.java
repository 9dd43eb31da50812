package com.sellaza.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sellaza.tools.Prefs;
import com.sellaza.tools.Translator;

import java.awt.GraphicsEnvironment;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * Network play on loopback: a player joins a hosted game over its socket and chats, and a join
 * where no game listens ends in the refusal message.
 */
public class VoxNetTest
{
	@Test(timeout = 10000)
	public void playerJoinsAHostAndAChatLineCrosses() throws Exception
	{
		Prefs.setPackageClassAndNode(Vox.class, "Preferences");
		Prefs.putBoolean("internetPublic", false);
		// A headless server ends the program when it stops listening.
		Vox.headless = false;
		// A host with network seats; nobody seated, so the game waits for players.
		VoxServer server = new VoxServer("Siege", "", "Nemo", true, 0, "Host");
		while (!server.portFinalized) Thread.sleep(20);

		// The player's side of the socket, speaking as the game window does.
		VoxNetTalker player = new VoxNetTalker();
		player.setSocket(new Socket("127.0.0.1", server.sock.getLocalPort()));
		try
		{
			player.encodeln("VOXCONNECT-" + Vox.networkVersion + ":Tester");
			assertTrue(player.readLine().startsWith("VOXCONNECT-"));
			player.encodeln("userKey: testkey");
			player.encodeln("");
			String line;
			while ((line = player.readLine()) != null && !"doneJoining:".equals(line));
			assertNotNull(line);
			assertEquals("Tester", server.connectedNamesList());

			player.encodeln("CHAT: hello there");
			while ((line = player.readLine()) != null && !line.startsWith("CHAT: "));
			assertEquals("CHAT: Tester: hello there", line);
		}
		finally
		{
			// The host stops once its last player has left.
			player.closeSocket();
		}
	}

	@Test(timeout = 10000)
	public void joinWhereNothingListensShowsTheRefusal() throws Exception
	{
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		if (VoxGUI.getInstance() == null) Vox.main(new String[0]);

		ServerSocket closed = new ServerSocket(0);
		final int port = closed.getLocalPort();
		closed.close();

		// The join window's Join Game with "127.0.0.1:<port>" typed in its address field.
		final VoxClient[] client = new VoxClient[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				client[0] = new VoxClient("127.0.0.1", port, "Tester", "testkey", true, false);
			}
		});
		try
		{
			String refused = Translator.getString("Connectionrefused");
			while (!refused.equals(client[0].visuals.loadText)) Thread.sleep(50);
		}
		finally
		{
			client[0].terminate();
		}
	}
}
