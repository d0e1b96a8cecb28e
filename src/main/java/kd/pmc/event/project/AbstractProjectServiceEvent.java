/*
 * Base of the project event service plug-ins. handleEvent reads the business keys of the event
 * (the ids of the records whose operation raised it, whatever entity that is) into ids, so that
 * subclasses can load those records after calling it, and returns the event id.
 */
package kd.pmc.event.project;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;

public abstract class AbstractProjectServiceEvent implements IEventServicePlugin {

    /** 事件中业务数据的主键 */
    protected List<Long> ids = new ArrayList<>(8);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        ids = new ArrayList<>(8);
        if (evt instanceof EntityEvent && ((EntityEvent)evt).getBusinesskeys() != null) {
            for (String key : ((EntityEvent)evt).getBusinesskeys()) {
                ids.add(Long.parseLong(key));
            }
        }
        return evt.getEventId();
    }
}
