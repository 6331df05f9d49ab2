package unnamed;

/**
 * Read-only view of a file's name, size, modification time and its FileItem.
 */
public interface FileEntry {

    public String getName();

    /** The modification time: list rows show it as the date and sort mode 4 uses it. */
    public long getModified();

    /** The size in bytes: list rows show it as the size and sort mode 2 uses it. */
    public long getSize();

    public FileItem getFile();
}
