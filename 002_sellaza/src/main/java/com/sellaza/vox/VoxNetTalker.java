package com.sellaza.vox;

import com.sellaza.tools.SS;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class VoxNetTalker {

	protected Socket sock;
	protected InputStream in;
	protected OutputStream out;

	
	public void setSocket(Socket s) {
		sock = s;
		try {
			in = sock.getInputStream();
			out = sock.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace(); 
		} 
	}
	
	public void setInputOutput(InputStream in, OutputStream out) {
		this.sock = null;
		this.in = in;
		this.out = out;
	}

	/**
	 * Encode a message, and append a newline, and send it.
	 * @param message
	 */
	synchronized void encodeln(String message) {
		try {
			out.write((message + "\n") .getBytes("UTF-8"));
			out.flush();
		} catch (SocketException e) {
			if (!"KILL:".equals(message)) {
				kill();
			}
		} catch (Throwable e) {
			SS.debug("NetTalker -> caught (" + e + ") in encodeln()");
			if (!"KILL:".equals(message)) {
				kill();
			}
		}
	}
	

	/**
	 * Reads a line from the socket, and returns a string.
	 * It removes the '\n' or '\r'.
	 * @return line  The line read from the socket.
	 */
	protected String readLine() {
		try {
			boolean done = false; // Whether a newline was read
			while (!done) {
				int next = in.read();
				if (next == -1) {
					// The end of stream was read.
					SS.debug("Vox -> readLine() got a -1 (EOS) buf=" + getStringFromByteBuffer(), 1);
					return null;
				}
				char n = (char)next;
				if (n == '\r' || n == '\n') { done = true; }
				else addByteToBuffer((byte)next);
			}
			
			return getStringFromByteBuffer();
			
		} catch (Throwable t) {
			return null;
		}
	} 
	
	private byte[] byteBuffer = new byte[20];
	private int byteBufferCount = 0;
	
	private void clearByteBuffer() {
		byteBufferCount = 0;
	}
	
	private void addByteToBuffer(byte b) {
		if (byteBufferCount == byteBuffer.length) { 
			// The buffer is filled up.
			// Make a new one twice as big as the current one.
			byte[] newBuffer = new byte[byteBuffer.length * 2];
			
			// Now copy all the bytes from the old buffer.
			for (int i = 0; i < byteBuffer.length; i++) {
				newBuffer[i] = byteBuffer[i];
			}
			
			// Replace the old one with the new one.
			byteBuffer = newBuffer;
		}
		
		byteBuffer[byteBufferCount] = b;
		byteBufferCount++;	
	}

	
	private String getStringFromByteBuffer() {
		String result = "";
		
		try {
			result = new String(byteBuffer, 0, byteBufferCount, "UTF-8");
		} catch (Exception e) {
			// Do nothing.
		}
		clearByteBuffer();
		
		return result;
	}
	
	public void kill() { }
	
	/**
	 * Cleanly closes the socket, streams, etc. Does not stop the threads or kick the
	 * human to an AI or anything.
	 * The threads will naturally stop when they read that the socket can't receive more data.
	 */
	public void closeSocket() {
		try {in.close();} catch (Exception e) { }
		try {out.close();} catch (Exception e) { }
		try {sock.close();} catch (Exception e) { }			

		in = null;
		out = null;
		sock = null;
	}
	
	public String ip() {
		if ((sock == null) || (sock.getInetAddress() == null)) return "null-IP";
		return sock.getInetAddress().getHostAddress();
	}
}
