/*
 * Stand-in for the host platform: a selected row of a list: the record's pk and its row key in the
 * list. What the list shows of the record (status, org, name, number, key types, the check mark)
 * is handed over too; the stand-in's operations read only the pk, so it is not kept.
 */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private int rowKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, Boolean selected) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public void setSelected(boolean selected) {
    }

    public void setBillStatus(String billStatus) {
    }

    public void setName(String name) {
    }

    public void setNumber(String number) {
    }

    public void setMainOrgId(long mainOrgId) {
    }

    public void setPkLongType(boolean pkLongType) {
    }

    public void setEntryPkLongType(boolean entryPkLongType) {
    }

    public void setSubEntryPkLongType(boolean subEntryPkLongType) {
    }
}
