package no.dravivio.common.msg;

/**
 * Unchecked exception for an error in the application's own logic or data.
 */
public class ApplicationException extends SystemException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     */
    public ApplicationException(String message) {
        super(message);
    }
}
