package com.sellaza.tools;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

/**
 * Platform flags, the shared random number source and the debug output used all over the program.
 * The flags are read once from the os.name and os.version system properties.
 */
public class SS {

	private static final String osName = System.getProperty("os.name", "").toLowerCase();

	public static final boolean isMacintosh = osName.startsWith("mac");
	public static final boolean isWindows = osName.startsWith("windows");

	// The Mac OS X release, from os.version ("10.5.8" is 10.5).
	public static final boolean isMacintosh104 = isMacintosh && System.getProperty("os.version", "").startsWith("10.4");
	public static final boolean isMacintosh105 = isMacintosh && System.getProperty("os.version", "").startsWith("10.5");
	public static final boolean isMacintosh106 = isMacintosh && System.getProperty("os.version", "").startsWith("10.6");

	// Vista and every later Windows (version 6 and up) share the larger window decorations.
	public static final boolean isVista = isWindows && windowsMajorVersion() >= 6;

	public static final Random rand = new Random();

	/**
	 * Messages sent with a level print only when the level is at most this value. Plain
	 * debug(Object) messages have level 0 and always print.
	 */
	public static int debugLevel = 1;

	private static int windowsMajorVersion() {
		try {
			String version = System.getProperty("os.version", "0");
			int dot = version.indexOf('.');
			return Integer.parseInt(dot == -1 ? version : version.substring(0, dot));
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Prints the message to standard output, unless superfast mode has switched debugging output off.
	 */
	public static void debug(Object message) {
		debug(message, 0);
	}

	public static void debug(Object message, int level) {
		if (PrefsCache.superfast || level > debugLevel)
			return;
		System.out.println(message);
	}

	/**
	 * Sounds the system beep. Without a display there is nothing to beep with, so it does nothing.
	 */
	public static void beep() {
		if (GraphicsEnvironment.isHeadless())
			return;
		try {
			Toolkit.getDefaultToolkit().beep();
		}
		catch (Throwable e) {
		}
	}

	/**
	 * The stack trace of the throwable as printStackTrace would print it.
	 */
	public static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter(writer);
		e.printStackTrace(out);
		out.flush();
		return writer.toString();
	}
}
