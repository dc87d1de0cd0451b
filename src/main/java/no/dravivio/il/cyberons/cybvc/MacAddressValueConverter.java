/*
 * Wraps the bytes of an octet string in a MacAddress, and turns a MacAddress, a raw byte array or
 * the text of any other object back into an octet string.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.OctetString;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.MacAddress;

public class MacAddressValueConverter implements ValueConverter {

    public MacAddressValueConverter() {
	}

    public Object convertToJava(String eqId, Object value) {
        byte[] bytes = ((OctetString) value).getValue();
        return new MacAddress(bytes);
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
	    if (value instanceof MacAddress) {
	        return new OctetString(((MacAddress) value).byteValue());
        } else if (value instanceof byte[]) {
            return new OctetString((byte[])value);
        } else {
            // This fallback encodes the characters of toString, not address bytes parsed from
            // them.
            return new OctetString(value.toString());
        }
    }

}
