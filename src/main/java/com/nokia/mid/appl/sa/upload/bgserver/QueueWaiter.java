package com.nokia.mid.appl.sa.upload.bgserver;

final class QueueWaiter extends Thread {
		private final EntryQueue queue;

		QueueWaiter( EntryQueue queue ){
			this.queue = queue;
		}

		//wait until user is modifing queue, and 
		//then start uploading if there are more entries to upload
		public final void run(){			
			// Holds the queue's monitor, so the uploader stays off the queue, for at most 5 s;
			// wakeWaiters ends the wait early.
			synchronized( queue ){
				synchronized( this ){
					try {
						wait( 5000 );					
					}
					catch( InterruptedException e ){
					}
					catch ( Exception e){					
					}
				}
			}
		}	
}
