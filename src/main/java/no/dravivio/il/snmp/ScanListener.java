package no.dravivio.il.snmp;

/**
 * Receives the results of a network scan, one call per scanned address and a last call when
 * the scan is done.
 */
public interface ScanListener {

    /**
     * The address answered.
     *
     * @param ip the address
     * @param value the value read from it
     * @param handback the object given when the scan was started
     */
    void connectionOk(String ip, Object value, Object handback);

    /**
     * The address did not answer.
     *
     * @param ip the address
     * @param handback the object given when the scan was started
     */
    void connectionNok(String ip, Object handback);

    /**
     * All addresses have been scanned.
     *
     * @param handback the object given when the scan was started
     */
    void finished(Object handback);
}
