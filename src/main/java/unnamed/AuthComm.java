/*
 * Runs the Flickr login handshake over MIDP HTTP. fetchFrob asks the REST endpoint for a frob.
 * createLoginLink turns that frob into a signed browser login URL and stores it on the account
 * with setToken. fetchToken trades a frob for credentials. Each request is signed the same way:
 * the first decoded setting is followed by the parameter names and values in alphabetical order,
 * and the result is MD5-hashed and hex-encoded. The last fetched frob is kept in a static field
 * that getFrob reads.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class AuthComm {
	/**
	 * Last frob returned by fetchFrob; it is null before any fetch and after a failed or non-200
	 * fetch.
	 */
	private static String frob = null;
	
	/**
	 * Synchronized on the class, so only one frob request runs at a time. It clears the stored
	 * frob before starting, so a failure leaves it null. It returns the parsed frob on HTTP 200
	 * and null on any other status after logging the error body; network errors are rethrown as
	 * IOException.
	 */
	private static synchronized String fetchFrob(String authUrl) throws IOException {
		// reset frob
		AuthComm.frob = null;
		HttpOperations.checkNetwork();
		HttpConnection con = null;
		InputStream in = null;
		String frob = null;
		String apiSig = "";
		String apiCallUrl = null;
		int statusCode = 0;
		
		// The signature input is the first decoded value, then the api_key and method pairs in
		// name order; the same api_key value goes into the URL.
		String info = SettingsStore.decodeFirst() + "api_key" + SettingsStore.decodeSecond() + 
			"method" + "flickr.auth.getFrob";
		apiSig = FileDirectory.toHexString(FileDirectory.md5(info.getBytes()));
		apiCallUrl = authUrl + "?" + "method=flickr.auth.getFrob" +
			"&api_key=" + SettingsStore.decodeSecond() + 
			"&api_sig=" + apiSig;
		Log.debug("[AuthComm.getFrob] " + apiCallUrl);
		try {
			// Connector.open can return a non-HTTP connection for another URL scheme; the cast
			// then throws, and the catch below turns that into an IOException.
			con = (HttpConnection)Connector.open(apiCallUrl);
			con.setRequestMethod(HttpConnection.GET);
			statusCode = con.getResponseCode();
			Log.debug("[AuthComm.downloadFrob] response code " + statusCode);
			in = con.openInputStream();
			// The input stream is opened before the status check, so a non-200 error body can
			// still be copied to the log.
			if (statusCode == HttpConnection.HTTP_OK) {
				Log.debug("[AuthComm.getFrob] downloading was successful");
				ValueHolder value = new ValueHolder();
				value.parse(in);
				frob = value.getValue();
				// store frob
				AuthComm.frob = frob;
				return frob;
			}			
			else {
				Log.error("[AuthComm.getFrob] " + "ERROR: HTTP response code: " + statusCode);
				Log.debug("[AuthComm.getFrob] " + "response type == " + con.getType());
				Log.debug("[AuthComm.getFrob] " + "server's error message:");
				HttpOperations.printToLog(in, "utf-8");
			}
		}
		catch (ClassCastException cce) {
			Log.error("[AuthComm.getFrob] " + "Not an HTTP URL!", cce);
			throw new IOException(cce.getMessage());
		}
		catch (IOException ioe) {
			Log.error("[AuthComm.getFrob] " + "GET failed!", ioe);
			throw ioe;
		}
		finally {			
			 // Runs on every exit path, including the successful return.
			 HttpOperations.closeQuietly(con, in, null);
		}
		return null;	
	}

	/**
	 * Builds the browser login URL with write permission. Returns null if either configured URL is
	 * missing or the frob request throws or gets no frob.
	 */
	public static String createLoginLink(ServerConfig account) {
		ProviderInfo fc = ConfigurationManager.getInstance().getConfiguration();
		
		String authUrl = fc.getFlickrAuthUrl();
		String webAuthUrl = fc.getFlickrAuthWebUrl();
		
		if (authUrl == null) {
			Log.debug("[AuthComm.createLoginLink] authUrl=null!");
			return null;
		}

		if (webAuthUrl == null) {
			Log.debug("[AuthComm.createLoginLink] webAuthUrl=null!");
			return null;
		}
		Log.debug("[AuthComm.createLoginLink] start");
		String frob = null;
		try {
			// An IOException here is logged and turned into a null link rather than propagated.
			frob = AuthComm.fetchFrob(authUrl);
			Log.debug("[AuthComm.createLoginLink] frob=" + frob);
		}
		catch (IOException ioe) {
			Log.debug("[AuthComm.createLoginLink] getting frob failed: " + frob);
			return null;
		}

		// The frob is kept as the account password. Without a frob (a status other than 200) there
		// is no login link.
		if (frob == null) {
			return null;
		}
		account.setToken(frob);
		
		String apiSig = "";
		// The signed parameters are api_key, frob and perms=write in name order; they match the
		// query parameters added to the returned URL below.
		String info = SettingsStore.decodeFirst() + "api_key" + SettingsStore.decodeSecond() + 
			"frob" + frob + "permswrite";

		byte[] mdBytes = info.getBytes();
		apiSig = FileDirectory.toHexString(FileDirectory.md5Partial(mdBytes, mdBytes.length));

		Log.debug("[AuthComm.createLoginLink] end, all ok");
		return webAuthUrl + "?" + "api_key=" + SettingsStore.decodeSecond() + "&perms=write" + 
			"&frob=" + frob +
			"&api_sig=" + apiSig;
			
	}

	/*
	* Retrieve the authentication token for given frob
	*/
	public static synchronized Credentials fetchToken(String frob) throws IOException {
		HttpOperations.checkNetwork();
		HttpConnection con = null;
		InputStream in = null;
		String apiSig = "";
		String apiCallUrl = "";
		int statusCode = 0;
		
		String info = SettingsStore.decodeFirst() + "api_key" + SettingsStore.decodeSecond() + 
			"frob" + frob + "methodflickr.auth.getToken";
		apiSig = FileDirectory.toHexString(FileDirectory.md5(info.getBytes()));
		// Uses a fixed REST endpoint, not the configured authUrl that fetchFrob uses. It returns
		// parsed Credentials on HTTP 200 and null on any other status.
		apiCallUrl = "https://api.flickr.com/services/rest/?" + "method=flickr.auth.getToken" +
			"&api_key=" + SettingsStore.decodeSecond() + 
			"&frob=" + frob +
			"&api_sig=" + apiSig;
		Log.debug("[AuthComm.getToken] URL=" + apiCallUrl);
		try {		
			con = (HttpConnection)Connector.open(apiCallUrl);	
			con.setRequestMethod(HttpConnection.GET);	
			statusCode = con.getResponseCode();
			in = con.openInputStream();
			if (statusCode == HttpConnection.HTTP_OK) {
				Log.debug("[AuthComm.getToken] downloading was successful");
				Credentials res = new Credentials();
				res.parse(in);
				return res;
			}			
			else {
				Log.error("[AuthComm.getToken] ERROR: HTTP GET response code: " + statusCode);
				Log.debug("[AuthComm.getToken] response type == " + con.getType());
				Log.debug("[AuthComm.getToken] server's error message:");
				HttpOperations.printToLog(in, "utf-8");
			}
		}
		catch (ClassCastException cce) {
			Log.error("[AuthComm.getToken] Not an HTTP URL!", cce);
			throw new IOException(cce.getMessage());
		}
		catch (IOException ioe) {
			Log.error("[AuthComm.getToken] GET failed!", ioe);
			throw ioe;
		}
		finally {			
			 HttpOperations.closeQuietly(con, in, null);
		}
		return null;
	}
	/**
	 * Returns the frob stored by the latest fetchFrob, or null.
	 */
	public static final String getFrob() {
		return(frob);
	}
	public static final void setFrob(String f) {
		frob = null;
	}
}
