/*
 * Static facade that forwards process-route cache lookups to the IProcessRouteQuery implementation
 * on each call. The deprecated methods look up by material and org only. queryProcessRouteMap adds
 * version, auxiliary property and requirement/WBS/project/track, and queryProcessRouteMapBatch
 * takes its inputs as a JSON array.
 */
package kd.mmc.fmm.business.query.helper;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mmc.fmm.business.query.IProcessRouteQuery;

public class ProcessRouteQueryHelper {
	
	/**
	 * Fetched anew on every call, so no implementation reference is kept here.
	 */
	public static IProcessRouteQuery getImplClass() {
		return IProcessRouteQuery.getImpl();
	}
	
	public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
		return getImplClass().getDataCacheBySet(idSet);
	}
	
	public static DynamicObject getDataCacheByID(Object id) {
		return getImplClass().getDataCacheByID(id);
	}
	
	public static DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
		return getImplClass().getSingleDataCacheByQFilter(filters);
	}

	/**
	 * Lookup by material and org only, returning a single route.
	 */
	@Deprecated
	public static DynamicObject getRouteFromCache( DynamicObject mftmaterial, DynamicObject org) {
		return getImplClass().getRouteFromCache(mftmaterial, org);
	}
	@Deprecated
	public static Map<Object,DynamicObject> queryRouteMapFromCache(DynamicObject mftmaterial, DynamicObject org,String selectProperties) {
		return getImplClass().queryRouteMapFromCache(mftmaterial, org, selectProperties);
	}
	/**
	 * The batch result is keyed by the Long material IDs supplied.
	 */
	@Deprecated
	public static Map<Long,Map<Object,DynamicObject>> queryRouteMapBatchFromCache(Set<Long> materialids, DynamicObject org, String selectProperties) {
		return getImplClass().queryRouteMapBatchFromCache(materialids, org, selectProperties);
	}

	public static Map<Object,DynamicObject> queryProcessRouteMap(DynamicObject mftmaterial, DynamicObject org, DynamicObject manuversion,
																 DynamicObject auxproperty, DynamicObject requireType, DynamicObject wbs,
																 DynamicObject project, DynamicObject track,  String selectProperties) {
		return getImplClass().queryProcessRouteMap(mftmaterial, org, manuversion, auxproperty, requireType, wbs, project, track, selectProperties);
	}


	/**
	 * Unlike the deprecated batch method, this result is keyed by String and the input is a
	 * JSONArray.
	 */
	public static Map<String,Map<Object,DynamicObject>> queryProcessRouteMapBatch(JSONArray matsinfo, String selectProperties) {
		return getImplClass().queryProcessRouteMapBatch(matsinfo, selectProperties);
	}
}
