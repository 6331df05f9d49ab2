/*
 * Lists one UploadScreen per ServerConfig and always ends with one more UploadScreen that has no
 * configuration. The constructor adds two IdCommands.
 */
package unnamed;

public final class MenuScreen extends CustomList {

    public MenuScreen()
    {
        super((short) 101, false, null, false);
        addCommand(new IdCommand((short) 3, (short) 6, 7, 1));
        addCommand(new IdCommand((short) 19, (short) 9, 1, 10));
    }

    public final void setItems(ServerConfig configs[])
    {
        clearItems();
        // With a null array, the list holds only the trailing entry.
        if(configs != null)
        {
            for(int i = 0; i < configs.length; i++)
            {
                UploadScreen item = new UploadScreen(this, configs[i]);
                addItem(item);
            }

        }
        // Trailing entry without a configuration
        UploadScreen emptyItem = new UploadScreen(this, null);
        addItem(emptyItem);
    }
}
