package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * parse takes the input and the handler; reset then reads the input and reports the elements to
 * the handler.
 */
public interface Parser
{
	void parse( Reader input, ElementHandler handler, Listener callback ) throws IOException;

	void reset();
}
