/*
 * MIDlet entry point of the background upload server. startApp configures file and comm logging
 * from application properties and then obtains the UploadControl instance. destroyApp shuts
 * logging down before reporting destruction.
 */
package com.nokia.mid.appl.sa.upload.bgserver;

import javax.microedition.midlet.MIDlet;

import unnamed.Log;

/**
 * Main class of BGServer. Sets up and opens the UploadControl object
 */
public class UploadBGApp extends MIDlet {
    protected void destroyApp( boolean unconditional ) {
    	Log.shutdown();

        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
    	//enable logging
    	try {
			if(isPropertyEnabled("logfile", false)){
				Log.setFileLogging( true, "BGSA_upload" );
			} else {
				Log.setFileLogging( false, "BGSA_upload" );
			}
		} catch (Exception e) {
			Log.error("Failed to initialize file logger", e);
		}        
        
		try {
			// Comm logging over USB1 starts only when logcomm is enabled and logcomm-midlet equals
			// bg, ignoring case.
			if(isPropertyEnabled("logcomm", false) && "bg".equalsIgnoreCase(getAppProperty("logcomm-midlet"))) {
				Log.startCommLogging( true, "USB1" );
			} else {
				Log.setCommLogging( false );
			}
		} catch(Exception e){
			Log.info("[UploadBGApp.startApp] error enabling comm logging. ");
		}

		UploadControl.getInstance( this );
    		
    }

    /**
     * Returns true only when the property equals enabled, ignoring case; a missing property or any
     * other value gives false.
     */
    private boolean isPropertyEnabled(String property, boolean defaultValue)
    {
        String value = getAppProperty(property);
        if(value == null)
        	return false;
        if(value.equalsIgnoreCase("enabled"))
            return true;
        else
        	return false;
    }
}
