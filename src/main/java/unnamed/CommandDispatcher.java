/*
 * Runs item commands on a background thread that the constructor starts, so the caller is not held
 * up by the handler. enqueue fills a single pending slot and wakes the thread, which takes the
 * command, item and screen and passes them to the app's handleItemCommand. A second enqueue before
 * pickup replaces the first, and enqueue does nothing unless the dispatcher is idle. shutdown
 * empties the slot and wakes the thread so its loop can end.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

import com.nokia.mid.appl.sa.upload.fgclient.ItemCommandListener2;

final class CommandDispatcher implements Runnable
{
	private Object lock;
	private short state;
	private short pendingCommand;
	private Item pendingItem;
	private Displayable pendingScreen;
	private final ViewHandler owner;
	
	CommandDispatcher(ViewHandler owner)
	{
		this.owner = owner;
		
		// The dispatcher is idle from the start, so enqueue accepts a command even before the
		// worker thread reaches its loop.
		state = 1;
		pendingCommand = -1;
		lock = new Object();
		
		Thread dialogThread = new Thread(this);
		dialogThread.start();
	}
	
	final synchronized void shutdown()
	{
		state = 0;
		pendingCommand = -1;
		pendingItem = null;
		pendingScreen = null;
		synchronized (lock)
		{
			lock.notifyAll();
		}
	}
	
	final synchronized void enqueue(short command, Item item, Displayable screen)
	{
		// A command that arrives while another is being handled (state 2) or after shutdown is
		// dropped, not queued.
		if (state == 1)
		{
			pendingCommand = command;
			pendingItem = item;
			pendingScreen = screen;
			
			synchronized (lock)
			{
				lock.notifyAll();
			}
		}
	}
	
	public final void run()
	{
		short cmd = -1;
		Item itm = null;
		Displayable scr = null;
		
		ItemCommandListener2 app = ViewHandler.getApp(owner);
		
		// state: 0 = stopped, 1 = idle, 2 = handling a command
		while (state != 0)
		{
			if (pendingCommand != -1)
			{
				synchronized (this)
				{
					if (state == 1)
					{
						cmd = pendingCommand;
						itm = pendingItem;
						scr = pendingScreen;
						
						pendingCommand = -1;
						pendingItem = null;
						pendingScreen = null;
						
						state = 2;
					}
				}
				
				// This runs outside synchronized(this), so enqueue and shutdown are not blocked
				// for as long as the handler takes.
				app.handleItemCommand(cmd, itm, scr);
				
				cmd = -1;
				itm = null;
				scr = null;
				
				synchronized (this)
				{
					// Only a running dispatcher returns to idle; a shutdown made during the
					// handler keeps state 0 so the loop exits.
					if (state == 2)
					{
						state = 1;
					}
				}
			}
			
			synchronized (lock)
			{
				// Checked under the lock, so a command enqueued just before the wait is not missed.
				if ((state == 1 || state == 3) && pendingCommand == -1)
				{
					try {
						lock.wait();
					} catch (InterruptedException e) { }
				}
			}
		}
	}
}
