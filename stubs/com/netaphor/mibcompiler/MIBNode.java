/* Stand-in for the commercial MIB compiler: only the members this project calls, handing on to
 * jsmiparser. */
package com.netaphor.mibcompiler;

import com.netaphor.snmp.OID;

import java.io.Serializable;

/**
 * A named node of a compiled MIB: its name, numeric OID, object type and named children.
 */
public class MIBNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final MIBNode[] NO_CHILDREN = new MIBNode[0];

    private final String name;
    private final OID oid;
    private final ObjectType objectType;
    private MIBNode[] children = NO_CHILDREN;

    MIBNode(String name, OID oid, ObjectType objectType) {
        this.name = name;
        this.oid = oid;
        this.objectType = objectType;
    }

    void setChildren(MIBNode[] children) {
        this.children = children;
    }

    /**
     * @return the textual name, e.g. "sysDescr"
     */
    public String getName() {
        return name;
    }

    /**
     * @return the numeric OID of the node
     */
    public OID getOID() {
        return oid;
    }

    /**
     * @return the object type; never null, its syntax is null for nodes without one
     */
    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * @return the named child nodes in OID order; empty, never null, for a leaf
     */
    public MIBNode[] getChildren() {
        return children;
    }
}
