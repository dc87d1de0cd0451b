package no.dravivio.il.snmp;

/**
 * Receives traps and hands them to the listeners registered for the sending network element.
 */
public interface SnmpTrapReceiver {

    /**
     * Registers a listener for the traps of one network element.
     *
     * @param ip the address of the network element
     * @param eqId the equipment type, used to map its traps
     * @param l the listener
     */
    void addTrapListener(String ip, String eqId, TrapListener l);

    /**
     * Removes a listener.
     *
     * @param ip the address it was registered for; null removes it for every address
     * @param l the listener
     */
    void removeTrapListener(String ip, TrapListener l);

    /**
     * Stops receiving traps.
     */
    void shutdown();
}
