/*
 * Converts an SNMP octet string to a CBKLM built from its bytes, and a CBKLM back to an octet
 * string of its byteValue.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.OctetString;
import com.netaphor.snmp.Variable;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.CBKLM;

public class CBKLMValueConverter implements ValueConverter {

    public CBKLMValueConverter() {
    }

    public Object convertToJava(String eqId, Object value) {
        try {
			byte[] bytes = ((OctetString) value).getValue();
			return new CBKLM(bytes);
        } catch(ClassCastException cce) {
        	return null;
        }
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        Variable variable = new OctetString(((CBKLM) value).byteValue());
        return variable;
    }
}
