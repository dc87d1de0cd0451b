/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * Receives the traps and notifications of a listening address.
 */
public interface TrapListener {

    /**
     * @param trap the trap received
     */
    void onTrap(TrapEvent trap);
}
