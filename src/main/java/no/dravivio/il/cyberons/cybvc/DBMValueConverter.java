/*
 * Scales an SNMP integer by 0.1 into locale-formatted text with at least one decimal, for example
 * -123 to "-12.3", and parses such text back by multiplying by 10.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.Integer32;

import java.text.NumberFormat;

import no.dravivio.il.snmp.ValueConverter;

public class DBMValueConverter implements ValueConverter {

    /**
     * This formatter is shared by every call on this instance and uses the default locale, so the
     * decimal separator may be a comma.
     */
    private NumberFormat nf = NumberFormat.getInstance();
    
    public DBMValueConverter() {
        nf.setMinimumFractionDigits(1);
    }

    public Object convertToJava(String eqId, Object value) {
        try {
            double dbm = ((Integer32) value).getValue() * 0.1;
            return nf.format(dbm);
        } catch (ClassCastException cce) {
            return null;
        }
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        // Commas become dots so that text formatted in a comma locale still parses; intValue
        // truncates toward zero, so "5.67" gives 56.
        String dbmValString = ((String)value).replace(',', '.');
        Integer32 dbmValue = new Integer32(
                new Double(
                        Double.parseDouble(dbmValString) * 10)
                        .intValue());
        return dbmValue;
    }
}
