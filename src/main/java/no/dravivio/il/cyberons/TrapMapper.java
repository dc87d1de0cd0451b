package no.dravivio.il.cyberons;

import com.netaphor.snmp.TrapPDU;
import com.netaphor.snmp.VariableBinding;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.SnmpValueConverter;
import no.dravivio.il.snmp.Trap;
import no.dravivio.il.snmp.TrapEvent;

/**
 * 
 * This class will take as input the SNMP format of the trap, and map
 * it to a TrapEvent.
 */
public class TrapMapper {

    /** Reference to the configured MIBS. */
    private static MIBContainer mibs = MIBContainer.getInstance();
    /** Cache of the oids retrieved while reading a specific trap type. */
    private Map<String, String[]> variableBindingListOIDs = new HashMap<String, String[]>();
    /** The Adapter Factory.  */
    private SnmpAdapterFactory adapterFactory;

    /**
     * Constructor.
     */
    public TrapMapper() {
        // The "SnmpFactory" service must be a SnmpAdapterFactory; the cast fails otherwise. It is
        // looked up once per TrapMapper.
        ServiceLocator locator = ServiceLocator.getInstance();
        adapterFactory = (SnmpAdapterFactory)
                locator.lookup("SnmpFactory", false);
    }

    /**
     * Maps the trap to a TrapEvent.
     * 
     * @param eqId
     *            the equipment identifier
     * @param trapPdu
     *            the PDU that is to be mapped
     * @return a TrapEvent
     */
    public TrapEvent mapTrap(String eqId, TrapPDU trapPdu) {
        Trap trap = new Trap();

        StringBuffer cacheKey = null;
        String[] oids = null; // Use of cached arrays to minimize memory usage and work for the GC.
        boolean oids_known = false;
        boolean add_oids = false;

        // the enterprise OID as a string
        String enterpriseOIDStr = OID_toString(trapPdu.getEnterprise().getValue());

        // Handle Generic traps first
        if (trapPdu.getGenericTrapType().getValue() != 6) {
            trap.setGenericTrapType(trapPdu.getGenericTrapType().getValue());
        } else {
            trap.setSpecificTrapType(trapPdu.getSpecificTrapType().getValue());
            trap.setGenericTrapType(trapPdu.getGenericTrapType().getValue());

            // Example key: "STD-1.3.6.1.4.1.9-5-3" (equipment type, enterprise, specific type,
            // binding count), as each type resolves names in its own MIBs. The cache belongs to
            // this instance and has no size limit. It assumes traps with the same key list their
            // bindings in the same order.
            cacheKey = new StringBuffer();
            cacheKey.append(eqId).append("-");
            cacheKey.append(enterpriseOIDStr).append("-");
            cacheKey.append(trap.getSpecificTrapType()).append("-");
            cacheKey.append(trapPdu.getVariableBindingList().length);
            oids = variableBindingListOIDs.get(cacheKey.toString());
            if (oids == null) {
                add_oids = true;
            } else {
                oids_known = true;
            }
        }

        DictionaryEntry node = mibs.lookupOID(eqId, enterpriseOIDStr);
        String enterprise = node == null ? enterpriseOIDStr : node.getName();

        trap.setEnterprise(enterprise);

        // The v1 timestamp is sysUpTime in hundredths of a second, and ×10 turns it into
        // milliseconds. Example: 12345 ticks gives 123450 ms after the epoch, so it is uptime, not
        // wall-clock time.
        trap.setTimeStamp(new Date(trapPdu.getTimestamp().getValue() * 10L));
        String agentIPAddress = trapPdu.getAgentAddress().toString();
        trap.setAgentIPAddress(agentIPAddress);

        // The agent address is used as the sender address.
        trap.setSenderIPAddress(agentIPAddress);

        // Creating Variable binding list
        VariableBinding[] vb = trapPdu.getVariableBindingList();

        //Create a list with the oids
        if (!oids_known) {
            oids = new String[vb.length];
        }
        Object[] values = new Object[vb.length];
        SnmpValueConverter valueConverter = adapterFactory.getValueConverter(eqId);
        for (int i = 0; i < vb.length; i++) {
            // The first trap for a key resolves names through the MIB and converts by numeric OID.
            // Later traps reuse the cached names and convert by name. A binding unknown to the MIB
            // keeps its dotted OID as its name.
            if (!oids_known) {
                node = mibs.lookupOID(eqId, OID_toString(vb[i].getOid().getValue()));
                oids[i] = node == null ? OID_toString(vb[i].getOid().getValue()) : node.getName();
                values[i] = valueConverter.convertToJava(eqId, vb[i]);
            } else {
                values[i] = valueConverter.convertToJava(eqId, oids[i], vb[i]);
            }
        }

        //Add the list to be re-used in the cache
        if (add_oids) {
            variableBindingListOIDs.put(cacheKey.toString(), oids);
        }
        trap.setVariableOids(oids);
        trap.setVariableValues(values);

        TrapEvent trapEvent = new TrapEvent(this, eqId, trap);
        return trapEvent;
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
            oidToStringBuffer.append(0xFFFFFFFFL & value[i]);
            if (i + 1 != value.length) {
                oidToStringBuffer.append(dot);
            }
        }
        return oidToStringBuffer.toString();
    }
    private char dot = '.';
}
