package b.a.a.a.e;

/**
 * Stand-in for b.a.a.a.e.v of the obfuscated SNMP library: an unsigned 32-bit value, TimeTicks
 * (tag 67) unless its tag is set to Counter32 (65) or Gauge32 (66).
 */
public class v extends n {

    private final long value;

    public v(long value) {
        super((byte) 67);
        this.value = value;
    }

    public long a() {
        return value;
    }
}
