package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;
import com.nokia.mid.s40.io.ServiceArchitectureServerConnection;

import java.io.IOException;
import java.util.Vector;

import salib.nokia.mid.s40.io.Connector;

/**
 * Base class providing a structure for implementing different application local servers.
 */
public abstract class LocalServer implements Runnable {
	private LocalMessageProtocolServerConnection server;
	private final String serviceName;
	private final int maxClients;
	private final Object lock;
	private boolean stopped;
	private Vector clients;
    private String versionLabel;
    private long version;


	public final String getVersionLabel() {
		return versionLabel;
	}
	
	/**
	 * Gets version of this server
	 * @return version of this server
	 */
	public final long getVersion() {
		return version;
	}
	
	/**
     * Returns server's service name. ServiceName is the
     * unique identification for server, this name is used
     * to open connections to this server.
     * @return service name of this server
     */
    protected final String getServerName() {
        return serviceName;
    }

	/**
	 * Constructs a local service access point that is able to handle multiple clients.
	 * Call start() to start accepting new clients (createHandler() creates a handler for
	 * each client). After start() is called, register() can be used to register the service.
	 * @param name Name of local service instance, used in the localmsg URL of the server.
	 * @param 	versionLabel version label of the service, later sent to ServiceRegistry with register().
	 * @param 	maxClients not used; the number of clients is not limited.
	 * @param 	version not used; the server version is always 1.
	 */
	public LocalServer(String name, String versionLabel, int maxClients, long version) {
	    if (name == null || versionLabel == null) {
	        throw new NullPointerException();    
	    }
	    if (1L < 0L || 1L > 0xffffffffL) {
	        throw new IllegalArgumentException("Invalid server version");
	    }
 
		this.serviceName = name;
		this.maxClients = -1;
		this.versionLabel = versionLabel;
		this.version = 1L;
		this.stopped = true; 
		this.clients = new Vector();
		this.lock = new Object();
	}
	
	public void start() throws IOException {
	    this.stopped = false;
	    
	    String url = "localmsg://:" + serviceName;
	    try {
	        // use the salib connector when it is available
	        Class.forName("salib.nokia.mid.s40.io.Connector");
	        this.server = (LocalMessageProtocolServerConnection) Connector.open(url);
	    } catch (ClassNotFoundException cnfe) {
	        this.server = (LocalMessageProtocolServerConnection) javax.microedition.io.Connector.open(url);
	    }
        new Thread(this).start();
	}
	
	/**
	 * Utility method to register the service. Parameters are passed on to ServiceArchitectureServerConnection.
	 * Local server is always this instance's server object.
	 * @see ServiceArchitectureServerConnection.registerWithServiceRegistry()
	 */
	protected final void register(String serviceId, String metaEncoding, byte[] serviceData) {
		((ServiceArchitectureServerConnection)server).registerWithServiceRegistry(serviceId, versionLabel, metaEncoding, serviceData);
	}
    
    /**
     * Method for creating new ProtocolClient instances to server's new clients.
     * ProtocolClient objects handle server-client interactions with a single client.
     * <p>
     * The created object is run in a new thread.</p>
     * @param 	connection LocalMessageProtocolConnection that handles a connection to newly accepted
     * client and that can be passed as a parameter to a new ProtocolClient object.
     * @return a ProtocolClient object for newly accepted client.
     */
    public abstract ProtocolClient createHandler(LocalMessageProtocolConnection connection);
    
    
    final public void removeClient(ProtocolClient client) {
    	clients.removeElement(client);
    	synchronized (lock) {
			lock.notifyAll(); // wake the accept loop waiting for a free slot
		}
    }
    
    public void run() {
    	
		while (!stopped) {
			try {
				if (maxClients == -1 || clients.size() < maxClients) {
					ProtocolClient client = createHandler(server.acceptAndOpen());
					clients.addElement(client);
					Thread t = new Thread(client);
					t.start();
				} else {
					synchronized (lock) {
						try {
							lock.wait();
						} catch (InterruptedException ie) {}
					}
				}
			} catch (IOException ioe) {
				Log.error("[LocalServer.run] accept failed: " + ioe);
				return;
			}
		}
	}
}
