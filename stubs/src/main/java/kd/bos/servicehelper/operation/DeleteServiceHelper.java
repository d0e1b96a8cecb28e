/*
 * Stand-in for the host platform: deletes the records that hold the filters from the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.QueryEngine;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : QueryEngine.find(entityName, filters)) {
            if (DataStore.delete(entityName, record.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
