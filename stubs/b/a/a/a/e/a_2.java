package b.a.a.a.e;

import java.io.IOException;

import org.snmp4j.PDU;
import org.snmp4j.Target;
import org.snmp4j.smi.UdpAddress;

/**
 * Stand-in for b.a.a.a.e.a_2 of the obfuscated SNMP library: the common base of the SNMP contexts
 * (peer host, port, socket type and version). Work is done by SNMP4J through Snmp4jStack; a context
 * only builds the SNMP4J target and PDU for its version and security.
 */
public abstract class a_2 implements N {

    final String host;
    final int port;
    final String socketType;
    final int version;
    boolean destroyed;

    a_2(String host, int port, String socketType, int version) {
        this.host = host;
        this.port = port;
        this.socketType = socketType;
        this.version = version;
    }

    public int a_() {
        return version;
    }

    public String b() {
        return host;
    }

    public String g() {
        return socketType;
    }

    public void i() {
        destroyed = true;
    }

    /** The SNMP4J target for this peer and security (address resolved here). */
    Target<UdpAddress> target() throws IOException {
        if (destroyed)
            throw new IOException("SNMP context to " + host + "/" + port + " is destroyed");
        return target(Snmp4jStack.address(host, port));
    }

    abstract Target<UdpAddress> target(UdpAddress address) throws IOException;

    /** An empty PDU of the kind this version sends. */
    abstract PDU pdu();

    /** Security name of replies made through this context (null: the request's own). */
    byte[] securityName() {
        return null;
    }

    /** Security level of replies made through this context (0: the request's own). */
    int securityLevel() {
        return 0;
    }
}
