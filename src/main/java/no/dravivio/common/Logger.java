package no.dravivio.common;

import org.apache.log4j.Level;

/**
 * Thin logging wrapper over a log4j 1.2 logger. The wrapper hands its own class name to log4j,
 * so location information in the layout names the calling code.
 */
public class Logger {

    private static final String FQCN = Logger.class.getName();

    private final org.apache.log4j.Logger logger;

    private Logger(org.apache.log4j.Logger logger) {
        this.logger = logger;
    }

    /**
     * Returns a logger named after the class that calls this method.
     */
    public static Logger getLogger() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .getCallerClass();
        return new Logger(org.apache.log4j.Logger.getLogger(caller));
    }

    /**
     * Returns the logger with the given name.
     */
    public static Logger getLogger(String name) {
        return new Logger(org.apache.log4j.Logger.getLogger(name));
    }

    /**
     * Tells whether debug messages are logged.
     */
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    /** Logs a debug message. */
    public void debug(String msg) {
        logger.log(FQCN, Level.DEBUG, msg, null);
    }

    /** Logs an info message. */
    public void info(String msg) {
        logger.log(FQCN, Level.INFO, msg, null);
    }

    /** Logs a warning. */
    public void warn(String msg) {
        logger.log(FQCN, Level.WARN, msg, null);
    }

    /** Logs a warning with its cause. */
    public void warn(String msg, Throwable t) {
        logger.log(FQCN, Level.WARN, msg, t);
    }

    /** Logs an error. */
    public void error(String msg) {
        logger.log(FQCN, Level.ERROR, msg, null);
    }

    /** Logs an error with its cause. */
    public void error(String msg, Throwable t) {
        logger.log(FQCN, Level.ERROR, msg, t);
    }
}
