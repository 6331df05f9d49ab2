package unnamed;

public final class ServiceMetadata {
    public final String baseUrl;

    public ServiceMetadata(String name, String baseUrl, String metadataEncoding, byte[] rawMetadata) {
        if (baseUrl != null) {
            LocalMessageUri.parseHost(baseUrl);
        }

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
