package unnamed;

public final class LocalMessageUri {
    /** The local messaging URI scheme prefix. */
    private static final String LMK = "localmsg://";

    /** Valid separator characters.*/
    private static final char[] separators = {'-', '.', '_'};

    /**
     * Parses the host part of local messages scheme URI.
     *
     * @param uri the local messages URI
     * @return the host part
     * @exception IllegalArgumentException if the given URI is invalid
     */
    public static String parseUri(String uri) {
        String localPart;
        if (uri == null || uri.length() < LMK.length() ||
            !uri.substring(0, LMK.length()).equalsIgnoreCase(
                LMK)) {
            throw new IllegalArgumentException("Invalid scheme in URI");
        }
        localPart = uri.substring(LMK.length());
        validateHost(localPart);
        return localPart;
    }

    /**
     * Validates the host part of local messages URI.
     *
     * @param host the host part
     * @exception IllegalArgumentException if the given host part is invalid
     */
    private static void validateHost(String host) {
        // The 91-character limit includes a leading colon.
        if (host.length() == 0) {
            throw new IllegalArgumentException("Empty host part");
        } else if (host.length() > 91) {
            throw new IllegalArgumentException("Host part too long");
        }
        
        int start = 0;
        // Only one leading colon is skipped, so ":" alone passes with nothing left to check.
        if (host.charAt(0) == ':') {
            /* Skip the leading colon. */
            start = 1;
        }
        for (int kk = start; kk < host.length(); ++kk) {
            char c = host.charAt(kk);
            // Only ASCII letters and digits plus '-', '.' and '_' are allowed; anything else,
            // including a second colon, throws.
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                  (c >= '0' && c <= '9'))) {
                boolean valid = false;
                for (int ii = 0; ii < separators.length; ++ii) {
                    if (c == separators[ii]){
                        valid = true;
                        break;
                    }
                }
                if (!valid) {
                    throw new IllegalArgumentException(
                        "Invalid host part character");
                }
            }

        }
    }
}
