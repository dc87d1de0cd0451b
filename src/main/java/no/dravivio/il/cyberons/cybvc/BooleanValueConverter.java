/*
 * Maps an SNMP integer to a Boolean using two codes given as "trueCode:falseCode" text, and maps a
 * Boolean back to the matching code.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.Integer32;

import no.dravivio.il.snmp.ValueConverter;

public class BooleanValueConverter implements ValueConverter {

    private Boolean[] toBoolean;
    private int[] toIntValue = new int[2];

    public BooleanValueConverter(String format) {

        int trueVal = Integer.parseInt(format.substring(0, format.indexOf(":")));
        int falseVal = Integer.parseInt(format.substring(format.indexOf(":") + 1));

        int max = trueVal > falseVal ? trueVal : falseVal;

        // This is a lookup table indexed by code; with "1:2" it has three slots: slot 1 TRUE, slot
        // 2 FALSE and slot 0 null. If both codes are equal, FALSE wins because it is written
        // second.
        this.toBoolean = new Boolean[max + 1];

        this.toBoolean[trueVal] = Boolean.TRUE;
        this.toBoolean[falseVal] = Boolean.FALSE;

        this.toIntValue[0] = trueVal;
        this.toIntValue[1] = falseVal;
    }

    public Object convertToJava(String eqId, Object value) {
        int idx = ((Integer32)value).getValue();
        // A code outside the table, or inside it but unassigned, gives null rather than a Boolean.
        return idx >= 0 && idx < this.toBoolean.length ? this.toBoolean[idx] : null;
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        // Slot 0 of toIntValue holds the true code and slot 1 holds the false code.
        int v = ((Boolean) value).booleanValue() ? 0 : 1;
        return new Integer32(this.toIntValue[v]);
    }
}
