/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import org.snmp4j.mp.SnmpConstants;

/**
 * An IP address with a UDP port. Made from "ip", "ip:port" or "host:port"; the port is 161 when
 * none is given. Prints as "ip:port".
 */
public class GenericAddress extends IpAddress {

    private static final long serialVersionUID = 1L;

    private int port;

    /**
     * @param hostOrHostPort "a.b.c.d", "a.b.c.d:port" or "host:port"
     */
    public GenericAddress(String hostOrHostPort) {
        super(hostPart(hostOrHostPort));
        port = portPart(hostOrHostPort);
    }

    /**
     * Re-targets this address to the host and port of another one.
     *
     * @param address the new host and port
     */
    public void setAddress(GenericAddress address) {
        setHost(address.getHost());
        port = address.port;
    }

    /**
     * @return "ip:port"
     */
    public String toString() {
        return super.toString() + ":" + port;
    }

    int getPort() {
        return port;
    }

    private static String hostPart(String text) {
        int colon = (text == null) ? -1 : text.lastIndexOf(':');
        return (colon < 0) ? text : text.substring(0, colon);
    }

    private static int portPart(String text) {
        int colon = (text == null) ? -1 : text.lastIndexOf(':');
        if (colon < 0) {
            return SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT;
        }
        try {
            return Integer.parseInt(text.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT;
        }
    }
}
