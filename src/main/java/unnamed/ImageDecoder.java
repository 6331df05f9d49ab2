/*
 * Decodes a JPEG thumbnail embedded in a file. The first read scans a shared 10 KB buffer for the
 * start and end markers and caches the offset and length on the ThumbnailItem, so later reads skip
 * straight to those bytes. openStream sets the stream and connection fields that readThumbnail
 * reads and then closes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class ImageDecoder
{

	private InputStream stream;
	private FileConnection fileConnection = null;

	private static final byte[] buffer = new byte[10240];

	public final Image readThumbnail(String fileName, ThumbnailItem item)
	{
		openStream(fileName);

		Image image = null;
		try
		{
			int currentOffset = 300;
			int loadLimit = ImageDecoder.buffer.length;

			if (item.pendingLoads > 0)
			{
				// The thumbnail position is already known
				stream.skip(item.pendingLoads);

				loadLimit = item.loadCount;
			}

			int bytesRead;
			int offset = 0;
			while ((bytesRead = stream.read(buffer, offset, loadLimit - offset)) != -1)
			{
				offset += bytesRead;
				if (offset >= loadLimit)
				{
					break;
				}
			}

			if (item.pendingLoads == 0)
			{
				// Search for the start of the image from binary data
				while (ImageDecoder.buffer[currentOffset++] != -1 ||
					ImageDecoder.buffer[currentOffset++] != -40)
				{
				}

				item.pendingLoads = currentOffset - 2;

				// Search for the end of image
				while (ImageDecoder.buffer[currentOffset++] != -1 ||
					ImageDecoder.buffer[currentOffset++] != -39)
				{
				}

				// The length runs through the end marker: a start at 400 and a marker at 900-901
				// leave currentOffset at 902, so the length is 502.
				loadLimit = currentOffset - item.pendingLoads;
				item.loadCount = loadLimit;

				image = Image.createImage(ImageDecoder.buffer, item.pendingLoads, loadLimit);
			}
			else
			{
				image = Image.createImage(ImageDecoder.buffer, 0, item.loadCount);
			}
		}
		catch (Exception e)
		{
			Log.log("[ExifImageReader.readExifImage] no EXIF thumbnail found");
			return null;
		}
		finally
		{
			try
			{
				if (stream != null)
				{
					stream.close();
				}
			}
			catch (IOException e)
			{
			}

			try
			{
				if (fileConnection != null)
				{
					fileConnection.close();
				}
			}
			catch (IOException e)
			{
			}
		}

		return image;
	}

	private InputStream openStream(String fileName)
	{
		try
		{
			fileConnection = (FileConnection)Connector.open(fileName, Connector.READ);

			if (!fileConnection.exists())
			{
				Log.log("[ExifImageReader.openInputStream] missing "+
					fileName);
				return null;
			}
			else
			{
				stream = fileConnection.openInputStream();
			}
		}
		catch (IOException e)
		{
			Log.log("[ExifImageReader.openInputStream] "+
				fileName+": "+e);
		}

		return stream;
	}
}
