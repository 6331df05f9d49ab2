package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Implementations read the input and report elements to the handler; reset is called between
 * parses.
 */
public interface Parser
{
	void parse( Reader input, ElementHandler handler, Listener callback ) throws IOException;

	void reset();
}
