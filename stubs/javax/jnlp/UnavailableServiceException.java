package javax.jnlp;

/**
 * Stand-in for the Java Web Start (JNLP) API: thrown by ServiceManager.lookup when the service does
 * not exist, which is always the case without a JNLP launcher.
 */
public class UnavailableServiceException extends Exception {

    public UnavailableServiceException(String message) {
        super(message);
    }
}
