/*
 * Collects two URLs from a feed as XmlHandler reports the title, collection and link elements.
 * Text "posting" in a title opens a section; inside it, a collection's href and the href of any
 * link whose rel is not "alternate" are kept. Text in a collection element closes the section, and
 * later matches overwrite earlier ones.
 */
package unnamed;

import java.util.Hashtable;

public final class FeedParser extends XmlHandler {
    private String linkUrl = null;
    private String collectionUrl = null;
    private static final String[] ELEMENT_NAMES = {"title", "collection", "link"};
    private boolean inPosting = false;


    public FeedParser() {
        super(ELEMENT_NAMES);
    }

    public final void onElementStart(String elementName, Hashtable attributes) {
        // Attributes are read only inside a "posting" section; elements outside it leave both URLs
        // unchanged.
        if (!inPosting) return;
        String rel = (String) attributes.get("rel");
        String href = (String) attributes.get("href");

        if ("collection".equals(elementName)) {
            collectionUrl = href;
            return;
        }
        // A link with no rel attribute counts as not "alternate", so its href is kept.
        if ("link".equals(elementName) && !"alternate".equals(rel)) {
            linkUrl = href;
            return;
        }
    }

    public final void onElementText(String elementName, String text) {
        if ("title".equals(elementName) && "posting".equals(text)) {
            inPosting = true;
            return;
        }
        if (inPosting && "collection".equals(elementName)) {
            inPosting = false;
            return;
        }
    }

    public final String getLink() {
        return linkUrl;
    }

    public final String getCollection() {
        return collectionUrl;
    }
}
