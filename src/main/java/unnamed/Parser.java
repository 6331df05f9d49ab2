package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * parse takes the input and the handler; reset then reads the input and reports the elements to
 * the handler, and throws ParserException if the input cannot be read as a whole document.
 */
public interface Parser
{
	void parse( Reader input, ElementHandler handler, Listener callback ) throws IOException;

	void reset() throws ParserException;
}
