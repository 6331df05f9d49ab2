package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One upload job: its files, URLs, state and progress. Only the fields in writeTo survive
 * persistence.
 */
public final class UploadEntry implements Persistable, RecordCursor, FileEntry {

	/**
	 * Null where the platform does not define the property.
	 */
	public static final String PRIVATE_DIR = System.getProperty("fileconn.dir.private");
	
	private int state;
	private String name;
	private String path;
	private long bytesSent = 0L;
	private int progress;
	private ServerConfig info;
	private int uploadId;
	private int filesUploaded = 0;
	private String[] urls;
	private Vector files;
	private int fileCounter = 0;
	private long timestamp;
	private long totalSize = 0;


	public UploadEntry() {
		this.state = 0;
		name = DataFile.formatDate(System.currentTimeMillis());
		uploadId = SettingsStore.nextId();
		timestamp = System.currentTimeMillis();
	}

	public UploadEntry(UploadEntry other) {
		this.copyFrom(other);
	}

	/**
	 * Files and the urls array are copied per element; info is shared. bytesSent, fileCounter and
	 * totalSize are not copied.
	 */
	public void copyFrom(UploadEntry other) {
		this.name = other.name;
		this.path = other.path;
		this.state = other.state;
		this.progress = other.progress;
		this.uploadId = other.uploadId;
		this.info = other.info;
		this.filesUploaded = other.filesUploaded;
		this.timestamp = other.timestamp;
		if (other.files != null) {
			this.files = new Vector(other.files.size());
			for (int i = 0; i < other.files.size(); i++) {
				ContactProfile file = (ContactProfile)other.files.elementAt(i);
				this.files.addElement(new ContactProfile(file));
			}
		} else {
			this.files = null;
		}
		if (other.urls != null) {
			this.urls = new String[other.urls.length];
			System.arraycopy(other.urls, 0, this.urls, 0, this.urls.length);
		} else {
			this.urls = null;
		}
	}
	
	public int getUploadId() {
		return uploadId;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String[] getUrls() {
		return urls;
	}

	public void setUrls(String[] urls) {
		this.urls = urls;
	}

	
	public Vector getFiles() { 
		return files;
	}

	/**
	 * Only allowed in state 0. With revisionNum set, files get revisions 0, 1, 2… from a counter
	 * that is never reset or persisted.
	 */
	public void addFile(ContactProfile file, boolean revisionNum) {
		this.ensureModifiable();
		if (file == null) {
			throw new NullPointerException();
		} else {
			if (this.files == null) {
				this.files = new Vector();
			}
			
			if (revisionNum) {
				file.setRevision(fileCounter++);
			}

			this.files.addElement(file);
		}
	}

	public void addFile(ContactProfile file) {
		this.addFile(file, true);
	}

	public void removeFile(int index) {
		this.ensureModifiable();
		if (this.files != null) {
			this.files.removeElementAt(index);
		}
	}
	
	public ContactProfile getFile(int index) {
		if (this.files != null) {
			return (ContactProfile)this.files.elementAt(index);
		} else {
			return null;
		}
	}

	private void ensureModifiable() {
		if (this.state != 0) {
			throw new IllegalStateException("Cannot modify files, state=" + this.state);
		}
	}

	public int getState() {
		return this.state;
	}
	
	public String getDataFileName() {
		return "upload_" + uploadId + ".dat";
	}

	/**
	 * Only these values are accepted. isStarted means state >= 5 and isDone means >= 9, so
	 * negative states count as neither.
	 */
	public void setState(int state) {
		switch(state) {
		case -10:
		case -5:
		case 0:
		case 5:
		case 9:
		case 10:
			this.state = state;
			return;
		default:
			throw new IllegalArgumentException("Invalid state: " + state);
		}
	}

	public int getProgress() {
		return this.progress;
	}

	public void setBytesSent(long value) {
		bytesSent = value;
	}

	public long getBytesSent() {
		return bytesSent;
	}
	
	/**
	 * Progress stops at 95. Completed files count in full, and the current file adds
	 * value*fileSize/totalSize. For example, with files 100,200,300, filesUploaded=1, value 50 and
	 * totalSize 100: (100+100)*95/600 = 31. With totalSize 0, value is added unscaled.
	 */
	private void updateProgress(long value) {
		long[] res = new long[2];
	    if (files == null) {
	      res[0] = 0L;
	      res[1] = 0L;
	    } else {
	      long sizeToCompare = 0L;
	      long currentSize = 0L;
	      for (int i = 0; i < files.size(); ++i) {
	        currentSize += ((ContactProfile)files.elementAt(i)).getFile().getFileSize();
	        if (i + 1 == filesUploaded) {
	          sizeToCompare = currentSize;
	        }
	      }
	      res[0] = sizeToCompare;
	      res[1] = currentSize;
	    }
	    long currentUploaded = value;
	    if ((totalSize > 0) && files != null && filesUploaded < files.size()) {
	    	// Multiplying before dividing keeps precision; both values are long.
	    	currentUploaded = value * ((ContactProfile)files.elementAt(filesUploaded)).getFile().getFileSize();
	    	currentUploaded = currentUploaded/totalSize;
	    }
	    
	    res[0] += currentUploaded;
	    if (res[1] == 0L) {
	      progress = 95;
	    } else {
	      progress = (int)(95L * res[0] / res[1]);
	      if (progress > 95) {
	    	  progress = 95;
	      }
	    }
	}
	
	public int getFilesUploaded() {
		return filesUploaded;
	}

	
	public boolean isDone() {
		if (this.state >= 9) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isStarted() {
		if (this.state >= 5) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getFilesTotal() {
		if(this.files == null) {
			return 0;
		} else {
			return this.files.size();
		}
	}
	
	public ServerConfig getInfo() {
		return this.info;
	}

	public void setInfo(ServerConfig info) {
		this.info = info;
	}

	/**
	 * Field order must match writeTo exactly. The info revision sits before uploadId. Files are
	 * never restored.
	 */
	public void readFrom(DataInput input) throws IOException {
		this.state = input.readInt();
		this.name = input.readUTF();
		this.path = input.readUTF();
		this.bytesSent = input.readLong();
		this.progress = input.readInt();
		int rev = input.readInt();
		this.uploadId = input.readInt();
		this.filesUploaded = input.readInt();
		this.timestamp = input.readLong();
		this.urls = SerializableUtils.readStringArray(input);
		
		this.info = new ServerConfig();
		this.info.readFrom(input);
		this.info.setRevision(rev);
	}

	public void writeTo(DataOutput output) throws IOException {
		// writeUTF cannot take null, so these fields are replaced in place. Afterwards isEmpty
		// sees "" instead of null.
		if (this.name == null) {
			this.name = "";	//保存空字符串，而非null值
		}
		if (this.path == null) {
			this.path = "";
		}
		if (this.info == null) {
			this.info = new ServerConfig();
		}
		output.writeInt(this.state);
		output.writeUTF(this.name);
		output.writeUTF(this.path);
		output.writeLong(bytesSent);
		output.writeInt(this.progress);
		output.writeInt(this.info.getRevision());
		output.writeInt(this.uploadId);
		output.writeInt(this.filesUploaded);
		output.writeLong(timestamp);
		SerializableUtils.writeStringArray(urls, output);
		this.info.writeTo(output);
	}

	/**
	 * Any IOException is dropped, and the bytes written so far are returned.
	 */
	public byte[] toBytes(){
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(bout);
	    try {
			this.writeTo(dout);
		} catch (IOException e) {
		}
	    return bout.toByteArray();
	}
	
	/**
	 * On malformed bytes, only the fields read before the failure are set; the error is just
	 * logged.
	 */
	public UploadEntry(byte[] opaque) {
		ByteArrayInputStream bin = new ByteArrayInputStream(opaque);
	    DataInputStream din = new DataInputStream(bin);
	    try {
			this.readFrom(din);
		} catch (IOException e) {
			Log.warn("[UploadEntry.setAttributes] invalid bytes parameter!!");
		}
	}
	
	public void updateTimestamp() {
		timestamp = System.currentTimeMillis();
	}
	
	public FileItem getFile() {
		if (files != null && files.size() > 0) {
			return ((ContactProfile)files.elementAt(0)).getFile();
		} else {
			return null;
		}
	}

	public long getModified() {
		return timestamp;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		if (files != null && files.size() > 0) {
			long size = 0L;
		
			for (int i = 0; i < files.size(); ++i) {
				size += ((ContactProfile)files.elementAt(i)).getFile().getSize();
			}
			return size;
		} else {
			return 0L;
		}
	}
	
	/**
	 * Identity is uploadId alone; sameAs compares every persisted field plus files.
	 */
	public boolean equals(Object obj) {
		byte identity = RecordSorter.compareClasses(this, obj);
		if (identity == 0) {
			UploadEntry other = (UploadEntry)obj;
			return other.uploadId == uploadId;
		} else {
			return RecordSorter.isTrue(identity);
		}
	}
	
	public boolean isEmpty() {
		if (path == null && name == null && (files == null || files.size() == 0) && (urls == null || urls.length == 0)) {
			return true;
		}
		return false;
	}
	
	public boolean sameAs(UploadEntry other) {
		if(this == other) {
			return true;
		} else if (other == null) {
			return false;
		} else {
			if (other.uploadId == uploadId) {
				if (RecordSorter.equalsNullSafe(other.path, path) && other.timestamp == timestamp) {
					if(other.state == state && other.progress == progress && RecordSorter.equalsNullSafe(other.name, name) && RecordSorter.equalsNullSafe(other.info, this.info)) {
						boolean same = true;
						Vector vct1 = other.files;
						Vector vct2 = this.files;
						
						boolean cmp;
							if (vct1 == vct2) {
								cmp = true;
							} else if ((vct1 == null && vct2 == null)
									|| (vct1 == null || vct2 == null)) {
								cmp = false;
							} else if (vct1 != null
									&& vct1.size() != vct2.size()) {
								cmp = false;
							} else if (vct2 != null) {
								cmp = true;
								for (int i = 0; i < vct2.size(); i++) {
									if (!RecordSorter.equalsNullSafe(
											(ContactProfile) vct1.elementAt(i),
											(ContactProfile) vct2.elementAt(i))) {
										cmp = false;
										break;
									}
								}
							} else {
								cmp = true;
							}
						same = same && cmp;
						if (same && RecordSorter.equalsStringArrays(other.urls, this.urls)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * Entry URLs come first, then each file's groups in file order. Duplicates are kept. The
	 * result is never null.
	 */
	public String[] getAllUrls() {
		Vector vct = new Vector();
		int count = 0;
		if (this.urls != null) {
			vct.addElement(this.urls);
			count += this.urls.length;
		}

		if (this.files != null) {
			for(int i = 0; i < this.files.size(); ++i) {
				ContactProfile file = (ContactProfile)this.files.elementAt(i);
				String[] groups = file.getGroups();
				if (groups != null && groups.length > 0) {
					vct.addElement(groups);
					count += groups.length;
				}
			}
		}

		String[] res = new String[count];
		int offset = 0;
		for(int i = 0; i < vct.size(); ++i) {
			String[] array = (String[])vct.elementAt(i);
			System.arraycopy(array, 0, res, offset, array.length);
			offset += array.length;
		}
		
		return res;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	
	public void refreshProgress(long progressInfo) {
		updateProgress(progressInfo);
	}

	/**
	 * Recomputes progress as if the next file had sent nothing yet. Overcounting is only logged.
	 */
	public void onFileUploaded() {
		filesUploaded++;
		if (filesUploaded > getFilesTotal()) {
			Log.error("[UploadEntry.notifyUploadedFile] filesUploaded > getFilesTotal()!");
		}
		updateProgress(0);
	}

	/**
	 * Unlike onFileUploaded, progress is left unchanged.
	 */
	public void incrementFilesUploaded() {
		filesUploaded++;
	}

	public void setFilesUploaded(int filesUploaded) {
		this.filesUploaded = filesUploaded;
	}

	/**
	 * state and bytesSent are kept.
	 */
	public void reset() {
		this.progress = 0;
		this.filesUploaded = 0;
	}

	public int getIndex() {
		return uploadId;
	}
	
	public void setUploadId(int uploadId) {
		this.uploadId = uploadId;
	}
	
	public String getDataFilePath() {
		return PRIVATE_DIR + getDataFileName();
	}
	
	public String getBackupFilePath() {
		return getDataFilePath() + ".bak";
	}
}
