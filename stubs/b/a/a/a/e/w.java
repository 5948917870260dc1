package b.a.a.a.e;

/**
 * Stand-in for b.a.a.a.e.w of the obfuscated SNMP library: a Counter64 value (tag 70).
 */
public class w extends n {

    private final long value;

    public w(long value) {
        super((byte) 70);
        this.value = value;
    }

    public long a() {
        return value;
    }
}
