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

    DynamicObject getRouteFromCache(final DynamicObject mftmaterial, final DynamicObject org);

    Map<Object, DynamicObject> queryRouteMapFromCache(final DynamicObject mftmaterial, final DynamicObject org, final String selectProperties);

    /**
     * The result nests Object-keyed maps of DynamicObjects under Long keys.
     */
    Map<Long, Map<Object, DynamicObject>> queryRouteMapBatchFromCache(final Set<Long> materialids, final DynamicObject org, final String selectProperties);

    Map<Object, DynamicObject> queryProcessRouteMap(final DynamicObject mftmaterial, final DynamicObject org, final DynamicObject manuversion, final DynamicObject auxproperty, final DynamicObject requireType, final DynamicObject wbs, final DynamicObject project, final DynamicObject track, final String selectProperties);

    Map<String, Map<Object, DynamicObject>> queryProcessRouteMapBatch(final JSONArray matsinfo, final String selectProperties);
}
