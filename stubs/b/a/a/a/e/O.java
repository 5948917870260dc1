package b.a.a.a.e;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * Stand-in for b.a.a.a.e.O of the obfuscated SNMP library: the SNMPv1 context a reply (K) is sent
 * through, back to the manager that asked (host, port) with the given community.
 */
public class O extends a_2 {

    final String community;

    public O(String host, int port, String community, String socketType) {
        this(host, port, community, socketType, SnmpConstants.version1);
    }

    O(String host, int port, String community, String socketType, int version) {
        super(host, port, socketType, version);
        this.community = community;
    }

    Target<UdpAddress> target(UdpAddress address) {
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(address, new OctetString(community));
        target.setVersion(version);
        return target;
    }

    PDU pdu() {
        return version == SnmpConstants.version1 ? new PDUv1() : new PDU();
    }

    byte[] securityName() {
        return community == null ? null : community.getBytes();
    }
}
