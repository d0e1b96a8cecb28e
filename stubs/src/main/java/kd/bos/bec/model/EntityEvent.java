/*
 * Stand-in for the host platform: an event raised by an operation on records of an entity; it
 * carries the entity number, the records' keys and the operation.
 */
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {
    private static final long serialVersionUID = 1L;
    private String entityNumber;
    private List<String> businesskeys = new ArrayList<>();
    private String operation;

    public EntityEvent() {
    }

    public EntityEvent(long eventId, String entityNumber, List<String> businesskeys, String operation) {
        super(eventId, entityNumber + "_" + operation);
        this.entityNumber = entityNumber;
        this.businesskeys = businesskeys;
        this.operation = operation;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
