/*
 * Converts between text "a.b.c.d:port" and an octet string of four IPv4 octets followed by a
 * big-endian two-octet port.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.IpAddress;
import com.netaphor.snmp.OctetString;

import java.net.InetAddress;
import java.net.UnknownHostException;

import no.dravivio.il.snmp.ValueConverter;

public class IPAddressPortValueConverter implements ValueConverter {

    public IPAddressPortValueConverter() {
    }

    public Object convertToJava(String eqId, Object value) {
        OctetString os = (OctetString) value;
        byte[] ipBytes = new byte[4];
        // A value shorter than four octets leaves the missing address octets as zero.
        for (int i = 0; i < os.length() && i < 4; i++) {
            ipBytes[i] = os.getAt(i);
        }

        try {
            InetAddress addr = InetAddress.getByAddress(ipBytes);
            String result = new String();

            // Only a six-octet value produces output; any other length returns an empty string.
            if (os.length() == 6) {
                // The mask removes the sign extension of the Java byte: octets 0x1F and 0x90 give
                // 7936 + 144 = 8080.
                int highPortVal = (os.getAt(4) * 256) & 0xff00;
                int lowPortVal = os.getAt(5) & 0xff;
                if (highPortVal > 0)
                    result += addr.getHostAddress() + ":" + (highPortVal + lowPortVal);
                else
                    result += addr.getHostAddress() + ":" + lowPortVal;

            }

            return result;

        } catch (UnknownHostException une) {
            return null;
        }
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        OctetString os = new OctetString();

        String sVal = value.toString();
        // The input must split into exactly an address and a port; otherwise, or if the address is
        // invalid, the result is an empty octet string, not null.
        String[] tokens = sVal.split("\\:");

        if (tokens.length == 2) {
            // check validity of ip adress
            IpAddress ip = new IpAddress(tokens[0]);
            if (ip.isValid()) {
                try {
                    String[] ipParts = ip.toString().split("\\.");
                    // byteValue wraps parts above 127 into negative bytes with the same bit
                    // pattern; for example, 200 becomes -56.
                    os.append(new Integer(ipParts[0]).byteValue());
                    os.append(new Integer(ipParts[1]).byteValue());
                    os.append(new Integer(ipParts[2]).byteValue());
                    os.append(new Integer(ipParts[3]).byteValue());

                    int portVal = Integer.parseInt(tokens[1]);

                    // Port 0, negative ports, ports above 65535 and non-numeric text all return
                    // null; 8080 is stored as 0x1F then 0x90.
                    if(portVal > 0 && portVal <= 65535) {
                        int highVal = (portVal & 0xff00) >> 8;
                        int lowVal = portVal & 0xff;
                        os.append(new Integer(highVal).byteValue());
                        os.append(new Integer(lowVal).byteValue());
                    } else {
                        os = null;                        
                    }
                } catch (NumberFormatException nfe) {
                    os = null;
                }
            }
        }

        return os;
    }
}
