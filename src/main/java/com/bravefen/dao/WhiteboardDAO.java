/*
 * Reads and saves a Whiteboard; unlike the other interfaces here, it does not extend DAO.
 */
package com.bravefen.dao;

import com.bravefen.model.Whiteboard;

public interface WhiteboardDAO {
    public Whiteboard getWhiteboard();
    
    public void saveWhiteboard(Whiteboard w);
}
