/*
 * Wraps a connected socket in buffered input and print output for a newline-terminated line
 * protocol: rspRecv reads one line and rspSend writes and flushes one. setSSL later swaps both
 * streams to an SSL socket, so any later call goes over SSL.
 */
package com.bravefen.application.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

public class RspStream {	
	
	private final static String ACKNOWLEDGE = "RSPSENDACK";
	
	private Socket sock;
	private SSLSocket sslSock;
	private BufferedInputStream inStream;
	private PrintStream outStream;
	private int transmissionTimeout;
	
	
	public RspStream( Socket s, int timeout ) throws IOException {
		transmissionTimeout = timeout;
		
		try {
			// If the timeout can't be set, the error is ignored and the stream is still built.
			s.setSoTimeout ( transmissionTimeout );
		} catch ( SocketException e ) { }
		
		try {
			sock = s;			
			inStream = new BufferedInputStream(sock.getInputStream());
			outStream = new PrintStream(sock.getOutputStream());
			sslSock = null;					
		} catch (IOException ex) {					
			throw ex;			
		}
	}

	public void setSSL( SSLSocket s ) throws IOException
	{
		sslSock = s;
		
		try { 
			inStream = new BufferedInputStream(sslSock.getInputStream());
			outStream = new PrintStream(sslSock.getOutputStream());
		} catch(IOException ex) {
			throw ex;
		}
	}
	
	public Socket getSocket()
	{
		return this.sock;
	}
	
	public SSLSocket getSSLSocket()
	{
		return this.sslSock;
	}
		
	public int getTimeout() {
		return transmissionTimeout;
	}
	
	public void setTimeout(int i) {
		transmissionTimeout = i;
		try {
			// The timeout is set on the plain socket; if that fails, the stored value still
			// changes.
			sock.setSoTimeout ( transmissionTimeout );
		} catch ( SocketException e ) { }		
	}
	
	public void close() throws IOException
	{
		try {
		inStream.close();
		outStream.close();
		} catch(IOException ex) { throw ex; }
	}
	
	/**
	 * Reads up to len bytes or up to a newline, which is not included. At end of stream it throws
	 * an IOException.
	 */
	public String rspRecv(int len) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		int i;
		
		// With len 5 and input "ab\n", the loop returns "ab" and consumes the newline; with
		// "abcdefg" it returns "abcde" and leaves the rest unread.
		for (i = 0; i < len; i++)
		{
			c = inStream.read();
			if ( c == -1 )
				throw new IOException("Connection closed by the remote side");
			if ( c == '\n' )
				break;

			sb.append((char)c);
		}
		return sb.toString();
	}
	
	public void rspSend(String s) throws IOException
	{
		outStream.print ( s + "\n");
		outStream.flush();		
		// PrintStream swallows write errors, so checkError tells of a failed send.
		if ( outStream.checkError() )
			throw new IOException("Failed to send data to the remote side");
	}

}
