package unnamed;

/**
 * Listener passed on with parse and service requests.
 */
public interface Listener {
}
