package no.dravivio.common.msg;

/**
 * Base of the unchecked exceptions that report a failed operation.
 */
public class SystemException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     */
    public SystemException(String message) {
        super(message);
    }
}
