package no.dravivio.il.cyberons.trapdist;

import com.netaphor.snmp.Session;

import java.util.Date;

/**
 * Common functionality for UDP trap ports
 */
public abstract class UdpTrapPort {

    protected int port;
    /**
     * Stays null until a subclass assigns it, and getData reports it as it stands.
     */
    protected Date started = null;
    protected int status;
    protected String statusMessage;
    protected Session session = null;
    /**
     * Starts at zero and changes only where a subclass updates it.
     */
    protected long nTraps;
    /**
     * Defaults to false, so a new port is disabled until enable() is called.
     */
    protected boolean enabled;

    public UdpTrapPort() {
        super();
    }

    /**
     * Disable the port .
     * Changes {@link #enabled} state variable to false .
     */
    public abstract void disable();

    /**
     * Enables the port.
     * Changes {@link #enabled} state variable to true .
     * @return true if succeeded.
     */
    public abstract boolean enable();

    /**
     * @return  Port data
     */
    public abstract UdpPortData getData();

    /**
     * @return Number of traps handled by this port .
     */
    public long getNTraps() {
        return nTraps;
    }

    /**
     * @return Port number
     */
    public int getPort() {
        return port;
    }

    /**
     * @return Enabled status
     */
    public boolean isEnabled() {
        return enabled;
    }

}
