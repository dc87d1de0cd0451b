package no.dravivio.il.cyberons;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Minimal MIB dictionary. It is intended to use for platforms that does
 * not need a dentailed MIB dictionary. This will not
 * support any detailed translations
 * 
 *
 */
public class SimpleMIBDictionary implements MIBDictionary, Serializable {
	
	public int getVersion() { 
		return version;
	}
	
	/**
	 * The serial version UID for MIB dictionary
	 */
	private static final long serialVersionUID = -3140632670181605314L;
	
	/**
	 * Both maps hold the same entry objects, keyed by OID and by name.
	 */
	private HashMap oid2nameMap = new HashMap();
	private HashMap nodeLookupMap = new HashMap();
	private int version = 1;

	public DictionaryEntry lookupNode( String textualName ) {
		// The key is the text before the first dot: "ifDescr.3" looks up "ifDescr"; a name with no
		// dot is used whole. A null name throws.
		String key = textualName.substring(0 , (textualName.indexOf(".") >= 0)? textualName.indexOf(".") : textualName.length());
		DictionaryEntry node = (DictionaryEntry) this.nodeLookupMap.get( key );
		return node;
	}

    public DictionaryEntry lookupOID (String oid) {
        DictionaryEntry entry = (DictionaryEntry) this.oid2nameMap.get(oid);
        // Longest-prefix match: "a.b.c" is tried, then "a.b", then "a". Null when even the first
        // component is not registered.
        while (entry == null) {
            int end = oid.lastIndexOf(".");
            if (end == -1){
                return null;
            }
            oid = oid.substring(0, end);
			entry = (DictionaryEntry) this.oid2nameMap.get(oid);
        }
		return entry;
    }
	/**
	 * This method is responsible for registering a new node inside the dictionary.
	 *
	 * @param	entryName	The name of the node.
	 * @param	entryOid	The OID of the node.
	 * @param	baseSyntax	The syntax of the node.
	 * @param	childrenNames	The children names of the node.
	 * @param	access	The value for access
	 */
	public void register(String entryName, String entryOid, String baseSyntax, String[] childrenNames, String access) {
		DictionaryEntry entry = new DictionaryEntry(entryName, entryOid, baseSyntax, childrenNames, access);
		// Re-registering an OID or a name replaces the earlier entry. If one OID is registered
		// under a new name, the old name still maps to the old entry.
		this.oid2nameMap.remove( entryOid );
		this.oid2nameMap.put( entryOid, entry );
		this.nodeLookupMap.remove( entryName );
		this.nodeLookupMap.put( entryName, entry );
	}

	/**
	 * This method is responsible for registering a new node inside the dictionary.
	 *
	 * @param	entryName	The name of the node.
	 * @param	entryOid	The OID of the node.
	 * @param	known_syntax	The syntax of the node, as interger.
	 * @param	childrenNames	The children names of the node.
	 * @param	access	The value for access
	 */
	public void register(String entryName, String entryOid, int known_syntax, String[] childrenNames, String access) {
		DictionaryEntry entry = new DictionaryEntry(entryName, entryOid, known_syntax, childrenNames, access);
		this.oid2nameMap.remove( entryOid );
		this.oid2nameMap.put( entryOid, entry );
		this.nodeLookupMap.remove( entryName );
		this.nodeLookupMap.put( entryName, entry );
	}
}
