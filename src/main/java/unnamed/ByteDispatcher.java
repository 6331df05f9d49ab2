package unnamed;

import java.util.Vector;

/**
 * Small single-consumer worker thread that queues incoming byte frames and
 * hands them, in arrival order, to a {@link ServiceConnection} on its own
 * thread, so the caller of {@link #enqueue} never waits for the processing.
 */
final class ByteDispatcher implements Runnable
{

    private Vector            messages;
    private boolean           running;
    private final ServiceConnection sink;

    /**
     * @param sink the connection whose {@code onEvent(byte[])} every dequeued
     *             frame is delivered to, in arrival order.
     */
    public ByteDispatcher(final ServiceConnection sink)
    {
        this.sink = sink;
        this.running = true;
        this.messages = new Vector();
    }

    /**
     * Queues a frame for the worker thread and returns; all processing happens
     * on {@link #run}'s thread.
     */
    public final synchronized void enqueue(final byte[] array)
    {
        if (this.running)
        {
            // The array is queued as is, not copied, so the caller must not change it after this
            // call. Frames arriving after stop() are dropped.
            this.messages.addElement(array);
            this.notifyAll();
        }
    }

    @Override
    public final void run()
    {
        // The outer loop waits for frames; the inner loop drains every frame
        // queued since the last wakeup before waiting again.
        while (this.running)
        {
            synchronized (this)
            {
                if (this.running && this.messages.size() == 0)
                {
                    try
                    {
                        // There is no timeout, so only enqueue() or stop() wakes the thread.
                        this.wait();
                    }
                    catch (InterruptedException ex) {}
                }
            }
            while (this.running && this.messages.size() > 0)
            {
                // Takes the oldest first, matching arrival order.
                final byte[] array = (byte[])this.messages.elementAt(0);
                this.messages.removeElementAt(0);
                try
                {
                    this.sink.onEvent(array);
                }
                catch (Exception ex2) {}
            }
        }
    }

    /**
     * Stops the consumer loop at the next wakeup; frames still queued when
     * this is called are not delivered.
     */
    public final void stop()
    {
        // Cleared before the notify so the woken loop exits.
        this.running = false;
        synchronized (this)
        {
            this.notifyAll();
        }
    }
}
