package no.dravivio.im.common;

/**
 * Time elapsed in the current 15-minute performance interval.
 */
public class TimeElapsed15Min {

    private final int seconds;

    /**
     * Creates the value from the elapsed seconds.
     */
    public TimeElapsed15Min(int seconds) {
        this.seconds = seconds;
    }

    /**
     * Returns the elapsed seconds.
     */
    public int getTime() {
        return seconds;
    }

    /**
     * Returns the number as text.
     */
    public String toString() {
        return String.valueOf(seconds);
    }
}
