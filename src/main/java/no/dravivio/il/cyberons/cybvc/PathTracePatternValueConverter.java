/*
 * Wraps the bytes of an SNMP octet string in a PathTracePattern, and turns a PathTracePattern back
 * into an octet string of its byteValue; a value of any other type fails with ClassCastException.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.OctetString;
import com.netaphor.snmp.Variable;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.PathTracePattern;

public class PathTracePatternValueConverter implements ValueConverter {

    public PathTracePatternValueConverter() {
    }

    public Object convertToJava(String eqId, Object value) {
        byte[] bytes = ((OctetString) value).getValue();
        return new PathTracePattern(bytes);
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        Variable variable = new OctetString(((PathTracePattern) value).byteValue());
        return variable;
    }
}
