package com.bravefen.rsplib;

import com.bravefen.sslcommon.SSLCommon;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class represents a server connection. Each server is handed its own
 * RspServer, which is updated each interval and holds its own configuration
 * settings.
 */
public class RspServer {
  //Protocol commands
  private static final String MONITOR_HANDSHAKE = "RSPR00000";
  private static final String MONITOR_PERS_HANDSHAKE = "RSPRP0000";
  private static final String MONITOR_SECURE_HANDSHAKE = "RSPRS0000";
  private static final String MONITOR_SECURE_PERS_HANDSHAKE = "RSPRSP000";
  private static final String PERS_ACTION = "RSPPERACT";
  private static final String PERS_KEEPALIVE = "RSPPERKA0";
  private static final String PERS_DISCONNECT = "RSPPERDIS";
  private static final String SSL_USE = "SSLOK";
  private static final String SSL_NO_USE = "SSLNO";
  //Max size sent by server
  protected static final int MAX_MODULE_NAME = 256;
  protected static final int MAX_MODULE_DATA = 4096;
  protected static final int MAX_GRAPH_KEY = 1024;
  protected static final int MAX_GRAPH_DATA = 1024;

  //Server attributes
  private String name;//Alias
  private String IP;
  private int port;
  private int connectionTimeout; //Connection timeout (ms)
  private int transmissionTimeout; //Socket timeout (ms)
  private int index;
  private Vector data; //Contains accumulated data object (RspModules)
  private boolean connected;
  private boolean persistent;
  private boolean secure;
  private Date lastContacted;

  private Socket sock;
  private RspStream channel;
  private SSLContext ctx;
  private SSLSocket sslSock;
  private long timeToTrialExpire;


  /**
   * Simple constructor with only the alias set.
   * @param alias Server alias
   */
  public RspServer(String alias) {
    name = alias;
    IP = null;
    port = -1;
    data = null;
    connected = false;
    connectionTimeout = 5000;
    transmissionTimeout = 5000;
    persistent = false;
    secure = false;
    lastContacted = null;
    sock = null;
  }


  /**
   * Simple constructor with default timeouts.
   * @param alias Server alias
   * @param IP IP address to poll
   * @param port Port to connect to
   */
  public RspServer(String alias, String IP, int port) {
    name = alias;
    this.IP = IP;
    this.port = port;
    data = null;
    connected = false;
    connectionTimeout = 5000;
    transmissionTimeout = 5000;
    lastContacted = null;
    persistent = false;
    sock = null;
  }


  /**
   * This constructor allows you to set server connectionTimeout (seconds) parameters.
   * @param alias Server alias
   * @param IP IP address to poll
   * @param port Port to connect to
   * @param timeout Connection time out, in seconds.
   * @param transmitTimeout Socket time out, in s
   */
  public RspServer(String alias, String IP, int port, int timeout, int transmitTimeout) {
    name = alias;
    this.IP = IP;
    this.port = port;
    data = null;
    connected = false;
    persistent = false;
    secure = false;
    connectionTimeout = timeout * 1000;
    transmissionTimeout = transmitTimeout * 1000;
    lastContacted = null;
    sock = null;
  }


  /**
   * This constructor allows you to set server connectionTimeout (seconds) parameters.
   * @param alias Server alias
   * @param IP IP address to poll
   * @param port Port to connect to
   * @param timeout Connection time out, in s
   * @param transmitTimeout Socket time out, in s
   * @param persistent True for persistent connection, false otherwise
   */
  public RspServer(String alias, String IP, int port, int timeout, int transmitTimeout, boolean persistent) {
    name = alias;
    this.IP = IP;
    this.port = port;
    data = null;
    connected = false;
    this.persistent = persistent;
    secure = false;
    connectionTimeout = timeout * 1000;
    transmissionTimeout = transmitTimeout * 1000;
    lastContacted = null;
    sock = null;
  }


  /**
   * Sets up and initializes this server for SSL use.
   * @param certificate Certificate file
   * @throws IOException
   */
  public void useSSL(File certificate) throws IOException, SSLException {
    if(certificate == null)
      throw new IOException("Invalid null argument");

    ctx = SSLCommon.initializeCTX(certificate);

    if(sock != null && connected)
      disconnect();

    secure = true;
  }


  /**
   * Will attempt to connect to this server and receive data. Throws an IOException
   * on all errors.
   * @throws IOException On all errors.
   */
  public void connect() throws IOException {
    // IP must be set before connecting; with the one-argument constructor it is null and this
    // throws NullPointerException. Port -1 also passes this check.
    if(IP.length() == 0 || port == 0) {
      connected = false;
      throw new IOException("Unable to connect to server " + IP + " invalid IP address or port");
    }

    boolean doHandshake = false;

    // A persistent server keeps its socket between calls, so the connect and handshake happen only
    // when no socket is open yet.
    if(!persistent || sock == null) {
      doHandshake = true;
      try {
        sock = new Socket();
        sock.connect(new InetSocketAddress(IP, port), connectionTimeout);
        channel = new RspStream(sock, transmissionTimeout);
      } catch(UnknownHostException e) {
        connected = false;
        sock = null;
        throw new IOException("Unknown host " + IP + " for server " + name);
      } catch(IOException e) {
        connected = false;
        sock = null;
        throw new IOException("Failed to connect to the server " + name);
      }
    }

    try {
      if(doHandshake) {
        //Send SSL or non-SSL handshake
        if(persistent && secure)
          channel.rspSend(MONITOR_SECURE_PERS_HANDSHAKE);
        else if(persistent && !secure)
          channel.rspSend(MONITOR_PERS_HANDSHAKE);
        else if(secure)
          channel.rspSend(MONITOR_SECURE_HANDSHAKE);
        else
          channel.rspSend(MONITOR_HANDSHAKE);

        //Receive time till trial expires, or error
        String trialDays = channel.rspRecv(10);
        // "-1" means the trial has run out and ends the connection. "-2" is stored as -1, meaning
        // no expiry. Any other value must parse as a long.
        if(trialDays.equals("-1")) {
          timeToTrialExpire = 0;
          throw new IOException("Node has expired trial period.");
        } else if(trialDays.equals("-2")) {
          timeToTrialExpire = -1;
        } else {
          try {
            timeToTrialExpire = Long.valueOf(trialDays);
          } catch (NumberFormatException e) {
            throw new IOException("Invalid data received from server.");
          }
        }

        //If SSL is being used, attempt to connect
        if(secure) {
          // The server answers SSL_NO_USE when it will not do SSL, and secure is then cleared for
          // good. Any other reply starts TLS over the socket already open.
          String resp = channel.rspRecv(6);
          if(resp.equals(SSL_NO_USE))
            secure = false;
          else {
            SSLSocketFactory factory = ctx.getSocketFactory();
            try {
              // The SSL socket wraps the open plain socket, and autoClose is true, so closing the
              // SSL socket also closes sock.
              sslSock = (SSLSocket)factory.createSocket(sock, IP, port, true);
            } catch(UnknownHostException e) {
              throw new IOException("Failed to connect to remote host: " + e.getMessage());
            } catch(IOException e) {
              throw new IOException("Failed to establish SSL connection: " + e.getMessage());
            }

            try {
              sslSock.startHandshake();
            } catch(IOException e) {
              throw new IOException("Failed to start SSL handshake: " + e.getMessage());
            }

            SSLSession session = sslSock.getSession();

            try {
              // getPeerCertificates is called so that an unverified peer fails the connection. The
              // array itself is not used afterward.
              X509Certificate[] x509 = (X509Certificate[])session.getPeerCertificates();
            } catch(SSLPeerUnverifiedException e) {
              throw new IOException("Failed to get peer certificate: " + e.getMessage());
            }


            // From here on reads and writes go through the TLS streams and not the plain socket.
            channel.setSSL(sslSock);
          }
        }
      }

      // On a persistent link every poll sends PERS_ACTION, including the first poll just after the
      // handshake.
      if(persistent) {
        //Send persistent command
        channel.rspSend(PERS_ACTION);
      }

      // The product key is read on every poll, so the stream stays in step, but it is only checked
      // when a handshake was done.
      String prodKey = channel.rspRecv(40);
      //Checks the product key if this is a new connection
      //(persistent re-uses of an open connection skip this check)
      if(doHandshake) {
        String keyResult = RspProdKeys.checkKey(IP, port, prodKey);
        if(keyResult != null)
          throw new IOException(keyResult);
      }

      //Send the ID number
      channel.rspSend("1");

      //Read data
      String countField = channel.rspRecv(10);
      int moduleCount; //Number of modules returned
      try {
        // Wire format for each module: name, data, crossed flag, threshold count and thresholds,
        // then graph count and graphs. The fields must be read in this order.
        moduleCount = Integer.valueOf(countField);
      } catch (NumberFormatException e) {
        throw new IOException("Invalid data received from server.");
      }
      Vector ret = new Vector();

      //Extract module data from stream
      while(moduleCount > 0) {
        String moduleName = channel.rspRecv(MAX_MODULE_NAME);
        String moduleData = channel.rspRecv(MAX_MODULE_DATA);
        boolean threshCrossed;
        if( (channel.rspRecv(2)).trim().equals("1") )
          threshCrossed = true;
        else
          threshCrossed = false;

        //Build the module
        RspModule currentModule = new RspModule(moduleName.trim(), moduleData.trim(), threshCrossed);
        RspModule dataModule = null;

        //Find the same module in our old data
        if(data != null) {
          for(Enumeration e = data.elements(); e.hasMoreElements();) {
            RspModule test = (RspModule)e.nextElement();
            // The raw name is matched against stored names, which were trimmed when built. A name
            // with padding around it will not match, and its crossed states are then lost.
            if(test.getName().equals(moduleName)) {
              dataModule = test;
              break;
            }
          }
        }

        // Unlike the module count, a bad count here throws NumberFormatException, which the
        // IOException handler below does not catch.
        int thresholdCount = Integer.valueOf(channel.rspRecv(10));
        Vector moduleThresholds = new Vector();

        //Extract thresholds from stream
        while(thresholdCount > 0) {
          String curThresh = channel.rspRecv(MAX_GRAPH_KEY);
          boolean crossed;
          if(channel.rspRecv(2).trim().equals("1"))
            crossed = true;
          else
            crossed = false;

          long crossTime = -1;
          if(crossed) {
            // The server sends seconds; they are stored as ms, so "30" becomes 30000. It stays -1
            // when the threshold is not crossed.
            crossTime = Long.valueOf(channel.rspRecv(20)) * 1000;
          }

          //Carry over the crossed state from the previous data, if any
          boolean crossedLast = false;
          if(dataModule != null) {
            for(Enumeration e = dataModule.getThresholds().elements(); e.hasMoreElements();) {
              RspThreshold test = (RspThreshold)e.nextElement();
              if(test.getValue().equals(curThresh)) {
                crossedLast = test.isCrossed();
                break;
              }
            }
          }

          // The crossed flag goes into the constructor's "crossed" slot, and the carried-over state
          // goes into lastCrossed.
          moduleThresholds.add(new RspThreshold(curThresh, crossed, crossedLast, crossTime));
          thresholdCount--;
        }

        currentModule.setThresholds(moduleThresholds);

        //Extract graph data
        int graphs = Integer.valueOf(channel.rspRecv(10));
        Vector graphData = new Vector();

        //Extract graph data from stream
        while(graphs > 0) {
          int type = Integer.valueOf(channel.rspRecv(5));
          String key = channel.rspRecv(MAX_GRAPH_KEY);
          String curData = channel.rspRecv(MAX_GRAPH_DATA);

          graphData.add(new RspGraphReturnData(type, key, curData));
          graphs--;
        }

        currentModule.setGraphData(graphData);
        ret.add(currentModule);
        moduleCount--;
      }

      //Set vector, update times
      data = ret;
      connected = true;
      updateTime();

      //Disconnect from server, if desired
      if(!persistent) {
        channel.close();
        if(secure) {
          sslSock.close();
          sslSock = null;
        }
        sock.close();
        sock = null;
      }
    } catch(IOException e) {
      // On failure sock is closed and cleared. The next connect then opens a new socket and does
      // the handshake again, even on a persistent link.
      try {
        sock.close();
      } catch(IOException ce) {}
      sock = null;
      connected = false;
      throw new IOException("Error communicating with RSP server " + name + " (" + IP + ":" + port + "): " + e.getMessage());
    }
  }


  /**
   * Updates the last contact time currently.
   */
  public void updateTime() {
    lastContacted = new Date();
  }


  /**
   * Helper method to send a keep alive to the server.
   * @throws IOException On any error.
   */
  public void sendKeepAlive() throws IOException {
    if(sock == null) {
      throw new IOException("Unable to send keep alive to RSP server " + name + " (" + IP + ":" + port + "): Not currently connected.");
    }

    try {
      channel.rspSend(PERS_KEEPALIVE);
    } catch (IOException e) {
      // The broken socket is closed and cleared, so the next connect does a new handshake.
      connected = false;
      try {
        sock.close();
      } catch(IOException ce) {}
      sock = null;
      // This message does not include the port, unlike the other error messages.
      throw new IOException("Error while sending keep alive to RSP server " + name + " (" + IP + ":" + e.getMessage());
    }
  }

  /**
   * Helper method for sending disconnect notification to server, then disconnecting.
   * Does not throw any errors (errors are printed to standard error). If the
   * connection is already closed nothing happens.
   */
  public void disconnect() {
    // Only a link that is both open and marked connected gets a disconnect notice. Any error is
    // printed and sock is closed and cleared anyway.
    if(sock == null || !connected)
      return;

    try {
      channel.rspSend(PERS_DISCONNECT);
      channel.close();
      if(secure) {
        sslSock.close();
        sslSock = null;
      }
      sock.close();
      sock = null;
    } catch(IOException e) {
      try {
        sock.close();
      } catch(IOException ce) {}
      sock = null;
      System.err.println(e.getMessage());
    }
  }


  /**
   * Returns whether any threshold is crossed for the modules this device polls.
   * @return True if a current threshold is met.
   */
  public boolean isThresholdCrossed() {
    // Throws NullPointerException if no poll has finished and no data was set.
    for(Enumeration e = data.elements(); e.hasMoreElements();) {
      RspModule test = (RspModule)e.nextElement();
      if(test.threshCrossed()) {
        return true;
      }
    }
    return false;
  }


  /**
   * Sets this server's name.
   * @param newName This server's name.
   */
  public void setName(String newName) {
    name = newName;
  }


  /**
   * Returns this server's name (alias).
   * @return This server's name (alias)
   */
  public String getName() {
    return name;
  }


  /**
   * Sets this server's IP address.
   * @param newIP This server's IP address.
   */
  public void setIP(String newIP) {
    IP = newIP;
  }


  /**
   * Returns this server's IP address.
   * @return This server's IP address.
   */
  public String getIP() {
    return IP;
  }


  /**
   * Sets this server's port.
   * @param newPort This server's port.
   */
  public void setPort(int newPort) {
    port = newPort;
  }


  /**
   * Returns this server's port.
   * @return This server's port.
   */
  public int getPort() {
    return port;
  }


  /**
   * Sets this server's received data.
   * @param d This server's received data.
   */
  public void setData(Vector d) {
    data = d;
  }


  /**
   * Returns this server's data.
   * @return This server's data.
   */
  public Vector getData() {
    return data;
  }


  /**
   * Returns this server's connection status.
   * @return This server's connection status.
   */
  public boolean isConnected() {
    return connected;
  }


  /**
   * Sets this server's connection status.
   * @param a This server's connection status.
   */
  public void setConnected(boolean a) {
    connected = a;
  }


  /**
   * Returns this server's last contact time.
   * @return This server's last contact time.
   */
  public Date getLastContacted() {
    return lastContacted;
  }


  /**
   * Sets this server's last contact time.
   */
  public void setContacted() {
    lastContacted = new Date();
  }


  /**
   * Returns this server's string representation (its name).
   * @return This server's alias.
   */
  public String toString() {
    return name;
  }


  /**
   * Sets this server's connection timeout (in seconds).
   * @param t This server's connection timeout.
   */
  public void setConnectionTimeout(int t) {
    // Takes seconds and stores ms. The getter divides by 1000, so 2500 ms reads back as 2.
    connectionTimeout = t * 1000;
  }


  /**
   * Returns this server's connection timeout.
   * @return This server's connection timeout.
   */
  public int getConnectionTimeout() {
    return (connectionTimeout / 1000);
  }


  /**
   * Sets this server's transmission timeout (IO timeout).
   * @param t This server's transmission timeout, in milliseconds.
   */
  public void setTransmissionTimeout(int t) {
    // Unlike the connection timeout, this setter takes ms as given. It only affects connections
    // opened afterward.
    transmissionTimeout = t;
  }


  /**
   * Returns this server's transmission timeout.
   * @return This server's transmission timeout, in milliseconds.
   */
  public int getTransmissionTimeout() {
    return(transmissionTimeout);
  }



  /**
   * Sets this server's persistent connection flag.
   * @param p This server's persistent setting.
   */
  public void setPersistent(boolean p) {
    persistent = p;
  }


  /**
   * Returns this server's persistent connection flag status.
   * @return This server's persistent setting.
   */
  public boolean isPersistent() {
    return persistent;
  }


  /**
   * Returns this sever's index in the main table.
   * @return This server's index in the main table.
   */
  public int getIndex() {
    return index;
  }


  /**
   * Sets this sever's index in the main table.
   * @param i This server's index in the main table.
   */
  public void setIndex(int i) {
    index = i;
  }


  /**
   * This method returns the time until this node's trial expires, as reported
   * by the server. A -1 indicates that the system has been fully enabled
   * (no expiration).
   * @return Time until trial expires (if applicable).
   */
  public long getTimeToTrialExpire() {
    return timeToTrialExpire;
  }

}
