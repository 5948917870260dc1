package b.a.a.a.e;

import java.io.IOException;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;

/**
 * Stand-in for b.a.a.a.e.K of the obfuscated SNMP library: the RESPONSE to a received request (I),
 * sent through a reply context (O, R, V) back over the transport, message processing model and
 * security state the request came with (SNMP4J MessageDispatcher.returnResponsePdu).
 */
public class K extends I {

    private final I request;

    public K(N replyContext, I request) {
        super(replyContext);
        this.request = request;
        type = (byte) PDU.RESPONSE;
    }

    /** Sends the response; nothing when it was cancelled (a). */
    public void a() throws J {
        if (a)
            return;
        if (request.event == null)
            throw new J("no received request to answer");
        PDU asked = request.event.getPDU();
        PDU pdu;
        if (asked instanceof ScopedPDU) {
            ScopedPDU scoped = new ScopedPDU();
            scoped.setContextEngineID(((ScopedPDU) asked).getContextEngineID());
            scoped.setContextName(((ScopedPDU) asked).getContextName());
            pdu = scoped;
        } else if (asked instanceof PDUv1) {
            pdu = new PDUv1();
        } else {
            pdu = new PDU();
        }
        pdu.setType(PDU.RESPONSE);
        pdu.setRequestID(asked.getRequestID());
        pdu.setErrorStatus(j);
        pdu.setErrorIndex(k);
        for (int i = 0; i < c.size(); i++)
            pdu.add(Snmp4jStack.binding(c.elementAt(i)));
        byte[] securityName = null;
        int securityLevel = 0;
        if (context instanceof a_2) {
            securityName = ((a_2) context).securityName();
            securityLevel = ((a_2) context).securityLevel();
        }
        if (securityName == null)
            securityName = request.event.getSecurityName();
        if (securityLevel == 0)
            securityLevel = request.event.getSecurityLevel();
        try {
            Snmp4jStack.respond(request.event, securityName, securityLevel, pdu);
            a = true;
        } catch (IOException e) {
            throw new J(e.toString());
        }
    }
}
