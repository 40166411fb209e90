/*
 * Adds lookup of one server by its name, IP and port.
 */
package com.bravefen.dao;

import com.bravefen.model.Server;

public interface ServerDAO extends DAO {
    public Server getServerByNameAndIp(String name, String ip, int port);
}
