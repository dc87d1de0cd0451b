/*
 * Translates between an SNMP octet string of bit flags and an AxxBitInteger by sending each bit
 * position through a fixed weight table. convertToJava reads the bytes little-endian into an int
 * and walks its binary digits from the lowest. convertToSNMP walks the binary digits of an
 * Integer, builds an AxxBitInteger and cuts its byte form to the configured length. The two
 * directions use different tables.
 */
package no.dravivio.il.cyberons.cybvc;

import com.netaphor.snmp.OctetString;

import no.dravivio.common.val.AxxBitInteger;
import no.dravivio.il.snmp.ValueConverter;

public class BitArrayValueConverter implements ValueConverter {

    /**
     * Number of bytes put in the outgoing octet string; it is parsed once in the constructor, so
     * non-numeric text fails there with NumberFormatException.
     */
    private Integer byteArrayLength;

    public BitArrayValueConverter(String arrayLength) {
        this.byteArrayLength = Integer.parseInt(arrayLength);
    }

    public Object convertToJava(String eqId, Object value) {

        byte[] bytes = ((OctetString)value).getValue();
        
        int val = 0;

        // Byte i is shifted left by i*8, so the bytes {0x01, 0x80} give 0x8001.
        for(int i=0;i < bytes.length;i++)
            val += (bytes[i] & 0x0FF) << (i * 8);

        // we need to convert val to our AxxBitInteger format
        // AxxBitInteger: { 128,64,32,16,8,4,2,1,32768,16384 }

        int[] convertionArray = { 512,1024,0,0,0,0,0,0,2,4,8,16,32,64,128,256 };

        // 0-remove useless bits
        String bin = Integer.toBinaryString(val); 

        // 1-fill in correct bitwise integer      
        val = 0;

        int index = 15;

        // Bit k of val selects convertionArray[15-k]: bit 0 adds 256, bit 7 adds 2, bits 8 to 13
        // add nothing, bit 14 adds 1024 and bit 15 adds 512, so 0x8001 becomes 512+256 = 768.
        for(int i=bin.length() - 1;i >= 0;i--) {
            if(Integer.parseInt( (bin.substring(i,i+1)) )==1)
                val+=convertionArray[index];
            index--;
        }

        AxxBitInteger bitInteger = new AxxBitInteger(val);
        return bitInteger;
    }

    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        // we need to convert val to our AxxBitInteger format
        // AxxBitInteger: { 128,64,32,16,8,4,2,1,32768,16384 }

        int[] convertionArray = { 128,64,32,16,8,4,2,1,32768,16384 };

        // 0-remove useless bits
        int val = 0;

        String bin = Integer.toBinaryString((Integer)value);

        // 1-fill in correct bitwise integer         

        int index = 0;

        // Character i-1 is tested, so input bit 1 adds 128, bit 2 adds 64, and so on up to bit 10,
        // which adds 16384; bit 0 adds nothing, so 6 (binary 110) becomes 128+64 = 192.
        for(int i=bin.length()-1;i > 0;i--) {
            if(Integer.parseInt( (bin.substring(i-1,i)) )==1)
                val+=convertionArray[index];
            index++;
        }        

        AxxBitInteger bitInteger = new AxxBitInteger(val);

        byte[] byteValue = bitInteger.byteValue();

        byte[] newValue = new byte[byteArrayLength];                
        
        // Only the first byteArrayLength bytes of the AxxBitInteger encoding are copied, and that
        // encoding must be at least that long or the copy throws ArrayIndexOutOfBoundsException.
        for(int i=0;i < byteArrayLength;i++)
            newValue[i] = byteValue[i];

        OctetString octets = new OctetString(newValue);

        return octets;
    }
}
