package b.a.a.a.b;

import b.a.a.a.e.Snmp4jStack;

import java.net.InetSocketAddress;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.TransportIpAddress;

/**
 * Stand-in for b.a.a.a.b.a_2 of the obfuscated SNMP library: a message received by a listener
 * (SNMP4J CommandResponderEvent): its SNMP version, sender host and port, and the message, which a
 * context of that version decodes (b.a.a.a.e.M/S.a(byte[])).
 */
public class a_2 {

    private final CommandResponderEvent<?> event;
    private final byte[] message;

    public a_2(CommandResponderEvent<?> event) {
        this.event = event;
        message = Snmp4jStack.keep(event);
    }

    /** SNMP version: 0 = v1, 1 = v2c, 3 = v3. */
    public int a() {
        return event.getMessageProcessingModel();
    }

    /** The sender's host address. */
    public String b() {
        Address peer = event.getPeerAddress();
        if (peer instanceof TransportIpAddress)
            return ((TransportIpAddress) peer).getInetAddress().getHostAddress();
        return String.valueOf(peer);
    }

    /** The message. */
    public byte[] c() {
        return message;
    }

    /** The sender's port. */
    public int d() {
        Address peer = event.getPeerAddress();
        if (peer instanceof TransportIpAddress)
            return ((TransportIpAddress) peer).getPort();
        InetSocketAddress socket = (InetSocketAddress) peer.getSocketAddress();
        return socket.getPort();
    }

    /** Takes the message over: no other receiver handles it, its answer comes later. */
    public void e() {
        event.setProcessed(true);
    }
}
