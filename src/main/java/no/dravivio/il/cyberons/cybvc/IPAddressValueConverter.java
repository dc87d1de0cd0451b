/*
 * Converts between the SNMP IpAddress type and the application's IPAddress by passing the address
 * through its text form in both directions.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.IpAddress;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.IPAddress;

public class IPAddressValueConverter implements ValueConverter {

    public IPAddressValueConverter() {
    }

    public Object convertToJava(String eqId, Object value) {
        String ip = ((IpAddress) value).toString();
        return new IPAddress(ip);
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        IpAddress ip = new IpAddress(((no.dravivio.im.common.IPAddress) value).toString());
        return ip;
    }
}
