package no.dravivio.common.msg;

/**
 * Unchecked exception for a failure reported by a remote party, such as an SNMP agent's error status.
 */
public class RemoteException extends SystemException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     */
    public RemoteException(String message) {
        super(message);
    }
}
