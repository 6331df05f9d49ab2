/*
 * Callbacks through which ClientConnection tells the uploader about new and closed client
 * connections.
 */
package com.nokia.mid.appl.sa.upload.bgserver;

public interface UploadListener {
	public void notifyNewClientConnection( ClientConnection connection );
	public void notifyClientConnectionClosed();
}
