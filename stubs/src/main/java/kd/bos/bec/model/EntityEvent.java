/*
 * Stand-in for the host platform: an event raised by an operation on records of an entity; it
 * carries the entity number, the records' keys and the operation.
 */
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
    private static final long serialVersionUID = 1L;
    private final String entityNumber;
    private final List<String> businesskeys;
    private final String operation;

    public EntityEvent(long eventId, String entityNumber, List<String> businesskeys, String operation) {
        super(eventId);
        this.entityNumber = entityNumber;
        this.businesskeys = businesskeys;
        this.operation = operation;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public String getOperation() {
        return operation;
    }
}
