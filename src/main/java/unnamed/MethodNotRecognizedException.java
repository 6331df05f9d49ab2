package unnamed;

/**
 * Thrown when a received request names a method that the receiver doesn't know.
 */
public class MethodNotRecognizedException extends Exception {
	public MethodNotRecognizedException(String message) {
		super(message);
	}
}
