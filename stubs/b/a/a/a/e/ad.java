package b.a.a.a.e;

/**
 * Stand-in for b.a.a.a.e.ad of the obfuscated SNMP library: a variable binding (OID and value; a
 * NULL value for a GET).
 */
public class ad {

    private final o oid;
    private final n value;

    public ad(String oid) {
        this(new o(oid), new n((byte) 5));
    }

    public ad(String oid, n value) {
        this(new o(oid), value);
    }

    ad(o oid, n value) {
        this.oid = oid;
        this.value = value;
    }

    public o a() {
        return oid;
    }

    public n b() {
        return value;
    }

    public String toString() {
        return oid + " = " + value;
    }
}
