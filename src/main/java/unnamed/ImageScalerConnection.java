package unnamed;

import java.io.IOException;

/**
 * Client for the image processing service. Only one Scale request is in flight at a time, because
 * scale is synchronized and waits for the reply.
 */
public final class ImageScalerConnection extends ServiceConnection2 {
	
	private static int nextTransId = 0;
	
	private Object lock;
	private boolean closed;
	/** transaction id of the pending request */
	private int pendingTransId = -1;	
	private Object reply;
	/**
	* acceptable values for aspect parameter
	*/
	private static final String[] aspects = {
		"Unlocked", "LockToX", "LockToY", "FullImage", "LockToPartialView"
	};
	
	/**
	* creates the connection and opens it;
	* the constructor looks up the image processing service
	*/
	public static ImageScalerConnection create() throws IOException {
		ImageScalerConnection cl = new ImageScalerConnection();
		cl.open();
		return cl;
	}
	/**
	* private constructor, instances are made through create()
	*/
	private ImageScalerConnection() throws IOException {
		super(null, "1.0", new String[] {"Scale", "Cancel"});
		
		this.lock = new Object();
		this.closed = false;
		// get service name
		
		ServiceInfo[] servs = null;
		ServiceRegistry reg = null;
		try {
			reg = ServiceRegistry.create();
			servs = reg.discover("ImageProcessing", "1.0", null, 
				null, null, 1);	
			if (servs == null) {
				throw new IOException("Image Processing server not found");
			}
			this.setServiceName(servs[0].baseUrl);
		}
		finally {
			if (reg != null) reg.closeConnection();
		}
	}
	
	public synchronized String scale(
		String filename, int desiredWidth, int desiredHeight, int aspect, 
		int ratio) 
		throws IOException, ErrorCodeException 
	{
		if (this.closed) {
			throw new IOException("Connection closed");
		}
		if (desiredWidth < 1 || desiredHeight < 1
			|| desiredWidth > 65535 || desiredHeight > 65535) 
		{
			throw new IllegalArgumentException("Invalid dimensions");
		}
		if (aspect < 0 || aspect >= aspects.length) {
			throw new IllegalArgumentException("Invalid aspect value");
		}
		String sAspect = aspects[aspect];
		if (filename == null || filename.trim().length() == 0) {
			throw new IllegalArgumentException("Empty file URI");
		}
		try {
			BebWriter msg = new BebWriter();
			msg.beginArray("event");
			msg.writeTypedString("name", "Scale");
			this.pendingTransId = allocTransId();
			msg.writeByte("trans_id", this.pendingTransId);
			// write URI
			int index = filename.indexOf("file:///");
			if (index != 0) {
				throw new IllegalArgumentException("Invalid file URI");
			}
			// The prefix is stripped for the message and added back to the result.
			filename = filename.substring("file:///".length());
			msg.writeWString("filename", filename);
			// beginning of block "limits"
			msg.beginStruct("limits");
			// write max hres and vres
			msg.writeUShort("max_vres", desiredHeight);		
			msg.writeUShort("max_hres", desiredWidth);
			msg.endBlock();
			// write aspect
			msg.writeString("aspect", sAspect);
			// quality
			msg.writeByte("quality", 0);
			msg.endStruct();
			byte[] data = msg.toByteArray();
			// The reset and send happen under the lock, so onMessage cannot post the reply before
			// wait releases the lock and the notify is not lost.
			synchronized (this.lock) {
				this.reply = null;
				this.send(data);
				
				try {
					this.lock.wait();
				}
				catch (InterruptedException ie) {
				}
			}
			if (this.reply instanceof ErrorCodeException) {
				throw (ErrorCodeException)this.reply;
			}
			else if (this.reply instanceof IOException) {
				throw (IOException)this.reply;
			}		
			else if (this.reply == null) {
				throw new IOException("Connection closed");
			}
			String scaledFile = (String)this.reply;
			return "file:///" + scaledFile;
		}
		finally {
			// Cleared on every exit, including exceptions.
			this.pendingTransId = -1;
		}
	}
	
	/**
	 * Status 3 delivers the scaled file name. Statuses 2 and 6–11 give an ErrorCodeException, and
	 * unknown names give an IOException. Statuses 0, 1, 4 and 5 leave the caller waiting.
	 */
	protected final void onMessage(byte[] data) {
		// read event
		BinaryXmlReader reader = new BinaryXmlReader(data);
		reader.readElementOfType("event", 14);
		// read name
		reader.readElementOfType("name", 13).getPath();
		// read trans id
		reader.readElementOfType("trans_id", 2);
		// read status
		String status = reader.readElementByName("status").getString();
		// read file name
		String filename = reader.readElementByName("filename").getByteString();
		// end of event struct
		reader.readElementOfType("event", -2);
		// check status
		int statusCode = StatusCodes.indexOfName(status);
		synchronized (this.lock) {
			switch (statusCode) {			
				default:		
					// error...
					this.reply = new IOException(
						"Invalid message status: " + status);
					break;
				case 2:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					// error...
					this.reply = new ErrorCodeException(statusCode);
					break;
				case 3:  // file has been scaled
					this.reply = filename;
					break;
				case 1:  // don't notify writer
					return ;
				case 0:
				case 4:
				case 5: // nothing new, keep waiting for the next message
					break;
			}
			if (this.reply != null) {
				this.lock.notifyAll();
			}			
		}
	}
	public final void closeConnection() {
		super.closeConnection();
		// set closed flag and wake a scale waiting for its reply
		synchronized (this.lock) {
			this.closed = true;
			this.lock.notifyAll();
		}
	}
	
	/**
	 * Ids start at 0 and go back to 0 after Integer.MAX_VALUE instead of turning negative, which
	 * keeps -1 free to mean "no pending request". Being static synchronized, every instance gets
	 * distinct ids.
	 */
	private static synchronized int allocTransId() {
		int ret = nextTransId;
		
		nextTransId++;
		if (nextTransId < 0) {
			nextTransId = 0;
		}
		return ret;
	}
}
