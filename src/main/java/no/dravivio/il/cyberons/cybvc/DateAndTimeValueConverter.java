/*
 * Decodes an eight-octet date-time octet string into a Date in GMT, and encodes a Date back the
 * same way. The octets are two for the year, then month, day, hour, minute, second and tenths of a
 * second. Decoding problems are logged and replaced by the current time rather than thrown.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.OctetString;
import com.netaphor.snmp.Variable;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

import no.dravivio.il.snmp.ValueConverter;

import org.apache.log4j.Category;

public class DateAndTimeValueConverter implements ValueConverter {

    private static Category cat = Category.getInstance("snmp.DateAndTimeValueConverter");

    public DateAndTimeValueConverter() {
    }

    public Object convertToJava(String eqId, Object value) {
        try {
			byte[] b = ((OctetString) value).getValue();
			// The year is big-endian: octet 0 is the high byte and octet 1 is added as unsigned,
			// so a negative octet such as -48 contributes 0x50+128 = 208.
			int year = b[0] << 8;
			if (b[1] < 0) {
			    year += (b[1] & 0x7F) + 128;
			} else
			    year += b[1];
			Calendar c = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
			// Octet 2 counts months from 1, while Calendar counts them from 0.
			c.set(year, b[2] - 1, b[3], b[4], b[5], b[6]);
			// Octet 8 holds tenths of a second.
			c.set(Calendar.MILLISECOND, b[7] * 100);
			return c.getTime();
        } catch(ClassCastException cce) {
            // Arrays that are too short and other runtime errors fall to the next handler; both
            // paths end at the current-time fallback below.
            cat.error("Expected OctetString, got " + value.getClass(), cce);
        }
		catch (Exception ex) {
		    cat.error("Unable to convert DateAndTime!", ex);
		}
        return Calendar.getInstance().getTime();
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        Calendar c = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
        c.setTime((Date) value);
        byte[] b = new byte[8];
        Variable variable = null;
        // Octet 0 is fixed at 7 and octet 1 takes only the low byte of the year, so decoding gives
        // back the same year only for years 1792 through 2047.
        b[0] = (byte) 7;
        b[1] = new Integer(c.get(Calendar.YEAR)).byteValue();
        b[2] = new Integer(c.get(Calendar.MONTH) + 1).byteValue();
        b[3] = new Integer(c.get(Calendar.DAY_OF_MONTH)).byteValue();
        b[4] = new Integer(c.get(Calendar.HOUR_OF_DAY)).byteValue();
        b[5] = new Integer(c.get(Calendar.MINUTE)).byteValue();
        b[6] = new Integer(c.get(Calendar.SECOND)).byteValue();
        // Milliseconds become tenths of a second; for example, 950 ms gives 9.
        b[7] = new Integer(c.get(Calendar.MILLISECOND) / 100).byteValue();
        variable = new OctetString(b);
        return variable;
    }
}
