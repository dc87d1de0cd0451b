package no.dravivio.il.snmp;

/**
 * Receives the traps of a network element, mapped to {@link TrapEvent}s, and the changes of
 * its connection state.
 */
public interface TrapListener extends AbstractTrapListener {

    /**
     * Called when the connection state of a network element changes.
     *
     * @param e the event: lost, ok or reboot
     */
    void connectionMgtChange(ConnectionMgtEvent e);

    /**
     * Called for each trap received from a network element.
     *
     * @param e the mapped trap; null when the trap could not be mapped
     */
    void trapReceived(TrapEvent e);
}
