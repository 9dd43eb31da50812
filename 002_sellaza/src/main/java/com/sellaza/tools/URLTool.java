/*
 * Static helpers fetch a URL as text, save a URL's body to a file in a folder, or send a
 * form-encoded POST and return the reply as text. All requests share one static user agent string
 * set through setUserAgent. Each request method refuses to run until that string is set, so
 * setUserAgent must be called first. The one-argument getURL, the two-argument downloadURLtoFile
 * and the three-argument postToURL only forward to a fuller overload with a default charset, no
 * listener or no timeout. Each request opens its own connection and closes the streams it reads
 * from before returning.
 */
package com.sellaza.tools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * A class to handle the various mundane operations involved with communicating over the web
 *
 */


public class URLTool {
    /**
     * Shared by every call in the process; null until setUserAgent runs, and each request checks
     * it before connecting.
     */
    private static String userAgent;

    public static void setUserAgent (String newUserAgent) {
        userAgent = newUserAgent;
    }

    public static String getURL (String urlString) throws MalformedURLException, IOException {
        return getURL(urlString, "UTF-8");
    }

    /**
     * Reads the response line by line in the named charset and appends a newline after each line,
     * so CRLF endings come back as plain newlines and an empty body gives an empty string. Throws
     * NullPointerException with a message if no user agent has been set.
     */
    public static String getURL (String urlString, String charsetName) throws MalformedURLException, IOException {
        if (userAgent == null) throw new NullPointerException("URLTool must have it's userAgent set before being used.");

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
        conn.setRequestProperty ("User-agent", userAgent);
        conn.connect();
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charsetName));

        StringBuffer contents = new StringBuffer();

        String input;
        try {
            while ((input = in.readLine()) != null) {
                contents.append(input+"\n");
            }
        } finally {
            // Runs even if reading fails, and closing the reader also closes the connection's
            // input stream beneath it.
            in.close();
        }
        return contents.toString();
    }

    public static String downloadURLtoFile(String urlString, String folderPath) throws MalformedURLException, IOException {
        return downloadURLtoFile(urlString, folderPath, null);
    }


    public static String downloadURLtoFile (String urlString, String folderPath, ProgressListener listener)
    throws MalformedURLException, IOException {
        if (userAgent == null) throw new RuntimeException("URLTool must have it's userAgent set before being used.");

        String filename = urlString.substring(urlString.lastIndexOf('/')+1);
        String destinationPath = folderPath + File.separator + filename;


        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
        conn.setRequestProperty ("User-agent", userAgent);
        conn.connect();

        // URLConnection reports -1 when the server sends no length, and the listener then sees 0
        // after the division by 1024.
        int fileSize = conn.getContentLength();

        InputStream in = conn.getInputStream();

        try {
            FileOutputStream out = new FileOutputStream(destinationPath);
            try {
                int totalRead = 0;
                // Copies in 64 KB chunks until read returns -1 at the end of the stream.
                byte[] buf = new byte[64*1024];
                int numRead = in.read(buf);
                while (numRead > 0) {
                    out.write(buf, 0, numRead);
                    totalRead += numRead;
                    numRead = in.read(buf);
                    // Uses integer division by 1024: after 150000 bytes the listener gets 146, and
                    // a 1000-byte file reports 0 of 0.
                    if (listener != null) listener.progress(totalRead/1024, fileSize/1024, null);
                }
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        return destinationPath;
    }



    /**
     * Sends postData as a form-encoded body and decodes the reply with the platform default
     * charset. Reply lines are joined with no separator, so line breaks in the response are lost.
     * writeBytes keeps only the low eight bits of each char, so postData should already be ASCII,
     * as URL-encoded text is.
     */
    public static String postToURL (String urlstring, String postData) throws MalformedURLException, IOException {
        if (userAgent == null) throw new NullPointerException("URLTool must have it's userAgent set before being used.");

        URL url = new URL(urlstring);
        URLConnection conn = url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty ("User-agent", userAgent);
        conn.connect();

        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        out.writeBytes(postData);
        out.flush();
        out.close();

        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        StringBuffer contents = new StringBuffer();

        String input;
		try {
		    while ((input = in.readLine()) != null) {
		        contents.append(input);
		    }
		} finally {
		    try {in.close();}
		    catch (Exception e) {System.out.println(e + "982137");};
		}
		
		try {out.close();}
		catch (Exception e) {System.out.println(e + "1928356756");};

        return contents.toString();
    }

    /**
     * Same as the four-argument form with timeout 0, which leaves the connection's default
     * timeouts in place.
     */
    public static String postToURL (String urlstring, String postData, String charsetName) throws MalformedURLException, IOException {
    	
    return postToURL(urlstring, postData, charsetName, 0);
    }
    
    /**
     * Works like the two-argument postToURL, but decodes the reply with charsetName. A non-zero
     * timeout is applied in milliseconds to both connecting and reading, and a negative value
     * makes URLConnection throw IllegalArgumentException.
     */
    public static String postToURL (String urlstring, String postData, String charsetName, int timeout) throws MalformedURLException, IOException {
        if (userAgent == null) throw new NullPointerException("URLTool must have it's userAgent set before being used.");

        URL url = new URL(urlstring);
        URLConnection conn = url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        if (timeout != 0) {
        	conn.setConnectTimeout(timeout);
        	conn.setReadTimeout(timeout);
        }
        conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty ("User-agent", userAgent);
        conn.connect();

        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        out.writeBytes(postData);
        out.flush();
        out.close();
        conn.getOutputStream().close();

        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charsetName));

        StringBuffer contents = new StringBuffer();

        String input;
		try {
		    // Lines are concatenated without separators, as in the shorter overload.
		    while ((input = in.readLine()) != null) {
		        contents.append(input);
		    }
		} finally {
		    try {in.close();}
		    catch (Exception e) {System.out.println(e + "982137");};
		    try {conn.getInputStream().close();}
		    catch (Exception e) {System.out.println(e + "982137222");};
		}
		

        return contents.toString();
    }

}
