package javax.jnlp;

/**
 * Stand-in for the Java Web Start (JNLP) API, gone from the JDK since Java 11 and served by no
 * registry. There is no JNLP launcher around this program, so every lookup fails and the caller
 * goes on with its own fallback (the configured port and protocol).
 */
public final class ServiceManager {

    private ServiceManager() {
    }

    public static Object lookup(String name) throws UnavailableServiceException {
        throw new UnavailableServiceException("not launched by Java Web Start: " + name);
    }
}
