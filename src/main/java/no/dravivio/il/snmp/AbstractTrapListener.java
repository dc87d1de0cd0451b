package no.dravivio.il.snmp;

/**
 * Common supertype of the listeners a trap receiver keeps per network element. It declares no
 * methods; {@link TrapListener} is the kind that receives traps and connection events.
 */
public interface AbstractTrapListener {
}
