/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import java.io.Serializable;

/**
 * A network address of an SNMP entity. The addresses of this API are IpAddress (port 161) and
 * GenericAddress (ip and port).
 */
public interface Address extends Serializable {
}
