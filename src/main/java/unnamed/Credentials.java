package unnamed;

import java.util.Hashtable;

/**
 * Reads the reply of flickr.auth.getToken: the text of "token" and the "username" attribute of
 * "user". Values not found stay null.
 */
public final class Credentials extends XmlHandler {
    private String token = null;
    private String username = null;
    private static final String[] ELEMENT_NAMES = {"token", "user"};

    public Credentials() {
        super(ELEMENT_NAMES);
    }

    public final void onElementStart(String name, Hashtable attributes) {
        if ("user".equals(name)) {
            username = (String) attributes.get("username");
        }
    }

    public final void onElementText(String name, String value) {
        if ("token".equals(name)) {
            token = value;
        }
    }

    public final String getToken() {
        return token;
    }

    public final String getUsername() {
        return username;
    }
}
