/*
 * MIDlet entry point. startApp turns console and file logging on or off from the application
 * properties. On the first call only, it then creates the controller, brings it to the foreground
 * and starts a thread whose run passes the current time to initialize. destroyApp hands shutdown
 * to the controller.
 */
package com.nokia.mid.appl.sa.upload;

import javax.microedition.midlet.MIDlet;

import unnamed.Log;

public class UploadApp extends MIDlet implements Runnable {

    private UploadControl controller;

    protected void startApp() {
         /* Console and file logging are switched on by application properties. */
        if (this.isPropertyEnabled("logsysout", false)) {
            Log.setConsoleEnabled(true);
        } else {
            Log.setConsoleEnabled(false);
        }
        try {
            if (this.isPropertyEnabled("logfile", false)) {
                Log.setFileEnabled(true, "SA_upload");
            } else {
                Log.setFileEnabled(false, "SA_upload");
            }
        } catch (Exception e) {
            Log.error("Failed to initialize file logger",e);
        }

        Log.debug("[UploadApp.startApp]");
        // Resumes after pauseApp call startApp again; this guard makes them only reapply the
        // logging settings.
        if (controller == null) {
            controller = new UploadControl(this);
            controller.enterForeground(false);
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
        Log.debug("[UploadApp.pauseApp]");
    }

    protected void destroyApp(boolean unconditional) {
        Log.debug("[UploadApp.destroyApp]");
        controller.exitMidlet();
    }

    public void run() {
        controller.initialize(System.currentTimeMillis());
    }

    private boolean isPropertyEnabled(String property, boolean forProduction) {
       String value;
       if ((value=this.getAppProperty(property))==null){
         // A missing property counts as disabled, and only the value "enabled", ignoring case,
         // turns it on.
         return false;
       }
       return value.equalsIgnoreCase("enabled");
    }
    
}
