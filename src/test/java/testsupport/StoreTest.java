package testsupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;

/** Base of the tests that run on the stand-in store: it starts empty, and records are made here. */
public abstract class StoreTest {

    @BeforeEach
    void emptyStore() {
        DataStore.clear();
    }

    /** A new record of the entity with the given field/value pairs, not saved. */
    public static DynamicObject record(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String)fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    /** A record of the entity with the given field/value pairs, saved. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = record(entity, fieldValues);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    public static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The event the event centre raises for an operation on records of an entity. */
    public static EntityEvent event(String entity, String operation, Object... pks) {
        List<String> keys = new ArrayList<>();
        for (Object pk : pks) {
            keys.add(String.valueOf(pk));
        }
        return new EntityEvent(7L, entity, keys, operation);
    }

    /** A new row of the owner's entry with the given field/value pairs. */
    public static DynamicObject row(DynamicObject owner, String entry, Object... fieldValues) {
        DynamicObject row = owner.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String)fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /** The record (with its entry rows) saved; it gets its ids. */
    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
