/*
 * Wraps the bytes of an SNMP octet string in a ByteArray, and turns a ByteArray or an
 * AxxBitInteger back into an octet string of its bytes.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.OctetString;
import com.netaphor.snmp.Variable;

import no.dravivio.common.val.AxxBitInteger;
import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.ByteArray;

public class ByteArrayValueConverter implements ValueConverter {

    public ByteArrayValueConverter() {
    }

    public Object convertToJava(String eqId, Object value) {
        byte[] bytes = ((OctetString) value).getValue();
        return new ByteArray(bytes);
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        byte[] ba;
        // Any other value type, including null, gives an empty octet string rather than an
        // exception, so a wrong input type is not reported.
        if(value instanceof ByteArray)
            ba = ((ByteArray) value).byteValue();
        else if(value instanceof AxxBitInteger)
        	 ba = ((AxxBitInteger) value).byteValue();
        else
            ba = new byte[0];
        Variable variable = new OctetString(ba);
        return variable;
    }
}
