/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import com.netaphor.snmp.usm.Authenticator;
import com.netaphor.snmp.usm.Privacy;

/**
 * An SNMPv3 user of the user-based security model: name, authentication protocol and password,
 * privacy protocol and password (protocols may be null: no authentication / no privacy).
 */
public class UsmUser {

    private final String userName;
    private final String authPassword;
    private final Authenticator authProtocol;
    private final String privPassword;
    private final Privacy privProtocol;

    /**
     * @param userName the security name
     * @param authPassword the authentication password
     * @param authProtocol MD5 or SHA, or null for none
     * @param privPassword the privacy password
     * @param privProtocol CBC-DES, or null for none
     */
    public UsmUser(String userName, String authPassword, Authenticator authProtocol,
                   String privPassword, Privacy privProtocol) {
        this.userName = userName;
        this.authPassword = authPassword;
        this.authProtocol = authProtocol;
        this.privPassword = privPassword;
        this.privProtocol = privProtocol;
    }

    /**
     * @return the security name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the authentication password
     */
    public String getAuthenticationPassword() {
        return authPassword;
    }

    Authenticator getAuthProtocol() {
        return authProtocol;
    }

    String getPrivPassword() {
        return privPassword;
    }

    Privacy getPrivProtocol() {
        return privProtocol;
    }

    /**
     * @return the name and the protocols (no passwords)
     */
    public String toString() {
        return "UsmUser[" + userName + ", auth=" + (authProtocol == null ? "none" : authProtocol)
                + ", priv=" + (privProtocol == null ? "none" : privProtocol) + "]";
    }
}
