package unnamed;

import java.io.IOException;

/**
 * Worker thread that passes request payloads to a {@link ProtocolClient} one
 * at a time, off the thread that calls {@link #submit(byte[])}.
 *
 * <p>Only one request is processed at a time ({@link #busy}); submitting
 * another while one is in progress throws. An unknown method or bad message
 * data gets an error reply, and after any request that failed the client is
 * shut down.
 *
 * <p>When constructed with an initial payload, the worker processes only that
 * payload and then ends.
 */
final class RequestProcessor implements Runnable
{
    /**
     * The payload waiting to be processed.
     */
    private byte[]      pending;
    /**
     * Keeps the worker loop going until {@link #stop()} is called or, with an
     * initial payload, until that payload has been processed.
     */
    private boolean     running;
    /**
     * {@code true} from {@link #submit} until {@link #run()} has finished
     * processing that payload.
     */
    private boolean     busy;
    /**
     * Set when the worker was created with an initial payload; the loop then
     * stops after one delivery.
     */
    private boolean     hasInitialData;
    /**
     * Receives each dequeued payload through
     * {@link ProtocolClient#onMessage(byte[])}.
     */
    private final ProtocolClient client;

    /**
     * @param client the client whose {@code onMessage} will receive every
     *               payload passed to {@link #submit}.
     */
    public RequestProcessor(final ProtocolClient client)
    {
        this(client, null);
    }

    /**
     * Starts the worker thread. If {@code initialData} is non-null, it is
     * submitted here and the worker ends after processing it.
     */
    public RequestProcessor(final ProtocolClient client, final byte[] initialData)
    {
        this.client = client;
        this.running = true;
        this.pending = initialData;
        if (initialData == null)
        {
            this.hasInitialData = false;
        }
        else
        {
            this.hasInitialData = true;
            // Marks the worker busy before its thread starts, so run() finds the payload without
            // waiting.
            this.submit(initialData);
        }
        new Thread(this).start();
    }

    /**
     * Hands a new payload to the worker.
     *
     * @throws IllegalStateException if a payload is still being processed
     */
    public final synchronized void submit(final byte[] newPending)
    {
        // Only one payload at a time. A second submit before run() finishes the first throws.
        if (this.busy)
        {
            throw new IllegalStateException("Already processing a request");
        }
        this.busy = true;
        this.pending = newPending;
        this.notifyAll();
    }

    /**
     * Requests the worker to end.
     */
    public final void stop()
    {
        this.running = false;
        // With the payload dropped, a worker woken by stop() processes nothing.
        this.pending = null;
        synchronized (this)
        {
            this.notifyAll();
        }
    }

    public final synchronized boolean isBusy()
    {
        return this.busy;
    }

    @Override
    public final void run()
    {
        while (this.running)
        {
            byte[] newPending = null;
            synchronized (this)
            {
                // A payload can already be waiting here when the constructor's
                // initial submit() ran before this thread was scheduled; only
                // block when there is nothing to do yet.
                if (!this.hasInitialData && !this.busy)
                {
                    try
                    {
                        this.wait();
                    }
                    catch (InterruptedException ex) {}
                }
                // Taken and cleared under the lock so each payload is processed once.
                newPending = this.pending;
                this.pending = null;
            }
            // A payload taken after stop() is not processed.
            if (this.running && newPending != null)
            {
                // The client is shut down unless the request succeeds.
                boolean abortConnection = true;
                byte[] responseToSend = null;
                try
                {
                    this.client.onMessage(newPending);
                    // Only reached if onMessage returned normally.
                    abortConnection = false;
                }
                catch (MethodNotRecognizedException ex2)
                {
                    // abortConnection stays true, so the client is also shut down after this
                    // reply.
                    responseToSend = ProtocolMessages.buildErrorMessage("MethodNotRecognized");
                }
                catch (final IOException ex3)
                {
                    responseToSend = ProtocolMessages.buildErrorMessage("MessageDataError");
                    abortConnection = true;
                }
                catch (final ParseException ex)
                {
                    responseToSend = ProtocolMessages.buildErrorMessage("MessageDataError");
                    abortConnection = true;
                }
                // Runtime exceptions are rethrown.
                catch (final RuntimeException ex4)
                {
                    throw ex4;
                }
                if (responseToSend != null)
                {
                    try
                    {
                        // The error reply goes out before shutdown. A failure to send it is
                        // ignored, and shutdown still follows.
                        this.client.send(responseToSend, 0, responseToSend.length);
                    }
                    catch (final IOException ex5) {}
                    // Runtime exceptions are rethrown.
                    catch (final RuntimeException ex6)
                    {
                        throw ex6;
                    }
                }
                if (abortConnection)
                {
                    this.client.shutdown();
                }
                // Only from here may submit() accept the next payload.
                this.busy = false;
            }
            if (this.hasInitialData)
            {
                // With an initial payload, the worker ends after one pass.
                this.running = false;
            }
        }
    }
}
