/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * Receives the answers and timeouts of an asynchronous request.
 */
public interface PDUListener {

    /**
     * Called once per answer and once per timeout (then the response is null).
     *
     * @param event the request, the answer and the caller's handle
     */
    void onPDU(PDUEvent event);
}
