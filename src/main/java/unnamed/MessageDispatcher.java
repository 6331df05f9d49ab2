package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.util.Vector;

/**
 * Small single-consumer worker thread that hands incoming {@link LocalMessageProtocolMessage}
 * payloads to a {@link ServiceConnection2} one at a time, on its own thread
 * rather than the one that receives the message.
 *
 * <p>The idle loop waits at most 5 seconds before checking the queue again.
 */
final class MessageDispatcher implements Runnable
{
    /**
     * FIFO of message payloads awaiting delivery to the handler.
     */
    private Vector      messages;
    /**
     * Allows {@link #stop()} to signal shutdown without interrupting a
     * delivery; the run loop re-checks it between messages so the current
     * delivery is allowed to finish first.
     */
    private boolean     running;
    private final ServiceConnection2 handler;

    /**
     * @param handler receives every dequeued message, on this worker's thread
     *                (never on the thread {@link #enqueue} was called from).
     */
    public MessageDispatcher(final ServiceConnection2 handler)
    {
        this.handler = handler;
        this.running = true;
        this.messages = new Vector();
    }

    /**
     * Copies the incoming payload out of the message's buffer and queues the
     * copy.
     */
    public final synchronized void enqueue(final LocalMessageProtocolMessage localMessageProtocolMessage)
    {
        // Messages arriving after stop() are dropped.
        if (this.running)
        {
            // Only the first getLength() bytes are taken, and the copy does not share the
            // message's array.
            final byte[] bytes = new byte[localMessageProtocolMessage.getLength()];
            System.arraycopy(localMessageProtocolMessage.getData(), 0, bytes, 0, bytes.length);
            this.messages.addElement(bytes);
            this.notify();
        }
    }

    @Override
    public final void run()
    {
        // The outer loop waits for messages; the inner loop drains every
        // message queued since the last wakeup before waiting again.
        while (this.running)
        {
            synchronized (this)
            {
                try
                {
                    if (this.messages.size() == 0)
                    {
                        // Waits up to 5000 ms; enqueue() or stop() wakes it sooner.
                        this.wait(5000L);
                    }
                }
                catch (InterruptedException ex) {}
            }
            while (this.running && this.messages.size() > 0)
            {
                // Takes the oldest first, so the handler sees messages in enqueue order.
                final byte[] array = (byte[])this.messages.elementAt(0);
                this.messages.removeElementAt(0);
                try
                {
                    this.handler.onMessage(array);
                }
                catch (Exception ex2) {}
            }
        }
    }

    public final void stop()
    {
        // Cleared before notifying so the woken loop sees it and exits.
        this.running = false;
        synchronized (this)
        {
            this.notifyAll();
        }
    }
}
