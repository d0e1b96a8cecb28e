/*
 * Static facade that forwards every BOM cache lookup to the IBomQuery implementation and keeps no
 * state of its own. The getBomFromCache overloads add auxiliary property, configured code,
 * requirement/WBS/project/track and replacement ID, and pass all of them through unchanged.
 * getBomFromCacheBatch forwards to getBomsFromCacheBatch.
 */
package kd.mmc.fmm.business.query.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mmc.fmm.business.query.IBomQuery;

public class BomQueryHelper {
	
	/**
	 * Every helper calls this on each invocation, so it uses whatever IBomQuery.getImpl() returns
	 * at that moment and holds no reference.
	 */
	public static IBomQuery getImplClass() {
		return IBomQuery.getImpl();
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
	 * The shortest BOM lookup: material, org, version, BOM types and expansion time, plus the
	 * select and order strings.
	 */
	public static DynamicObject getBomFromCache(DynamicObject material, Long orgID, DynamicObject manuversion,
			Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr) {
		return getImplClass().getBomFromCache(
				material, orgID, manuversion, bomTypeIDSet, expendbomtime, selectProperties, orderByStr);
	}	

	/**
	 * The result is keyed by the Long entry IDs passed in.
	 */
	public static Map<Long,DynamicObject> getBomEntryFromCache(Set<Long> bomentryIDSet) {
		return getImplClass().getBomEntryFromCache(bomentryIDSet);
	}

	/**
	 * Same as the previous overload with an auxiliary property appended at the end.
	 */
	public static DynamicObject getBomFromCache(DynamicObject material, Long orgID, DynamicObject manuversion,
												Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr,
												DynamicObject auxproperty) {
		return getImplClass().getBomFromCache(
				material, orgID, manuversion, bomTypeIDSet, expendbomtime, selectProperties, orderByStr, auxproperty);
	}

	public static DynamicObject getBomFromCache(DynamicObject material, Long orgID, DynamicObject manuversion,
												Set<Long> bomTypeIDSet, Date expendbomtime, String selectProperties, String orderByStr,
												DynamicObject auxproperty , Long configuredcodeID ) {
		return getImplClass().getBomFromCache(
				material, orgID, manuversion, bomTypeIDSet, expendbomtime, selectProperties, orderByStr, auxproperty ,configuredcodeID );
	}

	/**
	 * In this overload auxproperty and configuredcodeID come before expendbomtime, unlike the
	 * overloads above, so arguments must be placed by this order.
	 */
	public static DynamicObject getBomFromCache( DynamicObject material, Long orgID, DynamicObject manuversion,
												 Set<Long> bomTypeIDSet, DynamicObject auxproperty, Long configuredcodeID, DynamicObject requireType,
												 DynamicObject wbs, DynamicObject project,
												 DynamicObject track, Date expendbomtime, String selectProperties, String orderByStr) {
		return getImplClass().getBomFromCache(material,orgID, manuversion, bomTypeIDSet, auxproperty ,
				configuredcodeID, requireType, wbs, project, track, expendbomtime, selectProperties, orderByStr);
	}
	/**
	 * Same argument order as the previous overload, with bomreplaceid added last.
	 */
	public static DynamicObject getBomFromCache(DynamicObject material, Long orgID, DynamicObject manuversion, Set<Long> bomTypeIDSet,
												DynamicObject auxproperty,Long configuredcodeID,DynamicObject requireType, DynamicObject wbs,
												DynamicObject project, DynamicObject track,Date expendbomtime,String selectProperties, String orderByStr, Long bomreplaceid){
		return getImplClass().getBomFromCache(material, orgID, manuversion, bomTypeIDSet, auxproperty ,
				configuredcodeID, requireType, wbs, project, track, expendbomtime, selectProperties, orderByStr, bomreplaceid);
	}

	/**
	 * The select and order strings are given once for the whole list of parameter maps.
	 */
	public static List<DynamicObject> getBomFromCacheBatch(List<Map<String,Object>> batchParams, String selectProperties, String orderByStr) {
		return getImplClass().getBomsFromCacheBatch(batchParams, selectProperties, orderByStr);
	}

}
