/*
 * Describes a named byte store with a size, read through a plain stream or a seekable reader, and
 * written through a stream that may create it first; it can also be repointed to a path, flushed
 * or deleted.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface DataSource {

	public void setName(final String name);

	public int size() throws IOException;

	public SeekableDataInput openDataInput() throws IOException;

	public DataInputStream openInputStream() throws IOException;

	public DataOutputStream openOutputStream(final boolean create) throws IOException;
	
	public void delete();

	public void setPath(final String path) throws IOException;

	public void flush();
}
