/*
 * An exception whose constructor rejects any type outside 0 to 3 with IllegalArgumentException;
 * the type itself is not stored.
 */
package unnamed;

public final class ParserException extends Exception {

  public ParserException( final short type ) {
    if( type < 0 || type > 3 ) {
      throw new IllegalArgumentException( "invalid parser exception: " + type );
    }
  }
}
