/*
 * Checked parser error whose subtype must lie between 0 and 3. Any other value makes the
 * constructor throw IllegalArgumentException instead.
 */
package unnamed;

public final class ParserErrorException extends Exception {
    public ParserErrorException(short subtype){
        super();
        final short MIN_SUBTYPE = 0;
        final short MAX_SUBTYPE = 3;
        if(subtype < MIN_SUBTYPE || subtype > MAX_SUBTYPE){
            throw new IllegalArgumentException(
                "invalid parser exception: " + subtype);
        } // end if
    } // end constructor
} // end class ParserErrorException
