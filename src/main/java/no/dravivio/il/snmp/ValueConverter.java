package no.dravivio.il.snmp;

/**
 * Converts the value of one kind of attribute between an SNMP variable and a Java object.
 */
public interface ValueConverter {

    /**
     * Converts an SNMP variable to a Java object.
     *
     * @param eqId the equipment type
     * @param value the SNMP variable
     * @return the Java value, or null if this converter does not handle the variable
     */
    Object convertToJava(String eqId, Object value);

    /**
     * Converts a Java object to an SNMP variable.
     *
     * @param eqId the equipment type
     * @param value the Java value
     * @param type the SNMP type name, or null
     * @param constructedType the constructed type name, or null
     * @return the SNMP variable, or null if the value cannot be converted
     */
    Object convertToSNMP(String eqId, Object value, String type, String constructedType);
}
