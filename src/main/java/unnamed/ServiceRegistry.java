package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class for accessing the Service Registry via local messages. 
 */
public final class ServiceRegistry extends ServiceConnection2 {
    /**
     * Discovery id to listener mappings.
     * Indexed by Integers.
     */
    private Hashtable listeners = new Hashtable();

    
    /**
     * Returns a new service registry object with its connection opened.
     */
    public static ServiceRegistry create() throws IOException {
        // The returned registry is already open.
        ServiceRegistry s = new ServiceRegistry();
        s.open();
        return s;
    }

    /**
     * Constructs an service registry object.
     */
    private ServiceRegistry() {
        super("localmsg://nokia.sa.service-registry",
              "1.0",
              NOTIFICATIONS);
    }

    /**
     * Opens the connection.
     */
    protected final void open() throws IOException {
        super.open(); 
    }

    public final void closeConnection() {
        super.closeConnection();
        // Closing also drops every registered listener.
        listeners.clear();
    }

    /**
     * Discovers services for the specified contract.
     * This method blocks until a response is received.
     * The discovery id used is always 1.
     *
     * @param localPart the service to discover
     * @param protocolVersions the accepted protocol versions, <code>null</code> for all
     * @param format not used
     * @param metadata not used
     * @param listener not used
     * @param sessionId not used
     * @return an array of available services, can be <code>null</code> if none was found
     * @exception IllegalArgumentException if the protocol versions or the discovery parameters are invalid.
     * @exception IOException if the response cannot be read or is unexpected.
     */
    public final synchronized ServiceInfo[] discover(String localPart,
        String protocolVersions, String format, byte[] metadata,
        Listener listener, int sessionId)
        throws IOException {
        // The discovery id is fixed at 1, so this range check always passes and the sessionId
        // argument is not used.
        final int discoveryId = 1;
        if (discoveryId < 0 || discoveryId > 255) {
            throw new IllegalArgumentException("Invalid session id");
        }
        checkConnected();

        ServiceInfo[] services;
        // Null becomes "*"; "*" is sent as given and any other value must be a valid version list.
        if (protocolVersions == null) {
            protocolVersions = ALL_PROTOCOL_VERSIONS;
        } else if (!ALL_PROTOCOL_VERSIONS.equals(protocolVersions) &&
            !ProtocolMessages.isValidVersionList(protocolVersions)) {
            throw new IllegalArgumentException("Invalid protocolVersions");
        }
        // Fields are written in this fixed order; notify_support is always false, and
        // metadata_encoding and metadata are always empty whatever format and metadata are passed.
        BebWriter bebWriter = new BebWriter();
        bebWriter.beginArray("event");
        bebWriter.writeTypedString("name", "Discovery");
        bebWriter.writeByte("discovery_id", discoveryId);
        bebWriter.writeBool("notify_support", false);
        bebWriter.writeString("service", localPart);
        bebWriter.writeString("protocol_versions",
            protocolVersions);
        bebWriter.writeString("metadata_encoding", "");
        bebWriter.writeBytes("metadata", new byte[0]);
        bebWriter.endStruct();

        byte[] bebMessage = bebWriter.toByteArray();
        // responseLock is held while waiting; releaseWaiter runs in finally so a failed or
        // mismatched reply still frees the waiter.
        synchronized (responseLock) {
            try {
                BinaryXmlReader reader = sendAndWait(
                    "Discovery", bebMessage);
                // The reply must echo the discovery id that was sent.
                if (reader.readElementByName("discovery_id")
                    .getInt() != discoveryId) {
                    throw new IOException("Session id mismatch");
                }
                String status = reader.readElementByName("status")
                    .getString();
                // Statuses are matched case-insensitively: Ok parses the list, possibly empty,
                // NoneFound gives null, Fail throws IllegalArgumentException and anything else
                // throws IOException.
                if (status.equalsIgnoreCase("Ok")) {
                    services = parseServices(reader);
                } else if (status.equalsIgnoreCase("Fail")) {
                    throw new IllegalArgumentException("Invalid discovery parameters");
                } else if (status.equalsIgnoreCase("NoneFound")) {
                    services = null;
                } else {
                    throw new IOException("Unexpected status: " + status);
                }
            } catch (ParseException e) {
                // Parse errors reach the caller as IOException.
                throw new IOException("Message error: " + e);
            } finally {
                releaseWaiter();
            }
        }
        return services;
    }

    /**
     * Parses one service entry.
     *
     * @param reader tells the XML reader to be used
     * @return the parsed service
     */
    private static ServiceInfo parseService(BinaryXmlReader reader) throws IOException {
        // Fields must come in this order: service, provider, metadata_encoding, metadata, then the
        // end of service_data.
        String localPart = reader.readElementByName("service")
            .getString();
        String providerUri = reader.readElementByName("provider")
            .getUrl();
        String metaFormat = reader.readElementByName(
            "metadata_encoding").getString();
        byte[] metadata = (byte[]) reader.readElementOfType(
            "metadata", 16).getArray(2);
        // Consumes the end of the service_data structure so the next read starts at the following
        // element.
        reader.readElementOfType("service_data", -2);
        // Empty metadata is reported as missing, and its encoding is dropped with it.
        if (metadata != null && metadata.length == 0)
        {
            // treat empty metadata as missing
            metadata = null;
            metaFormat = null;
        }
        return new ServiceInfo(localPart, providerUri, metaFormat, metadata);
    }

    /**
     * Parses array of services.
     *
     * @param reader tells the XML reader to be used
     * @return the parsed services
     * @exception IOException if the structure is invalid
     */
    private ServiceInfo[] parseServices(BinaryXmlReader reader)
        throws IOException {
        // Reads service_data structures until the end of service_datas; any other element throws.
        // An empty list gives a zero-length array, not null.
        reader.readElementOfType("service_datas", 16);
        Vector result = new Vector();
        boolean end = false;
        while (!end) {
            Element elem = reader.readElement();
            switch (elem.getType()) {
            case -2:
                // end of a structure
                if (elem.getName().equals("service_datas")) {
                    end = true;
                }
                break;

            case 14:
                // start of a structure
                if (!elem.getName().equals("service_data")) {
                    throw new IOException("Invalid structure");
                }
                ServiceInfo service = parseService(reader);
                result.addElement(service);
                break;

            default:
                throw new IOException("Invalid structure");
            }
        }
        ServiceInfo[] ret = new ServiceInfo[result.size()];
        result.copyInto(ret);
        return ret;
    }

    /**
     * Handles discovery notifications. The service data is parsed only
     * when a listener is registered for the discovery id.
     * Invalid messages are ignored.
     * @param bytes the message bytes
     */
    protected final void onMessage(byte[] bytes) {
        // Any exception, including one from a malformed message, is swallowed.
        try {
            BinaryXmlReader reader = new BinaryXmlReader(
                bytes, 0, bytes.length);
            reader.readElementOfType("event", 14);
            reader.readCheckedElement("name", 13,
                                      "DiscoveryNotify");
            int discoveryId = reader.readElementByName("discovery_id")
                .getInt();
            reader.readElementByName("register_op").getBoolean();

            // Listeners are keyed by the discovery id as an Integer.
            Listener listener = (Listener) listeners.get(
                new Integer(discoveryId));
            // The service data is parsed only when a listener exists for this discovery id.
            if (listener != null) {
                reader.readElementOfType("service_data", 14);
                parseService(reader);
            }
        } catch (Exception e) {
            // invalid messages are ignored.
        }
    }

    /* Accepted protocol versions. */
    private static final String ALL_PROTOCOL_VERSIONS = "*";
    // notifications handled by this connection.
    private static final String[] NOTIFICATIONS = new String[] {
        "DiscoveryNotify"
    };
}
