package no.dravivio.il.cyberons;

import com.netaphor.snmp.OID;

/**
 * Convert OIDs to their dotted string representation.
 */
public class OIDConverter {
    private static final char dot = '.';
    /**
     * Converts an OID value into a dotted String, treating each part as unsigned.
     * @param value OID parts
     * @return a String of the OID
     */
    public static String toString (int[] value) {
        StringBuffer oidToStringBuffer = new StringBuffer();
        for(int i = 0; i < value.length; i++) {
            // The mask reads each part as unsigned 32-bit: -1 gives 4294967295. An empty array
            // gives "".
            oidToStringBuffer.append(4294967295L & value[i]);
            if(i + 1 != value.length) {
                oidToStringBuffer.append(dot);
            }
        }
        return oidToStringBuffer.toString();
    }

    public static String toString (OID oid) {
        return toString(oid.getValue());
    }
}
