/*
 * Sends and receives newline-terminated UTF-8 text over a socket or any pair of streams. attach or
 * attachStreams must run first to set the streams; sendLine writes one line, and readLine2 blocks
 * while it gathers bytes into a growing buffer until a line end. Write failures go to
 * onDisconnect, which does nothing in this class.
 */
package com.sellaza.vox;

import com.sellaza.tools.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * A TCP/IP socket talker. It reads lines, and lets you send lines.
 * 
 */
public class SocketTalker
{
	protected Socket		socket;
	protected InputStream	input;
	protected OutputStream	output;
	/**
	 * Holds the bytes of the line being read; it is reused between lines and only ever grows.
	 */
	private byte[]			buffer			= new byte[20];
	private int				bufferLength	= 0;
	
	public void attach(Socket socket)
	{
		this.socket = socket;
		try
		{
			input = socket.getInputStream();
			output = socket.getOutputStream();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void attachStreams(InputStream is, OutputStream os)
	{
		// With no socket, getRemoteAddress reports null-IP and the socket step in close does
		// nothing.
		socket = null;
		input = is;
		output = os;
	}
	
	synchronized void sendLine(String str)
	{
		try
		{
			String nstr = str + "\n";
			output.write(nstr.getBytes("UTF-8"));
			output.flush();
		}
		catch (SocketException e)
		{
			// A failure while sending KILL: does not call onDisconnect, so sending it on a dead
			// connection does not start the disconnect handling.
			if (!"KILL:".equals(str))
				onDisconnect();
		}
		catch (Throwable e)
		{
			Log.log("NetTalker -> caught (" + e + ") in encodeln()");
			if (!"KILL:".equals(str))
				onDisconnect();
		}
	}
	
	/**
	 * Reads a line from the socket.
	 * 
	 * @return complete line
	 */
	protected String readLine2()
	{
		try
		{
			boolean finished = false;
			while(!finished)
			{
				// Reads one byte at a time and decodes only at the line end, so multi-byte UTF-8
				// characters are never split.
				int input_int = input.read();
				if (input_int == -1)
				{
					// At end of stream any partial line is logged and then dropped, because
					// bufferToString also empties the buffer.
					Log.log("Vox -> readLine() got a -1 (EOS) buf=" + bufferToString(), 1);
					return null;
				}
				char input_char = (char)input_int;
				// Either \r or \n ends a line, so \r\n gives the text and then an empty line.
				if(input_char == '\r' || input_char == '\n') 
				{
					finished = true;
				}
				else
					appendByte((byte)input_int);
			}
		}
		catch (Throwable e)
		{
			return null;
		}
		return bufferToString();
	}
	
	private void resetBuffer()
	{
		bufferLength = 0;
	}
	
	private void appendByte(byte b)
	{
		if (bufferLength == buffer.length)
		{
			// When full, the capacity doubles: 20, 40, 80 bytes and so on.
			byte[] nbuffer = new byte[buffer.length * 2];
			for (int i = 0; i < buffer.length; i++)
				nbuffer[i] = buffer[i];
			buffer = nbuffer;
		}
		buffer[bufferLength] = b;
		bufferLength++;
	}
	
	private String bufferToString()
	{
		String rstring = "";
		try
		{
			rstring = new String(buffer, 0, bufferLength, "UTF-8");
		}
		catch (Exception e)
		{
		}
		// The buffer is emptied even if decoding failed, in which case the empty string is
		// returned.
		resetBuffer();
		return rstring;
	}		
	
	public void onDisconnect()
	{
		
	}
	
	public void close()
	{
		// Each close has its own try, so a failure on one stream still lets the others close.
		try
		{ input.close(); }
		catch (Exception e)
		{ }
		try
		{ output.close(); }
		catch (Exception e)
		{ }
		try
		{ socket.close(); }
		catch (Exception e)
		{ }
		input = null;
		output = null;
		socket = null;
	}
	
	public String getRemoteAddress()
	{
		if (socket == null || socket.getInetAddress() == null)
			return "null-IP";
		return socket.getInetAddress().getHostAddress();
	}
}
