/*
 * Wraps a ParserException in a SAX exception with an empty message, keeping the wrapped error in a
 * private field.
 */
package unnamed;

import org.xml.sax.SAXException;

public final class ConfigParseException extends SAXException {

  private ParserException parseError = null;

  public ConfigParseException( final ParserException parseError ) {
    super( "" );
    this.parseError = parseError;
  }
}
