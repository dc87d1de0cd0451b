/*
 * Carries an SNMP 32-bit integer unchanged into a TimeElapsed24Hours, and back through its getTime
 * value; neither direction scales or range-checks the number.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.Integer32;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.TimeElapsed24Hours;

public class TimeElapsed24HoursValueConverter implements ValueConverter {

    public TimeElapsed24HoursValueConverter() {
    }

    public Object convertToJava(String eqId, Object value) {
        int intval = ((Integer32) value).getValue();
        return new TimeElapsed24Hours(intval);
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        int sec = ((TimeElapsed24Hours) value).getTime();
        return new Integer32(sec);
    }
}
