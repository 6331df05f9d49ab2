package com.nokia.mid.appl.sa.upload.fgclient;

import unnamed.LaunchParams;
import unnamed.Log;
import unnamed.SettingsStore;
import unnamed.UploadServer;

/**
 * Delegates launchparams of an upload request to UploadControl.
 */
public final class UploadServerHandler extends UploadServer {

    /**
     * Reference to access other lazy objects.
     */
    private UploadControl control;

    /**
     * Creates a new connector for notifying UploadControl on properties
     * requested.
     * 
     * @param owner
     *            reference for other lazy objects
     */
    UploadServerHandler(UploadControl owner) {
        // The server name comes from the Upload-server-name application property. The 1L is passed
        // through unchanged.
        super(SettingsStore.getAppProperty("Upload-server-name"),
         1L);
        control = owner;
    }

    protected final boolean acceptProperties(LaunchParams params) {
        Log.debug("[UploadServer.notifyParameters] launchMode", //$NON-NLS-1$
            params.getLaunchMode());
        // The owner's return value decides whether the parameters are accepted.
        return control.notifyParameters(params);
    }
}
