/*
 * Tests Check for update against a local HTTP server. The JVM's HTTP proxy properties send the
 * controller's requests to that server, which is built over the temp folder where lux/version.txt
 * is written. The test rewrites that file between two checks. After each check it finds the dialog
 * by its translated title and answers it.
 */
package com.sellaza.lux.gui;

import static org.junit.Assert.assertTrue;

import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSApplicationGUI;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubserver.StandInServer;

/**
 * Help > Check for update against the stand-in update server: only a newer version is offered.
 */
public class UpdateControllerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 20000)
	public void offersOnlyANewerVersion() throws Exception
	{
		File version = new File(tmp.newFolder("lux"), "version.txt");
		// Port 0 takes any free port, which is read back for the proxy setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new StandInServer(tmp.getRoot()));
		server.start();
		// With http.proxyHost and http.proxyPort set, HTTP URL connections in this JVM go to the
		// local server, whatever host the URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		URLTool.setUserAgent("UpdateControllerTest");
		SSApp.setup("Lux", "Lux");
		// 6.11 is the running version the served one is compared with. The proxy GUI answers
		// shortName with "Lux" and every other method with false.
		UpdateController.initUpdateController("http://updates.example/", 6.11f, (SSApplicationGUI) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class[] { SSApplicationGUI.class }, (p, m, a) -> m.getName().equals("shortName") ? "Lux" : false));
		try
		{
			// The version comes first, then the release notes on the next line. 6.2 is above 6.11,
			// so an update must be offered.
			Files.write(version.toPath(), "6.2\nQuicker dice".getBytes("UTF-8"));
			UpdateController.checkForUpdate(this);
			JOptionPane offer = dialogTitled(Translator.getString("UpdateAvailable"));
			assertTrue(offer.getMessage().toString().contains("6.2"));
			// Setting the pane's value answers the offer the way a No button press would.
			offer.setValue(JOptionPane.NO_OPTION);

			// This is the same version as the running one, so the check must report no update.
			Files.write(version.toPath(), "6.11\n".getBytes("UTF-8"));
			UpdateController.checkForUpdate(this);
			dialogTitled(Translator.getString("NoUpdates")).setValue(JOptionPane.OK_OPTION);
		}
		finally
		{
			// Stops the server at once, even when an assertion fails.
			server.stop(0);
		}
	}

	private static JOptionPane dialogTitled(String title) throws InterruptedException
	{
		// Polls every 50 ms with no limit of its own. The test's 20 s timeout ends a wait for a
		// dialog that never shows.
		while (true)
		{
			// Only showing dialogs with exactly this title count. The option pane is taken as the
			// first component of the dialog's content pane.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
			Thread.sleep(50);
		}
	}
}
