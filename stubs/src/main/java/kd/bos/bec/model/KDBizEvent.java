/*
 * Stand-in for the host platform: a business event as the event centre hands it to a plug-in.
 */
package kd.bos.bec.model;

import java.io.Serializable;

public class KDBizEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long eventId;

    public KDBizEvent(long eventId) {
        this.eventId = eventId;
    }

    public long getEventId() {
        return eventId;
    }
}
