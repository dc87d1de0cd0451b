/*
 * Holds one MIB entry: its name, dotted OID, syntax text, child names and access type. The int
 * constructor maps a syntax id through the SID_ and SYNTAX_ constants and leaves the syntax null
 * for an unknown id. The string constructor takes the syntax text as given and turns null into
 * "NA". Both constructors replace a null or empty child array with one shared empty array. Every
 * getter returns the stored field as it is.
 */
package no.dravivio.il.cyberons;

import java.io.Serializable;

/**
 * Class that represents an entry found in the mib.
 * Contains info about name, OID, syntax, access type and children
 *
 */
public class DictionaryEntry implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized entries readable while the class stays compatible;
     * changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 7773979516885185032L;

    // assume only leaf with no children
    private static final String[] NO_CHILDREN = new String[0];

    /** Syntax value used when no syntax is known */
    private static final String NO_SYNTAX = "NA";

    /**
     * Each SID_ id is an input to the int constructor and maps to the SYNTAX_ string with the same
     * suffix, for example SID_TIMETICKS (8) gives "TIMETICKS".
     */
    public static final int SID_INTEGER32 = 1;
    public static final int SID_INTEGER = 2;
    public static final int SID_UNSIGNED_INTEGER32 = 3;
    public static final int SID_OCTETSTRING = 4;
    public static final int SID_COUNTER32 = 5;
    public static final int SID_COUNTER64 = 6;
    public static final int SID_GAUGE = 7;
    public static final int SID_TIMETICKS = 8;
    public static final int SID_OPAQUE = 9;
    public static final int SID_OID = 10;
    /**
     * Ids 100 and 101 give the spaced spellings "OCTET STRING" and "OBJECT IDENTIFIER", which
     * differ from the strings for ids 4 and 10, so code that compares getSyntax() must accept both
     * forms.
     */
    public static final int SID_OCTET_STRING = 100;
    public static final int SID_OBJECT_IDENTIFIER = 101;

    public static final String SYNTAX_INTEGER32 = "INTEGER32";
    public static final String SYNTAX_INTEGER = "INTEGER";
    public static final String SYNTAX_UNSIGNED_INTEGER32 = "UNSIGNEDINTEGER32";
    public static final String SYNTAX_OCTETSTRING = "OCTETSTRING";
    public static final String SYNTAX_COUNTER32 = "COUNTER32";
    public static final String SYNTAX_COUNTER64 = "COUNTER64";
    public static final String SYNTAX_GAUGE = "GAUGE";
    public static final String SYNTAX_TIMETICKS = "TIMETICKS";
    public static final String SYNTAX_OPAQUE = "OPAQUE";
    public static final String SYNTAX_OID = "OID";
    public static final String SYNTAX_OCTET_STRING = "OCTET STRING";
    public static final String SYNTAX_OBJECT_IDENTIFIER = "OBJECT IDENTIFIER";

    private String entryName = null;
    private String entryOid = null;
    private String access = null;

    private String syntax = null;
    private String[] childrenNames = null;

    /**
     * Any id outside the twelve listed cases, such as 0 or 11, reaches the default branch and
     * leaves the syntax null, unlike the string constructor, which stores "NA".
     */
    public DictionaryEntry(String name, String oid, int known_syntax, String[] children, String access) {
        this.entryName = name;
        this.entryOid = oid;
        this.access = access;

        switch(known_syntax) {
            case SID_INTEGER32: {
                this.syntax = SYNTAX_INTEGER32;
                break;
            }
            case SID_INTEGER: {
                this.syntax = SYNTAX_INTEGER;
                break;
            }
            case SID_UNSIGNED_INTEGER32: {
                this.syntax = SYNTAX_UNSIGNED_INTEGER32;
                break;
            }
            case SID_OCTETSTRING: {
                this.syntax = SYNTAX_OCTETSTRING;
                break;
            }
            case SID_COUNTER32: {
                this.syntax = SYNTAX_COUNTER32;
                break;
            }
            case SID_COUNTER64: {
                this.syntax = SYNTAX_COUNTER64;
                break;
            }
            case SID_GAUGE: {
                this.syntax = SYNTAX_GAUGE;
                break;
            }
            case SID_TIMETICKS: {
                this.syntax = SYNTAX_TIMETICKS;
                break;
            }
            case SID_OPAQUE: {
                this.syntax = SYNTAX_OPAQUE;
                break;
            }
            case SID_OID: {
                this.syntax = SYNTAX_OID;
                break;
            }
            case SID_OCTET_STRING: {
                this.syntax = SYNTAX_OCTET_STRING;
                break;
            }
            case SID_OBJECT_IDENTIFIER: {
                this.syntax = SYNTAX_OBJECT_IDENTIFIER;
                break;
            }
            default: {
                // unknown syntax id
                this.syntax = null;
                break;
            }
        }

        // The caller's array is kept by reference, so later changes to it show through
        // getChildren.
        if (children != null && children.length != 0) {
            this.childrenNames = children;
        } else {
            this.childrenNames = NO_CHILDREN;
        }
    }

    public DictionaryEntry(String name, String oid, String syntax, String[] children, String access) {
        this.entryName = name;
        this.entryOid = oid;
        this.access = access;
        // Entries built by this constructor never have a null syntax; a missing syntax reads as
        // NO_SYNTAX.
        this.syntax = syntax != null ? syntax : NO_SYNTAX;

        if (children != null && children.length != 0) {
            this.childrenNames = children;
        } else {
            this.childrenNames = NO_CHILDREN;
        }
    }

    public String getName() {
        return this.entryName;
    }

    public String getOID() {
        return this.entryOid;
    }

    /**
     * Null only for an entry built by the int constructor with an unknown syntax id.
     */
    public String getSyntax() {
        return syntax;
    }

    /**
     * Never null; leaves return the shared NO_CHILDREN array.
     */
    public String[] getChildren() {
        return this.childrenNames;
    }

    /**
     * @return the access type of the entry, may be null
     */
    public String getAccessType() {
        return access;
    }
}
