package no.dravivio.il.cyberons;

import com.netaphor.snmp.Counter;
import com.netaphor.snmp.Counter64;
import com.netaphor.snmp.Gauge;
import com.netaphor.snmp.Integer32;
import com.netaphor.snmp.OID;
import com.netaphor.snmp.OctetString;
import com.netaphor.snmp.Opaque;
import com.netaphor.snmp.TimeTicks;
import com.netaphor.snmp.UnsignedInteger32;
import com.netaphor.snmp.Variable;
import com.netaphor.snmp.VariableBinding;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.il.snmp.SnmpValueConverter;
import no.dravivio.il.snmp.ValueConverter;

/**
 * Here we are able to convert to and from java/snmp based on the type.
 */
public class SnmpValueConverterImpl implements SnmpValueConverter {

    private static Logger log = Logger.getLogger("SnmpValueConverter");

    /** ASN.1 syntax tags. */
    private static final int SYNTAX_INTEGER = 2;
    /**
     * SNMP SMI tags. 2, 4 and 6 are ASN.1 universal INTEGER, OCTET STRING and OBJECT IDENTIFIER.
     * 65 to 71 are SNMP application tags. IpAddress has no constant and falls to the default
     * branches.
     */
    private static final int SYNTAX_OCTET_STRING = 4;
    private static final int SYNTAX_OBJECT_IDENTIFIER = 6;
    private static final int SYNTAX_COUNTER32 = 65;
    private static final int SYNTAX_GAUGE32 = 66;
    private static final int SYNTAX_TIMETICKS = 67;
    private static final int SYNTAX_OPAQUE = 68;
    private static final int SYNTAX_COUNTER64 = 70;
    private static final int SYNTAX_UNSIGNED_INTEGER32 = 71;

    /** Reference to the configured MIBS. */
    private MIBContainer mibs = MIBContainer.getInstance();

    /**
     * Creates a new instance.
     * 
     * @param vcConfig
     *            the configuration
     * @param converterTypes
     *            the converters for the types.
     */
    public SnmpValueConverterImpl(ConfigContainer<String> vcConfig,
            ConfigContainer<ValueConverter> converterTypes) {

        // asn1Map is static but is refilled by every constructor with identical entries. Keys must
        // match exactly and are upper case: "GAUGE", not "GAUGE32"; both "INTEGER" and "INTEGER32"
        // map to tag 2.
        asn1Map.put("INTEGER32", new Integer(SYNTAX_INTEGER));
        asn1Map.put("INTEGER", new Integer(SYNTAX_INTEGER));
        asn1Map.put("UNSIGNEDINTEGER32", new Integer(SYNTAX_UNSIGNED_INTEGER32));
        asn1Map.put("OCTETSTRING", new Integer(SYNTAX_OCTET_STRING));
        asn1Map.put("COUNTER32", new Integer(SYNTAX_COUNTER32));
        asn1Map.put("COUNTER64", new Integer(SYNTAX_COUNTER64));
        asn1Map.put("GAUGE", new Integer(SYNTAX_GAUGE32));
        asn1Map.put("TIMETICKS", new Integer(SYNTAX_TIMETICKS));
        asn1Map.put("OPAQUE", new Integer(SYNTAX_OPAQUE));
        asn1Map.put("OID", new Integer(SYNTAX_OBJECT_IDENTIFIER));

        converterConfig = vcConfig;
        this.converterTypes = converterTypes;
    }

    /**
     * Here we are able to convert from java type to internal representation in
     * native SNMP format.
     * Fetch the necessary DictionaryEntry node and use its value converter,
     * if that gives no result we'll then ship it to the
     * convertToBaseSyntax() method.
     * 
     * @param eqId
     *            the equipment id.
     * @param oid
     *            the oid
     * @param value
     *            the value
     * @return the converted type.
     */
    public Object convertToSNMP(String eqId, String oid, Object value) {
        VariableBinding vb = new VariableBinding();
        // An OID unknown to the MIB for this eqId is an EnvironmentException, not a null result.
        OID snmpoid = mibs.lookup(eqId, oid);
        if (snmpoid == null) {
            throw new EnvironmentException("Did not find the OID in the MIB. "
                    + "eqId=" + eqId + ", attribute=" + oid);
        }

        if (log.isDebugEnabled()) {
            log.debug("convertToSNMP:" + oid + "->" + OID_toString(snmpoid.getValue()));
        }

        vb.setOid(snmpoid);

        // A null value yields a binding carrying only the OID, with no variable set.
        if (value == null) {
            return vb;
        }

        String baseSyntax = null;
        // The per-attribute converter is tried first, then the MIB base syntax. If the node is not
        // found, baseSyntax stays null, convertToBaseSyntax returns null, and so does this method.
        DictionaryEntry node =
                mibs.lookupOID(eqId, OID_toString(snmpoid.getValue()));
        Variable variable = null;

        if (node != null) {
            baseSyntax = node.getSyntax();
            if (log.isDebugEnabled()) {
                log.debug("BASESYNTAX for"
                        + OID_toString(snmpoid.getValue())
                        + " is " + baseSyntax);
            }

            ValueConverter vc = getValueConverter(eqId, node);
            if (vc != null) {
                // A null from the converter means "not handled" and sends the value on to the
                // base-syntax conversion.
                variable = (Variable) vc.convertToSNMP(eqId, value, null, null);
            }
        } else {
            log.error("Node was NULL for "
                    + OID_toString(snmpoid.getValue()));
        }

        if (variable == null) {
            variable = convertToBaseSyntax(baseSyntax, value);
        }

        if (variable == null) {
            return null;
        }
        vb.setVariable(variable);

        return vb;
    }

    /**
     * Don't know the oid - use the one in the vb.
     * 
     * @param eqId
     *            the equipment id
     * @param obj
     *            the object to convert
     * @return the converted result type
     */
    public Object convertToJava(String eqId, Object obj) {
        VariableBinding vb = (VariableBinding) obj;
        // obj must be a VariableBinding. Here the converter is found from the binding's numeric
        // OID; the other overload finds it from a textual name through lookupNode.
        ValueConverter vc = getValueConverter(eqId, vb.getOid());
        return convertToJava(eqId, vc, vb);
    }

    /**
     * Here we are able to convert from native SNMP format to java format.
     * 
     * @param eqId
     *            the equipment id
     * @param oid
     *            the oid
     * @param obj
     *            the object
     * @return the converted object.
     */
    public Object convertToJava(String eqId, String oid, Object obj) {
        VariableBinding vb = (VariableBinding) obj;
        ValueConverter vc = getValueConverter(eqId, oid);
        return convertToJava(eqId, vc, vb);
    }

    /**
     * The convertion.
     * Here we are able to convert from native SNMP format to java format.
     * 
     * @param eqId
     *            the equipment id
     * @param vc
     *            is the valuevonverter
     * @param vb
     *            the VariableBinding
     * 
     * @return a java type
     */
    private Object convertToJava(String eqId, ValueConverter vc, VariableBinding vb) {
        Object result = null;
        if (vc != null) {
            result = vc.convertToJava(eqId, vb.getVariable());
        }

        // The fallback switches on the syntax tag the binding carries, not on the MIB syntax.
        if (result == null) {
            switch (vb.getSyntax()) {

                case SYNTAX_OBJECT_IDENTIFIER:
                    result = OID_toString(((OID) vb.getVariable()).getValue());
                    break;

                case SYNTAX_INTEGER:
                    result = new Integer(((Integer32) vb.getVariable()).getValue());
                    break;

                case SYNTAX_GAUGE32:
                case SYNTAX_COUNTER32:
                case SYNTAX_UNSIGNED_INTEGER32:
                case SYNTAX_TIMETICKS:
                    // The unsigned 32-bit types are returned as Long, so values above
                    // Integer.MAX_VALUE stay positive.
                    result = new Long(((UnsignedInteger32) vb.getVariable()).getValue());
                    break;

                case SYNTAX_COUNTER64:
                    result = new Long(((Counter64) vb.getVariable()).getValue());
                    break;

                case SYNTAX_OCTET_STRING:
                case SYNTAX_OPAQUE:
                    result = vb.getVariable().toString();
                    break;

                default:
                    result = vb.getVariable().toString();
            }
        }
        return result;
    }

    /**
     * Returns the oid as a string.
     * 
     * @param value
     *            the oid value
     * 
     * @return the string
     */
    private String OID_toString(int[] value) {
        StringBuffer oidToStringBuffer = new StringBuffer(30);
        for (int i = 0; i < value.length; i++) {
            // Masking with 0xFFFFFFFFL prints each sub-identifier as unsigned 32-bit. Example:
            // {1,3,-1} gives "1.3.4294967295". An empty array gives an empty string.
            oidToStringBuffer.append(0xFFFFFFFFL & value[i]);
            if (i + 1 != value.length) {
                oidToStringBuffer.append(dot);
            }
        }
        return oidToStringBuffer.toString();
    }
    private char dot = '.';

    /**
     * Converts to base syntax. That is the syntax found in the MIB for the given
     * OID.
     * 
     * @param baseSyntax
     *            the base syntax e.g. INTEGER32
     * @param value
     *            the object to convert
     * @return the converted object as a Variable
     */
    private Variable convertToBaseSyntax(String baseSyntax, Object value) {
        Object o = null;

        if (baseSyntax != null) {
            // An unknown syntax name maps to -127. That matches no case, so it goes to the default
            // branch.
            int asnType = getASN1Type(baseSyntax);

            switch (asnType) {
                // INTEGER32
                case SYNTAX_INTEGER:
                    try {
                        if (value instanceof Integer) {
                            o = new Integer32(((Integer) value).intValue());
                        } else {
                            // A non-Integer value is parsed from toString. Example: "42" gives
                            // Integer32(42); "abc" gives a default Integer32 instead of failing.
                            o = new Integer32(new Integer(value.toString()).intValue());
                        }
                    } catch (NumberFormatException nfe) {
                        o = new Integer32();
                    }
                    break;
                // OCTETSTRING
                case SYNTAX_OCTET_STRING:
                    o = new OctetString(value.toString());
                    break;
                // OBJECTIDENTIFIER
                case SYNTAX_OBJECT_IDENTIFIER:
                    o = new OID(value.toString());
                    break;
                // COUNTER32
                case SYNTAX_COUNTER32:
                    try {
                        if (value instanceof Integer) {
                            new Counter(((Integer) value).longValue());
                        }
                        if (value instanceof Long) {
                            o = new Counter(((Long) value).longValue());
                        } else {
                            // A Long is used directly. Any other value, an Integer included, is
                            // parsed from toString: Integer 5 becomes "5", then 5.
                            o = new Counter(new Long(value.toString()).longValue());
                        }
                    } catch (NumberFormatException nfe) {
                        o = new Counter();
                    }
                    break;
                // GAUGE (similar to UNSIGNED32)
                case SYNTAX_GAUGE32:
                    log.debug("GAUGE32");
                    try {
                        if (value instanceof Integer) {
                            new Gauge(((Integer) value).longValue());
                        }
                        if (value instanceof Long) {
                            o = new Gauge(((Long) value).longValue());
                        } else {
                            o = new Gauge(new Long(value.toString()).longValue());
                        }
                    } catch (NumberFormatException nfe) {
                        o = new Gauge();
                    }
                    break;
                // TIMETICKS
                case SYNTAX_TIMETICKS:
                    try {
                        if (value instanceof Integer) {
                            new TimeTicks(((Integer) value).longValue());
                        }
                        if (value instanceof Long) {
                            o = new TimeTicks(((Long) value).longValue());
                        } else {
                            o = new TimeTicks(new Long(value.toString()).longValue());
                        }
                    } catch (NumberFormatException nfe) {
                        o = new TimeTicks();
                    }
                    break;
                // OPAQUE
                case SYNTAX_OPAQUE:
                    o = new Opaque(value.toString());
                    break;
                // COUNTER64
                case SYNTAX_COUNTER64:
                    try {
                        if (value instanceof Integer) {
                            new Counter64(((Integer) value).longValue());
                        }
                        if (value instanceof Long) {
                            o = new Counter64(((Long) value).longValue());
                        } else {
                            o = new Counter64(new Long(value.toString()).longValue());
                        }
                    } catch (NumberFormatException nfe) {
                        o = new Counter64();
                    }
                    break;
                // UNSIGNEDINTEGER32
                case SYNTAX_UNSIGNED_INTEGER32:
                    try {
                        if (value instanceof Integer) {
                            new UnsignedInteger32(((Integer) value).longValue());
                        }
                        if (value instanceof Long) {
                            o = new UnsignedInteger32((Long) value);
                        } else {
                            // The text is parsed as long, so values up to 4294967295 are kept.
                            o = new UnsignedInteger32(new Long(value.toString()).longValue());
                        }
                    } catch (NumberFormatException nfe) {
                        o = new UnsignedInteger32(0);
                    }
                    break;
                default:
                    // The default branch accepts only a String. Any other type is logged and
                    // yields null, which makes convertToSNMP return null.
                    try {
                        o = new OctetString((String) value);
                    } catch (ClassCastException cce) {
                        log.error("convertToBaseSyntax: Detected "
                                + value.getClass().getName()
                                + " in default switch. Probably missing valueconverter for this oid.");
                    }
            }
        }
        return (Variable) o;
    }

    /** The hash map containing the ASN1 values. */
    private static Map<String, Integer> asn1Map = new HashMap<String, Integer>();

    /**
     * Find the integer value that corresponds to the given base-syntax.
     * 
     * @param baseSyntax Baseline textversion for this string value
     * @return the integer value
     */
    private static int getASN1Type(String baseSyntax) {
        Integer asn1 = asn1Map.get(baseSyntax);
        if (asn1 != null) {
            return asn1;
        }
        return -127;
    }

    /**
     * Returns the value converter.
     * 
     * @param eqId
     *            the equipmentId for the MIB
     * @param node
     *            the node
     * @return the value converter
     */
    private ValueConverter getValueConverter(String eqId, DictionaryEntry node) {
        ValueConverter retvalue = null;
        String name = null;
        if (node != null) {
            name = node.getName();
        }
        if (name != null) {
            // The last dotted segment is cut before the converter lookup. Example: "ifDescr.1"
            // becomes "ifDescr"; a name without a dot is used as is. The name maps to a converter
            // id, and the id maps to the converter.
            int idx = name.lastIndexOf('.');
            if (idx > -1) {
                name = name.substring(0, idx); // Truncate the '.#' from this string
            }
            String valueConverterId = converterConfig.get(name);
            retvalue = converterTypes.get(valueConverterId);
        }
        return retvalue;
    }

    /** The container containing the converterconfig.  */
    private final ConfigContainer<String> converterConfig;

    /** The converter types.  */
    private final ConfigContainer<ValueConverter> converterTypes;

    /**
     * Starts looking for the associated value converter from an OID.
     * 
     * @param eqId
     *            the equipment id
     * @param oid
     *            the oid.
     * 
     * @return ValueConverter the value converter
     */
    private ValueConverter getValueConverter(String eqId, OID oid) {
        DictionaryEntry node = mibs.lookupOID(eqId, OID_toString(oid.getValue()));
        return getValueConverter(eqId, node);
    }

    /**
     * Starts looking for the associated value converter from the
     * textual-form of an OID.
     * 
     * @param eqId
     *            the equipment id
     * @param oid
     *            the oid.
     * @return ValueConverter the value converter
     */
    private ValueConverter getValueConverter(String eqId, String oid) {
        DictionaryEntry node = mibs.lookupNode(eqId, oid);
        return getValueConverter(eqId, node);
    }
}
