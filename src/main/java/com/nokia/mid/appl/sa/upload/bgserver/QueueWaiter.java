package com.nokia.mid.appl.sa.upload.bgserver;

final class QueueWaiter extends Thread {
		QueueWaiter( EntryQueue queue ){
		}

		//wait until user is modifing queue, and 
		//then start uploading if there are more entries to upload
		public final void run(){			
			// Waits at most 5 s on the queue's monitor. wait releases that monitor, and
			// wakeWaiters ends the wait early.
			synchronized( EntryQueue.getInstance() ){
				try {
					EntryQueue.getInstance().wait( 5000 );					
				}
				catch( InterruptedException e ){
				}
				catch ( Exception e){					
				}
			}
		}	
}
