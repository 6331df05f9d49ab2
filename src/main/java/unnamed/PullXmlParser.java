/*
 * Drives an XML tokenizer over a reader and turns its tokens into calls on an ElementHandler.
 * parse only stores the reader, handler and listener and builds the tokenizer, so it must run
 * before reset, which holds the actual loop. Each type-2 token pushes its name onto elementStack
 * and each type-16 token pops one; once the stack is empty again, documentEnded is set and the
 * loop stops. Any failure comes out as a ParserException, and onEnd runs however the loop
 * finishes.
 */
package unnamed;

import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public final class PullXmlParser implements Parser
{
    private ElementHandler handler;
    private XmlParser tokenizer;
    private CounterProxyReader charReader;
    private Listener listener;
    private Stack elementStack;
    private boolean documentEnded;
    private boolean closed;
    private Object syncLock;
    
    public PullXmlParser() {
        this.elementStack = new Stack();
        this.documentEnded = false;
        this.closed = false;
        this.syncLock = new Object();
    }
    
    /**
     * Drops everything up to and including the first colon, so "a:b:c" gives "b:c"; a name without
     * a colon comes back unchanged.
     */
    private static String stripPrefix(final String s) {
        final int index;
        if ((index = s.indexOf(":")) != -1) {
            return s.substring(index + 1);
        }
        return s;
    }
    
    /**
     * Only prepares state and reads nothing; a null reader or handler is refused before any field
     * changes.
     */
    @Override
    public final void parse(final Reader reader, final ElementHandler handler, final Listener errorListener) {
        if (reader == null || handler == null) {
            throw new IllegalArgumentException();
        }
        this.handler = handler;
        this.listener = errorListener;
        this.charReader = new CounterProxyReader(reader);
        this.tokenizer = new XmlParser(this.charReader);
        this.documentEnded = false;
    }
    
    public final void reset() throws ParserException {
        try {
            this.handler.onStart();
            while (true) {
                synchronized (this.syncLock) {}
                final int type = this.tokenizer.next();
                if (type == 2) {
                    // Attributes whose key starts with "xmlns" are taken out of the table before
                    // the handler sees it.
                    final String name = stripPrefix(this.tokenizer.getTagName());
                    final Hashtable attributes = this.tokenizer.getAttributes();
                    final Enumeration keys = attributes.keys();
                    while (keys.hasMoreElements()) {
                        final String key;
                        if ((key = (String)keys.nextElement()).startsWith("xmlns")) {
                            attributes.remove(key);
                        }
                    }
                    this.elementStack.push(name);
                    String content;
                    // Text that is empty or only whitespace reaches the handler as null; other
                    // text is passed untrimmed.
                    if ((content = this.tokenizer.getText()).trim().length() == 0) {
                        content = null;
                    }
                    this.handler.onElement(name, attributes, content);
                    continue;
                }
                // If this token arrives while the stack is already empty, pop throws, and that
                // exception is rewrapped below as a ParserException.
                if (type == 16) {
                    final String name = stripPrefix(this.tokenizer.getTagName());
                    // onText receives the stripped tag name here, not any text content.
                    this.handler.onText(name);
                    this.elementStack.pop();
                    if (this.elementStack.isEmpty()) {
                        this.documentEnded = true;
                        break;
                    }
                }
                else if (type == 32 && !this.documentEnded) {
                    throw new ParserException((short)0);
                }
            }
        }
        catch (ParserException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            throw new ParserException((short)0);
        }
        finally {
            // Runs after a normal end and after a failure, so the handler always gets onEnd once
            // it has had onStart.
            this.handler.onEnd();
            synchronized (this.syncLock) {}
        }
    }
}
