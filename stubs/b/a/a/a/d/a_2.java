package b.a.a.a.d;

import b.a.a.a.e.I;
import b.a.a.a.e.J;
import b.a.a.a.e.Snmp4jStack;
import b.a.a.a.e.ad;
import b.a.a.a.e.n;

import java.io.IOException;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/**
 * Stand-in for b.a.a.a.d.a_2 of the obfuscated SNMP library: a blocking GET, GETNEXT or SET request
 * through a context (b.a.a.a.e.M, Q or S), with one timeout per attempt, sent and awaited by SNMP4J
 * (Snmp.send). Field a is the request PDU; after the answer it holds the error status and index.
 */
public class a_2 {

    public I a;

    private final b.a.a.a.e.a_2 context;
    private int kind;
    private int[] timeouts;

    public a_2(b.a.a.a.e.a_2 context) {
        this.context = context;
        a = new I(context);
    }

    /** Request type: 0 GET, 1 SET, 2 GETNEXT. */
    public void a(int kind) {
        this.kind = kind;
    }

    /** Adds a binding with a value (SET). */
    public void a(String oid, n value) {
        a.a(oid, value);
    }

    /** Adds a binding. */
    public void a(ad binding) {
        a.a(binding);
    }

    /** Timeout of each attempt in ms; as many attempts as entries (SNMP4J uses the first as its timeout). */
    public void a(int[] timeouts) {
        this.timeouts = timeouts;
    }

    /** Sends and waits: the answer's bindings, or null on timeout. */
    public ad[] a() throws J, IOException {
        if (a.a)
            throw new J("request cancelled");
        PDU pdu = Snmp4jStack.newPdu(context);
        pdu.setType(kind == 1 ? PDU.SET : kind == 2 ? PDU.GETNEXT : PDU.GET);
        ad[] bindings = a.f();
        for (int i = 0; i < bindings.length; i++)
            pdu.add(Snmp4jStack.binding(bindings[i]));
        ResponseEvent<UdpAddress> answer = Snmp4jStack.request(context, pdu, timeouts);
        if (answer == null)
            return null;
        if (answer.getError() != null)
            throw new J(answer.getError().toString());
        PDU response = answer.getResponse();
        if (response == null)
            return null;
        if (response.getType() == PDU.REPORT) {
            List<? extends VariableBinding> report = response.getVariableBindings();
            throw new J("SNMP report " + (report.isEmpty() ? "" : report.get(0).toString()));
        }
        a.j = response.getErrorStatus();
        a.k = response.getErrorIndex();
        List<? extends VariableBinding> received = response.getVariableBindings();
        ad[] result = new ad[received.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = Snmp4jStack.varbind(received.get(i));
        return result;
    }
}
