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

    DynamicObject getBomFromCache(final DynamicObject p0, final Long p1, final DynamicObject p2, final Set<Long> p3, final Date p4, final String p5, final String p6);

    Map<Long, DynamicObject> getBomEntryFromCache(final Set<Long> p0);

    DynamicObject getBomFromCache(final DynamicObject p0, final Long p1, final DynamicObject p2, final Set<Long> p3, final Date p4, final String p5, final String p6, final DynamicObject p7);

    DynamicObject getBomFromCache(final DynamicObject p0, final Long p1, final DynamicObject p2, final Set<Long> p3, final Date p4, final String p5, final String p6, final DynamicObject p7, final Long p8);

    DynamicObject getBomFromCache(final DynamicObject p0, final Long p1, final DynamicObject p2, final Set<Long> p3, final DynamicObject p4, final Long p5, final DynamicObject p6, final DynamicObject p7, final DynamicObject p8, final DynamicObject p9, final Date p10, final String p11, final String p12);

    DynamicObject getBomFromCache(final DynamicObject p0, final Long p1, final DynamicObject p2, final Set<Long> p3, final DynamicObject p4, final Long p5, final DynamicObject p6, final DynamicObject p7, final DynamicObject p8, final DynamicObject p9, final Date p10, final String p11, final String p12, final Long p13);

    /**
     * Batch form: takes a list of string-keyed maps plus two strings and returns a list of
     * DynamicObjects.
     */
    List<DynamicObject> getBomsFromCacheBatch(final List<Map<String, Object>> p0, final String p1, final String p2);
}
