package unnamed;

import org.junit.Test;

/** F10: the client's queue takes the background server's upload results. */
public class UploadQueueTest {
    /** A failure with code -2 for an upload id no longer in the queue is ignored. */
    @Test
    public void failureForEntryNoLongerQueuedIsIgnored() {
        new UploadQueue().onEntryUploaded(7, "failed", -2);
    }
}
