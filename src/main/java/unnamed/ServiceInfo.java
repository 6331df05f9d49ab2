/*
 * Checks the constructor arguments and keeps only baseUrl; name, encoding and metadata are
 * validated but not stored.
 */
package unnamed;

public final class ServiceInfo {
    public final String baseUrl;

    public ServiceInfo(String name, String baseUrl, String metadataEncoding, byte[] rawMetadata) {
        if (baseUrl != null) {
            LocalMessageUri.parseUri(baseUrl);
        }

        // Because && binds before ||, this throws when name is null, or when rawMetadata is given
        // without metadataEncoding.
        if ((rawMetadata != null) && (metadataEncoding == null) || (name == null)) {
            throw new NullPointerException("Missing metadata encoding");
        }

        if (name.length() == 0) {
            throw new IllegalArgumentException("Empty string parameter");
        }

        if (name.length() > 255) {
            throw new IllegalArgumentException("Service name too long");
        }

        this.baseUrl = baseUrl;
    }
}
