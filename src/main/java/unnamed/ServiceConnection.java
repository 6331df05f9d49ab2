/*
 * Keeps one local-message-protocol connection to a named service and carries both request/reply
 * traffic and unsolicited events over it. connect opens the connection, negotiates a protocol
 * version when a version list was given, and then starts a reader thread running run. request
 * sends a message and waits up to five seconds while run matches the reply to the waiting caller
 * through pendingRequests, using the trans_id or discovery_id element. Messages whose event name
 * is in supportedEvents are queued to a ByteDispatcher worker instead. disconnect closes the
 * connection, wakes every waiting request and stops the worker.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Enumeration;

import salib.nokia.mid.s40.io.Connector;

public class ServiceConnection implements Runnable {

    private String serviceName;
    private String versionList;
    private String negotiatedVersion;
    private LocalMessageProtocolConnection connection;
    private String[] supportedEvents;
    private ByteDispatcher eventWorker;
    /**
     * Maps each request id to its waiter object. run swaps the value for the reply reader, which
     * is how requestWithTimeout tells a reply from a timeout.
     */
    private SortedHashtable pendingRequests = new SortedHashtable();
    /**
     * Ids start at 0 and grow by one per nextId call, under the object lock.
     */
    private long idCounter = 0L;

    protected ServiceConnection(String serviceName, String versionList, String[] supportedEvents) {
        this.serviceName = serviceName;
        this.versionList = versionList;
        this.supportedEvents = supportedEvents;
    }

    private void checkConnected() throws IOException {
        if(this.connection == null) {
            throw new IOException("ServiceConnection closed");
        }
    }

    /**
     * Does nothing if already connected. Checked exceptions from opening or negotiating escape
     * through sneakyThrow; only IOException is expected.
     */
    protected final synchronized void connect() throws IOException {
        try {
            if(this.connection != null) {
                return;
            }

            // the salib connector is used when it is available
            boolean connectorAvailable;
            try {
                Class.forName("salib.nokia.mid.s40.io.Connector");
                connectorAvailable = true;
            } catch (ClassNotFoundException e) {
                connectorAvailable = false;
            }

            if(connectorAvailable) {
                this.connection = (LocalMessageProtocolConnection)Connector.open(this.serviceName, 3, true);
            } else {
                this.connection = ConnectionHelper.openConnection(this.serviceName);
            }

            // Negotiation receives directly on the connection, so it runs before the reader thread
            // is started; otherwise run could take the version reply.
            if(this.versionList != null) {
                this.negotiatedVersion = ProtocolMessages.negotiateProtocolVersion(this.connection, this.versionList);
                if(this.negotiatedVersion == null) {
                    this.disconnect();
                    throw new IOException("no supported protocol version found");
                }

                // Keeps only major.minor: "1.3.2" becomes "1.3", while "1.3" has no second dot and
                // stays as is.
                int firstDot = this.negotiatedVersion.indexOf('.');
                int secondDot;
                if((secondDot = this.negotiatedVersion.indexOf('.', firstDot + 1)) != -1) {
                    this.negotiatedVersion = this.negotiatedVersion.substring(0, secondDot);
                }

                // fails with NumberFormatException if the version is not numeric
                Double.parseDouble(this.negotiatedVersion);
            }

            (new Thread(this)).start();
        } catch (Throwable thrown) {
            // Any failure closes what was opened, so a later connect starts from scratch.
            this.disconnect();
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Nulling the connection ends run's loop. Each waiter is removed before it is woken, so
     * requestWithTimeout finds no reply and throws "ServiceConnection closed" rather than a
     * timeout.
     */
    protected void disconnect() {
        if(this.connection != null) {
            ConnectionHelper.closeConnection(this.connection);
            this.connection = null;
            Enumeration keys = this.pendingRequests.keys();

            while(keys.hasMoreElements()) {
                Object waiter;
                if((waiter = this.pendingRequests.remove(keys.nextElement())) != null) {
                    synchronized(waiter) {
                        waiter.notifyAll();
                    }
                }
            }
        }

        if(this.eventWorker != null) {
            this.eventWorker.stop();
            this.eventWorker = null;
        }

    }

    private synchronized void send(byte[] data, int offset, int length) throws IOException {
        this.checkConnected();
        this.connection.send(data, 0, length);
    }

    protected final synchronized long nextId() {
        return this.idCounter++;
    }

    protected void onEvent(byte[] data) {
    }

    protected final BinaryXmlReader request(byte[] data, long requestId) throws IOException {
        return this.requestWithTimeout(data, requestId, 5000L);
    }

    /**
     * The waiter is registered before sending so that a fast reply finds it. The send happens
     * while holding the waiter's lock, and run must take that lock to store the reply and notify,
     * so the notification cannot come before the wait starts. An interrupt ends the wait early and
     * is handled like a timeout.
     */
    private BinaryXmlReader requestWithTimeout(byte[] data, long requestId, long timeout) throws IOException {
        this.checkConnected();
        Object waiter = new Object();
        Long key = new Long(requestId);
        this.pendingRequests.putOrdered(key, waiter, true);
        synchronized(waiter) {
            this.send(data, 0, data.length);

            try {
                waiter.wait(timeout);
            } catch (InterruptedException e) {
            }
        }

        Object response;
        // Removal returns the reader when run stored one, or the waiter itself after a timeout.
        if((response = this.pendingRequests.remove(key)) != null && response instanceof BinaryXmlReader) {
            return (BinaryXmlReader)response;
        } else {
            this.checkConnected();
            throw new IOException("Request timed out");
        }
    }

    public void run() {
        // The connection is captured once. The loop ends when disconnect nulls the field (or a
        // reconnect replaces it) or a receive fails.
        LocalMessageProtocolConnection activeConnection = this.connection;
        LocalMessageProtocolMessage message = null;
        if(activeConnection != null) {
            message = activeConnection.newMessage(null);
        }

        while(activeConnection != null && this.connection == activeConnection) {
            try {
                activeConnection.receive(message);
            } catch (IOException e) {
                if(this.connection == activeConnection) {
                    this.disconnect();
                }
                return;
            }

            try {
                // The message object is reused by the next receive, so its bytes are copied before
                // being parsed or queued.
                byte[] data = new byte[message.getLength()];
                System.arraycopy(message.getData(), 0, data, 0, data.length);
                BinaryXmlReader reader = new BinaryXmlReader(data);
                String eventName = readEventName(reader);
                // Checked again after parsing, so a message that arrives while the connection
                // changes is not dispatched.
                if(this.connection != activeConnection) {
                    return;
                }

                boolean isEvent = false;
                // Event names are matched ignoring case; with a null list every message goes down
                // the reply path.
                if(this.supportedEvents != null) {
                    for(int i = 0; i < this.supportedEvents.length; ++i) {
                        if(this.supportedEvents[i].equalsIgnoreCase(eventName)) {
                            isEvent = true;
                            break;
                        }
                    }
                }

                if(isEvent) {
                    if(this.eventWorker == null) {
                        this.eventWorker = new ByteDispatcher(this);
                        (new Thread(this.eventWorker)).start();
                    }

                    this.eventWorker.enqueue(data);
                } else {
                    // Scans forward for a trans_id or discovery_id element, and stops with no id
                    // at an event element of type -2.
                    Element idElement;
                    String elementName;
                    do {
                        elementName = (idElement = reader.readElement()).getName();
                        if("event".equalsIgnoreCase(elementName) && idElement.getType() == -2) {
                            idElement = null;
                            break;
                        }
                    } while(!"trans_id".equalsIgnoreCase(elementName) && !"discovery_id".equalsIgnoreCase(elementName));

                    Long requestId;
                    if(idElement == null) {
                        requestId = null;
                    } else {
                        long value;
                        // Types 2, 4, 5 and 7 are read through their matching getters; any other
                        // type throws ParseException, which drops the message.
                        switch(idElement.getType()) {
                            case 2:
                                value = idElement.getInt();
                                break;
                            case 4:
                                value = idElement.getShort();
                                break;
                            case 5:
                                value = idElement.getIntValue();
                                break;
                            case 7:
                                value = idElement.getUnsignedLong();
                                break;
                            default:
                                throw new ParseException("Invalid element type");
                        }

                        requestId = new Long(value);
                    }

                    // without an id the reply goes to the oldest pending request
                    if(requestId == null) {
                        // Scanning consumed the message, so it is parsed again up to the event
                        // name. With an id, the reader handed over stays just after the id
                        // element.
                        reader = new BinaryXmlReader(data);
                        readEventName(reader);
                        requestId = (Long)this.pendingRequests.pollKey();
                    }

                    Object waiter;
                    // Replies for ids that timed out or were never registered find no waiter and
                    // are dropped.
                    if((waiter = this.pendingRequests.get(requestId)) != null) {
                        synchronized(waiter) {
                            // The reply is stored under the waiter's lock, so the requester sees
                            // it once it wakes.
                            this.pendingRequests.putOrdered(requestId, reader, false);
                            waiter.notifyAll();
                        }
                    }
                }
            } catch (Exception e) {
                // malformed messages are dropped
            }
        }
    }

    /**
     * Leaves the reader just after the event's name element, the position in which a no-id reply
     * is handed over.
     */
    private static String readEventName(BinaryXmlReader reader) {
        reader.readElementOfType("event", 14);
        return reader.readElementByName("name").getPath();
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
