/*
 * Converts between an OID that points at one row of the ifIndex column and an IfIndex holding that
 * row number. convertToJava accepts only the column prefix plus one final sub-identifier.
 * convertToSNMP appends the index to the same prefix.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.OID;

import java.util.Arrays;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.IfIndex;

import org.apache.log4j.Category;

public class IfIndexValueConverter implements ValueConverter {

    private static Category cat = Category.getInstance("il.cyberons.cybvc.IfIndexValueConverter");

    public IfIndexValueConverter() {
    }

    // ifIndex column of the IF-MIB ifTable; the interface index is appended as the last sub-identifier
    private int[] ifIndexOid = { 1, 3, 6, 1, 2, 1, 2, 2, 1, 1 };

    public Object convertToJava(String eqId, Object value) {
        OID oid = (OID) value;
        int[] oidval = oid.getValue();
        // An OID of eleven parts whose first ten match the prefix yields its last part, so
        // 1.3.6.1.2.1.2.2.1.1.5 gives 5.
        if (oidval.length == ifIndexOid.length + 1) {
            int[] cmp = new int[ifIndexOid.length];
            System.arraycopy(oidval, 0, cmp, 0, cmp.length);
            if (Arrays.equals(cmp, ifIndexOid)) {
                return new IfIndex(oidval[oidval.length - 1]);
            }
        } else {
            // Only a wrong length is logged, with the parts joined by commas; an OID of the right
            // length with a different prefix is not logged.
            StringBuffer msg = new StringBuffer();
            msg.append("Unable to convert OID:[");
            for (int i = 0; i < oidval.length; i++) {
                msg.append(oidval[i]);
                if (i + 1 < oidval.length)
                    msg.append(",");
            }
            msg.append("]");
            cat.error(msg.toString());
        }
        // An unmatched OID of either kind gives index 1 rather than null.
        return new IfIndex(1);
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        IfIndex idx = (IfIndex) value;
        int[] newval = new int[ifIndexOid.length + 1];
        System.arraycopy(ifIndexOid, 0, newval, 0, ifIndexOid.length);
        newval[newval.length - 1] = idx.getIfIndex();
        return new OID(newval);
    }
}
