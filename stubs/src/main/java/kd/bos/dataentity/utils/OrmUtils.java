/*
 * Stand-in for the host platform: ORM helpers; clone makes a deep copy of a data entity (see
 * CloneUtils), without its primary keys when asked.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {

    public static Object clone(DataEntityBase dataEntity, IDataEntityType type, boolean onlyDbProperty,
        boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity);
    }
}
