/*
 * Service-layer interface exposing the generic DAO operations unchanged, adding no methods.
 */
package com.bravefen.service;

import com.bravefen.dao.DAO;

public interface BaseManager extends DAO {
}
