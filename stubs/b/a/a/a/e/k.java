package b.a.a.a.e;

/**
 * Stand-in for b.a.a.a.e.k of the obfuscated SNMP library: an INTEGER value (tag 2).
 */
public class k extends n {

    private final int value;

    public k(int value) {
        super((byte) 2);
        this.value = value;
    }

    public int a() {
        return value;
    }
}
