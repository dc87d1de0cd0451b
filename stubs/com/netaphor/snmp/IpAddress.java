/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.snmp4j.mp.SnmpConstants;

/**
 * An IPv4 address. It is both an SNMP value (IpAddress) and an agent address (port 161).
 */
public class IpAddress extends Variable implements Address {

    private static final long serialVersionUID = 1L;

    /** The text given, kept for printing an address that could not be read. */
    private String host;
    /** The four octets, null when the text is not a valid address. */
    private byte[] octets;

    /**
     * @param dottedIp "a.b.c.d", or a host name such as "localhost"
     */
    public IpAddress(String dottedIp) {
        setHost(dottedIp);
    }

    /**
     * @return the address, null when it is not valid
     */
    public InetAddress getInetAddress() {
        if (octets == null) {
            return null;
        }
        try {
            return InetAddress.getByAddress(octets);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * @return true when the text given was a valid IPv4 address or a resolvable host name
     */
    public boolean isValid() {
        return octets != null;
    }

    /**
     * @return the dotted address "a.b.c.d" (the text given when it is not valid)
     */
    public String toString() {
        if (octets == null) {
            return String.valueOf(host);
        }
        return (octets[0] & 0xFF) + "." + (octets[1] & 0xFF) + "." + (octets[2] & 0xFF) + "."
                + (octets[3] & 0xFF);
    }

    /** Re-targets this address to another host. */
    void setHost(String text) {
        host = text;
        octets = parse(text);
    }

    /** The text this address was made from. */
    String getHost() {
        return host;
    }

    /** The UDP port an agent listens on at this address. */
    int getPort() {
        return SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT;
    }

    int getSyntax() {
        return 64;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.IpAddress(octets == null ? new byte[4] : octets);
    }

    /**
     * Reads "a.b.c.d", or resolves a host name to its first IPv4 address.
     * Returns null when the text is neither.
     */
    private static byte[] parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            String[] parts = s.split("\\.");
            byte[] result = new byte[4];
            for (int i = 0; i < 4; i++) {
                int v = Integer.parseInt(parts[i]);
                if (v > 255) {
                    return null;
                }
                result[i] = (byte) v;
            }
            return result;
        }
        if (s.matches(".*[A-Za-z].*") && s.matches("[A-Za-z0-9.-]+")) {
            try {
                for (InetAddress a : InetAddress.getAllByName(s)) {
                    if (a instanceof Inet4Address) {
                        return a.getAddress();
                    }
                }
            } catch (UnknownHostException e) {
                return null;
            }
        }
        return null;
    }
}
