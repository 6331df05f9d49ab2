package unnamed;

/** Exception containing some error code as an integer. */
public final class ErrorCodeException extends Exception {
    private int errorCode;
    
    /** Create new <code>Exception</code> with the given error code.
     *  @param errorCode The error code, must not be equal to -1
     */
    ErrorCodeException(int errorCode) {
        super();
        this.errorCode = errorCode;
        // Only -1 is refused; every other int, negatives included, is accepted.
        if (errorCode == -1)
            throw new IllegalArgumentException();
    }
}
