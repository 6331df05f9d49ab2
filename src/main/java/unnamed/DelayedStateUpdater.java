package unnamed;

/**
 * Waits a moment, then applies the filter if the changed item is the search
 * field or refreshes the commands otherwise, and restores the item state listener.
 */
final class DelayedStateUpdater extends Thread {
    
    private final ItemStateWatcher owner;
    
    DelayedStateUpdater(ItemStateWatcher owner) {
        this.owner = owner;
    }
    
    public final void run() {
        synchronized (this) {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException ex) {}
        }
        
        if (ItemStateWatcher.getItem(owner) == TagSelector.getSearchField(ItemStateWatcher.getOwner(owner))) {
            TagSelector.applyFilter(ItemStateWatcher.getOwner(owner));
        } else {
            TagSelector.refreshCommands(ItemStateWatcher.getOwner(owner));
        }
        ItemStateWatcher.clearWorker(owner, null);
        ItemStateWatcher.getOwner(owner).setItemStateListener(TagSelector.getItemListener(ItemStateWatcher.getOwner(owner)));
    }
}
