package no.dravivio.il.cyberons;

import com.netaphor.snmp.Address;
import com.netaphor.snmp.CommunityTarget;
import com.netaphor.snmp.IpAddress;
import com.netaphor.snmp.OID;
import com.netaphor.snmp.PDU;
import com.netaphor.snmp.PDUEvent;
import com.netaphor.snmp.PDUListener;
import com.netaphor.snmp.SecureTarget;
import com.netaphor.snmp.Session;
import com.netaphor.snmp.Target;
import com.netaphor.snmp.UnsignedInteger32;
import com.netaphor.snmp.Variable;
import com.netaphor.snmp.VariableBinding;

import java.io.IOException;

import no.dravivio.common.netw.PingReport;
import no.dravivio.il.snmp.NEPinger;

import org.apache.log4j.Category;

/**
 * Object used to ping a given target address, and report whether the ping
 * was successful and the responsetime. This is basically a simple wrapping
 * of the SNMP target object used, and configuration of the pinging object
 * is delegated to this object.
 *
 */
class CybNEPinger extends NEPinger implements PDUListener {
    /**
     * Output from this pinger is logged under a category name shared by no other class in these
     * files.
     */
    private static Category cat = Category.getInstance("il.cyberons.CybNEPinger");
    /**
     * The generic sysUpTime OID
     */
    private static OID sysUpTimeOID = new OID("1.3.6.1.2.1.1.3.0");

    /**
     * Reference to the SNMP session used to send SNMP commands
     */
    private static Session snmpSession = SessionFactory.getSession();

    /**
     * Reference to SNMP target to use for pinging
     */
    private volatile Target target;

    /**
     * Holds the hex id of the last request sent by run(). onPDU matches each answer by its own
     * request id, so a late answer to an earlier ping does not settle the current one.
     */
    private String REQ_ID = null;

    /**
     * Construct SNMP node pinger based on baseline properties
     *
     * @param adapter the adapter owning this pinger
     * @param ip the ip to which ping requests are sent
     * @param community SNMP community used for the ping requests
     * @param retries number of retries before giving up on a ping request
     * @param timeout number of milliseconds to wait for a ping response
     */
    public CybNEPinger(CybAdapter adapter, String ip, String community, int retries, long timeout) {
        super(adapter, ip, community, retries, timeout);
    }

    /**
     * Update pinger configuration
     *
     * @param ip the ip to which ping requests are sent
     * @param community SNMP community used for the ping requests
     * @param retries number of retries before giving up on a ping request
     * @param timeout number of milliseconds to wait for a ping response
     */
    @Override
    public void setConfig(String ip, String community, int retries, long timeout) {
        super.setConfig(ip, community, retries, timeout);
        // The target gets a tenth of the configured timeout: 5000 gives 500. setSecureTarget and
        // setTimeout apply the same division, so all three must change together.
        long to = timeout / 10;
        if (cat.isDebugEnabled()) {
            cat.debug("Ping config updated for " + ip + ": community=" + community +
                      ", timeout=" + timeout + "ms., retries=" + retries);
        }
        Address address = new IpAddress(ip);
        // This replaces any target set earlier, including one from setSecureTarget.
        target = new CommunityTarget(address);
        ((CommunityTarget)target).setCommunity(community);
        target.setRetries(retries);
        target.setTimeout(to);
    }

    /**
     * Set a fully configured secure target.<br>
     * <em>Note</em>: This will override any previous target set through setConfig()
     *
     * @param secureTarget the fully configured secure target
     *        (note that Retry and Timeout config parameters are
     *         taken from common configuration)
     */
    public void setSecureTarget(SecureTarget secureTarget) {
        target = secureTarget;
        // Retries and timeout come from the common configuration, not from the secure target. The
        // timeout is divided by 10 as in setConfig.
        target.setRetries(getConfig().getPingRetries());
        target.setTimeout(getConfig().getPingTimeout() / 10);
    }

    /**
     * Check whether a SNMP node is reachable or not with the current configuration
     *
     * @return true if the node is reachable, false if not
     */
    public boolean isConnected() {
        PDU pdu = getPingPDU();
        // A secure target needs the context engine ID taken from its authoritative engine ID
        // before sending. sendRequest does the same.
        if (target instanceof SecureTarget) {
            pdu.setContextEngineID(((SecureTarget)target).getAuthoritativeEngineID());
        }
        // This is a synchronous get. Any non-null response counts as connected here, without the
        // isAuthentic check that onPDU applies.
        PDU response = snmpSession.get(pdu, target);
        return response != null;
    }

    /**
     * Run pinger and distribute report to listeners.
     */
    public void run() {
        if (isPingRequired()) {
            PDU pdu = getPingPDU();

            try {
                // At most one ping is outstanding at a time. A run while one is pending is skipped
                // and logged, not queued.
                if (!hasOutstanding()) {
                    REQ_ID = sendRequest(pdu, 1);
                    PingReport report = super.createNewReport(REQ_ID);
                    report.incRequestCount();
                    // onPDU uses this stamp to compute the response time.
                    report.setInternalTime(System.currentTimeMillis());
                    super.registerOutstanding(report);
                } else {
                    cat.info("Skipping ping(" + target.getAddress() + ") when outstanding requests exists");
                }
            }
            catch (IOException e) {
                // Only logged; no report is registered for a failed send.
                cat.error("Failed to initiate ping", e);
            }
        }
    }

    /**
     * Update number of retries to use for ping requests, and update the SNMP target object.
     *
     * @param retries Number of retries
     */
    @Override
    public void setRetries(int retries) {
        // A target must already exist, set through setConfig or setSecureTarget, or this throws
        // NullPointerException.
        target.setRetries(retries);
        super.setRetries(retries);
    }

    /**
     * Update number of milliseconds before giving up on a ping request, and update the SNMP target object.
     *
     * @param timeout Number of milliseconds
     */
    @Override
    public void setTimeout(long timeout) {
        // Same scaling as setConfig: 3000 gives the target 300.
        long cybTimeout = timeout / 10;
        target.setTimeout(cybTimeout);
        super.setTimeout(timeout);
    }

    /**
     * Update SNMP Community string to use for ping requests.
     *
     * @param community SNMP Community
     */
    @Override
    public void setCommunity(String community) {
        ((CommunityTarget)target).setCommunity(community);
        super.setCommunity(community);
    }

    /**
     * Ping response listener method. Handle received responses asynchronously.
     *
     * @param event ping response event
     */
    public void onPDU(PDUEvent event) {
        // Taken on entry. It becomes the report's new internal time after the response time has
        // been computed from the old one.
        long intTime = System.currentTimeMillis();
        PDU request = event.getRequest();
        PDU response = event.getResponse();
        // A response that is not authentic counts as no connection, the same as a timed-out null
        // response.
        boolean hasConnection = (response != null && response.isAuthentic());
        String reqid = Integer.toHexString(request.getRequestId().getValue());
        try {
            PingReport report = super.getOutstanding(reqid);
            if (report != null) {
                report.setConnected(hasConnection);
                report.setResponseTime(System.currentTimeMillis() - report.getInternalTime());
                report.setInternalTime(intTime);
                // run() sets the request count to 1, so with retries 0 the first response already
                // counts as the limit (1 > 0).
                boolean reachedMaxRetries = report.getRequestCount() > getRetries();
                if (cat.isDebugEnabled()) {
                    cat.debug("Received " + report.getRequestCount() + ". response (" + target.getAddress() + ", reqid=" + reqid + ")"
                              + ": " + (hasConnection ? "" : "un") + "successful");
                }
                // On success, the session is told to cancel the request, and the uptime is stored.
                // The uptime is -1 when the response carries none.
                if (hasConnection) {
                    snmpSession.cancel(request, this);
                    long sysUpTime = getUptime(response);
                    report.setSysUpTime(sysUpTime);
                } else if (!reachedMaxRetries) {
                    // A failure below the retry limit clears the outstanding entry and is reported
                    // at once. A failure at or past the limit is reported without clearing.
                    clearOutstanding(reqid);
                    reachedMaxRetries = true; // triggers push of the report below
                }
                // Every path above leaves one of these flags true, so a report that is still
                // outstanding is always fired.
                if (hasConnection || reachedMaxRetries) {
                    super.fireReport(report);
                }
            } else {
                // Late or duplicate responses, after the report was cleared, are only logged.
                cat.debug("Request " + reqid + " already handled, not outstanding");
            }
        }
        catch (Exception e) {
            // Exceptions are logged here and not passed back to the session.
            cat.error("Error during handling of ping result", e);
        }
    }

    /**
     * Helper: send a snmp request on the network.
     *
     * @param pdu The request to send (already properly configured and ready to send)
     * @param seq sequence number of the request  (diagnostics only)
     * @return the id of the request for later reference
     * @throws IOException if comms error occured
     */
    private String sendRequest(PDU pdu, int seq) throws IOException {
        if (target instanceof SecureTarget) {
            pdu.setContextEngineID(((SecureTarget)target).getAuthoritativeEngineID());
        }
        // Asynchronous get: the response is delivered to onPDU through this listener.
        snmpSession.get(pdu, target, "", this);
        // The id is read back from the PDU after the send. It is formatted in hex, the same way as
        // in onPDU, so both produce matching keys.
        String reqid = Integer.toHexString(pdu.getRequestId().getValue());
        if (cat.isDebugEnabled()) {
            cat.debug("Sending request (seq=" + seq + ", id=" + reqid +") to " + target.getAddress());
        }
        return reqid;
    }

    /**
     * Helper: construct new PDU with vanilla values inserted.
     *
     * @return newly created PDU bean
     */
    private PDU getPingPDU() {
        // A single binding for sysUpTime.0 with no value set.
        VariableBinding[] vbs = new VariableBinding[1];
        vbs[0] = new VariableBinding();
        vbs[0].setOid(sysUpTimeOID);
        PDU pdu = new PDU(vbs);
        return pdu;
    }

    /**
     * Helper: get uptime var from response PDU, if available
     *
     * @param pdu response bean
     * @return uptime var if available else -1
     */
    private final long getUptime(PDU pdu) {
        // Returns -1 when there are no bindings, when the first binding is not sysUpTime, or when
        // its value is not an UnsignedInteger32. Only the first binding is examined.
        long result = -1;
        VariableBinding[] vbs = pdu.getVariableBindingList();
        if (vbs != null && vbs.length > 0) {
            if (vbs[0].getOid().equals(sysUpTimeOID)) {
                Variable v = vbs[0].getVariable();
                if (v instanceof UnsignedInteger32) {
                    result = ((UnsignedInteger32)v).getValue();
                }
            }
        }
        return result;
    }
}
