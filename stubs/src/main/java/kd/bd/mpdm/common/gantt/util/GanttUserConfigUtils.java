/*
 * Stand-in for the sibling module: a user's show settings of a Gantt list, kept in
 * GanttBigObjectCache per user and list entity; a user who set none gets the defaults.
 */
package kd.bd.mpdm.common.gantt.util;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bos.context.RequestContext;
import kd.bos.mvc.list.ListView;

public class GanttUserConfigUtils {

    public static GanttPageShowModel getPageShowSet(ListView view) {
        Object pageShowSet = GanttBigObjectCache.get(owner(), view.getListModel().getEntityId());
        return pageShowSet == null ? new GanttPageShowModel() : (GanttPageShowModel) pageShowSet;
    }

    /** Stand-in: the current user saves show settings for the list's entity. */
    public static void savePageShowSet(ListView view, GanttPageShowModel pageShowSet) {
        GanttBigObjectCache.put(owner(), view.getListModel().getEntityId(), pageShowSet);
    }

    private static String owner() {
        return "GanttUserConfig" + RequestContext.get().getCurrUserId();
    }
}
