package b.a.a.a.e;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * Stand-in for b.a.a.a.e.M of the obfuscated SNMP library: an SNMPv1 context (peer host and port,
 * community), as an SNMP4J CommunityTarget. It also decodes a message received by a listener.
 */
public class M extends a_2 {

    String community = "public";

    public M(String host, int port, String socketType) throws IOException {
        this(host, port, socketType, SnmpConstants.version1);
    }

    M(String host, int port, String socketType, int version) throws IOException {
        super(host, port, socketType, version);
        Snmp4jStack.address(host, port);
    }

    /** Sets the community. */
    public void a(String community) {
        this.community = community;
    }

    /** The community (of the last message decoded, or the one set). */
    public String k() {
        return community;
    }

    /** Decodes a message received by a listener (RawPduEvent.c()) into its PDU. */
    public I a(byte[] message) throws J {
        org.snmp4j.CommandResponderEvent<?> event = Snmp4jStack.taken(message);
        community = new String(event.getSecurityName());
        return I.received(this, event);
    }

    Target<UdpAddress> target(UdpAddress address) {
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(address, new OctetString(community));
        target.setVersion(version);
        return target;
    }

    PDU pdu() {
        return version == SnmpConstants.version1 ? new PDUv1() : new PDU();
    }
}
