/*
 * Stand-in for the host platform's base-data service. The platform's add-new handling assigns new
 * base data to the organisations that may use it; the stand-in keeps no use-range tables, so it
 * has nothing to do for the records, which are already saved. Its base-data filter lets an organisation
 * use the base data it created and base data of no organisation; those organisations are kept in
 * the base-data control cache per entity and organisation. Control strategies are records of the
 * store.
 */
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {
    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
    }

    /** Stand-in: base data the organisation may use: the records it created, and those of no organisation. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        Object orgIds = BaseDataCtrlCacheMrg.get(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), entityName + orgId,
            () -> Arrays.asList(orgId, 0L));
        return new QFilter("createorg", "in", orgIds);
    }

    /**
     * The control strategy of the entity's base data for the organisation: the ctrlstrategy of its
     * "bd_ctrlstrategy" record (entity, createorg) in the store, null when it has none.
     */
    public static String getBdCtrlStrgy(String entityName, String orgId) {
        QFilter filter = new QFilter("entity", "=", entityName).and(new QFilter("createorg", "=", Long.valueOf(orgId)));
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle("bd_ctrlstrategy", filter.toArray());
        return strategy == null ? null : strategy.getString("ctrlstrategy");
    }
}
