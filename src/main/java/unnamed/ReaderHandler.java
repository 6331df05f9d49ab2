package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * A common interface to parsers that read from a character stream
 * representing a document.
 *
 */


public interface ReaderHandler
{

    /**
     * Parse the document provided by the reader.
     *
     * @param  reader  the character stream containing the document
     * @param  contentHandler  the content handler
     * @param  errorListener   the error listener
     */
    public void parse(
        final Reader reader,
        final ContentHandler contentHandler,
        final ErrorListener errorListener)
    throws IOException;


    /**
     * Finish with the parser.
     */
    public void finish();

}
