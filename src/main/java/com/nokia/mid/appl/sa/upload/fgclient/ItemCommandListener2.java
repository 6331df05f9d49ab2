package com.nokia.mid.appl.sa.upload.fgclient;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

/**
 * Interface for handling item-specific commands.
 */
public interface ItemCommandListener2 {

    /**
     * @param command id of the command
     * @param item Item that generated the command
     * @param displayable Displayable in which the Item is added
     */
    void handleItemCommand(short command, Item item, Displayable displayable);
}
