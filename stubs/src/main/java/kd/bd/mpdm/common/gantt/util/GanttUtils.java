/*
 * Stand-in for the sibling module: Gantt helpers. A page's filter is kept in GanttBigObjectCache
 * under the page id as "filterStr", a JSON map of filter field to {"value": ...}. The rows a user
 * selected and expanded on a chart are kept per data model type as "select" and "expand"
 * (GanttCacheUtils); a rebuilt model gets them back, and the user's show settings.
 */
package kd.bd.mpdm.common.gantt.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;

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

    /** Puts the rows selected and expanded on the chart of the data model type into the part (pageData or todo). */
    public static void dealSelectAndExpand(String part, GanttBuildContext context, Map<String, Object> data, IFormView view,
        String dataModelType) {
        if (data == null) {
            return;
        }
        for (String key : new String[] {"select", "expand"}) {
            Object rows = GanttCacheUtils.getCacheBigObjectWithDataModel(view.getPageCache(), dataModelType, key);
            if (rows != null) {
                data.put(key, rows);
            }
        }
    }

    /** Gives the model the show settings of the current user for the list. */
    public static void setShowSet(GanttGlobalModel model, IFormView view) {
        model.setShowSet(GanttUserConfigUtils.getPageShowSet((ListView) view));
    }
}
