/*
 * Uploads an image file to a URL with an HTTP POST and returns the server's IdResponse. postImage
 * may first scale the file to the entry's configured width and height as a temporary file, then
 * opens it through a FileConnection. doPost buffers the start of the stream, sets the auth and
 * chunked-upload headers, streams the body and reads the reply. A 201 Created reply is parsed into
 * an IdResponse. A 401 gives null, and a missing file, a non-file or non-HTTP URL, or a 500 gives
 * the shared noResult. Any other status throws IOException. Both methods are synchronized on the
 * class, so only one upload runs at a time.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;

public final class ImageUploader {
    /**
     * This is a shared empty result, so callers can tell "no result" apart by identity from a
     * parsed reply and from null.
     */
    public static final IdResponse noResult = new IdResponse();

    public static synchronized IdResponse postImage(FileItem file, UploadEntry upEntry, String url, String auth, EventCallback notification) throws IOException {
        HttpOperations.checkNetwork();
        InputStream imageStream = null;
        String fileTarget = null;
        int scale = upEntry.getInfo().getImageWidth();
        // A configured width below 1 means the file is uploaded unscaled.
        if (scale >= 1) {
            try {
                fileTarget = ImageScaler.scaleImageFile(file.getUrl(), scale, upEntry.getInfo().getImageHeight(), false);
            } catch (Exception e) {
                Log.error("[ImageUploader.postImage] failed to scale the image", e);
            }
            // If scaling fails or returns null, the original file is uploaded instead.
            if (fileTarget != null) file = new FileItem(FileItem.stripScheme(fileTarget));
        }
        if (!file.hasDetails()) file.readDetails();
        // The total size is taken from the file actually being sent, which is the scaled copy when
        // one was made.
        upEntry.setTotalSize(file.getFileSize());

        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(file.getUrl(), Connector.READ);
            if (!fc.exists()) {
                Log.error("[ImageUploader.postImage] the image doesn't exist!");
                return noResult;
            }
            imageStream = fc.openInputStream();
            Log.info("[ImageUploader.postImage] uploading " + file.getUrl());
            return doPost(imageStream, file.getName(), (int) file.getSize(), url, auth, upEntry, null);
        } catch (ClassCastException e) {
            Log.error("[ImageUploader.postImage] failed: " + e);
            return noResult;
        } finally {
            try {
                if (imageStream != null) {
                    imageStream.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e) {
            }
            // The temporary scaled file is removed only after both the stream and the connection
            // are closed.
            if (fileTarget != null) {
                ImageScaler.removeFile(fileTarget);
            }
        }
    }

    private static synchronized IdResponse doPost(InputStream imageStream, String filename, int fileSize, String url, String auth, UploadEntry upEntry, EventCallback event) throws IOException {
        if (imageStream == null) {
            Log.error("[ImageUploader.postImage] image InputStream parameter is null!");
            throw new IllegalArgumentException("");
        }
        if (url == null) {
            Log.error("[ImageUploader.postImage] upload URL is null!");
            throw new IllegalArgumentException("invalid upload URL");
        }
        HttpConnection hc = null;
        OutputStream pos = null;
        InputStream httpIn = null;
        int responseCode;
        String contentLength;
        StreamBuffer buffer;
        int bytesRead;
        byte[] imageBuffer;
        // The size is only logged; the body is sent with chunked transfer encoding, not a
        // Content-Length header.
        contentLength = Integer.toString(fileSize);
        buffer = new StreamBuffer(imageStream);
        // Part of the image is read before the connection opens, so setAuthHeaders can use those
        // first bytes and their count.
        bytesRead = buffer.fillBuffer();
        imageBuffer = buffer.getBuffer();
        Log.info("[ImageUploader.postImage] buffer.length=" + imageBuffer.length + ":" + bytesRead);
        try {
            hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            hc.setRequestMethod(HttpConnection.POST);

            HttpOperations.setAuthHeaders(hc, auth, url, imageBuffer, bytesRead);

            hc.setRequestProperty("transfer-encoding", "chunked");
            hc.setRequestProperty("Content-Type", "image/jpeg");
            hc.setRequestProperty("Slug", filename);
            Log.info("[ImageUploader.postImage] Content-Length: " + contentLength);

            pos = hc.openOutputStream();
            buffer.writeFile(pos, upEntry, event);
            try {
                imageStream.close();
            } catch (IOException e) {
            }
            // Reading the response code finishes the request body before the reply is examined.
            responseCode = hc.getResponseCode();
            httpIn = hc.openInputStream();
            if (responseCode == HttpConnection.HTTP_CREATED) {
                IdResponse myResponse = new IdResponse();
                myResponse.setLocation(hc.getHeaderField("Location"));
                myResponse.parse(httpIn);
                Log.info("[ImageUploader.postImage] uploading was successful");
                return myResponse;
            }
            Log.error("[ImageUploader.postImage] ERROR: HTTP POST response code: " + responseCode);
            Log.info("[ImageUploader.postImage] response type == " + hc.getType());
            Log.info("[ImageUploader.postImage] server's error message:");
            HttpOperations.printToLog(httpIn, "utf-8");
            // A 401 returns null rather than throwing, so callers can tell an authentication
            // failure apart from other errors.
            if (responseCode == HttpConnection.HTTP_UNAUTHORIZED) {
                return null;
            }
            if (responseCode != HttpConnection.HTTP_INTERNAL_ERROR) {
                throw new IOException("failed request: " + responseCode);
            }
            return noResult;
        } catch (ClassCastException e) {
            Log.error("[ImageUploader.postImage] Not an HTTP URL!!", e);
            // A URL that does not open as an HttpConnection is reported as an
            // IllegalArgumentException.
            throw new IllegalArgumentException("bad URL");
        } catch (IOException e) {
            Log.error("[ImageUploader.postImage] posting failed!", e);
            throw e;
        } finally {
            HttpOperations.closeQuietly(hc, httpIn, pos);
        }
    }

}
