/*
 * Asks the user for an email address and subscribes it to a newsletter over HTTP, away from the
 * event thread. subscribe stores the base URL, shows an input dialog, and starts a named thread
 * running a new instance unless the dialog returned null or its default text. run fetches the
 * subscription endpoint, counts a "result" value of "1" as success, and reports the outcome in a
 * message dialog on the event thread.
 */
package com.sellaza.ui;

import java.net.URLEncoder;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.sellaza.tools.AppInfoLog;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.Strings;

public class NewsletterSubscriber implements Runnable {
	private String email;
	private JFrame owner;
	/**
	 * Static, so a later subscribe call replaces the base URL that an already running thread would
	 * read.
	 */
	private static String baseUrl;
	
	private NewsletterSubscriber( String email, JFrame owner ) {
		this.email = email;
		this.owner = owner;
	}
	
	/**
	 * Any fetch or parse exception leaves worked false, so the user sees the failure message.
	 */
	public void run() {
		boolean worked = false;
		try {
			String result = AppInfoLog.fetch( baseUrl + "news/auto.php?email=" + URLEncoder.encode( email, "UTF-8" ) );
			String value = Joiner.getValue( "result", result );
			if( "1".equals( value ) ) {
				// success
				worked = true;
			} else {
				worked = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		final boolean succeeded = worked;
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
		// drop the owner if it is no longer active
		if( owner != null && ! owner.isActive() ) {
			owner = null;
		}
		if( succeeded ) {
			Dialogs.showMessage(owner, "Your email address has been succesfully subscribed to the Example Games Newsletter.");
		} else {
			Dialogs.showMessage(owner, "There was an error subscribing to the Example Games Newsletter. Maybe you are not connected to the internet.\n\nYou can subscribe later by using the link in the Online menu.");
		}
			}
		});
	}

	public static void subscribe(JFrame owner, String baseUrl) {
		// ask the user for an email address to subscribe
		NewsletterSubscriber.baseUrl = baseUrl;
		// A null result means the dialog was cancelled; the unchanged default text is also
		// rejected.
		Object email = Dialogs.showInput(owner, Strings.get("NewsletterQuestion"),
								Strings.get("SellazaNewsletter"), 0, null, null, "you@foo.com");
		// not null means its ok
		if( email != null && ! "you@foo.com".equals(email) ) {
			new Thread( new NewsletterSubscriber( email.toString(), owner ), "Newsletter-subscriber" ).start();
		}
	}
}
