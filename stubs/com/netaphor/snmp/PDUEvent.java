/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * An answer to, or a timeout of, an asynchronous request.
 */
public class PDUEvent {

    private final PDU request;
    private final PDU response;
    private final Object handle;

    PDUEvent(PDU request, PDU response, Object handle) {
        this.request = request;
        this.response = response;
        this.handle = handle;
    }

    /**
     * @return the PDU that was passed to the asynchronous get
     */
    public PDU getRequest() {
        return request;
    }

    /**
     * @return the answer, or null when the request timed out
     */
    public PDU getResponse() {
        return response;
    }

    /**
     * @return the handle that was passed to the asynchronous get
     */
    public Object getNotificationHandle() {
        return handle;
    }
}
