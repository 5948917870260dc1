package b.a.a.a.e;

/**
 * Stand-in for b.a.a.a.e.p of the obfuscated SNMP library: an OCTET STRING value (tag 4); with tag
 * 64 an IpAddress, with tag 68 an Opaque.
 */
public class p extends n {

    private final byte[] value;

    public p(byte[] value) {
        super((byte) 4);
        this.value = value;
    }

    public p(String value) {
        this(value.getBytes());
    }

    /** The octets. */
    public byte[] i() {
        return value;
    }

    /** The octets as text. */
    public String a() {
        return new String(value);
    }
}
