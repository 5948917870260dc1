package b.a.a.a.e;

/**
 * Stand-in for b.a.a.a.e.T of the obfuscated SNMP library: the base of the SNMPv3 contexts.
 */
public abstract class T extends a_2 {

    T(String host, int port, String socketType, int version) {
        super(host, port, socketType, version);
    }
}
