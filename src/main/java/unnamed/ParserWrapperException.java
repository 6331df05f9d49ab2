package unnamed;

import org.xml.sax.SAXException;

public final class ParserWrapperException extends SAXException {
    private ParserErrorException parserException = null;
    /**
     * Lets a ParserErrorException pass through SAX handler methods, which may only throw
     * SAXException.
     */
    public ParserWrapperException(ParserErrorException pee){
        super("");
        parserException = pee;
    } // end constructor
} // end class ParserWrapperException
