/*
 * Loads images for display and makes scaled copies of image files, caching both. Scaling goes
 * through the ImageProcessingConnection once openServer has opened it, and through DevScaler while
 * it is null. loadScaledImage reads results back through the matching path. Scaled output paths
 * are remembered as original/scaled pairs in scaledFiles for reuse. Decoded images live in
 * imageCache, keyed by resource name or name@WIDTHxHEIGHT. removeTemporaryFiles deletes every
 * recorded scaled file and empties both caches.
 */
package com.nokia.mid.appl.sa.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import unnamed.ImageProcessingConnection;
import unnamed.Log;

public class ImageScaler
{
    /**
     * Pairs of {original path, scaled file path}. findScaledFile searches them linearly and
     * removeTemporaryFiles empties them.
     */
    private static Vector scaledFiles = new Vector();
    /**
     * Shared by loadResourceImage, keyed by plain resource name, and scaleResourceImage, keyed by
     * name@WxH. Entries are never evicted one by one, only cleared all at once.
     */
    private static Hashtable imageCache = new Hashtable();

    /**
     * Null selects the DevScaler path in both scaleImageFile and loadScaledImage.
     */
    private static ImageProcessingConnection imageProcessor = null;

    /**
     * A second call keeps the connection already open. On failure the field stays null, so scaling
     * falls back to DevScaler.
     */
    public static final synchronized void openServer()
    {
        if (imageProcessor == null)
        {
            try
            {
                imageProcessor = ImageProcessingConnection.open();
            }
            catch (Exception e)
            {
                Log.error("[Scaler.openServer] failed to open ImageProcessingConnection: " + e);
                imageProcessor = null;
            }
        }
    }

    /**
     * Synchronized with openServer so opening and closing do not interleave. After closing,
     * scaling falls back to DevScaler.
     */
    public static final synchronized void closeServer()
    {
        if (imageProcessor != null)
        {
            imageProcessor.close();
            imageProcessor = null;
        }
    }

    /**
     * Saves resource image file to the private directory.
     *
     * @param filename image name
     * @return absolute file URI
     */
    private static String saveImage(String filename)
    {
        // Copies the resource into the private directory without its leading slash: /icon.png
        // becomes the private directory URL followed by icon.png. Any existing file is deleted
        // first and then rewritten in 1 KB chunks. Returns null after logging an IOException. The
        // finally closes each resource in its own try, so one failed close does not skip the
        // others.
        FileConnection fcon = null;
        InputStream in = null;
        OutputStream out = null;

        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append(System.getProperty("fileconn.dir.private"));
            sb.append(filename.substring(1));

            String filepath = sb.toString();
            fcon = (FileConnection) Connector.open(filepath);

            in = ImageScaler.class.getResourceAsStream(filename);

            if (fcon.exists()) fcon.delete();
            fcon.create();
            out = fcon.openOutputStream();

            int n;
            byte[] buf = new byte[1024];

            while ((n = in.read(buf)) != -1)
            {
                out.write(buf, 0, n);
            }
            out.flush();

            return filepath;
        }
        catch (IOException e)
        {
            Log.error("[Scaler.saveImage] saving failed", e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioe)
                {
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ioe)
                {
                }
            }
            if (fcon != null)
            {
                try
                {
                    fcon.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
        return null;
    }

    /**
     * Scales image that is included into MIDlet resources.
     *
     * @param resourcename image name
     * @return scaled image
     */

    public static Image scaleResourceImage(String resourcename, int width, int height, boolean useCache)
    {
        // A cache hit returns at once. On a miss, the decoded resource is used unscaled when it
        // has the exact size, or, with useCache set, when it fits inside the box. Example: a 40x40
        // resource asked for at 48x48 is used as is with useCache true and scaled when it is
        // false. Only non-null results are cached, so a failed load is retried on the next call.
        Image image = null;
        Image resimg = null;
        // cached per wanted size, so each size gets its own image
        String key = resourcename + "@" + width + "x" + height;

        image = (Image) imageCache.get(key);

        if (image == null)
        {
            try
            {
                resimg = Image.createImage(resourcename);
            }
            catch (IOException e)
            {
                Log.error("[Scaler.scaleResourceImage] image doesn't exist", e);
                return null;
            }

            if ((resimg.getWidth() == width && resimg.getHeight() == height) ||
                (useCache && (resimg.getWidth() <= width && resimg.getHeight() <= height)))
            {
                image = resimg;
            }
            else
            {
                Log.debug("[Scaler.scaleResourceImage] resource img needs to be scaled");
                // Scaling works on files, so the resource is first copied out to a file.
                String filename = saveImage(resourcename);
                if (filename != null)
                {
                    image = loadScaledImage(filename, width, height, true);
                }
            }

            if (image != null)
            {
                imageCache.put(key, image);
            }
        }
        return image;
    }

    /**
     * Scales image.
     *
     * @param width maximum desired width
     * @param height maximum desired height
     * @return scaled file path
     */

    public static String scaleImage(String filepath, int width, int height, boolean cache)
    {
        // Delegates with defaultSize true, so a file scaled before returns its recorded copy
        // without scaling again.
        return ImageScaler.scaleImageFile(filepath, width, height, true, false);
    }

    public static void cancelScaling()
    {
        if (imageProcessor != null)
        {
            Log.debug("[Scaler.cancel] trying to cancel");
        }
    }

    private static String scaleImageFile(String filepath, int width, int height, boolean defaultSize, boolean cancel)
    {
        // With defaultSize set, an earlier recorded result for this path is returned without
        // rescaling, and a new successful result is recorded. Without it, every call scales afresh
        // and records nothing. Failures from either scaler are logged and give null.
        String filename = defaultSize ? findScaledFile(filepath) : null;

        if (filename == null)
        {
            long startTime = System.currentTimeMillis();

            Log.debug("[Scaler.scaleImageFile] begin scaling", filepath);

            // DevScaler is used only while no processor connection is open.
            if (imageProcessor == null)
            {
                try
                {
                    filename = DevScaler.scaleImage(filepath, width, height);
                }
                catch (Exception e)
                {
                    Log.error("[Scaler.scaleImageFile] dev scaling failed", e);
                }
            }
            else
            {
                try
                {
                    filename = imageProcessor.scale(filepath, width, height, 4, 0);
                }
                catch (Exception e)
                {
                    Log.error("[Scaler.scaleImageFile] scaling failed", e);
                    filename = null;
                }
            }

            Log.debug("[Scaler.scaleImageFile] scaled " + filename + " in", (System.currentTimeMillis() - startTime) + " saved to: " + filename);

            if (defaultSize && filename != null)
            {
                scaledFiles.addElement(new String[]
                {
                    filepath, filename
                });
            }
        }
        return filename;
    }

    /**
     * Checks if scaled file exists in cache
     *
     * @return true if temporary file exists in cache - ready to load, else false
     */
    public static boolean hasScaledFile(String filename)
    {
        // True only for paths scaled earlier with defaultSize set and not yet removed.
        return findScaledFile(filename) != null;
    }

    /**
     * Scales image file if needed and loads the scaled image from device.
     *
     * @return image
     */
    public static Image loadScaledImage(String filepath, int width, int height, boolean defaultSize)
    {

        // Reuses a recorded scaled copy of filepath when one exists.
        String filename = ImageScaler.scaleImageFile(filepath, width, height, true, false);
        Image scaledImage;

        if (imageProcessor == null)
        {
            scaledImage = DevScaler.loadTmpImageFile(filename);
        }
        else
        {
            scaledImage = loadImageFile(filename);

            // Only the processor path is cropped. If its result still exceeds the box, a centered
            // region of at most width by height is cut out. Example: a 200x100 result for a 64x64
            // box gives a 64x64 region at (68, 18).
            if (scaledImage != null && (scaledImage.getWidth() > width || scaledImage.getHeight() > height))
            {

                int newWidth, newHeight;

                // the region stays inside the image on an axis where it is no larger than wanted
                newWidth = Math.min(width, scaledImage.getWidth());
                newHeight = Math.min(height, scaledImage.getHeight());

                int xPos = 0;
                int yPos = 0;

                // Need to cut off part of the image before thumbnailing it
                if (scaledImage.getWidth() > newWidth)
                {
                    xPos = (scaledImage.getWidth() - newWidth) / 2;
                }
                if (scaledImage.getHeight() > newHeight)
                {
                    yPos = (scaledImage.getHeight() - newHeight) / 2;
                }

                // Create the new image
                scaledImage = Image.createImage(scaledImage, xPos, yPos, newWidth, newHeight, 0);
            }
        }

        return scaledImage;
    }

    /**
     * Removes all scaled image temporary files from memory
     * and clears cache.
     */
    public static void removeTemporaryFiles()
    {
        Log.debug("[Scaler.removeTemporaryFiles] begin");

        // A failed delete is logged and the loop goes on. The list is emptied afterwards, even for
        // files that could not be deleted.
        synchronized(scaledFiles) {
            String[] pair = null;
            String filepath;
            for (int i = 0; i < scaledFiles.size(); i++)
            {
                FileConnection fcon = null;
                pair = (String[]) scaledFiles.elementAt(i);
                filepath = pair[1];

                try
                {
                    fcon = (FileConnection) Connector.open(filepath, Connector.WRITE);
                    fcon.delete();

                    Log.debug("[Scaler.removeFile] OK, URI", filepath);
                }
                catch (Exception e)
                {
                    Log.error("[Scaler.removeFile] failed to remove " + filepath, e);
                }
                finally
                {
                    try
                    {
                        if (fcon != null) fcon.close();
                    }
                    catch (IOException ioe)
                    {
                    }
                }
            }

            scaledFiles.removeAllElements();
        }

        // Also drops cached resource images, not just scaled ones, so they are decoded again on
        // next use.
        imageCache.clear();
        Log.debug("[Scaler.removeTemporaryFiles] end");
    }

    /**
     * Cached under the bare name. A missing resource returns null and is not cached, so later
     * calls try again.
     */
    public static final Image loadResourceImage(String name)
    {
        Image img = (Image) imageCache.get(name);

        if (img == null)
        {
            try
            {
                img = Image.createImage(name);
            }
            catch (IOException e)
            {
                Log.error("[Scaler.scaleResourceImage] image doesn't exist", e);
                return null;
            }

            if (img != null)
            {
                imageCache.put(name, img);
            }
        }
        return img;
    }

    /**
     * Loads image file.
     *
     * @param location
     * @return image
     */
    public static final Image loadImageFile(String location)
    {
        // Returns null when the file does not exist or when any exception occurs while opening or
        // decoding. Both the stream and the connection are closed in the finally.
        FileConnection fcon = null;
        Image img = null;
        InputStream input = null;

        try
        {
            fcon = (FileConnection) Connector.open(location, Connector.READ);
            if (fcon.exists())
            {
                input = fcon.openInputStream();
                img = Image.createImage(input);
            }
        }
        catch (Exception e)
        {
            Log.error("[File.loadImageFile] failed: " + e);
        }
        finally
        {
            try
            {
                if (input != null) input.close();
            }
            catch (IOException ioe)
            {
            }
            try
            {
                if (fcon != null) fcon.close();
            }
            catch (IOException ioe)
            {
            }
        }
        return img;
    }

    /**
     * Finds the scaled file in array
     *
     * @param filepath original filepath
     * @return scaled filepath
     */
    private static String findScaledFile(String filepath)
    {
        // The first pair whose original path equals filepath wins; null when none matches.
        String[] pair;
        for (int i = 0; i < scaledFiles.size(); i++)
        {
            pair = (String[]) scaledFiles.elementAt(i);

            if (pair[0].equals(filepath))
            {
                return pair[1];
            }
        }
        return null;
    }
}
