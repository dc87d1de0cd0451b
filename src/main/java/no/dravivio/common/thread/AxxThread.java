package no.dravivio.common.thread;

/**
 * A named daemon thread: it does not keep the process alive on its own.
 */
public class AxxThread extends Thread {

    /**
     * Creates a daemon thread that runs target.
     */
    public AxxThread(Runnable target, String name) {
        super(target, name);
        setDaemon(true);
    }
}
