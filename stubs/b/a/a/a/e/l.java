package b.a.a.a.e;

/**
 * Stand-in for b.a.a.a.e.l of the obfuscated SNMP library: a 64-bit integer value (tag 74, no SMI
 * type of its own; sent as Counter64).
 */
public class l extends n {

    private final long value;

    public l(long value) {
        super((byte) 74);
        this.value = value;
    }

    public long a() {
        return value;
    }
}
