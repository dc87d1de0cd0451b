/*
 * Converts a Date to and from 19-character text laid out as day/month/year hours:minutes:seconds
 * in GMT. convertToSNMP formats with SimpleDateFormat. convertToJava accepts only 19-byte values
 * and hands the text to convertDisplay19, which cuts fixed fields out of it. Any other length, or
 * text that cannot be parsed, is logged and replaced by the current time.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.OctetString;
import com.netaphor.snmp.Variable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

import no.dravivio.il.snmp.ValueConverter;

import org.apache.log4j.Category;

public class DateValueConverter implements ValueConverter {

    private static Category cat = Category.getInstance("snmp.DateValueConverter");

    public Object convertToJava(String eqId, Object value) {
        byte[] b = ((OctetString) value).getValue();
        // Only the 19-byte layout written by convertToSNMP is recognised.
        switch (b.length) {
            case 19 :
                return convertDisplay19(value.toString());
            default :
                cat.error("ConvertToJava: Unknown length of byte[] (" + b.length + ")");
                return Calendar.getInstance().getTime();
        }
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {

        Calendar c = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
        c.setTime((Date) value);
        // With four-digit years this pattern yields exactly 19 characters, the only length
        // convertToJava accepts.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));

        Variable variable = new OctetString(sdf.format(c.getTime()));

        return variable;
    }

    /**
     * Uses fixed positions rather than a parser: characters 0 to 9 are the date, character 10 is
     * skipped as the separator and character 11 onward is the time. Within each part the fields
     * are two digits at offsets 0 and 3, and the last field runs from offset 6.
     */
    private Date convertDisplay19(String display) {
        try {
            String tempDate = display.substring(0, 10);
            String tempTime = display.substring(11);
            Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
            int year = new Integer(tempDate.substring(6)).intValue();
            int month = new Integer(tempDate.substring(3, 5)).intValue() - 1;
            int date = new Integer(tempDate.substring(0, 2)).intValue();
            int hour = new Integer(tempTime.substring(0, 2)).intValue();
            int minute = new Integer(tempTime.substring(3, 5)).intValue();
            int second = new Integer(tempTime.substring(6)).intValue();
            cal.set(year, month, date, hour, minute, second);
            // This clears the milliseconds the Calendar took from the moment it was created, so
            // equal text always gives equal Dates.
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();

        } catch (Exception ex) {
            // Any failure, including non-digit fields or text that is too short, ends in the
            // current time rather than an exception.
            cat.error("SnmpValueConverter. Unable to convert Display19!", ex);
            return Calendar.getInstance().getTime();
        }
    }

}
