package no.dravivio.im.common;

/**
 * An interface index (ifIndex) of a network element.
 */
public class IfIndex {

    private final int ifIndex;

    /**
     * Creates the index.
     */
    public IfIndex(int ifIndex) {
        this.ifIndex = ifIndex;
    }

    /**
     * Returns the index.
     */
    public int getIfIndex() {
        return ifIndex;
    }

    /**
     * Returns the number as text.
     */
    public String toString() {
        return String.valueOf(ifIndex);
    }
}
