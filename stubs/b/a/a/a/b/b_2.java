package b.a.a.a.b;

/**
 * Stand-in for b.a.a.a.b.b_2 of the obfuscated SNMP library: told of each message a listener
 * (b.a.a.a.e.E traps, b.a.a.a.e.G agent) receives.
 */
public interface b_2 {

    void a(a_2 message);
}
