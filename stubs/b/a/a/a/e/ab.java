package b.a.a.a.e;

/**
 * Stand-in for b.a.a.a.e.ab of the obfuscated SNMP library: the USM agent that gives an SNMPv3
 * context the local engine (id as hex pairs, boots, time) it speaks with as the authoritative engine
 * (traps sent, agent replies). S.a(ab) hands it to SNMP4J (Snmp.setLocalEngine) once.
 */
public interface ab {

    /** The local engine id, as hex digit pairs. */
    String a();

    /** The engine boots. */
    int b();

    /** The engine time (seconds). */
    int c();

    /** Told of the context it serves. */
    void a(T context);
}
