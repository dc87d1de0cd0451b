/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * Where and how to send a request: the agent address, the number of retries and the timeout in
 * hundredths of a second.
 */
public abstract class Target {

    private final Address address;
    private int retries = 0;
    private long timeout = 100;

    Target(Address address) {
        this.address = address;
    }

    /**
     * @return the agent address
     */
    public Address getAddress() {
        return address;
    }

    /**
     * @param retries how many times a request is sent again after a timeout
     */
    public void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * @param timeout time to wait for each answer, in hundredths of a second
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    int getRetries() {
        return retries;
    }

    long getTimeout() {
        return timeout;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + address + ", retries=" + retries + ", timeout="
                + timeout + "0 ms]";
    }
}
