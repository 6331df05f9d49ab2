/*
 * Receives launch requests for the server named by the Upload-server-name app property. Each
 * LaunchConfig is handed to UploadControl.notifyParameters, and its boolean becomes the request's
 * result.
 */
package com.nokia.mid.appl.sa.upload;

import unnamed.LaunchConfig;
import unnamed.Log;
import unnamed.ParameterServer;
import unnamed.Settings;

public final class UploadServer extends ParameterServer {
    private UploadControl handler;

    UploadServer(UploadControl handler) {
        super(Settings.getAppProperty("Upload-server-name"), 1L);
        this.handler = handler;
    }

    protected final boolean handleRequest(LaunchConfig launchConfig) {
        Log.debug("[UploadServer.notifyParameters] launchMode", launchConfig.getLaunchMode());
        return this.handler.notifyParameters(launchConfig);
    }
}
