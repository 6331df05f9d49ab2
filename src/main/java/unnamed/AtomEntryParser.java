package unnamed;

import java.util.Hashtable;

/**
 * This class parses a valid atom entry and returns the
 * contents of a collection tag and its related link,
 * if it is a posting collection.
 */
public final class AtomEntryParser extends ContentHandler
{
    private static final String[] TAGS =
    {
        "title", //$NON-NLS-1$
        "collection", //$NON-NLS-1$
        "link", //$NON-NLS-1$
    };

    private String link = null;
    private String collection = null;

    private boolean inPosting = false;

    public AtomEntryParser ()
    {
        super(TAGS);
    }


    public final void handleAttributes (String name, Hashtable attr)
    {
        if (!this.inPosting)
        {
            return;
        }
        // inside the posting collection: remember the href of the
        // collection and the href of any link that is not
        // rel="alternate".
        String rel = (String) attr.get("rel"); //$NON-NLS-1$
        String href = (String) attr.get("href"); //$NON-NLS-1$
        if ("collection".equals(name)) //$NON-NLS-1$
        {
            this.collection = href;
        }
        else if ("link".equals(name) && !"alternate".equals(rel)) //$NON-NLS-1$ //$NON-NLS-2$
        {
            this.link = href;
        }
    }


    public final void handleTag (String name, String value)
    {
        if ("title".equals(name) && "posting".equals(value)) //$NON-NLS-1$ //$NON-NLS-2$
        {
            this.inPosting = true;
        }
        else if (this.inPosting && "collection".equals(name)) //$NON-NLS-1$
        {
            this.inPosting = false;
        }
    }


    public final String getLink ()
    {
        return this.link;
    }


    public final String getCollection ()
    {
        return this.collection;
    }

}
