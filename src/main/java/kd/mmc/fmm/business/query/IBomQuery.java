/*
 * Declares the BOM lookup contract on top of IMmcBizQuery, with a static factory and overloaded
 * cache-based lookups. These return a single DynamicObject, a Long-keyed map of DynamicObjects, or
 * a list for a batch of parameter maps. The getBomFromCache overloads differ only by added
 * parameters, so callers select one by argument count and types.
 */
package kd.mmc.fmm.business.query;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.mmc.business.query.IMmcBizQuery;
import kd.mmc.fmm.business.query.impl.BomQueryImpl;

public interface IBomQuery extends IMmcBizQuery {
    /**
     * Creates a new BomQueryImpl on every call; this factory caches no instance.
     */
    static IBomQuery getImpl() {
        return new BomQueryImpl();
    }

    DynamicObject getBomFromCache(final DynamicObject material, final Long orgID, final DynamicObject manuversion, final Set<Long> bomTypeIDSet, final Date expendbomtime, final String selectProperties, final String orderByStr);

    Map<Long, DynamicObject> getBomEntryFromCache(final Set<Long> bomentryIDSet);

    DynamicObject getBomFromCache(final DynamicObject material, final Long orgID, final DynamicObject manuversion, final Set<Long> bomTypeIDSet, final Date expendbomtime, final String selectProperties, final String orderByStr, final DynamicObject auxproperty);

    DynamicObject getBomFromCache(final DynamicObject material, final Long orgID, final DynamicObject manuversion, final Set<Long> bomTypeIDSet, final Date expendbomtime, final String selectProperties, final String orderByStr, final DynamicObject auxproperty, final Long configuredcodeID);

    DynamicObject getBomFromCache(final DynamicObject material, final Long orgID, final DynamicObject manuversion, final Set<Long> bomTypeIDSet, final DynamicObject auxproperty, final Long configuredcodeID, final DynamicObject requireType, final DynamicObject wbs, final DynamicObject project, final DynamicObject track, final Date expendbomtime, final String selectProperties, final String orderByStr);

    DynamicObject getBomFromCache(final DynamicObject material, final Long orgID, final DynamicObject manuversion, final Set<Long> bomTypeIDSet, final DynamicObject auxproperty, final Long configuredcodeID, final DynamicObject requireType, final DynamicObject wbs, final DynamicObject project, final DynamicObject track, final Date expendbomtime, final String selectProperties, final String orderByStr, final Long bomreplaceid);

    /**
     * Batch form: takes a list of string-keyed maps plus two strings and returns a list of
     * DynamicObjects.
     */
    List<DynamicObject> getBomsFromCacheBatch(final List<Map<String, Object>> batchParams, final String selectProperties, final String orderByStr);
}
