/*
 * Fills a ProfileForm with GalleryItems for the device's system folders or for the files of one
 * directory, and opens the chosen entry. Each listing runs on a new UpdateThread started by
 * startListing. initList uses listRoots when no current directory is set and listDirectory
 * otherwise. Both listers check cancelRequested under lock before every entry. cancelDirOpen sets
 * that flag and waits on the same lock, so resetting or cancelling stops a running listing. Plain
 * files are handed to the platform Launcher instead of being listed.
 */
package com.nokia.mid.appl.sa.upload;

import com.nokia.mid.impl.jms.core.Launcher;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import unnamed.AppPreferences;
import unnamed.Attachment;
import unnamed.GalleryItem;
import unnamed.ListItem;
import unnamed.Log;
import unnamed.LoadingItem;
import unnamed.ProfileForm;
import unnamed.ProviderDescriptor;

/**
 *  File browser controller.
 *  Fills file list form.
 *  General handling of public, user and predefined
 *  folders.
 */
public final class FileBrowserControl {
    /**
     * The first four tables are read together by listRoots: entry i of each describes the folder
     * named by system property systemDirProperties[i]. The last two tables pair each predefined
     * gallery path with the message id of its display name.
     */
    private final static String[] systemDirProperties;
    private final static byte[] typeCodes;
    private final static String[] iconPaths;
    private final static String[] lockedIconPaths;
    private final static String[] predefinedPaths;
    private final static int[] predefinedNameIds;

    static {
        systemDirProperties = new String[]
        {
            "fileconn.dir.photos",
            "fileconn.dir.videos",
            "fileconn.dir.graphics",
            "fileconn.dir.tones",
            "fileconn.dir.music",
            "fileconn.dir.recordings",
            "fileconn.dir.themes",
            "fileconn.dir.received",
            "fileconn.dir.memorycard",
        };

        // Sort rank per system folder: every folder gets 1 except the memory card entry, which
        // gets 2.
        typeCodes = new byte[]
        {
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            2
        };

        iconPaths = new String[]
        {
            "/qgn_list_large_folder_images.png",
            "/qgn_list_large_folder_video.png",
            "/qgn_list_large_folder_graphics.png",
            "/qgn_list_large_folder_tones.png",
            "/qgn_list_large_folder_music.png",
            "/qgn_list_large_folder_rec.png",
            "/qgn_list_large_folder_themes.png",
            "/qgn_list_large_folder_received.png",
            "/qgn_list_large_mmc.png",
        };

        // Only the memory card has a locked icon. listRoots uses it instead of iconPaths[i] when
        // the entry reports isPredefinedName().
        lockedIconPaths = new String[]
        {
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "/qgn_list_large_mmc_locked.png",
        };

        // getPredefinedName compares these for exact equality with Attachment.getUri(), so a path
        // must match including its trailing slash.
        predefinedPaths = new String[]
        {
            "/C:/predefgallery/predefgraphics/predefwallpapers/",
            "/C:/predefgallery/predefgraphics/predefscreensavers/",
            "/C:/predefgallery/predefgraphics/predefcliparts/",
            "/C:/predefgallery/predefgraphics/predefframes/",
            "/C:/predefgallery/predeftones/predefringtones/",
            "/C:/predefgallery/predeftones/predefalerttones/",
        };

        predefinedNameIds = new int[]
        {
            86,
            65,
            16,
            37,
            60,
            7,
        };
    }

    /**
     * Null selects the root view of system folders; otherwise it is the file URL that
     * listDirectory opens.
     */
    private String currentDirectory;
    private Stack pathStack;
    private ProfileForm fileList;

    /**
     * Set by cancelDirOpen and polled by both listers, always while holding lock.
     */
    private boolean cancelRequested;
    private boolean dirOpening;
    /**
     * Monitor guarding cancelRequested and dirOpening; cancelDirOpen waits on it.
     */
    private Object lock;

    private String loadingPath;

    /**
     * Initializes browser.
     *
     * @param fileList parent form
     */
    public FileBrowserControl(ProfileForm fileList)
    {
        this.fileList = fileList;
        this.pathStack = new Stack();
        this.lock = new Object();
    }

    /**
     * Cancels listing directory.
     */
    public final void cancel()
    {
        // Restarts the listing of loadingPath with action code 2 only when a running listing was
        // actually interrupted.
        if (cancelDirOpen())
        {
            this.startListing(null, 2, this.loadingPath);
        }
    }

    /**
     * Returns false at once when no directory is being opened. Otherwise it sets the cancel flag
     * and blocks on lock until another thread notifies it; an interrupt is swallowed as if it were
     * a wake-up. The result is whether the flag was still set on waking, and the flag is cleared
     * either way so the next listing starts uncancelled.
     */
    private final boolean cancelDirOpen()
    {
        Log.debug("[FileBrowserControl.cancelDirOpen] ");
        boolean result = false;
        synchronized (lock)
        {
            if (dirOpening)
            {
                cancelRequested = true;
                try
                {
                    lock.wait();
                }
                catch (InterruptedException ie)
                {
                }
                result = cancelRequested;
                cancelRequested = false;
            }
        }
        return result;
    }

    /**
     * Clears the file list and starts listing it again.
     */
    public final void openDirectory(String url)
    {
        // Drops navigation history and the current items, then starts a fresh listing with action
        // code 0.
        fileList.setFlag(false);
        pathStack.removeAllElements();
        this.resetList();
        this.startListing(null, 0, null);
    }

    /**
     * Every form item is cast to GalleryItem. The array keeps form order and is null, not empty,
     * when getItems returns null.
     */
    public final Attachment[] getFiles()
    {
        ListItem[] children = fileList.getItems();
        if (children == null)
        {
            return null;
        }

        Attachment[] files = new Attachment[children.length];
        for (int i = 0; i < files.length; ++i)
        {
            files[i] = ((GalleryItem)children[i]).getJob();
        }

        return files;
    }

    /**
     * Each call starts a separate thread, so listings are not queued here; stopping one goes
     * through cancelDirOpen.
     */
    private final void startListing(String selectPath, int action, String predefDir)
    {
        UpdateThread ut = new UpdateThread(this, action, selectPath, predefDir);
        ut.start();
    }

    public final void refresh()
    {
        this.startListing(null, 1, null);
    }

    public final void releaseResources()
    {
        Log.debug("[FileBrowserControl.releaseResources] called");
        // resetList also cancels any running listing before the form is released.
        this.resetList();
        this.fileList.release();
    }

    private void resetList()
    {
        // Cancelling before clearing stops a running lister from appending entries after the form
        // has been emptied.
        this.cancelDirOpen();
        this.fileList.clearItems();
    }

    /**
     * Opens selected file or directory.
     */
    public final void openSelectedFile()
    {
        GalleryItem fileItem = (GalleryItem)fileList.getSelectedItem();
        Attachment file = fileItem.getJob();

        Log.debug("[FileBrowserControl.openSelectedFile] file=" + file.getDisplayName());

        // A directory is listed with its own path passed as the entry to select.
        if (file.isDirectory())
        {
            startListing(file.getPath(), 0, null);
        }
        else
        {
            openImage(file);
        }
    }

    /**
     * Returns {item to select, Boolean}, where the Boolean means the listing completed, the
     * opposite sense of the cancelled flag the listers return. A cancelled run yields {null,
     * false}. An IOException is logged and yields {null, true}. The IllegalStateException from
     * listDirectory is not caught here.
     */
    private final Object[] initList(String selectPath)
    {
        Item selectItem = null;
        boolean cancelled = false;
        try
        {
            Vector items = new Vector();
            short selectIndex = fileList.getCurrentIndex();

            Object[] values;
            if (this.currentDirectory == null)
            {
                // Root directory
                values = listRoots(selectPath, items);
            }
            else
            {
                // File system
                values = listDirectory(selectPath, items);
            }

            // When nothing was listed, a LoadingItem is appended so the form does not stay without
            // items.
            if (items.size() == 0) {
                this.fileList.append(new LoadingItem(this.fileList));
            }

            selectItem = (Item)values[0];
            cancelled = ((Boolean)values[1]).booleanValue();
            if (cancelled)
            {
                selectItem = null;
            }

            if (cancelled)
            {
                return new Object[]{null, new Boolean(false)};
            }

            // The index read before listing is restored afterwards; -1, meaning no selection,
            // becomes 1.
            if (selectIndex == -1) selectIndex = 1;
            fileList.setSelectedIndex(selectIndex);
        }
        catch (IOException ie)
        {
            Log.error("[FileBrowserControl.initList] ", ie);
        }

        return new Object[]{selectItem, new Boolean(true)};
    }

    /**
     * Lists file system directory.
     */
    private final Object[] listDirectory(String selectPath, Vector list) throws IOException
    {
        // Returns {matching item or null, Boolean cancelled}. Items added before a cancel stay in
        // the form and in list.
        FileConnection fcon = null;
        GalleryItem selectItem = null;
        String filename;
        boolean cancelled = false;

        try
        {

            Image wait = ImageScaler.loadResourceImage("/qgn_list_large_image_wait.png");
            Image folderImage = ImageScaler.loadResourceImage("/qgn_list_large_folder.png");

            fcon = (FileConnection) Connector.open(currentDirectory, Connector.READ);

            // A missing path or a plain file aborts with IllegalStateException; the finally below
            // still closes the connection.
            if (!fcon.exists() || !fcon.isDirectory())
            {
                throw new IllegalStateException("Invalid directory");
            }

            ProviderDescriptor provider = AppPreferences.getInstance().getProviderDescriptor();

            // Parent path plus name gives the directory's own path, the base each child Attachment
            // is built from.
            String path = fcon.getPath() + fcon.getName();

            Attachment file;
            Enumeration files = fcon.list();

            while (files.hasMoreElements())
            {
                // Checked before each entry, so a cancel takes effect between entries, never
                // partway through one.
                synchronized (lock)
                {
                    if (cancelRequested)
                    {
                        cancelled = true;
                        break;
                    }
                }

                filename = (String) files.nextElement();

                file = new Attachment(path, filename);

                if (file.exists())
                {
                    // getPredefinedName yields null for any directory outside the predefined
                    // gallery paths.
                    if (file.isDirectory()) {
                        file.setName(getPredefinedName(file));
                    }

                    // Show only directories and supported files
                    if (file.isDirectory() || provider.isSupported(file))
                    {
                        GalleryItem fileItem = this.fileList.createItem(file, null);

                        if (file.isDirectory())
                        {
                            fileItem.setPreview(folderImage);
                        }
                        else
                        {
                            fileItem.setPreview(wait);
                        }

                        fileItem.loadDetails();
                        this.fileList.addItem(fileItem, false);

                        list.addElement(fileItem);

                        // Suffix match, so selectPath may carry a prefix that getUri lacks.
                        if (selectPath != null && selectPath.endsWith(file.getUri()))
                        {
                            selectItem = fileItem;
                        }
                    }
                }
            }

        }
        finally
        {
            try {
                // Close errors are swallowed so they cannot replace an exception thrown by the
                // listing.
                if (fcon != null) fcon.close();
            } catch (IOException ie) {}
        }
        return new Object[]{selectItem, new Boolean(cancelled)};
    }

    /**
     * Walks the system folder table in order, skipping properties the device does not define and
     * folders that do not exist. The result has the same shape as listDirectory's.
     */
    private final Object[] listRoots(String selectPath, Vector list)
    {
        String fileUrl;
        Attachment file;
        GalleryItem selectItem = null;
        boolean cancelled = false;

        Image wait = ImageScaler.loadResourceImage("/qgn_list_large_image_wait.png");
        Image folderImage = ImageScaler.loadResourceImage("/qgn_list_large_folder.png");

        // Read and look system directories
        for (int i = 0; i < systemDirProperties.length; ++i)
        {
            synchronized (lock)
            {
                if (cancelRequested)
                {
                    cancelled = true;
                    break;
                }
            }

            fileUrl = System.getProperty(systemDirProperties[i]);
            if (fileUrl != null)
            {
                file = new Attachment(fileUrl.substring("file://".length()));

                if (file.exists())
                {
                    String localizedName;

                    // Poll localized name

                    /* Use the filesystem-specific name property.
                     */

                    String localizablePropName = systemDirProperties[i] + ".name";
                    localizedName = System.getProperty(localizablePropName);

                    // The values may contain a directory path,
                    // so cut it off.
                    if (localizedName != null)
                    {
                        final char PATH_SEPARATOR = '/';
                        int startIndex;
                        // Keeps only the text between the last two slashes, so a/Images/ becomes
                        // Images. With fewer than two slashes the value is kept unchanged, and a
                        // missing property leaves the name null.
                        int endIndex = localizedName.lastIndexOf(PATH_SEPARATOR);
                        if (endIndex != -1)
                        {
                            startIndex = localizedName.lastIndexOf(PATH_SEPARATOR, endIndex - 1);
                            if (startIndex != -1)
                                localizedName = localizedName.substring(startIndex + 1,
                                                                        endIndex);
                        }
                    }

                    file.setName(localizedName);

                    String iconPath = iconPaths[i];
                    if (file.isPredefinedName() && lockedIconPaths[i] != null)
                    {
                        iconPath = lockedIconPaths[i];
                    }

                    GalleryItem dirItem = this.fileList.createItem(file, iconPath);
                    // The memory card ranks 2, every other folder 1.
                    dirItem.setSortRank(typeCodes[i]);

                    if (file.isDirectory())
                    {
                        dirItem.setPreview(folderImage);
                    }
                    else
                    {
                        dirItem.setPreview(wait);
                    }
                    dirItem.loadDetails();
                    this.fileList.addItem(dirItem, false);

                    list.addElement(dirItem);

                    if (selectPath != null && selectPath.endsWith(file.getUri()))
                    {
                        selectItem = dirItem;
                    }
                }
            }
        }

        return new Object[]{selectItem, new Boolean(cancelled)};
    }

    /**
     * Linear search: the first path exactly equal to the file's uri picks the message id at the
     * same index.
     */
    private static final String getPredefinedName(Attachment file)
    {
        String uri = file.getUri();
        for (int i = 0; i < predefinedPaths.length; ++i)
        {
            if (predefinedPaths[i].equals(uri))
            {
                return Messages.getString(predefinedNameIds[i]);
            }
        }
        return null;
    }

    /**
     * Drops one leading slash before calling Launcher.handleContent, so /C:/a.jpg becomes
     * C:/a.jpg. Returns false, after logging, only when that call throws IllegalArgumentException;
     * other exceptions propagate.
     */
    public static boolean openImage(Attachment file)
    {
        String filepath = file.getUri();
        if (filepath.startsWith("/"))
        {
            filepath = filepath.substring(1);
        }
        try
        {
            Launcher.handleContent(filepath);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            Log.error("[FileBrowserControl.openImage] failed to open: " + filepath);
        }
        return false;
    }
}
