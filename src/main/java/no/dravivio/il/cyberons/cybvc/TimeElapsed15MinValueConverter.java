/*
 * Carries an SNMP 32-bit integer unchanged into a TimeElapsed15Min, and back through its getTime
 * value; neither direction scales or range-checks the number.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.Integer32;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.TimeElapsed15Min;

public class TimeElapsed15MinValueConverter implements ValueConverter {

    public TimeElapsed15MinValueConverter() {
    }

    public Object convertToJava(String eqId, Object value) {
        int intval = ((Integer32) value).getValue();
        return new TimeElapsed15Min(intval);
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        int sec = ((TimeElapsed15Min) value).getTime();
        return new Integer32(sec);
    }
}
