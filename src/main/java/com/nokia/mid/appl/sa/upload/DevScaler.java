/*
 * Downscales an image for the display and caches the result. scaleImage loads the source, blends
 * neighbouring pixels bilinearly into a displayWidth×displayHeight ARGB array using 16.16
 * fixed-point lookup tables, and saves it. saveImageFile writes the pixels as raw big-endian bytes
 * to a hidden file named tmp_<w>x<h>_<name> in the source folder. loadTmpImageFile reads such a
 * file back and takes the dimensions from its name. The name format and the byte order must
 * therefore match between writer and reader.
 */
package com.nokia.mid.appl.sa.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import unnamed.Log;

public final class DevScaler {

	/**
	 * Scales an image with bilinear filtering and stores the raw ARGB result next to it.
	 *
	 * @return the path of the stored file, or null when it could not be written.
	 */
	public static String scaleImage(String imagePath, int displayWidth, int displayHeight)
	{
		Image image = UploadSession.loadImageFile(imagePath);
		int dstWidth;
		int dstHeight;
		
		// The shorter side is fixed to the display: a 640x480 source on a 176x208 display gives
		// dstHeight 208 and dstWidth 176*640*1000/480/1000 = 234.
		if (image.getHeight() <= image.getWidth()) {
			dstHeight = displayHeight;
			dstWidth = (displayWidth * image.getWidth() * 1000 / image.getHeight()) / 1000;
		} else {
			dstWidth = displayWidth;
			dstHeight = (displayHeight * image.getHeight() * 1000 / image.getWidth()) / 1000;
		}

		// The step is (source size − 2)/(target size − 1) in 16.16. With 640 → 234 it is
		// (638<<16)/233 = 179450, about 2.74. The −2 keeps xi+1 inside the row, and the guard
		// avoids division by zero below 2.
		int xstep = ((image.getWidth() - 2) << 16 ) / (dstWidth < 2 ? 1 : dstWidth - 1);
		int ystep = ((image.getHeight() - 2) << 16 ) / (dstHeight < 2 ? 1 : dstHeight - 1);
		int sw = image.getWidth();
		
		// Holds two consecutive source rows back to back; the lower row starts at index sw.
		int[] tmpBuf = new int[sw * 2];
		int[] dst = new int[displayWidth * displayHeight];
		int[] xList = new int[displayWidth];
		int[] xFrac = new int[displayWidth];
		int[] yList = new int[displayHeight];
		int[] yFrac = new int[displayHeight];
		
		// 16.16 fixed point source positions, filled from the last column backwards
		int valuesStartFrac = 32768;
	    // 32768 is 0.5 in 16.16. Each entry keeps the integer part and the top 8 fraction bits,
	    // 0..255. The second entry is 212218, giving index 3 and fraction 60.
	    for (int i = displayWidth - 1; i > 0; --i) {
	        xList[i] = valuesStartFrac >>> 16;
	        xFrac[i] = (valuesStartFrac >> 8) & 255;
	        valuesStartFrac += xstep;
	    }
	    
	    // The loop never reaches column 0, so it reuses column 1's index. Fraction 256 takes only
	    // the right pixel, and 0 at the last column takes only the left one.
	    xList[0] = xList[1];
	    xFrac[displayWidth - 1] = 0;
	    xFrac[0] = 256;

		int linesStartFrac = 32768;
	    for (int y = displayHeight - 1; y > 0; --y) {
	        yList[y] = linesStartFrac >>> 16;
	        yFrac[y] = (linesStartFrac >> 8) & 255;
	        linesStartFrac += ystep;
	    }

	    // The last table entry is pinned to the final row pair; fraction 256 selects the lower of
	    // the two, the image's bottom row.
	    yList[0] = image.getHeight() - 2;
	    yFrac[displayHeight - 1] = 0;
	    yFrac[0] = 256;
	    
		int dstPos = 0;
        // Tables and loops both run backwards, so dst[0] gets the source top-left and dst fills in
        // normal row-major order.
        for (int v = displayHeight - 1; v >= 0; --v) {
            // two source rows for the vertical interpolation
            image.getRGB(tmpBuf, 0, sw, 0, yList[v], sw, 2);
            int uf = yFrac[v];
            int vf = 256 - uf;
            for (int xli = displayWidth - 1; xli >= 0; --xli, ++dstPos) {
                int xi = xList[xli];
                int topLeft = tmpBuf[xi];
                int topRight = tmpBuf[xi + 1];
                int tmpPos = xi + sw;
                int bottomLeft = tmpBuf[tmpPos];
                int bottomRight = tmpBuf[tmpPos + 1];
                int uf1 = xFrac[xli];
                int vf1 = 256 - uf1;
                // alpha and green channels
                int high = (((topLeft >>> 8) & 0xFF00FF) * vf1 + ((topRight >>> 8) & 0xFF00FF) * uf1 >>> 8 & 0xFF00FF) * vf
                        + (((bottomLeft >>> 8) & 0xFF00FF) * vf1 + ((bottomRight >>> 8) & 0xFF00FF) * uf1 >>> 8 & 0xFF00FF) * uf;
                // red and blue channels
                int low = ((topLeft & 0xFF00FF) * vf1 + (topRight & 0xFF00FF) * uf1 >>> 8 & 0xFF00FF) * vf
                        + ((bottomLeft & 0xFF00FF) * vf1 + (bottomRight & 0xFF00FF) * uf1 >>> 8 & 0xFF00FF) * uf;
                // Masking 0xFF00FF leaves 8 spare bits above each channel, so two channels
                // multiply by weights summing to 256 without carrying into each other. Each >>>8
                // divides by that sum, and the final masks put the two halves back together.
                dst[dstPos] = high & ~0xFF00FF | low >>> 8 & 0xFF00FF;
            }
        }
		
		// A path without '/' makes lastIndexOf return -1, and substring then throws.
		final int lastSlash = imagePath.lastIndexOf('/');
		String folder = imagePath.substring(0, lastSlash);
		String fileName = imagePath.substring(lastSlash+1);
		
		// For folder/a.jpg at 176x208 the result is folder/tmp_176x208_a.jpg, the format that
		// loadTmpImageFile parses.
		String tmpPath = new StringBuffer()
			.append(folder)
			.append("/tmp_")
			.append(displayWidth)
			.append("x")
			.append(displayHeight)
			.append("_")
			.append(fileName).toString();
		
		if (saveImageFile(dst, tmpPath)) 
			return tmpPath;
		else
			return null;
	}
	
	// Writes the pixels as raw big-endian ARGB ints into a hidden file.
	private static final synchronized boolean saveImageFile(int[] aData, String aUri)
	{
		// Static synchronization stops two threads from writing files through this method at the
		// same time.
		FileConnection fc = null;
        OutputStream fileOutputStream = null;
		
		try {
            fc = (FileConnection) Connector.open(aUri, Connector.READ_WRITE);
            
            // Any earlier file with the same name is replaced.
            if(fc.exists()) {
            	 fc.delete();
            }
            fc.create();
            
            fileOutputStream = fc.openOutputStream();
            // 1024 is a multiple of 4, so j hits buffer.length exactly after every 256 pixels.
            byte[] buffer = new byte[1024];
            int i = 0;
            int j = 0;
            while(i < aData.length) {
         	   int rgb = aData[i];
         	   i++;
         	   buffer[j++] = (byte)((rgb>>24) & 0xFF);
         	   buffer[j++] = (byte)((rgb>>16) & 0xFF);
         	   buffer[j++] = (byte)((rgb>>8) & 0xFF);
         	   buffer[j++] = (byte)((rgb) & 0xFF);
         	   if(j == buffer.length) {
         		   fileOutputStream.write(buffer);
         		   fileOutputStream.flush();
         		   j = 0;
         	   }
            }
            
            // Writes the last partial buffer, for example 176*208 = 36608 pixels leave 0 bytes
            // over, 1000 pixels leave 928.
            if(j > 0) {
         	   fileOutputStream.write(buffer, 0, j);
         	   fileOutputStream.flush();
            }
            fc.setHidden(true);
            
            
        } catch (Exception e) {
            Log.error("[DevScaler.saveImageFile] failed: " + e);
            // finally still closes the stream and connection before false is returned.
            return false;
        }
        finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ioe) {
                } 
            }
            
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException ioe) {
                }
            }
        }   
	 
        return true;
	}

	
	/**
	 * Loads a raw ARGB image file written by scaleImage.
	 * The dimensions are taken from the file name.
	 * 
	 * @param aUri the Uri for the imagefile.
	 * @return the Image object, or null when it could not be read.
	 */
	public static final Image loadTmpImageFile(String aUri) {
		FileConnection fc = null;
        InputStream fileInputStream = null;
        Image img = null;
        
        try {
            fc = (FileConnection) Connector.open(aUri, Connector.READ);
            if (fc.exists() && fc.canRead()) {
                fileInputStream = fc.openInputStream();
                
                final String fileName = fc.getName();
                final int splitterX = fileName.indexOf('x');
                final int splitterDash = fileName.indexOf('_', splitterX);
                
                // Index 4 skips "tmp_". The first 'x' is the separator because the prefix contains
                // none, so "tmp_176x208_a.jpg" gives w 176 and h 208.
                final int w = Integer.parseInt(fileName.substring(4, splitterX));
                final int h = Integer.parseInt(fileName.substring(splitterX + 1, splitterDash));
                
                final int size = (int) fc.fileSize();
                // Sized by the byte count, four times the pixel count, so the array has room to
                // spare; createRGBImage uses the first w*h entries.
                int[] rgb = new int[size];
                byte[] byteBuffer = new byte[1024];
                int bytesRead = fileInputStream.read(byteBuffer);
                int index = 0;
                int kept = 0;
                while(bytesRead != -1) {
                   // bytesRead now counts the carried-over bytes at the front of the buffer, and
                   // four bytes form one pixel.
                   bytesRead += kept;
                   int startIndex = 0;
                   while(startIndex + 3 < bytesRead) {
                      rgb[index++] = ((byteBuffer[startIndex++] & 0xFF)<<24)
                               | ((byteBuffer[startIndex++] & 0xFF)<<16)
                               | ((byteBuffer[startIndex++] & 0xFF)<<8)
                               | (byteBuffer[startIndex++] & 0xFF);
                   }
                   // a read may end inside a pixel: its bytes go first in the next read
                   kept = bytesRead - startIndex;
                   System.arraycopy(byteBuffer, startIndex, byteBuffer, 0, kept);
                   // The next read lands after the kept bytes so that a split pixel is completed.
                   bytesRead = fileInputStream.read(byteBuffer, kept, byteBuffer.length - kept);
                }
                
                // true keeps the alpha channel stored by the writer.
                img = Image.createRGBImage(rgb, w, h, true);
            }

        } catch (Exception e) {
             Log.error("[DevScaler.loadTmpImageFile] failed", e);
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ioe) {
                } 
            }
            
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException ioe) {
                }
            }
        }
        // Null when the file is missing or unreadable or any step failed.
        return img;
	}

}
