package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;

/**
 * Bilinear downscaling of images into raw ARGB files next to the source, and loading those files
 * back as images.
 */
public class DevScaler {
	  public byte mode;

	  private DevScaler(byte mode, Long Z, byte reserved) {
		  this.mode = mode;
	  }
	  
	  DevScaler(byte mode, Long Z) {
	    this(mode, Z, (byte)0);
	  }

	public DevScaler () {
		
	}
	
	/*
	 * Scales the image with bilinear interpolation and stores the raw pixels
	 * next to the source file; returns the new path or null on failure.
	 */
	public static String scaleImageFile(final String srcPath, final int maxWidth, final int maxHeight) {
		Image source = ImageScaler.loadImageFile(srcPath);
		int destWidth;
		int destHeight;
		// Source no taller than wide: height is pinned to maxHeight and width stretched by the
		// aspect ratio. For example, maxWidth 100 on a 400x300 source gives 100*400*1000/300/1000
		// = 133.
		if (source.getHeight() <= source.getWidth()) {
			destHeight = maxHeight;
			destWidth = (int)(((long)maxWidth * source.getWidth() * 1000 / source.getHeight())/1000);
		} else {
			destWidth = maxWidth;
			destHeight = (int)(((long)maxHeight * source.getHeight() * 1000 / source.getWidth())/1000);
		}
	    // new size
	    int mw = destWidth;
	    int mh = destHeight;
	    // Sample positions span 0..size-2, so the +1 neighbour used for interpolation always
	    // exists.
	    int w = source.getWidth() - 2;
	    int h = source.getHeight() - 2;
	    // Step per output pixel in 16.16 fixed point. For example, w=398 and mw=133 give
	    // (398<<16)/132, about 3.015 source pixels. The >1 guard avoids division by zero.
	    int sw = (w << 16) / (mw > 1 ? mw - 1 : 1);
	    int sh = (h << 16) / (mh > 1 ? mh - 1 : 1);
	    // with new size colors, loop variables
	    int width = maxWidth, height = maxHeight;
	    int width1 = source.getWidth();
	    int size = width*height;
	    int i;
	 
	    // pixel buffer
	    int[] pixels = new int[width1*2];
	    int[] out = new int[size];
	 
	    // calculate the points of interpolation in x
	    int xt[] = new int[width];
	    int dxt[] = new int[width];
	    {
	      // 0x8000 is 0.5 in 16.16, so samples start at a pixel centre. The weight is the
	      // fraction's top 8 bits, 0..255.
	      int x = 0x8000;
	      for (i = width-1; i > 0; i--) {
	        xt[i] = x >>> 16;
	        dxt[i] = (x >> 8) & 0xFF;
	        x += sw;
	      }
	      // Edge entries: dx 256 takes only the right neighbour and dx 0 only the left, so the
	      // border columns copy source pixels unblended.
	      xt[0] = xt[1];
	      dxt[width-1] = 0;
	      dxt[0] = 256;
	    }
	 
	    // calculate the points of interpolation in y
	    int yt[] = new int[height];
	    int dyt[] = new int[height];
	    {
	      int y = 0x8000;
	      for (i = height-1; i > 0; i--){
	        yt[i] = y >>> 16;
	        dyt[i] = (y >> 8) & 0xFF;
	        y += sh;
	      }
	      // The first table entry takes the last source row at full weight (dy 256).
	      yt[0] = source.getHeight()-2;
	      dyt[height-1] = 0;
	      dyt[0] = 256;
	    }
	 
	    // interpolation into pixels variable
	    int offset = 0;
	    for (int y = height-1; y >= 0; y--) {
	      source.getRGB(pixels, 0,width1, 0,yt[y], width1, 2);
	 
	      // color
	      int v1,v2,v3,v4;
	 
	      // coeffients
	      int dy,cy;
	      dy = dyt[y];
	      cy = 256-dy;
	 
	      for (int x = width-1; x >= 0; x--) {
	        int xi = xt[x];
	        v1 = pixels[xi];v2 = pixels[xi+1];
	        v3 = pixels[xi+width1];v4 = pixels[xi+width1+1];
	 
	        int dx = dxt[x];
	        int cx = 256-dx;
	        // alpha/green and red/blue channel pairs are blended two at a time
	        int ag = (((((v1 >>> 8) & 0xFF00FF) * cx + ((v2 >>> 8) & 0xFF00FF) * dx) >>> 8) & 0xFF00FF) * cy
	               + (((((v3 >>> 8) & 0xFF00FF) * cx + ((v4 >>> 8) & 0xFF00FF) * dx) >>> 8) & 0xFF00FF) * dy;
	        int rb = ((((v1 & 0xFF00FF) * cx + (v2 & 0xFF00FF) * dx) >>> 8) & 0xFF00FF) * cy
	               + ((((v3 & 0xFF00FF) * cx + (v4 & 0xFF00FF) * dx) >>> 8) & 0xFF00FF) * dy;
	        // ag already has alpha and green in the top byte of each lane; rb is shifted down to
	        // put red and blue back in place.
	        out[offset++] = (ag & ~0xFF00FF) | ((rb >>> 8) & 0xFF00FF);
	      }
	    }
	 
	    // srcPath must contain '/'; otherwise substring(0, -1) throws. The "tmp_<w>x<h>_" prefix
	    // is what loadTmpImageFile parses.
	    int lastIndex = srcPath.lastIndexOf('/');
	    String tmpDir = srcPath.substring(0, lastIndex);
	    String fileName = srcPath.substring(lastIndex + 1);
	    String newFilePath = tmpDir + "/tmp_" + maxWidth + "x" + maxHeight + "_" + fileName;
	    if (saveImageFile(out, newFilePath)) {
	    	return newFilePath;
	    }
	    return null;
	  }
	  
	  
	  /**
	   * Writes 4 bytes per pixel, big-endian ARGB, with no header. An existing file is deleted
	   * first so no old tail remains. Class-level synchronized lets only one save run at a time.
	   */
	  private static synchronized boolean saveImageFile(int[] pixels, String filePath) {
	    FileConnection fc = null;
	    OutputStream os = null;
	    try {
	    	  fc = (FileConnection)Connector.open(filePath, Connector.READ_WRITE);
	    	  if (fc.exists()) {
	    		  fc.delete();
	    	  }
	    	  fc.create();

	    	  	os = fc.openOutputStream();
			    byte[] b = new byte[1024];
	    		int index = 0;
			    for (int i=0; i<pixels.length; i++) {
			    	int pixel = pixels[i];
			    	b[index++] = (byte)((pixel >> 24) & 0xFF);
			    	b[index++] = (byte)((pixel >> 16) & 0xFF);
			    	b[index++] = (byte)((pixel >> 8) & 0xFF);
			    	b[index++] = (byte)(pixel & 0xFF);
			    	// 1024 is a multiple of 4, so a full buffer always ends on a pixel boundary.
			    	if (index == b.length) {
			        os.write(b);
			        os.flush();
			        index = 0;
			      }
			    }
			    
			    // writing tail
			    if (index > 0) {
			      os.write(b, 0, index);
			      os.flush();
			    }
			    // hidden files
		      fc.setHidden(true);
		      
	    	  
	    	  
		} catch (Exception e) {
			  Log.error("[DevScaler.saveImageFile] failed: " + e);
			  return false;
		} finally {
			if (os != null) { try { os.close(); } catch (IOException e) {} }
			if (fc != null) { try { fc.close(); } catch (IOException e) {} }
		}
 
	    return true;
	  }

	  /**
	   * Returns null if the file is missing, unreadable or fails to parse. Width and height come
	   * only from the file name.
	   */
	  public static Image loadTmpImageFile(String fName) {
		  FileConnection fc = null;
		  InputStream is = null;
		  Image image = null;
		  try {
			  fc = (FileConnection)Connector.open(fName, Connector.READ);
			  if (fc.exists() && fc.canRead()) {
				  is = fc.openInputStream();
				  // file name is tmp_<width>x<height>_<original name>
				  String name = fc.getName();
			      int k = name.indexOf('x');
			      int k2 = name.indexOf('_', k);
			      // Index 4 skips "tmp_". The first 'x' ends the width and the next '_' ends the
			      // height.
			      int width = Integer.parseInt(name.substring(4, k));
			      int height = Integer.parseInt(name.substring(k + 1, k2));
			      int[] data = new int[(int)fc.fileSize()];
				  byte[] b = new byte[1024];
				  int numRead = is.read(b);
			      k = 0;
			      int kept = 0;
			      while (numRead != -1) {
				      numRead += kept;
				      int k3 = 0;
				      while (k3 + 3 < numRead) {
					      data[k++] = (b[k3++] & 0xFF)<<24 | (b[k3++] & 0xFF)<<16 | (b[k3++] & 0xFF)<<8 | b[k3++] & 0xFF;
				      }
				      // A read may end inside a pixel: its bytes go first in the next read.
				      kept = numRead - k3;
				      System.arraycopy(b, k3, b, 0, kept);
				      numRead = is.read(b, kept, b.length - kept);
			      }
			      image = Image.createRGBImage(data, width, height, true);
			  } 
		} catch (Exception e) {
			Log.error("[DevScaler.loadTmpImageFile] failed", e);
		} finally {
			if (is != null) { try { is.close(); } catch (IOException e) {} }
			if (fc != null) { try { fc.close(); } catch (IOException e) {} }
		}
		return image;
	  }
}
