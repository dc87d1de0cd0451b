/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import com.netaphor.snmp.usm.Authenticator;
import com.netaphor.snmp.usm.Privacy;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Category;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.PduHandle;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMP session over UDP: synchronous and asynchronous requests (SNMPv1, v2c and v3 with the
 * user-based security model), trap reception on any number of addresses, and trap sending.
 * One SNMP4J {@link Snmp} with its own USM and local engine id does the work.
 */
public class Session {

    private static final Category cat = Category.getInstance(Session.class.getName());

    /** HMAC-MD5-96 authentication. */
    public static final Authenticator MD5AUTHENTICATION = Authenticator.MD5;
    /** HMAC-SHA-96 authentication. */
    public static final Authenticator SHAAUTHENTICATION = Authenticator.SHA;
    /** CBC-DES privacy. */
    public static final Privacy CBCDESPRIVACY = Privacy.CBC_DES;

    /** Wait for an engine-id discovery answer, in milliseconds. */
    private static final long DISCOVERY_TIMEOUT = 1000;

    private final USM usm;
    private final Snmp snmp;
    private final DefaultUdpTransportMapping transport;
    /** Listening transports by their address text ("0.0.0.0:162"). */
    private final Map<String, Reception> receptions = new HashMap<String, Reception>();
    /** Asynchronous requests that may still get answers or time out. */
    private final List<AsyncRequest> pending = new ArrayList<AsyncRequest>();
    /** Requests sent and not yet answered, by request id, so refusal reports can reach them. */
    private final Map<Integer, Outstanding> outstanding = new HashMap<Integer, Outstanding>();
    /** Users put into the USM, by engine and name, to know when one must be replaced. */
    private final Map<String, String> usmUsers = new HashMap<String, String>();
    /** Runs the PDUListener callbacks one at a time, away from SNMP4J's threads. */
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Session callbacks");
        t.setDaemon(true);
        return t;
    });

    /**
     * Opens the session: a UDP socket on a free local port, SNMPv1, v2c and v3 message
     * processing, and a USM with a local engine id of its own.
     */
    public Session() {
        SecurityProtocols protocols =
                new SecurityProtocols(SecurityProtocols.SecurityProtocolSet.maxCompatibility);
        protocols.addAuthenticationProtocol(new AuthMD5());
        protocols.addAuthenticationProtocol(new AuthSHA());
        protocols.addPrivacyProtocol(new PrivDES());
        usm = new USM(protocols, new org.snmp4j.smi.OctetString(MPv3.createLocalEngineID()), 0);
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        try {
            transport = new DefaultUdpTransportMapping();
            snmp = new Snmp(dispatcher, transport);
            snmp.addCommandResponder(new TrapDispatcher());
            snmp.setReportHandler(new RefusalReports(snmp.getReportHandler()));
            snmp.listen();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open the SNMP session: " + e.getMessage(), e);
        }
    }

    /**
     * Sends a get and waits for the answer.
     *
     * @param request the bindings to read; its request id is filled in
     * @param target the agent
     * @return the answer (a report when SNMPv3 security refused the request), or null when none
     *         came
     */
    public PDU get(PDU request, Target target) {
        return request(request, target, org.snmp4j.PDU.GET);
    }

    /**
     * Sends a get-next and waits for the answer.
     *
     * @param request the bindings to read the successors of; its request id is filled in
     * @param target the agent
     * @return the answer, or null when none came
     */
    public PDU getNext(PDU request, Target target) {
        return request(request, target, org.snmp4j.PDU.GETNEXT);
    }

    /**
     * Sends a get-bulk (SNMPv2c for a CommunityTarget) and waits for the answer.
     *
     * @param request the bindings, non-repeaters and max-repetitions; its request id is filled in
     * @param target the agent
     * @return the answer, or null when none came
     */
    public PDU getBulk(PDU request, Target target) {
        return request(request, target, org.snmp4j.PDU.GETBULK);
    }

    /**
     * Sends a set and waits for the answer.
     *
     * @param request the bindings to write; its request id is filled in
     * @param target the agent
     * @return the answer, or null when none came
     */
    public PDU set(PDU request, Target target) {
        return request(request, target, org.snmp4j.PDU.SET);
    }

    /**
     * Reads one table column by get-next requests.
     *
     * @param column the OID of the column
     * @param target the agent
     * @return the column's bindings in order (empty when the column has no rows), or null when a
     *         request got no answer
     */
    public VariableBinding[] getColumn(OID column, Target target) {
        List<VariableBinding> rows = new ArrayList<VariableBinding>();
        OID current = column;
        while (true) {
            VariableBinding vb = new VariableBinding();
            vb.setOid(current);
            PDU response = getNext(new PDU(new VariableBinding[] {vb}), target);
            if (response == null || response.getType() != PDU.RESPONSE) {
                return null;
            }
            if (response.getErrorStatus().getValue() != 0 || response.length() == 0) {
                break;
            }
            VariableBinding next = response.getVariableBinding(0);
            OID oid = next.getOid();
            if (next.getVariable() instanceof Null
                    || oid.length() <= column.length()
                    || oid.leftCompare(column.length(), column) != 0
                    || oid.leftCompare(oid.length(), current) <= 0) {
                break;
            }
            rows.add(next);
            current = oid;
        }
        return rows.toArray(new VariableBinding[rows.size()]);
    }

    /**
     * Sends a get without waiting. The request id is set on the PDU before this returns. The
     * listener is called once for each answer and once for each timeout (with a null response);
     * after a timeout the request is sent again, until the listener cancels it or the target's
     * retries are spent.
     *
     * @param request the bindings to read
     * @param target the agent
     * @param handle handed back by {@link PDUEvent#getNotificationHandle()}
     * @param listener receives the answers and timeouts
     * @throws IOException if the request cannot be sent
     */
    public void get(PDU request, Target target, Object handle, PDUListener listener)
            throws IOException {
        AsyncRequest r;
        try {
            r = new AsyncRequest(request, target, handle, listener);
        } catch (RuntimeException e) {
            throw new IOException("Cannot send to " + (target == null ? null : target.getAddress()), e);
        }
        synchronized (pending) {
            pending.add(r);
        }
        try {
            r.send();
        } catch (IOException e) {
            synchronized (pending) {
                pending.remove(r);
            }
            throw e;
        }
    }

    /**
     * Stops an asynchronous request: no more resends and no more calls to the listener.
     *
     * @param pdu the request, or an answer to it (matched on the request id)
     * @param listener the listener the request was sent with
     */
    public void cancel(PDU pdu, PDUListener listener) {
        List<AsyncRequest> stopped = new ArrayList<AsyncRequest>();
        synchronized (pending) {
            for (Iterator<AsyncRequest> i = pending.iterator(); i.hasNext();) {
                AsyncRequest r = i.next();
                if (r.listener == listener && (r.request == pdu
                        || r.request.getRequestId().getValue() == pdu.getRequestId().getValue())) {
                    i.remove();
                    stopped.add(r);
                }
            }
        }
        for (AsyncRequest r : stopped) {
            r.cancel();
        }
    }

    /**
     * Finds the SNMPv3 authoritative engine id of an agent.
     *
     * @param address the agent
     * @return the engine id
     * @throws Exception when the agent gives none
     */
    public byte[] discoverAuthoritativeEngineID(Address address) throws Exception {
        byte[] engineId = snmp.discoverAuthoritativeEngineID(toUdpAddress(address), DISCOVERY_TIMEOUT);
        if (engineId == null || engineId.length == 0) {
            throw new Exception("No SNMPv3 engine id from " + address);
        }
        return engineId;
    }

    /**
     * Makes the USM know a user for an agent's engine and learns the engine's time, with one
     * authenticated get of sysUpTime.0. A report that refuses the user is left to the requests
     * that follow, which use the protocol of the SecureTarget's own user.
     *
     * @param engineId the agent's authoritative engine id
     * @param address the agent
     * @param userName the user
     * @param authPassword the user's authentication password
     * @param authProtocol the protocol of this get
     * @throws Exception when the agent does not answer
     */
    public void synchronizeWithEngine(byte[] engineId, Address address, String userName,
                                      String authPassword, Authenticator authProtocol) throws Exception {
        SecureTarget target = new SecureTarget(address, engineId,
                new UsmUser(userName, authPassword, authProtocol, null, null));
        target.setRetries(1);
        target.setTimeout(DISCOVERY_TIMEOUT / 10);
        VariableBinding vb = new VariableBinding();
        vb.setOid(new OID(SnmpConstants.sysUpTime.getValue()));
        PDU request = new PDU(new VariableBinding[] {vb});
        request.setContextEngineID(engineId);
        if (get(request, target) == null) {
            throw new Exception("No answer from " + address + " for SNMPv3 user " + userName);
        }
    }

    /**
     * Adds a user to the USM for an engine, so SNMPv3 notifications from it can be read.
     *
     * @param user the user
     * @param engineId the engine id the user's keys are made for
     */
    public void addPrincipal(UsmUser user, byte[] engineId) {
        try {
            putUsmUser(engineId, user);
        } catch (IllegalArgumentException e) {
            cat.error("Cannot add SNMPv3 user " + user + ": " + e.getMessage());
        }
    }

    /**
     * Starts listening for traps and notifications on an address.
     *
     * @param listenAddress where to listen ("0.0.0.0:162", "localhost:162")
     * @param listener receives every trap that arrives there
     * @return false when the address cannot be bound
     */
    public boolean enableTrapReception(GenericAddress listenAddress, TrapListener listener) {
        String key = listenAddress.toString();
        synchronized (receptions) {
            if (receptions.containsKey(key)) {
                cat.warn("Trap reception is already enabled on " + key);
                return false;
            }
            DefaultUdpTransportMapping listening = null;
            try {
                listening = new DefaultUdpTransportMapping(toUdpAddress(listenAddress), false);
                snmp.addTransportMapping(listening);
                listening.listen();
            } catch (Exception e) {
                cat.warn("Cannot receive traps on " + key + ": " + e.getMessage());
                if (listening != null) {
                    closeReception(listening);
                }
                return false;
            }
            receptions.put(key, new Reception(listening, listener));
            return true;
        }
    }

    /**
     * Stops listening for traps on an address.
     *
     * @param listenAddress the address given to enableTrapReception
     * @param listener the listener given to enableTrapReception
     */
    public void disableTrapReception(GenericAddress listenAddress, TrapListener listener) {
        Reception reception;
        synchronized (receptions) {
            String key = listenAddress.toString();
            reception = receptions.get(key);
            if (reception == null || reception.listener != listener) {
                return;
            }
            receptions.remove(key);
        }
        closeReception(reception.transport);
    }

    /**
     * Sends a trap: a TrapPDU as an SNMPv1 trap, any other PDU as an SNMPv2c notification
     * (SNMPv3 for a SecureTarget).
     *
     * @param pdu the trap
     * @param target where to send it
     * @throws IOException if it cannot be sent
     */
    public void sendTrap(PDU pdu, Target target) throws IOException {
        int type = (pdu instanceof TrapPDU) ? org.snmp4j.PDU.V1TRAP : org.snmp4j.PDU.TRAP;
        org.snmp4j.AbstractTarget<UdpAddress> t;
        org.snmp4j.PDU trap;
        try {
            t = toSnmp4jTarget(target, type);
            trap = toSnmp4jPDU(pdu, t.getVersion(), type);
        } catch (RuntimeException e) {
            throw new IOException("Cannot send a trap to " + (target == null ? null : target.getAddress()), e);
        }
        snmp.send(trap, t, transport);
    }

    /**
     * Closes the session, its listening addresses and its outstanding requests.
     */
    public void close() {
        synchronized (pending) {
            pending.clear();
        }
        synchronized (receptions) {
            receptions.clear();
        }
        try {
            snmp.close();
        } catch (IOException e) {
            cat.warn("Closing the SNMP session: " + e.getMessage());
        }
        callbacks.shutdown();
    }

    /**
     * Sends a confirmed request and waits for the answer; null on timeout or any failure.
     */
    private PDU request(PDU request, Target target, int type) {
        try {
            org.snmp4j.AbstractTarget<UdpAddress> t = toSnmp4jTarget(target, type);
            org.snmp4j.PDU pdu = toSnmp4jPDU(request, t.getVersion(), type);
            pdu.setRequestID(new org.snmp4j.smi.Integer32(snmp.getNextRequestID()));
            request.setRequestId(pdu.getRequestID().getValue());
            request.setType(type);
            final CompletableFuture<PDU> answer = new CompletableFuture<PDU>();
            ResponseListener listener = new ResponseListener() {
                public <A extends org.snmp4j.smi.Address> void onResponse(ResponseEvent<A> event) {
                    finished(event.getRequest(), this);
                    answer.complete((event.getResponse() == null) ? null
                            : fromSnmp4jPDU(event.getResponse(), event.getPeerAddress()));
                }
            };
            send(pdu, t, listener);
            try {
                long wait = t.getTimeout() * (t.getRetries() + 1) + 5000;
                PDU response = answer.get(wait, TimeUnit.MILLISECONDS);
                if (response == null && cat.isDebugEnabled()) {
                    cat.debug("No answer from " + target.getAddress());
                }
                return response;
            } finally {
                finished(pdu, listener);
            }
        } catch (Exception e) {
            cat.error("SNMP request to " + (target == null ? null : target.getAddress()) + " failed", e);
            return null;
        }
    }

    /**
     * Sends a confirmed request without waiting; the listener gets the answer, a refusal report
     * or the timeout.
     */
    private void send(org.snmp4j.PDU pdu, org.snmp4j.AbstractTarget<UdpAddress> target,
                      ResponseListener listener) throws IOException {
        synchronized (outstanding) {
            outstanding.put(pdu.getRequestID().getValue(), new Outstanding(pdu, listener));
        }
        try {
            snmp.send(pdu, target, transport, null, listener);
        } catch (IOException e) {
            finished(pdu, listener);
            throw e;
        }
    }

    /** Forgets a request sent by send(..): SNMP4J stops waiting and resending. */
    private void finished(org.snmp4j.PDU pdu, ResponseListener listener) {
        synchronized (outstanding) {
            Outstanding o = outstanding.get(pdu.getRequestID().getValue());
            if (o != null && o.listener == listener) {
                outstanding.remove(pdu.getRequestID().getValue());
            }
        }
        snmp.cancel(pdu, listener);
    }

    /**
     * Makes the SNMP4J target: SNMPv3 with the target's user for a SecureTarget (the USM entry for
     * that engine and user is set from it first), else SNMPv1 (SNMPv2c for getBulk and v2 traps).
     */
    private org.snmp4j.AbstractTarget<UdpAddress> toSnmp4jTarget(Target target, int type) {
        UdpAddress address = toUdpAddress(target.getAddress());
        org.snmp4j.AbstractTarget<UdpAddress> t;
        if (target instanceof SecureTarget) {
            SecureTarget secure = (SecureTarget) target;
            UsmUser user = secure.getUser();
            putUsmUser(secure.getAuthoritativeEngineID(), user);
            int level = SecurityLevel.NOAUTH_NOPRIV;
            if (user.getAuthProtocol() != null) {
                level = (user.getPrivProtocol() != null) ? SecurityLevel.AUTH_PRIV : SecurityLevel.AUTH_NOPRIV;
            }
            byte[] engineId = secure.getAuthoritativeEngineID();
            t = new UserTarget<UdpAddress>(address, new org.snmp4j.smi.OctetString(user.getUserName()),
                    engineId == null ? new byte[0] : engineId, level);
            int version = secure.getVersion();
            t.setVersion(version == 1 ? SnmpConstants.version1
                    : version == 2 ? SnmpConstants.version2c : SnmpConstants.version3);
        } else {
            t = new org.snmp4j.CommunityTarget<UdpAddress>(address,
                    new org.snmp4j.smi.OctetString(((CommunityTarget) target).getCommunity()));
            boolean v2 = (type == org.snmp4j.PDU.GETBULK || type == org.snmp4j.PDU.TRAP);
            t.setVersion(v2 ? SnmpConstants.version2c : SnmpConstants.version1);
        }
        t.setRetries(target.getRetries());
        t.setTimeout(Math.max(1, target.getTimeout() * 10));
        return t;
    }

    /**
     * Puts a user into the USM for an engine (or for any engine, when none is given), replacing
     * an entry of the same name that has other protocols or passwords.
     */
    private void putUsmUser(byte[] engineId, UsmUser user) {
        org.snmp4j.smi.OctetString name = new org.snmp4j.smi.OctetString(user.getUserName());
        org.snmp4j.smi.OID auth = (user.getAuthProtocol() == null) ? null : user.getAuthProtocol().getProtocolID();
        org.snmp4j.smi.OID priv = (user.getPrivProtocol() == null) ? null : user.getPrivProtocol().getProtocolID();
        org.snmp4j.security.UsmUser usmUser = new org.snmp4j.security.UsmUser(name,
                auth, auth == null ? null : new org.snmp4j.smi.OctetString(user.getAuthenticationPassword()),
                priv, priv == null ? null : new org.snmp4j.smi.OctetString(user.getPrivPassword()));
        boolean anyEngine = (engineId == null || engineId.length == 0);
        String key = (anyEngine ? "" : new org.snmp4j.smi.OctetString(engineId).toHexString()) + "/" + user.getUserName();
        String credentials = auth + "/" + user.getAuthenticationPassword() + "/" + priv + "/" + user.getPrivPassword();
        synchronized (usmUsers) {
            if (credentials.equals(usmUsers.get(key))) {
                return;
            }
            if (anyEngine) {
                usm.addUser(usmUser);
            } else {
                usm.addUser(usmUser, new org.snmp4j.smi.OctetString(engineId));
            }
            usmUsers.put(key, credentials);
        }
    }

    /**
     * Makes the SNMP4J PDU: PDUv1 for SNMPv1, ScopedPDU for SNMPv3. Values are sent for sets and
     * traps only.
     */
    private static org.snmp4j.PDU toSnmp4jPDU(PDU pdu, int version, int type) {
        org.snmp4j.PDU p;
        if (version == SnmpConstants.version3) {
            ScopedPDU scoped = new ScopedPDU();
            if (pdu.getContextEngineID().length > 0) {
                scoped.setContextEngineID(new org.snmp4j.smi.OctetString(pdu.getContextEngineID()));
            }
            p = scoped;
        } else if (version == SnmpConstants.version1) {
            p = new PDUv1();
        } else {
            p = new org.snmp4j.PDU();
        }
        p.setType(type);
        boolean withValues = (type == org.snmp4j.PDU.SET || type == org.snmp4j.PDU.TRAP
                || type == org.snmp4j.PDU.V1TRAP);
        for (VariableBinding vb : pdu.getVariableBindingList()) {
            org.snmp4j.smi.Variable value = withValues ? vb.getVariable().toSnmp4j() : new org.snmp4j.smi.Null();
            p.add(new org.snmp4j.smi.VariableBinding(new org.snmp4j.smi.OID(vb.getOid().getValue()), value));
        }
        if (type == org.snmp4j.PDU.GETBULK) {
            p.setNonRepeaters(pdu.getNonRepeaters().getValue());
            p.setMaxRepetitions(pdu.getMaxRepetitions().getValue());
        }
        if (type == org.snmp4j.PDU.V1TRAP && p instanceof PDUv1) {
            TrapPDU trap = (TrapPDU) pdu;
            PDUv1 v1 = (PDUv1) p;
            v1.setEnterprise(new org.snmp4j.smi.OID(trap.getEnterprise().getValue()));
            v1.setAgentAddress((org.snmp4j.smi.IpAddress) trap.getAgentAddress().toSnmp4j());
            v1.setGenericTrap(trap.getGenericTrapType().getValue());
            v1.setSpecificTrap(trap.getSpecificTrapType().getValue());
            v1.setTimestamp(trap.getTimestamp().getValue());
        }
        return p;
    }

    /**
     * Makes a PDU of this API from an SNMP4J one: a TrapPDU for an SNMPv1 trap, else a PDU.
     * A report is not authentic; every other PDU that SNMP4J hands on passed its checks.
     */
    private static PDU fromSnmp4jPDU(org.snmp4j.PDU p, org.snmp4j.smi.Address peer) {
        PDU result;
        if (p instanceof PDUv1 && p.getType() == org.snmp4j.PDU.V1TRAP) {
            PDUv1 v1 = (PDUv1) p;
            TrapPDU trap = new TrapPDU();
            trap.setEnterprise(new OID(v1.getEnterprise().getValue()));
            trap.setAgentAddress(new IpAddress(v1.getAgentAddress().getInetAddress().getHostAddress()));
            trap.setGenericTrapType(new Integer32(v1.getGenericTrap()));
            trap.setSpecificTrapType(new Integer32(v1.getSpecificTrap()));
            trap.setTimestamp(new TimeTicks(v1.getTimestamp()));
            result = trap;
        } else {
            result = new PDU();
        }
        result.setType(p.getType());
        result.setRequestId(p.getRequestID().getValue());
        result.setErrorStatus(p.getErrorStatus());
        result.setErrorIndex(p.getErrorIndex());
        result.setAuthentic(p.getType() != org.snmp4j.PDU.REPORT);
        if (p instanceof ScopedPDU) {
            result.setContextEngineID(((ScopedPDU) p).getContextEngineID().getValue());
        }
        if (peer instanceof org.snmp4j.smi.TransportIpAddress) {
            org.snmp4j.smi.TransportIpAddress ipPeer = (org.snmp4j.smi.TransportIpAddress) peer;
            result.setPeerAddress(new GenericAddress(ipPeer.getInetAddress().getHostAddress() + ":" + ipPeer.getPort()));
        }
        for (org.snmp4j.smi.VariableBinding vb : p.getVariableBindings()) {
            result.append(new VariableBinding(new OID(vb.getOid().getValue()), Variable.fromSnmp4j(vb.getVariable())));
        }
        return result;
    }

    /**
     * @return the UDP address of an IpAddress (port 161) or GenericAddress (its port)
     */
    private static UdpAddress toUdpAddress(Address address) {
        IpAddress ip = (IpAddress) address;
        InetAddress inet = ip.getInetAddress();
        if (inet == null) {
            throw new IllegalArgumentException("Not a valid IP address: " + address);
        }
        return new UdpAddress(inet, ip.getPort());
    }

    /** Stops a listening transport and drops it from the session. */
    private void closeReception(DefaultUdpTransportMapping listening) {
        snmp.removeTransportMapping(listening);
        try {
            listening.close();
        } catch (IOException e) {
            cat.warn("Closing trap reception on " + listening.getListenAddress() + ": " + e.getMessage());
        }
    }

    /** A request sent by send(..) and the listener of its answer. */
    private static final class Outstanding {
        final org.snmp4j.PDU request;
        final ResponseListener listener;

        Outstanding(org.snmp4j.PDU request, ResponseListener listener) {
            this.request = request;
            this.listener = listener;
        }
    }

    /**
     * Lets SNMP4J handle each report first, then hands a report that refuses a request (wrong
     * digest, unknown user, ...) to that request as its answer. SNMP4J itself drops refusals
     * sent without authentication, which would leave the request to time out.
     */
    private final class RefusalReports implements Snmp.ReportHandler {
        private final Snmp.ReportHandler standard;

        RefusalReports(Snmp.ReportHandler standard) {
            this.standard = standard;
        }

        public <A extends org.snmp4j.smi.Address> void processReport(PduHandle handle,
                                                                     CommandResponderEvent<A> event) {
            standard.processReport(handle, event);
            org.snmp4j.PDU report = event.getPDU();
            if (handle == null || report == null || report.size() == 0) {
                return;
            }
            org.snmp4j.smi.OID reason = report.get(0).getOid();
            // Reports SNMP4J answers itself by sending again (time window, engine id discovery).
            if (reason.equals(SnmpConstants.usmStatsNotInTimeWindows) || reason.equals(SnmpConstants.usmStatsUnknownEngineIDs)) {
                return;
            }
            Outstanding o;
            synchronized (outstanding) {
                o = outstanding.remove(handle.getTransactionID());
            }
            if (o != null) {
                o.listener.onResponse(new ResponseEvent<A>(snmp, event.getPeerAddress(), o.request, report, null, 0L));
            }
        }
    }

    /** A listening transport and the listener of its traps. */
    private static final class Reception {
        final DefaultUdpTransportMapping transport;
        final TrapListener listener;

        Reception(DefaultUdpTransportMapping transport, TrapListener listener) {
            this.transport = transport;
            this.listener = listener;
        }
    }

    /**
     * Hands the traps and notifications that arrive on a listening transport to its listener.
     */
    private final class TrapDispatcher implements CommandResponder {

        public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
            org.snmp4j.PDU p = event.getPDU();
            if (p == null || (p.getType() != org.snmp4j.PDU.TRAP && p.getType() != org.snmp4j.PDU.V1TRAP)) {
                return;
            }
            TrapListener listener = null;
            synchronized (receptions) {
                for (Reception r : receptions.values()) {
                    if (r.transport == event.getTransportMapping()) {
                        listener = r.listener;
                    }
                }
            }
            if (listener == null) {
                return;
            }
            event.setProcessed(true);
            int model = event.getMessageProcessingModel();
            int version = (model == MPv1.ID) ? 1 : (model == MPv2c.ID) ? 2 : 3;
            String community = new org.snmp4j.smi.OctetString(event.getSecurityName()).toString();
            try {
                PDU pdu = fromSnmp4jPDU(p, event.getPeerAddress());
                listener.onTrap(new TrapEvent(Session.this, pdu, version, community));
            } catch (Throwable t) {
                cat.error("Trap listener failed on a trap from " + event.getPeerAddress(), t);
            }
        }
    }

    /**
     * One asynchronous get: sent with no SNMP4J retries, and sent again here after each timeout
     * until it is cancelled, answered or its retries are spent.
     */
    private final class AsyncRequest implements ResponseListener {
        final PDU request;
        final Object handle;
        final PDUListener listener;
        private final int retries;
        private final org.snmp4j.AbstractTarget<UdpAddress> target;
        private final org.snmp4j.PDU pdu;
        private int timeouts;
        private boolean done;

        AsyncRequest(PDU request, Target target, Object handle, PDUListener listener) {
            this.request = request;
            this.handle = handle;
            this.listener = listener;
            this.retries = target.getRetries();
            this.target = toSnmp4jTarget(target, org.snmp4j.PDU.GET);
            this.target.setRetries(0);
            this.pdu = toSnmp4jPDU(request, this.target.getVersion(), org.snmp4j.PDU.GET);
            pdu.setRequestID(new org.snmp4j.smi.Integer32(snmp.getNextRequestID()));
            request.setRequestId(pdu.getRequestID().getValue());
            request.setType(PDU.GET);
        }

        void send() throws IOException {
            Session.this.send(pdu, target, this);
        }

        public <A extends org.snmp4j.smi.Address> void onResponse(ResponseEvent<A> event) {
            finished(event.getRequest(), this);
            final PDU response = (event.getResponse() == null) ? null
                    : fromSnmp4jPDU(event.getResponse(), event.getPeerAddress());
            try {
                callbacks.execute(() -> deliver(response));
            } catch (java.util.concurrent.RejectedExecutionException e) {
                cat.debug("Session closed; dropping an answer for request " + request.getRequestId());
            }
        }

        /** Calls the listener, then sends again after a timeout while retries are left. */
        private void deliver(PDU response) {
            boolean resend;
            synchronized (this) {
                if (done) {
                    return;
                }
                resend = (response == null && ++timeouts <= retries);
                done = !resend;
            }
            if (!resend) {
                synchronized (pending) {
                    pending.remove(this);
                }
            }
            try {
                listener.onPDU(new PDUEvent(request, response, handle));
            } catch (Throwable t) {
                cat.error("PDU listener failed", t);
            }
            synchronized (this) {
                if (done) {
                    return;
                }
            }
            try {
                send();
            } catch (IOException e) {
                cat.error("Resending request " + request.getRequestId() + " to " + target.getAddress() + " failed", e);
                cancel();
                synchronized (pending) {
                    pending.remove(this);
                }
            }
        }

        /** No more resends or callbacks. */
        void cancel() {
            synchronized (this) {
                done = true;
            }
            finished(pdu, this);
        }
    }
}
