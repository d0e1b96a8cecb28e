/*
 * Stand-in for the sibling module: a cached lookup of the records of one entity (getKeyEntityID),
 * loaded with the fields of getSelectProperties.
 */
package kd.bos.ext.mmc.business.query;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IMmcBizQuery {

    Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids);

    DynamicObject getDataCacheByID(Object id);

    DynamicObject getSingleDataCacheByQFilter(QFilter[] filters);

    String getSelectProperties();

    String getKeyEntityID();
}
