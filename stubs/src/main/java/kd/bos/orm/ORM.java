/*
 * Stand-in for the host platform's ORM: new data entities of an entity key (the same types as
 * EntityMetadataCache); new ids come from the store's one increasing sequence.
 */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public long genLongId(IDataEntityType type) {
        return ID.genLongId();
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return ID.genLongIds(count);
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }
}
