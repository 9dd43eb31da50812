/*
 * A PrintStream that replaces both System.out and System.err. Each printed string or object goes
 * to the original stdout, unless the blockConsoleOutput preference is set, and also to a log file.
 * Only println(String) checks the file size: every 1000 calls it truncates the file once it passes
 * the limit.
 */
package com.sellaza.tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * If you call LogFile.copySystemOutputToFile(<filepath>) then any output to stdout
 * or stderr will ALSO be writen to that file now.
 */
public class LogFile extends PrintStream {

	private PrintStream stdout;
	private PrintStream logFileOut;
	private String logFilePath;

	public static void copySystemOutputToFile(String logFilePath) {
		try {
			new LogFile(logFilePath);
		}
		catch (Exception e) {
			System.out.println("Sellaza LogFile -> Unable to redirect System.out and System.err");
			e.printStackTrace();
		}
	}

	private int writeCount = 0;
	/**
	 * The limit is 1024000 bytes, about 1 MB.
	 */
	private static long maximumLogFileBytes = 1024000;
	/**
	 * The preference is read once, when the stream is constructed.
	 */
	private boolean copyToStandardOut = !Prefs.getBoolean("blockConsoleOutput", false);


	private LogFile(String logFilePath) throws FileNotFoundException, UnsupportedEncodingException {
		// The parent stream wraps the original System.out. Print overloads not overridden here,
		// such as println(int), go only there and bypass the log file.
		super(System.out, false, "UTF-8");

		this.logFilePath = logFilePath;

		// The original stream must be saved before setOut. Otherwise println would forward to
		// itself.
		stdout = System.out;

		logFileOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFilePath)), true, "UTF-8");

		System.setOut(this);
		// Also capture System.err
		System.setErr(this);
	}

	public void println(String x) {
		if (copyToStandardOut)
			stdout.println(x);
		logFileOut.println(x);

		// Make sure the log file isn't getting HUGE!
		// Check the file length and do a reopen every so often
		writeCount++;
		// The size check runs on the 1001st call, and then the counter starts again from 0.
		if (writeCount > 1000) {
			writeCount = 0;
			File logFile = new File(logFilePath);
			if (logFile.length() > maximumLogFileBytes) {
				try {
					PrintStream oldLogFileOut = logFileOut;
					// Opening a new FileOutputStream truncates the file, so all earlier log
					// content is lost.
					logFileOut =
							new PrintStream(new BufferedOutputStream(new FileOutputStream(logFilePath)), true);
					oldLogFileOut.close();
					// This writes the notice into the new, empty file. writeCount is 0 at this
					// point, so it cannot trigger another check.
					println("Earlier parts of the log file were discarded because it was getting too big in filesize.");
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void println(Object x) {
		if (copyToStandardOut)
			stdout.println(x);
		logFileOut.println(x);
	}

	public void print(String x) {
		if (copyToStandardOut)
			stdout.print(x);
		logFileOut.print(x);
	}

	public void print(Object x) {
		if (copyToStandardOut)
			stdout.print(x);
		logFileOut.print(x);
	}
	
	public String getLog() {
		// Returns the whole log file read from disk, or "" if it cannot be read.
		return FileTool.fileToString(logFilePath);
	}

}
