package no.dravivio.common.msg;

/**
 * Unchecked exception for a fault in the environment, such as a missing MIB definition or setting.
 */
public class EnvironmentException extends SystemException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     */
    public EnvironmentException(String message) {
        super(message);
    }
}
