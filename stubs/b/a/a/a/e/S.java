package b.a.a.a.e;

import java.io.IOException;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * Stand-in for b.a.a.a.e.S of the obfuscated SNMP library: an SNMPv3 context (peer host and port, USM
 * user with MD5/SHA authentication and DES/AES privacy, context name), as an SNMP4J UserTarget. Its
 * user is registered in the SNMP4J USM when the context is used or given its engine (a(ab)), so
 * that requests, traps and replies of this user pass the USM. Remote engine ids are discovered by
 * SNMP4J. The flags i and j (auth/privacy passwords "not encoded") are kept as given: the passwords
 * are always taken as pass phrases.
 */
public class S extends T {

    public byte i;
    public byte j;

    private String user;
    private boolean useAuth;
    private String authPassword;
    private OID authProtocol = AuthMD5.ID;
    private boolean usePriv;
    private String privPassword;
    private OID privProtocol = PrivDES.ID;
    private String contextName = "";

    public S(String host, int port, String socketType) throws IOException {
        super(host, port, socketType, SnmpConstants.version3);
        Snmp4jStack.address(host, port);
    }

    /** Sets the user (security) name. */
    public void a(String user) {
        this.user = user;
    }

    /** Uses authentication or not. */
    public void a(boolean useAuth) {
        this.useAuth = useAuth;
    }

    /** Sets the authentication password. */
    public void b(String password) {
        authPassword = password;
    }

    /** Sets the authentication protocol: 0 MD5, 1 SHA. */
    public void c(int protocol) {
        authProtocol = protocol == 1 ? AuthSHA.ID : AuthMD5.ID;
    }

    /** Uses privacy or not. */
    public void b(boolean usePriv) {
        this.usePriv = usePriv;
    }

    /** Sets the privacy password. */
    public void c(String password) {
        privPassword = password;
    }

    /** Sets the privacy protocol: 2 DES, 3 AES (128). */
    public void d(int protocol) {
        privProtocol = protocol == 3 ? PrivAES128.ID : PrivDES.ID;
    }

    /** Sets the context name. */
    public void d(String contextName) {
        this.contextName = contextName;
    }

    /** Takes the local engine (id, boots, time) from the agent and registers this user. */
    public void a(ab agent) {
        agent.a(this);
        try {
            Snmp4jStack.localEngine(agent.a(), agent.b(), agent.c());
            register();
        } catch (IOException e) {
            throw new IllegalStateException("SNMP engine not available: " + e.getMessage(), e);
        }
    }

    /** Gives the reply context this context's user and security level. */
    public void a(V reply) {
        reply.user = user;
        reply.level = level();
    }

    /** Decodes a message received by a listener (RawPduEvent.c()) into its PDU. */
    public I a(byte[] message) throws J {
        org.snmp4j.CommandResponderEvent<?> event = Snmp4jStack.taken(message);
        return I.received(this, event);
    }

    /** The peer host. */
    public String c() {
        return host;
    }

    /** The peer port. */
    public int e() {
        return port;
    }

    int level() {
        if (!useAuth)
            return SecurityLevel.NOAUTH_NOPRIV;
        return usePriv ? SecurityLevel.AUTH_PRIV : SecurityLevel.AUTH_NOPRIV;
    }

    private void register() throws IOException {
        if (user == null)
            return;
        boolean auth = useAuth && authPassword != null;
        boolean priv = auth && usePriv && privPassword != null;
        Snmp4jStack.addUser(new UsmUser(new OctetString(user),
                auth ? authProtocol : null, auth ? new OctetString(authPassword) : null,
                priv ? privProtocol : null, priv ? new OctetString(privPassword) : null));
    }

    Target<UdpAddress> target(UdpAddress address) throws IOException {
        register();
        UserTarget<UdpAddress> target = new UserTarget<UdpAddress>();
        target.setAddress(address);
        target.setVersion(version);
        target.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);
        target.setSecurityName(new OctetString(user == null ? "" : user));
        target.setSecurityLevel(level());
        return target;
    }

    PDU pdu() {
        ScopedPDU pdu = new ScopedPDU();
        if (contextName != null)
            pdu.setContextName(new OctetString(contextName));
        return pdu;
    }
}
