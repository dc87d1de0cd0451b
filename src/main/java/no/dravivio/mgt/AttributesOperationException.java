package no.dravivio.mgt;

/**
 * Checked exception: an operation on a managed object's attributes failed.
 */
public class AttributesOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     */
    public AttributesOperationException(String message) {
        super(message);
    }
}
