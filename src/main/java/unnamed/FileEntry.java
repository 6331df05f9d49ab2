package unnamed;

/**
 * Read-only view of a file's name, size, modification time and its FileItem.
 */
public interface FileEntry {

    public String getName();

    public long getSize();

    public long getModified();

    public FileItem getFile();
}
