/*
 * Stand-in for the sibling module: Gantt helpers. A page's filter is kept in GanttBigObjectCache
 * under the page id as "filterStr", a JSON map of filter field to {"value": ...}.
 */
package kd.bd.mpdm.common.gantt.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;

public class GanttUtils {

    public static boolean isTaskComponent(AbstractGanttComponent component) {
        return component.isTask();
    }

    /** The value the page filters the field on, or null when it does not filter on it. */
    public static Object getFilterValue(String fieldKey, String pageId) {
        Object filterStr = GanttBigObjectCache.get(pageId, "filterStr");
        if (filterStr == null) {
            return null;
        }
        JSONObject filter = JSON.parseObject(filterStr.toString()).getJSONObject(fieldKey);
        return filter == null ? null : filter.get("value");
    }
}
