/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import org.snmp4j.smi.SMIConstants;

/**
 * No value: the value of a binding that carries only an OID, and of the SNMPv2 exceptions
 * noSuchObject (128), noSuchInstance (129) and endOfMibView (130).
 */
public class Null extends Variable {

    private static final long serialVersionUID = 1L;

    private final int syntax;

    /**
     * A plain NULL.
     */
    public Null() {
        this(SMIConstants.SYNTAX_NULL);
    }

    Null(int syntax) {
        this.syntax = syntax;
    }

    public String toString() {
        switch (syntax) {
            case SMIConstants.EXCEPTION_NO_SUCH_OBJECT:
                return "noSuchObject";
            case SMIConstants.EXCEPTION_NO_SUCH_INSTANCE:
                return "noSuchInstance";
            case SMIConstants.EXCEPTION_END_OF_MIB_VIEW:
                return "endOfMibView";
            default:
                return "Null";
        }
    }

    int getSyntax() {
        return syntax;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.Null(syntax);
    }
}
