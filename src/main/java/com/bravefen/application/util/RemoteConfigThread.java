/*
 * Fetches configuration from remote RspServer nodes and pushes configuration changes back to them
 * over sockets, fanning each job out to at most ten worker threads of this same class. The mode is
 * chosen by index: zero or more selects the tree node at that preorder position and collects a
 * ConfigList per server under it; -1 parses remoteChanges and sends them to every server under
 * matchingNode; -2 marks a worker set up by setData. Workers share the parent's serverList, taking
 * entries from its front under its lock until it is empty, and the parent joins them and merges
 * their errors.
 */
package com.bravefen.application.util;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.rsplib.RspServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteConfigThread extends Thread {
    private static Log log = LogFactory.getLog(ReportThread.class);

    /**
     * Handshakes sent first on each connection: the GET one asks the node for its configuration,
     * the GIVE one announces a batch of changes.
     */
    private static final String GET_CONFIG_HANDSHAKE = "RSPCG0000";
    private static final String GIVE_CONFIG_HANDSHAKE = "RSPCP0000";

    private ApplicationContainer ac;

    /**
     * Selects the branch of run(): zero or more is a preorder position, -1 sends changes, -2 is a
     * worker prepared by setData; a new instance starts at 0, so it takes the first branch unless
     * set otherwise.
     */
    private int index;      //position in tree model

    /**
     * Each instance fills only its own list, and the parent reads a worker's list after joining
     * it, so no lock is used on it.
     */
    private List errors = new ArrayList();     //contains any errors that may have occurred

    private boolean firstConnect;               //true if just connecting to servers instead of sending out changes

    /**
     * In a worker this is the parent's Vector, shared by every worker and consumed from the front
     * under its own lock; when fetching it holds each server followed by its Integer slot in
     * configs, when sending it holds servers only.
     */
    private Vector serverList = null;
    /**
     * arg is what a worker reads or writes: the configs Vector when fetching, the parsed change
     * list when sending; configs holds one slot per server, a placeholder Object until a worker
     * stores that server's ConfigList.
     */
    private Vector arg, configs = null;

    private Vector remoteChanges = null;        //data model for changes (path and changes)
    private Hashtable requestParams = null;     //parameters for requests to servers
    /**
     * Set by an index >= 0 run and read by a -1 run to pick the servers to update, so it must be
     * set before sending, either by that earlier run or by setMatchingNode.
     */
    private DefaultMutableTreeNode matchingNode = null; //node that matches given index

    public ApplicationContainer getApplicationContainer() {
        return ac;
    }

    public void setApplicationContainer(ApplicationContainer ac) {
        this.ac = ac;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List getErrors() {
        return errors;
    }

    public void setErrors(List errors) {
        this.errors = errors;
    }

    public Vector getConfigs() {
        return configs;
    }

    public void setConfigs(Vector configs) {
        this.configs = configs;
    }

    public DefaultMutableTreeNode getMatchingNode() {
        return matchingNode;
    }

    public void setMatchingNode(DefaultMutableTreeNode matchingNode) {
        this.matchingNode = matchingNode;
    }

    public Vector getRemoteChanges() {
        return remoteChanges;
    }

    public void setRemoteChanges(Vector remoteChanges) {
        this.remoteChanges = remoteChanges;
    }

    public Hashtable getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(Hashtable requestParams) {
        this.requestParams = requestParams;
    }

    /**
     * Forcing index to -2 sends run() straight to connectToServers; the Vectors are stored by
     * reference, so the parent and all workers use the same ones.
     */
    public void setData(boolean firstConnect, Vector serverList, Vector arg) {
        index = -2;
        this.firstConnect = firstConnect;
        this.serverList = serverList;
        this.arg = arg;
    }

    //if firstConnect is set, then this thread is just connecting to servers and getting config info, not sending changes
    private void connectToServers() {
        RspServer rsp = null;
        int serverIndex;
        ConfigList tempList = null;


        if (firstConnect) //first connecting to servers?
            while (true) {
                // The server and its slot number are removed inside one lock so that two workers
                // never split a pair.
                synchronized (serverList) {
                    if (serverList.size() == 0)
                        break;

                    rsp = (RspServer) serverList.remove(0);
                    serverIndex = ((Integer) serverList.remove(0)).intValue();
                }

                // UnknownHostException is caught ahead of IOException because it is a subclass; in
                // the other order its catch would be unreachable and fail to compile.
                try {
                    tempList = receiveConfigData(rsp);
                    //worked, set name of server
                    tempList.setName(rsp.getName());
                } catch (UnknownHostException e1) {
                    errors.add("Error connecting to server " + rsp.getName() + " (" + rsp.getIP() + ":" + rsp.getPort() + "): " + e1.getMessage());
                    log.error("Error while getting configuration from server " + rsp.getName() + ": " + e1.getMessage());
                    // A failed server leaves its slot as it is, and this worker goes on with the
                    // servers still in the list.
                    continue;
                } catch (IOException e1) {
                    errors.add("Unable to connect to server " + rsp.getName() + " (" + rsp.getIP() + ":" + rsp.getPort() + "): " + e1.getMessage());
                    log.error("Unable to connect to server " + rsp.getName() + " (" + rsp.getIP() + ":" + rsp.getPort() + "): " + e1.getMessage());
                    continue;
                }

                // Writes are locked on the shared configs Vector; serverIndex is the position the
                // parent gave this server's placeholder, so it lies within the Vector.
                synchronized (arg) {
                    arg.set(serverIndex, tempList);
                }
            }
        else
            while (true) {
                synchronized (serverList) {
                    if (serverList.size() == 0)
                        break;
                    rsp = (RspServer) serverList.remove(0);
                }
                Socket sock = null;
                RspStream rspStream = null;
                try {
                    sock = new Socket();
                    // The connection timeout is held in seconds and scaled to the milliseconds
                    // Socket.connect expects; the transmission timeout goes to RspStream as it is.
                    sock.connect(new InetSocketAddress(rsp.getIP(), rsp.getPort()), rsp.getConnectionTimeout() * 1000);
                    rspStream = new RspStream(sock, rsp.getTransmissionTimeout());
                } catch (UnknownHostException e) {
                    //server unreachable, skip it
                    errors.add("Error connecting to server " + rsp.getName() + " (" + rsp.getIP() + ":" + rsp.getPort() + "): " + e.getMessage());
                    continue;
                } catch (IOException e) {
                    //server unreachable, skip it
                    errors.add("Unable to connect to server " + rsp.getName() + " (" + rsp.getIP() + ":" + rsp.getPort() + "): " + e.getMessage());
                    continue;
                }

                try {
                    rspStream.rspSend(GIVE_CONFIG_HANDSHAKE);
                    // A reply of "-1" becomes an IOException, so that server is recorded as failed
                    // and gets no changes.
                    String response = rspStream.rspRecv(10);
                    if (response.equals("-1")) //expired?
                        throw new IOException("Node has expired trial period.");

                    for (Enumeration e = arg.elements(); e.hasMoreElements();) {
                        // Each entry is a command word and up to three fields split on spaces; the
                        // limit of 4 keeps further spaces inside the last field, so "scalar p k
                        // two words" gives [scalar, p, k, "two words"]. Entries with an unknown
                        // word send nothing.
                        String[] pathAndChanges = ((String) e.nextElement()).split(" ", 4); //check if (path) add or (path) change needed

                        if (pathAndChanges[0].equals("add")) {
                            // Structural edits send a blank, the path, then a one-letter code: a
                            // for add, d for delete, b for addThresh, e for deleteThresh.
                            rspStream.rspSend(" ");
                            rspStream.rspSend(pathAndChanges[1]);

                            rspStream.rspSend("a");
                        } else if (pathAndChanges[0].equals("delete")) {
                            rspStream.rspSend(" ");
                            rspStream.rspSend(pathAndChanges[1]);

                            rspStream.rspSend("d");
                        } else if (pathAndChanges[0].equals("addThresh")) {
                            rspStream.rspSend(" ");
                            rspStream.rspSend(pathAndChanges[1]);

                            rspStream.rspSend("b");
                        } else if (pathAndChanges[0].equals("deleteThresh")) {
                            rspStream.rspSend(" ");
                            rspStream.rspSend(pathAndChanges[1]);

                            rspStream.rspSend("e");
                        } else if (pathAndChanges[0].equals("scalar"))    //mark for scalar update
                        {
                            // Scalar updates send the path, the second field, type marker 0 and
                            // the third field, with the literal text "null" sent as a single
                            // blank, which receiveConfigData also reads as no value.
                            rspStream.rspSend(pathAndChanges[1]);

                            if (pathAndChanges[2].equals("null"))
                                rspStream.rspSend(" ");
                            else
                                rspStream.rspSend(pathAndChanges[2]);

                            rspStream.rspSend("0");

                            if (pathAndChanges[3].equals("null"))
                                rspStream.rspSend(" ");
                            else
                                rspStream.rspSend(pathAndChanges[3]);
                        } else if (pathAndChanges[0].equals("array"))    //mark for array update
                        {
                            // The array payload is the next entry, already turned into a Vector by
                            // run(); calling nextElement here consumes it so the outer loop never
                            // treats it as a command.
                            rspStream.rspSend(pathAndChanges[1]);

                            if (pathAndChanges[2].equals("null"))
                                rspStream.rspSend(" ");
                            else
                                rspStream.rspSend(pathAndChanges[2]);

                            rspStream.rspSend("1");

                            //update the array
                            for (Enumeration f = ((Vector) e.nextElement()).elements(); f.hasMoreElements();)
                                rspStream.rspSend((String) f.nextElement());

                            // A lone carriage return closes the item list, as receiveConfigData
                            // expects for arrays.
                            rspStream.rspSend("\r");
                        } else if (pathAndChanges[0].equals("config"))    //mark for config update
                        {
                            rspStream.rspSend(pathAndChanges[1]);
                            rspStream.rspSend(pathAndChanges[2]);

                            // The next entry is the Hashtable built by run(); each key goes out as
                            // marker 0 with its String, or marker 1 with its values and a closing
                            // carriage return, in Hashtable order.
                            Hashtable data = (Hashtable) e.nextElement();
                            //send the data
                            for (Enumeration f = data.keys(); f.hasMoreElements();) {
                                String key = (String) f.nextElement();
                                if (data.get(key) instanceof String) {
                                    rspStream.rspSend("0");

                                    rspStream.rspSend(key);
                                    rspStream.rspSend((String) data.get(key));
                                } else if (data.get(key) instanceof Vector) {
                                    rspStream.rspSend("1");

                                    rspStream.rspSend(key);

                                    for (Enumeration cnt = ((Vector) data.get(key)).elements(); cnt.hasMoreElements();)
                                        rspStream.rspSend((String) cnt.nextElement());

                                    rspStream.rspSend("\r");
                                }
                            }

                            rspStream.rspSend("\r");
                        }
                    }

                    //indicate end of changes
                    rspStream.rspSend("\r");

                } catch (IOException e) {
                    errors.add("Unable to send changes to server " + rsp.getName() + " (" + rsp.getIP() + ":" + rsp.getPort() + "): " + e.getMessage());
                } finally {
                    try {
                        sock.close();
                    } catch (IOException e) {
                    }
                }
            }
    }

    public void run() {
        int cnt;

        if (index >= 0)         //requesting configuration from servers
        {
            //need to find node at index
            cnt = 0;

            // Nodes are counted in preorder from 0 at the root, so index 0 selects the root and
            // index 2 the third node visited; an index past the last node leaves matchingNode as
            // it was.
            for (Enumeration e = ac.getRSPServers().preorderEnumeration(); e.hasMoreElements(); ++cnt) {
                DefaultMutableTreeNode temp = (DefaultMutableTreeNode) e.nextElement();
                if (cnt == index) {
                    matchingNode = temp;
                    break;
                }
            }
            //error if matching node is null
            if (matchingNode == null) {
                errors.add("Invalid index given.  Unable to continue.");
                return;
            }

            //got matching node, populate now
            serverList = new Vector();
            configs = new Vector();

            cnt = 0;

            for (Enumeration e = matchingNode.preorderEnumeration(); e.hasMoreElements();) {
                DefaultMutableTreeNode temp = (DefaultMutableTreeNode) e.nextElement();
                if (temp.getUserObject() instanceof RspServer) {
                    serverList.add((RspServer) temp.getUserObject());
                    serverList.add(new Integer(cnt++));
                    configs.add(new Object());
                }
            }
            //need to create at most ten threads and then start them
            cnt = serverList.size();
            if (cnt > 10)
                cnt = 10;

            RemoteConfigThread threads[] = new RemoteConfigThread[cnt];
            if (cnt > 0)
            {
                for (int i = 0; i < cnt; ++i) {
                    threads[i] = new RemoteConfigThread();
                    threads[i].setData(true, serverList, configs);

                    threads[i].start();
                }
                for (int i = 0; i < cnt; ++i) {
                    try {
                        // Joining before merging means each worker's list is complete when read;
                        // an interrupt only cuts the wait for that worker, and the loop goes on.
                        threads[i].join();
                    } catch (InterruptedException e) {
                    }
                    if (threads[i].getErrors().size() > 0)
                        errors.addAll(threads[i].getErrors());
                }
            }

            // Leaves an empty change list ready to be filled before a -1 run.
            setRemoteChanges(new Vector());
            return;
        } else if (index == -1)  //sending changes
        {
            //put together changes (array and config need groups separated
            arg = getRemoteChanges();
            //array and config groups need to be constructed into data structures

            for (int i = 0; i < remoteChanges.size();) {
                // The entry after an array entry is a "||"-separated string; it becomes a Vector
                // of its non-blank pieces, untrimmed, so "a||b|| " gives [a, b], and i then skips
                // both entries.
                if (((String) remoteChanges.get(i)).startsWith("array"))   //this will be followed by list of ||
                {
                    Vector attribs = new Vector();
                    //get array group and separate into vector
                    String[] tokens = ((String) remoteChanges.get(i + 1)).split("\\|\\|");
                    for (int j = 0; j < tokens.length; ++j) {
                        if (!tokens[j].trim().equals(""))
                            attribs.add(tokens[j]);
                    }

                    remoteChanges.set(i + 1, attribs);
                    i += 2;
                } else if (((String) remoteChanges.get(i)).startsWith("config")) {
                    // The entry after a config entry holds "||"-separated key=value pairs; pieces
                    // without '=' are dropped and repeated keys collect into a Vector, so
                    // "x=1||x=2||y=3" gives {x=[1, 2], y=3}.
                    Hashtable config = new Hashtable();
                    //get value pairs.
                    String[] tokens = ((String) remoteChanges.get(i + 1)).split("\\|\\|");

                    for (int j = 0; j < tokens.length; ++j) {
                        int pos = tokens[j].indexOf('=');
                        if (pos == -1)
                            continue;

                        String key = tokens[j].substring(0, pos).trim();
                        String value = tokens[j].substring(pos + 1).trim();

                        if (!config.containsKey(key))    //key doesn't exist, so just add it
                            config.put(key, value);
                        else if (config.get(key) instanceof String)    //multiple value, need to make vector and re-add
                        {
                            Vector vec = new Vector();
                            vec.add((String) config.get(key));
                            vec.add(value);
                            config.put(key, vec);
                        } else                          //already a vector, so just add to end of it
                        {
                            ((Vector) config.get(key)).add(value);
                        }
                    }

                    remoteChanges.set(i + 1, config);
                    i += 2;
                } else
                    ++i;
            }

            //all changes set, add servers to server list and send changes
            serverList = new Vector();

            // Only the servers are listed, with no slot numbers, since senders write nothing back.
            for (Enumeration e = matchingNode.preorderEnumeration(); e.hasMoreElements();) {
                DefaultMutableTreeNode temp = (DefaultMutableTreeNode) e.nextElement();
                if (temp.getUserObject() instanceof RspServer) {
                    serverList.add((RspServer) temp.getUserObject());
                }
            }
            //need to create at most ten threads and then start them
            cnt = serverList.size();
            if (cnt > 10)
                cnt = 10;
            if (cnt > 0) {
                RemoteConfigThread threads[] = new RemoteConfigThread[cnt];

                for (int i = 0; i < cnt; ++i) {
                    threads[i] = new RemoteConfigThread();
                    threads[i].setData(false, serverList, remoteChanges);

                    threads[i].start();
                }
                for (int i = 0; i < cnt; ++i) {
                    try {
                        threads[i].join();
                    } catch (InterruptedException e) {
                    }

                    if (threads[i].getErrors().size() > 0)
                        errors.addAll(threads[i].getErrors());
                }
            }

            // After this, another send needs a new index >= 0 run, or setMatchingNode and
            // setRemoteChanges, first.
            setRemoteChanges(null);
            setMatchingNode(null);

            return;
        } else if (index == -2) //called when first connecting to set up configs.  arg is vector of remote configs
        {
            connectToServers();
        }
    }

    /**
     * Fetches one server's configuration over a new socket; the finally closes it both on success
     * and on any exception, after the stream parser has read everything.
     */
    private ConfigList receiveConfigData(RspServer rsp) throws UnknownHostException, IOException {
        String ip = rsp.getIP();
        int port = rsp.getPort();

        int timeout = rsp.getTransmissionTimeout();

        Socket sock = new Socket();
        try {
            sock.connect(new InetSocketAddress(ip, port), rsp.getConnectionTimeout() * 1000);
            RspStream rspStream = new RspStream(sock, timeout);

            rspStream.rspSend(GET_CONFIG_HANDSHAKE);
            String response = rspStream.rspRecv(10);
            if (response.equals("-1")) //expired?
                throw new IOException("Node has expired trial period.");

            return receiveConfigData(rspStream);
        } finally {
            sock.close();
        }
    }

    /**
     * Reads one configuration level, recursing for nested levels, and returns when a type token
     * starts with a carriage return; each entry is a numeric type token followed by fields that
     * depend on the type.
     */
    private ConfigList receiveConfigData(RspStream rspStream) throws UnknownHostException, IOException {
        boolean endList = false;
        ConfigList list = new ConfigList();

        int type;

        while (!endList) {
            try {
                String input = rspStream.rspRecv(3);

                if (input.charAt(0) == '\r') {
                    endList = true;
                    break;
                }

                // A type token that is not a number ends the fetch with an IOException, so the
                // server is recorded as failed.
                type = Integer.parseInt(input);
            } catch (NumberFormatException e) {
                throw new IOException("error while getting type: " + e.toString());
            }

            switch (type) {
                case 0:
                    // A value of a single blank, the sender's mark for no value, leaves the key
                    // added but unset.
                    String key = rspStream.rspRecv(256);
                    String value = rspStream.rspRecv(256);

                    list.add(ConfigList.CONFIG_SCALAR, key);

                    if (!value.equals(" "))
                        list.set(key, value);

                    break;
                case 1:
                    key = rspStream.rspRecv(256);
                    list.add(ConfigList.CONFIG_ARRAY, key);

                    Vector tempVec = new Vector();
                    // Array values run until a token starting with a carriage return and are
                    // stored as ConfigArrayNode items under the key.
                    while (true) {
                        value = rspStream.rspRecv(256);
                        if (value.charAt(0) == '\r')
                            break;

                        tempVec.add(new ConfigArrayNode(key, value));
                    }

                    list.set(key, tempVec);
                    break;
                // Types 3 and 4 carry a nested list, read by recursion and passed to add with its
                // raw type code.
                case 3:
                case 4:
                    key = rspStream.rspRecv(256);
                    list.add(type, key);
                    list.set(key, receiveConfigData(rspStream));

                    break;
                // Type 5 is a sequence of named nested lists: each name token is followed by a
                // full nested list, and a carriage return ends the sequence.
                case 5:
                    key = rspStream.rspRecv(256);
                    list.add(ConfigList.CONFIG_OBJECT, key);

                    tempVec = new Vector();
                    while (true) {
                        value = rspStream.rspRecv(256);
                        if (value.charAt(0) == '\r')
                            break;

                        ConfigList newList = receiveConfigData(rspStream);
                        newList.setName(value);

                        tempVec.add(newList);
                    }

                    list.set(key, tempVec);

                    break;
                // Types 2 and 6 abort the fetch; any other number matches no case, so nothing is
                // read for it and the loop goes to the next type token.
                case 2:
                case 6:
                    throw new IOException("Client tried to send unsupported type.");
            }
        }

        return list;
    }
}
