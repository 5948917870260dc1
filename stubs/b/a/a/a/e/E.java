package b.a.a.a.e;

import b.a.a.a.b.b_2;

import java.io.IOException;

import org.snmp4j.TransportMapping;
import org.snmp4j.smi.UdpAddress;

/**
 * Stand-in for b.a.a.a.e.E of the obfuscated SNMP library: the trap listener on a UDP port. Each v1
 * or v2c/v3 trap arriving there is handed to the listener as a RawPduEvent (SNMP4J receives and
 * checks it, USM included).
 */
public class E {

    private final TransportMapping<UdpAddress> transport;

    /** Binds the port; an IOException when it cannot be had. */
    public E(int port) throws IOException {
        transport = Snmp4jStack.bind(port);
    }

    public void a(b_2 listener) throws IOException {
        Snmp4jStack.listen(transport, listener, true);
    }
}
