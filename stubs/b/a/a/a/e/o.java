package b.a.a.a.e;

import java.util.Arrays;

/**
 * Stand-in for b.a.a.a.e.o of the obfuscated SNMP library: an OBJECT IDENTIFIER value (tag 6), the
 * arcs as unsigned numbers.
 */
public class o extends n {

    private long[] arcs;

    public o(long[] arcs) {
        super((byte) 6);
        this.arcs = arcs;
    }

    /** From dotted text ("1.3.6.1..."; a leading dot is allowed). */
    public o(String dotted) {
        super((byte) 6);
        String[] parts = dotted.split("\\.");
        long[] values = new long[parts.length];
        int count = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() != 0)
                values[count++] = Long.parseLong(parts[i].trim());
        }
        arcs = Arrays.copyOf(values, count);
    }

    /** Number of arcs. */
    public int j() {
        return arcs.length;
    }

    /** The arc at the index. */
    public long b(int index) {
        return arcs[index];
    }

    /** Dotted text. */
    public String i() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < arcs.length; i++) {
            if (i != 0)
                text.append('.');
            text.append(arcs[i]);
        }
        return text.toString();
    }

    /** The arcs. */
    public long[] k() {
        return arcs.clone();
    }

    /** Drops the last arc. */
    public void a() {
        if (arcs.length != 0)
            arcs = Arrays.copyOf(arcs, arcs.length - 1);
    }

    public String toString() {
        return i();
    }
}
