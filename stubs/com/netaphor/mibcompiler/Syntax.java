/* Stand-in for the commercial MIB compiler: only the members this project calls, handing on to
 * jsmiparser. */
package com.netaphor.mibcompiler;

import java.io.Serializable;

/**
 * The SYNTAX of an OBJECT-TYPE, reduced to the SMI base type it is built on (textual conventions
 * and sub-typed types already resolved). Read through {@link MIBCompiler#baseSyntax(Syntax)}.
 */
public class Syntax implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Name of the jsmiparser primitive type, e.g. "OCTET_STRING", "TIME_TICKS", "ENUM". */
    final String primitiveType;

    Syntax(String primitiveType) {
        this.primitiveType = primitiveType;
    }
}
