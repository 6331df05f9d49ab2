/*
 * Models one file or directory by its path, taking the name and the directory flag from a trailing
 * separator at construction. Size, timestamp and write access are fetched lazily through a file
 * connection in readDetails. A size of -1 marks details as not yet loaded, and getSize, getId and
 * getCountValue expose that marker as it stands. The MIME type and its display label come from a
 * table of lowercase extensions filled once in a static block. readFrom and writeTo move the state
 * in one fixed field order, so instances can be stored and restored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.nokia.mid.appl.sa.upload.DateTools;
import com.nokia.mid.appl.sa.upload.Messages;

/**
 * Describes a local file, which can be displayed in lists.
 */
public final class Attachment implements Identity, Storable {

    // system default separator character
    private static char fileSeparator = System.getProperty("file.separator").charAt(0); //$NON-NLS-1$
    private String path;
    private String name;
    /**
     * Stays -1 until readDetails succeeds; getId returns this value, so every unloaded instance
     * reports the same ID of -1.
     */
    private long lastModified = -1;
    /**
     * -1 means details are not loaded, and isDetailsLoaded checks only this field. For a directory
     * it holds the recursive total from directorySize(true).
     */
    private long size = -1;
    private boolean directory;
    /**
     * Cached by getMimeType on the first call that finds a dot; it stays null for names without
     * one, so those names are scanned again on each call.
     */
    private String extension;
    private String label;
    /**
     * Not carried by writeTo or readFrom. A restored instance saved with a loaded size keeps
     * false, because readDetails then returns early.
     */
    private boolean readOnly;
    /**
     * Keys are lowercase extensions without the dot; getMimeType lowercases before the lookup, so
     * "PNG" and "png" map alike.
     */
    private static final Hashtable mimeTypes;

    static {
        mimeTypes = new Hashtable();
        mimeTypes.put("jpeg", "image/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        mimeTypes.put("jpg", "image/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        mimeTypes.put("bmp", "image/bmp"); //$NON-NLS-1$ //$NON-NLS-2$
        mimeTypes.put("gif", "image/gif"); //$NON-NLS-1$ //$NON-NLS-2$
        mimeTypes.put("png", "image/png"); //$NON-NLS-1$ //$NON-NLS-2$

        mimeTypes.put("mp3", "audio/mpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        mimeTypes.put("mid", "audio/midi"); //$NON-NLS-1$ //$NON-NLS-2$
        mimeTypes.put("wav", "audio/x-wav"); //$NON-NLS-1$ //$NON-NLS-2$
        
        mimeTypes.put("sis", "application/vnd.symbian.install"); //$NON-NLS-1$ //$NON-NLS-2$

        // This entry carries a charset parameter, which getTypeLabel keeps in its label: the
        // extension yields "XML; CHARSET=\"UTF8\"".
        mimeTypes.put("cscl", "text/xml; charset=\"utf8\""); //$NON-NLS-1$ //$NON-NLS-2$
        mimeTypes.put("xml", "text/xml; charset=\"utf8\""); //$NON-NLS-1$ //$NON-NLS-2$
        mimeTypes.put("jar", "application/java-archive"); //$NON-NLS-1$ //$NON-NLS-2$        
    }

    /**
     * Creates a new instance. Does nothing.
     */
    public Attachment() {
    }

    /**
     * Constructs a file from the given path and file name.
     * 
     * @param path
     *            the absolute path the parent directory, ending with a path
     *            separator character
     * @param fileName
     *            the name of the file
     * @throws NullPointerException
     *             if <code>path</code>is <code>null</code>
     * 
     * @see #getPath()
     */
    public Attachment(final String path, final String fileName) {
        // when creating a child file, the parent must be specified as non-null
        if (path == null) {
            throw new NullPointerException();
        }
        // The two strings are joined with nothing in between, so path must already end with a
        // separator: "/root/" + "docs/" gives "/root/docs/".
        this.path = path + fileName;
        this.name = fileName;
        // a trailing separator marks a directory
        final int len = fileName.length();
        // An empty fileName makes charAt(-1) throw StringIndexOutOfBoundsException. For "docs/"
        // the name becomes "docs", while the stored path keeps the trailing separator.
        final String dirFileName = (fileName.charAt(len - 1) == fileSeparator ? fileName.substring(0, len - 1) : null);
        if (dirFileName != null) {
            this.name = dirFileName;
            directory = true;
        } else {
            directory = false;
        }
    }

    /**
     * Constructs a file from the given full filesystem path.
     * 
     * @param path
     *            the absolute path to the file
     * @throws NullPointerException
     *             if <code>path</code>is <code>null</code>
     * 
     * @see #getPath()
     */
    public Attachment(final String path) {
        // A null path throws NullPointerException at path.length() below. An empty path throws
        // StringIndexOutOfBoundsException from charAt(-1).
        this.path = path;
        // a trailing separator marks a directory
        final int len = path.length();
        final boolean endsWithSlash = path.charAt(len - 1) == fileSeparator;
        // For a directory the search starts at len - 2 to skip the trailing separator:
        // "/root/docs/" finds the separator at index 5, giving the name "docs". With no separator
        // at all, nameOffset is -1 and the whole path becomes the name.
        final int nameOffset = (endsWithSlash ? path.lastIndexOf(fileSeparator, len - 2) : path.lastIndexOf(fileSeparator));
        if (endsWithSlash) {
            directory = true;
            name = path.substring(nameOffset + 1, len - 1);
        } else {
            directory = false;
            name = path.substring(nameOffset + 1);
        }
    }

    /**
     * Sets an custom label for this file, used for display purposes.
     * 
     * @param label
     *            the label to use, or null to use the file name instead.
     */
    public final void setLabel(final String label) {
        this.label = label;
    }

    public final boolean equals(Object o) {
        byte result;
        // Only when CompareUtil.precheck returns 0 is o cast and compared. Equality then rests
        // solely on path, not on name, label or loaded details.
        if ((result = CompareUtil.precheck(this, o)) == 0) {
            Attachment fd = (Attachment) o;
            return CompareUtil.equalStrings(path, fd.path);
        } else {
            return CompareUtil.result(result);
        }
    }

    /**
     * Checks whether this file's details have been loaded. This is set to
     * <code>true</code> as a result of calling {@link #readDetails()}.
     * 
     * @return <code>true</code> if this file's details have been loaded,
     *         <code>false</code> if not
     */
    public final boolean isDetailsLoaded() {
        return (size != -1);
    }

    /**
     * Loads the details of this file, unless they have been loaded before.
     * Please note that directory sizes are expensive to calculate and may
     * take some time.
     * 
     * @return <code>true</code> if the details were read successfully,
     *         <code>false</code> if reading failed.
     */
    public final boolean readDetails() {
        // Returns at once when size is already set, so details are never refreshed on the same
        // instance, even if the file has changed.
        if (isDetailsLoaded()) {
            return true;
        }
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(getUrl(), Connector.READ);
            // A missing file leaves every field untouched and falls through to return false.
            if (fc.exists()) {
                lastModified = fc.lastModified();
                if (directory) {
                    // Passing true includes subdirectories, which gives the folder total that
                    // getSize documents.
                    size = fc.directorySize(true);
                } else {
                    size = fc.fileSize();
                }
                readOnly = !fc.canWrite();
                return true;
            }
        } catch (Exception e) {
            Log.logInfo("[File.readDetails] error", e); //$NON-NLS-1$
            // Both fields are reset, so a failure partway through, such as after lastModified was
            // read, still leaves the instance in the unloaded state.
            lastModified = -1;
            size = -1;
        } finally {
            // The finally block closes the connection on every path, including the early return
            // true and the exception case. A failing close is ignored because the result is
            // already decided.
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException ignoreThis) {
                }
            }
        }
        return false;
    }

    /**
     * Gets the last modification timestamp for this file.
     * 
     * @return the last modfication timestamp
     */
    public final long getLastModified() {
        return lastModified;
    }

    /**
     * Checks whether this file is a folder (directory).
     * 
     * @return <code>true</code> if this file is a folder, <code>false</code> if not
     */
    public final boolean isDirectory() {
        return directory;
    }

    /**
     * Gets the name of this file. The name does not include the slash separator
     * for directories.
     * 
     * @return the name of the file
     */
    public final String getName() {
        return name;
    }

    /**
     * Gets the absolute path of this file.
     * 
     * @return the absolute path, including the extension
     */
    public final String getPath() {
        return path;
    }

    /**
     * Gets the URL for this file, made of the "file://" prefix and the path.
     * 
     * @return the absolute URL, including the extension
     */
    public final String getUrl() {
        final StringBuffer buf = new StringBuffer();
        buf.append("file://");
        buf.append(path);
        return buf.toString();
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Gets the size of this element in number of bytes. For folders, this
     * returns the total number of bytes of all contained files, including
     * subfolders.
     * 
     * @return the size in bytes, or -1 if the details have not been loaded
     */
    public final long getSize() {
        return size;
    }

    /**
     * Gets the MIME type for this file. The MIME type it based on the file
     * extension.
     * 
     * @return the MIME type based on the file extension, or null if not known
     */
    public final String getMimeType() {
        // The extension is what follows the last dot of the name: "photo.tar.JPG" gives "JPG". A
        // trailing dot gives an empty extension, which has no table entry.
        if (extension == null) {
            int k = name.lastIndexOf('.');
            if (k != -1) {
                extension = name.substring(k + 1, name.length());
            }
        }
        if (extension == null) {
            return null;
        }
        return (String) mimeTypes.get(extension.toLowerCase());
    }

    /**
     * Gets the display string for the type of this file as a label, based on the
     * file extension if known. The label generated is based on the MIME subtype, e.g
     * "image/gif" -> "GIF".
     * 
     * @return the display string for the type (file extension) of this file
     */
    public final String getTypeLabel() {
        if (directory) {
            return null;
        }
        final String mimeType = getMimeType();
        if (mimeType == null) {
            return null;
        }
        // Keeps the text after the first slash and uppercases it, so "image/jpeg" becomes "JPEG".
        return mimeType.substring(mimeType.indexOf('/') + 1).toUpperCase();
    }


    /**
     * Gets the file size as a formatted string.
     * 
     * @return the formatted size
     */
    public final String getFormattedSize() {
        return formatSize(size);
    }

    /**
     * Formats the given file size as a formatted string.
     * 
     * @param size the size in number of bytes
     * @return the formatted size
     */
    public final static String formatSize(long size) {
        final String template;
        final String[] values = new String[2];
        values[0] = "%U";
        // Negative sizes, including the -1 unloaded marker, print as "-" before any template is
        // fetched.
        if (size < 0) {
            return "-";
        }
        if (size < 1024) {
            template = Messages.getString(12);
        } else if (size < 1024 * 1024) {
            // Integer division truncates: 1536 bytes shows as 1 with this template, and 5,242,880
            // bytes reaches the next branch and shows as 5.
            template = Messages.getString(42);
            size /= 1024;
        } else {
            template = Messages.getString(46);
            size /= (1024 * 1024);
        }
        values[1] = Long.toString(size);
        // values pairs the placeholder "%U" with the number, which DateTools.fillTemplate puts
        // into the localized template.
        return DateTools.fillTemplate(values, template);
    }

    /**
     * Must read the fields in exactly the order writeTo writes them. readOnly is not in the stream
     * and keeps whatever value the instance already had.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        path = StreamUtil.readString(in);
        name = StreamUtil.readString(in);
        lastModified = in.readLong();
        size = in.readLong();
        directory = in.readBoolean();
        extension = StreamUtil.readString(in);
        label = StreamUtil.readString(in);
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        StreamUtil.writeString(path, out);
        StreamUtil.writeString(name, out);
        out.writeLong(lastModified);
        out.writeLong(size);
        out.writeBoolean(directory);
        StreamUtil.writeString(extension, out);
        StreamUtil.writeString(label, out);
    }

    public final Attachment getDetails() {
        return this;
    }

    /**
     * Gets the ID of this item, which is the last modification timestamp of
     * this file.
     * 
     * @return the ID
     */
    public final long getId() {
        return lastModified;
    }


    /**
     * Gets the display name for this file to be used in tables and lists. If a label was
     * defined using {@link #setLabel(String)}, that is returned, otherwise the file
     * name is being used.
     * 
     * @return the label of the file specified using {@link #setLabel(String)}, or the
     *         file name, if not label was specified
     */
    public final String getDisplayName() {
        if (label != null) {
            return label;
        }
        return name;
    }

    /**
     * Tells the "count" value of this item.
     * 
     * @return the size of this file
     */
    public final long getCountValue() {
        // Same value as getSize, so it is -1 until details are loaded.
        return size;
    }
}
