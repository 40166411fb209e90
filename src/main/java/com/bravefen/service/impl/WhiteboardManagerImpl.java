/*
 * Whiteboard service that holds its own WhiteboardDAO instead of extending BaseManagerImpl. It
 * offers only the two whiteboard calls, passed straight to the DAO set by setWhiteboardDAO.
 */
package com.bravefen.service.impl;

import com.bravefen.dao.WhiteboardDAO;
import com.bravefen.model.Whiteboard;
import com.bravefen.service.WhiteboardManager;

public class WhiteboardManagerImpl implements WhiteboardManager {
	protected WhiteboardDAO dao;

	public void setWhiteboardDAO(WhiteboardDAO whiteboardDAO) {
		this.dao = whiteboardDAO;
	}

	public Whiteboard getWhiteboard() {
		return dao.getWhiteboard();
	}

	public void saveWhiteboard(Whiteboard whiteboard) {
		dao.saveWhiteboard(whiteboard);
	}
}
