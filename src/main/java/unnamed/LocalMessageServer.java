/*
 * Serves a named local message service. start opens the server connection and runs the accept loop
 * on its own thread. Each accepted connection becomes a session from createSession, running on its
 * own thread. removeSession and stop wake the loop through the shared lock, and the sessions
 * vector is shared by the accept thread, the sessions and stop.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import salib.nokia.mid.s40.io.Connector;

public abstract class LocalMessageServer implements Runnable {

	private LocalMessageProtocolServerConnection serverConnection;
	private final String serviceName;
	private final int maxConnections;
	private final Object lock;
	private boolean stopped;
	private Vector sessions;
	
	private String versionLabel;
	private long serverVersion;

	public LocalMessageServer(String serviceName, String versionLabel, int maxConnections, long serverVersion) {
		if (serviceName == null || versionLabel == null) {
			throw new NullPointerException();
		}
			
		// The version must fit an unsigned 32-bit value, 0 to 4294967295.
		if (serverVersion < 0L || serverVersion > 4294967295L) {
			throw new IllegalArgumentException("Invalid server version");
		}
		
		this.serviceName = serviceName;
		
		// only one session is served at a time
		this.maxConnections = 1;
		
		this.versionLabel = versionLabel;
		this.serverVersion = serverVersion;
		// Starts out stopped; start clears the flag before the accept thread begins.
		stopped = true;
		sessions = new Vector();
		lock = new Object();
	}

	public final String getVersionLabel() {
		return versionLabel;
	}

	public final long getServerVersion() {
		return serverVersion;
	}

	public final void start() throws IOException {
		
		stopped = false;
		
		String conStr = new StringBuffer().append("localmsg://:").append(serviceName).toString();
		
		// Uses the salib Connector when that class can be loaded, otherwise the platform
		// Connector. Both open the same localmsg server URL.
		try {
			Class.forName("salib.nokia.mid.s40.io.Connector");
			serverConnection = (LocalMessageProtocolServerConnection) Connector.open(conStr);
			
		} catch (ClassNotFoundException e) {
			serverConnection = (LocalMessageProtocolServerConnection) javax.microedition.io.Connector.open(conStr);
		}
		
		new Thread(this).start();
	}

	public final void stop() throws IOException {
		if (!stopped) {
			// Closing the server connection makes a blocked acceptAndOpen throw an IOException,
			// which ends run.
			serverConnection.close();
			stopped = true;

			ProtocolServer ps = null;
			synchronized (lock) {
				// Wakes run if it is waiting for a free session slot, so it sees stopped and
				// exits.
				lock.notifyAll();
			}
			// Each session is taken out under the vector's lock and its connection is closed
			// outside it. The size is rechecked inside the lock because a session can remove
			// itself in the meantime.
			while(sessions.size() > 0){
				try{
					synchronized(sessions){
						if (sessions.size() > 0) {
							ps = (ProtocolServer) sessions.firstElement();
							sessions.removeElementAt(0);
						}
					}
				}catch (NoSuchElementException nsee) {
					ps = null;
				}
				if(ps != null){
					ps.getConnection().close();
				}
			}
		}
	}

	public abstract ProtocolServer createSession(LocalMessageProtocolConnection connection);

	public final void removeSession(ProtocolServer session) {
		// The removal is followed by notifyAll under the lock, so a waiting accept loop can take
		// the next connection.
		sessions.removeElement(session);
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public void run() {
		while (!stopped) {
			try {
				// A limit of -1 would skip the wait and accept without bound.
				if (maxConnections != -1 && sessions.size() >= maxConnections) {
					synchronized (lock) {
						try {
							// Rechecked under the lock, so a removeSession or stop that ran after
							// the outer check is seen here. Otherwise the loop would wait for a
							// notify that had already happened.
							if (!stopped && sessions.size() >= maxConnections) {
								lock.wait();
							}
						} catch (InterruptedException e) {
						}
					}

				} else {
					// An IOException from here (the server connection failed or was closed) ends the loop.
					LocalMessageProtocolConnection connection = serverConnection.acceptAndOpen();
					ProtocolServer ps = createSession(connection);
					// The session is registered before its thread starts, so a removeSession
					// called from that thread finds it.
					sessions.addElement(ps);
					new Thread(ps).start();
				}
			} catch (IOException ioe) {
				return;
			} catch (RuntimeException re) {
				throw re;
			}
		}
	}

	protected final Vector getSessions() {
		return sessions;
	}
}
