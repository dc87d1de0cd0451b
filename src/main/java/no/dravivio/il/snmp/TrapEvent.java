package no.dravivio.il.snmp;

import java.util.EventObject;

/**
 * A trap received from a network element, mapped for its equipment type.
 */
public class TrapEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String eqId;
    private final Trap trap;
    private String trapCommunity;

    /**
     * Creates the event.
     *
     * @param source the object that mapped the trap
     * @param eqId the equipment type the trap was mapped for
     * @param trap the trap
     */
    public TrapEvent(Object source, String eqId, Trap trap) {
        super(source);
        this.eqId = eqId;
        this.trap = trap;
    }

    /** Returns the equipment type the trap was mapped for. */
    public String getEqId() {
        return eqId;
    }

    /** Returns the trap. */
    public Trap getTrap() {
        return trap;
    }

    /** Returns the community the trap was sent with. */
    public String getTrapCommunity() {
        return trapCommunity;
    }

    /** Sets the community the trap was sent with. */
    public void setTrapCommunity(String trapCommunity) {
        this.trapCommunity = trapCommunity;
    }

    /** Returns a one-line description. */
    public String toString() {
        return "TrapEvent[eqId=" + eqId + ", community=" + trapCommunity + ", " + trap + "]";
    }
}
