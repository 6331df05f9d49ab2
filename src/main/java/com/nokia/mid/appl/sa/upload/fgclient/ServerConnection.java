/*
 * Client side of a local message channel to the background upload MIDlet. checkConnected lazily
 * creates a shared instance and connects it with retries. Each outgoing request is built with
 * BebWriter: beginTransaction opens an "event" array holding the event name and a transaction id
 * from nextId, the request adds its own fields and closes the struct, then request sends the bytes
 * and checkStatus reads the reply. Incoming events arrive in onEvent and are dispatched by name to
 * a static UploadStatusListener set through setListener. Events that arrive while no listener is
 * set are parsed and dropped.
 */
package com.nokia.mid.appl.sa.upload.fgclient;

import java.io.IOException;

import unnamed.BebWriter;
import unnamed.BinaryXmlReader;
import unnamed.Log;
import unnamed.ParseException;
import unnamed.ServiceConnection;
import unnamed.UploadKeys;

/**
 * The constructor is private, so checkConnected is the only way to obtain an instance.
 */
public final class ServerConnection extends ServiceConnection {

    /**
     * Listener for potential messages from server side.
     */
    private static UploadStatusListener listener;
    
    private static final String uri = "localmsg://nokia.flickrupload";
    /**
     * Keys passed to the service connection.
     */
    private static final String[] serverFlags = UploadKeys.uploadKeys;
    
    /**
     * Created on the first checkConnected call and kept for the rest of the run.
     */
    private static ServerConnection instance = null;
    
    /**
     * Returns the shared connection if it could be connected, otherwise null.
     */
    public static ServerConnection checkConnected(){
    	if(instance == null){
    		instance= new ServerConnection();
    	}
    	// A connect is attempted on every call, not only the first. Null means all ten attempts
    	// failed.
    	if(instance.connectWithRetries())
    		return instance;
    	else
    		return null;
    }


    /**
     * Tries up to ten times to connect, waiting 300 ms between attempts.
     */
    private boolean connectWithRetries()
    {
    	
    	// Worst case is ten failed attempts, each followed by a 300 ms wait, so about 3 seconds
    	// plus connect time.
    	boolean result = false;
    	for (int t = 0; t < 10; t++) {
    	    try {
    	        instance.connect();
    	        result = true;
    	        break;
    	    } catch (IOException e) {
    	        Log.debug("[ServerConnection.connect] error opening server " + e);
    	        // wait needs the object's monitor; here it serves only as a timed pause between
    	        // attempts.
    	        synchronized (this) {
    	            try {
    	                wait(300L);
    	            } catch (Exception ignore) {
    	            }
    	        }
    	    }
    	}    	    
    	if (result)
    	{
            Log.debug("[ServerConnection.connect] connected to BG MIDlet ");
    	}
    	
    	
    	return result;
    }
    
    
    

    /**
     * Creates a conversant capable of talking to flickr client server side.
     */
    private ServerConnection() {
        super(uri, "1.0", serverFlags);
    }

    /**
     * Elements are read in a fixed order: the event array, name, trans_id, then fields specific to
     * the event name, then the closing element. This order must match what the sender writes, or
     * the reader falls out of step.
     */
    protected final void onEvent(byte[] data) {
        BinaryXmlReader parser = new BinaryXmlReader(data, 0, data.length);
        parser.readElementOfType("event", 14);
        String eventName = parser.readElementOfType("name",
                13).getPath();
        // The value is discarded, but the element must still be read to advance the parser.
        parser.readElementOfType("trans_id",
                5).getIntValue();
        if (eventName.equalsIgnoreCase("file_uploaded")) {
            int entryId =
                    parser.readElementOfType("entry_id", 5).getIntValue();
            if (listener != null) {
                listener.onFileUploaded(entryId);
            }
        } else if (eventName.equalsIgnoreCase("entry_uploaded")) {
            int entryId =
                    parser.readElementOfType("entry_id", 5).getIntValue();
            String status =
                    parser.readElementOfType("status",
                            10).getString();
            int errorCode =
                    parser.readElementOfType("error_code",
                            6).getIndex();
            if (listener != null) {
                listener.onEntryUploaded(entryId, status, errorCode);
            }
        } else if (eventName.equalsIgnoreCase("bytes_uploaded")) {
            int entryId =
                    parser.readElementOfType("entry_id", 5).getIntValue();
            long bytesUploaded =
                    parser.readElementOfType("bytes_uploaded",
                            7).getUnsignedLong();
            if (listener != null) {
                listener.onBytesUploaded(entryId, bytesUploaded);
            }
        } else if (eventName.equalsIgnoreCase("uploading_entry_info")) {
            int entryId =
                    parser.readElementOfType("entry_id", 5).getIntValue();
            int filesUploaded =
                    parser.readElementOfType("files_uploaded",
                            5).getIntValue();
            if (listener != null) {
                listener.onUploadingEntryInfo(entryId, filesUploaded);
            }

        } else {
            Log.debug("[ServerConnection.handleEvent] unsupported event "
                    + eventName);
        }
        // Type -2 consumes the end of the event array opened above.
        parser.readElementOfType("event", -2);
    }

    /**
     * Notifies the background MIDlet that the UI is closing.
     */
    public final void notifyUIClosed() {
        Log.debug("[ServerConnection.notifyUIClosed]"
                + " UI is closing ");

        BebWriter writer = new BebWriter();

        try {
            // ui_closed carries no fields beyond the header. Every exception is swallowed here,
            // and no reconnect is attempted.
            int transactionId = beginTransaction(writer, "ui_closed");
            writer.endStruct();

            byte[] pack = writer.toByteArray();
            BinaryXmlReader parser = request(pack, transactionId);
            checkStatus(parser);
        } catch (Exception e) {
            Log.debug("[ServerConnection.notifyUIClosed] error with message " + e);
        }

    }

    /**
     * Sent when a new upload entry is created
     * 
     * @param bytes
     *            : bytes for newly created entry
     * @return true if the operation is successful
     */
    public final boolean notifyNewEntry(byte[] bytes) {
        Log.debug("[ServerConnection.notifyNewEntry]"
                + " new entry is being sent to BG ");

        BebWriter writer = new BebWriter();

        try {
            int transactionId =
                    beginTransaction(writer, "new_entry_created");
            // The caller's entry bytes are passed as a single entry_object field.
            writer.writeBytes("entry_object", bytes);
            writer.endStruct();

            byte[] pack = writer.toByteArray();
            BinaryXmlReader parser = request(pack, transactionId);

            // False when the reply status is anything other than OK.
            return checkStatus(parser);
        } catch (IOException e) {
            Log.debug("[ServerConnection.notifyNewEntry] IOException happened ");
            // After an IOException the request is not resent; the method reconnects for later
            // calls and returns false.
            connectWithRetries();
        } catch (ParseException e) {
            Log.debug("[ServerConnection.notifyNewEntry] error with message " + e);
        }

        return false;
    }

    /**
     * Requests a state change for an upload entry. The entry is always set to
     * state -5; the requested state is not used.
     * 
     * @param id
     *            upload entry ID.
     * @param newstate
     *            requested state
     * @return true if the operation is successful
     */
    public final boolean updateEntryState(int id, int newstate) {
        Log.debug("[ServerConnection.updateEntryState]"
                + " change upload entry " + id + " to state " + (-5));

        BebWriter writer = new BebWriter();

        try {
            int transactionId =
                    beginTransaction(writer, "change_entry_state");
            writer.writeUShort("entry_id", id);
            writer.writeInt("state", -5);
            writer.endStruct();

            byte[] pack = writer.toByteArray();
            BinaryXmlReader parser = request(pack, transactionId);
            return checkStatus(parser);
        } catch (IOException e) {
            Log.debug("[ServerConnection.changeEntryState] IOException happened ");
            connectWithRetries();
        } catch (ParseException e) {
            Log.debug("[ServerConnection.updateEntryState] error with message " + e);
        }

        return false;
    }

    /**
     * Sent when UI starts loading upload entries
     */
    public final void notifyStartLoadingEntry() {
        Log.debug("[ServerConnection.notifyStartLoadingEntry]"
                + " start to load upload entries ");

        BebWriter writer = new BebWriter();

        try {
            int transactionId =
                    beginTransaction(writer, "start_loading_entry");
            writer.endStruct();

            byte[] pack = writer.toByteArray();
            BinaryXmlReader parser = request(pack, transactionId);
            checkStatus(parser);
        } catch (IOException e) {
            Log.debug("[ServerConnection.notifyStartLoadingEntry] IOException happened ");
            connectWithRetries();
        } catch (ParseException e) {
            Log.debug("[ServerConnection.notifyStartLoadingEntry] error with message " + e);
        }
    }

    /**
     * Sent when UI has just finished loading upload entries
     */
    public final void notifyStopLoadingEntry() {
        Log.debug("[ServerConnection.notifyStopLoadingEntry]"
                + " stop to load upload entries ");

        BebWriter writer = new BebWriter();

        try {
            int transactionId =
                    beginTransaction(writer, "stop_loading_entry");
            writer.endStruct();

            byte[] pack = writer.toByteArray();
            BinaryXmlReader parser = request(pack, transactionId);
            checkStatus(parser);
        } catch (IOException e) {
            Log.debug("[ServerConnection.notifyStopLoadingEntry] IO Exception happened");
            connectWithRetries();
        } catch (ParseException e) {
            Log.debug("[ServerConnection.notifyStopLoadingEntry]"
                    + " error with message " + e);
        }

    }

    /**
     * Checks that the reply status is "OK".
     */
    private static boolean checkStatus(BinaryXmlReader parser) {
        // A null status also yields false, because equalsIgnoreCase(null) returns false.
        String status =
                parser.readElementOfType("status", 10).getString();
        boolean result = "OK".equalsIgnoreCase(status);

        if (!result) {
            Log.debug("[ServerConnection.checkMessage]"
                    + " status is fail");
        }

        return result;
    }


    /**
     * The caller must write its own fields and then call endStruct. The returned id is passed to
     * request with the packed bytes.
     */
    private int beginTransaction(BebWriter writer, String event) {
        // nextId returns a long, which is narrowed to int both for the header and for the return
        // value.
        long transactionId = nextId();
        writer.beginArray("event");
        writer.writeTypedString("name", event);
        writer.writeUShort("trans_id", (int) transactionId);
        return (int) transactionId;
    }

    
    public final void disconnect(){
    	// The shared instance is kept after disconnecting, so a later checkConnected reconnects
    	// the same object.
    	super.disconnect();
    }

    /**
     * The listener is static and shared by all callers; null stops dispatch to a listener, though
     * events are still parsed.
     */
    public static void setListener(UploadStatusListener listener) {
        ServerConnection.listener = listener;
    }

}
