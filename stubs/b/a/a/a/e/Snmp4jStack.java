package b.a.a.a.e;

import b.a.a.a.b.b_2;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.asn1.BEROutputStream;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Part of the stand-in for the obfuscated SNMP library b.a.a.a (no class of that library of its own):
 * the one SNMP4J engine (MPv1, MPv2c, MPv3 with USM) that every context, request, trap, reply and
 * listener of the stand-in goes through, and the conversions between the library's values and
 * SNMP4J's. Two engines: the program's own (its local engine id, set once from the library's
 * agent session: the trap and agent listeners and the traps it sends) and the manager's, from whose
 * client UDP port requests leave. Their USMs get the same users; apart, a request the program sends
 * to its own agent is neither mistaken for the answer to it (MPv3 keeps pending requests by message
 * id) nor refused for coming from its own engine id.
 */
public final class Snmp4jStack {

    private static final Logger logger = Logger.getLogger(Snmp4jStack.class);

    private static Snmp snmp;
    /** the program's engine: listeners and traps */
    private static Snmp server;
    private static TransportMapping<UdpAddress> serverClient;
    private static TransportMapping<UdpAddress> client;
    private static boolean engineSet;
    /** listening transport -> [listener, Boolean traps only] */
    private static final Map<TransportMapping<?>, Object[]> listeners = new HashMap<TransportMapping<?>, Object[]>();
    /** message token handed out by RawPduEvent.c() -> the received message */
    private static final Map<byte[], CommandResponderEvent<?>> received =
            Collections.synchronizedMap(new WeakHashMap<byte[], CommandResponderEvent<?>>());
    /** security name -> USM user last registered under it */
    private static final Map<String, UsmUser> users = new HashMap<String, UsmUser>();

    private Snmp4jStack() {
    }

    /** The manager's engine (requests). */
    static synchronized Snmp snmp() throws IOException {
        if (snmp == null) {
            client = new DefaultUdpTransportMapping();
            snmp = engine(client);
            snmp.listen();
        }
        return snmp;
    }

    /** An engine (MPv1, MPv2c, MPv3 with a USM of its own) on a client UDP port. */
    private static Snmp engine(TransportMapping<UdpAddress> transport) {
        SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();
        protocols.addAuthenticationProtocol(new AuthMD5());
        protocols.addAuthenticationProtocol(new AuthSHA());
        protocols.addPrivacyProtocol(new PrivDES());
        protocols.addPrivacyProtocol(new PrivAES128());
        USM usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
        MessageDispatcher dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        return new Snmp(dispatcher, transport);
    }

    /** The program's engine: trap and agent listeners, traps. */
    static synchronized Snmp server() throws IOException {
        if (server == null) {
            serverClient = new DefaultUdpTransportMapping();
            server = engine(serverClient);
            server.addCommandResponder(new CommandResponder() {
                public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
                    deliver(event);
                }
            });
            server.listen();
            for (UsmUser user : users.values())
                server.getUSM().addUser(user);
        }
        return server;
    }

    /** Number of UDP sockets (client port, trap and agent listeners) open now; 0 before first use. */
    public static synchronized int openSockets() {
        return (snmp == null ? 0 : snmp.getMessageDispatcher().getTransportMappings().size())
                + (server == null ? 0 : server.getMessageDispatcher().getTransportMappings().size());
    }

    static MPv3 mpv3() throws IOException {
        return (MPv3) snmp().getMessageProcessingModel(MPv3.ID);
    }

    static UdpAddress address(String host, int port) throws IOException {
        return new UdpAddress(InetAddress.getByName(host), port);
    }

    // ---------------------------------------------------------------- listening

    /** Opens (binds) the UDP port; fails with an IOException when the port is taken. */
    static TransportMapping<UdpAddress> bind(int port) throws IOException {
        return new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("0.0.0.0"), port));
    }

    /** Hands every message arriving on the port to the listener: traps only, or all but traps. */
    static void listen(TransportMapping<UdpAddress> transport, b_2 listener, boolean trapsOnly) throws IOException {
        Snmp engine = server();
        synchronized (Snmp4jStack.class) {
            listeners.put(transport, new Object[] { listener, Boolean.valueOf(trapsOnly) });
        }
        engine.addTransportMapping(transport);
        if (!transport.isListening())
            transport.listen();
    }

    private static void deliver(CommandResponderEvent<?> event) {
        Object[] entry;
        synchronized (Snmp4jStack.class) {
            entry = listeners.get(event.getTransportMapping());
        }
        if (entry == null || event.getPDU() == null)
            return;
        int type = event.getPDU().getType();
        boolean trap = type == PDU.TRAP || type == PDU.V1TRAP;
        if (trap != ((Boolean) entry[1]).booleanValue())
            return;
        try {
            ((b_2) entry[0]).a(new b.a.a.a.b.a_2(event));
        } catch (RuntimeException e) {
            logger.warn("SNMP listener failed on a message from " + event.getPeerAddress(), e);
        }
    }

    /** Keeps the received message under a token (its PDU in BER) that a context decodes later. */
    public static byte[] keep(CommandResponderEvent<?> event) {
        byte[] token;
        try {
            BEROutputStream out = new BEROutputStream(java.nio.ByteBuffer.allocate(event.getPDU().getBERLength()));
            event.getPDU().encodeBER(out);
            token = out.getBuffer().array();
        } catch (IOException e) {
            token = new byte[0];
        }
        received.put(token, event);
        return token;
    }

    static CommandResponderEvent<?> taken(byte[] token) throws J {
        CommandResponderEvent<?> event = token == null ? null : received.get(token);
        if (event == null)
            throw new J("message was not received by this SNMP stack");
        return event;
    }

    // ---------------------------------------------------------------- sending

    /** Sends a request and waits for the answer (null response on timeout). */
    public static ResponseEvent<UdpAddress> request(a_2 context, PDU pdu, int[] timeouts) throws IOException {
        Target<UdpAddress> target = context.target();
        if (timeouts != null && timeouts.length > 0) {
            target.setRetries(timeouts.length - 1);
            target.setTimeout(timeouts[0]);
        }
        return snmp().send(pdu, target, client);
    }

    /** Sends a PDU that gets no answer (traps), from the program's engine. */
    static void send(a_2 context, PDU pdu) throws IOException {
        Snmp engine = server();
        Target<UdpAddress> target = context.target();
        if (target instanceof UserTarget)
            ((UserTarget<UdpAddress>) target).setAuthoritativeEngineID(engine.getLocalEngineID());
        engine.send(pdu, target, serverClient);
    }

    /** Answers a received request through the transport and security state it came with. */
    static void respond(CommandResponderEvent<?> request, byte[] securityName, int securityLevel, PDU response)
            throws IOException {
        int status = request.getMessageDispatcher().returnResponsePdu(request.getMessageProcessingModel(),
                request.getSecurityModel(), securityName, securityLevel, response,
                request.getMaxSizeResponsePDU(), request.getStateReference(), new StatusInformation());
        if (status != SnmpConstants.SNMP_ERROR_SUCCESS)
            throw new IOException("SNMP response not sent, status " + status);
    }

    public static PDU newPdu(a_2 context) {
        return context.pdu();
    }

    // ---------------------------------------------------------------- v3 engines and users

    /** Sets the local engine id (hex pairs), boots and time once. */
    static synchronized void localEngine(String engineId, int boots, int time) throws IOException {
        if (engineSet || engineId == null)
            return;
        server().setLocalEngine(OctetString.fromHexStringPairs(engineId).getValue(), boots, time);
        engineSet = true;
    }

    /** Registers a USM user in both engines; a changed user drops the keys localized for the old one. */
    static synchronized void addUser(UsmUser user) throws IOException {
        String name = user.getSecurityName().toString();
        if (user.equals(users.get(name)))
            return;
        for (Snmp engine : new Snmp[] { snmp(), server() }) {
            engine.getUSM().removeAllUsers(user.getSecurityName());
            engine.getUSM().addUser(user);
        }
        users.put(name, user);
    }

    static String engineId(UdpAddress address) throws IOException {
        OctetString id = mpv3().getEngineID(address);
        return id == null ? null : id.toString(16);
    }

    /** Forgets an engine: its addresses, its time and the user keys localized for it. */
    static void forgetEngine(String engineId, Collection<UdpAddress> addresses) throws IOException {
        OctetString id = OctetString.fromHexStringPairs(engineId);
        MPv3 mp = mpv3();
        for (UdpAddress address : addresses)
            mp.removeEngineID(address);
        USM usm = snmp().getUSM();
        usm.removeEngineTime(id);
        List<UsmUserEntry> entries = usm.getUserTable().getUserEntries();
        for (UsmUserEntry entry : entries)
            if (id.equals(entry.getEngineID()))
                usm.removeAllUsers(entry.getUserName(), id);
    }

    // ---------------------------------------------------------------- values

    public static VariableBinding binding(ad varbind) {
        return new VariableBinding(oid(varbind.a()), variable(varbind.b()));
    }

    public static ad varbind(VariableBinding binding) {
        return new ad(new o(binding.getOid().toUnsignedLongArray()), value(binding.getVariable()));
    }

    static OID oid(o value) {
        int[] arcs = new int[value.j()];
        for (int i = 0; i < arcs.length; i++)
            arcs[i] = (int) value.b(i);
        return new OID(arcs);
    }

    /** The SNMP4J value for the library value, by its ASN tag. */
    static Variable variable(n value) {
        if (value == null)
            return Null.instance;
        byte tag = value.a;
        if (value instanceof k)
            return number(tag, ((k) value).a(), new Integer32(((k) value).a()));
        if (value instanceof v)
            return number(tag, ((v) value).a(), new TimeTicks(((v) value).a() & 0xFFFFFFFFL));
        if (value instanceof w)
            return number(tag, ((w) value).a(), new Counter64(((w) value).a()));
        if (value instanceof l)
            return number(tag, ((l) value).a(), new Counter64(((l) value).a()));
        if (value instanceof o)
            return oid((o) value);
        if (value instanceof p) {
            byte[] bytes = ((p) value).i();
            if (tag == 64)
                return bytes.length == 4 ? new IpAddress(bytes) : new IpAddress(new String(bytes));
            if (tag == 68)
                return new Opaque(bytes);
            return new OctetString(bytes);
        }
        switch (tag) {
        case -128:
            return Null.noSuchObject;
        case -127:
            return Null.noSuchInstance;
        case -126:
            return Null.endOfMibView;
        default:
            return Null.instance;
        }
    }

    private static Variable number(byte tag, long x, Variable other) {
        switch (tag) {
        case 2:
            return new Integer32((int) x);
        case 65:
            return new Counter32(x & 0xFFFFFFFFL);
        case 66:
            return new Gauge32(x & 0xFFFFFFFFL);
        case 67:
            return new TimeTicks(x & 0xFFFFFFFFL);
        case 70:
        case 74:
        case 75:
            return new Counter64(x);
        default:
            return other;
        }
    }

    /** The library value for the SNMP4J value; its tag is the SNMP syntax. */
    static n value(Variable var) {
        n value;
        int syntax = var.getSyntax();
        switch (syntax) {
        case 2:
            value = new k(var.toInt());
            break;
        case 4:
        case 68:
            value = new p(((OctetString) var).getValue());
            break;
        case 64:
            value = new p(((IpAddress) var).getInetAddress().getAddress());
            break;
        case 6:
            value = new o(((OID) var).toUnsignedLongArray());
            break;
        case 65:
        case 66:
        case 67:
            value = new v(var.toLong());
            break;
        case 70:
            value = new w(var.toLong());
            break;
        default:
            value = new n((byte) syntax);
        }
        value.a = (byte) syntax;
        return value;
    }
}
