/*
 * Asks the user for an email address and subscribes it to a newsletter on a background thread.
 * show stores the server address, then starts a thread only for a real answer. run fetches the
 * server's subscribe URL and reads a result element from the reply, then reports success or
 * failure. It shows both reports with invokeLater so the dialogs open on the event thread.
 */
package com.sellaza.widgets;

import com.sellaza.tools.Translator;
import com.sellaza.tools.URLTool;
import com.sellaza.tools.XMLTool;

import java.net.URLEncoder;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Newsletter implements Runnable {

	private String email;
	private JFrame parent;

	/**
	 * Static: show sets it and run reads it, so a later call to show changes the server used by
	 * any thread that has not yet made its request.
	 */
	private static String serverURL;

	public static void show(JFrame frame, String server) {
		serverURL = server;

		String message = Translator.getString("NewsletterQuestion");

		Object email = SSOptionPane.showInputDialog(frame,
				message,
				Translator.getString("SellazaNewsletter"), 0, null, null, "you@foo.com");

		// A cancelled dialog returns null, and an unchanged sample address is ignored, so in both
		// cases no request is made.
		if ( email != null && ! "you@foo.com".equals(email)) {
			new Thread(new Newsletter(email.toString(), frame),"Newsletter-subscriber").start();
		}
	}

	private Newsletter(String email, JFrame parent) {
		this.email = email;
		this.parent = parent;
	}

	public void run() {

		try {

			// The address is URL-encoded as UTF-8 before it is added as a query parameter.
			String result = URLTool.getURL(serverURL+"news/auto.php?email="+URLEncoder.encode(email, "UTF-8"));

			if ("1".equals(XMLTool.extract("result", result))) {
				// Success
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
				// Don't show a dialog over the game if its window is no longer active
				if (parent != null && !parent.isActive())
					parent = null;

				SSOptionPane.showMessageDialog(parent, "Your email address has been succesfully subscribed to the Acme Games Newsletter.");
					}
				});
				
				// Only a result of exactly "1" returns here. A different result, an empty reply or
				// any exception falls through to the error dialog.
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		// Don't show a dialog over the game if its window is no longer active
		if (parent != null && !parent.isActive())
			parent = null;

		SSOptionPane.showMessageDialog(parent, "There was an error subscribing to the Acme Games Newsletter. Maybe you are not connected to the internet.\n\nYou can subscribe later by using the link in the Online menu.");
			}
		});

	}
}
