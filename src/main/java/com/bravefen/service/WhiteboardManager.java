/*
 * Whiteboard read and save contract; unlike the other managers, it does not extend BaseManager.
 */
package com.bravefen.service;

import com.bravefen.model.Whiteboard;

public interface WhiteboardManager {
	public Whiteboard getWhiteboard();

	public void saveWhiteboard(Whiteboard whiteboard);
}
