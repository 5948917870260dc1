package b.a.a.a.e;

import b.a.a.a.b.b_2;

import java.io.IOException;

import org.snmp4j.TransportMapping;
import org.snmp4j.smi.UdpAddress;

/**
 * Stand-in for b.a.a.a.e.G of the obfuscated SNMP library: the agent listener on a UDP port. Each
 * request (GET, GETNEXT, SET, ...) arriving there is handed to the listener as a RawPduEvent; the
 * answer goes back through K.
 */
public class G {

    private final TransportMapping<UdpAddress> transport;

    /** Binds the port; an IOException when it cannot be had. */
    public G(int port) throws IOException {
        transport = Snmp4jStack.bind(port);
    }

    public void a(b_2 listener) throws IOException {
        Snmp4jStack.listen(transport, listener, false);
    }
}
