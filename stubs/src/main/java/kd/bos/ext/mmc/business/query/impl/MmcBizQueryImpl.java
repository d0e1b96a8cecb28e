/*
 * Stand-in for the sibling module: the cached lookups of IMmcBizQuery, loading the key entity's
 * records with the subclass's select list through the platform's cache loads.
 */
package kd.bos.ext.mmc.business.query.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.mmc.business.query.IMmcBizQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class MmcBizQueryImpl implements IMmcBizQuery {

    /** The records with these pks that exist, keyed by pk. */
    @Override
    public Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyMap();
        }
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(),
            EntityMetadataCache.getSubDataEntityType(getKeyEntityID(), Arrays.asList(getSelectProperties().split(","))));
    }

    @Override
    public DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, getKeyEntityID(), getSelectProperties());
    }

    /** The first record that holds the filters, or null. */
    @Override
    public DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(getKeyEntityID(), getSelectProperties(), filters);
    }

    /** A record of an entity by pk with the fields of the select list, or null when there is none. */
    protected DynamicObject loadSingleFromCache(Long id, String selectProperties, String entityNumber) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entityNumber, selectProperties);
    }
}
