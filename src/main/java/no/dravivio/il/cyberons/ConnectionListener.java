package no.dravivio.il.cyberons;

import no.dravivio.il.snmp.ConnectionMgtEvent;

/**
 * Callback for the connection state of the devices PingDevice watches.
 */
public interface ConnectionListener {

    /**
     * Called for every change: lost, ok and reboot events.
     */
    public void connectionStateChanged(ConnectionMgtEvent e);

    /**
     * Called when the device answers again.
     */
    public void connectionOk(String ip);

    /**
     * Called when the device stops answering.
     */
    public void connectionLost(String ip);
}
