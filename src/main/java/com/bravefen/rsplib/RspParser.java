package com.bravefen.rsplib;

import com.bravefen.sslcommon.SSLCommon;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Allows an app to parse RSP data.
 */
public class RspParser {
    /**
     * Parse data from a remote host, using rsphistd.
     */
    public static final int PARSE_REMOTE = 1;
    /**
     * Parse data from a remote host, using the rsp mysql database.
     * See {@link #parseInfoMySQL} for details.
     */
    public static final int PARSE_MYSQL = 2;

    // protocol tokens
    private static final String HISTORY_GETDATA_HANDSHAKE =        "RSPHISG00";
    /**
     * Sent in place of the plain handshake when TLS is wanted; the server answers with SSL_USE or
     * SSL_NO_USE.
     */
    private static final String HISTORY_GETDATA_SECURE_HANDSHAKE = "RSPHISGS0";
    private static final String SSL_USE =                          "SSLOK";
    private static final String SSL_NO_USE =                       "SSLNO";

    // maximum field lengths received from the server
    private static final int MAX_MODULE_NAME = 256;
    private static final int MAX_MODULE_DATA = 4096;
    private static final int MAX_GRAPH_KEY = 1024;
    private static final int MAX_GRAPH_DATA = 1024;

    /**
     * -1 until a parseInfo method runs; every request method throws on any value other than the
     * two PARSE_ modes.
     */
    private int type = -1; // which PARSE_ type we are

    // data needed for remote parsing
    private String  ip;
    private int     port;
    private int     timeout;
    private boolean ssl;

    // mysql parsing
    private String login;
    private String password;
    private String database;

    // used when initalizing things with beginParse: true for data, false for
    // graph
    private boolean dataString;

    private Socket          sock;
    private RspStream       remoteCurr = null;
    private SSLContext      ctx;
    private SSLSocket       sslSock;
    /**
     * For MySQL parses: element 0 is the Connection, element 1 the ResultSet, set to null once the
     * rows are used up.
     */
    private Vector          databaseCurr = null;

    /**
     * Sets up a server and port so it can be used by the <CODE>parse</CODE>
     * methods.
     *
     * @param host     remote host
     * @param hostport port of host
     * @param to       timeout
     *
     * @throws RspParseException if host is null or port/timeout are invalid.
     *
     * @see #parseInfoMySQL
     */
    public void parseInfoRemote(String host, int hostport, int to)
        throws RspParseException
    {
        // The mode changes before the checks, so a rejected call still leaves the parser in remote
        // mode with the previous host, port and timeout.
        type = PARSE_REMOTE;
        if (host == null) {
            throw new RspParseException("Invalid null host");
        }
        if (hostport < 1) {
            throw new RspParseException("Invalid port " + hostport);
        }
        if (to < 1) {
            throw new RspParseException("Invalid timeout " + to);
        }

        ip = host;
        port = hostport;
        timeout = to;
    }

    /**
     * Enables ssl support on the remote server.  Specify the location of the
     * keyfile, and we'll do the rest.
     *
     * @throws RspParseException
     */
    public void remoteUseSSL(File keyfile) throws RspParseException {
        if (keyfile == null) {
            throw new RspParseException("Invalid null argument");
        }

        try {
            ctx = SSLCommon.initializeCTX(keyfile);
        } catch (Exception e) {
            throw new RspParseException("Error while loading keyfile " +
                                         keyfile.getPath() + ": " +
                                         e.getMessage());
        }

        // ssl is set only once the context has loaded, so a failed call keeps the previous
        // setting.
        ssl = true;
    }

    /**
     * Sets up a mysql database.
     *
     * @param host  mysql host
     * @param port  mysql port
     * @param login mysql username
     * @param password mysql password
     * @param database name of mysql database (what you gave to rspmysql)
     * @param to        timeout
     *
     * @throws RspParseException if host is null, port/timeout are invalid, or
     * other similar circumstances.
     *
     * @see #parseInfoRemote
     */
    public void parseInfoMySQL(String host, int port, String login,
                               String password, String database, int to)
        throws RspParseException
    {
        // The mode changes before the checks here too; the request methods therefore check the
        // host and database again.
        type = PARSE_MYSQL;
        if (host == null || database == null) {
            throw new RspParseException("Invalid null argument");
        }
        if (port < 0) {
            throw new RspParseException("Invalid port " + port);
        }
        if (to < 1) {
            throw new RspParseException("Invalid timeout " + to);
        }

        // 0 selects the MySQL default port 3306; the remote mode has no default and needs a port
        // of at least 1.
        if (port == 0) {
            port = 3306;
        }

        this.ip = host;
        this.port = port;
        this.login = login;
        this.password = password;
        this.database = database;
        this.timeout = to;
    }

    /**
     * Gets all known host names and module names.
     *
     * @param h Vector of host names (Strings)
     * @param m Vector of module names (Strings)
     *
     * @throws RspParseException
     */
    public void getHostsAndModules(Vector h, Vector m) throws RspParseException
    {
        // Names are appended to h and m, which are not cleared first; a failure partway leaves the
        // names already added.
        if (h == null || m == null) {
            throw new RspParseException("Invalid null arguments.");
        }

        if (type == PARSE_REMOTE) {
            Socket sock;

            try {
                sock = new Socket();
                // The timeout is in seconds; connect and RspStream are given milliseconds, so a
                // timeout of 30 becomes 30000.
                sock.connect(new InetSocketAddress(ip, port), timeout * 1000);
            } catch (UnknownHostException e) {
                throw new RspParseException("Unknown host " + ip);
            } catch (IOException e) {
                throw new RspParseException("Failed to connect to " + ip + ": "
                                            + e.getMessage());
            }

            try {
                RspStream stream = new RspStream(sock, timeout * 1000);

                // handshake and tell the server what we want
                if (ssl) {
                    stream.rspSend(HISTORY_GETDATA_SECURE_HANDSHAKE);
                    // The server replies SSLOK or SSLNO, both five characters; the read is limited
                    // to 6.
                    String com = stream.rspRecv(6);

                    if (com.equals(SSL_NO_USE)) {
                        // A server that declines TLS turns ssl off for this and every later
                        // request, since only remoteUseSSL sets it back to true.
                        ssl = false;
                    } else if (com.equals(SSL_USE)) {
                        // Create socket connection from SSL context
                        SSLSocketFactory sf = ctx.getSocketFactory();
                        try {
                            // The TLS socket is layered over the already connected plain socket;
                            // autoClose true means closing it also closes sock.
                            sslSock = (SSLSocket)
                                sf.createSocket(sock, ip,
                                                port, true);
                        } catch (UnknownHostException e) {
                            throw new RspParseException(
                            "Failed to connect to remote host: "
                            + e.getMessage());
                        } catch (IOException e) {
                            throw new RspParseException("Failed to establish "
                                + "SSL connection: " + e.getMessage());
                        }

                        try {
                            // Start SSL handshake
                            sslSock.startHandshake();
                        } catch (IOException e) {
                            throw new RspParseException("Failed to start SSL "
                                + "handshake: " + e.getMessage());
                        }

                        // The TLS socket is handed to the stream only after both the handshake and
                        // the peer certificate lookup succeed.
                        SSLSession session = sslSock.getSession();
                        X509Certificate[] cchain;

                        try {
                            // This throws when the server did not authenticate with a certificate,
                            // so such a session is refused before any request is sent.
                            cchain = (X509Certificate[]) session.getPeerCertificates();
                        } catch (SSLPeerUnverifiedException e) {
                            throw new RspParseException("Failed to get peer "
                                + "certificate: "
                                + e.getMessage());
                        }

                        // all good!
                        stream.setSSL(sslSock);
                    } else {
                        // Any other reply aborts the exchange; the finally block still closes the
                        // socket.
                        throw new RspParseException("Invalid handshake from "
                            + "server.");
                    }
                } else {
                    stream.rspSend(HISTORY_GETDATA_HANDSHAKE);
                }

                // 0 is the value for hosts/modules
                stream.rspSend("0");

                // The server sends all host names, then all module names, each list ended by a
                // lone carriage return; the two loops must stay in this order.
                String temp;

                // hosts
                while (!(temp = stream.rspRecv(MAX_MODULE_NAME)).equals("\r")) {
                    h.add(temp);
                }

                // modules
                while(!(temp = stream.rspRecv(MAX_MODULE_NAME)).equals("\r")) {
                    m.add(temp);
                }

                // close all of our sockets
                stream.close();
                // Closing the TLS socket also closes the plain one below it; the finally block
                // then closes sock again, which has no effect on a closed socket.
                if (ssl) {
                    stream.getSSLSocket().close();
                } else {
                    stream.getSocket().close();
                }
            } catch (IOException e) {
                throw new RspParseException("Error with communicating with "
                                            + "server: " + e.getMessage());
            } finally {
                // the socket is closed however the exchange ended
                try {
                    sock.close();
                } catch (IOException e) {}
            }
        } else if (type == PARSE_MYSQL) {
            try {
                // Loading the driver class lets it register with DriverManager before the
                // jdbc:mysql URL is opened.
                Class.forName("org.gjt.mm.mysql.Driver").newInstance();
            } catch (ClassNotFoundException e) {
                throw new RspParseException("Can't find mysql driver classes.");
            } catch (InstantiationException e) {
                throw new RspParseException("Unable to instantiate mysql "
                                            + "classes.");
            } catch (IllegalAccessException e) {
                throw new RspParseException("Unable to access mysql classes.");
            }

            Connection conn;
            Statement stmt;

            // parseInfoMySQL switches the mode before checking its arguments, so a rejected call
            // can reach here with no host or database stored.
            if (ip == null) {
                throw new RspParseException("No hostname given");
            }

            if (database == null) {
                throw new RspParseException("No database given");
            }

            // depending on our parameters, we need different mysql urls
            String connstr = null;

            if (login == null) {
                connstr = "jdbc:mysql://" + ip + ":" + port + "/"
                          + database + "?autoReconnect=true";
            } else if (password == null) {
                connstr = "jdbc:mysql://" + ip + ":" + port + "/"
                          + database + "?autoReconnect=true&user="
                          + login;
            } else {
                connstr = "jdbc:mysql://" + ip + ":" + port + "/"
                          + database + "?autoReconnect=true&user="
                          + login + "&password=" + password;
            }

            try {
                conn = DriverManager.getConnection(connstr);
            } catch (SQLException e) {
                throw new RspParseException("Couldn't connect to database: "
                                            + e.getMessage());
            }

            try {
                stmt = conn.createStatement();
            } catch (SQLException e) {
                throw new RspParseException("Connection to database lost: "
                                            + e.getMessage());
            }

            try {
                // Hosts
                ResultSet rs;

                // Hosts and modules are read only from rsp_graph_history, so one that has data
                // lines but no graph values is not listed.
                rs = stmt.executeQuery("select distinct host from "
                                     + "`rsp_graph_history` order by host;");

                while (rs.next()) {
                    h.add(rs.getString(1));
                }

                rs.close();

                rs = stmt.executeQuery("select distinct module from "
                                     + "`rsp_graph_history` order by module;");

                while (rs.next()) {
                    m.add(rs.getString(1));
                }

                rs.close();
                stmt.close();
                conn.close();
            } catch (SQLException e) {
                try {
                    conn.close();
                } catch (SQLException ce) {}
                throw new RspParseException("Unable to select data: "
                                            + e.getMessage());
            }
        } else {
            throw new RspParseException("Invalid type: " + type);
        }
    }

    /**
     * Gets all keys (graph, not data) for a specified module and host.
     *
     * @param host   host name
     * @param module module name
     * @param k      receives the keys (vector of Strings)
     *
     * @throws RspParseException
     */
    public void getKeys(String host, String module, Vector k)
        throws RspParseException
    {
        // Keys are appended to k, which is not cleared first.
        if (host == null || module == null || k == null) {
            throw new RspParseException("Invalid null argument.");
        }

        if (type == PARSE_REMOTE) {
            Socket sock;

            try {
                sock = new Socket();
                sock.connect(new InetSocketAddress(ip, port), timeout * 1000);
            } catch (UnknownHostException e) {
                throw new RspParseException("Unknown host " + ip);
            } catch (IOException e) {
                throw new RspParseException("Failed to connect to " + ip + ": "
                                            + e.getMessage());
            }

            try {
                RspStream stream = new RspStream(sock, timeout * 1000);

                // handshake and tell the server what we want
                if (ssl) {
                    stream.rspSend(HISTORY_GETDATA_SECURE_HANDSHAKE);
                    String com = stream.rspRecv(6);

                    if (com.equals(SSL_NO_USE)) {
                        ssl = false;
                    } else if (com.equals(SSL_USE)) {
                        // Create socket connection from SSL context
                        SSLSocketFactory sf = ctx.getSocketFactory();
                        try {
                            sslSock = (SSLSocket)
                                sf.createSocket(sock, ip,
                                                port, true);
                        } catch (UnknownHostException e) {
                            throw new RspParseException(
                            "Failed to connect to remote host: "
                            + e.getMessage());
                        } catch (IOException e) {
                            throw new RspParseException("Failed to establish "
                                + "SSL connection: " + e.getMessage());
                        }

                        try {
                            // Start SSL handshake
                            sslSock.startHandshake();
                        } catch (IOException e) {
                            throw new RspParseException("Failed to start SSL "
                                + "handshake: " + e.getMessage());
                        }

                        SSLSession session = sslSock.getSession();
                        X509Certificate[] cchain;

                        try {
                            cchain = (X509Certificate[]) session.getPeerCertificates();
                        } catch (SSLPeerUnverifiedException e) {
                            throw new RspParseException("Failed to get peer "
                                + "certificate: "
                                + e.getMessage());
                        }

                        // all good!
                        stream.setSSL(sslSock);
                    } else {
                        throw new RspParseException("Invalid handshake from "
                            + "server.");
                    }
                } else {
                    stream.rspSend(HISTORY_GETDATA_HANDSHAKE);
                }

                // value for keys is 1
                stream.rspSend("1");

                // we then send our host/module we want keys for
                stream.rspSend(host);
                // Host and module follow the request code as separate fields in this order; the
                // reply is a list of keys ended by a lone carriage return.
                stream.rspSend(module);

                String temp;

                while ((temp = stream.rspRecv(MAX_GRAPH_KEY)).equals("\r") == false)
                {
                    k.add(temp);
                }

                // close all our sockets
                stream.close();
                if (ssl) {
                    stream.getSSLSocket().close();
                } else {
                    stream.getSocket().close();
                }
            } catch (IOException e) {
                throw new RspParseException("Error with communicating with "
                                            + "server: " + e.getMessage());
            } finally {
                // the socket is closed however the exchange ended
                try {
                    sock.close();
                } catch (IOException e) {}
            }
        } else if (type == PARSE_MYSQL) {
            try {
                Class.forName("org.gjt.mm.mysql.Driver").newInstance();
            } catch (ClassNotFoundException e) {
                throw new RspParseException("Can't find mysql driver classes.");
            } catch (InstantiationException e) {
                throw new RspParseException("Unable to instantiate mysql "
                                            + "classes.");
            } catch (IllegalAccessException e) {
                throw new RspParseException("Unable to access mysql "
                                            + "classes.");
            }

            Connection conn;
            PreparedStatement stmt;

            if (ip == null) {
                throw new RspParseException("No hostname given");
            }

            if (database == null) {
                throw new RspParseException("No database given");
            }

            String connstr = null;

            if (login == null) {
                connstr = "jdbc:mysql://" + ip + ":" + port + "/"
                          + database + "?autoReconnect=true";
            } else if (password == null) {
                connstr = "jdbc:mysql://" + ip + ":" + port + "/"
                          + database + "?autoReconnect=true&user="
                          + login;
            } else {
                connstr = "jdbc:mysql://" + ip + ":" + port + "/"
                          + database + "?autoReconnect=true&user="
                          + login + "&password=" + password;
            }

            try {
                conn = DriverManager.getConnection(connstr);
            } catch (SQLException e) {
                throw new RspParseException("Couldn't connect to database: "
                                            + e.getMessage());
            }

            try {
                // Only graph history has keys; each is listed once, in ascending order. Host and
                // module are bound as parameters rather than pasted into the text.
                stmt = conn.prepareStatement("select distinct graphkey "
                                     + "from `rsp_graph_history` where "
                                     + "host=? and module=? "
                                     + "order by graphkey;");
            } catch (SQLException e) {
                throw new RspParseException("Connection to database lost: "
                                            + e.getMessage());
            }

            try {
                // Keys
                ResultSet rs;

                stmt.setString(1, host);
                stmt.setString(2, module);
                rs = stmt.executeQuery();

                while (rs.next()) {
                    k.add(rs.getString(1));
                }

                rs.close();
                stmt.close();
                conn.close();
            } catch (SQLException e) {
                try {
                    conn.close();
                } catch (SQLException ce) {}
                throw new RspParseException("Unable to select data: "
                                            + e.getMessage());
            }
        } else {
            throw new RspParseException("Invalid type: " + type);
        }
    }

    /**
     * Begin parsing.  This makes initial data connection with the server (or
     * the mysql database) for the requested range of timestamps.  The
     * <CODE>nextLine</CODE> method should be called repeatedly (it returns
     * data retrieved) after this is executed.
     *
     * <p>If dataString is true, it will parse the data of the specified
     * module.  Otherwise it parses the graph for the graphKey between the
     * timestamps specified (both can be -1 for entire history).
     *
     * @param host         host to retrieve data/graph from
     * @param module       module to get data/graph from
     * @param graphKey     graph to get from (may be null only for data)
     * @param firsttime    first timestampt to parse (-1 means first record)
     * @param lasttime     last timestamp to parse (-1 means most recent)
     * @param dataString   why are we calling beginParse, data or graph?
     *
     * @throws RspParseException
     *
     * @see #nextLine
     */
    public void beginParse(String host, String module, String graphKey,
                           long firsttime, long lasttime, boolean dataString)
        throws RspParseException
    {
        // If this call fails, a parse already open in either mode is not closed and nextLine keeps
        // reading it.
        if (host == null || module == null) {
            throw new RspParseException("Invalid null argument.");
        }

        if (graphKey == null && dataString == false) {
            throw new RspParseException("Invalid null argument.");
        }

        // Only data parses may omit the key. It is then sent as an empty string, so the remote
        // request always has the same fields in the same order.
        if (graphKey == null) {
            graphKey = "";
        }

        if (type == PARSE_REMOTE) {
            Socket sock;

            try {
                sock = new Socket();
                sock.connect(new InetSocketAddress(ip, port), timeout * 1000);
            } catch (UnknownHostException e) {
                throw new RspParseException("Unknown host " + ip);
            } catch (IOException e) {
                throw new RspParseException("Failed to connect to " + ip + ": "
                                            + e.getMessage());
            }

            try {
                RspStream stream = new RspStream(sock, timeout * 1000);

                // handshake and tell the server what we want
                if (ssl) {
                    stream.rspSend(HISTORY_GETDATA_SECURE_HANDSHAKE);
                    String com = stream.rspRecv(6);

                    if (com.equals(SSL_NO_USE)) {
                        ssl = false;
                    } else if (com.equals(SSL_USE)) {
                        // Create socket connection from SSL context
                        SSLSocketFactory sf = ctx.getSocketFactory();
                        try {
                            sslSock = (SSLSocket)
                                sf.createSocket(sock, ip,
                                                port, true);
                        } catch (UnknownHostException e) {
                            throw new RspParseException(
                            "Failed to connect to remote host: "
                            + e.getMessage());
                        } catch (IOException e) {
                            throw new RspParseException("Failed to establish "
                                + "SSL connection: " + e.getMessage());
                        }

                        try {
                            // Start SSL handshake
                            sslSock.startHandshake();
                        } catch (IOException e) {
                            throw new RspParseException("Failed to start SSL "
                                + "handshake: " + e.getMessage());
                        }

                        SSLSession session = sslSock.getSession();
                        X509Certificate[] cchain;

                        try {
                            cchain = (X509Certificate[]) session.getPeerCertificates();
                        } catch (SSLPeerUnverifiedException e) {
                            throw new RspParseException("Failed to get peer "
                                + "certificate: "
                                + e.getMessage());
                        }

                        // all good!
                        stream.setSSL(sslSock);
                    } else {
                        throw new RspParseException("Invalid handshake from "
                            + "server.");
                    }
                } else {
                    stream.rspSend(HISTORY_GETDATA_HANDSHAKE);
                }

                // value for graph data is 2
                stream.rspSend("2");

                // we then send what we want and what graph key to get/parse
                stream.rspSend(host);
                stream.rspSend(module);
                stream.rspSend(graphKey);

                // the server wants ASCII times
                if (firsttime == -1) {
                    stream.rspSend("\0");
                } else {
                    stream.rspSend(Long.toString(firsttime));
                }

                if (lasttime == -1) {
                    stream.rspSend("\0");
                } else {
                    stream.rspSend(Long.toString(lasttime));
                }

                // nextLine reads each record in the shape chosen here: a data line, or a graph
                // value followed by its type. The field is shared by both modes.
                this.dataString = dataString;

                // data or graph?
                if (dataString) {
                    stream.rspSend("1");
                } else {
                    stream.rspSend("0");
                }

                // set this so nextLine works (a parse still open is closed)
                if (remoteCurr != null) {
                    remoteCurr.getSocket().close();
                }
                remoteCurr = stream;
            } catch (IOException e) {
                throw new RspParseException("Error with communicating with "
                                            + "server: " + e.getMessage());
            } finally {
                // a parse that did not start closes its socket
                if (remoteCurr == null || remoteCurr.getSocket() != sock) {
                    try {
                        sock.close();
                    } catch (IOException e) {}
                }
            }
        } else if (type == PARSE_MYSQL) {
            try {
                Class.forName("org.gjt.mm.mysql.Driver").newInstance();
            } catch (ClassNotFoundException e) {
                throw new RspParseException("Can't find mysql driver classes.");
            } catch (InstantiationException e) {
                throw new RspParseException("Unable to instantiate mysql "
                                            + "classes.");
            } catch (IllegalAccessException e) {
                throw new RspParseException("Unable to access mysql "
                                            + "classes.");
            }

            Connection conn;
            PreparedStatement stmt;

            if (ip == null) {
                throw new RspParseException("No hostname given");
            }

            if (database == null) {
                throw new RspParseException("No database given");
            }

            String connstr = null;

            if (login == null) {
                connstr = "jdbc:mysql://" + ip + ":" + port + "/"
                          + database + "?autoReconnect=true";
            } else if (password == null) {
                connstr = "jdbc:mysql://" + ip + ":" + port + "/"
                          + database + "?autoReconnect=true&user="
                          + login;
            } else {
                connstr = "jdbc:mysql://" + ip + ":" + port + "/"
                          + database + "?autoReconnect=true&user="
                          + login + "&password=" + password;
            }

            try {
                conn = DriverManager.getConnection(connstr);
            } catch (SQLException e) {
                throw new RspParseException("Couldn't connect to database: "
                                            + e.getMessage());
            }

            StringBuffer query;

            // Data lines come from rsp_history with two columns; graph values come from
            // rsp_graph_history with a third column for the type. nextLine reads them by position.
            if (dataString) {
                query = new StringBuffer("select time, data from `rsp_history` "
                                       + "where ");
            } else {
                query = new StringBuffer("select time, graphdata, type from "
                                       + "`rsp_graph_history` where ");
            }

            query.append("host=? and module=?");
            // The graph key is the third placeholder and exists only in graph queries; the binding
            // below must follow the same condition.
            if (dataString == false) {
                query.append(" and graphkey=? ");
            }

            // Both bounds are exclusive and each is added only when not -1: firsttime 100 and
            // lasttime 200 select rows with 100 < time < 200. Being longs, they only ever add
            // digits and an optional minus sign to the text.
            if (firsttime != -1) {
                query.append("and time > '" + Long.toString(firsttime)
                             + "' ");
            }

            if (lasttime != -1) {
                query.append("and time < '" + Long.toString(lasttime)
                             + "' ");
            }
            query.append("order by time;");

            try {
                stmt = conn.prepareStatement(query.toString());
            } catch (SQLException e) {
                throw new RspParseException("Connection to database lost");
            }

            this.dataString = dataString;

            ResultSet rs;

            try {
                stmt.setString(1, host);
                stmt.setString(2, module);
                if (dataString == false) {
                    stmt.setString(3, graphKey);
                }
                rs = stmt.executeQuery();
            } catch (SQLException e) {
                try {
                    conn.close();
                } catch (SQLException ce) {}
                throw new RspParseException("Unable to select data");
            }

            // have this vector hold the connection and the result set (a
            // parse still open is closed)
            if (databaseCurr != null && databaseCurr.elementAt(1) != null) {
                try {
                    ((Connection) databaseCurr.elementAt(0)).close();
                } catch (SQLException e) {}
            }
            // A new vector makes element 1 non-null again for the new parse.
            databaseCurr = new Vector();
            databaseCurr.addElement(conn);
            databaseCurr.addElement(rs);
        } else {
            throw new RspParseException("Invalid type: " + type);
        }
    }

    /**
     * Gets the next timestamp to line to parse.  This works rather like a
     * linked list. The first time it is called it will call the server and
     * obtain one line of data.  It then returns that line to the application.
     * The second time it is called it will go to the server for the second
     * line of data...
     *
     * @return the next line parsed (or null if end of parse/buffer)
     *
     * @throws RspParseException
     *
     * @see #beginParse
     */
    public RspParseLine nextLine() throws RspParseException {
        // nextLine follows the mode of the last parseInfo call, not the mode the parse was started
        // in.
        if (type == PARSE_REMOTE) {
            if (remoteCurr == null) {
                throw new RspParseException("Need to initialize with "
                                            + "beginParse first");
            }

            String tempStamp;
            String data = null;
            String graph = null;
            Date stamp;
            int itype;

            try {
                // The timestamp is sent as decimal seconds since the epoch, at most 20 characters,
                // which fits any long including its minus sign.
                tempStamp = remoteCurr.rspRecv(20);
                // the end of the listing starts with '\r': close our connections
                if (tempStamp.charAt(0) == '\r') {
                    remoteCurr.close();
                    remoteCurr.getSocket().close();
                    remoteCurr = null;
                    return null;
                }

                try {
                    // Seconds become milliseconds for Date, e.g. "1200" gives 1200000. A stamp
                    // that is not a number ends the parse before any further field is read.
                    stamp = new Date(Long.parseLong(tempStamp) * 1000);
                } catch (NumberFormatException e) {
                    // close all our connections
                    remoteCurr.close();
                    remoteCurr.getSocket().close();
                    remoteCurr = null;
                    throw new RspParseException("Invalid data from server");
                }

                if (dataString) {
                    data = remoteCurr.rspRecv(MAX_MODULE_DATA);
                    // re-initialized for safety purposes
                    graph = null;
                    itype = -1;
                } else {
                    data = null;
                    graph = remoteCurr.rspRecv(MAX_GRAPH_DATA);

                    // convert type string to an int
                    String temp = remoteCurr.rspRecv(10);

                    try {
                        itype = Integer.parseInt(temp);
                    } catch (NumberFormatException e) {
                        // close all our connections
                        remoteCurr.close();
                        remoteCurr.getSocket().close();
                        remoteCurr = null;
                        throw new RspParseException("Invalid data "
                                                    + "from server");
                    }
                }
            } catch (IOException e) {
                // Any I/O failure drops the current parse: its socket is closed and remoteCurr
                // cleared, so beginParse must be called again.
                try {
                    remoteCurr.getSocket().close();
                } catch (IOException ce) {}
                remoteCurr = null;
                throw new RspParseException("Error while communicating with "
                                            + "server: " + e.getMessage());
            }

            return new RspParseLine(stamp, data, graph, itype);
        } else if (type == PARSE_MYSQL) {
            if (databaseCurr == null) {
                throw new RspParseException("Need to initialize with "
                                            + "beginParse first");
            }

            // we're at the end of the database
            if (databaseCurr.elementAt(1) == null) {
                return null;
            }

            ResultSet rs = (ResultSet) databaseCurr.elementAt(1);
            String tempStamp;
            String data = null;
            String graph = null;
            // This local String shadows the field type only inside this branch; the error in the
            // final else below still reports the parse mode.
            String type = null;
            Date stamp;
            int itype;

            // this means we're done with the parse: close the result set and
            // the connection, and mark the end
            try {
                // When the rows are used up, the result set and the connection are closed here
                // rather than by the caller.
                if (!rs.next()) {
                    rs.close();
                    ((Connection) databaseCurr.elementAt(0)).close();
                    // Clearing element 1 while keeping the vector marks the parse as finished; the
                    // check above and beginParse both rely on this.
                    databaseCurr.setElementAt(null, 1);
                    return null;
                }
            } catch (SQLException e) {
                throw new RspParseException("Database error: " + e.getMessage());
            }

            try {
                tempStamp = rs.getString(1);
                // The time column holds seconds as text and is converted exactly as in the remote
                // mode.
                stamp = new Date(Long.parseLong(tempStamp) * 1000);
            } catch (SQLException e) {
                throw new RspParseException("Database error: " + e.getMessage());
            }

            // do the code for data and graph...
            try {
                if (dataString) {
                    // data queries only return time and data
                    data = rs.getString(2);
                    graph = null;
                    itype = -1;
                } else {
                    data = null;

                    graph = rs.getString(2);

                    type = rs.getString(3);

                    // convert type from a string to an int
                    try {
                        itype = Integer.parseInt(type);
                    } catch (NumberFormatException e) {
                        throw new RspParseException("Error: bad data " +
                                                    "received.");
                    }
                }
            } catch (SQLException e) {
                throw new RspParseException("Database error: " + e.getMessage());
            }

            return new RspParseLine(stamp, data, graph, itype);
        } else {
            throw new RspParseException("Invalid type: " + type);
        }
    }
}
