/*
 * Stand-in for the host platform: the data model of a form (kd.bos.standin.PlainModel implements
 * it). A field name is found on the header or in an entry; an entry field without a row index is
 * the entry's current row.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    void beginInit();

    void endInit();

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection entryRows);
}
