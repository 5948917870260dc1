package b.a.a.a.e;

import org.snmp4j.mp.SnmpConstants;

/**
 * Stand-in for b.a.a.a.e.R of the obfuscated SNMP library: the SNMPv2c reply context; as O, with
 * version 2c.
 */
public class R extends O {

    public R(String host, int port, String community, String socketType) {
        super(host, port, community, socketType, SnmpConstants.version2c);
    }
}
