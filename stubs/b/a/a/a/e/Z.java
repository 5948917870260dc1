package b.a.a.a.e;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDUv1;

/**
 * Stand-in for b.a.a.a.e.Z of the obfuscated SNMP library: a received SNMPv1 trap PDU (SNMP4J
 * PDUv1).
 */
public class Z extends I {

    private final PDUv1 trap;

    Z(N context, CommandResponderEvent<?> event) {
        super(context, event);
        trap = (PDUv1) event.getPDU();
    }

    /** Enterprise OID, dotted. */
    public String q() {
        return trap.getEnterprise().toDottedString();
    }

    /** Agent address octets. */
    public byte[] r() {
        return trap.getAgentAddress() == null ? null : trap.getAgentAddress().getInetAddress().getAddress();
    }

    /** Generic trap number. */
    public int s() {
        return trap.getGenericTrap();
    }

    /** Specific trap number. */
    public int t() {
        return trap.getSpecificTrap();
    }
}
