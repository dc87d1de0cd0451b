package no.dravivio.im.common;

/**
 * Time elapsed in the current 24-hour performance interval.
 */
public class TimeElapsed24Hours {

    private final int seconds;

    /**
     * Creates the value from the elapsed seconds.
     */
    public TimeElapsed24Hours(int seconds) {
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
