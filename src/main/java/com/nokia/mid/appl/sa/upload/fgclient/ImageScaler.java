/*
 * Loads images from bundled resources or from files, scales them and keeps the results for reuse,
 * all through static methods and shared static state. The optional server connection, opened by
 * openServer and dropped by closeServer, decides how scaling works: with it, scaleFile asks the
 * connection and loadScaledImage then crops or resamples the file it returns; without it,
 * DevScaler does both scaling and loading. A resource that needs scaling goes from
 * loadScaledResource to saveResourceToFile, which copies it to a file, then to loadScaledImage and
 * scaleFile. Scaled files made with reuse enabled are recorded in temporaryFiles and looked up by
 * findScaledFile. Loaded images are kept in imageCache until removeTemporaryFiles deletes the
 * recorded files and empties the cache.
 */
package com.nokia.mid.appl.sa.upload.fgclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import unnamed.DevScaler;
import unnamed.ImageScalerConnection;
import unnamed.Log;
import unnamed.XmlParser;

/**
 * Scaling, cropping and storing images into temporary files
 */
public class ImageScaler {
    /**
     * Each element is a two-string array {original path, scaled path}. scaleFile appends to it
     * only when reuseTemporary is set, findScaledFile searches it by original path, and
     * removeTemporaryFiles deletes the scaled paths.
     */
    private static Vector temporaryFiles = new Vector();
    /**
     * Keyed by resource name or path, and a scaled resource also by its size; emptied by
     * removeTemporaryFiles.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * Null means no scaling connection is open, so scaleFile falls back to DevScaler and
     * loadScaledImage loads its result through DevScaler as well.
     */
    private static ImageScalerConnection server = null;

    /**
     * Calling this again while a connection is open does nothing.
     */
    public static final synchronized void openServer() {
        if (server != null) {
            return;
        }
        // If creation fails, server stays null so later scaling takes the DevScaler path instead
        // of failing.
        try {
            server = ImageScalerConnection.create();
        } catch (Exception e) {
            Log.error("[Scaler.openServer] failed to open ImageProcessingConnection: " + e);
            server = null;
        }
    }

    public static final synchronized void closeServer() {
        if (server != null) {
            server.closeConnection();
            server = null;
        }
    }

    /**
     * Copies a bundled resource into the private file directory so that file-based scalers can
     * read it. Returns the file path, or null after an IOException. The first character of uri is
     * dropped when building the path, so "/img/a.png" becomes the private directory followed by
     * "img/a.png".
     */
    private static final String saveResourceToFile(String uri) {
        FileConnection fc = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            StringBuffer buf = new StringBuffer();
            buf.append(System.getProperty("fileconn.dir.private"));
            buf.append(uri.substring(1));
            String path = buf.toString();

            fc = (FileConnection) Connector.open(path);
            // The class is resolved once and kept in scalerClass; resources are then looked up
            // relative to it.
            inputStream = ((scalerClass == null) ? (scalerClass = classForName("com.nokia.mid.appl.sa.upload.fgclient.ImageScaler")) : scalerClass).getResourceAsStream(uri);
            // Any earlier copy is deleted and the file is created again, so no old bytes remain
            // past the new end.
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            outputStream = fc.openOutputStream();
            // Copies in 1024-byte chunks until read returns -1 at the end of the resource.
            byte[] readBytes = new byte[1024];
            int len;
            while ((len = inputStream.read(readBytes)) != -1) {
                outputStream.write(readBytes, 0, len);
            }
            outputStream.flush();
            return path;
        } catch (IOException e) {
            Log.error("[Scaler.saveImage] saving failed", e);
            return null;
        } finally {
            // Each stream is closed on its own and close errors are swallowed, so a failure to
            // close one still lets the others close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /*
     * Scaled native image is saved to file for manipulations
     * Afterwards scaled image is loaded and returned
     */
    public static Image loadScaledResource(String name, int wantedWidth, int wantedHeight, boolean supportProportional) {
        // Cached per wanted size, so each size gets its own image.
        String key = name + "@" + wantedWidth + "x" + wantedHeight;
        // The cache key carries the wanted size, e.g. "/a.png@40x30", so the same resource at
        // another size is cached separately.
        Image img = (Image) imageCache.get(key);
        if (img == null) {
            try {
                img = Image.createImage(name);
            } catch (IOException e) {
                Log.error("[Scaler.scaleResourceImage] image doesn't exist", e);
                return null;
            }
            // The empty branch keeps the image unchanged when it is exactly the wanted size, or,
            // with supportProportional, when it fits inside it. For example, with a wanted size of
            // 40x30 and supportProportional set, a 32x24 image is kept as it is, while a 50x30
            // image is scaled.
            if ((img.getWidth() == wantedWidth && img.getHeight() == wantedHeight) || (supportProportional && img.getWidth() <= wantedWidth && img.getHeight() <= wantedHeight)) {
            } else {
                Log.debug("[Scaler.scaleResourceImage] resource img needs to be scaled");
                String savedPath = saveResourceToFile(name);
                if (savedPath != null) {
                    // The copied file goes through the same scale, crop or resample path used for
                    // ordinary files.
                    img = loadScaledImage(savedPath, wantedWidth, wantedHeight, true);
                } else {
                    img = null;
                }
            }
            // A null result is not cached, so the next call tries again.
            if (img != null) {
                imageCache.put(key, img);
            }
        }
        return img;
    }
    private static Class scalerClass;

    /*
     * This returns file path of scaled image; the file is not tracked as a temporary file
     */
    public static String scaleImageFile(String origImageFile, int width, int height, boolean highQuality) {
		// Passes reuseTemporary as false, so the result is neither looked up in temporaryFiles nor
		// recorded there, and passes true for highQuality.
		return scaleFile(origImageFile, width, height, false, true);

    }

    public static void cancel() {
        if (server != null) {
            Log.debug("[Scaler.cancel] trying to cancel");
        }
    }

    /**
     * Returns the path of the scaled file, or null when the chosen scaler throws.
     */
    private static String scaleFile(String origImageFile, int width, int height, boolean reuseTemporary, boolean highQuality) {
		
		String targetPath = null;
		
		// With reuse enabled, a file already scaled from the same original is returned without
		// scaling again. The lookup matches on the original path only, not on the size.
		if (reuseTemporary) {
			targetPath = findScaledFile(origImageFile);
		}

		if (targetPath == null) {
			long startTime = System.currentTimeMillis();
			Log.debug("[Scaler.scaleImageFile] begin scaling", origImageFile);
			if (server == null) {
				Log.debug("[Scaler.scaleImageFile] using own scaler ");
				try {
					targetPath = DevScaler.scaleImageFile(origImageFile, width, height);
				} catch (Exception e) {
					Log.error("[Scaler.scaleImageFile] dev scaling failed", e);
				}
			} else {

				Log.debug("[Scaler.scaleImageFile] using Image processing SAPI ");
				// The flag is turned into quality code 3 or 4 for the server call.
				int quality = (highQuality ? 3 : 4);
				
				try {
					targetPath = server.scale(origImageFile, width, height, quality, 0);
				} catch (Exception e) {
					Log.error("[Scaler.scaleImageFile] scaling failed", e);
					targetPath = null;
				}
			}
			Log.debug("[Scaler.scaleImageFile] scaled " + origImageFile + " in", (System.currentTimeMillis() - startTime) + " saved to: " + targetPath);

			// remember the scaled file so it can be reused and removed later
			if (reuseTemporary && targetPath != null) {
				// Recorded so that findScaledFile can reuse the file and removeTemporaryFiles can
				// delete it later.
				temporaryFiles.addElement(new String[]{origImageFile, targetPath});
			}
		}
		return targetPath;
    }

    public static boolean hasScaledFile(String name) {
        return (findScaledFile(name) != null);
    }

    public static Image loadScaledImage(String origImageFile, int wantedWidth, int wantedHeight, boolean supportProportional) {
        // Always reuses earlier scaled files and asks for the lower quality setting.
        String scaledPath = scaleFile(origImageFile, wantedWidth, wantedHeight, true, false);
        if (server == null) {
           // On the DevScaler path the file is loaded as it is, with no cropping or resampling.
           return DevScaler.loadTmpImageFile(scaledPath);
        }
        Image img = loadImageFile(scaledPath);
        if (img != null) {
            // Exactly the wanted size is returned as is. Larger or equal in both dimensions is
            // center-cropped. Smaller in either dimension is resampled without alpha. For example,
            // with a wanted size of 60x60, a 100x80 image is cropped, while a 50x80 image is
            // resampled to 60x60.
            if (img.getWidth() >= wantedWidth && img.getHeight() >= wantedHeight) {
                if (img.getWidth() <= wantedWidth && img.getHeight() <= wantedHeight) {
                    return img;
                }
                img = cropImage(img, wantedWidth, wantedHeight);

            } else {
                img = Image.createRGBImage(XmlParser.resample(img, wantedWidth, wantedHeight),
                        wantedWidth, wantedHeight, false);
            }
        }
        return img;
    }

    // Crops the image around its center to the target size
    private static Image cropImage(Image image, int targetWidth, int targetHeight) {
        /* don't need to crop, just return the original image */
        if (targetWidth >= image.getWidth() && targetHeight >= image.getHeight()) {
            Log.debug("[Scaler.cropImage] image doesn't need cropping, returning the original one");
            return image;
        }

        if (image == null) {
            Log.debug("[Scaler.cropImage] image=null! ABORT! ");
            return null;
        }

        if (targetWidth == 0) {
            Log.debug("[Scaler.cropImage] width=0! ABORT!");
            return null;
        }

        if (targetHeight == 0) {
            Log.debug("[Scaler.cropImage] height=0! ABORT!");
            return null;
        }

        int startX = 0, startY = 0;

        /* center horizontally */
        if (image.getWidth() > targetWidth) {
            // For example, a 100-pixel-wide image with a target width of 60 gives startX = 20,
            // which leaves 20 columns cut on each side.
            startX = (image.getWidth() - targetWidth) / 2;
        }

        /* center vertically */
        if (image.getHeight() > targetHeight) {
            startY = (image.getHeight() - targetHeight) / 2;
        }

        /*
        Do not copy pixels, using crop-method from Image itself
         */
        Log.debug("[Scaler.cropImage] imw=" + image.getWidth() + ", imh=" + image.getHeight());
        Log.debug("[Scaler.cropImage] x=" + startX + ", y=" + startY + ", w=" + targetWidth + ", h=" + targetHeight);
        // Uses the Image region constructor with transform 0, so the region is taken with no
        // rotation or mirroring.
        image = Image.createImage(image, startX, startY, targetWidth, targetHeight, 0);
        return image;
    }

    /*
     Deletes the temporary scaled files and clears the image cache.
     */
    public static void removeTemporaryFiles() {
        Log.debug("[Scaler.removeTemporaryFiles] begin");
        // The list stays locked while its files are deleted and it is emptied.
        synchronized (temporaryFiles) {
            for (int i = 0; i < temporaryFiles.size(); i++) {
                String[] names = (String[]) temporaryFiles.elementAt(i);
                removeFile(names[1]);
            }
            temporaryFiles.removeAllElements();
        }
        // Cached images are dropped too, so later loads read or scale their sources again.
        imageCache.clear();
        Log.debug("[Scaler.removeTemporaryFiles] end");
    }

    public static final void removeFile(String uri) {
        FileConnection fc = null;
        try {
            // Opened with write access because delete needs it. Any failure is logged, not thrown.
            fc = (FileConnection) Connector.open(uri, Connector.WRITE);
            fc.delete();
            Log.debug("[Scaler.removeFile] OK, URI", uri);
        } catch (Exception e) {
            Log.error("[Scaler.removeFile] failed to remove " + uri, e);
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /*
     * Loads a resource image, caching it by name
     */
    public static final Image loadResourceImage(String pathName) {
        // Shares imageCache with loadScaledResource. Here the key is the bare path, while scaled
        // entries add "@" and a size.
        Image img = (Image) imageCache.get(pathName);
        if (img == null) {
            try {
                img = Image.createImage(pathName);
            } catch (IOException e) {
                Log.error("[Scaler.scaleResourceImage] image doesn't exist", e);
                return null;
            }
            if (img != null) {
                imageCache.put(pathName, img);
            }
        }
        return img;
    }

    public static final Image loadImageFile(String uri) {
        Image img = null;
        FileConnection fc = null;
        InputStream is = null;

        try {
            // Returns null when the file does not exist or when opening or decoding fails.
            fc = (FileConnection) Connector.open(uri, Connector.READ);
            if (fc.exists()) {
                is = fc.openInputStream();
                img = Image.createImage(is);
            }
        } catch (Exception e) {
            Log.error("[File.loadImageFile] failed: " + e);
            img = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                }
            }
        }
        return img;
    }

    /**
     * Returns the scaled path of the first entry whose original path matches, or null if none
     * does.
     */
    public static final String findScaledFile(String name) {
        for (int i = 0; i < temporaryFiles.size(); i++) {
            String[] names = (String[]) temporaryFiles.elementAt(i);
            String nameOriginal = names[0];
            if (nameOriginal.equals(name)) {
                return names[1];
            }
        }
        return null;
    }
    
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, an Error, so callers need no checked
     * exception handling.
     */
    private static Class classForName(String className) {
    	try {
    		return Class.forName(className);
    	} catch (ClassNotFoundException cnfe) {
        	throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
