/*
 * Carries a ParserErrorException inside a SAXException with an empty message, so it can be thrown
 * where only SAXException is allowed.
 */
package unnamed;

import org.xml.sax.SAXException;

public final class ParserWrapperException extends SAXException {
    private ParserErrorException parserException = null;
    public ParserWrapperException(ParserErrorException exception){
        super("");
        parserException = exception;
    } // end constructor
} // end class ParserWrapperException
