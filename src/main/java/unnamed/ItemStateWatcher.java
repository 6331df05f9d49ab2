package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Item state listener of the tag selector. A change detaches the listener and starts a
 * DelayedStateUpdater, which filters or refreshes the commands after a moment and attaches the
 * listener again.
 */
final class ItemStateWatcher implements ItemStateListener {

    private final TagSelector owner;
    private Item item;
    private DelayedStateUpdater worker;

    ItemStateWatcher(TagSelector owner) {
        this.owner = owner;
    }

    public final void itemStateChanged(Item item) {
        this.item = item;
        owner.setItemStateListener(null);
        worker = new DelayedStateUpdater(this);
        worker.start();
    }

    static Item getItem(ItemStateWatcher watcher) {
        return watcher.item;
    }

    static TagSelector getOwner(ItemStateWatcher watcher) {
        return watcher.owner;
    }

    static void clearWorker(ItemStateWatcher watcher, DelayedStateUpdater worker) {
        watcher.worker = worker;
    }
}
