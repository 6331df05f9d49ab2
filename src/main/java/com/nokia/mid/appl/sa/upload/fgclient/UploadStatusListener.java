package com.nokia.mid.appl.sa.upload.fgclient;

/**
 * Interface for receiving messages from Upload MIDlet. The methods are called
 * when messages are sent from server, for example when a file is uploaded or
 * the whole entries in an upload request are uploaded.
 */
public interface UploadStatusListener {

    /**
     * called when a file has been uploaded
     * 
     * @param entryId
     *            upload entry ID
     */
    void onFileUploaded(int entryId);

    /**
     * called when an upload entry has been uploaded
     * 
     * @param entryId
     *            upload entry ID
     * @param uploadstate
     *            upload state
     * @param errorCode
     *            error code if there is error
     */
    void onEntryUploaded(int entryId, String uploadstate, int errorCode);

    /**
     * called to update the progress of an upload entry based on the number of
     * bytes uploaded
     * 
     * @param entryId
     *            upload entry ID
     * @param bytes
     *            number of uploaded bytes
     */
    void onBytesUploaded(int entryId, long bytes);

    /**
     * called to update the progress of an upload entry based on number of files
     * uploaded
     * 
     * @param entryId
     *            upload entry ID
     * @param fileNum
     *            number of uploaded images
     */
    void onUploadingEntryInfo(int entryId, int fileNum);
}
