/*
 * Checks the plug-in manager against a local HTTP server that serves the files under
 * stubs/plugins, reached by pointing the JVM's HTTP proxy properties at it. Each case starts that
 * server and the program's set-up through startStandIn, fetches the shared manager's list, finds
 * rows by name, calls installPlugin, then polls the status column and checks the saved map file.
 * Background work is waited on by joining threads by name. Name order runs the listing case first,
 * so only it clears the cache, and each case writes back any Sixfold.luxb the support folder held
 * before.
 */
package com.sellaza.lux.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellaza.lux.gui.PluginWindow;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSApplicationGUI;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubserver.StandInServer;

/**
 * The plug-in list from the stand-in plug-in server (serving stubs/plugins), and a map installed
 * from it into the support folder's saved maps, where the game's map list reads it. The cases run
 * by name: the first one empties the shared manager's list, which it must download itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PluginManagerTest
{
	/**
	 * Deletes the cache and any saved Sixfold map first, so the row must read as not installed and
	 * the install must write the file anew.
	 */
	@Test(timeout = 30000)
	public void listsTheServersPluginsAndInstallsAMap() throws Exception
	{
		HttpServer server = startStandIn();
		File saved = new File(DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved" + File.separator + "Sixfold.luxb");
		// Keeps the person's own copy, if there is one, so the finally block can write it back
		// after the deletes.
		byte[] before = saved.exists() ? Files.readAllBytes(saved.toPath()) : null;
		saved.delete();
		PluginManager.deleteCache();
		try
		{
			PluginManager manager = PluginManager.getInstance();
			// Counted down once by dataReady; the ten-second await fails the test rather than
			// hanging until the JUnit timeout.
			final CountDownLatch ready = new CountDownLatch(1);
			manager.getPluginList(new PluginListener() {
				public void informUser(String message) {}
				public void dataReady() { ready.countDown(); }
			});
			assertTrue(ready.await(10, TimeUnit.SECONDS));
			// The list's thread calls dataReady before it turns idle, and an install asked for
			// before then is only queued: wait for that thread to end, as a person's click does.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if ("Plugin-data-downloader".equals(t.getName()))
					t.join();

			int map = -1, agent = -1;
			for (int i = 0; i < manager.getRowCount(); i++)
				if ("Sixfold".equals(manager.getValueAt(i, PluginManager.NAME_COLUMN)))
					map = i;
				else if ("Tortoise".equals(manager.getValueAt(i, PluginManager.NAME_COLUMN)))
					agent = i;
			assertEquals(Translator.getString("Map"), manager.getValueAt(map, PluginManager.TYPE_COLUMN));
			assertEquals(Translator.getString("AI"), manager.getValueAt(agent, PluginManager.TYPE_COLUMN));
			assertEquals(PluginWindow.NOT_INSTALLED, manager.getValueAt(map, PluginManager.STATUS_COLUMN));

			manager.installPlugin(map, false);
			// Polls with no limit of its own; the 30-second test timeout ends it if the install
			// never finishes.
			while (!PluginWindow.INSTALLED.equals(manager.getValueAt(map, PluginManager.STATUS_COLUMN)))
				Thread.sleep(50);
			assertTrue(saved.isFile());
			assertTrue(manager.getMapList().contains("Sixfold"));
		}
		finally
		{
			server.stop(0);
			saved.delete();
			if (before != null)
				Files.write(saved.toPath(), before);
		}
	}

	/**
	 * Sorted after the listing case, it reuses the manager's list and cache without clearing them,
	 * and installs first so the removes have a map to remove.
	 */
	@Test(timeout = 30000)
	public void removeAskedForTwiceLeavesTheMapRemoved() throws Exception
	{
		HttpServer server = startStandIn();
		File saved = new File(DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved" + File.separator + "Sixfold.luxb");
		byte[] before = saved.exists() ? Files.readAllBytes(saved.toPath()) : null;
		try
		{
			PluginManager manager = PluginManager.getInstance();
			manager.getPluginList(new PluginListener() {
				public void informUser(String message) {}
				public void dataReady() {}
			});
			joinPluginThreads();
			int map = 0;
			while (!"Sixfold".equals(manager.getValueAt(map, PluginManager.NAME_COLUMN)))
				map++;
			manager.installPlugin(map, false);
			while (!PluginWindow.INSTALLED.equals(manager.getValueAt(map, PluginManager.STATUS_COLUMN)))
				Thread.sleep(50);
			// One Remove click whose listener fires twice.
			manager.installPlugin(map, true);
			manager.installPlugin(map, true);
			// Joins every Plugin- thread before the file and status are checked, so both removes
			// have finished.
			joinPluginThreads();
			assertFalse(saved.isFile());
			assertEquals(PluginWindow.NOT_INSTALLED, manager.getValueAt(map, PluginManager.STATUS_COLUMN));
		}
		finally
		{
			server.stop(0);
			saved.delete();
			if (before != null)
				Files.write(saved.toPath(), before);
		}
	}

	/** The stand-in plug-in server, reached through the proxy settings, and the program's set-up. */
	private HttpServer startStandIn() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new StandInServer(new File("stubs/plugins")));
		server.start();
		// These properties are JVM-wide and are not cleared here, so later HTTP requests that go
		// through the standard proxy handling also reach this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		URLTool.setUserAgent("PluginManagerTest");
		SSApp.setup("Lux", "Lux");
		// The dynamic proxy answers every call on the application interface: false for methods
		// returning boolean, null for all others.
		SSApp.setInstance((SSApplicationGUI) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { SSApplicationGUI.class }, (p, m, a) -> m.getReturnType() == boolean.class ? (Object) false : null));
		return server;
	}

	private static void joinPluginThreads() throws InterruptedException
	{
		// Rescans after any join, so a Plugin- thread started while another was being joined is
		// waited for too; it returns only after a pass finds none.
		for (boolean busy = true; busy; )
		{
			busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().startsWith("Plugin-"))
				{
					t.join();
					busy = true;
				}
		}
	}
}
