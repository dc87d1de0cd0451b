package no.dravivio.il.snmp;

/**
 * Converts attribute values between Java objects and SNMP variable bindings for an equipment
 * type.
 */
public interface SnmpValueConverter {

    /**
     * Converts a Java value to a variable binding for the named attribute.
     *
     * @param eqId the equipment type
     * @param oid the attribute name (or dotted OID)
     * @param value the Java value; null for a binding without value, as sent in a get
     * @return the variable binding, or null if the value cannot be converted
     */
    Object convertToSNMP(String eqId, String oid, Object value);

    /**
     * Converts the value of a variable binding to a Java object; the converter is chosen by
     * the binding's OID.
     *
     * @param eqId the equipment type
     * @param variableBinding the variable binding
     * @return the Java value
     */
    Object convertToJava(String eqId, Object variableBinding);

    /**
     * Converts the value of a variable binding to a Java object; the converter is chosen by
     * the attribute name.
     *
     * @param eqId the equipment type
     * @param oid the attribute name
     * @param variableBinding the variable binding
     * @return the Java value
     */
    Object convertToJava(String eqId, String oid, Object variableBinding);
}
