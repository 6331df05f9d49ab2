/*
 * Runs one background thread, started by the constructor, that serves ThumbnailItem requests from
 * a queue ordered by priority. enqueue inserts or moves a request and wakes the thread. run takes
 * the head request and waits on lock while the queue is empty. stop cancels the current scaling
 * and ends the loop.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;
import java.util.Vector;

public final class ThumbnailLoader implements Runnable
{

    private final int width;

    private final int height;

    /**
     * Monitor used only for waiting and waking. Edits to the queue lock the queue itself instead.
     */
    private Object lock;

    private Vector queue;

    private boolean running;

    private static boolean enabled = true;

    public ThumbnailLoader(int width, int height)
    {
        this.width = width;
        this.height = height;

        lock = new Object();
        queue = new Vector();
        // Set before the thread starts, so run enters its loop.
        running = true;

        (new Thread(this)).start();
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final ThumbnailItem createRequest(FileItem file,
            String customPath, ImageListener listener, int priority)
    {
        return new ThumbnailItem(this, file, customPath, listener, priority);
    }

    public final void removeRequest(ThumbnailItem req)
    {
        // Vector methods lock the vector itself, the same monitor that run and enqueue hold.
        queue.removeElement(req);
    }

    public final void clearQueue()
    {
        queue.removeAllElements();

        ImageScaler.cancel();
    }

    public final void stop()
    {
        ImageScaler.cancel();

        synchronized(lock)
        {
            // Setting the flag and calling notifyAll under lock wakes a waiting run, which then
            // sees false and leaves the loop.
            running = false;
            lock.notifyAll();
        }
    }

    public final void run()
    {
        ThumbnailItem work = null;

        Log.debug("[ThumbnailHandler.run] start icon loader");
        while(running)
        {
            work = null;

            synchronized(queue)
            {
                if(queue.size() > 0)
                {
                    work = (ThumbnailItem)queue.elementAt(0);
                    queue.removeElementAt(0);
                }
            }

            if(work != null)
            {
                // 0x20 equals 32, so only requests with this flag bit are loaded. Other requests
                // are dropped.
                if((ThumbnailItem.getFlags(work) & 0x20) == 32)
                    ThumbnailItem.triggerLoad(work);
            } else
            {
                synchronized(lock)
                {
                    // Rechecked under lock. enqueue notifies only after taking lock, so a request
                    // added after this check still wakes the wait. After an interrupt the loop
                    // simply checks again.
                    if(running && queue.size() == 0)
                    {
                        try
                        {
                            lock.wait();
                        } catch(InterruptedException ignored)
                        {
                        }
                    }
                }
            }
        }

        // Requests still pending when the loop ends are discarded.
        queue.removeAllElements();
        Log.debug("[ThumbnailHandler.run] stop icon loader");
    }

    public static void setEnabled(boolean enabled)
    {
        ThumbnailLoader.enabled = enabled;
    }

    static int widthOf(ThumbnailLoader thumbnailLoader)
    {
        return thumbnailLoader.width;
    }

    static int heightOf(ThumbnailLoader thumbnailLoader)
    {
        return thumbnailLoader.height;
    }

    static void enqueue(ThumbnailLoader loader, ThumbnailItem request)
    {
        // Requests whose load has failed are never queued.
        if(ThumbnailItem.hasLoadFailed(request) || request == null)
            return;

        int prio = ThumbnailItem.getFlags(request);

        // Keep the queue ordered by descending priority
        synchronized(loader.queue)
        {
            int queueSize = loader.queue.size();
            int newPos = -1;
            int oldPos = -1;

            ThumbnailItem queued;
            for(int i = 0; i < queueSize; i++)
            {
                queued = (ThumbnailItem)loader.queue
                        .elementAt(i);

                if(queued == request)
                    oldPos = i;

                // newPos is the first index whose priority is strictly lower, so equal priorities
                // stay in arrival order. For priorities [5,3,3], a new 4 goes to index 1 and a new
                // 3 goes to the end.
                if((newPos == -1) && (prio > ThumbnailItem
                        .getFlags(queued)))
                    newPos = i;
            }
            if(newPos == -1)
                newPos = queueSize;

            // A re-enqueued request is inserted before its old copy is removed. For [A5,B3,C3],
            // with C re-enqueued at 4, C is inserted at 1, giving [A,C,B,C], and the old C, now at
            // 3, is removed.
            if(newPos != oldPos)
            {
                loader.queue.insertElementAt(request, newPos);

                if(oldPos != -1)
                {
                    if(newPos <= oldPos)
                        oldPos++;
                    loader.queue.removeElementAt(oldPos);
                }
            }
        }
        synchronized(loader.lock)
        {
            loader.lock.notifyAll();
        }
    }

    static boolean isEnabled()
    {
        return enabled;
    }
}
