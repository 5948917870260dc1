package b.a.a.a.e;

import java.io.IOException;
import java.util.Vector;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.VariableBinding;

/**
 * Stand-in for b.a.a.a.e.I of the obfuscated SNMP library: an SNMP PDU, received (decoded by a
 * context from a listener's message) or to be sent through a context, as an SNMP4J PDU.
 * Fields: a = answered / cancelled, c = the variable bindings (ad), j = error status, k = error
 * index, h = community (v1/v2c) or user (v3) it came with.
 */
public class I {

    public boolean a;
    public Vector<ad> c = new Vector<ad>();
    public int j;
    public int k;
    public String h;

    final N context;
    byte type;
    CommandResponderEvent<?> event;

    public I(N context) {
        this.context = context;
    }

    I(N context, CommandResponderEvent<?> event) {
        this.context = context;
        this.event = event;
        PDU pdu = event.getPDU();
        type = (byte) pdu.getType();
        j = pdu.getErrorStatus();
        k = pdu.getErrorIndex();
        h = new String(event.getSecurityName());
        for (VariableBinding binding : pdu.getVariableBindings())
            c.addElement(Snmp4jStack.varbind(binding));
    }

    /** The PDU of a received message: a v1 trap (Z), a v2c/v3 trap (aa) or another PDU. */
    static I received(N context, CommandResponderEvent<?> event) {
        int type = event.getPDU().getType();
        if (type == PDU.V1TRAP && event.getPDU() instanceof PDUv1)
            return new Z(context, event);
        if (type == PDU.TRAP)
            return new aa(context, event);
        return new I(context, event);
    }

    /** Error status. */
    public int j() {
        return j;
    }

    /** Error index. */
    public int i() {
        return k;
    }

    /** PDU type: -96 GET, -95 GETNEXT, -94 RESPONSE, -93 SET, -92 v1 trap, -89 v2 trap. */
    public byte m() {
        return type;
    }

    /** The community (user for v3) it came with. */
    public String p() {
        return h;
    }

    /** The context it arrived on or is sent through. */
    public N c() {
        return context;
    }

    /** The variable bindings. */
    public ad[] f() {
        ad[] bindings = new ad[c.size()];
        c.copyInto(bindings);
        return bindings;
    }

    public void a(ad binding) {
        c.addElement(binding);
    }

    public void a(o oid, n value) {
        c.addElement(new ad(oid, value));
    }

    public void a(String oid, n value) {
        c.addElement(new ad(oid, value));
    }

    /** Sends the PDU through its context; no answer is awaited. */
    public void a() throws J {
        if (!(context instanceof a_2))
            throw new J("no SNMP context to send through");
        a_2 through = (a_2) context;
        PDU pdu = Snmp4jStack.newPdu(through);
        pdu.setType(type);
        for (int i = 0; i < c.size(); i++)
            pdu.add(Snmp4jStack.binding(c.elementAt(i)));
        try {
            Snmp4jStack.send(through, pdu);
        } catch (IOException e) {
            throw new J(e.toString());
        }
    }
}
