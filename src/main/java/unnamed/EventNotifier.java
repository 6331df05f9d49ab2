/*
 * Moves local-protocol messages off the caller's thread: enqueue copies each message's bytes into
 * a shared FIFO vector and wakes the thread running run, which passes each buffer in order to the
 * dispatcher. stop clears the running flag, so later messages are dropped, and wakes the loop so
 * it can exit.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.util.Vector;

final class EventNotifier implements Runnable {

	private final EventDispatcher listener;
	private boolean running;
	private Vector queue;

	public EventNotifier(EventDispatcher listener) {
		this.listener = listener;
		this.running = true;
		this.queue = new Vector();
	}

	public final synchronized void enqueue(LocalMessageProtocolMessage msg) {
		if (running) {
			// Copies exactly getLength bytes, so the queued buffer holds just this message's
			// payload.
			byte[] data = new byte[msg.getLength()];
			System.arraycopy(msg.getData(), 0, data, 0, data.length);
			queue.addElement(data);
			notify();
		}
	}

	public final void run() {

		while (this.running) {
			// thread sleeps until notified or timeout happens
			synchronized (this) {
				try {
					if (queue.size() == 0) {
						// The five-second timeout makes the loop recheck running even if no notify
						// arrives.
						this.wait(5000);
					}
				} catch (InterruptedException e) { /* ignore */ }
			}

			// get next message from the queue
			while (this.running && queue.size() > 0) {
				byte[] msg = (byte[])queue.elementAt(0);
				queue.removeElementAt(0);
				
				try {
					listener.dispatch(msg);
				} catch (Exception e) {
					Log.error("Error caught in EventNotifier::run()", e);
				}
			}

		}

	}

	public final void stop() {
		this.running = false;
		synchronized(this) { notifyAll(); }
	}

}
