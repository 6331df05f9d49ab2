/*
 * Shared HTTP helpers for MIDP connections: a network-registration check run before requests,
 * Authorization and User-Agent header setup, an authenticated GET that parses a service document,
 * and cleanup and error-logging routines. Callers open a connection, set headers before reading
 * the response code, and parse the body only on HTTP 200. Otherwise they copy the error body to
 * the log with printToLog, and closeQuietly then releases the stream and connection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpOperations {
	/** User-Agent header to be sent */
	static final String userAgent = System.getProperty("microedition.platform") + " S40 ISF/3.1";
	
	/** set the Authorization and User-Agent request headers */
	public static void setAuthHeaders(
		HttpConnection con, String token, 
		String url, byte[] body, int bodyLength) throws IOException
	{
		// The header value is built from the token, the target URL and the body;
		// getServiceDocument passes a null body and length 0 for its GET.
		String auth = FileDirectory.buildAuthHeader(token, url, body, bodyLength);
		
		con.setRequestProperty("Authorization", auth);
		Log.debug("Authorization: <hidden>");
		
		con.setRequestProperty("User-Agent", userAgent);
		Log.debug("User-Agent: " + userAgent);
		
	}
	/**
	 * Sends an authenticated GET to uri and returns the parsed FeedParser on HTTP 200. Any other
	 * status is logged with its body and yields null, and connection or cast failures surface as
	 * IOException. Synchronized on the class, so service-document requests run one at a time.
	 */
	public static synchronized FeedParser getServiceDocument(String uri, String authUser) throws IOException {
		// check if the device is registered to a network
		checkNetwork();
		HttpConnection con = null;
		InputStream in = null;
		FeedParser files = null;
		int statusCode = 0;
		try {
			con = (HttpConnection)Connector.open(uri);
			// Headers and the method must be set before getResponseCode, which moves the
			// connection out of its setup state and sends the request.
			setAuthHeaders(con, authUser, uri, null, 0);
			con.setRequestMethod(HttpConnection.GET);
			statusCode = con.getResponseCode();
			in = con.openInputStream();
			if (statusCode == HttpConnection.HTTP_OK) {
				Log.debug("[HttpOperations.getServiceDocument] downloading was successful");
				files = new FeedParser();
				files.parse(in);
				return files;
			}			
			else {
				Log.error("[HttpOperations.getServiceDocument] " + "ERROR: HTTP GET response code: " + statusCode);
				Log.debug("[HttpOperations.getServiceDocument] " + "response type == " + con.getType());
				Log.debug("[HttpOperations.getServiceDocument] " + "server's error message:");
				HttpOperations.printToLog(in, "utf-8");
			}
		}
		catch (ClassCastException cce) {
			Log.error("[HttpOperations.getServiceDocument] " + "Not an HTTP URL!", cce);
			throw new IOException(cce.getMessage());
		}
		catch (IOException ioe) {
			Log.error("[HttpOperations.getServiceDocument] " + "GET failed!", ioe);
			throw ioe;
		}
		finally {			
			 HttpOperations.closeQuietly(con, in, null);
		}
		return null;
	
	}


	
	
	/**
	 * Copies in to out through a 300-byte buffer, writing only when the buffer is full or at end
	 * of stream; 700 bytes are written as 300, 300, then 100. Returns false for a null stream or
	 * on any exception, possibly after part of the data was already written.
	 */
	private static boolean transferFile(InputStream in, OutputStream out) {	
		Log.debug("[HttpOperations.transferFile] begin");
		if (in == null) {
			Log.error("[HttpOperations.transferFile] InputStream parameter is null!");
			return false;
		}
		if (out == null) {
			Log.error("[HttpOperations.transferFile] OutputStream parameter is null!");
			return false;
		}
		byte[] data = new byte[300];
		
		int readCnt = 0;
		int srcPos = 0;
		try {
			
			while (true) {
				// Reads only into the free tail of the buffer, so srcPos counts the buffered bytes
				// and never exceeds 300.
				readCnt = in.read(data, srcPos, data.length - srcPos);
				if (readCnt == -1) {
					if (srcPos > 0) {
						out.write(data, 0, srcPos);
						out.flush();
					}
					break;
				}
				else {
					srcPos += readCnt;
					if (srcPos == data.length) {
						out.write(data, 0, data.length);
						out.flush();
						srcPos = 0;
					}					
				}
			}
		}
		catch (Exception e) {
			Log.error("[HttpOperations.transferFile] file transfer failed" + e);
			return false;
		}
		Log.debug("[HttpOperations.transferFile] file transfer ok");
		return true;
	}
	public static final void checkNetwork() throws IOException {
		String state = System.getProperty("com.nokia.mid.impl.isa.network_state");
		// Only the value discon fails the check; if the property is absent, equals on null is
		// false and the check passes.
		if ("discon".equals(state)) {
			throw new IOException("the phone is not registered to a network.");
		}
	}
	
	/**
	 * Closes the input, then the output, then the connection, skipping nulls and ignoring each
	 * close failure so the later closes still run.
	 */
	public static final void closeQuietly(Connection con, InputStream in, OutputStream out) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
		if (con != null) {
			try {
				con.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	*	print HTTP error message to log
	*/
	public static final void printToLog(InputStream in, String charSetName) {
		// Collects the whole remaining body in memory first; a null stream leaves it empty.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpOperations.transferFile(in, out);
		String errMsg = null;
		byte[] d = out.toByteArray();
		// Echoes each byte as a char to standard output, which only reads correctly for
		// single-byte text.
		for (int i = 0; i < d.length; i++) {
			System.out.print((char)d[i]);
		}
		try {
            // An unsupported charset leaves errMsg null, and the log line then reads null.
            errMsg = new String(out.toByteArray(), charSetName);
        } catch (UnsupportedEncodingException e) {
        }
		Log.debug("[HttpOperations.printToLog]  " + errMsg);
	}
		
}
