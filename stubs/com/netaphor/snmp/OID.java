/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import java.util.Arrays;

/**
 * An object identifier: a list of sub-identifiers, each read as an unsigned 32-bit number.
 */
public class OID extends Variable implements Cloneable {

    private static final long serialVersionUID = 1L;

    private int[] value;

    /**
     * Parses dotted numeric text ("1.3.6.1.2.1.1.1.0", a leading or trailing dot is allowed).
     * Text that is not a valid OID gives an empty OID.
     *
     * @param dotted the OID text
     */
    public OID(String dotted) {
        value = parse(dotted);
        if (value == null) {
            value = new int[0];
        }
    }

    /**
     * @param subIds the sub-identifiers (copied)
     */
    public OID(int[] subIds) {
        value = (subIds == null) ? new int[0] : subIds.clone();
    }

    /**
     * @return the sub-identifiers (the OID's own array)
     */
    public int[] getValue() {
        return value;
    }

    /**
     * @return the number of sub-identifiers
     */
    public int length() {
        return value.length;
    }

    /**
     * @param index position of the sub-identifier
     * @return the sub-identifier at that position
     */
    public int getAt(int index) {
        return value[index];
    }

    /**
     * @return a copy of this OID
     */
    public Object clone() {
        return new OID(value);
    }

    /**
     * Removes the last n sub-identifiers.
     *
     * @param n how many to remove
     */
    public void trim(int n) {
        int newLength = Math.max(0, value.length - n);
        value = Arrays.copyOf(value, newLength);
    }

    /**
     * Appends sub-identifiers given as text such as ".3" or "3.4"; "" appends nothing.
     *
     * @param dottedSuffix the sub-identifiers to append
     */
    public void append(String dottedSuffix) {
        int[] suffix = parse(dottedSuffix);
        if (suffix == null || suffix.length == 0) {
            return;
        }
        int[] joined = Arrays.copyOf(value, value.length + suffix.length);
        System.arraycopy(suffix, 0, joined, value.length, suffix.length);
        value = joined;
    }

    /**
     * Compares the last n sub-identifiers of this OID with the last n of the other, left to right.
     *
     * @param n number of sub-identifiers to compare
     * @param other the OID to compare with
     * @return 0 if equal, less than 0 if this one is less, greater than 0 otherwise
     */
    public int rightCompare(int n, OID other) {
        int mine = Math.min(n, value.length);
        int theirs = Math.min(n, other.value.length);
        int common = Math.min(mine, theirs);
        for (int i = 0; i < common; i++) {
            int c = Integer.compareUnsigned(value[value.length - common + i],
                    other.value[other.value.length - common + i]);
            if (c != 0) {
                return c;
            }
        }
        return mine - theirs;
    }

    /**
     * Compares the first n sub-identifiers of this OID with the first n of the other.
     *
     * @param n number of sub-identifiers to compare
     * @param other the OID to compare with
     * @return 0 if equal, less than 0 if this one is less, greater than 0 otherwise
     */
    public int leftCompare(int n, OID other) {
        int mine = Math.min(n, value.length);
        int theirs = Math.min(n, other.value.length);
        int common = Math.min(mine, theirs);
        for (int i = 0; i < common; i++) {
            int c = Integer.compareUnsigned(value[i], other.value[i]);
            if (c != 0) {
                return c;
            }
        }
        return mine - theirs;
    }

    public boolean equals(Object o) {
        return (o instanceof OID) && Arrays.equals(value, ((OID) o).value);
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }

    /**
     * @return dotted numeric text without a leading dot, sub-identifiers unsigned
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(0xFFFFFFFFL & value[i]);
        }
        return sb.toString();
    }

    int getSyntax() {
        return 6;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.OID(value);
    }

    /**
     * Parses dotted numeric text; null when it is not valid. "" and "." give an empty array.
     */
    private static int[] parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.startsWith(".")) {
            s = s.substring(1);
        }
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.length() == 0) {
            return new int[0];
        }
        String[] parts = s.split("\\.", -1);
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.length() == 0 || p.length() > 10) {
                return null;
            }
            for (int k = 0; k < p.length(); k++) {
                if (p.charAt(k) < '0' || p.charAt(k) > '9') {
                    return null;
                }
            }
            long v = Long.parseLong(p);
            if (v > 0xFFFFFFFFL) {
                return null;
            }
            result[i] = (int) v;
        }
        return result;
    }
}
