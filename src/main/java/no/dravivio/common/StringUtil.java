package no.dravivio.common;

/**
 * String helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Returns how many times c occurs in s.
     */
    public static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the text of s before its separator number n (counting from 0), that is the first
     * n + 1 fields: substring("1.3.6.1.2", '.', 2) gives "1.3.6". The whole of s is returned
     * when it has no more than n separators. So substring(oid, '.', count(oid, '.') - 1) gives
     * the parent of an OID.
     */
    public static String substring(String s, char sep, int n) {
        int pos = -1;
        for (int i = 0; i <= n; i++) {
            pos = s.indexOf(sep, pos + 1);
            if (pos < 0) {
                return s;
            }
        }
        return s.substring(0, pos);
    }
}
