/* Stand-in for the commercial MIB compiler: only the members this project calls, handing on to
 * jsmiparser. */
package com.netaphor.mibcompiler;

import java.io.Serializable;

/**
 * The OBJECT-TYPE part of a MIB node. Every node has one; for nodes that are not OBJECT-TYPEs
 * with a value syntax (plain OID assignments, notifications, tables, rows) the syntax is null.
 */
public class ObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Syntax syntax;

    ObjectType(Syntax syntax) {
        this.syntax = syntax;
    }

    /**
     * @return the syntax of the object, null if the node has none
     */
    public Syntax getSyntax() {
        return syntax;
    }
}
