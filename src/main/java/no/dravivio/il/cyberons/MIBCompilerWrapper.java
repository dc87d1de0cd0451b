/*
 * Adapts a compiled MIBCompiler to the MIBDictionary lookups. On a cache miss it builds a
 * DictionaryEntry from the MIBNode, using its name, base syntax, child names and dotted OID, with
 * a null access type. The entry is then stored in a private EntryCache. lookupNode caches the
 * entry under both the node's name and its OID string. lookupOID caches it only under the OID
 * string the caller passed.
 */
package no.dravivio.il.cyberons;

import com.netaphor.mibcompiler.MIBCompiler;
import com.netaphor.mibcompiler.MIBNode;
import com.netaphor.snmp.OID;

import java.util.HashMap;

public class MIBCompilerWrapper implements MIBDictionary {
    private MIBCompiler mibCompiler;
    private EntryCache entryCache = new EntryCache();

    public MIBCompilerWrapper (MIBCompiler mc) {
        mibCompiler = mc;
    }

    public DictionaryEntry lookupNode (String oid) {
        DictionaryEntry entry = entryCache.lookupNode(oid);
        if (entry == null) {
            // Only the text before the first dot is looked up, so "ifDescr.3" resolves the node
            // "ifDescr"; a name without a dot is used whole.
            MIBNode node = mibCompiler.lookup (oid.substring(0,oid.indexOf(".")>=0?oid.indexOf("."):oid.length()));
            if (node == null) {
                return null;
            }
            // The declared syntax is reduced to its base syntax through the compiler before it is
            // stored in the entry.
            String synt = mibCompiler.baseSyntax (node.getObjectType().getSyntax());
            MIBNode[] childNodes = node.getChildren();
            String[] children = new String[childNodes.length];
            for (int i=0; i<childNodes.length; i++) {
                children[i] = childNodes[i].getName();
            }
            String oidStr = this.OID_toString(node.getOID().getValue());
            entry = new DictionaryEntry (node.getName(),
                                         oidStr,
                                         synt,
                                         children,
                                         null);
            // Storing under both the name and the dotted OID lets a later lookupOID with that same
            // dotted string hit the cache too.
            entryCache.putEntry(node.getName(), oidStr, entry);
        }
        return entry;
    }

    public DictionaryEntry lookupOID (String oid) {
        DictionaryEntry entry = entryCache.lookupOID(oid);
        if (entry == null) {
            OID oidObj = new OID (oid);
            MIBNode node = mibCompiler.lookupOID(oidObj);
            if (node == null) {
                return null;
            }
            String synt = mibCompiler.baseSyntax(node.getObjectType().getSyntax());
            MIBNode[] childNodes = node.getChildren();
            String[] children = new String[childNodes.length];
            for (int i=0; i<childNodes.length; i++) {
                children[i] = childNodes[i].getName();
            }
            entry = new DictionaryEntry (node.getName(),
                                         this.OID_toString(node.getOID().getValue()),
                                         synt,
                                         children,
                                         null);
            // Keyed by the caller's string, not the node's OID, and no name mapping is recorded.
            entryCache.putEntry(oid, entry);
        }
        return entry;
    }

    private char dot = '.';
    /**
     * Each part is masked with 4294967295L so a negative int prints as its unsigned value, for
     * example -1 becomes 4294967295. Parts are joined with dots and no trailing dot, so {1,3,6}
     * gives "1.3.6".
     */
    private String OID_toString(int[] value) {
        StringBuffer oidToStringBuffer = new StringBuffer(30);
        for(int i = 0; i < value.length; i++) {
            oidToStringBuffer.append(4294967295L & value[i]);
            if(i + 1 != value.length) {
                oidToStringBuffer.append(dot);
            }
        }
        return oidToStringBuffer.toString();
    }

    /**
     * Two maps: entryHashMap maps an OID string to a Cacheable, and name2oidMap maps a node name
     * to the OID key used in entryHashMap.
     */
    private class EntryCache {
        private HashMap entryHashMap = new HashMap();
        private HashMap name2oidMap = new HashMap();

        public DictionaryEntry lookupOID (String oid) {
            Cacheable cacheObj = (Cacheable)entryHashMap.get(oid);
            if (cacheObj == null)
                return null;
            return cacheObj.entry;
        }

        /**
         * An unknown name gives a null key, and the OID lookup then returns null.
         */
        public DictionaryEntry lookupNode (String name) {
            String key = (String)name2oidMap.get(name);
            return this.lookupOID(key);
        }

        /**
         * Replaces any entry already cached for this OID string.
         */
        public void putEntry (String oid, DictionaryEntry entry) {
            Cacheable cacheObj = (Cacheable)entryHashMap.get(oid);
            if (cacheObj != null){
                entryHashMap.remove(oid);
            }
            cacheObj = new Cacheable(entry);
            entryHashMap.put (oid , cacheObj);
        }

        /**
         * The name is mapped to its OID first, then the entry is stored under that OID.
         */
        public void putEntry (String name, String oid, DictionaryEntry entry) {
            name2oidMap.put (name, oid);
            putEntry(oid, entry);
        }

        private class Cacheable {
            private DictionaryEntry entry;

            public Cacheable (DictionaryEntry entry) {
                this.entry = entry;
            }
        }
    }
}
