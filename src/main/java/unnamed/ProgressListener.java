/*
 * Callback that receives the event and error codes for an upload entry.
 */
package unnamed;

public interface ProgressListener
{
    public void onProgress (byte eventType, byte errorType, UploadEntry entry);
    
}
