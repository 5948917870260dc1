package b.a.a.a.e;

import java.io.IOException;

import org.snmp4j.mp.SnmpConstants;

/**
 * Stand-in for b.a.a.a.e.Q of the obfuscated SNMP library: an SNMPv2c context; as M, with version 2c.
 */
public class Q extends M {

    public Q(String host, int port, String socketType) throws IOException {
        super(host, port, socketType, SnmpConstants.version2c);
    }
}
