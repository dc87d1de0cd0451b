package no.dravivio.mgt;

import no.dravivio.common.msg.SystemException;

/**
 * Unchecked exception: communication with a piece of equipment failed. It carries the root
 * managed object of the equipment concerned.
 */
public class EquipmentCommunicationException extends SystemException {

    private static final long serialVersionUID = 1L;

    private final Object rootMoid;

    /**
     * Creates the exception with a message and the equipment's root managed object (may be null).
     */
    public EquipmentCommunicationException(String message, Object rootMoid) {
        super(message);
        this.rootMoid = rootMoid;
    }

    /**
     * Returns the equipment's root managed object, or null.
     */
    public Object getRootMoid() {
        return rootMoid;
    }
}
