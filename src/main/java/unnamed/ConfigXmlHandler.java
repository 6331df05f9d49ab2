/*
 * Turns a SAX parse of a character stream into calls on an ElementHandler. parse stores the target
 * and builds the parser, and reset then runs it, so parse must come first. Each element is
 * reported once through onElement with its attributes and the text gathered before its first child
 * or its own end tag, whichever comes first. Each end tag then also goes to onText with the
 * closing name.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigXmlHandler extends DefaultHandler implements Parser {
    private ElementHandler target;
    private InputSource input;
    private SAXParser parser;
    private CounterProxyReader readerWrapper;
    private Listener callback;
    /**
     * Names of the open elements, innermost on top; pushed in startElement and popped in
     * endElement.
     */
    private Stack elementStack = new Stack();
    private boolean parsing = false;
    private Object lock = new Object();
    /**
     * Element whose start tag was seen but not yet passed to onElement; null once reported, and
     * text arriving then is dropped.
     */
    private String currentElement;
    /**
     * Stack size after the latest push; endElement does not lower it.
     */
    private int depth;
    private Hashtable currentAttributes;
    private StringBuffer currentText = new StringBuffer();

    /**
     * Takes and releases lock at once, so a callback waits at its end while another thread holds
     * lock.
     */
    private void synchronizeLock() {
        synchronized (this.lock) {
        }
    }

    /** The text gathered for the current element, or null if it is blank; the buffer is emptied. */
    private String takeText() {
        String text = this.currentText.toString();
        this.currentText.setLength(0);
        return text.trim().length() == 0 ? null : text;
    }

    /**
     * Cuts at the first colon: "ns:title" gives "title", "a:b:c" gives "b:c", a name with no colon
     * is returned as is.
     */
    private static String stripPrefix(String name) {
        int colonIndex = name.indexOf(':');
        if (colonIndex != -1) {
            return name.substring(colonIndex + 1);
        } else {
            return name;
        }
    }

    /**
     * Only prepares the parse: the reader is wrapped in a CounterProxyReader, and external
     * entities and external DTD loading are switched off. Nothing is read until reset.
     */
    public final void parse(Reader reader, ElementHandler target, Listener callback) throws IOException {
        if (reader == null || target == null) {
            throw new IllegalArgumentException();
        } else {
            this.target = target;
            this.callback = callback;
            this.readerWrapper = new CounterProxyReader(reader);
            this.input = new InputSource(this.readerWrapper);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);

            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                this.parser = factory.newSAXParser();
            } catch (Exception e) {
                throw new IOException("SAX exception");
            }
        }
    }

    /**
     * A ConfigParseException from the target ends the run with no error; any other exception
     * becomes ParserException code 0.
     */
    public final void reset() throws ParserException {
        try {
            this.parser.parse(this.input, this);
        } catch (ConfigParseException exc) {
            // parsing was stopped by the target
        } catch (Exception exc) {
            throw new ParserException((short)0);
        }
    }

    public void startDocument() throws ConfigParseException {
        this.target.onStart();
        this.synchronizeLock();
    }

    public void startElement(String namespace, String localName, String qName, Attributes attributes) throws ConfigParseException {
        qName = stripPrefix(qName);
        // Reports the parent with only the text seen before this child, so parent text after its
        // first child is never gathered.
        if (this.currentElement != null) {
            this.target.onElement(this.currentElement, this.currentAttributes, takeText());
        }

        this.elementStack.push(qName);
        this.currentElement = qName;
        this.depth = this.elementStack.size();
        // Attributes are copied by qualified name, because the SAX object is only valid during
        // this call.
        this.currentAttributes = new Hashtable(attributes.getLength());

        for (int i = 0; i < attributes.getLength(); i++) {
            this.currentAttributes.put(attributes.getQName(i), attributes.getValue(i));
        }

        this.synchronizeLock();
    }

    public void characters(char[] chars, int start, int length) throws ConfigParseException {
        // The text may come in several calls; it is passed on whole at the next start or end tag.
        String text = new String(chars, start, length);
        if (this.currentElement == null) {
            return;
        }

        this.currentText.append(text);

        this.synchronizeLock();
    }

    public void endElement(String namespace, String localName, String qName) throws ConfigParseException {
        qName = stripPrefix(qName);
        // Null when a child already reported this element; then only onText sees the closing name.
        if (this.currentElement != null) {
            this.target.onElement(this.currentElement, this.currentAttributes, takeText());
            this.currentElement = null;
        }

        this.target.onText(qName);

        this.elementStack.pop();
        this.synchronizeLock();
    }

    public void endDocument() throws ConfigParseException {
        this.target.onEnd();
        this.synchronizeLock();
    }
}
