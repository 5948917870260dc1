package b.a.a.a.e;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.smi.UdpAddress;

/**
 * Stand-in for b.a.a.a.e.W of the obfuscated SNMP library: the table of the SNMPv3 engines of the
 * agents spoken to. SNMP4J discovers them (MPv3's engine id cache, USM's time table); this reads
 * an agent's engine id and forgets an engine.
 */
public class W {

    private static final W table = new W();

    /** Addresses seen per engine id. */
    private final Map<String, List<UdpAddress>> addresses = new HashMap<String, List<UdpAddress>>();

    private W() {
    }

    public static W a() {
        return table;
    }

    /** The engine id (hex pairs) of the agent at host/port, null if not yet known. */
    public synchronized String a(String host, int port) {
        try {
            UdpAddress address = Snmp4jStack.address(host, port);
            String id = Snmp4jStack.engineId(address);
            if (id != null) {
                List<UdpAddress> list = addresses.get(id);
                if (list == null)
                    addresses.put(id, list = new ArrayList<UdpAddress>());
                if (!list.contains(address))
                    list.add(address);
            }
            return id;
        } catch (IOException e) {
            return null;
        }
    }

    /** Forgets the engine, so that it is discovered again and user keys are made anew. */
    public synchronized void b(String engineId) {
        if (engineId == null)
            return;
        List<UdpAddress> list = addresses.remove(engineId);
        try {
            Snmp4jStack.forgetEngine(engineId, list == null ? new ArrayList<UdpAddress>() : list);
        } catch (IOException e) {
            // no engine yet: nothing known to forget
        }
    }
}
