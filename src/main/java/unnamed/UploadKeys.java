package unnamed;

/**
 * Keys for upload progress values.
 */
public final class UploadKeys {
    /**
     * Only the array reference is final; callers can still reassign its four elements.
     */
    public static final String[] uploadKeys = { "bytes_uploaded", "file_uploaded", "entry_uploaded",
            "uploading_entry_info" };
}
