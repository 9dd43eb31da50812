/*
 * Small file helpers. They read a text file into a string, copy a file or a whole folder tree, run
 * the chmod or attrib system commands, and write a string out as UTF-8. The read methods report
 * errors and return "" instead of throwing. copyFile reports failure by returning false, while
 * stringToFile, chmod and hideWindowsFile throw.
 */
package com.sellaza.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class FileTool {

	public static String fileToString(String filename) {
		try {
			return fileToString(new FileReader(filename));
		}
		catch (Exception e) {
			System.out.println("FileTool.fileToString() caught an exception: " + e);
			return "";
		}
	}
	public static String fileToString(File aFile) {
		try {
			return fileToString(new FileReader(aFile));
		}
		catch (Exception e) {
			System.out.println("FileTool.fileToString() caught an exception: " + e);
			return "";
		}
	}
	/**
	 * Reads line by line and appends "\n" after each line. This normalises "\r\n" endings and adds
	 * a final newline, so "a\r\nb" becomes "a\nb\n". FileReader uses the platform's default
	 * charset.
	 */
	private static String fileToString(FileReader reader) {
		try {
		
			BufferedReader in = new BufferedReader(reader);
			StringBuffer inputBuffer = new StringBuffer();
			String temp;
			while ((temp = in.readLine()) != null) {
				inputBuffer.append(temp);
				inputBuffer.append("\n");
			}
			in.close();
			return inputBuffer.toString();
		}
		catch (Exception e) {
			System.out.println("FileTool.fileToString() caught an exception: " + e);
			return "";
		}
	}
	
	
	public static boolean copyFile(String from, String to) {
		byte [] buf = new byte[512];
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			
			// read returns -1 at end of file, so the loop stops on any count that is not positive.
			int numRead = in.read(buf);
			while (numRead > 0) {
				out.write(buf, 0, numRead );
				numRead = in.read(buf);
			}
			in.close();
			out.close();
			return true;
		}
		catch (Throwable e) {
			System.out.println("Error copying file "+from+" to "+to+": "+e);
		}
		finally {
			// On the failure path the streams are closed here. On success they were already closed
			// above, and closing them again does nothing.
			try { if (in != null) in.close(); } catch (IOException e) {}
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
		return false;
	}
	
	
	
	public static void copyFolder(String from, String to) {
		
		// Only the folder path passed in is checked, so a file named .DS_Store inside the folder
		// is still copied through copyFile.
		if (from.endsWith(".DS_Store"))
			return;
		
		File destFolder = new File(to);
		destFolder.mkdirs();
		
		File [] files = new File(from).listFiles();

		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
				copyFolder(from + File.separator + files[i].getName(), to + File.separator + files[i].getName());
			else {
				String destPath = to + File.separator + files[i].getName();
				File destFile = new File(destPath);
				// An existing destination file is deleted before the copy so the copy replaces it.
				if (destFile.exists())
					destFile.delete();
				copyFile(files[i].getPath(), to + File.separator + files[i].getName());
			}
		}
	}

	/**
	 * Standard output is read to the end so the child process cannot block on a full pipe. The
	 * exit status is never checked, so a failing chmod does not throw.
	 */
	public static void chmod(String permissions, String path) throws IOException {
		String[] commands = {"chmod", permissions, path};
		Process pr = Runtime.getRuntime().exec(commands);
		
		BufferedReader in = new BufferedReader(
                new InputStreamReader(pr.getInputStream()));
        try {
            while (in.readLine() != null);
        }
        finally {
            in.close();
            pr.getErrorStream().close();
            pr.getOutputStream().close();
        }
	}

	/**
	 * Runs attrib with +h or -h and drains its output the same way as chmod.
	 */
	public static void hideWindowsFile(String path, boolean hidden) throws IOException {
		String[] commands = {"attrib", hidden ? "+h":"-h", path};
		Process pr = Runtime.getRuntime().exec(commands);
		
		BufferedReader in = new BufferedReader(
                new InputStreamReader(pr.getInputStream()));
        while (in.readLine() != null);
	}

	
	/**
	 * Writes as UTF-8 and replaces any existing file, whereas fileToString reads with the default
	 * charset.
	 */
	public static void stringToFile(String content, String path) throws Exception
	{
		PrintWriter out = new PrintWriter( new BufferedWriter(
                new OutputStreamWriter(
                        new FileOutputStream(path),"UTF-8")));
		
		out.print(content);
		out.flush();
		out.close();
	}
	
}
