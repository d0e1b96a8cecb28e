/*
 * Stand-in for the host platform: a business event as the event centre hands it to a plug-in.
 */
package kd.bos.bec.model;

import java.io.Serializable;

public class KDBizEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private long eventId;
    private String eventNumber;

    public KDBizEvent() {
    }

    public KDBizEvent(long eventId, String eventNumber) {
        this.eventId = eventId;
        this.eventNumber = eventNumber;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }
}
