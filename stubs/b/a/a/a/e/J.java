package b.a.a.a.e;

/**
 * Stand-in for b.a.a.a.e.J of the obfuscated SNMP library: an SNMP PDU could not be made, sent or
 * decoded.
 */
public class J extends Exception {

    private static final long serialVersionUID = 1L;

    public J(String message) {
        super(message);
    }
}
