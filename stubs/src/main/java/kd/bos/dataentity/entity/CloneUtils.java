/*
 * Stand-in for the host platform: deep copies of data entities, optionally without primary keys
 * (the record's and its entry rows'), so that saving the copy makes new records.
 */
package kd.bos.dataentity.entity;

import kd.bos.standin.DataStore;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DataEntityBase dataEntity) {
        DynamicObject copy = DataStore.copy((DynamicObject) dataEntity, false);
        if (clearPrimaryKeyValue) {
            clearPks(copy);
        }
        return copy;
    }

    private static void clearPks(DynamicObject obj) {
        obj.getValues().remove("id");
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection && !(value instanceof MulBasedataDynamicObjectCollection)) {
                ((DynamicObjectCollection) value).forEach(CloneUtils::clearPks);
            }
        }
    }
}
