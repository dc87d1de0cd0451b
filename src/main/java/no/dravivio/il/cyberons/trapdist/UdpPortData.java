package no.dravivio.il.cyberons.trapdist;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Status of one UDP trap port, with named details (values may be null). Sent over RMI.
 */
public class UdpPortData extends LinkedHashMap<String, Object> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int port;
    private int status;
    private boolean enabled;

    /**
     * @param status 0 when ok, -1 when the port could not be bound
     */
    public UdpPortData(int port, int status, boolean enabled) {
        this.port = port;
        this.status = status;
        this.enabled = enabled;
    }

    public int getPort() {
        return port;
    }

    public int getStatus() {
        return status;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String toString() {
        return "port " + port + " status " + status + (enabled ? " enabled " : " disabled ") + super.toString();
    }
}
