package unnamed;

/**
 * Thrown when a received message or its data can't be parsed.
 */
public class ParseException extends RuntimeException {
	public ParseException(String message) {
		super(message);
	}
}
