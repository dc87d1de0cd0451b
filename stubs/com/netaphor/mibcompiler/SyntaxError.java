/* Stand-in for the commercial MIB compiler: only the members this project calls, handing on to
 * jsmiparser. */
package com.netaphor.mibcompiler;

/**
 * Thrown by {@link MIBCompiler#compileFromFile(String)} when a MIB file cannot be used: the
 * parser reported errors in the file itself (bad syntax, unreadable text) or failed on it.
 */
public class SyntaxError extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong, with the parser's messages
     */
    public SyntaxError(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause the parser's exception
     */
    public SyntaxError(String message, Throwable cause) {
        super(message, cause);
    }
}
