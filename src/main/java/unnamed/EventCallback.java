package unnamed;

/**
 * Receives upload events: the event type, its cause and the entry concerned.
 */
public interface EventCallback {
	void handle(byte type, byte cause, UploadEntry entry);

	void finish();
}
