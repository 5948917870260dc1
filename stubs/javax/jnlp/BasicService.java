package javax.jnlp;

import java.net.URL;

/**
 * Stand-in for the Java Web Start (JNLP) API: the service that tells where the application was
 * downloaded from. ServiceManager.lookup never hands one out here.
 */
public interface BasicService {

    URL getCodeBase();
}
