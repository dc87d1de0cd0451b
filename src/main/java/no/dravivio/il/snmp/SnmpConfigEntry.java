package no.dravivio.il.snmp;

import java.util.HashMap;

/**
 * The SNMP settings of an equipment type, as String values: {@code AUTH} (md5 or sha; set for
 * SNMPv3 with authentication), {@code username}, {@code password}, {@code GETBULK} (rows per
 * bulk request), {@code SNMPV3} (use SNMPv3) and {@code diagnosticExceptionResolver} (class
 * name).
 */
public class SnmpConfigEntry extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /** Key of the authentication protocol (md5 or sha). */
    public static final String AUTH = "AUTH";
    /** Key of the SNMPv3 user name. */
    public static final String USERNAME = "username";
    /** Key of the SNMPv3 authentication password. */
    public static final String PASSWORD = "password";

    /** Creates an empty entry. */
    public SnmpConfigEntry() {
    }

    /** Returns the authentication protocol (md5 or sha), or null. */
    public String getAuthentication() {
        return (String) get(AUTH);
    }

    /** Returns the SNMPv3 user name, or null. */
    public String getUsername() {
        return (String) get(USERNAME);
    }

    /** Returns the SNMPv3 authentication password, or null. */
    public String getPassword() {
        return (String) get(PASSWORD);
    }
}
