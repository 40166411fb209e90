package com.bravefen.rsplib;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * This class is responsible for the low level reading and writing on the RSP
 * TCP stream. It also maintains the current timeout setting for the link. Under
 * normal circumstances this class should not need to be accessed manually.
 */
class RspStream {
  private static final String ACKNOWLEDGE = "RSPSENDACK";

  //IO streams (external and SSL)
  private BufferedInputStream inStream;
  private PrintStream outStream;

  private Socket sock;
  private SSLSocket sslSock;
  private int transmissionTimeout;


  /**
   * Constructs the stream; reads and writes are handled from this point on.
   * @param sock Socket to wrap IO streams around.
   * @param transmissionTimeout Socket timeout (milliseconds)
   * @throws IOException
   */
  protected RspStream(Socket sock, int transmissionTimeout) throws IOException {
    this.transmissionTimeout = transmissionTimeout;
    try {
      sock.setSoTimeout(transmissionTimeout);
    } catch (SocketException e) {}

    try {
      this.sock = sock;
      inStream = new BufferedInputStream(sock.getInputStream());
      outStream = new PrintStream(sock.getOutputStream());
      sslSock = null;
    } catch(IOException e) {
      throw e;
    }
  }


  /**
   * Sets the SSL socket into use on the channel.
   * @param sslSock SSL Socket to wrap IO streams around.
   * @throws IOException On IO stream error.
   */
  protected void setSSL(SSLSocket sslSock) throws IOException {
    // The old buffered input is dropped without being closed. Any bytes already buffered from the
    // plain stream are lost, so the switch must happen at a message boundary.
    this.sslSock = sslSock;

    try {
      inStream = new BufferedInputStream(sslSock.getInputStream());
      outStream = new PrintStream(sslSock.getOutputStream());
    } catch(IOException e) {
      throw e;
    }
  }


  /**
   * Returns the Socket used to wrap IO streams around. If this is an SSL connection
   * the Socket is still returned, but communication should go around this.
   * @return Socket used to wrap IO streams around.
   */
  protected Socket getSocket() {
    return sock;
  }


  /**
   * Returns the SSL Socket instance used to wrap IO streams around.
   * If SSL was not negotiated, this returns null.
   * @return SSL Socket (if SSL is being used), or null.
   */
  protected SSLSocket getSSLSocket() {
    return sslSock;
  }


  /**
   * Used for getting the current transmission (Socket) timeout setting.
   * @return Timeout for IO operations.
   */
  protected int getTimeout() {
    return transmissionTimeout;
  }


  /**
   * Sets the transmission (Socket) timeout value in milliseconds.
   * @param t Transmission timeout.
   */
  protected void setTimeout(int t) {
    transmissionTimeout = t;
    try {
      // A failure to set the timeout is ignored, so the stored value and the socket can disagree.
      sock.setSoTimeout(transmissionTimeout);
    } catch (SocketException e) {}
  }


  /**
   * Closes the input and output streams.
   * @throws IOException
   */
  protected void close() throws IOException {
    try {
      inStream.close();
      outStream.close();
    } catch (IOException e) {
      throw e;
    }

  }


  /**
   * Reads data up to the next newline, or until specified bytes read. In the case
   * of too many bytes being read without reaching a newline, the returned string
   * will be syntactically correct. You will have to do a remaining read to get
   * the rest of the data.
   * @param length Max bytes to read
   * @return Received data.
   * @throws IOException On error, or when the remote side has closed the connection.
   */
  protected String rspRecv(int length) throws IOException {
    StringBuffer buffer = new StringBuffer();
    int curBytes = 0;
    int curChar;

    while(curBytes < length) {
      curChar = inStream.read();
      if(curChar == -1) {
        throw new IOException("Connection closed by the remote side");
      }
      if(curChar == '\n') {
        break;
      }
      buffer = buffer.append((char)curChar);
      curBytes++;
    }

    return buffer.toString();
  }


  /**
   * Sends the following string of data, and automatically puts a newline at the end.
   * @param buffer Buffer to send
   * @throws IOException On error while sending.
   */
  protected void rspSend(String buffer) throws IOException {
    // PrintStream swallows write errors, so checkError tells of a failed send.
    outStream.print(buffer + "\n");
    outStream.flush();
    if(outStream.checkError())
      throw new IOException("Failed to send data to the remote side");
  }
}
