package b.a.a.a.e;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;

/**
 * Stand-in for b.a.a.a.e.aa of the obfuscated SNMP library: an SNMPv2c/v3 trap PDU, sent through a
 * v2c (Q) or v3 (S) context (bindings sysUpTime.0, snmpTrapOID.0, ... as added), or received.
 */
public class aa extends I {

    public aa(a_2 context) {
        super(context);
        type = (byte) PDU.TRAP;
    }

    aa(N context, CommandResponderEvent<?> event) {
        super(context, event);
    }
}
