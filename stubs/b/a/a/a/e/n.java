package b.a.a.a.e;

/**
 * Stand-in for b.a.a.a.e.n of the obfuscated SNMP library: an ASN.1 value of a variable binding.
 * Field a is its ASN tag (SNMP syntax), which callers may overwrite to send the value as another
 * type; a plain n is a NULL (5) or an exception value: -128 noSuchObject, -127 noSuchInstance,
 * -126 endOfMibView. Snmp4jStack turns it into the SNMP4J Variable of that tag.
 */
public class n {

    public byte a;

    n(byte tag) {
        a = tag;
    }

    /** The ASN tag. */
    public byte g() {
        return a;
    }

    public String toString() {
        return Snmp4jStack.variable(this).toString();
    }
}
