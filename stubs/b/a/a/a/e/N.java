package b.a.a.a.e;

/**
 * Stand-in for b.a.a.a.e.N of the obfuscated SNMP library: the face of an SNMP context (a peer
 * host and port spoken to with one SNMP version), whatever its version.
 */
public interface N {

    /** SNMP version: 0 = v1, 1 = v2c, 3 = v3 (the SNMP4J version constants). */
    int a_();

    /** The peer host. */
    String b();

    /** The socket type the context was made with ("Standard" = UDP). */
    String g();

    /** Destroys the context: it sends nothing more. */
    void i();
}
