/*
 * Rebuilds the list as one AccountScreen per given ServiceEntry, followed by a final AccountScreen
 * created with null. A null array gives just that final entry.
 */
package unnamed;

public final class ItemListScreen extends ItemList {
    public ItemListScreen() {
        super((short)43, false, null, false);
        this.addCommand(new ActionCommand((short)3, (short)92, 7, 1));
        this.addCommand(new ActionCommand((short)19, (short)93, 1, 10));
    }

    public final void setItems(ServiceEntry[] services) {
        this.clearItems();
        if(services != null) {
            for(int i = 0; i < services.length; ++i) {
                this.addItem(new AccountScreen(this, services[i]));
            }
        }

        // The null-entry screen is added even when services is null or empty.
        this.addItem(new AccountScreen(this, null));
    }
}
