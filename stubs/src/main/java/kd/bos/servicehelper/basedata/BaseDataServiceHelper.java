/*
 * Stand-in for the host platform's base-data service. The platform's add-new handling assigns new
 * base data to the organisations that may use it; the stand-in keeps no use-range tables, so the
 * records, already saved, are only counted as handled, and an organisation may use the base data
 * it created.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    private static final List<Object> HANDLED = new ArrayList<>();

    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            HANDLED.add(dataEntity.getPkValue());
        }
    }

    /** Stand-in: the pks that went through the add-new handling. */
    public static List<Object> getHandled() {
        return HANDLED;
    }

    /** The base data of the entity that the organisation may use: here, the records it created. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
