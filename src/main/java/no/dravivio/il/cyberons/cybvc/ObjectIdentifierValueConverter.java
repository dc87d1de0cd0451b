/*
 * Converts SNMP OIDs to ObjectIdentifier through their text, and accepts either an
 * ObjectIdentifier or a string when building an OID.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.OID;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.ObjectIdentifier;

public class ObjectIdentifierValueConverter implements ValueConverter {

    public ObjectIdentifierValueConverter() {
        
    }

    public Object convertToJava(String eqId, Object value) {
        OID oid = (OID)value;
        return new ObjectIdentifier(oid.toString());
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        if(value instanceof String) {
            return stringOID((String)value);
        }
        ObjectIdentifier obj = (ObjectIdentifier)value;
        return new OID(obj.toString());
    }

    private Object stringOID(String oid) {
        int idx = oid.indexOf(" ");
        if(idx != -1) {
            oid = oid.substring(idx+1);
        }
        return new OID(oid);
    }
}
