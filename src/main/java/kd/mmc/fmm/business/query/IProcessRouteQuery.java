/*
 * Declares the process route lookup contract on top of IMmcBizQuery, with a factory plus single,
 * map-returning and batch lookups. The batch forms take either a set of Long ids or a fastjson
 * JSONArray.
 */
package kd.mmc.fmm.business.query;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.mmc.business.query.IMmcBizQuery;
import kd.mmc.fmm.business.query.impl.ProcessRouteQueryImpl;

public interface IProcessRouteQuery extends IMmcBizQuery {
    /**
     * Returns a new ProcessRouteQueryImpl each time.
     */
    static IProcessRouteQuery getImpl() {
        return new ProcessRouteQueryImpl();
    }

    DynamicObject getRouteFromCache(final DynamicObject p0, final DynamicObject p1);

    Map<Object, DynamicObject> queryRouteMapFromCache(final DynamicObject p0, final DynamicObject p1, final String p2);

    /**
     * The result nests Object-keyed maps of DynamicObjects under Long keys.
     */
    Map<Long, Map<Object, DynamicObject>> queryRouteMapBatchFromCache(final Set<Long> p0, final DynamicObject p1, final String p2);

    Map<Object, DynamicObject> queryProcessRouteMap(final DynamicObject p0, final DynamicObject p1, final DynamicObject p2, final DynamicObject p3, final DynamicObject p4, final DynamicObject p5, final DynamicObject p6, final DynamicObject p7, final String p8);

    Map<String, Map<Object, DynamicObject>> queryProcessRouteMapBatch(final JSONArray p0, final String p1);
}
