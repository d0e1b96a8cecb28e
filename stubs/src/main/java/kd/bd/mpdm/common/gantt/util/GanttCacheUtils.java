/*
 * Stand-in for the sibling module: the caches of a Gantt page. Big objects go to
 * GanttBigObjectCache under the page id, those of one data model type under "<type>_<key>";
 * strings go to the page cache. A null big object removes the item.
 */
package kd.bd.mpdm.common.gantt.util;

import kd.bos.form.IPageCache;

public class GanttCacheUtils {

    public static Object getCacheBigObjectWithDataModel(IPageCache pageCache, String dataModelType, String key) {
        return GanttBigObjectCache.get(pageCache.getPageId(), dataModelType + "_" + key);
    }

    public static void cacheBigObjectWithDataModel(IPageCache pageCache, String dataModelType, String key, Object value) {
        GanttBigObjectCache.put(pageCache.getPageId(), dataModelType + "_" + key, value);
    }

    public static void cacheBigObject(String pageId, String key, Object value) {
        GanttBigObjectCache.put(pageId, key, value);
    }

    public static void cache(IPageCache pageCache, String key, String value) {
        pageCache.put(key, value);
    }
}
