package com.sellaza.lux.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellaza.lux.Lux;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.Translator;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Network play on loopback: a headless host started the way the program starts one, and a joiner
 * going through NetBoss and NetConnection.
 */
public class NetPlayTest
{
	/** A port nothing listens on once this returns. */
	private static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Waits up to ten seconds for the text to appear. */
	private static boolean waitFor(ByteArrayOutputStream out, String text) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			if (out.toString("UTF-8").contains(text))
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	@Test(timeout = 30000)
	public void joinerTakesASeatAndChats() throws Exception
	{
		int port = freePort();
		// A headless host prints its chat pane to standard output, so the host's side is read there.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream oldOut = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		NetBoss joiner = null;
		try
		{
			PrefsCache.headless = true;
			PrefsCache.superfast = true;
			Lux.main(new String[] { "-headless", "-name=Host", "-map=Tiny", "-agent=Pixie", "-public=false", "-port=" + port });
			assertTrue(waitFor(out, Translator.getString("LuxServerWaiting")));

			joiner = new NetBoss("127.0.0.1", port, "Bob", false, false);
			assertTrue(waitFor(out, "Bob " + Translator.getString("hasjoined")));

			joiner.dealWithCommand("hello host");
			assertTrue(waitFor(out, "Bob: hello host"));

			// A headless host lets its first joiner restart the game, which seats every joiner.
			joiner.dealWithCommand("/start");
			assertTrue(waitFor(out, "Bob - 127.0.0.1 (" + Translator.getString("host") + " - " + Translator.getString("player") + ")"));
		}
		finally
		{
			System.setOut(oldOut);
			System.out.print(out.toString("UTF-8"));
			if (joiner != null)
				joiner.kill();
			PrefsCache.headless = false;
		}
	}

	@Test(timeout = 30000)
	public void hostSetsTheAIMixFromItsConsole() throws Exception
	{
		int port = freePort();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream oldOut = System.out;
		InputStream oldIn = System.in;
		String oldAgents = Lux.agentParam;
		// A headless host reads its commands from standard input.
		PipedOutputStream console = new PipedOutputStream();
		System.setIn(new PipedInputStream(console));
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			PrefsCache.headless = true;
			Lux.main(new String[] { "-headless", "-name=Host", "-map=Tiny", "-agent=Pixie", "-public=false", "-port=" + port });
			assertTrue(waitFor(out, Translator.getString("LuxServerWaiting")));
			console.write("/agent Boring\n".getBytes("UTF-8"));
			console.flush();
			assertTrue(waitFor(out, "AI mix has been set to be Boring"));
			assertEquals("Boring", Lux.agentParam);
		}
		finally
		{
			System.setOut(oldOut);
			System.setIn(oldIn);
			System.out.print(out.toString("UTF-8"));
			Lux.agentParam = oldAgents;
			PrefsCache.headless = false;
		}
	}

	@Test(timeout = 10000)
	public void joiningWhereNothingListensIsRefused() throws Exception
	{
		Translator.loadBundle("LuxBundle");
		NetBoss joiner = new NetBoss("127.0.0.1", freePort(), "Bob", false, false);
		// No game window shows the chat view, so the user is told in a dialog.
		JOptionPane shown = null;
		for (int i = 0; i < 100 && shown == null; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
					shown = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
		assertEquals(Translator.getString("Connectionrefused"), String.valueOf(shown.getMessage()).trim());
		SwingUtilities.getWindowAncestor(shown).dispose();
		assertFalse(joiner.hasConnections());
		joiner.kill();
	}
}
