package com.nokia.mid.appl.sa.upload.fgclient;

import javax.microedition.lcdui.Item;

import unnamed.FileItem;
import unnamed.ViewHandler;

/**
 * A thread handling the folder listing.
 */
final class ScreenLoadThread extends Thread {

    /**
     * Used to avoid as much duplication as possible.
     */
    private final FileBrowserControl owner;

    /**
     * Next step in folder hierarchy navigation.
     */
    private final int action;

    /**
     * Directory entry if updating from a choice stepping forward.
     */
    private final String path;

    /**
     * Path of the item to focus when the top history entry is reloaded.
     */
    private final String pendingPath;

    /**
     * Creates a new thread.
     * 
     * @param owner
     *            used to avoid as much duplication as possible.
     * @param nextOp
     *            the next step
     * @param path
     *            directory entry if updating from a choice stepping forward
     * @param pendingPath
     *            path of the item to focus when the top history entry is reloaded
     */
    ScreenLoadThread(FileBrowserControl owner, int nextOp,
            String path, String pendingPath) {
        this.owner = owner;
        action = nextOp;
        this.path = path;
        this.pendingPath = pendingPath;
    }
    
    /**
     * Only one directory load runs at a time. A second thread returns at once instead of waiting.
     */
    public final void run() {

        // give up if cancelled or another directory is already being opened
        synchronized (FileBrowserControl.getLock(owner)) {
            if (FileBrowserControl.isCancelRequested(owner)) {
                return;
            }

            if (FileBrowserControl.isDirOpening(owner)) {
                return;
            }
            // Set under the lock and cleared under the same lock at the end.
            FileBrowserControl.setDirOpening(owner, true);
        }

        String message;
        String newDir, focusPath;
        switch (action) {
            // Action 0 steps forward into path. Action 1 goes back to the second-to-last history
            // entry, which needs at least two entries. Any other action reloads the top entry.
            case 0:
                FileBrowserControl.setPendingPath(owner, path);
                newDir = path;
                focusPath = null;
                break;
            case 1:
                // Example: with history [a, b, c], newDir is b and the focus path is c.
                newDir =
                        (String) FileBrowserControl.getHistory(owner).elementAt(
                    FileBrowserControl.getHistory(owner).size() - 2);
                focusPath = (String) FileBrowserControl.getHistory(owner).peek();
                break;
            default:
                newDir = (String) FileBrowserControl.getHistory(owner).peek();
                focusPath = pendingPath;
        }

        String dirTitle
                = TextResources.getString(108);
        // A null directory keeps text 108 as the title. Otherwise a predefined name is used first,
        // then the owner's lookup, then the locator name.
        if (newDir != null) {
            FileItem locator = new FileItem(FileItem.stripScheme(newDir));
            dirTitle = FileBrowserControl.lookupPredefinedName(locator);

            if (dirTitle == null) {
                dirTitle = FileBrowserControl.getSystemFolderName(owner, locator);
            }
            if (dirTitle == null) {
                dirTitle = locator.getName();
            }
        }
        
        FileBrowserControl.getListView(owner).setTitle(dirTitle);

        FileBrowserControl.setCurrentDirectory(owner, newDir);

        int cancelCommand;
        if (FileBrowserControl.getHistory(owner).size() == 0) {
            cancelCommand = 1;
        } else {
            cancelCommand = 49;
        }

        message =
                TextResources.getString(69);

        ViewHandler viewHandler =
                ViewHandler.getInstance();
        viewHandler.showProgressAlert(null, message,
            (short) cancelCommand);

        // Each branch checks the depth the history will have after this step is applied. For
        // example, going back from depth 3 leaves 2, so items are checked.
        switch (action) {
            case 0:
                FileBrowserControl.getListView(owner).setAllChecked(
                    FileBrowserControl.getHistory(owner).size() > 0);
                break;
            case 1:
                FileBrowserControl.getListView(owner).setAllChecked(
                    FileBrowserControl.getHistory(owner).size() > 2);
                break;
            case 2:
                FileBrowserControl.getListView(owner).setAllChecked(
                    FileBrowserControl.getHistory(owner).size() > 1);
        }
        FileBrowserControl.getListView(owner).clearItems();

        FileBrowserControl.getListView(owner).resetThumbnailLoader();
        Object[] loadResult
                = FileBrowserControl.loadList(owner, focusPath);
        boolean success = ((Boolean) loadResult[1]).booleanValue();
        Item focus = (Item) loadResult[0];

        // History changes only on success, so a failed load leaves it as it was.
        if (success) {
            switch (action) {
                case 0:
                    // add to history
                    FileBrowserControl.getHistory(owner).push(newDir);
                    break;
                case 1:
                    FileBrowserControl.getHistory(owner).pop();
            }
        }

        if (focus != null) {
            // The list is shown first: MicroEmulator's Display.setCurrentItem does nothing, which
            // would leave the progress alert up.
            viewHandler.redisplay();
            viewHandler.setCurrentItem(focus);
        } else {
            viewHandler.redisplay();
        }

        synchronized (FileBrowserControl.getLock(owner)) {
            FileBrowserControl.setDirOpening(owner, false);
            FileBrowserControl.getLock(owner).notifyAll();
            // A failed load sets cancelRequested and keeps the pending path. A successful load
            // clears the pending path.
            FileBrowserControl.setCancelRequested(owner, !success);
            if (!FileBrowserControl.isCancelRequested(owner)) {
                FileBrowserControl.setPendingPath(owner, null);
            }
        }
    }
}
