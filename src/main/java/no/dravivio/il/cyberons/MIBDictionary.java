package no.dravivio.il.cyberons;

/**
 * A dictionary of MIB nodes for one equipment type, looked up by name or by OID.
 */
public interface MIBDictionary {

    /**
     * @param textualName the node name, an index suffix after the first dot is ignored
     * @return the entry, or null if the name is unknown
     */
    public DictionaryEntry lookupNode(String textualName);

    /**
     * @param oid the dotted oid, instance oids give the entry of the longest known prefix
     * @return the entry, or null if no prefix is known
     */
    public DictionaryEntry lookupOID(String oid);
}
