/*
 * Builds the value of an authentication header from the stored api key and token, a nonce, a
 * request path and a request body. The body is hashed with MD5 and written as hex. That hex string
 * is appended to the key, token, nonce and path bytes, and the combined bytes are hashed again.
 * The result is the header prefix, the token and the nonce, followed by the hex form of that
 * second hash. All hashing goes through computeDigest, which returns null if the algorithm cannot
 * be obtained or run.
 */
package unnamed;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Authentication {

    public final static String toHex(byte[] data) {
        final StringBuffer buff = new StringBuffer();
        String s;
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, so -1 gives "ff"; a single
            // digit such as "a" for 10 is padded to "0a", giving two lowercase hex characters per
            // byte.
            s = Integer.toHexString(data[i] & 0xFF);
            if (s.length() == 1) {
                buff.append('0');
            }
            buff.append(s);
        }
        return buff.toString();
    }

    /**
     * Create the FlickrAuth header value: the token, the nonce and an MD5
     * signature over the api key, token, nonce, path and the MD5 of the body.
     */
    public static String buildAuthHeader(String nonce, String path, final byte[] body, final int len) {

        // Both values are read from Settings on every call, so a changed token takes effect on the
        // next header.
        final String api_key = Settings.getApiKey();
        final String token = Settings.getAuthToken();

        final String header =
                "FlickrAuth "
                + token
                + ' '
                + nonce
                + ' ';


        // a missing body is hashed as an empty one
        byte[] data = body;
        int dataLen = len;
        if (data == null) {
            data = new byte[0];
            dataLen = 0;
        }
        // Only the first dataLen bytes of the body are hashed, so len must not exceed body.length.
        byte[] bodyHash = md5Partial(data, dataLen);

        // The order of the parts is fixed, and the receiver must rebuild the same bytes to check
        // the signature; getBytes uses the platform default encoding.
        final byte[] signed = concatBytes(new Object[] {
            api_key.getBytes(),
            token.getBytes(),
            nonce.getBytes(),
            path.getBytes(),
            toHex(bodyHash).getBytes()
        }, 0, 0);
        
        return header + toHex(md5Partial(signed, signed.length));
    }

    // recursively concatenates the byte[] elements of the array
    private static byte[] concatBytes(Object[] array, final int index, final int len) {
        // Each level adds its element's length to len, so the deepest call allocates the full
        // total; for parts of 2 and 3 bytes it allocates 5.
        if (index >= array.length)
            return new byte[len];
        final byte[] data = (byte[]) array[index];
        final byte[] other = concatBytes(array, index + 1, len + data.length);
        // While unwinding, each level copies its element at the offset it was given, so for the 2-
        // and 3-byte parts the second lands at 2 and the first at 0.
        System.arraycopy(data, 0, other, len, data.length);
        return other;
    }

    /**
     * Compute MD5 digest of the bytes and return that as a returned array.
     *
     */
    public static byte[] md5(byte[] data) {
        // Hashes the whole array, which is the same as md5Partial with data.length.
        return computeDigest(data, data.length, "MD5", new byte[16]);
    }
    
    public static byte[] md5Partial(byte[] data, int len) {
        return computeDigest(data, len, "MD5", new byte[16]);
    }

    /**
     * The generic static implementation used by all other methods
     */
    private final static byte[] computeDigest(final byte[] data, final int size,
            final String algorithm, final byte[] buffer) {
        Log.log("[Authentication.digest]begin");
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            Log.error("[Authentication.digest]"
                    + "digest algorithm '"
                    + algorithm
                    + "' not found - abort!", e);
            return null;
        }
        // Only bytes 0..size-1 are fed in, which lets callers hash a prefix of a larger buffer.
        md.update(data, 0, size);
        int digestLen;
        try {
            // The digest is written into the caller's buffer; the 16-byte buffers passed by md5
            // and md5Partial match the 16-byte MD5 output.
            digestLen = md.digest(buffer, 0, buffer.length);
        } catch (DigestException e) {
            Log.error("[Authentication.digest]"
                    + "running digest algorithm '"
                    + algorithm
                    + "' failed - abort!", e);
            return null;
        }
        byte[] digest = null;
        // When the digest fills the buffer, the buffer itself is returned and no copy is made.
        if (digestLen == buffer.length) {
            digest = buffer;
        }
        else {
            digest = new byte[digestLen];
            System.arraycopy(buffer, 0, digest, 0, digestLen);
        }
        Log.log("[Authentication.digest]end, all ok");
        return digest;
    }

}
