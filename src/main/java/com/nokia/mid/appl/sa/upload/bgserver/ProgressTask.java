/*
 * Timer task that sends the current entry's uploaded byte count to the client once some bytes are
 * sent, and stops its timer when sending throws IOException.
 */
package com.nokia.mid.appl.sa.upload.bgserver;

import java.io.IOException;
import java.util.TimerTask;

final class ProgressTask extends TimerTask {
	private final Uploader uploader;

	ProgressTask( Uploader uploader ){
		this.uploader = uploader;
	}

	public final void run(){
		try{
			if( (uploader.getEntry() != null) && (uploader.getEntry().getBytesSent() > 0)){
				uploader.getClientConnection().notifyUploadProgressInfo( uploader.getEntry().getUploadId(), uploader.getEntry().getBytesSent() );
			}
		}
		catch( IOException e ){
				uploader.stopProgressNotifier();
		}
	}
}
