package com.nokia.mid.appl.sa.upload.fgclient;

import com.nokia.mid.impl.jms.core.Launcher;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import unnamed.ActionItem;
import unnamed.ConfigurationManager;
import unnamed.FileItem;
import unnamed.Log;
import unnamed.ListItem;
import unnamed.ProviderInfo;
import unnamed.ResultItem;
import unnamed.SelectionForm;

/**
 * Implements functionality for navigating through a file tree
 * and launching user screens for selecting target folders and files.
 */
public final class FileBrowserControl {
    /**
     * These keys are indexed in parallel with iconTypes, folderIcons and lockedIcons, so all four
     * must keep the same length and order. Index 8 (memory card) is also used directly by
     * loadPredefinedEntries.
     */
    private static final String[] dirPropertyKeys = new String[]{"fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.graphics", "fileconn.dir.tones",
        "fileconn.dir.music", "fileconn.dir.recordings", "fileconn.dir.themes", "fileconn.dir.received", "fileconn.dir.memorycard"};
    private static String[] dirPaths;

    static {
        // Each folder path is resolved once, at class load; indexOfPath compares against these
        // stripped values.
        dirPaths = new String[dirPropertyKeys.length];
        for (int i = 0; i < dirPropertyKeys.length; i++) {
            String file = System.getProperty(dirPropertyKeys[i]);
            // A folder the phone lacks (no memory card) is left null.
            dirPaths[i] = (file == null) ? null : unnamed.FileItem.stripScheme(file);
        }
    }

    /** Icon types for preinstalled folders. */
    private static final byte[] iconTypes = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 2};
    /** Alternate icons for preinstalled folders. */
    private static final String[] folderIcons = new String[]{"/qgn_list_large_folder_images.png", "/qgn_list_large_folder_video.png",
        "/qgn_list_large_folder_graphics.png", "/qgn_list_large_folder_tones.png", "/qgn_list_large_folder_music.png", "/qgn_list_large_folder_rec.png",
        "/qgn_list_large_folder_themes.png", "/qgn_list_large_folder_received.png", "/qgn_list_large_mmc.png"};
    /** Alternate icons for preinstalled folders that are read-only. */
    private static final String[] lockedIcons = new String[]{null, null, null, null, null, null, null, null, "/qgn_list_large_mmc_locked.png"};
    /**
     * Matched against FileItem paths by exact equality, trailing slash included; each entry pairs
     * with predefinedTextIds at the same index.
     */
    private static final String[] predefinedFolders = new String[]{"/C:/predefgallery/predefgraphics/predefwallpapers/",
        "/C:/predefgallery/predefgraphics/predefscreensavers/", "/C:/predefgallery/predefgraphics/predefcliparts/",
        "/C:/predefgallery/predefgraphics/predefframes/", "/C:/predefgallery/predeftones/predefringtones/", "/C:/predefgallery/predeftones/predefalerttones/"};
    private static final int[] predefinedTextIds = new int[]{110, 86, 35, 55, 81, 26};

    private SelectionForm listView;
    private String currentDirectory;
    private Stack history;
    /**
     * Both flags are read and written under lock in this class.
     */
    private boolean cancelRequested,  dirOpening;
    private Object lock;
    /** Path to reload after the current directory load has been cancelled. */
    private String pendingPath;

    /** Creates a new <code>FileBrowserControl</code> instance.
     * @param listView the primary screen where the folder contents are displayed
     * @throws NullPointerException if <code>listView</code> is <code>null</code>
     */
    public FileBrowserControl(SelectionForm listView) {
        if (listView == null) {
            throw new NullPointerException();
        }
        this.listView = listView;
        this.history = new Stack();
        this.lock = new Object();
    }

    /**
     * Cancels the current directory load and, if it was cancelled, starts it again.
     */
    public final void refresh() {
        // The load is restarted, with option 2 and the saved pendingPath, only when one was
        // actually interrupted.
        if (this.cancelDirOpen()) {
            startLoadThread(null, 2, this.pendingPath);
        }
    }

    /**
     * Cancels the current directory open thread if any.
     * @return true if the current directory was cancelled, false if it was fully loaded already
     */
    private final boolean cancelDirOpen() {
        Log.debug("[FileBrowserControl.cancelDirOpen] ");
        boolean cancelled = false;
        // If nothing is loading, this returns false without waiting. Otherwise it blocks with no
        // timeout until lock is notified, and returns cancelRequested as it stands then, so a
        // loader that cleared the flag reports the load as completed.
        synchronized (this.lock) {
            if (this.dirOpening) {
                this.cancelRequested = true;
                try {
                    this.lock.wait();
                } catch (InterruptedException ie) {
                }
                cancelled = this.cancelRequested;
                this.cancelRequested = false;
            }
        }
        return cancelled;
    }

    /**
     * Shows a list of root/connected folders.
     * @param defaultSelection not used
     */
    public final void showRootList(String defaultSelection) {
        this.listView.setAllChecked(false);
        this.history.removeAllElements();
        // The running load is cancelled and the list cleared before the root list is loaded.
        this.cancelAndRelease();
        startLoadThread(null, 0, null);
    }

    /**
     * Returns the file/folder items associated with the current list items.
     * @return a list of items corresponding to the items on the current screen in order or <code>null</code> if no items have been added
     */
    public final FileItem[] getFiles() {
        ListItem[] items = this.listView.getItems();
        if (items == null) {
            return null;
        }
        // Every list item is cast to ResultItem.
        FileItem[] result = new FileItem[items.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((ResultItem) items[i]).getFile();
        }
        return result;
    }

    private final void startLoadThread(String selectedPath, int option, String pendingPath) {
        ScreenLoadThread loader = new ScreenLoadThread(this, option, selectedPath, pendingPath);
        loader.start();
    }

    /**
     * Reloads the root/connected folders.
     */
    public final void reloadRoot() {
        this.startLoadThread(null, 1, null);
    }

    /**
     * Cancels all pending list operations and releases resources.
     */
    public final void releaseResources() {
        Log.debug("[FileBrowserControl.releaseResources] called");
        this.cancelAndRelease();
        this.listView.releaseResources();
    }

    private void cancelAndRelease() {
        this.cancelDirOpen();
        this.listView.clearItems();
    }

    /**
     * Opens the sub-folder selected by the user, or launches the selected file.
     */
    public final void openSelectedFile() {
        ResultItem item = (ResultItem) this.listView.getSelectedItem();
        FileItem file = item.getFile();
        Log.debug("[FileBrowserControl.openSelectedFile] file=" + file.getName());

        if (file.isDirectory()) {
            this.startLoadThread(file.getUrl(), 0, null);
        } else {
            openImage(file);
        }
    }

    /**
     * Loads the entries of the current directory, or the root folders if there is none, into the list.
     * @param otherPath path of the item to focus or null
     * @return the item to focus and whether the loading was completed
     * @throws IllegalStateException if the directory is invalid
     */
    private final Object[] initList(String otherPath) {
        Item itemToFocus = null;
        try {
            Vector addedItems = new Vector();
            // The sorting mode is taken before loading so it can be applied again afterwards.
            short sortingMode = this.listView.getSortingMode();
            Object[] loadResult;
            if (this.currentDirectory == null) {
                loadResult = this.loadPredefinedEntries(otherPath, addedItems);
            } else {
                loadResult = this.loadDirectoryEntries(otherPath, addedItems);
            }

            // An empty folder gets a single placeholder ActionItem.
            if (addedItems.size() == 0) {
                this.listView.append(new ActionItem(this.listView));
            }

            // Element 0 is the item to focus and element 1 says whether the loop was aborted by a
            // cancel.
            itemToFocus = (Item) loadResult[0];
            boolean abortLoop = ((Boolean) loadResult[1]).booleanValue();
            if (abortLoop) {
                itemToFocus = null;
            }
            // An aborted load returns completed=false and leaves the loaded items off the screen.
            if (abortLoop) {
                return new Object[]{null, new Boolean(false)};
            }

            // Sort by name if there is no sorting mode
            if (sortingMode == -1) {
                // No sorting mode (-1) is replaced by mode 1.
                sortingMode = 1;
            }
            // Sort and display the loaded items
            this.listView.setSortingMode(sortingMode);
        } catch (IOException ioe) {
            // Only IOException is caught; IllegalStateException for an invalid directory reaches
            // the caller.
            Log.logException("[FileBrowserControl.initList] ", ioe);
        }
        return new Object[]{itemToFocus, new Boolean(true)};
    }

    private final Object[] loadDirectoryEntries(String otherPath, Vector addedItems) throws IOException {
        FileConnection connection = null;
        ResultItem itemToFocus = null;
        boolean abortLoop = false;
        try {
            Image tempImage = ImageScaler.loadResourceImage("/qgn_list_large_image_wait.png");
            Image folderImage = ImageScaler.loadResourceImage("/qgn_list_large_folder.png");

            // Opened read-only; the finally block closes it on every path, including a cancel.
            connection = (FileConnection) Connector.open(this.currentDirectory, Connector.READ);
            if (!connection.exists() || !connection.isDirectory()) {
                throw new IllegalStateException("Invalid directory");
            }
            ProviderInfo config = ConfigurationManager.getInstance().getConfiguration();

            String path = connection.getPath() + connection.getName();
            Enumeration items = connection.list();
            while (items.hasMoreElements()) {
                // Check if dir opening cancelled
                synchronized (this.lock) {
                    if (this.cancelRequested) {
                        abortLoop = true;
                        break;
                    }
                }

                String name = (String) items.nextElement();
                FileItem item = new FileItem(path, name);
                // Entries whose details can't be read are skipped.
                if (!item.readDetails()) {
                    continue;
                }
                // Replace folder name, if one is predefined
                if (item.isDirectory()) {
                    item.setDisplayName(getPredefinedName(item));
                }

                // Check if diplay should be ignored
                if (item.isDirectory() || config.supportsFormat(item)) {
                    ResultItem resultItem = this.listView.createItem(item, null);

                    if (item.isDirectory()) {
                        resultItem.setBackground(folderImage);
                    } else {
                        resultItem.setBackground(tempImage);
                    }

                    resultItem.refreshLabels();
                    this.listView.insertItem(resultItem, false);
                    if (addedItems != null) {
                        addedItems.addElement(resultItem);
                    }

                    // Check if the focus item
                    if (otherPath != null && otherPath.endsWith(item.getPath())) {
                        itemToFocus = resultItem;
                    }
                }
            }
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
        return new Object[]{itemToFocus, new Boolean(abortLoop)};
    }

    private final Object[] loadPredefinedEntries(String otherPath, Vector addedItems) throws IOException {
        boolean abortLoop = false;
        ResultItem itemToFocus = null;
        FileConnection connection = null;
        try {
            Image tempImage = ImageScaler.loadResourceImage("/qgn_list_large_image_wait.png");
            Image folderImage = ImageScaler.loadResourceImage("/qgn_list_large_folder.png");

            // The root list shows the children of this folder plus one extra memory-card entry.
            // Opened read-only; the finally block closes it on every path, including a cancel.
            connection = (FileConnection) Connector.open("file:///C:/predefgallery/", Connector.READ);
            if (!connection.exists() || !connection.isDirectory()) {
                throw new IllegalStateException("Invalid directory");
            }

            String path = connection.getPath() + connection.getName();
            Enumeration items = connection.list();
            boolean hasMemoryCard = false;
            // After the children run out, one pass adds the memory-card item, and the next pass
            // ends the loop; so 3 children give 4 candidates.
            while (true) {
                if (!items.hasMoreElements() && hasMemoryCard) {
                    break;
                }

                FileItem item = null;
                if (items.hasMoreElements()) {
                    String name = (String) items.nextElement();
                    item = new FileItem(path, name);
                } else {
                    if (!hasMemoryCard) {
                        hasMemoryCard = true;
                        String memoryCardUrl = System.getProperty(dirPropertyKeys[8]);
                        // A phone without a memory card has no such folder.
                        if (memoryCardUrl == null) {
                            continue;
                        }
                        item = new FileItem(memoryCardUrl.substring("file://".length()));
                    }
                }

                if (item != null && !item.readDetails()) {
                    continue;
                }
                // Replace folder name, if one is predefined
                if (item.isDirectory()) {
                    item.setDisplayName(getPredefinedName(item));
                }

				/**
				 * Only directories are shown in the root list.
				 */
                if (item.isDirectory()) {

                    // Check if dir opening cancelled
                    synchronized (this.lock) {
                        if (this.cancelRequested) {
                            abortLoop = true;
                            break;
                        }
                    }

                    int dirIndex = -1;
                    String icon = null;
                    if (item.isDirectory()) {
                        dirIndex = indexOfPath(item.getPath());
                    }
                    // System folders get their own icon, a locked icon when read-only if one
                    // exists, and a name from the platform property.
                    if (dirIndex != -1) {
                        icon = folderIcons[dirIndex];
                        if (item.isReadOnly() && lockedIcons[dirIndex] != null) {
                            icon = lockedIcons[dirIndex];
                        }
                        item.setDisplayName(getFolderName(dirPropertyKeys[dirIndex]));
                    }
                    ResultItem resultItem = this.listView.createItem(item, icon);

                    if (dirIndex != -1) {
                        // The priority comes from iconTypes: 1 for media folders, 2 for the memory
                        // card.
                        resultItem.setPriority(iconTypes[dirIndex]);
                    }

                    if (item.isDirectory()) {
                        resultItem.setBackground(folderImage);
                    } else {
                        resultItem.setBackground(tempImage);
                    }

                    resultItem.refreshLabels();
                    this.listView.insertItem(resultItem, false);
                    if (addedItems != null) {
                        addedItems.addElement(resultItem);
                    }

                    // Check if the focus item
                    if (otherPath != null && otherPath.endsWith(item.getPath())) {
                        itemToFocus = resultItem;
                    }
                }
            }
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
        return new Object[]{itemToFocus, new Boolean(abortLoop)};
    }

    /**
     * Returns the text between the last two slashes of the "<key>.name" property, e.g. "a/Images/"
     * gives "Images"; with fewer than two slashes the value is returned as is, and null if the
     * property is unset.
     */
    private static final String getFolderName(String propertyKey) {
        String result = System.getProperty(propertyKey + ".name");
        if (result != null) {
            final int begin = result.lastIndexOf('/');
            if (begin != -1) {
                final int end = result.lastIndexOf('/', begin - 1);
                if (end != -1) {
                    result = result.substring(end + 1, begin);
                }
            }
        }
        return result;
    }

    private static final String getPredefinedName(FileItem item) {
        String path = item.getPath();
        for (int i = 0; i < predefinedFolders.length; i++) {
            String pf = predefinedFolders[i];
            if (pf.equals(path)) {
                return TextResources.getString(predefinedTextIds[i]);
            }
        }
        return null;
    }

    public static boolean openImage(FileItem item) {
        String url = item.getPath();
        // The launcher is given the path without its leading slash.
        if (url.startsWith("/")) {
            // Drop the leading slash.
            url = url.substring(1);
        }

        try {
            // Only IllegalArgumentException is turned into false; other exceptions propagate.
            Launcher.handleContent(url);
        } catch (IllegalArgumentException iae) {
            // File cannot be opened.
            Log.error("[FileBrowserControl.openImage] failed to open: " + url);
            return false;
        }
        return true;
    }

    private static int indexOfPath(String path) {
        // Exact, case-sensitive match against the stripped paths; -1 for null or no match.
        int result = -1;
        if (path != null) {
            for (int i = 0; i < dirPaths.length; i++) {
                String dir = dirPaths[i];

                if (path.equals(dir)) {
                    result = i;
                    return result;
                }                
            }
            return result;
        }
        return result;
    }

    // Package accessors to the browser state.

    static Object getLock(FileBrowserControl control) {
        // These accessors don't synchronize; callers that touch cancelRequested or dirOpening can
        // take the lock returned here.
        return control.lock;
    }

    static boolean isCancelRequested(FileBrowserControl control) {
        return control.cancelRequested;
    }

    static boolean isDirOpening(FileBrowserControl control) {
        return control.dirOpening;
    }

    static boolean setDirOpening(FileBrowserControl control, boolean dirOpening) {
        control.dirOpening = dirOpening;
        return dirOpening;
    }

    static Stack getHistory(FileBrowserControl control) {
        return control.history;
    }

    static String setPendingPath(FileBrowserControl control, String pendingPath) {
        control.pendingPath = pendingPath;
        return pendingPath;
    }

    static String lookupPredefinedName(FileItem item) {
        return getPredefinedName(item);
    }

    /**
     * Returns the display name of the system folder whose URL matches the item, or null.
     */
    static String getSystemFolderName(FileBrowserControl control, FileItem item) {
        // Unlike indexOfPath, this compares full URLs from the properties, ignoring case.
        for (int i = 0; i < dirPropertyKeys.length; i++) {
            String url = System.getProperty(dirPropertyKeys[i]);
            if (url != null && url.equalsIgnoreCase(item.getUrl())) {
                return getFolderName(dirPropertyKeys[i]);
            }
        }
        return null;
    }

    static SelectionForm getListView(FileBrowserControl control) {
        return control.listView;
    }

    static String setCurrentDirectory(FileBrowserControl control, String currentDirectory) {
        control.currentDirectory = currentDirectory;
        return currentDirectory;
    }

    static Object[] loadList(FileBrowserControl control, String otherPath) {
        return control.initList(otherPath);
    }

    static boolean setCancelRequested(FileBrowserControl control, boolean cancelRequested) {
        control.cancelRequested = cancelRequested;
        return cancelRequested;
    }
}
