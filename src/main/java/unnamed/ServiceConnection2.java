/*
 * Base client for a named service over a LocalMessageProtocolConnection, mixing request/response
 * calls with pushed events. open connects once, negotiates the protocol version if one was given,
 * and starts run on a reader thread. The reader parses each message as an "event" element. Names
 * listed in eventNames are handed to a MessageDispatcher on its own thread. Any other name is
 * delivered to the caller waiting in sendAndWait, through the response and error fields guarded by
 * responseLock. sendAndWait and releaseWaiter call wait and notifyAll on responseLock, so callers
 * must hold that monitor. closeConnection wakes any waiter and stops the event worker.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

import salib.nokia.mid.s40.io.Connector;

public abstract class ServiceConnection2 implements Runnable
{
	protected ServiceConnection2(String serviceName, String versions, String[] eventNames)
	{
		this.serviceName = serviceName;
		this.protocolVersions = versions;
		this.eventNames = eventNames;
		initState();
	}
	
	private void initState()
	{
		connectionLock = new Object();
		responseLock = new Object();
		response = null;
		expectedMethod = null;
		pendingError = null;
		pendingServiceError = null;
	}
	
	protected final void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}
	
	protected void open() throws IOException
	{
		synchronized (this)
		{
			// open does nothing while a connection exists, so repeated calls start only one reader
			// thread.
			if (connection != null)
				return;
			
			initState();
			
			try {
				// The salib Connector is used when that class is present; otherwise
				// ConnectionHelper opens the connection.
				Class.forName("salib.nokia.mid.s40.io.Connector");
				connection = (LocalMessageProtocolConnection) Connector.open(serviceName, 3, true);
			} catch (ClassNotFoundException e) {
				connection = ConnectionHelper.openConnection(serviceName);
			}
			
			if (protocolVersions != null) {
				negotiatedVersion = ProtocolMessages.negotiateProtocolVersion(connection, protocolVersions);
				
				if (negotiatedVersion == null) {
					closeConnection();
					throw new IOException("no supported protocol version found");
				}
				
				// keep only "major.minor"
				int ds = negotiatedVersion.indexOf('.');
				// The cut is made at the second dot: "1.2.3" becomes "1.2", while "1.2" and "2"
				// have no second dot and stay as they are before parsing.
				ds = negotiatedVersion.indexOf('.', ds + 1);
				if (ds != -1)
					negotiatedVersion = negotiatedVersion.substring(0, ds);
	
				version = Double.parseDouble(negotiatedVersion);
			}
			
			new Thread(this).start();
		}
	}
	
	public final double getVersion()
	{
		return version;
	}
	
	protected void closeConnection()
	{
		 synchronized (connectionLock)
		 {
			 if (connection != null)
			 {
				 ConnectionHelper.closeConnection(connection);
				 connection = null;
				 // Clearing expectedMethod and notifying lets a caller blocked in sendAndWait
				 // return instead of waiting out its timeout.
				 synchronized (responseLock)
				 {
					 expectedMethod = null;
					 responseLock.notifyAll();
				 }
			 }
			 
			if (eventWorker != null)
				eventWorker.stop();
		 }
	}

	protected final void checkConnected() throws IOException
	{
		if (connection == null)
			throw new IOException("Connection closed");
	}
	
	protected final void send(byte[] request) throws IOException
	{
		int length = request.length;
		checkConnected();
		connection.send(request, 0, length);
	}
	
	protected final BinaryXmlReader sendAndWait(String methodName, byte[] request) throws IOException, ParseException
	{
		send(request);
		
		expectedMethod = methodName;
		try {
			// This waits at most 5 seconds on responseLock. Without holding that monitor, wait
			// throws IllegalMonitorStateException.
			responseLock.wait(5000);
		} catch (InterruptedException e) { }
		
		try {
			// If nothing arrived, a closed connection is reported as "Connection closed";
			// otherwise the call fails with a receive timeout.
			if (response == null && pendingError == null && pendingServiceError == null)
			{
				checkConnected();
				pendingError = new IOException("Receive timeout");
			}
			
			// A service error is thrown before an I/O error when both are set.
			if (pendingServiceError != null)
				throw pendingServiceError;
			if (pendingError != null)
				throw pendingError;
			
			return response;
		} finally {
			// The fields are cleared on every exit, so a stale result cannot leak into the next
			// call.
			response = null;
			pendingServiceError = null;
			pendingError = null;
		}
	}
	
	protected final void releaseWaiter()
	{
		expectedMethod = null;
		// notifyAll also wakes the reader thread waiting after a delivery, so it can reuse its
		// message sooner.
		responseLock.notifyAll();
	}

	protected void onMessage(byte[] bytes) throws IOException, ParseException { }

	public void run()
	{
		LocalMessageProtocolMessage message = null;
		
		while (connection != null)
		{
			// A single message object is created once and reused for every receive, which is why
			// the reader waits after handing a response over.
			if (message == null)
				message = connection.newMessage(null);
			
			try {
				connection.receive(message);
				
				BinaryXmlReader reader = new BinaryXmlReader(message.getData(), 0, message.getLength());
				reader.readElementOfType("event", 14);
				String methodName = reader.readElementByName("name").getPath();
				
				synchronized (connectionLock)
				{
					// The check is repeated under connectionLock because closeConnection may have
					// run while receive was blocked.
					if (connection == null)
						break;
					
					if (eventNames != null)
					{
						boolean isEvent = false;
						for (String evt : eventNames) {
							if (evt.equalsIgnoreCase(methodName)) {
								isEvent = true;
								break;
							}
						}
						
						if (isEvent)
						{
							// The event worker and its thread are created on the first matching
							// event only.
							if (eventWorker == null) {
								eventWorker = new MessageDispatcher(this);
								new Thread(eventWorker).start();
							}
							eventWorker.enqueue(message);
							continue;
						}
					}
				}
				
				synchronized (responseLock)
				{
					// A non-event message that arrives when no call is waiting is dropped.
					if (expectedMethod == null)
						continue;
					
					if (expectedMethod.equalsIgnoreCase(methodName)) {
						response = reader;
						
						responseLock.notifyAll();
						
						// wait up to 5 seconds before the message is reused, giving
						// the caller time to pick up the response
						if (connection != null) {
							try {
								responseLock.wait(5000);
							} catch (InterruptedException e) { }
						}
					}
					else
						throw new ParseException("[ServiceConnection.run] Invalid method name '"+methodName+"', should have been '"+expectedMethod+"'");
				}
			} catch (ParseException pe) {
				synchronized (responseLock) {
					// After an error is stored, the reader waits up to 5 seconds so the waiting
					// caller can pick it up before the next message is read.
					pendingServiceError = pe;
					responseLock.notifyAll();
					try {
						responseLock.wait(5000);
					} catch (InterruptedException e) { }
				}
			} catch (IOException ioe) {
				synchronized (responseLock) {
					pendingError = ioe;
					responseLock.notifyAll();
					try {
						responseLock.wait(5000);
					} catch (InterruptedException e) { }
				}
			} catch (Exception ge) {
				synchronized (responseLock) {
					pendingError = new IOException(ge.toString());
					responseLock.notifyAll();
					try {
						responseLock.wait(5000);
					} catch (InterruptedException e) { }
				}
			}
		}
	}
	
	private String serviceName;
	private String protocolVersions;
	private String negotiatedVersion;
	private double version;
	private LocalMessageProtocolConnection connection;
	private String[] eventNames;
	private Object connectionLock;
	
	private MessageDispatcher eventWorker;
	
	/**
	 * This lock is protected so subclasses can synchronize on it around sendAndWait and
	 * releaseWaiter.
	 */
	protected Object responseLock;
	private String expectedMethod;
	private BinaryXmlReader response;
	private IOException pendingError;
	private ParseException pendingServiceError;
}
