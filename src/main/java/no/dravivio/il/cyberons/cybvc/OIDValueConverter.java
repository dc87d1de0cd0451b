/*
 * Translates an OID into its dictionary name for the given equipment, looked up in the shared
 * MIBContainer; only this direction is supported.
 */
package no.dravivio.il.cyberons.cybvc;

import no.dravivio.common.msg.ApplicationException;
import no.dravivio.il.cyberons.DictionaryEntry;
import no.dravivio.il.cyberons.MIBContainer;
import no.dravivio.il.snmp.ValueConverter;

public class OIDValueConverter implements ValueConverter {

    public OIDValueConverter() {
    }

    public Object convertToJava(String eqId, Object value) {
        MIBContainer mc = MIBContainer.getInstance();
        Object retvalue = null;
        DictionaryEntry entry = null;
        if (value != null)
            entry = mc.lookupOID(eqId, value.toString());
        if (entry != null)
            retvalue = entry.getName();

        // A null value, an unknown OID or an entry without a name all return the input unchanged.
        if (retvalue == null)
            retvalue = value;

        return retvalue;
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        // Every call in the SNMP direction throws ApplicationException.
        throw new ApplicationException("OIDValueConverter: does not support convertToSNMP");
    }
}
