package b.a.a.a.e;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * Stand-in for b.a.a.a.e.V of the obfuscated SNMP library: the SNMPv3 context a reply (K) is sent
 * through; its user and security level come from the request's context (S.a(V)).
 */
public class V extends T {

    String user;
    int level;

    public V(String host, int port, String socketType) {
        super(host, port, socketType, SnmpConstants.version3);
    }

    Target<UdpAddress> target(UdpAddress address) {
        UserTarget<UdpAddress> target = new UserTarget<UdpAddress>();
        target.setAddress(address);
        target.setVersion(version);
        target.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);
        target.setSecurityName(new OctetString(user == null ? "" : user));
        if (level != 0)
            target.setSecurityLevel(level);
        return target;
    }

    PDU pdu() {
        return new ScopedPDU();
    }

    byte[] securityName() {
        return user == null ? null : user.getBytes();
    }

    int securityLevel() {
        return level;
    }
}
